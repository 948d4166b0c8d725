/*
 * Gathers the app's shared constants: Bluetooth LE service, characteristic and descriptor UUIDs,
 * intent action and extra keys, error texts, connection-state and request codes, bit masks, device
 * alert codes, numeric thresholds, and the paths and identifiers for web requests. Every member is
 * static, so callers use them without creating an instance. The UUIDs are parsed once by
 * UUID.fromString when the class is first initialized. The web constants are kept as relative
 * paths, so callers prepend base_url to them, except where a constant already includes it.
 */
package com.zaldelin.tucky.utils;

import java.util.UUID;

/**
 * Common class for constants
 */
public class Const {

    /**
     * The standard descriptor that is written on a characteristic to switch its notifications or
     * indications on.
     */
    public final static UUID CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * The service and characteristic UUIDs are paired; the characteristic is looked up inside the
     * service given above it.
     */
    public static final UUID HT_SERVICE_UUID = UUID.fromString("00001809-0000-1000-8000-00805f9b34fb");
    public static final UUID HT_MEASUREMENT_CHARACTERISTIC_UUID = UUID.fromString("00002A1C-0000-1000-8000-00805f9b34fb");


    public static final UUID BATTERY_SERVICE = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_LEVEL_CHARACTERISTIC = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");

    // Device Information Service UUIDs
    public final static UUID DEVICE_INFO_SERVICE = UUID.fromString("0000180A-0000-1000-8000-00805f9b34fb"); // org.bluetooth.service.device_information
    /**
     * Each of these is a 16-bit assigned number expanded into the Bluetooth base UUID; for
     * example, 0x2A24 becomes 00002A24-0000-1000-8000-00805f9b34fb.
     */
    public final static UUID MODEL_NUMBER_CHARACTERISTIC = UUID.fromString("00002A24-0000-1000-8000-00805f9b34fb");
    public final static UUID SERIAL_NUMBER_CHARACTERISTIC = UUID.fromString("00002A25-0000-1000-8000-00805f9b34fb");
    public final static UUID FIRMWARE_REVISION_CHARACTERISTIC = UUID.fromString("00002A26-0000-1000-8000-00805f9b34fb");
    public final static UUID HARDWARE_REVISION_CHARACTERISTIC = UUID.fromString("00002A27-0000-1000-8000-00805f9b34fb");
    public final static UUID SOFTWARE_REVISION_CHARACTERISTIC = UUID.fromString("00002A28-0000-1000-8000-00805f9b34fb");
    public final static UUID MANUFACTURER_NAME_CHARACTERISTIC = UUID.fromString("00002A29-0000-1000-8000-00805f9b34fb");

    // Color Service UUIDs
    public final static UUID COLOR_SERVICE = UUID.fromString("C67B1970-5A63-41D4-9F35-F5218E4C6C83");
    /**
     * The characteristic uses the base-UUID form, while its service uses a full 128-bit UUID. A
     * lookup therefore needs both exact values.
     */
    public final static UUID RED_LIMIT_CHARACTERISTIC = UUID.fromString("00001972-0000-1000-8000-00805f9b34fb");

    // Alert service UUIDs
    public final static UUID ALERT_SERVICE = UUID.fromString("1b561960-df3c-4d2a-b319-8f26bee36772");
    /**
     * As with the color pair, the characteristic UUID is in the short base form and is found under
     * the 128-bit alert service.
     */
    public final static UUID ALERT_CHARACTERISTIC = UUID.fromString("00001961-0000-1000-8000-00805f9b34fb");

    // Body Position Service UUIDs
    public final static UUID BODY_POSITION_SERVICE = UUID.fromString("e68f1980-8e6d-4254-9650-a4c165f927c8");
    public final static UUID BODY_POSITION_CHARACTERISTIC = UUID.fromString("00001981-0000-1000-8000-00805f9b34fb");

    // Current Time Service UUID
    public final static UUID CURRENT_TIME_SERVICE = UUID.fromString("00001805-0000-1000-8000-00805f9b34fb");
    /**
     * It is written in lowercase, but UUID.fromString ignores case and UUID.equals compares
     * values, so it still equals the uppercase form.
     */
    public final static UUID CURRENT_TIME_CHARACTERISTIC = UUID.fromString("00002a2b-0000-1000-8000-00805f9b34fb");

    /**
     * Intent action; sender and receiver must use this exact string for the intent to match.
     */
    public static final String ACTION_DISCONNECT = "no.nordicsemi.android.nrftoolbox.hts.ACTION_DISCONNECT";

