/*
 * Collects the Bluetooth LE plumbing the device connection relies on: UUIDs of the services and
 * characteristics it uses, helpers that look up a characteristic and start a read, write or
 * subscription, checks of the platform state, and decoders that turn raw characteristic bytes into
 * the codes, floats and timestamps defined in TuckyService. Each GATT helper only starts an
 * operation. Its result comes back later through the caller's BluetoothGattCallback, which is why
 * TuckyDevice waits for that callback before issuing the next step. The decoders do not check
 * array lengths, so the caller checks them against the highest index each one reads.
 */
package com.zaldelin.tuckysdk;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.UUID;

class BleHelper {
    /**
     * The client characteristic configuration descriptor, which enableIndication and
     * enableNotification write to subscribe.
     */
    static final UUID cccdUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final UUID thermometerServiceUuid = UUID.fromString("00001809-0000-1000-8000-00805f9b34fb");
    static final UUID temperatureMeasurementUuid = UUID.fromString("00002A1C-0000-1000-8000-00805f9b34fb");
    static final UUID batteryServiceUuid = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    static final UUID batteryLevelUuid = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");
    static final UUID deviceInfoServiceUuid = UUID.fromString("0000180A-0000-1000-8000-00805f9b34fb");
    static final UUID modelNumberUuid = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    static final UUID serialNumberUuid = UUID.fromString("00002A25-0000-1000-8000-00805f9b34fb");
    static final UUID firmwareRevisionUuid = UUID.fromString("00002A26-0000-1000-8000-00805f9b34fb");
    static final UUID hardwareRevisionUuid = UUID.fromString("00002A27-0000-1000-8000-00805f9b34fb");
    static final UUID softwareRevisionUuid = UUID.fromString("00002A28-0000-1000-8000-00805f9b34fb");
    static final UUID manufacturerNameUuid = UUID.fromString("00002A29-0000-1000-8000-00805f9b34fb");
    static final UUID feverServiceUuid = UUID.fromString("c67b1970-5a63-41d4-9f35-f5218e4c6c83");
    static final UUID feverCharacteristicUuid = UUID.fromString("00001972-0000-1000-8000-00805f9b34fb");
    static final UUID alertServiceUuid = UUID.fromString("1b561960-df3c-4d2a-b319-8f26bee36772");
    static final UUID alertCharacteristicUuid = UUID.fromString("00001961-0000-1000-8000-00805f9b34fb");
    static final UUID positionServiceUuid = UUID.fromString("e68f1980-8e6d-4254-9650-a4c165f927c8");
    static final UUID positionCharacteristicUuid = UUID.fromString("00001981-0000-1000-8000-00805f9b34fb");
    static final UUID currentTimeServiceUuid = UUID.fromString("00001805-0000-1000-8000-00805f9b34fb");
    static final UUID currentTimeCharacteristicUuid = UUID.fromString("00002a2b-0000-1000-8000-00805f9b34fb");

    // Interprets a 24-bit two's complement value as a signed int
    static int toSigned24(int unsigned) {
        int ret = unsigned;
        // When bit 23 is set, the value is negated within 24 bits. For example, 0xFFFFFE gives
        // (~0xFFFFFE & 0xFFFFFF) + 1 = 2, so the result is -2, and 0x800000 gives -8388608.
        // Callers pass a value already masked to 24 bits, as decodeTemperature does.
        if ((ret & 0x00800000) > 0) ret = ((~ret & 0x00FFFFFF) + 1) * -1;
        return ret;
    }

    static short toUnsigned(byte b) {
        short ret = b;
        // Widens to the unsigned value 0 to 255. For example, -1 (0xFF) becomes 255, while 0 to
        // 127 pass through unchanged.
        if (ret < 0) ret = (short) (0x00FF & ret);
        return ret;
    }

