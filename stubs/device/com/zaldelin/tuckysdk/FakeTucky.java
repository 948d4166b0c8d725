package com.zaldelin.tuckysdk;

// Stand-in for the Tucky thermometer (a BLE peripheral that can't be had), played on Robolectric's
// Bluetooth shadows. It advertises as "Tucky", accepts the GATT connection and Just-Works bonding,
// exposes the Tucky's GATT table (device information, battery, alert, fever limit, body
// position, health thermometer, current time), answers reads with its strings, keeps what the phone
// writes, and sends the frames a test gives it to subscribed characteristics. Like the radio, it
// hands every GATT callback to the main looper instead of calling back inside the request.

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class FakeTucky {
    public static final String NAME = "Tucky", SERIAL = "TK0042", MODEL = "Tucky T1", HARDWARE = "HW-3",
            FIRMWARE = "FW-1.4.2", SOFTWARE = "SW-2.0.1", MANUFACTURER = "Zaldelin";
    public static final UUID BATTERY = uuid("2a19"), ALERT = uuid("1961"), FEVER_LIMIT = uuid("1972"),
            POSITION = uuid("1981"), TEMPERATURE = uuid("2a1c"), CURRENT_TIME = uuid("2a2b");
    private static final UUID CCCD = uuid("2902");
    private static final int READ = BluetoothGattCharacteristic.PROPERTY_READ,
            WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE,
            NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            INDICATE = BluetoothGattCharacteristic.PROPERTY_INDICATE;

    public final BluetoothDevice device;
    private final Context context;
    private final Handler radio = new Handler(Looper.getMainLooper());
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final Map<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();
    private final Map<UUID, List<byte[]>> writes = new HashMap<>();

    private FakeTucky(Context context, String address) {
        this.context = context.getApplicationContext();
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(NAME);
        shadowOf(device).setCreatedBond(true);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        service(uuid("180a"), uuid("2a25"), READ, SERIAL, uuid("2a24"), READ, MODEL, uuid("2a27"), READ, HARDWARE,
                uuid("2a26"), READ, FIRMWARE, uuid("2a28"), READ, SOFTWARE, uuid("2a29"), READ, MANUFACTURER);
        service(uuid("180f"), BATTERY, NOTIFY, null);
        service(UUID.fromString("1b561960-df3c-4d2a-b319-8f26bee36772"), ALERT, INDICATE, null);
        service(UUID.fromString("c67b1970-5a63-41d4-9f35-f5218e4c6c83"), FEVER_LIMIT, WRITE, null);
        service(UUID.fromString("e68f1980-8e6d-4254-9650-a4c165f927c8"), POSITION, INDICATE, null);
        service(uuid("1809"), TEMPERATURE, INDICATE, null);
        service(uuid("1805"), CURRENT_TIME, WRITE, null);
    }

    /** Puts a Tucky in range at this address (the Bluetooth adapter must be on for the phone to use it). */
    public static FakeTucky install(Context context, String address) {
        return new FakeTucky(context, address);
    }

    /** A Tucky whose firmware lacks this service: phones that connect later don't find it. */
    public void withoutService(UUID service) {
        services.removeIf(s -> s.getUuid().equals(service));
    }

    /** One advertisement: heard by the scans running now, and by scans started later. */
    public void advertise() {
        advertise(null, -50);
    }

    /** One advertisement also listing this service (e.g. its DFU bootloader's; null: none), heard at this RSSI (dBm). */
    public void advertise(UUID service, int rssi) {
        byte[] name = NAME.getBytes(StandardCharsets.UTF_8);
        byte[] uuids = service == null ? new byte[0] : serviceList(service);
        byte[] adv = new byte[3 + 2 + name.length + uuids.length];
        adv[0] = 2; adv[1] = 0x01; adv[2] = 0x06; // flags: LE general discoverable, no BR/EDR
        adv[3] = (byte) (name.length + 1); adv[4] = 0x09; // complete local name
        System.arraycopy(name, 0, adv, 5, name.length);
        System.arraycopy(uuids, 0, adv, 5 + name.length, uuids.length);
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, adv));
        ScanResult result = new ScanResult(device, record, rssi, System.nanoTime());
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            return; // the phone's Bluetooth is off: nobody hears it
        }
        shadowOf(scanner).addScanResult(result);
        for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
            radio.post(() -> callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result));
        }
    }

    /** Sends a health-thermometer measurement frame (13 bytes). */
    public void temperature(byte[] frame) {
        notify(TEMPERATURE, frame);
    }

    /** Sends a notification or indication, if the phone subscribed to it through its CCCD. */
    public void notify(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic c = characteristics.get(uuid);
        if (c.getDescriptor(CCCD).getValue() == null) {
            return;
        }
        for (BluetoothGatt gatt : shadowOf(device).getBluetoothGatts()) {
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            if (shadow.isConnected()) {
                shadow.getGattCallback().onCharacteristicChanged(gatt, c, value);
            }
        }
    }

    /** The link drops on the device side (out of range, battery pulled). */
    public void dropLink() {
        for (BluetoothGatt gatt : shadowOf(device).getBluetoothGatts()) {
            if (shadowOf(gatt).isConnected()) {
                shadowOf(gatt).notifyDisconnection(device.getAddress());
            }
        }
    }

    /** The last value the phone wrote to this characteristic, or null. */
    public byte[] written(UUID uuid) {
        List<byte[]> list = writes(uuid);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /** Every value the phone wrote to this characteristic, oldest first. */
    public List<byte[]> writes(UUID uuid) {
        List<byte[]> list = writes.get(uuid);
        return list == null ? new ArrayList<>() : list;
    }

    public boolean isConnected() {
        for (BluetoothGatt gatt : shadowOf(device).getBluetoothGatts()) {
            if (shadowOf(gatt).isConnected()) {
                return true;
            }
        }
        return false;
    }

    /** AD field "complete list of service UUIDs", little-endian: 16-bit form for Bluetooth-base UUIDs, else 128-bit. */
    private static byte[] serviceList(UUID service) {
        long msb = service.getMostSignificantBits(), lsb = service.getLeastSignificantBits();
        boolean short16 = (msb & 0xFFFF0000FFFFFFFFL) == 0x1000L && lsb == 0x800000805F9B34FBL;
        ByteBuffer field = ByteBuffer.allocate(short16 ? 4 : 18).order(ByteOrder.LITTLE_ENDIAN);
        field.put((byte) (short16 ? 3 : 17)).put((byte) (short16 ? 0x03 : 0x07));
        if (short16) {
            field.putShort((short) (msb >>> 32));
        } else {
            field.putLong(lsb).putLong(msb);
        }
        return field.array();
    }

    private static UUID uuid(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }

    /** Arguments after the service UUID come in threes: characteristic UUID, properties, read value. */
    private void service(UUID serviceUuid, Object... chars) {
        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < chars.length; i += 3) {
            int properties = (Integer) chars[i + 1];
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic((UUID) chars[i], properties,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            if ((properties & (NOTIFY | INDICATE)) != 0) {
                c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            }
            if (chars[i + 2] != null) {
                c.setValue(((String) chars[i + 2]).getBytes(StandardCharsets.UTF_8));
            }
            service.addCharacteristic(c);
            characteristics.put(c.getUuid(), c);
        }
        services.add(service);
    }

    /** A phone opened a GATT connection to this address: take it and answer through the radio. */
    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattCallback phone = shadow.getGattCallback();
        for (BluetoothGattService service : services) {
            shadow.addDiscoverableService(service);
        }
        for (BluetoothGattCharacteristic c : characteristics.values()) {
            shadow.allowCharacteristicNotification(c);
        }
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                radio.post(() -> {
                    int bond = device.getBondState();
                    phone.onConnectionStateChange(g, status, newState);
                    if (bond != BluetoothDevice.BOND_BONDED && device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        bonded(bond);
                    }
                });
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                radio.post(() -> phone.onServicesDiscovered(g, status));
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
                radio.post(() -> phone.onCharacteristicRead(g, c, value, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                List<byte[]> list = writes(c.getUuid());
                list.add(c.getValue().clone());
                writes.put(c.getUuid(), list);
                radio.post(() -> phone.onCharacteristicWrite(g, c, status));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                radio.post(() -> phone.onDescriptorWrite(g, d, status));
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
                radio.post(() -> {
                    c.setValue(value);
                    phone.onCharacteristicChanged(g, c, value);
                });
            }
        });
        shadow.notifyConnection(device.getAddress());
    }

    /** The phone's createBond went through (Just Works): the system lists the bond and announces it. */
    private void bonded(int previous) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bondedDevices = new HashSet<>(adapter.getBondedDevices());
        bondedDevices.add(device);
        shadowOf(adapter).setBondedDevices(bondedDevices);
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
    }
}
