/*
 * Builds a scrolling screen in code from the video's extras (title, channel and description) and
 * offers two ways to the same server call. The create button calls createYoutubeWorkout directly.
 * The preview button opens the video player, and its OK result replaces the video id and then
 * creates. createYoutubeWorkout sends the workout type and video id through the WebLocker API
 * behind a progress dialog. If the reply holds a routine, it refreshes the routine list and opens
 * that routine's detail screen; otherwise it shows a connection-error toast. selectedVideoId is
 * the one piece of state the two ways share.
 */
package com.elvalio.app.activity.video;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.activity.routine.RoutesAndRoutinesDetailActivity;
import com.elvalio.app.activity.workout.active.YoutubeVideoViewActivity;
import com.elvalio.app.api.Weblocker;
import com.elvalio.app.api.WeblockerResponse;
import com.elvalio.app.model.workout.routine.CreateYoutubeWorkout;
import com.elvalio.app.model.workout.routine.WorkoutRoutine;
import com.elvalio.app.model.workout.routine.WorkoutRoutineList;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.util.AlertUtil;
import com.elvalio.kit.util.DensityTool;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows a video picked in the YouTube search and makes a YouTube routine of it for the workout
 * type in "workoutViewType". The video can be previewed first; "use video" there creates the
 * routine too. A created routine opens in its detail screen.
 */
public class CreateYoutubeWorkoutActivity extends BaseActivity {

    private static final String TAG = "CreateYoutubeWorkoutActivity";

    /**
     * Starts as the intent's id and can be overwritten by the preview result; createYoutubeWorkout
     * always sends the value it holds at that moment.
     */
    private String selectedVideoId;
    private int workoutViewType;

    /**
     * Registered as a field initializer because a result launcher has to be registered before the
     * activity is started. On OK with data the returned id is taken and the routine is created at
     * once; a cancelled preview leaves the screen as it was.
     */
    private final ActivityResultLauncher<Intent> previewLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    selectedVideoId = result.getData().getStringExtra("selectedVideoId");
                    createYoutubeWorkout();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.create_youtube_workout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // getExtras is used without a check, so this screen has to be started with an extras
        // bundle; a missing workoutViewType reads as 0.
        Bundle bundle = getIntent().getExtras();
        selectedVideoId = bundle.getString("selectedVideoId");
        workoutViewType = bundle.getInt("workoutViewType");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = DensityTool.dipToPixels(this, 16);
        layout.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(this);
        title.setText(bundle.getString("videoTitle"));
        title.setTypeface(Typeface.DEFAULT_BOLD);
        layout.addView(title);
        TextView channel = new TextView(this);
        channel.setText(bundle.getString("videoChannelTitle"));
        layout.addView(channel);
        TextView description = new TextView(this);
        description.setText(bundle.getString("videoDescription"));
        layout.addView(description);

        Button preview = new Button(this);
        preview.setText(R.string.video);
        // The id is read when the button is clicked, not when the listener is set, so the player
        // gets the current selection.
        preview.setOnClickListener(v -> previewLauncher.launch(
                new Intent(this, YoutubeVideoViewActivity.class).putExtra("selectedVideoId", selectedVideoId)));
        layout.addView(preview);
        Button create = new Button(this);
        create.setText(R.string.create_youtube_workout);
        create.setOnClickListener(v -> createYoutubeWorkout());
        layout.addView(create);

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(layout);
        setContentView(scrollView);
    }

    private void createYoutubeWorkout() {
        // Both onResponse and onFailure dismiss this dialog before doing anything else.
        AlertUtil.showProgress(this, getString(R.string.create_youtube_workout), getString(R.string.please_wait_));
        CreateYoutubeWorkout.CreateYoutubeWorkoutRequest request =
                new CreateYoutubeWorkout.CreateYoutubeWorkoutRequest(workoutViewType, selectedVideoId);
        Weblocker.api().createYoutubeWorkout(request).enqueue(new Callback<WeblockerResponse<WorkoutRoutine>>() {
            @Override
            public void onResponse(Call<WeblockerResponse<WorkoutRoutine>> call, Response<WeblockerResponse<WorkoutRoutine>> response) {
                AlertUtil.dismissProgress();
                // A reply without a body, such as an HTTP error, gives null here. A failed status,
                // an empty payload and a payload without a routine all end in the same failure
                // toast.
                WorkoutRoutine created = response.body() != null ? response.body().extract() : null;
                if (!response.isSuccessful() || created == null || created.routine == null) {
                    onCreateFailed();
                    return;
                }
                // The saved videos list is fetched again so that it holds the new routine.
                WorkoutRoutineList.getInstance().getWorkoutRoutineList(null, true);
                // The detail screen gets view type 4, the workout type this screen was opened with
                // and the key of the new routine.
                Intent intent = new Intent(CreateYoutubeWorkoutActivity.this, RoutesAndRoutinesDetailActivity.class);
                intent.putExtra("viewType", 4);
                intent.putExtra("workoutTypeInt", workoutViewType);
                intent.putExtra("routineKey", created.routine.getKey());
                startActivity(intent);
                // Finishing after starting the detail screen takes this creation screen off the
                // back stack, so going back does not return to it.
                finish();
            }

            @Override
            public void onFailure(Call<WeblockerResponse<WorkoutRoutine>> call, Throwable t) {
                AlertUtil.dismissProgress();
                DebugLog.e(TAG, "createYoutubeWorkout onFailure: " + t);
                onCreateFailed();
            }
        });
    }

    /**
     * Shared by the network failure and the bad-reply cases, so both show the same long toast and
     * leave the screen open for another try.
     */
    private void onCreateFailed() {
        Toast.makeText(this, R.string.connection_error_please_try_again, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up goes through onBackPressed, so it acts like the back key; the super result is
        // returned even when home was handled.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
