/*
 * Declares the contract a workout object offers to the rest of the kit: start and change dates,
 * the routine, heart-zone settings, a live RxJava emitter, and a large set of readings derived
 * from the session. Most readings come as a String for display, a numeric Value form for logic,
 * and often a Title string for the label, so callers choose between formatted and raw output.
 * Per-lap queries take an int lap, zone queries take a TargetHeartZone or a bpm, and snapshot and
 * split lists are handed in by setters and read back by getters. Implementations hold all the
 * state; the interface only fixes the shape of these calls.
 */
package com.elvalio.kit.workout;

import android.location.Location;

import com.elvalio.app.model.workout.routine.Ghost;
import com.elvalio.app.model.workout.routine.Routine;
import com.elvalio.kit.routines.ActiveRoutine;
import com.elvalio.kit.routines.RoutineDef;
import com.elvalio.kit.targetzones.TargetHeartZone;
import com.elvalio.kit.targetzones.TargetHeartZoneSet;

import io.reactivex.ObservableEmitter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Interface to represent a workout
 */
public interface WorkoutPresenter {

    // ********************************************
    // Getters and Setters
    // ********************************************

    Date        getStartTime        ();
    /**
     * Start time is a java.util.Date, and so is the last change date below, while the date strings
     * further down are separate String properties.
     */
    void        setStartTime        (Date _date);
    RoutineDef  getRoutineDef       ();
    /**
     * The two routine setters take different types: the kit RoutineDef here and the app-model
     * Routine on the next line; only the RoutineDef form has a getter, next to getActiveRoutine
     * for the running routine.
     */
    void        setRoutine          (RoutineDef _routineDef);
    void        setWorkoutRoutine   (Routine _routineDef);
    void        setLastChangeDate   (Date _date);
    Date        getLastChangeDate   ();
    String      getDescriptionCurrentZone ();
    String      getRangeCurrentZone ();
    String      getNumberCurrentZone ();
    String      getTargetZoneBPMRangeTitle ();
    /**
     * Time outside the target zone is split three ways (below, above, other), each an int whose
     * setter parameter is named seconds.
     */
    int         getTimeInBelowZones ();
    int         getTimeInAboveZones ();
    int         getTimeInOtherZones ();
    void        setTimeInBelowZones (int seconds);
    void        setTimeInAboveZones (int seconds);
    void        setTimeInOtherZones (int seconds);

    // ********************************************
    // Live workout oriented vars and functions
    // ********************************************
    ObservableEmitter<Workout> getEmitter();

    // ********************************************
    // Properties
    // ********************************************

    ActiveRoutine getActiveRoutine();
    void initWorkoutStart();

    String getShortMonthDate();
    String getShortDate();
    String getTimeHourMinute();
    /**
     * The altitude gain comes back as a String, already in display form, and the boolean flag's
     * effect is left to the implementation.
     */
    String calcNetAltitudeGain (boolean special);
    boolean shouldShowRecovery();

    /**
     * Both calorie methods are void and take no arguments, so any figure they compute is read back
     * through the calorie getters further down rather than returned.
     */
    void evaluateCalories();
    void calcCalories();
    /**
     * A bpm maps to a TargetHeartZone object here and to a zone number through
     * getZoneNumberForBPM; the next two calls give that zone's bounds as int bpm.
     */
    TargetHeartZone getTargetZoneForBPM(int bpm);
    int getZoneBPMRangeLow(TargetHeartZone theZone);
    int getZoneBPMRangeHigh(TargetHeartZone theZone);

    /**
     * The zone set is settable, so lookups by bpm depend on whichever set was last assigned.
     */
    TargetHeartZoneSet getTargetHeartZoneSet();
    void setTargetHeartZoneSet(TargetHeartZoneSet targetHeartZoneSet);

    boolean isHRMUsedAndWorking();
    boolean didMissAnyBPMReadings();
    boolean didAltitudeChangeDuringWorkout();
    String getDescriptionForBPMRelationToCurrentZone();

    /**
     * Snapshots are supplied as a whole list; getSnapshotArray, getSnapshotCount and the by-index
     * BPM and speed getters read them back.
     */
    void setSnapshotArray(ArrayList<WSnapshot>snapshots);

    String getWorkoutKey();
    int getRecovery2MinDrop();
    /**
     * Maps a WSplit to the WSnapshot tied to it, linking the splits list to the snapshots list.
     */
    WSnapshot getSnapshotForSplit(WSplit split);
    /**
     * Both return a zone object rather than a flag, one for bpm above the configured ranges and
     * one for below.
     */
    TargetHeartZone getHighestBPMRangeSettingIfBPMIsAbove();
    TargetHeartZone getLowestBPMRangeSettingIfBPMIsBelow();
    /**
     * Ghost data is set and read as one object, separate from this workout's own snapshots.
     */
    public void setGhostSnapShots(Ghost _ghost);
    public Ghost getGhostSnapShots();

