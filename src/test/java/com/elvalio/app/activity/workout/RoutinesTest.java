/*
 * Tests routines, routes and YouTube video workouts end to end, and provides static helpers that
 * the other workout tests call. Test data is seeded as lenient JSON into CloudServer, or into the
 * user's own routines through WorkoutWiringTest. Sign-in always goes through home, which first
 * clears any active workout, and member tests go through paid. Tests that list a paid account
 * clear it in a finally block, so a failed assertion never leaves the next test with a member. Two
 * tests hold CloudServer's class lock while leaving a screen, so that the cloud's reply arrives
 * after the screen has closed.
 */
package com.elvalio.app.activity.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.elvalio.app.R;
import com.elvalio.app.activity.MainActivity;
import com.elvalio.app.activity.SignedUp;
import com.elvalio.app.activity.routine.RoutesAndRoutinesActivity;
import com.elvalio.app.activity.routine.RoutesAndRoutinesDetailActivity;
import com.elvalio.app.activity.workout.active.YoutubeVideoViewActivity;
import com.elvalio.kit.workout.ActiveWorkout;
import com.elvalio.kit.workout.WorkoutManager;
import com.elvalio.stubs.cloud.CloudServer;
import com.elvalio.stubs.cloud.PaidAccounts;
import com.elvalio.stubs.devices.Devices;
import com.elvalio.stubs.host.Host;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Routines, routes and routines with their assessments, and YouTube workout videos. */
@RunWith(RobolectricTestRunner.class)
public class RoutinesTest {

    /** A bike routine with a YouTube video, as the web site makes it: two rounds of these intervals. */
    static void addVideoRoutine(String name, String videoId, String intervals) {
        // JsonParser.parseString reads this lenient JSON, with its single-quoted strings and bare
        // keys. The intervals text becomes the body of intervalDef in one segment with repeats:2,
        // so each interval runs once per round.
        CloudServer.addRoutine(JsonParser.parseString("{name:'" + name + "',workoutType:2,model:'Routine',has_video:true,video_id:'" + videoId
                + "',routineDef:{name:'" + name + "',workoutType:2,video:{videoType:'youtube',id:'" + videoId + "',author:'Coach Kim'},"
                + "segmentDef:[{repeats:2,intervalDef:[" + intervals + "]}]}}").getAsJsonObject());
    }

    static Host home(String email) {
        // Clearing the active workout before signing in means each test starts with no workout
        // running.
        WorkoutManager.getInstance(RuntimeEnvironment.getApplication()).clearActiveWorkout();
        return WorkoutsTest.signedUp(email);
    }

    static Host savedVideos(String email) {
        Host host = home(email);
        host.tap("activity_selector_gear");
        host.tap("YouTube workouts");
        // Accepts the consent dialog shown on entering, then allows a second for the saved list to
        // load.
        host.tap("I agree");
        host.waitMs(1000);
        return host;
    }

    /** A member: listed as paid, then the status is fetched again on the upgrades screen. */
    static Host paid(String email) {
        // The account is listed as paid before sign-in, so the later membership fetch returns a
        // member.
        PaidAccounts.add(email);
        Host host = home(email);
        SignedUp.membershipFetched(host);
        // Returns to Home, so that every caller starts from the main screen's tabs.
        host.tap("Home");
        return host;
    }

    /** Starts this routine from its page and rides until the workout has run this many seconds. */
    static ActiveWorkout routineRidden(Host host, String name, int seconds) {
        host.tap(name);
        host.waitMs(1000);
        host.tap("routine_detail_start_workout");
        ActiveWorkout workout = WorkoutManager.getInstance(host.front()).getActiveWorkout();
        // Polls once a second, at most 120 times, on the workout's elapsed seconds. It returns as
        // soon as that count is reached, or after about two minutes if it never is, and callers
        // get the workout either way.
        for (int i = 0; i < 120 && workout.getWorkout().getElapsedSeconds() < seconds; i++) {
            host.waitMs(1000);
        }
        return workout;
    }

    /** A route of the signed-in user's own, with its ghost workout. */
    static void addOwnRoute(String name) {
        // One 600-second interval at zonePos 2. Callers add it after paid has signed in, since it
        // goes into that user's own routines.
        WorkoutWiringTest.addOwnRoutine("{name:'" + name + "',workoutType:2,model:'Routine',ghost_workout:'78',ghost:{snapshots:[]},"
                + "routineDef:{name:'" + name + "',workoutType:2,segmentDef:[{repeats:1,intervalDef:[{duration:600,durationUnits:1,zoneRef:[{zonePos:2}]}]}]}}");
    }

