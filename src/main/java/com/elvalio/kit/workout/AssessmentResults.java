/*
 * Evaluates a finished fitness-assessment workout and derives VO2 max, lactate threshold heart
 * rate, max and resting heart rate, and fitness level and rank from the workout's snapshots and
 * the user's profile. getResultsForWorkout builds the object, then runs checkIfValidAssessment,
 * which sets the pause, completion and missed-reading flags, and then calculate; setFailureReason
 * reads those same flags to pick a message. The save methods then copy nonzero results into the
 * profile and create or reuse a heart zone set keyed by a permanent id made at construction.
 * toJson, fromJson and fromJsonReader persist the results, outcome and zone ids under matching
 * keys.
 */
package com.elvalio.kit.workout;

import android.content.Context;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.routines.RoutineDef;
import com.elvalio.kit.sensors.SensorList;
import com.elvalio.kit.targetzones.TargetHeartZoneSet;
import com.elvalio.kit.targetzones.TargetHeartZoneSetList;
import com.elvalio.kit.util.TableLookups;
import com.elvalio.kit.util.UnitsUtil;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONObject;

public class AssessmentResults {
    private static final String TAG = "AssessmentResults";

    /**
     * True only when the workout passed the validity checks and VO2 max was not rejected;
     * isCompleted reports this flag, not assessmentCompleted.
     */
    boolean successful;
    String strFailureReason;
    float vO2Max;
    float lthr;
    int fitnessLevel;
    int fitRank;
    float maxHR; // Also should be put into Profile
    float restingHR; // Also Should be put into Profile
    /**
     * Copied from the routine after calculate runs; together with vO2MaxInvalid it decides whether
     * a low VO2 max fails the assessment.
     */
    private boolean shouldCalcVO2Max;
    private boolean vO2MaxInvalid;

    /**
     * hrzId is set to the id of the zone set that saveHeartZones makes the default, while
     * hrzPermId is the key used to find that set again; the pz ids are only generated and
     * persisted here.
     */
    String hrzId;
    String pzId;
    String hrzPermId;
    String pzPermId;

    /**
     * Only the workout constructor sets this, so objects restored from JSON have none; only the
     * getResultsForWorkout path reads it.
     */
    private Workout activeWorkout;
    private boolean paused;
    private boolean fullRoutineCompleted;
    private boolean assessmentCompleted;
    private boolean missedHeartReadings;
    private boolean missedPaceReadings;
    private boolean missedSensorReadings;
    private boolean failedMinimumRequiredDistance;

    private Context context;

    // Use this private construtor for getting data from JSON.
    private AssessmentResults(Context context)
    {
        // Keeps the application context rather than the caller's, so a long-lived result does not
        // hold on to a shorter-lived context such as an activity.
        this.context = context.getApplicationContext();
    }

    private AssessmentResults(Context context, Workout workout) {
        this.context = context.getApplicationContext();
        activeWorkout = workout;
        // Both permanent ids share the same millisecond timestamp, written in octal by %o, so the
        // heart and pace ids from one assessment have matching suffixes.
        long time = System.currentTimeMillis();
        pzPermId = String.format("pzPID%o",time);
        hrzPermId = String.format("hrzPID%o",time);
    }

    /**
     * Factory for a fresh assessment: validity is checked first, and the values are only
     * calculated when the workout passes.
     */
    public static AssessmentResults getResultsForWorkout(Context context, Workout workout) {
        DebugLog.i(TAG, "getResultsForWorkout()");
        AssessmentResults results = new AssessmentResults(context, workout);
        // Starts as failed; only the valid branch below can turn it to true.
        results.successful = false;
        if (results.checkIfValidAssessment()) {
            DebugLog.i(TAG, "Assessment Valid");
            results.calculate();
            results.shouldCalcVO2Max = workout.getRoutineDef().getShouldCalcVO2Max();
            // Minimums are 14 for males and 16 for females, so a male at 13.5 is flagged. A
            // routine whose calculation method matches no branch leaves vO2Max at 0, which always
            // counts as invalid.
            results.vO2MaxInvalid = ((results.getVO2Max() < 14.0f && !Profile.getInstance(context).isFemale()) || (results.getVO2Max() < 16.0f && Profile.getInstance(context).isFemale()));

            // An invalid VO2 max only fails routines that are meant to compute it; otherwise the
            // flag is kept but success stands.
            if (results.shouldCalcVO2Max && results.vO2MaxInvalid) {// Min is 16 for females, 14 for males
                results.setFailureReason();
            } else {
                results.successful = true;
            }
        } else {
            DebugLog.i(TAG, "Assessment invalid");
            results.setFailureReason();
        }
        return results;
    }