    /**
     * The id is a String; generateTempId and isWorkoutIdTemporary below deal with the temporary
     * form of it.
     */
    public String getWorkoutId();
    public void setWorkoutId(String workoutId);

    public void setSplitsArray (ArrayList<WSplit> splitsArray);
    public boolean hasDistanceData();
    public boolean hasSpeedData();
    public boolean hasElevationData();

    // ********************************************
    // Properties
    // ********************************************
    public boolean isLocationIndoors();
    public void setIsManualEntry(boolean value);
    public void setIsImageAdded(boolean value);

    public boolean isManualEntry();
    public boolean isIOSCreatedWorkout();

    /**
     * Dates are also exposed as Strings, with a separate settable UTC string beside the local one.
     */
    public String getDate();
    public String getDateUTC();
    public void setDateUTC(String dateUTC);
    public String getTimeOfDayTitle();

    public Date getSyncTransactionDate();
    public void setSyncTransactionDate(Date date);

    /**
     * The location uses the WorkoutLocation type nested in WorkoutType, next to the
     * isLocationIndoors and supportsOutdoor checks.
     */
    public WorkoutType.WorkoutLocation getWorkoutLocation();
    public void setWorkoutLocation(WorkoutType.WorkoutLocation workoutLocation);
    public String getDesc();

    /*
     * Types of workout
     */
    public void setWorkoutType(int workoutTypeConstant);
    /**
     * The workout type can be set from an int constant or a WorkoutTypeDef; it reads back as an
     * int through getWorkoutType and as the definition object through getWorkoutTypeDef.
     */
    public void setWorkoutType(WorkoutTypeDef workoutTypeDef);
    public WorkoutTypeDef getWorkoutTypeDef();
    public int getWorkoutType();
    public boolean isRunWalkHike();
    public boolean isBikeSpin();
    public boolean isAssessment();
    public boolean isAssessmentCompleted();

    /**
     * A settable recording flag, kept apart from the start time and elapsed seconds.
     */
    public boolean isRecording();
    public void setIsRecording(boolean isRecording);

    // ********************************************
    // Workout data
    // ********************************************
    void addTag(String tag);
    boolean checkLegacySpeedSupport();
    void clearTags();
    /**
     * Takes a pace as a float and returns whole seconds as an int.
     */
    int convertPaceToTimeInSeconds(float pace);
    boolean didMissAnySpeedReadings();
    void emit();
    void generateTempId();

    /**
     * Each altitude measure (start, end, current, average, min, max) comes as a display String, a
     * Title and a float Value; ascent and descent come as Strings only.
     */
    String getAltitudeAscent();
    String getAltitudeAvg();
    String getAltitudeAvgTitle();
    float getAltitudeAvgValue();
    String getAltitudeCurrent();
    String getAltitudeCurrentTitle();
    float getAltitudeCurrentValue();
    String getAltitudeDescent();
    String getAltitudeEnd();
    String getAltitudeEndTitle();
    float getAltitudeEndValue();
    String getAltitudeMax();
    String getAltitudeMaxTitle();
    float getAltitudeMaxValue();
    String getAltitudeMin();
    String getAltitudeMinTitle();
    float getAltitudeMinValue();
    String getAltitudeStart();
    String getAltitudeStartTitle();
    float getAltitudeStartValue();
    String getAltitudeUnitsTitle();

    AssessmentResults getAssessmentResults();

    String getAverageCaloriesPerMinute();
    String getAverageCaloriesPerMinuteForZonePreference();
    String getAverageCaloriesPerMinuteForZonePreferenceTitle();
    float getAverageCaloriesPerMinuteForZonePreferenceValue();
    String getAverageCaloriesPerMinuteTitle();
    float getAverageCaloriesPerMinuteValue();

    /**
     * Lap getters take an int lap and give either a display String or a float Value for that lap.
     */
    float getAvgBPM();
    float getAvgBPMFromEndOfWorkout(int seconds);
    String getAvgBPMStringForLap(int lap);
    String getAvgBPMTitle();
    float getAvgBPMValueForLap(int lap);
    String getAvgMPHForSummary();
    String getAvgMPHTitle();
    String getAvgPaceStringForLap(int lap);
    float getAvgPaceValueForLap(int lap);
    String getAvgRPM();
    float getAvgRPMForLap(int lap);
    String getAvgRPMTitle();
    float getAvgRPMValue();
    String getAvgResistance();
    String getAvgResistanceResult();
    float getAvgResistanceResultValue();
    int getAvgResistanceValue();
    String getAvgSpeed();
    String getAvgSpeedStringForLap(int lap);
    String getAvgSpeedTitle();
    float getAvgSpeedValue();
    float getAvgSpeedValueForLap(int lap);
    String getAvgStepsPerMinute();
    int getAvgStepsPerMinuteValue();
    float getAvgWattValueForLap(int lap);
    String getAvgWatts();
    String getAvgWattsTitle();
    float getAvgWattsValue();

