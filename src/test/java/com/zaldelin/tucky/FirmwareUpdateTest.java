/*
 * Drives the firmware update screen under Robolectric. Each test sets device state through shadows
 * (BLE feature, location permission, GPS provider, adapter on or off), presses the update button,
 * and checks the dialogs, started intents and status texts that follow. Scan results come from
 * fake devices that advertise one of two DFU service UUIDs at a given signal strength. The DFU
 * service start the screen chose is pulled from the started-services queue after a 2000 ms idle.
 * Progress and errors come back as local broadcasts shaped like the DFU library's, and
 * runDfuWithBluetoothOff runs the service itself. setUp makes every precondition pass, so each
 * test turns off only the one it studies.
 */
package com.zaldelin.tucky;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zaldelin.tucky.activities.UpdateTuckyActivity;
import com.zaldelin.tucky.services.DfuService;
import com.zaldelin.tuckysdk.FakeTucky;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.UUID;

import no.nordicsemi.android.dfu.DfuBaseService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FirmwareUpdateTest extends AppTest {
    /**
     * These are the two service UUIDs a fake device can advertise. The tests expect the secure one
     * to select the 2.0.5 firmware resource and the legacy one the 1.2.3 resource.
     */
    private static final UUID SECURE_DFU = UUID.fromString("0000fe59-0000-1000-8000-00805f9b34fb"),
            LEGACY_DFU = UUID.fromString("00001530-1212-efde-1523-785feabcd123");
    /**
     * The activity sees this same default adapter, so flipping its shadow's enabled state changes
     * the result of the screen's next Bluetooth check.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private UpdateTuckyActivity activity;

    @Before
    public void setUp() {
        // The BLE feature, coarse location, GPS provider and adapter are all made to pass before
        // the activity is built. The screen starts in its normal state, and each test turns off
        // only the precondition it examines.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(adapter).setEnabled(true);
        activity = Robolectric.buildActivity(UpdateTuckyActivity.class).setup().get();
    }

    @Test
    public void updateSendsSecureDfuTuckyTheNewFirmwareAndShowsProgress() {
        // A single device at -60 advertising the secure service is the only candidate, so the scan
        // has to choose it.
        FakeTucky.install(app, "C0:FF:EE:00:00:01").advertise(SECURE_DFU, -60);
        Intent dfu = pressAndScan();
        assertEquals("C0:FF:EE:00:00:01", dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        // The default of 0 in getIntExtra means a missing resource extra fails this comparison
        // instead of throwing.
        assertEquals(R.raw.esw_21400ba_application_2_0_5, dfu.getIntExtra(DfuBaseService.EXTRA_FILE_RES_ID, 0));
        // A library step constant, not a percent, is expected to set the connecting status text.
        progress(DfuBaseService.PROGRESS_CONNECTING);
        assertEquals(activity.getString(R.string.tucky_update_step_connecting), text(R.id.ui_update_tucky_status));
        // A plain percent switches the status to uploading. With the part extras progress() sends
        // (1 of 2), the text must read "42% (part 1 of 2)" and the bar must stand at 42.
        progress(42);
        assertEquals(activity.getString(R.string.tucky_update_step_uploading), text(R.id.ui_update_tucky_status));
        assertEquals("42% (part 1 of 2)", text(R.id.ui_update_tucky_progress_text));
        assertEquals(42, ((ProgressBar) activity.findViewById(R.id.ui_update_tucky_progress_bar)).getProgress());
        // Completion must show the completed dialog and make the update button visible again, so
        // the user can run another update.
        progress(DfuBaseService.PROGRESS_COMPLETED);
        assertEquals(activity.getString(R.string.tucky_update_completed), dialogMessage());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ui_update_tucky_update_button).getVisibility());
    }

    @Test
    public void checksAskForBluetoothAndPermissionAndReportNoDevice() {
        // With the adapter off, pressing must ask the system to enable Bluetooth instead of
        // scanning.
        shadowOf(adapter).setEnabled(false);
        press();
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
        // The adapter is enabled before RESULT_OK is delivered, so the screen's re-check passes
        // and exactly one scan callback gets registered.
        shadowOf(adapter).setEnabled(true);
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, null);
        assertEquals(activity.getString(R.string.tucky_update_step_search), text(R.id.ui_update_tucky_status));
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
        // No fake device is installed, so once the 2000 ms window passes the screen must report
        // that nothing was found.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(activity.getString(R.string.tucky_update_not_found), dialogMessage());

        // Revoking coarse location makes the next press request fine location. A denied answer,
        // with no rationale flag set, then shows the permission-denied dialog.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        press();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertEquals(activity.getString(R.string.tucky_connection_location_permission_denied_msg), dialogMessage());
    }

    @Test
    public void legacyDfuGetsOldFirmwareAndStrongestDfuDeviceWins() {
        // Four devices are installed. The strongest (-30) advertises no DFU service and must be
        // ignored. Among the DFU devices, -40 beats -45 and -80, so the legacy device ending in 02
        // wins over both secure ones.
        FakeTucky.install(app, "C0:FF:EE:00:00:01").advertise(SECURE_DFU, -80);
        FakeTucky.install(app, "C0:FF:EE:00:00:02").advertise(LEGACY_DFU, -40);
        FakeTucky.install(app, "C0:FF:EE:00:00:03").advertise(SECURE_DFU, -45);
        FakeTucky.install(app, "C0:FF:EE:00:00:04").advertise(null, -30);
        Intent dfu = pressAndScan();
        assertEquals("C0:FF:EE:00:00:02", dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals(R.raw.esw_21400aa_application_1_2_3, dfu.getIntExtra(DfuBaseService.EXTRA_FILE_RES_ID, 0));
        assertEquals(DfuBaseService.ERROR_BLUETOOTH_DISABLED, runDfuWithBluetoothOff(dfu)); // 1.2.3 zip opened by the library
    }

    @Test
    public void tuckyWithoutDfuServiceIsNotUpdated() {
        // advertise() with no arguments gives a device with neither DFU service. No DfuService
        // start is expected, and the scan ends in the not-found dialog.
        FakeTucky.install(app, "C0:FF:EE:00:00:01").advertise();
        assertNull(pressAndScan());
        assertEquals(activity.getString(R.string.tucky_update_not_found), dialogMessage());
    }

    @Test
    public void dfuErrorFromTheLibraryShowsErrorDialogAfterOpeningTheZip() {
        FakeTucky.install(app, "C0:FF:EE:00:00:01").advertise(SECURE_DFU, -60);
        // The error broadcast from the real service run must reach the screen and end in the error
        // dialog with the update button shown again.
        assertEquals(DfuBaseService.ERROR_BLUETOOTH_DISABLED, runDfuWithBluetoothOff(pressAndScan()));
        assertEquals(activity.getString(R.string.tucky_update_error), dialogMessage());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ui_update_tucky_update_button).getVisibility());
    }

    @Test
    public void permissionAnswersOfferRetryOrSettingsOrScan() {
        // With the rationale flag on, a denial offers a retry dialog whose positive button
        // requests the permission again, here with request code 0.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
        answerPermission(PackageManager.PERMISSION_DENIED);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);
        // With the rationale flag off and the permission still denied, the positive button leads
        // to the app's details settings page instead, addressed by a package: URI.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, false);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        answerPermission(PackageManager.PERMISSION_DENIED);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // Once the permission is granted, the same callback goes straight on to the search.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertEquals(activity.getString(R.string.tucky_update_step_search), text(R.id.ui_update_tucky_status));
    }

    @Test
    public void permissionAndBluetoothAnswersGoThroughTheRemainingChecks() {
        // A granted answer with the adapter off must continue to the enable request, not scan.
        shadowOf(adapter).setEnabled(false);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
        // GPS is turned off before RESULT_OK arrives, so the chain stops at the location check:
        // its dialog shows and no scan callback is registered.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(adapter).setEnabled(true);
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, null);
        // The message is read through the dialog's own view, because this dialog is the AndroidX
        // AlertDialog type (see the cast in otherPreconditionsStopBeforeScanning), not the
        // framework type that dialogMessage reads.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.tucky_connection_location_disabled_msg), message.getText().toString());
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void leavingTheScreenEndsItsScanAndProgress() {
        // A fresh controller replaces the activity from setUp, so this test can drive the screen
        // through to destroy.
        ActivityController<UpdateTuckyActivity> screen = Robolectric.buildActivity(UpdateTuckyActivity.class).setup();
        activity = screen.get();
        press();
        // After destroy, the 2000 ms idle must raise no not-found dialog and leave no scan
        // callback. A later progress broadcast must leave the status at search, which shows the
        // screen no longer listens.
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        progress(DfuBaseService.PROGRESS_CONNECTING);
        assertEquals(activity.getString(R.string.tucky_update_step_search), text(R.id.ui_update_tucky_status));
    }

    @Test
    public void otherPreconditionsStopBeforeScanning() {
        // Without the BLE feature the press must stop at the no-BLE dialog.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        press();
        assertEquals(activity.getString(R.string.tucky_connection_no_ble_msg), dialogMessage());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // With GPS off, the positive button of the location dialog must open the location source
        // settings.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        press();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // Bluetooth is re-enabled before the canceled result arrives, so only the RESULT_CANCELED
        // code can be what keeps the scan from starting.
        shadowOf(adapter).setEnabled(false);
        press();
        shadowOf(adapter).setEnabled(true);
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    /**
     * Clicks the update button, then runs the queued main-looper work so the checks, dialogs and
     * intents the click triggers exist before the caller asserts.
     */
    private void press() {
        activity.findViewById(R.id.ui_update_tucky_update_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses update, lets the 2 s scan window run out and returns the DFU service start it ended in, or null. */
    private Intent pressAndScan() {
        press();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // Drains the started-services queue in order and returns the first DfuService start. Other
        // services started along the way are skipped, and an empty queue gives null.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (DfuService.class.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }

    /**
     * Calls the result callback directly, as the system would after the screen's request: request
     * code 0, fine location as the only permission, and the given PackageManager result choosing
     * the branch.
     */
    private void answerPermission(int result) {
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{result});
    }

    /** A progress broadcast as the DFU library sends it (percent, or one of its PROGRESS_ steps). */
    private void progress(int value) {
        // The address matches the device the tests install. Part 1 of 2 is what produces the
        // "(part 1 of 2)" suffix, and idling afterwards delivers the broadcast to the screen.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, "C0:FF:EE:00:00:01").putExtra(DfuBaseService.EXTRA_DATA, value)
                .putExtra(DfuBaseService.EXTRA_PART_CURRENT, 1).putExtra(DfuBaseService.EXTRA_PARTS_TOTAL, 2));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the DFU service as the system would, the phone's Bluetooth going off once it was started: its error code. */
    private int runDfuWithBluetoothOff(Intent dfu) {
        // A one-element array lets the anonymous receiver hand the code back. It stays 0 if no
        // error broadcast arrives.
        int[] error = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                error[0] = intent.getIntExtra(DfuBaseService.EXTRA_DATA, 0);
            }
        }, new IntentFilter(DfuBaseService.BROADCAST_ERROR));
        // Bluetooth is switched off before the service runs, so the run is expected to fail with
        // ERROR_BLUETOOTH_DISABLED, reported through the receiver above.
        shadowOf(adapter).setEnabled(false);
        // handleIntent runs the service's work on the test thread. The idle that follows delivers
        // the broadcasts it posted to the main looper.
        Robolectric.buildIntentService(DfuService.class, dfu).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        return error[0];
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads the latest framework AlertDialog shown in the test, so it reflects the last dialog of
     * that type, not necessarily one from the most recent press.
     */
    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getMessage().toString();
    }
}
