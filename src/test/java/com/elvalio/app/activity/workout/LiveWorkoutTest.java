/*
 * Tests a workout while it runs. Each test starts from a sign-in with no active workout and with
 * the simulated devices it needs installed through Devices. Several poll the ActiveWorkout once a
 * second, up to a cap, until it records or pauses, then wait a fixed time more. Each test that
 * starts a workout ends it with discard, so its clock stops before the next test. The checks cover
 * sensor distance, auto-pause and its setting, cancel and discard leaving nothing saved, a
 * routine's spoken and shown zones, and the music tile.
 */
package com.elvalio.app.activity.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;

import com.elvalio.app.activity.MainActivity;
import com.elvalio.app.activity.SignedUp;
import com.elvalio.app.voice.VoiceFeedback;
import com.elvalio.kit.profile.WorkoutProfile;
import com.elvalio.kit.workout.ActiveWorkout;
import com.elvalio.kit.workout.Workout;
import com.elvalio.kit.workout.WorkoutHistory;
import com.elvalio.kit.workout.WorkoutManager;
import com.elvalio.stubs.devices.Devices;
import com.elvalio.stubs.host.Host;
import com.elvalio.stubs.host.MusicPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** While a workout runs: sensor distance from its start, auto-pause, discard and cancel, a routine's zone cues, music controls. */
@RunWith(RobolectricTestRunner.class)
public class LiveWorkoutTest {

    /** Ends the workout in front without keeping it, so that its clock stops. */
    static void discard(Host host) {
        // The full slide must come first, because the end button and then Discard belong to the
        // pause controls it opens.
        host.slide("workout_controls_slide_to_pause", 100);
        host.tap("btn_pause_end");
        host.tap("Discard");
    }

    @Test
    public void aRideCountsNoSpeedSensorDistanceFromBeforeItsStart() {
        Devices.install("speed");
        Host host = RoutinesTest.home("distance@live.test");
        host.tap("More");
        host.tap("menu_sensors");
        host.tap("my_sensors_activity_paired_sensor_list_item_switch"); // GPS off
        host.tap("Add speed sensor");
        // Gives the sensor search time to find and add the speed sensor before leaving the sensors
        // screen.
        host.waitMs(15000);
        host.back();
        host.tap("nav_hidden_option");
        host.tap("nav_hidden_option");
        host.tap("Give it a try!");
        ActiveWorkout ride = WorkoutManager.getInstance(host.front()).getActiveWorkout();
        // Waits at most 90 seconds for recording to begin, leaving early once it does, since the
        // countdown and start run on their own schedule.
        for (int i = 0; i < 90 && !ride.isRecording(); i++) {
            host.waitMs(1000);
        }
        // Twelve more seconds of riding, so that some distance has clearly built up.
        host.waitMs(12000);
        // The stand-in's wheel turns 3 times a second; the default wheel is 2096 mm. The seconds
        // at the last reading are whole ones, so they may fall up to one short (half more for
        // rounding).
        float milesPerSecond = 3 * 2096 / 1609344f;
        Workout workout = ride.getWorkout();
        assertTrue(workout.getTotalDistanceValueInStandard() > 0);
        // With, for example, 12 elapsed seconds, the bound is 0.003907 × 13.5 ≈ 0.0527 miles.
        // Wheel turns counted from before the start would push the total past it.
        assertTrue(workout.getTotalDistanceValueInStandard() <= milesPerSecond * (workout.getElapsedSecondsForReadingInterval() + 1.5f));
        discard(host);
    }

    @Test
    public void aRideThatStopsPausesItselfPerTheTypesSetting() {
        // The GPS and accelerometer feeds make the ride move; Devices.stop below halts them, so
        // the ride reads as stopped.
        Devices.install("gps,accelerometer");
        Host host = RoutinesTest.home("autopause@live.test");
        SignedUp.quickStartAllowingBackgroundLocation(host);
        ActiveWorkout ride = WorkoutManager.getInstance(host.front()).getActiveWorkout();
        for (int i = 0; i < 90 && !ride.isRecording(); i++) {
            host.waitMs(1000);
        }
        host.waitMs(10000);
        assertFalse(ride.isWorkoutPaused());
        Devices.stop();
        // Waits up to 60 seconds for the auto-pause to trigger, leaving as soon as it does.
        for (int i = 0; i < 60 && !ride.isWorkoutPaused(); i++) {
            host.waitMs(1000);
        }
        assertTrue(ride.isWorkoutPaused());
        assertTrue(host.texts().contains("workout_controls_pause_status: Auto pause"));
        // Turning auto-pause off from the paused screen resumes the ride at once and stores 0 in
        // the workout profile read with 2.
        host.tap("tv_auto_pause_off");
        assertFalse(ride.isWorkoutPaused());
        assertEquals(0, WorkoutProfile.getInstance(host.front(), 2).getAutoPauseSetting());
        // Switched on again in the workout's options, it takes the first time after off.
        host.tap("workout_controls_gear_button");
        host.tap("Auto pause");
        assertEquals(3, WorkoutProfile.getInstance(host.front(), 2).getAutoPauseSetting());
        assertTrue(host.texts().contains("3 seconds"));
        host.back();
        discard(host);
    }

