/*
 * Robolectric tests for Scanner. setUp fakes a phone that has BLE, granted fine location, GPS on
 * and Bluetooth enabled, and each test then changes one of these or moves the main looper's clock
 * forward. The shared callback appends each onError code or onSuccess address set to answers, so a
 * test checks both what was reported and in which order. The tests check when a scan answers, that
 * GATT links opened to a bonded tucky that never replies are closed, and which error a refused
 * scan reports.
 */
package com.zaldelin.tuckysdk;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Object> answers = new ArrayList<>();
    private final Scanner.ScanCallback callback = new Scanner.ScanCallback() {
        @Override
        public void onError(int error) {
            answers.add(error);
        }

        @Override
        public void onSuccess(Set<String> addresses) {
            answers.add(addresses);
        }
    };

    @Before
    public void setUp() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @Test
    public void scanFindsTheTuckyWithinItsWindow() {
        FakeTucky tucky = FakeTucky.install(app, "C0:FF:EE:00:00:01");
        assertTrue(new Scanner(app).scan(callback));
        tucky.advertise();
        // At 5900 ms into the scan nothing has been reported yet; 100 ms more, 6000 ms in total,
        // must bring exactly one answer holding the advertised address.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5900));
        assertTrue(answers.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Collections.singletonList(Collections.singleton("C0:FF:EE:00:00:01")), answers);
    }

    @Test
    public void bondedTuckyOutOfRangeLeavesNoConnectionPending() {
        BluetoothDevice bonded = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:00:02");
        shadowOf(bonded).setName(FakeTucky.NAME);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(bonded));
        Scanner scanner = new Scanner(app);
        // Two 6000 ms scans run against a bonded device that never advertises; each must leave one
        // GATT link, and both links must be closed afterwards.
        for (int i = 0; i < 2; i++) {
            assertTrue(scanner.scan(callback));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
        }
        assertEquals(2, shadowOf(bonded).getBluetoothGatts().size());
        for (BluetoothGatt gatt : shadowOf(bonded).getBluetoothGatts()) {
            assertTrue(shadowOf(gatt).isClosed());
        }
    }

    @Test
    public void scanAnswersErrorsWithBluetoothOffOrWithoutBle() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertFalse(new Scanner(app).scan(callback));
        // Bluetooth stays off while BLE support is removed, and this second refusal reports
        // ERROR_BLE_NOT_SUPPORTED rather than ERROR_BLE_DISABLED, so a missing BLE feature is
        // reported ahead of the adapter being off.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertFalse(new Scanner(app).scan(callback));
        assertEquals(List.of(Scanner.ERROR_BLE_DISABLED, Scanner.ERROR_BLE_NOT_SUPPORTED), answers);
    }
}