    static void enableIndication(BluetoothGatt gatt, UUID serviceUuid, UUID characteristicUuid) {
        // The local flag only routes incoming values to onCharacteristicChanged; the descriptor
        // write is what asks the device to send them. The write completes in onDescriptorWrite.
        // The service, characteristic and descriptor must exist on the discovered GATT.
        BluetoothGattCharacteristic characteristic = gatt.getService(serviceUuid).getCharacteristic(characteristicUuid);

        gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(cccdUuid);

        descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

    static void enableNotification(BluetoothGatt gatt, UUID serviceUuid, UUID characteristicUuid) {
        // Same as enableIndication, but writes the notification value, so updates come without
        // acknowledgement.
        BluetoothGattCharacteristic characteristic = gatt.getService(serviceUuid).getCharacteristic(characteristicUuid);

        gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(cccdUuid);

        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

    static BluetoothGattCharacteristic readCharacteristic(BluetoothGatt gatt, UUID serviceUuid, UUID characteristicUuid) {
        // The characteristic is returned before its value has been read. The value arrives in
        // onCharacteristicRead, so callers read it there.
        BluetoothGattCharacteristic characteristic = gatt.getService(serviceUuid).getCharacteristic(characteristicUuid);
        gatt.readCharacteristic(characteristic);

        return characteristic;
    }

    static boolean writeValue(BluetoothGatt gatt, UUID serviceUuid, UUID characteristicUuid, byte[] data) {
        BluetoothGattCharacteristic characteristic = gatt.getService(serviceUuid).getCharacteristic(characteristicUuid);
        // The data is stored on the characteristic before the write starts. The returned flag only
        // says whether the write was started; the outcome arrives in onCharacteristicWrite.
        characteristic.setValue(data);
        return gatt.writeCharacteristic(characteristic);
    }

    static boolean hasBluetoothLe(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    static boolean isBluetoothEnabled(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        // False when the device has no adapter (null) or the adapter is off.
        return !(bluetoothAdapter == null || !bluetoothAdapter.isEnabled());
    }

    static boolean isGpsEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Byte 0 selects the alert type. For the hardware-error type, byte 1 names the part: 0x00 to
     * 0x05 map to specific codes and any other value to ALERT_HW_ERROR_UNDEFINE, so two bytes are
     * needed then. Fever is tested on the unsigned value of byte 0 in the default branch, and
     * every other unmatched type yields ALERT_UNDEFINE.
     */
    static int decodeAlert(byte[] data) {
        int code = toUnsigned(data[0]);

        switch (data[0]) {
            case TuckyService.BLE_ALERT_TYPE_BATTERY:
                return TuckyService.ALERT_BATTERY;
            case TuckyService.BLE_ALERT_TYPE_DETACH:
                return TuckyService.ALERT_DETACH;
            case TuckyService.BLE_ALERT_TYPE_HW_ERROR:
                switch (data[1]) {
                    case 0x00:
                        return TuckyService.ALERT_HW_ERROR_I2C;
                    case 0x01:
                        return TuckyService.ALERT_HW_ERROR_BATTERY;
                    case 0x02:
                        return TuckyService.ALERT_HW_ERROR_TEMPERATURE;
                    case 0x03:
                        return TuckyService.ALERT_HW_ERROR_ACCELEROMETER;
                    case 0x04:
                        return TuckyService.ALERT_HW_ERROR_CHARGER;
                    case 0x05:
                        return TuckyService.ALERT_HW_ERROR_2V5;
                    default:
                        return TuckyService.ALERT_HW_ERROR_UNDEFINE;
                }
            default:
                return (code == TuckyService.BLE_ALERT_TYPE_FEVER) ? TuckyService.ALERT_FEVER : TuckyService.ALERT_UNDEFINE;
        }
    }

    static int decodePosition(byte[] data, boolean left) {
        // Only byte 1 is read. The left flag swaps the pairs 2/3 and 4/5: for example, code 4
        // gives LATERAL_RIGHT when left is true and LATERAL_LEFT when it is false. Code 0 or
        // anything above 6 gives POSITION_UNKNOWN.
        switch (toUnsigned(data[1])) {
            case 1:
                return TuckyService.POSITION_STANDING;
            case 2:
                return (left) ? TuckyService.POSITION_DECUBITUS_SUPINE : TuckyService.POSITION_DECUBITUS_PRONE;
            case 3:
                return (left) ? TuckyService.POSITION_DECUBITUS_PRONE : TuckyService.POSITION_DECUBITUS_SUPINE;
            case 4:
                return (left) ? TuckyService.POSITION_DECUBITUS_LATERAL_RIGHT : TuckyService.POSITION_DECUBITUS_LATERAL_LEFT;
            case 5:
                return (left) ? TuckyService.POSITION_DECUBITUS_LATERAL_LEFT : TuckyService.POSITION_DECUBITUS_LATERAL_RIGHT;
            case 6:
                return TuckyService.POSITION_UPSIDE_DOWN;
            default:
                return TuckyService.POSITION_UNKNOWN;
        }
    }

    static int decodeStatus(byte[] data) {
        // Only byte 12 is read, so the array needs at least 13 bytes. Values 1 to 6 map to colour
        // states, and anything else, including 0, maps to COLOR_UNKNOWN.
        switch (data[12]) {
            case 0x04:
                return TuckyService.COLOR_UNSTABLE;
            case 0x01:
                return TuckyService.COLOR_GREEN;
            case 0x02:
                return TuckyService.COLOR_ORANGE;
            case 0x03:
                return TuckyService.COLOR_RED;
            case 0x05:
                return TuckyService.COLOR_TOO_LOW;
            case 0x06:
                return TuckyService.COLOR_TOO_HIGH;
            default:
                return TuckyService.COLOR_UNKNOWN;
        }
    }

    static int getBatteryLevel(byte[] data) {
        // Byte 0 is returned as a signed Java byte, so 0 to 127 come through unchanged.
        return data[0];
    }

    // 24-bit signed mantissa in bytes 1-3, signed base-10 exponent in byte 4
    static float decodeTemperature(byte[] data) {
        short byte1 = toUnsigned(data[1]);
        short byte2 = toUnsigned(data[2]);
        short byte3 = toUnsigned(data[3]);
        byte exponent = data[4];

        // Byte 1 is the low byte. The mask keeps exactly 24 bits before the sign is applied.
        int mantissa = (byte1 | byte2 << 8 | byte3 << 16);

        mantissa = mantissa & 0x00FFFFFF;
        mantissa = toSigned24(mantissa);

        // Example: bytes 0x42, 0x0E, 0x00 with exponent 0xFE (-2) give 3650 × 10^-2 = 36.5. Bytes
        // 0xFE, 0xFF, 0xFF with exponent 0 give -2.0.
        return (float) (mantissa * Math.pow(10, exponent));
    }

    static long decodeTimestamp(byte[] data) {
        // Year is little-endian in bytes 5 and 6. Month, day, hour, minute and second follow in
        // bytes 7 to 11, one byte each. The result is milliseconds since the epoch.
        short year1 = toUnsigned(data[5]);
        short year2 = toUnsigned(data[6]);
        int year = ((year2 << 8) | year1);
        // The month byte is one-based while Calendar counts from zero, so a byte of 1 becomes 0
        // for January.
        int month = toUnsigned(data[7]) - 1;
        short day = toUnsigned(data[8]);
        short hour = toUnsigned(data[9]);
        short minute = toUnsigned(data[10]);
        short second = toUnsigned(data[11]);

        GregorianCalendar gc = new GregorianCalendar(year, month, day, hour, minute, second);
        // Milliseconds are not carried in the data, so every timestamp is set to the middle of its
        // second.
        gc.set(Calendar.MILLISECOND, 500);
        TimeZone tz = TimeZone.getTimeZone("+0000");

        // The zone is set after the fields and before getTime computes the instant, so the fields
        // are read in the zone this ID resolves to rather than the default zone.
        gc.setTimeZone(tz);
        return gc.getTime().getTime();
    }

    /**
     * Packs the current moment with the fields in the same order decodeTimestamp reads from bytes
     * 5 to 11: year low byte then high byte, one-based month, day, hour, minute and second,
     * followed by three fixed bytes. The zone is set before any field is read, so every field is
     * computed in that zone.
     */
    static byte[] buildCurrentTime() {
        Calendar c = Calendar.getInstance();
        TimeZone tz = TimeZone.getTimeZone("+0000");
        c.setTimeZone(tz);

        return new byte[]{(byte) (c.get(Calendar.YEAR) & 0x00FF),
                (byte) ((c.get(Calendar.YEAR) >> 8) & 0x00FF),
                (byte) (c.get(Calendar.MONTH) + 1),
                (byte) c.get(Calendar.DAY_OF_MONTH),
                (byte) c.get(Calendar.HOUR_OF_DAY),
                (byte) c.get(Calendar.MINUTE),
                (byte) c.get(Calendar.SECOND),
                (byte) 0x01,
                (byte) 0x00,
                (byte) 0x00
        };
    }

    /**
     * Scales to hundredths and keeps only the low 16 bits, little-endian. Example: 36.5 becomes
     * 3650 = 0x0E42, sent as {0x42, 0x0E}. It rounds to the nearest hundredth, and values of 655.36
     * or more wrap.
     */
    static byte[] encodeHundredths(float value) {
        // Negative values keep their two's complement low bits. For example, -1.5 becomes -150 =
        // 0xFF6A, sent as {0x6A, 0xFF}.
        int val = Math.round(value * 100f);
        byte byte1 = (byte) ((val) & 0x00FF);
        byte byte2 = (byte) ((val >> 8) & 0x00FF);

        return new byte[]{
                byte1,
                byte2,
        };
    }
}
