/*
 * Drives the app through a stub host to check what happens to one saved workout after a crash
 * restore. signedUpInNewProcess resets the shared history and active-workout singletons.
 * crashedWorkoutInResults then writes a recording backup before launch, so the app restores it
 * into the results list. openCrashedWorkout and syncedWorkoutOpen build on that, and the latter
 * pulls to refresh so the workout is uploaded first. WORKOUT_ID ties the backup to later local
 * lookups, and cloudId reads the synced copy's id. The helpers are static, so the other workout
 * test classes reuse them.
 */
package com.elvalio.app.activity.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elvalio.app.R;
import com.elvalio.app.activity.MainActivity;
import com.elvalio.app.activity.SignedUp;
import com.elvalio.app.activity.WebViewActivity;
import com.elvalio.app.activity.workout.conversation.WorkoutConversationActivity;
import com.elvalio.app.activity.workout.summary.WorkoutViewer;
import com.elvalio.app.view.WorkoutView;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.json.JsonStreamer;
import com.elvalio.kit.workout.ActiveWorkoutBackup;
import com.elvalio.kit.workout.Workout;
import com.elvalio.kit.workout.WorkoutHistory;
import com.elvalio.kit.workout.WorkoutManager;
import com.elvalio.kit.workout.WorkoutSummary;
import com.elvalio.stubs.cloud.CloudServer;
import com.elvalio.stubs.cloud.PaidAccounts;
import com.elvalio.stubs.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

/** Jobs on a saved workout: crash restore, its pages, delete, notes, share, sync. */
@RunWith(RobolectricTestRunner.class)
public class SavedWorkoutTest {

    /**
     * Written into the backup's first line; local lookups use it, while tests on a synced workout
     * look it up through cloudId instead.
     */
    static final String WORKOUT_ID = "TID1765868400000";

    /** The history and workout singletons would otherwise keep what the test before left. */
    static Host signedUpInNewProcess(String email) throws Exception {
        // Nulls the private static instance field by reflection, so the next
        // WorkoutHistory.getInstance builds a fresh history instead of returning the one the
        // previous test filled.
        Field history = WorkoutHistory.class.getDeclaredField("instance");
        history.setAccessible(true);
        history.set(null, null);
        // Done before signing up, so the new session starts with no active workout.
        WorkoutManager.getInstance(RuntimeEnvironment.getApplication()).clearActiveWorkout();
        return SignedUp.user(email);
    }

