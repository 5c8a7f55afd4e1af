/*
 * Drives one live workout. It takes readings from a SensorService and from Google Fit, folds them
 * into a Workout record, and runs a one-second timer that advances elapsed time, laps, routine
 * intervals, heart-zone counters and voice alerts. The caller constructs it, calls
 * startWorkoutWithListener to connect sensors and start the timer, then calls startRecording.
 * pauseWorkout and resumeWorkout toggle recording, and stopWorkout or cancelWorkout tear
 * everything down. onDataReceived dispatches each reading by type to a check method whose
 * per-sensor miss counter replays the last good value and finally reports the sensor lost, and
 * onEndDataReceived stores a snapshot of the latest values. beginRecovery starts a heart-rate-only
 * phase that ends itself after two minutes by stopping the workout, and listener callbacks and
 * live-tracking JSON expose the state to the rest of the app.
 */
package com.elvalio.kit.workout;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.elvalio.app.R;
import com.elvalio.app.app.ActivityConfig;
import com.elvalio.app.app.Config;
import com.elvalio.app.konfetti.KonfettiView;
import com.elvalio.app.model.googlefit.GoogleFitClient;
import com.elvalio.app.model.livetracking.LiveActivityTracker;
import com.elvalio.app.model.workout.WorkoutPrepare;
import com.elvalio.app.model.workout.routine.IntervalDef;
import com.elvalio.app.util.RollingAverage;
import com.elvalio.app.voice.VoiceFeedback;
import com.elvalio.app.voice.VoiceTrigger;
import com.elvalio.kit.commerce.MembershipAccess;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.profile.WorkoutProfile;
import com.elvalio.kit.routines.ActiveRoutineInterval;
import com.elvalio.kit.sensors.ActiveSensor;
import com.elvalio.kit.sensors.ActiveSensors;
import com.elvalio.kit.sensors.CycleTire;
import com.elvalio.kit.sensors.SensorList;
import com.elvalio.kit.sensors.SensorService;
import com.elvalio.kit.sensors.SensorTroubleshooter;
import com.elvalio.kit.sensors.dataelement.BPMItem;
import com.elvalio.kit.sensors.dataelement.CadenceItem;
import com.elvalio.kit.sensors.dataelement.DeviceItem;
import com.elvalio.kit.sensors.dataelement.DistanceItem;
import com.elvalio.kit.sensors.dataelement.LocationItem;
import com.elvalio.kit.sensors.dataelement.PowerItem;
import com.elvalio.kit.sensors.dataelement.SpeedItem;
import com.elvalio.kit.sensors.dataelement.StepsCountItem;
import com.elvalio.kit.sensors.googleplay.LocationServices;
import com.elvalio.kit.targetzones.TargetHeartZone;
import com.elvalio.kit.targetzones.TargetHeartZoneSet;
import com.elvalio.kit.targetzones.TargetPowerZone;
import com.elvalio.kit.targetzones.TargetPowerZoneSet;
import com.elvalio.kit.util.CalculatorUtil;
import com.elvalio.kit.util.DateUtil;
import com.elvalio.kit.util.ObservableString;
import com.elvalio.kit.util.SoundUtil;
import com.elvalio.kit.util.UnitsUtil;
import com.elvalio.kit.weblocker.SyncQueue;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.OnDataPointListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActiveWorkout implements SensorService.SensorServiceListener, LocationServices.LocationServicesBroadcastInterface, OnDataPointListener, OnFailureListener, OnSuccessListener<Void> {

    private static final String TAG = "ActiveWorkout";

    /**
     * Consecutive-miss thresholds shared by the check methods. On the 3rd and 6th bad reading in a
     * row the last good item is replayed. From the 9th on, the value is set to -1 and the sensor
     * is reported lost and asked to reconnect once.
     */
    private static final int
            SENSOR_MISSED_FIRST = 3,
            SENSOR_MISSED_SECOND = 6,
            SENSOR_MISSED_THIRD = 9,
            SENSOR_MISSED_GPS = 4;

    /**
     * Window sizes, in readings, for the RollingAverage fields declared further down.
     */
    private static final int CADENCE_SMOOTHING_WINDOW = 3;
    private static final int SPEED_SMOOTHING_WINDOW = 2;
    private static final int STEPS_PER_MINUTE_SMOOTHING_WINDOW = 3;
    private static final int WATTS_SMOOTHING_WINDOW = 3;


    private Workout workout;
    private ActivityConfig activityConfig;
    private WorkoutProfile workoutProfile;
    private SensorService sensorService;
    /**
     * Trial flags set from membership in the constructor. The power flag applies to
     * checkPowerSensor and the ProPlus flag to checkRPMSensor. Each marks its sensor dropped on
     * the first reading at or past sensorTrialLengthSeconds of elapsed time.
     */
    private boolean shouldRemovePowerSensorsForTrial;
    private boolean shouldRemoveProPlusSensorsForTrial;
    /**
     * Compared against the workout's getElapsedSeconds(); 600 is the ten-minute point named in the
     * trial toast text.
     */
    private int sensorTrialLengthSeconds = 600;

    /**
     * Latched to true when the matching trial cutoff fires, so the toast and the drop happen once
     * per workout.
     */
    private boolean hasProPlusSensorsTrialEnded;
    private boolean hasPowerSensorsTrialEnded;
    private ActiveSensors activeSensors;
    /**
     * pause and recording are set together by pauseWorkout, resumeWorkout, startRecording and
     * stopRecording. isComplete is set by stopWorkout and cancelWorkout and is never cleared in
     * this class.
     */
    private boolean pause, recording, isComplete;
    private boolean isActiveBeingSaved;

    private ActiveWorkoutListener listener;

    /**
     * The TimerTask only posts timerFunc to mHandler, so the once-per-second work runs on the
     * handler's thread rather than the timer thread. A non-null timer is what isActive reports.
     */
    private Timer timer;
    private TimerTask timerTask;


    /**
     * Last good item per sensor kind, replayed by the check methods on the 3rd and 6th consecutive
     * miss. resetStats clears only the BPM and speed items.
     */
    private BPMItem lastBPMItem;
    private SpeedItem lastSpeedItem;
    private CadenceItem lastCadenceItem;
    private DistanceItem lastDistanceItem;
    private PowerItem lastPowerItem;
    private StepsCountItem lastStepsCountItem;
    private LocationItem lastLocationItem;
    /**
     * The single sensor whose speed and distance readings are used. checkSpeedSensor and
     * checkDistanceSensor log and ignore readings from any other sensor. It is chosen in
     * buildActiveSensorsForWorkout.
     */
    private ActiveSensor preferredSpeedDistanceSensor;

    /**
     * Set when a read cycle delivered a usable value. onBeginDataReceived clears only the BPM and
     * distance flags.
     */
    private boolean BPMRecvd, cadenceRecvd, speedRecvd, distanceRecvd,
            powerRecvd, stepsCountRecvd, locationRecvd;

    /**
     * True once a sensor kind has delivered at least one good reading. These flags gate the
     * lost-connection and reestablished-connection alerts, so a sensor that never worked triggers
     * neither.
     */
    private boolean BPMWasRecvd, cadenceWasRecvd, speedWasRecvd, distanceWasRecvd,
            powerWasRecvd, stepsCountWasRecvd, locationWasRecvd;

    /**
     * Consecutive bad readings per sensor kind, reset to 0 on each good reading and compared with
     * the SENSOR_MISSED thresholds.
     */
    private int BPMMissed, cadenceMissed, speedMissed, distanceMissed,
            powerMissed, stepsCountMissed, locationMissed;

    private int numSpeedZero;

    private Context context;
    private Date dateFirstSpeedZero;
    public String videoUrl;
    public String videoType;
    private TargetHeartZone currentZS;
    private boolean haveAlertedOutOfZone;
    private boolean isStraddlingZones;
    private boolean isRecoveryComplete;
    private boolean hasWeather;
    private Map<String, Object> weatherDict;
    private int temperature;
    private boolean weatherTaskActive;
    private int weatherStatus;
    private int retryCount;
    private int statusIcon;
    private Date datePauseStarted;
    private int expectedSensorTypes;
    /**
     * A no-argument Handler binds to the Looper of the thread that constructs this object.
     * Construction must therefore happen on a thread with a Looper, and timerFunc runs on that
     * thread.
     */
    private Handler mHandler = new Handler();
    private boolean hasPresentedSensorTrialEndedAlerts;
    private KonfettiView liveWorkoutKonfetti;

    /**
     * this creates the active workout class.  It also creates a workout which will be the master recording of the workout
     */
    public ActiveWorkout(Context context, WorkoutTypeDef workoutTypeDefinition) {
        // Only the application context is kept in this field; Workout and WorkoutProfile below
        // still receive the caller's context.
        this.context = context.getApplicationContext();
        workout = new Workout(context);
        // workoutType is assigned directly and also through setWorkoutType. activityConfig and
        // workoutProfile are then looked up by that type, so these lines must stay in this order.
        workout.workoutType = workoutTypeDefinition.getWorkoutType();
        workout.setWorkoutType(workoutTypeDefinition);
        activityConfig = Config.activityConfig(workout.workoutType);
        workoutProfile = WorkoutProfile.getInstance(context, workout.getWorkoutType());
        // Non-upgraded accounts get the cadence trial cutoff and non-premium accounts the power
        // cutoff.
        shouldRemoveProPlusSensorsForTrial = MembershipAccess.isNotUpgraded(context);
        shouldRemovePowerSensorsForTrial = !MembershipAccess.isPremiumMember(context);
        // mVoiceTrigger must exist before any pause, resume or sensor callback, as those call it
        // without a null check.
        initVoiceTrigger();
        pause = false;
        recording = false;
        isActiveBeingSaved = false;
        currentZS = null;
        archiveFileName = null;
        isVoiceFeedbackInitialized = false;
    }

    boolean isQuickStart = true;
    public boolean isRoutine = false;

    private String activeWorkoutSessionId = null;

    public String getActiveWorkoutSessionId() {
        return activeWorkoutSessionId;
    }

    public void setActiveWorkoutSessionId(String activeWorkoutSessionId) {
        this.activeWorkoutSessionId = activeWorkoutSessionId;
    }

    private boolean isGoogleFitSensorConnected = false;

    /**
     * Order matters here. The listener is stored before buildActiveSensorsForWorkout, and the
     * wheel circumference and speed filter are set before sensorService.start. Only then is the
     * timer scheduled, with no initial delay and a 1000 ms period. Returns whatever
     * SensorService.start returns for the active sensor list.
     */
    public int startWorkoutWithListener(ActiveWorkoutListener listener, KonfettiView liveWorkoutKonfetti) {
        workout.generateTempId();
        sensorService = new SensorService(context);
        sensorService.addListener(this);
        LocationServices.addListener(this);
        // Reset here because resumeWorkout accumulates pause time into this field and timerFunc
        // subtracts it from the elapsed span.
        workout.totalSecondsPaused = 0;
        this.liveWorkoutKonfetti = liveWorkoutKonfetti;

        this.listener = listener;
        buildActiveSensorsForWorkout();

        DebugLog.d(TAG, "startworkoutwithlistener, calling netdatareader start");

        int nSensorCount = 0;
        int nStartReturnCode = 0;
        int j;
        ArrayList<ActiveSensor> sensorArray = activeSensors.getActiveSensors();

        // A null sensor list skips the wheel setup but is still handed to sensorService.start
        // below.
        if (sensorArray != null) {

            nSensorCount = sensorArray.size();
            DebugLog.i(TAG, "startWorkoutWithListener(): nSensorCount: " + nSensorCount);
            if (nSensorCount > 0) {
                for (j = 0; j < nSensorCount; j++) {
                    DebugLog.i(TAG, "startWorkoutWithListener(): sensor: " + sensorArray.get(j).getDescription());

                    // Bike wheel spin tire size... calculate for application to the speed reading
                    if ((sensorArray.get(j).getType() == 5) || (sensorArray.get(j).getType() == 3)) {
                        sensorService.setBikeWheelCircumferenceInFeet(CycleTire.getBikeWheelCircumferenceInFeet(context, sensorArray.get(j).getId(), sensorArray.get(j).getType()));
                    }

                }
            }
        }

        // Hands the 85.0 reasonable-speed value to the service before it starts.
        sensorService.setReasonableSpeedFilter(WORKOUT_REASONABLE_SPEED);

        nStartReturnCode = sensorService.start(sensorArray);
        DebugLog.i(TAG, "startWorkoutWithListener(): sensorService.start(sensorArray) return code: " + nStartReturnCode);

        GoogleFitClient googleFitClient = GoogleFitClient.getInstance();
        // When Google Fit is linked, this object registers as its data listener and as its success
        // and failure callbacks. onSuccess then sets isGoogleFitSensorConnected, which switches
        // step counting from sensor items to Google Fit data points.
        if (googleFitClient.isGoogleFitPartnerLinked()) {
            googleFitClient.checkAndConnectAvailableGoogleFitSensorClient(this, this, this);
        }


        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // An interrupted timer thread skips the post, and timerFunc itself only runs on
                // mHandler's thread.
                if (!Thread.interrupted()) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            timerFunc();
                        }
                    });
                }
            }
        };
        // timerFunc derives elapsed time from wall-clock dates, not from the number of ticks, so a
        // late or skipped tick does not shift the total.
        timer.schedule(timerTask, 0, 1000);

        WorkoutEvent workoutEvent = new WorkoutEvent();
        workoutEvent.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTLAUNCHED);

        // The WORKOUTLAUNCHED event goes to the WorkoutManager singleton, the same channel later
        // used for timer, distance and recovery events.
        WorkoutManager.getInstance(context).processEvent(workoutEvent);

        return nStartReturnCode;
    }

    public void setListener(ActiveWorkoutListener listener) {
        this.listener = listener;
    }

    /**
     * Observable strings the dashboard can watch; setTTSTextForDashboard and setUpdateDashboard
     * push new values into them.
     */
    private ObservableString ttsTextForDashboard = new ObservableString();

    public ObservableString getTtsTextForDashboard() {
        return ttsTextForDashboard;
    }

    private ObservableString updateDashboard = new ObservableString();

    public ObservableString getUpdateDashboard() {
        return updateDashboard;
    }

    /**
     * Clears the workout data and the BPM, speed and distance reception state, so the next
     * readings start fresh. Cadence, power, steps and location counters and their last items are
     * left as they are.
     */
    public void resetStats() {
        workout.clearData();
        BPMWasRecvd = false;
        speedWasRecvd = false;
        distanceWasRecvd = false;
        resetMissedPacketCounters();
        numSpeedZero = 0;
        lastBPMItem = null;
        lastSpeedItem = null;
    }

    private void resetMissedPacketCounters() {
        DebugLog.i(TAG, "resetMissedPacketCounters");
        BPMMissed = 0;
        speedMissed = 0;
        distanceMissed = 0;
    }

    /**
     * With the counters at SENSOR_MISSED_THIRD, the next bad reading raises them to 10 and goes
     * straight to the lost-connection branch, skipping both replays.
     */
    void setMissedPacketCountersToMax() {
        DebugLog.i(TAG, "setMissedPacketCountersToMax");
        BPMMissed = SENSOR_MISSED_THIRD;
        speedMissed = SENSOR_MISSED_THIRD;
        distanceMissed = SENSOR_MISSED_THIRD;
    }


    /**
     * Tears down the timer, location and sensor listeners and the Google Fit client, then
     * finalises the workout: assessment results, routine title in the notes, weather and calories.
     * The listener is set to null early, so anything that must reach it has to be sent before this
     * call.
     */
    public void stopWorkout() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        LocationServices.removeListener(this);

        sensorService.stop();
        sensorService.removeListener(this);
        SyncQueue.resumeQueue(context);
        GoogleFitClient googleFitClient = GoogleFitClient.getInstance();
        if (googleFitClient.isGoogleFitPartnerLinked()) {
            googleFitClient.removeGoogleFitSensorClient(this);
        }

        isComplete = true;
        listener = null;

        // An assessment routine gets a new WorkoutNotes holding the routine name. For any active
        // routine, the notes then get that routine's workout name as their title right after.
        if (getWorkout().getRoutineDef() != null) {
            if (getWorkout().getRoutineDef().isAssessment()) {
                evaluateAssessment();
            }
        }

        if (getWorkout().getActiveRoutine() != null) {
            WorkoutNotes notes = getWorkout().notes;
            notes.title = getWorkout().getActiveRoutine().getWorkoutRoutine().getName();
            getWorkout().setNotes(notes);
        }

        saveWeatherDetail();

        // Calories are finalised only when the workout was recording, paused or in recovery at
        // stop time and holds at least one snapshot.
        if (recording || isWorkoutPaused() || getWorkout().inRecovery) {//workout is completed normally


            if (getWorkout().getSnapshotArray().size() > 0) {

                /**
                 * Set the date UTC of workout
                 */

                workout.dateUTC = DateUtil.formatDateUTC(workout.startTime);

                // Duration is in minutes. For run/walk/hike the average speed becomes a pace of 60
                // / speed: 6.0 gives 10, and a speed of 0 keeps pace at 0 rather than dividing by
                // zero.
                float duration = workout.elapsedSeconds / 60.f;
                Profile profile = Profile.getInstance(context);

                float weight = profile.getWeightInKgs();
                int fitnessLevel = profile.getFitnessLevelInt();

                float pace = getWorkout().getAvgSpeedValue();
                if (getWorkout().getWorkoutTypeDef().isWorkoutTypeDefinitionRunWalkHike()) {
                    pace = getWorkout().getAvgSpeedValue() > 0 ? (60 / getWorkout().getAvgSpeedValue()) : 0;
                }

                float calcCals = CalculatorUtil.getCalories(getWorkout().workoutType, duration, weight, fitnessLevel, pace, 2);
                DebugLog.i(TAG, String.format(Locale.US, "Estimated calories: %f, calories according to hr: %f", calcCals, getWorkout().calories));
                // Heart-rate calories already on the workout are kept when a heart sensor was
                // among the active sensors. Otherwise the estimate replaces them.
                if (!isHeartSensorUsedInWorkout()) {
                    DebugLog.i(TAG, "No heart sensor was used during workout, using Estimated Calories!");
                    getWorkout().calories = calcCals;
                }
            }
        }

        // In recovery, queued voice messages are left to finish; endRecovery calls this method
        // while inRecovery is still true.
        if (!getWorkout().inRecovery) {
            VoiceFeedback.getInstance(context).cancelAll();
        }
    }

    /**
     * Stops the timer and sensors and silences voice output without the finishing steps of
     * stopWorkout: no calorie estimate, assessment, notes or weather copy.
     */
    public void cancelWorkout() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }

        if (timer != null) {
            timer.purge();
            timer.cancel();
            timer = null;
        }

        if (sensorService != null) {
            sensorService.stop();
            sensorService.removeListener(this);
        }

        isComplete = true;
        listener = null;

        VoiceFeedback.getInstance(context).cancelAll();

        if (null != VoiceFeedback.getInstance(context).tts) {
            VoiceFeedback.getInstance(context).tts.stop();
        }
    }


    /**
     * While pause is true, updateBPM outside recovery and the speed, cadence, power and steps
     * updates return early, and timerFunc stops advancing time. The pause start is noted so
     * resumeWorkout can add the pause length.
     */
    public void pauseWorkout() {
        pause = true;
        recording = false;
        workout.setIsRecording(recording);
        VoiceFeedback.getInstance(context).cancelAll();
        mVoiceTrigger.voiceAlertTriggerWorkoutPaused();
        if (datePauseStarted != null) {
            datePauseStarted = null;
        }
        datePauseStarted = new Date();
    }

    public KonfettiView getLiveWorkoutKonfetti() {
        return liveWorkoutKonfetti;
    }

    /**
     * checkHeartAlarms and showAlertsForSplit call the listener without a null check, so one must
     * be set whenever zone changes or lap popups can occur.
     */
    public interface ActiveWorkoutListener {

        void sensorsNeverConnectedForWorkout();

        /**
         * lapSplitNumber is the size of splitsArray right after the split was added, so the first
         * lap is 1.
         */
        void showLapAlertForSplitNumber(int lapSplitNumber, ActiveWorkout activeWorkout);

        /**
         * A sensor stopped delivering data during the workout
         *
         * @param sensorThatFailedConnection
         */
        void lostConnectionDuringWorkout(ActiveSensor sensorThatFailedConnection);

        /**
         * A previously dropped sensor delivers data again
         */
        void reestablishedConnectionDuringWorkout();

        /**
         * Called with each snapshot of the workout, including the recovery snapshots
         *
         * @param wSnapshot
         */
        void onActiveWorkoutSnapshot(WSnapshot wSnapshot);

        /**
         * Called every time the timer function fires, once per second
         */
        void onDataUpdate();

        /**
         * user/system paused or re-started the workout timer
         *
         * @param paused
         */
        void onActiveWorkoutAutoPause(boolean paused);

        void onSpeedZero();

        void onSpeedResume();

        /**
         * transitionFromZone is null and its number -1 when no zone had been entered yet. Zone
         * numbers are 1-based positions from getZoneNumber.
         */
        void zoneTransitionCalled(TargetHeartZone transitionToZone, int transitionToZoneNumber, TargetHeartZone transitionFromZone, int transitionFromZoneNumber,boolean isRoutine);

        /**
         * Sent at most once per routine interval, guarded by that interval's popup flag; the
         * from-number is -1 for the first interval.
         */
        void routineTransitionCalled(int transitionToZoneNumber, TargetHeartZone transitionToZone, int transitionFromZoneNumber);

        void sensorConfigurationComplete();

        void showWorkoutStopDialog();

        void troubleshootSensors(SensorTroubleshooter troubleshooter);

        /**
         * Called on every timer tick, recording or not, for workout types where
         * pairedSensorMattersForWorkout reports that sensor type 7 matters.
         */
        void onLocationSensorQualityLevelChange(int qualityLevel);

        void onBeginRecovery();

        void onEndRecovery();
    }

    @Override
    public BroadcastReceiver locationServicesUserDidStopMoving() {
        return userDidStopMovingBroadcastReceiver;
    }

    /**
     * Auto-pause only asks the listener through onActiveWorkoutAutoPause(true), and only while the
     * setting is on, the workout is recording and it is neither paused nor in recovery. Calling
     * pauseWorkout is left to the listener.
     */
    private BroadcastReceiver userDidStopMovingBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            LocationServices.AutoPauseEvent.Origin eventOrigin = (LocationServices.AutoPauseEvent.Origin) intent.getSerializableExtra("eventOrigin");

            //Only auto-pause if this setting is enabled.
            if (workoutProfile.getAutoPauseSetting() > 0) {
                //Only auto-pause if the workout was actually recording.
                if (workout.isRecording) {
                    //Don't pause if the workout is in recovery mode (that's a pause on top of a pause)
                    if (!isWorkoutPaused() && !isInRecovery()) {
                        if (listener != null) {
                            listener.onActiveWorkoutAutoPause(true);
                        }
                    }
                }
            }
        }
    };

    @Override
    public BroadcastReceiver locationServicesUserDidStartMoving() {
        return userDidStartMovingBroadcastReceiver;
    }

    /**
     * Auto-resume accepts one event origin per workout type. Bike spin workouts resume only on
     * Location events and every other type only on Accelerometer events; the other origin is
     * logged and ignored. Resuming also needs the auto-pause setting on, the workout paused and no
     * recovery.
     */
    private BroadcastReceiver userDidStartMovingBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            LocationServices.AutoPauseEvent.Origin eventOrigin = (LocationServices.AutoPauseEvent.Origin) intent.getSerializableExtra("eventOrigin");


            //Only auto-resume if this setting is enabled.
            if (workoutProfile.getAutoPauseSetting() > 0) {
                //Don't resume if the workout is in recovery mode (that's a pause on top of a pause)
                if (getWorkout().isBikeSpin()) {
                    if (eventOrigin == LocationServices.AutoPauseEvent.Origin.Location) {
                        if (isWorkoutPaused() && !isInRecovery()) {
                            if (listener != null) {
                                listener.onActiveWorkoutAutoPause(false);
                            }
                        }
                    } else {
                        DebugLog.d(TAG, "Ignore Accelerometer Auto Resume event for Bike workout type");
                    }
                } else {
                    if (eventOrigin == LocationServices.AutoPauseEvent.Origin.Accelerometer) {
                        if (isWorkoutPaused() && !isInRecovery()) {
                            if (listener != null) {
                                listener.onActiveWorkoutAutoPause(false);
                            }
                        }
                    } else {
                        DebugLog.d(TAG, "Ignore Location Auto Resume event for non-bike workout type");
                    }
                }
            }
        }
    };

    public boolean isWorkoutPaused() {
        return pause;
    }

    public boolean isInRecovery() {
        return workout.inRecovery;
    }

    public boolean isRecoveryComplete() {
        return isRecoveryComplete;
    }

    /**
     * Adds the pause length in milliseconds to totalSecondsPaused. timerFunc subtracts that total
     * from a millisecond span before dividing by 1000, so both sides stay in milliseconds.
     * Example: a pause from 10:00:00 to 10:00:45 adds 45000.
     */
    public void resumeWorkout() {
        pause = false;
        recording = true;
        workout.setIsRecording(recording);
        VoiceFeedback.getInstance(context).cancelAll();
        mVoiceTrigger.voiceAlertTriggerWorkoutResumed();
        if (datePauseStarted != null) {
            long pauseMillis = System.currentTimeMillis() - datePauseStarted.getTime();
            workout.totalSecondsPaused += (int) pauseMillis;
        }
    }

    /**
     * Sets the start time and the current split start to now. The backup file opened at the end is
     * what timerFunc appends to on each tick.
     */
    public void startRecording() {
        workout.startTime = new Date();
        DebugLog.i(TAG, "startRecording(): startTime = " + workout.startTime.toString());
        workout.startTimeCurrentSplit = new Date();
        // The sensors are read once more before recording turns on: that reading's distance,
        // covered before the start, is dropped, and the workout's readings count from here.
        sensorService.readNow();
        recording = true;
        workout.setIsRecording(recording);
        ActiveWorkoutBackup.openWorkoutBackupFile(context, getWorkout()); // create backup file
    }

    /**
     * Leaves pause untouched and announces completion with the final elapsedSeconds only outside
     * recovery.
     */
    public void stopRecording() {
        recording = false;
        workout.setIsRecording(recording);
        VoiceFeedback.getInstance(context).cancelAll();
        if (!workout.inRecovery) {
            mVoiceTrigger.voiceAlertTriggerWorkoutComplete(workout.elapsedSeconds, false);
        }
    }

    /**
     * Runs inside stopWorkout for assessment routines; the fresh WorkoutNotes replaces any notes
     * already on the workout.
     */
    private void evaluateAssessment() {
        workout.assessmentResults = AssessmentResults.getResultsForWorkout(context, workout);

        //save the routine title in workout notes:
        WorkoutNotes notes = new WorkoutNotes();
        notes.title = getWorkout().getRoutineDef().getName();
        getWorkout().setNotes(notes);
    }


    /**
     * The last workout snapshot and the closing lap are taken before inRecovery is set, so the
     * snapshot lands in the workout snapshots rather than the recovery ones; the end of the
     * workout takes neither again.
     */
    public void beginRecovery() {
        mVoiceTrigger.voiceAlertTriggerRecoveryStarted(false);
        recordAndAddSnapshot();
        startNewLapWithLapType(WSplit.SPLIT_TYPE_END, true);
        workout.inRecovery = true;
        workout.dateRecoveryStarted = new Date();
        if (listener != null) {
            listener.onBeginRecovery();
        }

        WorkoutEvent workoutEvent = new WorkoutEvent();
        workoutEvent.setEventType(WorkoutEvent.WorkoutEventType.RECOVERYSTARTED);
        WorkoutManager.getInstance(context).processEvent(workoutEvent);
    }

    /**
     * The listener is notified first because stopWorkout sets it to null. isRecoveryComplete is
     * set only after stopWorkout returns.
     */
    private void endRecovery() {
        DebugLog.i(TAG, "endRecovery");
        if (listener != null) {
            listener.onEndRecovery();
        }
        stopWorkout();
        isRecoveryComplete = true;
        WorkoutEvent workoutEvent = new WorkoutEvent();
        workoutEvent.setEventType(WorkoutEvent.WorkoutEventType.RECOVERYENDED);
        WorkoutManager.getInstance(context).processEvent(workoutEvent);
    }

    //called once per second
    private void timerFunc() {

        // Time advances only while recording, not paused and not in recovery. During recovery this
        // branch is replaced by the two-minute limit check.
        if (recording && !pause && !getWorkout().inRecovery) {

            Date now = new Date();

            // Elapsed time is the wall-clock span minus the accumulated pause milliseconds.
            // Example: started 10:00:00, now 10:05:30, 30000 ms paused gives 330000 - 30000 =
            // 300000 ms, so elapsedSeconds is 300.
            long nStartTime = workout.startTime.getTime();
            long nEndTime = now.getTime();
            long nDiffTime = (nEndTime - nStartTime);
            nDiffTime = nDiffTime - workout.totalSecondsPaused;
            long nDiffSeconds = (nDiffTime / 1000);
            workout.elapsedSeconds = (int) nDiffSeconds;
            // nDiffTime / 1000 is integer division, so the remaining count drops in whole seconds.
            // With assessmentThresholdValue 600 and 300 s elapsed it is 300, and it goes negative
            // once the threshold has passed.
            workout.remainingIntervalSeconds = (int) Math.ceil(assessmentThresholdValue - (nDiffTime / 1000));

            DebugLog.d(TAG, "Total seconds since start: " + (nEndTime - nStartTime) / 1000 + " & Elapsed Workout Seconds: " + getWorkout().elapsedSeconds);

            // Free workouts check time-based auto laps here; distance-based ones are checked in
            // updateDistance. Structured workouts advance routine intervals and their laps on both
            // paths.
            if (!workout.isStructuredWorkout()) {
                if (WorkoutProfile.getInstance(context, workout.workoutType).autoLapType() == WSplit.SPLIT_TYPE_AUTOTIME) {
                    checkForNewAutoLap();
                }
            } else {
                checkActiveIntervalChangeWithElapsedTimeAndElapsedDistance();
                checkForNewRoutineAutoLap();

            }

            // Current-split time is the plain span since the split started, with no pause time
            // subtracted, unlike elapsedSeconds.
            nStartTime = getWorkout().startTimeCurrentSplit.getTime();
            nEndTime = now.getTime();
            nDiffTime = (nEndTime - nStartTime);

            workout.elapsedSecondsCurrentSplit = (int) (nDiffTime / 1000);

            WorkoutEvent workoutEvent = new WorkoutEvent();
            workoutEvent.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
            WorkoutManager.getInstance(context).processEvent(workoutEvent);

            DebugLog.i(TAG, "Appending to Workout Image: " + getWorkout().elapsedSeconds + " elapsed");
            // Appends the current state to the backup file opened in startRecording, once per
            // tick.
            ActiveWorkoutBackup.appendWorkoutData(getWorkout());

            // The time and zone-coaching voice alerts need a pace from the latest snapshot, so
            // they wait until the first snapshot exists.
            if (getWorkout().snapshotArray.size() > 0) {
                WSnapshot wSnapshot = getWorkout().snapshotArray.get(getWorkout().snapshotArray.size() - 1);
                float pace = wSnapshot.getPace(getWorkout().profile.isUnitOfMeasureStandard());
                int convPace = getWorkout().convertPaceToTimeInSeconds(pace);
                mVoiceTrigger.voiceAlertWorkoutPassedTimeThreshold(getWorkout().elapsedSeconds,
                        (int) getWorkout().getCaloriesForZonePreferenceValue(),
                        getWorkout().getCurrBPMValueAsInt(),
                        convPace, getWorkout().getRollingCaloriesPerMinuteValue(),
                        getWorkout().getSpeedValue(),
                        getWorkout().getAvgSpeedValue(),
                        getWorkout().getTotalDistanceValue(), getWorkout().isHRMUsedAndWorking(), getWorkout().isGPSUsedForSpeedAndDistance());

                mVoiceTrigger.voiceAlertWorkoutZoneCoachingThreshold(getWorkout().elapsedSeconds, currentZS, false);

            }
        } else if (getWorkout().inRecovery) {
            //is recovery done?
            if ((System.currentTimeMillis() - getWorkout().dateRecoveryStarted.getTime()) >= 120000) {
                endRecovery();
            }
        }

        if (listener != null) {
            DebugLog.i(TAG, "about to call listener.onDataUpdate()");
            listener.onDataUpdate();
            if (ActiveSensors.pairedSensorMattersForWorkout(7, getWorkout().getWorkoutType()))
                listener.onLocationSensorQualityLevelChange(getWorkout().getLocationSensorQualityLevelValue());
        }

        // This check does not look at inRecovery, so zone counters keep advancing in recovery as
        // long as recording is still true.
        if (recording && !pause) {
            calcZones();
        }

    }

    /**
     * Advances the active routine interval, called each tick and on each distance update for
     * structured workouts. It measures the current interval from its starting seconds and
     * distance. When the target is reached, it carries the overshoot into the next interval's
     * start, so no time or distance is lost between intervals. An index of -1 marks the routine as
     * finished.
     */
    private void checkActiveIntervalChangeWithElapsedTimeAndElapsedDistance() {

        if (getWorkout().getActiveRoutine().getCurrentActiveIntervalIndex() == -1) {
            return; //routine is finished
        }

        float workoutTotalDistance = getWorkout().getTotalDistanceValue();
        int totalTimeSpentOnWorkout = getWorkout().elapsedSeconds;
        WorkoutProfile workoutProfile = WorkoutProfile.getInstance(context, getWorkout().getWorkoutType());
        ActiveRoutineInterval currentActiveInterval = getWorkout().getActiveRoutine().getCurrentActiveInterval();
        ActiveRoutineInterval nextActiveRoutineInterval = getWorkout().getActiveRoutine().getNextInterval();

        if (null != currentActiveInterval) {
            IntervalDef currentIntervalDef = currentActiveInterval.getIntervalDef();
            //Lets find out which type of workout is it,
            // distance or duration

            float secondRemaining = currentActiveInterval.getSecondsRemaining();

            // While the transition switch is on, this fires on every tick in the last seconds of
            // an interval; the per-interval flag in triggerRoutineTransitionCall limits it to one
            // announcement.
            if (workoutProfile.isRoutineTransitionsSwitchOn() && secondRemaining <=
                    workoutProfile.getRoutineTransitionPopupDuration()) {
                triggerRoutineTransitionCall(nextActiveRoutineInterval, currentActiveInterval, false, getWorkout().getActiveRoutine().getNextIntervalIndex(), getWorkout().getNextSeriesNos());
            }

            // Duration units equal to 1.0 mean the interval is measured in time; any other value
            // is handled as a distance interval below.
            if (currentIntervalDef.getDurationUnits() == 1.0f) {
                //Workout is of type duration
                //We are going to track it with time
                float workoutDefTotalTime = currentIntervalDef.getDuration();
                float sectionElapsedTime =  (totalTimeSpentOnWorkout - currentActiveInterval.getStartingSeconds());

                // Overshoot past the target time, truncated to whole seconds; it stays negative
                // while the interval is still running.
                int timeDiff = (int) (sectionElapsedTime - workoutDefTotalTime);

                float workoutDefTotalDistance = currentActiveInterval.getIntervalDistance();
                float readingDistance = workoutTotalDistance - currentActiveInterval.getStartingDistance();
                float distanceDiff = readingDistance - workoutDefTotalDistance;

                if (timeDiff < 0) {
                    //We are still not finished, let's update the elapsed time
                    currentActiveInterval.setElapsedSeconds(sectionElapsedTime);
                    currentActiveInterval.setElapsedDistance(readingDistance);
                    // calling routine transition from here because routine transition only calls when its on
                    if (totalTimeSpentOnWorkout == 0) {
                        getWorkout().getActiveRoutine().mCurrentActiveIntervalIndex = 0;
                        triggerRoutineTransitionCall(currentActiveInterval, null, true, 1, 1);
                    }

                } else {
                    //We have finished the current interval
                    //Lets set the current interval's elapsed seconds

                    currentActiveInterval.setElapsedSeconds(workoutDefTotalTime);

                    // Example: target 60 s, interval started at 0, tick at 62 s gives timeDiff 2,
                    // so the next interval starts at 62 - 2 = 60 s with 2 s already elapsed. With
                    // total distance 0.5, starting distance 0.3 and interval distance 0.15, the
                    // overshoot of 0.05 puts its starting distance at 0.45.
                    if (getWorkout().getActiveRoutine().getCurrentActiveIntervalIndex() < (getWorkout().getActiveRoutine().getActiveRoutineIntervalCount() - 1)) {
                        //Next interval is active,
                        //Lets set the active time of next interval
                        getWorkout().getActiveRoutine().mCurrentActiveIntervalIndex++;
                        ActiveRoutineInterval nextActiveInterval = getWorkout().getActiveRoutine().getCurrentActiveInterval();
                        if (null != nextActiveInterval) {

                            nextActiveInterval.setStartingSeconds(totalTimeSpentOnWorkout - timeDiff);
                            nextActiveInterval.setElapsedSeconds(timeDiff);
                            nextActiveInterval.setStartingDistance(workoutTotalDistance - distanceDiff);
                            nextActiveInterval.setElapsedDistance(0);
                        }
                    } else {
                        // No interval is left: -1 makes the early return at the top fire and stops
                        // checkForNewRoutineAutoLap from acting.
                        getWorkout().getActiveRoutine().mCurrentActiveIntervalIndex = -1;
                    }

                }

            } else {
                //Workout is of type distance

                float workoutDefTotalDistance = currentIntervalDef.getDuration();
                // For a distance interval, getDuration holds the target distance. Example: target
                // 1.0, interval started at total 2.0, now at 3.1 gives reading 1.1 and overshoot
                // 0.1, so the next interval starts at distance 3.0 with 0.1 already covered.
                float readingDistance = workoutTotalDistance - currentActiveInterval.getStartingDistance();
                float distanceDiff = readingDistance - workoutDefTotalDistance;


                float workoutDefTotalTime = currentActiveInterval.getIntervalDuration();
                float sectionElapsedTime = (totalTimeSpentOnWorkout-currentActiveInterval.getStartingSeconds());

                int timeDiff = (int) (sectionElapsedTime - workoutDefTotalTime);


                if (distanceDiff < 0) {
                    //We are still not finished, let's update the elapsed time
                    currentActiveInterval.setElapsedDistance(readingDistance);
                    currentActiveInterval.setElapsedSeconds(sectionElapsedTime);
                    // While the interval runs, its actual duration is projected as elapsed plus
                    // remaining seconds; once it finishes, the real elapsed time is stored
                    // instead.
                    currentActiveInterval.setActualDurationSeconds(sectionElapsedTime+currentActiveInterval.getSecondsRemaining());
                    if(totalTimeSpentOnWorkout == 0){
                        getWorkout().getActiveRoutine().mCurrentActiveIntervalIndex = 0;
                        triggerRoutineTransitionCall(currentActiveInterval,null,true,1,1);
                    }


                } else {
                    //We have finished the current interval
                    //Lets set the current interval's elapsed seconds

                    currentActiveInterval.setElapsedDistance(workoutDefTotalDistance);

                    currentActiveInterval.setElapsedSeconds(sectionElapsedTime);
                    currentActiveInterval.setActualDurationSeconds(sectionElapsedTime);

                    if (getWorkout().getActiveRoutine().getCurrentActiveIntervalIndex() < (getWorkout().getActiveRoutine().getActiveRoutineIntervalCount() - 1)) {
                        //Next interval is active,
                        //Lets set the active time of next interval
                        getWorkout().getActiveRoutine().mCurrentActiveIntervalIndex++;
                        ActiveRoutineInterval nextActiveInterval = getWorkout().getActiveRoutine().getCurrentActiveInterval();
                        if (null != nextActiveInterval) {
                            nextActiveInterval.setStartingDistance(workoutTotalDistance - distanceDiff);
                            nextActiveInterval.setElapsedDistance(distanceDiff);
                            nextActiveInterval.setStartingSeconds(totalTimeSpentOnWorkout - timeDiff);
                            nextActiveInterval.setElapsedSeconds(0);
                        }
                    } else {
                        getWorkout().getActiveRoutine().mCurrentActiveIntervalIndex = -1;
                    }


                }


            }
        }


    }

    /**
     * Announces a routine interval change by voice and to the listener. Nothing happens without a
     * listener, a target interval or a heart zone set, and once transitionTo's popup flag is set
     * it is not announced again. Series notes and number are sent only for the first interval or
     * when the next interval starts a new segment; otherwise both are empty strings.
     */
    private void triggerRoutineTransitionCall(ActiveRoutineInterval transitionTo, ActiveRoutineInterval transitionFrom, boolean isFirstInterval, int intervalIndex, int seriesNo) {
        if (null != listener && null != transitionTo && !(transitionTo.isTransitionPopUpCalled())) {

            TargetHeartZoneSet targetHeartZoneSet = getWorkout().getTargetHeartZoneSet();
            if (null != targetHeartZoneSet) {

                int transitionToZoneNumber = transitionTo.getIntervalZoneNumber();
                int transitionFromZoneNumber;
                if (transitionFrom == null) {
                    transitionFromZoneNumber = -1;
                } else {
                    transitionFromZoneNumber = transitionFrom.getIntervalZoneNumber();
                }
                TargetHeartZone transitionToNewZone = transitionTo.getIntervalTargetHeartZone(targetHeartZoneSet);
                String seriesNotes;
                String seriesNumber;
                if (!getWorkout().isNextIntervalInCurrentSegment() || isFirstInterval) {

                    if (isFirstInterval) {
                        seriesNotes = getWorkout().getCurrentSeriesNotes();
                    } else {
                        seriesNotes = getWorkout().getNextSeriesNotes();
                    }
                    seriesNumber = "" + seriesNo;
                    DebugLog.e(TAG, getWorkout().getNextIntervalNumber() + " " + ((getWorkout().getActiveRoutine().getActiveSegmentNumber()) + 1) + " " + seriesNotes);
                } else {
                    seriesNotes = "";
                    seriesNumber = "";
                }

                mVoiceTrigger.voiceAlertTriggerRoutineTransitionCalled(transitionToNewZone, transitionToZoneNumber, transitionFromZoneNumber, seriesNotes, transitionTo.getIntervalNotes(), seriesNumber, intervalIndex);
                listener.routineTransitionCalled(transitionToZoneNumber, transitionToNewZone, transitionFromZoneNumber);
                transitionTo.setTransitionPopUpCalled(true);

            }
        }
    }

    /**
     * Passed to SensorService.setReasonableSpeedFilter at start and not compared with any value in
     * this class.
     */
    private static final float WORKOUT_REASONABLE_SPEED = 85.0f;
    public boolean isWorkoutStopDialogShown = false;
    /**
     * Setting this to false makes checkWorkoutStatus return before doing anything.
     */
    public boolean shouldShowWorkoutStopDialog = true;

    /**
     * speedDropStartTime holds a deadline, or -1 when none is pending. Example: a GPS workout past
     * 0.5 distance with speed under 1.0 sets it to now plus 300000 ms, and the first call at or
     * after that time resets it to -1 and asks for the dialog. Run/walk/hike above 15.0, or other
     * trackable types above 50.0, get a 60000 ms deadline. The speed conditions are checked only
     * when the deadline is set.
     */
    private void checkWorkoutStatus() {
        //Infers from the speed and distance of the workout that it has ended,
        //and asks the listener to show a dialog to the user.
        if (!shouldShowWorkoutStopDialog) {
            return;
        }
        if (getWorkout().isRecording() && !isWorkoutPaused()) {

            float speedValue = getWorkout().getSpeedValue();
            float totalDistance = getWorkout().getTotalDistanceValue();
            if (!isWorkoutStopDialogShown) {
                if (getWorkout().hasGPSData() && totalDistance > 0.5 && speedValue < 1.0f && speedDropStartTime == -1) {
                    speedDropStartTime = System.currentTimeMillis() + 1000 * 60 * 5; //Five minutes
                    DebugLog.i(TAG, "End Workout Detected: " + speedDropStartTime);
                } else if (getWorkout().getWorkoutTypeDef().isWorkoutTypeDefinitionRunWalkHike() &&
                        totalDistance > 0.5 && speedValue > 15.0f && speedDropStartTime == -1) {
                    speedDropStartTime = System.currentTimeMillis() + 1000 * 60; //60 seconds
                    DebugLog.i(TAG, "End Workout Detected: " + speedDropStartTime);
                } else if (getWorkout().getWorkoutTypeDef().isWorkoutTypeDefinitionSpeedAndDistanceTrackable() &&
                        totalDistance > 0.5 && speedValue > 50.0f && speedDropStartTime == -1) {
                    speedDropStartTime = System.currentTimeMillis() + 1000 * 60; //60 seconds
                    DebugLog.i(TAG, "End Workout Detected: " + speedDropStartTime);
                }

                long currentTime = System.currentTimeMillis();
                if (speedDropStartTime != -1 && currentTime >= speedDropStartTime) {
                    speedDropStartTime = -1;
                    if (listener != null) {
                        listener.showWorkoutStopDialog();
                    }
                }
            }
        }
    }

    private VoiceTrigger mVoiceTrigger;

    /**
     * Only heart zones are evaluated per tick; the power zone set is read only for the
     * live-tracking payload.
     */
    private void calcZones() {
        calcHeartZones();
    }

    /**
     * Finds the first zone in the set whose BPM range holds the current reading. If none does, it
     * adds one to the out-of-zone counter per call, split into below or above the set's minimum.
     * Example: ranges 100-120 and 121-140 with 130 BPM select the second zone. Alarms are checked
     * only when the previous call was not straddling, and the flag is then updated for the next
     * call.
     */
    private void calcHeartZones() {
        int nCurrBPM = (int) getWorkout().currBPM;
        boolean inZone = false;
        TargetHeartZone currentZS = null;       //current zonestate
        boolean bStraddlingZone = false;
        TargetHeartZoneSet heartZoneSet = getWorkout().heartZoneSet;
        int nZoneCount = heartZoneSet.getNum();
        for (int zi = 0; zi < nZoneCount; zi++) {
            TargetHeartZone zs = heartZoneSet.getTargetHeartZone(zi);
            int nLowBPM = getWorkout().getZoneBPMRangeLow(zs);
            int nHighBPM = getWorkout().getZoneBPMRangeHigh(zs);

            if ((nCurrBPM >= nLowBPM) && (nCurrBPM <= nHighBPM)) {
                inZone = true;
                bStraddlingZone = getWorkout().isBPMStraddlingZone(zs);
                currentZS = zs;
                break;
            }
        }

        if (!inZone) {
            getWorkout().timeInOtherZones++;
            int nMinBPM = (int) heartZoneSet.getMinBPM();
            if (nCurrBPM < nMinBPM) {
                getWorkout().timeInBelowZones++;
            } else {
                getWorkout().timeInAboveZones++;
            }
        }
        if (!bStraddlingZone) {
            haveAlertedOutOfZone = false;

        }


        if (!isStraddlingZones) {
            this.checkHeartAlarms(currentZS);
        }
        isStraddlingZones = bStraddlingZone;
    }

    /**
     * Zones are compared by reference, so an alarm fires only when calcHeartZones picked a
     * different zone object. A null zone, meaning outside every zone, leaves the remembered zone
     * unchanged, so leaving and re-entering the same zone is not announced.
     */
    private void checkHeartAlarms(TargetHeartZone currentZS) {

        if (currentZS != null) {

            if (this.currentZS != null) {

                if (currentZS != this.currentZS) {
                    haveAlertedOutOfZone = mVoiceTrigger.voiceAlertTriggerWorkoutEnteredZone(currentZS, getZoneNumber(currentZS), this.currentZS, getZoneNumber(this
                            .currentZS), false);
                    listener.zoneTransitionCalled(currentZS, getZoneNumber(currentZS), this.currentZS, getZoneNumber(this.currentZS), false);
                }
            } else {

                haveAlertedOutOfZone = mVoiceTrigger.voiceAlertTriggerWorkoutEnteredZone(currentZS, getZoneNumber(currentZS), null, -1, false);
                listener.zoneTransitionCalled(currentZS, getZoneNumber(currentZS), null, -1, false);
            }


            this.currentZS = currentZS;

        }
    }


    /**
     * Returns the 1-based position of the zone in the workout's set, matched with equals. With
     * several equal entries the last one wins, and a zone not in the set yields 1.
     */
    public int getZoneNumber(TargetHeartZone targetHeartZone) {
        int termNumber = 1;

        for (int count = 0; count < workout.heartZoneSet.getNum(); count++) {
            if (targetHeartZone.equals(workout.heartZoneSet.getTargetHeartZone(count))) {
                termNumber = count + 1;

                Log.e("Zone Name", " " + workout.heartZoneSet.getName());
            }
        }

        return termNumber;
    }

    /**
     * Applies one BPM value, dropping -1 as the no-data marker. Outside recovery it is ignored
     * while paused, and totals, extremes and calories change only while recording. In recovery it
     * is used even when paused, and each reading adds a recovery snapshot timed from
     * dateRecoveryStarted.
     */
    private void updateBPM(BPMItem bdi) {
        DebugLog.i(TAG, "paused: " + pause);
        if (pause && !getWorkout().inRecovery) {
            return;
        }

        if (bdi.getDataValue() == -1)
            return;


        getWorkout().currBPM = bdi.getDataValue();
        if (getWorkout().inRecovery) {
            DebugLog.i(TAG, "updateBPM: inRecovery");
            getWorkout().totalRecoveryBeats += getWorkout().currBPM;
            getWorkout().bpmRecoveryReadCount++;
            WSnapshot wSnapshot = getCurrentSnapshot();
            wSnapshot.elapsedSeconds = (int) ((System.currentTimeMillis() - getWorkout().dateRecoveryStarted.getTime()) / 1000);
            getWorkout().aryRecoverySnapshots.add(wSnapshot);
            if (listener != null) {
                listener.onActiveWorkoutSnapshot(wSnapshot);
            }
        } else {
            if (recording) {

                getWorkout().totalBeats += getWorkout().currBPM;
                getWorkout().bpmReadCount++;

                if (getWorkout().currBPM > getWorkout().maxBPM)
                    getWorkout().maxBPM = getWorkout().currBPM;
                if (getWorkout().currBPM > getWorkout().maxBPMForSplit)
                    getWorkout().maxBPMForSplit = getWorkout().currBPM;
                // A minBPM of 0 is treated as unset, so the first recorded reading becomes the
                // minimum.
                if (getWorkout().currBPM < getWorkout().minBPM || getWorkout().minBPM == 0)
                    getWorkout().minBPM = getWorkout().currBPM;


                mVoiceTrigger.voiceAlertTriggerWorkoutAboveMaxHeartrate(getWorkout().getCurrBPMValueAsInt());


                // The calorie change over this one reading feeds the calorie-threshold voice
                // alert. Values are truncated before subtracting: 99.8 then 100.3 gives 99 and
                // 100, an increase of 1.
                int previousCalories = (int)getWorkout().getCaloriesForZonePreferenceValue();
                getWorkout().calcCalories();
                int increaseInCalories = (int) getWorkout().getCaloriesForZonePreferenceValue() - previousCalories;

                if (getWorkout().snapshotArray.size() > 0) {
                    WSnapshot wSnapshot = getWorkout().snapshotArray.get(getWorkout().snapshotArray.size() - 1);
                    float pace = wSnapshot.getPace(getWorkout().profile.isUnitOfMeasureStandard());
                    int convPace = getWorkout().convertPaceToTimeInSeconds(pace);
                    mVoiceTrigger.voiceAlertWorkoutPassedCalorieThreshold(previousCalories, increaseInCalories, getWorkout().getCurrBPMValueAsInt(),
                            getWorkout().elapsedSeconds, convPace,
                            getWorkout().getRollingCaloriesPerMinuteValue(),
                            getWorkout().getSpeedValue(),
                            getWorkout().getAvgSpeedValue(), getWorkout().getTotalDistanceValue(), getWorkout().isHRMUsedAndWorking(), getWorkout().isGPSUsedForSpeedAndDistance());
                }
            }
        }
    }

    private final RollingAverage speedRollingAverage = new RollingAverage(SPEED_SMOOTHING_WINDOW);

    /**
     * Smooths the preferred sensor's speed over the last 2 readings. A NaN or non-positive result
     * becomes 0, since !(speed > 0f) is true for NaN. The workout type then decides whether the
     * value is stored as bike speed or as foot-pod pace.
     */
    private void updateSensorSpeed(SpeedItem sensorDataItem) {
        speedRollingAverage.accept(sensorDataItem.getDataValue());
        float speed = speedRollingAverage.get();
        if (!(speed > 0f)) {
            speed = 0f;
        }
        if (getWorkout().getWorkoutTypeDef().isWorkoutTypeDefinitionRunWalkHike()) {
            //foot pod speed is reported as pace in minutes/mile.
            updateFootPodSpeed(speed);
        } else {
            updateBikeSpeed(speed);
        }
    }

    /**
     * currMPH updates whenever the workout is not paused, but the maxima change only while
     * recording.
     */
    private void updateBikeSpeed(float speed) {

        if (pause)
            return;

        getWorkout().currMPH = speed;
        if (recording) {

            if (getWorkout().currMPH > getWorkout().maxspeed)
                getWorkout().maxspeed = getWorkout().currMPH;
            if (getWorkout().currMPH > getWorkout().maxSpeedForSplit)
                getWorkout().maxSpeedForSplit = getWorkout().currMPH;
        }
    }

    /**
     * For run/walk/hike, currMPH holds the pace from UnitsUtil.mphToMinutesPerMile, while maxspeed
     * and maxSpeedForSplit keep the raw speed. A speed of 0 is stored as 0 without conversion.
     */
    private void updateFootPodSpeed(float speed) {

        if (pause)
            return;

        if (speed == 0) {
            getWorkout().currMPH = 0;
        } else {
            getWorkout().currMPH = UnitsUtil.mphToMinutesPerMile(speed);
        }

        if (recording) {

            if (speed > getWorkout().maxspeed)
                getWorkout().maxspeed = speed;
            if (speed > getWorkout().maxSpeedForSplit)
                getWorkout().maxSpeedForSplit = speed;


        }
    }

    /**
     * -999999 serves both as the no-altitude input value and as the unset marker for start, max
     * and min. Current and end altitude update even when not recording; start and the extremes
     * change only while recording.
     */
    private void updateAltitude(float altitude) {
        if (pause) {
            return;
        }

        if (altitude != -999999) {
            getWorkout().altitudeEnd = altitude;
            getWorkout().altitudeCurrent = altitude;

            if (recording) {
                if (getWorkout().altitudeStart == -999999) {
                    getWorkout().altitudeStart = altitude;
                }
                if ((getWorkout().altitudeMax == -999999) || (altitude > getWorkout().altitudeMax)) {
                    getWorkout().altitudeMax = altitude;
                }
                if ((getWorkout().altitudeMin == -999999) || (altitude < getWorkout().altitudeMin)) {
                    getWorkout().altitudeMin = altitude;
                }
            }
        }
    }

    /**
     * The argument is a distance increment, not a running total, and is added only while
     * recording. The voice alert and the WORKOUTDISTANCE event get the distance from before the
     * increment and wait for the first snapshot. Free workouts with distance auto laps check laps
     * here, and structured workouts advance their routine.
     */
    private void updateDistance(float nNewDistanceDelta) {


        if (recording) {
            //make sure this is not the very first snapshot
            if (getWorkout().snapshotArray.size() > 0) {
                mVoiceTrigger.voiceAlertWorkoutPassedDistanceThreshold(getWorkout().distance, nNewDistanceDelta);
                WorkoutEvent workoutEvent = new WorkoutEvent();
                workoutEvent.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTDISTANCE);
                WorkoutManager.getInstance(context).processEvent(workoutEvent);
            }
            getWorkout().distance += nNewDistanceDelta;

            if (!workout.isStructuredWorkout()) {
                if (WorkoutProfile.getInstance(context, workout.workoutType).autoLapType() == WSplit.SPLIT_TYPE_AUTODISTANCE) {
                    checkForNewAutoLap();
                }
            }else{
                checkActiveIntervalChangeWithElapsedTimeAndElapsedDistance();
                checkForNewRoutineAutoLap();
            }

            getWorkout().elapsedSecondsForReadingInterval = getWorkout().elapsedSeconds;
        }
    }

    private final RollingAverage cadenceRollingAverage = new RollingAverage(CADENCE_SMOOTHING_WINDOW);

    /**
     * Cadence values go in unsmoothed, with -1 skipped as the no-data marker. The totals and
     * counts feed the figures copied into each lap split.
     */
    private void updateRPM(CadenceItem cadenceDataItem) {
        if (pause)
            return;

        if (cadenceDataItem.getDataValue() == -1)
            return;

        float rpm = cadenceDataItem.getDataValue();
        getWorkout().currRPM = rpm;
        if (recording) {
            getWorkout().totalRPM += getWorkout().currRPM;
            getWorkout().numRpmReadings++;
            if (getWorkout().currRPM > getWorkout().maxRPM)
                getWorkout().maxRPM = getWorkout().currRPM;
            if (getWorkout().currRPM < getWorkout().minRPM)
                getWorkout().minRPM = getWorkout().currRPM;
            if (getWorkout().currRPM > getWorkout().maxRPMForSplit)
                getWorkout().maxRPMForSplit = getWorkout().currRPM;
        }

    }

    private final RollingAverage wattsRollingAverage = new RollingAverage(WATTS_SMOOTHING_WINDOW);

    /**
     * Accepts readings above -1 and up to 2999 watts; anything else is dropped before it touches
     * the workout. The per-kg values are refreshed from the workout after each recorded reading.
     */
    private void updatePower(PowerItem powerDataItem) {
        if (pause) {
            return;
        }

        if (powerDataItem.getDataValue() <= -1 || powerDataItem.getDataValue() > 2999) {
            return;
        }

        float watts = powerDataItem.getDataValue();

        getWorkout().watts = watts;
        if (recording) {
            getWorkout().totalWatts += getWorkout().watts;
            getWorkout().wattsReadCount++;
            if (getWorkout().watts > getWorkout().maxWatts) {
                getWorkout().maxWatts = getWorkout().watts;
            }
            if (getWorkout().watts < getWorkout().minWatts) {
                getWorkout().minWatts = getWorkout().watts;
            }
            getWorkout().wattsPerKg = getWorkout().getWattsPerKgValue();
            getWorkout().maxWattsPerKg = getWorkout().getMaxWattsPerKgValue();

            if (getWorkout().watts > getWorkout().maxWattsForSplit)
                getWorkout().maxWattsForSplit = getWorkout().watts;
        }

    }

    /**
     * Sensor step counts are doubled before being added, so an item value of 12 adds 24 steps.
     * They are ignored once Google Fit reports a connection, and steps then come only from
     * onDataPoint.
     */
    private void updateStepsCount(StepsCountItem stepsCountItem) {
        if (!pause && !isGoogleFitSensorConnected) {
            if (recording) {
                updateStepsCount((int) stepsCountItem.getDataValue() * 2);
            }
        }
    }

    private final RollingAverage stepsRollingAverage = new RollingAverage(STEPS_PER_MINUTE_SMOOTHING_WINDOW);

    /**
     * Adds steps while recording and turns the smoothed per-read count into steps per minute.
     * Example: a smoothed 9 steps per read gives 180 steps per minute.
     */
    private void updateStepsCount(int stepsCount) {
        if (pause)
            return;

        if (recording) {
            getWorkout().steps += stepsCount;

            // Convert to steps per minute...
            // stepsPerSensorRead * (60_seconds / readIntervalInSeconds)... readIntervalInSeconds is *likely* to always be 3
            stepsRollingAverage.accept(stepsCount);
            float averageStepsPerSensorRead = stepsRollingAverage.get();
            float stepsPerMinute = averageStepsPerSensorRead > 0f ? averageStepsPerSensorRead * 20f : 0f;// 20 = 60 / 3

            getWorkout().currStepsPerMinute = (int) stepsPerMinute;
            if (getWorkout().currStepsPerMinute > getWorkout().maxStepsPerMinute)
                getWorkout().maxStepsPerMinute = getWorkout().currStepsPerMinute;
        }
    }


    /**
     * Closes the current lap by storing a WSplit with the cumulative workout totals at this moment
     * and the per-split maxima, then resets the split timer, distance and maxima. At most 200
     * splits are kept; further calls do nothing. The same standard-unit total is always stored as
     * GPS distance, and also as foot-pod or bike-sensor distance for those workout types.
     */
    public void startNewLapWithLapType(int autoLapType, boolean showPopUp) {

        if (getWorkout().splitsArray.size() >= 200) {
            return;
        }

        WSplit split = new WSplit();
        split.type = autoLapType;

        float calculatedDistanceForSplit = getWorkout().getTotalDistanceValueInStandard();

        if (getWorkout().getWorkoutTypeDef().isWorkoutTypeDefinitionRunWalkHike()) {
            split.setTotalFootpodDistance(calculatedDistanceForSplit);
        }

        if (getWorkout().isBikeSpin()) {
            split.setTotalBikeSensorDistance(calculatedDistanceForSplit);
        }

        split.setTotalGPSDistance(calculatedDistanceForSplit);

        if (getWorkout().hasCadenceData()) {
            split.setTotalRPM(getWorkout().totalRPM);
            split.setTotalRPMReadings(getWorkout().numRpmReadings);
            split.setMaxRPM((int) Math.ceil(getWorkout().maxRPMForSplit));
        }

        if (getWorkout().hasPowerData()) {
            split.setTotalWatts(getWorkout().totalWatts);
            split.setTotalWattsReadings(getWorkout().wattsReadCount);
            split.setMaxWatts((int) getWorkout().maxWattsForSplit);
        }

        split.setMaxSpeed(getWorkout().maxSpeedForSplit);

        if (getWorkout().hasHeartData()) {
            split.setTotalBeats((int) getWorkout().totalBeats);
            split.setBpmReadCount((int) getWorkout().bpmReadCount);
            split.setMaxBPM((int) getWorkout().maxBPMForSplit);
        }

        int tempCurrentSecondsForSplit = getWorkout().elapsedSeconds;

        split.setTotalSeconds(tempCurrentSecondsForSplit);
        if (getWorkout().currentCoordinate != null) {
            split.setLatitude(getWorkout().currentCoordinate.getLatitude());
            split.setLongitude(getWorkout().currentCoordinate.getLongitude());
        }
        split.setTotalBeats((int) getWorkout().totalBeats);
        split.setBpmReadCount((int) getWorkout().bpmReadCount);

        //update the workout:
        DebugLog.i(TAG, String.format(Locale.US, "NEW LAP: dist: %f, sec: %d", calculatedDistanceForSplit, tempCurrentSecondsForSplit));

        getWorkout().splitsArray.add(split);

        // An END split, as used when recovery begins, skips the vibrate, chime and popup.
        if (autoLapType != WSplit.SPLIT_TYPE_END) {
            showAlertsForSplit(split, showPopUp);
        }

        //start a new split :
        getWorkout().currentSplitDistance = 0;
        getWorkout().startTimeCurrentSplit = new Date();
        getWorkout().elapsedSecondsCurrentSplit = 0;

        getWorkout().maxBPMForSplit = 0;
        getWorkout().maxWattsForSplit = 0;
        getWorkout().maxRPMForSplit = 0;
        getWorkout().maxSpeedForSplit = 0;
    }

    /**
     * Vibrate and chime follow the profile switches alone. The popup also needs showPopUp and
     * calls the listener directly.
     */
    private void showAlertsForSplit(WSplit split, boolean showPopUp) {
        DebugLog.i(TAG, "showAlertsForSplit()");

        if (WorkoutProfile.getInstance(context, workout.workoutType).isLapVibrateAlertOn()) {
            SoundUtil.getInstance(context).playVibrate(2000);
        }

        if (WorkoutProfile.getInstance(context, workout.workoutType).isLapChimeAlertOn()) {
            SoundUtil.getInstance(context).playInternalSound("Ping");
        }
        
        if (WorkoutProfile.getInstance(context, workout.workoutType).isLapPopupAlertOn() && showPopUp) {
            listener.showLapAlertForSplitNumber(getWorkout().splitsArray.size(), this);
        }
    }

    /**
     * Compares the running lap with the profile's auto-lap threshold and returns whether a lap was
     * started. For metric profiles the lap distance is converted from miles to kilometres first,
     * so a 0.7 mile lap counts as about 1.13 km and passes a 1.0 threshold.
     */
    private boolean checkForNewAutoLap() {
        DebugLog.i(TAG, "checkForNewAutoLap()");
        boolean didStartNewLap = false;
        float currSplitDistance = getWorkout().getCurrentLapDistanceValue();
        int currSplitDuration = getWorkout().getCurrentLapDurationValue();
        float autoLapDistance = WorkoutProfile.getInstance(context, workout.workoutType).autoLapDistance();
        int autoLapDuration = WorkoutProfile.getInstance(context, workout.workoutType).autoLapDuration();

        if (!getWorkout().profile.isUnitOfMeasureStandard()) {
            currSplitDistance = UnitsUtil.milesToKilometers(currSplitDistance);
        }

        DebugLog.i(TAG, "AutoLap curr split distance: " + currSplitDistance + "  and " +
                "AutoLap curr split duration: " + currSplitDuration);

        DebugLog.i(TAG, "AutoLapDistance: " + autoLapDistance + "  and   " +
                "AutoLapDuration: " + autoLapDuration);
        if (WorkoutProfile.getInstance(context, workout.workoutType).autoLapType() == WSplit.SPLIT_TYPE_AUTODISTANCE) {

            if (currSplitDistance >= autoLapDistance) {
                DebugLog.i(TAG, "Crossed auto-threshold distance.");
                startNewLapWithLapType(WSplit.SPLIT_TYPE_AUTODISTANCE, true);
                didStartNewLap = true;
            }

        } else if (WorkoutProfile.getInstance(context, workout.workoutType).autoLapType() == WSplit.SPLIT_TYPE_AUTOTIME) {

            if (currSplitDuration >= autoLapDuration) {
                DebugLog.i(TAG, "Crossed auto-threshold duration.");
                startNewLapWithLapType(WSplit.SPLIT_TYPE_AUTOTIME, true);
                didStartNewLap = true;
            }
        }

        return didStartNewLap;
    }

    /**
     * Routine version of the auto-lap check. The threshold comes from the current interval's
     * distance or duration, chosen by its duration units. Nothing happens once the routine has
     * finished or has no active interval.
     */
    private boolean checkForNewRoutineAutoLap() {
        DebugLog.i(TAG, "checkForNewAutoLap()");
        boolean didStartNewLap = false;
        if(getWorkout().getActiveRoutine() == null || getWorkout().getActiveRoutine().getCurrentActiveInterval() == null || getWorkout().getActiveRoutine().mCurrentActiveIntervalIndex <= -1){
            DebugLog.i(TAG, "checkForNewAutoLap active routine is null aor active interval is null. Might be routine is completed.");
            return false;
        }
        float currSplitDistance = getWorkout().getCurrentLapDistanceValue();
        int currSplitDuration = getWorkout().getCurrentLapDurationValue();
        ActiveRoutineInterval activeRoutineInterval = getWorkout().getActiveRoutine().getCurrentActiveInterval();
        float autoLapDistance = activeRoutineInterval.getIntervalDistance();
        int autoLapDuration = activeRoutineInterval.getIntervalDuration();

        if (!getWorkout().profile.isUnitOfMeasureStandard()) {
            currSplitDistance = UnitsUtil.milesToKilometers(currSplitDistance);
        }

        DebugLog.i(TAG, "AutoLap curr split distance: " + currSplitDistance + "  and " +
                "AutoLap curr split duration: " + currSplitDuration);

        DebugLog.i(TAG, "AutoLapDistance: " + autoLapDistance + "  and   " +
                "AutoLapDuration: " + autoLapDuration);
        if (activeRoutineInterval.getIntervalDef().getDurationUnits() == WSplit.SPLIT_TYPE_ROUTINE_DISTANCE) {

            if (currSplitDistance >= autoLapDistance) {
                DebugLog.i(TAG, "Crossed auto-threshold distance.");
                startNewLapWithLapType(WSplit.SPLIT_TYPE_AUTODISTANCE, true);
                didStartNewLap = true;
            }

        } else if (activeRoutineInterval.getIntervalDef().getDurationUnits() == WSplit.SPLIT_TYPE_ROUTINE_TIME) {

            if (currSplitDuration >= autoLapDuration) {
                DebugLog.i(TAG, "Crossed auto-threshold duration.");
                startNewLapWithLapType(WSplit.SPLIT_TYPE_AUTOTIME, true);
                didStartNewLap = true;
            }
        }

        return didStartNewLap;
    }

    /**
     * Validates one heart reading and returns true only for a positive value. Positive values
     * count as received, clear the dropped flag and, after a drop, announce the reconnection;
     * values above 240 are replaced by the last good value or by 240. Zero or negative values
     * count as misses and follow the SENSOR_MISSED sequence. If no good reading has arrived yet,
     * the first bad item is kept as lastBPMItem.
     */
    private boolean checkBPMSensor(BPMItem bdi) {
        if (bdi == null)
            return false;

        ActiveSensor sensor = bdi.getSensor();
        if (bdi.getDataValue() > 0) {

            if ((listener != null) && (sensor.hasConnectionDropped() && BPMWasRecvd)) {
                listener.reestablishedConnectionDuringWorkout();
                mVoiceTrigger.voiceAlertTriggerSensorReconnected();
            }

            BPMRecvd = true;
            sensor.setConnectionDropped(false);

            if (bdi.getDataValue() > 240) { // implausible value
                if (lastBPMItem != null) {
                    bdi.setDataValue(lastBPMItem.getDataValue());
                } else {
                    bdi.setDataValue(240);
                }
            }

            updateBPM(bdi);

            lastBPMItem = bdi;

            BPMMissed = 0;
            BPMWasRecvd = true;
            return true;
        } else {
            BPMMissed++;
            if (lastBPMItem == null)
                lastBPMItem = bdi;

            if (BPMMissed == SENSOR_MISSED_FIRST) {
                DebugLog.i(TAG, "checkBPMSensor, SENSOR_MISSED_FIRST, using last bpm item");
                updateBPM(lastBPMItem);
            } else if (BPMMissed == SENSOR_MISSED_SECOND) {
                DebugLog.i(TAG, "checkBPMSensor, SENSOR_MISSED_SECOND, using last bpm item");
                updateBPM(lastBPMItem);
            } else if (BPMMissed >= SENSOR_MISSED_THIRD) {
                DebugLog.i(TAG, "checkBPMSensor, SENSOR_MISSED_THIRD, setting curr bpm to -1");
                getWorkout().currBPM = -1;
                // Lost-connection handling runs once per drop: the sensor must not already be
                // marked dropped and must have delivered data before. The reconnect request is
                // made even without a listener.
                if (!sensor.hasConnectionDropped() && BPMWasRecvd) {
                    DebugLog.i(TAG, "checkBPMSensor: , retrying connection");
                    if (listener != null) {
                        listener.lostConnectionDuringWorkout(sensor);
                        mVoiceTrigger.voiceAlertTriggerSensorDisconnected();
                    }
                    sensorService.reconnectLostSensor(sensor);
                    sensor.setConnectionDropped(true);
                }
            }


        }
        return false;
    }

    /**
     * Speed from any sensor but the preferred one is ignored. Positive values are used unless the
     * workout is indoors and the sensor is type 7. An exact 0 sets currMPH to 0 and counts as
     * received without a miss. Negative values outdoors are misses, but none are counted before
     * the first positive reading.
     */
    private boolean checkSpeedSensor(SpeedItem speedItem) {
        if (speedItem == null)
            return false;

        ActiveSensor sensor = speedItem.getSensor();
        if (sensor == null) {
            DebugLog.i(TAG, "checkSpeedSensor: sensor null");
            return false;
        }

        if (preferredSpeedDistanceSensor != null &&
                preferredSpeedDistanceSensor.getId().equals(sensor.getId())) {

            if (speedItem.getDataValue() > 0) {

                if ((listener != null) && (sensor.hasConnectionDropped() && speedWasRecvd)) {
                    listener.reestablishedConnectionDuringWorkout();
                    mVoiceTrigger.voiceAlertTriggerSensorReconnected();
                }
                speedRecvd = true;
                sensor.setConnectionDropped(false);
                lastSpeedItem = speedItem;
                speedMissed = 0;
                speedWasRecvd = true;
                DebugLog.i(TAG, String.format(Locale.US, "checkSpeedSensor, speed is %f", speedItem.getDataValue()));
                if (workout.isLocationIndoors() && sensor.getSensor().getType() == 7) {
                    // indoors, the location sensor does not update the speed
                } else {
                    updateSensorSpeed(speedItem);
                }
                return true;
            } else {

                //if user is indoor and location sensor is the speed sensor.
                if (workout.isLocationIndoors()) {
                    return false;
                }

                if (speedItem.getDataValue() == 0) {
                    DebugLog.i(TAG, "checkSpeedSensor, speed item is zero");
                    getWorkout().currMPH = 0f;
                    speedMissed = 0;
                    speedRecvd = true;
                    sensor.setConnectionDropped(false);
                    return false;
                }

                if (lastSpeedItem == null)
                    return false;

                speedMissed++;
                if (speedMissed == SENSOR_MISSED_FIRST) {
                    DebugLog.i(TAG, "checkSpeedSensor, SENSOR_MISSED_FIRST, using last speed item: " + speedMissed);
                    updateSensorSpeed(lastSpeedItem);
                } else if (speedMissed == SENSOR_MISSED_SECOND) {
                    DebugLog.i(TAG, "checkSpeedSensor, SENSOR_MISSED_SECOND, using last speed item");
                    updateSensorSpeed(lastSpeedItem);
                } else if (speedMissed >= SENSOR_MISSED_THIRD) {
                    DebugLog.i(TAG, "checkSpeedSensor, SENSOR_MISSED_THIRD");
                    getWorkout().currMPH = -1;
                    if (!sensor.hasConnectionDropped() && speedWasRecvd) {
                        DebugLog.i(TAG, "checkSpeedSensor: , retrying connection");
                        if (listener != null) {
                            listener.lostConnectionDuringWorkout(sensor);
                            mVoiceTrigger.voiceAlertTriggerSensorDisconnected();
                        }
                        sensorService.reconnectLostSensor(sensor);
                        sensor.setConnectionDropped(true);
                    }
                }


            }
        } else {
            DebugLog.i(TAG, String.format(Locale.US, "speed from sensor: %s ignored, as it is not the preferred sensor. speed value: %1.2f", sensor.getDescription(), speedItem.getDataValue()));
        }

        return false;
    }

    /**
     * Cadence follows the same miss sequence as heart rate but accepts 0 as valid. The trial check
     * comes first: for a trial account, the first reading at or after sensorTrialLengthSeconds
     * marks the sensor dropped, shows a toast and is discarded.
     */
    private boolean checkRPMSensor(CadenceItem rpmItem) {
        if (rpmItem == null)
            return false;

        ActiveSensor sensor = rpmItem.getSensor();
        if (sensor == null) {
            DebugLog.i(TAG, "checkRPMSensor: sensor null");
            return false;
        }

        if (shouldRemoveProPlusSensorsForTrial && !hasProPlusSensorsTrialEnded) {
            if (getWorkout().getElapsedSeconds() >= sensorTrialLengthSeconds) {
                DebugLog.i(TAG, "Cadence trial has reached 10 minutes. Setting sensor connection dropped!");
                Toast.makeText(context, R.string.cadence_trial_has_reached_10_minutes_, Toast.LENGTH_LONG).show();
                sensor.setConnectionDropped(true);
                hasProPlusSensorsTrialEnded = true;
                return false;
            }
        }

        if (rpmItem.getDataValue() >= 0) {

            if ((listener != null) && (sensor.hasConnectionDropped() && cadenceWasRecvd)) {
                listener.reestablishedConnectionDuringWorkout();
                mVoiceTrigger.voiceAlertTriggerSensorReconnected();
            }

            cadenceRecvd = true;
            sensor.setConnectionDropped(false);
            updateRPM(rpmItem);
            lastCadenceItem = rpmItem;
            cadenceMissed = 0;
            cadenceWasRecvd = true;
            return true;
        } else {
            cadenceMissed++;
            if (lastCadenceItem == null)
                lastCadenceItem = rpmItem;

            if (cadenceMissed == SENSOR_MISSED_FIRST) {
                DebugLog.i(TAG, "checkRPMSensor, SENSOR_MISSED_FIRST, using last cadence item");
                updateRPM(lastCadenceItem);
            } else if (cadenceMissed == SENSOR_MISSED_SECOND) {
                DebugLog.i(TAG, "checkRPMSensor, SENSOR_MISSED_SECOND, using last cadence item");
                updateRPM(lastCadenceItem);
            } else if (cadenceMissed >= SENSOR_MISSED_THIRD) {
                DebugLog.i(TAG, "checkRPMSensor, SENSOR_MISSED_THIRD");
                getWorkout().currRPM = -1;
                if (!sensor.hasConnectionDropped() && cadenceWasRecvd) {
                    DebugLog.i(TAG, "checkRPMSensor: , retrying connection");
                    if (listener != null) {
                        listener.lostConnectionDuringWorkout(sensor);
                        mVoiceTrigger.voiceAlertTriggerSensorDisconnected();
                    }
                    sensorService.reconnectLostSensor(sensor);
                    sensor.setConnectionDropped(true);
                }
            }


        }
        return false;
    }

    /**
     * Only the preferred sensor's distance counts, passed to updateDistance as an increment. When
     * the device prefers GPS but no enabled GPS sensor exists, sensor distance is refused here and
     * onDataPoint takes Google Fit distance instead. Distance readings have no miss counting.
     */
    private boolean checkDistanceSensor(DistanceItem distanceDataItem) {
        if (distanceDataItem == null)
            return false;

        ActiveSensor sensor = distanceDataItem.getSensor();
        if (sensor == null) {
            DebugLog.i(TAG, "checkDistanceSensor: sensor null");
            return false;
        }

        if (preferredSpeedDistanceSensor != null && preferredSpeedDistanceSensor.getId().equals(sensor.getId())) {

            // check if user wants GPS distance, but there is no GPS sensor
            if (DeviceConfig.getInstance(context).preferGPSForDistance()
                    && (activeSensors.getGPSSensor() == null || !activeSensors.getGPSSensor().getSensorEnabled())) {
                DebugLog.i(TAG, "Prefer Sensor for Distance is GPS, but GPS sensor is might be null or not enable!");
                return false;
            }

            if (distanceDataItem.getDataValue() > 0) {

                sensor.setConnectionDropped(false);
                distanceRecvd = true;
                distanceMissed = 0;
                distanceWasRecvd = true;
                float distanceValue = distanceDataItem.getDataValue();
                DebugLog.i(TAG, String.format(Locale.US, "checkDistanceSensor: updating distance value for workout: %1.2f", distanceValue));
                if (workout.isLocationIndoors() && sensor.getSensor().getType() == 7) {
                    // indoors, the location sensor does not update the distance
                } else {
                    updateDistance(distanceValue);
                }
                return true;
            } else {

                if (ActiveSensors.pairedSensorMattersForWorkout(sensor.getSensor(), getWorkout().workoutType)) {
                    if (distanceDataItem.getDataValue() == 0) {
                        //a zeroed distance from a paired sensor still counts as received
                        distanceRecvd = true;
                    }
                }
            }
        } else {
            DebugLog.i(TAG, String.format(Locale.US, "distance from sensor: %s ignored, as it is not the preferred sensor. distance value: %1.2f", sensor.getDescription(), distanceDataItem.getDataValue()));
        }

        return false;
    }

    /**
     * Same pattern as checkRPMSensor, with its own power trial flag. Accepted values then pass the
     * range check in updatePower.
     */
    private boolean checkPowerSensor(PowerItem powerDataItem) {
        if (powerDataItem == null)
            return false;

        ActiveSensor sensor = powerDataItem.getSensor();

        if (shouldRemovePowerSensorsForTrial && !hasPowerSensorsTrialEnded) {
            if (getWorkout().getElapsedSeconds() >= sensorTrialLengthSeconds) {
                DebugLog.i(TAG, "Power trial has reached 10 minutes. Setting sensor connection dropped!");
                Toast.makeText(context, R.string.cadence_trial_has_reached_10_minutes_, Toast.LENGTH_LONG).show();
                sensor.setConnectionDropped(true);
                hasPowerSensorsTrialEnded = true;
                return false;
            }
        }

        if (powerDataItem.getDataValue() >= 0) {

            if ((listener != null) && (sensor.hasConnectionDropped() && powerWasRecvd)) {
                listener.reestablishedConnectionDuringWorkout();
                mVoiceTrigger.voiceAlertTriggerSensorReconnected();
            }

            powerRecvd = true;
            sensor.setConnectionDropped(false);
            updatePower(powerDataItem);
            lastPowerItem = powerDataItem;
            powerMissed = 0;
            powerWasRecvd = true;
            return true;
        } else {
            powerMissed++;
            if (lastPowerItem == null)
                lastPowerItem = powerDataItem;

            if (powerMissed == SENSOR_MISSED_FIRST) {
                DebugLog.i(TAG, "checkPowerSensor, SENSOR_MISSED_FIRST, using last power item");
                updatePower(lastPowerItem);
            } else if (powerMissed == SENSOR_MISSED_SECOND) {
                DebugLog.i(TAG, "checkPowerSensor, SENSOR_MISSED_SECOND");
                updatePower(lastPowerItem);
            } else if (powerMissed >= SENSOR_MISSED_THIRD) {
                getWorkout().watts = -1;
                if (!sensor.hasConnectionDropped() && powerWasRecvd) {
                    DebugLog.i(TAG, "checkPowerSensor: , retrying connection");
                    if (listener != null) {
                        listener.lostConnectionDuringWorkout(sensor);
                        mVoiceTrigger.voiceAlertTriggerSensorDisconnected();
                    }
                    sensorService.reconnectLostSensor(sensor);
                    sensor.setConnectionDropped(true);
                }
            }
        }
        return false;
    }

    /**
     * Step items have no connection handling. Non-negative values are applied; negative ones from
     * an enabled sensor count as misses, which replay the last item on the 3rd and 6th miss only
     * if it held a positive count.
     */
    private boolean checkStepsCountAndSensor(StepsCountItem stepsCountItem) {
        if (stepsCountItem == null)
            return false;

        if (stepsCountItem.getDataValue() >= 0) {
            stepsCountRecvd = true;
            updateStepsCount(stepsCountItem);
            lastStepsCountItem = stepsCountItem;
            stepsCountMissed = 0;
            stepsCountWasRecvd = true;
            return true;
        } else {
            if (stepsCountItem.getSensor().getSensorEnabled()) {
                stepsCountMissed++;
                if (lastStepsCountItem == null)
                    lastStepsCountItem = stepsCountItem;
                else {
                    if (stepsCountMissed == SENSOR_MISSED_FIRST) {
                        if (lastStepsCountItem.getDataValue() > 0) {
                            updateStepsCount(lastStepsCountItem);
                        }
                    } else if ((lastStepsCountItem.getDataValue() > 0) && (stepsCountMissed == SENSOR_MISSED_SECOND)) {
                        updateStepsCount(lastStepsCountItem);
                    }

                }
            }
        }
        return false;
    }

    /**
     * A reading at or below 0 with no valid coordinate is a miss, counted only outdoors and only
     * for a sensor that matters to this workout type. Indoors, once a coordinate exists it is
     * kept, and later readings only refresh the received flags. Otherwise the coordinate is
     * stored, weather is requested and altitude is updated.
     */
    private boolean checkLocationSensor(LocationItem locationDataItem) {

        if (locationDataItem == null) {
            return false;
        }

        if (locationDataItem.getDataValue() <= 0 && !locationDataItem.isValidCoordinate()) {
            if (locationDataItem != null && ActiveSensors.pairedSensorMattersForWorkout(locationDataItem.getSensor().getSensor(), getWorkout().getWorkoutType())) {
                if (!workout.isLocationIndoors()) {
                    //The GPS isn't yet ready.
                    ++locationMissed;
                }
            }
            return false;
        }

        ActiveSensor sensor = locationDataItem.getSensor();

        sensor.setConnectionDropped(false);
        locationRecvd = true;

        if (workout.isLocationIndoors() && workout.currentCoordinate != null)
            return true;

        workout.currentCoordinate = locationDataItem.getCurrentCoordinate();

        //Get weather if we have a location
        requestWeather(workout.currentCoordinate);

        //Use the averaged elevation if it is available, otherwise the altitude of the coordinate.
        float elevationFromLocation = UnitsUtil.metersToFeet((float) workout.currentCoordinate.getAltitude());
        // The averaged altitude is already in feet. NaN means none is available, and the
        // coordinate's altitude in metres is converted to feet instead.
        float elevationAboveSea = locationDataItem.altitudeInFeetAboveSeaLevel;
        boolean isLocationAltitudeEmpty = Float.isNaN(elevationAboveSea);
        float altitude = isLocationAltitudeEmpty ? elevationFromLocation : elevationAboveSea;
        updateAltitude(altitude);
        DebugLog.i(TAG, "Elevation averaged over window: " + altitude);
        DebugLog.i(TAG, "Elevation from coordinate: " + elevationFromLocation);

        locationMissed = 0;
        locationWasRecvd = true;
        return true;
    }


    /**
     * Only the BPM and distance received flags are cleared here; the others keep their last value.
     */
    @Override
    public void onBeginDataReceived() {

        DebugLog.i(TAG, "onBeginDataReceive() called");

        BPMRecvd = false;
        distanceRecvd = false;
    }

    @Override
    public void onDataReceived(DeviceItem deviceItem) {

        DebugLog.i(TAG, "onDataReceived() called");

        // During recovery only heart rate matters, so every other item type is dropped before
        // dispatch.
        if (getWorkout().inRecovery) {
            // don't care about any values except BPM
            if (!(deviceItem instanceof BPMItem))
                return;
        }

        if (deviceItem instanceof BPMItem) {
            checkBPMSensor((BPMItem) deviceItem);
        } else if (deviceItem instanceof LocationItem) {
            checkLocationSensor((LocationItem) deviceItem);
        } else if (deviceItem instanceof SpeedItem) {
            checkSpeedSensor((SpeedItem) deviceItem);
        } else if (deviceItem instanceof DistanceItem) {
            checkDistanceSensor((DistanceItem) deviceItem);
        } else if (deviceItem instanceof CadenceItem) {
            checkRPMSensor((CadenceItem) deviceItem);
        } else if (deviceItem instanceof PowerItem) {
            checkPowerSensor((PowerItem) deviceItem);
        } else if(deviceItem instanceof StepsCountItem){
            checkStepsCountAndSensor((StepsCountItem) deviceItem);
        }
    }

    /**
     * Derives resistance from the latest watts and cadence, then stores a snapshot while recording
     * or only shows one to the listener otherwise. In recovery nothing more happens here, because
     * updateBPM already adds the recovery snapshots.
     */
    @Override
    public void onEndDataReceived() {

        DebugLog.i(TAG, "onEndDataReceived() called");

        updateResistance();

        if (!getWorkout().inRecovery) {
            if (recording) {
                recordAndAddSnapshot();
            } else {
                if (listener != null) {
                    listener.onActiveWorkoutSnapshot(getCurrentSnapshot());
                }
            }
        }
    }

    /**
     * Estimates resistance from power and cadence, only when both are positive. Example: 200 W at
     * 90 RPM gives drag 90*1.4026-28.3 = 97.934, denominator 8100*0.0154+97.934 = 222.674 and
     * radicand 222222.2/222.674 = 998.0, so resistance is about 31.6. At 10 RPM the denominator is
     * 1.54-14.274 = -12.734, so the radicand is negative and the NaN becomes 0.
     */
    private void updateResistance() {
        float resistance = 0;
        if (getWorkout().watts > 0 && getWorkout().currRPM > 0) {
            double dragFactor = getWorkout().currRPM * 1.4026 - 28.3;
            double sqrtParameter = (getWorkout().watts / 0.0009) / ((Math.pow(getWorkout().currRPM, 2) * 0.0154) + dragFactor);
            resistance = (float) Math.sqrt(sqrtParameter);
        }

        /*
        The calculation returns NaN for a negative radicand.
        For resistance, we want it to return 0 then.
         */
        if (Float.isNaN(resistance)) {
            resistance = 0;
        }

        getWorkout().currResistance = resistance;
        if (recording) {
            getWorkout().totalResistance += getWorkout().currResistance;
            getWorkout().resistanceReadCount++;
            if (getWorkout().currResistance > getWorkout().maxResistance) {
                getWorkout().maxResistance = getWorkout().currResistance;
            }
        }
    }


    public void sensorConfigurationComplete() {
        DebugLog.i(TAG, "ActiveWorkout calling sensor config complete");
        if (listener != null) {
            listener.sensorConfigurationComplete();
        }
    }

    private List<ActiveSensor> problemSensors;

    /**
     * Forwards the report to the listener, then rebuilds problemSensors from scratch: type 1
     * sensors on a BPM error and type 7 sensors on a location error. retrySensors later passes
     * exactly this list to the service.
     */
    public void troubleshootSensors(SensorTroubleshooter troubleshooter) {
        if (listener != null) {
            listener.troubleshootSensors(troubleshooter);
        }

        problemSensors = new ArrayList<ActiveSensor>();
        for (ActiveSensor sensor : activeSensors.getActiveSensors()) {
            if (troubleshooter.isBPMError()) {
                if (sensor.getType() == 1)
                    problemSensors.add(sensor);
            }

            if (troubleshooter.isLocationError()) {
                if (sensor.getType() == 7)
                    problemSensors.add(sensor);
            }
        }
    }

    public ArrayList<ActiveSensor> getActiveSensors() {
        return activeSensors.getActiveSensors();
    }

    public int retrySensors() {
        return sensorService.retrySensors(problemSensors);
    }

    /**
     * activeSensors is built once and reused on later calls. GPS is the default preferred source.
     * Unless GPS is preferred, a speed-cadence, speed or foot-pod sensor replaces it, in that
     * order, while cadence or power fill in only when there is no GPS sensor. Every sensor starts
     * marked dropped, and with the WasRecvd flags still false, the first readings do not announce
     * a reconnection.
     */
    private void buildActiveSensorsForWorkout() {
        if (activeSensors == null) {
            activeSensors = new ActiveSensors(context, getWorkout().workoutType);
            activeSensors.build();
        }

        preferredSpeedDistanceSensor = activeSensors.getGPSSensor();

        if (!DeviceConfig.getInstance(context).preferGPSForDistance()) {
            if (activeSensors.getSpeedCadenceSensor() != null) {
                preferredSpeedDistanceSensor = activeSensors.getSpeedCadenceSensor();
            } else if (activeSensors.getSpeedSensor() != null) {
                preferredSpeedDistanceSensor = activeSensors.getSpeedSensor();
            } else if (activeSensors.getFootPodSensor() != null) {
                preferredSpeedDistanceSensor = activeSensors.getFootPodSensor();
            } else if (activeSensors.getCadenceSensor() != null && preferredSpeedDistanceSensor == null) {
                preferredSpeedDistanceSensor = activeSensors.getCadenceSensor();
            } else if (activeSensors.getPowerSensor() != null && preferredSpeedDistanceSensor == null) {
                preferredSpeedDistanceSensor = activeSensors.getPowerSensor();
            }
        }
        activeSensors.setAllSensorsToDropped();
    }

    public boolean isActive() {
        return (timer != null);
    }

    public void initWorkoutStart() {
        workout.initWorkoutStart();
    }

    private void initVoiceTrigger() {
        mVoiceTrigger = new VoiceTrigger(context, this);
    }

    public VoiceTrigger getVoiceTrigger() {
        return mVoiceTrigger;
    }

    public void voiceTriggerSettingsChanged() {
        mVoiceTrigger.voiceSettingChanged();
    }

    public boolean isQuickStart() {
        return isQuickStart;
    }

    /**
     * Null video fields read as empty strings.
     */
    public String getVideoUrl() {
        if (videoUrl == null) {
            return "";
        } else {
            return videoUrl;
        }
    }

    public String getVideoType() {
        if (videoType == null) {
            return "";
        } else return videoType;

    }

    /**
     * True whenever a GPS sensor is among the active sensors, whatever other sensors are present.
     */
    public boolean isGPSOnlyWorkout() {
        return activeSensors.getGPSSensor() != null;
    }

    public boolean isHeartSensorUsedInWorkout() {
        return activeSensors.getHeartSensor() != null;
    }


    public boolean isCadenceSensorUsedInWorkout() {
        return activeSensors.getCadenceSensor() != null;
    }

    public boolean isPowerSensorUsedInWorkout() {
        return activeSensors.getPowerSensor() != null;
    }

    /**
     * The listener sees the snapshot before it is stored in the snapshot array; the same object is
     * used for both.
     */
    public void recordAndAddSnapshot() {
        WSnapshot wSnapshot = getCurrentSnapshot();

        if (listener != null) {
            listener.onActiveWorkoutSnapshot(wSnapshot);
        }
        addSnapshot(wSnapshot);
    }

    private void addSnapshot(WSnapshot wSnapshot) {
        getWorkout().snapshotArray.add(wSnapshot);
    }

    /**
     * Builds a snapshot from the workout's current values. Without a coordinate, latitude -91 and
     * longitude -181 are used; both lie outside the valid ranges and mark a missing position.
     */
    private WSnapshot getCurrentSnapshot() {
        Location coordinate = getWorkout().getCurrentCoordinate();
        double lat = -91;
        double lng = -181;

        if (coordinate != null) {
            lat = coordinate.getLatitude();
            lng = coordinate.getLongitude();
        }

        return new WSnapshot(getWorkout().currBPM, getWorkout().distance, getWorkout().currMPH, getWorkout().currRPM, getWorkout
                ().watts, getWorkout().calories, lat, lng, getWorkout().elapsedSeconds, getWorkout().altitudeCurrent, getWorkout().getResistanceValue());
    }

    /**
     * Each field is written only when its value is in range, so missing or lost readings are left
     * out instead of being sent as -1. Calories and BPM must be positive, while cadence, watts,
     * speed and distance must be non-negative. Position fields are checked against the -91, -181
     * and -999999 markers, and longitude is written as a string while latitude is a number.
     */
    public JSONObject getLiveTrackingCurrentSnapshot() {
        final JSONObject data = new JSONObject();

        int elapsedSeconds = getWorkout().getElapsedSeconds();
        if (elapsedSeconds >= 0) {
            JSONUtils.put(data, "elapsed", elapsedSeconds);
        }

        int calories = (int) getWorkout().getCaloriesValue();
        if (calories > 0) {
            JSONUtils.put(data, "kcal", calories);
        }

        int bpm = getWorkout().getCurrBPMValueAsInt();
        if (bpm > 0) {
            JSONUtils.put(data, "bpm", bpm);
        }

        float rpm = getWorkout().getCurrRPMValue();
        if (rpm >= 0) {
            JSONUtils.put(data, "rpm", rpm);
        }

        float watts = getWorkout().getWattsValue();
        if (watts >= 0) {
            JSONUtils.put(data, "watts", watts);
        }

        float speed = getWorkout().getSpeedValueForceSpeed();
        if (speed >= 0) {
            JSONUtils.put(data, "speed", speed);
        }

        float totalDistance = getWorkout().getTotalDistanceValueInStandard();
        if (totalDistance >= 0) {
            JSONUtils.put(data, "dist", totalDistance);
        }

        if (getWorkout().getCurrentCoordinate() != null) {
            double location_lat = getWorkout().getCurrentCoordinate().getLatitude();
            if (location_lat != -91) {
                JSONUtils.put(data, "lat", location_lat);
            }

            double location_lon = getWorkout().getCurrentCoordinate().getLongitude();
            if (location_lon != -181) {
                JSONUtils.put(data, "lon", String.valueOf(location_lon));
            }

            double altitude = getWorkout().getAltitudeCurrentValue();
            if (altitude != -999999) {
                JSONUtils.put(data, "alt", altitude);
            }
        }

        return data;
    }

    /**
     * Describes the workout once for live tracking. Zones are sent as an array of one-key objects,
     * keyed by the zone name or, when the name is null, by the zone number. Each key maps to [min,
     * max] truncated to int, for example [{"3":[120,140]}] for an unnamed zone numbered 3.
     */
    public JSONObject getLiveTrackingStartPayload() {
        final JSONObject data = new JSONObject();

        JSONUtils.put(data, "activity_type", getWorkout().getWorkoutType());

        boolean isMetric = !Profile.getInstance(context).isUnitOfMeasureStandard();
        JSONUtils.put(data, "is_metric", isMetric);

        boolean hasGPSSensor = SensorList.getInstance(context).hasGPSSensor();
        JSONUtils.put(data, "hasGPSSensor", hasGPSSensor);

        if (getWorkout().currentCoordinate != null) {
            JSONUtils.put(data, "lat", getWorkout().currentCoordinate.getLatitude());
            JSONUtils.put(data, "long", getWorkout().currentCoordinate.getLongitude());
        }

        Profile profile = Profile.getInstance(context);
        JSONUtils.put(data, "maxhr", profile.getHeartRateMaxInt());

        boolean hasHeartSensor = isHeartSensorUsedInWorkout();
        JSONUtils.put(data, "hasHeartSensor", hasHeartSensor);

        TargetHeartZoneSet heartZoneSet = getWorkout().getTargetHeartZoneSet();
        if (heartZoneSet != null) {
            JSONArray arrayHeartzones = new JSONArray();
            for (int i = 0, count = heartZoneSet.getNum(); i < count; ++i) {
                TargetHeartZone item = heartZoneSet.getTargetHeartZone(i);
                String key = (item.getName() == null) ? item.getZoneNumber() : item.getName();
                try {
                    JSONArray value = new JSONArray();
                    value.put(0, (int) item.getMinBPM());
                    value.put(1, (int) item.getMaxBPM());

                    JSONObject zone = new JSONObject();
                    JSONUtils.put(zone, key, value);
                    arrayHeartzones.put(zone);
                } catch (JSONException ex) {
                    DebugLog.e(TAG, "getLiveTrackingStartPayload exception: " + ex);
                }
            }

            JSONUtils.put(data, "heartzones", arrayHeartzones);
        }

        boolean hasPowerSensor = isPowerSensorUsedInWorkout();
        JSONUtils.put(data, "hasPowerSensor", hasPowerSensor);

        TargetPowerZoneSet powerZoneSet = getWorkout().getTargetPowerZoneSet();
        if (powerZoneSet != null) {
            JSONArray json = new JSONArray();
            for (int i = 0, count = powerZoneSet.getNum(); i < count; ++i) {
                TargetPowerZone item = powerZoneSet.getTargetPowerZone(i);
                String key = (item.getName() == null) ? item.getZoneNumber() : item.getName();
                try {
                    JSONArray value = new JSONArray();
                    value.put(0, (int) item.getMinWatts());
                    value.put(1, (int) item.getMaxWatts());

                    JSONObject item1 = new JSONObject();
                    JSONUtils.put(item1, key, value);
                    json.put(item1);
                } catch (JSONException ex) {
                    DebugLog.e(TAG, "getLiveTrackingStartPayload exception: " + ex);
                }
            }

            JSONUtils.put(data, "powerzones", json);
        }

        // Weather is included only after a background request has succeeded.
        if (hasWeather) {

            JSONUtils.put(data, "weather", new JSONObject(weatherDict));
        }

        if (WorkoutManager.getInstance(context).getGhostWorkoutRoutine() != null) {
            JSONUtils.put(data, "routineKey", WorkoutManager.getInstance(context).getGhostWorkoutRoutine().getKey());
        }

        return data;
    }

    public JSONObject getLiveTrackingEndPayload() {
        final JSONObject data = new JSONObject();

        JSONUtils.put(data, "activity_temp_id", getWorkout().getWorkoutId());

        JSONObject workoutDetails = getWorkout().getWorkoutDetailPayload();
        JSONUtils.put(data, "workout_detail", workoutDetails);
        return data;
    }

    /**
     * Recovery takes precedence over paused, so a paused workout in recovery reports Recovery.
     */
    public LiveActivityTracker.LiveTrackingStatus getLiveTrackingCurrentStatus() {
        LiveActivityTracker.LiveTrackingStatus status = LiveActivityTracker.LiveTrackingStatus.Active;

        if (isInRecovery()) {
            status = LiveActivityTracker.LiveTrackingStatus.Recovery;
        } else if (isWorkoutPaused()) {
            status = LiveActivityTracker.LiveTrackingStatus.Paused;
        }

        return status;
    }

    public Workout getWorkout() {
        return workout;
    }

    public boolean isRecording() {
        return recording;
    }

    public boolean isComplete() {
        return isComplete;
    }

    private String archiveFileName;

    private boolean isVoiceFeedbackInitialized;


    //from Weather Area

    public boolean hasWeather() {
        return hasWeather;
    }


    public int getTemperature() {
        return temperature;
    }

    public int getWeatherIcon() {
        return statusIcon;
    }

    /**
     * Downloads the weather for the location on a background thread,
     * unless it is already present, a download is running or three attempts were made.
     */
    private void requestWeather(Location location) {
        if (location == null) {
            return;
        }

        // An error result sets retryCount to 3, so no more requests are made. An exception leaves
        // the count as it is, so a later location can retry once the thread has finished, up to
        // three attempts in total. The results are written from the background thread.
        if (!hasWeather && retryCount < 3 && !weatherTaskActive) { // Retry thrice if fail.
            retryCount++;
            weatherTaskActive = true;

            final double latitude = location.getLatitude();
            final double longitude = location.getLongitude();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        WorkoutPrepare.Weather weather = WorkoutPrepare.getWeather(latitude, longitude);
                        DebugLog.i(TAG, "weather: " + weather);
                        if (weather.hasError()) {
                            retryCount = 3;
                        } else {
                            weatherDict = weather.weatherDict;
                            temperature = weather.getTemperature();
                            weatherStatus = weather.getStatus();
                            statusIcon = weather.getWeatherIcon();

                            hasWeather = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        weatherTaskActive = false;
                    }
                }
            }).start();
        }

    }

    /**
     * Copies the weather into the workout and its notes, creating notes when absent; stopWorkout
     * calls it before computing calories.
     */
    private void saveWeatherDetail() {
        if (hasWeather()) {
            workout.weatherTemperature = temperature;
            workout.weatherStatus = weatherStatus;


            if (workout.notes == null) {
                workout.notes = new WorkoutNotes();
            }
            workout.notes.weather = weatherStatus;
        }
    }

    public void setTTSTextForDashboard(String result) {


        ttsTextForDashboard.setStringValue(result);

    }

    public void setUpdateDashboard(String result) {


        updateDashboard.setStringValue(result);

    }

    private float assessmentThresholdValue = 0;

    /**
     * Stores the interval length that timerFunc uses for remainingIntervalSeconds and records the
     * part still ahead: 600 at 120 elapsed seconds gives currentIntervalTotalTime 480.
     */
    public void setAssessmentIntervalTotalTime(float nIntervalTimeTotalInSeconds) {

        assessmentThresholdValue = nIntervalTimeTotalInSeconds;

        getWorkout().currentIntervalTotalTime = assessmentThresholdValue - getWorkout().elapsedSeconds;
    }

    /**
     * Wall-clock deadline in milliseconds used by checkWorkoutStatus, or -1 when none is pending.
     */
    public long speedDropStartTime = -1;

    /**
     * Google Fit steps are added as they come, without the doubling applied to sensor items.
     * Google Fit distance is used only when GPS is preferred but no enabled GPS sensor exists, the
     * same case in which checkDistanceSensor refuses sensor distance.
     */
    @Override
    public void onDataPoint(DataPoint dataPoint) {
        for (Field field : dataPoint.getDataType().getFields()) {
            if (field.equals(Field.FIELD_STEPS)) {
                int stepsCountValue = dataPoint.getValue(field).asInt();
                DebugLog.e(TAG, "Google Fit Detected field: " + field.getName() + " value: " + stepsCountValue);
                updateStepsCount(stepsCountValue);
            } else if (field.equals(Field.FIELD_DISTANCE)) {
                float distanceValue = dataPoint.getValue(field).asFloat();
                DebugLog.e(TAG, "Google Fit Detected Distance field: " + field.getName() + " value: " + distanceValue);
                if (DeviceConfig.getInstance(context).preferGPSForDistance()
                        && (activeSensors.getGPSSensor() == null || !activeSensors.getGPSSensor().getSensorEnabled())) {
                    updateDistance(distanceValue);
                }
            }
        }
    }


    /**
     * Success and failure of the Google Fit registration set isGoogleFitSensorConnected, which
     * decides whether sensor step items are counted.
     */
    @Override
    public void onFailure(Exception e) {
        isGoogleFitSensorConnected = false;
    }

    @Override
    public void onSuccess(Void successResult) {
        isGoogleFitSensorConnected = true;
    }
}
