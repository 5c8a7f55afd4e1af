package com.elvalio.app.activity.sensors;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.elvalio.kit.sensors.Sensor;
import com.elvalio.kit.sensors.SensorList;
import com.elvalio.stubs.devices.Devices;
import com.elvalio.stubs.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * S1 and S3: the wizard pairs the one stand-in sensor in range, and its detail screen shows the
 * sensor's live reading, for each device family.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorPairingTest {

    private static String pairAndRead(String device, int type) {
        Devices.install(device + ",gps");
        SensorList.clearInstance();
        Host host = new Host();
        host.launch();
        // The list's GPS sensor takes its id from the clock: let a second pass before pairing.
        SensorList.getInstance(host.front());
        host.waitMs(1000);
        BluetoothPairingWizardActivity.launchForSensorType((AppCompatActivity) host.front(), type);
        host.settle();
        host.tap("Enable location services");
        host.waitMs(14000);
        List<Sensor> paired = SensorList.getInstance(host.front()).getSensorsForType(type);
        assertEquals(1, paired.size());
        Sensor sensor = paired.get(0);
        SensorDetailActivity.launch((AppCompatActivity) host.front(), sensor.getId(), sensor.getName(), 0);
        host.waitMs(12000);
        return ((TextView) host.find("sensor_detail_activity_current_readings_text")).getText().toString();
    }

    @Test
    public void heartRateStrap() {
        assertEquals(true, pairAndRead("hr", 1).matches("1[23]\\d"));
    }

    @Test
    public void zephyrHxmStrap() {
        assertEquals(true, pairAndRead("hxm", 1).matches("14\\d"));
    }

    @Test
    public void speedSensor() {
        assertEquals("14", pairAndRead("speed", 3));
    }

    @Test
    public void speedCadenceSensor() {
        assertEquals("60", pairAndRead("speedcadence", 5));
    }

    @Test
    public void powerMeter() {
        assertEquals(true, pairAndRead("power", 4).matches("2[0-2]\\d"));
    }

    @Test
    public void footPod() {
        assertEquals(true, pairAndRead("footpod", 6).matches("[1-9]\\d*"));
    }
}