    @Test
    public void cancelledAndDiscardedWorkoutsAreNeitherSavedNorListed() {
        Host host = RoutinesTest.home("cancel@live.test");
        WorkoutsTest.quickStartWithoutGps(host);
        // Dismissing the countdown cancels before any recording: the app returns to the main
        // screen and holds no active workout.
        host.tap("workout_countdown_dismiss_button");
        assertEquals(MainActivity.class, host.front().getClass());
        assertNull(WorkoutManager.getInstance(host.front()).getActiveWorkout());
        WorkoutsTest.quickStartWithoutGps(host);
        // The second start skips the countdown and records for 20 seconds, so discard has a real
        // workout to drop.
        host.tap("workout_countdown_start_now");
        host.waitMs(20000);
        discard(host);
        assertEquals(MainActivity.class, host.front().getClass());
        host.tap("Results");
        assertTrue(host.texts().contains("tv_results_no_workouts: No workouts recorded yet. Start one from the home screen."));
        // Both the Results tab and WorkoutHistory's local list are checked, so a workout kept in
        // storage but not shown would still fail the test.
        assertTrue(WorkoutHistory.getInstance(host.front()).getLocalWorkouts().isEmpty());
    }

    @Test
    public void aRoutineAnnouncesAndShowsEachIntervalsZone() throws Exception {
        // Two 30-second intervals, repeated in two rounds by addVideoRoutine. The spoken zones run
        // one above each zonePos: 2 is announced as Zone 3 and 1 as Zone 2, and the zonePos 3 of
        // the next routine is heard as Zone 4.
        RoutinesTest.addVideoRoutine("Zone steps video", "zone000AAAA",
                "{duration:30,durationUnits:1,zoneRef:[{zonePos:2}]},{duration:30,durationUnits:1,zoneRef:[{zonePos:1}]}");
        RoutinesTest.addVideoRoutine("Distance steps video", "dist000AAAA", "{duration:5,durationUnits:2,zoneRef:[{zonePos:3}]}");
        Devices.install("gps");
        // Clears any leftover active workout before the new process signs in, so the routine below
        // starts fresh.
        WorkoutManager.getInstance(RuntimeEnvironment.getApplication()).clearActiveWorkout();
        Host host = WorkoutsTest.signedUpInNewProcess("zones@live.test");
        host.tap("activity_selector_gear");
        host.tap("Voice settings");
        // Voice coaching is switched on first; the assertions read the cues from the TTS shadow.
        host.tap("Voice audio coaching");
        host.back();
        host.back();
        host.tap("activity_selector_gear");
        host.tap("YouTube workouts");
        host.tap("I agree");
        host.waitMs(1000);
        // At 22 seconds the ride is still in the first 30-second interval, and the "Prepare" cues
        // are already in the spoken list.
        ActiveWorkout workout = RoutinesTest.routineRidden(host, "Zone steps video", 22);
        List<String> spoken = shadowOf(VoiceFeedback.getInstance(host.front()).tts).getSpokenTextList();
        assertTrue(spoken.contains("Prepare To Speed up To Zone 3 "));
        assertTrue(spoken.contains("Prepare To Slow down To Zone 2 "));
        assertTrue(host.texts().contains("tv_zone_title: Zone 2 - Fitness / fat burn"));
        // Backs out of popups until the pause control is back, because discard needs it.
        while (host.find("workout_controls_slide_to_pause") == null) {
            host.back(); // the lap popup
        }
        discard(host);
        // a routine of distance intervals announces its first one as a change too
        host.back();
        host.tap("activity_selector_gear");
        host.tap("YouTube workouts");
        host.waitMs(1000);
        RoutinesTest.routineRidden(host, "Distance steps video", 3);
        assertTrue(shadowOf(VoiceFeedback.getInstance(host.front()).tts).getSpokenTextList().contains("Prepare To Speed up To Zone 4 "));
        discard(host);
    }

    @Test
    public void theMusicTileShowsAndControlsThePlayingApp() throws Exception {
        // Two tracks in "singer - song" form. The tile splits each one into the song and singer
        // texts asserted below, and skip_next moves to the second.
        MusicPlayer.play("The Pacers - Run,The Pacers - Stride");
        Host host = RoutinesTest.home("music@live.test");
        host.tap("activity_selector_gear");
        host.tap("Custom dashboard");
        // Fills the dashboard's first slot with the metric at these picker positions; the song and
        // singer assertions below show that this makes the music tile.
        host.menu("1");
        host.tap("dashboard_metric_value");
        host.pick("dashboard_metric_selector_dialog_category_picker", 0);
        host.pick("dashboard_metric_selector_dialog_metric_picker", 10);
        host.tap("dashboard_metric_selector_dialog_choose_button");
        host.tap("Settings");
        // The user allows the app notification access in the system settings, then comes back.
        host.allow("");
        host.front().onBackPressed();
        host.type("Dashboard name", "Tunes");
        host.tap("OK");
        host.back();
        host.back();
        WorkoutsTest.quickStartWithoutGps(host);
        host.tap("workout_countdown_start_now");
        host.waitMs(3000);
        host.tap("Tunes");
        assertTrue(host.texts().contains("dashboard_music_song_name: Run"));
        assertTrue(host.texts().contains("dashboard_music_singer_name: The Pacers"));
        host.tap("skip_next");
        assertTrue(host.texts().contains("dashboard_music_song_name: Stride"));
        host.tap("pause_play");
        // Reads the first active media session from the system service, confirming that the tile's
        // pause reached the playing app and not just the tile.
        MediaController player = ((MediaSessionManager) host.front().getSystemService(Context.MEDIA_SESSION_SERVICE)).getActiveSessions(null).get(0);
        assertEquals(PlaybackState.STATE_PAUSED, player.getPlaybackState().getState());
        discard(host);
    }
}
