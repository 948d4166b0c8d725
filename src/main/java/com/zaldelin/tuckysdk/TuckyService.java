/*
 * Keeps one TuckyDevice per device address and relays between the app and those objects. Commands
 * arrive as start intents: onStartCommand dispatches on the action to associate, dissociate,
 * setFever or setArmpit, and each reads the address extra and looks it up in the associatedTuckies
 * map. TuckyDevice objects report back through the package-private send methods. Each of these
 * builds a broadcast from the action and extra constants and limits it to this app's package. The
 * static nameFor methods turn codes into labels, and the @IntDef annotations tie int parameters to
 * each constant set for lint checks.
 */
package com.zaldelin.tuckysdk;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;

public class TuckyService extends Service {

    /**
     * Alert codes fall in two ranges: 0 to 6 for condition alerts and 10 to 16 for hardware-error
     * alerts, with -1 meaning undefined.
     */
    public static final int ALERT_UNDEFINE = -1;

    public static final int ALERT_TEST = 0;
    public static final int ALERT_FEVER = 1;
    public static final int ALERT_DETACH = 2;
    public static final int ALERT_BATTERY = 3;
    public static final int ALERT_POSITION = 4;
    public static final int ALERT_LONG_BLE_DISCONNECTION = 5;
    public static final int ALERT_LONG_CLOUD_DISCONNECTION = 6;

    public static final int ALERT_HW_ERROR_UNDEFINE = 10;
    public static final int ALERT_HW_ERROR_I2C = 11;
    public static final int ALERT_HW_ERROR_BATTERY = 12;
    public static final int ALERT_HW_ERROR_TEMPERATURE = 13;
    public static final int ALERT_HW_ERROR_ACCELEROMETER = 14;
    public static final int ALERT_HW_ERROR_CHARGER = 15;
    public static final int ALERT_HW_ERROR_2V5 = 16;

    /**
     * Position codes 0 to 6. nameForPosition and the Position annotation cover exactly these seven
     * values.
     */
    public static final int POSITION_UNKNOWN = 0;
    public static final int POSITION_STANDING = 1;
    public static final int POSITION_DECUBITUS_SUPINE = 2;
    public static final int POSITION_DECUBITUS_PRONE = 3;
    public static final int POSITION_DECUBITUS_LATERAL_RIGHT = 4;
    public static final int POSITION_DECUBITUS_LATERAL_LEFT = 5;
    public static final int POSITION_UPSIDE_DOWN = 6;

    /**
     * Color codes skip 0. Unknown is -1 and the known colors run from 1 to 6.
     */
    public static final int COLOR_UNKNOWN = -1;
    public static final int COLOR_UNSTABLE = 1;
    public static final int COLOR_GREEN = 2;
    public static final int COLOR_ORANGE = 3;
    public static final int COLOR_RED = 4;
    public static final int COLOR_TOO_LOW = 5;
    public static final int COLOR_TOO_HIGH = 6;

    /**
     * Connection and association statuses follow the same pattern: -1 unknown, 0 connected or
     * associated, 1 the opposite.
     */
    public static final int CONNECTION_STATUS_UNKNOWN = -1;
    public static final int CONNECTION_STATUS_CONNECTED = 0;
    public static final int CONNECTION_STATUS_DISCONNECTED = 1;

    public static final int ASSOCIATION_STATUS_UNKNOWN = -1;
    public static final int ASSOCIATION_STATUS_ASSOCIATED = 0;
    public static final int ASSOCIATION_STATUS_DISSOCIATED = 1;

    /**
     * setArmpit falls back to ARMPIT_UNKNOWN when the intent carries no armpit extra.
     */
    public static final int ARMPIT_UNKNOWN = -1;
    public static final int ARMPIT_RIGHT = 0;
    public static final int ARMPIT_LEFT = 1;