    /**
     * A workout that was recording when the app died leaves its backup file; reopening the app
     * restores it and it shows in the results list.
     */
    static Host crashedWorkoutInResults(String email) throws Exception {
        Host host = signedUpInNewProcess(email);
        // The file must be on disk before launch, because launching is what restores it. The first
        // line carries a timestamp, WORKOUT_ID and a 1, and each reading follows as a header line
        // of names and then a line of values.
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("digifit_csv_backup", Context.MODE_PRIVATE)) {
            // Two readings, at 600 and 1200 elapsed seconds. The restored workout takes the last
            // one: 1200 s (20 minutes) and 100 calories. Other tests assert these as 20m, 100 cal,
            // 20:00, and 1:20:00 once an hour is added.
            out.write(("2026-12-16T07:00:00," + WORKOUT_ID + ",1\n"
                    + "calories,currBPM,currMPH,elapsedSeconds,miles\n50.0,120.0,12.0,600,2.0\n"
                    + "calories,currBPM,currMPH,elapsedSeconds,miles\n100.0,140.0,12.0,1200,4.0\n").getBytes());
        }
        // Launch restores the backup, after which the file no longer exists, as
        // crashedWorkoutIsRestored checks.
        host.launch();
        host.tap("Results");
        return host;
    }

    static Host openCrashedWorkout(String email) throws Exception {
        Host host = crashedWorkoutInResults(email);
        // The restored workout is listed under Cardio; tapping it opens the viewer.
        host.tap("Cardio");
        host.waitMs(500);
        assertEquals(WorkoutViewer.class, host.front().getClass());
        return host;
    }

    /** The restored workout goes up when the results list is pulled to refresh. */
    static Host syncedWorkoutOpen(String email) throws Exception {
        Host host = crashedWorkoutInResults(email);
        // The pull starts the upload, and the 2 s wait lets it finish before the workout is
        // opened. By then the local copy is gone, as pullToRefreshUploadsTheWorkout asserts.
        host.pull("results_swipe_refresh_layout");
        host.waitMs(2000);
        host.tap("Cardio");
        host.waitMs(500);
        return host;
    }

    /**
     * Takes the first cloud workout, expected to be the one just synced for this fresh account.
     */
    static String cloudId(Host host) {
        return WorkoutHistory.getInstance(host.front()).getCloudWorkouts().get(0).workoutId;
    }

    @Test
    public void crashedWorkoutIsRestored() throws Exception {
        Host host = crashedWorkoutInResults("restore@saved.test");
        WorkoutSummary summary = WorkoutHistory.getInstance(host.front()).getWorkoutById(WORKOUT_ID);
        // 1200 is the last reading's elapsedSeconds, not the 1800 that adding both readings would
        // give.
        assertEquals(1200, summary.elapsedSeconds);
        assertFalse(ActiveWorkoutBackup.doesBackupExist(host.front()));
        // 1200 s shows as 20m in the results list.
        assertTrue(host.texts().contains("activity_metric_view_value: 20m"));
    }

    /** A reading with no altitude, as when the GPS loses it, leaves the lowest one as it was. */
    @Test
    public void aRestoredWorkoutKeepsItsLowestAltitude() throws Exception {
        Host host = signedUpInNewProcess("altitude@saved.test");
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("digifit_csv_backup", Context.MODE_PRIVATE)) {
            // The 900 s reading has no altitude column, and the others are 100 then 150, so start
            // and minimum should both be 100. Reading the gap as 0 would pull the minimum down to
            // 0.
            out.write(("2026-12-16T07:00:00," + WORKOUT_ID + ",1\n"
                    + "altitude,elapsedSeconds\n100.0,600\nelapsedSeconds\n900\naltitude,elapsedSeconds\n150.0,1200\n").getBytes());
        }
        host.launch();
        // Reads the stored JSON file back into a new Workout with the same id, so the check covers
        // what was saved rather than what the app holds in memory.
        Workout workout = new Workout(host.front());
        workout.setWorkoutId(WORKOUT_ID);
        new JsonStreamer(host.front(), null).readJsonObjectFromFile(workout);
        assertEquals(workout.getAltitudeStart(), workout.getAltitudeMin());
    }

    @Test
    public void deleteRemovesTheWorkout() throws Exception {
        Host host = openCrashedWorkout("delete@saved.test");
        // Delete asks for confirmation, and OK confirms it.
        host.tap("workout_notes_delete_button");
        host.tap("OK");
        host.waitMs(500);
        assertNull(WorkoutHistory.getInstance(host.front()).getWorkoutById(WORKOUT_ID));
    }

    @Test
    public void notesEditsAreSaved() throws Exception {
        Host host = openCrashedWorkout("notes@saved.test");
        host.tap("workout_notes_edit_button");
        host.type("notes_editor_workout_title", "Hill repeats");
        host.tap("notes_editor_save_button");
        host.waitMs(500);
        // The title is checked in the history's summary, not only on screen.
        assertEquals("Hill repeats", WorkoutHistory.getInstance(host.front()).getWorkoutById(WORKOUT_ID).notesTitle);
    }

    /** A rating lowered from four stars to two shows two stars lit. */
    @Test
    public void aLoweredRatingTurnsTheHigherStarsOff() throws Exception {
        Host host = openCrashedWorkout("rating@saved.test");
        // Each pass reopens the editor, picks the stars and saves, so the second pass lowers a
        // stored four to two.
        for (String stars : new String[] {"notes_rating_selector_four", "notes_rating_selector_two"}) {
            host.tap("workout_notes_edit_button");
            host.tap(stars);
            host.tap("notes_editor_save_button");
            host.waitMs(500);
        }
        // The third star is the first one above the new rating of two, so its drawable must come
        // from the off resource.
        ImageView third = (ImageView) host.find("workout_notes_rating_3");
        assertEquals(R.drawable.notes_star_off, shadowOf(third.getDrawable()).getCreatedFromResId());
    }

    /** Back with nothing changed asks nothing; a duration typed into the hours field is saved. */
    @Test
    public void notesEditorAsksOnlyAfterChangesAndSavesATypedDuration() throws Exception {
        Host host = openCrashedWorkout("duration@saved.test");
        host.tap("workout_notes_edit_button");
        host.back();
        assertNull(host.find("Save changes"));
        host.tap("workout_notes_edit_button");
        // 1 in the hours field, on top of the restored 20 minutes, gives 1:20:00.
        host.tap("notes_editor_workout_summary_edit_duration_layout");
        host.type("value_text", "1");
        host.tap("Set");
        // The editor stays open under the closed duration dialog: save it there.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only the showing dialog that holds the save button is the notes editor.
            if (dialog.isShowing() && dialog.findViewById(R.id.notes_editor_save_button) != null) {
                dialog.findViewById(R.id.notes_editor_save_button).performClick();
                break;
            }
        }
        host.waitMs(500);
        // If the duration is missing, the message argument prints every visible text.
        assertTrue(host.texts().toString(), host.texts().contains("1:20:00"));
    }

    @Test
    public void shareCopiesTheWorkoutText() throws Exception {
        Host host = openCrashedWorkout("share@saved.test");
        host.menu("Share workout");
        host.tap("share_copy");
        ClipboardManager clipboard = (ClipboardManager) host.front().getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the share text on the clipboard, and 100 cal is the last reading's calories.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("100 cal"));
    }

    @Test
    public void pullToRefreshUploadsTheWorkout() throws Exception {
        Host host = syncedWorkoutOpen("sync@saved.test");
        WorkoutHistory history = WorkoutHistory.getInstance(host.front());
        // After the upload the local copy under WORKOUT_ID is gone, and the cloud holds the
        // 1200-second workout.
        assertNull(history.getLocalWorkoutById(WORKOUT_ID));
        assertEquals(1200, history.getCloudWorkouts().get(0).elapsedSeconds);
    }

    @Test
    public void gpxExportOfASyncedWorkoutIsDone() throws Exception {
        Host host = syncedWorkoutOpen("gpx@saved.test");
        host.menu("Share workout");
        host.tap("share_export_gpx");
        host.waitMs(1000);
        // The GPX export reports success as a toast with the done string.
        assertEquals(host.front().getString(R.string.done), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void commentsAreReadAndLiked() throws Exception {
        Host host = syncedWorkoutOpen("comments@saved.test");
        // The comment is added on the cloud after the viewer is open, so the viewer is left and
        // reopened to fetch it.
        CloudServer.addComment(cloudId(host), "Coach Kim", "Strong finish");
        host.back();
        host.tap("Cardio");
        host.waitMs(1000);
        // Tapping the comment count opens the conversation screen.
        host.tap("tv_workout_comment_count");
        host.waitMs(1000);
        assertEquals(WorkoutConversationActivity.class, host.front().getClass());
        assertTrue(host.texts().contains("tv_workout_comment: Coach Kim: Strong finish"));
        host.tap("tv_workout_comment_like");
        host.waitMs(500);
        // Liking the comment raises its like count to 1.
        assertTrue(host.texts().contains("tv_workout_like_count: 1"));
    }

    /** Leaving the workout before its comments come back ends nothing. */
    @Test
    public void commentsThatComeAfterTheWorkoutIsLeftAreDropped() throws Exception {
        Host host = crashedWorkoutInResults("late@saved.test");
        // Keyed by WORKOUT_ID because this workout was never synced.
        CloudServer.addComment(WORKOUT_ID, "Coach Kim", "Strong finish");
        // The cloud answers only once the user has left the workout.
        synchronized (CloudServer.class) {
            host.tap("Cardio");
            host.waitMs(500);
            host.back();
        }
        host.waitMs(1000);
        // The main screen is still in front after the late answer.
        assertEquals(MainActivity.class, host.front().getClass());
    }

    /** The camera button opens the workout's upload page; a photo added there shows on its pictures page. */
    @Test
    public void photoAddedOnTheUploadPageShowsOnThePicturesPage() throws Exception {
        Host host = syncedWorkoutOpen("photos@saved.test");
        host.tap("workout_notes_upload_image");
        host.waitMs(500);
        assertEquals(WebViewActivity.class, host.front().getClass());
        // The upload page's URL names the synced workout by its cloud id.
        assertTrue(host.front().getIntent().getStringExtra("web_view_url").contains("workout_id=" + cloudId(host)));
        // The photo is added on the stub cloud under this device's id.
        CloudServer.addWorkoutImage(ElvalioAccount.getInstance(host.front()).getDeviceId(), "photo".getBytes());
        // Two backs leave the web page and the viewer; reopening the workout loads its pictures.
        host.back();
        host.back();
        host.tap("Cardio");
        host.waitMs(500);
        assertTrue(host.texts().contains("Picture"));
    }

    /**
     * A paid user's ride with the strap paired in the onboarding and GPS on, lapped once, shows its
     * notes, stats, heart-rate zones, map, splits and speed pages.
     */
    @Test
    public void aRecordedRideShowsItsStatsZonesSplitsAndSpeed() throws Exception {
        // The account is made paid before sign-up, and finally clears it so later tests get free
        // accounts again.
        PaidAccounts.add("viewer@saved.test");
        try {
            Host host = SignedUp.strapPairedInOnboarding("viewer@saved.test");
            SignedUp.membershipFetched(host);
            host.tap("Home");
            SignedUp.quickStartAllowingBackgroundLocation(host);
            // Records 40 s, laps, records 40 s more, then pauses and ends.
            host.waitMs(40000);
            host.tap("workout_controls_gear_button");
            host.tap("Lap");
            host.waitMs(40000);
            host.slide("workout_controls_slide_to_pause", 100);
            host.tap("btn_pause_end");
            host.waitMs(3000);
            WorkoutView view = (WorkoutView) ((ViewGroup) host.front().findViewById(android.R.id.content)).getChildAt(0);
            // Six pages in this order, one layout id each.
            assertEquals(Arrays.asList(12, 7, 8, 6, 9, 4), view.getLayouts());
            List<String> texts = host.texts();
            // The value sits just before its Avg BPM label in the text list; the pattern accepts
            // 120 to 139.
            assertTrue(texts.get(texts.indexOf("Avg BPM") - 1).matches("1[23]\\d"));
            // Page index 2 is where the zones page is expected.
            view.getViewPager().setCurrentItem(2);
            host.tap("tiz_right_icon");
            assertTrue(host.find("workout_timeinzonesbar_chart").isShown());
        } finally {
            PaidAccounts.clear();
        }
    }
}
