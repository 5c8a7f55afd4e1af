package com.elvalio.stubs.devices;

/*
 * Stand-in for the sensors a run uses, which this machine lacks: Bluetooth LE sensors (heart rate
 * 0x180D, cycling speed, cadence and speed+cadence 0x1816, cycling power 0x1818, running foot pod
 * 0x1814), a classic Zephyr HxM strap and GPS. They live in Robolectric's shadows of the Bluetooth
 * and location APIs: the LE sensors answer the app's scans with their name and advertised service,
 * serve their GATT service when the app connects, and once the app writes a characteristic's
 * notification descriptor send their standard readings once a second; the HxM strap is found by
 * discovery and sends its framed packets over the RFCOMM socket the app opens; GPS moves along a
 * short route. The phone's accelerometer shakes while the runner moves and lies still once they stop
 * (Devices.stop()). They are paired only when the app pairs them.
 * Installed by the start command (-Ddevices=hr,speed,cadence,speedcadence,power,footpod,hxm,gps,accelerometer)
 * and by tests: Devices.install("hr,gps").
 */

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.elvalio.kit.bluetooth.BluetoothLeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowSensor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public final class Devices {

    private static final UUID CLIENT_CONFIG = uuid(0x2902);
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    /** One LE sensor: its advertised service, its measurement characteristic and its readings. */
    private static final class LeSensor {
        final String kind;
        final BluetoothDevice device;
        final int service;
        final int characteristic;
        final List<BluetoothGatt> gatts = new ArrayList<>();

        LeSensor(String kind, BluetoothDevice device, int service, int characteristic) {
            this.kind = kind;
            this.device = device;
            this.service = service;
            this.characteristic = characteristic;
        }
    }

    private static final List<LeSensor> sensors = new ArrayList<>();
    private static BluetoothDevice hxm;
    private static boolean gps;
    private static Sensor accelerometer;
    /** The second at which the runner stopped, or -1 while they move. */
    private static int stoppedAt;
    private static Handler handler;
    private static int second;

    private Devices() {
    }

    /** Switches on the radio and GPS and puts the named devices in range. */
    public static void install(String kinds) {
        Application app = RuntimeEnvironment.getApplication();
        sensors.clear();
        hxm = null;
        gps = false;
        accelerometer = null;
        stoppedAt = -1;
        second = 0;
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // the system creates the app's LE service when the app binds it
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                Robolectric.setupService(BluetoothLeService.class).onBind(null));
        int n = 0;
        for (String kind : kinds.split(",")) {
            kind = kind.trim();
            String address = String.format("00:11:22:33:44:%02X", ++n);
            switch (kind) {
                case "hr": addLe(adapter, kind, address, "Stand-in HR", 0x180D, 0x2A37); break;
                case "speed": addLe(adapter, kind, address, "Stand-in Speed", 0x1816, 0x2A5B); break;
                case "cadence": addLe(adapter, kind, address, "Stand-in Cadence", 0x1816, 0x2A5B); break;
                case "speedcadence": addLe(adapter, kind, address, "Stand-in Speed Cadence", 0x1816, 0x2A5B); break;
                case "power": addLe(adapter, kind, address, "Stand-in Power", 0x1818, 0x2A63); break;
                case "footpod": addLe(adapter, kind, address, "Stand-in Foot Pod", 0x1814, 0x2A53); break;
                case "hxm":
                    hxm = adapter.getRemoteDevice(address);
                    shadowOf(hxm).setName("HXM012345");
                    shadowOf(hxm).setCreatedBond(true);
                    break;
                case "gps":
                    gps = true;
                    LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
                    shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
                    break;
                case "accelerometer":
                    accelerometer = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
                    shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
                    break;
                case "": break;
                default: throw new IllegalArgumentException("No such device: " + kind);
            }
        }
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(Devices::tick, 1000);
    }

    private static void addLe(BluetoothAdapter adapter, String kind, String address, String name,
                              int service, int characteristic) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        LeSensor sensor = new LeSensor(kind, device, service, characteristic);
        sensors.add(sensor);
        shadowOf(device).setGattConnectionInterceptor(gatt -> connect(sensor, gatt));
        ByteArrayOutputStream advert = new ByteArrayOutputStream();
        advert.write(new byte[] {2, 0x01, 0x06, 3, 0x03, (byte) service, (byte) (service >> 8)}, 0, 7);
        byte[] text = name.getBytes(StandardCharsets.UTF_8);
        advert.write(text.length + 1);
        advert.write(0x09);
        advert.write(text, 0, text.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advert.toByteArray()), -60,
                SystemClock.elapsedRealtimeNanos());
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(result);
    }

    /** The sensor's GATT server: its service, then the connection reported to the app. */
    private static void connect(LeSensor sensor, BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(uuid(sensor.service),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(uuid(sensor.characteristic),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        measurement.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(measurement);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(measurement);
        sensor.gatts.add(gatt);
        handler.post(() -> shadow.notifyConnection(sensor.device.getAddress()));
    }

    /** Once a second: each device in range does what it does. */
    private static void tick() {
        second++;
        for (LeSensor sensor : sensors) {
            for (BluetoothGatt gatt : sensor.gatts) {
                notify(sensor, gatt);
            }
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter.isDiscovering()) {
            // a classic discovery finds the classic strap in range, then ends
            adapter.cancelDiscovery();
            Context app = RuntimeEnvironment.getApplication();
            if (hxm != null) {
                app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, hxm));
            }
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        }
        if (hxm != null) {
            hxm();
        }
        if (gps) {
            gps();
        }
        if (accelerometer != null) {
            // the phone's linear acceleration: a shake while the runner moves, none once they stop
            float shake = stoppedAt >= 0 ? 0 : (second % 2 == 0 ? 3 : -3);
            shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE))
                    .sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                            .setValues(new float[] {0, 0, shake}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), accelerometer);
        }
        handler.postDelayed(Devices::tick, 1000);
    }

    /** Sends a reading while the app listens: connected and its notification descriptor written. */
    private static void notify(LeSensor sensor, BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = gatt.getService(uuid(sensor.service));
        if (!shadow.isConnected() || shadow.isClosed() || service == null) {
            return;
        }
        BluetoothGattCharacteristic measurement = service.getCharacteristic(uuid(sensor.characteristic));
        if (!Arrays.equals(measurement.getDescriptor(CLIENT_CONFIG).getValue(),
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            return;
        }
        measurement.setValue(reading(sensor.kind));
        shadow.getGattCallback().onCharacteristicChanged(gatt, measurement);
    }

    /** The standard measurement of each kind at this second. Event times are in 1/1024 s. */
    private static byte[] reading(String kind) {
        int wheelRevs = 3 * second;            // 3 turns a second, about 6.3 m/s on a 2096 mm wheel
        int wheelTime = second * 1024;
        int crankRevs = second;                // 60 rpm
        int crankTime = second * 1024;
        switch (kind) {
            case "hr":
                int bpm = 120 + second % 20;
                return new byte[] {0x01, (byte) bpm, (byte) (bpm >> 8)};
            case "speed":
                return concat(new byte[] {0x01}, le(wheelRevs, 4), le(wheelTime, 2));
            case "cadence":
                return concat(new byte[] {0x02}, le(crankRevs, 2), le(crankTime, 2));
            case "speedcadence":
                return concat(new byte[] {0x03}, le(wheelRevs, 4), le(wheelTime, 2), le(crankRevs, 2), le(crankTime, 2));
            case "power":
                // flags: pedal power balance, accumulated torque and crank revolutions present
                return concat(le(0x25, 2), le(200 + second % 30, 2), new byte[] {100}, le(0, 2),
                        le(crankRevs, 2), le(crankTime, 2));
            default:
                // foot pod: no stride or distance; 3 m/s, 170 steps a minute
                return concat(new byte[] {0x00}, le(768, 2), new byte[] {(byte) 170});
        }
    }

    /**
     * The HxM strap sends its heart rate, speed and distance packet over the serial link the app
     * opened (Robolectric hands every RFCOMM socket the same one), while the app reads it.
     */
    private static void hxm() {
        try {
            BluetoothSocket socket = hxm.createRfcommSocketToServiceRecord(SERIAL_PORT);
            if (!socket.isConnected() || socket.getInputStream().available() > 512) {
                return;
            }
            byte[] data = new byte[55];
            data[9] = (byte) (140 + second % 10);
            data[49] = 0x00;
            data[50] = 0x03;                   // 3 m/s in 1/256 m/s
            byte[] packet = concat(new byte[] {0x02, 0x26, 55}, data, new byte[] {(byte) crc8(data), 0x03});
            shadowOf(socket).getInputStreamFeeder().write(packet);
        } catch (IOException | SecurityException e) {
            // the app closed the link, or may not use Bluetooth
        }
    }

    /** The runner stops where they are: GPS stays at that place and the phone lies still. */
    public static void stop() {
        stoppedAt = second;
    }

    /** A fix every second along a straight road heading north-east at about 3 m/s, until the runner stops. */
    private static void gps() {
        int at = stoppedAt >= 0 ? stoppedAt : second;
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.7392 + at * 0.00002);
        fix.setLongitude(-104.9903 + at * 0.00002);
        fix.setAltitude(1600);
        fix.setAccuracy(5);
        fix.setSpeed(stoppedAt >= 0 ? 0 : 3);
        fix.setBearing(45);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(fix);
    }

    private static int crc8(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0x8C : crc >> 1;
            }
        }
        return crc;
    }

    private static byte[] le(int value, int bytes) {
        byte[] out = new byte[bytes];
        for (int i = 0; i < bytes; i++) {
            out[i] = (byte) (value >> (8 * i));
        }
        return out;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static UUID uuid(int assigned) {
        return UUID.fromString(String.format("0000%04X-0000-1000-8000-00805f9b34fb", assigned));
    }
}