    /**
     * Dispatches on the routine's VO2 max method, and each branch fills only some of vO2Max,
     * maxHR, lthr and restingHR. Fields left at 0 mean no result, which both the derived steps at
     * the end and the profile saves check.
     */
    private void calculate() {
        DebugLog.i(TAG, "calculate()");
        RoutineDef routineDef = activeWorkout.getRoutineDef();
        int vo2CalcMethod = routineDef.getVO2MaxCalcMethod();

        // Lowest BPM of the workout stands in for resting HR; the lactate threshold and Digifit
        // branches overwrite it below.
        if(routineDef.getShouldCalcRestingHr()) {
            restingHR = activeWorkout.getMinBPM();
            DebugLog.i(TAG,"Resting HR: " + restingHR);
        }

        if (vo2CalcMethod == RoutineDef.ROUTINE_VO2MAX_CALCMETHOD_KLINE) { // Kline
            DebugLog.i(TAG,"KLINE Calculation");
            float weight = Profile.getInstance(this.context).getWeightInLbs();
            boolean female = Profile.getInstance(this.context).isFemale();
            int age = Profile.getInstance(this.context).getAge();
            // Get Total time of Workout
            float totalTime = activeWorkout.getElapsedTimeValue();
            // Get the average HeartRate from the last 7 readings, skipping missing ones

            int numOfReadings = 7;

            // Walks back over the newest seven snapshots and skips -1, which marks a missing
            // reading; seven snapshots with two missing give the average of the other five.
            int highestIndex = activeWorkout.getSnapshotCount();
            int minCount = highestIndex - numOfReadings;
            float sumTotalBPM = 0.0f;
            int totalCount = 0;

            for(int i = highestIndex-1; i >= minCount;i--) {
                float currentBPM = activeWorkout.getSnapshotBPMAtIndex(i);
                if (currentBPM != -1) {
                    sumTotalBPM += currentBPM;
                    totalCount++;
                }
            }

            // When every reading is missing, vO2Max stays 0, so no fitness level is computed
            // later.
            if (totalCount > 0) {
                float avgBPM = sumTotalBPM/ totalCount;
                this.vO2Max = TableLookups.calcVO2MaxKlineFormula(weight, female, age, totalTime, avgBPM);
            }
        }
        else if (vo2CalcMethod == RoutineDef.ROUTINE_VO2MAX_CALCMETHOD_COOPER) { // Cooper
            DebugLog.i(TAG,"COOPER Calculation");
            // Peak is the highest average over any three consecutive readings.
            this.maxHR = activeWorkout.getHighestAvgBPMValueForConsecutiveReadings(3);
            float factor = routineDef.getEffortAdjustmentFactor();
            // Only factors strictly between 0 and 1 scale the peak up: a peak of 170 with factor
            // 0.85 becomes 200. A factor of 0 or 1 and above leaves it unchanged.
            if(factor > 0 && factor < 1.0)
            {
                this.maxHR /= factor;
            }
            // VO2 max here depends on distance alone in standard units; the max HR only feeds the
            // threshold below.
            this.vO2Max = TableLookups.calcVO2MaxCooperMethodUsingDistanceCoveredIn12Minutes(activeWorkout.getTotalDistanceValueInStandard());
            // Threshold is 85% of max HR, so 200 gives 170.
            this.lthr = .85f * this.maxHR;
        }
        else if (vo2CalcMethod == RoutineDef.ROUTINE_VO2MAX_CALCMETHOD_LACTATETHRESHOLD) { // Lactate threshold
            // Avg HR over last 20 minutes
            DebugLog.i(TAG,"LACTATETHRESHOLD Calculation");
            int timeDuration = 20 * 60; // 20 minutes * 60 seconds per minute
            // Average BPM over the last 1200 seconds of the workout.
            this.lthr = activeWorkout.getAvgBPMFromEndOfWorkout(timeDuration);

            this.restingHR = Profile.getInstance().getHeartRateSittingInt();
            // A profile value of -1 means no sitting heart rate is set, so the workout's lowest
            // BPM minus 5 is used instead.
            if (this.restingHR == -1) {
                this.restingHR = activeWorkout.minBPM - 5;// If a hrsensor did not pick up at end of workout, this could be innaceurate
            }
            // Max HR is 6% above threshold: an lthr of 160 gives 169.6 before any effort
            // adjustment.
            this.maxHR = 1.06f * lthr;

            float factor = routineDef.getEffortAdjustmentFactor();
            if(factor > 0 && factor < 1.0)
            {
                this.maxHR /= factor;
            }

            DebugLog.i(TAG,"vO2Max = 15.3 * (" + maxHR + "/" + restingHR + ")");
            // Ratio of max to resting HR scaled by 15.3: 180 over 60 gives 45.9.
            this.vO2Max = 15.3f * (maxHR /restingHR);
        }
        else if (vo2CalcMethod == RoutineDef.ROUTINE_VO2MAX_CALCMETHOD_DIGIFIT) { // Digifit
            DebugLog.i(TAG,"DIGIFIT Calculation");
            this.maxHR = activeWorkout.getHighestAvgBPMValueForConsecutiveReadings(3);

            float factor = routineDef.getEffortAdjustmentFactor();
            DebugLog.i(TAG,"Adjustment Factor: " + factor);

            if(factor > 0 && factor < 1.0)
            {
                this.maxHR /= factor;
            }

            // Same resting HR source and fallback as the lactate threshold branch, so both
            // formulas see the same value.
            this.restingHR = Profile.getInstance().getHeartRateSittingInt();
            if (this.restingHR == -1) {
                this.restingHR = activeWorkout.minBPM - 5;// If a hrsensor did not pick up at end of workout, this could be innaceurate
            }

            DebugLog.i(TAG,"vO2Max = 15.3 * (" + maxHR + "/" + restingHR + ")");
            this.vO2Max = 15.3f * (maxHR /restingHR);

            this.lthr = .85f * this.maxHR;

        }
        // Fitness level and rank come from age- and sex-specific tables and are only looked up
        // when some branch produced a VO2 max.
        if (this.vO2Max != 0f) {
            DebugLog.i(TAG,"Calculating Fitness Level with vO2 max : " + vO2Max);
            int age = Profile.getInstance(this.context).getAge();
            if (Profile.getInstance(context).isFemale()) {
                this.fitnessLevel = TableLookups.getFemaleFitnessLevel(age, vO2Max);
                this.fitRank = TableLookups.getFemaleFitnessRank(age, vO2Max);
            }
            else {
                this.fitnessLevel = TableLookups.getMaleFitnessLevel(age, vO2Max);
                this.fitRank = TableLookups.getMaleFitnessRank(age, vO2Max);
            }
            DebugLog.i(TAG,String.format("FitnessLevel: %d   FitnessRank: %d",fitnessLevel,fitRank));

        }
        // Only the Kline branch can leave maxHR at 0, and it needs a nonzero resting HR, which it
        // sets only when the routine asks for it. For example, a VO2 max of 45.9 and resting HR of
        // 60 give back 180.
        if ( this.vO2Max != 0f && maxHR == 0 && this.restingHR != 0f) {
            // Use VO2 Max to calculate Max HR
            // vO2Max = 15.3 * maxHr/restingHr
            // vO2Max / 15.3= maxHr/restingHr
            // vO2Max / 15.3 * restingHr = maxHr
            DebugLog.i(TAG,"Calculate Max HR from vO2 Max");
            this.maxHR = this.vO2Max/15.3f * this.restingHR;
        }
    }

