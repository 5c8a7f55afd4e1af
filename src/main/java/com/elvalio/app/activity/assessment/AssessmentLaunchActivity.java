/*
 * Shows an information page for the routine currently selected in RoutineDefinitions and starts it
 * as an assessment workout once the user confirms. onCreate resolves the workout type from the
 * "ViewType" extra, loads the routine's info page into a WebView, and reveals the page when
 * loading finishes. The launch button passes through an optional exercise disclaimer dialog, then
 * a sensor check, before WorkoutManager is set up and WorkoutActivity is started. The back button,
 * the home arrow and a successful launch all finish through setResultAndFinish, which reports
 * WORKOUT_LAUNCHED or RESULT_CANCELED to the caller.
 */
package com.elvalio.app.activity.assessment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.activity.sensors.MySensorsActivity;
import com.elvalio.app.activity.workout.active.WorkoutActivity;
import com.elvalio.app.app.FDTheme;
import com.elvalio.app.app.ElvalioAppBuild;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.network.HttpConnection;
import com.elvalio.kit.profile.PrefUtil;
import com.elvalio.kit.routines.RoutineDef;
import com.elvalio.kit.routines.RoutineDefinitions;
import com.elvalio.kit.sensors.SensorList;
import com.elvalio.kit.util.AlertUtil;
import com.elvalio.kit.util.StringUtil;
import com.elvalio.kit.workout.WorkoutManager;
import com.elvalio.kit.workout.WorkoutTypeDef;
import com.elvalio.kit.workout.WorkoutTypeDefManager;

/**
 * AssessmentLaunchActivity is used to display details about an assessment and launch it if
 * the user is ready.
 */
