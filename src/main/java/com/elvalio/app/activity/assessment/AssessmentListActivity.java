/*
 * Hosts AssessmentListFragment for the workout type named by the "ViewType" int extra and records
 * analytics as the activity is created, resumed and destroyed. The fragment receives the workout
 * type before the transaction that places it in R.id.assessment_view is committed.
 */
package com.elvalio.app.activity.assessment;

import android.os.Bundle;
import android.view.MenuItem;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.fragment.routine.AssessmentListFragment;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.workout.WorkoutTypeDef;
import com.elvalio.kit.workout.WorkoutTypeDefManager;

/**
 * AssessmentListActivity displays the list of fitness assessments for a workout type.
 */
public class AssessmentListActivity extends BaseActivity {
	private WorkoutTypeDef workoutType;
    private static final String TAG = "AssessmentListActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.assessment_list);

		// Track activity with analytics				
		AppAnalyticsManager.getInstance(getApplication()).startTrackingActivity(getClass().getSimpleName());

		getSupportActionBar().setTitle(R.string.fitness_assessments);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The intent must carry an extras bundle with a "ViewType" int, because getExtras() is
		// dereferenced directly.
		workoutType = WorkoutTypeDefManager.getWorkoutTypeDefinition(getIntent().getExtras().getInt("ViewType"));

		AssessmentListFragment assessmentListFragment = AssessmentListFragment.newInstance();
		assessmentListFragment.setWorkoutType(workoutType);

		// replace swaps out any fragment already in the container, so the new instance carrying
		// this workout type is the one shown.
		getSupportFragmentManager().beginTransaction().replace(R.id.assessment_view, assessmentListFragment).commit();
	}

    @Override
    protected void onResume() {
        super.onResume();
        
        // Track page view with analytics
        AppAnalyticsManager.getInstance().trackPageView("/assessmentList");
    }
    
    @Override
    protected void onDestroy() {
		super.onDestroy();

		// Finish tracking this activity with analytics
		AppAnalyticsManager.getInstance().finishTrackingActivity(getClass().getSimpleName());	        
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                // Unlike AssessmentLaunchActivity, no result is set before finishing.
                finish();
                return false;
            default:
                return (super.onOptionsItemSelected(item));
        }
    }
}