    /**
     * Sets every flag that setFailureReason reads, then returns valid only if the workout was not
     * paused, ran its full duration and no required sensor data was lost. A short distance sets
     * failedMinimumRequiredDistance, which only feeds the failure message.
     */
    private boolean checkIfValidAssessment() {
        // Any paused seconds at all count as a pause.
        paused = activeWorkout.totalSecondsPaused > 0 ? true : false;
        fullRoutineCompleted = false;
        RoutineDef routineDef = activeWorkout.getRoutineDef();

        // Pausing is allowed during the PST assessment
        if (routineDef.getId().equals("PSTAssess")) {
            paused = false;
        }

        // Check if completed full workout
        float elapsedTime = activeWorkout.getElapsedTimeValue();
        // Completion means elapsed time reached at least the routine's configured duration.
        fullRoutineCompleted = elapsedTime >= routineDef.getDurationInSeconds();
        // Check if had a consistent heart rate
        missedHeartReadings = didMissTooManyBPMReadings();
        missedPaceReadings = didMissTooManySpeedReadings();
        missedSensorReadings = false;
        failedMinimumRequiredDistance = false;

        // Lost heart data only matters when the routine needs it and a heart sensor is on. Speed
        // data can then take its place if the routine uses speed and pace readings were fine,
        // subject to the distance minimum; otherwise the readings count as missed.
        if (missedHeartReadings && routineDef.getRequiresHrData() && SensorList.getInstance(context).isHeartSensorEnabled()) {
            // if there was a problem with heart, then check if gps and speed data is being used
            if (routineDef.getRequiresSpeedData() && !missedPaceReadings ) {
                // Check distances
                float minimumDistance = routineDef.getMinimumRequiredDistance();
                float distance = activeWorkout.getTotalDistanceValue(); // in Kilometers for metric.
                // The comparison is done in miles, so metric kilometer totals are converted first.
                if (!Profile.getInstance(context).isUnitOfMeasureStandard()) {
                    distance = UnitsUtil.kilometersToMiles(distance);
                }

                if (distance < minimumDistance) {
                    failedMinimumRequiredDistance = true;
                }
            }
            else {
                missedSensorReadings = true;
            }
        }
        // Routines that use pace but not heart rate are checked only when a GPS or foot pod sensor
        // is enabled; with neither, no sensor check happens.
        if(!missedSensorReadings && !routineDef.getRequiresHrData() && routineDef.getRequiresSpeedData())
        {
            if( SensorList.getInstance(context).isGPSSensorEnabled() || SensorList.getInstance(context).isFootPodSensorEnabled()) {
                if(!missedPaceReadings) {
                    float minimumDistance = routineDef.getMinimumRequiredDistance();
                    float distance = activeWorkout.getTotalDistanceValue(); // in Kilometers for metric.
                    if (!Profile.getInstance(context).isUnitOfMeasureStandard()) {
                        distance = UnitsUtil.kilometersToMiles(distance);
                    }

                    if (distance < minimumDistance) {
                        failedMinimumRequiredDistance = true;
                    }
                }
                else {
                    missedSensorReadings = true;
                }

            }
        }
        DebugLog.i(TAG,String.format("Paused: %b  Completed: %b  MissedReadings: %b",paused,fullRoutineCompleted,missedSensorReadings));
        assessmentCompleted = !paused && fullRoutineCompleted && !missedSensorReadings;
        return assessmentCompleted;
    }

