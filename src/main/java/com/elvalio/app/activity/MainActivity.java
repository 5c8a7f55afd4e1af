/*
 * Drives the home screen: a carousel of workout types with a quick-start button sits under a
 * bottom bar whose other tabs lay fragments over the dimmed carousel. onCreate sends first-time
 * users to registration and users without the newer agreement to the EULA screen, then finishes.
 * Otherwise it runs the launch checks and either reopens an active workout or restores a backed-up
 * one. The carousel calls back through the ActivitySelector delegate methods, which store the last
 * choice, check location permission and start workouts or open related screens. onResume refreshes
 * steps, Google Fit sync and live counts, and a one-time tooltip chain introduces the screen.
 */
package com.elvalio.app.activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.elvalio.app.R;
import com.elvalio.app.activity.daily_activities.DailyActivity;
import com.elvalio.app.activity.goal.MyGoalsFragment;
import com.elvalio.app.activity.health.HealthVitalsFragment;
import com.elvalio.app.activity.partners.HealthPartnersActivity;
import com.elvalio.app.activity.registration.NewEulaAgreementActivity;
import com.elvalio.app.activity.routine.RoutesAndRoutinesActivity;
import com.elvalio.app.activity.routine.RoutesAndRoutinesDetailActivity;
import com.elvalio.app.activity.upgrades.MyUpgradesActivity;
import com.elvalio.app.activity.workout.active.WorkoutActivity;
import com.elvalio.app.activity.workout.settings.WorkoutPrefsBottomSheetFragment;
import com.elvalio.app.activity.workout.settings.WorkoutTypeDefPickerActivity;
import com.elvalio.app.activity.workout.summary.ResultsFragment;
import com.elvalio.app.api.Weblocker;
import com.elvalio.app.api.WeblockerResponse;
import com.elvalio.app.app.ActivityConfig;
import com.elvalio.app.app.AppConfig;
import com.elvalio.app.app.Config;
import com.elvalio.app.app.FDTheme;
import com.elvalio.app.app.ElvalioAppBuild;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.app.fragment.menu.MenuFragment;
import com.elvalio.app.fragment.results.ResultsBestView;
import com.elvalio.app.model.deeplink.DeepLinkRouter;
import com.elvalio.app.model.googlefit.GoogleFitClient;
import com.elvalio.app.model.health.ElvalioHealthClient;
import com.elvalio.app.model.livetracking.LiveTrackingCount;
import com.elvalio.app.model.workout.routine.Routine;
import com.elvalio.app.notification.LocalNotificationManager;
import com.elvalio.app.service.WorkoutService;
import com.elvalio.app.view.ActivitySelector;
import com.elvalio.app.view.PermissionSettingsDialog;
import com.elvalio.app.view.ResultsView;
import com.elvalio.app.view.intro.SimpleTooltip;
import com.elvalio.app.widgets.UpgradeInfoAlert;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.account.GetUCHMembershipRequest;
import com.elvalio.kit.account.SocialUpdateEmailWithTokenRequest;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.commerce.MembershipAccess;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.profile.PrefUtil;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.routines.RoutineDefinitions;
import com.elvalio.kit.sensors.SensorList;
import com.elvalio.kit.util.AlertUtil;
import com.elvalio.kit.util.DateUtil;
import com.elvalio.kit.util.DensityTool;
import com.elvalio.kit.util.StringUtil;
import com.elvalio.kit.workout.ActiveWorkoutBackup;
import com.elvalio.kit.workout.WorkoutHistory;
import com.elvalio.kit.workout.WorkoutManager;
import com.elvalio.kit.workout.WorkoutTypeDef;
import com.elvalio.kit.workout.WorkoutTypeDefManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as delegate for the carousel and for results views. The two results callbacks are not
 * handled here; they are forwarded to whichever ResultsFragment the results tab created most
 * recently.
 */
