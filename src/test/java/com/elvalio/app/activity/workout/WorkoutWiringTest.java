/*
 * Follows the workout features along their full paths in the app, with a stubbed cloud, devices
 * and host. member makes a paid account and waits until the upgrades screen has fetched
 * membership. addOwnRoutine puts a routine on the stub cloud as the signed-in account's own, and
 * waitFor polls for a view or text. The recording tests start quick-start workouts, then check the
 * backup file, the restored history and the automatic upload. PaidAccounts is cleared after each
 * test.
 */
package com.elvalio.app.activity.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.view.ViewGroup;

import com.elvalio.app.activity.MainActivity;
import com.elvalio.app.activity.SignedUp;
import com.elvalio.app.activity.dashboard.DashboardEditorActivity;
import com.elvalio.app.activity.workout.active.YoutubeVideoFullViewActivity;
import com.elvalio.app.activity.workout.summary.WorkoutViewer;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.commerce.MembershipAccess;
import com.elvalio.kit.workout.WorkoutHistory;
import com.elvalio.kit.workout.WorkoutManager;
import com.elvalio.stubs.cloud.CloudServer;
import com.elvalio.stubs.cloud.PaidAccounts;
import com.elvalio.stubs.devices.Devices;
import com.elvalio.stubs.host.Host;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.concurrent.ThreadPoolExecutor;

/** The wiring along the workout jobs' paths: dashboards, routine save and video, backup, restore, auto upload. */
@RunWith(RobolectricTestRunner.class)
public class WorkoutWiringTest {

    /**
     * Runs after each test, so a paid account does not carry into the next one.
     */
    @After
    public void unpaid() {
        PaidAccounts.clear();
    }

    /** A member, once the upgrades screen has fetched the status. */
    static Host member(String email) {
        PaidAccounts.add(email);
        Host host = RoutinesTest.home(email);
        host.tap("nav_more");
        host.tap("menu_upgrade");
        // Polls up to 40 times at 500 ms, 20 s in all, until membership reads as premium.
        for (int i = 0; i < 40 && !MembershipAccess.isPremiumMember(host.front()); i++) {
            host.waitMs(500);
        }
        host.back();
        host.tap("Home");
        return host;
    }

    /** A routine of this user's own, so that other tests' lists stay as they were. */
    static void addOwnRoutine(String json) {
        // substring(1) drops the leading brace, so author_account becomes the first key:
        // {name:'x'} turns into {author_account:'<id>',name:'x'}. Gson's lenient parser accepts
        // the unquoted keys and single quotes.
        CloudServer.addRoutine(JsonParser.parseString("{author_account:'" + ElvalioAccount.getInstance(RuntimeEnvironment.getApplication())
                .getAccountId() + "'," + json.substring(1)).getAsJsonObject());
    }

    static void waitFor(Host host, String text) {
        // Same 20 s bound as member; it returns quietly if the text never shows, and the next step
        // then fails.
        for (int i = 0; i < 40 && host.find(text) == null; i++) {
            host.waitMs(500);
        }
    }

    @Test
    public void dashboardEditorShowsAChartAndLeavesNoWorkoutBehind() {
        Host host = member("dash@example.com");
        host.tap("activity_selector_gear");
        host.tap("Custom dashboard");
        // Menu 1, a metric value, the first category and Choose put one chart into the editor.
        host.menu("1");
        host.tap("dashboard_metric_value");
        host.pick("dashboard_metric_selector_dialog_category_picker", 0);
        host.tap("dashboard_metric_selector_dialog_choose_button");
        assertEquals(DashboardEditorActivity.class, host.front().getClass());
        assertEquals(1, ((ViewGroup) host.find("ll_dashboard_chart")).getChildCount());
        // Going back from the editor asks for a dashboard name, which is typed and confirmed next.
        host.front().onBackPressed();
        host.type("Dashboard name", "Heart chart");
        host.tap("OK");
        host.back();
        host.back();
        // The app starts again in the same process: the hub stays, no workout is reopened.
        host.launch();
        assertEquals(MainActivity.class, host.front().getClass());
    }

    @Test
    public void aSharedRoutineIsSaved() {
        Host host = member("share@example.com");
        addOwnRoutine("{name:'Shared climb',workoutType:2,model:'RoutineShare',routineDef:{name:'Shared climb',workoutType:2,"
                + "segmentDef:[{repeats:1,intervalDef:[{duration:600,durationUnits:1,zoneRef:[{zonePos:3}]}]}]}}");
        host.tap("activity_selector_gear");
        host.tap("Routes and routines");
        // The routine list's answer comes on AsyncTask's threads, however long the cloud takes: wait for it.
        ThreadPoolExecutor fetches = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Settles up to 2400 times while any AsyncTask pool thread is still busy.
        for (int i = 0; i < 2400 && fetches.getActiveCount() > 0; i++) {
            host.settle();
        }
        waitFor(host, "Shared climb");
        host.tap("Shared climb");
        waitFor(host, "routine_detail_title_text");
        // A shared routine shows its favourite star once it is saved.
        assertFalse(host.find("routine_detail_workout_favorite").isShown());
        host.menu("routes_routines_save");
        host.waitMs(1000);
        // Saving the shared routine makes the star appear.
        assertTrue(host.find("routine_detail_workout_favorite").isShown());
    }

