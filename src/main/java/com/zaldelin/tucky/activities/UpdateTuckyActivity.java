/*
 * Runs a firmware update on a nearby device over Bluetooth LE, from a button press to a result
 * dialog. updateButtonPress checks BLE support, location permission, Bluetooth and location
 * services in turn, and the permission and Bluetooth prompts call it again once they succeed.
 * findTucky then scans for two seconds, and the scan callback keeps the strongest device that
 * advertises either DFU service. stopScan either starts the upload through DfuServiceInitiator or
 * reports that no device was found. A progress listener, registered in onCreate and removed in
 * onDestroy, turns the service's events into status text and restores the idle screen when the
 * update ends.
 */
package com.zaldelin.tucky.activities;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;

import com.zaldelin.tucky.R;
import com.zaldelin.tucky.services.DfuService;
import com.zaldelin.tucky.utils.Const;
import com.zaldelin.tucky.utils.Tools;
import com.zaldelin.tucky.utils.Tracker;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Iterator;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;
import no.nordicsemi.android.dfu.internal.exception.DfuException;
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

public class UpdateTuckyActivity  extends AppCompatActivity {

    private String TAG = UpdateTuckyActivity.class.getName();

    /**
     * Request code used when opening this app's details screen from the permission dialog.
     */
    private static final int REQUEST_PERMISSION_SETTING = 1;

    private Button mUpdateButton = null;
    RelativeLayout mProgressLayout = null;
    private TextView mStatusText = null;
    private TextView mProgressText = null;
    private ProgressBar mProgressBar = null;

    /**
     * Built when the activity is created, so it posts to the main thread; it only carries the
     * delayed scan stop, which onDestroy cancels.
     */
    private Handler mHandler = new Handler();

    /**
     * Stays null until performUpload starts the service; onDestroy uses it to abort an upload in
     * progress.
     */
    private DfuServiceController mController;

    /**
     * Written by the scan callback, reset by startScan, and read by stopScan and performUpload;
     * null means no matching device was seen in the current scan window.
     */
    private BluetoothDevice mSelectedDevice = null;
    /**
     * Starts far lower than any RSSI a scan reports, so the first matching device always replaces
     * it.
     */
    private int mSelectedDeviceRSSI = -1000;
    /**
     * Always set together with mSelectedDevice, so it is only read for the device it describes.
     */
    private boolean mIsSelectedDeviceHaveSecureDfu = false;

