/*
 * Holds one workout's data and turns it into the numbers and strings a WorkoutPresenter screen
 * shows. The data is running totals, per-reading snapshots, cumulative splits, recovery snapshots,
 * zone sets and routine state. Most totals are kept as a sum plus a reading count, so averages
 * divide the two, and lap figures subtract the previous cumulative split from the current one.
 * Zone lookups test the current or a given BPM or watts value against the heart or power zone set
 * chosen in clearData or read from JSON. toJsonStream writes the workout for upload;
 * fromJsonStream streams the large arrays straight into lists and rebuilds the rest as text for
 * fromJson. The constructor loads the profile that the unit getters need, then connects a
 * published Observable whose emitter emit() uses once subscribe has run.
 */
package com.elvalio.kit.workout;

import android.content.Context;
import android.location.Location;
import android.text.format.DateUtils;
import android.util.Log;
import com.elvalio.app.R;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.app.app.FDTheme;
import com.elvalio.app.model.workout.routine.Ghost;
import com.elvalio.app.model.workout.routine.Routine;
import com.elvalio.app.model.workout.routine.RoutineSnapshots;
import com.elvalio.app.model.workout.routine.SegmentDef;
import com.elvalio.app.view.TimeInZonesTable;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.json.JsonStreamer;
import com.elvalio.kit.json.JsonStreamerListener;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.routines.ActiveRoutine;
import com.elvalio.kit.routines.ActiveRoutineInterval;
import com.elvalio.kit.routines.RoutineDef;
import com.elvalio.kit.sensors.SensorService;
import com.elvalio.kit.targetzones.TargetHeartZone;
import com.elvalio.kit.targetzones.TargetHeartZoneSet;
import com.elvalio.kit.targetzones.TargetHeartZoneSetList;
import com.elvalio.kit.targetzones.TargetPowerZone;
import com.elvalio.kit.targetzones.TargetPowerZoneSet;
import com.elvalio.kit.targetzones.TargetPowerZoneSetList;
import com.elvalio.kit.util.CalculatorUtil;
import com.elvalio.kit.util.ColorUtil;
import com.elvalio.kit.util.DateUtil;
import com.elvalio.kit.util.StringUtil;
import com.elvalio.kit.util.UnitsUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observables.ConnectableObservable;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model object containing all data returned during/after a workout, such
 * as snapshots, splits, duration times, etc.
 *
 * Presents one recorded workout for display. Split totals are cumulative from the workout start,
 * so each per-lap value is the current split minus the previous one.
 *
 *
 * Workout -
 *
 * Presentation of fitness data is abstracted here.
 * Many of the fields calculate data based on thresholds and in terms of laps or splits(not total workout)
 * based on detailed arrays of data - lists of splits and an ArrayList
 * of snapshots, that are a record of the workout.
 *
 *
 *
 * Turns raw workout values into display strings. The placeholders "-", "--" and "-- - --" stand
 * for no data. The unit and weight getters dereference profile, so it must be set before they are
 * called.
 *
 * A workout can be written to JSON or rebuilt from a JSON stream. In the stream, the large
 * snapshot, split and ghost arrays are parsed item by item, and the other fields are collected for
 * fromJson.
 *
 * Workout fetched from the server. It fills itself from the response JSON, supplies display titles
 * as a WorkoutPresenter, and acts as the Observable source that pushes itself to subscribers
 * through emit().
 */
public class Workout implements WorkoutPresenter, JsonStreamer.JsonStreamable, ObservableOnSubscribe<Workout>
{

    /**
     * Log tag; many calls below pass the same text as a literal instead of this constant.
     */
    private static final String TAG = "WorkoutObject";

    /**
     * Minimum snapshot count for a look-back in getRollingCaloriesPerMinuteValue; with three or
     * fewer snapshots the rolling rate comes out as 0.
     */
    private static final int WORKOUT_HYSTERESIS_STRADDLING_BOUNDARY = 3;

    private static final int NUMBER_OF_DATA_POINTS_TO_AVERAGE_MAX_PACE_SPEED = 9;

    private static final int NUMBER_OF_SNAPSHOTS_TO_SMOOTH_MAX_CADENCE = 9;

    // WorkoutRecord temp archive file identifiers
    public static final String WORKOUT_RECORD_TEMP_ID_PREFIX = "TID";
    /**
     * getFileName and generateTempId write the same literals inline, so changing these constants
     * alone does not change the file names or ids produced.
     */
    public static final String WORKOUT_RECORD_TEMP_ARCHIVE_FILE_SUFFIX = "streaming_mode_temp_file";


    //region STATIC OBJECT VARIABLES

