/*
 * Fragment that fills the results screen with a ResultsView and chooses its first page from the
 * host activity's intent extras. On each resume it refreshes all views and, when more than two
 * workouts are stored only locally, shows a sync reminder snackbar at most once an hour; the time
 * it last showed is kept in preferences. Orientation changes are passed on to the view. The host
 * activity forwards the view-invalidated and best-results-completed callbacks here.
 */
package com.elvalio.app.activity.workout.summary;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.elvalio.app.R;
import com.elvalio.app.activity.sync.MyDataSync;
import com.elvalio.app.fragment.results.ResultsBestView;
import com.elvalio.app.view.ResultsView;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.profile.PrefUtil;
import com.elvalio.kit.workout.WorkoutHistory;
import com.google.android.material.snackbar.Snackbar;

/**
 * Fragment that displays the results screen.
 */
public class ResultsFragment extends Fragment implements ResultsView.ResultsViewDelegate, ResultsBestView.OnCompletedListener {

    private final static String TAG = "ResultsFragment";
    /**
     * Preference key for the epoch milliseconds at which the sync snackbar was last shown.
     */
    private static final String USER_WORKOUT_SYNC_PROMPT_LAST_DISPLAY_TIME = "user_workout_sync_prompt_last_display_time";
    /**
     * One hour in milliseconds (60 × 60 × 1000 = 3,600,000), the minimum gap between two sync
     * prompts.
     */
    private static final long SHOULD_SHOW_WORKOUT_SYNC_PROMPT_THRESHOLD = 3600000L;

    /**
     * Both are set only when the host intent has extras. A null startTab makes onCompleted leave
     * the current page as it is.
     */
    private ResultsActivity.Tab startTab;
    private String startPeriod;

    private ResultsView resultsView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.workout_results, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getActivity().getIntent().getExtras() != null) {
            // A missing START_TAB extra defaults to 0, which is Workouts. A value outside 0 to 2
            // throws ArrayIndexOutOfBoundsException.
            startTab = ResultsActivity.Tab.values()[getActivity().getIntent().getIntExtra(ResultsActivity.START_TAB, 0)];
            startPeriod = getActivity().getIntent().getStringExtra(ResultsActivity.START_PERIOD_TAB);
        }

        // build the tab bars .
        resultsView = (ResultsView) view.findViewById(R.id.results_view);
        // Marks the start time so the log line below can report how many milliseconds setup took.
        long t = System.currentTimeMillis();
        resultsView.setup();

        // Gives the view the starting orientation, since onConfigurationChanged only reports later
        // changes.
        resultsView.setOrientation(getResources().getConfiguration().orientation);

        DebugLog.i("ResultsActivity", "finish resultsView.createViews: " + (System.currentTimeMillis() - t));

        // start analytics tracking
        AppAnalyticsManager.getInstance(getActivity())
                .startTrackingActivity(this.getClass().getSimpleName());

    }

    @Override
    public void onResume() {
        super.onResume();
        AppAnalyticsManager.getInstance().trackPageView("/resultsListing");

        int localWorkoutCount = WorkoutHistory.getInstance(getActivity()).getLocalWorkouts().size();
        // A stored value of -1 counts as never shown.
        long lastPromptTime = PrefUtil.getLong(getActivity(), USER_WORKOUT_SYNC_PROMPT_LAST_DISPLAY_TIME);
        // Worked example: with the last prompt at 10:00, a resume at 10:30 gives a gap of
        // 1,800,000 ms, which is not over the threshold, so no prompt. A resume at 11:01 passes.
        boolean promptReady = (lastPromptTime == -1 || System.currentTimeMillis() - lastPromptTime > SHOULD_SHOW_WORKOUT_SYNC_PROMPT_THRESHOLD);
        // The prompt needs at least three local workouts and a ready prompt time. The time is
        // saved before showing, so the next resume within the hour is skipped.
        if (localWorkoutCount > 2 && promptReady) {

            PrefUtil.putLong(getActivity(), USER_WORKOUT_SYNC_PROMPT_LAST_DISPLAY_TIME, System.currentTimeMillis());
            Snackbar.make(
                    resultsView,
                    "Cloud Sync:" + "\n" + localWorkoutCount + " Workouts Have Not Been Synced. Use Menu -> Sync, or Pull the list to Refresh",
                    Snackbar.LENGTH_LONG)
                    .setCallback(
                            new Snackbar.Callback() {
                                @Override
                                public void onDismissed(Snackbar snackbar, int event) {
                                }
                            })
                    .setAction("Sync Now", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The snackbar's action opens the sync screen.
                            startActivity(new Intent(getActivity(), MyDataSync.class));
                        }
                    })
                    .setActionTextColor(Color.BLACK)
                    .show();
        }

        // Runs on every resume, whether or not the prompt was shown.
        resultsView.refreshAllViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppAnalyticsManager.getInstance().finishTrackingActivity(this.getClass().getSimpleName());
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            DebugLog.i(TAG, "configuration changed to landscape");
        } else {
            DebugLog.i(TAG, "configuration changed to portrait");
        }

        // Called only when the host handles the configuration change itself instead of being
        // recreated. It keeps the view's layout in step with the new orientation.
        resultsView.setOrientation(newConfig.orientation);
    }

    @Override
    public void onCompleted() {
        // Jumps to the requested tab and period once the best-results view reports it has
        // completed.
        if (startTab != null)
            resultsView.setCurrentPage(startTab.ordinal(), startPeriod);
    }

    @Override
    public void resultsViewInvalidated() {
        // The view asked to be invalidated, so every page is rebuilt.
        resultsView.refreshAllViews();
    }
}