    // Tucky new DFU Service UUID
    private static String SECURE_DFU_SERVICE_UUID = "0000fe59-0000-1000-8000-00805f9b34fb";
    // Tucky old DFU Service UUID
    private static String LEGACY_DFU_SERVICE_UUID = "00001530-1212-EFDE-1523-785FEABCD123";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_update_tucky);

        TextView titleView = findViewById(R.id.title);
        AppCompatImageButton backButton = findViewById(R.id.btn_back);

        titleView.setText(R.string.tucky_update_title);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
            }
        });

        mProgressLayout = findViewById(R.id.ui_update_tucky_progress_layout);
        mStatusText = findViewById(R.id.ui_update_tucky_status);
        mProgressText = findViewById(R.id.ui_update_tucky_progress_text);
        mProgressBar = findViewById(R.id.ui_update_tucky_progress_bar);
        // Tints the spinner drawable by multiplying it with the app colour.
        mProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.tuckyBlue), PorterDuff.Mode.MULTIPLY);

        mUpdateButton = findViewById(R.id.ui_update_tucky_update_button);

        TextView contentView = findViewById(R.id.ui_update_tucky_content);

        // The flags overload of Html.fromHtml exists only from API 24; older releases use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            contentView.setText(Html.fromHtml(getString(R.string.tucky_update_content), Html.FROM_HTML_MODE_COMPACT));
        } else {
            contentView.setText(Html.fromHtml(getString(R.string.tucky_update_content)));
        }

        // Registered here rather than in onResume, so upload events keep arriving while another
        // screen, such as Bluetooth or location settings, is in front.
        DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);

        // Starts in the idle state: update button shown, progress hidden.
        clearUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Tracker.getInstance().setScreen(this, "update_tucky");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the screen ends a scan window still running, aborts an upload in progress and
        // stops listening to its progress, so neither reaches this screen afterwards.
        mHandler.removeCallbacksAndMessages(null);
        BluetoothLeScannerCompat.getScanner().stopScan(mScanCallback);
        if (mController != null)
            mController.abort();
        DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the Bluetooth-enable result is acted on. Success goes on through the button's
        // remaining checks, and refusal restores the idle screen.
        if (requestCode == Const.REQUEST_ENABLE_BT) {
            if (resultCode == RESULT_OK)
                updateButtonPress(null);
            else
                clearUI();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == Tools.PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION) {
            // Empty results mean the permission request was interrupted, so nothing is shown and
            // the user can press the button again.
            if (grantResults.length == 0) {
                return;
            }
            // The order matters. If a rationale can still be shown, the dialog offers a retry. If
            // permission was granted, the button's remaining checks run and then the scan.
            // Otherwise it was denied without a further prompt, and the dialog offers the app
            // settings instead.
            if (Tools.shouldShowPermissionInformation(this)) {
                showPermissionDeniedPopup(false);
            }

            else if (Tools.isLocationPermissionEnabled(getApplicationContext())) {
                updateButtonPress(null);
            } else {
                showPermissionDeniedPopup(true);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Returns to the idle state after a refusal, a failed search or the end of an upload.
     * INVISIBLE keeps the hidden view's space, so the layout does not shift.
     */
    private void clearUI() {
        mUpdateButton.setVisibility(View.VISIBLE);
        mProgressLayout.setVisibility(View.INVISIBLE);
    }
    /**
     * Takes a View so it can act as a click handler; the result callbacks call it with null. Only
     * when all four checks pass does the scan start. Refusing Bluetooth restores the idle screen
     * through onActivityResult, while the location-services prompt opens settings with no result,
     * so the user must press the button again.
     */
    public void updateButtonPress(View view) {
        if (Tools.isBLESupported(getApplicationContext())) {
            if (Tools.isLocationPermissionEnabled(getApplicationContext())) {
                if (Tools.isBluetoothEnabled(getApplicationContext())) {
                    if (Tools.isLocationEnabled(getApplicationContext())) {
                        findTucky();
                    } else {
                        enableLocation();
                    }
                }

                else {
                    Tools.enableBluetooth(this);
                }
            } else {
                Tools.enableLocationPermission(this);
            }
        } else {
            showNoBleSupportPopup();
        }
    }

    /**
     * The OK listener is empty, so the button only dismisses the dialog.
     */
    private void showNoBleSupportPopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setMessage(R.string.tucky_connection_no_ble_msg);
        builder.setTitle(R.string.tucky_connection_no_ble_title);
        builder.create().show();
    }
    /**
     * pOpenSettings picks the positive action: true opens the app details screen, false asks for
     * the permission again. The negative button only dismisses.
     */
    private void showPermissionDeniedPopup(boolean pOpenSettings) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.tucky_connection_location_permission_denied_title);
        builder.setMessage(R.string.tucky_connection_location_permission_denied_msg);

        builder.setNegativeButton(R.string.tucky_connection_location_permission_denied_sure, null);

        if (pOpenSettings) {
            builder.setPositiveButton(R.string.tucky_connection_location_permission_denied_settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showPermissionSettings();
                }
            });
        } else {
            builder.setPositiveButton(R.string.tucky_connection_location_permission_denied_retry, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Tools.enableLocationPermission(UpdateTuckyActivity.this);
                }
            });
        }
        builder.create().show();
    }

    private void showPermissionSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI makes the settings screen open on this app rather than on a list of
        // apps.
        Uri uri = Uri.fromParts("package", getApplicationContext().getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, REQUEST_PERMISSION_SETTING);
    }

    private void enableLocation() {
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        // Not cancellable, so the dialog can only be left through one of its two buttons.
        builder.setMessage(R.string.tucky_connection_location_disabled_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.tucky_connection_location_disabled_yes, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(R.string.tucky_connection_location_disabled_no, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        builder.create().show();

    }

    /**
     * Switches to the progress view before scanning. Because the update button is hidden until
     * clearUI runs, a second scan cannot start on top of this one.
     */
    private void findTucky() {

        mUpdateButton.setVisibility(View.INVISIBLE);
        mProgressLayout.setVisibility(View.VISIBLE);
        mStatusText.setText(getString(R.string.tucky_update_step_search));
        mProgressBar.setProgress(0);
        mProgressText.setText(""  );
        
        // Ends the scan window 2000 ms from now. Runnables on the main thread run only after this
        // method returns, so the scan has already started by then.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                    stopScan();
            }
        }, 2000);

        startScan();
    }

    /**
     * Advertisements with no service UUID list are ignored. A device is kept only if it lists one
     * of the two DFU services and beats the current best RSSI.
     */
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult scanResult) {

            boolean isTuckyDevice = false;
            boolean isTuckySecureDevice = false;

            if (scanResult.getScanRecord() != null &&  scanResult.getScanRecord().getServiceUuids() != null) {
                Log.v(TAG, "Bluetooth device scanner "+scanResult.getDevice().getName()+" "+scanResult.getDevice().getAddress()+" "+scanResult.getScanRecord().getServiceUuids());

                // The last matching DFU service decides whether the device uses secure DFU
                Iterator uuidIterator = scanResult.getScanRecord().getServiceUuids().iterator();
                while (uuidIterator.hasNext()) {
                    ParcelUuid uuid = (ParcelUuid) uuidIterator.next();
                    if (uuid.equals(ParcelUuid.fromString(SECURE_DFU_SERVICE_UUID))){
                        isTuckyDevice = true;
                        isTuckySecureDevice = true;
                    } else if (uuid.equals(ParcelUuid.fromString(LEGACY_DFU_SERVICE_UUID))){
                        isTuckyDevice = true;
                        isTuckySecureDevice = false;
                    }
                }
            }

            // Strictly greater, so on a tie the device seen first is kept. Example: reports at
            // -70, -55 and -55 dBm select the first -55 device.
            if (isTuckyDevice && scanResult.getRssi() > mSelectedDeviceRSSI) {
                mSelectedDeviceRSSI = scanResult.getRssi();
                mSelectedDevice = scanResult.getDevice();
                mIsSelectedDeviceHaveSecureDfu = isTuckySecureDevice;
            }
        }
    };

    /**
     * Clearing the previous choice stops a device from an earlier scan from being updated when
     * this scan finds nothing.
     */
    private void startScan() {

        // Reset the selected device
        mSelectedDevice = null;
        mSelectedDeviceRSSI = -1000;

        final BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
        final ScanSettings settings = new ScanSettings.Builder()
                .setLegacy(false)
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        // An empty filter list makes the scanner report every advertisement, so the callback does
        // all the filtering. Low latency suits the short window, and setLegacy(false) also asks
        // for extended advertisements where supported.
        scanner.startScan(new ArrayList(), settings, mScanCallback);
    }

    private void stopScan() {
            // The scan is stopped before the selection is read, so further results cannot change
            // the device while the upload starts.
            BluetoothLeScannerCompat.getScanner().stopScan(mScanCallback);
            if (mSelectedDevice != null) {
                performUpload();
            } else {
                clearUI();
                showDialog(getString(R.string.tucky_update_not_found));
            }
    }

    /**
     * Called only from stopScan with mSelectedDevice set. Runs only on the main thread.
     */
    private void performUpload() {
        if (mIsSelectedDeviceHaveSecureDfu) {
            Log.i(TAG, "Update "+mSelectedDevice.getAddress()+" to application 2.0.5");
        } else {
            Log.i(TAG, "Update "+mSelectedDevice.getAddress()+" to application 1.2.3");
        }

        // The firmware package is a raw resource chosen by DFU type: secure DFU devices get one
        // zip, legacy DFU devices the other. The service retries up to 5 times, keeps the existing
        // bond, and runs with its notification disabled and not in the foreground.
        final DfuServiceInitiator starter = new DfuServiceInitiator(mSelectedDevice.getAddress())
                .setZip(mIsSelectedDeviceHaveSecureDfu ? R.raw.esw_21400ba_application_2_0_5 : R.raw.esw_21400aa_application_1_2_3)
                .setForeground(false)
                .setDisableNotification(true)
                .setNumberOfRetries(5)
                .setKeepBond(true);
        // start launches DfuService in the background and returns at once; progress comes back
        // through mDfuProgressListener.
        mController = starter.start(this, DfuService.class);
    }

    /**
     * Each callback only updates this screen. Completion, abort and error each show a dialog and
     * restore the idle state.
     */
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            mStatusText.setText(getString(R.string.tucky_update_step_connecting));
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            mStatusText.setText(getString(R.string.tucky_update_step_starting));
        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress) {
            mStatusText.setText(getString(R.string.tucky_update_step_enableDfuMod));
        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
            mStatusText.setText(getString(R.string.tucky_update_step_uploading));
            mProgressBar.setProgress(percent);
            // The format gets the percentage and the current and total part numbers, for example
            // 40, 1 and 1 while the only part is 40 percent uploaded.
            mProgressText.setText(String.format(getString(R.string.tucky_update_progress), percent, currentPart, partsTotal));

        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {
            mStatusText.setText(getString(R.string.tucky_update_step_validating));
        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
            mStatusText.setText(getString(R.string.tucky_update_step_disconnecting));
        }

        @Override
        public void onDfuCompleted(final String deviceAddress) {
            clearUI();
            showDialog(getString(R.string.tucky_update_completed));
        }

        @Override
        public void onDfuAborted(final String deviceAddress) {
            clearUI();
            showDialog(getString(R.string.tucky_update_aborted));
        }

        // Shows the error dialog, then logs the code and type and records them in Crashlytics as a
        // DfuException carrying the error type, before returning to the idle screen.
        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            showDialog(getString(R.string.tucky_update_error));
            Log.e(TAG, "(error:"+error+"|type:"+errorType+")" +message);
            FirebaseCrashlytics.getInstance().recordException(new DfuException("Dfu onError: "+message, errorType));

            clearUI();
        }

    };

    /**
     * Shared result dialog; the title is always the update screen title, and OK only dismisses it.
     */
    private void showDialog(String message){
        new AlertDialog.Builder(this, R.style.AlertPopUp)
                .setPositiveButton(android.R.string.ok, null)
                .setTitle(getString(R.string.tucky_update_title))
                .setMessage(message)
                .create().show();
    }
}
