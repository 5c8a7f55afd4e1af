/*
 * Runs the screen of a live workout, from sensor and permission checks through countdown,
 * recording, pause, recovery and the final save. onCreate takes the shared ActiveWorkout from
 * WorkoutManager. If that workout is already active, the views are rebuilt and the listener is
 * re-attached. Otherwise the start chain runs: validateSensors, then
 * checkLocationServicesAndStartActivity, then startActivity, then either the sensor acquisition
 * dialog or the countdown, and finally startWorkout, which starts WorkoutService and recording.
 * While recording, ActiveWorkout callbacks drive the workout view, the recovery fragment, live
 * tracking and the alerts. endActivity stops everything, then saves the workout and opens its
 * summary, or first asks whether a workout of 60 seconds or less should be kept.
 */
package com.elvalio.app.activity.workout.active;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.activity.WebViewActivity;
import com.elvalio.app.activity.sensors.MySensorsActivity;
import com.elvalio.app.activity.settings.GettingStartedInfoHelpActivity;
import com.elvalio.app.activity.upgrades.MyUpgradesActivity;
import com.elvalio.app.activity.workout.NewAchievementMetActivity;
import com.elvalio.app.activity.workout.summary.WorkoutViewer;
import com.elvalio.app.api.Weblocker;
import com.elvalio.app.api.WeblockerResponse;
import com.elvalio.app.app.ActivityConfig;
import com.elvalio.app.app.AppConfig;
import com.elvalio.app.app.Config;
import com.elvalio.app.app.FDTheme;
import com.elvalio.app.app.ElvalioAppAnalytics;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.app.fragment.workout.live.WorkoutLiveRecoveryView;
import com.elvalio.app.konfetti.KonfettiView;
import com.elvalio.app.konfetti.models.Shape;
import com.elvalio.app.konfetti.models.Size;
import com.elvalio.app.model.activitybests.ActivityBestsList;
import com.elvalio.app.model.livetracking.LiveActivityFactory;
import com.elvalio.app.model.livetracking.LiveActivityTracker;
import com.elvalio.app.service.WorkoutService;
import com.elvalio.app.util.LockOrientation;
import com.elvalio.app.view.SensorAcquisitionDialog;
import com.elvalio.app.view.WorkoutView;
import com.elvalio.app.voice.VoiceFeedback;
import com.elvalio.app.widgets.AndyAnimation;
import com.elvalio.app.widgets.ThemedSnackbar;
import com.elvalio.app.widgets.WorkoutAlert;
import com.elvalio.app.widgets.WorkoutAutoPauseView;
import com.elvalio.app.widgets.WorkoutControls;
import com.elvalio.app.widgets.WorkoutCountdownAlert;
import com.elvalio.app.widgets.WorkoutPauseView;
import com.elvalio.app.widgets.WorkoutZoneTransitionPopupView;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.commerce.MembershipAccess;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.json.JsonStreamer;
import com.elvalio.kit.json.JsonStreamerListener;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.profile.WorkoutProfile;
import com.elvalio.kit.routines.RoutineDef;
import com.elvalio.kit.sensors.ActiveSensor;
import com.elvalio.kit.sensors.SensorList;
import com.elvalio.kit.sensors.SensorTroubleshooter;
import com.elvalio.kit.sensors.SensorTypes;
import com.elvalio.kit.targetzones.TargetHeartZone;
import com.elvalio.kit.util.AlertUtil;
import com.elvalio.kit.util.DateUtil;
import com.elvalio.kit.util.SoundUtil;
import com.elvalio.kit.util.StringUtil;
import com.elvalio.kit.workout.ActiveWorkout;
import com.elvalio.kit.workout.ActiveWorkoutBackup;
import com.elvalio.kit.workout.WSnapshot;
import com.elvalio.kit.workout.Workout;
import com.elvalio.kit.workout.WorkoutHistory;
import com.elvalio.kit.workout.WorkoutManager;
import com.elvalio.kit.workout.WorkoutTypeDef;
import com.elvalio.kit.workout.WorkoutTypeDefManager;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;
import java.util.Stack;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * ActiveWorkout reports workout events to this class through the first interface, WorkoutControls
 * reports control events through the second, and JsonStreamer reports the end of a file save
 * through the third, which completes the save of a workout that has a temporary id.
 */
public class WorkoutActivity extends BaseActivity implements ActiveWorkout.ActiveWorkoutListener, WorkoutControls.WorkoutControlsListener, JsonStreamerListener {
    public static final int CHECK_IF_WORKOUT_LAUNCHED = 253;
    public static final int WORKOUT_LAUNCHED = 254;
    public static final int ROUTINE_WORKOUT_FAVORITE = 251;
    private static final String TAG = "WorkoutActivity";
    private static final int MY_SENSORS_REQUEST_CODE = 0;
    /**
     * Request codes here repeat values: 1 and 2 are each used twice. This causes no clash, because
     * location-settings results arrive in onActivityResult while permission results arrive in
     * onRequestPermissionsResult, and each callback switches only on its own codes.
     */
    private static final int REQUEST_ENABLE_GPS = 2;
    /**
     * This value is not sent as a request code. It is compared with the result code returned by
     * the in-workout settings screen, where a result of 1 means a new lap should start.
     */
    private static final int IN_WORKOUT_SETTINGS_REQUEST_CODE = 1;
    private static final int PERMISSION_REQUEST_FINE_LOCATION = 1;
    private static final int PERMISSION_REQUEST_BACKGROUND_LOCATION = 2;
    /**
     * This is the same instance that WorkoutManager holds, so a recreated activity picks up the
     * workout in whatever state the previous instance left it.
     */
    private ActiveWorkout activeWorkout = null;
    private ActivityConfig activityConfig;
    private AppConfig appConfig;
    private WorkoutTypeDef workoutType;
    /**
     * Set once by cancelActivity. Both startCountdownAlert and dismissCountdownAlertAndStart check
     * it, so a countdown or a delayed start that is still pending cannot begin recording after the
     * user has cancelled.
     */
    private boolean isCancelling;
    /**
     * Each posted countdown tick reads this flag first and returns when it is true. The flag is
     * toggled by the countdown's pause/resume tap and set to true by dismissCountdownAlert.
     */
    private boolean isCountDownCanceled;
    private WorkoutView workoutView;
    private WorkoutControls workoutControls;
    private WorkoutCountdownAlert countDownAlert;
    /**
     * At most one lost-connection dialog is kept. A new sensor loss dismisses the previous dialog
     * before a new one is built, and reconnection dismisses the dialog and clears this field.
     */
    private ProgressDialog lostConnectionAlert;
    private SensorAcquisitionDialog sensorAcquisitionDialog;
    /**
     * True between onResume and onPause, and set again when the in-workout settings screen returns
     * during recording. Lap split alerts are shown only while it is true.
     */
    private boolean activityForegroundShowWorkoutAlerts;
    private WorkoutAlert workoutAlert;
    private LiveActivityTracker liveActivitySession;
    private LocationRequest locationRequest;
    /**
     * Holds a copy of the profile's daylight setting, refreshed each time a pause is confirmed.
     */
    private boolean daylightModeEnabled = false;
    /**
     * After the user has once agreed that pausing an assessment invalidates it, later pauses skip
     * the warning dialog.
     */
    private boolean assessmentInvalidated;
    private WorkoutPauseView workoutPauseView;
    private WorkoutAutoPauseView workoutAutoPauseView;
    private WorkoutZoneTransitionPopupView workoutZoneTransitionPopupView;
    private RelativeLayout pauseStatusLayout;
    private ImageButton resumeButton;
    private TextView tvPauseStatus;
    private LinearLayout llMaskView;

    private WorkoutLiveRecoveryView workoutRecoveryView;

    private FusedLocationProviderClient mFusedLocationClient;

    private ActivityResultLauncher<Intent> mySensorsActivityResultLauncher;
    private ActivityResultLauncher<Intent> inWorkoutSettingsActivityResultLauncher;

    /**
     * Ensures the max-workout-time dialog is raised at most once for this activity instance, even
     * though onDataUpdate checks the elapsed time on every update.
     */
    private boolean isWorkoutMaxStopDialogShown = false;
    /**
     * Set by either button of the max-time dialog. The three-minute timer reads it to decide
     * whether it still has to end the workout.
     */
    private boolean isContinueTapped = false;
    /**
     * The countdown keeps its own main-looper handler in a field so that a resume can clear all
     * pending ticks with removeCallbacksAndMessages(null) before starting a fresh chain. Without
     * this, two tick chains could run at once.
     */
    private final Handler countDownHandler = new Handler(Looper.getMainLooper());