    /**
     * Values placed in EXTRA_ERROR of ACTION_ERROR broadcasts. nameForError gives each one a
     * label.
     */
    public static final int ERROR_UNKNOWN = -1;
    public static final int ERROR_BLE_DISABLED = 0;
    public static final int ERROR_INIT_TIMEOUT = 1;
    public static final int ERROR_INIT_INTERRUPTED = 2;

    /**
     * Each is a single bit (0x1, 0x2, 0x40, 0x80), so they can be OR-ed into one flags value and
     * tested with a bitwise AND. For example, 0x81 has both the fever bit and the battery bit set.
     */
    public static final int BLE_ALERT_TYPE_BATTERY = 0x1;
    public static final int BLE_ALERT_TYPE_DETACH = 0x2;
    public static final int BLE_ALERT_TYPE_HW_ERROR = 0x40;
    public static final int BLE_ALERT_TYPE_FEVER = 0x80;

    /**
     * Actions accepted by onStartCommand. Any other action is ignored.
     */
    public static final String ACTION_ASSOCIATE_TUCKY = "com.zaldelin.tuckySdk.ACTION_ASSOCIATE_TUCKY";
    public static final String ACTION_DISSOCIATE_TUCKY = "com.zaldelin.tuckySdk.ACTION_DISSOCIATE_TUCKY";
    public static final String ACTION_SET_FEVER = "com.zaldelin.tuckySdk.ACTION_SET_FEVER";
    public static final String ACTION_SET_ARMPIT = "com.zaldelin.tuckySdk.ACTION_SET_ARMPIT";

    /**
     * Actions of the broadcasts that the send methods emit back to the app.
     */
    public static final String ACTION_NEW_BATTERY = "com.zaldelin.tuckySdk.ACTION_NEW_BATTERY";
    public static final String ACTION_NEW_TEMPERATURE = "com.zaldelin.tuckySdk.ACTION_NEW_TEMPERATURE";
    public static final String ACTION_NEW_POSITION = "com.zaldelin.tuckySdk.ACTION_NEW_POSITION";
    public static final String ACTION_NEW_CONNECTION_STATUS = "com.zaldelin.tuckySdk.ACTION_NEW_CONNECTION_STATUS";
    public static final String ACTION_NEW_ASSOCIATION_STATUS = "com.zaldelin.tuckySdk.ACTION_NEW_ASSOCIATION_STATUS";
    public static final String ACTION_DEVICE_INFO = "com.zaldelin.tuckySdk.ACTION_DEVICE_INFO";
    public static final String ACTION_NEW_ALERT = "com.zaldelin.tuckySdk.ACTION_NEW_ALERT";
    public static final String ACTION_ERROR = "com.zaldelin.tuckySdk.ACTION_ERROR";