    /**
     * Recovery readings are asked for by a number of seconds, giving a bpm here and a percent
     * through getPercentForRecoveryWithSeconds.
     */
    float getBPMForRecoveryWithSeconds(int seconds);
    String getBPMPercent();
    String getBPMPercentTitle();

    String getBikerAvgSpeedForLastMileSplit();
    String getBikerAvgSpeedForLastMileSplitTitle();
    String getBikerDistanceForLastMileSplit();
    String getBikerDistanceForLastMileSplitTitle();
    String getBikerDistanceTitle();
    String getBikerElapsedTimeForLastMileSplit();
    String getBikerElapsedTimeForLastMileSplitTitle();

    /**
     * The bpm read count is a float, like the other running totals such as total beats and total
     * RPM.
     */
    float getBpmReadCount();
    void setBpmReadCount(float bpmReadCount);

    String getCalories();
    String getCaloriesForZonePreference();
    float getCaloriesForZonePreferenceValue();
    String getCaloriesTitle();
    float getCaloriesValue();
    void setCalories(float calories);

    String getCurrBPM();
    String getCurrBPMTitle();
    /**
     * The current bpm is a display String in getCurrBPM and an int here.
     */
    int getCurrBPMValueAsInt();
    String getCurrMPHTitle();
    String getCurrRPM();
    float getCurrRPMValue();
    void setCurrRPM(float currRPM);

    /**
     * The current coordinate is an android.location.Location, set from outside by the matching
     * setter.
     */
    Location getCurrentCoordinate();
    void setCurrentCoordinate(Location location);

    String getCurrentLapBPMString();
    float getCurrentLapBPMValue();
    String getCurrentLapDistanceString();
    float getCurrentLapDistanceValue();
    String getCurrentLapDurationString();
    int getCurrentLapDurationValue();
    String getCurrentLapPaceString();
    float getCurrentLapPaceValue();
    String getCurrentLapSpeedString();
    float getCurrentLapSpeedValue();
    /**
     * Zone colours are returned as int values, here for the current zone and below from a watts
     * figure.
     */
    int getCurrentZoneColor();

    String getDistanceStringForLap(int lap);
    float getDistanceValueForLap(int lap);
    String getDurationStringForLap(int lap);
    int getDurationValueForLap(int lap);

    /**
     * Two elapsed counters are settable in seconds: the whole workout and the reading interval.
     */
    int getElapsedSeconds();
    void setElapsedSeconds(int seconds);
    int getElapsedSecondsForReadingInterval();
    void setElapsedSecondsForReadingInterval(int seconds);
    String getElapsedTime();
    String getElapsedTimeTitle();
    int getElapsedTimeValue();

    String getFTPPercent();
    float getFatCalories();
    String getFinalSnapshotTime();

    String getFootPodAvgSpeedForLastMileSplitTitle();
    String getFootPodAvgSpeedTitle();
    String getFootPodAvgStepsTitle();
    String getFootPodAvgStridesTitle();
    String getFootPodDistanceForLastMileSplitTitle();
    String getFootPodDistanceTitle();
    String getFootPodElapsedTimeForLastMileSplit();
    String getFootPodElapsedTimeForLastMileSplitTitle();
    String getFootPodSpeedTitle();
    String getFootPodStepCountTitle();
    String getFootPodStrideCountTitle();

    /**
     * Takes a count of consecutive readings and returns the highest average bpm over that many.
     */
    float getHighestAvgBPMValueForConsecutiveReadings(int readings);
    boolean getIsImageAdded();

    String getKilojoules();
    float getKilojoulesValue();
    float getLastWorkoutBPMValue();

    String getMPHTitle();
    float getMaxBPM();
    void setMaxBPM(float maxBPM);
    int getMaxBPMForLap(int lap);
    String getMaxBPMTitle();
    String getMaxCadenceResults();
    String getMaxMPH();
    String getMaxMPHTitle();
    float getMaxMPHValue();
    /**
     * Unlike getMaxMPHValue, this and the total distance getters in metric and standard name the
     * unit system they return.
     */
    float getMaxMPHValueInStandard();
    String getMaxPaceResults();
    String getMaxPaceStringForLap(int lap);
    String getMaxPowerResults();
    String getMaxRPM();
    void setMaxRPM(float maxRPM);
    int getMaxRPMForLap(int lap);
    String getMaxRPMTitle();
    float getMaxRPMValue();
    String getMaxResistance();
    int getMaxResistanceValue();
    float getMaxSpeedForLap(int lap);
    String getMaxSpeedResults();
    String getMaxSpeedTitle();
    float getMaxSpeedValue();
    String getMaxStepsPerMinute();
    int getMaxStepsPerMinuteValue();
    String getMaxWatts();
    void setMaxWatts(float maxWatts);
    int getMaxWattsForLap(int lap);
    float getMaxWattsPerKgValue();
    String getMaxWattsTitle();
    float getMaxWattsValue();