    /**
     * Picks the first matching reason in priority order: pause, early stop, missing sensor data,
     * low VO2 max, then short distance. The pause check repeats the PSTAssess exemption that
     * checkIfValidAssessment already applied.
     */
    private void setFailureReason() {
        RoutineDef routineDef = activeWorkout.getRoutineDef();
        if (paused && !routineDef.getId() .equals("PSTAssess")) {
            setStrFailureReason("Workout was paused during assessment");
        }
        else if (!fullRoutineCompleted) {
            setStrFailureReason("Assessment was stopped before completion");
        }
        else if (missedSensorReadings) {
            // Decides which sensor gets the blame for missing data, and heart rate is tried first.
            if(missedHeartReadings && routineDef.getRequiresHrData())
            {
                setStrFailureReason("Heartrate readings were missing");
            }
            else if(missedPaceReadings && routineDef.getRequiresSpeedData())
            {
                setStrFailureReason("Pace readings were missing");
            }
        }
        else if (vO2MaxInvalid) {
            setStrFailureReason("VO2Max is below minimum calculation");
        }
        else if (failedMinimumRequiredDistance) {
            setStrFailureReason("Failed to complete minimum distance");
        }
        DebugLog.i(TAG,"Failure Reason: " + getStrFailureReason());
    }