    /**
     * Receivers and senders should use these constants rather than retyping the keys, since extras
     * are looked up by exact string. EXTRA_TUCKY_ADDRESS is used in both directions.
     * EXTRA_TEMPERATURE also carries the fever threshold in ACTION_SET_FEVER intents.
     */
    public static final String EXTRA_TUCKY_ADDRESS = "com.zaldelin.tuckySdk.EXTRA_TUCKY_ADDRESS";
    public static final String EXTRA_COLOR = "com.zaldelin.tuckySdk.EXTRA_COLOR";
    public static final String EXTRA_TEMPERATURE = "com.zaldelin.tuckySdk.EXTRA_TEMPERATURE";
    public static final String EXTRA_TIMESTAMP = "com.zaldelin.tuckySdk.EXTRA_TIMESTAMP";
    public static final String EXTRA_BATTERY_LEVEL = "com.zaldelin.tuckySdk.EXTRA_BATTERY_LEVEL";
    public static final String EXTRA_POSITION = "com.zaldelin.tuckySdk.EXTRA_POSITION";
    public static final String EXTRA_CONNECTION_STATUS = "com.zaldelin.tuckySdk.EXTRA_CONNECTION_STATUS";
    public static final String EXTRA_ASSOCIATION_STATUS = "com.zaldelin.tuckySdk.EXTRA_ASSOCIATION_STATUS";
    public static final String EXTRA_SERIAL_NUMBER = "com.zaldelin.tuckySdk.EXTRA_SERIAL_NUMBER";
    public static final String EXTRA_MODEL_NAME = "com.zaldelin.tuckySdk.EXTRA_MODEL_NAME";
    public static final String EXTRA_HARDWARE_REVISION = "com.zaldelin.tuckySdk.EXTRA_HARDWARE_REVISION";
    public static final String EXTRA_SOFTWARE_REVISION = "com.zaldelin.tuckySdk.EXTRA_SOFTWARE_REVISION";
    public static final String EXTRA_FIRMWARE_REVISION = "com.zaldelin.tuckySdk.EXTRA_FIRMWARE_REVISION";
    public static final String EXTRA_MANUFACTURER_NAME = "com.zaldelin.tuckySdk.EXTRA_MANUFACTURER_NAME";
    public static final String EXTRA_ALERT_TYPE = "com.etakescae.tuckySdk.EXTRA_ALERT_TYPE";
    public static final String EXTRA_ERROR = "com.zaldelin.tuckySdk.EXTRA_ERROR";
    public static final String EXTRA_ERROR_DATA = "com.zaldelin.tuckySdk.EXTRA_ERROR_DATA";

    private static final String TAG = TuckyService.class.getSimpleName();