    String getMilesTitle();
    float getMinBPM();
    void setMinBPM(float minBPM);
    String getMinBPMTitle();

    WorkoutNotes getNotes();
    void setNotes(WorkoutNotes notes);

    int getNumMileSplits();
    float getNumRpmReadings();
    void setNumRpmReadings(float numRpmReadings);
    String getOdometerTitle();
    /**
     * Splits come from two getters, a PST list here and the general list from getSplitsArray,
     * which setSplitsArray fills.
     */
    ArrayList<WSplit> getPSTSplitsArray();
    float getPercentForRecoveryWithSeconds(int seconds);
    /**
     * Two power colour lookups both take int watts and return an int colour.
     */
    int getPowerZoneColor(int watts);

    String getPreviousLapDistanceString();
    String getPreviousLapDurationString();
    String getPreviousLapPaceString();
    String getPreviousLapSpeedString();

    String getRPMTitle();
    String getRangeCurrentZoneTitle();
    ArrayList<WSnapshot> getRecoverySnapshotArray();
    int getRecoveryTimeRemainingInSeconds();
    String getRemainingTime();
    String getRemainingTimeTitle();
    String getResistance();
    float getResistanceValue();
    String getRideElapsedTimeTitle();

    String getRollingCaloriesPerMinute();
    String getRollingCaloriesPerMinuteForZonePreference();
    String getRollingCaloriesPerMinuteForZonePreferenceTitle();
    float getRollingCaloriesPerMinuteForZonePreferenceValue();
    String getRollingCaloriesPerMinuteTitle();
    float getRollingCaloriesPerMinuteValue();

    String getShareId();
    String getShareUrl();

    ArrayList<WSnapshot> getSnapshotArray();
    float getSnapshotBPMAtIndex(int index);
    int getSnapshotCount();
    float getSnapshotSpeedAtIndex(int index);

    String getSpeed();
    String getSpeedTitle();
    float getSpeedValue();
    ArrayList<WSplit> getSplitsArray();

    String getSteps();
    String getStepsPerMinute();
    int getStepsPerMinuteValue();
    int getStepsValue();
    String getStrides();
    String getStridesPerMinute();
    int getStridesPerMinuteValue();
    int getStridesValue();

    ArrayList<String> getTags();
    void setTags(ArrayList<String> tags);

    Date getTime();
    /**
     * Time-in-zone data is a HashMap keyed by String, with one TimeInZoneData per key.
     */
    HashMap<String, TimeInZoneData> getTimeInZonesDictionary();
    String getTimeOfDay();
    String getTimeRemainingInTargetZoneTitle();

    float getTotalBeats();
    void setTotalBeats(float totalBeats);
    String getTotalDistance();
    String getTotalDistanceTitle();
    float getTotalDistanceValue();
    void setTotalDistanceValue(float totalDistance);
    float getTotalDistanceValueInMetric();
    float getTotalDistanceValueInStandard();
    int getTotalDurationSeconds();
    void setTotalDurationSeconds(int seconds);
    String getTotalElapsedTimeTitle();
    String getTotalMilesTitle();
    float getTotalRPM();
    void setTotalRPM(float totalRPM);
    String getTotalWatts();
    float getTotalWattsValue();
    void setTotalWatts(float totalWatts);

    String getWatts();
    String getWattsPerKg();
    float getWattsPerKgValue();
    String getWattsTitle();
    float getWattsValue();
    int getWattsZoneColorFor(int watts);

    float getWeatherTemperature();
    ArrayList<WorkoutImage> getWorkoutImages();

    int getZoneNumberForBPM(int bpm);
    TargetHeartZone getZoneSettingForCurrentBPM();

    boolean hasCadenceData();
    boolean hasGPSData();
    boolean hasHeartData();
    boolean hasImages();
    boolean hasPowerData();
    boolean hasTags();

    /**
     * Both take only a zone, so the bpm they test is not passed in by the caller.
     */
    boolean isBPMInZone(TargetHeartZone zone);
    boolean isBPMStraddlingZone(TargetHeartZone zone);
    boolean isGPSUsedForSpeedAndDistance();
    boolean isStructuredWorkout();
    boolean isWorkoutIdTemporary();

    boolean supportsOutdoor();
}
