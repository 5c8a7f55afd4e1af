package com.elvalio.app.activity.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elvalio.app.konfetti.KonfettiView;
import com.elvalio.app.konfetti.RenderSystem;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.targetzones.TargetHeartZoneSet;
import com.elvalio.kit.targetzones.TargetHeartZoneSetList;
import com.elvalio.stubs.cloud.PaidAccounts;
import com.elvalio.stubs.devices.Devices;
import com.elvalio.stubs.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/** A fitness assessment taken with the stand-in strap, its results applied to the profile and the heart zones. */
@RunWith(RobolectricTestRunner.class)
public class AssessmentTest {

    /** Lets the phone's clock run a second at a time until the screen shows this line. */
    private static void rideUntil(Host host, String line) {
        for (int i = 0; i < 600 && !host.texts().contains(line); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            host.settle();
        }
    }

    /** The result the assessment tab shows on the row of this type. */
    private static int result(List<String> texts, String type) {
        return Integer.parseInt(texts.get(texts.indexOf("workout_assessment_view_item_type: " + type) + 1)
                .replace("workout_assessment_view_item_result: ", ""));
    }

    @Test
    public void beginnerCardioSetsTheProfileAndTheDefaultZones() throws Exception {
        Devices.install("hr");
        Host host;
        try {
            host = RoutinesTest.paid("cardio@assessment.test");
        } finally {
            PaidAccounts.clear();
        }
        RecoveryTest.strapPairedWithGpsOff(host);
        host.tap("activity_selector_gear");
        host.tap("Routes and routines");
        host.waitMs(2000);
        host.tap("Assessments");
        host.tap("Beginner Cardio");
        host.tap("assessment_launch_button");
        host.tap("OK");
        host.waitMs(10000);
        host.tap("workout_controls_start_button");
        // The workout (7.5 minutes) and its recovery (2) run to their ends by the phone's clock.
        rideUntil(host, "title_recovery: Recovery");
        rideUntil(host, "workout_controls_cancel_button: DONE");
        host.tap("workout_controls_cancel_button");
        host.waitMs(3000);
        // The routine's results pop-up, then the saved workout's assessment tab
        assertTrue(host.texts().contains("row2_title_text: VO2 max"));
        // Its confetti falls from across its whole width.
        KonfettiView konfetti = (KonfettiView) host.find("assessment_view_konfetti");
        Field maxX = RenderSystem.class.getDeclaredField("maxX");
        maxX.setAccessible(true);
        assertTrue(maxX.getFloat(konfetti.getActiveSystems().get(0).getRenderSystem()) >= konfetti.getWidth());
        host.tap("assessment_results_done_button");
        List<String> texts = host.texts();
        int vo2 = result(texts, "VO2 max");
        int max = result(texts, "Max HR");
        // Digifit: 15.3 × max (the best three readings / 0.75) / resting (the strap's lowest, 120, − 5)
        assertEquals(115, result(texts, "Resting heart rate"));
        assertEquals(15.3 * max / 115, vo2, 0.6);
        host.tap("workout_assessment_view_set_all_button");
        host.tap("All activities");
        host.waitMs(2000);
        assertTrue(host.texts().contains("toast: Set default"));
        Profile profile = Profile.getInstance(host.front());
        assertEquals(String.valueOf(vo2), profile.getVO2Max());
        assertEquals(String.valueOf(max), profile.getHeartRateMax());
        // The assessment's zones are the default set, uploaded: the cloud's id replaced the temporary one.
        TargetHeartZoneSet zones = TargetHeartZoneSetList.getInstance(host.front()).getZoneSetById(profile.getDefaultHeartRateZoneSetId());
        assertTrue(zones.getName().startsWith("Beginner Cardio"));
        assertTrue(zones.getId().matches("\\d+"));
    }
}