    static void addRoutine(String name, String category) {
        // The categories entry is what the category filter in the browsing test matches on; each
        // routine is one 600-second interval.
        CloudServer.addRoutine(JsonParser.parseString("{name:'" + name + "',workoutType:2,categories:['" + category + "'],routineDef:{name:'" + name
                + "',workoutType:2,segmentDef:[{repeats:1,intervalDef:[{duration:600,durationUnits:1,zoneRef:[{zonePos:3}]}]}]}}").getAsJsonObject());
    }

    @Test
    public void videoRoutineRunsItsIntervals() {
        addVideoRoutine("Hill sprints video", "hill0000AAA",
                "{duration:20,durationUnits:1,zoneRef:[{zonePos:4}]},{duration:10,durationUnits:1,zoneRef:[{zonePos:1}]}");
        Devices.install("gps");
        Host host = savedVideos("video@routines.test");
        // Each round is 20 + 10 seconds, so the intervals end at 20, 30, 50 and 60 seconds. At 52
        // seconds the ride is in the fourth interval, index 3.
        ActiveWorkout workout = routineRidden(host, "Hill sprints video", 52);
        // The video URL holds the bare video id given to addVideoRoutine.
        assertEquals("hill0000AAA", workout.getVideoUrl());
        assertNotNull(host.front().findViewById(R.id.video_view_youtubePlayerView));
        // 20 s, 10 s, 20 s, then the second round's 10 s interval
        assertEquals(3, workout.getWorkout().getActiveRoutine().getCurrentActiveIntervalIndex());
        while (host.find("workout_controls_slide_to_pause") == null) {
            host.back(); // the lap popup
        }
        host.slide("workout_controls_slide_to_pause", 100);
        host.tap("btn_pause_end");
        host.tap("Discard");
    }

    /** A routine with no video, started after one with a video, shows none. */
    @Test
    public void aRoutineWithoutVideoAfterAVideoRoutineShowsNoVideo() {
        addVideoRoutine("Sprint video", "sprt000AAAA", "{duration:600,durationUnits:1,zoneRef:[{zonePos:3}]}");
        // Steady climb has neither has_video nor a video block, so its video URL must come back
        // empty.
        CloudServer.addRoutine(JsonParser.parseString("{name:'Steady climb',workoutType:2,model:'Routine',routineDef:{name:'Steady climb',workoutType:2,"
                + "segmentDef:[{repeats:1,intervalDef:[{duration:600,durationUnits:1,zoneRef:[{zonePos:3}]}]}]}}").getAsJsonObject());
        Devices.install("gps");
        Host host;
        // The paid listing is cleared as soon as sign-in returns, or throws, so later tests start
        // unpaid. The membership fetched during sign-in carries this test.
        try {
            host = paid("novideo@routines.test");
        } finally {
            PaidAccounts.clear();
        }
        host.tap("activity_selector_gear");
        host.tap("YouTube workouts");
        host.tap("I agree");
        host.waitMs(1000);
        // Riding the video routine first sets up the case under test: the second routine must not
        // carry over its video.
        routineRidden(host, "Sprint video", 3);
        LiveWorkoutTest.discard(host);
        host.back();
        host.tap("activity_selector_gear");
        host.tap("Routes and routines");
        host.waitMs(2000);
        ActiveWorkout workout = routineRidden(host, "Steady climb", 3);
        assertEquals("", workout.getVideoUrl());
        assertNull(host.front().findViewById(R.id.video_view_youtubePlayerView));
        LiveWorkoutTest.discard(host);
    }

    @Test
    public void routesRoutinesAndAssessmentsAskAFreeUserToUpgrade() {
        Host host = home("free@routines.test");
        host.tap("activity_selector_gear");
        host.tap("Routes and routines");
        // A free user stays on the main screen, which names the feature in its upgrade prompt
        // instead of opening the list.
        assertEquals(MainActivity.class, host.front().getClass());
        assertTrue(host.texts().contains("tv_upgrade_feature_name: Routes and routines"));
    }

    @Test
    public void savedVideosAndTheLibraryAreSearched() {
        addVideoRoutine("Tabata burner video", "tab0000AAAA", "{duration:600,durationUnits:1,zoneRef:[{zonePos:3}]}");
        addVideoRoutine("Easy spin video", "spin000AAAA", "{duration:900,durationUnits:1,zoneRef:[{zonePos:2}]}");
        Host host = savedVideos("saved@routines.test");
        assertTrue(host.texts().contains("tv_routine_title: Easy spin video"));
        // Switching from the saved videos to the library before filtering shows that the search
        // runs on the library's list.
        host.menu("youtube_workout_library");
        host.waitMs(1000);
        host.tap("tv_youtube_workout_filter");
        host.type("search_src_text", "tabata");
        host.tap("tv_routine_filter_close");
        host.waitMs(1000);
        List<String> texts = host.texts();
        assertTrue(texts.contains("tv_routine_title: Tabata burner video"));
        assertFalse(texts.contains("tv_routine_title: Easy spin video"));
        // Searching YouTube for new videos is for members
        host.menu("youtube_workout_create");
        assertTrue(host.texts().contains("tv_upgrade_feature_name: YouTube workouts"));
    }