    /**
     * Scans from newest to oldest. Data counts as bad if the longest run of -1 readings exceeds
     * 20, if more than 10% are missing, or if any of the newest nine are missing. With 100
     * snapshots, 11 missing is too many and 10 is not, and the newest nine are indexes 91 to 99.
     */
    private boolean didMissTooManyBPMReadings() {
        int numOfConsecutive = 0;
        int numOfMissedReadings = 0;
        int maxConsecutive = 0;
        int lastCoupleReadings = 0;
        int lastCoupleReadingsCount = 10;

        boolean bad = false;

        int count = activeWorkout.getSnapshotCount();
        for(int i = count-1; i >= 0; i--) {

            float currentBPM = activeWorkout.getSnapshotBPMAtIndex(i);
            if (currentBPM == -1) {
                numOfMissedReadings++;
                numOfConsecutive++;
                // i > count - 10 covers the newest nine indexes, so one gap right before the end
                // fails heart data.
                if(i > count-lastCoupleReadingsCount)
                {
                    lastCoupleReadings++;
                }
            }
            else {
                maxConsecutive = Math.max(maxConsecutive,numOfConsecutive);
                numOfConsecutive = 0;
            }
        }
        if(maxConsecutive > 20 || numOfMissedReadings > count*.10 || lastCoupleReadings > 0)
        {
            bad = true;
        }
        DebugLog.i(TAG,"didMisstooManyBPMReadings: " + bad);
        return bad;
    }

    /**
     * Same run and 10% rules as the BPM check, but with no extra check on the newest readings.
     */
    private boolean didMissTooManySpeedReadings() {
        int numOfMissedReadings = 0;
        int numOfConsecutive = 0;
        int maxConsecutive = 0;

        boolean bad = false;

        int count = activeWorkout.getSnapshotCount();
        for(int i = count-1; i >= 0; i--) {

            float currentPace = activeWorkout.getSnapshotSpeedAtIndex(i);
            if (currentPace == -1) {
                numOfMissedReadings++;
                numOfConsecutive++;
            }
            else {
                maxConsecutive = Math.max(maxConsecutive, numOfConsecutive);
                numOfConsecutive = 0;
            }
        }
        if(maxConsecutive > 20 || numOfMissedReadings > count*.10)
        {
            bad = true;
        }
        DebugLog.i(TAG,"didMisstooManySpeedReadings: " + bad);

        return bad;
    }

    /**
     * Writes every result and then the zone set; each save skips a zero result, so values a method
     * did not compute leave the profile unchanged.
     */
    public void saveToProfile(Workout workout, int activityTypeId)
    {
        saveVO2ToProfile();
        saveLTHRToProfile();
        saveFitnessLevelToProfile();
        saveMHRToProfile();
        saveRHRToProfile();
        saveHeartZones(workout, activityTypeId);
    }

    public void saveVO2ToProfile() {
        // Round the number before you go from float into String
        int vO2MaxInt = Math.round(this.vO2Max);
        // Locale.US keeps the digits ASCII regardless of the device locale.
        String strVO2Max =  String.format(Locale.US, "%d",vO2MaxInt);

        // A rounded 0 counts as not calculated and leaves the profile VO2 max as it was.
        if (vO2MaxInt != 0) {
            DebugLog.i(TAG,"Setting VO2 to profile: " + strVO2Max);
            Profile.getInstance(context).setVO2Max(strVO2Max);
        }
    }

