package com.elvalio.app.activity.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.elvalio.app.activity.sensors.BluetoothPairingWizardActivity;
import com.elvalio.app.activity.workout.summary.WorkoutViewer;
import com.elvalio.kit.sensors.Sensor;
import com.elvalio.kit.sensors.SensorList;
import com.elvalio.kit.sensors.SensorTypes;
import com.elvalio.stubs.devices.Devices;
import com.elvalio.stubs.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Heart-rate recovery after a workout, with the stand-in strap paired. */
@RunWith(RobolectricTestRunner.class)
public class RecoveryTest {

    /** Pairs the stand-in strap through the wizard and turns GPS off, so that a workout records the strap alone. */
    static void strapPairedWithGpsOff(Host host) {
        BluetoothPairingWizardActivity.launchForSensorType((AppCompatActivity) host.front(), SensorTypes.SENSOR_TYPE_BPM);
        host.settle();
        host.waitMs(14000);
        for (Sensor gps : SensorList.getInstance(host.front()).getSensorsForType(SensorTypes.SENSOR_TYPE_GPS)) {
            gps.setSensorEnabled(false);
        }
        SensorList.save(host.front());
    }

    /** The current heart rate less the change shown since recovery began. */
    static int startingBpm(Host host) {
        int current = 0, change = 0;
        for (String text : host.texts()) {
            String bpm = text.replaceAll("^.*: |bpm$", "");
            if (text.startsWith("workout_live_recovery_bpm_current")) current = Integer.parseInt(bpm);
            if (text.startsWith("workout_live_recovery_bpm_change")) change = Integer.parseInt(bpm);
        }
        return current - change;
    }

    @Test
    public void recoveryIsMeasuredAndTheWorkoutSaved() {
        Devices.install("hr,gps");
        Host host = RoutinesTest.home("measured@recovery.test");
        strapPairedWithGpsOff(host);
        host.tap("nav_hidden_option");
        host.waitMs(30000);
        host.tap("workout_controls_gear_button");
        host.tap("Lap");
        host.tap("Close");
        host.slide("workout_controls_slide_to_pause", 100);
        host.tap("btn_pause_recovery");
        host.waitMs(5000);
        // the drop is measured from the heart rate at the start, also once the screen is made anew
        int start = startingBpm(host);
        host.front().recreate();
        host.waitMs(7000);
        assertEquals(start, startingBpm(host));
        host.waitMs(113000);
        List<String> texts = host.texts();
        assertTrue(texts.contains("workout_controls_cancel_button: DONE"));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.matches("bpm_2min: 1\\d\\d-1\\d\\d")));
        host.tap("workout_controls_cancel_button");
        host.tap("Save");
        host.waitMs(3000);
        assertEquals(WorkoutViewer.class, host.front().getClass());
        // the closing lap was taken as recovery began: the Intervals page has both laps
        assertEquals(2, ((ViewGroup) host.find("workout_splits_table")).getChildCount());
    }
}
