/*
 * Drives the app end to end under Robolectric against a fake device at a fixed address. Most tests
 * open the child screen, run the link flow, then push readings or alerts from the fake and check
 * the database rows, views, dialogs and system notifications that result. setUp seeds one child
 * and makes every scanner precondition pass, so a test that wants an error turns off exactly one
 * of them. Start requests are not run by themselves: run() hands the device service's intents to
 * the instance built in setUp, and idle or idleFor advance the main looper so posted work and scan
 * timeouts happen. Work on the bridge's own scheduler thread needs real waiting instead.
 */
package com.zaldelin.tucky;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.zaldelin.tucky.activities.ChildActivity;
import com.zaldelin.tucky.activities.HomeActivity;
import com.zaldelin.tucky.models.AppDatabase;
import com.zaldelin.tucky.models.Child;
import com.zaldelin.tucky.models.ChildBattery;
import com.zaldelin.tucky.models.ChildInformation;
import com.zaldelin.tucky.models.ChildPosition;
import com.zaldelin.tucky.models.Tucky;
import com.zaldelin.tucky.models.enums.AlertType;
import com.zaldelin.tucky.models.enums.ConnectionStatus;
import com.zaldelin.tucky.models.enums.Gender;
import com.zaldelin.tucky.models.enums.Position;
import com.zaldelin.tucky.services.TuckyConnectionNotificationService;
import com.zaldelin.tucky.utils.SdkBridge;
import com.zaldelin.tucky.utils.Tools;
import com.zaldelin.tuckysdk.FakeTucky;
import com.zaldelin.tuckysdk.TuckyService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7: a Tucky (the device stand-in) linked to a child from the child screen, its readings, alerts and unlink. */
public class DeviceTest extends AppTest {
    /**
     * ADDRESS is both the fake's address and what the stored Tucky row must carry; CHILD is the id
     * that every seeded row and every query here uses.
     */
    private static final String ADDRESS = "C0:FF:EE:00:00:07", CHILD = "child-7";
    private AppDatabase db;
    private FakeTucky tucky;
    private TuckyService sdk;
    /**
     * Kept so tests can read the service's last foreground notification and whether its foreground
     * was stopped.
     */
    private ServiceController<TuckyConnectionNotificationService> notification;

    @Before
    public void setUp() throws Exception {
        hub();
        // Lines from here through the adapter enabling make every scanner check pass: BLE feature
        // present, both location permissions granted, GPS on, adapter enabled.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        gps(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        db = AppDatabase.getInstance(app);
        db.childDao().save(new Child(CHILD, false, false));
        // Battery starts at 0 and position at unknown, so later readings visibly replace them.
        db.childBatteryDao().save(new ChildBattery(CHILD, true, new Date(), 0));
        db.childPositionDao().save(new ChildPosition(CHILD, true, new Date(), Position.POSITION_UNKNOWN));
        // The 38.5f here is the child's fever limit that linking writes to the device, checked in
        // the alerts test.
        db.childInformationDao().save(new ChildInformation(CHILD, false, new Date(), "Lou", "Martin", new Date(), 9f, 70, Gender.GIRL, "", 38.5f, true));
        notification = Robolectric.buildService(TuckyConnectionNotificationService.class).create(); // SplashScreen starts it
        tucky = FakeTucky.install(app, ADDRESS);
        // The service is created directly rather than started by the system, so run() must pass it
        // each start request the app issues.
        sdk = Robolectric.buildService(TuckyService.class).create().get();
    }

    private void gps(boolean on) {
        // Toggles only the GPS provider, which the linker's location check reads.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /**
     * Advances the main looper's clock by the given seconds so delayed posts, such as the scan
     * timeout, get to run.
     */
    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Runs the started TuckyService commands as the system would, until none is left. */
    private void run() {
        // Idles first so start requests posted by pending work are queued before the drain begins.
        idle();
        // Each pass takes one queued start request and idles afterwards, so requests raised while
        // handling one are drained in the same call.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            // Start requests for any other service are taken off the queue and skipped.
            if (intent.getComponent().getClassName().equals(TuckyService.class.getName())) {
                // Every request is delivered with flags 0 and start id 1.
                sdk.onStartCommand(intent, 0, 1);
            }
        }
    }

    private ChildActivity open() {
        // setup() takes the screen through its full lifecycle; the "child" extra is how it finds
        // CHILD.
        return Robolectric.buildActivity(ChildActivity.class, new Intent(app, ChildActivity.class).putExtra("child", CHILD)).setup().get();
    }