    public void saveFitnessLevelToProfile() {
        int fLevel = this.fitnessLevel;
        int fRank = this.fitRank;
        // Level is written only when positive, but rank is written for any nonzero value, as both
        // a string and an int.
        if(fLevel > 0) {
            DebugLog.i(TAG,"Setting FitnessLevel to profile: " + fLevel);
            Profile.getInstance(context).setFitnessLevel("" + fLevel);
        }
        if(fRank != 0) {
            DebugLog.i(TAG,"Setting FitRank to profile: " + fRank);
            Profile.getInstance(context).setFitRank( "" + fRank);

            Profile.getInstance(context).setFitRankInt(fRank);
        }
    }

    public void saveLTHRToProfile() {
        // Round the number before you go from float into String
        float lthrRounded = Math.round(this.lthr);
        // Math.round yields an int, stored here as a float, so %.0f prints no decimals: 169.6
        // becomes "170".
        String strLthr =  String.format("%.0f", lthrRounded);


        if (lthrRounded > 0)
        {
            DebugLog.i(TAG,"Setting LTHR to profile: " + strLthr);
            Profile.getInstance(context).setLactateThreshold(strLthr);
        }
    }

    public void saveMHRToProfile() {
        // Round the number before you go from float into String
        int maxHRInt = Math.round(this.maxHR);
        String strHR =  String.format("%d",maxHRInt);

        // Zero means the chosen method did not produce a max HR.
        if (maxHRInt != 0)
        {
            DebugLog.i(TAG,"Setting MaxHr to profile: " + strHR);
            Profile.getInstance(context).setHeartRateMax(strHR);
        }
    }

    public void saveRHRToProfile() {
        int restingHRInt = Math.round(this.restingHR);
        // Resting HR is stored as a decimal string of the rounded value, for example 59.6 becomes
        // "60".
        if (restingHRInt != 0)
        {
            DebugLog.i(TAG,"Setting Resting HR to profile: " + restingHRInt);
            Profile.getInstance(context).setHeartRateSitting(restingHRInt +"");
        }
    }

    // Finds this assessment's zone set by permanent id, creating it if needed, and makes it the default
    public TargetHeartZoneSet saveHeartZones(Workout workout, int activityTypeId)
    {
        DebugLog.i(TAG,String.format("save hrzs with hrzid : %s",hrzId));
        // Because hrzPermId is fixed per object, calling this again reuses the set added the first
        // time instead of creating another.
        TargetHeartZoneSet hrz = TargetHeartZoneSetList.getInstance(context).getZoneSetByPermanentId(hrzPermId);
        if(hrz == null)
        {
            hrz = createHeartZones(workout);
            // Creation can fail when neither lthr nor maxHR is positive, or when the routine asks
            // for neither zone type; then no default is changed.
            if(hrz != null) {
                hrz.setPermanentId(hrzPermId);
                TargetHeartZoneSetList.getInstance(context).addZoneSet(hrz);
                DebugLog.i(TAG,"adding zone set");
            }
        }
        if(hrz != null)
        {
            String defaultHrzId = hrz.getId();
            DebugLog.i(TAG,String.format("setting default id: %s",defaultHrzId));
            Profile.getInstance(context).setDefaultHeartRateZoneSetId(defaultHrzId);
            hrz.addActivityType(activityTypeId);
            hrz.setStatus("PUpload");
            hrzId = hrz.getId();
            // Links the workout back to this object so it can carry the saved zone id.
            workout.assessmentResults = this;
        }

        // The list is saved even when no zone set was found or created.
        TargetHeartZoneSetList.save(context);
        return hrz;
    }