public class MainActivity extends BaseActivity
		implements ActivitySelector.ActivitySelectorDelegate, ResultsView.ResultsViewDelegate,
		ResultsBestView.OnCompletedListener {

	/**
	 * Intent extra flag: when it is present and true, onCreate does not hand the launch extras to
	 * DeepLinkRouter, so that launch is not routed as a deep link.
	 */
	public static final String MAIN_ACTIVITY_REQUEST_REVIEW_PARAM =
			"main_activity_request_review_param";
	private static final String TAG = "MainActivity";
	/**
	 * Preference key for the last carousel workout type. storeLastWorkoutSelection writes it on
	 * every selection change, and setupSelector reads it on the next launch to restore that
	 * choice.
	 */
	public static final String LAST_WORKOUT_SELECTION = "lastWorkoutSelection";
	public static final int ACTIVITY_TYPE_PICKER_REQUEST_CODE = 254;
	/**
	 * Preference key that, once true, stops checkAndUpdateFacebookEmail from trying again. It is
	 * set on first install, when there is no Facebook token or an email is already present, and
	 * after a handled server reply.
	 */
	private static final String CHECK_AND_UPDATE_FACEBOOK_KEY = "4.19_check_and_update_facebook_email";
	/**
	 * Server error codes, compared as strings against error.code in the email-update reply; either
	 * one also marks the email check done, so it is not retried.
	 */
	private static final String kErrorCodeEmailDoesNotExist = "1126";
	private static final String kErrorCodeFacebookAuthTokenInvalid = "1115";
	/**
	 * The intro tooltips run until this flag is true in the preferences file named by the package
	 * name plus APP_PREFS_NAME; showPlayIntroScreen sets it when the last tooltip closes.
	 */
	private static final String SHOW_INTRO_PREFS = "show_intro_prefs";
	private static final String APP_PREFS_NAME = "_app_prefs";
	private ActivitySelector activitySelector;
	/**
	 * Static, so the fifteen-minute throttle in checkAndSyncGoogleFit holds across every
	 * MainActivity instance in the same process, not just this one; null means no sync has started
	 * yet.
	 */
	private static Date lastStepsSyncDate = null;
	/**
	 * Account singleton fetched in onCreate; it supplies the install version on first use and the
	 * timestamp call in setUpAnalytics.
	 */
	public ElvalioAccount account;
	private static final float APP_BAR_LAYOUT_HEIGHT_PERCENT_OF_SCREEN = 0.80f;
	private static final float TOOL_BAR_BACKGROUND_COLOR_ALPHA_PERCENT = 0.3f;
	
	/**
	 * Help page opened by the Learn more button of both UCH popups.
	 */
	private static final String BeColoradoUCHFaq = "https://my.vendor.example/program/faq";

	private static final int MENU_LAUNCH_DELAY = 250;
	private ImageView ivActivitySelectorQuickStart;
	/**
	 * Kept so that checkBackgroundLocationPermission can dismiss it once background location is
	 * granted, and so a second call reuses it instead of stacking another copy while it is
	 * visible.
	 */
	private PermissionSettingsDialog permissionSettingsDialog;
	/**
	 * Both point at the ResultsFragment created when the results tab was last selected. They stay
	 * null until then, and onCompleted and resultsViewInvalidated forward to them.
	 */
	private ResultsBestView.OnCompletedListener mResultViewOnCompletedListener;
	private ResultsView.ResultsViewDelegate mResultsViewDelegate;
	/**
	 * Registered in setUpActivityResultLauncher during onCreate. The picker launcher feeds a
	 * chosen type back into the carousel; the Google Fit one is handed to GoogleFitClient.connect
	 * when fitness permissions are missing.
	 */
	private ActivityResultLauncher<Intent> workoutTypeDefPickerResultLauncher;
	private ActivityResultLauncher<Intent> googleFitClientRequestResultLauncher;
	private BottomNavigationView bottomNavigationView;
	/**
	 * Request codes passed to requestPermissions and matched in onRequestPermissionsResult to
	 * decide how each result is handled.
	 */
	public static final int PERMISSION_REQUEST_FINE_LOCATION = 1;
	public static final int BACKGROUND_PERMISSION_REQUEST_LOCATION = 2;
	/**
	 * Opens the upgrades screen from selectorTrialView; a RESULT_OK return brings the carousel out
	 * of its background state.
	 */
	private ActivityResultLauncher<Intent> someActivityResultLauncher;
	public ActivitySelector getActivitySelector() {
		return activitySelector;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied after super.onCreate but before setContentView, so the inflated
		// layout picks up the current no-action-bar theme.
		super.onCreate(savedInstanceState);
		setTheme(FDTheme.getCurrentNoActionbarTheme());
		setContentView(R.layout.main_activity);

		account = ElvalioAccount.getInstance(this);

		long startTime = System.currentTimeMillis();

		long stopTime = System.currentTimeMillis();

		DebugLog.i("ResultsActivity", "finish resultsView.createViews: " + (stopTime - startTime));

		// The up arrow is kept hidden; onConfigurationChanged hides it again after each
		// configuration change.
		findViewById(R.id.activity_selector_up_arrow_image).setVisibility(View.INVISIBLE);
		DensityTool.adjustToDensity(this, 0.5f);
		DensityTool.adjustToDensity(this, 1.0f);

		ivActivitySelectorQuickStart = findViewById(R.id.iv_activity_selector_quick_start);
		// The delegate is attached before setupSelector, so the selection it restores is reported
		// back to this activity through the delegate callbacks.
		activitySelector = findViewById(R.id.main_activity_carousel);
		activitySelector.setDelegate(this);
		setupSelector();
		// The listener reads bottomNavigationView, which is assigned a few lines below; this works
		// because clicks can only arrive after onCreate returns. Selecting the carousel tab while
		// it is already selected makes the bar report a reselection, and the listener in
		// setUpBottomNavigationView turns that into a quick start.
		ivActivitySelectorQuickStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bottomNavigationView.setSelectedItemId(R.id.nav_hidden_option);
			}
		});
		bottomNavigationView = findViewById(R.id.bottom_navigation_main);
		setUpBottomNavigationView();
		// Starts on the carousel tab. The selection listener hides the fragment frame, brings the
		// carousel to the front and checks location permission.
		bottomNavigationView.setSelectedItemId(R.id.nav_hidden_option);
		// Launch gate, checked in order: first use goes to registration, and a missing agreement
		// timestamp goes to the new EULA screen. Both of those finish and return, so nothing below
		// runs. The migration branch only shows dialogs and then falls through to the rest of
		// onCreate.
		if (isThisFirstUse()) {
			DebugLog.i(TAG, "First use of app, setting install version to current: " + ElvalioAppBuild.getAppVersion(this));
			account.setInstallVersion(ElvalioAppBuild.getAppVersion(this));
			// Setting the key here marks the Facebook email check as done for new installs, so
			// checkAndUpdateFacebookEmail does nothing for them.
			PrefUtil.putBoolean(this, CHECK_AND_UPDATE_FACEBOOK_KEY, true);
			ElvalioAppBuild.launchRegistration(this);
			finish();
			return;
		} else if (shouldShowNewEulaAgreement()) {
			startActivity(new Intent(this, NewEulaAgreementActivity.class));
			finish();
			return;
		} else if (shouldShowLegacyMigrationDialog()) {
			// A recorded sync error goes straight to the completion dialog with the extra error
			// text. Otherwise the user is first asked whether to uninstall the old build, and
			// either answer ends in the completion dialog without the error text.
			if (ElvalioAccount.getInstance(this).has3_4MigrationSyncErrorFlag()) {
				showFinalMigrationDialog(true);
			} else {
				AppAnalyticsManager.getInstance()
						.trackPageView("/migration/v4uninstallv3");
				AlertUtil.showWithCancel(this, "",
						String.format(getString(R.string.would_you_like_uninstall_now),
								AppBuild.getAppName()),
						getString(R.string.yes), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
							                    int which) {
								dialog.dismiss();
								AppAnalyticsManager.getInstance()
										.trackEvent("Migration",
												"Button Tap",
												"Uninstall v3 yes", 0);
								AppBuild.uninstallLegacyBuild(
										MainActivity.this);
								showFinalMigrationDialog(false);
							}
						}, "No", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
							                    int which) {
								dialog.dismiss();
								AppAnalyticsManager.getInstance()
										.trackEvent("Migration",
												"Button Tap",
												"Uninstall v3 no", 0);
								showFinalMigrationDialog(false);
							}
						});
			}
		}

		// Reached on normal launches and after the migration dialogs. Profile tracking, the
		// membership and email checks, and analytics all start here; the early-return branches
		// above skip every one of them.
		Profile profile = Profile.getInstance(getApplicationContext());
		profile.beginTrackingProfileDataChanges();
		checkUCHMembershipAndNotify();
		checkAndUpdateFacebookEmail();
		setUpAnalytics();

		// With Bluetooth auto-off enabled, Bluetooth is turned on or requested here and switched
		// off again in onDestroy.
		if (Profile.getInstance(this).isBluetoothAutoOffEnabled()) {
			checkBluetooth();
		}

		// An active workout in WorkoutManager means one is still running, so its screen is
		// reopened on top. Otherwise the workout service is stopped and, if a backup was left
		// behind, RestoreWorkoutTask rebuilds the workout from it off the main thread.
		if (WorkoutManager.getInstance(getApplicationContext()).getActiveWorkout() != null) {
			Intent activeWorkoutIntent = new Intent(this, WorkoutActivity.class);
			startActivity(activeWorkoutIntent);
		} else {
			stopService(new Intent(this, WorkoutService.class));
			if (ActiveWorkoutBackup.doesBackupExist(getApplicationContext())) {
				new RestoreWorkoutTask().execute();
			}
		}

		// Launch extras go to DeepLinkRouter unless the review flag is true; an intent without
		// extras skips routing entirely.
		if (getIntent().getExtras() != null) {
			if (!getIntent().getBooleanExtra(MAIN_ACTIVITY_REQUEST_REVIEW_PARAM, false)) {
				DeepLinkRouter.handleLaunchIntent(this, getIntent().getExtras());
			}
		}

		MembershipAccess.checkFreeTrialExpiration(this);
		// Until the intro flag is stored, the mask is shown and the tooltip chain starts.
		// showPlayIntroScreen hides the mask and stores the flag when the chain ends.
		if (!getSharedPreferences(getPackageName() + APP_PREFS_NAME, Context.MODE_PRIVATE).getBoolean(SHOW_INTRO_PREFS, false)) {
			findViewById(R.id.ll_mask).setVisibility(View.VISIBLE);
			showLeftIntroScreen();
		}
		// Result launchers have to be registered before the activity reaches the started state,
		// which is why this happens inside onCreate.
		setUpActivityResultLauncher();
		// Depending on the device config, the summary notification is either scheduled or its
		// existing alarm is cancelled, so the setting is reapplied on every launch.
		if(DeviceConfig.getInstance().isLocalNotification()) {
			LocalNotificationManager.getInstance().scheduleLocalNotificationForSummary();
		} else {
			LocalNotificationManager.getInstance().cancelExistingLocalNotificationAlarm();
		}
		// Registered during onCreate, before the activity starts. selectorTrialView launches it,
		// and a RESULT_OK return lifts the carousel out of its background state.
		someActivityResultLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				result -> {
					// Handle the result here
					if (result.getResultCode() == Activity.RESULT_OK) {
						Intent data = result.getData();
						activitySelector.setAsBackground(false);
					}
				});
	}

	/**
	 * Requests the live tracking count on every resume. The call runs asynchronously through
	 * Retrofit, and on success the session count is pushed to the carousel. Failures and
	 * unsuccessful responses are only logged, and the carousel keeps whatever count it had.
	 */
	private void getLiveTrackingUser() {
		LiveTrackingCount.LiveTrackingCountRequest
				req = new LiveTrackingCount.LiveTrackingCountRequest();
			Call<WeblockerResponse<LiveTrackingCount>>
					call = Weblocker.api().getLiveCountForAll(req);
			call.enqueue(new Callback<WeblockerResponse<LiveTrackingCount>>() {
				@Override
				public void onResponse(Call<WeblockerResponse<LiveTrackingCount>> call,
				                       Response<WeblockerResponse<LiveTrackingCount>> response) {
					if (response.isSuccessful()) {
						LiveTrackingCount liveTrackingCount =
								response.body().extract();
						if(activitySelector != null) {
							activitySelector.setLiveTrackingSessions(liveTrackingCount.sessions);
						}
					} else {
						DebugLog.e(TAG,"LiveTrackingCount: failed: " + response.errorBody());
					}
				}

				@Override
				public void onFailure(Call<WeblockerResponse<LiveTrackingCount>> call, Throwable t) {
					DebugLog.e(TAG, "LiveTrackingCount: onFailure: " + call);
				}
			});

	}

	/**
	 * Runs when the carousel tab is shown, on resume and on configuration change. The
	 * location-disabled view is hidden every time. On API 29 and above, when fine and background
	 * location are both granted, any visible permission settings dialog is dismissed because its
	 * request is already met.
	 */
	private void checkBackgroundLocationPermission() {
		activitySelector.getLocationDisabledView().setVisibility(View.GONE);
		if (Build.VERSION.SDK_INT >= 29 && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			if (checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				if ((permissionSettingsDialog != null) && (permissionSettingsDialog.isVisible())) {
					permissionSettingsDialog.dismiss();
				}
			}
		}
	}

	private void setUpBottomNavigationView() {
		// A reselect of the carousel tab, which includes a tap on the quick-start image while that
		// tab is already selected, starts a workout with onQuickStart(true). Reselecting any other
		// tab does nothing.
		bottomNavigationView.setOnItemReselectedListener(new NavigationBarView.OnItemReselectedListener() {
			@Override
			public void onNavigationItemReselected(@NonNull MenuItem item) {
				// onQuickStart
				if (item.getItemId() == R.id.nav_hidden_option) {
					activitySelector.onQuickStart(true);
				}
			}
		});

		// Each case tints the quick-start image: green on the carousel tab, gray elsewhere. The
		// other tabs replace the frame's content with a new fragment, show the frame and dim the
		// carousel. Returning true keeps the tapped item shown as selected.
		bottomNavigationView.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
			@Override
			public boolean onNavigationItemSelected(@NonNull MenuItem item) {
				int id = item.getItemId();
				switch (id) {
					case R.id.nav_hidden_option:
						ImageViewCompat.setImageTintList(ivActivitySelectorQuickStart,
								ColorStateList.valueOf(ContextCompat.getColor(MainActivity.this, R.color.elvalio_green)));
						findViewById(R.id.frame_main_content).setVisibility(View.GONE);
						activitySelector.setAsBackground(false);
						checkBackgroundLocationPermission();
						return true;
					// The new fragment also becomes the target of resultsViewInvalidated and
					// onCompleted, replacing any earlier results fragment.
					case R.id.nav_results:
						ImageViewCompat.setImageTintList(ivActivitySelectorQuickStart,
								ColorStateList.valueOf(ContextCompat.getColor(MainActivity.this, R.color.elvalio_gray)));
						ResultsFragment fragment = new ResultsFragment();
						mResultViewOnCompletedListener = fragment;
						mResultsViewDelegate = fragment;
						getSupportFragmentManager().beginTransaction().replace(R.id.frame_main_content, fragment).commit(); //setting to called fragment
						findViewById(R.id.frame_main_content).setVisibility(View.VISIBLE);
						activitySelector.setAsBackground(true);
						return true;
					case R.id.nav_health:
						ImageViewCompat.setImageTintList(ivActivitySelectorQuickStart,
								ColorStateList.valueOf(ContextCompat.getColor(MainActivity.this, R.color.elvalio_gray)));
						Fragment healthFragment = new HealthVitalsFragment();
						getSupportFragmentManager().beginTransaction().replace(R.id.frame_main_content, healthFragment).commit(); //setting to called fragment
						findViewById(R.id.frame_main_content).setVisibility(View.VISIBLE);
						activitySelector.setAsBackground(true);
						return true;
					case R.id.nav_goals:
						Fragment goalFragment;
						ImageViewCompat.setImageTintList(ivActivitySelectorQuickStart,
								ColorStateList.valueOf(ContextCompat.getColor(MainActivity.this, R.color.elvalio_gray)));
						goalFragment = new MyGoalsFragment();
						Bundle myGoalsBundle = new Bundle();
						myGoalsBundle.putBoolean("from_main_screen", true);
						goalFragment.setArguments(myGoalsBundle);

						getSupportFragmentManager().beginTransaction().replace(R.id.frame_main_content, goalFragment).commit(); //setting to called fragment
						findViewById(R.id.frame_main_content).setVisibility(View.VISIBLE);
						activitySelector.setAsBackground(true);

						return true;
					case R.id.nav_more:
						ImageViewCompat.setImageTintList(ivActivitySelectorQuickStart,
								ColorStateList.valueOf(ContextCompat.getColor(MainActivity.this, R.color.elvalio_gray)));
						MenuFragment menuFragment = new MenuFragment();
						getSupportFragmentManager().beginTransaction().replace(R.id.frame_main_content, menuFragment).commit(); //setting to called fragment
						findViewById(R.id.frame_main_content).setVisibility(View.VISIBLE);
						activitySelector.setAsBackground(true);
						return true;
				}
				// Ids not listed above still report the item as selected.
				return true;
			}
		});
	}

	/**
	 * The image turns green only when the selection's workout type is not -1 and the carousel tab
	 * is in front. bottomNavigationView is still null if this runs before onCreate assigns it, and
	 * a null bar counts as the carousel tab.
	 */
	private void activateDeActivatePlayIcon(ActivitySelector.ActivitySelectorItem selector) {
		if(selector.getWorkoutType() != -1 &&
		    (bottomNavigationView == null || bottomNavigationView.getSelectedItemId() == R.id.nav_hidden_option)) {
			ImageViewCompat.setImageTintList(ivActivitySelectorQuickStart,
					ColorStateList.valueOf(ContextCompat.getColor(MainActivity.this, R.color.elvalio_green)));
		} else {
			ImageViewCompat.setImageTintList(ivActivitySelectorQuickStart,
					ColorStateList.valueOf(ContextCompat.getColor(MainActivity.this, R.color.elvalio_gray)));
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Each start runs WorkoutHistory.getInstance on a background thread through
		// LoadWorkoutHistoryTask, which logs how long the call took.
		new LoadWorkoutHistoryTask().execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The current selection is stored again and its title and icon redrawn. On the carousel
		// tab the carousel is refreshed and location is rechecked; on other tabs only the
		// quick-start image is grayed.
		updateToolbarActivityTitle(activitySelector.getSelection());
		if(bottomNavigationView.getSelectedItemId() != R.id.nav_hidden_option ) {
			ImageViewCompat.setImageTintList(ivActivitySelectorQuickStart,
					ColorStateList.valueOf(ContextCompat.getColor(MainActivity.this, R.color.elvalio_gray)));
		} else {
			activitySelector.refresh();
			checkBackgroundLocationPermission();
		}
		SharedPreferences prefs =
				ElvalioApplication.get().getSharedPreferences("digifit_share_partners_file", Context.MODE_PRIVATE);
		String activityMonitor = Profile.getInstance().getActivityMonitor();
		// The sensors widget is hidden only when Google Fit is not linked, no activity monitor is
		// set and simulation mode is off; any one of the three being true shows it.
		if (!GoogleFitClient.getInstance().isGoogleFitPartnerLinked() && activityMonitor.isEmpty()
			&& !DeviceConfig.getInstance(this).isSimulationMode()) {
			activitySelector.showSensorsWidget(false);
		} else {
			activitySelector.showSensorsWidget(true);
		}
		// Every resume runs the Google Fit sync check, a fresh steps query and a new live tracking
		// count request.
		checkAndSyncGoogleFit();
		updateStepsCount();
		getLiveTrackingUser();
	}

	@Override
	public void onPause() {
		super.onPause();
		DebugLog.i(TAG, "onPause()");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Ends the screen tracking that setUpAnalytics started. With auto-off enabled, Bluetooth
		// is switched off when this activity is destroyed.
		AppAnalyticsManager.getInstance(getApplication()).finishTrackingActivity(getClass().getSimpleName());

		if (Profile.getInstance(this).isBluetoothAutoOffEnabled()) {
			disableBluetooth();
		}
	}

	/**
	 * Reads the first five bar items, so the menu needs at least five. Only the first item is
	 * changed: on the build that isBeColoradoBuild reports it becomes Goals with the goal icon,
	 * and otherwise Friends with the partners icon.
	 */
	private void updateMenuUpgrades() {
		MenuItem frItem = bottomNavigationView.getMenu().getItem(0);
		MenuItem upItem = bottomNavigationView.getMenu().getItem(1);
		MenuItem favItem = bottomNavigationView.getMenu().getItem(2);
		MenuItem trackItem = bottomNavigationView.getMenu().getItem(3);
		MenuItem drawItem = bottomNavigationView.getMenu().getItem(4);
		if (AppBuild.isBeColoradoBuild()) {
			frItem.setTitle(getString(R.string.goals));
			frItem.setVisible(true);
			frItem.setEnabled(true);
			frItem.setIcon(ContextCompat.getDrawable(MainActivity.this, R.drawable.goal_icon_colored));
		} else {
			frItem.setTitle(getString(R.string.friends));
			frItem.setVisible(true);
			frItem.setEnabled(true);
			frItem.setIcon(ContextCompat.getDrawable(MainActivity.this, R.drawable.settings_partners));
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// After a configuration change the carousel gets the new orientation and location is
		// rechecked. The carousel is dimmed again when another tab is in front, and the up arrow
		// is hidden again as in onCreate.
		activitySelector.setOrientation(newConfig.orientation);
		checkBackgroundLocationPermission();
		if (bottomNavigationView.getSelectedItemId() != R.id.nav_hidden_option) {
			activitySelector.setAsBackground(true);
		}
		findViewById(R.id.activity_selector_up_arrow_image).setVisibility(View.INVISIBLE);
	}

	/**
	 * If Google Fit is linked but the last signed-in account lacks the fitness permissions, the
	 * client reconnects through its launcher and this call skips the sync. Otherwise a sync runs
	 * at most once per fifteen minutes. The elapsed interval is divided by 60: a result of 600
	 * gives 10, which is below 15, so the sync is skipped, while 960 gives 16 and the sync
	 * proceeds.
	 */
	private void checkAndSyncGoogleFit() {
		GoogleFitClient googleFitClient = GoogleFitClient.getInstance();
		if (googleFitClient.isGoogleFitPartnerLinked()) {
			if (!GoogleSignIn.hasPermissions(
					GoogleSignIn.getLastSignedInAccount(this),
					GoogleFitClient.getFitnessOptions())) {
				googleFitClient.disconnect();
				googleFitClient.connect(googleFitClientRequestResultLauncher);
				return;
			}
		}
		if (lastStepsSyncDate != null) {
			int minutesSinceLastUpdate =
					DateUtil.timeIntervalSinceDate(new Date(), lastStepsSyncDate) / 60;
			int syncIntervalInMinutes = 15;
			if (minutesSinceLastUpdate < syncIntervalInMinutes) {
				DebugLog.i(TAG,
						"skipping daily activity sync, minimum time interval has not passed");
				return;
			}
		}
		// The timestamp is set before the sync, whether or not the health client is set up, so the
		// next fifteen minutes are skipped either way.
		lastStepsSyncDate = new Date();
		if (ElvalioHealthClient.isSetup()) {
			ElvalioHealthClient.fullSync();
		}
	}

	/**
	 * Gets Bluetooth ready. On API 31 and above, missing scan or connect permission is requested
	 * first through requestMultiplePermissions, and that launcher's callback then asks to turn the
	 * adapter on. On other levels, a disabled adapter is asked to turn on through
	 * requestBluetooth. A device without an adapter only gets a toast.
	 */
	private void checkBluetooth() {
		final BluetoothManager bluetoothManager =
				(BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
		if (bluetoothAdapter == null) {
			Toast.makeText(this, R.string.bluetooth_is_not_available, Toast.LENGTH_LONG).show();
			return;
		}

		// Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled,
		// fire an intent to display a dialog asking the user to grant permission to enable it.
		if (!bluetoothAdapter.isEnabled()) {
			// Bluetooth scan/connect permissions must be granted by the user on API Level 31+ (Android 12)
			if (Build.VERSION.SDK_INT >= 31 && (ActivityCompat.checkSelfPermission(
					this, Manifest.permission.BLUETOOTH_SCAN)
					!= PackageManager.PERMISSION_GRANTED
					|| ActivityCompat.checkSelfPermission(this,
					Manifest.permission.BLUETOOTH_CONNECT)
					!= PackageManager.PERMISSION_GRANTED)) {
				requestMultiplePermissions.launch(
						new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT});
			} else {
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				requestBluetooth.launch(enableBtIntent);
			}
		} else{
			// Even with the adapter already on, API 31 and above still needs scan and connect
			// granted before the app can use Bluetooth, so they are requested here as well.
			if (Build.VERSION.SDK_INT >= 31 && (ActivityCompat.checkSelfPermission(
					this, Manifest.permission.BLUETOOTH_SCAN)
					!= PackageManager.PERMISSION_GRANTED
					|| ActivityCompat.checkSelfPermission(this,
					Manifest.permission.BLUETOOTH_CONNECT)
					!= PackageManager.PERMISSION_GRANTED)) {
				requestMultiplePermissions.launch(
						new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT});
			}
		}
	}

	/**
	 * Turns the adapter off only when one exists and it is currently on.
	 */
	private void disableBluetooth() {
		final BluetoothManager bluetoothManager =
				(BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
		if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
			DebugLog.i(TAG, "Disabling Bluetooth");
			bluetoothAdapter.disable();
		}
	}

	/**
	 * In simulation mode a fixed count is shown. Otherwise the count is first cleared with null.
	 * When Google Fit is linked, the total is queried on a new thread, because the query returns
	 * its result directly, and the result is posted to the UI thread. Without Google Fit the
	 * cleared value stays.
	 */
	private void updateStepsCount() {
		if (DeviceConfig.getInstance(this).isSimulationMode()) {
			activitySelector.updateStepsCount(11342);
			return;
		}
		activitySelector.updateStepsCount(null);
		final GoogleFitClient googleFitClient = GoogleFitClient.getInstance();
		if (!googleFitClient.isGoogleFitPartnerLinked()) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				DebugLog.i(TAG, "google fit connected!");
				final int stepsTotal = googleFitClient.queryCurrentStepsTotal();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Simulation mode is checked again on the UI thread, so if it was switched
						// on while the query ran, the fixed count is still shown.
						if (DeviceConfig.getInstance(MainActivity.this).isSimulationMode()) {
							activitySelector.updateStepsCount(11342);
						} else {
							activitySelector.updateStepsCount(stepsTotal);
						}
						DebugLog.i(TAG, "steps query finished");
					}
				});
			}
		}).start();
		DebugLog.i(TAG, "updateStepsCount()");
	}

	/**
	 * Restores the carousel to the last stored workout type. When no definition exists for that
	 * type, a default is picked by build: 1 for the ICardio build and as the final fallback, 128
	 * for the IRunner build and the build isBeColoradoBuild reports, and 2 for the IBiker build.
	 */
	void setupSelector() {
		int lastSelectionWorkoutTypeInt =
				PrefUtil.getInt(getApplicationContext(), LAST_WORKOUT_SELECTION);
		WorkoutTypeDef workoutTypeDef =
				WorkoutTypeDefManager.getWorkoutTypeDefinition(lastSelectionWorkoutTypeInt);
		if (workoutTypeDef == null) {
			DebugLog.e(TAG,
					"last selection type was: " + lastSelectionWorkoutTypeInt + " workout type definition not available");
			if (AppBuild.isICardioBuild()) {
				workoutTypeDef = WorkoutTypeDefManager.getWorkoutTypeDefinition(1);
			} else if (AppBuild.isIRunnerBuild()) {
				workoutTypeDef = WorkoutTypeDefManager.getWorkoutTypeDefinition(128);
			} else if (AppBuild.isIBikerBuild()) {
				workoutTypeDef = WorkoutTypeDefManager.getWorkoutTypeDefinition(2);
			} else if(AppBuild.isBeColoradoBuild()){
				workoutTypeDef = WorkoutTypeDefManager.getWorkoutTypeDefinition(128);
			}
			else {
				workoutTypeDef = WorkoutTypeDefManager.getWorkoutTypeDefinition(1);
			}

		}

		// A launch flagged fromYoutubeLibraryView first opens RoutesAndRoutinesActivity for the
		// restored type, with the video flags and a photo path such as Carousel/<photo name>. The
		// carousel selection below is still made afterwards.
		boolean fromYoutubeLibraryView =
				getIntent().getBooleanExtra("fromYoutubeLibraryView", false);

		if (fromYoutubeLibraryView) {
			String backgroundImagePath =
					String.format("Carousel/%s", workoutTypeDef.getCarouselPhotoName());
			Intent intent = new Intent(this, RoutesAndRoutinesActivity.class);
			intent.putExtra("ViewType", workoutTypeDef.getWorkoutType());
			intent.putExtra("youTubeVideo", true);
			intent.putExtra("fromYoutubeLibraryView", fromYoutubeLibraryView);
			intent.putExtra("background_image_path", backgroundImagePath);
			startActivity(intent);
		}
		activitySelector.setSelectionByWorkoutType(workoutTypeDef.getWorkoutType());
	}

	/**
	 * Forwards to the ResultsFragment set when the results tab was selected; the delegate stays
	 * null until that tab has been opened once.
	 */
	@Override
	public void resultsViewInvalidated() {
		Log.e("resultsViewInvalidated", "IN");
		mResultsViewDelegate.resultsViewInvalidated();
	}

	/**
	 * The home button is consumed without any action; every other item goes to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * A missing license_agreement string marks first use. On first use the method also stores the
	 * current date string as the agreement timestamp and sets the upgrades status flag to true, so
	 * shouldShowNewEulaAgreement finds the timestamp set afterwards.
	 */
	boolean isThisFirstUse() {
		String licenseAgreement =
				PrefUtil.getString(getApplicationContext(), "license_agreement");
		boolean firstUseFlag = licenseAgreement == null;
		if (firstUseFlag) {
			PrefUtil.putString(getApplicationContext(),
					"should_show_new_user_agreement",
					new Date(System.currentTimeMillis()).toString());
			PrefUtil.putBoolean(getApplicationContext(),
					"upgrades_status_version_2.5", true);
		}
		return firstUseFlag;
	}

	/**
	 * True when no agreement timestamp is stored. Because isThisFirstUse is checked first and
	 * stores one, onCreate reaches this only when license_agreement is already set.
	 */
	private boolean shouldShowNewEulaAgreement() {
		String shouldShowEulaDate = PrefUtil.getString(getApplicationContext(),
				"should_show_new_user_agreement");
		return shouldShowEulaDate == null;
	}

	/**
	 * One-shot: a stored YES is overwritten with No before returning true, so the migration
	 * dialogs appear on one launch only. Any other value, including no value, returns false.
	 */
	private boolean shouldShowLegacyMigrationDialog() {
		String migrationToV4Key = "legacy_3_migration_to_4";
		String migrationToV4Status =
				PrefUtil.getString(getApplicationContext(), migrationToV4Key);
		if (migrationToV4Status != null && migrationToV4Status.equals("YES")) {
			PrefUtil.putString(getApplicationContext(), migrationToV4Key, "No");
			return true;
		}
		return false;
	}

	/**
	 * Completion alert titled with the app name; the sync-error variant appends a second message
	 * about workouts that did not sync.
	 */
	private void showFinalMigrationDialog(boolean hasMigrationError) {

		AppAnalyticsManager.getInstance()
				.trackPageView("/migration/v4migration-complete");
		String migrationComplete = String.format(getString(
						R.string.update_successful_customized_settings_may_need_to_be_reset_etc),
				AppBuild.getAppName());
		if (hasMigrationError) {
			migrationComplete += String.format(getString(
							R.string.some_workouts_from_the_previous_version_did_not_sync_etc),
					AppBuild.getAppName());
		}
		AlertUtil.show(this, String.format(getString(R.string.thank_you_for_updating_to_v4),
						AppBuild.getAppName()),
				migrationComplete,
				null);
	}

	/**
	 * Runs until the done flag is stored. The email comes from the profile, or from the account
	 * when the profile's email is null. A Facebook token with an empty email sends the token so
	 * the server can fill the email in. With no token, or with an email already present, the check
	 * is marked done at once.
	 */
	private void checkAndUpdateFacebookEmail() {
		boolean shouldCheckForUpdatedEmail = !PrefUtil.getBoolean(this,
				CHECK_AND_UPDATE_FACEBOOK_KEY);
		if (shouldCheckForUpdatedEmail) {
			AccessToken accessToken = AccessToken.getCurrentAccessToken();
			String email = Profile.getInstance().getEmailAddress();
			if (email == null) {
				email = ElvalioAccount.getInstance(this).getEmail();
			}
			if (accessToken != null && StringUtil.isStringEmpty(email)) {
				// Make the request.
				DebugLog.i(TAG, "sending updated email request with access token");
				socialUpdateEmailWithTokenAPICall(accessToken.getToken());
			} else {
				PrefUtil.putBoolean(this, CHECK_AND_UPDATE_FACEBOOK_KEY, true);
			}
		}
	}

	/**
	 * Starts screen tracking, which onDestroy finishes, and records the account id as custom
	 * variable 1 and as the Firebase user id. It also logs an App_Launched page view with the app
	 * name and version and sets the member_level property.
	 */
	private void setUpAnalytics() {

		AppAnalyticsManager.getInstance(getApplication()).startTrackingActivity(this.getClass().getSimpleName());

		AppAnalyticsManager.getInstance().trackCustomVar(1, "accountId", ElvalioAccount.getInstance(this).getAccountId(), 1);

		account.getUniqueTimestamp();

		String appVersionStr = ElvalioAppBuild.getAppNameVersion(getApplicationContext());
		String trackPageStr = "/App_Launched_" + appVersionStr;
		AppAnalyticsManager.getInstance(getApplication()).trackPageView(trackPageStr);

		FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
		firebaseAnalytics.setUserId(ElvalioAccount.getInstance(this).getAccountId());

		String membershipLevel = MembershipAccess.getCurrentUserMembershipLevel(this);

		firebaseAnalytics.setUserProperty("member_level", membershipLevel);

		// Non-free levels also log a session event named after the level: spaces become
		// underscores and letters become lowercase, so Gold Tier becomes gold_tier_session. A null
		// level passes this check, and the slug is then formatted as null.
		if(!"Free".equals(membershipLevel)) {
			String membershipSlug = (membershipLevel == null) ? null : membershipLevel.replace(" ", "_").toLowerCase();
			Bundle bundle = new Bundle();
			bundle.putString("member_level", membershipLevel);
			firebaseAnalytics.logEvent(String.format("%s_session", membershipSlug),
					bundle);
		}
	}

	/**
	 * Every carousel change is stored and redrawn through updateToolbarActivityTitle.
	 */
	@Override
	public void selectorDidChange(ActivitySelector.ActivitySelectorItem selection) {
		DebugLog.i(TAG, "selectorDidChange: " + selection.getTitle());
		updateToolbarActivityTitle(selection);
	}

	/**
	 * Stores the selection, sets its title and loads its icon from the ActivityIcons asset folder.
	 * Types 4, -2 and -3 share one icon, with a white or black file depending on the theme. All
	 * other types use the definition's icon name, for example ActivityIcons/<icon name>.png. A
	 * failure to open or decode the asset is logged and leaves the icon unchanged, and the
	 * quick-start tint is updated either way.
	 */
	private void updateToolbarActivityTitle(ActivitySelector.ActivitySelectorItem selection) {
		storeLastWorkoutSelection(selection);
		activitySelector.updateActivityTypeTitle(selection.getTitle());
		try {
			String iconFileName;
			if ((selection.getWorkoutType() == 4) || (selection.getWorkoutType() == -2) ||
					(selection.getWorkoutType() == -3)){
				iconFileName = String.format("ActivityIcons/%s.png", FDTheme.isDarkTheme() ? "DFITSpinWhiteIcon" : "DFITSpinBlackIcon");
			} else {
				iconFileName = String.format("ActivityIcons/%s.png",
						selection.getWorkoutTypeDef().getIconName());
			}
			InputStream ims = getAssets().open(iconFileName);
			Bitmap bitmap = BitmapFactory.decodeStream(ims);
			ims.close();
			activitySelector.updateActivityIcon(bitmap);
		} catch (Exception e) {
			DebugLog.e(TAG, "Exception: " + e);
		}
		activateDeActivatePlayIcon(selection);
	}

	/**
	 * For the fine location code on API 23 and above: if fine is granted, the quick start resumes
	 * with onQuickStart(false) unless the level is Q or higher and background is missing, which
	 * shows the limited-functionality dialog. If fine is denied, the dialog is shown. Below API 23
	 * the quick start resumes directly. For the background code, a grant resumes the quick start
	 * and a denial on Q and above shows the dialog.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions,
	                                       int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == PERMISSION_REQUEST_FINE_LOCATION) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				int setting = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
				if (setting == PackageManager.PERMISSION_GRANTED) {
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
							checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED){
						showFunctionalityLimitedWOBackgroundPermissionDialog();
					} else {
						activitySelector.onQuickStart(false);
					}
				} else {
					showFunctionalityLimitedWOBackgroundPermissionDialog();
				}
			} else {
				activitySelector.onQuickStart(false);
			}
		} else if (requestCode == BACKGROUND_PERMISSION_REQUEST_LOCATION) {
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
					== PackageManager.PERMISSION_GRANTED) {
				activitySelector.onQuickStart(false);
			} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				showFunctionalityLimitedWOBackgroundPermissionDialog();
			}
		}
	}

	/**
	 * Dims the carousel and shows the permission settings dialog unless one is already visible, in
	 * which case the listener is added to that one. The dismiss listener brings the carousel back
	 * to the front when the dialog closes.
	 */
	private void showFunctionalityLimitedWOBackgroundPermissionDialog() {
		activitySelector.setAsBackground(true);
		if ((permissionSettingsDialog == null) || !permissionSettingsDialog.isVisible()) {
			permissionSettingsDialog = PermissionSettingsDialog.display(getSupportFragmentManager());
		}
		permissionSettingsDialog.addOnDismissListener(new PermissionSettingsDialog.DismissListener() {
			@Override
			public void onDismissListener() {
				activitySelector.setAsBackground(false);
			}
		});
	}

	/**
	 * Stores the choice, marks its type as a favorite, saves the definitions and clears any
	 * selected routine, so the quick start runs without one. When location permission is missing
	 * in the GPS case, the start stops here and resumes from onRequestPermissionsResult after the
	 * user answers.
	 */
	@Override
	public void selectorDidSelectQuickStart(ActivitySelector.ActivitySelectorItem selection, boolean destinationSelectedOnGps) {
		DebugLog.i(TAG, "selectorDidSelectQuickStart: " + selection.getTitle());
		storeLastWorkoutSelection(selection);
		ActivityConfig activityConfig = selection.getWorkoutTypeDef();
		activityConfig.setFavoriteActivity(true);
		WorkoutTypeDefManager.save();
		RoutineDefinitions.getInstance().setSelectedRoutine(null);

		WorkoutTypeDef workoutTypeDef = WorkoutTypeDefManager.getWorkoutTypeDefinition(activityConfig.getId());

		// If the user has opted to use GPS and the GPS sensor is enabled and the current activity is not indoors only...
		if (destinationSelectedOnGps && SensorList.getInstance(this).isGPSSensorEnabled() && !workoutTypeDef.isWorkoutTypeDefinitionIndoorsOnly()) {
			// If android version is 6 (API 23) or higher, make sure the app has permission to use fine location.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// Need to ask for permission
				if ((checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
						!= PackageManager.PERMISSION_GRANTED) ||
						(checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
								!= PackageManager.PERMISSION_GRANTED)) {
					// Should now request the fine location permission
					if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
						// Up to Q, fine and background location can go in one request. Q asks for
						// both; earlier levels have no background permission, so they ask for fine
						// only.
						if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
							requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}, PERMISSION_REQUEST_FINE_LOCATION);
						} else {
							requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
									PERMISSION_REQUEST_FINE_LOCATION);
						}
					} else {
						// Above Q, fine location is requested first. When only background is
						// missing, the settings dialog is shown instead of a request, because on
						// these levels background location has to be granted from the settings
						// screen.
						if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
								!= PackageManager.PERMISSION_GRANTED) {
							requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
									PERMISSION_REQUEST_FINE_LOCATION);
						} else if(checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
								!= PackageManager.PERMISSION_GRANTED){
							showFunctionalityLimitedWOBackgroundPermissionDialog();
						}
					}
					// Returning so doesn't continue with attempt to start workout
					return;
				}
			}
		}

		// Types -2 and -3 are started as type 4, and both the analytics page name and the workout
		// setup use the mapped definition.
		if ((workoutTypeDef.getWorkoutType() == -2) ||
				(workoutTypeDef.getWorkoutType() == -3)) {
			workoutTypeDef = WorkoutTypeDefManager.getWorkoutTypeDefinition(4);
		}
		AppAnalyticsManager.getInstance().trackPageView(String.format("/%s_Quickstart", workoutTypeDef.getAnalyticsPageName()));
		// The workout is set up before WorkoutActivity opens. NEW_TASK together with CLEAR_TOP
		// clears any activities above an existing WorkoutActivity instead of stacking another
		// instance.
		WorkoutManager.getInstance(this).setupWorkout(workoutTypeDef, true, null);
		Intent activeWorkkoutIntent = new Intent(this, WorkoutActivity.class);
		activeWorkkoutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activeWorkkoutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(activeWorkkoutIntent);
	}

	/**
	 * Opens the workout preferences sheet through the fragment manager's factory, with the
	 * selected type passed as ViewType. Types -2 and -3 are mapped to 4, the same as in quick
	 * start.
	 */
	@Override
	public void selectorDidSelectGearSettings(final ActivitySelector.ActivitySelectorItem selection) {
		Bundle args = new Bundle();
		int workoutType = selection.getWorkoutType();
		if (workoutType == -2 ||
			workoutType == -3) {
			workoutType = 4;
		}
		args.putInt("ViewType", workoutType);
		DialogFragment dialogFragment = (DialogFragment) getSupportFragmentManager()
				.getFragmentFactory()
				.instantiate(
						MainActivity.this.getClassLoader(),
						WorkoutPrefsBottomSheetFragment.class.getName());
		dialogFragment.setArguments(args);
		dialogFragment.show(getSupportFragmentManager(),
				WorkoutPrefsBottomSheetFragment.class.getName());
	}

	/**
	 * Builds the live tracking URL by concatenation: the base path, a question mark, device_id
	 * only for registered accounts, then the embed parameters string. The result opens in
	 * WebViewActivity.
	 */
	@Override
	public void selectorViewLiveTracking() {
		String httpURL = DeviceConfig.getInstance().getURLStringWithPath("livetracking") + "?";
		if (ElvalioAccount.getInstance(this).hasRegistered()) {
			httpURL += "device_id=" + ElvalioAccount.getInstance(this).getDeviceId();
		}
		httpURL += DeviceConfig.getInstance().getEmbedParamsAsString();
		WebViewActivity.launch(this, getString(R.string.live_tracking), httpURL);
	}

	/**
	 * Chooses the detail view type by priority: 4 for a routine with a YouTube video, 2 when both
	 * ghost fields are set, and 1 otherwise. The detail screen gets the routine key along with the
	 * carousel type.
	 */
	@Override
	public void selectorViewFavouriteRoutine(Routine routine, int selectedType) {
		int selectedViewType = 0;
		if (routine.isHasVideo() && routine.getRoutineDef().video.videoType.equalsIgnoreCase(
				"youtube")) {
			selectedViewType = 4;
		} else if (routine.getGhost() != null && routine.getGhost_workout() != null) {
			selectedViewType = 2;
		} else {
			selectedViewType = 1;
		}
		Intent intent = new Intent(this, RoutesAndRoutinesDetailActivity.class);
		intent.putExtra("viewType", selectedViewType);
		intent.putExtra("workoutTypeInt", selectedType);
		intent.putExtra("routineKey", routine.getKey());
		startActivity(intent);

	}

	@Override
	public void selectorTrialView() {
		Intent myMembershipActivity = new Intent(this, MyUpgradesActivity.class);
		someActivityResultLauncher.launch(myMembershipActivity);
	}

	@Override
	public void selectorViewLocationInfoSupport() {
		String title = getString(R.string.how_to_enable_location);
		String httpURLStr = DeviceConfig.getInstance(this).getURLStringWithPath("fitness-sensors/location-and-gps");
		httpURLStr += "?" + DeviceConfig.getInstance(this).getEmbedParamsAsString();
		DebugLog.e(TAG, "fitness-sensors/location-and-gps URL:", httpURLStr);

		WebViewActivity.launch(this, title, httpURLStr);
	}

	@Override
	public void selectorViewLocationSettings() {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Uri uri = Uri.fromParts("package", getPackageName(), null);
		intent.setData(uri);
		startActivity(intent);
	}

	/**
	 * Premium members toggle live tracking in the app config and get the new state back, so two
	 * calls starting from off return true and then false. Other users see an upgrade alert styled
	 * for the current theme and get false, and the setting is not touched.
	 */
	@Override
	public boolean selectorEnableLiveTracking() {
		if (MembershipAccess.isPremiumMember(getApplicationContext())) {
			AppConfig appConfig = Config.appConfig();
			appConfig.setLiveTrackingEnabled(!appConfig.liveTrackingEnabled());
			return appConfig.liveTrackingEnabled();
		} else {
			int styleResID  = FDTheme.isDarkTheme() ? R.style.Notes_Editor_Dialog_Dark : R.style.Notes_Editor_Dialog;
			UpgradeInfoAlert alert = UpgradeInfoAlert.newInstance(this, styleResID);
			alert.setFeatureInfoLink("https://support.vendor.example/tips-and-how-tos/livetracking");
			alert.setFeatureIcon(R.drawable.live_tracking_icon);
			alert.setFeatureName(this.getString(R.string.live_tracking));
			alert.show();
		}
		return false;
	}

	/**
	 * The picker's result is handled by the callback registered in setUpActivityResultLauncher.
	 */
	@Override
	public void selectorDidSelectAddOption() {
		DebugLog.i(TAG, "selectorDidSelectAddOption");
		final Intent intent = new Intent(this, WorkoutTypeDefPickerActivity.class);
		workoutTypeDefPickerResultLauncher.launch(intent);
	}

	/**
	 * Registered in a field initializer, so it exists before onCreate; registration has to happen
	 * before the activity starts. A denial shows an alert whose Allow button reruns
	 * checkBluetooth, which asks again. A grant moves on to turning the adapter on through
	 * requestBluetooth if it is off.
	 */
	private final ActivityResultLauncher<String[]> requestMultiplePermissions = registerForActivityResult(
			new ActivityResultContracts.RequestMultiplePermissions(),
			new ActivityResultCallback<Map<String, Boolean>>() {
				@Override
				public void onActivityResult(Map<String, Boolean> result) {
					// Only the first permission in the result is handled
					Iterator<String> iterator = result.keySet().iterator();
					if (iterator.hasNext()) {
						String key = iterator.next();
						DebugLog.e(TAG, "Bluetooth Permission key: " + key + " Value: " + result.get(key));
						if (!result.get(key)) {
							AlertUtil.showWithCancel(MainActivity.this, getString(R.string.bluetooth_not_enabled),
									getString(R.string.bluetooth_permission_required_message),
									getString(R.string.allow), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											checkBluetooth();
										}
									},
									getString(R.string.cancel), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
						} else {
							DebugLog.i(TAG, "bluetooth " + key + " permission authorized");
							final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
							BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
							// Ensures Bluetooth is enabled on the device.  If bluetooth is not currently enabled,
							// fire an intent to display a dialog asking the user to grant permission to enable it.
							if (!bluetoothAdapter.isEnabled()) {
								Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
								requestBluetooth.launch(enableBtIntent);
							}
						}
					}
				}
			});
	/**
	 * Receives the result of the system request to turn Bluetooth on. Any result other than
	 * RESULT_OK, with the adapter still off, shows an alert whose Allow button reruns
	 * checkBluetooth, so the prompt can repeat until the user cancels or turns Bluetooth on.
	 */
	private ActivityResultLauncher<Intent> requestBluetooth = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
			new ActivityResultCallback<ActivityResult> () {
				@Override
				public void onActivityResult(ActivityResult result) {
					if (result.getResultCode() == Activity.RESULT_OK) {
						DebugLog.e(TAG, "Bluetooth Connect Permission is granted by the user and bluetooth is enabled!");
					} else {
						final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
						BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
						if (!bluetoothAdapter.isEnabled()) {
							AlertUtil.showWithCancel(MainActivity.this , getString(R.string.bluetooth_not_enabled), getString(R.string.bluetooth_enable_required_message),
									getString(R.string.allow), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											checkBluetooth();
										}
									},
									getString(R.string.cancel), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
						}
					}
				}
	});
	/**
	 * Both launchers have to be registered before the activity starts, so this is called from
	 * onCreate.
	 */
	private void setUpActivityResultLauncher() {
		workoutTypeDefPickerResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
				new ActivityResultCallback<ActivityResult>() {
					@Override
					public void onActivityResult(ActivityResult result) {
						// The picker returns workoutType and workoutMode, each -1 when absent.
						// When Config gives an id other than -1 for the type, that type is marked
						// as a favorite and the carousel is reset and moved to it; otherwise the
						// carousel is left as it was.
						if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
							Intent resultIntent = result.getData();
							DebugLog.i(TAG, "WorkoutTypeDefActivity: Result returned");
							int selectedWorkoutType = resultIntent.getIntExtra("workoutType",
									-1);
							int selectedWorkoutMode = resultIntent.getIntExtra("workoutMode",
									-1);
							ActivityConfig activityConfig =
									Config.activityConfig(selectedWorkoutType);
							if (activityConfig.getId() != -1) {
								activityConfig.setFavoriteActivity(true);
								activitySelector.reset();
								activitySelector.setSelectionByWorkoutType(activityConfig.getId());
							}
						} else {
							DebugLog.i(TAG, "WorkoutTypeDefActivity: Result canceled");
						}
					}
				});
		// Passed to GoogleFitClient.connect by checkAndSyncGoogleFit. Its callback does nothing,
		// and because that path sets no sync time, the check simply runs again on the next resume.
		googleFitClientRequestResultLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				new ActivityResultCallback<ActivityResult>() {
					@Override
					public void onActivityResult(ActivityResult result) {
					}
				});

	}

	/**
	 * Steps widget tap: with Google Fit linked or in simulation mode, it opens DailyActivity with
	 * the selection's carousel photo. With an activity monitor set, it opens the daily activity
	 * web page, built the same way as the live tracking URL. Otherwise it opens the health
	 * partners screen.
	 */
	@Override
	public void selectorDidTapStepsWidget(ActivitySelector.ActivitySelectorItem selection) {
		String activityMonitor = Profile.getInstance().getActivityMonitor();
		if ((GoogleFitClient.getInstance().isGoogleFitPartnerLinked() || DeviceConfig.getInstance().isSimulationMode())) {
			String backgroundImagePath = String.format("Carousel/%s",
					selection.getWorkoutTypeDef().getCarouselPhotoName());
			Intent intent = new Intent(this, DailyActivity.class);
			intent.putExtra("background_image_path", backgroundImagePath);
			startActivity(intent);
		} else if(!activityMonitor.isEmpty()) {
			String httpURL = DeviceConfig.getInstance().getURLStringWithPath("dailyactivity") + "?";
			if (ElvalioAccount.getInstance(this).hasRegistered()) {
				httpURL += "device_id=" + ElvalioAccount.getInstance(this).getDeviceId();
			}
			httpURL += DeviceConfig.getInstance().getEmbedParamsAsString();
			WebViewActivity.launch(this, getString(R.string.daily_activity), httpURL);
		}
		else {
			startActivity(new Intent(this, HealthPartnersActivity.class));
		}
	}

	/**
	 * Overwrites the stored last selection; it is called on every selection change, on resume
	 * through the title update, and on quick start.
	 */
	private void storeLastWorkoutSelection(ActivitySelector.ActivitySelectorItem selection) {
		int selectionWorkoutTypeInt = selection.getWorkoutType();
        DebugLog.i(TAG, "Last selection workout type stored as: " + selectionWorkoutTypeInt);
        PrefUtil.putInt(this, LAST_WORKOUT_SELECTION, selectionWorkoutTypeInt);
	}

	/**
	 * Forwarded to the current results fragment, and ignored if the results tab has not been
	 * opened yet.
	 */
	@Override
	public void onCompleted() {
		if (mResultViewOnCompletedListener != null) {
			mResultViewOnCompletedListener.onCompleted();
		}
	}

	// Uploads the Facebook token so the server can update the account email
	private void socialUpdateEmailWithTokenAPICall(String accessToken) {
		// The reply is parsed into a JSONObject. Success, or an error with either known code,
		// stores the done flag. Any other error code, an unsuccessful response, a null or
		// unparseable body, or a network failure leaves the flag unset, so the check runs again on
		// the next onCreate.
		SocialUpdateEmailWithTokenRequest request =
				new SocialUpdateEmailWithTokenRequest(accessToken);
		Call<WeblockerResponse<JsonObject>> call =
				Weblocker.api().socialUpdateEmail(request);
		call.enqueue(
				new Callback<WeblockerResponse<JsonObject>>() {

					@Override
					public void onResponse(
							Call<WeblockerResponse<JsonObject>> call,
							Response<WeblockerResponse<JsonObject>> response) {

						if (response.isSuccessful()) {
							DebugLog.d(TAG, "socialUpdateEmailWithTokenAPICall onSuccess: " + response);

							if (response.body() != null && response.body().extract() != null) {
								JSONObject responseObject = JSONUtils.getJSONObjectFromString(
										response.body().extract().toString());
								if (responseObject == null) {
									return;
								}
								if (responseObject.has("error")) {
									JSONObject errorObject = JSONUtils.getJSONObject(responseObject,
											"error");
									String errorCodeString = JSONUtils.getString(errorObject, "code");
									// Email doesn't exist or Facebook token invalid
									if (errorCodeString != null && errorCodeString.equals(kErrorCodeEmailDoesNotExist)) {
										PrefUtil.putBoolean(ElvalioApplication.get(), CHECK_AND_UPDATE_FACEBOOK_KEY, true);
									} else if (errorCodeString != null && errorCodeString.equals(kErrorCodeFacebookAuthTokenInvalid)) {
										PrefUtil.putBoolean(ElvalioApplication.get(), CHECK_AND_UPDATE_FACEBOOK_KEY, true);
									}
								} else {
									// success - set values
									PrefUtil.putBoolean(ElvalioApplication.get(), CHECK_AND_UPDATE_FACEBOOK_KEY, true);
								}
							}
						} else {
							DebugLog.e(TAG, "socialUpdateEmailWithTokenAPICall response: null ");
						}
					}

					@Override
					public void onFailure(
							Call<WeblockerResponse<JsonObject>> call, Throwable t) {
						DebugLog.e(TAG, "socialUpdateEmailWithTokenAPICall onFailure: " + call);
					}
				});

	}

	// UCH Membership

	private void checkUCHMembershipAndNotify() {
        // Applies only to registered devices on the build that isBeColoradoBuild reports. The
        // first time it asks the server; after that it reuses the stored isUCHMember answer and
        // shows the popups only for members.
        if (!ElvalioAccount.getInstance(this).hasRegistered()) {
            // Don't continue unless the device is registered.
            return;
        }
        if (AppBuild.isBeColoradoBuild()) {
            boolean hasCheckedUCHMembership = PrefUtil.getBoolean(this, "hasCheckedUCHMembership");
            boolean isUCHMember = PrefUtil.getBoolean(this, "isUCHMember");
            if (!hasCheckedUCHMembership) {
                getUCHMembershipAPICall();
            } else if (isUCHMember) {
                onUserIsUCHMember();
            }
        }
    }

	/**
	 * Asks the server about UCH membership for this device id. A reply containing an error counts
	 * as not a member; otherwise the boolean under response is used. The answer and the checked
	 * flag are stored together, so an unsuccessful response, a null body or a network failure
	 * leaves the flag unset and the request is repeated on the next launch.
	 */
	private void getUCHMembershipAPICall(){
		GetUCHMembershipRequest getUCHMembershipRequest =
				new GetUCHMembershipRequest(ElvalioAccount.getInstance(this).getDeviceId());
		Call<WeblockerResponse<JsonObject>> call =
				Weblocker.api().getUCHMembership(getUCHMembershipRequest);
		call.enqueue( new Callback<WeblockerResponse<JsonObject>>() {
			@Override
			public void onResponse(Call<WeblockerResponse<JsonObject>> call,
			                       Response<WeblockerResponse<JsonObject>> response) {

				if (response.isSuccessful()) {
					DebugLog.d(TAG, "getUCHMembershipAPICall onSuccess: " + response);

					if (response.body() != null && response.body().extract() != null) {
						JSONObject successResponse = JSONUtils.getJSONObjectFromString(
								response.body().extract().toString());
						// If there was an error with the call, isUCHMember is false.
						boolean isUCHMember = false;
						if (successResponse != null && successResponse.has("error")) {
							JSONObject errorObject = JSONUtils.getJSONObject(successResponse, "error");
							String errorMessage =
									String.format("error checking uch membership: %s", JSONUtils.getString(errorObject, "message"));
							DebugLog.e(TAG, errorMessage);
							// UCH Membership is FALSE
							isUCHMember = false;
						} else {
							isUCHMember = JSONUtils.getBoolean(successResponse, "response");
						}

						PrefUtil.putBoolean(getApplicationContext(), "isUCHMember", isUCHMember);
						PrefUtil.putBoolean(getApplicationContext(), "hasCheckedUCHMembership", true);
						if (isUCHMember) {
							onUserIsUCHMember();
						}
						DebugLog.i(TAG, String.format("is a uch member: %b", isUCHMember));
					}
				} else {
					DebugLog.e(TAG, "getUCHMembershipAPICall failed: " + response);
				}
			}

			@Override
			public void onFailure(Call<WeblockerResponse<JsonObject>> call, Throwable t) {
				DebugLog.e(TAG, "getUCHMembershipAPICall onFailure: " + call);
			}
		});
	}

	/**
	 * Tries each popup that has not been acknowledged. Popup 1 requires the current time to be
	 * after its start and not after the stop time, and popup 2 requires it to be after that same
	 * stop time, so at most one of them appears on any call.
	 */
	private void onUserIsUCHMember() {
		boolean hasSeenPopup1 = PrefUtil.getBoolean(this, "hasSeenUCHPopup1");
		boolean hasSeenPopup2 = PrefUtil.getBoolean(this, "hasSeenUCHPopup2");
		if (!hasSeenPopup1) {
			showUCHPopup1();
		}
		if(!hasSeenPopup2) {
			showUCHPopup2();
		}
	}

	private void showUCHPopup1() {
		DebugLog.i(TAG, "showUCHPopup1");
		Date currentTime = new Date();
		// set start time
		Calendar startCal = Calendar.getInstance();
		startCal.set(Calendar.MONTH, 6); // zero-based
		startCal.set(Calendar.DAY_OF_MONTH, 1);
		startCal.set(Calendar.YEAR, 2018);
		startCal.set(Calendar.HOUR_OF_DAY, 0);
		startCal.set(Calendar.MINUTE, 0);
		startCal.set(Calendar.SECOND, 0);
		Date startAccessTime = startCal.getTime();

		// set finish time
		Calendar stopCal = Calendar.getInstance();
		stopCal.set(Calendar.MONTH, 6); // zero-based
		stopCal.set(Calendar.DAY_OF_MONTH, 5);
		stopCal.set(Calendar.YEAR, 2018);
		stopCal.set(Calendar.HOUR_OF_DAY, 23);
		stopCal.set(Calendar.MINUTE, 59);
		stopCal.set(Calendar.SECOND, 59);
		Date stopAccessTime = stopCal.getTime();

		DebugLog.i(TAG, String.format("checking if date %s is after date %s", currentTime, startAccessTime));
		boolean afterStart = currentTime.after(startAccessTime);
		DebugLog.i(TAG, String.format("checking if date %s is after date %s", currentTime, stopAccessTime));
		boolean afterStop = currentTime.after(stopAccessTime);
		if (afterStart && !afterStop) {
			String message = "As of July 1, Northwind Clinic no longer participates in the Move. program. All former participants have until July 5 to load their final workouts for June.";
			AlertUtil.showWithCancel(this,
					"Important",
					message, "I understand", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							PrefUtil.putBoolean(getApplicationContext(), "hasSeenUCHPopup1", true);
						}
					},"Learn more", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(BeColoradoUCHFaq));
							startActivity(intent);
							showUCHPopup1();
						}
					});
		}
	}

	private void showUCHPopup2() {
		DebugLog.i(TAG, "showUCHPopup2");
		Date currentTime = new Date();
		// set finish time
		Calendar stopCal = Calendar.getInstance();
		stopCal.set(Calendar.MONTH, 6); // zero-based
		stopCal.set(Calendar.DAY_OF_MONTH, 5);
		stopCal.set(Calendar.YEAR, 2018);
		stopCal.set(Calendar.HOUR_OF_DAY, 23);
		stopCal.set(Calendar.MINUTE, 59);
		stopCal.set(Calendar.SECOND, 59);
		Date stopAccessTime = stopCal.getTime();

		DebugLog.i(TAG, String.format("checking if date %s is after date %s", currentTime, stopAccessTime));
		boolean afterStop = currentTime.after(stopAccessTime);
		if (afterStop) {
			String message = "Northwind Clinic no longer participates in the Move. program. All participants had until July 5, 2018 to load their final workouts for June.";
			AlertUtil.showWithCancel(this,
					"Important",
					message, "I understand", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							PrefUtil.putBoolean(getApplicationContext(), "hasSeenUCHPopup2", true);
						}
					},"Learn more", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(BeColoradoUCHFaq));
							startActivity(intent);
							showUCHPopup2();
						}
					});
		}
	}

	/**
	 * Shows a progress dialog, rebuilds the active workout from its CSV backup on a background
	 * thread, and dismisses the dialog when done. onCreate starts it only when no workout is
	 * active and a backup exists.
	 */
	class RestoreWorkoutTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			AlertUtil.showProgress(MainActivity.this, getString(R.string.restoring_workout),
					getString(R.string.it_seems_we_had_a_problem));
		}

		@Override
		protected Void doInBackground(Void... params) {
			ActiveWorkoutBackup.restoreWorkoutFromCSVBackup(getApplicationContext());
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			AlertUtil.dismissProgress();
		}
	}

	/**
	 * Created on every onStart. It runs the WorkoutHistory.getInstance call on a background thread
	 * and logs how many milliseconds it took.
	 */
	class LoadWorkoutHistoryTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			long startTime = System.currentTimeMillis();
			WorkoutHistory.getInstance(getApplicationContext());
			long stopTime = System.currentTimeMillis();
			DebugLog.i(TAG, "WorkoutHistory loadtime (ms): " + (stopTime - startTime));
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

		}
	}

	/**
	 * First tooltip of the intro chain; each dismiss listener opens the next one. The order is
	 * carousel swipe, workout options gear, live tracking, then the steps widget unless
	 * isISpinBuild is true, then the More tab and finally the play button. Each tooltip inflates
	 * intro_view and anchors its bubble to a selector or bottom-bar view.
	 */
	public void showLeftIntroScreen() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layoutView = inflater.inflate(R.layout.intro_view, null, false);
		final TextView introText = layoutView.findViewById(R.id.tv_into_msg_bubble);
		introText.setBackgroundResource(R.drawable.arrow_5);

		SimpleTooltip tooltip = new SimpleTooltip.Builder(this)
				.anchorView(activitySelector.viewActivitySelect)
				.text(getString(R.string.activity_swipe_intro_message))
				.gravity(Gravity.TOP)
				.highlightShape(1)
				.animated(true)
				.showArrow(false)
				.contentView(layoutView, R.id.tv_into_msg_bubble)
				.transparentOverlay(false)
				.onDismissListener(new SimpleTooltip.OnDismissListener() {
					@Override
					public void onDismiss(SimpleTooltip tooltip) {
						showWorkOutIntroIntroScreen();
					}
				})
				.build();
		tooltip.show();
	}

	void showWorkOutIntroIntroScreen() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layoutView = inflater.inflate(R.layout.intro_view, null, false);
		final TextView introText = layoutView.findViewById(R.id.tv_into_msg_bubble);
		introText.setBackgroundResource(R.drawable.arrow_5);

		SimpleTooltip tooltip = new SimpleTooltip.Builder(this)
				.anchorView(activitySelector.gearSettings)
				.text(getString(R.string.workout_option_intro_message))
				.gravity(Gravity.TOP)
				.animated(true)
				.showArrow(false)
				.contentView(layoutView, R.id.tv_into_msg_bubble)
				.transparentOverlay(false)
				.onDismissListener(new SimpleTooltip.OnDismissListener() {
					@Override
					public void onDismiss(SimpleTooltip tooltip) {
						showLiveTrackingIntroScreen();
					}
				})
				.build();
		tooltip.show();
	}

	void showLiveTrackingIntroScreen() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layoutView = inflater.inflate(R.layout.intro_view, null, false);
		final TextView introText = layoutView.findViewById(R.id.tv_into_msg_bubble);
		introText.setBackgroundResource(R.drawable.arrow_2);

		SimpleTooltip tooltip = new SimpleTooltip.Builder(this)
				.anchorView(activitySelector.ivLiveTracking)
				.text(getString(R.string.live_tracking))
				.gravity(Gravity.END | Gravity.BOTTOM)
				.animated(true)
				.showArrow(false)
				.contentView(layoutView, R.id.tv_into_msg_bubble)
				.transparentOverlay(false)
				.onDismissListener(new SimpleTooltip.OnDismissListener() {
					@Override
					public void onDismiss(SimpleTooltip tooltip) {
						// When isISpinBuild is true, the steps tooltip is skipped and the chain
						// goes straight to the More tab tooltip.
						if(AppBuild.isISpinBuild()) {
							showMenuIntroScreen();
						} else {
							showGoogleStepIntroScreen();
						}
					}
				})
				.build();
		tooltip.show();
	}

	void showGoogleStepIntroScreen() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layoutView = inflater.inflate(R.layout.intro_view, null, false);
		final TextView introText = layoutView.findViewById(R.id.tv_into_msg_bubble);
		introText.setBackgroundResource(R.drawable.arrow_2);

		SimpleTooltip tooltip = new SimpleTooltip.Builder(this)
				.anchorView(activitySelector.ivStepsCount)
				.text(getString(R.string.google_step_intro_message))
				.gravity(Gravity.END | Gravity.BOTTOM)
				.animated(true)
				.showArrow(false)
				.contentView(layoutView, R.id.tv_into_msg_bubble)
				.transparentOverlay(false)
				.onDismissListener(new SimpleTooltip.OnDismissListener() {
					@Override
					public void onDismiss(SimpleTooltip tooltip) {
						showMenuIntroScreen();
					}
				})
				.build();
		tooltip.show();
	}

	void showMenuIntroScreen() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layoutView = inflater.inflate(R.layout.intro_view, null, false);
		final TextView introText = layoutView.findViewById(R.id.tv_into_msg_bubble);
		introText.setBackgroundResource(R.drawable.arrow_4);

		SimpleTooltip tooltip = new SimpleTooltip.Builder(this)
				.anchorView(findViewById(R.id.nav_more))
				.text(getString(R.string.more_option_intro_message))
				.gravity(Gravity.START | Gravity.TOP)
				.margin(R.dimen.activity_horizontal_margin)
				.animated(true)
				.showArrow(false)
				.contentView(layoutView, R.id.tv_into_msg_bubble)
				.transparentOverlay(false)
				.onDismissListener(new SimpleTooltip.OnDismissListener() {
					@Override
					public void onDismiss(SimpleTooltip tooltip) {

						showPlayIntroScreen();

					}
				})
				.build();
		tooltip.show();
	}

	void showPlayIntroScreen() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layoutView = inflater.inflate(R.layout.intro_view, null, false);
		final TextView introText = layoutView.findViewById(R.id.tv_into_msg_bubble);
		introText.setBackgroundResource(R.drawable.arrow_5);

		SimpleTooltip tooltip = new SimpleTooltip.Builder(this)
				.anchorView(findViewById(R.id.iv_activity_selector_quick_start))
				.text(getString(R.string.play_icon_intro_message))
				.gravity(Gravity.TOP)
				.animated(true)
				.margin(R.dimen.activity_horizontal_margin)
				.showArrow(false)
				.contentView(layoutView, R.id.tv_into_msg_bubble)
				.transparentOverlay(false)
				.onDismissListener(new SimpleTooltip.OnDismissListener() {
					@Override
					public void onDismiss(SimpleTooltip tooltip) {
						// Closing the last tooltip stores the intro flag that onCreate reads, so
						// the chain does not start again, and removes the mask shown with it.
						SharedPreferences Pref = getSharedPreferences(getPackageName() + APP_PREFS_NAME, MODE_PRIVATE);
						SharedPreferences.Editor editor = Pref.edit();
						editor.putBoolean(SHOW_INTRO_PREFS, true);
						editor.apply();
						findViewById(R.id.ll_mask).setVisibility(View.GONE);
					}
				})
				.build();
		tooltip.show();
	}

}