    // Devices management
    private final HashMap<String, TuckyDevice> associatedTuckies = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
    }

    // Service management
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an intent without an action is ignored, as is an unknown action.
        if(intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case ACTION_ASSOCIATE_TUCKY:
                    associate(intent);
                    break;

                case ACTION_DISSOCIATE_TUCKY:
                    dissociate(intent);
                    break;

                case ACTION_SET_FEVER:
                    setFever(intent);
                    break;

                case ACTION_SET_ARMPIT:
                    setArmpit(intent);
                    break;
            }
        }
        // With START_NOT_STICKY the system does not recreate the service after killing it unless
        // start intents are pending. The in-memory map of associated devices is lost with the
        // process.
        return Service.START_NOT_STICKY;
    }

    /**
     * Exposes no methods, so a bound client keeps the service alive while bound but cannot call
     * into it. Commands still go through start intents.
     */
    public class LocalBinder extends Binder {}

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    // Intent functions
    private void associate(final Intent intent) {
        String address = intent.getStringExtra(EXTRA_TUCKY_ADDRESS);
        // A second associate for the same address is refused with a warning, which keeps one
        // TuckyDevice per address. The entry is put in the map before associate() runs, so a
        // removeTucky triggered from within that call finds it.
        if(this.associatedTuckies.containsKey(address)) {
            Log.w(TAG, String.format("Tucky %s is already associated", address));
            return;
        }
        TuckyDevice tucky = new TuckyDevice(this, address);
        this.associatedTuckies.put(address, tucky);
        tucky.associate();
    }

    private void setArmpit(final Intent intent) {
        String address = intent.getStringExtra(EXTRA_TUCKY_ADDRESS);
        if(!this.associatedTuckies.containsKey(address)) {
            Log.w(TAG, String.format("Tucky %s is not associated", address));
            return;
        }
        // The key here is written inline rather than as a constant, so senders must use this exact
        // string.
        int armpit = intent.getIntExtra("com.zaldelin.tuckySdk.EXTRA_ARMPIT", ARMPIT_UNKNOWN);
        TuckyDevice tuckyDevice = this.associatedTuckies.get(address);
        tuckyDevice.setArmpit(armpit);
    }

    private void dissociate(final Intent intent) {
        String address = intent.getStringExtra(EXTRA_TUCKY_ADDRESS);
        if(!this.associatedTuckies.containsKey(address)) {
            Log.w(TAG, String.format("Tucky %s is not associated", address));
            return;
        }
        TuckyDevice tuckyDevice = this.associatedTuckies.get(address);
        // Only asks the device to dissociate. The map entry remains until the device calls back
        // through removeTucky, so a second ACTION_ASSOCIATE_TUCKY for this address is refused
        // until then.
        tuckyDevice.dissociate();
    }

    private void setFever(Intent intent) {
        String address = intent.getStringExtra(EXTRA_TUCKY_ADDRESS);
        if(!this.associatedTuckies.containsKey(address)) {
            Log.w(TAG, String.format("Tucky %s is not associated", address));
            return;
        }
        // If the intent carries no temperature, the threshold defaults to 38.4.
        float fevers = intent.getFloatExtra(EXTRA_TEMPERATURE, 38.4f);
        TuckyDevice tuckyDevice = this.associatedTuckies.get(address);
        tuckyDevice.setFever(fevers);
    }

    /**
     * Called by the device itself and removes by its address. It does nothing if the address is
     * not in the map.
     */
    void removeTucky(TuckyDevice tuckyDevice) {
        this.associatedTuckies.remove(tuckyDevice.getAddress());
    }

    // Callback functions
    void sendBattery(TuckyDevice tuckyDevice, int value) {
        // setPackage restricts delivery to receivers in this app's own package. Every send method
        // below does the same.
        Intent intent = new Intent();
        intent.putExtra(EXTRA_TUCKY_ADDRESS, tuckyDevice.getAddress());
        intent.setAction(ACTION_NEW_BATTERY);
        intent.putExtra(EXTRA_BATTERY_LEVEL, value);
        intent.setPackage(getPackageName());
        this.sendBroadcast(intent);
    }

    void sendDeviceInfo(TuckyDevice tuckyDevice) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_TUCKY_ADDRESS, tuckyDevice.getAddress());
        intent.setAction(ACTION_DEVICE_INFO);
        // The six getters are read when the broadcast is built, so the values reflect the device
        // object's state at that moment.
        intent.putExtra(EXTRA_SERIAL_NUMBER, tuckyDevice.getSerialNumber());
        intent.putExtra(EXTRA_MODEL_NAME, tuckyDevice.getModelName());
        intent.putExtra(EXTRA_HARDWARE_REVISION, tuckyDevice.getHardwareRevision());
        intent.putExtra(EXTRA_SOFTWARE_REVISION, tuckyDevice.getSoftwareRevision());
        intent.putExtra(EXTRA_FIRMWARE_REVISION, tuckyDevice.getFirmwareRevision());
        intent.putExtra(EXTRA_MANUFACTURER_NAME, tuckyDevice.getManufacturerName());
        intent.setPackage(getPackageName());
        this.sendBroadcast(intent);
    }

    void sendAlert(TuckyDevice tuckyDevice, int alert) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_TUCKY_ADDRESS, tuckyDevice.getAddress());
        intent.setAction(ACTION_NEW_ALERT);
        intent.putExtra(EXTRA_ALERT_TYPE, alert);
        intent.setPackage(getPackageName());
        this.sendBroadcast(intent);
    }

    void sendPosition(TuckyDevice tuckyDevice, int value) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_TUCKY_ADDRESS, tuckyDevice.getAddress());
        intent.setAction(ACTION_NEW_POSITION);
        intent.putExtra(EXTRA_POSITION, value);
        intent.setPackage(getPackageName());
        this.sendBroadcast(intent);
    }

    void sendConnectionStatus(TuckyDevice tuckyDevice, int status) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_TUCKY_ADDRESS, tuckyDevice.getAddress());
        intent.setAction(ACTION_NEW_CONNECTION_STATUS);
        intent.putExtra(EXTRA_CONNECTION_STATUS, status);
        intent.setPackage(getPackageName());
        this.sendBroadcast(intent);
    }

    void sendAssociationStatus(TuckyDevice tuckyDevice, int status) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_TUCKY_ADDRESS, tuckyDevice.getAddress());
        intent.setAction(ACTION_NEW_ASSOCIATION_STATUS);
        intent.putExtra(EXTRA_ASSOCIATION_STATUS, status);
        intent.setPackage(getPackageName());
        this.sendBroadcast(intent);
    }

    void sendHardwareError(TuckyDevice tuckyDevice, int errorCode) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.putExtra(EXTRA_ERROR, ERROR_INIT_TIMEOUT);
        // The device-supplied code goes in EXTRA_ERROR_DATA, which sendErrorForDevice and
        // sendError never set, so receivers can tell this broadcast apart by that extra.
        intent.putExtra(EXTRA_ERROR_DATA, errorCode);
        intent.putExtra(EXTRA_TUCKY_ADDRESS, tuckyDevice.getAddress());
        intent.setPackage(getPackageName());
        this.sendBroadcast(intent);
    }

    void sendErrorForDevice(int error, TuckyDevice tuckyDevice) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.putExtra(EXTRA_ERROR, error);
        intent.putExtra(EXTRA_TUCKY_ADDRESS, tuckyDevice.getAddress());
        intent.setPackage(getPackageName());
        this.sendBroadcast(intent);
    }

    void sendError(int error) {
        // Carries no address extra, so receivers read null for EXTRA_TUCKY_ADDRESS and should
        // treat the error as service-wide.
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.putExtra(EXTRA_ERROR, error);
        intent.setPackage(getPackageName());
        this.sendBroadcast(intent);
    }

    void sendTemperature(TuckyDevice tuckyDevice, float value, int color, long timestamp) {
        Intent intent = new Intent();
        intent.setAction(ACTION_NEW_TEMPERATURE);
        intent.putExtra(EXTRA_TUCKY_ADDRESS, tuckyDevice.getAddress());
        intent.putExtra(EXTRA_TEMPERATURE, value);
        intent.putExtra(EXTRA_COLOR, color);
        // The timestamp is stored as a long and the temperature as a float, so receivers must read
        // them with getLongExtra and getFloatExtra.
        intent.putExtra(EXTRA_TIMESTAMP, timestamp);
        intent.setPackage(getPackageName());
        this.sendBroadcast(intent);
    }

    // Enums
    public static String nameForPosition(@Position int value) {
        switch(value) {
            case TuckyService.POSITION_UNKNOWN:
                return "UNKNOWN";
            case TuckyService.POSITION_STANDING:
                return "STANDING";
            case TuckyService.POSITION_DECUBITUS_SUPINE:
                return "DECUBITUS_SUPINE";
            case TuckyService.POSITION_DECUBITUS_PRONE:
                return "DECUBITUS_PRONE";
            case TuckyService.POSITION_DECUBITUS_LATERAL_RIGHT:
                return "DECUBITUS_LATERAL_RIGHT";
            case TuckyService.POSITION_DECUBITUS_LATERAL_LEFT:
                return "DECUBITUS_LATERAL_LEFT";
            case TuckyService.POSITION_UPSIDE_DOWN:
                return "UPSIDE_DOWN";
        }
        // The annotation only warns at compile time, so other ints still reach this point. For
        // example, nameForPosition(9) returns "?!?!? (9)". Every nameFor method ends with the same
        // fallback.
        return "?!?!? (" + value + ")";
    }

    public static String nameForColor(@Color int value) {
        switch(value) {
            case TuckyService.COLOR_UNKNOWN:
                return "UNKNOWN";
            case TuckyService.COLOR_UNSTABLE:
                return "UNSTABLE";
            case TuckyService.COLOR_GREEN:
                return "GREEN";
            case TuckyService.COLOR_ORANGE:
                return "ORANGE";
            case TuckyService.COLOR_RED:
                return "RED";
            case TuckyService.COLOR_TOO_LOW:
                return "TOO_LOW";
            case TuckyService.COLOR_TOO_HIGH:
                return "TOO_HIGH";
        }
        return "?!?!? (" + value + ")";
    }

    public static String nameForConnectionStatus(@ConnectionStatus int value) {
        switch(value) {
            case TuckyService.CONNECTION_STATUS_UNKNOWN:
                return "UNKNOWN";
            case TuckyService.CONNECTION_STATUS_CONNECTED:
                return "CONNECTED";
            case TuckyService.CONNECTION_STATUS_DISCONNECTED:
                return "DISCONNECTED";
        }
        return "?!?!? (" + value + ")";
    }

    public static String nameForAssociationStatus(@AssociationStatus int value) {
        switch(value) {
            case TuckyService.ASSOCIATION_STATUS_UNKNOWN:
                return "UNKNOWN";
            case TuckyService.ASSOCIATION_STATUS_ASSOCIATED:
                return "ASSOCIATED";
            case TuckyService.ASSOCIATION_STATUS_DISSOCIATED:
                return "DISSOCIATED";
        }
        return "?!?!? (" + value + ")";
    }

    public static String nameForArmpit(@Armpit int value) {
        // The cases are listed in a different order from the constants, but the values are
        // distinct, so each value maps to one label.
        switch(value) {
            case TuckyService.ARMPIT_LEFT:
                return "LEFT";
            case TuckyService.ARMPIT_RIGHT:
                return "RIGHT";
            case TuckyService.ARMPIT_UNKNOWN:
                return "UNKNOWN";
        }
        return "?!?!? (" + value + ")";
    }

    public static String nameForError(@Error int value) {
        switch(value) {
            case TuckyService.ERROR_INIT_TIMEOUT:
                return "ERROR_TIMEOUT";

            case TuckyService.ERROR_INIT_INTERRUPTED:
                // Returns a sentence rather than a token-style label, so callers should not parse
                // this result as a code name.
                return "The connection has not yet been fully established";

            case TuckyService.ERROR_BLE_DISABLED:
                return "BLE_DISABLED";

            case TuckyService.ERROR_UNKNOWN:
                return "ERROR_UNKNOWN";
        }
        return "?!?!? (" + value + ")";
    }

    /**
     * With SOURCE retention, lint checks arguments against the listed values and nothing is kept
     * at runtime. The sets below work the same way.
     */
    @IntDef({POSITION_UNKNOWN, POSITION_STANDING, POSITION_DECUBITUS_SUPINE, POSITION_DECUBITUS_PRONE, POSITION_DECUBITUS_LATERAL_RIGHT, POSITION_DECUBITUS_LATERAL_LEFT, POSITION_UPSIDE_DOWN})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Position {
    }

    @IntDef({COLOR_UNKNOWN, COLOR_UNSTABLE, COLOR_GREEN, COLOR_ORANGE, COLOR_RED, COLOR_TOO_LOW, COLOR_TOO_HIGH})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Color {
    }

    @IntDef({ASSOCIATION_STATUS_UNKNOWN, ASSOCIATION_STATUS_ASSOCIATED, ASSOCIATION_STATUS_DISSOCIATED})
    @Retention(RetentionPolicy.SOURCE)
    public @interface AssociationStatus {
    }

    @IntDef({CONNECTION_STATUS_UNKNOWN, CONNECTION_STATUS_CONNECTED, CONNECTION_STATUS_DISCONNECTED})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ConnectionStatus {
    }

    @IntDef({ARMPIT_UNKNOWN, ARMPIT_LEFT, ARMPIT_RIGHT})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Armpit {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface AlertType {
    }

    @IntDef({ERROR_UNKNOWN, ERROR_BLE_DISABLED, ERROR_INIT_TIMEOUT, ERROR_INIT_INTERRUPTED})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Error {
    }
}