    /** The link button, then the linker's scan button. */
    private void scan(ChildActivity child) {
        child.findViewById(R.id.ui_btn_link_tucky).performClick();
        idle();
        // The first click opened the linker, so the latest dialog is the linker and its scan
        // button is clicked.
        ShadowDialog.getLatestDialog().findViewById(R.id.ui_btn_link).performClick();
        idle();
    }

    private ChildActivity link() {
        ChildActivity child = open();
        scan(child);
        // The fake advertises, then six seconds pass so the scan window ends; the error test waits
        // the same six seconds with nothing advertising to get the not-found dialog.
        tucky.advertise();
        idleFor(6);
        // Executes the connect commands the linker sent, which is what stores and connects the
        // Tucky row.
        run();
        return child;
    }

    /** A health-thermometer frame dated now (the app keeps recent readings by the real clock). */
    private static byte[] frame(int hundredths, int status) {
        ZonedDateTime t = ZonedDateTime.now(ZoneOffset.UTC);
        // Bytes 1 and 2 hold the hundredths low byte first, so 3712 = 0x0E80 gives 0x80 then 0x0E;
        // the year is split the same low-first way, followed by month, day, hour, minute and
        // second, and the last byte is the status passed in.
        return new byte[]{0, (byte) hundredths, (byte) (hundredths >> 8), 0, (byte) 0xFE, (byte) t.getYear(), (byte) (t.getYear() >> 8),
                (byte) t.getMonthValue(), (byte) t.getDayOfMonth(), (byte) t.getHour(), (byte) t.getMinute(), (byte) t.getSecond(), (byte) status};
    }

    private List<Integer> alerts() {
        List<Integer> types = new ArrayList<>();
        // Rows come back in Id order, so tests compare the order alerts were stored as well as
        // their types; the result is empty when there are none.
        try (Cursor c = db.query("SELECT Type FROM Alert WHERE ChildId = ? ORDER BY Id", new Object[]{CHILD})) {
            while (c.moveToNext()) {
                types.add(c.getInt(0));
            }
        }
        return types;
    }

    private static String text(View view) {
        // Casts to TextView, so it throws ClassCastException for any other kind of view.
        return ((TextView) view).getText().toString();
    }

    @Test
    public void linkFindsTheTuckyAndStoresItForTheChild() {
        ChildActivity child = link();
        Tucky row = db.tuckyDao().getWithAssociateChild(CHILD);
        assertEquals(ADDRESS, row.getAddress());
        assertEquals(Tucky.Status.CONNECTED, row.getStatus());
        // The five identity strings read from the fake during linking must all land in the stored
        // row.
        assertEquals(List.of(FakeTucky.SERIAL, FakeTucky.MODEL, FakeTucky.HARDWARE, FakeTucky.SOFTWARE, FakeTucky.FIRMWARE),
                List.of(row.getSerialNumber(), row.getModelName(), row.getHardwareRevision(), row.getSoftwareRevision(), row.getFirmwareRevision()));
        // The link button's label flips to dissociate once a Tucky is linked.
        assertEquals(app.getString(R.string.child_activity_btn_dissociate), text(child.findViewById(R.id.ui_btn_link_tucky)));
    }

