/*
 * Robolectric tests that drive the app's workout screens through the Host helper, from sign-up and
 * onboarding to recorded, hand-entered and route workouts, then check the shown texts, the front
 * activity and the app's stored state. Most tests start from signedUp, which signs up through the
 * app's screens and skips onboarding. Tests that count workouts, bests or spoken lines use
 * signedUpInNewProcess, which first clears static singletons left by earlier tests. Paid tests
 * register the account in PaidAccounts before sign-up and clear it in a finally block, so later
 * tests get free accounts. quickStartWithoutGps must run from the home hub, because it turns GPS
 * off and then taps the quick start and its notice.
 */
package com.elvalio.app.activity.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.elvalio.app.R;
import com.elvalio.app.activity.MainActivity;
import com.elvalio.app.activity.SignedUp;
import com.elvalio.app.activity.workout.summary.ResultsActivity;
import com.elvalio.app.activity.workout.summary.WorkoutViewer;
import com.elvalio.app.app.Config;
import com.elvalio.app.model.activitybests.ActivityBestsList;
import com.elvalio.app.voice.VoiceFeedback;
import com.elvalio.kit.sensors.Sensor;
import com.elvalio.kit.sensors.SensorList;
import com.elvalio.kit.sensors.SensorTypes;
import com.elvalio.kit.profile.WorkoutProfile;
import com.elvalio.kit.workout.Workout;
import com.elvalio.kit.workout.WorkoutHistory;
import com.elvalio.kit.workout.WorkoutManager;
import com.elvalio.stubs.cloud.CloudServer;
import com.elvalio.stubs.cloud.PaidAccounts;
import com.elvalio.stubs.devices.Devices;
import com.elvalio.stubs.host.Host;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WorkoutsTest {

    /** Signs a new user up through the app's own screens and skips the onboarding to the home hub. */
    static Host signedUp(String email) {
        // Returns the Host only after skipOnboarding has confirmed that MainActivity is in front,
        // so callers can tap hub controls at once.
        return skipOnboarding(SignedUp.user(email));
    }

    /** Skips the onboarding that follows a sign-up, to the home hub. */
    static Host skipOnboarding(Host host) {
        host.tap("onboarding_yes_button");
        // Onboarding shows four skippable steps before the thank-you page; a different count would
        // leave a tap aimed at the wrong screen.
        for (int i = 0; i < 4; i++) {
            host.tap("onboarding_skip_button");
        }
        host.tap("thank_you_next");
        host.tap("Skip");
        host.tap("onboarding_skip_button");
        host.waitMs(3000);
        // Fails here, not in a later test step, if the tap sequence no longer reaches the home
        // hub.
        assertEquals(MainActivity.class, host.front().getClass());
        return host;
    }

    @Test
    public void quickStartRecordsPausesLapsAndIsSaved() {
        Host host = signedUp("quickstart@workouts.test");
        quickStartWithoutGps(host);
        // Forty seconds of workout time pass before the lap is taken, so that Lap 1 has a
        // duration.
        host.waitMs(40000);
        host.tap("workout_controls_gear_button");
        host.tap("Lap");
        assertTrue(host.texts().contains("workout_alert_split_lap: Lap 1"));
        host.waitMs(30000);
        host.slide("workout_controls_slide_to_pause", 100);
        assertTrue(host.texts().contains("workout_controls_pause_status: Workout paused"));
        // The workout resumes and is paused again, so ending it also goes through the pause sheet
        // a second time.
        host.tap("btn_pause_resume");
        host.slide("workout_controls_slide_to_pause", 100);
        host.tap("btn_pause_end");
        host.waitMs(3000);
        assertEquals(WorkoutViewer.class, host.front().getClass());
        // Back from the workout viewer to the hub; the Results list then expects the quick start
        // saved as a Bike workout for a fresh account.
        host.back();
        host.tap("Results");
        assertTrue(host.texts().contains("workout_item_toolbar_title: Bike"));
    }

    @Test
    public void manualEntryWithoutDurationShowsItsAlert() {
        Host host = signedUp("noduration@workouts.test");
        host.tap("activity_selector_gear");
        host.tap("Manual entry");
        host.type("manual_entry_workout_title", "Evening ride");
        // Saves from the options menu with a title but no duration, which must raise the alert
        // rather than save.
        host.menu("Save");
        assertTrue(host.texts().contains("You must enter a duration."));
    }

    /** As a new process would, starts without the workout history, bests and voice of the test before. */
    static Host signedUpInNewProcess(String email) throws Exception {
        for (Class<?> singleton : new Class<?>[] {WorkoutHistory.class, ActivityBestsList.class}) {
            // Setting the static field named instance to null makes the next getInstance build a
            // fresh object; if the field is renamed, getDeclaredField throws NoSuchFieldException
            // and the helper fails.
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // The voice singleton is reset through its own method, not by reflection.
        VoiceFeedback.clearInstance();
        return signedUp(email);
    }

    /** Picks the Hike on the home hub, first adding it to the favourites where an earlier test has not. */
    static void hikeSelected(Host host) {
        // Goes through settings only when Hike is not yet among the favourites; the two back
        // presses leave settings, and launch reopens the hub before the selector is tapped.
        if (Config.appConfig().favoriteActivities(true).stream().noneMatch(a -> a.getTitle().equals("Hike"))) {
            host.tap("nav_more");
            host.tap("menu_settings");
            host.tap("Manage favorite");
            host.tap("Hike");
            host.back();
            host.back();
            host.launch();
        }
        host.tap("activity_selector_title");
        host.tap("Hike");
    }

    /** GPS off, as on the My Sensors screen, then a quick start past the no-sensors notice. */
    public static void quickStartWithoutGps(Host host) {
        // Every GPS sensor is disabled and the list saved, so the quick start finds no sensor and
        // shows the notice that OK dismisses.
        for (Sensor gps : SensorList.getInstance(host.front()).getSensorsForType(SensorTypes.SENSOR_TYPE_GPS)) {
            gps.setSensorEnabled(false);
        }
        SensorList.save(host.front());
        host.tap("nav_hidden_option");
        host.tap("OK");
    }

    /** A 12:34 ride of 5 km entered by hand, then listed in the results and synced. */
    static Host manualRideSynced(String email) throws Exception {
        // Starts from cleared singletons, so the history and bests hold this ride only.
        Host host = signedUpInNewProcess(email);
        manualRide(host);
        host.back();
        host.back();
        host.tap("Results");
        assertTrue(host.texts().contains("workout_item_toolbar_title: Evening ride"));
        // Pull-to-refresh on the results list starts the sync, and the two seconds let the cloud
        // reply arrive.
        host.pull("results_swipe_refresh_layout");
        host.waitMs(2000);
        return host;
    }

    /** From the home hub, a 12:34 ride of 5 km entered by hand and saved, shown in the workout viewer. */
    static void manualRide(Host host) {
        host.tap("activity_selector_gear");
        host.tap("Manual entry");
        host.type("manual_entry_workout_title", "Evening ride");
        host.tap("manual_entry_workout_duration_area");
        // The keys 1, 2, 3, 4 fill the duration as 12:34, that is 12 × 60 + 34 = 754 seconds, the
        // value that manualEntryIsSavedListedAndSynced looks for.
        for (String key : new String[] {"1", "2", "3", "4"}) {
            host.tap(key);
        }
        host.tap("done_button");
        // Entered as 5; the summary later shows 5.01, and the synced check only asks for a
        // distance above 3.1.
        host.type("manual_entry_workout_distance", "5");
        host.menu("Save");
        host.waitMs(1000);
        assertEquals(WorkoutViewer.class, host.front().getClass());
    }

    @Test
    public void workoutOfThirtyOneMinutesAsksTheTwentiethTimeForAReview() throws Exception {
        Host host = signedUpInNewProcess("review@workouts.test");
        // Nineteen hand-entered rides and then the quick start make this the twentieth workout.
        for (int i = 0; i < 19; i++) {
            manualRide(host);
            host.back();
            host.back();
        }
        quickStartWithoutGps(host);
        // 31 × 60000 = 1,860,000 ms, just over the thirty minutes the test name gives.
        host.waitMs(31 * 60000);
        host.slide("workout_controls_slide_to_pause", 100);
        host.tap("btn_pause_end");
        host.waitMs(3000);
        assertTrue(host.texts().contains("It looked like you did great! How did Elvalio perform?"));
    }

    @Test
    public void summaryAndBestsTotalTheSyncedRide() throws Exception {
        Host host = manualRideSynced("summary@workouts.test");
        host.tap("Summary");
        host.tap("My best");
        host.waitMs(2000);
        List<String> texts = host.texts();
        assertTrue(texts.contains("results_best_table_layout_header: Longest distance"));
        assertTrue(texts.contains("results_summary_table_item_right_text: 5.01"));
        assertTrue(texts.contains("results_summary_table_item_right_text: 0:12:34"));
        assertTrue(texts.contains("results_summary_by_workout_type_item_total_text: 1"));
    }

    @Test
    public void gearSheetSetsTheTypesAutoPause() {
        Host host = signedUp("gear@workouts.test");
        host.tap("activity_selector_gear");
        host.tap("Auto pause");
        host.tap("10 seconds");
        // The 10 seconds chosen on the sheet must be stored as 10 in the workout profile fetched
        // with 2.
        assertEquals(10, WorkoutProfile.getInstance(host.front(), 2).getAutoPauseSetting());
    }

    @Test
    public void manualEntryIsSavedListedAndSynced() throws Exception {
        Host host = manualRideSynced("manual@workouts.test");
        host.tap("More");
        host.tap("My activities");
        assertEquals(ResultsActivity.class, host.front().getClass());
        // Checks the cloud copy from the sync: 754 seconds equals the 12:34 entered.
        assertTrue(WorkoutHistory.getInstance(host.front()).getCloudWorkouts().stream()
                .anyMatch(w -> w.elapsedSeconds == 754 && w.distance > 3.1f));
    }

    @Test
    public void voiceCoachCountsDownAndTellsThePause() throws Exception {
        Host host = signedUpInNewProcess("voice@workouts.test");
        host.tap("activity_selector_gear");
        host.tap("Voice settings");
        host.tap("Voice audio coaching");
        host.back();
        host.back();
        quickStartWithoutGps(host);
        // Twelve seconds cover the countdown, so "One " is the second-last spoken line, with the
        // pause spoken last; the trailing spaces are part of the expected text.
        host.waitMs(12000);
        host.slide("workout_controls_slide_to_pause", 100);
        List<String> spoken = shadowOf(VoiceFeedback.getInstance(host.front()).tts).getSpokenTextList();
        assertEquals("One ", spoken.get(spoken.size() - 2));
        assertEquals("Workout Paused ", spoken.get(spoken.size() - 1));
    }

    @Test
    public void aRideLongerThanTheBestShowsTheNewAchievement() throws Exception {
        Host host = manualRideSynced("achievement@workouts.test");
        host.tap("My best");
        // Clicks the all-time timeframe inside the bests layout, so the bests cover every synced
        // ride before the new workout.
        host.find("results_bests_swipe_refresh_layout").findViewById(R.id.results_timeframe_all).performClick();
        host.waitMs(2000);
        host.tap("Home");
        quickStartWithoutGps(host);
        host.waitMs(8000);
        // The workout's clock (java.util.Date) is the real one: move its start 13 minutes back
        // instead of waiting them out.
        Workout workout = WorkoutManager.getInstance(host.front()).getActiveWorkout().getWorkout();
        // Moves the start 13 minutes earlier. With about 10 seconds already run, the workout lasts
        // about 13:10, longer than the 12:34 ride, so ending it must open the achievement screen.
        workout.setStartTime(new Date(workout.getStartTime().getTime() - 13 * 60000));
        host.waitMs(2000);
        host.slide("workout_controls_slide_to_pause", 100);
        host.tap("btn_pause_end");
        assertEquals(NewAchievementMetActivity.class, host.front().getClass());
        assertTrue(host.texts().contains("row1_right: Longest workout"));
    }

    @Test
    public void aHikeWithNoSensorsOpensTheCompass() {
        Host host = signedUp("hikefree@workouts.test");
        hikeSelected(host);
        quickStartWithoutGps(host);
        // Skips the countdown so the Compass page can be opened at once.
        host.tap("workout_countdown_start_now");
        host.tap("Compass");
        List<String> texts = host.texts();
        assertTrue(texts.contains("workout_live_compass_location: Location"));
        // Any text still containing the format placeholder would mean a string was shown without
        // its argument filled in.
        assertTrue(texts.stream().noneMatch(t -> t.contains("%1$s")));
        LiveWorkoutTest.discard(host);
    }

    @Test
    public void aPaidHikeShowsTheCompassAndTheLiveTrackingPage() {
        // The account is made paid before sign-up, and the finally block clears it even when an
        // assertion fails.
        PaidAccounts.add("hikepaid@workouts.test");
        try {
            Devices.install("gps");
            Host host = signedUp("hikepaid@workouts.test");
            SignedUp.membershipFetched(host);
            host.tap("Home");
            hikeSelected(host);
            host.tap("activity_selector_live_tracking");
            SignedUp.quickStartAllowingBackgroundLocation(host);
            host.waitMs(20000);
            host.tap("Compass");
            host.waitMs(2000);
            List<String> texts = host.texts();
            // The GPS device installed above supplies the fixed position that the compass is
            // expected to print.
            assertTrue(texts.contains("workout_live_compass_location: 39°44'23'' N, 104°59'23'' W"));
            assertTrue(texts.stream().anyMatch(t -> t.matches("workout_live_compass_current_course: Current course: \\d+\\.\\d° \\w+")));
            host.tap("Live tracking");
            host.waitMs(2000);
            WebView page = (WebView) host.find("web_view_fragment_webview");
            // The live tracking page must load a URL that carries the device id as a query
            // parameter.
            assertTrue(shadowOf(page).getLastLoadedUrl().contains("livetracking?device_id="));
            host.slide("workout_controls_slide_to_pause", 100);
            host.tap("btn_pause_end");
            host.tap("Discard");
        } finally {
            PaidAccounts.clear();
        }
    }

    @Test
    public void aPaidUserFollowsARouteWithItsGhost() {
        // The ghost lists its snapshots with seq 1 before seq 0, and the single interval lasts
        // 600. The route workout must still carry both snapshots.
        CloudServer.addRoutine(JsonParser.parseString("{name:'Lake loop',workoutType:2,model:'Routine',ghost_workout:'77',"
                + "ghost:{snapshots:[{seq:1,elapsedSeconds:60,latitude:39.7412,longitude:-104.9883},{seq:0,elapsedSeconds:0,latitude:39.7392,longitude:-104.9903}]},"
                + "routineDef:{name:'Lake loop',workoutType:2,segmentDef:[{repeats:1,intervalDef:[{duration:600,durationUnits:1,zoneRef:[{zonePos:2}]}]}]}}").getAsJsonObject());
        try {
            Devices.install("gps");
            Host host = RoutinesTest.paid("ghost@workouts.test");
            host.tap("activity_selector_gear");
            host.tap("Routes and routines");
            host.waitMs(2000);
            host.tap("Lake loop");
            host.waitMs(2000);
            // location turned off for the app since: the workout screen asks for it again
            shadowOf(host.front().getApplication()).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
            host.tap("routine_detail_start_workout");
            host.waitMs(20000);
            Workout workout = WorkoutManager.getInstance(host.front()).getActiveWorkout().getWorkout();
            // A route started from its detail page must record as a structured workout carrying
            // the ghost's snapshots.
            assertTrue(workout.isStructuredWorkout());
            assertEquals(2, workout.getGhostSnapShots().getSnapshots().size());
            host.slide("workout_controls_slide_to_pause", 100);
            host.tap("btn_pause_end");
            host.tap("Discard");
        } finally {
            PaidAccounts.clear();
        }
    }
}
