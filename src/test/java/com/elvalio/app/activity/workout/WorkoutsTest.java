package com.elvalio.app.activity.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvalio.app.activity.MainActivity;
import com.elvalio.app.activity.SignedUp;
import com.elvalio.app.activity.workout.summary.WorkoutViewer;
import com.elvalio.kit.sensors.Sensor;
import com.elvalio.kit.sensors.SensorList;
import com.elvalio.kit.sensors.SensorTypes;
import com.elvalio.stubs.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorkoutsTest {

    /** Signs a new user up through the app's own screens and skips the onboarding to the home hub. */
    static Host signedUp(String email) {
        Host host = SignedUp.user(email);
        host.tap("onboarding_yes_button");
        for (int i = 0; i < 4; i++) {
            host.tap("onboarding_skip_button");
        }
        host.tap("thank_you_next");
        host.tap("Skip");
        host.tap("onboarding_skip_button");
        host.waitMs(3000);
        assertEquals(MainActivity.class, host.front().getClass());
        return host;
    }

    @Test
    public void quickStartRecordsPausesLapsAndIsSaved() {
        Host host = signedUp("w1@workouts.test");
        // GPS off, as on the My Sensors screen
        for (Sensor gps : SensorList.getInstance(host.front()).getSensorsForType(SensorTypes.SENSOR_TYPE_GPS)) {
            gps.setSensorEnabled(false);
        }
        SensorList.save(host.front());
        host.tap("nav_hidden_option");
        host.tap("OK");
        host.waitMs(40000);
        host.tap("workout_controls_gear_button");
        host.tap("Lap options");
        assertTrue(host.texts().contains("workout_alert_split_lap: Lap 1"));
        host.waitMs(30000);
        host.slide("workout_controls_slide_to_pause", 100);
        assertTrue(host.texts().contains("workout_controls_pause_status: Workout paused"));
        host.tap("btn_pause_resume");
        host.slide("workout_controls_slide_to_pause", 100);
        host.tap("btn_pause_end");
        host.waitMs(3000);
        assertEquals(WorkoutViewer.class, host.front().getClass());
        host.back();
        host.tap("Results");
        assertTrue(host.texts().contains("workout_item_toolbar_title: Bike"));
    }

    @Test
    public void manualEntryWithoutDurationShowsItsAlert() {
        Host host = signedUp("w11@workouts.test");
        host.tap("activity_selector_gear");
        host.tap("Manual entry");
        host.type("manual_entry_workout_title", "Evening ride");
        host.menu("Save");
        assertTrue(host.texts().contains("You must enter a duration."));
    }
}
