/*
 * Turns workout events and live workout statistics into spoken alerts. Threshold methods, such as
 * the distance, time, zone-coaching and calorie checks, receive live values and decide whether a
 * boundary was crossed. They then hand off to the matching trigger method, which rechecks the
 * enable flags and builds a VoiceMessage: begin, clip components in spoken order with "_silence_"
 * gaps, end, then play. The shouldDo and shouldTrigger predicates decide which pieces a message
 * contains, using the per-workout-type preferences in mVoiceAlertPrefs and the recovery flag. The
 * constructor loads those preferences and the chosen voice, and voiceSettingChanged reloads them.
 * A few fields carry state from call to call: the above-max latch, the time of the last
 * sensor-disconnect alert and the time of the last custom-audio play.
 */
package com.elvalio.app.voice;

import android.content.Context;

import com.elvalio.app.R;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.profile.WorkoutProfile;
import com.elvalio.kit.targetzones.TargetHeartZone;
import com.elvalio.kit.util.DateUtil;
import com.elvalio.kit.util.MathUtil;
import com.elvalio.kit.util.StringUtil;
import com.elvalio.kit.util.UnitsUtil;
import com.elvalio.kit.workout.ActiveWorkout;
import com.elvalio.kit.workout.WorkoutPresenter;
import com.elvalio.kit.workout.WorkoutTypeDef;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The VoiceTrigger class contains the various voice triggers and uses the VoiceFeedback to trigger the
 * messages. Compare and contrast this to VoiceUtil.
 */
public class VoiceTrigger {

    private static final String TAG = "VoiceTrigger";
    /**
     * Application context, taken from the context passed to the constructor, so this object does
     * not keep a shorter-lived context alive for the whole workout. It is passed to every
     * VoiceMessage, Profile, DeviceConfig and VoiceFeedback lookup in this class.
     */
    private Context context;

    // Workout info
    private ActiveWorkout activeWorkout;
    /**
     * Presenter captured once at construction from activeWorkout. It is read directly for steps
     * per minute, average watts and the heart zone set, while most other statistics are fetched
     * again through activeWorkout.getWorkout() on each call.
     */
    private WorkoutPresenter workout;
    /**
     * Workout type definition, also captured at construction. initVoiceAlerts uses it to choose
     * the preference set. The message builders use it to choose pace wording for run/walk/hike
     * types and speed wording for other speed-and-distance types.
     */
    private WorkoutTypeDef mWorkoutType;
    /**
     * Voice preferences for this workout type. Every predicate reads it without a null check, so
     * it must be loaded before any alert method runs; the constructor and voiceSettingChanged both
     * load it through initVoiceAlerts.
     */
    private WorkoutProfile mVoiceAlertPrefs;
    /**
     * Latch for the above-max warning. It is set when the warning plays and cleared once the heart
     * rate is back at or below the profile maximum, so one warning is spoken per excursion rather
     * than one per reading.
     */
    private boolean mAboveMaxHeartRate = false;
    /**
     * When true, every shouldDo and shouldTrigger predicate returns false. That silences each
     * statistic piece and the elapsed-time, distance, calorie, totals and zone-coaching alerts
     * that depend on them.
     */
    private boolean mInRecovery = false;
    /**
     * Elapsed second at which the custom audio last played; 0 means it has not played yet.
     * playCustomAudio adds the trigger interval to this value to get the next play time, and uses
     * the non-zero value to stop non-repeating content after one play.
     */
    private int lastCustomAudioPlayTime = 0;
    // Voice init data
    private boolean shouldTriggerElapsedTime;
    private boolean shouldTriggerDistance;
    /**
     * Time of the last sensor-disconnected alert, or null before the first one. Repeated
     * disconnect reports are throttled against it so that alerts are at least 15 seconds apart, as
     * measured by DateUtil.timeIntervalSinceDate.
     */
    private Date lastSensorDisconnectedVoiceAlertDate;
    /**
     * Set by initVoiceAlerts once a voice has been selected. Both isVoiceAlertsEnabled and
     * shouldAllowSensorAlert require it together with the master switch.
     */
    private boolean isVoiceFeedbackInitialized;

    /**
     * initialize our voice feedback engine
     *
     * @param context
     * @param activeWorkout
     */
    public VoiceTrigger(Context context, ActiveWorkout activeWorkout) {

        // Order matters: the workout type must be read from the presenter before initVoiceAlerts
        // runs, because that call uses the type to load the matching preference set and to select
        // the voice.
        this.context = context.getApplicationContext();
        this.activeWorkout = activeWorkout;
        this.workout = activeWorkout.getWorkout();
        this.mWorkoutType = workout.getWorkoutTypeDef();

        initVoiceAlerts();
    }

    /* ***************************************************************************************
     * Set up and helper methods
     */

    public void voiceSettingChanged() {

        // Dropping the old preference object and then reloading means the next alert sees
        // preference and voice changes made in settings. The reload runs whether or not a
        // preference set was already present.
        if (this.mVoiceAlertPrefs != null) {
            this.mVoiceAlertPrefs = null;
        }
        initVoiceAlerts();
    }

    /**
     * Loads the preference set for this workout type, reads the voice type from DeviceConfig and
     * selects it on the shared VoiceFeedback. Lower-casing with Locale.US keeps the voice name
     * independent of the device locale. This call also replaces any "female" voice that a test
     * override forced earlier.
     */
    private void initVoiceAlerts() {

        this.mVoiceAlertPrefs = WorkoutProfile.getInstance(context, this.mWorkoutType.getWorkoutType());
        String voiceName = DeviceConfig.getInstance(context).getVoiceType().toLowerCase(Locale.US);
        VoiceFeedback.getInstance(context).selectVoice(voiceName);
        isVoiceFeedbackInitialized = true;
    }