public class AssessmentLaunchActivity extends BaseActivity {
	/**
	 * Preference key under which the user's opt-out of the disclaimer dialog is stored;
	 * isExerciseDisclaimerDisabled reads it and setExerciseDisclaimerDisabled writes it.
	 */
	public static final String ASSESSMENT_EXERCISE_DISCLAIMER = "assessmentExerciseDisclaimer";
    private static final String TAG = "AssessmentLaunchActivity";
	private WebView webView;
	private TextView progressText;
	private ProgressBar progress;
	private Button launchButton;
	/**
	 * Resolved once from the "ViewType" extra and later handed to WorkoutManager.setupAssessment.
	 */
	private WorkoutTypeDef workoutType;
	/**
	 * onCreate throws when this is null, so the other methods rely on it being set.
	 */
	private RoutineDef currentRoutine;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.assessment_launch);

		// Track activity with analytics
		AppAnalyticsManager.getInstance(getApplication()).startTrackingActivity(getClass().getSimpleName());

		getSupportActionBar().setTitle(R.string.assessment_title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		findViewById(R.id.assessment_launch_imageview).setBackgroundResource(ElvalioAppBuild.getLogoResource());
		webView = (WebView)findViewById(R.id.assessment_launch_webview);
		webView.setBackgroundColor(FDTheme.getColor(FDTheme.isDarkTheme() ? R.color.elvalio_black : R.color.elvalio_white));
		progress = (ProgressBar)findViewById(R.id.assessment_launch_progress);
		progressText = (TextView)findViewById(R.id.assessment_launch_progress_text);
		launchButton = (Button)findViewById(R.id.assessment_launch_button);
		// The launching intent must carry an extras bundle with a "ViewType" int; getExtras()
		// returns null when the intent has no extras at all.
		workoutType = WorkoutTypeDefManager.getWorkoutTypeDefinition(getIntent().getExtras().getInt("ViewType"));

		// Load the assessment details
		currentRoutine = RoutineDefinitions.getInstance().getSelectedRoutine();
		// Without a selected routine there is no page to load and nothing to launch, so creation
		// stops with an exception.
		if (currentRoutine == null) {
            DebugLog.e(TAG, "Routine is null");
            throw new RuntimeException("Routine is null in Assessment launch..");
        }

		// Load the page
		webView.getSettings().setLoadWithOverviewMode(true);
		// Together with overview mode, this makes the page lay out for its own viewport and zoom
		// out to fit the screen width.
		webView.getSettings().setUseWideViewPort(true);
		// Online, the routine's remote info URL is loaded; offline, a page bundled under
		// assets/assessmentinfo, named by getRoutineInfoResource, is loaded instead.
		if (HttpConnection.isNetworkAvailable(this)) {
            DebugLog.i(TAG, "Loading URL: " + currentRoutine.getRoutineInfoURL());
			webView.loadUrl(currentRoutine.getRoutineInfoURL());
		}else {
			DebugLog.i(TAG, "Loading URL from raw resources: " + currentRoutine.getRoutineInfoResource());
			webView.loadUrl("file:///android_asset/assessmentinfo/" + currentRoutine.getRoutineInfoResource());
		}

		// When the page finishes loading, the spinner and its label are hidden and the WebView is
		// made visible.
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
				progress.setVisibility(View.GONE);
				progressText.setVisibility(View.GONE);
				webView.setVisibility(View.VISIBLE);
			}
		});

		launchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The disclaimer is shown on every launch click until the user chooses "don't show
				// again"; both of its buttons continue into launchAssessment.
				if (!isExerciseDisclaimerDisabled()){
					showExerciseDisclaimer();
				}else {
					launchAssessment();
				}
			}
		});
	}

    @Override
    protected void onResume() {
        super.onResume();

        // Track page view with analytics
        AppAnalyticsManager.getInstance().trackPageView("/assessmentLaunchActivity_"+currentRoutine.getName());
    }

    @Override
    protected void onDestroy() {
		super.onDestroy();

		// Finish tracking this activity with analytics
		AppAnalyticsManager.getInstance().finishTrackingActivity(getClass().getSimpleName());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home:
				// The home arrow is treated like back, so the caller receives RESULT_CANCELED.
				setResultAndFinish(false);
				return false;

			default:
				return(super.onOptionsItemSelected(item));
		}
	}

	@Override
	public void onBackPressed() {
		setResultAndFinish(false);
	}
	
	void setResultAndFinish(boolean success) {
		// The caller learns from WORKOUT_LAUNCHED that a workout was started; any other exit
		// reports RESULT_CANCELED.
		this.setResult(success ? WorkoutActivity.WORKOUT_LAUNCHED : RESULT_CANCELED);
		this.finish();
	}
	
	void launchAssessment() {
		// When a required sensor is missing, sensorsAvailableAndPaired has already shown its
		// dialog, so nothing more happens here and this screen stays open.
		if (sensorsAvailableAndPaired()){
			// Setup assessment
			WorkoutManager wm = WorkoutManager.getInstance(getApplicationContext());
			// Configures the shared WorkoutManager for this workout type before WorkoutActivity,
			// started next, begins.
			wm.setupAssessment(workoutType, false, null);

			// Start activity
			Intent i = new Intent(AssessmentLaunchActivity.this, WorkoutActivity.class);
			// With CLEAR_TOP, if WorkoutActivity is already in the task, the activities above it
			// are cleared.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			
			setResultAndFinish(true);
		}
	}

	/**
	 * Checks if required sensors are enabled.
	 @return true if required sensors are enabled.
	 */
	boolean sensorsAvailableAndPaired(){
		// Each missing flag is set only when the routine requires that kind of data and SensorList
		// reports the matching sensor as disabled.
		boolean sensorAvailable = false;
		boolean missingHeartSensor = false;
        boolean missingPowerSensor = false;
        boolean missingGPSSensor = false;

		if(currentRoutine.getRequiresHrData() && !SensorList.getInstance(this).isHeartSensorEnabled()){
			missingHeartSensor = true;
		}

        if(currentRoutine.getRequiresPowerData() && !SensorList.getInstance(this).isPowerSensorEnabled()){
            missingPowerSensor = true;
        }
        if(currentRoutine.getRequiresSpeedData() && !SensorList.getInstance(this).isGPSSensorEnabled()){
            missingGPSSensor = true;
        }

		String missingSensorsString = null;

		// The message branches are tried in order: the Rockport GPS case, heart and GPS, heart
		// only, GPS only, then power. For example, a routine needing heart and speed data with
		// only the heart sensor missing matches none of them and reaches the final else, which
		// sets sensorAvailable.
		if(missingHeartSensor || missingGPSSensor || missingPowerSensor){
            // The routine is matched by its exact name; for it, a missing GPS sensor gets its own
            // message whatever the other flags are.
            if("Rockport Walking Test".equals(currentRoutine.getName()) && missingGPSSensor){
                missingSensorsString = getString(R.string.rockport_walking_test_requires_a_gps_sensor);
            }
            else if(missingHeartSensor && missingGPSSensor){
                missingSensorsString = getString(R.string.this_workout_routine_requires_a_heart_or_gps_sensor);
            }
            else if (missingHeartSensor && !currentRoutine.getRequiresSpeedData()){
                missingSensorsString = getString(R.string.this_workout_routine_requires_a_heart_sensor);
            }
            else if (missingGPSSensor && !currentRoutine.getRequiresHrData()){
                missingSensorsString = getString(R.string.this_workout_routine_requires_a_gps_sensor);
            }else if(missingPowerSensor){
                missingSensorsString = getString(R.string.this_workout_routine_requires_a_power_sensor);
			}else {
				sensorAvailable = true;
			}
		}else{
			sensorAvailable = true;
		}

		if (!sensorAvailable) {          
            // The dialog's button opens MySensorsActivity; with a null cancel listener, cancelling
            // just closes the dialog.
            AlertUtil.showWithCancel(this, getString(R.string.sensor_required), missingSensorsString,  getString(R.string.proceed_to_sensors), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    startActivity(new Intent(AssessmentLaunchActivity.this, MySensorsActivity.class));
                }
            }, null);
		}

		// The dialog is not awaited: false is returned at once, and the user must press launch
		// again after pairing.
		return sensorAvailable;
	}

	void showExerciseDisclaimer() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(R.string.exercise_disclaimer);
		// The disclaimer text is HTML read from a raw resource and rendered as the dialog message.
		builder.setMessage(StringUtil.loadHtmlText(getApplicationContext(), R.raw.assessment_medical_disclaimer));
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				launchAssessment();
			}
		});
		// This button stores the opt-out in preferences and still launches, so the dialog is
		// skipped on later launch clicks.
		builder.setNegativeButton(R.string.dont_show_again, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				setExerciseDisclaimerDisabled(true);
				launchAssessment();
			}
		});
		builder.show();
	}
	
	void setExerciseDisclaimerDisabled(boolean disabled){
		PrefUtil.putBoolean(getApplicationContext(), ASSESSMENT_EXERCISE_DISCLAIMER, disabled);
	}
	
	boolean isExerciseDisclaimerDisabled(){
		// Read on each launch click to decide whether the disclaimer dialog is shown.
		return PrefUtil.getBoolean(getApplicationContext(), ASSESSMENT_EXERCISE_DISCLAIMER);
	}
}