    // Creates heart zones either from the lactate threshold or from the max HR, as the routine requires
    public TargetHeartZoneSet createHeartZones(Workout workout)
    {
        TargetHeartZoneSet ret = null;

        RoutineDef routineDef = workout.getRoutineDef();

        if(routineDef.getShouldCreateHeartZonesFromLactateThreshold())
        {
            DebugLog.i(TAG,"Create Zones from Lactate Threshold");
            // Zone set name joins the routine name with the workout's date and hour-minute time.
            String name = String.format("%s %s %s",workout.getRoutineDef().getName(),workout.getDate(),workout.getTimeHourMinute());
            DebugLog.i(TAG,"LTHR: " + this.lthr);
            // A zero threshold, as left by the Kline method, cannot produce lactate-threshold
            // zones.
            if(this.lthr > 0.0f)
            {
                ret = TargetHeartZoneSetList.createHeartZoneSetFromLactateThreshold(context, this.lthr,name);
                ret.setStatus("PUpload");
                return ret;
            }
        }
        else if(routineDef.getShouldCreateHeartZonesFromMaxHr())
        {
            DebugLog.i(TAG,"Create Zones from Max HR");
            String name = String.format("%s %s %s",workout.getRoutineDef().getName(),workout.getDate(),workout.getTimeHourMinute());
            int age = Profile.getInstance(context).getAge();
            DebugLog.i(TAG,"Age from Profile: " + age);
            // Max HR is capped at 210 and at 240 minus age: at age 40 a computed 215 becomes 200.
            // Zones run from resting HR minus 5 up to that cap.
            float maxHr = Math.min(this.maxHR, 210.0f);
            maxHr = Math.min(maxHr,(220 - age) + 20);
            float minHr = this.restingHR - 5;

            DebugLog.i(TAG,"MaxHr: " + maxHr + " and MinHr: " + minHr);
            if( maxHr > 0.0f)
            {
                ret = TargetHeartZoneSetList.createHeartZoneSetFromMaxHR(context, maxHr, minHr,name);
                ret.setStatus("PUpload");
                return ret;
            }
        }
        DebugLog.i(TAG,"createHeartZones: failure to create zones.");

        return null;
    }

    /**
     * Reflects the final outcome, including the VO2 max minimum, not just the sensor and
     * completion checks.
     */
    public boolean isCompleted() {
        return successful;
    }

    public String getStrFailureReason() {
        return this.strFailureReason;
    }

    public void setStrFailureReason(String reason) {
        this.strFailureReason = reason;
    }

    public float getVO2Max() {
        return this.vO2Max;
    }

    public void setVO2Max(float vO2MaxIn) {
        this.vO2Max = vO2MaxIn;
    }

    public float getLthr() {
        return this.lthr;
    }

    public void setLthr(float lthr) {
        this.lthr = lthr;
    }

    public int getFitnessLevel() {
        return this.fitnessLevel;
    }

    public void setFitnessLevel(int fl) {
        this.fitnessLevel = fl;
    }

    public int getFitRank() {
        return this.fitRank;
    }

    public void setFitRank(int fr) {
        this.fitRank = fr;
    }

    public float getMaxHR() {
        return this.maxHR;
    }

    public void setMaxHR(float mhr) {
        this.maxHR = mhr;
    }

    public float getRestingHR() {
        return this.restingHR;
    }

    public void setRestingHR(float rhr) {
        this.restingHR = rhr;
    }

    public String getHrzId() {
        return this.hrzId;
    }

    public void setHrzId(String id) {
        this.hrzId = id;
    }