    @Test
    public void aRoutineVideoPlaysFullScreenFromItsThumbnail() throws Exception {
        Host host = RoutinesTest.home("fullview@example.com");
        // has_video and a YouTube video block are what place it in the YouTube workouts list.
        addOwnRoutine("{name:'Cadence builder video',workoutType:2,model:'Routine',has_video:true,video_id:'cad0000AAAA',"
                + "routineDef:{name:'Cadence builder video',workoutType:2,video:{videoType:'youtube',id:'cad0000AAAA',author:'Coach Kim',"
                + "thumbnailURL:'https://i.ytimg.example/vi/cad0000AAAA/default.jpg'},segmentDef:[]}}");
        host.tap("activity_selector_gear");
        host.tap("YouTube workouts");
        // The terms prompt must be accepted before the list shows.
        host.tap("I agree");
        host.pull("workout_youtube_routine_refresh");
        waitFor(host, "Cadence builder video");
        host.tap("Cadence builder video");
        waitFor(host, "routine_detail_title_text");
        host.tap("routine_detail_thumbnail");
        assertEquals(YoutubeVideoFullViewActivity.class, host.front().getClass());
        // The full-screen activity is handed the routine's video id.
        assertEquals("cad0000AAAA", host.front().getIntent().getStringExtra("selectedVideoId"));
    }

    @Test
    public void aSecondWorkoutIsBackedUpFromItsStart() throws Exception {
        // A GPS device is installed so the quick start records with location.
        Devices.install("gps");
        Host host = RoutinesTest.home("backup@example.com");
        SignedUp.quickStartAllowingBackgroundLocation(host);
        host.waitMs(40000);
        host.slide("workout_controls_slide_to_pause", 100);
        host.tap("btn_pause_end");
        // The first workout is discarded and the hidden option starts a second. 25 s later the
        // backup is read while the second one still runs.
        host.tap("Discard");
        host.tap("nav_hidden_option");
        host.waitMs(25000);
        String backup = new String(Files.readAllBytes(host.front().getFileStreamPath("digifit_csv_backup").toPath()));
        host.slide("workout_controls_slide_to_pause", 100);
        host.tap("btn_pause_end");
        host.tap("Discard");
        // The header line, then the second workout's readings
        assertTrue(backup.contains("elapsedSeconds"));
    }

    /** A new user's quick-start workout with no sensor, started now. */
    private static Host startedWithNoSensor(String email) throws Exception {
        // Cleared before sign-up so no earlier workout is picked up.
        WorkoutManager.getInstance(RuntimeEnvironment.getApplication()).clearActiveWorkout();
        Host host = WorkoutsTest.signedUpInNewProcess(email);
        WorkoutsTest.quickStartWithoutGps(host);
        host.tap("workout_countdown_start_now");
        return host;
    }

    @Test
    public void aWorkoutWithNoSensorIsRestoredWithItsTime() throws Exception {
        Host host = startedWithNoSensor("nosensor@example.com");
        // 20 s of recording, then a restart; the restored entry must keep at least 15 s of it.
        host.waitMs(20000);
        String id = WorkoutManager.getInstance(host.front()).getActiveWorkout().getWorkout().getWorkoutId();
        host.restart();
        assertTrue(WorkoutHistory.getInstance(host.front()).getWorkoutById(id).elapsedSeconds >= 15);
    }

    @Test
    public void aFinishedWorkoutUploadsItself() throws Exception {
        Host host = startedWithNoSensor("autosync@example.com");
        host.waitMs(10000);
        String id = WorkoutManager.getInstance(host.front()).getActiveWorkout().getWorkout().getWorkoutId();
        host.slide("workout_controls_slide_to_pause", 100);
        host.tap("btn_pause_end");
        host.tap("Save");
        host.waitMs(3000);
        assertEquals(WorkoutViewer.class, host.front().getClass());
        // The viewer starts AutoSyncWorkout, which uploads the workout on its own thread.
        WorkoutHistory history = WorkoutHistory.getInstance(host.front());
        // Polls up to 20 s until the local copy is gone.
        for (int i = 0; i < 40 && history.getLocalWorkoutById(id) != null; i++) {
            host.waitMs(500);
        }
        assertNull(history.getLocalWorkoutById(id));
        // The fresh account's cloud then holds just this workout.
        assertEquals(1, history.getCloudWorkouts().size());
    }
}