    /**
     * Builds the views and then chooses one of three paths. A workout that is already active is
     * restored. A workout whose recovery has completed is saved at once. Anything else goes
     * through the start checks.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView, so the inflated layout resolves its
        // attributes against the current no-action-bar theme.
        setTheme(FDTheme.getCurrentNoActionbarTheme());
        setContentView(R.layout.workout_activity);
        AppAnalyticsManager.getInstance(getApplication()).startTrackingActivity(this.getClass().getSimpleName());
        // Keeps the display on for the whole life of the screen, so live data stays visible during
        // the workout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        DeviceConfig.getInstance(this.getApplicationContext());
        liveWorkoutKonfetti = findViewById(R.id.live_workout_konfetti);
        andyAnimation = findViewById(R.id.workout_andy_animation);
        llliveWorkoutKonfetti = findViewById(R.id.ll_cheers_message);
        llMaskView = findViewById(R.id.ll_mask);
        workoutView = findViewById(R.id.workout_view);
        // workoutType is read from the active workout's type definition. It then keys the activity
        // config, the per-type WorkoutProfile lookups, the analytics page names and the extras
        // passed to the service.
        activeWorkout = WorkoutManager.getInstance(this).getActiveWorkout();
        if (activeWorkout.getWorkout() != null) {
            workoutType = activeWorkout.getWorkout().getWorkoutTypeDef();
        }
        appConfig = Config.appConfig();
        activityConfig = Config.activityConfig(workoutType.getWorkoutType());
        // liveActivityTrackerListener is a field initializer, and field initializers run before
        // onCreate, so a listener already exists when the session is created here.
        liveActivitySession = LiveActivityFactory.getActiveSession(this, liveActivityTrackerListener);
        activityForegroundShowWorkoutAlerts = true;


        // The recovery fragment is part of the layout but stays hidden until onBeginRecovery shows
        // it with its own transaction.
        workoutRecoveryView = (WorkoutLiveRecoveryView) getSupportFragmentManager().findFragmentById(R.id.workout_activity_recovery_fragment);
        getSupportFragmentManager().beginTransaction().hide(workoutRecoveryView).commit();

        // The workout view is given the workout's data and, on the next line, a listener. The
        // listener lets lap requests made from inside the view reach activeWorkout.
        workoutView.setWorkoutPresenter(activeWorkout.getWorkout());

        // Notice: In order for workoutView to communicate upstream to activity, a listener must be set as follows.
        workoutView.setListener(workoutViewListener);

        // The activity is the controls listener, and setWorkoutControlClickHandlers wires the
        // start, cancel, gear, slider and double-tap handlers that the pause and resume flows
        // depend on.
        workoutControls = findViewById(R.id.workout_activity_workout_controls);
        workoutControls.setListener(this);
        setWorkoutControlClickHandlers();


        // The pause status strip, the resume arrow and its label are looked up once. The swipe-up
        // handler is attached to the strip so that a swipe can resume the workout.
        pauseStatusLayout = findViewById(R.id.workout_controls_fitdigit_pause_status_layout);
        resumeButton = findViewById(R.id.workout_controls_resume_button);
        tvPauseStatus = findViewById(R.id.workout_controls_pause_status);
        setPauseStatusLayoutClickHandlers();

        // The dark theme gets the light arrow drawable with a white tint, and the light theme gets
        // the dark drawable with a black tint. onDataUpdate re-applies the light-theme variant on
        // each update.
        if (DeviceConfig.getInstance().isDarkTheme()) {
            resumeButton.setImageResource(R.drawable.activity_selector_up_arrow_workout_controls);
            ImageViewCompat.setImageTintList(resumeButton, ColorStateList.valueOf(ContextCompat.getColor(this, R.color.elvalio_white)));
        } else {
            resumeButton.setImageResource(R.drawable.activity_selector_up_arrow_workout_controls_dark);
            ImageViewCompat.setImageTintList(resumeButton, ColorStateList.valueOf(ContextCompat.getColor(this, R.color.elvalio_black)));
        }

        // ensure ui is up-to-date if activity restored
        if (activeWorkout.isActive()) {
            // Restore path. The listener is re-registered so that callbacks reach this new
            // instance, the paused controls are re-applied, and when recovery is running the pause
            // view is hidden before the recovery panel is shown.
            DebugLog.i(TAG, "workout already active!!!");
            this.setupWorkoutViews();
            activeWorkout.setListener(this);
            workoutControls.setActive();
            if (activeWorkout.isWorkoutPaused()) {
                setWorkoutControlsPaused();
            }
            if (activeWorkout.isInRecovery()) {
                // hide the pause view so it is not shown above the recovery panel
                if (workoutPauseView.getVisibility() == View.VISIBLE) {
                    workoutPauseView.setVisibility(View.GONE);
                }
                this.onBeginRecovery();
            }
        } else {
            // A workout that is not active but has finished recovery goes straight to endActivity
            // and is saved. Any other inactive workout starts the sensor and permission checks.
            if (activeWorkout.isRecoveryComplete()) {
                Toast.makeText(this, "Saving Workout", Toast.LENGTH_LONG).show();
                endActivity();
            } else {
                this.validateSensors();
            }
        }
        // Launchers are registered at the end of onCreate, which is still before the activity
        // starts, as AndroidX requires. They are always assigned before a dialog button from
        // validateSensors can launch one of them.
        setUpActivityResultLauncher();
    }

    /**
     * These celebration views are public fields, read by showKonfetti, showAndyAnimation and
     * showUserMessage. liveWorkoutKonfetti is also passed to startWorkoutWithListener.
     */
    public RelativeLayout llliveWorkoutKonfetti;
    public KonfettiView liveWorkoutKonfetti;
    public AndyAnimation andyAnimation;
    /**
     * Streams particles across the konfetti view. With a custom drawable, 8 slow, non-rotating
     * copies of that drawable are passed to streamFor. With the default confetti drawable, 70
     * coloured squares and circles in six colours at speed 2 to 5 are passed instead. The emitter
     * line runs from 25 px left of the view to 25 px past its width.
     */
    public void showKonfetti(int konfettiResID, String message) {

        if (liveWorkoutKonfetti != null) {
            try {
                // Any drawable other than R.drawable.confetti becomes a single DrawableShape. Only
                // the built-in confetti resource selects the multicoloured square-and-circle mode.
                if (konfettiResID != R.drawable.confetti) {
                    Shape currentShape = new Shape.DrawableShape(ContextCompat.getDrawable(this, konfettiResID), false, -180f);

                    liveWorkoutKonfetti.setRotation(-180);
                    liveWorkoutKonfetti.build()
                            .setDirection(359.0, 0.0)
                            .setSpeed(0.2f)
                            .setFadeOutEnabled(true)
                            .setTimeToLive(3000L)
                            .setRotationEnabled(false)
                            .addSizes(new Size(24, 10f))
                            .setPosition(-25f, liveWorkoutKonfetti.getWidth() + 25f, -25f, -25f)
                            .addShapes(currentShape)
                            .streamFor(8, 5000L);
                } else {
                    liveWorkoutKonfetti.setRotation(-180);
                    liveWorkoutKonfetti.build()
                            .addColors(ContextCompat.getColor(this, R.color.elvalio_blue), ContextCompat.getColor(this, R.color.elvalio_teal), ContextCompat.getColor(this, R.color.elvalio_green)
                                    , ContextCompat.getColor(this, R.color.elvalio_yellow), ContextCompat.getColor(this, R.color.elvalio_orange), ContextCompat.getColor(this, R.color.elvalio_red))
                            .setDirection(359.0, 0.0)
                            .setSpeed(2f, 5f)
                            .setFadeOutEnabled(true)
                            .setTimeToLive(3000L)
                            .addShapes(Shape.Square.INSTANCE, Shape.Circle.INSTANCE)
                            .addSizes(new Size(12, 5f))
                            .setPosition(-25f, liveWorkoutKonfetti.getWidth() + 25f, -25f, -25f)
                            .streamFor(70, 5000L);
                }

            } catch (Exception e) {
                // A failure while building the effect is printed and swallowed, so a decoration
                // problem never interrupts the running workout.
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the animation view, starts it, and hides it again 7000 ms later. The hide uses
     * postDelayed on the view itself, so it runs on the UI thread.
     */
    public void showAndyAnimation() {
        if (andyAnimation != null) {
            andyAnimation.setVisibility(View.VISIBLE);
            andyAnimation.setType("transparent");
            andyAnimation.instantiate();
            andyAnimation.start();

            andyAnimation.postDelayed(new Runnable() {
                @Override
                public void run() {
                    andyAnimation.setVisibility(View.GONE);
                }
            }, 7 * 1000);
        }
    }

    /**
     * Holds the cheer views that are currently on screen. Its size becomes the next view id, so an
     * id can repeat once earlier cheers have been removed.
     */
    Stack<View> userCheerStack = new Stack<>();

    /**
     * Each cheer is pushed onto userCheerStack, and its own view is taken off the stack and removed
     * when its slide animation ends.
     */
    public void showUserMessage(String name, String message, String imgUrl) {

        if (liveWorkoutKonfetti != null) {
            // The layout is inflated with attachToRoot false and added by hand a few lines later,
            // so it can be filled in before it joins the container.
            View layout = LayoutInflater.from(this).inflate(R.layout.user_cheers_message_view, llliveWorkoutKonfetti, false);
            layout.setVisibility(View.INVISIBLE);
            layout.setId(userCheerStack.size());
            TextView username = layout.findViewById(R.id.iv_user_cheers_name);
            TextView messageNode = layout.findViewById(R.id.iv_user_cheers_message);
            ImageView profileImage = layout.findViewById(R.id.iv_user_cheers_profile_pic);
            // Picasso loads the profile picture asynchronously, so the cheer can appear before its
            // image arrives.
            Picasso.get().load(imgUrl).into(profileImage);
            username.setText(name);
            messageNode.setText(message);
            llliveWorkoutKonfetti.addView(layout);
            userCheerStack.add(layout);
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.slide_top_to_bottom);
            layout.setVisibility(View.VISIBLE);
            layout.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Removal is posted to the container's queue, so the view leaves the hierarchy
                    // after the animation-end callback has returned rather than during it.
                    llliveWorkoutKonfetti.post(() -> runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            userCheerStack.remove(layout);
                            llliveWorkoutKonfetti.removeView(layout);
                        }
                    }));
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

    /**
     * The detector sees every touch on the pause strip. Because HandleSwipeUpGesture returns true
     * from onDown, the detector receives the whole gesture and can tell a tap from a fling.
     */
    private void setPauseStatusLayoutClickHandlers() {
        GestureDetector gestureDetectorForSwipeUp = new GestureDetector(this, new HandleSwipeUpGesture());
        pauseStatusLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetectorForSwipeUp.onTouchEvent(event);
            }
        });
    }

    @Override
    public void onResume() {
        // The voice-profile-changed flag is cleared before activeWorkout is told about the change,
        // so the new voice settings are applied once per change, typically when returning from
        // settings.
        WorkoutProfile wp = WorkoutProfile.getInstance(getApplicationContext(), workoutType.getWorkoutType());
        if (wp.isVoiceProfileChanged()) {
            wp.setVoiceProfileChanged(false);
            activeWorkout.voiceTriggerSettingsChanged();
        }

        super.onResume();

        // Lap alerts are allowed again, and the orientation lock configured for this activity type
        // is re-applied, because the screen may have been left for another activity.
        activityForegroundShowWorkoutAlerts = true;
        LockOrientation.setRequestedOrientation(activityConfig.lockOrientation(), this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Once backgrounded, new lap alerts are suppressed and any open one is dismissed, so no
        // dialog fragment is shown while the activity is not in the foreground.
        activityForegroundShowWorkoutAlerts = false;
        if (workoutAlert != null) {
            workoutAlert.dismiss();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        DebugLog.d(TAG, "onTrimMemory(): " + level);

        // Only logs the trim level. No resources are released here.
        switch (level) {
            case TRIM_MEMORY_COMPLETE:
                DebugLog.i(TAG, "SYSTEM WILL START CLEANING UP RESOURCES!");
                break;
            case TRIM_MEMORY_MODERATE:
                DebugLog.i(TAG, "WE ARE BEING CONSIDERED FOR CLEANUP!");
                break;
            case TRIM_MEMORY_BACKGROUND:
                DebugLog.i(TAG, "WE ARE UNLIKELY TO BE CLEANED UP!");
                break;
            case TRIM_MEMORY_UI_HIDDEN:
                DebugLog.i(TAG, "APP BACKGROUNDED. RELEASE ANY LOW VALUE RESOURCES TO KEEP OURSELVES ACTIVE!");
                break;
            case TRIM_MEMORY_RUNNING_CRITICAL:
                DebugLog.i(TAG, "SYSTEM MEMORY CRITICALLY LOW!");
                break;
            case TRIM_MEMORY_RUNNING_LOW:
                DebugLog.i(TAG, "SYSTEM MEMORY LOW!");
                break;
            case TRIM_MEMORY_RUNNING_MODERATE:
                DebugLog.i(TAG, "SYSTEM MEMORY MODERATELY LOW!");
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the orientation request and ends the analytics tracking begun in onCreate.
        LockOrientation.removeRequestedOrientation(this);
        AppAnalyticsManager.getInstance().finishTrackingActivity(this.getClass().getSimpleName());
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // call super
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // if workout isn't finished, show a tip, otherwise finish the activity
        if (!isWorkoutInProgress() || activeWorkout.isInRecovery()) {
            // Not in progress and not in recovery: the activity is cancelled. In recovery: back
            // does nothing. Recording or paused outside recovery: a tip explains how to end the
            // workout instead.
            if (!activeWorkout.isInRecovery()) {
                cancelActivity();
            }
        } else {
            AlertUtil.show(this, getString(R.string.back_button), getString(R.string.to_end_the_workout_touch_the_heart_icon_etc), null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        DebugLog.i(TAG, "onActivityResult: request = " + requestCode + " : resultCode = " + resultCode);
        // Only the location-settings resolution started in enableGPS is handled here. Accepting
        // re-runs checkGPSOrShowSensorErrorAlert, and declining cancels the whole workout.
        switch (requestCode) {
            case REQUEST_ENABLE_GPS:
                switch (resultCode) {
                    // The GPS sensor was marked active before the resolution dialog opened, so the
                    // re-run check no longer counts it as disconnected.
                    case RESULT_OK:

                        StringBuilder sb = new StringBuilder();
                        sb.append("User agreed to make required location settings changes.");
                        DebugLog.i(TAG, sb.toString());
                        this.checkGPSOrShowSensorErrorAlert();
                        break;
                    case RESULT_CANCELED:

                        sb = new StringBuilder();
                        sb.append("User chose not to make required location settings changes.");
                        DebugLog.i(TAG, sb.toString());
                        this.cancelActivity();
                        break;
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Handles fine-location results, including the combined fine-and-background request
            // made on Android Q, where grantResults[0] is the fine-location answer. When fine
            // location is granted on Q or later, the background permission decides: granted
            // starts, a rationale opens the limited-functionality dialog, above Q it is requested
            // on its own, and on exactly Q the activity is cancelled.
            case PERMISSION_REQUEST_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    DebugLog.d(TAG, "Fine location permission granted");
                    // From Android Q on, the workout starts once background location is granted;
                    // otherwise that permission is explained or requested. Below Q it starts directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            this.startActivity();
                        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                            showFunctionalityLimitedWOBackgroundPermissionDialog();
                        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                            // Above Q, background location has to be requested separately from
                            // fine location. That separate result comes back under
                            // PERMISSION_REQUEST_BACKGROUND_LOCATION.
                            requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, PERMISSION_REQUEST_BACKGROUND_LOCATION);
                        } else {
                            cancelActivity();
                        }
                    } else {
                        this.startActivity();
                    }
                } else {
                    // permission denied, cancel activity
                    this.cancelActivity();
                }
            }

            break;
            // Result of the separate background-location request. Granting it starts the workout,
            // and denying or dismissing it, which gives an empty result array, cancels the
            // activity.
            case PERMISSION_REQUEST_BACKGROUND_LOCATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    DebugLog.d(TAG, "Fine location permission granted");
                    this.startActivity();
                } else {
                    cancelActivity();
                }
                break;
            }
        }
    }

    private void setUpActivityResultLauncher() {
        // Returning from My Sensors with RESULT_OK re-runs the location check and the start. Any
        // other result leaves the screen as it is, with the no-sensors dialog already closed.
        mySensorsActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == RESULT_OK) {
                    WorkoutActivity.this.checkLocationServicesAndStartActivity();
                }
            }
        });

        // Settings results matter only while recording. Alerts are re-enabled and a result code of
        // 1 starts lap type 3. RESULT_CANCELED is 0, so the second comparison alone decides.
        inWorkoutSettingsActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (activeWorkout.isRecording()) {
                    activityForegroundShowWorkoutAlerts = true;
                    if (result.getResultCode() != RESULT_CANCELED && result.getResultCode() == IN_WORKOUT_SETTINGS_REQUEST_CODE) {
                        DebugLog.i(TAG, "Lap Button Result Code Received");
                        activeWorkout.startNewLapWithLapType(3, true);
                    }
                }
            }
        });
    }

    /**
     * Explains what background location adds. Yes re-runs the location check, which can request
     * the permission again. Skip cancels the workout. More info opens a help page in a web view.
     */
    private void showFunctionalityLimitedWOBackgroundPermissionDialog() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.functionality_limited);
        alertDialog.setMessage(R.string.location_permission_disabled_message);
        alertDialog.setCancelable(false);

        // On pressing Settings button
        alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                checkLocationServicesAndStartActivity();
            }
        });

        // on pressing cancel button
        alertDialog.setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                cancelActivity();
            }
        });

        alertDialog.setNeutralButton(R.string.more_info, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String howToEnableLocationString = "fitness-sensors/location-and-gps";
                // The help URL is the DeviceConfig path URL for the location help page, followed
                // by the device's embed query parameters.
                String url = DeviceConfig.getInstance(WorkoutActivity.this).getURLStringWithPath(howToEnableLocationString) + "?" + DeviceConfig.getInstance(WorkoutActivity.this).getEmbedParamsAsString();
                DebugLog.e(TAG, "fitness-sensors/location-and-gps URL:", url);
                WebViewActivity.launch(WorkoutActivity.this, getString(R.string.how_to_enable_location), url);
            }
        });

        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * Passes the new orientation to both the workout view and the recovery fragment. It re-applies
     * the completed-recovery state, because the fragment may have redrawn for the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            DebugLog.i(TAG, "configuration changed to landscape");
        } else {
            DebugLog.i(TAG, "configuration changed to portrait");
        }
        workoutView.setOrientation(newConfig.orientation);
        workoutRecoveryView.setOrientation(newConfig.orientation);
        if (activeWorkout.isRecoveryComplete()) {
            workoutRecoveryView.onRecoveryComplete();
        }
    }

    /**
     * Applies three gates in order and shows only the first that matches. No enabled sensors gives
     * a continue-or-configure dialog. A speed, cadence or foot pod sensor without an upgrade gives
     * an upgrade prompt, and so does a power sensor without premium. If none match, the flow goes
     * straight on to the location check.
     */
    void validateSensors() {
        SensorList sensors = SensorList.getInstance(this.getApplicationContext());

        if (!sensors.areAnySensorsEnabled()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle(R.string.no_sensors_configured);
            builder.setMessage(R.string.there_are_no_sensors_or_location_services_available_continue_anyway)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            checkLocationServicesAndStartActivity();
                        }
                    })
                    .setNegativeButton(R.string.my_sensors, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            Intent mySensorsIntent = new Intent(getApplicationContext(), MySensorsActivity.class);
                            mySensorsActivityResultLauncher.launch(mySensorsIntent);
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else if (MembershipAccess.isNotUpgraded(this) && (sensors.isSpeedSensorEnabled() || sensors.isCadenceSensorEnabled() || sensors.isFootPodSensorEnabled())) {
            // Upgrade opens the upgrades screen and finishes this activity. Give it a try
            // continues the normal start chain.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle(R.string.upgrade_required);
            builder.setMessage(R.string.we_offer_10_minutes_of_cadence_rate_message)
                    .setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            Intent upgradeIntent = new Intent(getApplicationContext(), MyUpgradesActivity.class);
                            startActivity(upgradeIntent);
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.give_it_a_try, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            checkLocationServicesAndStartActivity();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();


        } else if (!MembershipAccess.isPremiumMember(this) && (sensors.isPowerSensorEnabled())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle(R.string.upgrade_required);
            builder.setMessage(R.string.we_offer_10_minutes_of_cadence_rate_message)
                    .setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            Intent upgradeIntent = new Intent(getApplicationContext(), MyUpgradesActivity.class);
                            startActivity(upgradeIntent);
                            finish();
                        }
                    }).setNegativeButton(R.string.give_it_a_try, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            checkLocationServicesAndStartActivity();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            checkLocationServicesAndStartActivity();
        }
    }

    /*
     * Called if this is a new workout to start the activity
     */
    void startActivity() {
        // This no-argument method overloads Activity.startActivity(Intent), so calls that pass an
        // Intent elsewhere still reach the framework. The start result picks the next step: 0 sets
        // up the views and the sensor acquisition dialog, -1 cancels and checks the sensors, -2
        // sets up the views and goes straight to the countdown. Any other value does nothing
        // further.
        activeWorkout.initWorkoutStart();
        DebugLog.d(TAG, "startActivity(): new workout, calling startWorkoutWithListener");

        int retVal = activeWorkout.startWorkoutWithListener(this, liveWorkoutKonfetti);
        if (retVal == 0) {
            this.setupWorkoutViews();
            this.startSensorAcquisition();
        } else if (retVal == -1) {
            // The failed start is cancelled first. The sensor check can then ask for GPS settings,
            // list the failing sensors, or call startActivity again when none are disconnected.
            activeWorkout.cancelWorkout();
            this.checkGPSOrShowSensorErrorAlert();
        } else if (retVal == -2) {
            this.setupWorkoutViews();
            this.startCountdownAlert();
        }
    }

    /**
     * Builds the workout pages for the type and applies the current orientation, because the view
     * is not otherwise told the orientation on first setup.
     */
    void setupWorkoutViews() {
        workoutView.setup(workoutType, 0);
        workoutView.setOrientation(getResources().getConfiguration().orientation);
    }

    /*
     * Start button callback from workoutControls
     */
    void startWorkout() {

        // The first workout in history gets an extra analytics event, a toast and the default
        // confetti. The same checks run on every start, so only a history with no earlier workout
        // triggers them.
        if (WorkoutHistory.getInstance(getApplicationContext()).isTheFirstWorkout()) {
            Bundle params = new Bundle();
            FirebaseAnalytics.getInstance(this).logEvent("onboard_workout", params);
            Toast.makeText(this, ElvalioApplication.get().getString(R.string.nice_your_first_workout), Toast.LENGTH_LONG).show();
            showKonfetti(R.drawable.confetti, String.format("%s %s", ElvalioApplication.get().getString(R.string.nice_your_first_workout), ElvalioApplication.get().getString(R.string.nice_your_first_workout)));
        }

        // Builds the start page name from the enabled features. For example, page name Run with
        // heart and GPS sensors and live tracking gives
        // /Start_Run_SENSOR_TYPE_BPM_SENSOR_TYPE_GPS_livetracking.
        String pageName = String.format("/Start_%s", workoutType.getAnalyticsPageName());

        if (SensorList.getInstance(this.getApplicationContext()).isHeartSensorEnabled()) {
            pageName += "_SENSOR_TYPE_BPM";
        }

        if (SensorList.getInstance(this.getApplicationContext()).isGPSSensorEnabled()) {
            pageName += "_SENSOR_TYPE_GPS";
        }

        if (appConfig.liveTrackingEnabled()) {
            pageName += "_livetracking";
        }

        AppAnalyticsManager.getInstance().trackPageView(pageName);
        Bundle params = new Bundle();
        params.putString("workout_type_name", workoutType.getTitle());
        FirebaseAnalytics.getInstance(this).logEvent("workout_start",params);

        // Any countdown and the sensor dialog are closed before recording begins, so neither can
        // fire another start afterwards.
        dismissCountdownAlert();
        closeSensorDialog();

        // The foreground service is started with the workout type as ViewType before recording
        // begins.
        Intent mIntent = new Intent(this, WorkoutService.class);
        mIntent.putExtra("ViewType", workoutType.getWorkoutType());
        startService(mIntent);

        this.startRecording();
        findViewById(R.id.workout_controls_tap_start).setVisibility(View.GONE);
        workoutControls.setActive();
    }

    /*
     * Workout pause button call back
     */

    void setWorkoutControlsPaused() {
        // Switches the controls to paused. Outside iSpin builds, the pause view is looked up
        // again, its four buttons are rewired to resume, recovery, end and minimize, and it is
        // shown. In iSpin builds the view is fetched but left untouched.
        workoutControls.setPaused();
        workoutPauseView = findViewById(R.id.workout_activity_pause_view);

        if (!AppBuild.isISpinBuild()) {
            if (workoutPauseView.getVisibility() == View.VISIBLE) {
                workoutPauseView.setVisibility(View.GONE);
            }

            workoutPauseView.setResumeButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onResumeButton();
                }
            });

            workoutPauseView.setRecoveryButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onRecoveryButton();
                }
            });

            workoutPauseView.setEndButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onEndWorkoutButton();
                }
            });

            workoutPauseView.setMinimizeButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    minimizePauseControls();
                }
            });

            workoutPauseView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the popup text for a heart-zone change. For example, zone 2 while active zone 3 reads
     * descending, and zone 3 while active zone 3 reads entering. The popup needs both the
     * profile's popup setting and a legacy or premium membership.
     */
    @Override
    public void zoneTransitionCalled(TargetHeartZone targetHeartZone, int zoneNumber, TargetHeartZone activeHeartZone, int activeZone, boolean isInZone) {
        WorkoutProfile workoutProfile = WorkoutProfile.getInstance(getApplicationContext(), workoutType.getWorkoutType());
        if (workoutProfile.getHeartRateZonePopupEnabled()) {
            String zoneNumberStr = getString(R.string.zone) + " " + zoneNumber;
            String zoneName = zoneNumberStr + " - " + targetHeartZone.getDesc();
            String movingStatus;
            if (zoneNumber < activeZone) {
                movingStatus = getString(R.string.descending);
            } else {
                movingStatus = getString(R.string.entering);
            }

            // The BPM bounds are truncated to whole numbers, so 120.7 shows as 120. The percentage
            // bounds go through the workout's MHR conversion and are rounded up with Math.ceil.
            String minMaxBPM = (int) targetHeartZone.getMinBPM() + " - " + (int) targetHeartZone.getMaxBPM() + " " + getString(R.string.bpm);
            String minMaxMHR = (int) Math.ceil(activeWorkout.getWorkout().getMHRValueFloat((int) targetHeartZone.getMinBPM())) + " - " +
                    (int) Math.ceil(activeWorkout.getWorkout().getMHRValueFloat((int) targetHeartZone.getMaxBPM())) + " %";

            if (MembershipAccess.isLegacyOrPremiumMember(ElvalioApplication.get())) {
                setWorkoutZoneTransitionPopupView(movingStatus, zoneName, minMaxBPM, minMaxMHR);
            }
        }
    }

    /**
     * Routine steps: the same active and target zone reads continue. Otherwise the text is prepare
     * to, plus slow down to when activeZone is below targetZone, for example 2 and 4, or speed up
     * to when it is above. Unlike zone transitions, no membership check applies here.
     */
    @Override
    public void routineTransitionCalled(int activeZone, TargetHeartZone targetHeartZone, int targetZone) {
        WorkoutProfile workoutProfile = WorkoutProfile.getInstance(getApplicationContext(), workoutType.getWorkoutType());
        // The routine-transition switch must be on and a target zone must be given, because the
        // zone description and BPM bounds are read from it.
        if (workoutProfile.isRoutineTransitionsSwitchOn() && targetHeartZone != null) {
            String zoneNumberStr = getString(R.string.zone) + " " + activeZone;
            String zoneName = zoneNumberStr + " - " + targetHeartZone.getDesc();
            String movingStatus;
            if (activeZone == targetZone) {
                movingStatus = getString(R.string.continuein);
            } else {
                movingStatus = getString(R.string.prepare_to);
                if (activeZone < targetZone) {
                    movingStatus += " " + getString(R.string.slow_down_to);
                } else {
                    movingStatus += " " + getString(R.string.speed_up_to);
                }
            }

            String minMaxBPM = (int) targetHeartZone.getMinBPM() + " - " + (int) targetHeartZone.getMaxBPM() + " " + getString(R.string.bpm);
            String minMaxMHR = (int) Math.ceil(activeWorkout.getWorkout().getMHRValueFloat((int) targetHeartZone.getMinBPM())) + " - " +
                    (int) Math.ceil(activeWorkout.getWorkout().getMHRValueFloat((int) targetHeartZone.getMaxBPM())) + " %";
            setWorkoutZoneTransitionPopupView(movingStatus, zoneName, minMaxBPM, minMaxMHR);
        }
    }

    /**
     * Fills and shows the shared popup, then schedules a hide after the profile's duration. For
     * example, a 5-second setting hides it 5000 ms later.
     */
    void setWorkoutZoneTransitionPopupView(String movingStatus, String zoneName, String minMaxBPM, String minMaxMHR) {
        Context context = getApplicationContext();
        WorkoutProfile workoutProfile = WorkoutProfile.getInstance(context, workoutType.getWorkoutType());

        workoutZoneTransitionPopupView = (WorkoutZoneTransitionPopupView) findViewById(R.id.workout_activity_zone_transition_popup);
        workoutZoneTransitionPopupView.setZoneDetails(movingStatus, zoneName, minMaxBPM, minMaxMHR, workoutProfile);
        workoutZoneTransitionPopupView.setVisibility(View.VISIBLE);

        new Handler().postDelayed(new Runnable() {
            public void run() {
                workoutZoneTransitionPopupView.setVisibility(View.GONE);
            }
        }, workoutProfile.getZoneTransitionPopupDurationInSeconds() * 1000);
    }

    /**
     * Hides the full pause view and leaves only the minimized controls, both for the minimize
     * button and at the start of auto-pause.
     */
    private void minimizePauseControls() {
        if (workoutPauseView != null) {
            workoutPauseView.setVisibility(View.GONE);
        }

        workoutControls.setMinimized();
    }

    /**
     * Stats are reset before recording starts, so the live-tracking start payload is built from
     * the freshly started workout.
     */
    void startRecording() {
        activeWorkout.resetStats();
        activeWorkout.startRecording();
        liveActivitySession.startActivity(activeWorkout.getLiveTrackingStartPayload());
    }

    /**
     * The workout is stopped and recording ended before the live-tracking end payload is built, so
     * the payload reflects the final state.
     */
    void stopRecording() {
        activeWorkout.stopWorkout();
        activeWorkout.stopRecording();
        liveActivitySession.endActivity(activeWorkout.getLiveTrackingEndPayload());
    }

    /**
     * Live-tracking callbacks update the controls through runOnUiThread, so view changes run on
     * the main thread whatever thread the tracker uses.
     */
    private LiveActivityTracker.LiveActivityTrackerListener liveActivityTrackerListener = new LiveActivityTracker.LiveActivityTrackerListener() {

        // On start, the session id is stored on the workout, where the gear button later passes it
        // to settings as sessionId. The controls are then marked connected with a green
        // background.
        @Override
        public void onLiveActivitySessionStarted(String session_id) {
            DebugLog.i(TAG, "onLiveActivitySessionStarted()");

            WorkoutActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DebugLog.i(TAG, "onLiveActivitySessionStarted()");
                    Bundle params = new Bundle();
                    params.putString("workout_type_name", workoutType.getTitle());
                    FirebaseAnalytics.getInstance(WorkoutActivity.this).logEvent("livetrack", params);
                    activeWorkout.setActiveWorkoutSessionId(session_id);
                    int bgcolor = ContextCompat.getColor(WorkoutActivity.this, R.color.elvalio_green);
                    workoutControls.setLiveTrackingConnected(true);
                    workoutControls.refreshViews();
                    workoutControls.setBackgroundColor(bgcolor);
                }
            });
        }

        @Override
        public void onLiveActivitySessionEnded() {
            DebugLog.i(TAG, "onLiveActivitySessionEnded()");
        }

        // On error, the controls are marked disconnected with a red background.
        // onActiveWorkoutSnapshot changes the colour again only once the session reports
        // connected.
        @Override
        public void onLiveActivitySessionError(String error) {
            DebugLog.e(TAG, "onLiveActivitySessionError(): " + error);

            WorkoutActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int bgcolor = ContextCompat.getColor(WorkoutActivity.this, R.color.elvalio_red);
                    workoutControls.setLiveTrackingConnected(false);
                    workoutControls.refreshViews();
                    workoutControls.setBackgroundColor(bgcolor);
                }
            });
        }
    };

    /*
     * Shows the sensor acquisition dialog
     */
    void startSensorAcquisition() {
        // Each call creates a fresh themed dialog and replaces the field, so retries from
        // troubleshooting and help always close the newest dialog.
        int themeID = FDTheme.isDarkTheme() ? R.style.ActivityDialog_Dark : R.style.ActivityDialog;
        sensorAcquisitionDialog = new SensorAcquisitionDialog(this, themeID);
        sensorAcquisitionDialog.setWorkout(activeWorkout);
        sensorAcquisitionDialog.show();
    }

    void callActiveWorkoutResume() {
        activeWorkout.resumeWorkout();
    }

    void callActiveWorkoutPause() {
        activeWorkout.pauseWorkout();
    }

    /******** RECOVERY **************/
    @Override
    public void onBeginRecovery() {

        // Switches the screen to recovery: the controls enter recovery mode, the pause strip and
        // workout pages are hidden, and the fragment gets the workout data and series type 2
        // before it is shown.
        workoutControls.setInRecoveryMode();
        pauseStatusLayout.setVisibility(View.GONE);

        workoutView.setVisibility(View.GONE);
        workoutRecoveryView.setDataModel(activeWorkout.getWorkout());
        workoutRecoveryView.setSeriesType(2);
        workoutRecoveryView.onRecoveryStarted();
        getSupportFragmentManager().beginTransaction().show(workoutRecoveryView).commit();
    }

    /**
     * When recovery ends, the fragment shows its complete state and the end-of-workout voice
     * alerts play. The cancel button becomes Done and now calls endActivity, replacing the cancel
     * handler set up earlier.
     */
    @Override
    public void onEndRecovery() {
        workoutRecoveryView.onRecoveryComplete();

        activeWorkout.getVoiceTrigger().voiceAlertTriggerRecoveryComplete(activeWorkout.getWorkout().getElapsedSeconds(), false);
        activeWorkout.getVoiceTrigger().voiceAlertTriggerTotalEndWorkout();
        workoutControls.getCancelButton().setText(getString(R.string.done_capital));
        // once recovery is complete the cancel button ends the activity
        workoutControls.setCancelOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                endActivity();
            }
        });
    }

    /**
     * Leaves without saving. The order matters: the cancel flag is set first so pending countdown
     * callbacks cannot start recording, then the dialogs close, the service stops, the workout is
     * cancelled and cleared from WorkoutManager, and the activity finishes.
     */
    void cancelActivity() {

        DebugLog.i(TAG, "cancelActivity()");

        isCancelling = true;
        dismissCountdownAlert();
        this.closeSensorDialog();

        Intent mIntent = new Intent(this, WorkoutService.class);
        this.stopService(mIntent);

        activeWorkout.cancelWorkout();
        WorkoutManager.getInstance(this).clearActiveWorkout();
        finish();
    }

    // ends the activity and saves the workout
    void endActivity() {

        // Saves and leaves. The end analytics run first, while the workout still holds its final
        // state, and the sound player is released.
        DebugLog.i(TAG, "endActivity()");

        addEndActivityAnalytics();

        SoundUtil.releaseInstance();

        //Stop WorkoutService
        DebugLog.i(TAG, "Stopping Workout Service");
        Intent mIntent = new Intent(this, WorkoutService.class);
        this.stopService(mIntent);

        // Outside recovery, one last snapshot is recorded and lap type 4 is started. In recovery
        // both steps are skipped, because recording continued through the recovery phase.
        if (!activeWorkout.isInRecovery()) {
            activeWorkout.recordAndAddSnapshot(); // get the last point in there
            activeWorkout.startNewLapWithLapType(4, true);
        }
        stopRecording();

        // The manager's active workout is cleared before the save path runs. This activity keeps
        // its own reference for saving and for the summary screen.
        WorkoutManager.getInstance(this).clearActiveWorkout();

        // workouts longer than a minute are stored, shorter ones ask whether to keep them
        if (activeWorkout.getWorkout().getElapsedSeconds() > 60) {

            // For example, 61 elapsed seconds are saved directly, while 60 or fewer go to the
            // keep-or-discard dialog. The end voice alert is skipped when recovery already
            // completed, because onEndRecovery has played it.
            WorkoutHistory.getInstance(getApplicationContext()).addWorkout(activeWorkout.getWorkout());
            saveWorkoutTask(activeWorkout.getWorkout());

            if (!activeWorkout.isRecoveryComplete()) {
                activeWorkout.getVoiceTrigger().voiceAlertTriggerTotalEndWorkout();
            }

        } else {
            showTestWorkoutDeleteDialog();
        }
    }

    /**
     * Shows a progress dialog unless the activity is finishing, then saves in one of two ways. A
     * workout with a temporary id is written to a file, and completion arrives in onStreamComplete
     * or onStreamFailed. Any other workout is uploaded with saveWorkoutAPICall.
     */
    private void saveWorkoutTask(Workout workout) {

        if (!isFinishing())
            AlertUtil.showProgress(this, null, getString(R.string.loading_));

        // A missing start time is rebuilt as now minus the elapsed time, so 1800 seconds gives a
        // start 1,800,000 ms before the current moment.
        if (workout.getStartTime() == null) {
            DebugLog.e(TAG, "Workout with id: " + workout.getWorkoutId() + " has a null startTime! Resolving error");
            workout.setStartTime(DateUtil.addTimeInterval(new Date(), -(1000 * workout.getElapsedSeconds())));
        }

        if (workout.isWorkoutIdTemporary()) {
            new JsonStreamer(getApplicationContext(), this).writeJsonObjectToFile(workout);
        } else {
            String workoutType = String.valueOf(workout.getWorkoutType());
            String oldTypeName = null;
            // A type that is not one of the original types is sent as 1024, with its title passed
            // separately as the other-type name.
            if (!WorkoutTypeDefManager.isWorkoutTypeDefinitionAnOriginalWorkoutType(workout.getWorkoutTypeDef())) {
                workoutType = String.valueOf(1024);
                oldTypeName = workout.getWorkoutTypeDef().getTitle();
            }
            saveWorkoutAPICall(workout.getWorkoutId(), "", workoutType, oldTypeName);
        }

    }

    /**
     * Builds the upload JSON by String.format. A non-empty extraFields is inserted after the id
     * with a leading comma, so it must already be one or more comma-joined JSON members. Without a
     * type name, the body reads
     * {"deviceId":"D","workout":{"action":"U","id":"W","summary":{"className":"ActiveWorkout","ecomodule":"T"}}}.
     */
    private void saveWorkoutAPICall(String workoutId, String extraFields, String workoutTypeStr, String oldTypeName) {

        String deviceID = ElvalioAccount.getInstance(getApplicationContext()).getDeviceId();
        String mockResponseSuccess = "";
        RequestBody body = null;

        // Only the user-editable type name goes through JSONObject.quote. The device id and
        // workout id are inserted between literal quotes.
        if (oldTypeName != null) {
            // the type name is user text, so it is quoted and escaped as a JSON string
            mockResponseSuccess = String.format(
                    "{\"deviceId\":\"%s\",\"workout\":{\"action\":\"%s\",\"id\":\"%s\"%s,\"summary\":{\"className\":\"ActiveWorkout\",\"ecomodule\":\"%s\",\"otherWorkoutTypeName\":%s}}}",
                    deviceID, "U", workoutId, extraFields.isEmpty() ? "" : "," + extraFields, workoutTypeStr, JSONObject.quote(oldTypeName));
        } else {
            mockResponseSuccess = String.format(
                    "{\"deviceId\":\"%s\",\"workout\":{\"action\":\"%s\",\"id\":\"%s\"%s,\"summary\":{\"className\":\"ActiveWorkout\",\"ecomodule\":\"%s\"}}}",
                    deviceID, "U", workoutId, extraFields.isEmpty() ? "" : "," + extraFields, workoutTypeStr);
        }

        // The JSON is sent as an application/octet-stream body through the upload endpoint, and
        // the callbacks run when Retrofit delivers the response.
        body = RequestBody.create(mockResponseSuccess, MediaType.parse("application/octet-stream"));

        Call<WeblockerResponse<JsonObject>> call = Weblocker.api().uploadWorkouts(body);
        call.enqueue(new Callback<WeblockerResponse<JsonObject>>() {

            @Override
            public void onResponse(Call<WeblockerResponse<JsonObject>> call, Response<WeblockerResponse<JsonObject>> response) {

                // A successful HTTP response leads to the summary only when the workout object's
                // code is 0. An error key is logged but parsing continues, and any other code only
                // logs its message, which leaves this screen open.
                if (response.isSuccessful()) {
                    DebugLog.d(TAG, "saveWorkoutAPICall onSuccess: " + response);

                    if (response.body() != null && response.body().extract() != null) {
                        JSONObject root = JSONUtils.getJSONObjectFromString(response.body().extract().toString());

                        if (root.has("error")) {
                            DebugLog.e(TAG, "Error on notes edit post");
                        }

                        JSONObject jsonWorkout = JSONUtils.getJSONObject(root, "workout");
                        if (JSONUtils.getString(jsonWorkout, "code").equals("0")) {
                            DebugLog.i(TAG, "Notes edit successful");
                            showWorkoutComplete();
                        } else {
                            DebugLog.e(TAG, "Error: message = " + JSONUtils.getString(jsonWorkout, "message"));
                        }
                    }
                } else {
                    // A non-2xx response shows a retry toast. Every response path then dismisses
                    // the progress dialog opened by saveWorkoutTask.
                    DebugLog.e(TAG, "saveWorkoutAPICall response: null ");
                    Toast.makeText(WorkoutActivity.this, R.string.error_deleting_please_try_again, Toast.LENGTH_LONG).show();
                }
                if (AlertUtil.isShowing()) {
                    AlertUtil.dismissProgress();
                }
            }

            @Override
            public void onFailure(Call<WeblockerResponse<JsonObject>> call, Throwable t) {
                // Network failure shows the same toast and dismisses the progress dialog. The
                // workout is not retried and the screen stays open.
                DebugLog.e(TAG, "saveWorkoutAPICall onFailure: " + call);
                Toast.makeText(WorkoutActivity.this, R.string.error_deleting_please_try_again, Toast.LENGTH_LONG).show();
                if (AlertUtil.isShowing()) {
                    AlertUtil.dismissProgress();
                }
            }
        });
    }

    /**
     * The file save finished, so the progress dialog is closed and the summary flow runs, as after
     * a successful upload.
     */
    @Override
    public void onStreamComplete() {
        if (AlertUtil.isShowing()) {
            AlertUtil.dismissProgress();
        }
        showWorkoutComplete();
    }

    /**
     * The file save failed, so progress is dismissed and an error toast is shown. The activity
     * stays open.
     */
    @Override
    public void onStreamFailed(String error) {
        if (AlertUtil.isShowing()) {
            AlertUtil.dismissProgress();
        }
        DebugLog.e(TAG, "onStreamFailed: " + error);
        Toast.makeText(WorkoutActivity.this, R.string.error_please_try_again_later, Toast.LENGTH_LONG).show();
    }

    /**
     * Shown for workouts of 60 seconds or less. Save follows the same steps as the longer path:
     * add to history, save, and play the end voice unless recovery completed. Discard closes the
     * backup file and finishes without adding the workout to history.
     */
    private void showTestWorkoutDeleteDialog() {

        AlertUtil.showWithCancel(WorkoutActivity.this, getString(R.string.keep_activity),
                getString(R.string.delete_test_workout_message),
                getString(R.string.save), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        WorkoutHistory.getInstance(getApplicationContext()).addWorkout(activeWorkout.getWorkout());
                        saveWorkoutTask(activeWorkout.getWorkout());
                        if (!activeWorkout.isRecoveryComplete()) {
                            activeWorkout.getVoiceTrigger().voiceAlertTriggerTotalEndWorkout();
                        }
                    }
                }, getString(R.string.discard), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // discard the workout
                        dialog.dismiss();
                        ActiveWorkoutBackup.closeWorkoutBackupFile(getApplicationContext(), activeWorkout);
                        finish();
                    }
                }
        );
    }

    /**
     * The backup file is closed, then the summary viewer is launched for the saved id.
     * Achievements, when any are found, are launched after it, so they open on top of the summary.
     * Then this activity finishes.
     */
    void showWorkoutComplete() {

        ActiveWorkoutBackup.closeWorkoutBackupFile(getApplicationContext(), activeWorkout);

        String workoutId = activeWorkout.getWorkout().getWorkoutId();
        WorkoutViewer.launch(WorkoutActivity.this, workoutId, true, true);

        // if we have achievement(s) then show them
        ActivityBestsList activity_best_list = ActivityBestsList.getInstance(WorkoutActivity.this);

        // Evaluates all-time bests for this workout id. A non-empty result opens the achievement
        // screen, with the id and type passed as extras.
        if (activity_best_list.evaluateAchievementsForWorkout(workoutId, ActivityBestsList.ActivityBestsType.ALL_TIME).size() > 0) {
            Intent intent = new Intent(WorkoutActivity.this, NewAchievementMetActivity.class);
            intent.putExtra("workoutId", workoutId);
            intent.putExtra("workoutType", workoutType.getWorkoutType());
            startActivity(intent);
        }
        finish();
    }

    void addEndActivityAnalytics() {

        // The angle brackets are literal. For example, Run with a heart sensor gives
        // /End_Workout_<Run>_SENSOR_TYPE_BPM, and unlike the start page it never has a
        // live-tracking suffix.
        String pageName = String.format("/End_Workout_<%s>", workoutType.getAnalyticsPageName());

        if (SensorList.getInstance(this).isHeartSensorEnabled()) {
            pageName += "_SENSOR_TYPE_BPM";
        }

        if (SensorList.getInstance(this).isGPSSensorEnabled()) {
            pageName += "_SENSOR_TYPE_GPS";
        }

        AppAnalyticsManager.getInstance().trackPageView(pageName);
        Bundle params = new Bundle();
        params.putString("workout_type_name", workoutType.getTitle());
        FirebaseAnalytics.getInstance(this).logEvent("workout_end", params);
        ElvalioAppAnalytics.trackUserActivityStatus(getApplicationContext(), activeWorkout.getWorkout());
    }

    boolean isWorkoutActive() {
        return activeWorkout.isActive();
    }

    boolean isWorkoutRecording() {
        return activeWorkout.isRecording();
    }

    boolean isWorkoutPaused() {
        return activeWorkout.isWorkoutPaused();
    }

    /**
     * A workout counts as in progress while it is recording or paused. onBackPressed uses this to
     * decide between cancelling and showing a tip.
     */
    boolean isWorkoutInProgress() {
        return this.isWorkoutRecording() || this.isWorkoutPaused();
    }

    /**
     * When simulation mode is on, the user must confirm before the sensor checks. Disable turns
     * off step simulation first, and both choices then continue to validateSensors.
     */
    void checkSimulationMode() {

        if (DeviceConfig.getInstance(getApplicationContext()).isSimulationMode()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(WorkoutActivity.this);
            builder.setCancelable(false);
            builder.setTitle(R.string.warning_);
            builder.setMessage(R.string.simulation_mode_is_enabled)
                    .setPositiveButton(R.string.continue2, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            validateSensors();
                        }
                    })
                    .setNegativeButton(R.string.disable, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();

                            DeviceConfig deviceConfig = DeviceConfig.getInstance(getApplicationContext());
                            deviceConfig.setStepSimulationMode(false);

                            validateSensors();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();

        } else {
            validateSensors();
        }
    }

    private void setWorkoutControlClickHandlers() {
        // The slider and the double tap are the two ways to pause and resume from the controls on
        // every build. Both end up in onPauseWorkout or onResumeButton.
        workoutControls.setOnSliderListener(new onSliderListener());
        workoutControls.setOnDoubleTapListener(new HandleDoubleTapGesture());

        // start button
        workoutControls.setStartOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startWorkout();
            }
        });

        // Use Pause, Lap Buttons if its iSpin build
        if (AppBuild.isISpinBuild()) {
            // Only iSpin builds get pause and lap buttons. Lap starts lap type 3, the same type
            // the settings screen requests.
            workoutControls.setPauseOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onPauseWorkout();
                }
            });

            workoutControls.setLapOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activeWorkout.startNewLapWithLapType(3, true);
                }
            });
        }

        // cancel button
        workoutControls.setCancelOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // track events
                AppAnalyticsManager.getInstance().trackPageView(String.format("/Cancel_<%s>", workoutType.getAnalyticsPageName()));
                // This default cancel handler is replaced by onEndRecovery, which makes the button
                // end the workout, and in iSpin builds by onPauseConfirmed, which makes it end the
                // workout too.
                cancelActivity();
            }
        });

        // gear button
        workoutControls.setGearOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Opens in-workout settings through the launcher, passing the type as ViewType and
                // the live session id. The launcher callback later handles a lap request and
                // re-enables alerts.
                Intent mIntent = new Intent(WorkoutActivity.this, InWorkoutSettingsActivity.class);
                Bundle mBundle = new Bundle();
                mBundle.putInt("ViewType", workoutType.getWorkoutType());
                mBundle.putString("sessionId", activeWorkout.getActiveWorkoutSessionId());
                mIntent.putExtras(mBundle);
                inWorkoutSettingsActivityResultLauncher.launch(mIntent);

            }
        });

        if (LiveActivityFactory.isLiveTrackingEnabled()) {
            // With live tracking enabled, the button is hidden but still gets a listener. When not
            // connected, a tap shows a toast and starts the session with a fresh start payload.
            // When connected, it offers to share the session URL through a chooser.
            workoutControls.getLiveTrackingButton().setVisibility(View.GONE);
            workoutControls.setLiveTrackingOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    if (WorkoutActivity.this.liveActivitySession == null || !WorkoutActivity.this.liveActivitySession.isConnected()) {
                        Toast.makeText(WorkoutActivity.this, R.string.attempting_to_connect, Toast.LENGTH_LONG).show();
                        WorkoutActivity.this.liveActivitySession.startActivity(activeWorkout.getLiveTrackingStartPayload());
                    } else {
                        ThemedSnackbar.showWithAction(workoutControls, "Live Tracking Session Active!", "Share Now?", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.putExtra(Intent.EXTRA_TEXT, liveActivitySession.getShareUrl());
                                sendIntent.setType("text/plain");

                                Intent shareIntent = Intent.createChooser(sendIntent, "Share Session using:");
                                startActivity(shareIntent);
                            }
                        });
                    }
                }
            });

        }
    }

    /**
     * Confirming cancellation of recovery logs a page view, ends and saves the workout through
     * endActivity, and then triggers the recovery-complete voice with 0 seconds.
     */
    @Override
    public void onConfirmRecoveryCanceled() {
        AppAnalyticsManager.getInstance().trackPageView(String.format("/CancelRecoveryConfirmed_<%s>", workoutType.getAnalyticsPageName()));
        this.endActivity();
        activeWorkout.getVoiceTrigger().voiceAlertTriggerRecoveryComplete(0, false);
    }

    @Override
    public void reestablishedConnectionDuringWorkout() {
        // Dismisses and forgets any open lost-connection dialog, so the next loss builds a new
        // one, and toasts the reconnection.
        if (lostConnectionAlert != null) {
            lostConnectionAlert.dismiss();
            lostConnectionAlert = null;
        }
        Toast.makeText(this.getApplicationContext(), "Connection Reestablished", Toast.LENGTH_LONG).show();
    }

    @Override
    public void lostConnectionDuringWorkout(ActiveSensor sensor) {
        DebugLog.i(TAG, "lostConnectionDuringWorkout()");

        // Reacts only while recording. Connection types 2, 5 and 3 each get their own title,
        // message and dismiss button. Any other type shows a dialog with an empty title and
        // message.
        if (activeWorkout.isRecording()) {
            if (lostConnectionAlert != null) {
                lostConnectionAlert.dismiss();
            }
            lostConnectionAlert = new ProgressDialog(this);
            lostConnectionAlert.setCancelable(false);

            String title = "";
            String msg = "";
            if (sensor.getConnectionType() == 2) {
                title = getString(R.string.trying_to_re_establish_sensor_connection);
                msg = getString(R.string.polar_wearlink_is_having_some_trouble_etc) + getString(R.string.upon_successful_connection_this_will_dismiss);
                lostConnectionAlert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.continue2), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();
                    }
                });
            } else if (sensor.getConnectionType() == 5) {
                title = getString(R.string.trying_to_re_establish_sensor_connection);
                msg = getString(R.string.zephyr_hxm_is_having_some_trouble_etc) + getString(R.string.upon_successful_connection_this_will_dismiss);
                lostConnectionAlert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.continue_anyway), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();
                    }
                });
            } else if (sensor.getConnectionType() == 3) {
                title = getString(R.string.sensor_error_);
                msg = "" + sensor.getDescription();
                msg += " ";
                msg += getString(R.string.ble_heart_rate_monitor_is_having_some_trouble_etc);
                msg += "\n\n";
                msg += getString(R.string.upon_successful_connection_this_will_dismiss);

                lostConnectionAlert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.continue_anyway), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();
                    }
                });
            }

            lostConnectionAlert.setTitle(title);
            lostConnectionAlert.setMessage(msg);

            // The dialog is shown only while the activity is neither finishing nor destroyed,
            // because showing a dialog on a dead window fails.
            if (!isFinishing() && !isDestroyed()) {
                lostConnectionAlert.show();
            }
        }
    }

    @Override
    public void onActiveWorkoutAutoPause(boolean isAutoPause) {
        // Auto-pause pauses, minimizes the controls, sets the auto pause label outside iSpin
        // builds, and shows the auto-pause overlay. Auto-resume acts only while that overlay is
        // visible, so it never undoes a manual pause.
        if (isAutoPause) {
            onPauseWorkout();
            minimizePauseControls();


            if (!AppBuild.isISpinBuild()) {
                tvPauseStatus.setText(getString(R.string.auto_pause));
            }

            showAutoPauseDialog();
        } else {
            if (isWorkoutAutoPaused()) {
                dismissAutoPauseDialog();
                onResumeButton();
            }
        }
    }

    private void showAutoPauseDialog() {
        // Returning while the overlay is visible keeps the listeners from being attached a second
        // time. The overlay is looked up afresh because dismissAutoPauseDialog clears the field.
        if (isWorkoutAutoPaused()) return;

        workoutAutoPauseView = findViewById(R.id.workout_activity_auto_pause_view);
        TextView tvAutoPauseOff = workoutAutoPauseView.findViewById(R.id.tv_auto_pause_off);
        Button btnDimissAutoPause = workoutAutoPauseView.findViewById(R.id.btn_auto_pause_dismiss);
        CardView cvAutoPause = workoutAutoPauseView.findViewById(R.id.cv_auto_pause);
        CardView cvAutoEnd = workoutAutoPauseView.findViewById(R.id.cv_auto_end);
        Button btnAutoEnd = workoutAutoPauseView.findViewById(R.id.btn_auto_end);

        // The dark theme tints the dismiss icon and the off link white. The light theme tints both
        // black and also turns the button text black.
        if (DeviceConfig.getInstance(this).isDarkTheme()) {
            btnDimissAutoPause.getCompoundDrawablesRelative()[0].setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(this, R.color.elvalio_white), PorterDuff.Mode.SRC_IN));
            tvAutoPauseOff.setTextColor(ContextCompat.getColor(this, R.color.elvalio_white));
        } else {
            btnDimissAutoPause.getCompoundDrawablesRelative()[0].setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(this, R.color.elvalio_black), PorterDuff.Mode.SRC_IN));
            tvAutoPauseOff.setTextColor(ContextCompat.getColor(this, R.color.elvalio_black));
            btnDimissAutoPause.setTextColor(ContextCompat.getColor(this, R.color.elvalio_black));
        }

        // One detector serves both the dismiss and end buttons. A tap acts on whichever card is
        // showing, and horizontal flings switch between the pause card and the end card.
        GestureDetector btnDimissGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            private static final int SWIPE_THRESHOLD = 100;
            private static final int SWIPE_VELOCITY_THRESHOLD = 100;

            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                // A tap on the visible pause card resumes the workout. When the end card is
                // showing instead, the same tap ends the workout.
                if (cvAutoPause.getVisibility() == View.VISIBLE) {
                    dismissAutoPauseDialog();
                    onResumeButton();
                } else {
                    dismissAutoPauseDialog();
                    onEndWorkoutButton();
                }
                return true;
            }


            @Override
            public boolean onFling(MotionEvent event1, MotionEvent event2,
                                   float velocityX, float velocityY) {
                boolean result = false;
                try {
                    float diffY = event2.getY() - event1.getY();
                    float diffX = event2.getX() - event1.getX();
                    // A fling needs more than 100 px of travel and 100 px/s. For example, dragging
                    // 150 px right at 300 px/s shows the pause card, the same distance left shows
                    // the end card, and vertical flings are consumed without action.
                    if (Math.abs(diffX) > Math.abs(diffY)) {
                        if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                            if (diffX > 0) {
                                cvAutoEnd.setVisibility(View.GONE);
                                cvAutoPause.setVisibility(View.VISIBLE);
                            } else {
                                cvAutoEnd.setVisibility(View.VISIBLE);
                                cvAutoPause.setVisibility(View.GONE);
                            }
                            result = true;
                        }
                    } else if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                        result = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }

            // onDown returns true so the detector receives the rest of the gesture. Without it,
            // the taps and flings on these buttons would never be recognized.
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }
        });

        btnDimissAutoPause.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return btnDimissGestureDetector.onTouchEvent(motionEvent);
            }
        });

        btnAutoEnd.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return btnDimissGestureDetector.onTouchEvent(motionEvent);
            }
        });

        // Turning auto-pause off writes 0 to this type's profile setting, then resumes the workout
        // immediately.
        tvAutoPauseOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissAutoPauseDialog();
                WorkoutProfile wp = WorkoutProfile.getInstance(WorkoutActivity.this, workoutType.getWorkoutType());
                wp.setAutoPauseSetting(0);

                onResumeButton();
            }
        });

        workoutAutoPauseView.setVisibility(View.VISIBLE);
    }

    /**
     * The visibility of the overlay is the only record of auto-pause state. A null field, as after
     * a dismissal, counts as not auto-paused.
     */
    private boolean isWorkoutAutoPaused() {
        if (workoutAutoPauseView == null) return false;

        return workoutAutoPauseView.getVisibility() == View.VISIBLE;
    }

    /**
     * Hiding the overlay also nulls the field. The next auto-pause then looks the view up again
     * and attaches fresh listeners.
     */
    private void dismissAutoPauseDialog() {
        if (workoutAutoPauseView != null && workoutAutoPauseView.getVisibility() == View.VISIBLE) {
            workoutAutoPauseView.setVisibility(View.GONE);
            workoutAutoPauseView = null;
        }
    }

    @Override
    public void onActiveWorkoutSnapshot(WSnapshot snapshot) {
        // update graphs on workout view while recording
        if (this.isWorkoutRecording()) {
            // The graphs advance only while recording, and the recovery fragment gets snapshots
            // only during recovery. Live-tracking data is posted on every snapshot.
            workoutView.getViewPagerAdapter().onActiveWorkoutSnapshot(snapshot);
        }

        if (activeWorkout.isInRecovery()) {
            workoutRecoveryView.onActiveWorkoutSnapshot(snapshot, true, true);
        }

        JSONObject workoutSnapshot = activeWorkout.getLiveTrackingCurrentSnapshot();
        LiveActivityTracker.LiveTrackingStatus liveTrackingStatus = activeWorkout.getLiveTrackingCurrentStatus();
        liveActivitySession.postActivityData(workoutSnapshot, liveTrackingStatus);
        // The colour is refreshed only while connected, so it is always set to green here. The red
        // state comes from the tracker's error callback.
        if (liveActivitySession.isConnected()) {
            int bgcolor = ContextCompat.getColor(this, (liveActivitySession.isConnected()) ? R.color.elvalio_green : R.color.elvalio_red);
            workoutControls.setLiveTrackingConnected(liveActivitySession.isConnected());
            workoutControls.refreshViews();
            workoutControls.setBackgroundColor(bgcolor);
        }
    }

    @Override
    public void onDataUpdate() {
        DebugLog.i(TAG, "onDataUpdate()");

        // Only one of the two views is refreshed, the recovery fragment during recovery and
        // otherwise the workout pages, because the other is hidden.
        if (activeWorkout.isInRecovery()) {
            workoutRecoveryView.refresh();
        } else {
            workoutView.refreshAllViews();
        }

        if (!DeviceConfig.getInstance().isDarkTheme()) {
            resumeButton.setImageResource(R.drawable.activity_selector_up_arrow_workout_controls_dark);
            ImageViewCompat.setImageTintList(resumeButton, ColorStateList.valueOf(ContextCompat.getColor(this, R.color.elvalio_black)));
        }

        activeWorkout.getVoiceTrigger().playCustomAudio();

        // refresh the daylight mode icon if it changed
        workoutControls.refreshDaylightModeIfChanged();

        // A delay of 0 is replaced by 15 before the modulo check below, which would otherwise
        // divide by zero.
        if (activityConfig.getAutoScrollDelay() == 0) {
            activityConfig.setAutoScrollDelay(15);
        }
        // Needs exact equality with the maximum workout time, so the check fires only on the
        // update that lands on that second. For example, with a maximum of 14400, an update at
        // 14400 elapsed seconds raises the dialog once.
        if (!activeWorkout.isWorkoutPaused() && activeWorkout.getWorkout().getElapsedSeconds() != 0
                && activeWorkout.getWorkout().getElapsedSeconds() == DeviceConfig.getInstance(this).getMaxWorkoutTime()
                && !isWorkoutMaxStopDialogShown && DeviceConfig.getInstance().isMaxWorkoutPopupEnable()) {
            showWorkoutMaxLimit();
        }
        // Pages scroll on whole multiples of the delay. For example, with a delay of 15, elapsed
        // 45 scrolls and 46 does not. The checks run while not paused and after the first second.
        if (!activeWorkout.isWorkoutPaused() && activeWorkout.getWorkout().getElapsedSeconds() != 0
                && activeWorkout.getWorkout().getElapsedSeconds() % activityConfig.getAutoScrollDelay() == 0) {
            workoutView.getViewPagerAdapter().autoScroll();
        }
    }

    public void showWorkoutMaxLimit() {
        // The workout is paused before the dialog appears, so no time accrues while the user
        // decides. A ping sound and a 2000 ms vibration follow.
        callActiveWorkoutPause();
        isWorkoutMaxStopDialogShown = true;
        SoundUtil.getInstance(this).playInternalSound("Ping");
        SoundUtil.getInstance(this).playVibrate(2000L);
        AlertUtil.showWithCancel(this, getString(R.string.max_workout_time),
                getString(R.string.you_have_reached_the_max_workout_time),
                getString(R.string.end_workout), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both buttons set isContinueTapped, so after either choice the
                        // three-minute timer below neither ends nor saves the workout again.
                        isContinueTapped = true;
                        dialog.dismiss();
                        endActivity();
                    }
                }, getString(R.string.continue2), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        isContinueTapped = true;
                        dialog.dismiss();
                        callActiveWorkoutResume();
                    }
                }
        );

        // end the workout if the user does not continue within three minutes
        new Handler(Looper.myLooper()).postDelayed(new Runnable() {

            // The timer waits 3 × 60 × 1000 = 180,000 ms. Without an answer by then, it closes the
            // alert and ends the workout, so a paused workout does not wait forever.
            @Override
            public void run() {
                if (!isContinueTapped) {
                    AlertUtil.dismissAlert();
                    endActivity();
                }
            }
        }, 3 * 60 * 1000);
    }

    @Override
    public void showWorkoutStopDialog() {
        // The flag is set on activeWorkout while the prompt is open. No clears it so the workout
        // can ask again later. Do not remind leaves it set and turns the prompt off for this
        // workout.
        activeWorkout.isWorkoutStopDialogShown = true;
        AlertUtil.showWithCancelNeutral(this, getString(R.string.complete_activity),
                getString(R.string.it_looks_like_you_have_stopped_your_activity_end_it_now),
                getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        endActivity();
                    }
                }, getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        activeWorkout.isWorkoutStopDialogShown = false;
                    }
                }, getString(R.string.do_not_remind_me), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        activeWorkout.shouldShowWorkoutStopDialog = false;
                    }
                }
        );
    }

    @Override
    public void showLapAlertForSplitNumber(int i, ActiveWorkout activeWorkout) {
        // Lap alerts appear only while in the foreground. showNow commits the dialog fragment at
        // once, so setUpSplitAlert can fill in the split details immediately.
        if (activityForegroundShowWorkoutAlerts) {
            workoutAlert = new WorkoutAlert();
            workoutAlert.showNow(getSupportFragmentManager(), "workoutAlert");
            workoutAlert.setUpSplitAlert(i, activeWorkout.getWorkout());
        }
    }

    @Override
    public void sensorConfigurationComplete() {
        DebugLog.i(TAG, "sensorConfigurationComplete()");

        closeSensorDialog();
        // Successful sensor setup closes the acquisition dialog and moves on to the countdown,
        // which startCountdownAlert guards against running twice.
        this.startCountdownAlert();
    }

    @Override
    public void sensorsNeverConnectedForWorkout() {
        DebugLog.i(TAG, "sensorsNeverConnectedForWorkout()");

        // When no sensor ever connected, only the dialog is closed. No countdown starts from here.
        closeSensorDialog();
    }

    /**
     * First pass: when the first inactive sensor found is GPS, the settings request starts, GPS is
     * marked active and the method returns. The settings result re-enters here later. If nothing
     * is inactive, the workout starts. Otherwise the failing sensors are listed and the user may
     * continue anyway or close.
     */
    private void checkGPSOrShowSensorErrorAlert() {
        ActiveSensor active_sensor;
        ArrayList<ActiveSensor> active_sensors = activeWorkout.getActiveSensors();
        int disconnected = 0;

        for (int i = 0; i < active_sensors.size(); ++i) {
            active_sensor = active_sensors.get(i);
            if (!active_sensor.getIsActive()) {
                disconnected++;
                if (active_sensor.getType() == SensorTypes.SENSOR_TYPE_GPS) {
                    // GPS is not connected: ask the user to enable the location settings
                    this.enableGPS();
                    active_sensor.setIsActive(true);
                    return;
                }
            }
        }

        // start as usual
        if (disconnected == 0) {
            this.startActivity();
            return;
        }

        // one or more bad sensors
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.sensor_error_);

        String sensors = "";
        for (int i = 0; i < active_sensors.size(); ++i) {
            active_sensor = active_sensors.get(i);
            if (!active_sensor.getIsActive()) {
                sensors += String.format("%s %s\n", active_sensor.getDescription(), active_sensor.getSensorErrorInfo());
                // Inactive sensors are removed from the list as they are reported. The index then
                // steps back so the element that shifted into the slot is checked. For example,
                // with [A inactive, B active], A goes at i=0 and B is then checked at i=0.
                active_sensors.remove(active_sensor);
                --i;
            }
        }

        builder.setTitle(R.string.sensor_error_).setMessage(getString(R.string.details) + sensors)
                .setCancelable(false)
                .setPositiveButton(R.string.continue_anyway, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss(); // continue anyway
                        WorkoutActivity.this.startActivity();
                    }
                })
                .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss(); // close, do not continue
                        WorkoutActivity.this.cancelActivity();
                    }
                }).show();
    }

    /**
     * Closes the acquisition dialog and shows the troubleshooter's title and message. Retry opens
     * a new acquisition dialog and retries the sensors, help opens helpClicked, and continue
     * anyway only closes the alert.
     */
    @Override
    public void troubleshootSensors(SensorTroubleshooter sensorTroubleShoot) {
        DebugLog.i(TAG, "troubleshootSensors()");

        closeSensorDialog();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(sensorTroubleShoot.getSensorErrorTitle()).setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(sensorTroubleShoot.getSensorErrorMessage())
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        startSensorAcquisition();
                        activeWorkout.retrySensors();
                    }
                })
                .setNegativeButton(R.string.help, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        WorkoutActivity.this.helpClicked();
                    }
                })
                .setNeutralButton(R.string.continue_anyway, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Nothing we just come back
                    }
                });

        builder.show();
    }

    /**
     * General sensor help. Retry opens a new acquisition dialog without retrying the sensors. More
     * help opens the help screen and cancels this workout.
     */
    void helpClicked() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.help_).setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(getString(R.string.heart_sensors_if_using_polar_wearlink_a_reset_of_the_bluetooth_etc) + getString(R.string.for_more_help_please_tap_more_help))
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        startSensorAcquisition();
                    }
                })
                .setNegativeButton(R.string.more_help, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        Intent mIntent = new Intent(WorkoutActivity.this, GettingStartedInfoHelpActivity.class);
                        startActivity(mIntent);
                        WorkoutActivity.this.cancelActivity();
                    }
                });

        builder.show();
    }

    /*** Other functions **
     *
     */

    void closeSensorDialog() {
        // forceStop is called on the last dialog created, and the field is kept, so later calls
        // reach the same dialog again.
        if (sensorAcquisitionDialog != null) {
            sensorAcquisitionDialog.forceStop();
        }
    }

    private void checkLocationServicesAndStartActivity() {

        // Permissions are checked only when GPS is enabled and the type is not indoors-only.
        // Otherwise the workout starts directly.
        if (SensorList.getInstance(this).isGPSSensorEnabled() &&
                !this.workoutType.isWorkoutTypeDefinitionIndoorsOnly()) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Requests differ by version. Above Q, fine location and background location are
                // asked separately, each result under its own code. On exactly Q, both are asked
                // in one request under the fine-location code. Below Q, only fine location is
                // asked. Before M, no runtime request happens.
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    startActivity();
                } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    if ((checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_FINE_LOCATION);
                    } else if ((checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, PERMISSION_REQUEST_BACKGROUND_LOCATION);
                    }
                } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}, PERMISSION_REQUEST_FINE_LOCATION);
                } else {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_FINE_LOCATION);
                }
            } else {
                this.startActivity();
            }
        } else {
            startActivity();
        }
    }

    /**
     * Checks the device location settings against a high-accuracy request with zero interval and
     * displacement, and asks the system to always show the dialog. When the settings need a
     * resolution, that dialog is launched with REQUEST_ENABLE_GPS, and the user's answer arrives
     * in onActivityResult.
     */
    private void enableGPS() {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(0);
        locationRequest.setFastestInterval(0);
        locationRequest.setSmallestDisplacement(0);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);

        Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(mFusedLocationClient.getApplicationContext())
                .checkLocationSettings(builder.build());

        task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                DebugLog.i(TAG, "All location settings are satisfied.");

                if (ActivityCompat.checkSelfPermission(mFusedLocationClient.getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.checkSelfPermission(mFusedLocationClient.getApplicationContext(),
                            android.Manifest.permission.ACCESS_COARSE_LOCATION);
                }
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                int statusCode = ((ApiException) e).getStatusCode();
                switch (statusCode) {
                    case CommonStatusCodes.RESOLUTION_REQUIRED:
                        StringBuilder sb = new StringBuilder();
                        sb.append("Location settings are not satisfied. Show the user a dialog to upgrade location settings ");
                        DebugLog.i(TAG, sb.toString());

                        try {
                            Status status = ((ApiException) e).getStatus();
                            // startResolutionForResult opens the system dialog that turns location
                            // on. If its intent cannot be sent, only a log line is written.
                            status.startResolutionForResult(WorkoutActivity.this, REQUEST_ENABLE_GPS);
                        } catch (IntentSender.SendIntentException sendEx) {

                            sb = new StringBuilder();
                            sb.append("PendingIntent unable to execute request.");
                            DebugLog.i(TAG, sb.toString());
                        }
                        // falls through
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:

                        sb = new StringBuilder();
                        sb.append("Location settings are inadequate, and cannot be fixed here. Fix in Settings.");
                        DebugLog.e(TAG, sb.toString());
                }
            }
        });
    }

    /**
     * Pauses at once for plain workouts, for routines that are not assessments, and for the
     * PSTAssess routine. Other assessments first warn that pausing invalidates the results.
     */
    public void onPauseWorkout() {

        Workout workout = this.activeWorkout.getWorkout();
        RoutineDef routineDef = workout.getRoutineDef();

        if (routineDef == null || !routineDef.isAssessment() || routineDef.getId().equals("PSTAssess")) {
            onPauseConfirmed();
        } else {
            if (assessmentInvalidated) {
                onPauseConfirmed();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The buttons are swapped relative to their roles. The positive button, labelled
                // cancel, only closes the warning. The negative button, labelled pause, marks the
                // assessment invalidated and pauses.
                builder.setTitle(R.string.are_you_sure).setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(R.string.pausing_an_assessment_will_invalidate_the_results)
                        .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.pause, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                assessmentInvalidated = true;
                                onPauseConfirmed();
                            }
                        });
                builder.show();
            }
        }
    }

    /**
     * The order matters: the pager is told first, then the workout pauses, and only then are the
     * paused controls shown. In iSpin builds, start is rewired to resume and cancel to end the
     * workout. Other builds show the pause strip.
     */
    void onPauseConfirmed() {
        // pause the workout
        workoutView.getViewPagerAdapter().onWorkoutPaused(true);
        this.callActiveWorkoutPause();
        this.setWorkoutControlsPaused();

        if (AppBuild.isISpinBuild()) {
            // start button
            workoutControls.setStartOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onResumeButton();
                }
            });

            workoutControls.setCancelOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onEndWorkoutButton();
                }
            });
        } else {
            pauseStatusLayout.setVisibility(View.VISIBLE);
            tvPauseStatus.setText(getString(R.string.workout_paused));
        }

        workoutControls.onPauseConfirmed();

        Profile profile = Profile.getInstance(this.getApplicationContext());
        // The daylight setting is read again on every confirmed pause, so it follows any profile
        // change made while the workout ran.
        daylightModeEnabled = profile.isDaylightEnabled();
    }

    void onResumeButton() {

        // The auto-pause overlay is cleared first, so a resume from any source also closes it. The
        // pause view and strip are hidden only once the pause view has been looked up.
        dismissAutoPauseDialog();

        if (!AppBuild.isISpinBuild()) {
            if (workoutPauseView != null) {
                workoutPauseView.setVisibility(View.GONE);
                pauseStatusLayout.setVisibility(View.GONE);
            }
        }

        // The controls return to running, then the workout resumes, and then the pager is told it
        // is no longer paused, mirroring the pause order.
        workoutControls.onResumePressed();
        this.callActiveWorkoutResume();
        workoutView.getViewPagerAdapter().onWorkoutPaused(false);

    }

    void onRecoveryButton() {

        if (!AppBuild.isISpinBuild()) {
            if (workoutPauseView != null) {
                workoutPauseView.setVisibility(View.GONE);
            }
        }

        // Only the pause view is hidden here. The recovery panel itself is set up in
        // onBeginRecovery.
        activeWorkout.beginRecovery();
    }

    void onEndWorkoutButton() {

        if (!AppBuild.isISpinBuild()) {
            if (workoutPauseView != null) {
                workoutPauseView.setVisibility(View.GONE);
            }
        }

        // Ending from the pause view or from the auto-pause end card hides the pause view, then
        // saves through endActivity.
        endActivity();
    }

    void startCountdownAlert() {
        DebugLog.i(TAG, "startCountdownAlert()");

        // Checking the cancel flag stops a sensor callback that arrives late from opening a
        // countdown after the user has left.
        if (isCancelling) {
            return;
        }

        if (AppBuild.isISpinBuild()) {
            TextView startNote = (TextView) findViewById(R.id.workout_controls_tap_start);
            startNote.setVisibility(View.VISIBLE);
            startNote.setText(getString(R.string.tap_play_to_begin));
        } else {
            // Show alert popup UI when quick start enabled.
            if (activeWorkout.isQuickStart() && !activeWorkout.isRecording()) {

                // A quick-start workout that is not yet recording builds the countdown alert only
                // while none exists. A second call, from sensor completion or a retVal of -2,
                // therefore cannot start a second countdown.
                if (countDownAlert == null) {
                    int alertStyle = FDTheme.isDarkTheme() ? R.style.ActivityDialog_Dark : R.style.ActivityDialog;
                    countDownAlert = new WorkoutCountdownAlert(WorkoutActivity.this, alertStyle, activeWorkout);
                    countDownAlert.setCancelable(false);
                    countDownAlert.setCanceledOnTouchOutside(false);
                    countDownAlert.setTapInstructionsText(getString(R.string.pause));
                    countDownAlert.setDelegate(new CountdownAlertDelegate());

                    WorkoutProfile workoutProfile = WorkoutProfile.getInstance(this, workoutType.getWorkoutType());
                    // The countdown length comes from this type's profile, in seconds, and is
                    // stored on the alert, which holds the remaining count between ticks.
                    int countDown = workoutProfile.getCountdownTimerSeconds();
                    countDownAlert.setCountdownCount(countDown);

                    countDownAlert.show();

                    // Queued voice feedback is cancelled so the spoken countdown is not delayed or
                    // overlapped by earlier announcements.
                    VoiceFeedback.getInstance(this).cancelAll();

                    // Begin countdown
                    this.countDownToStart();
                }


            } else if (!activeWorkout.isQuickStart()) {
                // else show simple text on screen
                TextView startNote = (TextView) findViewById(R.id.workout_controls_tap_start);
                // Without quick start, only the tap-to-start note is shown, and recording waits
                // for the start button.
                startNote.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * One tick per call. A positive count is displayed, spoken and followed by a tick 1000 ms
     * later. At 0 the alert shows START and starts the workout 750 ms later. For example, a count
     * of 3 shows 3, 2, 1, START, and recording begins about 3.75 s after the first tick.
     */
    void countDownToStart() {

        DebugLog.i(TAG, String.format("countDownToStart isCountDownCanceled:%b", isCountDownCanceled));

        // Pausing the countdown does not remove the tick already posted. That tick reaches this
        // check and returns, which ends the chain.
        if (this.isCountDownCanceled) {
            return;
        }

        int countDownCount = countDownAlert.getCountdownCount();

        String countdownDisplay;
        if (countDownCount > 0) {
            DebugLog.i(TAG, "countDownCount: " + countDownCount);
            countdownDisplay = formatCountdownSeconds(countDownCount);
            activeWorkout.getVoiceTrigger().sayCountdown(countDownCount);

            Handler handler = countDownHandler;
            handler.postDelayed(new Runnable() {
                public void run() {
                    countDownToStart();
                }
            }, 1000);
        } else {
            DebugLog.i(TAG, "countDownCount down to 0 in switch");
            countDownAlert.setTapInstructionsText("");
            countdownDisplay = getString(R.string.start_uppercase);

            // Delay start to allow 'start' to be displayed.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    dismissCountdownAlertAndStart();
                }
            }, 750);
        }
        countDownAlert.setCountdownDisplay(countdownDisplay);
        // The count drops after every tick, including the last one. The next tick therefore reads
        // the decreased value, and a resumed countdown continues from where it was paused.
        countDownAlert.setCountdownCount(countDownCount - 1);
    }

    /**
     * Counts below 60 are shown as plain numbers, so 45 shows as 45. Longer counts use
     * StringUtil.formatSeconds without colons or abbreviations.
     */
    private String formatCountdownSeconds(int countDown) {
        String countdownDisplay = "";
        if (countDown < 60) {
            countdownDisplay = countDown + "";
        } else {
            boolean useColons = false;
            boolean abbreviateText = false;
            countdownDisplay = StringUtil.formatSeconds(countDown, useColons, abbreviateText);
        }
        return countdownDisplay;
    }

    private void dismissCountdownAlert() {
        DebugLog.i(TAG, String.format("dismissAutostartCountdownAlert activeWorkout isRecording:%b", activeWorkout.isRecording()));

        // The cancel flag is raised before the alert is stopped, so any tick still posted returns
        // instead of touching a dismissed alert.
        isCountDownCanceled = true;
        activeWorkout.getVoiceTrigger().stopVoiceCountDown();
        if (countDownAlert != null) {
            countDownAlert.forceStop();
            countDownAlert = null;
        }
    }

    void dismissCountdownAlertAndStart() {
        dismissCountdownAlert();
        // Starts only if the user has not cancelled and recording has not begun, so the delayed
        // start and a start-now tap cannot start the workout twice.
        if (!this.isCancelling && !activeWorkout.isRecording()) {
            startWorkout();
        }
    }

    /**
     * These interface callbacks need no action on this screen, so their bodies are empty.
     */
    @Override
    public void onProgress(int progress) {
    }

    @Override
    public void onSpeedResume() {
    }

    @Override
    public void onSpeedZero() {
    }

    // Listener for the workout view
    private WorkoutView.WorkoutViewListener workoutViewListener = new WorkoutView.WorkoutViewListener() {

        // Lap requests from inside the workout view are forwarded, and are always announced,
        // because true is passed. The other view callbacks are empty.
        @Override
        public void startNewLapWithLapType(int type) {
            activeWorkout.startNewLapWithLapType(type, true);
        }

        @Override
        public void onDeletePicture(int index) {
        }

        @Override
        public void onDeleteWorkout() {
        }

        @Override
        public void onRefreshViews() {
        }

    };

    @Override
    public void onLocationSensorQualityLevelChange(int qualityLevel) {

        // Acts only when the level changes and is below 35, and only while not paused. Levels from
        // 6 to 34 show the poor-quality text, and 5 or below shows the lost text. For example, 20
        // shows poor quality. Only the text changes, so it is seen only while the note is visible.
        if (this.locationSensorQualityLevel != qualityLevel) {
            if (qualityLevel < 35) {
                if (!this.isWorkoutPaused()) {
                    TextView startNote = (TextView) findViewById(R.id.workout_controls_tap_start);
                    if (qualityLevel > 5) {
                        startNote.setText(getString(R.string.poor_gps_quality));
                    } else {
                        startNote.setText(getString(R.string.gps_lost));
                    }
                    DebugLog.e(TAG, "GPS Quality Notification Triggered: " + qualityLevel);
                }
            }
        }

        // The level is stored on every call, so a repeated level never triggers the message again.
        this.locationSensorQualityLevel = qualityLevel;
    }

    /**
     * Starts at 100, so the first report below 35 counts as a change and shows the message.
     */
    private int locationSensorQualityLevel = 100;

    public LinearLayout getLlMaskView() {
        return llMaskView;
    }

    /** ************* BEGIN HELPER CLASSES ********************************/

    public class onSliderListener implements SeekBar.OnSeekBarChangeListener {
        /**
         * Remembers the last accepted slider position. It is reset to 0 whenever the slider snaps
         * back on release.
         */
        int originalProgress = 0;

        /**
         * The thumb level follows the progress on a 0 to 10000 scale using integer division. With
         * a maximum of 100, progress 49 gives (49 + 1) × 100 = 5000. User moves of more than 45
         * from the last accepted value snap back, so tapping straight at 90 from 0 is rejected and
         * the thumb has to be dragged.
         */
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // update the thumb level to follow the progress
            seekBar.getThumb().setLevel((progress + 1) * (10000 / seekBar.getMax()));

            // ignore jumps of more than 45 made by the user
            if (fromUser && progress <= originalProgress + 45 && progress >= originalProgress - 45) {
                originalProgress = progress;
            } else if (fromUser) {
                seekBar.setProgress(originalProgress);
            }
        }

        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        /**
         * Releasing at 87 or more triggers the action: resume when paused, pause when running. A
         * release below 87 snaps back to 0, and while running with the thumb moved it shows a
         * hint. For example, releasing at 90 while running pauses the workout.
         */
        public void onStopTrackingTouch(SeekBar seekBar) {

            if (activeWorkout.isWorkoutPaused()) {
                if (seekBar.getProgress() < 87) {
                    seekBar.setProgress(0);
                    originalProgress = 0;
                } else {
                    DebugLog.i(TAG, "onStopTrackingTouch -> onSlideToPause");
                    seekBar.setProgress(0);
                    originalProgress = 0;
                    onResumeButton();
                }
            } else if (seekBar.getProgress() < 87) {
                if (seekBar.getProgress() > 0) {
                    Toast toast = Toast.makeText(WorkoutActivity.this, getString(R.string.slide_double_tap_pause_icon), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, (workoutControls.getHeight() + 100));
                    toast.show();
                }
                seekBar.setProgress(0);
                originalProgress = 0;
            } else {
                DebugLog.i(TAG, "onStopTrackingTouch -> onSlideToPause");
                seekBar.setProgress(0);
                originalProgress = 0;
                onPauseWorkout();
            }
        }
    }

    /**
     * A double tap toggles the workout: it resumes when paused and otherwise goes through
     * onPauseWorkout, including the assessment warning.
     */
    public class HandleDoubleTapGesture extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (activeWorkout.isWorkoutPaused()) {
                DebugLog.i(TAG, "Slide to pause: Event double tapped");
                onResumeButton();
                return true;
            } else {
                DebugLog.i(TAG, "Slide to pause: Event double tapped");
                onPauseWorkout();
                return true;
            }
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Tablets treat a single tap like a double tap. On phones, a single tap while running
            // only shows the slide-or-double-tap hint.
            if (getResources().getBoolean(R.bool.isTablet)) {
                if (activeWorkout.isWorkoutPaused()) {
                    DebugLog.i(TAG, "Slide to pause: Event double tapped");
                    onResumeButton();
                    return true;
                } else {
                    DebugLog.i(TAG, "Slide to pause: Event double tapped");
                    onPauseWorkout();
                }
            } else {
                if (!isWorkoutPaused()) {
                    Toast toast = Toast.makeText(WorkoutActivity.this, getString(R.string.slide_double_tap_pause_icon), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, (workoutControls.getHeight() + 100));
                    toast.show();
                }
            }
            return super.onSingleTapConfirmed(e);
        }
    }

    /**
     * Attached to the pause strip. A tap re-shows the full pause view outside iSpin builds. A
     * mostly vertical fling of more than 100 px and 100 px/s that moves upward resumes the
     * workout. For example, moving from y = 800 to y = 600 gives diffY = -200 and resumes.
     */
    public class HandleSwipeUpGesture extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {

            if (!AppBuild.isISpinBuild()) {
                setWorkoutControlsPaused();
            }

            workoutControls.setResumed();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2,
                               float velocityX, float velocityY) {
            boolean result = false;
            try {
                float diffY = event2.getY() - event1.getY();
                float diffX = event2.getX() - event1.getX();
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        result = true;
                    }
                } else if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                    // a swipe up resumes the workout
                    if (!(diffY > 0)) {
                        // Screen y grows downward, so a diffY of zero or less means the finger
                        // moved up. Downward flings are consumed without resuming.
                        onResumeButton();
                    }
                    result = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    }

    /**
     * Same tap behaviour as the swipe-up handler. Horizontal and vertical flings above the
     * thresholds are consumed, and neither triggers an action.
     */
    public class HandleSwipeLeftGesture extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {

            if (!AppBuild.isISpinBuild()) {
                setWorkoutControlsPaused();
            }

            workoutControls.setResumed();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2,
                               float velocityX, float velocityY) {
            boolean result = false;
            try {
                float diffY = event2.getY() - event1.getY();
                float diffX = event2.getX() - event1.getX();
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {

                        result = true;
                    }
                } else if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                    result = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    }

    /**
     * Connects the countdown alert's buttons to this activity. A single tap pauses or resumes the
     * countdown, start now skips it, and dismiss cancels the whole workout.
     */
    private class CountdownAlertDelegate implements WorkoutCountdownAlert.WorkoutCountdownAlertDelegate {

        @Override
        public void onPauseResumeTapped() {
            DebugLog.i(TAG, "Countdown: Event single tapped");

            // Single tap is pause, resume
            if (countDownAlert != null) {
                // Toggles the countdown. On resume, the tap note is hidden, the label returns to
                // pause, pending ticks are cleared and a fresh tick runs at once. On pause, the
                // note is shown, the label becomes resume, and the spoken countdown stops.
                isCountDownCanceled = !isCountDownCanceled;
                TextView startNote = (TextView) findViewById(R.id.workout_controls_tap_start);

                if (!isCountDownCanceled) {
                    startNote.setVisibility(View.GONE);
                    countDownAlert.setTapInstructionsText(getString(R.string.pause));
                    // Clearing the handler before calling countDownToStart ensures that a tick
                    // posted before the pause cannot run beside the new chain.
                    countDownHandler.removeCallbacksAndMessages(null);
                    countDownToStart();
                } else {
                    startNote.setVisibility(View.VISIBLE);
                    countDownAlert.setTapInstructionsText(getString(R.string.resume));
                    activeWorkout.getVoiceTrigger().stopVoiceCountDown();
                }
            }

        }

        /**
         * Start now closes the alert and starts immediately, with the same guards against
         * cancelling and double starts as the end of the countdown.
         */
        @Override
        public void onStartNowTapped() {
            DebugLog.i(TAG, "Countdown: Event double tapped");
            dismissCountdownAlertAndStart();
        }

        /**
         * Cancelling from the countdown logs its own page view, then leaves through cancelActivity
         * without saving.
         */
        @Override
        public void onDismissAlertTapped() {
            // Cancel button is pressed
            // track events
            AppAnalyticsManager.getInstance().trackPageView(String.format("/CancelCountdown_<%s>", workoutType.getAnalyticsPageName()));
            cancelActivity();


        }
    }

}