    private static DateFormat descriptionFormatter =
            DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT);
    /**
     * These formatters are static and built at class load with the default locale, so every
     * instance shares them and a later locale change is not picked up.
     */
    private static DateFormat dateFormatter =
            DateFormat.getDateInstance(DateFormat.LONG);
    private static DateFormat shortMonthDateFormatter =
            DateFormat.getDateInstance(DateFormat.MEDIUM);
    private static DateFormat shortDateFormatter =
            DateFormat.getDateInstance(DateFormat.SHORT);
    private static DateFormat timeHourMinuteFormatter = DateFormat.getTimeInstance(DateFormat.SHORT);
    private static DateFormat timeOfDayFormatter = DateFormat.getTimeInstance(DateFormat.SHORT);
    private static SimpleDateFormat timeFormatter =
            new SimpleDateFormat("EEEE, h:mma", Locale.getDefault());
    private static SimpleDateFormat ampmFormatter;

    /**
     * Replaces the AM/PM markers with lower-case text, so timeFormatter gives output such as
     * "Monday, 6:30pm" and ampmFormatter gives "am" or "pm".
     */
    static
    {
        // getDateFormatSymbols hands back a copy, so the edited symbols only take effect once they
        // are set back on the formatter below.
        DateFormatSymbols symbols = timeFormatter.getDateFormatSymbols();
        symbols.setAmPmStrings(new String[]{"am", "pm"});
        timeFormatter.setDateFormatSymbols(symbols);
        // ampmFormatter uses the pattern "a" alone, so it prints only the lower-case marker set up
        // here.
        ampmFormatter = new SimpleDateFormat("a", Locale.getDefault());
        symbols = ampmFormatter.getDateFormatSymbols();
        symbols.setAmPmStrings(new String[]{"am", "pm"});
        ampmFormatter.setDateFormatSymbols(symbols);
    }

    //endregion
    // region INSTANCE VARIABLES
    String accountID;
    /**
     * Ramp value set through setCurrentRamp and returned as text by currentPSTRamp.
     */
    int currentRamp;
    /**
     * Creation metadata read from the summary JSON; checkLegacySpeedSupport treats a workout as
     * legacy when this, the app version and the Android version are all null.
     */
    String createDevice;
    String createAppVersion;
    // Versions the workout was created with
    String createAndroidVersion;
    /**
     * Only its null state is used here: a non-null value makes isIOSCreatedWorkout return true.
     */
    String createIOSVersion;
    //reference to the Profile object
    /** Profile instance reference for weight (W/Kg calculations) and unit of measure settings.  */
    protected Profile profile;
    /** The date and time this workout was started */
    /** Date/Time workout started */
    Date startTime;
    /** Average resistance amount over time.  **/
    float avgResistance;
    // effort data
    /** float  Total calories burned during the workout. */
    /** The calories burned during this workout */
    /** calories used */
    float calories;
    /**
     * Fat share of the calories, filled by evaluateCalories from the per-snapshot calorie
     * increments; stays 0 when there is no heart data or zone set.
     */
    float fatCalories;
    /** float  The total kilojoules
     *  Set together with 'calories' based on how much recorded information or type of workout.
     */
    float kilojoules;
    /**
     * Copied from the profile in clearData; calcCalories does nothing while it is 0 or less.
     */
    float age;
    /** float  Stored w/kg workout value.  Used ONLY if not recording and is
     * 	otherwise calculated while recording.
     */
    /** WattsPerKg rate observed during the workout */
    float wattsPerKg;
    /** float  Stored w/kg max value.  Used ONLY if not recording and is
     * 	otherwise calculated while recording.
     */
    /** maxWattsPerKg rate observed during the workout */
    float maxWattsPerKg;
    /** float  Current resistance value. */
    float currResistance;
    /** minBPM heart rate observed during the workout */
    float minBPM;
    /** float  Max resistance value for workout. */
    float maxResistance;
    // BPM stats
    float currBPM;
    /** maxBPM heart rate observed during the workout */
    float maxBPM;
    /** Count observed during the workout */
    float bpmReadCount;
    /** number of resistance readings made */
    float resistanceReadCount;
    /** Numeric counter of <wattsReadCount> instantaneous watt readings, used by average watts calcs.
     */
    /** WattsReadCount rate observed during the workout */
    float wattsReadCount;
    /**
     * Latest cadence reading; getCurrRPM shows it rounded up, or "--" when it is 0 or less.
     */
    float currRPM;
    /** maxRPM rate observed during the workout */
    float maxRPM;
    /** minRPM rate observed during the workout */
    float minRPM;
    // RPM stats
    /** TotalRPM count observed during the workout */
    float totalRPM;
    // Cycling Pwr stats
    /** Sum of <watts> instantaneous watt readings during workout, used by average watts calcs.  */
    /** TotalWatts rate observed during the workout */
    float totalWatts;
    // Count of RPM readings
    /** NumRpmReadings observed during the workout */
    float numRpmReadings;
    /** maxspeed rate observed during the workout */
    float maxspeed;
    /**
     * Latest speed reading in mph; for run, walk and hike types getFootPodSpeedValue reads it as a
     * pace in minutes per mile instead.
     */
    float currMPH;
    /** total distance traveled during the workout from the primary source */
    float distance;
    /** float The current watts  */
    float watts;
    /** MinWatts rate observed during the workout */
    float minWatts;
    /** float  Max watt value for workout. */
    /** maxWatts seen during the workout */
    float maxWatts;
    /**
     * The altitude fields hold feet; clearData sets them to -999999, which the string getters show
     * as "--".
     */
    float altitudeMin;
    /** Altitude and GPS data */
    float altitudeStart;
    /**
     * Latest altitude; getAltitudeCurrentValue converts it to meters for metric profiles.
     */
    float altitudeCurrent;
    /**
     * Kept through the getters and setters below for sync bookkeeping.
     */
    Date lastChangeDate;
    Date syncTransactionDate;
    /**
     * Step total; summaryFromJson rebuilds it as twice the stored stride count.
     */
    int steps;
    int currStepsPerMinute;
    int maxStepsPerMinute;
    // timing properties
    /** The number of complete seconds reported for this workout as elapsed */
    /** total elapsed seconds for the workout */
    int elapsedSeconds;
    /** Total seconds between footpod readings */
    // Used for footpod stuff
    int elapsedSecondsForReadingInterval;
    /**
     * Calories from the BMR fallback in calcCalories; later heart-rate totals are added on top of
     * it.
     */
    float lastBMRCalorieCalc;
    /**
     * Sum of the prorated per-reading calorie estimates from calcCalories.
     */
    float runningCalorieCalc;
    float currentSplitAvgSpeed;
    float currentSplitDistance;
    float maxWattsForSplit;
    float maxBPMForSplit;
    float maxSpeedForSplit;
    float bpmRecoveryReadCount;
    int elapsedSecondsCurrentSplit;
    float maxRPMForSplit;
    /** total resistance observed from the trainer */
    float totalResistance;
    /**
     * Set from the "hasImages" flag by fromJson; workoutImages is only filled when it is true.
     */
    public boolean hasImages;
    /** totalBeats rate observed during the workout */
    float totalBeats;
    /**
     * Recovery beat totals and the time-in-zone counters below are only read and written through
     * their accessors.
     */
    float totalRecoveryBeats;
    int timeInAboveZones;
    int timeInBelowZones;
    int timeInOtherZones;
    Date startTimeCurrentSplit;
    // Tags
    ArrayList<String> aryTags;
    /**
     * Public and not reset by clearData.
     */
    public float currentIntervalTotalTime = 0;
    /** Current routine data if any */
    private ActiveRoutine activeRoutine;
    // arrays of data
    /** Array of splits written to the Post Environment JSON Parameters */
    ArrayList<WSplit> splitsArray;
    /** Array of snapshots written to the Post Environment JSON Parameters */
    // Store off snapshot interval data.
    ArrayList<WSnapshot> snapshotArray;
    /**
     * Application context, so the workout never holds on to a shorter-lived Activity context.
     */
    private Context mContext;

    /** Array of readings that are to be used for Recovery Snapshots */
    ArrayList<WSnapshot> aryRecoverySnapshots;
    /** Object holding the results of a workout assessment */
    AssessmentResults assessmentResults;
    /** The most recent location fix. */
    Location currentCoordinate;
    /**
     * Stored average altitude, written to the summary JSON; getAltitudeAvgValue works its value
     * out from the snapshots instead.
     */
    float altitudeAvg;
    float altitudeEnd;
    float altitudeMax;
    /** total duration of the workout */
    int totalDurationSeconds;
    int totalSecondsPaused;
    float bmrPerMinute;
    /**
     * Flag for an image added on the client, separate from hasImages, which comes from the server.
     */
    public boolean isImageAdded;
    //an optional image array can be associated with this workout
    public ArrayList<WorkoutImage> workoutImages;
    /** The workout type definition id */
    /*************************************************************************************************
     * The following area includes workout properties that are saved on the workout
     * object.
     *************************************************************************************************/
    /** Workout type code */
    int workoutType;
    /**
     * Cached by getWorkoutTypeDef, or set by setWorkoutType(WorkoutTypeDef) and summaryFromJson;
     * writeSummary and setWorkoutRoutine read it directly.
     */
    private WorkoutTypeDef workoutTypeDef;
    /** Routine being performed */
    RoutineDef routineDef;
    /** Unique ID for this workout, or a temporary one starting with "TID" */
    // workout details
    String workoutId;
    /**
     * Read from the optional "workout_key" field by fromJson.
     */
    private String workoutKey;
    /** Activity notes */
    WorkoutNotes notes;
    /** boolean  Has the Workout entered the recording state.  Default is false. */
    /** Is this workout in recording state? */
    boolean isRecording;
    /** Is this workout a manual summary of an activity? */
    boolean isManualEntry;
    /** Whether this workout is written out for a streaming upload */
    /** States if this is a streaming upload, JSON allows two types. Fixed size Posts and Streaming Upload Posts */
    boolean isStreamingUploadMode;
    /**
     * When null, getDateUTC formats startTime instead.
     */
    String dateUTC;
    /**
     * Written and read together with weatherTemperature under "weatherDetail".
     */
    int weatherStatus;
    // Weather
    int weatherTemperature;
    // Target Zone data
    /** The target heart rate zone settings. */
    /** The heart zone set used during this workout */
    // Custom zone information
    TargetHeartZoneSet heartZoneSet;
    /** TargetPowerZoneSet, the custom power zones for this workout */
    TargetPowerZoneSet powerZoneSet;
    /**
     * When true, dateRecoveryStarted must be set, because getRecoveryTimeRemainingInSeconds reads
     * its time.
     */
    boolean inRecovery;
    Date dateRecoveryStarted;

    /**
     * Seconds left in the current interval, set from outside and shown by
     * getRemainingIntervalSecondString.
     */
    int remainingIntervalSeconds;

    /**
     * Published and connected in setupObservable; observers share the one upstream emitter.
     */
    private ConnectableObservable<Workout> observable;

    /**
     * Captured in subscribe; stays null until the upstream subscription has run on the main
     * thread, and emit() does nothing before that.
     */
    private ObservableEmitter<Workout> emitter;

    /**
     * Ghost data read from the "ghost" stream entry or set directly; writeGhostRoutine writes its
     * snapshots back out.
     */
    private Ghost ghostSnapShots;

    /**
     * Indoor workouts change how hasGPSData counts fixes; summaryFromJson sets outdoors when the
     * flag is missing.
     */
    private WorkoutType.WorkoutLocation workoutLocation;
    /** Source of speed and distance, written with each streamed snapshot */
    /** Primary source of speed/distance */
    String primarySourceSpeedDistance = "gps";

    // workout share settings
    // Who shares the workout
    public String shareId;           // id used to build the share URL
    /**
     * Read from the server JSON by fromJson.
     */
    public boolean sharePermission;

    //endregion

    /**
     * Returns Remaining Interval Seconds
     */
    public int getRemainingIntervalSeconds()
    {
        return remainingIntervalSeconds;
    }

    /**
     * Constructor initializes Workout using the given Context to access the Profile
     *
     * @param context used to create the Profile.
     */
    public Workout(Context context)
    {
        super();

        // The application context outlives any screen, so keeping it does not tie an Activity to
        // this object.
        mContext = context.getApplicationContext();

        // initData must run before anything else, because it loads the profile that the unit and
        // weight getters dereference.
        initData();

        // Creates and connects the observable at once, so the emitter gets captured without any
        // caller starting it.
        setupObservable();

    }

    /**
     * Creates Profile instance, creates Workout Notes, and initializes
     * the various Arrays of Snapshots, Splits, and Recovery Snapshots.
     * Also initializes the ActiveRoutine and AssessmentResults
     */
    private void initData()
    {

        // The profile is fetched once here; unit, weight and age are read from it on every call
        // after that.
        profile = Profile.getInstance(mContext);
        notes = new WorkoutNotes();
        snapshotArray = new ArrayList<>();
        splitsArray = new ArrayList<>();
        aryRecoverySnapshots = new ArrayList<>();
        aryTags = new ArrayList<>();
        // A null activeRoutine makes isStructuredWorkout false; a null assessmentResults makes
        // isAssessment false.
        activeRoutine = null;
        assessmentResults = null;
    }

    /**
     * Clears all data captured during this workout from initWorkoutStart()
     * or as data changes during the execution of the workout.
     */
    void clearData()
    {
        // Resets every running total, so the same instance can record a new workout;
        // initWorkoutStart calls it.
        createDevice = null;
        createAndroidVersion = null;
        createAppVersion = null;
        createIOSVersion = null;
        assessmentResults = null;

        // Leaves recording off, so getters that branch on isRecording use stored values until
        // setIsRecording(true) is called.
        isRecording = false;
        currBPM = 0;
        maxBPM = 0;
        minBPM = 0;
        totalBeats = 0;
        calories = 0;
        bpmReadCount = 0;
        currRPM = 0;
        maxRPM = 0;
        minRPM = 0;
        totalRPM = 0;
        numRpmReadings = 0;
        distance = 0;
        currMPH = 0;
        maxspeed = 0;

        watts = 0;

        totalWatts = 0;
        wattsReadCount = 0;
        maxWatts = 0;
        steps = 0;
        currStepsPerMinute = 0;
        maxStepsPerMinute = 0;
        totalDurationSeconds = 0;
        elapsedSeconds = 0;
        elapsedSecondsForReadingInterval = 0;
        runningCalorieCalc = 0;
        bmrPerMinute = 0;
        lastBMRCalorieCalc = 0;
        // Age is refreshed from the profile here; calcCalories needs it to be positive.
        age = profile.getAge();
        // New lists are assigned rather than cleared, so any list a caller got earlier from a
        // getter keeps the old data.
        snapshotArray = new ArrayList<>();
        splitsArray = new ArrayList<>();
        aryRecoverySnapshots = new ArrayList<>();

        // The first zone set whose activities contain workoutType wins and ends the loop. A set
        // listing -1 is kept as a default but the loop goes on, so a later exact match can still
        // replace it. Example: sets A{-1}, B{2} with type 2 pick B. heartZoneSet is not cleared
        // first, so with no match an earlier value stays.
        for (TargetHeartZoneSet targetHeartZoneSet : TargetHeartZoneSetList.getInstance(mContext).getZoneSets())
        {
            if (targetHeartZoneSet.getActivities().contains(workoutType))
            {
                heartZoneSet = targetHeartZoneSet;
                break;
            }
            else if (targetHeartZoneSet.getActivities().contains(-1))
            {
                //found default zone set
                heartZoneSet = targetHeartZoneSet;
                //don't break in case there's a better specified hr zone
            }
        }
        // When no set matched and no default was listed, the set is looked up by a fixed id, which
        // can still return null.
        if (heartZoneSet == null)
        {
            heartZoneSet = TargetHeartZoneSetList.getInstance(mContext).getZoneSetById("digifit_default_zones");
        }


        // Same selection as for heart zones: an exact activity match ends the search, and a -1
        // default is only kept until a match turns up.
        for (TargetPowerZoneSet powerZone : TargetPowerZoneSetList.getInstance(mContext).getZoneSets())
        {
            if (powerZone.getActivities().contains(workoutType))
            {
                powerZoneSet = powerZone;
                break;
            }
            else if (powerZone.getActivities().contains(-1))
            {
                //found default zone set
                powerZoneSet = powerZone;
                //don't break in case there's a better specified power zone
            }
        }
        // The power fallback uses the profile's default power zone set id, unlike the heart
        // fallback above.
        if (powerZoneSet == null)
        {
            String powerZoneID = profile.getDefaultPowerRateZoneSetId();
            powerZoneSet = TargetPowerZoneSetList.getInstance(mContext).getZoneSetById(powerZoneID);
        }


        // A null zone set is only logged here; the zone and percent getters then return
        // placeholders or skip the null set where they check for it.
        if (heartZoneSet == null)
        {
            DebugLog.e(TAG, "getZoneSetById: returned null");
        }

        if (powerZoneSet == null)
        {
            DebugLog.d(TAG, "getPowerZoneSetByID: returned null");
        }

        // Replacing the notes also drops any edited calories, distance or time overrides from a
        // previous run.
        notes = new WorkoutNotes();
        // -999999 marks an altitude with no reading; the string getters compare against it and
        // show "--".
        altitudeCurrent = -999999;
        altitudeStart = -999999;
        altitudeEnd = -999999;
        altitudeMax = -999999;
        altitudeMin = -999999;
        altitudeAvg = -999999;

        // Cleared here and overwritten from the summary by summaryFromJson.
        accountID = "";

    }

    /**
     * @return number of recovery time remaining in seconds (accounts for time already elapsed)
     */
    @Override
    public int getRecoveryTimeRemainingInSeconds()
    {
        // Checks if recovery has started.
        int recoveryTimeRemaining = 0;
        // Recovery lasts 120 seconds from dateRecoveryStarted. Example: started 45 s ago gives 120
        // - 45 = 75; after 130 s the result is -10, because nothing clamps it.
        if (inRecovery)
        {
            // dateRecoveryStarted must be non-null whenever inRecovery is true.
            long msElapsed = System.currentTimeMillis() - dateRecoveryStarted.getTime();
            recoveryTimeRemaining = 120 - (int) (msElapsed / 1000);
        }
        // The log runs even when not in recovery, in which case the result is 0.
        DebugLog.i(TAG, dateRecoveryStarted + " : " + recoveryTimeRemaining + " elapsed.");
        return recoveryTimeRemaining;
    }

    /**
     * @return The Type of Workout for this workout
     */
    @Override
    public int getWorkoutType()
    {
        return workoutType;
    }

    /**
     * @return the workout type definition object for this workout type
     */
    @Override
    public WorkoutTypeDef getWorkoutTypeDef()
    {
        // Looked up once and cached; if setWorkoutType(int) changes the type later, this cached
        // definition is not refreshed.
        if (workoutTypeDef == null)
        {
            workoutTypeDef = WorkoutTypeDefManager.getWorkoutTypeDefinition(workoutType);
        }
        return workoutTypeDef;
    }

    /**
     * @return true if this is a fitness/mobility assessment, false otherwise.
     */
    @Override
    public boolean isAssessment()
    {
        // A workout counts as an assessment only by having results attached, not by its routine.
        return assessmentResults != null;
    }

    /**
     * @return true if this is a completed fitness/mobility assessment, false otherwise.
     */
    @Override
    public boolean isAssessmentCompleted()
    {
        if (assessmentResults == null)
        {
            return false;
        }

        return assessmentResults.isCompleted();
    }

    /**
     * Sets the RoutineDef for the workout
     *
     * @param routine - RoutineDef
     */
    @Override
    public void setRoutine(RoutineDef routine)
    {
        routineDef = routine;
    }

    /**
     * Get RoutineDef
     *
     * @return - routine definition
     */
    @Override
    public RoutineDef getRoutineDef()
    {
        return routineDef;
    }

    /**
     * @return the array of snapshots containing the per second measurements for all device values.
     */
    @Override
    public ArrayList<WSnapshot> getSnapshotArray()
    {
        return snapshotArray;
    }

    /**
     * @return the number of snapshots in this workout
     */
    @Override
    public int getSnapshotCount()
    {
        // Null-safe count; the other snapshot walks below read snapshotArray directly.
        return (snapshotArray != null) ? snapshotArray.size() : 0;
    }

    /**
     * @return the array of snapshots containing the per second measurements during post workout recovery
     */
    @Override
    public ArrayList<WSnapshot> getRecoverySnapshotArray()
    {
        return aryRecoverySnapshots;
    }

    @Override
    public boolean shouldShowRecovery()
    {
        // Recovery is shown only when some recovery snapshot at 60 s or later has a positive BPM;
        // getBPMForRecoveryWithSeconds returns -1 when none is found.
        return getBPMForRecoveryWithSeconds(60) > 0;
    }

    /**
     * @param index the snapshot index
     * @return the BPM at the given snapshot index. -1 if missing.
     */
    @Override
    public float getSnapshotBPMAtIndex(int index)
    {
        // The index must be in range; get throws for any index outside the list.
        WSnapshot snapshot = snapshotArray.get(index);
        return snapshot.getCurrBPM();
    }

    /**
     * @param index the snapshot index
     * @return the speed or pace at the snapshot index, depending on workout type. -1 if omitted.
     */
    @Override
    public float getSnapshotSpeedAtIndex(int index)
    {
        WSnapshot snapshot = snapshotArray.get(index);
        // Run, walk and hike types read pace and the rest read bike speed, both in the profile's
        // units, so callers get different quantities depending on the type.
        return getWorkoutTypeDef().isWorkoutTypeDefinitionRunWalkHike() ? snapshot.getPace(profile.isUnitOfMeasureStandard()) : snapshot.getBikeSpeed(profile.isUnitOfMeasureStandard());
    }

    /**
     * Called at the start of the workout in order to reset the data values
     * left from any previous workout execution.
     */
    @Override
    public void initWorkoutStart()
    {
        // Only clears data; the zone sets are picked again for the current workoutType during the
        // clear.
        clearData();
    }


    /**
     * Gets the Share URL depending on the build profile.
     *
     * @return Build dependent URL act as a base string for sharing a workout
     */
    @Override
    public String getShareUrl()
    {

        DebugLog.i(TAG, "sharedId: " + shareId);

        String result;
        // Each build flavour has its own share base; with a null or empty shareId the base page is
        // returned without a share path.
        if (AppBuild.isISpinBuild())
        {
            if (shareId != null && !shareId.equals(""))
            {
                DebugLog.i(TAG, "AppBuild.isSpinBuild, shareId != null or empty");
                result = "https://studio.vendor.example/activity-share/" + shareId;
            }
            else
            {
                DebugLog.i(TAG, "AppBuild.isSpinBuild, no shareId?");
                result = "https://studio.vendor.example/";
            }
        }
        else if (AppBuild.isBeColoradoBuild())
        {
            if (shareId != null && !shareId.equals(""))
            {
                DebugLog.i(TAG, "AppBuild.isBeColoradoBuild, shareId != null or empty");
                result = "https://region.vendor.example/activity-share/" + shareId;
            }
            else
            {
                DebugLog.i(TAG, "AppBuild.isBeColoradoBuild, no shareId?");
                result = "https://region.vendor.example/move/";
            }
        }
        else
        {
            // default build
            if (shareId != null && !shareId.equals(""))
            {
                result = "https://app.vendor.example/activity-share/" + shareId;
            }
            else
            {
                result = "https://app.vendor.example/";
            }
        }

        return result;
    }

    /**
     * Gets the Workout Description. if the notes title is null or empty, fall
     * back to the default description to the time the workout was started.
     *
     * @return Workout description
     */
    @Override
    public String getDesc()
    {
        String result;
        // With no title, the description falls back to the start time in full date plus short time
        // form.
        if (notes.title == null || notes.title.isEmpty())
        {
            // no default descriptions
            result = descriptionFormatter.format(startTime);
        }
        else
        {
            result = notes.title;
        }
        return result;
    }

    /**
     * @return the time when this workout started.
     */
    @Override
    public Date getStartTime()
    {
        return startTime;
    }

    /**
     * Sets the start time for this workout.
     *
     * @param startTime
     */
    @Override
    public void setStartTime(Date startTime)
    {
        this.startTime = startTime;
    }

    /**
     * Gets the Workout date from startTime.
     *
     * @return workout date
     */
    @Override
    public String getDate()
    {
        // All of these date strings need startTime to be set.
        return dateFormatter.format(startTime);
    }

    /**
     * @return the short month date.
     */
    @Override
    public String getShortMonthDate()
    {
        return shortMonthDateFormatter.format(startTime);
    }

    /**
     * @return the short Date
     */
    @Override
    public String getShortDate()
    {
        return shortDateFormatter.format(startTime);
    }

    /**
     * @return the time of this workout.
     */
    @Override
    public Date getTime()
    {
        return startTime;
    }

    /**
     * @return the hour and minute when this workout started.
     */
    @Override
    public String getTimeHourMinute()
    {
        // Returns only the locale's short time, such as "6:30 PM" in US English.
        String time = timeHourMinuteFormatter.format(startTime);
        String ampm = ampmFormatter.format(startTime);
        return String.format("%s", time);
    }

    /**
     * @return the current time of day, up to the first space (without am/pm)
     */
    @Override
    public String getTimeOfDay()
    {
        // Formats the current time rather than the start time, then keeps the text before the
        // first space: "6:30 PM" becomes "6:30".
        String s = timeOfDayFormatter.format(new Date());
        return s.split(" ")[0];
    }

    /**
     * @return the am/pm marker for the current time
     */
    @Override
    public String getTimeOfDayTitle()
    {
        // Lower-case marker for now, from the symbols set up in the static block.
        return ampmFormatter.format(new Date());
    }

    /**
     * getAvgBPM: returns the average BPM over the workout readings
     */
    @Override
    public float getAvgBPM()
    {
        float result;

        // Beats are a sum of BPM readings, so dividing by the reading count gives the mean: 13,500
        // over 100 readings is 135.
        if (bpmReadCount > 0)
        {
            result = totalBeats / bpmReadCount;
        }
        else
        {
            result = 0;
        }

        return result;
    }

    /**
     * @return String version of the average BPM.
     */
    public String getAvgBPMString()
    {
        // Truncates: 135.9 shows as "135".
        return (int) getAvgBPM() + "";
    }

    /**
     * Gets the current BPM
     *
     * @return the current string representing BPM value
     */
    @Override
    public String getCurrBPM()
    {
        String result;
        // Side effect: a reading of 0 or less is rewritten to -1, so getCurrBPMValueAsInt returns
        // -1 after this runs.
        if (currBPM <= 0)
        {
            currBPM = -1;
            result = "--";
        }
        else
        {
            result = (int) currBPM + "";
        }
        return result;
    }

    /**
     * Returns the current BPM value rounded to an int
     *
     * @return the current BPM value as an int
     */
    @Override
    public int getCurrBPMValueAsInt()
    {
        // Rounds half up: 134.5 gives 135.
        return Math.round(currBPM);
    }

    @Override
    public float getLastWorkoutBPMValue()
    {
        // Walks back from the newest snapshot to the last positive BPM; returns 0 when no snapshot
        // ever had one.
        int count = getSnapshotCount();
        if (count > 0)
        {
            for (int i = count - 1; i >= 0; i--)
            {
                float bpm = getSnapshotBPMAtIndex(i);
                if (bpm > 0)
                {
                    return bpm;
                }
            }
        }
        return 0;
    }

    @Override
    public float getAvgBPMFromEndOfWorkout(int fromEndTime)
    {
        // The window ends at elapsedSeconds. Example: with 600 s elapsed and fromEndTime 30,
        // snapshots at 570 s or later count, and the walk stops at the first older one. Readings
        // of 0 or less are skipped.
        float endTime = getElapsedSeconds();
        float result = 0;
        float sum = 0;
        int total = 0;
        int count = getSnapshotCount();
        if (count > 0)
        {
            for (int i = count - 1; i >= 0; i--)
            {
                WSnapshot snapshot = snapshotArray.get(i);
                if (endTime - snapshot.elapsedSeconds > fromEndTime)
                {
                    break;
                }
                float bpm = snapshot.getCurrBPM();
                if (bpm > 0)
                {
                    sum += bpm;
                    total++;
                }
            }
            if (total > 0)
            {
                result = sum / (float) total;
            }
        }
        return result;
    }


    /**
     * getHighestAvgBPMForConsecutiveReadings:  returns the highest avg bpm value for
     * a consecutive block of "blockSize" bpm readings
     */
    @Override
    public float getHighestAvgBPMValueForConsecutiveReadings(int blockSize)
    {
        // Returns the best mean over any run of blockSize snapshots in a row. With fewer than
        // blockSize + 1 snapshots it falls back to the whole-workout average.
        float result = 0;
        int count = getSnapshotCount();
        if (count > 0)
        {
            if (count < (blockSize+1))
            {
                result = getAvgBPM();
            }
            else
            {
                // Slides the window one snapshot at a time: 10 snapshots and a block of 3 give
                // start indexes 0 to 7, so eight windows.
                for (int i=0; i<(count - blockSize+1); i++)
                {
                    float sum = 0;
                    int total = 0;
                    for (int j=0; j<blockSize; j++)
                    {
                        float bpm0 = snapshotArray.get(i+j).getCurrBPM();
                        // Only positive readings count, so a window with gaps is averaged over its
                        // valid readings; a window with none is skipped.
                        if (bpm0 > 0)
                        {
                            sum += bpm0;
                            total++;
                        }
                    }
                    if (total > 0)
                    {
                        float avgBPM = sum / total;
                        if (avgBPM > result)
                        {
                            result = avgBPM;
                        }
                    }
                }
            }
        }
        DebugLog.i(TAG, "getHighestAvgBPMValueForConsecutiveReadings(): " + result);
        return result;
    }

    /**
     * @return true if any snapshot has a missing (-1) BPM reading, false otherwise.
     */
    @Override
    public boolean didMissAnyBPMReadings()
    {
        boolean result = false;
        int count = getSnapshotCount();
        for (int i = count - 1; i >= 0; i--)
        {
            float bpm = getSnapshotBPMAtIndex(i);
            // -1 is the marker for a missed reading; 0 does not count as missed.
            if (bpm == -1)
            {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * @return true if speed data was not fully acquired, false otherwise.
     */
    @Override
    public boolean didMissAnySpeedReadings()
    {
        boolean result = false;
        int count = getSnapshotCount();
        for (int i = count - 1; i >= 0; i--)
        {
            float speed = getSnapshotSpeedAtIndex(i);
            // Uses the same pace or speed choice as getSnapshotSpeedAtIndex, so the -1 check
            // follows the workout type.
            if (speed == -1)
            {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * getCalories
     */
    @Override
    public String getCalories()
    {
        String result;

        // Without heart data, getKilojoules runs first because getKilojoulesValue may rewrite
        // calories from the power readings; this call must stay before calories is read.
        if (!hasHeartData())
        {
            // without heart data, getKilojoules() is called before reading calories
            getKilojoules();
        }

        // Zero or negative calories show "-".
        if (calories <= 0)
        {
            result = "-";
        }
        else
        {
            // rounds the calories to an integer string
            result = Integer.toString(Math.round(calories));
        }

        // override with workout notes
        if (notes.isCaloriesEdited())
        {
            // An edited value from the notes always wins, even over a computed one, and is rounded
            // the same way.
            result = Integer.toString(Math.round(notes.getCaloriesEdited()));
        }

        return result;
    }

    @Override
    public float getCaloriesValue()
    {

        // Raw field: unlike getCalories, no power-based update and no edit override.
        return calories;
    }

    /**
     * @return total fat calories burned in this workout as a float value
     */
    @Override
    public float getFatCalories()
    {

        return fatCalories;
    }

    @Override
    public float getRollingCaloriesPerMinuteValue()
    {
        float result = 0.0f;
        // The rolling rate compares the newest snapshot with the one ten places back.
        int previousLookBackCount = 10;
        float pastCalories = 0;
        float lastSecond = 0;

        if (hasHeartData() || hasPowerData())
        { // HR/power data available
            int count = snapshotArray.size();
            if (count > 0)
            {
                int startIndex = count - 1;
                WSnapshot snapshotLast = snapshotArray.get(startIndex);
                float currentCalories = snapshotLast.getCalories();
                float currentTime = snapshotLast.elapsedSeconds;

                // Example: with 25 snapshots the past index is 15, so the rate spans snapshots 15
                // to 24; with 6 snapshots it clamps to index 0.
                int pastIndex = Math.max(0, count - previousLookBackCount);

                // With three or fewer snapshots there is no look-back, so both ends are the same
                // snapshot and the rate stays 0.
                if (pastIndex >= 0 && count > WORKOUT_HYSTERESIS_STRADDLING_BOUNDARY)
                {
                    WSnapshot snapshotPast = snapshotArray.get(pastIndex);
                    pastCalories = snapshotPast.getCalories();
                    lastSecond = snapshotPast.elapsedSeconds;
                }
                else
                {
                    // not enough snapshots to look back, no delta
                    pastCalories = currentCalories;
                    lastSecond = currentTime;
                }
                float deltaCalories = currentCalories - pastCalories;
                // Snapshot calories are cumulative. Example: 120 at 300 s against 110 at 270 s
                // gives 10 over 0.5 min, which is 20 cal/min.
                float minutesPassed = (currentTime - lastSecond) / 60;
                if (minutesPassed > 0)
                {
                    result = deltaCalories / minutesPassed;
                }
            }
        }
        else
        {// no HR/power data - use the met value

            DebugLog.e(TAG, "getRollingCaloriesPerMinuteValue using met value lookup");

            // Without heart or power data the MET estimate for the whole workout is spread over
            // the elapsed minutes: 300 over 30 minutes is 10.
            float mets = getMETCaloriesValue();
            float elapsed = (float) elapsedSeconds / (float) 60;

            if (elapsed > 0)
            {
                // mets here is a calorie total from getMETCaloriesValue, not a MET value.
                result = mets / elapsed;
            }
            else
            {
                result = 0;
            }
        }
        return result;


    }

    /**
     * @return the rolling calories per minute as a rounded string, "-" if no calories
     */
    @Override
    public String getRollingCaloriesPerMinute()
    {
        String result;

        // Only exactly 0 shows "-"; a negative total still computes a rate.
        if (calories == 0)
        {
            result = "-";
        }
        else
        {
            // compute rolling cal/min
            result = Integer.toString(Math.round(getRollingCaloriesPerMinuteValue()));
        }

        return result;
    }

    @Override
    public String getAverageCaloriesPerMinute()
    {
        String result;
        // Average over the whole workout: 450 calories over 3600 s is 7.5, shown as "7.5" in US
        // format. With no elapsed time the total itself is shown.
        float f = calories;

        if (f <= 0)
        {
            result = "-";
        }
        else
        {
            if (elapsedSeconds != 0)
            {
                float elapsed = (float) elapsedSeconds / (float) 60;
                float perMinute = f / elapsed;
                // A non-positive per-minute result keeps the total instead.
                if (!(perMinute <= 0))
                {
                    f = perMinute;
                }
            }
            result = String.format(Locale.US, "%1.1f", f);
        }
        return result;
    }

    @Override
    public float getAverageCaloriesPerMinuteValue()
    {
        float result;
        // Same calculation as getAverageCaloriesPerMinute, returned unformatted, with 0 for no
        // calories.
        float f = calories;

        if (f <= 0)
        {
            result = 0;
        }
        else
        {
            if (elapsedSeconds != 0)
            {
                float elapsed = (float) elapsedSeconds / (float) 60;
                float perMinute = f / elapsed;
                if (!(perMinute <= 0))
                {
                    f = perMinute;
                }
            }
            result = f;
        }
        return result;
    }

    @Override
    public float getCurrRPMValue()
    {
        return currRPM;
    }

    /**
     * getCurrRPM
     */
    @Override
    public String getCurrRPM()
    {
        String result;
        // Rounded up: 87.2 rpm shows "88".
        if (getCurrRPMValue() > 0)
        {
            result = "" + (int) Math.ceil(getCurrRPMValue());
        }
        else
        {
            result = "--";
        }

        return result;
    }

    /**
     * getAvgRPMValue
     */
    @Override
    public float getAvgRPMValue()
    {
        float result;
        // Mean cadence over every RPM reading; 0 when there were none.
        if (numRpmReadings > 0)
        {
            result = totalRPM / numRpmReadings;
        }
        else
        {
            result = 0;
        }

        return result;
    }

    /**
     * getAvgRPM
     */
    @Override
    public String getAvgRPM()
    {
        // Rounded up and never a placeholder: no readings show "0".
        return "" + (int) Math.ceil(getAvgRPMValue());
    }

    /**
     * getMaxRPMValue
     */
    @Override
    public float getMaxRPMValue()
    {
        return maxRPM;
    }

    @Override
    public String getMaxRPM()
    {
        return "" + (int) Math.ceil(getMaxRPMValue());
    }

    /**
     * getElapsedTimeValue
     */
    @Override
    public int getElapsedTimeValue()
    {
        // An elapsed time edited in the notes overrides the recorded seconds.
        int result = elapsedSeconds;

        if (notes.isElapsedSecondsEdited())
        {
            result = notes.getElapsedSecondsEdited();
        }

        return result;
    }

    /**
     * getElapsedTime
     */
    @Override
    public String getElapsedTime()
    {
        String result;

        int elapsed = getElapsedTimeValue();
        // Zero or negative time shows the placeholder.
        if (elapsed > 0)
        {
            result = StringUtil.formatSeconds(elapsed, false, false);
        }
        else
        {
            // show placeholders
            result = "--:--";
        }

        return result;
    }

    public void setCurrentRamp(int tvRamp)
    {
        currentRamp = tvRamp;
    }

    public String currentPSTRamp()
    {
        return String.valueOf(currentRamp);
    }

    /**
     * getTargetRPM: the rounded-up average RPM of lap index 2 when there are
     * more than two splits and that average is positive.
     *
     * @return targetRPM, or "--" if not available
     */
    public String getTargetRPM()
    {
        String result = "--";
        int size = splitsArray.size();
        if (size > 2 && getAvgRPMForLap(2) > 0)
        {
            result = (String.format(Locale.US, "%.0f", Math.ceil(getAvgRPMForLap(2))));
        }
        return result;
    }

	@Override
	public String getMaxSpeedResults() {
		// Averages the up to nine highest bike speeds across all snapshots. Sorting ascending
		// leaves the fastest at the end.
		String mxSpeedResults = "";
		int snapShotSize = getSnapshotCount();
		if(snapShotSize > 0){
			float fSpeeds[] = new float[snapShotSize];
			
			for(int i=0;i<snapShotSize;++i){
				// The unit setting comes from the profile singleton each time through the loop.
				float currSpeed = snapshotArray.get(i).getBikeSpeed(Profile.getInstance(mContext).isUnitOfMeasureStandard());
				fSpeeds[i] = currSpeed;
			}
			
			// average of the (up to) nine highest speeds
			Arrays.sort(fSpeeds);
			// Keeps the last nine values, or all of them when there are fewer: 20 snapshots keep
			// the top 9, 5 keep all 5.
			fSpeeds = Arrays.copyOfRange(fSpeeds, Math.max(0, snapShotSize-9), snapShotSize);
			
			float speedSum = 0;
			for(float speed: fSpeeds)
			{
				speedSum +=speed;
			}
			// Divides by the kept count, which is between 1 and 9.
			speedSum = speedSum / (float)fSpeeds.length;
			
			// The default locale decides the decimal mark, so some locales show "12,3".
			mxSpeedResults = String.format(Locale.getDefault(),"%1.1f", speedSum);
		} else {
			mxSpeedResults = String.format(Locale.getDefault(),"%1.1f", 0.0);
		}
		
		return mxSpeedResults;
	}

	@Override
	public String getMaxPaceResults() {
		String mxPaceResults = "";
		int snapShotSize = getSnapshotCount();
		if(snapShotSize > 0){
			// Starting at 60 ignores paces of 60 min or more, and the 0 check skips missing ones;
			// the lowest pace is the fastest.
			float mnPace = 60f;
			int mnPaceIndex = 0;
			
			for(int i=0;i<snapShotSize;++i){
				float currPace = snapshotArray.get(i).getPace(Profile.getInstance(mContext).isUnitOfMeasureStandard());
				if(currPace < mnPace && currPace > 0){
					mnPaceIndex = i;
					mnPace = currPace;
				}
			}
			
			// Past the fourth snapshot the single fastest pace is replaced by a smoothed value
			// from the snapshots around it.
			if(mnPaceIndex > 3){
				int startSnapShotIndex = mnPaceIndex - 3;
				int endSnapShotIndex = mnPaceIndex + 3 > snapshotArray.size() ? snapshotArray.size() : mnPaceIndex + 3;
				float mnPaceSum = 0;
				for(int i=startSnapShotIndex;i<endSnapShotIndex;++i){
					float currPace = snapshotArray.get(i).getPace(Profile.getInstance(mContext).isUnitOfMeasureStandard());
					mnPaceSum  += currPace;
				}
				
				mnPace = mnPaceSum / 7f;
			}
			
			// Splits decimal minutes into minutes and seconds: 7.5 becomes "7:30". If no pace
			// qualified, 60 stays and shows "60:00".
			int min = (int)mnPace;
			float secondsPercent = mnPace - min;
			int secs = (int)(secondsPercent * 60f);
			mxPaceResults = String.format("%01d:%02d",min,secs);
		} else {
			// Placeholder when there are no snapshots.
			mxPaceResults = String.format("-:-");
		}
		return mxPaceResults;
	}

	@Override
	public String getMaxCadenceResults() {
		String mxCadenceResults = "";
		int snapShotSize = getSnapshotCount();

		// Finds the peak cadence; past the fifth snapshot it is smoothed with its neighbours. The
		// result is truncated to an int and is 0 with no data.
		float mxCadence = 0f;
		if(snapShotSize > 0){
			int mxCadenceIndex = 0;
			for(int i=0;i<snapShotSize;++i){
				float currRPM = snapshotArray.get(i).getCurrRPM();
				if(currRPM > mxCadence){
					mxCadence = currRPM;
					mxCadenceIndex = i;
				}
			}
			
			if(mxCadenceIndex > 4){
				int startCadenceIndex = mxCadenceIndex - 4;
				int endCadenceIndex = mxCadenceIndex + 4 < snapshotArray.size() ? mxCadenceIndex + 4 : snapshotArray.size();
				float mxCadenceSum = 0;
				for(int i=startCadenceIndex;i<endCadenceIndex;++i){
					mxCadenceSum += snapshotArray.get(i).getCurrRPM();
				}
				mxCadence = mxCadenceSum/9f;
			}
		}
		
		mxCadenceResults = String.format(Locale.getDefault(),"%d", (int)mxCadence);
		return mxCadenceResults;
	}

	@Override
	public String getMaxPowerResults() {
		String maxPowerResults = "";
		int snapShotSize = getSnapshotCount();

		// Finds the peak power and averages it over three readings when a reading before it
		// exists. Example: 300, 350 and 320 give 970 / 3, so "323".
		float mxPower = 0f;
		if(snapShotSize > 0){
			int mxPowerIndex = 0;
			for(int i=0;i<snapShotSize;++i){
				float currWatts = snapshotArray.get(i).getCurrWatts();
				if(currWatts > mxPower){
					mxPower = currWatts;
					mxPowerIndex = i;
				}
			}

			if(mxPowerIndex > 0){
				float wattSum = snapshotArray.get(mxPowerIndex - 1).getCurrWatts();
				wattSum += snapshotArray.get(mxPowerIndex).getCurrWatts();
				if(snapshotArray.size() > mxPowerIndex + 1) {
					wattSum += snapshotArray.get(mxPowerIndex + 1).getCurrWatts();
				}
				mxPower = wattSum / 3f;
			}
		}

		maxPowerResults = String.format(Locale.getDefault(),"%d", (int)mxPower);
		return maxPowerResults;
	}

	public String getRemainingIntervalSecondString(){
		String remainingSecs = "--:--";
		// Placeholder while no interval time is left.
		if(remainingIntervalSeconds > 0){
			remainingSecs = StringUtil.formatSeconds(remainingIntervalSeconds, false,false);
		}
		return remainingSecs;
	}
	
	public void setRemainingIntervalSeconds(int remainingIntervalSecondsIN){
		remainingIntervalSeconds = remainingIntervalSecondsIN;
	}

	@Override
	public String getFinalSnapshotTime() {
		// Uses the last snapshot's elapsed time. A final value of 0 keeps the placeholder. With no
		// snapshots it falls back to getElapsedTime, which honours edits.
		String finalTime = "--:--";
		
		if(snapshotArray.size() > 0){
			WSnapshot finalSnapshot = snapshotArray.get(snapshotArray.size()-1);
			int finalTimeSeconds = finalSnapshot.getElapsedSeconds();
			if(finalTimeSeconds > 0){
				finalTime = StringUtil.formatSeconds(finalTimeSeconds, false, false);
			}
		} else {
			finalTime = getElapsedTime();
		}
		
		return finalTime;
	}

	@Override
	public String getRemainingTime(){
		// Planned duration minus elapsed, clamped at 0: 1800 - 1250 is 550 seconds.
		long remaining = this.totalDurationSeconds - this.elapsedSeconds;
		if(remaining < 0){
			remaining = 0;
		}
		return StringUtil.formatSeconds((int) remaining, false,false);
	}
	/** GETS BPM PERCENTAGE OF MAX BPM SET FOR CURRENT WORKOUT */
	@Override
	public String getBPMPercent(){
		// Current BPM as a percent of the zone set's max: 150 of 190 gives "79%". A -1 reading
		// gives a negative value and "-".
		float bpmPercent = 0f;

		if(heartZoneSet != null){
			float hzMaxBPMValue = heartZoneSet.getMaxBPM();
			DebugLog.i("WorkoutObject", "current heart zone set max bpm is: "+hzMaxBPMValue);
			if(hzMaxBPMValue > 0){
				bpmPercent = (currBPM/hzMaxBPMValue)*100f;
			}
		}

		if(bpmPercent < 0){
			return "-";
		}

		return String.format("%1.0f%%", bpmPercent);
	}

	/** GETS POWER PERCENTAGE OF THE MAX WATTS OF POWER ZONE 2 FOR CURRENT WORKOUT */
	@Override
	public String getFTPPercent(){
		// Scales watts against the top of zone index 2 by 105: 200 W with a 210 W top gives 200 /
		// 210 × 105 = 100, shown as "100%".
		float ftpPercent = 0f;

		if(powerZoneSet != null){
			float hzMaxWattsValue = ((TargetPowerZone) powerZoneSet.getTargetZone(2)).getMaxWatts();
			DebugLog.i("WorkoutObject", "current heart zone set max bpm is: "+hzMaxWattsValue);
			if(hzMaxWattsValue > 0){
				ftpPercent = (watts/hzMaxWattsValue)*105f;
			}
		}

		if(ftpPercent < 0){
			return "-";
		}

		return String.format("%1.0f%%", ftpPercent);
	}

	/** OUT OF A SCALE OF 0-100 */
	public int getCurrentBPMPercentValue(){
		// Same percent as getBPMPercent, rounded up to an int and floored at 0.
		float bpmPercent = 0f;

		if(heartZoneSet != null){
			float hzMaxBPMValue = heartZoneSet.getMaxBPM();
			DebugLog.i("WorkoutObject", "current heart zone set max bpm is: "+hzMaxBPMValue);
			if(hzMaxBPMValue > 0){
				bpmPercent = (currBPM/hzMaxBPMValue)*100f;
			}
		}

		if(bpmPercent < 0){
			return 0;
		}

		return (int)Math.ceil(bpmPercent);
	}

	/**
	 * Uses the whole-workout average instead of the current reading.
	 */
	public int getAverageBPMPercentValue(){
		float bpmPercent = 0f;
		if(heartZoneSet != null){
			float hzMaxBPMValue = heartZoneSet.getMaxBPM();
			DebugLog.i("WorkoutObject", "current heart zone set max bpm is: "+hzMaxBPMValue);
			if(hzMaxBPMValue > 0){
				bpmPercent = (getAvgBPM()/hzMaxBPMValue)*100f;
			}
		}

		if(bpmPercent < 0){
			return 0;
		}

		return (int) Math.ceil(bpmPercent);
	}

	@Override
	public float getTotalDistanceValueInStandard(){
		// distance is stored in miles; an edited distance in the notes wins.
		float distanceRet = distance;
		if(notes.isDistanceEdited()){
			distanceRet = notes.getDistanceEdited(true);
		}
		return distanceRet;
	}

	@Override
	public float getTotalDistanceValueInMetric() {
			// Converts stored miles to km unless the notes hold an edited distance.
			float distanceRet = UnitsUtil.milesToKilometers(distance);
			if (notes.isDistanceEdited()) {
					distanceRet = notes.getDistanceEdited(false);
			}
			return distanceRet;
	}

	@Override
	public float getTotalDistanceValue(){
		// Uses the profile's unit, lets an edited distance win, then maps the -1 marker to 0.
		float distanceRet = profile.isUnitOfMeasureStandard() ? distance : UnitsUtil.milesToKilometers(distance);
		if(notes.isDistanceEdited()){
			distanceRet = notes.getDistanceEdited(profile.isUnitOfMeasureStandard());
		}

		if(distanceRet == -1f){
			distanceRet = 0;
		}

		return distanceRet;
	}
	
	@Override
	public void setTotalDistanceValue(float distanceValue){
		distance = distanceValue;
	}

	@Override
	public String getTotalDistance(){
		String distanceStr;
		// 0 shows "-.--"; 100 or more keeps one decimal (123.4), smaller values two (12.35).
		float distanceF = this.getTotalDistanceValue();
		if(distanceF == 0){
			distanceStr = "-.--";
		} else {
			if(distanceF >= 100){
				distanceStr = String.format("%3.1f", distanceF);
			} else {
				distanceStr = String.format("%3.2f", distanceF);
			}
		}
		return distanceStr;
	}
	
	@Override
	public String getTotalDistanceTitle(){
		return (profile.isUnitOfMeasureStandard())? "mi" : "km";
	}

	/** CURRENT SPEED (PACE FOR RUN/WALK/HIKE WORKOUTS) */
	@Override
	public String getSpeed(){
		// Run, walk and hike show pace as minutes and seconds; other types show speed.
		String speedStr;
		if(getWorkoutTypeDef().isWorkoutTypeDefinitionRunWalkHike()){
			speedStr = getFootPodSpeed();
		} else {
			speedStr = getMPH();
		}
		return speedStr;
	}

	@Override
	public float getSpeedValue(){
		float speed;
		if(getWorkoutTypeDef().isWorkoutTypeDefinitionRunWalkHike()){
			speed = getFootPodSpeedValue();
		} else {
			speed = getMPHValue();
		}
		return speed;
	}

	/**
	 * Turns pace into speed for run types: 8 min per mile gives 60 / 8 = 7.5. Paces of 0 or less,
	 * or 300 or more, give 0.
	 */
	public float getSpeedValueForceSpeed(){
		float speed;
		if(getWorkoutTypeDef().isWorkoutTypeDefinitionRunWalkHike()){
			float mph = getFootPodSpeedValue();
			if(mph <= 0 || mph >= 300){
				speed = 0;
			} else {
				speed = 60f / mph;
			}
		} else {
			speed = getMPHValue();
		}
		return speed;
	}

	public String getSpeedForceSpeed(){
		float speedForceSpeedF = getSpeedValueForceSpeed();
		return String.format(Locale.getDefault(),"%1.1f",speedForceSpeedF);
	}

	public String getSpeedForcePace(){
		float speedForcePaceF = getSpeedValueForcePace();

		// No pace shows "--:--".
		if(speedForcePaceF <= 0){
			return "--:--";
		}

		int paceMin = (int)speedForcePaceF;
		float sec = speedForcePaceF-paceMin;
		sec = sec * 60;
		int paceSecs = (int)sec;
		return String.format("%01d:%02d",paceMin, paceSecs);
	}

	/**
	 * For bikes the speed is turned into a pace. In metric getMPHValue already returns kph, so it
	 * goes back to mph before mphToMinutesPerKilometer.
	 */
	public float getSpeedValueForcePace(){
		float speedForcePace;
		if(getWorkoutTypeDef().isWorkoutTypeDefinitionRunWalkHike()){
			speedForcePace = getFootPodSpeedValue();
		} else {
			float mph = getMPHValue();
			if(profile.isUnitOfMeasureStandard()){
				speedForcePace = UnitsUtil.mphToMinutesPerMile(mph);
			} else {
				speedForcePace = UnitsUtil.mphToMinutesPerKilometer(UnitsUtil.kilometersToMiles(mph));
			}
		}
		return speedForcePace;
	}

	@Override
	public String getSpeedTitle(){
		String speedTitle;
		if(getWorkoutTypeDef().isWorkoutTypeDefinitionRunWalkHike()){
			speedTitle = getFootPodSpeedTitle();
		} else {
			speedTitle = getMPHTitle();
		}
		return speedTitle;
	}

	@Override
	public String getAvgSpeed(){
		String avgSpeed;
		if(getWorkoutTypeDef().isWorkoutTypeDefinitionRunWalkHike()){
			avgSpeed = getFootPodAvgSpeed();
		} else {
			avgSpeed = getAvgMPH();
		}
		return avgSpeed;
	}

	@Override
	public float getAvgSpeedValue(){
		float speed;
		if(getWorkoutTypeDef().isWorkoutTypeDefinitionRunWalkHike()){
			speed = getFootPodAvgSpeedValue();
		} else {
			speed = getAvgMPHValue();
		}
		return speed;
	}

	/**
	 * Always speed, even for run types.
	 */
	public float getAvgSpeedValueForceSpeed(){
		float speed;
		speed = getAvgMPHValue();
		return speed;
	}

	public String getAvgSpeedForceSpeed(){
		float avgSpeedForceSpeedF = getAvgSpeedValueForceSpeed();
		return String.format(Locale.getDefault(), "%1.1f", avgSpeedForceSpeedF);
	}

	@Override
	public String getAvgSpeedTitle(){
		String avgSpeedTitle;
		if(getWorkoutTypeDef().isWorkoutTypeDefinitionRunWalkHike()){
			avgSpeedTitle = getFootPodAvgSpeedTitle();
		} else {
			avgSpeedTitle = getAvgMPHTitle();
		}
		return avgSpeedTitle;
	}


	/**
	 * Reads currMPH as minutes per mile, converts it to per km in metric, and treats more than 60
	 * as no pace.
	 */
	private float getFootPodSpeedValue(){
		float mphInStandard = getAdjustedPace(currMPH, profile.isUnitOfMeasureStandard());
		if(mphInStandard > 60){
			mphInStandard = 0;
		}
		return mphInStandard;
	}
	
	private String getFootPodSpeed(){
		float mphInStandard = getFootPodSpeedValue();
		String mphStr;
		if(mphInStandard <= 0){
			mphStr = "--:--";
		} else {
			// 7.75 becomes "7:45".
			int paceMin = (int) mphInStandard;
			float sec = mphInStandard - paceMin;
			sec = sec * 60;
			int paceSecs = (int) sec;
			mphStr = String.format("%01d:%02d", paceMin, paceSecs);
		}
		return mphStr;
	}
	
	/** AVERAGE PACE IN MINUTES PER MILE, OR PER KILOMETER IN METRIC */
	private float getFootPodAvgSpeedValue(){
		// Minutes per unit of distance: 40 minutes over 5 miles is 8.0. Footpod interval seconds
		// are used when positive, otherwise elapsedSeconds; anything above 60 becomes 0.
		float mph = 0;
		if(distance > 0.0){
			float minsElapsed = ((elapsedSecondsForReadingInterval <= 0) ? elapsedSeconds :  elapsedSecondsForReadingInterval) / 60f;
			float fpDistance = profile.isUnitOfMeasureStandard() ? distance : UnitsUtil.milesToKilometers(distance);
			mph = minsElapsed/fpDistance;
			DebugLog.i("WorkoutObject","minsElapsed = "+minsElapsed+".. Distance = "+fpDistance +"... speed = "+mph);
			if(mph > 60){
				mph = 0;
			}
		}
		return mph;
	}
	
	private String getFootPodAvgSpeed(){
		float paceMinF = 0f;
		int paceMin = 0;
		float sec;
		int paceSecs = 0;
		// With no distance the pace shows "0:00".
		if(distance > 0.0){
			paceMinF = getFootPodAvgSpeedValue();
			paceMin = (int) paceMinF;
			sec = paceMinF - paceMin;
			sec = sec * 60;
			paceSecs = (int) sec;
		}
		return String.format("%01d:%02d", paceMin,paceSecs);
	}

	public String getMPH(){
		float mph = getMPHValue();

		// Zero or negative speed shows "0.0".
		if(mph <= 0.0f){
			return "0.0";
		}

		return String.format("%1.1f", mph);
	}

	private float getMPHValue(){
		float mph = currMPH;
		// Speeds under 1 are shown as 0; metric converts to kph and -1 maps to 0.
		if(mph < 1.0 && mph > 0){
			mph = 0f;
		}
		if(!profile.isUnitOfMeasureStandard()) {
			mph = UnitsUtil.mphToKph(mph);
		}
		return mph != -1f ? mph : 0;
	}

	private String getAvgMPH(){
		// Default-locale formatting, width 3 with one decimal.
		return String.format("%3.1f", getAvgMPHValue());
	}

	/**
	 * Always mph and only over footpod interval time: 10 miles over 3600 s is 10. With no interval
	 * time the result is 0. The MET calorie estimate uses it.
	 */
	public float getAvgMPHInStandardUnitsValue(){
		float distanceTemp =  distance;
		float hours;
		float mph = 0f;
		if(distanceTemp > 0){
			hours = elapsedSecondsForReadingInterval/60f/60f;
			mph = 0f;
			if(hours > 0){
				mph = distanceTemp / hours;
			}
		}

		if(mph < 1 && mph > 0){
			mph = 0f;
		}

		return mph;
	}

	/** SPEED IS IN MPH UNLESS IN METRIC IN WHICH CASE IT IS KPH */
	private float getAvgMPHValue(){
		float distanceTemp =  distance;
		float minutes;
		float hours;
		float mph = 0f;
		if(distanceTemp > 0){
			// Uses footpod interval seconds when positive, otherwise total elapsed, as the footpod
			// pace does.
			int secsElapsed = (elapsedSecondsForReadingInterval <= 0) ? elapsedSeconds :  elapsedSecondsForReadingInterval;
			minutes = secsElapsed/60f;
			distanceTemp = profile.isUnitOfMeasureStandard() ? distanceTemp : UnitsUtil.mphToKph(distanceTemp);
			hours = minutes/60f;
			mph = 0f;
			if(hours > 0){
				mph = distanceTemp / hours;
			}
			getMPHValue();
			// Averages between 0 and 1 are dropped to 0, as for the current speed.
			if(mph < 1 && mph > 0){
				mph = 0f;
			}
		}

		return mph;
	}
	
	/**
	 * Paces above 60 count as none; per-mile paces become per-km in metric.
	 */
	private float getAdjustedPace(float pace, boolean isUOMStandard){
		if(pace > 60){
			pace = 0;
		}
		return isUOMStandard ? pace : UnitsUtil.minPerMileToMinPerKilometer(pace);
	}
	
	@Override
	public String getAvgMPHForSummary(){
		// Uses total elapsedSeconds, unlike getAvgMPHValue: 15 miles over 5400 s shows "10.0".
		float distanceTemp =  distance;
		float minutes;
		float hours;
		float mph = 0f;
		if(distanceTemp > 0){
			minutes = elapsedSeconds/60f;
			distanceTemp = profile.isUnitOfMeasureStandard() ? distanceTemp : UnitsUtil.milesToKilometers(distanceTemp);
			hours = minutes/60f;
			mph = 0f;
			if(hours > 0){
				mph = distanceTemp / hours;
			}
		}

		if(mph < 1 && mph > 0){
			mph = 0f;
		}
		
		return String.format("%1.1f", mph);
	}

	@Override
	public float getMaxSpeedValue(){
		float maxSpeedValue;
		// Only bike and spin types report a max speed; all others give 0.
		if(isBikeSpin()){
			maxSpeedValue = getMaxMPHValue();
		} else {
			maxSpeedValue = 0;
		}
		return maxSpeedValue;
	}
	
	@Override
	public String getMaxSpeedTitle(){
		// Returns null for other types, so callers must handle a null title.
		return isBikeSpin() ? getMaxMPHTitle() : null;
	}

	@Override
	public String getMaxMPH(){
		return String.format("%1.1f", getMaxMPHValue());
	}

	@Override
	public float getMaxMPHValue(){
		// Speeds under 1 become 0 before the kph conversion.
		float mph = maxspeed;
		if(mph < 1 && mph > 0f){
			mph = 0f;
		}

		if(!profile.isUnitOfMeasureStandard()){
			mph = UnitsUtil.mphToKph(mph);
		}
		return mph;
	}

	@Override
	public float getMaxMPHValueInStandard(){
		float mph = maxspeed;
		if(mph < 1 && mph > 0f){
			mph = 0f;
		}
		return mph;
	}

	@Override
	public boolean isHRMUsedAndWorking(){
		return hasHeartData();
	}

	@Override
	public boolean isGPSUsedForSpeedAndDistance(){
		return hasGPSData();
	}
	
	/**
	 * True when any snapshot has a positive BPM.
	 */
	@Override
	public boolean hasHeartData(){
		boolean hasHeartRate = false;
		int snapshotSize = snapshotArray.size();
		for(int i=0;i<snapshotSize;++i){
			WSnapshot snapshot = snapshotArray.get(i);
			if(snapshot.getCurrBPM() > 0){
				hasHeartRate = true;
				break;
			}
		}
		return hasHeartRate;
	}
	
	/**
	 * Indoors, the first valid fix is enough. Outdoors, a second fix that differs from the first
	 * is needed, so a device that never moved reports no GPS.
	 */
	@Override
	public boolean hasGPSData(){
		boolean hasGPS = false;
		// -1 marks an unset start position
		double startLat = -1;
		double startLon = -1;
		int snapshotSize = snapshotArray.size();
		for(int i=0;i<snapshotSize;++i){
			WSnapshot snapshot = snapshotArray.get(i);

			double lat = snapshot.getLatitude();
			double lon = snapshot.getLongitude();
			
			// -1 and -91 are invalid latitudes
			if(lat == -1 || lat == -91){
				continue;
			}
			
			// outdoors, only a position that differs from the first valid one counts
			if(!isLocationIndoors()) {
				if (startLat == -1 || startLon == -1) {
					startLat = lat;
					startLon = lon;
					continue;
				}
				if (lat == startLat && lon == startLon) {
					continue;
				}
			}

			hasGPS = true;
			break;
		}
		return hasGPS;
	}

	@Override
	public boolean hasElevationData(){
		// Elevation also needs the min and max altitude to differ.
		return hasGPSData() && (altitudeMin != altitudeMax);
	}

	@Override
	public boolean hasCadenceData(){
		boolean hasCadence = false;
		int snapshotSize = snapshotArray.size();
		for(int i=0;i<snapshotSize;++i){
			WSnapshot snapshot = snapshotArray.get(i);
			if(snapshot.getCurrRPM() > 0){
				hasCadence = true;
				break;
			}
		}
		return hasCadence;
	}

	@Override
	public boolean hasSpeedData(){
		boolean hasSpeed = false;
		int snapshotSize = snapshotArray.size();
		for(int i=0;i<snapshotSize;++i){
			WSnapshot snapshot = snapshotArray.get(i);
			if(snapshot.getCurrMPH() > 0){
				hasSpeed = true;
				break;
			}
		}
		return hasSpeed;
	}
	
	@Override
	public boolean hasDistanceData(){
		boolean hasDistance = false;
		int snapshotSize = snapshotArray.size();
		for(int i=0;i<snapshotSize;++i){
			WSnapshot snapshot = snapshotArray.get(i);
			if(snapshot.getMiles() > 0){
				hasDistance = true;
				break;
			}
		}
		return hasDistance;
	}

	@Override
	public boolean hasPowerData(){
		boolean hasPower = false;
		int snapshotSize = snapshotArray.size();
		// Only the first 100 snapshots are checked, so power that starts later is not seen.
		if(snapshotSize > 100){
			snapshotSize = 100;
		}
		for(int i=0;i<snapshotSize;++i){
			WSnapshot snapshot = snapshotArray.get(i);
			if(snapshot.getCurrWatts() > 0){
				hasPower = true;
				break;
			}
		}
		return hasPower;
	}

	public String getCurrentLapNumber(){
		// The current lap is one past the completed splits: 3 splits give lap 4.
		int splitsSize = getSplitsArray().size() + 1; //SPLITS ARRAY HAS TO BE INCREMENTED BY 1 TO GET CURRENT FOR INTERVALS
		return String.format(mContext.getString(R.string.lap_no),splitsSize);
	}

	public String getPreviousLapNumber(){
		int splitsSize = getSplitsArray().size();
		return String.format(mContext.getString(R.string.lap_no),splitsSize);
	}

	@Override
	public int getNumMileSplits() {
		// Counts a split each time the distance since the last counted snapshot reaches one unit,
		// and always at the last snapshot. Example: 2.5 miles give splits at 1, 2 and the end, so
		// 3.
		int splits = 0;
		int snapshotSize = snapshotArray.size();
		if(snapshotSize > 0) {
				WSnapshot snapshotPrev = snapshotArray.get(0);
				float splitValue = 0;
				// Snapshot distances are in miles, so the metric threshold is one kilometre
				// expressed in miles.
				if (profile.isUnitOfMeasureStandard()) {
						splitValue = 1f;
				} else {
						// one kilometer in miles
						splitValue = 0.6213712f;
				}
				for (int i = 0; i < snapshotSize; ++i) {
						WSnapshot snapshotCurr = snapshotArray.get(i);
						float snapshotDistance = snapshotCurr.miles;
						float distanceSincePrevSnapshot = snapshotDistance - snapshotPrev.miles;
						if (distanceSincePrevSnapshot >= splitValue || i == snapshotSize - 1) {
								++splits;
								snapshotPrev = snapshotCurr;
						}
				}
		}
		return splits;
	}

    @Override
    public WSnapshot getSnapshotForSplit(WSplit oneSplit) {
        if (this.snapshotArray.isEmpty()) {
            return null;
        }

        WSnapshot retSnapshot = null;
        if (oneSplit != null) {
            WSnapshot newSnapshot = null;
            retSnapshot = this.snapshotArray.get(0);
            // The first guess divides the split's seconds by 3 and adds 10, clipped to the list: a
            // split at 300 s starts at index 110.
            int ndx = (oneSplit.getTotalSeconds() / 3);
            ndx += 10;  // start with fudge factor
            ndx = Math.max(0, ndx);
            ndx = Math.min(this.snapshotArray.size() - 1, ndx); //clip at snaps.size()

            newSnapshot = this.snapshotArray.get(ndx);
            // An exact time match is returned as it is.
            if (newSnapshot.elapsedSeconds == oneSplit.getTotalSeconds()) {
                retSnapshot = newSnapshot;
            }
            else if (newSnapshot.elapsedSeconds < oneSplit.getTotalSeconds()) {
                //
                // fw from where we are:
                for (int i = ndx; i < this.snapshotArray.size(); ++i) {
                    // Walking forward keeps the last snapshot that is still before the split time.
                    newSnapshot = this.snapshotArray.get(i);
                    if (newSnapshot.elapsedSeconds >= oneSplit.getTotalSeconds()) break;
                    retSnapshot = newSnapshot;
                }
            }
            else {
                //
                // bw from where we are:
                for (int i = ndx; i >= 0; --i) {
                    // Walking back keeps the earliest snapshot still after the split time and
                    // stops at one at or before it.
                    newSnapshot = this.snapshotArray.get(i);
                    if (newSnapshot.elapsedSeconds <= oneSplit.getTotalSeconds()) break;
                    retSnapshot = newSnapshot;
                }
            }
        }
        return retSnapshot;
    }

    @Override
    public int getRecovery2MinDrop( ) {

        // Drop over two minutes of recovery: 160 at the start minus 120 at 120 s is 40. Gives -1
        // when no BPM was found near 120 s.
        float f1 = this.getBPMForRecoveryWithSeconds(0);
        float f2 = this.getBPMForRecoveryWithSeconds(120);
        return (f2 != -1.0f) ? (int)(f1-f2) : -1;
    }

    @Override
    public float getPercentForRecoveryWithSeconds(int seconds) {
        // The last workout snapshot's BPM is the base: from 160 to 120 is a 25% drop. The workout
        // must have snapshots.
        float startingBPM = this.getSnapshotBPMAtIndex(this.snapshotArray.size()-1);
        for (WSnapshot snap : this.aryRecoverySnapshots) {
            if (snap.elapsedSeconds >= seconds) {
                return  100.f*(startingBPM - snap.getCurrBPM())/startingBPM;
            }
        }

        // With no recovery snapshot at or after the time, it retries one second earlier, down to
        // 110 s; below that it gives -1.
        if (seconds < 110) {
            return  -1.0f;
        }

        // retry one second earlier
        return getPercentForRecoveryWithSeconds(seconds - 1);
    }

    @Override
    public float getBPMForRecoveryWithSeconds(int seconds) {

        // Second 0 is the recovery start. With more than four workout snapshots it is the highest
        // of the first five recovery BPMs, which is 0 if there are none; otherwise it is the last
        // workout BPM.
        if (seconds == 0) {
            if (this.snapshotArray.size() > 4) {
                // use the highest value of the first 5 recovery BPM's
                // as the "Recovery BPM".

                int maxBPM = 0;
                for (int i = 0; i < this.aryRecoverySnapshots.size() && i < 5; ++i) {
                    WSnapshot snapshot = this.aryRecoverySnapshots.get(i);
                    if (maxBPM < snapshot.getCurrBPM()) {
                        maxBPM = (int) snapshot.getCurrBPM();
                    }
                }
                return maxBPM;
            } else {
                if (this.snapshotArray.size() > 0) {
                    return this.getSnapshotBPMAtIndex(this.snapshotArray.size() - 1);
                }

            }
        }

        // Returns the first recovery snapshot at or after the requested second.
        for (WSnapshot snap : this.aryRecoverySnapshots) {
            if (snap.elapsedSeconds >= seconds) {
                return snap.getCurrBPM();
            }
        }

        // Same retry as for the percent: each earlier second down to 110, then -1.
        if (seconds < 110) {
            return  -1.0f;
        }

        // retry one second earlier
        return getBPMForRecoveryWithSeconds(seconds - 1);
    }

///////////////////////////////////////////////////////
// Splits Lap Display support.
//////////////////////////////

    @Override
    public String getDistanceStringForLap(int nLap){
        // The lap distance is in miles and is converted to km here for metric display.
        float distanceDelta = getDistanceValueForLap(nLap);

        return String.format("%1.2f", (profile.isUnitOfMeasureStandard())? distanceDelta : UnitsUtil.milesToKilometers(distanceDelta));
    }

    @Override
    public float getDistanceValueForLap(int nLap){
        // Splits are cumulative, so the lap distance is this split's total minus the one before:
        // 3.1 - 2.0 = 1.1. Run types use footpod distance and others GPS. Out-of-range laps give
        // 0.
        if (this.splitsArray.size() <= nLap || nLap < 0) {
            return 0;
        }

        WSplit currSplit = this.splitsArray.get(nLap);
        WSplit prevSplit = null;
        if (nLap > 0) {
            prevSplit = this.splitsArray.get(nLap - 1);
        }

        float distance;

        if (this.getWorkoutTypeDef().isWorkoutTypeDefinitionRunWalkHike()) {
            distance = currSplit.getTotalFootpodDistance();
            if (prevSplit != null) {
                distance = distance - prevSplit.getTotalFootpodDistance();
            }
        } else {
            distance = currSplit.getTotalGPSDistance();
            if (prevSplit != null) {
                distance = distance - prevSplit.getTotalGPSDistance();
            }
        }
        return distance;

    }

    @Override
    public String getAvgBPMStringForLap(int nLap) {
        // Averages of 0 or less, including the -1 for no readings, show "--".
        int avgBPM = (int)getAvgBPMValueForLap(nLap);
        return (avgBPM <= 0) ? "--" : String.format("%d", avgBPM);
    }

    // The avg BPM may be fractional
    @Override
    public float getAvgBPMValueForLap(int nLap) {
        // Beats and reading counts are differenced like distance: 2400 beats over 16 readings give
        // 150. A lap with no readings gives -1.
        if (this.splitsArray.size() <= nLap) {
            return 0;
        }

        WSplit currSplit = this.splitsArray.get(nLap);
        WSplit prevSplit = null;
        if (nLap > 0) {
            prevSplit = this.splitsArray.get(nLap - 1);
        }

        float bpmTot = currSplit.getBpmReadCount();
        if (prevSplit != null) {
            bpmTot = bpmTot - prevSplit.getBpmReadCount();
        }

        float beats = currSplit.getTotalBeats();
        if (prevSplit != null) {
            beats = beats - prevSplit.getTotalBeats();
        }

        return (bpmTot != 0) ? beats/bpmTot : -1;
    }

    @Override
    public int getMaxBPMForLap(int nLap) {
        if (this.splitsArray.size() <= nLap) {
            return 0;
        }

        WSplit currSplit = this.splitsArray.get(nLap);
        // The max BPM is stored per split, so it is not differenced.
        return currSplit.getMaxBPM();
    }

    @Override
    public int getZoneNumberForBPM(int currentBPM){
        int retZone = -1;

        // The set must have at least five zones, because the over-max check reads index 4.
        TargetHeartZoneSet heartZoneSet = this.heartZoneSet;
        if (heartZoneSet != null) {
            int nZones = heartZoneSet.getNum();

            // If current BPM is in range, return zone number
            for (int i = 0; i < nZones; ++i) {
                // The first zone whose bounds contain the BPM wins, so a value on a shared edge
                // goes to the lower zone.
                if (isBPMInZone(heartZoneSet.getTargetHeartZone(i), currentBPM)) {
                    retZone = i;
                    break;
                }
            }

            // If current BPM is over max, return last zone number (top + 1)
            if (currentBPM > ((TargetHeartZone)heartZoneSet.getTargetZone(4)).getMaxBPM()) {
                // Above the fifth zone's max the result is 5, one past the last index; outside
                // every zone otherwise it stays -1.
                retZone = 5;
            }
        }

        return retZone;
    }

    public int getPreZoneNumberForBPM(int currentBPM){
        // Same as getZoneNumberForBPM but without the null check, so heartZoneSet must be set.
        TargetHeartZoneSet heartZoneSet = this.heartZoneSet;
        int retZone = -1;

        int nZones = heartZoneSet.getNum();

        // If current BPM is in range, return zone number
        for (int i = 0; i < nZones; ++i) {
            if (isBPMInZone(heartZoneSet.getTargetHeartZone(i), currentBPM)) {
                retZone = i;
                break;
            }
        }

        // If current BPM is over max, return last zone number (top + 1)
        if (currentBPM > ((TargetHeartZone) heartZoneSet.getTargetZone(4)).getMaxBPM()) {
            retZone = 5;
        }

        return retZone;

    }

    @Override
    public TargetHeartZone getTargetZoneForBPM(int currentBPM){
        // Returns null for a BPM outside every zone; heartZoneSet must be set.
        TargetHeartZoneSet heartZoneSet = this.heartZoneSet;
        TargetHeartZone heartZone = null;
        int nZones = heartZoneSet.getNum();

        // If current BPM is in range, return zone
        for (int i = 0; i < nZones; ++i) {
            if (isBPMInZone(heartZoneSet.getTargetHeartZone(i), currentBPM)) {
                heartZone = heartZoneSet.getTargetHeartZone(i);
                break;
            }
        }

        return heartZone;
    }

    /**
     * <b>getTimeInZonesDictionary</b>
     * Returns the time spent in each heart rate zone. The keys
     * correspond to TimeInZonesTable.TEXT. The returned map is
     * <pre>NOT</pre> thread safe.
     * @return Dictionary
     */
    @Override
    public HashMap<String, TimeInZoneData> getTimeInZonesDictionary(){
        // Splits the workout into seven buckets: below zone 1, the five zones, and above zone 5.
        HashMap<String, TimeInZoneData> result = new HashMap<String, TimeInZoneData>();
        float zone1 = 0f;
        float zone2 = 0f;
        float zone3 = 0f;
        float zone4 = 0f;
        float zone5 = 0f;
        float zone6 = 0f;
        float zone7 = 0f;

        ArrayList<WSnapshot> snapArray = this.getSnapshotArray();
        WSnapshot prevSnapshot = null;
        int size = snapArray.size();

        //get cutoff ranges of each zone in bpm
        TargetHeartZoneSet heartZoneSet = this.getTargetHeartZoneSet();
        // A missing zone set falls back to the profile's default set, which must exist and have
        // five zones.
        if(heartZoneSet==null){
            DebugLog.e("WorkoutObject", "Zoneset from workout is null");
            String zoneSetId = Profile.getInstance(mContext).getDefaultHeartRateZoneSetId();
            heartZoneSet = TargetHeartZoneSetList.getInstance(mContext).getZoneSetById(zoneSetId);
            DebugLog.i("WorkoutObject", String.format("Grabbed default zoneset with name:%s and id:%s ",heartZoneSet.getName(),heartZoneSet.getId()));
        }
        int zone1Min = (int)heartZoneSet.getTargetHeartZone(0).getMinBPM();
        int zone2Min = (int)heartZoneSet.getTargetHeartZone(1).getMinBPM();
        int zone3Min = (int)heartZoneSet.getTargetHeartZone(2).getMinBPM();
        int zone4Min = (int)heartZoneSet.getTargetHeartZone(3).getMinBPM();
        int zone5Min = (int)heartZoneSet.getTargetHeartZone(4).getMinBPM();
        int zone5Max = (int)heartZoneSet.getTargetHeartZone(4).getMaxBPM();
        String zone1Desc = heartZoneSet.getTargetHeartZone(0).getDesc();
        String zone2Desc = heartZoneSet.getTargetHeartZone(1).getDesc();
        String zone3Desc = heartZoneSet.getTargetHeartZone(2).getDesc();
        String zone4Desc = heartZoneSet.getTargetHeartZone(3).getDesc();
        String zone5Desc = heartZoneSet.getTargetHeartZone(4).getDesc();

        // Each gap between two snapshots goes to the later snapshot's BPM: snapshots at 0, 5 and
        // 10 s add 5 s twice.
        if (size > 0) {
            int i = 1;
            prevSnapshot = snapArray.get(0);
            while (i < size) {
                WSnapshot snapshot = snapArray.get(i);
                int secondsPostSnapshot = snapshot.getElapsedSeconds();
                int delta = secondsPostSnapshot - prevSnapshot.getElapsedSeconds();
                int bpm = Math.round(snapshot.getCurrBPM());

                // Each variable holds the time below the next zone's minimum, so zone2 is time in
                // the first zone, zone6 time in the fifth, and zone7 time above the fifth zone's
                // max.
                if (bpm < zone1Min) {
                    zone1 += delta;
                } else if (bpm < zone2Min) {
                    zone2 += delta;
                } else if (bpm < zone3Min) {
                    zone3 += delta;
                } else if (bpm < zone4Min) {
                    zone4 += delta;
                } else if (bpm < zone5Min) {
                    zone5 += delta;
                } else if (bpm <= zone5Max){
                    zone6 += delta;
                } else {
                    zone7 += delta;
                }
                prevSnapshot = snapshot;
                i++;
            }
        }

        // The total of all buckets is the base for the percentages.
        float total = zone1+zone2+zone3+zone4+zone5+zone6+zone7;
        //add by into hashmap by zone text
        result.put(TimeInZonesTable.TEXT[0], getTimeInZoneData(zone7, zone5Max, -1, total, "", 0));
        // Keys run from above-top at TEXT[0] down to below-bottom at TEXT[6], each labelled with
        // the zone the time actually fell in; -1 marks an open end.
        result.put(TimeInZonesTable.TEXT[1], getTimeInZoneData(zone6, zone5Min, zone5Max, total, zone5Desc, 5));
        result.put(TimeInZonesTable.TEXT[2], getTimeInZoneData(zone5, zone4Min, zone5Min, total, zone4Desc, 4));
        result.put(TimeInZonesTable.TEXT[3], getTimeInZoneData(zone4, zone3Min, zone4Min, total, zone3Desc, 3));
        result.put(TimeInZonesTable.TEXT[4], getTimeInZoneData(zone3, zone2Min, zone3Min, total, zone2Desc, 2));
        result.put(TimeInZonesTable.TEXT[5], getTimeInZoneData(zone2, zone1Min, zone2Min, total, zone1Desc, 1));
        result.put(TimeInZonesTable.TEXT[6], getTimeInZoneData(zone1, -1, zone1Min, total, "", 0));

        return result;
    }

    @Override
    public boolean hasImages() {
        return this.hasImages;
    }

    @Override
    public ArrayList<WorkoutImage> getWorkoutImages() {
        return this.workoutImages;
    }

    @Override
    public void setIsImageAdded(boolean isImageAdded) {
        this.isImageAdded = isImageAdded;
    }

    @Override
    public boolean getIsImageAdded() {
        return this.isImageAdded;
    }

    /**
     * Packs one bucket for display. An open lower end reads "< 120", an open upper end "> 185",
     * otherwise "120 - 140". The percent is of the total: 90 of 600 s is 15%.
     */
    private TimeInZoneData getTimeInZoneData(float value, float minVal, float maxVal, float total, String zoneName, int zoneCount) {
        TimeInZoneData retAdjustedTime = new TimeInZoneData();

        retAdjustedTime.duration = (long)value;

        retAdjustedTime.durationFormatted = StringUtil.formatSeconds((int)retAdjustedTime.duration, false, false);
        retAdjustedTime.minBPM = minVal;
        retAdjustedTime.maxBPM = maxVal;
        retAdjustedTime.zoneName = zoneName;
        retAdjustedTime.zoneCount = zoneCount;

        if(retAdjustedTime.minBPM == -1.0f) {
            retAdjustedTime.rangeDesc = String.format("< %1.0f",retAdjustedTime.maxBPM);
        } else if (maxVal == -1.0) {
            retAdjustedTime.rangeDesc = String.format("> %1.0f",retAdjustedTime.minBPM);
        } else {
            retAdjustedTime.rangeDesc = String.format("%1.0f - %1.0f",retAdjustedTime.minBPM,retAdjustedTime.maxBPM);
        }
        retAdjustedTime.durationPercent = 0f;
        if(total > 0) {
            retAdjustedTime.durationPercent = value * 100f / total;
        }
        return retAdjustedTime;
    }

    @Override
    public int getWattsZoneColorFor(int watts) {
        TargetPowerZone zone = null;
        if(this.powerZoneSet != null) {
            zone = this.powerZoneSet.getTargetPowerZoneForWatts(watts);
        }
        // 0x00 when there is no power zone set or no zone for the watts.
        return (zone != null) ? zone.getZoneColor() : 0x00;
    }

    @Override
    public float getAvgWattValueForLap(int nLap) {
        if (this.splitsArray.size() <= nLap) {
            return 0f;
        }

        WSplit currSplit = this.splitsArray.get(nLap);
        WSplit prevSplit = null;
        if (nLap > 0) {
            prevSplit = this.splitsArray.get(nLap - 1);
        }

        float wattsTot = currSplit.totalWatts;
        float readings = currSplit.totalWattsReadings;
        if (prevSplit != null) {
            wattsTot = wattsTot - prevSplit.totalWatts;
            readings = readings - prevSplit.totalWattsReadings;
        }

        if (readings==0) return -1;

        return wattsTot/readings;
    }

    /**
     * The previous lap is the last completed split, rounded up: 212.3 shows "213", and 0 or less
     * shows "--".
     */
    public String getAvgWattValueForPrevLap(){
        int nLap = splitsArray.size()-1;
        if (getAvgWattValueForLap(nLap)>0){
            return String.format(Locale.US, "%.0f", Math.ceil(getAvgWattValueForLap(nLap)));
        }
        else return "--";
    }

    /**
     * The previous ramp is the second-to-last split.
     */
    public String getAvgWattValueForPrevRamp(){
        int nLap = splitsArray.size()-2;
        if (getAvgWattValueForLap(nLap)>0){
            return String.format(Locale.US, "%.0f", Math.ceil(getAvgWattValueForLap(nLap)));
        }
        else return "--";
    }

    public String getAvgBPMValueForPrevRamp(){
        int nLap = splitsArray.size();
            return String.format(Locale.US, "%s", getAvgBPMStringForLap(nLap-2));
    }

    /**
     * Truncates the previous lap's average to an int; gives 0 with no splits or no positive
     * average.
     */
    public int getAvgWattForPrevLap(){
        int nLap = splitsArray.size();
        if (nLap > 0){
            if (getAvgWattValueForLap(nLap-1)>0) return (int)getAvgWattValueForLap(nLap-1);
            else return 0;
        }
        else return 0;
    }

    public int getMaxWattForPrevLap(){
        int nLap = splitsArray.size();
        if (nLap > 0){
            if (getMaxWattsForLap(nLap-1)>0) return getMaxWattsForLap(nLap-1);
            else return 0;
        }
        else return 0;
    }

    public String getMaxWattValueForPrevLap(){
        int nLap = splitsArray.size()-1;
        if (getMaxWattsForLap(nLap)>0) {
            return String.format(Locale.US, "%d", getMaxWattsForLap(nLap));
        }
        else return "--";
    }

    public String getMaxBPMValueForPrevLap(){
        int nLap = splitsArray.size()-1;
        if (getMaxBPMForLap(nLap)>0){
            return String.format(Locale.US, "%d", getMaxBPMForLap(nLap));
        }
        else return "--";
    }

    public int getMaxBPMForPrevLap(){
        int nLap = splitsArray.size();
        if (nLap > 0){
            if (getMaxBPMForLap(nLap-1)>0) return getMaxBPMForLap(nLap-1);
            else return 0;
        }
        else return 0;
    }

    public String getAvgBPMValueForPrevLap(){
        int nLap = splitsArray.size();
            return String.format(Locale.US, "%s", getAvgBPMStringForLap(nLap-1));
    }

    public int getAvgBPMForPrevLap(){
        int nLap = splitsArray.size();
        if (nLap > 0){
            return (int)getAvgBPMValueForLap(nLap-1);
        }
        else return 0;
    }

    /**
     * Zone numbers are shown from one, so a -1 for no zone shows as "0".
     */
    public String getZoneNumberPrevLap(){
        int nLap = splitsArray.size()-1;
        int avgBPM = (int)getAvgBPMValueForLap(nLap);
        return String.format(Locale.US, "%d", getZoneNumberForBPM(avgBPM)+1);
    }

    public String  getZoneNamePrevLap(){
        int nLap = splitsArray.size()-1;
        int avgBPM = (int)getAvgBPMValueForLap(nLap);
        // getTargetZoneForBPM returns null when the average is outside every zone.
        TargetHeartZone tzone = getTargetZoneForBPM(avgBPM);
        String zname = tzone.getDesc();
        return String.format(Locale.US, "%s", zname);
    }

    public String getMHRForPrevLap() {
        int nLap = splitsArray.size()-1;
        int avgBPM = (int)getAvgBPMValueForLap(nLap);
        String val = getMHRValue(avgBPM);
        return String.format(Locale.US, "%s", val);
    }

    /**
     * Percent of the zone set's max: 150 of 190 gives "79%".
     */
    private String getMHRValue(int currentBPM) {
        TargetHeartZoneSet heartZoneSet = this.heartZoneSet;
        float maxVal = 0f;

        if (heartZoneSet != null) {
            maxVal = heartZoneSet.getMaxBPM();
            DebugLog.i("WorkoutObject", "current heart zone set max bpm is: " + maxVal);
            maxVal = currentBPM/maxVal*100;
        }
        if (maxVal < 0) return "-";
        else return String.format("%1.0f%%", maxVal);
    }

    /**
     * Float variant that gives 0 for a missing or zero max.
     */
    public float getMHRValueFloat(int currentBPM) {
        TargetHeartZoneSet heartZoneSet = this.heartZoneSet;
        float maxVal = 0f;
        if (heartZoneSet != null) {
            maxVal = heartZoneSet.getMaxBPM();
            DebugLog.i("WorkoutObject", "current heart zone set max bpm is: " + maxVal);
            if(maxVal>0) maxVal = currentBPM/maxVal*100;
            else maxVal = 0;
        }
        if (maxVal < 0) return 0;
        else return maxVal;
    }

    public String getMaxRPMValueForPrevLap(){
        int nLap = splitsArray.size()-1;
        if (getMaxRPMForLap(nLap)>0){
            return String.format(Locale.US, "%d", getMaxRPMForLap(nLap));
        }
        else return "--";
    }

    public String getAvgRPMValueForPrevLap(){
        int nLap = splitsArray.size()-1;
        if (getAvgRPMForLap(nLap)>0){
            return String.format(Locale.US, "%.0f", Math.ceil(getAvgRPMForLap(nLap)));
        }
        else return "--";
    }

    /**
     * Watts times 2.2 over pounds gives W/kg: 400 W at 176 lb is 5.0, shown as "5".
     */
    public String getMaxWattsPerKgValueForPrevLap(){
        int nLap = splitsArray.size()-1;

        // watts per kg, with the weight converted from lbs
        if (getMaxWattsForLap(nLap)>0){
            float lv = getMaxWattsForLap(nLap);
            float weightInLbs = profile.getWeightInLbs()+0.0f;
            if (weightInLbs > 0) lv = (2.2f*lv)/weightInLbs;
            else lv = 0.0f;
            return String.format(Locale.US, "%.0f", lv);
        }
        else return "--";
    }

    /**
     * Same conversion with the previous lap's average watts.
     */
    public String getAvgWattsPerKgValueForPrevLap(){
        int nLap = splitsArray.size()-1;
        if (getAvgWattValueForLap(nLap)>0){

            float lv = getAvgWattValueForLap(nLap);
            float weightInLbs = profile.getWeightInLbs()+0.0f;
            if (weightInLbs > 0) lv = (2.2f*lv)/weightInLbs;
            else lv = 0.0f;
            return String.format(Locale.US, "%.0f", lv);
        }
        else return "--";
    }

    public String getMaxSpeedValueForPrevLap(){
        int nLap = splitsArray.size()-1;
        if (getMaxSpeedForLap(nLap)>0){
            // Converted to km for metric by getMaxSpeedForLap.
            return String.format(Locale.US, "%1.1f", getMaxSpeedForLap(nLap));
        }
        else return "--";
    }

    public String getAvgSpeedValueForPrevLap(){
        int nLap = splitsArray.size()-1;
        return String.format("%s", getAvgSpeedStringForLap(nLap));
    }

    /**
     * Shows the split's maxSpeed as minutes and seconds.
     */
    public String getMaxPaceValueForPrevLap(){
        int nLap = splitsArray.size();
        return String.format(Locale.US, "%s", getMaxPaceStringForLap(nLap - 1));
    }

    public String getAvgPaceValueForPrevLap(){
        int nLap = splitsArray.size()-1;
        return String.format("%s", getAvgPaceStringForLap(nLap));
    }

    public String getDistanceValueForPrevLap() {

        return String.format("%s", getDistanceStringForLap(this.splitsArray.size()-1));
    } // end getDistanceValueForPrevLap

    public String getElapsedTimeValueForPrevLap() {

        return String.format("%s", getDurationStringForLap(this.splitsArray.size()-1));
    } // end getElapsedTimeValueForPrevLap

    public int getMaxWattsForLap(int lapIndex) {

        if(this.splitsArray.size() <= lapIndex) { return 0;
        } else {
            WSplit currSplit = this.splitsArray.get(lapIndex);
            // Max watts are stored per split and not differenced.
            return currSplit.maxWatts;
        }
    } // end getMaxWattsForLap


    /**
     * Cadence totals are differenced like the other lap averages; -1 when the lap has no readings.
     */
    public float getAvgRPMForLap(int lapIndex) {

        if(this.splitsArray.size() <= lapIndex)  { return 0;
        } else {
            WSplit currSplit = this.splitsArray.get(lapIndex);
            WSplit prevSplit = (lapIndex > 0) ? this.splitsArray.get(lapIndex-1) : null;
            float totalRPMVal = currSplit.totalRPM;
            float rpmReadingsVal = currSplit.totalRPMReadings;
            if (prevSplit != null) {
                totalRPMVal -= prevSplit.totalRPM;
                rpmReadingsVal -= prevSplit.totalRPMReadings;
            }

            if (rpmReadingsVal == 0) return -1;

            return (totalRPMVal / rpmReadingsVal);
        } // end else
    }// end getAvgRPMForLap

    public int getMaxRPMForLap(int lapIndex) {

        if(this.splitsArray.size() <= lapIndex) { return 0;
        } else {
            WSplit currSplit = this.splitsArray.get(lapIndex);
            return currSplit.maxRPM;
        }
    } // end getMaxRPMForLap

    public String getDurationStringForLap(int lapIndex) {

        return StringUtil.formatSeconds(getDurationValueForLap(lapIndex), false, false);
    }

    /**
     * Lap time is this split's cumulative seconds minus the previous split's: 1200 - 900 is 300.
     */
    public int getDurationValueForLap(int lapIndex) {

        if(this.splitsArray.size() <= lapIndex || lapIndex < 0) {
            return 0;
        }
        else
        {
            WSplit currSplit = this.splitsArray.get(lapIndex);
            WSplit prevSplit = (lapIndex > 0) ? this.splitsArray.get(lapIndex-1) : null;
            int totalSecondsVal = currSplit.getTotalSeconds();
            return (prevSplit != null) ? totalSecondsVal - prevSplit.getTotalSeconds() : totalSecondsVal;
        }
    } // end getDurationValueForLap

    public String getAvgSpeedStringForLap(int lapIndex) {

        return String.format("%1.2f", getAvgSpeedValueForLap(lapIndex));
    } // end getAvgSpeedStringForLap

    /**
     * Speed is distance over hours: 1.0 mile in 300 s is 12.0 mph. Results between 0 and 1 are
     * dropped to 0.
     */
    public float getAvgSpeedValueForLap(int lapIndex) {

        float distance = this.getDistanceValueForLap(lapIndex);
        if (!profile.isUnitOfMeasureStandard())
            distance = UnitsUtil.milesToKilometers(distance);

        int elapsedTime = this.getDurationValueForLap(lapIndex);
        float elapsedHours = elapsedTime/60.0f/60.0f;

        float speed = 0.0f;
        if (elapsedHours > 0.0f) {
            speed = distance / elapsedHours;

            if (speed < 1.0 && speed > 0) {
                speed = 0.0f;
            } // end if
        } // end if

        return speed;
    } // end getAvgSpeedValueForLap

    public float getMaxSpeedForLap(int lapIndex) {

        if(this.splitsArray.size() <= lapIndex) { return 0;
        } else {
            WSplit currSplit = this.splitsArray.get(lapIndex);
            // Split speeds are stored in mph and converted for metric.
            return profile.isUnitOfMeasureStandard() ? currSplit.maxSpeed : UnitsUtil.milesToKilometers(currSplit.maxSpeed);
        }
    } // end getMaxSpeedForLap(()

    public String getAvgPaceStringForLap(int lapIndex) {

        float pace = this.getAvgPaceValueForLap(lapIndex);
        // Seconds are rounded: 8.25 shows "8:15".
        return String.format(Locale.US, "%01d:%02d", (int)pace, Math.round((pace - (int)pace) * 60));
    }

    /**
     * Pace is minutes over distance: 8 minutes over 1 mile is 8.0. Above 60 counts as none.
     */
    public float getAvgPaceValueForLap(int lapIndex) {

        float distance = this.getDistanceValueForLap(lapIndex);
        if (!profile.isUnitOfMeasureStandard())
            distance = UnitsUtil.milesToKilometers(distance);

        float elapsedMinutes = this.getDurationValueForLap(lapIndex)/60.0f;

        float pace = 0.0f;
        float paceHours = elapsedMinutes/60.0f;
        if (paceHours > 0.0f) {
            pace = elapsedMinutes / distance;

            if (pace > 60.0f) {
                pace = 0.0f;
            } // end if
        } // end if

        return pace;
    } // end getAvgPaceValueForLap

    public String getMaxPaceStringForLap(int lapIndex) {

        if(this.splitsArray.size() <= lapIndex) { return "--"; }
        else {
            WSplit currSplit = this.splitsArray.get(lapIndex);
            float pace = currSplit.maxSpeed;
            return String.format(Locale.US, "%01d:%02d", (int)pace, Math.round((pace - (int)pace) * 60));
        }
    } // end getMaxPaceStringForLap(()

    public String getPreviousLapDistanceString() {

        // Defaults are shown when no split exists yet.
        return (!this.splitsArray.isEmpty() ? this.getDistanceStringForLap(this.splitsArray.size()-1) : "0.00"); }
    public String getPreviousLapDurationString() {

        return (!this.splitsArray.isEmpty() ? this.getDurationStringForLap(this.splitsArray.size()-1) : "0:00:00");
    }
    public String getPreviousLapSpeedString() {

        return (!this.splitsArray.isEmpty() ? this.getAvgSpeedStringForLap(this.splitsArray.size()-1) : "0.00");
    }
    public String getPreviousLapPaceString() {

        return (!this.splitsArray.isEmpty() ? this.getAvgPaceStringForLap(this.splitsArray.size()-1) : "0:00");
    }

    public String getCurrentLapDistanceString() {

        float distVal = this.getCurrentLapDistanceValue();
        if (!profile.isUnitOfMeasureStandard())
            distVal = UnitsUtil.milesToKilometers(distVal);

        return String.format("%1.2f", distVal);
    }

    /**
     * The running lap is the total distance, including any edit, minus the last split's cumulative
     * footpod or GPS distance; with no split it is the whole distance.
     */
    public float getCurrentLapDistanceValue() {

        // last split
        WSplit lastSplit = null; if(!this.splitsArray.isEmpty()) lastSplit = this.splitsArray.get(this.splitsArray.size()-1);

        // get the total workout distance
        float currLapDistance = getTotalDistanceValueInStandard();
        float lastSplitDistance = 0.0f;

        if (getWorkoutTypeDef().isWorkoutTypeDefinitionRunWalkHike()) {

            if(lastSplit == null) return currLapDistance;
            lastSplitDistance = lastSplit.getTotalFootpodDistance();

        } else {

            if(lastSplit == null) return currLapDistance;
            lastSplitDistance = lastSplit.getTotalGPSDistance();
        }

        return (currLapDistance-lastSplitDistance);
    }

    public String getCurrentLapBPMString() {

        float bpmVal = getCurrentLapBPMValue();
        return String.format("%.0f", bpmVal);
    }

    public String getCurrentLapRPMString() {

        // Shows the last completed split's average, not the lap in progress.
        if (!this.splitsArray.isEmpty()) {
            return String.format(Locale.US,
                    "%.0f", Math.ceil(this.getAvgRPMForLap(this.splitsArray.size() - 1)));
        } else {
            return "--";
        }
    }

    public String getCurrentLapWattsPerKgString() {

        float wpkgVal = getCurrentLapWattsPerKgValue();
        return String.format("%.0f", wpkgVal);
    }

    public String getCurrentLapWattsString() {

        float wattsVal = getCurrentLapWattsValue();
        return String.format("%.0f", wattsVal);
    }

    /**
     * Running totals minus the last split give the lap average, then 2.2 over pounds gives W/kg:
     * 250 W at 165 lb gives about 3.33.
     */
    private float getCurrentLapWattsPerKgValue() {

        // last split
        WSplit lastSplit = null; if(!this.splitsArray.isEmpty()) lastSplit = this.splitsArray.get(this.splitsArray.size()-1);

        // get the current lap watts readings
        float lastSplitWattsReadingsVal = this.wattsReadCount;
        if(lastSplit != null) lastSplitWattsReadingsVal -= lastSplit.getTotalWattsReadings();

        // calc the current lap watts
        float currLapWattsVal = this.totalWatts;
        if(lastSplit != null) currLapWattsVal -= lastSplit.getTotalWatts();

        float currLapWattsAvgVal = 0.0f;
        if(lastSplitWattsReadingsVal != 0) currLapWattsAvgVal = currLapWattsVal/lastSplitWattsReadingsVal;

        // multiply by the lbs per kg conversion and divide by the weight in lbs
        float weightInLbsVal = this.profile.getWeightInLbs();
        float currLapWattsPerKgAvgVal = 0.0f;
        if (weightInLbsVal > 0) {

            currLapWattsPerKgAvgVal = currLapWattsAvgVal * 2.2f;
            currLapWattsPerKgAvgVal = currLapWattsPerKgAvgVal / weightInLbsVal;
        } // end if

        return currLapWattsPerKgAvgVal;
    }

    /**
     * Same difference without the weight step, so the result stays in watts.
     */
    private float getCurrentLapWattsValue() {

        // last split
        WSplit lastSplit = null; if(!this.splitsArray.isEmpty()) lastSplit = this.splitsArray.get(this.splitsArray.size()-1);

        // get the current lap watts readings
        float lastSplitWattsReadingsVal = this.wattsReadCount;
        if(lastSplit != null) lastSplitWattsReadingsVal -= lastSplit.getTotalWattsReadings();

        // calc the current lap watts
        float currLapWattsVal = this.totalWatts;
        if(lastSplit != null) currLapWattsVal -= lastSplit.getTotalWatts();

        float currLapWattsAvgVal = 0.0f;
        if(lastSplitWattsReadingsVal != 0) currLapWattsAvgVal = currLapWattsVal/lastSplitWattsReadingsVal;

        return currLapWattsAvgVal;
    }

    private float getCurrentLapRPMValue() {

        // last split
        WSplit lastSplit = null;
        if(!this.splitsArray.isEmpty()) {
            lastSplit = this.splitsArray.get(this.splitsArray.size()-1);
        }

        // get the current lap RPM readings
        float lastSplitRPMReadingsVal = this.numRpmReadings;
        if(lastSplit != null) lastSplitRPMReadingsVal -= lastSplit.getTotalRPMReadings();

        // calc the current lap RPM
        float currLapRPMVal = this.totalRPM;
        if(lastSplit != null) currLapRPMVal -= lastSplit.totalRPM;

        float currLapRPMAvgVal = 0.0f;
        if(lastSplitRPMReadingsVal != 0) currLapRPMAvgVal = currLapRPMVal/lastSplitRPMReadingsVal;

        return currLapRPMAvgVal;
    }
    /**
     * Totals minus the last split: 30,000 beats over 200 readings against 24,000 over 160 gives
     * 6,000 over 40, which is 150.
     */
    public float getCurrentLapBPMValue() {

        // last split
        WSplit lastSplit = null; if(!this.splitsArray.isEmpty()) lastSplit = this.splitsArray.get(this.splitsArray.size()-1);

        // get the current lap beats readings
        float lastSplitBPMReadingsVal = this.bpmReadCount;
        if(lastSplit != null) lastSplitBPMReadingsVal -= lastSplit.getBpmReadCount();

        // calc the current lap beats
        float currLapBeatsVal = this.totalBeats;
        if(lastSplit != null) currLapBeatsVal -= lastSplit.getTotalBeats();

        float currLapBPMAvgVal = 0.0f;
        if(lastSplitBPMReadingsVal != 0) currLapBPMAvgVal = currLapBeatsVal/lastSplitBPMReadingsVal;

        return currLapBPMAvgVal;
    }

    public String getCurrentLapDurationString() {
        return StringUtil.formatSeconds(getCurrentLapDurationValue(), false, false);
    }

    /**
     * Running elapsed seconds minus the last split's cumulative seconds.
     */
    public int getCurrentLapDurationValue() {

        // last split
        WSplit lastSplit = null;
        if(!this.splitsArray.isEmpty())
        {
            lastSplit = this.splitsArray.get(this.splitsArray.size()-1);
        }

        // get the total workout elapsed time
        int elapsedTotalVal = this.elapsedSeconds;

        // subtract last splits elapsed time - if no split just return elapsed
        return ((lastSplit != null) ? elapsedTotalVal - lastSplit.getTotalSeconds() : elapsedTotalVal);
    } // end getCurrentLapDurationValue

    public float getCurrentLapSpeedValue() {

        float distance = this.getCurrentLapDistanceValue();
        if (!profile.isUnitOfMeasureStandard())
            distance = UnitsUtil.milesToKilometers(distance);

        // Removes the gap between total and footpod interval time: elapsed 1000 and interval 990
        // with a split at 600 give 400 - 10 = 390 s.
        int elapsedTime = this.getCurrentLapDurationValue() - (this.elapsedSeconds-this.elapsedSecondsForReadingInterval); // account for the addition of the current reading on this interval
        float elapsedHours = elapsedTime / 60.0f / 60.0f;

        float speed = 0.0f;
        if (elapsedHours > 0.0f) {
            speed = distance / elapsedHours;

            if(speed < 1.0 && speed > 0) speed = 0.0f;
        }

        return speed;
    } // end getCurrentLapSpeedValue

    public String getCurrentLapSpeedString() {

        float speed = getCurrentLapSpeedValue();
        return String.format("%1.1f", speed);
    }

    public float getCurrentLapPaceValue() {

        float distance = this.getCurrentLapDistanceValue();
        if (!profile.isUnitOfMeasureStandard())
            distance = UnitsUtil.milesToKilometers(distance);

        // Same time correction as the lap speed, then converted to minutes for the pace.
        float elapsedMinutes = this.getCurrentLapDurationValue() - (this.elapsedSeconds-this.elapsedSecondsForReadingInterval); // account for the addition of the current reading on this interval
        elapsedMinutes = elapsedMinutes/60.0f;

        float pace = 0.0f;
        float paceHours = elapsedMinutes/60.0f;
        if (paceHours > 0.0f) {
            pace = elapsedMinutes / distance;

            if (pace > 60.0f) {
                pace = 0.0f;
            } // end if
        } // end if

        return pace;
    } // end getCurrentLapPaceValue

    public String getCurrentLapPaceString() {

        float pace = this.getCurrentLapPaceValue();
        return String.format("%01d:%02d", (int)pace, Math.round((pace-(int)pace)*60));
    }

    /**
     * These aliases show the running lap values under other names.
     */
    public String getFootPodElapsedTimeForLastMileSplit() {
        return this.getCurrentLapDurationString();
    }

    public String getBikerAvgSpeedForLastMileSplit() {
        return this.getCurrentLapSpeedString();
    }

    public String getBikerDistanceForLastMileSplit() {
        return this.getCurrentLapDistanceString();
    }

    public String getBikerElapsedTimeForLastMileSplit() {
        return this.getCurrentLapDurationString();
    }

    // post-workout detail vals
    public void calcCalories() {

        // Needs a positive age, a VO2 max and a weight in the profile; otherwise calories stay
        // unchanged.
        boolean prerequisitesGood = (age > 0 && this.profile.getVO2Max() != null && this.profile.getWeight() != null);

        if(prerequisitesGood)
        {

            // get the bmr per minute
            float bmr = this.profile.getBMR(); // calories burned throughout the whole day
            // The daily BMR divided by the 1440 minutes in a day.
            float bmrPerMinute = bmr/1440.0f;

            // The VO2 max is stored as text; parseFloat throws NumberFormatException if it is not
            // numeric.
            float vO2Max = Float.parseFloat(this.profile.getVO2Max());

            float weightInKgs = this.profile.getWeightInKgs();
            boolean sex = this.profile.isFemale();

            DebugLog.i("WorkoutObject", String.format("calcCalories: age = %1.0f, gender = %s, weight = %1.0f, vO2Max = %1.1f, currBPM = %1.0f", age, sex ? "Female": "Male", weightInKgs, vO2Max, currBPM));

            // calc the calories based on the intensity of the activity while this reading was taken
            float calReading = CalculatorUtil.getCalories(this.currBPM, sex, this.age, weightInKgs, vO2Max);

            // in most cases we don't have a reading for every minute, so prorate the calorie reading out to match the reading cadence
            calReading = calReading / (60.0f/(float)SensorService.getReadingIntervalInSeconds());
            // The estimate is per minute and is scaled to one reading: at a 5 s interval it is
            // divided by 12, so 10 cal/min becomes about 0.83.
            DebugLog.i("WorkoutObject", "CalorieCalc: "+ calReading);

            // keep running total
            this.runningCalorieCalc += calReading;

            // if we are negative just figure calories off one method and proceed
            if(this.runningCalorieCalc <= 0)
            {
                // When the heart-rate total is not positive, BMR per minute times elapsed minutes
                // is used, e.g. 1.2 × 30 = 36, and kept as the base for later totals.
                this.calories = bmrPerMinute * (this.elapsedSeconds/60.0f);
                DebugLog.i("WorkoutObject", "CalorieCalc: Running total less than zero: adjusting with bmrPerMinute: calories final: "+ calories);
                this.lastBMRCalorieCalc = this.calories; // remember this as the last one
            }
            else
            {
                // Positive heart-rate totals are added to the last BMR base, so switching methods
                // does not lose calories.
                this.calories = this.runningCalorieCalc + this.lastBMRCalorieCalc;

                DebugLog.i("WorkoutObject", "CalorieCalc: calories final: "+ calories);
            }
        }
    }

    public void evaluateCalories() {

        // Needs heart data and a zone set; fatCalories stays unchanged otherwise.
        if ( hasHeartData() && (this.getTargetHeartZoneSet() != null) ) {

            // find the range of possible fat percentage based on gender and heart rate zone
            int bpmMax = (int) getTargetHeartZoneSet().getMaxBPM();
            float previousCalories = 0;

            float fatCal = 0;
            for (int index = 0; index < snapshotArray.size(); index++) {
                WSnapshot snapshot = snapshotArray.get(index);
                float currentCalories = snapshot.getCalories();
                // Snapshot calories are cumulative, so each step adds the difference from the
                // previous snapshot.
                float currentSnapshotTick = currentCalories - previousCalories;
                previousCalories = currentCalories;

                float fat_percentage;
                float currBPM = snapshot.getCurrBPM();

                if (currBPM > 0) {
                    // Example: 150 of 190 max gives 78.9 × 1.5472 - 57.53 ≈ 64.6, which falls in
                    // the upper male branch: -1.2746 × 64.6 + 108.24 ≈ 25.9%.
                    float vo2MaxRatio = currBPM * 100 / bpmMax * 1.5472f - 57.53f;
                    if (Profile.getInstance(mContext).isFemale()) {
                        // Female and male branches use different bands and offsets; below both
                        // bands the default 66.66 is used.
                        if ((vo2MaxRatio < 53) && (vo2MaxRatio >= 41)) {
                            fat_percentage = vo2MaxRatio * vo2MaxRatio * -0.0497f + vo2MaxRatio * 3.8528f - 13.55f;
                        } else if (vo2MaxRatio >= 53) {
                            fat_percentage = -1.59f * vo2MaxRatio + 135.11f;
                        } else {
                            fat_percentage = 66.66F;
                        }
                    }
                    else {
                        if ((vo2MaxRatio < 48) && (vo2MaxRatio >= 41)) {
                            fat_percentage = vo2MaxRatio * vo2MaxRatio * -0.0497f + vo2MaxRatio * 3.8528f - 23.55f;
                        } else if (vo2MaxRatio >= 48) {
                            fat_percentage = -1.2746f * vo2MaxRatio + 108.24f;
                        } else {
                            fat_percentage = 66.66F;
                        }
                    }
                } else {
                    fat_percentage = 66.66F; //assume default
                }
                // The percentage is clamped to between 2 and 66.66.
                fat_percentage = (fat_percentage < 2) ? 2 : fat_percentage;
                fat_percentage = fat_percentage > 66.66 ? 66.66F : fat_percentage;
                // Each calorie step adds its fat share: 2.0 calories at 25.9% add 0.518.
                fatCal += currentSnapshotTick * fat_percentage / 100;
            }
            this.fatCalories = fatCal;
        }
    } // end evaluateCalories

    // methods for looking up the zone a given BPM reading falls in and describing it
    public boolean isBPMStraddlingZone(TargetHeartZone targetHeartZone) {

        int currBPM = (int)this.currBPM;
        int zoneLowerRangeBPMI = this.getZoneBPMRangeLow(targetHeartZone);
        int zoneUpperRangeBPMI = this.getZoneBPMRangeHigh(targetHeartZone);
        // Within 3 BPM of either bound counts: with a zone of 120 to 140, 118 and 142 are true and
        // 130 is false.
        if(currBPM >= zoneLowerRangeBPMI-3 && currBPM <= zoneLowerRangeBPMI+3) return true;
        if(currBPM >= zoneUpperRangeBPMI-3 && currBPM <= zoneUpperRangeBPMI+3) return true;

        return false;
    } // end isBPMStraddlingZone(...)
    /**
     * Uses the rounded current BPM against inclusive bounds.
     */
    public boolean isBPMInZone(TargetHeartZone targetHeartZone) {

        int zoneLowerRangeBPMI = this.getZoneBPMRangeLow(targetHeartZone);
        int zoneUpperRangeBPMI = this.getZoneBPMRangeHigh(targetHeartZone);
        int bpm = this.getCurrBPMValueAsInt();
        return (bpm >= zoneLowerRangeBPMI && bpm <= zoneUpperRangeBPMI);
    } // end isBPMInZone(...)
    /**
     * Same inclusive test for a given BPM.
     */
    private boolean isBPMInZone(TargetHeartZone targetHeartZone, int bpm) {

        int zoneLowerRangeBPMI = this.getZoneBPMRangeLow(targetHeartZone);
        int zoneUpperRangeBPMI = this.getZoneBPMRangeHigh(targetHeartZone);
        return (bpm >= zoneLowerRangeBPMI && bpm <= zoneUpperRangeBPMI);
    } // end isBPMInZone(...)
    public int getZoneBPMRangeLow(TargetHeartZone targetHeartZone) {

        // Bounds are truncated to ints.
        return (int)targetHeartZone.getMinBPM();
    }
    public int getZoneBPMRangeHigh(TargetHeartZone targetHeartZone) {

        return (int)targetHeartZone.getMaxBPM();
    } // end getZoneBPMRangeHigh

    /**
     * First zone containing the current BPM, or -1; heartZoneSet must be set.
     */
    public int getZoneIndexForCurrentBPM() {

        int zoneIndex = -1;

        // loop through the target heart zones and find the zone that contains the current BPM
        TargetHeartZoneSet zoneSet = this.heartZoneSet;
        for(int index = 0, numZones = zoneSet.getNum(); index < numZones; index++) {

            if( this.isBPMInZone( zoneSet.getTargetHeartZone(index) ) ) {
                zoneIndex = index;
                break;
            }
        }

        return zoneIndex;
    } // end getZoneIndexForCurrentBPM(...)
    public TargetHeartZone getZoneSettingForCurrentBPM() {

        TargetHeartZone foundZoneSetting = null;

        // loop through the target heart zones and find the zone that contains the current BPM
        TargetHeartZoneSet zoneSet = this.heartZoneSet;
        for(int zoneIndex = 0, numZones = zoneSet.getNum(); zoneIndex < numZones; zoneIndex++) {

            TargetHeartZone zoneSetting = zoneSet.getTargetHeartZone(zoneIndex);
            if( this.isBPMInZone(zoneSetting) ) {

                foundZoneSetting = zoneSetting;
                break;
            }
        }

        return foundZoneSetting;
    } // end getZoneSettingForCurrentBPM(...)

    // if below the min range, return the zone setting for the closest zone ABOVE the current BPM
    public TargetHeartZone getLowestBPMRangeSettingIfBPMIsBelow() {

        // Among zones whose minimum is above the current BPM, picks the lowest minimum. With
        // minimums 100, 120 and 140 and a BPM of 90, the 100 zone is chosen. Returns null if no
        // zone minimum is above the BPM.
        TargetHeartZone foundZoneSetting = null;

        TargetHeartZoneSet zoneSet = this.heartZoneSet;
        int currBPM = this.getCurrBPMValueAsInt();

        // the lowest lower range limit found so far, so that we can tell if a zone is closer to the current BPM
        int lowestMatchZoneBPMRangeHighI = Integer.MAX_VALUE;

        // look to see if we are below the min for any of the zones - find the min range that is still above the current BPM
        for(int zoneIndex = 0, numZones = zoneSet.getNum(); zoneIndex < numZones; zoneIndex++) {

            // get the zone limits and test each one
            TargetHeartZone zoneSetting = zoneSet.getTargetHeartZone(zoneIndex);
            int zoneLowerRangeBPMI = this.getZoneBPMRangeLow(zoneSetting);
            if(currBPM < zoneLowerRangeBPMI)
                if(zoneLowerRangeBPMI < lowestMatchZoneBPMRangeHighI) {

                    lowestMatchZoneBPMRangeHighI = zoneLowerRangeBPMI;
                    foundZoneSetting = zoneSetting;
                }
        }

        return foundZoneSetting;
    } // end getLowestBPMRangeSettingIfBPMIsBelow(...)
    // if above the max range, return the zone setting for the closest zone BELOW the current BPM
    public TargetHeartZone getHighestBPMRangeSettingIfBPMIsAbove() {

        TargetHeartZone foundZoneSetting = null;

        TargetHeartZoneSet zoneSet = this.heartZoneSet;
        int currBPM = this.getCurrBPMValueAsInt();

        // the highest upper range limit found so far, so that we can tell if a zone is closer to the current BPM
        int highestMatchZoneBPMRangeHighI = 0;

        // look to see if we are above the max for any of the zones - find the max range that is still below the current BPM
        for(int zoneIndex = 0, numZones = zoneSet.getNum(); zoneIndex < numZones; zoneIndex++) {

            // get the zone limits and test each one
            TargetHeartZone zoneSetting = zoneSet.getTargetHeartZone(zoneIndex);
            int zoneUpperRangeBPMI = this.getZoneBPMRangeHigh(zoneSetting);
            if(currBPM > zoneUpperRangeBPMI)
                if(zoneUpperRangeBPMI > highestMatchZoneBPMRangeHighI) {

                    highestMatchZoneBPMRangeHighI = zoneUpperRangeBPMI;
                    foundZoneSetting = zoneSetting;
                }
        }

        return foundZoneSetting;
    } // end getHighestBPMRangeSettingIfBPMIsAbove

    /**
     *
     * Gets a short description of a heart rate zone if the current BPM is within it,
     * Otherwise - returns the closest zone either above the upper range or below the lower range.
     *
     * @return - String shortDesc of zone or zone above or below current BPM..
     */
    public String getDescriptionForBPMRelationToCurrentZone() {

        // update the heart rate zone desc, if recording and there is a HRM reading
        String bpmShortDesc = "--";
        // Only while recording with a positive reading; otherwise "--".
        if(this.isRecording() && this.getCurrBPMValueAsInt() > 0)
        {
            String bpmCloseCharStr = ""; // if the curr BPM is not in zone, show small '<' or '>' to indicate if its below the min or above the max
            TargetHeartZone zoneSettingForCurrentBPM = this.getZoneSettingForCurrentBPM();
            // The order is: the zone containing the BPM, else the nearest zone above marked "<",
            // else the nearest zone below marked ">".
            if(zoneSettingForCurrentBPM == null) {
                zoneSettingForCurrentBPM = this.getLowestBPMRangeSettingIfBPMIsBelow();
                if(zoneSettingForCurrentBPM != null) {
                    bpmCloseCharStr = "<";
                } else {
                    zoneSettingForCurrentBPM = this.getHighestBPMRangeSettingIfBPMIsAbove();
                    if(zoneSettingForCurrentBPM != null) {
                        bpmCloseCharStr = ">";
                    }
                }
            }

            // now set the string
            if(zoneSettingForCurrentBPM != null) {
                bpmShortDesc = String.format("%s%s", bpmCloseCharStr, zoneSettingForCurrentBPM.getDesc());
            }
        }

        return bpmShortDesc;
    } // end getDescriptionForBPMRelationToCurrentZone

	/** @see WorkoutPresenter.getDescriptionCurrentZone */
	@Override
	public String getDescriptionCurrentZone() {
		String result = "-";
		// Not recording gives "-"; while recording heartZoneSet must be set.
		if (!isRecording()) {
			return result;
		}
		TargetHeartZone zone = getZoneSettingForCurrentBPM();
		if (zone != null) {
			result = String.format("%s", zone.getDesc());
		} else {
			// With no containing zone, the result is given relative to the zone at index 0.
			TargetHeartZone preZone = heartZoneSet.getTargetHeartZone(0); // 0 is the lowest index.
			if (preZone != null) {
				result = String.format("< %s", preZone.getDesc());
			}
		}
		return result;
	}

	/** @see WorkoutPresenter.getNumberCurrentZone */
	@Override
	public String getNumberCurrentZone() {
		String result = "-";
		// Uses the zone's name rather than its description, with the same fallback.
		if (!isRecording()) {
			return result;
		}
		TargetHeartZone zone = getZoneSettingForCurrentBPM();
		if (zone != null) {
			result = String.format("%s", zone.getName());
		} else {
			TargetHeartZone preZone = heartZoneSet.getTargetHeartZone(0); // 0 is the lowest index.
			if (preZone != null) {
				result = String.format("< %s", preZone.getName());
			}
		}
		return result;
	}

	/** @see WorkoutPresenter.getRangeCurrentZone */
	@Override
	public String getRangeCurrentZone() {
		if (!isRecording()) {
			// Not recording shows the empty-range placeholder.
			return "-- - --";
		}

		String result = "-";
		TargetHeartZone zone = getZoneSettingForCurrentBPM();
		if (zone != null) {
			result = String.format("%s", zone.getDesc());
		} else {
			TargetHeartZone preZone = heartZoneSet.getTargetHeartZone(0); // 0 is the lowest index.
			if (preZone != null) {
				result = String.format("< %s", preZone.getDesc());
			}
		}
		return result;
	}

	/** @see WorkoutPresenter.getCurrentZoneColor */
	@Override
	public int getCurrentZoneColor() {
		int result;
		// Colours use the zone index, -1 for below all zones and 5 for above; with no zone at all
		// the theme's text colour is used.
		int zoneIndex = getZoneIndexForCurrentBPM();
		if (zoneIndex >= 0) {
			result = ColorUtil.getChartZoneFillColor(zoneIndex);
		} else {

			if (getLowestBPMRangeSettingIfBPMIsBelow() != null) { //belowZone
				result = ColorUtil.getChartZoneFillColor(-1);
			} else if (getHighestBPMRangeSettingIfBPMIsAbove() != null) {//aboveZone
				result = ColorUtil.getChartZoneFillColor(5);
			} else {
				result = FDTheme.getColor(FDTheme.isDarkTheme() ? R.color.elvalio_white : R.color.elvalio_black);
			}
		}

		return result;
	}

	/** Color of the HR zone for the given BPM value. */
	public int getZoneColor(int averageBPM) {
		int result;
		// Uses the index from getPreZoneNumberForBPM, which is already 5 above the top zone.
		int zoneIndex = getPreZoneNumberForBPM(averageBPM);
		if (zoneIndex >= 0) {
			result = ColorUtil.getChartZoneFillColor(zoneIndex);
		} else {
			if (getLowestBPMRangeSettingIfBPMIsBelow() != null) { //belowZone
				result = ColorUtil.getChartZoneFillColor(-1);
			} else if (getHighestBPMRangeSettingIfBPMIsAbove() != null) {//aboveZone
				result = ColorUtil.getChartZoneFillColor(5);
			} else {
				result = FDTheme.getColor(FDTheme.isDarkTheme() ? R.color.elvalio_white : R.color.elvalio_black);
			}
		}

		return result;
	}

	/**
	 * Get the description of the current HR zone, or "--" if there is none.
	 */
	public String getCurrentZoneName() {
		TargetHeartZone zone = getZoneSettingForCurrentBPM();
		// "--" when the BPM is outside every zone.
		return zone != null ? zone.getDesc() : "--";
	}

	/**
	 * Get the current HR zone number or below/above for
	 * indicating our current HR is below/above all the zones
	 */
	public String getCurrentZoneNumber() {
		// Gives the zone number, or "Below"/"Above" outside the zones, or an empty string when
		// neither applies.
		TargetHeartZone zone = getZoneSettingForCurrentBPM();
		if (zone != null) {
			return zone.getZoneNumber();
		} else if (getLowestBPMRangeSettingIfBPMIsBelow() != null) { //belowZone
			return "Below";
		} else if (getHighestBPMRangeSettingIfBPMIsAbove() != null) {//aboveZone
			return "Above";
		}
		return "";
	}

	/**
	 * The current HR zone range like 110 - 150
	 * @return The current HR zone range like 110 - 150
	 */
	public String getCurrentZoneRange() {
		String result;
		TargetHeartZone zone = getZoneSettingForCurrentBPM();
		if (zone != null) {
			int lowerBPMLimit = getZoneBPMRangeLow(zone);
			int upperBPMLimit = getZoneBPMRangeHigh(zone);
			// Example: "110 - 150"; below all zones shows "< lowest min", above shows "> highest
			// max".
			result = String.format(Locale.US, "%d - %d", lowerBPMLimit, upperBPMLimit);
		} else {
			TargetHeartZone belowZone = getLowestBPMRangeSettingIfBPMIsBelow();

			if (belowZone != null) {
				int upperBPMLimit = getZoneBPMRangeLow(belowZone);
				result = String.format(Locale.US, "< %d", upperBPMLimit);
			} else {
				TargetHeartZone aboveZone = getHighestBPMRangeSettingIfBPMIsAbove();
				if (aboveZone != null) {
					int lowerBPMLimit = getZoneBPMRangeHigh(aboveZone);
					result = String.format(Locale.US, "> %d", lowerBPMLimit);
				} else {
					result = "-- - --";
				}
			}
		}

		return result;
	}

	/** @return The current color of the power zone defined by the riders watt zones. */
	public int getCurrentPowerZoneColor() {
		// With no power zone set the theme's text colour is used; otherwise the index is used, 0
		// when below and 6 when above.
		int result;
		if (powerZoneSet == null) {
			result = FDTheme.isDarkTheme() ? FDTheme.getColor(R.color.elvalio_white) : FDTheme.getColor(R.color.elvalio_black);
			return result;
		}

		int zoneIndex = getZoneIndexForCurrentWatts();
		if (zoneIndex >= 0) {
			result = ColorUtil.getChartZoneFillColor(zoneIndex);
		} else {
			if (getLowestWattsRangeSettingIfWattsIsBelow() != null)  {//below
				result = ColorUtil.getChartZoneFillColor(0);
			} else if (getHighestWattsRangeSettingIfWattsIsAbove() != null) {//above
				result = ColorUtil.getChartZoneFillColor(6);
			} else {
				result = FDTheme.isDarkTheme() ? FDTheme.getColor(R.color.elvalio_white) : FDTheme.getColor(R.color.elvalio_black);
			}
		}

		return result;
	}

	/** @see WorkoutPresenter.getPowerZoneColor */
	@Override
	public int getPowerZoneColor(int watts) {
		// Same colours as getCurrentPowerZoneColor but for the given watts; the below/above checks
		// still read the current watts.
		int result;
		if (powerZoneSet == null) {
			result = FDTheme.isDarkTheme() ? FDTheme.getColor(R.color.elvalio_white) : FDTheme.getColor(R.color.elvalio_black);
			return result;
		}

		int zoneIndex = getZoneIndexForWatts(watts);
		if (zoneIndex >= 0) {
			result = ColorUtil.getChartZoneFillColor(zoneIndex);
		} else {
			if (getLowestWattsRangeSettingIfWattsIsBelow() != null)  {//below
				result = ColorUtil.getChartZoneFillColor(0);
			} else if (getHighestWattsRangeSettingIfWattsIsAbove() != null) {//above
				result = ColorUtil.getChartZoneFillColor(6);
			} else {
				result = FDTheme.isDarkTheme() ? FDTheme.getColor(R.color.elvalio_white) : FDTheme.getColor(R.color.elvalio_black);
			}
		}

		return result;
	}

	/**
	 * Nearest zone whose minimum is above the current watts; powerZoneSet must be set.
	 */
	public TargetPowerZone getLowestWattsRangeSettingIfWattsIsBelow() {
		TargetPowerZone result = null;
		TargetPowerZoneSet localSet = this.powerZoneSet;
		int watts = (int)this.getWattsValue();
		int belowZoneWatts = Integer.MAX_VALUE;

		int zoneCs = localSet.getNum();

		for(int i = 0; i < zoneCs; i++) {
			TargetPowerZone zone = localSet.getTargetPowerZone(i);
			int lower = getZoneWattsRangeLow(zone);

			if (watts < lower && lower < belowZoneWatts) {
				belowZoneWatts = lower;
				result = zone;
			}
		}

		return result;
	}

	/**
	 * Nearest zone whose maximum is below the current watts.
	 */
	public TargetPowerZone getHighestWattsRangeSettingIfWattsIsAbove() {
		TargetPowerZone result = null;
		TargetPowerZoneSet localSet = this.powerZoneSet;
		int watts = (int)this.getWattsValue();
		int aboveZoneWatts = 0;

		int zoneCs = localSet.getNum();

		for(int i = 0; i < zoneCs; i++) {
			TargetPowerZone zone = localSet.getTargetPowerZone(i);
			int upper = getZoneWattsRangeHigh(zone);

			if (watts > upper && upper > aboveZoneWatts) {
				aboveZoneWatts = upper;
				result = zone;
			}
		}

		return result;
	}

	/** Return the current power zone index based on the watts value. */
	public int getZoneIndexForCurrentWatts() {
		// First zone containing the current watts, or -1; powerZoneSet must be set.
		int result = -1;    // Using -1 to MATCH HR equiv.
		TargetPowerZoneSet e = this.powerZoneSet;

		int num = e.getNum();
		for (int i = 0; i < num; i++) {
			if (isWattsInZone(e.getTargetPowerZone(i), (int)getWattsValue())) {
				result = i;
				break;
			}
		}

		return result;
	}

	/** Return the current power zone index based on the param watts value. */
	public int getZoneIndexForWatts(int watts) {
		int result = -1;    // Using -1 to MATCH HR equiv.
		TargetPowerZoneSet e = this.powerZoneSet;

		int num = e.getNum();
		for (int i = 0; i < num; i++) {
			if (isWattsInZone(e.getTargetPowerZone(i), watts)) {
				result = i;
				break;
			}
		}

		return result;
	}

	/**
	 * Inclusive bounds: 200 W is in a 150 to 200 zone, so on a shared edge the lower zone found
	 * first wins.
	 */
	public boolean isWattsInZone(TargetPowerZone zone, int watts) {
		int lower = getZoneWattsRangeLow(zone);
		int upper = getZoneWattsRangeHigh(zone);
		return (watts >= lower && watts <= upper);
	}

	/**
	 * Returns the lower watts limit for the given power zone.
	 *
	 * @param wattZone 	The {@link TargetPowerZone}
	 * @return	The int lower limit to the zone settings watts.
	 */
	public int getZoneWattsRangeLow(TargetPowerZone wattZone) {
		return (int)wattZone.getMinWatts();
	}

	/**
	 * Returns the upper watts limit for the given power zone.
	 *
	 * @param wattZone 	The {@link TargetPowerZone}
	 * @return	The int upper limit to the zone settings watts.
	 */
	public int getZoneWattsRangeHigh(TargetPowerZone wattZone) {
		return (int)wattZone.getMaxWatts();
	}

	/** Get the current power zone instance based on the current watt value. */
	public TargetPowerZone getZoneSettingForCurrentWatts() {
		TargetPowerZoneSet localSet = this.powerZoneSet;
		// Reads the watts field directly and gives null without a zone set.
		return (localSet != null) ? localSet.getTargetPowerZoneForWatts(watts) : null;
	}

	/**
	 * @return The current power zone description, "-" when not recording, or null without power zones.
	 */
	public String getDescriptionCurrentPowerZone() {
		// Not recording shows "-"; recording with no power zone set gives null.
		if (!isRecording) {
			return "-";
		}
		String result = null;
		if (powerZoneSet != null) {
			result = "-";
			TargetPowerZone zone = getZoneSettingForCurrentWatts();
			if (zone != null) {
				result = String.format("%s", zone.getDesc());
			} else {
				//No matching zone: report relative to the lowest (0th index) zone.
				TargetPowerZone preZone = powerZoneSet.getTargetPowerZone(0);
				if (preZone != null) {
					result = String.format("< %s", preZone.getDesc());
				}
			}
		}
		return result;
	}

	/** @return The current power zone number like Z1, Z2 ... */
	public String getNumberCurrentPowerZone() {
		if (!isRecording) {
			return "-";
		}
		String result = "-";
		if (powerZoneSet != null) {
			TargetPowerZone zone = getZoneSettingForCurrentWatts();
			if (zone != null) {
				// Keeps only the last character of the zone number, so a number ending in 3 shows
				// "Z3", and 12 would show "Z2".
				result = String.format("Z%s", zone.getZoneNumber().charAt(zone.getZoneNumber().length() - 1));
			} else {
				//No matching zone: report relative to the lowest (0th index) zone.
				TargetPowerZone preZone = powerZoneSet.getTargetPowerZone(0);
				if (preZone != null) {
					result = String.format("< Z%s", preZone.getZoneNumber().charAt(preZone.getZoneNumber().length() - 1));
				}
			}
		}
		return result;
	}

	/** @return The current power zone range description. */
	public String getRangeCurrentPowerZone() {
		if (!isRecording) {
			return "-- - --";
		}
		// Without a zone set the range placeholder is kept; with one, "-" is the fallback.
		String result = "-- - --";
		if (powerZoneSet != null) {
			result = "-";
			TargetPowerZone zone = getZoneSettingForCurrentWatts();
			if (zone != null) {
				result = String.format("%s", zone.getRangeDesc());
			} else {
				//No matching zone: report relative to the lowest (0th index) zone.
				TargetPowerZone preZone = powerZoneSet.getTargetPowerZone(0);
				if (preZone != null) {
					result = String.format("< %s", preZone.getRangeDesc());
				}
			}
		}
		return result;
	}

	/** @see WorkoutPresenter#getKilojoules() */
	@Override
	public String getKilojoules() {
		float kj = getKilojoulesValue();
		if (kj < 0) {
			return "--";
		}
		return "" + (int)kj;
	}

	@Override
	public float getKilojoulesValue() {
		if (totalWatts > 0) {
			// Average watts times seconds over 1000: 200 W for 3600 s is 720 kJ.
			kilojoules = getAvgWattsValue() * elapsedSeconds * 0.001f;

			// Side effect: without heart data, calories are set from the kilojoules, 720 / 1.046 ≈
			// 688.
			if (!hasHeartData()) {
				// Without heart data, calories are derived from the power readings.
				calories = kilojoules / 1.046f;
			}

			return kilojoules;
		}
		// Not recording and no power: the stored value is returned.
		if (!isRecording) {
			return kilojoules;
		}
		// Recording with no power: kcal times 4.184 gives kJ, so 500 kcal is 2092.
		kilojoules = calories > 0 ? calories * 4.184f : 0.0f;
		return kilojoules;
	}


	/** @see WorkoutPresenter#getWatts() */
	@Override
	public String getWatts() {
		float watts = getWattsValue();
		if (watts < 0) {
			return "--";
		}
		return "" + (int)watts;
	}

	@Override
	public float getWattsValue() {
		return watts;
	}


	/** @see WorkoutPresenter#getTotalWatts() */
	@Override
	public String getTotalWatts() {
		float total = getTotalWattsValue();
		if (total < 0) {
			return "--";
		}
		return "" + (int)total;
	}

	@Override
	public float getTotalWattsValue() {
		return totalWatts;
	}

	@Override
	public String getAvgWatts() {
		float avg = getAvgWattsValue();
		if (avg <= 0) {
			return "--";
		}
		return "" + (int)avg;
	}

	@Override
	public float getAvgWattsValue() {
		// Mean over all watt readings; 0 without readings.
		return wattsReadCount > 0 ? totalWatts / wattsReadCount : 0;
	}

	/** @see WorkoutPresenter#getMaxWatts() */
	@Override
	public String getMaxWatts() {
		float max = getMaxWattsValue();
		if (max <= 0) {
			return "--";
		}
		return "" + (int)max;
	}

	/** @see WorkoutPresenter#getResistance() */
	@Override
	public String getResistance() {
		float resistance = getResistanceValue();
		if (resistance <= 0) {
			return "--";
		}
		return "" + (int)resistance;
	}

	@Override
	public float getResistanceValue() {
		return currResistance;
	}

	/** @see WorkoutPresenter#getAvgResistance() */
	@Override
	public String getAvgResistance() {
		// Integer mean as text; "0" without readings.
		return "" + getAvgResistanceValue();
	}

	@Override
	public int getAvgResistanceValue() {
		return (int)(resistanceReadCount > 0 ? totalResistance / resistanceReadCount : 0);
	}

	/**
	 * The stored average from JSON, unlike getAvgResistance, which computes one.
	 */
	@Override
	public String getAvgResistanceResult() {
		return "" + (int)avgResistance;
	}

	@Override
	public float getAvgResistanceResultValue() {
		return avgResistance;
	}

	@Override
	public String getMaxResistance() {
		int max = Math.round(getMaxResistanceValue());
		if (max <= 0) {
			return "--";
		}
		return "" + max;
	}

	@Override
	public int getMaxResistanceValue() {
		return (int)maxResistance;
	}

	@Override
	public float getMaxWattsValue() {
		// Clamped at 0 so a negative marker never shows.
		return Math.max(maxWatts, 0.0f);
	}

	public float getMinWattsValue() {
		return minWatts < 0 ? 0 : minWatts;
	}

	/**
	 *  String value of watt per kilo calc based on the profile weight
	 *  and the avg watt read value to date.
	 */
	@Override
	public String getWattsPerKg() {
		float wKg = getWattsPerKgValue();
		if (wKg <= 0.0f) {
			return "--";
		}
		// Two decimals in US format, such as "3.25".
		return String.format(Locale.US, "%1.02f", wKg);
	}

	/**
	 *  Float number value of watt per kilo calc based on the profile weight
	 *  and the avg watt read value to date.
	 */
	@Override
	public float getWattsPerKgValue() {
		float result = 0.0f;
		// While recording, W/kg is computed from average watts and weight: 250 W at 176 lb gives
		// 3.125; otherwise the stored value is used.
		if (isRecording) {
			float avgWatts = getAvgWattsValue();
			float profileLb = profile.getWeightInLbs();
			if (profileLb > 0.0f) {
				result = (avgWatts * 2.2f) / profileLb;
			}
		} else {
			result = wattsPerKg;
		}
		return result;
	}

	@Override
	public float getMaxWattsPerKgValue() {
		// Same choice for the max: computed while recording, stored otherwise.
		float result = 0.0f;
		if (isRecording) {
			float maxWatts = getMaxWattsValue();
			float profileLb = profile.getWeightInLbs();
			if (profileLb > 0.0f) {
				result = (maxWatts * 2.2f) / profileLb;
			}
		} else {
			result = maxWattsPerKg;
		}
		return result;
	}

	/** @see WorkoutPresenter#getMilesTitle() */
	@Override
	public String getMilesTitle() {
		if (!profile.isUnitOfMeasureStandard()) {
			return "km";
		}
		return "mi";
	}

	/** @see WorkoutPresenter#getMPHTitle() */
	@Override
	public String getMPHTitle() {
		if (!profile.isUnitOfMeasureStandard()) {
			return "kph";
		}
		return "mph";
	}

	/** @see WorkoutPresenter#getOdometerTitle() */
	@Override
	public String getOdometerTitle() {
		if (!profile.isUnitOfMeasureStandard()) {
			return "total km";
		}
		return "total mi";
	}

	/** @see WorkoutPresenter#getTotalMilesTitle() */
	@Override
	public String getTotalMilesTitle() {
		if (!profile.isUnitOfMeasureStandard()) {
			return "Total Km";
		}
		return "Total Miles";
	}

	/** @see WorkoutPresenter#getAvgMPHTitle() */
	@Override
	public String getAvgMPHTitle() {
		if (!profile.isUnitOfMeasureStandard()) {
			return "avg kph";
		}

		return "avg mph";
	}

	/** @see WorkoutPresenter#getFootPodElapsedTimeForLastMileSplitTitle() */
	@Override
	public String getFootPodElapsedTimeForLastMileSplitTitle() {
		profile.isUnitOfMeasureStandard();
		return "cur";
	}

	/** @see WorkoutPresenter#getFootPodAvgSpeedForLastMileSplitTitle() */
	@Override
	public String getFootPodAvgSpeedForLastMileSplitTitle() {
		boolean isStandard = profile.isUnitOfMeasureStandard();
		return (isStandard) ? "cur /mi" : "cur /km";
	}

	/** @see WorkoutPresenter#getFootPodDistanceForLastMileSplitTitle() */
	@Override
	public String getFootPodDistanceForLastMileSplitTitle() {
		profile.isUnitOfMeasureStandard();
		return "cur";
	}

	@Override
	public String getBikerElapsedTimeForLastMileSplitTitle() {
		profile.isUnitOfMeasureStandard();
		return "cur";
	}

	@Override
	public String getBikerDistanceForLastMileSplitTitle() {
		profile.isUnitOfMeasureStandard();
		return "cur";
	}

	/** @see WorkoutPresenter#getBikerAvgSpeedForLastMileSplitTitle() */
	@Override
	public String getBikerAvgSpeedForLastMileSplitTitle() {
		boolean isStandard = profile.isUnitOfMeasureStandard();
		return (isStandard) ? "cur avg mph" : "cur avg kph";
	}

	/** @see {@linkplain WorkoutPresenter#getBikerDistanceTitle()} for details. */
	@Override
	public String getBikerDistanceTitle() {
		return getMilesTitle();
	}

	@Override
	public String getMaxMPHTitle() {
		if (!profile.isUnitOfMeasureStandard()) {
			return "max kph";
		}

		return "max mph";
	}

	@Override
	public String getFootPodDistanceTitle() {
		if (!profile.isUnitOfMeasureStandard()) {
			return "km";
		}
		return "mi";
	}

	/** @see WorkoutPresenter#getFootPodSpeedTitle() */
	@Override
	public String getFootPodSpeedTitle() {
		if (!profile.isUnitOfMeasureStandard()) {
			return "/km";
		}
		return "/mi";
	}


	@Override
	public String getFootPodAvgSpeedTitle() {
		if (!profile.isUnitOfMeasureStandard()) {
			return "avg /km";
		}

		return "avg /mi";
	}

	/** @return The compass direction of the current bearing, or "N/A" if there is none. */
	public String getCourseDirection() {
		// Needs a fix that carries a bearing; otherwise "N/A".
		String result = "N/A";
		if (currentCoordinate != null && currentCoordinate.hasBearing()) {
			result = getDirectionFromDegrees(currentCoordinate.getBearing());
		}
		return result;
	}

	/** @return The location quality level as a percentage string. */
	public String getLocationSensorQualityLevel() {
		// Example output: "75 %".
		return String.valueOf(getLocationSensorQualityLevelValue() + " %");
	}

	public int getLocationSensorQualityLevelValue() {
		int percentAccuracy;
		if (currentCoordinate != null) {
			// 20 m or better is 100%, 100 m or worse is 0, and in between it is linear: 60 m gives
			// (100 - 60) / 80 × 100 = 50.
			if (currentCoordinate.getAccuracy() >= 0 && currentCoordinate.getAccuracy() <= 20) {
				percentAccuracy = 100;
			} else if (currentCoordinate.getAccuracy() > 20 && currentCoordinate.getAccuracy() < 100) {
				// Scale accuracy between 20 and 100 meters linearly to a percentage.
				percentAccuracy = (int) ((100 - currentCoordinate.getAccuracy()) / 80 * 100);
			} else {
				percentAccuracy = 0;
			}
		} else {
			percentAccuracy = 0;
		}
		return percentAccuracy;
	}

	@Override
	public float getAltitudeStartValue() {
		// Altitude is stored in feet and converted for metric; the string getters test the raw
		// field for the -999999 marker.
		return !profile.isUnitOfMeasureStandard()
				? UnitsUtil.feetToMeters(altitudeStart)
				: altitudeStart;
	}

	@Override
	public float getAltitudeEndValue() {
		return !profile.isUnitOfMeasureStandard()
				? UnitsUtil.feetToMeters(altitudeEnd)
				: altitudeEnd;
	}

	/**
	 * One valid snapshot in calcNetAltitudeGain, with the distance, elevation and time used to
	 * average elevation around waypoints.
	 */
	class ElevationRecord {
		float fDistance;
		float fElevation;
		float fDuration;
		float fAvgElevation;
		boolean isWaypoint;
		int nAveragedPoints;
	}

	public float getAltitudeCurrentValue() { return profile.isUnitOfMeasureStandard() ? altitudeCurrent : UnitsUtil.feetToMeters(altitudeCurrent); }
	public float getAltitudeMaxValue() { return profile.isUnitOfMeasureStandard() ? altitudeMax : UnitsUtil.feetToMeters(altitudeMax); }
	public float getAltitudeMinValue() {
			return profile.isUnitOfMeasureStandard() ? altitudeMin : UnitsUtil.feetToMeters(altitudeMin); }
	/**
	 * Compares the raw fields, so two markers of -999999 count as no change.
	 */
	public boolean didAltitudeChangeDuringWorkout() { return altitudeMin != altitudeMax; }
	/**
	 * Averages only snapshots with a real altitude; -999999 when none exists.
	 */
	public float getAltitudeAvgValue() {
			float value;
			float sum = 0;
			int cnt = 0;
			int nSize = snapshotArray.size();
			for( int i=0; i!= nSize; ++i ) {
					value = snapshotArray.get(i).getAltitudeInUnits(profile.isUnitOfMeasureStandard());
					if( -999999.0f !=value) {
							sum += value;
							cnt += 1;
					}
			}
			return (cnt>0) ? sum / cnt : -999999.0f;
	}
	public String getAltitudeStart() {
		float value = getAltitudeStartValue();
			// The marker check uses the stored field, not the converted value.
			return altitudeStart != -999999.0f ? Integer.toString((int)value) : "--";
	}
	public String getAltitudeEnd() {
		float value = getAltitudeEndValue();
			return altitudeEnd != -999999.0f ? Integer.toString((int)value) : "--";
	}
		public String getAltitudeCurrent() {
		float value = getAltitudeCurrentValue();
			return altitudeCurrent != -999999.0f ? Integer.toString((int)value) : "--";
	}
	public String getAltitudeMax() {
		float value = getAltitudeMaxValue();
			return altitudeMax != -999999.0f ? Integer.toString((int)value) : "--";
	}
	public String getAltitudeMin() {
		float value = getAltitudeMinValue();
			return altitudeMin != -999999.0f ? Integer.toString((int)value) : "--";
	}
	public String getAltitudeAvg() {
		float value = getAltitudeAvgValue();
			return value != -999999.0f ? Integer.toString((int)value) : "--";
	}
	/**
	 * Adds climbs between waypoints set every 0.25 miles. Example: 100 ft at 0.0 miles and 130 ft
	 * at 0.3 miles add 30.
	 */
	public String getAltitudeAscent() {float fGain = 0;
			WSnapshot snapshotFirstWayPoint = null;
			WSnapshot snapshotLastWayPoint = null;
			int nSize = snapshotArray.size();

			for(int i=0; i<nSize; ++i) {
					WSnapshot snapshot = snapshotArray.get(i);
					if (snapshot.getAltitudeInUnits(profile.isUnitOfMeasureStandard()) != -999999.0f) {
							if (snapshotFirstWayPoint != null) {
									float fDelta = snapshot.miles - snapshotFirstWayPoint.miles;
									// Only after 0.25 miles past the waypoint is the climb counted
									// and the waypoint moved; closer points only move the trailing
									// point.
									if (fDelta >= 0.25f) {
											fGain += Math.max(0, snapshot.getAltitudeInUnits(profile.isUnitOfMeasureStandard()) - snapshotFirstWayPoint.getAltitudeInUnits(profile.isUnitOfMeasureStandard()));
											snapshotFirstWayPoint = snapshotLastWayPoint = snapshot;
									} else {
											snapshotLastWayPoint = snapshot;
									}
							} else {
									snapshotFirstWayPoint = snapshotLastWayPoint = snapshot;
							}
					}
			}
			// Adds the climb over the last stretch, which is shorter than 0.25 miles.
			if (snapshotFirstWayPoint != snapshotLastWayPoint && snapshotFirstWayPoint != null && snapshotLastWayPoint != null) {
					fGain += Math.max(0, snapshotLastWayPoint.getAltitudeInUnits(profile.isUnitOfMeasureStandard()) - snapshotFirstWayPoint.getAltitudeInUnits(profile.isUnitOfMeasureStandard()));
			}
			return String.format("%1.0f",fGain);
	}

	/**
	 * Mirror of getAltitudeAscent, counting only drops.
	 */
	public String getAltitudeDescent() {
			float fLoss = 0;
			WSnapshot snapshotFirstWayPoint = null;
			WSnapshot snapshotLastWayPoint = null;
			int nSize = snapshotArray.size();
			for(int i=0; i<nSize; ++i) {
					WSnapshot snapshot = snapshotArray.get(i);
					if (snapshot.getAltitudeInUnits(profile.isUnitOfMeasureStandard()) != -999999.0f ) {
							if (snapshotFirstWayPoint != null) {
									float fDelta = snapshot.miles - snapshotFirstWayPoint.miles;
									if (fDelta >= 0.25f) {
											fLoss += Math.max(0, snapshotFirstWayPoint.getAltitudeInUnits(profile.isUnitOfMeasureStandard()) - snapshot.getAltitudeInUnits(profile.isUnitOfMeasureStandard()));
											snapshotFirstWayPoint = snapshotLastWayPoint = snapshot;
									} else {
											snapshotLastWayPoint = snapshot;
									}
							} else {
									snapshotFirstWayPoint = snapshotLastWayPoint = snapshot;
							}
					}
			}
			if (snapshotFirstWayPoint != snapshotLastWayPoint && snapshotFirstWayPoint != null && snapshotLastWayPoint != null) {
					fLoss += Math.max(0, snapshotFirstWayPoint.getAltitudeInUnits(profile.isUnitOfMeasureStandard()) - snapshotLastWayPoint.getAltitudeInUnits(profile.isUnitOfMeasureStandard()));
			}
			return String.format("%1.0f",fLoss);
	}


	/**
	 * Structured means an active routine that carries a routine.
	 */
	public boolean isStructuredWorkout() { return activeRoutine != null && activeRoutine.getWorkoutRoutine() != null; }

	public ActiveRoutine getActiveRoutine() {return activeRoutine;}

	/**
	 * Uses the workoutTypeDef field as it stands, so the type should be set before the routine.
	 */
	public void setWorkoutRoutine(Routine routine) {
			if (routine == null) {
					activeRoutine = null;
			} else {
					activeRoutine = new ActiveRoutine(routine, workoutTypeDef);
			}
	}

	public Ghost getGhostSnapShots() { return ghostSnapShots; }

	public void setGhostSnapShots(Ghost ghost) {
			ghostSnapShots = ghost;
	}


	/**
	 * Averages elevation in a window around waypoints set every 0.25 miles, then adds the rises
	 * (or drops) between those averages.
	 */
	public String calcNetAltitudeGain(boolean isAscendedData) {



			// The half-window of 0.125 miles.
			final float netGainAvgAltitudeWindowSize = 0.25f / 2;

			float fRetVal = 0;
			float fLastAvg = 0;

			boolean isStandard = profile.isUnitOfMeasureStandard();

			int nSize = snapshotArray.size();

			ElevationRecord[] data = new ElevationRecord[nSize];
			// A start of -100 makes the first valid record a waypoint.
			float fDist = -100;

			int nCount = 0;
			for (int i = 0; i < nSize; i++) {
					WSnapshot s = snapshotArray.get(i);
					float fTime = s.getElapsedSeconds();
					float fDistance = s.getMiles();
					float fAltitude = s.getAltitudeInUnits(isStandard);

					// If no valid alt or time or dist records, skip
					if (!(fTime > -100 && fDistance > -99.99f && fAltitude != -999999.0f)) {
							continue;
					}

					data[nCount] = new ElevationRecord();
					data[nCount].fDistance = fDistance;
					data[nCount].fDuration = fTime;
					data[nCount].fElevation = fAltitude;
					data[nCount].isWaypoint = false;
					data[nCount].nAveragedPoints = 0;
					data[nCount].fAvgElevation = fAltitude;

					// A waypoint is set after 0.25 miles past the last one, or at the final
					// snapshot once 0.125 miles have passed.
					boolean isHit = (data.length - 1 == i && fDistance - fDist > netGainAvgAltitudeWindowSize);
					isHit = isHit || fDistance > fDist + 2 * netGainAvgAltitudeWindowSize;

					if (isHit) {
							data[nCount].isWaypoint = true;
							fDist = fDistance;
					}
					nCount++;
			}

			if (nCount > 0) {

				// Each waypoint's elevation is averaged with neighbours within 0.125 miles,
				// walking back and then forward until the first record outside the window.
				for (int i = 0; i < nCount; i++) {

					if (data[i].isWaypoint) {

						float fSpot = data[i].fDistance;

						int nPts = 0;
						data[i].fAvgElevation = 0;
						for (int j = i; j >= 0; j--) {
							if (Math.abs(fSpot - data[j].fDistance) < netGainAvgAltitudeWindowSize) {
								data[i].fAvgElevation += data[j].fElevation;
								nPts++;
							} else {
								break;
							}
						}
						for (int j = i + 1; j < nCount; j++) {
							if (Math.abs(fSpot - data[j].fDistance) < netGainAvgAltitudeWindowSize) {
								data[i].fAvgElevation += data[j].fElevation;
								nPts++;
							} else {
								break;
							}
						}
						data[i].nAveragedPoints = nPts;
						data[i].fAvgElevation = data[i].fAvgElevation / nPts;
					}
				}

				// Starts from the first record's elevation, then compares successive waypoint
				// averages.
				fLastAvg = data[0].fAvgElevation;
				for (int i = 1; i < nCount; i++) {
					if (data[i].isWaypoint) {
						float fNextAvg = data[i].fAvgElevation;

						// Example: averages of 500, 520 and 510 give an ascent of 20 or a descent
						// of 10.
						fRetVal += Math.max(0, isAscendedData ? fNextAvg - fLastAvg : fLastAvg - fNextAvg);

						fLastAvg = fNextAvg;
					}
				}
			}

			DebugLog.i("WorkoutObject", "calcNetAltitudeGain(): Is Ascended Data: " + isAscendedData + " & Value: " + String.format("%1.0f", fRetVal));
			return String.format("%1.0f",fRetVal);

	}

	public String getAltitudeStartTitle(){ return profile.isUnitOfMeasureStandard() ? "elev start" : "elev start"; }
	public String getAltitudeEndTitle(){ return profile.isUnitOfMeasureStandard() ? "elev end" : "elev end"; }
	public String getAltitudeCurrentTitle(){ return profile.isUnitOfMeasureStandard() ? "elev" : "elev"; }
	public String getAltitudeMaxTitle(){ return profile.isUnitOfMeasureStandard() ? "elev high" : "elev high"; }
	public String getAltitudeMinTitle(){ return profile.isUnitOfMeasureStandard() ? "elev low" : "elev low"; }
	public String getAltitudeAvgTitle(){ return profile.isUnitOfMeasureStandard() ? "elev avg" : "elev avg"; }
    public String getAltitudeUnitsTitle(){ return profile.isUnitOfMeasureStandard() ? "feet" : "meters";}


	public AssessmentResults getAssessmentResults() { return assessmentResults; }

	public void setSnapshotArray( ArrayList<WSnapshot> snapshotArray_ ) {
			snapshotArray = snapshotArray_;
	}

	public ArrayList<WSplit> getPSTSplitsArray() {
			// Only for the routine named in the check: keeps splits whose own length is exactly
			// 120 s. Splits ending at 120, 240 and 300 s keep the first two.
			if (getRoutineDef() != null && getRoutineDef().getName().equals("PST Assessment")) {
					ArrayList<WSplit> retVal = new ArrayList<WSplit>();
					for( int i = 0; i < splitsArray.size(); i++ ) {
							int secondsForSplit = splitsArray.get(i).getTotalSeconds();
							if (i > 0) {
									secondsForSplit = splitsArray.get(i).getTotalSeconds() - splitsArray.get(i-1).getTotalSeconds();
							}

							if( secondsForSplit == 2 * 60 ) {		 // 2 minutes
									retVal.add( splitsArray.get( i ) );
							}
					}
					return retVal;
			}

			// Other routines get the list as it stands.
			return splitsArray;
	}

	public ArrayList<WSplit> getSplitsArray() {
			return splitsArray;
	}

	public void setSplitsArray( ArrayList<WSplit> splitsArray_ ) {
			splitsArray = splitsArray_;
	}


	/**
	 * With no UTC string, the start time is formatted instead.
	 */
	public String getDateUTC() { return dateUTC == null ? DateUtil.formatDateUTC(startTime) : dateUTC; }
	public void setDateUTC( String dateUTC_ ) { dateUTC = dateUTC_; }

	public String getWorkoutId() {
			return workoutId;
	}

	public void setWorkoutId( String workoutId_ ) { workoutId = workoutId_; }

	public void setWorkoutType(int workoutType_) { workoutType = workoutType_; }
	/**
	 * A null definition clears the cached def but keeps the numeric type.
	 */
	public void setWorkoutType(WorkoutTypeDef workoutTypeDef_) {
		workoutTypeDef = workoutTypeDef_;
		if(workoutTypeDef_ != null ) {
			workoutType = workoutTypeDef_.getWorkoutType();
		}
	}

	public WorkoutType.WorkoutLocation getWorkoutLocation() {
			return workoutLocation;
	}

	public boolean isLocationIndoors() {
			return workoutLocation == WorkoutType.WorkoutLocation.WORKOUT_LOCATION_INDOORS;
	}

	public boolean supportsOutdoor(){
			if (workoutTypeDef==null) {
					return false ;
			}
			return workoutTypeDef.supportsOutdoor;
	}

	public void setWorkoutLocation( WorkoutType.WorkoutLocation workoutLocation_ ) {
			workoutLocation = workoutLocation_;
	}

	public ArrayList<String> getTags() {
			return aryTags;
	}

	public void setTags( ArrayList<String> aryTags_ ) {
			aryTags = aryTags_;
	}

	/**
	 * Creates the list if needed before adding.
	 */
	public void addTag( String tag ) {
			if( aryTags == null ) {
					aryTags = new ArrayList<>();
			}
			aryTags.add( tag );
	}

	public void clearTags() { aryTags = new ArrayList<>(); }

	public boolean hasTags() {
			return aryTags == null ? false : aryTags.size() > 0;
	}

	public Date getSyncTransactionDate() { return syncTransactionDate; }
	public void setSyncTransactionDate(Date syncTransactionDate) { this.syncTransactionDate = syncTransactionDate; }

	public Date getLastChangeDate() { return lastChangeDate; }
	public void setLastChangeDate(Date lastChangeDate) { this.lastChangeDate = lastChangeDate; }


	public float getMaxBPM() {
			return maxBPM;
	}

	public String getMaxBPMString() {
			return "" + (int)maxBPM;
	}

	public void setMaxBPM(float maxBPM_) { maxBPM = maxBPM_; }

	public float getMinBPM() {
			return minBPM;
	}

	public String getMinBPMString() {
			return "" + (int)minBPM;
	}

	public void setMinBPM(float _minBPM) {
			minBPM = _minBPM;
	}

	public float getTotalBeats() {
			return totalBeats;
	}

	public void setTotalBeats( float totalBeats_ ) { totalBeats = totalBeats_; }

	
	public void setCalories( float calories_ ) { calories = calories_; }

	
	public float getBpmReadCount() { return bpmReadCount; }
	public void setBpmReadCount( float bpmReadCount_ ) { bpmReadCount = bpmReadCount_; }

	
	public void setCurrRPM( float currRPM_ ) { currRPM = currRPM_; }
	public void setMaxRPM( float maxRPM_ ) { maxRPM = maxRPM_; }
	
	public float getTotalRPM() { return totalRPM; }
	public void setTotalRPM( float totalRPM_ ) { totalRPM = totalRPM_; }
	
	
	public void setMaxWatts( float maxWatts_ ) { maxWatts = maxWatts_; }
	
	public void setTotalWatts( float totalWatts_ ) { totalWatts = totalWatts_; }
	
	
	public int getStepsValue() { return steps; }
	public int getStepsPerMinuteValue() { return currStepsPerMinute; }
	/**
	 * Steps per minute over footpod interval time: 1800 steps in 600 s gives 180.
	 */
	public int getAvgStepsPerMinuteValue() {
			float steps = getStepsValue();
			float time = elapsedSecondsForReadingInterval;
			return (steps > 0 && time > 0) ? (int) (steps / (time / 60.0f)) : 0;
	}
	public int getMaxStepsPerMinuteValue() { return maxStepsPerMinute; }

	public String getSteps() { return String.format(Locale.US,"%d", getStepsValue()); }
	public String getStepsPerMinute() {
		int nSpm = getStepsPerMinuteValue();
		return (nSpm > 0) ? String.format(Locale.US,"%d", nSpm) : "--";
	}
	
	public String getAvgStepsPerMinute(){
		int nAvg = getAvgStepsPerMinuteValue();
		
		return String.format(Locale.US,"%d", nAvg);
	}
	
	public String getMaxStepsPerMinute(){
		int nMax = getMaxStepsPerMinuteValue();
		
		return String.format(Locale.US,"%d", nMax);
	}

	public int getStridesValue() 
	{ 
		// A stride is two steps, truncated: 7 steps give 3.
		return (steps >= 2) ? steps / 2 : 0; 
	}
	public int getStridesPerMinuteValue() { 
		float strides = getStridesValue();
		float time = elapsedSecondsForReadingInterval;
		return (strides > 0 && time > 0) ? (int) (strides / (time / 60.0f)) : 0;
	}
	
	public String getStrides()
	{
		int nVal = getStridesValue();
		return String.format(Locale.US,"%d", nVal);
	}
	public String getStridesPerMinute()
	{
		int nVal = getStridesPerMinuteValue();
		return String.format(Locale.US,"%d", nVal);
	}
	
	public float getNumRpmReadings() { return numRpmReadings; }
	public void setNumRpmReadings( float numRpmReadings_ ) { numRpmReadings = numRpmReadings_; }

	
	public Location getCurrentCoordinate() { return currentCoordinate; }
	public void setCurrentCoordinate( Location currentCoordinate_ ) { currentCoordinate = currentCoordinate_; }

	public int getElapsedSeconds() {
			return elapsedSeconds;
	}
	public void setElapsedSeconds( int elapsedSeconds_ ) { elapsedSeconds = elapsedSeconds_; }

	public int getTotalDurationSeconds() { return totalDurationSeconds; }
	public void setTotalDurationSeconds( int duration_ ) { totalDurationSeconds = duration_; }

	public int getElapsedSecondsForReadingInterval() {
			return elapsedSecondsForReadingInterval;
	}

	public void setElapsedSecondsForReadingInterval( int elapsedSeconds_ ) { elapsedSecondsForReadingInterval = elapsedSeconds_; }

	public int getTimeInOtherZones() { return timeInOtherZones; }
	public void setTimeInOtherZones( int time_ ) { timeInOtherZones = time_; }

	public int getTimeInAboveZones() { return timeInAboveZones; }
	public void setTimeInAboveZones( int time_ ) { timeInAboveZones = time_; }
	
	public int getTimeInBelowZones() { return timeInBelowZones; }
	public void setTimeInBelowZones( int time_ ) { timeInBelowZones = time_; }
	
	public TargetHeartZoneSet getTargetHeartZoneSet() { return heartZoneSet; }
	public void setTargetHeartZoneSet( TargetHeartZoneSet _heartZoneSet) { heartZoneSet = _heartZoneSet; }

	public TargetPowerZoneSet getTargetPowerZoneSet() { return powerZoneSet; }
	public void setTargetPowerZoneSet( TargetPowerZoneSet _powerZoneSet) { powerZoneSet = _powerZoneSet; }
	
	public WorkoutNotes getNotes() { return notes; }
	public void setNotes( WorkoutNotes notes_ ) { notes = notes_; }

	public float getWeatherTemperature() { return weatherTemperature; }

	public String getWorkoutKey() { return workoutKey; }

	public boolean isManualEntry() { return isManualEntry; }

	public void setIsManualEntry( boolean value ) { isManualEntry = value; }

    @Override
    public boolean isBikeSpin() {
        // Looks the definition up again on each call rather than using the cache.
        return WorkoutTypeDefManager.getWorkoutTypeDefinition(workoutType).isWorkoutTypeDefinitionBikeSpin();
    }

    @Override
    public void setIsRecording(boolean isRecording) {
        this.isRecording = isRecording;
    }

    @Override
    public boolean isRecording() {
        return this.isRecording;
    }


    @Override
    public String getCaloriesForZonePreference() {
        float calories = getCaloriesForZonePreferenceValue();
        // Only exactly 0 shows "-".
        if (calories == 0)
            return "-";
        return "" + (int) calories;
    }

    @Override
    public String getAverageCaloriesPerMinuteForZonePreference() {
        float calories = getAverageCaloriesPerMinuteForZonePreferenceValue();
        if (calories == 0)
            return "-";
        // Values above 1 are rounded to whole numbers, such as 7.6 to "8"; smaller values keep one
        // decimal, such as "0.4".
        if (calories > 1)
            return "" + Math.round(calories);
        return String.format("%1.1f", calories);
    }

    @Override
    public String getRollingCaloriesPerMinuteForZonePreference() {
        float calories = getRollingCaloriesPerMinuteForZonePreferenceValue();
        if (calories == 0)
            return "-";
        return String.format("%1.1f", calories);
    }

    @Override
    public float getCaloriesForZonePreferenceValue() {
        // With neither heart nor power data, stored calories are used when positive, and otherwise
        // the MET estimate.
        if (!hasHeartData() && !hasPowerData()) {
            if (this.calories > 0 ) {
                DebugLog.d("WorkoutObject", "FDCalories: workout does not have heart data but there are calories: %f" + this.calories);
                return this.calories;
            }
            DebugLog.d("WorkoutObject", "FDCalories: getCaloriesForZonePreferenceValue using met table for calories");
            return getMETCaloriesValue();
        }

        return this.calories;
    }

    @Override
    public float getAverageCaloriesPerMinuteForZonePreferenceValue() {
        float calories = getCaloriesForZonePreferenceValue();
        if (calories==0)
            return 0;

        // With no elapsed time the truncated total is returned.
        float cpm = ((int)calories);
        float minutes = elapsedSeconds/60f;
        if (minutes > 0)
            cpm = calories/minutes;

        return cpm;
    }

    public float getMETCaloriesValue () {
        float minutes = elapsedSeconds/60f;
        // Uses the no-argument profile instance rather than the stored profile.
        Profile prof = Profile.getInstance();
        float weight = prof.getWeightInKgs();
        int fl = prof.getFitnessLevelInt();
        float avgMPH = getAvgMPHInStandardUnitsValue();

        // Pass a valid numerical type to the calories calculation, if we don't
        // have a value, then for this calculation just set it at a medium value.
        int difficultyIntensity = notes.intensity;

        // A missing intensity of less than 1 is treated as 3.
        if (difficultyIntensity < 1) {
            difficultyIntensity = 3;
        }

        return CalculatorUtil.getCalories(workoutType, minutes, weight, fl, avgMPH, difficultyIntensity);
    }

    @Override
    public float getRollingCaloriesPerMinuteForZonePreferenceValue() {
       return getRollingCaloriesPerMinuteValue();
    }

    @Override
    public boolean isRunWalkHike() {
        return WorkoutTypeDefManager.isWorkoutTypeDefinitionRunWalkHike(WorkoutTypeDefManager.getWorkoutTypeDefinition(workoutType));
    }

    @Override
    public void generateTempId() {
        // A temporary id is the prefix followed by the current time in milliseconds.
        this.workoutId = "TID" + System.currentTimeMillis();
        DebugLog.i("Workout", "TEMP ID: " + this.workoutId);
    }

    @Override
    public boolean isWorkoutIdTemporary() {
        // Any id containing the prefix anywhere counts as temporary; workoutId must be set.
        if (workoutId.contains("TID"))
            return true;

        return false;
    }

    @Override
    public String getShareId()
    {
        return this.shareId;
    }

    /**
     * Marks the current active interval as completed, moving the active index on
     * if it was not completed yet.
     */
    public void checkAndSetCurrentActiveIntervalCompleted() {
        // activeRoutine must be set; the index only moves on the first completion, so calling this
        // twice does not skip an interval.
        if (activeRoutine.getCurrentActiveIntervalIndex() < activeRoutine.getActiveRoutineIntervalCount()) {
            ActiveRoutineInterval interval =
                    activeRoutine.
                            getActiveRoutineIntervalList().get(activeRoutine.
                            getCurrentActiveIntervalIndex());

            if (!interval.isCompleted()) {
                activeRoutine.mCurrentActiveIntervalIndex++;
            }
            interval.setCompleted(true);
        }
    }

    public boolean isNextIntervalInCurrentSegment() {
        int currentActiveIntervalIndex;
        int cumulativeActiveIntervalIndex = 0;
        int iterationIndex = -1;

        // With no next interval, index 0 is used.
        if ((activeRoutine.getNextIntervalIndex() != -1)) {
            currentActiveIntervalIndex = activeRoutine.getNextIntervalIndex();
        } else {
            currentActiveIntervalIndex = 0;
        }

        if (activeRoutine.getCurrentActiveIntervalIndex() > activeRoutine.getActiveRoutineIntervalCount()) {
            return false;
        }

        // Adds up segment interval counts. Example: with segments of 3 and 4, a next index of 2
        // gives true, while 5 gives false on the first pass.
        while (cumulativeActiveIntervalIndex <= currentActiveIntervalIndex) {
            iterationIndex++;
            cumulativeActiveIntervalIndex +=
                    activeRoutine.getRoutineDef().getSegmentDef().get(iterationIndex).getIntervalDef().size();
            if (currentActiveIntervalIndex >= cumulativeActiveIntervalIndex)
            {
                return false;
            }
        }

        return true;
    }

    public String getNextSeriesNotes() {
        if (isRecording && isStructuredWorkout()) {

            String notes = "-";

            // Only with an active interval; the next segment's notes, or "-" when missing or
            // empty.
            if (activeRoutine.getCurrentActiveIntervalIndex() != -1) {
                SegmentDef segment = activeRoutine.getNextSegment();

                if (segment != null) {
                    notes = segment.getNotes();
                }

                if (notes == null || notes.isEmpty()) {
                    notes = "-";
                }
            }

            return notes;

        } else {
            return "-";
        }
    }

    public int getNextSeriesNos() {
        if (isRecording && isStructuredWorkout()) {
            // -1 when nothing is active or recording is off.
            if (activeRoutine.getCurrentActiveIntervalIndex() != -1) {
                // Number of the segment after the active one, counted from one
                return activeRoutine.getActiveSegmentNumber() + 1 + 1;
            }

            return -1;
        } else {
            return -1;
        }
    }

    public String getNextIntervalNotes() {

        if (isRecording && activeRoutine != null) {

            ActiveRoutineInterval activeInterval = activeRoutine.getNextInterval();
            if (activeInterval == null) {
                return "-";
            }
            String notes = activeInterval.getIntervalNotes();

            if (notes == null || notes.isEmpty()) {
                notes = "-";
            }

            return notes;
        } else {
            return "-";
        }
    }

    public String getNextIntervalNumber() {

        if (isRecording && activeRoutine != null && activeRoutine.getNextInterval() != null) {
            int activeIndex = activeRoutine.getNextIntervalIndex();

            // Indexes at or past the interval count show "-"; others show from one, like "# 3".
            if (activeIndex >= activeRoutine.getActiveRoutineIntervalCount()) {
                return "-";
            } else {
                activeIndex += 1;
            }

            return "# " + (activeIndex);
        } else {
            return "-";
        }
    }

    public String getNextIntervalZone() {
        if (isRecording && activeRoutine != null) {

            ActiveRoutineInterval interval = activeRoutine.getNextInterval();

            if (interval != null) {
                // The zone label is read from the application's resources.
                Context ctx = ElvalioApplication.get();
                String zone = ctx.getString(R.string.zone_)+" ";
                int zoneNo = interval.getIntervalZoneNumber();
                return zone + zoneNo;
            } else {
                return "--";
            }

        } else {
            return "--";
        }
    }

    public String getNextIntervalElapsedDistance() {
        if (isRecording && activeRoutine != null) {
            ActiveRoutineInterval interval = activeRoutine.getNextInterval();

            if (interval != null) {
                return interval.getIntervalDistanceText();
            } else {
                return "--";
            }

        } else {
            return "--";
        }
    }

    public String getNextIntervalElapsedTime() {
        if (isRecording && activeRoutine != null) {
            ActiveRoutineInterval interval = activeRoutine.getNextInterval();

            if (interval != null) {
                return interval.getIntervalDurationText();
            }
            return "--:--";
        } else {
            return "--:--";
        }
    }

    public String getCurrentIntervalTargetZoneName() {
        if (isRecording && activeRoutine != null) {
            ActiveRoutineInterval interval = activeRoutine.getCurrentActiveInterval();

            if (interval != null) {
                return interval.getIntervalZoneName(getTargetHeartZoneSet());
            } else {
                return "--";
            }

        } else {
            return "--";
        }
    }

    public String getCurrentIntervalTargetBPMRange() {
        if (isRecording && activeRoutine != null) {
            ActiveRoutineInterval interval = activeRoutine.getCurrentActiveInterval();

            if (interval != null) {
                return interval.getIntervalTargetBPMRange(getTargetHeartZoneSet());
            } else {
                return "-- - --";
            }

        } else {
            return "-- - --";
        }
    }

    public String getCurrentIntervalRemainingTime() {
        if (isRecording && activeRoutine != null) {
            ActiveRoutineInterval interval = activeRoutine.getCurrentActiveInterval();

            if (interval != null) {
                // Formats seconds as elapsed time: 125 becomes "02:05".
                return DateUtils.formatElapsedTime((long)interval.getSecondsRemaining());
            } else {
                return "--";
            }

        } else {
            return "--";
        }
    }

    public String getCurrentIntervalRemainingDistance() {
        if (isRecording && activeRoutine != null) {
            ActiveRoutineInterval interval = activeRoutine.getCurrentActiveInterval();

            if (interval != null) {
                return interval.getIntervalRemainingDistance();
            } else {
                return "--";
            }

        } else {
            return "--";
        }
    }

    public String getCurrentIntervalTotalDistance() {
        if (isRecording && activeRoutine != null) {
            ActiveRoutineInterval interval = activeRoutine.getCurrentActiveInterval();

            if (interval != null) {
                return interval.getIntervalDistanceText();
            } else {
                return "--";
            }

        } else {
            return "--";
        }
    }

    public String getCurrentIntervalTotalTime() {
        if (isRecording && activeRoutine != null) {
            ActiveRoutineInterval interval = activeRoutine.getCurrentActiveInterval();

            if (interval != null) {
                return interval.getIntervalDurationText();
            } else {
                return "--";
            }

        } else {
            return "--";
        }
    }

    public String getCurrentIntervalNotes() {
        if (isRecording && activeRoutine != null) {
            ActiveRoutineInterval interval = activeRoutine.getCurrentActiveInterval();

            if (interval != null) {
                return interval.getIntervalNotes();
            } else {
                return "--";
            }

        } else {
            return "--";
        }
    }

    public String getCurrentSeriesNotes() {
        if (isRecording && isStructuredWorkout()) {

            String notes = "--";
            if (activeRoutine.getCurrentActiveIntervalIndex() != -1) {

                int activeIndex = activeRoutine.getActiveSegmentNumber();

                // The segment must exist at that index; otherwise "--" is kept.
                if (activeIndex < activeRoutine.getRoutineDef().getSegmentDef().size()) {
                    SegmentDef segment = activeRoutine.getRoutineDef().getSegmentDef().get(activeIndex);
                    notes = segment.getNotes();
                }

                if (notes == null || notes.isEmpty()) {
                    notes = "--";
                }

            } else {
                notes = "--";
            }

            return notes;

        } else {
            return "--";
        }
    }

    public String getCurrentSeriesNumber() {
        if (isRecording && isStructuredWorkout()) {
            if (activeRoutine.getCurrentActiveIntervalIndex() != -1) {
                int activeIndex = activeRoutine.getActiveSegmentNumber();

                // Shown from one, like "# 2"; indexes out of range show "--".
                if (activeIndex < 0 || activeIndex > activeRoutine.getRoutineDef().getSegmentDef().size()) {
                    return "--";
                } else {
                    activeIndex = activeIndex + 1;
                }

                return "# " + (activeIndex);
            } else {
                return "--";
            }
        } else {
            return "--";
        }
    }

    @Override
    public String getFileName() {
        // Streaming uploads use a separate temp file name, so they do not overwrite the normal
        // file.
        return isStreamingUploadMode ?
                workoutId + "streaming_mode_temp_file" :
                workoutId;
    }

    public boolean isStreamingUploadMode() {
        return isStreamingUploadMode;
    }

    public void setStreamingUploadMode(boolean streamingUploadMode) {
        isStreamingUploadMode = streamingUploadMode;
    }

    /**
     * Write the current instance of a Workout as a JSON object to the given writer,
     * closing the writer afterwards.
     *
     * @param out JSON writer to write the workout to
     * @throws IOException If writing fails
     */
    @Override
    public void toJsonStream(JsonWriter out, JsonStreamerListener listener) throws IOException {

        // Lenient output; the writer is always closed in finally, even after an error, so callers
        // must not write to it afterwards.
        out.setLenient(true);
        Gson gson = new Gson();

        try {

            // Entire post file JSON object //
            out.beginObject();
            // Device id, only in streaming upload mode //
            if (isStreamingUploadMode) {
                // Only streaming uploads carry the device id at the top level.
                out.name("deviceId").value(
                        ElvalioAccount.getInstance(mContext).getDeviceId()
                );
            }

            // Workout object group //
            out.name("workout");
            out.beginObject();

            // Workout fields //
            out.name("date").value(DateUtil.formatDate(startTime));
            out.name("dateUTC").value(getDateUTC());
            out.name("manual").value(Boolean.toString(isManualEntry));

            // Streaming uploads send tempId, type, action and packageCount (0 for manual, 1
            // otherwise); fixed posts send only id.
            if (isStreamingUploadMode()) {
                out.name("tempId").value(workoutId);
                out.name("type").value(String.valueOf(workoutType));
                out.name("action").value("A");
                out.name("packageCount").value(isManualEntry ? "0" : "1");
            } else {
                out.name("id").value(workoutId);
            }

            // Tags, each encoded by StringUtil before writing //
            out.name("tags");
            out.beginArray();
            // aryTags must not be null here; each tag is encoded, and tagsFromJson decodes them.
            for (String tag: aryTags)
                out.value(StringUtil.encodeStringForJSON(tag));
            out.endArray();

            // Zone sets are only written when present.
            if (heartZoneSet != null) {
                writeZoneSet(out);
            }

            if (powerZoneSet != null) {
                writePowerZoneSet(out);
            }

            // Workout child //
            out.name("description");
            // The notes write their own JSON value under "description".
            notes.toJsonStream(out);

            out.name("weatherDetail");
            out.beginObject();
            out.name("temperature").value(weatherTemperature);
            out.name("status").value(weatherStatus);
            out.endObject();

            // Split objects //
            out.name("splits");
            // Streaming mode uses each object's own writer; otherwise Gson writes the object by
            // reflection.
            out.beginArray();


            for (WSplit split : splitsArray) {
                if (isStreamingUploadMode()) { split.toJsonStream(out); }
                else {
                    gson.toJson(split, WSplit.class, out);
                }
            }
            out.endArray();

            // Snapshot objects //
            DebugLog.i("WorkoutObject", "About to write snapshots: " + snapshotArray.size());

            out.name("snapshots");
            out.beginArray();
            int i = 0;

            for (WSnapshot snapshot : snapshotArray) {
                if (isStreamingUploadMode()) {
                    // The index and speed source go into each streamed snapshot.
                    snapshot.toJsonStream(out, i, primarySourceSpeedDistance);
                } else {
                    gson.toJson(snapshot, WSnapshot.class, out);
                }

                i++;
            }
            out.endArray();

            out.name("recoverySnaps");
            out.beginArray();
            i = 0;
            for (WSnapshot snapshot : aryRecoverySnapshots) {
                if (isStreamingUploadMode()) {
                    snapshot.toJsonStream(out, i, primarySourceSpeedDistance);
                } else {
                    gson.toJson(snapshot, WSnapshot.class, out);
                }
                i++;
            }
            out.endArray();

            // The summary is written after the arrays.
            writeSummary(out);

            // Assessments take precedence: they write the routine and results, and only other
            // structured workouts write the ghost routine.
            if (this.isAssessment())
            {
                writeRoutine(out);
                writeAssessmentResults(out);
            } else if (this.isStructuredWorkout()) {
                writeGhostRoutine(out);
            }


            // End object //
            out.endObject();
            // Closes the workout object and then the outer object.
            out.endObject();
        } finally {
            out.close();
        }
    }



    void writeGhostRoutine(JsonWriter out)
            throws IOException {
        out.name("routine");


        out.beginObject();



        // Every value goes through String.valueOf, so missing values are written as the text
        // "null".
        out.name("ghost_workout").value(String.valueOf(this.activeRoutine.getWorkoutRoutine().getGhost_workout()));
        out.name("video_id").value(String.valueOf(this.activeRoutine.getWorkoutRoutine().getVideoId()));
        out.name("video_author").value(String.valueOf(this.activeRoutine.getWorkoutRoutine().getVideoAuthor()));
        out.name("id").value(String.valueOf(this.activeRoutine.getWorkoutRoutine().getId()));
        out.name("key").value(String.valueOf(this.activeRoutine.getWorkoutRoutine().getKey()));
        Ghost ghost = getGhostSnapShots();
        // The ghost is only written when it has snapshots; null entries are skipped.
        if ((ghost != null) && (ghost.getSnapshots() != null))

        {
            out.name("ghost");
            out.beginObject();
            out.name("snapshots");
            out.beginArray();
            for (RoutineSnapshots snap : ghost.getSnapshots())
            {
                if (snap != null) {
                    out.beginObject();
                    out.name("latitude").value(Double.toString(snap.latitude));
                    out.name("longitude").value(Double.toString(snap.longitude));
                    out.name("calories").value((String.valueOf(snap.getCalories())));
                    out.name("seq").value(Integer.toString(snap.seq));
                    out.name("altitude").value((String.valueOf(snap.getAltitude())));
                    out.name("ble_currMPH").value(String.valueOf(snap.getBle_currMPH()));
                    out.name("ble_miles").value(String.valueOf(snap.getBle_miles()));
                    out.name("currBPM").value(String.valueOf(snap.getCurrBPM()));
                    out.name("currMPH").value(String.valueOf(snap.getCurrMPH()));
                    out.name("gps_currMPH").value(String.valueOf(snap.getGps_currMPH()));
                    out.name("gps_miles").value(String.valueOf(snap.getGps_miles()));
                    out.name("miles").value(Double.toString(snap.getMiles()));

                    out.endObject();
                }
            }

            out.endArray();
            out.endObject();
        }


        // The routine definition is nested when present.
        com.elvalio.app.model.workout.routine.RoutineDef ghostRoutineDef =
                this.activeRoutine.getWorkoutRoutine().getRoutineDef();
        if (ghostRoutineDef != null) {
            out.name("routineDef");
            ghostRoutineDef.toJsonStream(out);
        }

        // end routine
        out.endObject();
    }

    void writeZoneSet(JsonWriter out)
            throws IOException {
        out.name("customZoneSet");

        out.beginObject();
        // Description and zone names are only written when not null.
        if (heartZoneSet.getDescription() != null)
            out.name("description").value(heartZoneSet.getDescription());
        // Streaming mode sends the set id as tempId, as for the workout id.
        if (isStreamingUploadMode()) { out.name("tempId").value(heartZoneSet.getId()); }
        else { out.name("id").value(heartZoneSet.getId()); }
        out.name("name").value(heartZoneSet.getName());

        int n;
        // Keys start at "zone1"; bounds are written as integer strings.
        for (n=0; n<heartZoneSet.getZones().size(); n++) {
            out.name("zone" + (n+1));
            out.beginObject();
            TargetHeartZone z = heartZoneSet.getTargetHeartZone(n);
            out.name("zoneNumber").value(z.getZoneNumber());
            out.name("bpmMin").value(String.format("%d", (int)z.getMinBPM()));
            out.name("bpmMax").value(String.format("%d", (int)z.getMaxBPM()));
            if (z.getDesc() != null)
                out.name("name").value(z.getDesc());
            out.endObject();
        }

        // Close heart rate zone JSON object
        out.endObject();
    }


    /*************************************************************************************************
     * The following area are a series of helper methods used to manage the workout
     * They include dealing with the snapshot array and the like.
     *************************************************************************************************/

    void writePowerZoneSet(JsonWriter writer) throws IOException
    {
        writer.name("customPowerZoneSet");
        writer.beginObject();
        if (powerZoneSet.getDescription() != null)
            writer.name("description").value(powerZoneSet.getDescription());
        
        // Same tempId or id choice as for heart zones.
        if (isStreamingUploadMode())
            writer.name("tempId").value(powerZoneSet.getId());
        else
            writer.name("id").value(powerZoneSet.getId());

        writer.name("name").value(powerZoneSet.getName());
        for (int hrI = 0; hrI < powerZoneSet.getZones().size(); hrI++)
        {
            writer.name("zone" + (hrI + 1)); //zone numbers begin with 1, not 0
            writer.beginObject();
            TargetPowerZone targetPowerZone = powerZoneSet.getTargetPowerZone(hrI);

            writer.name("zoneNumber").value(targetPowerZone.getZoneNumber());
            writer.name("wattsMin").value(String.format("%d", (int) targetPowerZone.getMinWatts()));
            writer.name("wattsMax").value(String.format("%d", (int) targetPowerZone.getMaxWatts()));
            if (targetPowerZone.getDesc() != null)
                writer.name("name").value(targetPowerZone.getDesc());

            writer.endObject();
        }
        writer.endObject();
    }

    void writeRoutine(JsonWriter writer) throws IOException
    {
        writer.name("routine");
        writer.beginObject();

        writer.name("routineDef");
        writer.beginObject();
        // routineDef must be set; booleans are written as "true" or "false" strings.
        if (routineDef.getId() != null)
            writer.name("id").value(routineDef.getId());
        
        writer.name("assessment").value(Boolean.toString(routineDef.isAssessment()));
        writer.name("createheartzonesfromlactatethreshold").value(Boolean.toString(routineDef.getShouldCreateHeartZonesFromLactateThreshold()));
        writer.name("createheartzonesfrommaxhr").value(Boolean.toString(routineDef.getShouldCreateHeartZonesFromMaxHr()));
        writer.name("name").value(routineDef.getName());
        writer.name("requireshrdata").value(Boolean.toString(routineDef.getRequiresHrData()));
        writer.name("requirespowerdata").value(Boolean.toString(routineDef.getRequiresPowerData()));
        writer.name("requiresspeeddata").value(Boolean.toString(routineDef.getRequiresSpeedData()));
        writer.name("shouldcalcrestinghr").value(Boolean.toString(routineDef.getShouldCalcRestingHr()));
        writer.name("shouldcalcvo2max").value(Boolean.toString(routineDef.getShouldCalcVO2Max()));
        writer.name("suppressstandardvoicealerts").value(Boolean.toString(routineDef.getShouldSuppressStandardVoiceAlerts()));
        writer.name("v02maxcalcmethod").value(String.valueOf(routineDef.getVO2MaxCalcMethod()));
        writer.name("workoutType").value(String.valueOf(routineDef.getWorkoutType()));
        writer.endObject();

        writer.endObject();
    }

    void writeAssessmentResults(JsonWriter writer) throws IOException
    {
        // assessmentResults must be set; the optional ids are only written when present.
        DebugLog.i("WorkoutObject", "Assessment Results: " + assessmentResults.toJson());
        writer.name("assessmentResults");
        writer.beginObject();
        writer.name("fitnessLevel").value(assessmentResults.fitnessLevel);
        writer.name("fitRank").value(assessmentResults.fitRank);
        writer.name("lthr").value(assessmentResults.lthr);
        writer.name("v02Max").value(assessmentResults.vO2Max);
        writer.name("maxHR").value(assessmentResults.maxHR);
        writer.name("restingHR").value(assessmentResults.restingHR);
        writer.name("successful").value(Boolean.toString(assessmentResults.successful));
        if (assessmentResults.strFailureReason != null)
            writer.name("failureReason").value(assessmentResults.strFailureReason);
        if (assessmentResults.hrzId != null)
            writer.name("hrzID").value(assessmentResults.hrzId);
        if (assessmentResults.pzId != null)
            writer.name("pzID").value(assessmentResults.pzId);
        if (assessmentResults.hrzPermId != null)
            writer.name("hrzPermID").value(assessmentResults.hrzPermId);
        if (assessmentResults.pzPermId != null)
            writer.name("pzPermID").value(assessmentResults.pzPermId);
        
        writer.endObject();
    }

    void writeSummary(JsonWriter writer) throws IOException
    {
        DebugLog.i("WorkoutObject", "Begin writing summary");

        writer.name("summary");
        writer.beginObject();
        // Most values are written as strings through String.valueOf.
        writer.name("accountID").value(String.valueOf(ElvalioAccount.getInstance(ElvalioApplication.get()).getAccountId()));
        writer.name("altitudeavg").value(String.valueOf(altitudeAvg));
        writer.name("altitudecurrent").value(String.valueOf(altitudeCurrent));
        writer.name("altitudeend").value(String.valueOf(altitudeEnd));
        writer.name("altitudemax").value(String.valueOf(altitudeMax));
        writer.name("altitudemin").value(String.valueOf(altitudeMin));
        writer.name("altitudestart").value(String.valueOf(altitudeStart));
        writer.name("altitudeAscent").value(String.valueOf(getAltitudeAscent()));
        writer.name("altitudeDescent").value(String.valueOf(getAltitudeDescent()));
        writer.name("calories").value(String.valueOf(calories));
        writer.name("elapsedSeconds").value(String.valueOf(elapsedSeconds));
        writer.name("primarySourceSpeedDistance").value(primarySourceSpeedDistance);
        // Keys take the source as prefix, so a GPS source writes "gps_distance" and
        // "gps_maxspeed".
        writer.name(String.format("%s_distance", primarySourceSpeedDistance)).value(String.valueOf(distance));
        writer.name(String.format("%s_maxspeed", primarySourceSpeedDistance)).value(String.valueOf(maxspeed));
        writer.name("maxBPM").value(String.valueOf(maxBPM));
        writer.name("minBPM").value(String.valueOf(minBPM));
        writer.name("readCountBPM").value(String.valueOf(bpmReadCount));
        writer.name("totalBeats").value(String.valueOf(totalBeats));
        writer.name("maxRPM").value(String.valueOf(maxRPM));
        writer.name("minRPM").value(String.valueOf(minRPM));
        writer.name("readCountRPM").value(String.valueOf(numRpmReadings));
        writer.name("totalRPM").value(String.valueOf(totalRPM));
        writer.name("maxWatt").value(String.valueOf(maxWatts));
        writer.name("minWatt").value(String.valueOf(minWatts));
        writer.name("readCountWatt").value(String.valueOf(wattsReadCount));
        writer.name("totalWatt").value(String.valueOf(totalWatts));
        writer.name("wattsAvg").value(String.valueOf(getAvgWattsValue()));
        writer.name("wattsAvgPerKg").value(String.valueOf(wattsPerKg));
        writer.name("maxWattsAvgPerKg").value(String.valueOf(maxWattsPerKg));
        writer.name("startTime").value(DateUtil.formatDate(startTime));
        writer.name("totalDurationSeconds").value(String.valueOf(totalDurationSeconds));
        writer.name("footpodStrideCount").value(String.valueOf(getStrides()));
        writer.name("footpodElapsedSecondsInterval").value(String.valueOf(elapsedSecondsForReadingInterval));
        writer.name("avgResistance").value(String.valueOf(getAvgResistanceValue()));
        writer.name("maxResistance").value(String.valueOf(getMaxResistanceValue()));
        writer.name("totalResistance").value(String.valueOf(totalResistance));
        writer.name("resistanceReadCount").value(String.valueOf(resistanceReadCount));

        String originalWorkoutTypeOtherDef = null;
        int ecomoduleId = workoutType;
        // Types that are not original are written as OTHER with their title, which summaryFromJson
        // uses to find them again; workoutTypeDef must be set.
        if (!WorkoutTypeDefManager.isWorkoutTypeDefinitionAnOriginalWorkoutType(workoutTypeDef))
        {
            ecomoduleId = WorkoutType.OTHER;
            originalWorkoutTypeOtherDef = workoutTypeDef.getTitle();
        }

        writer.name("ecomodule").value(String.valueOf(ecomoduleId));
        if (originalWorkoutTypeOtherDef != null)
            writer.name("otherWorkoutTypeName").value(originalWorkoutTypeOtherDef);
        String isLocationIndoors = (isLocationIndoors() ? "YES" : "NO");
        writer.name("isLocationIndoors").value(isLocationIndoors);
        // The create fields describe the device writing now, not the stored ones.
        writer.name("createAndroidVersion").value(DeviceConfig.getAndroidVersion());
        writer.name("createAppVersion").value(AppBuild.getAppName() + AppBuild.getAppVersion());
        writer.name("createDevice").value(DeviceConfig.getDeviceInfo());

        // Sensor flags are only sent in streaming mode.
        if (isStreamingUploadMode())
        {
            String hasGPSDataStr = (hasGPSData() ? "YES" : "NO");
            String hasHeartDataStr = (hasHeartData() ? "YES" : "NO");
            String hasCadenceDataStr = (hasCadenceData() ? "YES" : "NO");
            String hasPowerDataStr = (hasPowerData() ? "YES" : "NO");
            writer.name("gpsSensor").value(hasGPSDataStr);
            writer.name("heartSensor").value(hasHeartDataStr);
            writer.name("cadenceSensor").value(hasCadenceDataStr);
            writer.name("powerSensor").value(hasPowerDataStr);
            // These three sensors are always reported as absent.
            writer.name("footPodSensor").value("NO");
            writer.name("speedAndCadenceSensor").value("NO");
            writer.name("speedSensor").value("NO");
            if (isAssessmentCompleted())
                writer.name("isCompletedAssessment").value("YES");
            else
                writer.name("isCompletedAssessment").value("NO");
        }

        writer.endObject();
    }

    /**
     * Given a stream this method builds a JSON string from the name/value pairs in it.
     * When the stream is closed, the string is parsed into a JSONObject and handed off to the
     * all purpose parser. Snapshots, recovery snapshots, splits and the ghost are
     * streamed separately into their own collections.
     *
     * @param reader
     * @param listener
     * @throws IOException
     * @throws JsonSyntaxException
     */
    @Override
    public void fromJsonStream(JsonReader reader, JsonStreamerListener listener) throws IOException,
            JsonSyntaxException
    {
        //Because the object structure uses a singular object we need to write the name tags for things that are outside the arrays that are used
        //as the complex objects that need to be deserialized
        boolean loop = true;
        // Rebuilds the non-array fields as JSON text while the big arrays go straight into lists.
        String jsonString = "";

        // Lenient reading accepts loosely formed input.
        reader.setLenient(true);
        try
        {
            while (loop)
            {
                JsonToken token = reader.peek();

                switch (token)
                {
                    case BEGIN_ARRAY:
                        reader.beginArray();
                        jsonString = jsonString + "[";
                        break;
                    case END_ARRAY:
                        reader.endArray();
                        jsonString = jsonString + "]";
                        // A comma follows unless the object closes next.
                        if (reader.peek() != JsonToken.END_OBJECT)
                        {
                            jsonString = jsonString + ",";
                        }

                        break;
                    case BEGIN_OBJECT:
                        reader.beginObject();
                        jsonString = jsonString + "{";
                        break;
                    case END_OBJECT:
                        reader.endObject();
                        jsonString = jsonString + "}";
                        JsonToken peek = reader.peek();
                        // Commas go between members; none before a close or at the end of the
                        // document.
                        if (peek != JsonToken.END_OBJECT && peek != JsonToken.END_DOCUMENT)
                        {
                            jsonString = jsonString + ",";
                        }

                        break;
                    case NAME:
                        String nextName = reader.nextName();
                        // These names are not copied into the text; their values are parsed into
                        // the lists directly.
                        if (nextName.equals("snapshots"))
                        {
                            streamSnapshots(reader, listener);
                        } else if (nextName.equals("recoverySnaps"))
                        {
                            streamRecoverySnapshots(reader);
                        } else if (nextName.equals("splits"))
                        {
                            streamSplits(reader);
                        }else if (nextName.equals("ghost")){
                            Log.e("Ghost","is coming");
                            // The ghost object is parsed in one step by streamGhost.
                            streamGhost(reader,listener,jsonString);
                        } else
                        {
                            // Other names are copied with a colon, waiting for their value.
                            jsonString = jsonString + "\"" + nextName + "\"";
                            jsonString = jsonString + ":";
                        }

                        break;
                    case STRING:
                        String value = reader.nextString();
                        // Strings are copied inside quotes.
                        jsonString = jsonString + "\"" + value + "\"";
                        peek = reader.peek();
                        if (peek != JsonToken.END_OBJECT && peek != JsonToken.END_ARRAY)
                        {
                            jsonString = jsonString + ",";
                        }

                        break;
                    case NUMBER:
                        String numberVal = reader.nextString();
                        // Numbers are copied as quoted strings: 12.5 becomes "12.5", which the
                        // JSONUtils getters read back.
                        jsonString = jsonString + "\"" + numberVal + "\"";
                        peek = reader.peek();
                        if (peek != JsonToken.END_OBJECT && peek != JsonToken.END_ARRAY)
                        {
                            jsonString = jsonString + ",";
                        }

                        break;
                    case BOOLEAN:
                        boolean boolVal = reader.nextBoolean();
                        // Booleans become "true" or "false" strings.
                        jsonString = jsonString + "\"" + Boolean.toString(boolVal) + "\"";
                        peek = reader.peek();
                        if (peek != JsonToken.END_OBJECT && peek != JsonToken.END_ARRAY)
                        {
                            jsonString = jsonString + ",";
                        }

                        break;
                    case NULL:
                        // Nulls are consumed without writing anything.
                        reader.nextNull();
                        break;
                    case END_DOCUMENT:
                        loop = false;
                        break;
                    default:
                        //DO NOTHING

                }
            }
        } finally
        {
            reader.close();
            // Runs in finally, so fromJson is applied to whatever text was collected, even after
            // an error.
            JSONObject jsonObject = JSONUtils.getJSONObjectFromString(jsonString);
            fromJson(jsonObject);
        }
    }

    private void streamGhost(JsonReader reader,JsonStreamerListener listener, String string) throws IOException {

        DebugLog.i("WorkoutObject", "Streaming Splits");

        Gson gson = new Gson();
        // Gson reads the ghost object straight from the reader.
        Ghost ghosts  = gson.fromJson(reader, Ghost.class);
        setGhostSnapShots(ghosts);
    }

    /**
     * Parse the the snapshots.  This is an array of objects that are
     * added to the snapshot list
     *
     * @param reader JsonReader object
     * @throws IOException
     * @throws JsonSyntaxException
     */
    void streamSnapshots(JsonReader reader, JsonStreamerListener listener) throws IOException, JsonSyntaxException
    {
        DebugLog.i("WorkoutObject", "Streaming Snapshots");

        //if the first token is not an array then we don't care
        if (reader.peek() != JsonToken.BEGIN_ARRAY)
        {
            // Anything other than an array is skipped with a log.
            DebugLog.e("WorkoutObject", "Other item for snapshots found: " + reader.toString());
            return;
        }

        //
        // first we need to construct the GSON builder so we can parse out each snapshot
        //
        Gson gson = new Gson();

        //start the array
        reader.beginArray();

        // Progress uses elapsed seconds over the reading interval: 3600 s at 5 s gives 720, so 360
        // snapshots report 50.
        int expectedSnapshotCount = elapsedSeconds / SensorService.getReadingIntervalInSeconds();
        int timesAround = 0;
        while (reader.hasNext())
        {
            try
            {
                WSnapshot snap = gson.fromJson(reader, WSnapshot.class);

                // Snapshots are appended, so the list should be empty before streaming starts.
                snapshotArray.add(snap);
            } catch (NumberFormatException ex)
            {
                // A number error drops only that snapshot and parsing goes on.
                DebugLog.e("WorkoutObject", "streamSnapshots: NumberFormatException: on snapshot " + timesAround + " : " + ex);

            } catch (Exception ex)
            {
                DebugLog.e("WorkoutObject", "Fatal Exception: parsing snapshots: " + ex);
                // Any other error stops parsing with an IOException.
                throw new IOException();
            }

            // Progress is only reported with a listener and a non-zero expected count.
            if (listener != null && expectedSnapshotCount != 0)
            {
                listener.onProgress((int) ((float) timesAround / expectedSnapshotCount * 100.0F));
            }

            timesAround++;
        }
        reader.endArray();
    }

    /**
     * Parse the the recovery snapshots.  This is an array of objects that are
     * added to the recovery snapshot list
     *
     * @param reader JsonReader object
     * @throws IOException
     * @throws JsonSyntaxException
     */
    void streamRecoverySnapshots(JsonReader reader) throws IOException, JsonSyntaxException
    {
        DebugLog.i("WorkoutObject", "Streaming Recovery Snapshots");

        //if the first token is not an array then we don't care
        if (reader.peek() != JsonToken.BEGIN_ARRAY)
        {
            // Non-array values are skipped, as for snapshots.
            DebugLog.e("WorkoutObject", "Other item for recovery snapshots found: " + reader.toString());
            return;
        }

        //
        // first we need to construct the GSON builder so we can parse out each snapshot
        //
        Gson gson = new Gson();

        //start the array
        reader.beginArray();
        while (reader.hasNext())
        {
            // Unlike snapshots, a bad item here stops the whole stream.
            WSnapshot snap = gson.fromJson(reader, WSnapshot.class);
            aryRecoverySnapshots.add(snap);
        }
        reader.endArray();
    }

    /**
     * Parse the Splits and add them to the list of splits
     *
     * @param reader
     * @throws IOException
     */
    void streamSplits(JsonReader reader) throws IOException
    {
        DebugLog.i("WorkoutObject", "Streaming Splits");

        // Splits are appended in stream order.
        if (reader.peek() != JsonToken.BEGIN_ARRAY)
        {
            DebugLog.e("WorkoutObject", "Other item for splits found: " + reader.toString());
            return;
        }

        Gson gson = new Gson();
        reader.beginArray();
        //Java type must be known
        while (reader.hasNext())
        {
            WSplit splits = gson.fromJson(reader, WSplit.class);
            splitsArray.add(splits);
        }
        reader.endArray();
    }

    /**
     * Populate the Json detail view with the up-to-date workout
     * summary information.
     */
    JSONObject getWorkoutDetailPayload()
    {
        // Same keys as writeSummary, but the sensor flags are always added.
        JSONObject workoutDetailPayload = new JSONObject();
        JSONUtils.put(workoutDetailPayload, "accountID", ElvalioAccount.getInstance(ElvalioApplication.get()).getAccountId());
        JSONUtils.put(workoutDetailPayload, "altitudeavg", String.valueOf(altitudeAvg));
        JSONUtils.put(workoutDetailPayload, "altitudecurrent", String.valueOf(altitudeCurrent));
        JSONUtils.put(workoutDetailPayload, "altitudeend", String.valueOf(altitudeEnd));
        JSONUtils.put(workoutDetailPayload, "altitudemax", String.valueOf(altitudeMax));
        JSONUtils.put(workoutDetailPayload, "altitudemin", String.valueOf(altitudeMin));
        JSONUtils.put(workoutDetailPayload, "altitudestart", String.valueOf(altitudeStart));
        JSONUtils.put(workoutDetailPayload, "altitudeAscent", String.valueOf(getAltitudeAscent()));
        JSONUtils.put(workoutDetailPayload, "altitudeDescent", String.valueOf(getAltitudeDescent()));
        JSONUtils.put(workoutDetailPayload, "calories", String.valueOf(calories));
        JSONUtils.put(workoutDetailPayload, "elapsedSeconds", String.valueOf(elapsedSeconds));
        JSONUtils.put(workoutDetailPayload, "primarySourceSpeedDistance", primarySourceSpeedDistance);
        JSONUtils.put(workoutDetailPayload, String.format("%s_distance", primarySourceSpeedDistance), String.valueOf(distance));
        JSONUtils.put(workoutDetailPayload, String.format("%s_maxspeed", primarySourceSpeedDistance), String.valueOf(maxspeed));
        JSONUtils.put(workoutDetailPayload, "maxBPM", String.valueOf(maxBPM));
        JSONUtils.put(workoutDetailPayload, "minBPM", String.valueOf(minBPM));
        JSONUtils.put(workoutDetailPayload, "readCountBPM", String.valueOf(bpmReadCount));
        JSONUtils.put(workoutDetailPayload, "totalBeats", String.valueOf(totalBeats));
        JSONUtils.put(workoutDetailPayload, "maxRPM", String.valueOf(maxRPM));
        JSONUtils.put(workoutDetailPayload, "minRPM", String.valueOf(minRPM));
        JSONUtils.put(workoutDetailPayload, "readCountRPM", String.valueOf(numRpmReadings));
        JSONUtils.put(workoutDetailPayload, "totalRPM", String.valueOf(totalRPM));
        JSONUtils.put(workoutDetailPayload, "maxWatt", String.valueOf(maxWatts));
        JSONUtils.put(workoutDetailPayload, "minWatt", String.valueOf(minWatts));
        JSONUtils.put(workoutDetailPayload, "readCountWatt", String.valueOf(wattsReadCount));
        JSONUtils.put(workoutDetailPayload, "totalWatt", String.valueOf(totalWatts));
        JSONUtils.put(workoutDetailPayload, "wattsAvg", String.valueOf(getAvgWattsValue()));
        JSONUtils.put(workoutDetailPayload, "wattsAvgPerKg", String.valueOf(wattsPerKg));
        JSONUtils.put(workoutDetailPayload, "maxWattsAvgPerKg", String.valueOf(maxWattsPerKg));
        JSONUtils.put(workoutDetailPayload, "startTime", DateUtil.formatDate(startTime));
        JSONUtils.put(workoutDetailPayload, "totalDurationSeconds", String.valueOf(totalDurationSeconds));
        JSONUtils.put(workoutDetailPayload, "footpodStrideCount", String.valueOf(getStrides()));
        JSONUtils.put(workoutDetailPayload, "footpodElapsedSecondsInterval", String.valueOf(elapsedSecondsForReadingInterval));
        JSONUtils.put(workoutDetailPayload, "avgResistance", String.valueOf(getAvgResistanceValue()));
        JSONUtils.put(workoutDetailPayload, "maxResistance", String.valueOf(getMaxResistanceValue()));
        JSONUtils.put(workoutDetailPayload, "totalResistance", String.valueOf(totalResistance));
        JSONUtils.put(workoutDetailPayload, "resistanceReadCount", String.valueOf(resistanceReadCount));

        String originalWorkoutTypeOtherDef = null;
        int ecomoduleId = workoutType;
        if (!WorkoutTypeDefManager.isWorkoutTypeDefinitionAnOriginalWorkoutType(workoutTypeDef))
        {
            ecomoduleId = WorkoutType.OTHER;
            originalWorkoutTypeOtherDef = workoutTypeDef.getTitle();
        }

        JSONUtils.put(workoutDetailPayload, "ecomodule", String.valueOf(ecomoduleId));
        if (originalWorkoutTypeOtherDef != null)
            JSONUtils.put(workoutDetailPayload, "otherWorkoutTypeName", originalWorkoutTypeOtherDef);
        String isLocationIndoors = (isLocationIndoors() ? "YES" : "NO");
        JSONUtils.put(workoutDetailPayload, "isLocationIndoors", isLocationIndoors);
        JSONUtils.put(workoutDetailPayload, "createAndroidVersion", DeviceConfig.getAndroidVersion());
        JSONUtils.put(workoutDetailPayload, "createAppVersion", AppBuild.getAppName() + AppBuild.getAppVersion());
        JSONUtils.put(workoutDetailPayload, "createDevice", DeviceConfig.getDeviceInfo());

        String hasGPSDataStr = (hasGPSData() ? "YES" : "NO");
        String hasHeartDataStr = (hasHeartData() ? "YES" : "NO");
        String hasCadenceDataStr = (hasCadenceData() ? "YES" : "NO");
        String hasPowerDataStr = (hasPowerData() ? "YES" : "NO");

        JSONUtils.put(workoutDetailPayload, "gpsSensor", hasGPSDataStr);
        JSONUtils.put(workoutDetailPayload, "heartSensor", hasHeartDataStr);
        JSONUtils.put(workoutDetailPayload, "cadenceSensor", hasCadenceDataStr);
        JSONUtils.put(workoutDetailPayload, "powerSensor", hasPowerDataStr);
        JSONUtils.put(workoutDetailPayload, "footPodSensor", "NO");
        JSONUtils.put(workoutDetailPayload, "speedAndCadenceSensor", "NO");
        JSONUtils.put(workoutDetailPayload, "speedSensor", "NO");

        if (isAssessmentCompleted())
            JSONUtils.put(workoutDetailPayload, "isCompletedAssessment", "YES");
        else
            JSONUtils.put(workoutDetailPayload, "isCompletedAssessment", "NO");

        return workoutDetailPayload;
    }

    // ------------------------------------------------------------------------------------------
    // receive completed workout from server and populate workout values
    //

    public void fromJson(JSONObject objectData) {
        // A null input is logged and nothing changes.
        if (objectData == null) {
            DebugLog.e("WorkoutObject", "fromJson: data passed in is null");
            return;
        }

        DebugLog.i("WorkoutObject", "JSONModel: " + JSONUtils.toString(objectData, 3));

        // Server replies may wrap the data in "response".
        if (objectData.has("response")) {
            objectData = JSONUtils.getJSONObject(objectData, "response");
        }

        // A server error is logged and nothing changes.
        if (objectData.has("error")) {
            JSONObject errorObject = JSONUtils.getJSONObject(objectData, "error");
            DebugLog.e("WorkoutObject", String.format("Server error: Code=%s, and Message=%s",JSONUtils.getString(errorObject, "code"), JSONUtils.getString(errorObject, "message")));
            return;
        }

        // The fields below are read from the "workout" object.
        JSONObject dataObject = JSONUtils.getJSONObject(objectData,"workout");

        String dateString = JSONUtils.getString(dataObject, "date");
        // The date is parsed with a fixed pattern and no zone.
        startTime = DateUtil.dateFromString(dateString, "yyyy-MM-dd'T'HH:mm:ss");

        dateUTC = JSONUtils.getString(dataObject, "dateUTC");

        // Who owns the workout, and who shared it may matter.

        shareId = JSONUtils.getString(dataObject, "shareId");
        sharePermission = JSONUtils.getBoolean(dataObject, "sharePermission");
        isManualEntry = JSONUtils.getBoolean(dataObject, "manual");
        workoutId = JSONUtils.getString(dataObject,"id");
        // The summary comes first: it sets workoutTypeDef, which the ActiveRoutine below needs.
        summaryFromJson(JSONUtils.getJSONObject(dataObject,"summary"));
        tagsFromJson(JSONUtils.getJSONArray(dataObject, "tags"));

        // description

        notes = new WorkoutNotes(JSONUtils.getJSONObject(dataObject,"description"));

        // Weather is only read when present.
        if (dataObject.has("weatherDetail")) {
            JSONObject obj = JSONUtils.getJSONObject(dataObject, "weatherDetail");
            weatherTemperature = JSONUtils.getInt(obj, "temperature");
            weatherStatus = JSONUtils.getInt(obj, "status");
        }

        if (dataObject.has("workout_key")) {
            workoutKey = JSONUtils.getString(dataObject, "workout_key");
        }

        // Zone sets from the server replace the ones chosen locally, and must be read before the
        // routine is built.
        if (dataObject.has("customZoneSet")) {
            DebugLog.i("WorkoutObject", "Getting Heart Zone Set");
            heartZoneSet = new TargetHeartZoneSet(JSONUtils.getJSONObject(dataObject, "customZoneSet"));
        }

        if (dataObject.has("customPowerZoneSet")) {
            DebugLog.i("WorkoutObject", "Getting Power Zone Set");
            powerZoneSet = new TargetPowerZoneSet(JSONUtils.getJSONObject(dataObject, "customPowerZoneSet"));
        }

        if (dataObject.has("assessmentResults")) {
            DebugLog.i("WorkoutObject", "Getting Assessment Results");
            assessmentResults = AssessmentResults.fromJson(mContext, JSONUtils.getJSONObject(dataObject, "assessmentResults"));
        }

        if (dataObject.has("routine")) {
            DebugLog.i("WorkoutObject", "Getting Routine");
            // The routine object is read twice, once as a RoutineDef and once through Gson as a
            // Routine.
            routineDef = new RoutineDef(JSONUtils.getJSONObject(dataObject, "routine"));

            Gson gson = new Gson();
            Routine routine = gson.fromJson(JSONUtils.getJSONObject(dataObject, "routine").toString(), Routine.class);
            // Uses the workoutTypeDef and heartZoneSet set above, so this must stay after them.
            activeRoutine = new ActiveRoutine(routine, workoutTypeDef, heartZoneSet);
            Log.e("ghostWorkoutRoutine", " "+routine);
        }

        if (dataObject.has("hasImages")) {
            DebugLog.i("WorkoutObject", "Getting Images");
            hasImages = JSONUtils.getBoolean(dataObject, "hasImages");
            // Images are only parsed when the flag is true.
            if (hasImages){
                Gson gson = new Gson();
                Type type = new TypeToken<List<WorkoutImage>>(){}.getType();
                workoutImages = gson.fromJson(JSONUtils.getJSONArray(dataObject, "images").toString(), type);
                DebugLog.e("WorkoutObject", "Wokrout Images: "+ (workoutImages.size()));
            }
        }

        // Arrays in the JSON replace the lists outright, while the streaming path appends to them.
        if (dataObject.has("snapshots")) {
            Gson gson = new Gson();
            Type type = new TypeToken<List<WSnapshot>>(){}.getType();
            snapshotArray = gson.fromJson(JSONUtils.getJSONArray(dataObject, "snapshots").toString(), type);
            DebugLog.e("WorkoutObject", "Snapshots: "+ (snapshotArray.size()));
        }

        if (dataObject.has("splits")) {
            Gson gson = new Gson();
            Type type = new TypeToken<List<WSplit>>(){}.getType();
            splitsArray = gson.fromJson(JSONUtils.getJSONArray(dataObject, "splits").toString(), type);
            DebugLog.e("WorkoutObject", "splitsArray: "+ (splitsArray.size()));
        }
        if (dataObject.has("recoverySnaps")) {
            Gson gson = new Gson();
            Type type = new TypeToken<List<WSnapshot>>(){}.getType();
            aryRecoverySnapshots = gson.fromJson(JSONUtils.getJSONArray(dataObject, "recoverySnaps").toString(), type);
            DebugLog.e("WorkoutObject", "aryRecoverySnapshots: "+ (aryRecoverySnapshots.size()));
        }
    }

    // ------------------------------------------------------------------------------------------
    // populate workout summary values from JSON
    //
    void summaryFromJson (JSONObject summary){

        // 1024 is the "other" workout type, resolved by its title
        workoutType = JSONUtils.getInt(summary, "ecomodule");
        // The OTHER type is resolved back through its title, reversing writeSummary.
        if (workoutType == WorkoutType.OTHER) {

            String otherWorkoutTypeName = JSONUtils.getString(summary, "otherWorkoutTypeName");
            if (otherWorkoutTypeName != null) {
                WorkoutTypeDef foundWorkoutDef = WorkoutTypeDefManager.getWorkoutTypeDefinitionForWorkoutTypeTitle(otherWorkoutTypeName);
                if (foundWorkoutDef != null) {
                    workoutType = foundWorkoutDef.getWorkoutType();
                }
            }
        }

        // The definition is refreshed for the resolved type.
        workoutTypeDef = WorkoutTypeDefManager.getWorkoutTypeDefinition(workoutType);

        elapsedSeconds = JSONUtils.getInt(summary, "elapsedSeconds");
        maxBPM = JSONUtils.getFloat(summary, "maxBPM");
        minBPM = JSONUtils.getFloat(summary, "minBPM");
        calories = JSONUtils.getFloat(summary, "calories");
        totalBeats = JSONUtils.getFloat(summary, "totalBeats");
        bpmReadCount = JSONUtils.getFloat(summary, "readCountBPM");
        maxRPM = JSONUtils.getFloat(summary, "maxRPM");
        minRPM = JSONUtils.getFloat(summary, "minRPM");
        totalRPM = JSONUtils.getFloat(summary, "totalRPM");
        numRpmReadings = JSONUtils.getFloat(summary, "readCountRPM");
        maxWatts = JSONUtils.getFloat(summary, "maxWatt");
        minWatts = JSONUtils.getFloat(summary, "minWatt");
        totalWatts = JSONUtils.getFloat(summary, "totalWatt");
        wattsReadCount = JSONUtils.getFloat(summary, "readCountWatt");

        // Stored W/kg values are used when not recording.
        wattsPerKg = JSONUtils.getFloat(summary, "wattsAvgPerKg");
        maxWattsPerKg = JSONUtils.getFloat(summary, "maxWattsAvgPerKg");

        // Footpod interval time feeds the average pace, speed and step rates.
        elapsedSecondsForReadingInterval = JSONUtils.getInt(summary, "footpodElapsedSecondsInterval");
        avgResistance = JSONUtils.getFloat(summary, "avgResistance");
        maxResistance = JSONUtils.getFloat(summary, "maxResistance");
        totalResistance = JSONUtils.getFloat(summary, "totalResistance");
        resistanceReadCount = JSONUtils.getFloat(summary, "resistanceReadCount");

        // The cast truncates the stride count before it is doubled: 900.7 strides give 1800 steps.
        steps = (int) JSONUtils.getFloat(summary, "footpodStrideCount") * 2;

        altitudeCurrent = JSONUtils.getFloat(summary, "altitudecurrent");
        altitudeEnd = JSONUtils.getFloat(summary, "altitudeend");
        altitudeMax = JSONUtils.getFloat(summary, "altitudemax");
        altitudeMin = JSONUtils.getFloat(summary, "altitudemin");
        altitudeStart = JSONUtils.getFloat(summary, "altitudestart");

        accountID = JSONUtils.getString(summary, "accountID");

        // A missing flag, or any value other than "YES", means outdoors.
        if (summary.has("isLocationIndoors")) {
            String isLocationIndoorAsString = JSONUtils.getString(summary, "isLocationIndoors");

            if ((isLocationIndoorAsString != null) && isLocationIndoorAsString.equals("YES")) {
                workoutLocation = WorkoutType.WorkoutLocation.WORKOUT_LOCATION_INDOORS;
            } else {
                workoutLocation = WorkoutType.WorkoutLocation.WORKOUT_LOCATION_OUTDOORS;
            }
        } else {
            workoutLocation = WorkoutType.WorkoutLocation.WORKOUT_LOCATION_OUTDOORS;
        }

        // Only logged and written back later; distance below is read from the gps_ keys.
        primarySourceSpeedDistance = JSONUtils.getString(summary, "primarySourceSpeedDistance");
        DebugLog.i("WorkoutObject", "Primary Source: " + primarySourceSpeedDistance);

        // Legacy keys below fill in when these read 0.
        distance = JSONUtils.getFloat(summary, "gps_distance");
        DebugLog.i("WorkoutObject", "value found: Summary gps_distance = " + distance);

        maxspeed = JSONUtils.getFloat(summary, "gps_maxspeed");
        // The older "maxMPH" key is only used when the newer value is 0.
        if (summary.has("maxMPH") && (maxspeed == 0)) {
            maxspeed = JSONUtils.getFloat(summary, "maxMPH");
            DebugLog.i("WorkoutObject", "Legacy value found: Summary maxspeed = " + maxspeed);
        }

        if (summary.has("miles") && (distance == 0)) {
            distance = JSONUtils.getFloat(summary, "miles");
            DebugLog.i("WorkoutObject", "Legacy value found: Summary distance = " + distance);
        }

        // Metadata checked by checkLegacySpeedSupport.
        createAndroidVersion = JSONUtils.getString(summary, "createAndroidVersion");
        DebugLog.i("WorkoutObject", "CreateAndroidVersion: " + createAndroidVersion);
        createAppVersion = JSONUtils.getString(summary, "createAppVersion");
        DebugLog.i("WorkoutObject", "CreateAppVersion: " + createAppVersion);
        createDevice = JSONUtils.getString(summary, "createDevice");
        DebugLog.i("WorkoutObject", "CreateDevice: " + createDevice);
    }

    // ------------------------------------------------------------------------------------------
    // tagsFromJson
    //
    void tagsFromJson (JSONArray arrayOfTags ){

        if (arrayOfTags == null) {
            DebugLog.e("WorkoutObject","No Tags Array found.");
            return;
        }

        // Tags are appended to the existing list.
        for (int i = 0; i <arrayOfTags.length(); i++)
        {

            try {
                String encodedTag = arrayOfTags.getString(i);

                // Decodes what toJsonStream encoded; entries that fail to read are skipped.
                String decodedTag = StringUtil.decodeStringForJSON(encodedTag);

                aryTags.add(decodedTag);

            } catch (JSONException e) {
                // don't add tag
            }
        }
    }

    @Override
    public boolean isIOSCreatedWorkout() {
        return createIOSVersion != null;
    }

    @Override
    public boolean checkLegacySpeedSupport() {
            // Legacy means no iOS version and none of the Android creation metadata.
            if ((!isIOSCreatedWorkout()) &&
                (createAppVersion == null) &&
                (createAndroidVersion == null) &&
                (createDevice == null))
                {
                return true;
                }
            return false;
    }

    @Override
    public String getRideElapsedTimeTitle() {
        return "Ride Time";
    }

    @Override
    public String getTotalElapsedTimeTitle() {
        return "Total Time";
    }

    @Override
    public int convertPaceToTimeInSeconds(float inPaceTime) {
        // Decimal minutes to seconds: 7.5 gives 7 × 60 + 0.5 × 60 = 450.
        int intPart = (int) inPaceTime;
        float fracPart = inPaceTime - intPart;
        return (int) ((intPart * 60) + (fracPart * 60.0f));
    }

    @Override
    public void subscribe(ObservableEmitter<Workout> emitter) throws Exception {
        // The observable is published and connected in setupObservable, so this runs once for the
        // shared upstream, on the main thread.
        DebugLog.i("WorkoutObject", "subscribed to workout with id: " + workoutId);
        this.emitter = emitter;
    }

    public ConnectableObservable<Workout> getObservable() {
        return observable;
    }

    @Override
    public ObservableEmitter<Workout> getEmitter() {
        return emitter;
    }

    @Override
    public void emit() {
        // Until subscribe has stored the emitter, emit() does nothing and the update is lost.
        if (this.emitter != null) {
            this.emitter.onNext(this);
        }
    }

    private void setupObservable() {
        // Subscribing and observing both happen on the main thread, and publish shares one
        // upstream among all observers.
        observable = Observable.create(this)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .publish();
        // Connecting at once starts the upstream subscription without waiting for an observer.
        observable.connect();
    }


    /**
     * -1 means no bearing and gives an empty string.
     */
    private String getDirectionFromDegrees(double degrees) {
        String strReturn = "";

        if(degrees == -1)
            return strReturn;

        // Negative bearings are brought into 0 to 360 first.
        if (degrees < 0)
            degrees += 360;

        // Shifting by 22.5 centres each 45 degree sector: 350 becomes 372.5, then 12.5, so "N";
        // 100 becomes 122.5, so "E".
        degrees += 22.5;
        if (degrees > 360)
            degrees = degrees - 360.0;

        if (degrees < 45)
            strReturn = "N";
        else if(degrees < 90)
            strReturn = "NE";
        else if(degrees < 135)
            strReturn = "E";
        else if(degrees < 180)
            strReturn = "SE";
        else if(degrees < 225)
            strReturn = "S";
        else if(degrees < 270)
            strReturn = "SW";
        else if(degrees < 315)
            strReturn = "W";
        else if(degrees < 360)
            strReturn = "NW";

        return strReturn;
    }

    @Override
    public String getDirectoryName() {
        // Folder name used for workout files.
        return "workouts";
    }

    @Override
    public String getCurrMPHTitle() {
        // The title stays "mph" for any unit setting.
        return "mph";
    }

    @Override
    public String getCurrBPMTitle() {
        return "bpm";
    }

    @Override
    public String getCaloriesTitle() {
        return "cals";
    }

    @Override
    public String getRollingCaloriesPerMinuteTitle() {
        return "cpm";
    }

    @Override
    public String getAverageCaloriesPerMinuteTitle() {
        return "avg cpm";
    }

    @Override
    public String getRollingCaloriesPerMinuteForZonePreferenceTitle() {
        return "cpm";
    }

    @Override
    public String getAverageCaloriesPerMinuteForZonePreferenceTitle() {
        return "avg cpm";
    }

    @Override
    public String getBPMPercentTitle() {
        return "mhr";
    }

    @Override
    public String getTargetZoneBPMRangeTitle() {
        return "";
    }

    @Override
    public String getRangeCurrentZoneTitle() {
        return "";
    }

    @Override
    public String getTimeRemainingInTargetZoneTitle() {
        return "rem in zone";
    }


    @Override
    public String getRPMTitle() {
        return "rpm";
    }

    @Override
    public String getFootPodStepCountTitle() {
        return "steps";
    }

    @Override
    public String getFootPodAvgStepsTitle() {
        return "spm";
    }

    @Override
    public String getFootPodStrideCountTitle() {
        return "strides";
    }

    @Override
    public String getFootPodAvgStridesTitle() {
        return "spm";
    }

    @Override
    public String getMaxBPMTitle() {
        return "max bpm";
    }

    @Override
    public String getMinBPMTitle() {
        return "min bpm";
    }

    @Override
    public String getAvgBPMTitle() {
        return "avg bpm";
    }

    @Override
    public String getMaxRPMTitle() {
        return "max rpm";
    }

    @Override
    public String getMaxWattsTitle() {
        return "max watts";
    }

    @Override
    public String getAvgWattsTitle() {
        return "avg watts";
    }

    @Override
    public String getAvgRPMTitle() {
        return "avg rpm";
    }

    @Override
    public String getWattsTitle() {
        return "watts";
    }

    @Override
    public String getElapsedTimeTitle() {
        return "";
    }

    @Override
    public String getRemainingTimeTitle() {
        return "rem";
    }
}