    /**
     * Broadcast action names. A receiver registered for one of them gets only intents whose action
     * equals that string.
     */
    public static final String BROADCAST_SERVICES_DISCOVERED = "no.nordicsemi.android.nrftoolbox.BROADCAST_SERVICES_DISCOVERED";
    public static final String BROADCAST_CONNECTION_STATE = "no.nordicsemi.android.nrftoolbox.BROADCAST_CONNECTION_STATE";
    public static final String BROADCAST_HTS_MEASUREMENT = "no.nordicsemi.android.nrftoolbox.hts.BROADCAST_HTS_MEASUREMENT";
    public static final String BROADCAST_BODY_POSITION = "no.nordicsemi.android.nrftoolbox.hts.BROADCAST_BODY_POSITION";
    public static final String BROADCAST_BATTERY_LEVEL = "no.nordicsemi.android.nrftoolbox.BROADCAST_BATTERY_LEVEL";
    public static final String BROADCAST_ERROR = "no.nordicsemi.android.nrftoolbox.BROADCAST_ERROR";
    public static final String BROADCAST_ALERT = "no.nordicsemi.android.nrftoolbox.hts.BROADCAST_ALERT";
    public static final String BROADCAST_BOND_STATE = "no.nordicsemi.android.nrftoolbox.BROADCAST_BOND_STATE";

    /**
     * Keys for intent extras. A reader must use the same key the sender used, or the lookup finds
     * nothing.
     */
    public static final String EXTRA_DEVICE = "no.nordicsemi.android.nrftoolbox.hts.DEVICE";
    public static final String EXTRA_TEMPERATURE = "no.nordicsemi.android.nrftoolbox.hts.EXTRA_TEMPERATURE";
    public static final String EXTRA_COLOR = "no.nordicsemi.android.nrftoolbox.hts.EXTRA_COLOR";
    public static final String EXTRA_BODY_POSITION = "no.nordicsemi.android.nrftoolbox.hts.EXTRA_BODY_POSITION";
    public static final String EXTRA_BATTERY_LEVEL = "no.nordicsemi.android.nrftoolbox.EXTRA_BATTERY_LEVEL";
    public static final String EXTRA_DEVICE_ADDRESS = "no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE_ADDRESS";
    public static final String EXTRA_DEVICE_NAME = "no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE_NAME";
    public static final String EXTRA_BOND_STATE = "no.nordicsemi.android.nrftoolbox.EXTRA_BOND_STATE";
    public static final String EXTRA_SERVICE_PRIMARY = "no.nordicsemi.android.nrftoolbox.EXTRA_SERVICE_PRIMARY";
    public static final String EXTRA_SERVICE_SECONDARY = "no.nordicsemi.android.nrftoolbox.EXTRA_SERVICE_SECONDARY";
    /**
     * Unlike the other extra keys this one has no package prefix, so it is the plain string
     * "childId".
     */
    public static final String EXTRA_CHILDID = "childId";
    public static final String EXTRA_CONNECTION_STATE = "no.nordicsemi.android.nrftoolbox.EXTRA_CONNECTION_STATE";
    public static final String EXTRA_CONNECTION_STATUS = "no.nordicsemi.android.nrftoolbox.EXTRA_CONNECTION_STATUS";
    public static final String EXTRA_LOG_URI = "no.nordicsemi.android.nrftoolbox.EXTRA_LOG_URI";
    public static final String EXTRA_ERROR_CODE = "no.nordicsemi.android.nrftoolbox.EXTRA_ERROR_CODE";
    public static final String EXTRA_ERROR_MESSAGE = "no.nordicsemi.android.nrftoolbox.EXTRA_ERROR_MESSAGE";
    public static final String EXTRA_DATE = "no.nordicsemi.android.nrftoolbox.hts.EXTRA_DATE";
    public static final String EXTRA_ALERT = "no.nordicsemi.android.nrftoolbox.hts.EXTRA_ALERT";

    /**
     * Fixed human-readable error texts, kept as constants so every place that raises a given error
     * uses the same wording.
     */
    public static final String ERROR_CONNECTION_STATE_CHANGE = "Error on connection state change";
    public static final String ERROR_DISCOVERY_SERVICE = "Error on discovering services";
    public static final String ERROR_READ_CHARACTERISTIC = "Error on reading characteristic";
    public static final String ERROR_WRITE_DESCRIPTOR = "Error on writing descriptor";
    public static final String ERROR_AUTH_ERROR_WHILE_BONDED = "Phone has lost bonding information";

    /**
     * Request code, separate from the connection states below even though it shares the value 1
     * with STATE_CONNECTED.
     */
    public static final int DISCONNECT_REQ = 1;
    /**
     * Connection states run from 0 to 3; link loss takes -1 so it stays outside that range.
     */
    public static final int STATE_LINK_LOSS = -1;
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTED = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_DISCONNECTING = 3;

