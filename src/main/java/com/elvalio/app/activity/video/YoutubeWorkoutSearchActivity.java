/*
 * Shows a YouTube workout search screen for one workout type, which the caller passes as the
 * "ViewType" extra. onCreate looks up that type's definition, builds the search fragment with the
 * fixed YouTube-search view type plus the workout type, and places it in the content frame; the
 * action bar's up arrow goes back.
 */
package com.elvalio.app.activity.video;

import android.os.Bundle;
import android.view.MenuItem;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.fragment.routine.RoutesAndRoutinesBaseFragment;
import com.elvalio.app.fragment.routine.YoutubeWorkoutSearchFragment;
import com.elvalio.kit.workout.WorkoutTypeDef;
import com.elvalio.kit.workout.WorkoutTypeDefManager;

public class YoutubeWorkoutSearchActivity extends BaseActivity {
    private WorkoutTypeDef workoutType;
    private int workoutViewType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_youtube_video_search);
        getSupportActionBar().setTitle(getString(R.string.search_youtube));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle bundle = getIntent().getExtras();
        // getInt returns 0 when "ViewType" is absent, so a missing extra silently selects the
        // definition for type 0.
        workoutViewType = bundle.getInt("ViewType");
        workoutType = WorkoutTypeDefManager.getWorkoutTypeDefinition(workoutViewType);

        YoutubeWorkoutSearchFragment youtubeWorkoutSearchFragment =
                YoutubeWorkoutSearchFragment.newInstance();
        // The fragment gets two different numbers: a fixed search mode here, and the caller's
        // workout type number below; both are set before the transaction so the fragment has them
        // when it attaches.
        youtubeWorkoutSearchFragment.setViewType(RoutesAndRoutinesBaseFragment.VIEWTYPE_YOUTUBE_WORKOUT_SEARCH);
        youtubeWorkoutSearchFragment.setWorkoutType(workoutType);
        youtubeWorkoutSearchFragment.setWorkoutViewType(workoutViewType);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.frame_youtube_search_content, youtubeWorkoutSearchFragment)
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // After going back, control still falls through to the superclass handler.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