    @Test
    public void readingsAreStoredAndShownOnTheChildHeaderAndHomeCard() {
        ChildActivity child = link();
        // 3712 hundredths becomes 37.12, battery is a single byte of 55, and a second position
        // byte of 2 maps to supine.
        tucky.temperature(frame(3712, 1));
        tucky.notify(FakeTucky.BATTERY, new byte[]{55});
        tucky.notify(FakeTucky.POSITION, new byte[]{0, 2});
        idle();
        assertEquals(37.12f, db.temperatureDao().getLast(CHILD).getValue(), 0.001f);
        assertEquals(55, db.childBatteryDao().get(CHILD).getValue());
        assertEquals(Position.POSITION_DECUBITUS_SUPINE, db.childPositionDao().get(CHILD).getValue());
        // The home screen is built after the readings so its first card reads the stored values.
        ListView list = Robolectric.buildActivity(HomeActivity.class).setup().get().findViewById(R.id.ui_list_child);
        // The child header and the first home card share a banner layout, so both are checked the
        // same way.
        for (View banner : new View[]{child.findViewById(R.id.banner), list.getAdapter().getView(0, null, list).findViewById(R.id.banner)}) {
            assertEquals(String.format(Locale.getDefault(), "%.1f°C", 37.12f), text(banner.findViewById(R.id.temperature)));
            // Battery is shown as a drawable level equal to the percentage, 55 here.
            assertEquals(55, ((ImageView) banner.findViewById(R.id.battery)).getDrawable().getLevel());
            assertEquals(R.drawable.ic_position_suprine, shadowOf(((ImageView) banner.findViewById(R.id.position)).getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void alertsAreStoredAndNotifiedAndTheFeverLimitIsWritten() throws Exception {
        link();
        // 38.5 °C as hundredths is 3850 = 0x0F0A, written low byte first as 0x0A then 0x0F.
        assertArrayEquals(new byte[]{0x0A, 0x0F}, tucky.written(FakeTucky.FEVER_LIMIT)); // the child's 38.5 °C
        // 3870 hundredths is 38.70, above the child's limit of 38.5.
        tucky.temperature(frame(3870, 3));
        tucky.notify(FakeTucky.ALERT, new byte[]{(byte) 0x80});
        tucky.notify(FakeTucky.POSITION, new byte[]{0, 3});
        tucky.notify(FakeTucky.ALERT, new byte[]{0x01});
        tucky.notify(FakeTucky.ALERT, new byte[]{0x02});
        idle();
        // A zero delay lets the long-disconnection alert fire at once; the finally block puts 15
        // back so later tests keep the delay.
        ReflectionHelpers.setStaticField(SdkBridge.class, "LONG_DISCONNECTION_DELAY", 0L);
        try {
            tucky.dropLink();
            idle();
            // That alert is written from the scheduler thread, not the main looper, so the test
            // polls for the fifth alert: at most 100 waits of 50 ms, five seconds in all.
            for (int i = 0; i < 100 && alerts().size() < 5; i++) {
                Thread.sleep(50);
            }
        } finally {
            ReflectionHelpers.setStaticField(SdkBridge.class, "LONG_DISCONNECTION_DELAY", 15L);
        }
        // Runs main-thread work queued while the test was sleeping, before notifications are read.
        idle();
        // The expected list is in storage order, matching the Id ordering of alerts().
        assertEquals(List.of(AlertType.FEVER.toInt(), AlertType.POSITION.toInt(), AlertType.BATTERY.toInt(),
                AlertType.DETACH.toInt(), AlertType.LONG_BLE_DISCONNECTION.toInt()), alerts());
        List<String> texts = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // Only the alerts channel counts, which leaves out the connection service's foreground
            // notification.
            if ("alerts_notification_channel".equals(n.getChannelId())) {
                texts.add(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            }
        }
        // Both lists are sorted so the comparison ignores the order notifications were posted in.
        texts.sort(null);
        List<String> expected = new ArrayList<>();
        for (int id : new int[]{R.string.alert_fever, R.string.alert_position, R.string.alert_battery, R.string.alert_detach, R.string.alert_long_ble_diconnection}) {
            expected.add(app.getString(id));
        }
        expected.sort(null);
        assertEquals(expected, texts);
    }

    @Test
    public void connectionNotificationCountsTheLinkedTuckys() {
        link();
        Notification n = shadowOf(notification.get()).getLastForegroundNotification();
        // One linked Tucky, so the plural is picked for quantity 1 and formatted with 1.
        assertEquals(app.getResources().getQuantityString(R.plurals.tucky_connection_notification, 1, 1),
                n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void unlinkAsksThenDissociates() {
        ChildActivity child = link();
        // With a Tucky linked, the same button opens a confirmation instead of the linker.
        child.findViewById(R.id.ui_btn_link_tucky).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.tucky_disconnecting_confirmation), shadowOf(confirm).getMessage().toString());
        // Cancelling must leave the link and its row in place.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNotNull(db.tuckyDao().getWithAssociateChild(CHILD));
        child.findViewById(R.id.ui_btn_link_tucky).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // run() executes the disconnect commands; ten seconds then let the disconnection finish.
        run();
        idleFor(10);
        assertFalse(tucky.isConnected());
        assertNull(db.tuckyDao().getWithAssociateChild(CHILD));
        assertEquals(app.getString(R.string.child_activity_btn_tucky_associate), text(child.findViewById(R.id.ui_btn_link_tucky)));
        // With no Tucky linked any more, the connection service leaves the foreground.
        assertTrue(shadowOf(notification.get()).isForegroundStopped());
        ListView timeline = child.findViewById(R.id.fragment_timeline_timeline);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < timeline.getAdapter().getCount(); i++) {
            // Timeline items are Events; a dissociation entry must be among their titles.
            titles.add(((com.zaldelin.tucky.models.Events) timeline.getAdapter().getItem(i)).getTitle());
        }
        assertTrue(titles.toString(), titles.contains(app.getString(R.string.timeline_dissociated)));
    }

    @Test
    public void scannerErrorsEachGiveTheirDialogOrRequest() {
        ChildActivity child = open();
        ShadowActivity screen = shadowOf(child);
        // Each step breaks one precondition, scans, checks the outcome, then restores it, so
        // exactly one check fails per scan.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        scan(child);
        assertEquals(app.getString(R.string.tucky_connection_no_ble_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        scan(child);
        // A denied location permission leads to a runtime permission request, not a dialog.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, screen.getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gps(false);
        scan(child);
        // This dialog is checked by its message text, read from the window's android.R.id.message
        // view.
        assertEquals(app.getString(R.string.tucky_connection_location_disabled_msg), text(ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(android.R.id.message)));
        gps(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        scan(child);
        // A disabled adapter makes the screen start the enable request for a result.
        ShadowActivity.IntentForResult request = screen.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Bluetooth is turned on before the result is delivered, so the reopened linker passes
        // every check.
        screen.receiveResult(request.intent, android.app.Activity.RESULT_OK, null); // Bluetooth on: the linker opens again
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.ui_btn_link).performClick();
        idleFor(6); // nothing in range
        assertEquals(app.getString(R.string.tucky_connection_not_found_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void aTuckyTheAppDoesNotKnowYetIsStoredWithItsStatusThenLinked() {
        // Associating with no child screen open tests that the device service still stores and
        // connects the row.
        Tools.associate(app, ADDRESS); // no child screen hears the association
        run();
        Tucky row = db.tuckyDao().getWithAddress(ADDRESS);
        assertEquals(Tucky.Status.CONNECTED, row.getStatus());
        // Linking afterwards reuses the row found by address, keeping its id and the serial read
        // earlier.
        TuckyConnectionNotificationService.getInstance().associate(CHILD, ADDRESS);
        Tucky linked = db.tuckyDao().getWithAssociateChild(CHILD);
        assertEquals(row.getId(), linked.getId());
        assertEquals(FakeTucky.SERIAL, linked.getSerialNumber());
    }

    @Test
    public void positionAlertOnlyWhenTurningProneWithTheAlertOn() {
        ChildActivity child = link();
        SwitchCompat alertSwitch = child.findViewById(R.id.ui_switch_position_alert);
        // Turned off first, so the first prone reading raises no alert.
        alertSwitch.setChecked(false);
        tucky.notify(FakeTucky.POSITION, new byte[]{0, 3});
        idle();
        alertSwitch.setChecked(true);
        // Already prone, so this reading is no change of position even with the switch on.
        tucky.notify(FakeTucky.POSITION, new byte[]{0, 3}); // still prone
        idle();
        assertTrue(alerts().isEmpty());
        // Supine then prone is a turn to prone with the switch on, which yields exactly one alert.
        tucky.notify(FakeTucky.POSITION, new byte[]{0, 2});
        tucky.notify(FakeTucky.POSITION, new byte[]{0, 3});
        idle();
        assertEquals(List.of(AlertType.POSITION.toInt()), alerts());
    }

    @Test
    public void reconnectingInTimeCancelsTheLongDisconnectionAlert() {
        link();
        // Read by reflection so the test can inspect the tasks pending on the bridge's scheduler.
        ScheduledThreadPoolExecutor scheduler = ReflectionHelpers.getStaticField(SdkBridge.class, "scheduler");
        tucky.dropLink();
        idle();
        // Right after the drop, at least one scheduled task is still live: the pending
        // long-disconnection alert.
        assertTrue(scheduler.getQueue().stream().anyMatch(task -> !((Future<?>) task).isCancelled()));
        // Five seconds let the fake reconnect, which must cancel every scheduled task before the
        // delay runs out.
        idleFor(5);
        assertTrue(tucky.isConnected());
        assertTrue(scheduler.getQueue().stream().allMatch(task -> ((Future<?>) task).isCancelled()));
        assertEquals(Tucky.Status.CONNECTED, db.tuckyDao().getWithAssociateChild(CHILD).getStatus());
    }

    @Test
    public void bluetoothTurnedOffShowsTheErrorAndMarksTheLinkDisconnected() {
        ChildActivity child = link();
        // Broadcasts the adapter turning off as the system would.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle();
        // The toast text is the service's name for the BLE-disabled error.
        assertEquals(TuckyService.nameForError(TuckyService.ERROR_BLE_DISABLED), ShadowToast.getTextOfLatestToast());
        assertEquals(ConnectionStatus.DISCONNECTED, db.connectionDao().getLast(CHILD).getStatus());
        // The child screen reports that reconnection is in progress.
        assertEquals(app.getString(R.string.reconnection_in_progress), text(child.findViewById(R.id.reconnection_information_label)));
    }
}