    /** Leaving the saved videos or the library before the cloud answers them. */
    @Test
    public void leavingTheVideoListsBeforeTheCloudAnswers() {
        Host host = home("leave@routines.test");
        WorkoutsTest.hikeSelected(host);
        host.tap("activity_selector_gear");
        host.tap("YouTube workouts");
        // The final assertion shows that replies reaching screens already closed neither crash the
        // app nor reopen them: the app ends on RoutesAndRoutinesActivity.
        synchronized (CloudServer.class) { // the cloud answers once the user has left
            host.tap("I agree"); // no Hike videos saved: the library's count is asked for
            host.back();
        }
        host.waitMs(1000);
        host.tap("YouTube workouts"); // the gear's sheet is still open
        synchronized (CloudServer.class) {
            host.menu("youtube_workout_library");
            host.back();
        }
        host.waitMs(1000);
        assertEquals(RoutesAndRoutinesActivity.class, host.front().getClass());
    }

    /** Leaving the saved videos right after closing their filter, before the sheet has slid shut. */
    @Test
    public void leavingTheSavedVideosRightAfterClosingTheirFilter() {
        addVideoRoutine("Core blast video", "core000AAAA", "{duration:600,durationUnits:1,zoneRef:[{zonePos:3}]}");
        Host host = savedVideos("filter@routines.test");
        // Opens and closes the filter, then presses back with no settling in between, which is the
        // timing under test.
        host.tap("txt_youtube_workout_filter");
        host.tap("tv_routine_filter_close");
        host.back();
        host.waitMs(1000);
        assertEquals(MainActivity.class, host.front().getClass());
    }

    /** The same on the routines and routes tabs of a member. */
    @Test
    public void leavingTheRoutinesRightAfterClosingTheirFilter() {
        addRoutine("Quick filter ride", "Fartlek");
        try {
            Host host = paid("routes-filter@routines.test");
            addOwnRoute("Canal loop");
            host.tap("activity_selector_gear");
            // Each pair holds a tab and a row that the tab lists; the row is how that tab's own
            // filter views are found below.
            for (String[] tabAndRow : new String[][]{{"Routines", "Quick filter ride"}, {"Routes", "Canal loop"}}) {
                host.tap("Routes and routines");
                host.waitMs(2000);
                host.tap(tabAndRow[0]);
                host.waitMs(1000);
                // each tab's own filter, found from a row that it lists
                View page = host.find(tabAndRow[1]);
                while (page.findViewById(R.id.tv_routine_filter_close) == null) page = (View) page.getParent();
                // Clicks go straight to the views found from this page, so that the filter on the
                // other tab is not the one pressed.
                page.findViewById(R.id.tv_routes_workout_filter).performClick();
                host.settle();
                page.findViewById(R.id.tv_routine_filter_close).performClick();
                host.settle();
                // Back is pressed straight after the filter closes, and the app must land on
                // MainActivity for both tabs.
                host.back();
                host.waitMs(1000);
                assertEquals(MainActivity.class, host.front().getClass());
            }
        } finally {
            PaidAccounts.clear();
        }
    }

    /** A delete that the cloud refuses leaves the routine's page open, and says nothing was deleted. */
    @Test
    public void aDeleteTheCloudRefusesKeepsTheRoutine() {
        // Seeded in the shared catalog with CloudServer.addRoutine, unlike the next test's own
        // routine, which the same delete removes.
        CloudServer.addRoutine(JsonParser.parseString("{name:'Shared climb video',workoutType:2,model:'RoutineH',has_video:true,video_id:'shrd000AAAA',"
                + "routineDef:{name:'Shared climb video',workoutType:2,video:{videoType:'youtube',id:'shrd000AAAA'},segmentDef:[]}}").getAsJsonObject());
        Host host = savedVideos("refused@routines.test");
        host.tap("Shared climb video");
        host.waitMs(1000);
        host.menu("routes_routines_delete");
        assertEquals(RoutesAndRoutinesDetailActivity.class, host.front().getClass());
        // Both checks matter: the detail page stays in front, and no success toast was shown.
        assertFalse(host.texts().contains("toast: Successfully deleted"));
    }

