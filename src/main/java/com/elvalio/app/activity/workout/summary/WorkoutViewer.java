/*
 * Opens one workout from history by its id, loads its full data with LoadWorkoutTask and, once it
 * arrives, shows it in a WorkoutView in historical mode, with this activity as the view's
 * listener. The load, save and delete tasks report through the three task interfaces, and most of
 * those callbacks post their work with runOnUiThread before they touch views or dialogs. The share
 * item appears only after the load; it opens ShareWorkoutActivity, and share carries out the
 * choice that comes back. summary names the workout for loading and deleting, while workout is the
 * loaded copy used for display, sharing and picture edits.
 */
package com.elvalio.app.activity.workout.summary;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.activity.workout.ShareWorkoutActivity;
import com.elvalio.app.model.app.AppReview;
import com.elvalio.app.model.googlefit.GoogleFitClient;
import com.elvalio.app.share.FacebookActivity;
import com.elvalio.app.view.AssessmentResultsView;
import com.elvalio.app.view.WorkoutView;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.asynctasks.AutoSyncWorkout;
import com.elvalio.kit.asynctasks.DeleteWorkoutTask;
import com.elvalio.kit.asynctasks.LoadWorkoutTask;
import com.elvalio.kit.asynctasks.SaveWorkoutTask;
import com.elvalio.kit.partners.SharePartner;
import com.elvalio.kit.partners.SharePartners;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.routines.RoutineDef;
import com.elvalio.kit.routines.RoutineDefinitions;
import com.elvalio.kit.social.WorkoutDescriptions;
import com.elvalio.kit.util.AlertUtil;
import com.elvalio.kit.workout.Workout;
import com.elvalio.kit.workout.WorkoutHistory;
import com.elvalio.kit.workout.WorkoutImage;
import com.elvalio.kit.workout.WorkoutSummary;
import com.elvalio.kit.workout.WorkoutTypeDefManager;
import com.elvalio.kit.workout.WorkoutsCloudAPI;
import com.google.gson.Gson;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Shows one saved workout in the historical WorkoutView: the workout is loaded from its local file
 * or from the cloud, picture deletions are saved and the whole workout deleted through the
 * workout tasks, and the share menu passes the choice made in ShareWorkoutActivity on to e-mail,
 * Facebook, the clipboard, the cloud export or a partner.
 */
