/*
 * Finds nearby Bluetooth devices whose names match and reports their addresses to a ScanCallback
 * after a fixed six-second window. scan first checks its requirements in order: LE support,
 * location permission, location service, then Bluetooth enabled. Then startDiscovery opens GATT
 * connections to matching bonded devices and starts an LE scan, using the newer scanner API from
 * Lollipop on and the adapter's legacy call below it. Every path feeds onDeviceFound, which
 * collects addresses in one set. The scanning flag keeps scans from overlapping, and a delayed
 * runnable on the handler either delivers the set or is removed by cancel.
 */
package com.zaldelin.tuckysdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class Scanner {

    /**
     * Codes passed to ScanCallback.onError. They are separate from TuckyService's error constants
     * even where the numbers coincide.
     */
    public static final int ERROR_BLE_NOT_SUPPORTED = 0;
    public static final int ERROR_LOCATE_PERMISSION_DENIED = 1;
    public static final int ERROR_BLE_DISABLED = 2;
    public static final int ERROR_SCAN_CANCELED = 3;
    public static final int ERROR_LOCATION_DISABLED = 4;

    /**
     * After scan returns true, exactly one of onSuccess (at timeout) or
     * onError(ERROR_SCAN_CANCELED) follows. When scan returns false because a requirement failed,
     * onError has already been called before it returns.
     */
    public interface ScanCallback {
        void onError(int error);
        void onSuccess(Set<String> addresses);
    }

    /**
     * Set by startDiscovery and cleared by stopDiscovery. Both check it first, so each start is
     * matched by at most one stop.
     */
    private boolean scanning = false;

    private Context context = null;

    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothLeScanner leScanner = null;

    private android.bluetooth.le.ScanCallback scanCallback = null;
    private BluetoothAdapter.LeScanCallback leScanCallback = null;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the Scanner, so
     * the timeout runs there and construction needs a thread with a Looper.
     */
    private Handler handler = new Handler();
    /**
     * scan replaces this with a new set each time, so a set already handed to onSuccess is not
     * changed by a later scan.
     */
    private HashSet<String> foundAddresses = null;
    /**
     * Holds the GATT handles opened for bonded devices so that stopDiscovery can close any still
     * waiting to connect.
     */
    private final ArrayList<BluetoothGatt> bondedGatts = new ArrayList<>();

    private ScanCallback callback = null;

    public Scanner(Context context) {
        BluetoothManager mngr = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.bluetoothAdapter = mngr.getAdapter();
        this.context = context;
    }

    /**
     * The legacy call is given no filter, so it reports every advertising device, and
     * onDeviceFound does the name filtering.
     */
    private void startLegacyScan() {
        this.leScanCallback = new BluetoothAdapter.LeScanCallback() {
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                Scanner.this.onDeviceFound(device);
            }
        };

        this.bluetoothAdapter.startLeScan(this.leScanCallback);
    }

    /**
     * Matching ignores case because the name is lowercased first. A device with a null name never
     * matches.
     */
    private boolean isTuckyDevice(BluetoothDevice device) {
        return device.getName() != null && (
            device.getName().toLowerCase().contains("tucky") ||
                    device.getName().toLowerCase().contains("etorm") ||
                    device.getName().toLowerCase().contains("e-torm"));
    }


    private void startLeScan() {
        this.scanCallback = new android.bluetooth.le.ScanCallback() {
            public void onScanResult(int callbackType, ScanResult result) {
                Scanner.this.onDeviceFound(result.getDevice());
            }

        };

        // Low-latency mode suits the short six-second window, and the empty filter list lets the
        // scanner report every device.
        ScanSettings settings = (new ScanSettings.Builder()).setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        ArrayList<ScanFilter> scanFilters = new ArrayList<>();

        this.leScanner = this.bluetoothAdapter.getBluetoothLeScanner();
        this.leScanner.startScan(scanFilters, settings, this.scanCallback);
    }

    /**
     * Uses the same name test as isTuckyDevice. Because the results go into a HashSet, a device
     * reported by both the scan and a bonded connection, or reported many times, counts once.
     */
    private void onDeviceFound(BluetoothDevice device) {
        if (device.getName() != null && (
                device.getName().toLowerCase().contains("tucky") ||
                        device.getName().toLowerCase().contains("etorm") ||
                        device.getName().toLowerCase().contains("e-torm"))) {

            this.foundAddresses.add(device.getAddress());
        }
    }

    private void startDiscovery() {
        if (!this.scanning) {
            this.scanning = true;
            // Bonded devices may not advertise, so try connecting to them directly
            for (BluetoothDevice device : this.bluetoothAdapter.getBondedDevices()) {
                if (this.isTuckyDevice(device)) {
                    // Any connection state change closes the GATT, whether it succeeded or failed.
                    // The device counts only on a successful connect. stopDiscovery closes those
                    // still pending, so a device out of range leaves no attempt behind.
                    bondedGatts.add(device.connectGatt(context, true, new BluetoothGattCallback() {
                        @Override
                        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                            super.onConnectionStateChange(gatt, status, newState);
                            // Both checks are needed because a callback with GATT_SUCCESS can also
                            // carry a disconnected state, and that must not count as found.
                            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                                Scanner.this.onDeviceFound(device);
                            }
                            gatt.close();
                        }
                    }));
                }
            }
            // stopDiscovery makes the same version test, so the stop call always matches the API
            // that started the scan.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                this.startLeScan();
            } else {
                this.startLegacyScan();
            }
        }
    }

    private void stopLegacyScan() {
        this.bluetoothAdapter.stopLeScan(this.leScanCallback);
    }

    private void stopLeScan() {
        this.leScanner.stopScan(this.scanCallback);
    }

    private void stopDiscovery() {
        if (this.scanning) {
            scanning = false;
            // Closes bonded connections that are still pending before the scan is stopped.
            // Clearing the list stops the next scan from closing stale handles.
            for (BluetoothGatt gatt : bondedGatts) {
                gatt.close();
            }
            bondedGatts.clear();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                this.stopLeScan();
            } else {
                this.stopLegacyScan();
            }
        }
    }

    /**
     * Runs 6000 ms after a successful scan call. It stops discovery and then delivers whatever was
     * gathered, which may be an empty set.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Scanner.this.stopDiscovery();
            Scanner.this.callback.onSuccess(foundAddresses);
        }
    };

    /**
     * Returns false without calling the callback when no scan is running. Removing the runnable
     * keeps a cancelled scan from also reporting onSuccess.
     */
    public boolean cancel() {
        if (this.scanning) {
            this.stopDiscovery();
            this.handler.removeCallbacks(this.timeoutRunnable);
            this.callback.onError(ERROR_SCAN_CANCELED);
            return true;
        }
        return false;
    }

    public boolean isScanning() {
        return this.scanning;
    }

    public boolean scan(ScanCallback callback) {
        if (this.scanning) {
            return false;
        }
        // The set and callback are assigned before the checks, so a requirement failure reports to
        // the callback just given. Example: with Bluetooth off and location permission denied,
        // only ERROR_LOCATE_PERMISSION_DENIED is reported, because checks stop at the first
        // failure.
        this.foundAddresses = new HashSet<>();
        this.callback = callback;
        if (!BleHelper.hasBluetoothLe(context)) {
            this.callback.onError(ERROR_BLE_NOT_SUPPORTED);
            return false;
        }

        if (!BleHelper.hasLocationPermission(context)) {
            this.callback.onError(ERROR_LOCATE_PERMISSION_DENIED);
            return false;
        }

        if (!BleHelper.isGpsEnabled(context)) {
            this.callback.onError(ERROR_LOCATION_DISABLED);
            return false;
        }

        if (!BleHelper.isBluetoothEnabled(context)) {
            this.callback.onError(ERROR_BLE_DISABLED);
            return false;
        }
        this.startDiscovery();
        // Posted only after discovery starts, so the runnable never fires for a scan that was
        // refused.
        this.handler.postDelayed(timeoutRunnable, 6000);

        return true;
    }
}
