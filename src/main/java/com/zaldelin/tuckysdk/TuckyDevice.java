/*
 * Keeps one Bluetooth LE connection to a device at a fixed address and forwards what it reports to
 * TuckyService. associate registers for adapter and bond broadcasts and then connects. Once the
 * device is connected and bonded, service discovery starts a fixed setup sequence in runNextStep:
 * each step issues one GATT operation, and the callback that confirms it calls runNextStep for the
 * next, while a 15 s timeout on a scheduler thread pushes past a step that never completes. After
 * setup, incoming notifications and indications are decoded with BleHelper and passed on as
 * battery, temperature, position and alert events. A dropped link restarts the sequence after a 5
 * s reconnect, unless dissociate has cleared running; in that case the connection removes itself,
 * closes the GATT and stops its scheduler. The fields step, connected, running and gatt are shared
 * between GATT callbacks, broadcasts, the Handler's posted task and the scheduler thread.
 */
package com.zaldelin.tuckysdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

class TuckyDevice {
    private static final String TAG = TuckyDevice.class.getSimpleName();
    /**
     * A single thread, so at most one step timeout fires at a time. Timeout callbacks run on this
     * thread, not the GATT callback thread. It is shut down when the connection removes itself.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Receives every status, reading and error this connection produces. It also supplies the
     * Context used for system services and for registering the receiver.
     */
    private TuckyService tuckyService = null;
    private String deviceAddress = null;
    private String serialNumber;
    private String modelNumber;
    private String firmwareRevision;
    /**
     * Index of the next setup step runNextStep will issue. After a step is issued, this is one
     * past that step's index, which is how a timeout tells whether its step has completed. It is
     * reset to 0 on a disconnect while running and on service discovery; 13 means setup is over.
     */
    private int step = 0;
    /**
     * The pending step timeout, or null. It is replaced through setScheduledTask and cleared by
     * cancelScheduledTask.
     */
    private ScheduledFuture<?> scheduledTask;
    private int armpit = 0;
    /**
     * Set on a successful connect and cleared only by a disconnect while running. dissociate uses
     * it to decide whether a disconnect callback is still to come.
     */
    private boolean connected = false;
    /**
     * True between associate and dissociate. It decides whether a lost link is retried or torn
     * down, and it is checked again when the delayed reconnect runs.
     */
    private boolean running = false;
    /**
     * Cached so that a value stored by setFever is written again at step 8 after every
     * reconnect.
     */
    private BluetoothGattCharacteristic feverCharacteristic;
    /**
     * Bound to the looper of the thread that constructs this object, so the delayed reconnect runs
     * there.
     */
    private Handler handler = new Handler();
    private String hardwareRevision;
    private String softwareRevision;
    private String manufacturerName;
    /**
     * Created by the first connect and reused afterwards. It is closed and set to null when
     * Bluetooth turns off, so the next connect builds a new one.
     */
    private BluetoothGatt gatt = null;
    private final BluetoothGattCallback gattCallback =
            new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(final BluetoothGatt gatt, int status,
                                                    int newState) {
                    // Only a successful change to connected starts setup. The bond state then
                    // decides whether discovery runs now or waits for the bond broadcast.
                    if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                        tuckyService.sendConnectionStatus(TuckyDevice.this, TuckyService.CONNECTION_STATUS_CONNECTED);
                        connected = true;
                        switch (gatt.getDevice().getBondState()) {
                            case BluetoothDevice.BOND_BONDING:
                                // Pairing is under way; bondReceiver starts discovery once it
                                // reaches BONDED.
                                break;
                            case BluetoothDevice.BOND_BONDED:
                                gatt.discoverServices();
                                break;
                            case BluetoothDevice.BOND_NONE:
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    // Bonding is requested first, and discovery follows from
                                    // bondReceiver when the bond completes. Below KitKat,
                                    // createBond is not available, so discovery runs without a
                                    // bond.
                                    gatt.getDevice().createBond();
                                } else {
                                    gatt.discoverServices();
                                }
                                break;
                        }
                    } else {
                        // Any disconnect or failed connection lands here. While running, the lost
                        // status is reported only if the link had been up, then a retry is
                        // scheduled, and the setup starts over. After dissociate(), the connection
                        // removes itself and closes the GATT.
                        if (running) {
                            step = 0;
                            if (connected) {
                                tuckyService.sendConnectionStatus(TuckyDevice.this, TuckyService.CONNECTION_STATUS_DISCONNECTED);
                                connected = false;
                            }
                            scheduleReconnect();
                        } else {
                            tuckyService.removeTucky(TuckyDevice.this);
                            TuckyDevice.this.gatt.close();
                            scheduler.shutdownNow();
                        }
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {

                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        if (gatt.getService(BleHelper.feverServiceUuid) != null) {
                            feverCharacteristic = gatt.getService(BleHelper.feverServiceUuid).getCharacteristic(BleHelper.feverCharacteristicUuid);
                        }
                        // Discovery restarts the sequence from the first read, even if an earlier
                        // pass stopped partway.
                        step = 0;
                        runNextStep();
                    } else {
                        Log.w(TAG, "onServicesDiscovered unknown status (" + status + ")");
                    }
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt,
                                                 BluetoothGattCharacteristic characteristic,
                                                 int status) {

                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // Each device-information read stores its text as UTF-8 and advances the
                        // sequence. A read of any other characteristic returns without advancing.
                        if (characteristic.getUuid().equals(BleHelper.serialNumberUuid)) {
                            serialNumber = new String(characteristic.getValue(), Charset.forName("UTF-8"));
                        } else if (characteristic.getUuid().equals(BleHelper.modelNumberUuid)) {
                            modelNumber = new String(characteristic.getValue(), Charset.forName("UTF-8"));
                        } else if (characteristic.getUuid().equals(BleHelper.hardwareRevisionUuid)) {
                            hardwareRevision = new String(characteristic.getValue(), Charset.forName("UTF-8"));
                        } else if (characteristic.getUuid().equals(BleHelper.softwareRevisionUuid)) {
                            softwareRevision = new String(characteristic.getValue(), Charset.forName("UTF-8"));
                        } else if (characteristic.getUuid().equals(BleHelper.firmwareRevisionUuid)) {
                            firmwareRevision = new String(characteristic.getValue(), Charset.forName("UTF-8"));
                        } else if (characteristic.getUuid().equals(BleHelper.manufacturerNameUuid)) {
                            manufacturerName = new String(characteristic.getValue(), Charset.forName("UTF-8"));
                        } else {
                            return;
                        }
                        runNextStep();
                    } else if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
                        // An authentication failure does not advance the sequence, so the pending
                        // step timeout reports the step and moves on after 15 s. The warning is
                        // logged only when a bond exists or is forming.
                        if (gatt.getDevice().getBondState() != BluetoothDevice.BOND_NONE) {
                            Log.w(TAG, this + " onCharacteristicRead status ERROR_AUTH_ERROR_WHILE_BONDED)");
                        }
                    } else {
                        Log.w(TAG, this + " onCharacteristicRead unknow status(" + status + ")");
                    }
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt,
                                                  BluetoothGattCharacteristic characteristic,
                                                  int status) {
                    // Only writes to the fever, alert or current-time characteristic advance the
                    // sequence. Once setup is over, step 13 makes runNextStep return at once, so
                    // the completion of a later setFever write advances nothing.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        if (characteristic.getUuid().equals(BleHelper.feverCharacteristicUuid)) {
                            runNextStep();
                        }

                        if (characteristic.getUuid().equals(BleHelper.alertCharacteristicUuid)) {
                            runNextStep();
                        }

                        if (characteristic.getUuid().equals(BleHelper.currentTimeCharacteristicUuid)) {
                            runNextStep();
                        }
                    } else {
                        // A failed write does not advance; the step timeout takes over.
                        Log.w(TAG, "onCharacteristicWrite unknown status(" + status + ")");
                    }
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt gatt,
                                              BluetoothGattDescriptor descriptor, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        UUID uid = descriptor.getCharacteristic().getUuid();
                        // These four descriptors belong to the subscriptions of steps 6, 7, 9 and
                        // 10, so confirming one advances the sequence.
                        if (uid.equals(BleHelper.positionCharacteristicUuid) ||
                                uid.equals(BleHelper.batteryLevelUuid) ||
                                uid.equals(BleHelper.alertCharacteristicUuid) ||
                                uid.equals(BleHelper.temperatureMeasurementUuid)) {
                            runNextStep();
                        }
                    } else {
                        Log.w(TAG, "onDescriptorWrite unknown status(" + status + ")");
                    }
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt,
                                                    BluetoothGattCharacteristic characteristic) {
                    byte[] data = characteristic.getValue();
                    if (data == null) {
                        Log.w(TAG, "onCharacteristicChanged without value");
                        return;
                    }
                    // Each branch first checks the length against the highest byte index its
                    // decoders read, and drops the value if it is too short.
                    if (characteristic.getUuid().equals(BleHelper.batteryLevelUuid)) {
                        if (data.length < 1) {
                            Log.w(TAG, "onCharacteristicChanged battery value too short (" + data.length + ")");
                            return;
                        }
                        int batteryLevel = BleHelper.getBatteryLevel(data);
                        tuckyService.sendBattery(TuckyDevice.this, batteryLevel);
                    } else if (characteristic.getUuid().equals(BleHelper.temperatureMeasurementUuid)) {
                        // 13 bytes because decodeStatus reads index 12, the highest index any of
                        // the three temperature decoders reads.
                        if (data.length < 13) {
                            Log.w(TAG, "onCharacteristicChanged temperature value too short (" + data.length + ")");
                            return;
                        }
                        float temperature = BleHelper.decodeTemperature(data);
                        int status = BleHelper.decodeStatus(data);
                        long timestamp = BleHelper.decodeTimestamp(data);

                        // Unless the device already reported status 5 or 6, readings below 24 °C
                        // are reported as 0.0 with status 5 and readings above 44 °C as 0.0 with status 6
                        if (status != TuckyService.COLOR_TOO_LOW && status != TuckyService.COLOR_TOO_HIGH) {
                            if (temperature < 24.0f) {
                                temperature = 0.0f;
                                status = TuckyService.COLOR_TOO_LOW;
                            } else if (temperature > 44.0f) {
                                temperature = 0.0f;
                                status = TuckyService.COLOR_TOO_HIGH;
                            }
                        }
                        tuckyService.sendTemperature(TuckyDevice.this, temperature, status, timestamp);
                    } else if (characteristic.getUuid().equals(BleHelper.positionCharacteristicUuid)) {
                        if (data.length < 2) {
                            Log.w(TAG, "onCharacteristicChanged position value too short (" + data.length + ")");
                            return;
                        }
                        // Armpit 0 selects the left mapping in decodePosition.
                        int position = BleHelper.decodePosition(data, armpit == 0);
                        tuckyService.sendPosition(TuckyDevice.this, position);
                    } else if (characteristic.getUuid().equals(BleHelper.alertCharacteristicUuid)) {
                        // Code 0x40 carries a sub-code in byte 1, which decodeAlert reads.
                        if (data.length < 1 || (data[0] == 0x40 && data.length < 2)) {
                            Log.w(TAG, "onCharacteristicChanged alert value too short (" + data.length + ")");
                            return;
                        }
                        int alert = BleHelper.decodeAlert(data);
                        tuckyService.sendAlert(TuckyDevice.this, alert);
                    }
                }
            };

    /**
     * Listens while associated for this device finishing bonding, which completes the path that
     * createBond started in onConnectionStateChange, and for the adapter turning on or off.
     */
    private BroadcastReceiver bondReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            switch (action) {
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    int bond = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);

                    // Broadcasts for other addresses and intermediate bond states are ignored.
                    if (device.getAddress().equals(deviceAddress) && bond == BluetoothDevice.BOND_BONDED) {
                        TuckyDevice.this.gatt.discoverServices();
                    }
                    break;
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    switch (state) {
                        case BluetoothAdapter.STATE_ON:
                            // connect builds a fresh GATT here, because the off branch set the
                            // field to null.
                            connect();
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            tuckyService.sendError(TuckyService.ERROR_BLE_DISABLED);
                            // The GATT is closed and dropped, so setup starts over from a new
                            // connectGatt when the adapter comes back on.
                            gatt.close();
                            gatt = null;
                            break;
                    }
                    break;
            }
        }
    };

    TuckyDevice(TuckyService tuckyService, String deviceAddress) {
        this.tuckyService = tuckyService;
        this.deviceAddress = deviceAddress;
    }

    /**
     * Only one timeout is pending at a time. errorCode is the index of the step that was issued.
     * If the step has not completed after 15 s, the error is reported and the sequence moves on
     * anyway. A timeout that fires after its step completed does nothing.
     */
    private void scheduleTimeout(final int errorCode) {
        cancelScheduledTask();
        // Report the step as failed and move on if it has not completed within 15 s
        setScheduledTask(scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                // Locks the same monitor as runNextStep, so the check and the advance cannot
                // interleave with a callback advancing the step. Example: after step 3 is issued,
                // step is 4; if it is still 4 after 15 s, error 3 is sent and step 4 is issued.
                synchronized (TuckyDevice.this) {
                    if (step != errorCode + 1) {
                        return;
                    }
                    tuckyService.sendHardwareError(TuckyDevice.this, errorCode);
                    runNextStep();
                }
            }
        }, 15000, TimeUnit.MILLISECONDS));
    }

    private void rescheduleTimeout(int errorCode) {
        cancelScheduledTask();
        scheduleTimeout(errorCode);
    }

    /**
     * The first call creates the GATT with autoConnect false, a direct attempt whose outcome comes
     * back through onConnectionStateChange. Later calls reuse the existing object.
     */
    private void connect() {
        if (gatt == null) {
            BluetoothManager bluetoothManager = (BluetoothManager) tuckyService.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

            gatt = bluetoothAdapter.getRemoteDevice(deviceAddress).connectGatt(tuckyService, false, gattCallback);
        } else {
            gatt.connect();
        }
    }

    private void cancelScheduledTask() {
        if (getScheduledTask() != null) {
            // cancel(true) also interrupts the timeout task if it is already running. Clearing the
            // field makes a repeated call do nothing.
            getScheduledTask().cancel(true);
            setScheduledTask(null);
        }
    }

    private void disconnect() {
        if (gatt != null) {
            // This only starts the disconnect. The result arrives in onConnectionStateChange,
            // which picks the reconnect or teardown path from running.
            gatt.disconnect();
        }
    }

    private boolean isSessionReady() {
        // Step reaches 12 once the current-time write has been issued. From then on the device
        // accepts values written through setFever.
        return step >= 12 && connected;
    }

    /**
     * Issues the operation for the current step, arms a timeout for that step and moves step one
     * past it; the confirming GATT callback then calls back in for the next step. Steps 0 to 5
     * read device information, steps 6, 7, 9 and 10 subscribe, step 8 restores the fever value and
     * step 11 sets the device clock. The method is synchronized on the same monitor as the timeout
     * task, so their reads and updates of step do not interleave.
     */
    private synchronized void runNextStep() {
        switch (step) {
            case 0:
                BleHelper.readCharacteristic(gatt, BleHelper.deviceInfoServiceUuid, BleHelper.serialNumberUuid);
                break;
            case 1:
                BleHelper.readCharacteristic(gatt, BleHelper.deviceInfoServiceUuid, BleHelper.modelNumberUuid);
                break;
            case 2:
                BleHelper.readCharacteristic(gatt, BleHelper.deviceInfoServiceUuid, BleHelper.hardwareRevisionUuid);
                break;
            case 3:
                BleHelper.readCharacteristic(gatt, BleHelper.deviceInfoServiceUuid, BleHelper.firmwareRevisionUuid);
                break;
            case 4:
                BleHelper.readCharacteristic(gatt, BleHelper.deviceInfoServiceUuid, BleHelper.softwareRevisionUuid);
                break;
            case 5:
                BleHelper.readCharacteristic(gatt, BleHelper.deviceInfoServiceUuid, BleHelper.manufacturerNameUuid);
                break;
            case 6:
                BleHelper.enableNotification(gatt, BleHelper.batteryServiceUuid, BleHelper.batteryLevelUuid);
                break;
            case 7:
                BleHelper.enableIndication(gatt, BleHelper.alertServiceUuid, BleHelper.alertCharacteristicUuid);
                break;
            case 8:
                // The value stays null until setFever has run, and there is no characteristic
                // without the fever service, so a first session skips straight to step 9. The
                // timeout armed here is replaced by the one the recursive call arms.
                if (feverCharacteristic != null && feverCharacteristic.getValue() != null) {
                    BleHelper.writeValue(gatt, BleHelper.feverServiceUuid, BleHelper.feverCharacteristicUuid, feverCharacteristic.getValue());
                } else {
                    rescheduleTimeout(step);
                    step++;
                    runNextStep();
                    return;
                }
                break;
            case 9:
                BleHelper.enableIndication(gatt, BleHelper.positionServiceUuid, BleHelper.positionCharacteristicUuid);
                break;
            case 10:
                BleHelper.enableIndication(gatt, BleHelper.thermometerServiceUuid, BleHelper.temperatureMeasurementUuid);
                break;
            case 11:
                BleHelper.writeValue(gatt, BleHelper.currentTimeServiceUuid, BleHelper.currentTimeCharacteristicUuid, BleHelper.buildCurrentTime());
                break;
            case 12:
                // This step issues no GATT operation, so no callback follows. The timeout is
                // cancelled and step moves to 13, where every later call falls through to default
                // and does nothing.
                tuckyService.sendDeviceInfo(this);
                step++;
                cancelScheduledTask();
                return; // Don't schedule timeout
            default:
                return;
        }
        rescheduleTimeout(step);
        step++;
    }

    private void scheduleReconnect() {
        // Retries 5 s after disconnecting, but only if dissociate() has not been called in the meantime.
        disconnect();

        handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (running)
                                        connect();
                                    // else ignore
                                }
                                // Schedule a reconnect in 5000 ms
                            },
                5000);
    }

    void associate() {
        // running is set before connect, so a failed first attempt takes the retry path. The
        // receiver registered here is unregistered only by dissociate.
        tuckyService.sendAssociationStatus(this, TuckyService.ASSOCIATION_STATUS_ASSOCIATED);
        running = true;

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        tuckyService.registerReceiver(bondReceiver, filter);

        connect();
    }

    public void setFever(float value) {
        if (isSessionReady() && feverCharacteristic != null) {
            // The encoded value is stored in the cached characteristic so that step 8 can send it
            // again after a reconnect. Before setup completes, or without the fever service,
            // error 2 is reported and nothing is written.
            feverCharacteristic.setValue(BleHelper.encodeHundredths(value));
            // The completion arrives in onCharacteristicWrite.
            BleHelper.writeValue(gatt, BleHelper.feverServiceUuid, BleHelper.feverCharacteristicUuid, feverCharacteristic.getValue());
        } else {
            tuckyService.sendErrorForDevice(TuckyService.ERROR_INIT_INTERRUPTED, this);
        }
    }

    void setArmpit(int armpit) {
        // Read on each position indication. Armpit 0 means the left mapping.
        this.armpit = armpit;
    }

    void setScheduledTask(ScheduledFuture<?> scheduledTask) {
        this.scheduledTask = scheduledTask;
    }

    void dissociate() {
        // Clearing running first sends the resulting disconnect callback down the remove-and-close
        // path instead of the reconnect path. A link that is already down (reconnect wait,
        // Bluetooth off) sends no callback, so the connection removes and closes itself here. The
        // receiver goes with it, once, so that Bluetooth coming back on does not connect a device
        // that was let go.
        if (running) {
            tuckyService.unregisterReceiver(bondReceiver);
        }
        running = false;
        cancelScheduledTask();
        disconnect();
        // With the link already down, or with no GATT at all, no disconnect callback will arrive
        // to finish the teardown.
        if (!connected || gatt == null) {
            tuckyService.removeTucky(this);
            if (gatt != null) {
                gatt.close();
            }
            scheduler.shutdownNow();
        }
    }

    String getAddress() {
        return deviceAddress;
    }

    String getFirmwareRevision() {
        return firmwareRevision;
    }

    String getHardwareRevision() {
        return hardwareRevision;
    }

    String getSerialNumber() {
        return serialNumber;
    }

    // we need both to have the same device address to be considered equal
    @Override
    public boolean equals(Object o) {
        return TuckyDevice.class == o.getClass() && this.getAddress().equals(((TuckyDevice) o).getAddress());
    }

    ScheduledFuture<?> getScheduledTask() {
        return scheduledTask;
    }

    String getManufacturerName() {
        return manufacturerName;
    }

    String getModelName() {
        return modelNumber;
    }

    String getSoftwareRevision() {
        return softwareRevision;
    }
}