    /** The user's own video workout, once deleted and reloaded, is drawn in no view of the list. */
    @Test
    public void aDeletedVideoWorkoutIsListedNoMore() throws Exception {
        Host host = home("deleted@routines.test");
        WorkoutsTest.hikeSelected(host);
        WorkoutWiringTest.addOwnRoutine("{name:'Trail video',workoutType:512,model:'RoutineH',has_video:true,video_id:'trail00AAAA',"
                + "routineDef:{name:'Trail video',workoutType:512,video:{videoType:'youtube',id:'trail00AAAA'},segmentDef:[]}}");
        host.tap("activity_selector_gear");
        host.tap("YouTube workouts");
        host.tap("I agree");
        // The pull to refresh loads the user's own routine, added after sign-in, into the saved
        // list.
        host.pull("workout_youtube_routine_refresh");
        host.waitMs(1000);
        host.tap("Trail video");
        host.waitMs(1000);
        host.menu("routes_routines_delete");
        assertTrue(host.texts().contains("toast: Successfully deleted"));
        host.waitMs(30000); // past the guard on pulls
        host.pull("workout_youtube_routine_refresh");
        host.waitMs(1000);
        // The by-category view is checked after the reload, since the deleted workout must be
        // missing from this view too.
        host.menu("by_category");
        assertFalse(host.texts().contains("tv_routine_title: Trail video"));
    }

    @Test
    public void aPaidUserBrowsesSearchesAndFiltersRoutines() {
        // Worked case: the Fartlek category plus the search "tabata" leaves only Tabata hills.
        // Hill fartlek fails the search, and Tabata sprints fails the category.
        addRoutine("Hill fartlek", "Fartlek");
        addRoutine("Tabata hills", "Fartlek");
        addRoutine("Tabata sprints", "Tabata");
        try {
            Host host = paid("browse@routines.test");
            host.tap("activity_selector_gear");
            host.tap("Routes and routines");
            host.waitMs(2000);
            assertTrue(host.texts().contains("tv_routine_title: Hill fartlek"));
            // the list's own filter button shows beside it
            View list = host.find("Hill fartlek");
            while (list.findViewById(R.id.tv_routes_workout_filter) == null) list = (View) list.getParent();
            assertTrue(list.findViewById(R.id.tv_routes_workout_filter).isShown());
            host.menu("routine_library");
            host.waitMs(2000);
            host.tap("tv_youtube_workout_filter");
            host.tap("tv_category_filter");
            ((View) host.find("Fartlek").getParent()).findViewById(R.id.checkSpinnerItem).performClick();
            host.type("search_src_text", "tabata");
            host.tap("tv_routine_filter_close");
            host.waitMs(2000);
            List<String> texts = host.texts();
            assertTrue(texts.contains("tv_routine_title: Tabata hills"));
            assertFalse(texts.contains("tv_routine_title: Hill fartlek"));
            assertFalse(texts.contains("tv_routine_title: Tabata sprints"));
        } finally {
            PaidAccounts.clear();
        }
    }

    @Test
    public void closingTheInfoSheetListsTheRoutesAgain() {
        try {
            Host host = paid("info@routines.test");
            addOwnRoute("Canal loop");
            host.tap("activity_selector_gear");
            host.tap("Routes and routines");
            host.waitMs(2000);
            // Opens and then closes the info sheet; the route must be listed again once it shuts.
            host.tap("iv_workout_routine_info");
            host.tap("tv_route_close");
            host.waitMs(2000);
            assertTrue(host.texts().contains("tv_routine_title: Canal loop"));
        } finally {
            PaidAccounts.clear();
        }
    }

    @Test
    public void aPaidUserSearchesYouTubeAndMakesAVideoWorkout() throws Exception {
        // Two videos are seeded so that the search for "spin class" can be shown to drop the yoga
        // one.
        CloudServer.addVideo("spinAAA0001", "Spin class 30 minutes", "A hill climb ride", "Coach Lee");
        CloudServer.addVideo("yogaAAA0001", "Yoga flow", "Stretch and breathe", "Coach Mo");
        try {
            Host host = paid("youtube@routines.test");
            host.tap("activity_selector_gear");
            host.tap("YouTube workouts");
            host.tap("I agree");
            host.menu("youtube_workout_create");
            host.type("search_src_text", "spin class");
            ((TextView) host.find("search_src_text")).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            host.waitMs(2000);
            assertFalse(host.texts().contains("tv_routine_title: Yoga flow"));
            host.tap("Spin class 30 minutes");
            host.tap("Video");
            assertEquals(YoutubeVideoViewActivity.class, host.front().getClass());
            // Using the video makes a routine from it and opens that routine's detail page.
            host.tap("tv_use_video");
            host.waitMs(2000);
            assertTrue(host.texts().contains("routine_detail_title_text: Spin class 30 minutes"));
            host.back();
            host.back();
            // After backing out to the saved list, a refresh must show the new workout, and
            // opening it shows the same title.
            host.pull("workout_youtube_routine_refresh");
            host.waitMs(2000);
            host.tap("Spin class 30 minutes");
            host.waitMs(2000);
            assertTrue(host.texts().contains("routine_detail_title_text: Spin class 30 minutes"));
        } finally {
            PaidAccounts.clear();
        }
    }
}
