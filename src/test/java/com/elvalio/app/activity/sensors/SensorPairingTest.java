/*
 * Pairs simulated Bluetooth sensors installed with Devices.install next to a GPS device and reads
 * them back through the app's screens. pair installs the devices, resets the SensorList singleton,
 * launches, opens the pairing wizard for one sensor type and waits out the scan. pairAndRead then
 * opens the sensor's detail screen and returns its reading and unit as one string, which each
 * device test matches. The remaining tests reuse pair or SignedUp helpers to work in My Sensors
 * and a quick-start workout.
 */
package com.elvalio.app.activity.sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.elvalio.app.activity.SignedUp;
import com.elvalio.kit.sensors.CycleTire;
import com.elvalio.kit.sensors.Sensor;
import com.elvalio.kit.sensors.SensorList;
import com.elvalio.stubs.devices.Devices;
import com.elvalio.stubs.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The wizard pairs the one stand-in sensor in range, and its detail screen shows the
 * sensor's live reading, for each device family. My Sensors lists, switches and
 * removes sensors, and sets a speed sensor's wheel size. A paired sensor feeds a workout.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorPairingTest {

    private static Host pair(String device, int type) {
        // The device names go in as one comma-separated string; "gps" is always added.
        Devices.install(device + ",gps");
        // Drops any sensor list kept from an earlier test, so the list is built against the
        // devices just installed.
        SensorList.clearInstance();
        Host host = new Host();
        host.launch();
        // The list's GPS sensor takes its id from the clock: let a second pass before pairing.
        SensorList.getInstance(host.front());
        host.waitMs(1000);
        BluetoothPairingWizardActivity.launchForSensorType((AppCompatActivity) host.front(), type);
        host.settle();
        host.tap("Enable location services");
        // Fourteen seconds of time cover the scan and the pairing.
        host.waitMs(14000);
        return host;
    }

    private static String pairAndRead(String device, int type) {
        Host host = pair(device, type);
        List<Sensor> paired = SensorList.getInstance(host.front()).getSensorsForType(type);
        // Exactly one sensor of the type must be paired, or the detail screen could open the wrong
        // one.
        assertEquals(1, paired.size());
        Sensor sensor = paired.get(0);
        SensorDetailActivity.launch((AppCompatActivity) host.front(), sensor.getId(), sensor.getName(), 0);
        // Twelve seconds let live readings reach the detail screen.
        host.waitMs(12000);
        // Value and unit are joined with a space, giving strings such as "14 MPH".
        return ((TextView) host.find("sensor_detail_activity_current_readings_text")).getText() + " "
                + ((TextView) host.find("sensor_detail_activity_current_readings_type")).getText();
    }

    @Test
    public void heartRateStrap() {
        // 1[23]\d accepts 120 to 139 BPM, since the reading moves from run to run.
        assertEquals(true, pairAndRead("hr", 1).matches("1[23]\\d BPM"));
    }

    @Test
    public void zephyrHxmStrap() {
        // 14\d accepts 140 to 149 BPM.
        assertEquals(true, pairAndRead("hxm", 1).matches("14\\d BPM"));
    }

    @Test
    public void speedSensor() {
        assertEquals("14 MPH", pairAndRead("speed", 3));
    }

    @Test
    public void speedCadenceSensor() {
        assertEquals("60 RPM", pairAndRead("speedcadence", 5));
    }

    @Test
    public void powerMeter() {
        // 2[0-2]\d accepts 200 to 229 watts.
        assertEquals(true, pairAndRead("power", 4).matches("2[0-2]\\d WATTS"));
    }

    @Test
    public void footPod() {
        // Any positive step count without a leading zero passes, such as "87 Steps".
        assertEquals(true, pairAndRead("footpod", 6).matches("[1-9]\\d* Steps"));
    }

    @Test
    public void sensorIsSwitchedOffAndRemoved() {
        Host host = pair("hr", 1);
        SignedUp.open(host, MySensorsActivity.class, null);
        // The first switch tapped belongs to the GPS row, as the assertion on the GPS sensor
        // shows.
        host.tap("my_sensors_activity_paired_sensor_list_item_switch");
        assertFalse(SensorList.getInstance(host.front()).isGPSSensorEnabled());
        host.longPress("GPS location");
        // The GPS sensor cannot be deleted, which a toast reports.
        assertTrue(host.texts().contains("toast: Cannot delete GPS sensor"));
        host.longPress("Stand-in HR");
        host.tap("OK");
        // After the strap is removed, no sensor of type 1 is left and its row is gone.
        assertEquals(0, SensorList.getInstance(host.front()).getSensorsForType(1).size());
        assertFalse(host.texts().contains("my_sensors_activity_paired_sensor_list_item_primary_text: Stand-in HR"));
    }

    /** Pairing from My Sensors' own row; the detail screen shows a strap none of the wheel and speed rows. */
    @Test
    public void strapIsAddedFromItsRowAndShowsOnlyItsOptions() {
        Devices.install("hr,gps");
        SensorList.clearInstance();
        Host host = new Host();
        host.launch();
        // The same one-second wait as in pair, so the GPS sensor's clock-based id is taken before
        // pairing.
        SensorList.getInstance(host.front());
        host.waitMs(1000);
        SignedUp.open(host, MySensorsActivity.class, null);
        host.tap("Add heart rate monitor");
        host.tap("Enable location services");
        host.waitMs(14000);
        host.tap("Stand-in HR");
        List<String> texts = host.texts();
        assertTrue(texts.contains("sensor_detail_activity_sensor_name_text: Stand-in HR"));
        // A strap's detail screen must show neither the wheel-size row nor the prefer-GPS-distance
        // switch.
        assertFalse(texts.contains("Wheel size"));
        assertFalse(texts.contains("my_sensors_detail_activity_prefer_gps_distance_switch: Prefer GPS distance [off]"));
    }

    @Test
    public void wheelSizeIsSet() {
        Host host = pair("speed", 3);
        SignedUp.open(host, MySensorsActivity.class, null);
        host.tap("Stand-in Speed");
        host.tap("sensor_detail_activity_sensor_wheel_size_text");
        host.tap("wheel_size");
        host.tap("700 x 25C");
        host.back();
        assertTrue(host.texts().contains("sensor_detail_activity_sensor_wheel_size_text: 700 x 25C"));
        Sensor sensor = SensorList.getInstance(host.front()).getSensorsForType(3).get(0);
        // Dividing 2105 by 304.8, the millimetres in a foot, gives about 6.906 feet, checked to
        // within 0.001.
        assertEquals(2105 / 304.8f, CycleTire.getBikeWheelCircumferenceInFeet(host.front(), sensor.getId(), 3), 0.001f);
    }

    @Test
    public void strapPairedInOnboardingFeedsAQuickStartWorkout() {
        Host host = SignedUp.strapPairedInOnboarding("sensors-workout@test.io");
        // GPS off on My Sensors, so that the quick start asks for no background location
        host.tap("More");
        host.tap("menu_sensors");
        host.tap("my_sensors_activity_paired_sensor_list_item_switch");
        host.back();
        host.tap("nav_hidden_option");
        host.tap("nav_hidden_option");
        // Thirty seconds of workout time let strap readings reach the dashboard.
        host.waitMs(30000);
        List<String> texts = host.texts();
        // Dashboard texts come as a value followed by its unit, so the entry just before the BPM
        // unit must be 120 to 139.
        assertTrue(texts.get(texts.indexOf("dashboard_metric_units: BPM") - 1).matches("dashboard_metric_value: 1[23]\\d"));
    }
}