    /**
     * Activity request codes, kept distinct (0 and 2) so results can be told apart.
     */
    public static final int OPEN_ACTIVITY_REQ = 0;
    /**
     * Shift amounts for building multi-byte values; for example, (0x01 << 8) | 0x2C gives 0x012C,
     * which is 300.
     */
    public static final int SHIFT_LEFT_8BITS = 8;
    public static final int SHIFT_LEFT_16BITS = 16;
    /**
     * Masks the lowest bit; (flags & 0x01) != 0 tests it.
     */
    public static final int FIRST_BIT_MASK = 0x01;
    /**
     * Keeps only the low 8 bits; 0x1234 & 0xFF gives 0x34.
     */
    public static final int HIDE_MSB_8BITS_OUT_OF_16BITS = 0xFF;
    /**
     * Keeps the low 24 bits; 0x12345678 & 0x00FFFFFF gives 0x00345678.
     */
    public static final int HIDE_MSB_8BITS_OUT_OF_32BITS = 0x00FFFFFF;
    public static final int GET_BIT24 = 0x00400000;

    public static final int REQUEST_ENABLE_BT = 2;
    public static final int NOTIFICATION_ID = 267;


    /**
     * Alert type codes. Detach, hardware error and fever are each a single bit value (2, 64, 128),
     * while battery is 0.
     */
    public final static int BLE_ALERT_TYPE_BATTERY = 0;
    public final static int BLE_ALERT_TYPE_DETACH = 2;
    public final static int BLE_ALERT_TYPE_HW_ERROR = 64;
    public final static int BLE_ALERT_TYPE_FEVER = 128;

    /**
     * Hardware error sub-codes, numbered consecutively from 0 to 5.
     */
    public final static int BLE_ALERT_HW_ERROR_I2C = 0;
    public final static int BLE_ALERT_HW_ERROR_BATTERY = 1;
    public final static int BLE_ALERT_HW_ERROR_TEMPERATURE = 2;
    public final static int BLE_ALERT_HW_ERROR_ACCELEROMETER = 3;
    public final static int BLE_ALERT_HW_ERROR_CHARGER = 4;
    public final static int BLE_ALERT_HW_ERROR_2V5 = 5;

    public static final String shop = "http://www.vendor.example";
    /**
     * Both purchase constants are built by appending a path to shop, so changing shop moves them
     * too.
     */
    public static final String buyTucky = shop + "/produit/tucky";
    public static final String buySticker = shop + "/produit/pack-15-adhesifs";

    /**
     * Ascending boundaries stored as boxed Double. Comparing them with == compares references, so
     * compare them with compareTo or after unboxing.
     */
    public static final Double green = 10.0;
    public static final Double orange = 37.5;
    public static final Double red = 38.4;

    public static final String LA_POM = "laPom";

    public static String DB_NAME = "tucky.sqlite";


    /**
     * Host for API calls. The url_ paths below start with "/" and are appended straight onto it.
     */
    public static final String base_url = "https://api.vendor.example";
    public static final String url_authorize = "/test/authorize";
    public static final String url_add_user = "/test/resources/user";
    public static final String url_list_children = "/test/resources/children";
    /**
     * The only web constant here that already includes the host.
     */
    public final static String ALERT_SEND_URL = base_url + "/notification";

    //Numérique Hub
    public static final String HUB_NUMERIQUE_URL_USERS = "/hub/v2/users";
    public static final String HUB_NUMERIQUE_URL_GET_LOGIN_URI = "/hub/v2/oauth/redirect-uri";
    public static final String HUB_NUMERIQUE_URL_LOGOUT = "/hub/v2/oauth/logout";
    public static final String HUB_NUMERIQUE_URL_OBJECTS = "/hub/v2/objects";
    /**
     * Format string taking the box number and then the serial number;
     * String.format(HUB_NUMERIQUE_URL_OBJECT, "B1", "S1") gives
     * "/hub/v2/objects/boxNumber/B1/serialNumber/S1".
     */
    public static final String HUB_NUMERIQUE_URL_OBJECT = "/hub/v2/objects/boxNumber/%s/serialNumber/%s";
    public static final String HUB_NUMERIQUE_URL_ADD_DATA = "/hub/v2/data";
    /**
     * Takes three arguments in this order: box number, serial number, then code.
     */
    public static final String HUB_NUMERIQUE_URL_GET_DATA = "/hub/v2/data/boxNumber/%s/serialNumber/%s/code/%s";

    /**
     * Used as the first field of the signed credential string in CustomImageLoader.
     */
    public static final String clientId = "android_app";
    public static final String clientSecret = "CLIENT_SECRET_PLACEHOLDER";
}