    /**
     * Return true if the master voice switch is on and the voice feedback is initialized
     *
     * @return
     */
    boolean shouldAllowSensorAlert() {

        // Sensor alerts use this check instead of isVoiceAlertsEnabled. As a result, disconnect
        // and reconnect alerts still play during a routine that suppresses standard alerts; only
        // the master switch and initialization matter here.
        if (mVoiceAlertPrefs.isMasterSwitchOn() && isVoiceFeedbackInitialized) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isVoiceAlertsEnabled() {

        // A routine that asks to suppress standard alerts takes precedence over the master switch.
        // The routine definition is null-checked before its flag is read, so workouts without a
        // routine fall through to the master-switch test.
        if (activeWorkout.getWorkout().getRoutineDef() != null && activeWorkout.getWorkout().getRoutineDef().getShouldSuppressStandardVoiceAlerts())
            return false;

        if (this.mVoiceAlertPrefs.isMasterSwitchOn() && isVoiceFeedbackInitialized) {
            return true;
        } else {
            return false;
        }
    }

    /* ***********************************************************
     * WORKOUT controls : these check the thresholds and call the matching trigger methods.
     */
    public void voiceAlertWorkoutPassedDistanceThreshold(float segmentDistance,
                                                         float baseDistance) {

        // Only the master switch is checked here. The full enable check, the distance-trigger
        // check and the workout-type exclusion all run again inside
        // voiceAlertTriggerWorkoutDistance.
        boolean localVoiceAlertsEnabled = this.mVoiceAlertPrefs.isMasterSwitchOn();
        boolean standardUnits = Profile.getInstance(context).isUnitOfMeasureStandard();
        if (localVoiceAlertsEnabled) {
            float distTrigger = this.mVoiceAlertPrefs.getDistanceTriggerFraction();
            if (distTrigger > 0.0) {

                // convert to kilometers for metric units
                if (!standardUnits) {
                    // Distances arrive in miles. For metric users both values are converted to
                    // kilometers, so the trigger step is applied in the unit the user sees and the
                    // spoken target is in that unit too.
                    segmentDistance = UnitsUtil.milesToKilometers(segmentDistance);
                    baseDistance = UnitsUtil.milesToKilometers(baseDistance);
                }

                // this is the nearest distance we should cover
                float targetDistance = MathUtil.roundDownToNearest(segmentDistance + baseDistance, distTrigger);
                // An alert fires only when this segment covered some distance and the segment
                // alone does not exceed the rounded target. A zero or negative segment never
                // announces.
                if (segmentDistance > 0.0 && segmentDistance <= targetDistance) {
                    this.voiceAlertTriggerWorkoutDistance(targetDistance, false);
                }
            }
        }
    }

    public void voiceAlertWorkoutPassedTimeThreshold(int secondsSinceStartActual,
                                                     int secondsSinceStartCompensated, int secondsPauseTime, int currentLap,
                                                     float totalDistance, float currentSpeed, float currentPace, float avgSpeed,
                                                     boolean bHeartSensorReady, boolean passedMaxAlert) {
        if (this.mVoiceAlertPrefs.isMasterSwitchOn()) {
            // A trigger of 0 or less disables time alerts. The same check keeps the modulo below
            // from dividing by zero.
            int timeTrigger = this.mVoiceAlertPrefs.getTimeTriggerInSeconds();
            if (timeTrigger > 0) {
                if (secondsSinceStartActual > 0) {
                    // Time alerts fire only on exact multiples of the trigger, so this method has
                    // to be called for every elapsed second. For example, with a trigger of 300,
                    // second 600 gives 600 % 300 == 0 and fires, second 601 does not, and a
                    // skipped second 600 means that alert never plays.
                    if (secondsSinceStartActual % timeTrigger == 0) {
                        this.voiceAlertTriggerWorkoutElapsedTime(secondsSinceStartActual, false);
                    }
                }
            }
        }
    }

    public void voiceAlertWorkoutZoneCoachingThreshold(int secondsSinceStartActual, TargetHeartZone currentTargetZone, boolean bHeartSensorReady) {

        if (this.mVoiceAlertPrefs.isMasterSwitchOn()) {
            int zneCoachTrigger = this.mVoiceAlertPrefs.getZoneCoachingTriggerInSeconds();
            // A zone-coaching interval of 0 or less disables coaching. The same check keeps the
            // modulo below from dividing by zero.
            if (zneCoachTrigger > 0) {
                if (secondsSinceStartActual > 0) {
                    // Works like the time check. With a 120-second interval, seconds 120, 240 and
                    // 360 fire. False is passed as bForceSpeech, so the coaching message is
                    // actually built and played.
                    if (secondsSinceStartActual % zneCoachTrigger == 0) {
                        this.voiceAlertTriggerWorkoutZoneCoaching(currentTargetZone, false);
                    }
                }
            }
        }
    }

    public void voiceAlertWorkoutPassedCalorieThreshold(
            int targetCaloriesInt, int caloriesPerIncrement, int currentBPM,
            int elapsedSeconds, int paceSeconds, float avgCaloriesPerMinute,
            float speedValue, float avgSpeedValue, float distanceValue,
            boolean bHeartSensorReady, boolean passedMaxAlert) {

        if (this.mVoiceAlertPrefs.isMasterSwitchOn()) {
            int caloriesTrigger = this.mVoiceAlertPrefs.getCalorieTrigger();
            if (caloriesTrigger > 0) {

                //add one, so we can build up to the appropriate calorie trigger burned
                int nextCaloriesTarget = (int) MathUtil.roundDownToNearest(targetCaloriesInt + caloriesPerIncrement + 1, caloriesTrigger);

                // Fires only when the rounded target is above the current total, meaning the
                // coming increment reaches a new multiple of the trigger. In the example above, 95
                // announces 100, while 100 stays silent until the next multiple is in reach.
                if (targetCaloriesInt < nextCaloriesTarget) {
                    voiceAlertTriggerWorkoutCaloriesBurned(nextCaloriesTarget, currentBPM,
                            elapsedSeconds, paceSeconds, avgCaloriesPerMinute,
                            speedValue, avgSpeedValue, distanceValue,
                            bHeartSensorReady, passedMaxAlert);
                }
            }
        }
    }

    /* *****************************************************************************
     * TRIGGERs
     * These are the commands used to build and trigger a voice alert
     */

    public void voiceAlertTriggerRecoveryStarted(boolean testOverride) {
        // A test override skips the enable check, so the prompt can be previewed even with alerts
        // switched off.
        if (!testOverride && !isVoiceAlertsEnabled()) return;

        // The forced "female" voice remains selected on the shared VoiceFeedback until
        // initVoiceAlerts runs again, either through voiceSettingChanged or a new instance.
        if (testOverride) { // change the voice to female for prompt
            VoiceFeedback.getInstance(context).selectVoice("female");
        }
        // Every message in this class follows the same order: construct with the application
        // context, begin, add clip components in the order they should be spoken, end, then play.
        VoiceMessage vmRecoveryStarted;
        vmRecoveryStarted = new VoiceMessage(context);
        vmRecoveryStarted.begin();
        vmRecoveryStarted.addClipComponent("Recovery");
        vmRecoveryStarted.addClipComponent("Started");
        vmRecoveryStarted.end();
        vmRecoveryStarted.play();
    }

    public void voiceAlertTriggerRecoveryComplete(int secondsSinceStartCompensated, boolean testOverride) {
        if (!testOverride && !isVoiceAlertsEnabled()) return;

        if (testOverride) { // change the voice to female for prompt
            VoiceFeedback.getInstance(context).selectVoice("female");
        }
        VoiceMessage vmRecoveryComplete;
        vmRecoveryComplete = new VoiceMessage(context);
        vmRecoveryComplete.begin();
        vmRecoveryComplete.addClipComponent("Recovery");
        vmRecoveryComplete.addClipComponent("Complete");
        vmRecoveryComplete.addClipComponent("_silence_");
        vmRecoveryComplete.end();
        vmRecoveryComplete.play();

        // The congratulation is added only when workout totals are off, because
        // voiceAlertTriggerTotalEndWorkout appends its own congratulation. The 15-minute minimum
        // is enforced inside voiceAlertTriggerCongratulateOnEndWorkout.
        if (!shouldDoVoiceAlertWorkoutTotals())
            voiceAlertTriggerCongratulateOnEndWorkout(secondsSinceStartCompensated);
    }

    public void voiceAlertTriggerBatteryLevel() {

        // Uses only the general enable check, so a suppressing routine silences the low-battery
        // warning.
        if (!isVoiceAlertsEnabled()) return;

        VoiceMessage vmBatteryLevelLow;
        vmBatteryLevelLow = new VoiceMessage(context);
        vmBatteryLevelLow.begin();
        vmBatteryLevelLow.addClipComponent("BatteryLevelLow");
        vmBatteryLevelLow.end();
        vmBatteryLevelLow.play();

    }

    public void voiceAlertTriggerSensorDisconnected() {

        if (!shouldAllowSensorAlert())
            return;

        boolean playVoice = false;
        // The first disconnect always plays, and its timestamp starts the throttle window.
        if (lastSensorDisconnectedVoiceAlertDate == null) {
            //it is nil, so play voice and keep time stamp
            DebugLog.i(TAG, "voiceAlertSensorDisconnected: last alert null");
            lastSensorDisconnectedVoiceAlertDate = new Date();
            playVoice = true;
        } else {
            //check time stamp to see if 15 seconds has elapsed
            Date newDate = new Date();
            // The timestamp is reset only when an alert plays, so a burst of reports produces one
            // alert per window. Example: alerts play at 0 and 16 seconds, and a report at 10
            // seconds is dropped.
            if (DateUtil.timeIntervalSinceDate(newDate, lastSensorDisconnectedVoiceAlertDate) > 15) {
                DebugLog.i(TAG, "voiceAlertSensorDisconnected: last alert older than 15 seconds ago. starting new alert");
                playVoice = true;
                lastSensorDisconnectedVoiceAlertDate = new Date();
            }
        }
        if (playVoice) {
            VoiceMessage vmDisconnected = new VoiceMessage(context);
            vmDisconnected.begin();
            vmDisconnected.addClipComponent("SensorDisconnected");
            vmDisconnected.end();
            vmDisconnected.play();
        }
    }

    public void voiceAlertTriggerSensorReconnected() {

        if (!shouldAllowSensorAlert())
            return;

        VoiceMessage vmReconnected = new VoiceMessage(context);
        vmReconnected.begin();
        vmReconnected.addClipComponent("SensorReconnected");
        vmReconnected.end();
        vmReconnected.play();
    }

    public void voiceAlertTriggerHeartRateTrialEnded() {

        // Unlike the other triggers, this one plays without any enable check. It is heard even
        // with the master switch off or during a suppressing routine.
        VoiceMessage vmHeartrateBLEEnded = new VoiceMessage(context);
        vmHeartrateBLEEnded.begin();

        // FUTURE Should really be is workout paused or not - only really do this if paused
        vmHeartrateBLEEnded.addClipComponent("SensorDisconnected");
        vmHeartrateBLEEnded.addClipComponent("Heartrate");
        vmHeartrateBLEEnded.addClipComponent("Paused");

        vmHeartrateBLEEnded.end();
        vmHeartrateBLEEnded.play();
    }

    public void voiceAlertTriggerCongratulateOnEndWorkout(int secondsSinceStartCompensated) {

        if (!isVoiceAlertsEnabled()) return;

        // 60 * 15 is 900 seconds. A workout of exactly 900 compensated seconds gets no
        // congratulation; 901 does.
        if (secondsSinceStartCompensated > (60 * 15)) {   // only for workouts longer than 15 minutes
            VoiceMessage vmCongratulateOnEndWorkout;

            vmCongratulateOnEndWorkout = new VoiceMessage(context);

            vmCongratulateOnEndWorkout.begin();

            String[] congrats = {"GoodJob", "Woohoo", "YouDidIt", "Congratulations", "Kudos", "YouRock"};

            // Math.random() * 100 lies in [0, 100). The cast to int truncates before the modulo,
            // giving an index from 0 to 5. Example: 57.3 becomes 57, and 57 % 6 = 3, which selects
            // "Congratulations".
            double rand1 = Math.random() * 100;
            double rand2 = Math.random() * 100;
            int v1 = (int) rand1 % congrats.length;
            int v2 = (int) rand2 % congrats.length;

            // Redraws the second index until it differs from the first. Each pass has a one-in-six
            // chance of matching again, so the loop ends quickly.
            while (v1 == v2) {
                rand2 = Math.random() * 100;
                v2 = (int) rand2 % congrats.length;
            }

            vmCongratulateOnEndWorkout.addClipComponent(congrats[v1]);

            // The profile name is spoken after a pause unless it is empty or one of the
            // placeholder values "Your Name" or "Anonymous". The profile is fetched again for each
            // comparison.
            if (!Profile.getInstance(context).getName().isEmpty() && !Profile.getInstance(context).getName().equals("Your Name") && !Profile.getInstance(context).getName().equals("Anonymous")) {
                vmCongratulateOnEndWorkout.addClipComponent("_silence_");
                vmCongratulateOnEndWorkout.addClipComponent(Profile.getInstance(context).getName());
            }

            vmCongratulateOnEndWorkout.end();

            vmCongratulateOnEndWorkout.play();
        }
    }

    public void voiceAlertTriggerTotalEndWorkout() {

        // Gated by the totals predicate, which covers the master switch, the totals switch and
        // recovery, rather than by isVoiceAlertsEnabled. A routine that suppresses standard alerts
        // therefore does not silence the totals.
        if (!shouldDoVoiceAlertWorkoutTotals()) return;

        VoiceMessage vmTotals = new VoiceMessage(context);
        vmTotals.begin();

        // The spoken order is fixed: header, time, distance, heart rate, steps per minute,
        // cadence, then pace or speed, watts, calories, and finally the congratulation.
        vmTotals.addClipComponent("Workout");
        vmTotals.addClipComponent("Totals");
        vmTotals.addClipComponent("_silence_");

        if (shouldDoVoiceAlertTime()) {
            vmTotals.addClipComponent("Time");
            VoiceUtil.voiceAlertAddTimeComponentToMessage(vmTotals, activeWorkout.getWorkout().getElapsedSeconds(), false, false);
            vmTotals.addClipComponent("_silence_");
        }
        if (shouldDoVoiceAlertDistance()) {
            // Distance is skipped when the total is zero. The figure spoken is the formatted
            // string from getTotalDistance, parsed back with StringUtil.stringToFloat, rather than
            // the raw float.
            if (activeWorkout.getWorkout().getTotalDistanceValue() > 0) {
                String distance = activeWorkout.getWorkout().getTotalDistance();
                vmTotals.addClipComponent("Distance");
                VoiceUtil.voiceAlertAddDistanceComponentToMessage(context, vmTotals, StringUtil.stringToFloat(distance));
                vmTotals.addClipComponent("_silence_");
            }
        }

        // elevation totals are not announced

        boolean hasHRM = activeWorkout.isHeartSensorUsedInWorkout();
        boolean hasCadence = activeWorkout.isCadenceSensorUsedInWorkout();
        boolean hasPower = activeWorkout.isPowerSensorUsedInWorkout();

        // Heart-rate totals need a heart sensor used during the workout. When cadence follows, the
        // pause after the heart-rate part is left out, so the next part starting with "And" runs
        // on from it.
        if (hasHRM) {
            if (shouldDoVoiceAlertAverageBPM()) {
                // Math.round is applied to the average BPM here, so 142.7 is spoken as 143. The
                // periodic alerts truncate instead and would say 142.
                int currentBPMInt = Math.round(activeWorkout.getWorkout().getAvgBPM());
                if (currentBPMInt > 0) {
                    vmTotals.addClipComponent("Average");
                    VoiceUtil.voiceAlertAddHeartrateComponentToMessage(vmTotals, currentBPMInt, hasHRM);
                    if (shouldDoVoiceAlertAverageMaxBPM()) {
                        int percentageInt = activeWorkout.getWorkout().getAverageBPMPercentValue();
                        if (percentageInt > 0) {
                            vmTotals.addClipComponent(", " + percentageInt + "%");
                        }
                    }
                    if (!hasCadence)
                        vmTotals.addClipComponent("_silence_");
                }
            } else if (shouldDoVoiceAlertAverageMaxBPM()) {
                int percentageInt = activeWorkout.getWorkout().getAverageBPMPercentValue();
                if (percentageInt > 0) {
                    vmTotals.addClipComponent(percentageInt + "%");
                    vmTotals.addClipComponent("Max");
                    vmTotals.addClipComponent("Average");
                    vmTotals.addClipComponent("BPM");
                    vmTotals.addClipComponent("_silence_");
                }
            }
        }

        // Steps per minute are spoken whenever the value is positive. No preference switch or
        // sensor flag is consulted for this part.
        if (workout.getStepsPerMinuteValue() > 0) {
            int cadenceStepsPerMinuteInt = workout.getStepsPerMinuteValue();
            vmTotals.addClipComponent("And");
            vmTotals.addClipComponent("an");
            vmTotals.addClipComponent("Average");
            vmTotals.addClipComponent("of");
            vmTotals.addClipComponent(cadenceStepsPerMinuteInt + "");
            vmTotals.addClipComponent("Steps");
            vmTotals.addClipComponent("Per");
            vmTotals.addClipComponent("Minute");
            vmTotals.addClipComponent("_silence_");
        }
        // Cadence needs both the preference and a cadence sensor used in the workout. Math.ceil
        // rounds up, so 87.2 RPM is spoken as 88.
        if (shouldDoVoiceAlertAverageCadence() && hasCadence) {
            if (activeWorkout.getWorkout().getAvgRPMValue() > 0) {
                vmTotals.addClipComponent("And");
                vmTotals.addClipComponent("an");
                vmTotals.addClipComponent("Average");
                vmTotals.addClipComponent("RPM");
                vmTotals.addClipComponent("of");
                int ceil = (int) Math.ceil(activeWorkout.getWorkout().getAvgRPMValue());
                VoiceUtil.voiceAlertAddIntegerComponentToMessage(vmTotals, ceil, true);
                vmTotals.addClipComponent("_silence_");
            }
        }

        // The unit preference chooses the trailing words ("Per Mile" or "Miles Per Hour"). The
        // workout type chooses between pace, for run/walk/hike, and speed, for other
        // speed-and-distance types. The pause is left out when power totals follow.
        if (Profile.getInstance(context).isUnitOfMeasureStandard()) {
            if (mWorkoutType.isWorkoutTypeDefinitionRunWalkHike()) {
                if (shouldDoVoiceAlertAveragePace()) {
                    float avgSpeed = activeWorkout.getWorkout().getAvgSpeedValue();
                    // Pace is derived from the average speed by convertPaceToTimeInSeconds. A
                    // result of 0 or less skips the whole pace sentence.
                    int avgPace = activeWorkout.getWorkout().convertPaceToTimeInSeconds(avgSpeed);
                    if (avgPace > 0) {
                        vmTotals.addClipComponent("You");
                        vmTotals.addClipComponent("had");
                        vmTotals.addClipComponent("an");
                        vmTotals.addClipComponent("Average");
                        vmTotals.addClipComponent("Pace");
                        vmTotals.addClipComponent("of");
                        VoiceUtil.voiceAlertAddTimeComponentToMessage(vmTotals, avgPace, true, false);
                        vmTotals.addClipComponent("Per");
                        vmTotals.addClipComponent("Mile");
                        if (!hasPower)
                            vmTotals.addClipComponent("_silence_");
                    }
                }
            } else if (mWorkoutType.isWorkoutTypeDefinitionSpeedAndDistanceTrackable()) {
                if (shouldDoVoiceAlertAverageSpeed()) {
                    // Speed comes from the formatted string returned by getAvgSpeed, parsed to a
                    // float, whereas pace uses the float from getAvgSpeedValue.
                    float averageSpeedValue = StringUtil.stringToFloat(activeWorkout.getWorkout().getAvgSpeed());
                    if (averageSpeedValue > 0) {
                        vmTotals.addClipComponent("You");
                        vmTotals.addClipComponent("had");
                        vmTotals.addClipComponent("an");
                        vmTotals.addClipComponent("Average");
                        vmTotals.addClipComponent("Speed");
                        vmTotals.addClipComponent("of");
                        VoiceUtil.voiceAlertAddFloatComponentToMessage(vmTotals, averageSpeedValue, true, 1);
                        vmTotals.addClipComponent("Miles");
                        vmTotals.addClipComponent("Per");
                        vmTotals.addClipComponent("Hour");
                        if (!hasPower)
                            vmTotals.addClipComponent("_silence_");
                    }
                }
            }
        } else { // else metric pace and speed
            // The metric branch mirrors the standard one; only the unit words differ ("Per
            // Kilometer", "Kilometers Per Hour").
            if (mWorkoutType.isWorkoutTypeDefinitionRunWalkHike()) {
                if (shouldDoVoiceAlertAveragePace()) {
                    float avgSpeed = activeWorkout.getWorkout().getAvgSpeedValue();
                    int avgPace = activeWorkout.getWorkout().convertPaceToTimeInSeconds(avgSpeed);
                    if (avgPace > 0) {
                        vmTotals.addClipComponent("You");
                        vmTotals.addClipComponent("had");
                        vmTotals.addClipComponent("an");
                        vmTotals.addClipComponent("Average");
                        vmTotals.addClipComponent("Pace");
                        vmTotals.addClipComponent("of");
                        VoiceUtil.voiceAlertAddTimeComponentToMessage(vmTotals, avgPace, true, false);
                        vmTotals.addClipComponent("Per");
                        vmTotals.addClipComponent("Kilometer");
                        if (!hasPower)
                            vmTotals.addClipComponent("_silence_");
                    }
                }
            } else if (mWorkoutType.isWorkoutTypeDefinitionSpeedAndDistanceTrackable()) {
                if (shouldDoVoiceAlertAverageSpeed()) {
                    float averageSpeedValue = StringUtil.stringToFloat(activeWorkout.getWorkout().getAvgSpeed());
                    if (averageSpeedValue > 0) {
                        vmTotals.addClipComponent("You");
                        vmTotals.addClipComponent("had");
                        vmTotals.addClipComponent("an");
                        vmTotals.addClipComponent("Average");
                        vmTotals.addClipComponent("Speed");
                        vmTotals.addClipComponent("of");
                        VoiceUtil.voiceAlertAddFloatComponentToMessage(vmTotals, averageSpeedValue, true, 1);
                        vmTotals.addClipComponent("Kilometers");
                        vmTotals.addClipComponent("Per");
                        vmTotals.addClipComponent("Hour");
                        if (!hasPower)
                            vmTotals.addClipComponent("_silence_");
                    }
                }
            }
        }

        // Watts need the preference, a power sensor used in the workout and a positive average.
        // Math.round turns 212.5 into 213.
        if (shouldDoVoiceAlertAverageWatts()) {
            if (hasPower) {
                if (workout.getAvgWattsValue() > 0) {
                    vmTotals.addClipComponent("And");
                    vmTotals.addClipComponent("an");
                    vmTotals.addClipComponent("Average");
                    vmTotals.addClipComponent("Watts");
                    vmTotals.addClipComponent("of");
                    int wattsInt = Math.round(activeWorkout.getWorkout().getAvgWattsValue());
                    VoiceUtil.voiceAlertAddIntegerComponentToMessage(vmTotals, wattsInt, true);
                    vmTotals.addClipComponent("_silence_");
                }
            }
        }

        // Calories use the zone-preference value, rounded, and are spoken whenever positive. No
        // calories switch is consulted in the totals.
        int caloriesInt = Math.round(activeWorkout.getWorkout().getCaloriesForZonePreferenceValue());
        if (caloriesInt > 0) {
            vmTotals.addClipComponent("You");
            vmTotals.addClipComponent("Burned");
            VoiceUtil.voiceAlertAddIntegerComponentToMessage(vmTotals, caloriesInt, true);
            vmTotals.addClipComponent("Calories");
            vmTotals.addClipComponent("_silence_");
        }

        // The congratulation here is gated on the workout's own elapsed seconds, and the name
        // follows the phrase without the pause that voiceAlertTriggerCongratulateOnEndWorkout
        // inserts.
        if ((activeWorkout.getWorkout().getElapsedSeconds()) > (60 * 15)) {  // only for workouts longer than 15 minutes
            // Congratulate user for pushing themselves to get a great workout on!
            String[] congrats = {"GoodJob", "Woohoo", "YouDidIt", "Congratulations", "Kudos", "YouRock"};

            double rand1 = Math.random() * 100;
            double rand2 = Math.random() * 100;
            int v1 = (int) rand1 % congrats.length;
            int v2 = (int) rand2 % congrats.length;

            while (v1 == v2) {
                rand2 = Math.random() * 100;
                v2 = (int) rand2 % congrats.length;
            }

            vmTotals.addClipComponent(congrats[v1]);
            if (!Profile.getInstance(context).getName().isEmpty() && !Profile.getInstance(context).getName().equals("Your Name") && !Profile.getInstance(context).getName().equals("Anonymous"))
                vmTotals.addClipComponent(Profile.getInstance(context).getName());
        }

        vmTotals.end();

        vmTotals.play();

    }

    public void voiceAlertTriggerWorkoutStarted(boolean testOverride) {

        // A test override skips the enable check so the prompt can be previewed.
        if (!testOverride && !isVoiceAlertsEnabled()) return;

        VoiceMessage vmWorkout = new VoiceMessage(context);

        vmWorkout.begin();

        vmWorkout.addClipComponent("Workout");
        vmWorkout.addClipComponent("Started");

        vmWorkout.end();

        vmWorkout.play();

    }

    public void voiceAlertTriggerWorkoutComplete(int secondsSinceStartCompensated, boolean testOverride) {

        // A test override skips the enable check. The congratulation follows only when totals are
        // off, as in the recovery-complete case.
        if (!testOverride && !isVoiceAlertsEnabled()) return;

        VoiceMessage vmWorkout = new VoiceMessage(context);

        vmWorkout.begin();

        vmWorkout.addClipComponent("Workout");
        vmWorkout.addClipComponent("Complete");

        vmWorkout.end();

        vmWorkout.play();

        if (!shouldDoVoiceAlertWorkoutTotals())
            voiceAlertTriggerCongratulateOnEndWorkout(secondsSinceStartCompensated);

    }

    public void voiceAlertTriggerWorkoutPaused() {

        // Uses only the general enable check; there is no test override path.
        if (!isVoiceAlertsEnabled()) return;

        VoiceMessage vmWorkoutPaused = new VoiceMessage(context);

        vmWorkoutPaused.begin();

        vmWorkoutPaused.addClipComponent("Workout");
        vmWorkoutPaused.addClipComponent("Paused");

        vmWorkoutPaused.end();

        vmWorkoutPaused.play();

    }

    public void voiceAlertTriggerWorkoutResumed() {

        // Uses only the general enable check; there is no test override path.
        if (!isVoiceAlertsEnabled()) return;

        VoiceMessage vmWorkoutResumed = new VoiceMessage(context);

        vmWorkoutResumed.begin();

        vmWorkoutResumed.addClipComponent("Workout");
        vmWorkoutResumed.addClipComponent("Resumed");

        vmWorkoutResumed.end();

        vmWorkoutResumed.play();

    }

    public void voiceAlertTriggerWorkoutDistance(float distanceValue, boolean testOverride) {
        // With a test override, the enable, distance-trigger and workout-type checks are all
        // skipped, and the message is built from whatever pieces the predicates allow.
        if (!testOverride) {
            if (!isVoiceAlertsEnabled()) return;
            // Requires the master switch, a distance fraction other than 0.0, and no recovery.
            if (!shouldTriggerDistance()) return;
            // workout types 4 and 1 get no distance alerts
            if (mWorkoutType.getWorkoutType() == 4 || mWorkoutType.getWorkoutType() == 1)
                return;
        }

        VoiceMessage vm = new VoiceMessage(context);
        vm.begin();

        // The distance spoken is the value passed in, which from the threshold method is the
        // rounded target rather than the live total.
        if (shouldDoVoiceAlertDistance()) {
            VoiceUtil.voiceAlertAddDistanceComponentToMessage(context, vm, distanceValue);
            vm.addClipComponent("_silence_");
        }
        if (shouldDoVoiceAlertTime()) {
            vm.addClipComponent("Time");
            VoiceUtil.voiceAlertAddTimeComponentToMessage(vm, activeWorkout.getWorkout().getElapsedSeconds(), false, false);
            vm.addClipComponent("_silence_");
        }

        // Calories and heart-rate pieces are added only when a heart sensor was used in the
        // workout.
        boolean hasHRM = activeWorkout.isHeartSensorUsedInWorkout();
        if (hasHRM) {
            if (shouldDoVoiceAlertCalories()) {
                int caloriesInt = Math.round(activeWorkout.getWorkout().getCaloriesForZonePreferenceValue());
                VoiceUtil.voiceAlertAddCaloriesComponentToMessage(vm, caloriesInt, hasHRM);
                vm.addClipComponent("_silence_");
            }
            // When current BPM is on, the max percentage is appended to it as ", N%". When current
            // BPM is off, the percentage stands alone as "N% Max Current BPM".
            if (shouldDoVoiceAlertCurrentBPM()) {
                int currentBPMInt = activeWorkout.getWorkout().getCurrBPMValueAsInt();
                if (currentBPMInt > 0) {
                    vm.addClipComponent("Current");
                    VoiceUtil.voiceAlertAddHeartrateComponentToMessage(vm, currentBPMInt, hasHRM);
                    if (shouldDoVoiceAlertCurrentMaxBPM()) {
                        int percentageInt = activeWorkout.getWorkout().getCurrentBPMPercentValue();
                        if (percentageInt > 0) {
                            vm.addClipComponent(", " + percentageInt + "%");
                        }
                    }
                    vm.addClipComponent("_silence_");
                }
            } else if (shouldDoVoiceAlertCurrentMaxBPM()) {
                int percentageInt = activeWorkout.getWorkout().getCurrentBPMPercentValue();
                if (percentageInt > 0) {
                    vm.addClipComponent(percentageInt + "%");
                    vm.addClipComponent("Max");
                    vm.addClipComponent("Current");
                    vm.addClipComponent("BPM");
                    vm.addClipComponent("_silence_");
                }
            }
            if (shouldDoVoiceAlertAverageBPM()) {
                // The int cast truncates the average here, so 142.7 becomes 142, unlike the
                // rounding used for the totals.
                int currentBPMInt = (int) activeWorkout.getWorkout().getAvgBPM();
                if (currentBPMInt > 0) {
                    vm.addClipComponent("Average");
                    VoiceUtil.voiceAlertAddHeartrateComponentToMessage(vm, currentBPMInt, hasHRM);
                    if (shouldDoVoiceAlertAverageMaxBPM()) {
                        int percentageInt = activeWorkout.getWorkout().getAverageBPMPercentValue();
                        if (percentageInt > 0) {
                            vm.addClipComponent(", " + percentageInt + "%");
                        }
                    }
                    vm.addClipComponent("_silence_");
                }
            } else if (shouldDoVoiceAlertAverageMaxBPM()) {
                int percentageInt = activeWorkout.getWorkout().getAverageBPMPercentValue();
                if (percentageInt > 0) {
                    vm.addClipComponent(percentageInt + "%");
                    vm.addClipComponent("Max");
                    vm.addClipComponent("Average");
                    vm.addClipComponent("BPM");
                }
            }
        }

        // Pace is computed from the current speed, and a pace of 0 or less is not spoken. Average
        // pace is computed separately from the average speed.
        if (mWorkoutType.isWorkoutTypeDefinitionRunWalkHike()) {


            boolean isStandard = Profile.getInstance(context).isUnitOfMeasureStandard();

            float speedValue = activeWorkout.getWorkout().getSpeedValue();
            int currPaceValue = activeWorkout.getWorkout().convertPaceToTimeInSeconds(speedValue);

            if (shouldDoVoiceAlertCurrentPace()) {
                if (currPaceValue > 0) {
                    VoiceUtil.voiceAlertAddCurrentPaceComponentToMessage(vm, currPaceValue, speedValue, isStandard);
                    vm.addClipComponent("_silence_");
                }
            }
            if (shouldDoVoiceAlertAveragePace()) {
                float avgSpeedValue = activeWorkout.getWorkout().getAvgSpeedValue();
                int avgPace = activeWorkout.getWorkout().convertPaceToTimeInSeconds(avgSpeedValue);
                if (avgPace > 0) {
                    VoiceUtil.voiceAlertAddAvgPaceComponentToMessage(vm, avgPace, avgSpeedValue, isStandard);
                    vm.addClipComponent("_silence_");
                }
            }

        } else if (mWorkoutType.isWorkoutTypeDefinitionSpeedAndDistanceTrackable()) {
            // Speed pieces have no positive-value check, so a speed of zero is still passed to
            // VoiceUtil.
            if (shouldDoVoiceAlertCurrentSpeed()) {
                float currentSpeedValue = activeWorkout.getWorkout().getSpeedValue();
                VoiceUtil.voiceAlertAddCurrentSpeedComponentToMessage(vm, currentSpeedValue);
                vm.addClipComponent("_silence_");
            }
            if (shouldDoVoiceAlertAverageSpeed()) {
                float averageSpeedValue = activeWorkout.getWorkout().getAvgSpeedValue();
                VoiceUtil.voiceAlertAddAvgSpeedComponentToMessage(vm, averageSpeedValue);
                vm.addClipComponent("_silence_");
            }
        }

        // Cadence pieces need a cadence sensor used in the workout and a positive RPM. Math.ceil
        // rounds values up before they are spoken.
        boolean hasCadence = activeWorkout.isCadenceSensorUsedInWorkout();
        if (hasCadence) {
            if (shouldDoVoiceAlertCurrentCadence()) {
                if (activeWorkout.getWorkout().getCurrRPMValue() > 0) {
                    vm.addClipComponent("Current");
                    vm.addClipComponent("RPM");
                    int ceil = (int) Math.ceil(activeWorkout.getWorkout().getCurrRPMValue());
                    VoiceUtil.voiceAlertAddIntegerComponentToMessage(vm, ceil, true);
                    vm.addClipComponent("_silence_");
                }
            }
            if (shouldDoVoiceAlertAverageCadence()) {
                if (activeWorkout.getWorkout().getAvgRPMValue() > 0) {
                    vm.addClipComponent("Average");
                    vm.addClipComponent("RPM");
                    int ceil = (int) Math.ceil(activeWorkout.getWorkout().getAvgRPMValue());
                    VoiceUtil.voiceAlertAddIntegerComponentToMessage(vm, ceil, true);
                    vm.addClipComponent("_silence_");
                }
            }
        }

        // finally, power
        boolean hasPower = activeWorkout.isPowerSensorUsedInWorkout();
        // Power pieces need a power sensor used in the workout and positive watts. Math.round
        // rounds to the nearest whole watt.
        if (hasPower) {
            if (shouldDoVoiceAlertCurrentWatts()) {
                if (activeWorkout.getWorkout().getWattsValue() > 0) {
                    vm.addClipComponent("Current");
                    vm.addClipComponent("Watts");
                    int wattsInt = Math.round(activeWorkout.getWorkout().getWattsValue());
                    VoiceUtil.voiceAlertAddIntegerComponentToMessage(vm, wattsInt, true);
                    vm.addClipComponent("_silence_");
                }
            }
            if (shouldDoVoiceAlertAverageWatts()) {
                if (activeWorkout.getWorkout().getAvgWattsValue() > 0) {
                    vm.addClipComponent("Average");
                    vm.addClipComponent("Watts");
                    int wattsInt = Math.round(activeWorkout.getWorkout().getAvgWattsValue());
                    VoiceUtil.voiceAlertAddIntegerComponentToMessage(vm, wattsInt, true);
                    vm.addClipComponent("_silence_");
                }
            }
        }

        vm.end();

        vm.play();

    }

    public void voiceAlertTriggerWorkoutElapsedTime(int timeValue, boolean testOverride) {

        // A test override skips both the enable check and the elapsed-time trigger check.
        if (!testOverride) {
            if (!isVoiceAlertsEnabled()) return;
            if (!shouldTriggerElapsedTime()) return;
        }

        VoiceMessage vm = new VoiceMessage(context);

        vm.begin();

        if (shouldDoVoiceAlertTime()) {
            // The time spoken is the caller's timeValue, which in the threshold path is
            // secondsSinceStartActual at a trigger multiple.
            VoiceUtil.voiceAlertAddTimeComponentToMessage(vm, timeValue, false, false);
            vm.addClipComponent("_silence_");
        }

        boolean hasHRM = activeWorkout.isHeartSensorUsedInWorkout();
        if (hasHRM) {
            if (shouldDoVoiceAlertCalories()) {
                int caloriesInt = Math.round(activeWorkout.getWorkout().getCaloriesForZonePreferenceValue());
                int elapsedSeconds = activeWorkout.getWorkout().getElapsedSeconds();
                // Integer division gives whole minutes. The zero guard avoids dividing by zero
                // during the first minute. Example: 250 calories over 1450 seconds gives 24
                // minutes and 250 / 24 = 10 calories per minute.
                int elapsedMinutes = elapsedSeconds / 60;
                int avgCalPerMin = elapsedMinutes > 0 ? caloriesInt / elapsedMinutes : 0;
                int currentBPMInt = activeWorkout.getWorkout().getCurrBPMValueAsInt();
                VoiceUtil.voiceAlertAddFullHeartStatsComponentToMessage(vm, caloriesInt, timeValue, currentBPMInt, avgCalPerMin, false, false, hasHRM);
                vm.addClipComponent("_silence_");
            }
            if (shouldDoVoiceAlertCurrentBPM()) {
                int currentBPMInt = activeWorkout.getWorkout().getCurrBPMValueAsInt();
                if (currentBPMInt > 0) {
                    vm.addClipComponent("Current");

                    VoiceUtil.voiceAlertAddHeartrateComponentToMessage(vm, currentBPMInt, hasHRM);
                    if (shouldDoVoiceAlertCurrentMaxBPM()) {
                        int percentageInt = activeWorkout.getWorkout().getCurrentBPMPercentValue();
                        if (percentageInt > 0) {
                            vm.addClipComponent(", " + percentageInt + "%");
                        }
                    }
                    vm.addClipComponent("_silence_");
                }
            } else if (shouldDoVoiceAlertCurrentMaxBPM()) {
                int percentageInt = activeWorkout.getWorkout().getCurrentBPMPercentValue();
                if (percentageInt > 0) {
                    vm.addClipComponent(percentageInt + "%");
                    vm.addClipComponent("Max");
                    vm.addClipComponent("Current");
                    vm.addClipComponent("BPM");
                    vm.addClipComponent("_silence_");
                }
            }
            if (shouldDoVoiceAlertAverageBPM()) {
                int currentBPMInt = (int) activeWorkout.getWorkout().getAvgBPM();
                if (currentBPMInt > 0) {
                    vm.addClipComponent("Average");
                    VoiceUtil.voiceAlertAddHeartrateComponentToMessage(vm, currentBPMInt, hasHRM);
                    if (shouldDoVoiceAlertAverageMaxBPM()) {
                        int percentageInt = activeWorkout.getWorkout().getAverageBPMPercentValue();
                        if (percentageInt > 0) {
                            vm.addClipComponent(", " + percentageInt + "%");
                        }
                    }
                    vm.addClipComponent("_silence_");
                }
            } else if (shouldDoVoiceAlertAverageMaxBPM()) {
                int percentageInt = activeWorkout.getWorkout().getAverageBPMPercentValue();
                if (percentageInt > 0) {
                    vm.addClipComponent(percentageInt + "%");
                    vm.addClipComponent("Max");
                    vm.addClipComponent("Average");
                    vm.addClipComponent("BPM");
                    vm.addClipComponent("_silence_");
                }
            }
        }

        // Unlike the distance alert, this message reads distance from the live workout total, and
        // only for run/walk/hike or speed-and-distance-trackable types.
        if (mWorkoutType.isWorkoutTypeDefinitionRunWalkHike()) {

            if (shouldDoVoiceAlertDistance()) {
                float voiceAlertAddDistanceComponentToMessage = activeWorkout.getWorkout().getTotalDistanceValue();
                VoiceUtil.voiceAlertAddDistanceComponentToMessage(context, vm, voiceAlertAddDistanceComponentToMessage);
                vm.addClipComponent("_silence_");
            }

            boolean isStandard = Profile.getInstance(context).isUnitOfMeasureStandard();

            float speedValue = activeWorkout.getWorkout().getSpeedValue();
            int currPaceValue = activeWorkout.getWorkout().convertPaceToTimeInSeconds(speedValue);

            if (shouldDoVoiceAlertCurrentPace()) {
                if (currPaceValue > 0) {
                    VoiceUtil.voiceAlertAddCurrentPaceComponentToMessage(vm, currPaceValue, speedValue, isStandard);
                    vm.addClipComponent("_silence_");
                }
            }
            if (shouldDoVoiceAlertAveragePace()) {
                float avgSpeedValue = activeWorkout.getWorkout().getAvgSpeedValue();
                int avgPace = activeWorkout.getWorkout().convertPaceToTimeInSeconds(avgSpeedValue);
                if (avgPace > 0) {
                    VoiceUtil.voiceAlertAddAvgPaceComponentToMessage(vm, avgPace, avgSpeedValue, isStandard);
                    vm.addClipComponent("_silence_");
                }
            }

        } else if (mWorkoutType.isWorkoutTypeDefinitionSpeedAndDistanceTrackable()) {

            if (shouldDoVoiceAlertDistance()) {
                float voiceAlertAddDistanceComponentToMessage = activeWorkout.getWorkout().getTotalDistanceValue();
                VoiceUtil.voiceAlertAddDistanceComponentToMessage(context, vm, voiceAlertAddDistanceComponentToMessage);
                vm.addClipComponent("_silence_");
            }

            if (shouldDoVoiceAlertCurrentSpeed()) {
                float currentSpeedValue = activeWorkout.getWorkout().getSpeedValue();
                VoiceUtil.voiceAlertAddCurrentSpeedComponentToMessage(vm, currentSpeedValue);
                vm.addClipComponent("_silence_");
            }
            if (shouldDoVoiceAlertAverageSpeed()) {
                float averageSpeedValue = activeWorkout.getWorkout().getAvgSpeedValue();
                VoiceUtil.voiceAlertAddAvgSpeedComponentToMessage(vm, averageSpeedValue);
                vm.addClipComponent("_silence_");
            }
        }

        boolean hasCadence = activeWorkout.isCadenceSensorUsedInWorkout();
        if (hasCadence) {
            if (shouldDoVoiceAlertCurrentCadence()) {
                if (activeWorkout.getWorkout().getCurrRPMValue() > 0) {
                    vm.addClipComponent("Current");
                    vm.addClipComponent("RPM");
                    int ceil = (int) Math.ceil(activeWorkout.getWorkout().getCurrRPMValue());
                    VoiceUtil.voiceAlertAddIntegerComponentToMessage(vm, ceil, true);
                    vm.addClipComponent("_silence_");
                }
            }
            if (shouldDoVoiceAlertAverageCadence()) {
                if (activeWorkout.getWorkout().getAvgRPMValue() > 0) {
                    vm.addClipComponent("Average");
                    vm.addClipComponent("RPM");
                    int ceil = (int) Math.ceil(activeWorkout.getWorkout().getAvgRPMValue());
                    VoiceUtil.voiceAlertAddIntegerComponentToMessage(vm, ceil, true);
                    vm.addClipComponent("_silence_");
                }
            }
        }

        // finally, power
        boolean hasPower = activeWorkout.isPowerSensorUsedInWorkout();
        if (hasPower) {
            if (shouldDoVoiceAlertCurrentWatts()) {
                if (activeWorkout.getWorkout().getWattsValue() > 0) {
                    vm.addClipComponent("Current");
                    vm.addClipComponent("Watts");
                    int wattsInt = Math.round(activeWorkout.getWorkout().getWattsValue());
                    VoiceUtil.voiceAlertAddIntegerComponentToMessage(vm, wattsInt, true);
                    vm.addClipComponent("_silence_");
                }
            }
            if (shouldDoVoiceAlertAverageWatts()) {
                if (activeWorkout.getWorkout().getAvgWattsValue() > 0) {
                    vm.addClipComponent("Average");
                    vm.addClipComponent("Watts");
                    int wattsInt = Math.round(activeWorkout.getWorkout().getAvgWattsValue());
                    VoiceUtil.voiceAlertAddIntegerComponentToMessage(vm, wattsInt, true);
                    vm.addClipComponent("_silence_");
                }
            }
        }

        vm.end();

        vm.play();

    }

    /**
     * Initiate voice message based on calories burned
     *
     * @param targetCaloriesInt
     * @param currentBPMInt
     * @param elapsedSeconds
     * @param paceSeconds
     * @param avgCaloriesPerMinute
     * @param speedValue
     * @param avgSpeedValue
     * @param distanceValue
     * @param bHeartSensorReady
     * @param passedMaxAlert
     */
    public void voiceAlertTriggerWorkoutCaloriesBurned(
            int targetCaloriesInt, int currentBPMInt,
            int elapsedSeconds, int paceSeconds, float avgCaloriesPerMinute,
            float speedValue, float avgSpeedValue, float distanceValue,
            boolean bHeartSensorReady, boolean passedMaxAlert) {

        // This trigger has no test override; both the enable check and shouldTriggerCalories must
        // pass.
        if (!isVoiceAlertsEnabled())
            return;

        if (!shouldTriggerCalories())
            return;

        VoiceMessage vm = new VoiceMessage(context);
        vm.begin();

        // Time, pace, speed and distance come from the caller's parameters rather than from the
        // workout, so the message reflects the snapshot taken by the threshold method.
        if (shouldDoVoiceAlertTime()) {
            vm.addClipComponent("Time");
            VoiceUtil.voiceAlertAddTimeComponentToMessage(vm, elapsedSeconds, false, false);
            vm.addClipComponent("_silence_");
        }

        if (bHeartSensorReady) {
            if (shouldDoVoiceAlertCalories()) {
                // targetCaloriesInt, the rounded target from the threshold method, is the calorie
                // figure spoken, together with the supplied average calories per minute.
                VoiceUtil.voiceAlertAddFullHeartStatsComponentToMessage(vm, targetCaloriesInt, elapsedSeconds, currentBPMInt, avgCaloriesPerMinute, true, false, bHeartSensorReady);
                vm.addClipComponent("_silence_");
            }
            if (shouldDoVoiceAlertCurrentBPM()) {
                if (currentBPMInt > 0) {
                    vm.addClipComponent("Current");

                    VoiceUtil.voiceAlertAddHeartrateComponentToMessage(vm, currentBPMInt, bHeartSensorReady);
                    if (shouldDoVoiceAlertCurrentMaxBPM()) {
                        int percentageInt = activeWorkout.getWorkout().getCurrentBPMPercentValue();
                        // The current-max percentage is added straight after the heart rate, with
                        // no leading comma.
                        vm.addClipComponent(percentageInt + "%");
                    }

                    vm.addClipComponent("_silence_");
                }
            } else if (shouldDoVoiceAlertCurrentMaxBPM()) {
                int percentageInt = activeWorkout.getWorkout().getCurrentBPMPercentValue();
                if (percentageInt > 0) {
                    vm.addClipComponent(percentageInt + "%");
                    vm.addClipComponent("Max");
                    vm.addClipComponent("Current");
                    vm.addClipComponent("BPM");
                    vm.addClipComponent("_silence_");
                }
            }
            // The average BPM is read from the workout and truncated, independently of the
            // currentBPMInt parameter.
            if (shouldDoVoiceAlertAverageBPM()) {
                int currentBPMInt1 = (int) activeWorkout.getWorkout().getAvgBPM();
                if (currentBPMInt1 > 0) {
                    vm.addClipComponent("Average");
                    VoiceUtil.voiceAlertAddHeartrateComponentToMessage(vm, currentBPMInt1, bHeartSensorReady);
                    if (shouldDoVoiceAlertAverageMaxBPM()) {
                        int percentageInt = activeWorkout.getWorkout().getAverageBPMPercentValue();
                        if (percentageInt > 0) {
                            vm.addClipComponent(", " + percentageInt + "%");
                        }
                    }
                    vm.addClipComponent("_silence_");
                }
            } else if (shouldDoVoiceAlertAverageMaxBPM()) {
                int percentageInt = activeWorkout.getWorkout().getAverageBPMPercentValue();
                if (percentageInt > 0) {
                    vm.addClipComponent(percentageInt + "%");
                    vm.addClipComponent("Max");
                    vm.addClipComponent("Average");
                    vm.addClipComponent("BPM");
                    vm.addClipComponent("_silence_");
                }
            }
        }

        if (mWorkoutType.isWorkoutTypeDefinitionRunWalkHike()) {
            if (shouldDoVoiceAlertDistance()) {
                VoiceUtil.voiceAlertAddDistanceComponentToMessage(context, vm, distanceValue);
                vm.addClipComponent("_silence_");
            }

            boolean isStandard = Profile.getInstance(context).isUnitOfMeasureStandard();

            // Current pace uses the supplied paceSeconds. Average pace is derived from the
            // supplied avgSpeedValue, and a result of 0 or less is skipped.
            if (shouldDoVoiceAlertCurrentPace()) {
                if (paceSeconds > 0) {
                    VoiceUtil.voiceAlertAddCurrentPaceComponentToMessage(vm, paceSeconds, speedValue, isStandard);
                    vm.addClipComponent("_silence_");
                }
            }
            if (shouldDoVoiceAlertAveragePace()) {
                int avgPaceSeconds = activeWorkout.getWorkout().convertPaceToTimeInSeconds(avgSpeedValue);
                if (avgPaceSeconds > 0) {
                    VoiceUtil.voiceAlertAddAvgPaceComponentToMessage(vm, avgPaceSeconds, avgSpeedValue, isStandard);
                    vm.addClipComponent("_silence_");
                }
            }

        } else if (mWorkoutType.isWorkoutTypeDefinitionSpeedAndDistanceTrackable()) {

            if (shouldDoVoiceAlertDistance()) {
                VoiceUtil.voiceAlertAddDistanceComponentToMessage(context, vm, distanceValue);
                vm.addClipComponent("_silence_");
            }

            if (shouldDoVoiceAlertCurrentSpeed()) {
                VoiceUtil.voiceAlertAddCurrentSpeedComponentToMessage(vm, speedValue);
                vm.addClipComponent("_silence_");
            }
            if (shouldDoVoiceAlertAverageSpeed()) {
                VoiceUtil.voiceAlertAddAvgSpeedComponentToMessage(vm, avgSpeedValue);
                vm.addClipComponent("_silence_");
            }
        }

        // Cadence and power read live workout values, not parameters, so they can differ slightly
        // from the snapshot used above.
        boolean hasCadence = activeWorkout.isCadenceSensorUsedInWorkout();
        if (hasCadence) {
            if (shouldDoVoiceAlertCurrentCadence()) {
                if (activeWorkout.getWorkout().getCurrRPMValue() > 0) {
                    vm.addClipComponent("Current");
                    vm.addClipComponent("RPM");
                    int ceil = (int) Math.ceil(activeWorkout.getWorkout().getCurrRPMValue());
                    VoiceUtil.voiceAlertAddIntegerComponentToMessage(vm, ceil, true);
                    vm.addClipComponent("_silence_");
                }
            }
            if (shouldDoVoiceAlertAverageCadence()) {
                if (activeWorkout.getWorkout().getAvgRPMValue() > 0) {
                    vm.addClipComponent("Average");
                    vm.addClipComponent("RPM");
                    int ceil = (int) Math.ceil(activeWorkout.getWorkout().getAvgRPMValue());
                    VoiceUtil.voiceAlertAddIntegerComponentToMessage(vm, ceil, true);
                    vm.addClipComponent("_silence_");
                }
            }
        }

        // finally, power
        boolean hasPower = activeWorkout.isPowerSensorUsedInWorkout();
        if (hasPower) {
            if (shouldDoVoiceAlertCurrentWatts()) {
                if (activeWorkout.getWorkout().getWattsValue() > 0) {
                    vm.addClipComponent("Current");
                    vm.addClipComponent("Watts");
                    int wattsInt = Math.round(activeWorkout.getWorkout().getWattsValue());
                    VoiceUtil.voiceAlertAddIntegerComponentToMessage(vm, wattsInt, true);
                    vm.addClipComponent("_silence_");
                }
            }
            if (shouldDoVoiceAlertAverageWatts()) {
                if (activeWorkout.getWorkout().getAvgWattsValue() > 0) {
                    vm.addClipComponent("Average");
                    vm.addClipComponent("Watts");
                    int wattsInt = Math.round(activeWorkout.getWorkout().getAvgWattsValue());
                    VoiceUtil.voiceAlertAddIntegerComponentToMessage(vm, wattsInt, true);
                    vm.addClipComponent("_silence_");
                }
            }
        }

        vm.end();

        vm.play();

    }

    // returns the result of adding the entered zone to the message; false if nothing was played
    public boolean voiceAlertTriggerWorkoutEnteredZone(TargetHeartZone currentTargetZone,
                                                       int currentBPMInt, TargetHeartZone lastValidFiredZone, int lastBPMInt,
                                                       boolean testOverride) {

        if (!isVoiceAlertsEnabled())
            return false;

        // At least one of the zone-name or zone-number announcements must be enabled. Otherwise
        // nothing is built and false is returned.
        if (!shouldDoVoiceAlertZoneBPMName() && !shouldDoVoiceAlertHeartZone())
            return false;

        // A test override builds and plays nothing and returns false.
        if (!testOverride) {        // IF THIS IS A TEST, DONT PLAY

            VoiceMessage vm = new VoiceMessage(context);
            vm.begin();

            boolean enteringZoneByIncreasingHR = false;

            // we consider *transitory* entrance here
            if (lastValidFiredZone != null) {
                // The flag is true when the previously fired zone's minimum is above the current
                // zone's minimum. Example: last minimum 150 and current minimum 130 gives true, so
                // the percentage range below is read top first.
                if (lastValidFiredZone.getMinBPM() > currentTargetZone.getMinBPM())
                    enteringZoneByIncreasingHR = true;
            }

            String strHeartRate = String.valueOf(currentBPMInt);

            // A BPM lower than the previous reading is worded "Descending In To"; an equal or
            // higher reading is worded "Entering".
            if (currentBPMInt < lastBPMInt) {
                vm.addClipComponent("Descending");
                vm.addClipComponent("In");
                vm.addClipComponent("To");
            } else {
                vm.addClipComponent("Entering");
            }
            // The value spoken after "Zone" is currentBPMInt converted to text.
            if (shouldDoVoiceAlertHeartZone()) {
                vm.addClipComponent("Zone");
                if (strHeartRate != null) {
                    vm.addClipComponent(strHeartRate);
                    vm.addClipComponent("_silence_");
                }
            }
            if (shouldDoVoiceAlertZoneBPMName()) {
                vm.addClipComponent(currentTargetZone.getDesc());
                vm.addClipComponent("_silence_");
            }
            // The boolean from VoiceUtil becomes this method's return value. The range direction
            // follows the same flag as the percentages.
            boolean didAddHRMtoo = VoiceUtil.voiceAlertAddEnteredZoneToMessage(vm, (int) currentTargetZone.getMinBPM(), (int) currentTargetZone.getMaxBPM(), currentBPMInt, enteringZoneByIncreasingHR, shouldDoVoiceAlertZoneBPMRange());
            vm.addClipComponent("_silence_");
            if (shouldDoVoiceAlertZoneBPMRangePercentage()) {
                // Zone bounds are converted to max-heart-rate percentages and rounded up with
                // Math.ceil. "From" is added only when VoiceUtil did not already speak the BPM
                // range.
                int ibottom = (int) Math.ceil(activeWorkout.getWorkout().getMHRValueFloat((int) currentTargetZone.getMinBPM()));
                int itop = (int) Math.ceil(activeWorkout.getWorkout().getMHRValueFloat((int) currentTargetZone.getMaxBPM()));
                if (!shouldDoVoiceAlertZoneBPMRange()) {
                    vm.addClipComponent("From");
                }
                VoiceUtil.voiceAlertAddIntegerComponentToMessage(vm, enteringZoneByIncreasingHR ? itop : ibottom, false);
                vm.addClipComponent("To");
                VoiceUtil.voiceAlertAddIntegerComponentToMessage(vm, enteringZoneByIncreasingHR ? ibottom : itop, false);
                vm.addClipComponent("%");
            }

            vm.end();

            vm.play();
            return didAddHRMtoo;
        }

        return false;
    }

    public boolean voiceAlertTriggerRoutineTransitionCalled(TargetHeartZone routineTargetZone, int routineBPMInt, int routineCurrentBPMInt,
                                                            String seriesNotes, String intervalNotes,
                                                            String promptText,
                                                            int notesUpdateFlag) {

        // Only the general enable check guards this method. Each section below has its own
        // predicate.
        if (!isVoiceAlertsEnabled())
            return false;

        boolean didIncludeReadableAlert = false;

        VoiceMessage vm = new VoiceMessage(context);
        vm.begin();

        boolean routineIsGoingUpHR = false;

        // The transition section needs both the preference and a target zone. Without them, only
        // the notes sections can contribute to the message.
        if (shouldDoVoiceAlertRoutineTransition() && routineTargetZone != null) {
            // Equal BPM values give "ContinueIn". A target below the current value gives "Prepare
            // To SlowDown To". A higher target gives "Prepare To SpeedUp To". Continue and
            // speed-up both set the going-up flag, which reverses the order in which the
            // percentage range is read.
            if (routineCurrentBPMInt == routineBPMInt) {
                vm.addClipComponent("ContinueIn");
                routineIsGoingUpHR = true;
            } else {
                vm.addClipComponent("Prepare");
                vm.addClipComponent("To");

                if (routineBPMInt < routineCurrentBPMInt) {
                    vm.addClipComponent("SlowDown");
                    vm.addClipComponent("To");
                } else {
                    vm.addClipComponent("SpeedUp");
                    vm.addClipComponent("To");
                    routineIsGoingUpHR = true;
                }
            }
            String strHeartRate = String.valueOf(routineBPMInt);

            if (shouldDoVoiceAlertHeartZone()) {
                vm.addClipComponent("Zone");
                vm.addClipComponent(strHeartRate);

                vm.addClipComponent("_silence_");
            }

            if (shouldDoVoiceAlertZoneBPMName()) {
                vm.addClipComponent(routineTargetZone.getDesc());
                vm.addClipComponent("_silence_");
            }
            // The return value reports what VoiceUtil added for the zone. It stays false when the
            // transition section is skipped.
            didIncludeReadableAlert = VoiceUtil.voiceAlertAddEnteredZoneToMessage(vm, (int) routineTargetZone.getMinBPM(), (int) routineTargetZone.getMaxBPM(), routineBPMInt, routineIsGoingUpHR, shouldDoVoiceAlertZoneBPMRange());
            if (shouldDoVoiceAlertZoneBPMRangePercentage()) {
                int ibottom = (int) Math.ceil(activeWorkout.getWorkout().getMHRValueFloat((int) routineTargetZone.getMinBPM()));
                int itop = (int) Math.ceil(activeWorkout.getWorkout().getMHRValueFloat((int) routineTargetZone.getMaxBPM()));
                if (!shouldDoVoiceAlertZoneBPMRange()) {
                    vm.addClipComponent("From");
                }
                VoiceUtil.voiceAlertAddIntegerComponentToMessage(vm, routineIsGoingUpHR ? itop : ibottom, false);
                vm.addClipComponent("To");
                VoiceUtil.voiceAlertAddIntegerComponentToMessage(vm, routineIsGoingUpHR ? ibottom : itop, false);
                vm.addClipComponent("%");
                vm.addClipComponent("_silence_");
            }
        }

        if (shouldDoVoiceAlertRoutineSeriesNotes()) {
            promptText.isEmpty();
            // Series notes are spoken unless they are empty or a single "-".
            if (!seriesNotes.isEmpty() && !seriesNotes.equals("-")) {
                vm.addClipComponent(seriesNotes);

                vm.addClipComponent("_silence_");
            }
        }

        if (shouldDoVoiceAlertRoutineIntervalNotes()) {
            // Interval notes are null-checked before the empty check and are added without a
            // trailing pause.
            if (intervalNotes != null && !intervalNotes.isEmpty()) {
                vm.addClipComponent(intervalNotes);
            }
        }

        vm.end();

        vm.play();
        return didIncludeReadableAlert;
    }

    public void voiceAlertTriggerWorkoutLeftZone(TargetHeartZone lastFiredZone, boolean testOverride) {
        if (!isVoiceAlertsEnabled()) return;
        shouldDoVoiceAlertHeartZone();
    }

    private boolean voiceAlertTriggerWorkoutZoneCoaching(
            TargetHeartZone currentTargetZone, boolean bForceSpeech) {

        // Coaching needs a heart sensor used in the workout, the general enable check and a
        // non-zero coaching interval.
        if (!activeWorkout.isHeartSensorUsedInWorkout())
            return false;

        if (!isVoiceAlertsEnabled())
            return false;

        if (!shouldDoVoiceAlertZoneCoaching())
            return false;

        // A true bForceSpeech builds nothing; the threshold method passes false.
        if (!bForceSpeech)    // IF NOT A TEST, DO THIS
        {
            VoiceMessage vm = new VoiceMessage(context);
            vm.begin();

            String strZoneName = "";
            int currentZoneNumber = 0;

            int currentZoneMinAbsolute = 0;
            int currentZoneMaxAbsolute = 0;
            int currentZoneMinPercentage = 0;
            int currentZoneMaxPercentage = 0;

            int currentBPMInt = 0;

            // A null zone means the heart rate is below the first zone. That case is spoken as
            // zone 0, with a range from 0 up to the first zone's minimum. Example: a first-zone
            // minimum of 110 gives a range of 0 to 110. With an empty zone set, false is returned
            // and nothing plays.
            if (currentTargetZone == null) {   // we are below zone 1, which is zone 0, so use that
                if (this.workout.getTargetHeartZoneSet().getZones().size() > 0) {
                    strZoneName = "Below Zone 1";
                    currentZoneNumber = 0;

                    TargetHeartZone zn1 = (TargetHeartZone) this.workout.getTargetHeartZoneSet().getZones().get(0);
                    currentZoneMinAbsolute = 0;
                    currentZoneMaxAbsolute = (int) zn1.getMinBPM();
                    currentZoneMinPercentage = (int) Math.ceil(activeWorkout.getWorkout().getMHRValueFloat(currentZoneMinAbsolute));
                    currentZoneMaxPercentage = (int) Math.ceil(activeWorkout.getWorkout().getMHRValueFloat(currentZoneMaxAbsolute));
                } else {
                    return false;
                }
            } else {
                strZoneName = currentTargetZone.getDesc();
                currentZoneNumber = activeWorkout.getZoneNumber(currentTargetZone);
                currentZoneMinAbsolute = (int) currentTargetZone.getMinBPM();
                currentZoneMaxAbsolute = (int) currentTargetZone.getMaxBPM();
                currentZoneMinPercentage = (int) Math.ceil(activeWorkout.getWorkout().getMHRValueFloat(currentZoneMinAbsolute));
                currentZoneMaxPercentage = (int) Math.ceil(activeWorkout.getWorkout().getMHRValueFloat(currentZoneMaxAbsolute));
            }

            // With the zone number on, the message says "In Zone N". With only the zone name on,
            // "In" is followed by the name.
            if (shouldDoVoiceAlertHeartZone()) {
                vm.addClipComponent("In");
                vm.addClipComponent("Zone");
                vm.addClipComponent(String.valueOf(currentZoneNumber));

                vm.addClipComponent("_silence_");
            } else if (shouldDoVoiceAlertZoneBPMName()) {
                vm.addClipComponent("In");
            }
            if (shouldDoVoiceAlertZoneBPMName()) {
                vm.addClipComponent(strZoneName);
                vm.addClipComponent("_silence_");
            }

            // HRM as well
            if (shouldDoVoiceAlertAverageBPM()) {
                currentBPMInt = (int) activeWorkout.getWorkout().getAvgBPM();
                if (currentBPMInt > 0) {
                    VoiceUtil.voiceAlertAddIntegerComponentToMessage(vm, currentBPMInt, false);
                    vm.addClipComponent("BPM");
                    vm.addClipComponent("_silence_");
                }
            } else if (shouldDoVoiceAlertCurrentBPM()) {
                currentBPMInt = activeWorkout.getWorkout().getCurrBPMValueAsInt();
                if (currentBPMInt > 0) {
                    VoiceUtil.voiceAlertAddIntegerComponentToMessage(vm, currentBPMInt, false);
                    vm.addClipComponent("BPM");
                    vm.addClipComponent("_silence_");
                }
            }

            // The average max percentage likewise takes precedence over the current one; only one
            // is spoken.
            if (shouldDoVoiceAlertAverageMaxBPM()) {
                int percentageInt = activeWorkout.getWorkout().getAverageBPMPercentValue();
                if (percentageInt > 0) {
                    vm.addClipComponent(percentageInt + " % ");
                    vm.addClipComponent("Max");
                }
            } else if (shouldDoVoiceAlertCurrentMaxBPM()) {
                int percentageInt = activeWorkout.getWorkout().getCurrentBPMPercentValue();
                if (percentageInt > 0) {
                    vm.addClipComponent(", " + percentageInt + " % ");
                    vm.addClipComponent("Max");
                }
            }

            vm.end();
            vm.play();
        }

        return false;

    }

    public void voiceAlertTriggerWorkoutAboveMaxHeartrate(int currentBPM) {

        if (!isVoiceAlertsEnabled())
            return;

        int heartRateMaxInt = Profile.getInstance(context).getHeartRateMaxInt();

        // Example with a profile maximum of 190: 195 plays the warning and sets the latch, 196
        // stays silent, 188 clears the latch, and a later 192 warns again.
        if (currentBPM > heartRateMaxInt) {
            if (!mAboveMaxHeartRate) {
                DebugLog.i(TAG, "Above max heart rate for first time, setting flag");
                mAboveMaxHeartRate = true;

                VoiceMessage vmAboveMaxHeartrate = new VoiceMessage(context);
                vmAboveMaxHeartrate.begin();
                vmAboveMaxHeartrate.addClipComponent("Warning");
                vmAboveMaxHeartrate.addClipComponent("Above");
                vmAboveMaxHeartrate.addClipComponent("Max");
                vmAboveMaxHeartrate.addClipComponent("Heartrate");
                VoiceUtil.voiceAlertAddIntegerComponentToMessage(vmAboveMaxHeartrate, currentBPM, false);
                vmAboveMaxHeartrate.end();

                vmAboveMaxHeartrate.play();

            }
        } else {
            // We dropped below the max, reset for next time
            mAboveMaxHeartRate = false;
        }

    }

    public void voiceAlertTriggerWorkoutIntervalChangeComingUp(boolean bForceSpeech)
    {
        if (!isVoiceAlertsEnabled())
            return;

        shouldDoVoiceAlertHeartZone();
    }

    public void voiceAlertTriggerWorkoutIntervalChangeJustHappened(boolean bForceSpeech)
    {
        if (!isVoiceAlertsEnabled())
            return;

        shouldDoVoiceAlertHeartZone();
    }

    public void voiceAlertTriggerWorkoutIntervalGracePeriodOver(boolean bForceSpeech)
    {
        if (!isVoiceAlertsEnabled())
            return;

        shouldDoVoiceAlertHeartZone();
    }

    /**
     * Say the provided number of seconds as the count down number
     *
     * @param seconds
     */
    public void sayCountdown(int seconds) {

        if (!isVoiceAlertsEnabled())
            return;

        //only handle 5 seconds, 1 minute, 2 minutes etc.
        Integer[] intervals = {
                1, 2, 3, 4, 5, 10, 30, 60, 120, 180, 240, 300
        };

        // Arrays.asList wraps the Integer array. contains() autoboxes seconds and compares with
        // equals, so values not in the list, such as 45 or 7, speak nothing.
        List<Integer> intervalList = Arrays.asList(intervals);

        if (intervalList.contains(seconds)) {

            DebugLog.i(TAG, "starting voice message with string: " + seconds);

            VoiceMessage msg = new VoiceMessage(context);
            msg.begin();
            // Up to 5 seconds only the number is spoken. Example: 3 says "3".
            if (seconds <= 5) {
                String stringToSpeak = String.valueOf(seconds);
                String convertedStringForSound = VoiceUtil.convertSoundBasedNumbers(context, stringToSpeak);
                msg.addClipComponent(convertedStringForSound);

            } else if (seconds < 60) {
                // From 10 to 30 seconds the number is followed by the localized seconds string.
                // Example: 30 says "30 seconds".
                String stringToSpeak = String.valueOf(seconds);
                String convertedStringForSound = VoiceUtil.convertSoundBasedNumbers(context, stringToSpeak);
                msg.addClipComponent(convertedStringForSound);

                msg.addClipComponent(this.context.getString(R.string.seconds));

            } else {
                // From 60 upward, integer division turns seconds into whole minutes. 60 uses the
                // singular minute string; 120 through 300 give 2 to 5 with the plural.
                String stringToSpeak = String.valueOf(seconds / 60);
                String convertedStringForSound = VoiceUtil.convertSoundBasedNumbers(context, stringToSpeak);
                msg.addClipComponent(convertedStringForSound);
                if (seconds == 60) {
                    msg.addClipComponent(this.context.getString(R.string.minute));
                } else {
                    msg.addClipComponent(this.context.getString(R.string.minutes));
                }
            }


            msg.end();
            //Play that voice!
            msg.play();

        }
    }

    // TODO perhaps we need this class to be listeners of the ActiveWorkout

    /**
     * Say the custom audio message based on the user entered preferences
     */
    public void playCustomAudio() {
        if (!isVoiceAlertsEnabled())
            return;

        //Load the custom audio content and other pref details
        String customContent = this.mVoiceAlertPrefs.getCustomAudioContentText();

        // The value from the preferences is compared with elapsed seconds below, so it is treated
        // as a number of seconds.
        int customTriggerMinutes = this.mVoiceAlertPrefs.getCustomAudioTimeTriggerInSeconds(this.mVoiceAlertPrefs.getCustomAudioTrigger(this.context));
        boolean repeatedMode = this.mVoiceAlertPrefs.isCustomAudioInRepeatMode();

        //Verify the details are correct, bail if not good
        if (customContent.equals("")) { //if string is empty, then skip
            return;
        }

        if (customTriggerMinutes <= 0)
            return;

        if (this.lastCustomAudioPlayTime != 0 && !repeatedMode)
            return;

        // The next play time is the trigger added to the last play time. Example: a trigger of 300
        // plays at 300, then at 600 and 900 in repeat mode.
        int timeToTrigger = customTriggerMinutes + this.lastCustomAudioPlayTime;

        //Setup a clip and play
        VoiceMessage vm = new VoiceMessage(context);
        vm.begin();

        // The clip is added only when elapsed seconds equal the next play time exactly, so this
        // must be called once every second. The last play time advances only on that match.
        if (activeWorkout.getWorkout().getElapsedSeconds() == timeToTrigger) {
            //add the content for the clip
            vm.addClipComponent(customContent);

            //Now update the info for the elapsed time of last play
            this.lastCustomAudioPlayTime = timeToTrigger;
        }

        //Play that voice!
        vm.end();
        vm.play();
    }

    public void stopVoiceCountDown() {
        // Calls cancelAll on the shared VoiceFeedback instance, so it is not limited to countdown
        // messages started by this object.
        VoiceFeedback.getInstance(context).cancelAll();
    }

    /**
     * If we have master voice on and also voice for zone triggers on then
     * that's all we need to allow it on top of the in recovery check
     *
     * @return
     */
    public boolean shouldDoVoiceAlertHeartZone() {
        // Each predicate from here down follows the same pattern: master switch, then its own
        // preference switch or trigger value, then false during recovery. This one gates the
        // "Zone" number announcements.
        boolean shouldDoVoiceAlert = this.mVoiceAlertPrefs.isMasterSwitchOn();
        if (shouldDoVoiceAlert) {
            shouldDoVoiceAlert = this.mVoiceAlertPrefs.isZoneNumberSwitchOn();
        }
        if (shouldDoVoiceAlert) {
            if (mInRecovery) {
                shouldDoVoiceAlert = false;
            }
        }
        return shouldDoVoiceAlert;
    }

    public boolean shouldDoVoiceAlertZoneBPMName() {

        // Gates speaking the zone description in entered-zone, transition and coaching messages.
        boolean shouldDoVoiceAlert = this.mVoiceAlertPrefs.isMasterSwitchOn();
        if (shouldDoVoiceAlert) {
            shouldDoVoiceAlert = this.mVoiceAlertPrefs.isZoneNameSwitchOn();
        }

        if (shouldDoVoiceAlert) {
            if (mInRecovery) {
                shouldDoVoiceAlert = false;
            }
        }

        return shouldDoVoiceAlert;
    }

    public boolean shouldDoVoiceAlertRoutineTransition() {

        // Gates the whole transition section of voiceAlertTriggerRoutineTransitionCalled.
        boolean shouldDoVoiceAlert = this.mVoiceAlertPrefs.isMasterSwitchOn();
        if (shouldDoVoiceAlert) {
            shouldDoVoiceAlert = this.mVoiceAlertPrefs.isRoutineTransitionsSwitchOn();
        }

        if (shouldDoVoiceAlert) {
            if (mInRecovery) {
                shouldDoVoiceAlert = false;
            }
        }

        return shouldDoVoiceAlert;
    }

    public boolean shouldDoVoiceAlertRoutineSeriesNotes() {

        // Gates the series notes section of routine transitions.
        boolean shouldDoVoiceAlert = this.mVoiceAlertPrefs.isMasterSwitchOn();
        if (shouldDoVoiceAlert) {
            shouldDoVoiceAlert = this.mVoiceAlertPrefs.isRoutineSeriesNotesSwitchOn();
        }
        if (shouldDoVoiceAlert) {
            if (mInRecovery) {
                shouldDoVoiceAlert = false;
            }
        }
        return shouldDoVoiceAlert;
    }

    public boolean shouldDoVoiceAlertRoutineIntervalNotes() {
        // Gates the interval notes section of routine transitions.
        boolean shouldDoVoiceAlert = this.mVoiceAlertPrefs.isMasterSwitchOn();
        if (shouldDoVoiceAlert) {
            shouldDoVoiceAlert = this.mVoiceAlertPrefs.isRoutineIntervalNotesSwitchOn();
        }
        if (shouldDoVoiceAlert) {
            if (mInRecovery) {
                shouldDoVoiceAlert = false;
            }
        }

        return shouldDoVoiceAlert;
    }

    public boolean shouldDoVoiceAlertZoneBPMRange() {
        // Gates the BPM range from VoiceUtil and decides whether "From" precedes the percentage
        // range.
        boolean shouldDoVoiceAlert = this.mVoiceAlertPrefs.isMasterSwitchOn();
        if (shouldDoVoiceAlert) {
            shouldDoVoiceAlert = this.mVoiceAlertPrefs.isZoneRangeSwitchOn();
        }
        if (shouldDoVoiceAlert) {
            if (mInRecovery) {
                shouldDoVoiceAlert = false;
            }
        }
        return shouldDoVoiceAlert;
    }

    public boolean shouldDoVoiceAlertZoneBPMRangePercentage() {
        // Gates the max-heart-rate percentage range in entered-zone and transition messages.
        boolean shouldDoVoiceAlert = this.mVoiceAlertPrefs.isMasterSwitchOn();
        if (shouldDoVoiceAlert) {
            shouldDoVoiceAlert = this.mVoiceAlertPrefs.isZoneRangePercentageSwitchOn();
        }
        if (shouldDoVoiceAlert) {
            if (mInRecovery) {
                shouldDoVoiceAlert = false;
            }
        }
        return shouldDoVoiceAlert;

    }

    /**
     * True if master voice is on, the calorie trigger value is not zero and we are not in recovery
     *
     * @return
     */
    public boolean shouldTriggerCalories() {
        boolean shouldTriggerCalories = this.mVoiceAlertPrefs.isMasterSwitchOn();
        if (shouldTriggerCalories) {
            // Only an exact 0 disables the calorie trigger here; the threshold method separately
            // requires a value above 0.
            if (this.mVoiceAlertPrefs.getCalorieTrigger() == 0)
                shouldTriggerCalories = false;
        }

        if (shouldTriggerCalories) {
            if (mInRecovery) {
                shouldTriggerCalories = false;
            }
        }
        return shouldTriggerCalories;
    }

    /**
     * True if master voice is on, the time trigger value is not zero and we are not in recovery
     *
     * @return
     */
    public boolean shouldTriggerElapsedTime() {
        boolean shouldTriggerElapsed = this.mVoiceAlertPrefs.isMasterSwitchOn();
        if (shouldTriggerElapsed) {
            // Only an exact 0 disables elapsed-time alerts here; the threshold method separately
            // requires a value above 0.
            if (this.mVoiceAlertPrefs.getTimeTriggerInSeconds() == 0)
                shouldTriggerElapsed = false;
        }

        if (shouldTriggerElapsed) {
            if (mInRecovery) {
                shouldTriggerElapsed = false;
            }
        }
        return shouldTriggerElapsed;
    }

    /**
     * True if master voice is on, the distance trigger value is not zero and we are not in recovery
     *
     * @return
     */
    public boolean shouldTriggerDistance() {
        boolean shouldTriggerDist = this.mVoiceAlertPrefs.isMasterSwitchOn();
        if (shouldTriggerDist) {
            // The fraction is compared with 0.0 exactly; the threshold method separately requires
            // a value above 0.0.
            if (this.mVoiceAlertPrefs.getDistanceTriggerFraction() == 0.0)
                shouldTriggerDist = false;
        }

        if (shouldTriggerDist) {
            if (mInRecovery) {
                shouldTriggerDist = false;
            }
        }
        return shouldTriggerDist;
    }

    public boolean shouldDoVoiceAlertCurrentBPM() {
        // Gates the current-BPM pieces. When it is off, a current-max percentage can still be
        // spoken on its own.
        boolean shouldDoVoiceAlert = this.mVoiceAlertPrefs.isMasterSwitchOn();
        if (shouldDoVoiceAlert) {
            shouldDoVoiceAlert = this.mVoiceAlertPrefs.isCurrentBPMSwitchOn();
        }

        if (shouldDoVoiceAlert) {
            if (mInRecovery) {
                shouldDoVoiceAlert = false;
            }
        }

        return shouldDoVoiceAlert;
    }

    public boolean shouldDoVoiceAlertAverageBPM() {
        // Gates the average-BPM pieces; in coaching it also takes precedence over current BPM.
        boolean shouldDoVoiceAlert = this.mVoiceAlertPrefs.isMasterSwitchOn();
        if (shouldDoVoiceAlert) {
            shouldDoVoiceAlert = this.mVoiceAlertPrefs.isAverageBPMSwitchOn();
        }

        if (shouldDoVoiceAlert) {
            if (mInRecovery) {
                shouldDoVoiceAlert = false;
            }
        }

        return shouldDoVoiceAlert;
    }

    public boolean shouldDoVoiceAlertCurrentPace() {
        // Gates current pace for run/walk/hike types.
        boolean shouldDoVoiceAlert = this.mVoiceAlertPrefs.isMasterSwitchOn();
        if (shouldDoVoiceAlert) {
            shouldDoVoiceAlert = this.mVoiceAlertPrefs.isCurrentPaceSwitchOn();
        }
        if (shouldDoVoiceAlert) {
            if (mInRecovery) {
                shouldDoVoiceAlert = false;
            }
        }
        return shouldDoVoiceAlert;
    }

    public boolean shouldDoVoiceAlertAveragePace() {
        // Gates average pace, both in the periodic alerts and in the totals.
        boolean shouldDoVoiceAlert = this.mVoiceAlertPrefs.isMasterSwitchOn();
        if (shouldDoVoiceAlert) {
            shouldDoVoiceAlert = this.mVoiceAlertPrefs.isAveragePaceSwitchOn();
        }
        if (shouldDoVoiceAlert) {
            if (mInRecovery) {
                shouldDoVoiceAlert = false;
            }
        }
        return shouldDoVoiceAlert;
    }

    public boolean shouldDoVoiceAlertCurrentMaxBPM() {
        // Gates the current max-heart-rate percentage, either appended to current BPM or spoken
        // alone.
        boolean shouldDoVoiceAlert = this.mVoiceAlertPrefs.isMasterSwitchOn();
        if (shouldDoVoiceAlert) {
            shouldDoVoiceAlert = this.mVoiceAlertPrefs.isCurrentMaxBPMSwitchOn();
        }
        if (shouldDoVoiceAlert) {
            if (mInRecovery) {
                shouldDoVoiceAlert = false;
            }
        }
        return shouldDoVoiceAlert;
    }

    public boolean shouldDoVoiceAlertAverageMaxBPM() {
        // Gates the average max-heart-rate percentage, either appended to average BPM or spoken
        // alone.
        boolean shouldDoVoiceAlert = this.mVoiceAlertPrefs.isMasterSwitchOn();
        if (shouldDoVoiceAlert) {
            shouldDoVoiceAlert = this.mVoiceAlertPrefs.isAverageMaxBPMSwitchOn();
        }
        if (shouldDoVoiceAlert) {
            if (mInRecovery) {
                shouldDoVoiceAlert = false;
            }
        }
        return shouldDoVoiceAlert;
    }

    public boolean shouldDoVoiceAlertCurrentCadence() {
        // Gates current RPM, which also needs a cadence sensor used in the workout.
        boolean shouldDoVoiceAlert = this.mVoiceAlertPrefs.isMasterSwitchOn();
        if (shouldDoVoiceAlert) {
            shouldDoVoiceAlert = this.mVoiceAlertPrefs.isCurrentCadenceSwitchOn();
        }
        if (shouldDoVoiceAlert) {
            if (mInRecovery) {
                shouldDoVoiceAlert = false;
            }
        }
        return shouldDoVoiceAlert;
    }

    public boolean shouldDoVoiceAlertAverageCadence() {
        // Gates average RPM in the periodic alerts and in the totals.
        boolean shouldDoVoiceAlert = this.mVoiceAlertPrefs.isMasterSwitchOn();
        if (shouldDoVoiceAlert) {
            shouldDoVoiceAlert = this.mVoiceAlertPrefs.isAverageCadenceSwitchOn();
        }
        if (shouldDoVoiceAlert) {
            if (mInRecovery) {
                shouldDoVoiceAlert = false;
            }
        }
        return shouldDoVoiceAlert;
    }

    public boolean shouldDoVoiceAlertCurrentWatts() {
        // Gates current watts, which also needs a power sensor used in the workout.
        boolean shouldDoVoiceAlert = this.mVoiceAlertPrefs.isMasterSwitchOn();
        if (shouldDoVoiceAlert) {
            shouldDoVoiceAlert = this.mVoiceAlertPrefs.isCurrentWattsSwitchOn();
        }
        if (shouldDoVoiceAlert) {
            if (mInRecovery) {
                shouldDoVoiceAlert = false;
            }
        }
        return shouldDoVoiceAlert;
    }

    public boolean shouldDoVoiceAlertAverageWatts() {
        // Gates average watts in the periodic alerts and in the totals.
        boolean shouldDoVoiceAlert = this.mVoiceAlertPrefs.isMasterSwitchOn();
        if (shouldDoVoiceAlert) {
            shouldDoVoiceAlert = this.mVoiceAlertPrefs.isAverageWattsSwitchOn();
        }
        if (shouldDoVoiceAlert) {
            if (mInRecovery) {
                shouldDoVoiceAlert = false;
            }
        }
        return shouldDoVoiceAlert;
    }

    public boolean shouldDoVoiceAlertCalories() {
        boolean shouldDoVoiceAlert = this.mVoiceAlertPrefs.isMasterSwitchOn();
        // Logs the master and calories switch states on every call, so the logs show why calorie
        // pieces were or were not spoken.
        DebugLog.i(TAG, "isMasterSwitchOn: " + mVoiceAlertPrefs.isMasterSwitchOn());
        if (shouldDoVoiceAlert) {
            shouldDoVoiceAlert = this.mVoiceAlertPrefs.isCaloriesSwitchOn();
            DebugLog.i(TAG, "isCaloriesSwitchOn: "
                    + mVoiceAlertPrefs.isCaloriesSwitchOn());
        }
        if (shouldDoVoiceAlert) {
            if (mInRecovery) {
                shouldDoVoiceAlert = false;
            }
        }
        return shouldDoVoiceAlert;
    }

    public boolean shouldDoVoiceAlertDistance() {
        // Gates the distance pieces in the totals and in the periodic alerts.
        boolean shouldDoVoiceAlert = this.mVoiceAlertPrefs.isMasterSwitchOn();
        if (shouldDoVoiceAlert) {
            shouldDoVoiceAlert = this.mVoiceAlertPrefs.isDistanceSwitchOn();
        }
        if (shouldDoVoiceAlert) {
            if (mInRecovery) {
                shouldDoVoiceAlert = false;
            }
        }
        return shouldDoVoiceAlert;
    }

    public boolean shouldDoVoiceAlertTime() {
        // Gates the time pieces in the totals and in the periodic alerts.
        boolean shouldDoVoiceAlert = this.mVoiceAlertPrefs.isMasterSwitchOn();
        if (shouldDoVoiceAlert) {
            shouldDoVoiceAlert = this.mVoiceAlertPrefs.isTimeSwitchOn();
        }
        if (shouldDoVoiceAlert) {
            if (mInRecovery) {
                shouldDoVoiceAlert = false;
            }
        }
        return shouldDoVoiceAlert;
    }

    public boolean shouldDoVoiceAlertCurrentSpeed() {
        // Gates current speed for speed-and-distance-trackable types.
        boolean shouldDoVoiceAlert = this.mVoiceAlertPrefs.isMasterSwitchOn();
        if (shouldDoVoiceAlert) {
            shouldDoVoiceAlert = this.mVoiceAlertPrefs.isCurrentSpeedSwitchOn();
        }
        if (shouldDoVoiceAlert) {
            if (mInRecovery) {
                shouldDoVoiceAlert = false;
            }
        }
        return shouldDoVoiceAlert;
    }

    public boolean shouldDoVoiceAlertAverageSpeed() {
        // Gates average speed in the periodic alerts and in the totals.
        boolean shouldDoVoiceAlert = this.mVoiceAlertPrefs.isMasterSwitchOn();
        if (shouldDoVoiceAlert) {
            shouldDoVoiceAlert = this.mVoiceAlertPrefs.isAverageSpeedSwitchOn();
        }
        if (shouldDoVoiceAlert) {
            if (mInRecovery) {
                shouldDoVoiceAlert = false;
            }
        }
        return shouldDoVoiceAlert;
    }

    public boolean shouldDoVoiceAlertZoneCoaching() {
        // A coaching interval of exactly 0 disables coaching, matching the threshold method's
        // check.
        boolean shouldDoVoiceAlert = this.mVoiceAlertPrefs.isMasterSwitchOn();
        if (shouldDoVoiceAlert) {
            if (this.mVoiceAlertPrefs.getZoneCoachingTriggerInSeconds() == 0)
                shouldDoVoiceAlert = false;
        }
        if (shouldDoVoiceAlert) {
            if (mInRecovery) {
                shouldDoVoiceAlert = false;
            }
        }
        return shouldDoVoiceAlert;
    }

    public boolean shouldDoVoiceAlertWorkoutTotals() {
        // Gates the whole totals message and also decides whether completion triggers add their
        // own congratulation.
        boolean shouldDoVoiceAlert = this.mVoiceAlertPrefs.isMasterSwitchOn();
        if (shouldDoVoiceAlert) {
            shouldDoVoiceAlert = this.mVoiceAlertPrefs.isWorkoutTotalsSwitchOn();
        }
        if (shouldDoVoiceAlert) {
            if (mInRecovery) {
                shouldDoVoiceAlert = false;
            }
        }
        return shouldDoVoiceAlert;
    }

    public boolean shouldDoVoiceAlertElevation() {
        // Same master, switch and recovery pattern, applied to the elevation preference.
        boolean shouldDoVoiceAlert = this.mVoiceAlertPrefs.isMasterSwitchOn();
        if (shouldDoVoiceAlert) {
            shouldDoVoiceAlert = this.mVoiceAlertPrefs.isElevationSwitchOn();
        }
        if (shouldDoVoiceAlert) {
            if (mInRecovery) {
                shouldDoVoiceAlert = false;
            }
        }
        return shouldDoVoiceAlert;
    }

}
