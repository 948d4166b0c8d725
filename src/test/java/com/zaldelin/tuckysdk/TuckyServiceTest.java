/*
 * Robolectric tests that drive TuckyService with onStartCommand intents against a FakeTucky
 * installed at one address, then read back what the service broadcast. Helpers build and deliver
 * intents (start), run posted main-looper work (idle), send adapter state changes (bluetooth) and
 * filter the app's sent broadcasts by action (sent, last). The tests cover association and device
 * info, parsing of temperature, battery, position and alert frames, the fever limit, the armpit
 * side, dissociation, and rebuilding the link after a drop or after Bluetooth goes off and on.
 * Each test starts with Bluetooth enabled and a freshly created service.
 */
package com.zaldelin.tuckysdk;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import static com.zaldelin.tuckysdk.TuckyService.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TuckyServiceTest {
    private static final String ADDRESS = "C0:FF:EE:00:00:01";
    private final Application app = RuntimeEnvironment.getApplication();
    private FakeTucky tucky;
    private TuckyService service;

    @Before
    public void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        tucky = FakeTucky.install(app, ADDRESS);
        service = Robolectric.buildService(TuckyService.class).create().get();
    }

    /**
     * Calls onStartCommand directly, so no looper work runs here. A Float value is added as a
     * float extra, any other non-null value is cast to int (only an Integer can be), and a null
     * value adds no extra at all.
     */
    private void start(String action, String key, Object value) {
        Intent intent = new Intent(app, TuckyService.class).setAction(action).putExtra(EXTRA_TUCKY_ADDRESS, ADDRESS);
        if (value instanceof Float) {
            intent.putExtra(key, (float) value);
        } else if (value != null) {
            intent.putExtra(key, (int) value);
        }
        service.onStartCommand(intent, 0, 1);
    }

    private void associate() {
        start(ACTION_ASSOCIATE_TUCKY, null, null);
        idle();
    }

    /**
     * Only broadcasts the adapter state change; the shadow adapter's enabled flag is left as it
     * was.
     */
    private void bluetooth(int state) {
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Intent> sent(String action) {
        List<Intent> intents = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                intents.add(intent);
            }
        }
        return intents;
    }

    /**
     * Integer.MIN_VALUE stands for a missing extra, so it cannot match a real code. With no
     * broadcast for the action, get(-1) throws.
     */
    private int last(String action, String extra) {
        List<Intent> intents = sent(action);
        return intents.get(intents.size() - 1).getIntExtra(extra, Integer.MIN_VALUE);
    }

    /** A health-thermometer frame for 2024-03-05 10:20:30 UTC with exponent -2. */
    private static byte[] frame(int hundredths, int status) {
        // Byte layout: a zero flags byte, then the value in hundredths as three little-endian
        // bytes, then the exponent byte, a two-byte little-endian year, month, day, hour, minute
        // and second, and the device status last. For example 3698 becomes 0x72, 0x0E, 0x00, which
        // reads as 36.98.
        return new byte[]{0, (byte) hundredths, (byte) (hundredths >> 8), (byte) (hundredths >> 16), (byte) 0xFE,
                (byte) 0xE8, 0x07, 3, 5, 10, 20, 30, (byte) status};
    }

    @Test
    public void associateWalksTheSetupAndReportsTheDevice() {
        associate();
        assertEquals(ASSOCIATION_STATUS_ASSOCIATED, last(ACTION_NEW_ASSOCIATION_STATUS, EXTRA_ASSOCIATION_STATUS));
        assertEquals(CONNECTION_STATUS_CONNECTED, last(ACTION_NEW_CONNECTION_STATUS, EXTRA_CONNECTION_STATUS));
        assertEquals(BluetoothDevice.BOND_BONDED, tucky.device.getBondState());
        Intent info = sent(ACTION_DEVICE_INFO).get(0);
        assertEquals(ADDRESS, info.getStringExtra(EXTRA_TUCKY_ADDRESS));
        assertEquals(FakeTucky.SERIAL, info.getStringExtra(EXTRA_SERIAL_NUMBER));
        assertEquals(FakeTucky.MODEL, info.getStringExtra(EXTRA_MODEL_NAME));
        assertEquals(FakeTucky.HARDWARE, info.getStringExtra(EXTRA_HARDWARE_REVISION));
        assertEquals(FakeTucky.FIRMWARE, info.getStringExtra(EXTRA_FIRMWARE_REVISION));
        assertEquals(FakeTucky.SOFTWARE, info.getStringExtra(EXTRA_SOFTWARE_REVISION));
        assertEquals(FakeTucky.MANUFACTURER, info.getStringExtra(EXTRA_MANUFACTURER_NAME));
        // Setup must also write a 10-byte value to the current-time characteristic.
        assertEquals(10, tucky.written(FakeTucky.CURRENT_TIME).length);
        assertTrue(sent(ACTION_ERROR).isEmpty());
    }

    @Test
    public void framesComeOutAsReadings() {
        associate();
        tucky.temperature(frame(3698, 2));
        tucky.notify(FakeTucky.BATTERY, new byte[]{87});
        tucky.notify(FakeTucky.POSITION, new byte[]{0, 2});
        tucky.notify(FakeTucky.ALERT, new byte[]{0x40, 3});
        idle();
        // For frame(3698, 2) the service must report 36.98 with COLOR_ORANGE and a timestamp 500
        // ms past the frame's whole second. Battery byte 87 passes through unchanged, position
        // byte 2 maps to supine, and alert 0x40 with code 3 maps to the accelerometer error.
        Intent temperature = sent(ACTION_NEW_TEMPERATURE).get(0);
        assertEquals(36.98f, temperature.getFloatExtra(EXTRA_TEMPERATURE, 0), 0.001f);
        assertEquals(COLOR_ORANGE, temperature.getIntExtra(EXTRA_COLOR, 0));
        assertEquals(Instant.parse("2024-03-05T10:20:30.500Z").toEpochMilli(), temperature.getLongExtra(EXTRA_TIMESTAMP, 0));
        assertEquals(87, last(ACTION_NEW_BATTERY, EXTRA_BATTERY_LEVEL));
        assertEquals(POSITION_DECUBITUS_SUPINE, last(ACTION_NEW_POSITION, EXTRA_POSITION));
        assertEquals(ALERT_HW_ERROR_ACCELEROMETER, last(ACTION_NEW_ALERT, EXTRA_ALERT_TYPE));
    }

    @Test
    public void feverLimitIsRefusedBeforeSetupThenWrittenInHundredths() {
        // This first start is not idled, so setup has not run when the fever limit arrives. The
        // service refuses it at once with ERROR_INIT_INTERRUPTED, and it writes nothing even after
        // the looper runs.
        start(ACTION_ASSOCIATE_TUCKY, null, null);
        start(ACTION_SET_FEVER, EXTRA_TEMPERATURE, 38.1f);
        assertEquals(ERROR_INIT_INTERRUPTED, last(ACTION_ERROR, EXTRA_ERROR));
        idle();
        assertTrue(tucky.writes(FakeTucky.FEVER_LIMIT).isEmpty());
        start(ACTION_SET_FEVER, EXTRA_TEMPERATURE, 38.1f);
        idle();
        assertArrayEquals(new byte[]{(byte) 0xE2, 0x0E}, tucky.written(FakeTucky.FEVER_LIMIT)); // 3810
    }

    @Test
    public void armpitSwapsTheBodyPositions() {
        associate();
        // With the left armpit set, position code 2, which framesComeOutAsReadings reads as
        // supine, must come out as prone, and code 4 as lateral left.
        start(ACTION_SET_ARMPIT, "com.zaldelin.tuckySdk.EXTRA_ARMPIT", ARMPIT_LEFT);
        tucky.notify(FakeTucky.POSITION, new byte[]{0, 2});
        tucky.notify(FakeTucky.POSITION, new byte[]{0, 4});
        idle();
        List<Intent> positions = sent(ACTION_NEW_POSITION);
        assertEquals(POSITION_DECUBITUS_PRONE, positions.get(0).getIntExtra(EXTRA_POSITION, -1));
        assertEquals(POSITION_DECUBITUS_LATERAL_LEFT, positions.get(1).getIntExtra(EXTRA_POSITION, -1));
    }

    @Test
    public void dissociateClosesTheLinkForGood() {
        associate();
        assertTrue(tucky.isConnected());
        start(ACTION_DISSOCIATE_TUCKY, null, null);
        // Ten seconds is longer than the five within which a dropped link is rebuilt in
        // lostLinkIsReportedAndRebuiltWithTheFeverLimit, so no reconnect follows a dissociate.
        // Associating again must redo setup and give a second device-info broadcast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(tucky.isConnected());
        associate();
        assertEquals(2, sent(ACTION_DEVICE_INFO).size());
    }

    @Test
    public void dissociatedTuckyStaysLetGoThroughBluetoothOffAndOn() {
        associate();
        start(ACTION_DISSOCIATE_TUCKY, null, null);
        idle();
        // Bluetooth going off and on must not bring back a dissociated tucky. After associating
        // again, one frame must give exactly one temperature broadcast.
        bluetooth(BluetoothAdapter.STATE_OFF);
        bluetooth(BluetoothAdapter.STATE_ON);
        idle();
        assertFalse(tucky.isConnected());
        associate();
        tucky.temperature(frame(3698, 2));
        idle();
        assertEquals(1, sent(ACTION_NEW_TEMPERATURE).size());
    }

    @Test
    public void dissociateWithTheLinkDownLetsTheTuckyGo() {
        associate();
        tucky.dropLink();
        idle();
        start(ACTION_DISSOCIATE_TUCKY, null, null); // during the reconnect wait
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(tucky.isConnected());
        associate();
        // Dissociate while Bluetooth is off, then turn it on and associate again; three
        // device-info broadcasts in total mean that every association ran setup afresh.
        bluetooth(BluetoothAdapter.STATE_OFF);
        idle();
        start(ACTION_DISSOCIATE_TUCKY, null, null);
        bluetooth(BluetoothAdapter.STATE_ON);
        associate();
        assertEquals(3, sent(ACTION_DEVICE_INFO).size());
    }

    @Test
    public void tuckyWithoutTheFeverServiceIsSetUpAndRefusesTheLimit() {
        // Without the fever service, setup still completes once, but a fever limit is refused at
        // once with ERROR_INIT_INTERRUPTED.
        tucky.withoutService(BleHelper.feverServiceUuid);
        associate();
        assertEquals(1, sent(ACTION_DEVICE_INFO).size());
        start(ACTION_SET_FEVER, EXTRA_TEMPERATURE, 38.1f);
        assertEquals(ERROR_INIT_INTERRUPTED, last(ACTION_ERROR, EXTRA_ERROR));
    }

    @Test
    public void temperaturesOutOfRangeOrFlaggedComeOutAsTheirStatus() {
        associate();
        int[][] cases = { // hundredths, device status -> hundredths, colour
                {2350, 1, 0, COLOR_TOO_LOW}, {4450, 3, 0, COLOR_TOO_HIGH}, {3700, 4, 3700, COLOR_UNSTABLE},
                {3000, 5, 3000, COLOR_TOO_LOW}, {3000, 6, 3000, COLOR_TOO_HIGH}};
        // Status 1 or 3 reports 0 as too low or too high, status 4 keeps the value as unstable,
        // and status 5 or 6 keeps the value but colours it too low or too high.
        for (int[] c : cases) {
            tucky.temperature(frame(c[0], c[1]));
        }
        idle();
        List<Intent> readings = sent(ACTION_NEW_TEMPERATURE);
        for (int i = 0; i < cases.length; i++) {
            assertEquals(cases[i][2] / 100f, readings.get(i).getFloatExtra(EXTRA_TEMPERATURE, -1), 0.001f);
            assertEquals(cases[i][3], readings.get(i).getIntExtra(EXTRA_COLOR, 0));
        }
    }

    @Test
    public void alertCodesAndShortFrames() {
        associate();
        // Six alert frames, the last a lone 0x40 with no code byte, must yield exactly the five
        // alerts below, in this order.
        for (byte[] alert : new byte[][]{{(byte) 0x80}, {0x02}, {0x01}, {0x40, 9}, {0x10}, {0x40}}) {
            tucky.notify(FakeTucky.ALERT, alert);
        }
        // A 12-byte temperature frame, one byte short of frame()'s 13, and a one-byte position
        // frame must produce no readings.
        tucky.temperature(new byte[12]);
        tucky.notify(FakeTucky.POSITION, new byte[]{2});
        idle();
        List<Intent> alerts = sent(ACTION_NEW_ALERT);
        int[] expected = {ALERT_FEVER, ALERT_DETACH, ALERT_BATTERY, ALERT_HW_ERROR_UNDEFINE, ALERT_UNDEFINE};
        assertEquals(expected.length, alerts.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], alerts.get(i).getIntExtra(EXTRA_ALERT_TYPE, 0));
        }
        assertTrue(sent(ACTION_NEW_TEMPERATURE).isEmpty());
        assertTrue(sent(ACTION_NEW_POSITION).isEmpty());
    }

    @Test
    public void lostLinkIsReportedAndRebuiltWithTheFeverLimit() {
        associate();
        // The 37.5 limit is set before the drop. Five seconds after the drop the tucky must be
        // connected again, setup must have run a second time, and the limit must have been written
        // again.
        start(ACTION_SET_FEVER, EXTRA_TEMPERATURE, 37.5f);
        tucky.dropLink();
        idle();
        assertEquals(CONNECTION_STATUS_DISCONNECTED, last(ACTION_NEW_CONNECTION_STATUS, EXTRA_CONNECTION_STATUS));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(tucky.isConnected());
        assertEquals(2, sent(ACTION_DEVICE_INFO).size());
        assertEquals(2, tucky.writes(FakeTucky.FEVER_LIMIT).size());
        assertArrayEquals(new byte[]{(byte) 0xA6, 0x0E}, tucky.written(FakeTucky.FEVER_LIMIT)); // 3750
    }

    @Test
    public void bluetoothOffIsReportedAndTheLinkRebuiltWhenOn() {
        associate();
        // Bluetooth off must report ERROR_BLE_DISABLED and drop the link; Bluetooth on again must
        // reconnect and repeat setup.
        bluetooth(BluetoothAdapter.STATE_OFF);
        idle();
        assertEquals(ERROR_BLE_DISABLED, last(ACTION_ERROR, EXTRA_ERROR));
        assertFalse(tucky.isConnected());
        bluetooth(BluetoothAdapter.STATE_ON);
        idle();
        assertTrue(tucky.isConnected());
        assertEquals(2, sent(ACTION_DEVICE_INFO).size());
    }
}