    /**
     * Key names must stay in step with fromJson and fromJsonReader, including the spelling
     * "v02Max". The successful flag is written as the string "true" or "false", which
     * fromJsonReader parses with nextString. Null ids and a null failure reason are left out.
     */
    JSONObject toJson() {

        JSONObject json = new JSONObject();

        JSONUtils.put(json,"fitnessLevel", this.fitnessLevel);
        JSONUtils.put(json,"fitRank", this.fitRank);
        JSONUtils.put(json,"lthr", this.lthr);
        JSONUtils.put(json, "v02Max", this.vO2Max);
        JSONUtils.put(json, "maxHR", this.maxHR);
        JSONUtils.put(json, "restingHR", this.restingHR);
        JSONUtils.put(json, "successful", Boolean.toString(this.successful));

        if (this.strFailureReason != null) {
            JSONUtils.put(json, "failureReason", this.strFailureReason);
        }

        if (this.hrzId != null) {
            JSONUtils.put(json, "hrzID", this.hrzId);
        }

        if(this.pzId != null) {
            JSONUtils.put(json, "pzID", this.pzId);
        }

        if(this.hrzPermId != null) {
            JSONUtils.put(json, "hrzPermID", this.hrzPermId);
        }

        if(this.pzPermId != null) {
            JSONUtils.put(json, "pzPermID", this.pzPermId);
        }
        // Logs the object with an indent of 3 for debugging.
        DebugLog.i(TAG, JSONUtils.toString(json, 3));

        return json;
    }



    /**
     * Restores only stored values; there is no workout attached, so the object can be read and
     * saved from, but it cannot be recalculated.
     */
    public static AssessmentResults fromJson (Context context, JSONObject json) {
        AssessmentResults ret = new AssessmentResults(context);

        ret.fitnessLevel = JSONUtils.getInt(json, "fitnessLevel");
        ret.fitRank = JSONUtils.getInt(json, "fitRank");
        ret.lthr = JSONUtils.getFloat(json, "lthr");
        ret.vO2Max = JSONUtils.getFloat(json, "v02Max");
        ret.maxHR = JSONUtils.getFloat(json, "maxHR");
        ret.restingHR = JSONUtils.getFloat(json, "restingHR");
        ret.successful = JSONUtils.getBoolean(json, "successful");
        ret.strFailureReason = JSONUtils.getString(json, "failureReason");
        ret.hrzId = JSONUtils.getString(json, "hrzID");
        ret.pzId = JSONUtils.getString(json,"pzID");
        ret.hrzPermId = JSONUtils.getString(json,"hrzPermID");
        ret.pzPermId = JSONUtils.getString(json,"pzPermID");

        // The returned object is dropped; this call only logs the restored values.
        ret.toJson();

        return ret;
    }

    /**
     * Streaming counterpart of fromJson: known keys fill fields, unknown keys are skipped, and
     * missing keys leave the Java defaults in place.
     */
    public static AssessmentResults fromJsonReader(Context context, JsonReader jsonReader) throws IOException {
        AssessmentResults tmp = new AssessmentResults(context);

            jsonReader.beginObject();

            while(jsonReader.hasNext()) {
                String name = jsonReader.nextName();

                if (name.equals("fitnessLevel")) {
                    tmp.fitnessLevel = jsonReader.nextInt();
                } else if (name.equals("fitRank")) {
                    tmp.fitRank = jsonReader.nextInt();
                } else if (name.equals("lthr")) {
                    tmp.lthr = (float)jsonReader.nextDouble();
                } else if (name.equals("v02Max")) {
                    tmp.vO2Max = (float)jsonReader.nextDouble();
                } else if (name.equals("maxHR")) {
                    tmp.maxHR = (float)jsonReader.nextDouble();
                } else if (name.equals("restingHR")) {
                    tmp.restingHR = (float)jsonReader.nextDouble();
                } else if (name.equals("successful")) {
                    // Reads the flag as a string, matching how toJson writes it.
                    tmp.successful = Boolean.parseBoolean(jsonReader.nextString());
                } else if (name.equals("failureReason")) {
                    tmp.strFailureReason = jsonReader.nextString();
                } else if (name.equals("hrzID")) {
                    tmp.hrzId = jsonReader.nextString();
                } else if (name.equals("pzID")) {
                    tmp.pzId = jsonReader.nextString();
                } else if (name.equals("hrzPermID")) {
                    tmp.hrzPermId = jsonReader.nextString();
                } else if (name.equals("pzPermID")) {
                    tmp.pzPermId = jsonReader.nextString();
                } else {
                    jsonReader.skipValue();
                }
            }
            jsonReader.endObject();
        tmp.toJson();

        return tmp;
    }
}