public class WorkoutViewer extends BaseActivity implements WorkoutView.WorkoutViewListener,
        LoadWorkoutTask.LoadWorkoutTaskInterface, SaveWorkoutTask.SaveWorkoutTaskInterface,
        DeleteWorkoutTask.DeleteWorkoutTaskInterface {

    /**
     * The same key also passes the workout id on to ShareWorkoutActivity.
     */
    private static final String EXTRA_WORKOUT_ID = "workout_viewer_workout_id";
    private static final String EXTRA_AUTO_SYNC = "workout_viewer_auto_sync";
    private static final String EXTRA_REVIEW_PROMPT = "workout_viewer_review_prompt";
    /**
     * Id of the share item, which is added in code and exists only once a workout has loaded.
     */
    private static final int MENU_SHARE = 1;

    /**
     * Set once in onCreate; when no summary is found the activity finishes before any task starts.
     */
    private WorkoutSummary summary;
    /**
     * Null until LoadWorkoutTask delivers it; onCreateOptionsMenu checks it, so the share item,
     * and every share path behind it, only runs on a loaded workout.
     */
    private Workout workout;
    private WorkoutView workoutView;

    /**
     * A cancelled share screen, or one that returns no data, does nothing.
     */
    private final ActivityResultLauncher<Intent> shareLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    share(result.getData());
                }
            });

    /**
     * Opens the workout. With autoSync a registered account uploads it at once (AutoSyncWorkout);
     * with promptForReview the app may ask for a review once the workout shows.
     */
    public static void launch(Activity activity, String workoutId, boolean autoSync, boolean promptForReview) {
        // The three values travel as extras and are read back in onCreate and showWorkout.
        Intent intent = new Intent(activity, WorkoutViewer.class);
        intent.putExtra(EXTRA_WORKOUT_ID, workoutId);
        intent.putExtra(EXTRA_AUTO_SYNC, autoSync);
        intent.putExtra(EXTRA_REVIEW_PROMPT, promptForReview);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String workoutId = getIntent().getStringExtra(EXTRA_WORKOUT_ID);
        // A missing id skips the lookup; a missing id and an unknown id both end in a toast and
        // finish.
        summary = workoutId == null ? null : WorkoutHistory.getInstance(this).getWorkoutById(workoutId);
        if (summary == null) {
            Toast.makeText(this, R.string.no_workout_found, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        getSupportActionBar().setTitle(WorkoutTypeDefManager.getWorkoutTypeDefinition(summary.getWorkoutType()).getDisplayTitle());

        // Only on a fresh start, so recreating or restoring the activity does not start the upload
        // service a second time. Accounts that have not registered are never synced from here.
        if (savedInstanceState == null && getIntent().getBooleanExtra(EXTRA_AUTO_SYNC, false)
                && ElvalioAccount.getInstance(this).hasRegistered()) {
            startService(new Intent(this, AutoSyncWorkout.class).putExtra("workoutId", workoutId));
        }
        // Runs on every creation, restored ones included, because the loaded workout is not kept
        // in the instance state; the results come back through the LoadWorkoutTaskInterface
        // methods below.
        new LoadWorkoutTask(this, this, summary).execute();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // workoutView is null until the load finishes, so a rotation during loading is skipped
        // here; showWorkout reads the current orientation itself when it builds the view.
        if (workoutView != null) {
            workoutView.setOrientation(newConfig.orientation);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (workout != null) {
            // showWorkout calls invalidateOptionsMenu, so this runs again once the workout is set
            // and the item is added then.
            menu.add(0, MENU_SHARE, 0, R.string.share_workout).setIcon(android.R.drawable.ic_menu_share)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == MENU_SHARE) {
            // The choice made there comes back through shareLauncher into share.
            shareLauncher.launch(new Intent(this, ShareWorkoutActivity.class)
                    .putExtra(EXTRA_WORKOUT_ID, workout.getWorkoutId()));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showWorkout(Workout loadedWorkout) {
        // The dialog from onLoadStarted is closed before the finishing check, so it is also closed
        // when the activity is already closing.
        AlertUtil.dismissProgress();
        if (isFinishing()) {
            return;
        }
        workout = loadedWorkout;
        // The view is only built now, after the load; until then the screen shows nothing but the
        // progress dialog.
        workoutView = new WorkoutView(this);
        workoutView.setWorkoutPresenter(workout);
        workoutView.setListener(this);
        setContentView(workoutView);
        workoutView.setup(workout.getWorkoutTypeDef(), WorkoutView.DATAMODE_HISTORICAL);
        workoutView.setOrientation(getResources().getConfiguration().orientation);
        // Runs onCreateOptionsMenu again now that workout is set, which adds the share item.
        invalidateOptionsMenu();

        // Read from the launch intent, not from the saved state.
        if (getIntent().getBooleanExtra(EXTRA_REVIEW_PROMPT, false)) {
            AppReview.processPostWorkoutReview(this, workout.getElapsedSeconds());
            // Right after an assessment, its routine (found by name: the saved copy keeps no flags)
            // may ask for the results pop-up.
            RoutineDef routine = workout.getRoutineDef() == null ? null
                    : RoutineDefinitions.getInstance().getRoutineByDesc(workout.getRoutineDef().getName());
            if (routine != null && routine.getShowPostWorkoutAssessmentResults()) {
                new AssessmentResultsView(this, workout).show();
            }
        }
    }

    /**
     * Carries out the choice returned by ShareWorkoutActivity in its "SHARE" extra.
     */
    @SuppressWarnings("unchecked")
    private void share(Intent data) {
        int choice = data.getIntExtra("SHARE", 0);
        boolean isStandard = Profile.getInstance(this).isUnitOfMeasureStandard();
        String deviceId = ElvalioAccount.getInstance(this).getDeviceId();

        // The first four choices work on the local workout. The temporary-id check comes before
        // the export and partner branches, so those two only run on a workout with a permanent id.
        if (choice == R.id.share_copy) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText(WorkoutDescriptions.getTitleForEmail(workout),
                    WorkoutDescriptions.getTextForTwitter(workout)));
        } else if (choice == R.id.share_email) {
            Map<String, Boolean> states = (Map<String, Boolean>) data.getSerializableExtra("States");
            // With no States map the link is included; with a map it is included only when
            // Online_Web_Link is true, so a missing key leaves the link out.
            boolean addShareLink = states == null || Boolean.TRUE.equals(states.get("Online_Web_Link"));
            Intent email = new Intent(Intent.ACTION_SEND);
            email.setType("text/html");
            email.putExtra(Intent.EXTRA_SUBJECT, WorkoutDescriptions.getTitleForEmail(workout));
            // The HTML description is turned into styled text for the text/html send intent.
            email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(WorkoutDescriptions.getDescriptionForEmail(workout, isStandard, addShareLink)));
            startActivity(Intent.createChooser(email, getString(R.string.share_workout)));
        } else if (choice == R.id.share_facebook) {
            Intent facebook = new Intent(this, FacebookActivity.class);
            facebook.putExtra("link", workout.getShareUrl());
            facebook.putExtra("name", WorkoutDescriptions.getTitleForFacebook(workout));
            facebook.putExtra("caption", WorkoutDescriptions.getCaptionForFacebook());
            facebook.putExtra("description", WorkoutDescriptions.getDescriptionForFacebook(workout)
                    + WorkoutDescriptions.getPropertiesForFacebook(workout, isStandard));
            startActivity(facebook);
        } else if (choice == R.id.share_google_fit) {
            GoogleFitClient.getInstance().createSessionInsertRequest(workout);
        } else if (workout.isWorkoutIdTemporary()) {
            // The cloud export and the partners work on the cloud copy of the workout.
            Toast.makeText(this, R.string.sync_required, Toast.LENGTH_LONG).show();
        } else if (choice == R.id.share_export_gpx || choice == R.id.share_export_tcx || choice == R.id.share_export_csv) {
            // The export's return value is passed straight on as the success flag.
            runCloudCall(() -> new WorkoutsCloudAPI(this, null).exportWorkoutWithData(deviceId, workout.getWorkoutId()));
        } else {
            // Any choice not matched above picks a partner: share_run_keeper and share_strava map
            // to their own partner ids, and any other id falls to kTrainingPeaksPartnerId.
            String partnerId = choice == R.id.share_run_keeper ? SharePartner.kRunKeeperPartnerId
                    : choice == R.id.share_strava ? SharePartner.kStravaPartnerId : SharePartner.kTrainingPeaksPartnerId;
            // The partner's API name is looked up on the main thread before the background call,
            // and the lambda captures it together with deviceId.
            String apiName = SharePartners.getInstance(this).partnerWithPartnerId(partnerId).getApiName();
            runCloudCall(() -> {
                String response = new WorkoutsCloudAPI(this, null).uploadWorkoutWithId(deviceId, workout.getWorkoutId(), apiName);
                // Success needs a non-null reply that the handler turns into JSON without an error
                // key; a null reply or a null parse result counts as failure.
                JSONObject json = response == null ? null : WorkoutsCloudAPI.handleWorkoutIdUploadServerResponse(response);
                return json != null && !json.has("error");
            });
        }
    }

    /**
     * Runs a blocking cloud call off the main thread and tells its outcome in a toast.
     */
    private void runCloudCall(Callable<Boolean> call) {
        // AsyncTask.execute runs the call on the shared serial executor, so cloud calls started
        // one after another run one at a time.
        AsyncTask.execute(() -> {
            boolean success;
            try {
                success = call.call();
            } catch (Exception e) {
                // Any exception, network errors included, ends in the error toast instead of a
                // crash.
                success = false;
            }
            int message = success ? R.string.done : R.string.error;
            // Toasts are shown from the main thread, so the outcome is posted back to it.
            runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
        });
    }

    // WorkoutView.WorkoutViewListener

    @Override
    public void startNewLapWithLapType(int lapType) {
        // Laps belong to a live workout.
    }

    @Override
    public void onDeleteWorkout() {
        // Deletion works on the summary rather than the loaded workout; the outcome arrives in the
        // DeleteWorkoutTaskInterface methods.
        new DeleteWorkoutTask(this, this, summary).execute();
    }

    /**
     * The picture shows as deleted at once; the workout is saved with the remaining pictures.
     */
    @Override
    public void onDeletePicture(int index) {
        ArrayList<WorkoutImage> images = workout.getWorkoutImages();
        // Clearing the url marks the picture as deleted in the list the view shows. For example,
        // deleting index 1 of three pictures leaves that list at three entries with the middle one
        // blank, while remaining gets the other two. Pictures blanked earlier are left out as
        // well. The index has to lie inside the list.
        images.get(index).setUrl("");
        ArrayList<WorkoutImage> remaining = new ArrayList<>();
        for (WorkoutImage image : images) {
            if (!image.getUrl().isEmpty()) {
                remaining.add(image);
            }
        }
        SaveWorkoutTask task = new SaveWorkoutTask(this, this, workout);
        // Only the images field is saved as an edit, as the fragment "images":[...] that Gson
        // builds from the remaining pictures.
        task.setWorkoutEdits("\"images\":" + new Gson().toJson(remaining));
        task.execute();
    }

    @Override
    public void onRefreshViews() {
        // Called by the view and after a save; both happen only after a load, so workoutView
        // exists by then.
        workoutView.refreshAllViews();
    }

    // LoadWorkoutTask.LoadWorkoutTaskInterface

    @Override
    public void onConnectionEstablished() {
    }

    @Override
    public void onLoadStarted() {
        AlertUtil.showProgress(this, getString(R.string.loading_), getString(R.string.please_wait_));
    }

    @Override
    public void onLoadProgress(int progress) {
    }

    @Override
    public void onLoadFinished(Workout loadedWorkout) {
        // showWorkout builds views, so it is posted to the UI thread whatever thread the task
        // reports from.
        runOnUiThread(() -> showWorkout(loadedWorkout));
    }

    @Override
    public void onLoadError(String reason) {
        // A load error is final: the dialog closes, a toast shows and the viewer finishes, since
        // there is nothing to show.
        runOnUiThread(() -> {
            AlertUtil.dismissProgress();
            Toast.makeText(this, R.string.connection_error_please_try_again, Toast.LENGTH_LONG).show();
            finish();
        });
    }

    @Override
    public void onLoadCancelled() {
        runOnUiThread(this::finish);
    }

    // SaveWorkoutTask.SaveWorkoutTaskInterface

    @Override
    public void onSaveStarted() {
    }

    @Override
    public void onSaveFinished() {
        // After a save of the picture edits, every part of the view is redrawn from the edited
        // workout.
        runOnUiThread(this::onRefreshViews);
    }

    @Override
    public void onSaveError(String reason) {
        runOnUiThread(() -> Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show());
    }

    @Override
    public void onSaveCancelled() {
    }

    // DeleteWorkoutTask.DeleteWorkoutTaskInterface

    @Override
    public void onDeleteStarted() {
        AlertUtil.showProgress(this, getString(R.string.task), getString(R.string.deleting_activity));
    }

    @Override
    public void onDeleteFinished() {
        AlertUtil.dismissProgress();
        Toast.makeText(this, R.string.successfully_deleted, Toast.LENGTH_LONG).show();
        // The viewer closes, since the workout it showed is gone.
        finish();
    }

    @Override
    public void onDeleteError(String reason) {
        runOnUiThread(() -> {
            AlertUtil.dismissProgress();
            Toast.makeText(this, R.string.error_deleting_please_try_again, Toast.LENGTH_LONG).show();
        });
    }

    @Override
    public void onDeleteCancelled() {
        // Cancelling only closes the dialog and leaves the workout on screen.
        AlertUtil.dismissProgress();
    }
}
