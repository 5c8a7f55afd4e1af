package com.elvalio.kit.workout;

import android.content.Context;
import android.location.Location;
import com.elvalio.app.model.workout.routine.Ghost;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JsonStreamer;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.routines.ActiveRoutine;
import com.elvalio.kit.routines.RoutineDef;
import com.elvalio.kit.targetzones.TargetHeartZoneSet;
import com.elvalio.kit.targetzones.TargetHeartZoneSetList;
import com.elvalio.kit.targetzones.TargetPowerZoneSet;
import com.elvalio.kit.targetzones.TargetPowerZoneSetList;
import com.elvalio.kit.util.StringUtil;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.observables.ConnectableObservable;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Model object containing all data returned during/after a workout, such
 * as snapshots, splits, duration times, etc.
 */
public class Workout implements WorkoutPresenter, JsonStreamer.JsonStreamable, ObservableOnSubscribe<Workout>
{

    private static final String TAG = "WorkoutObject";

    private static final int WORKOUT_HYSTERESIS_STRADDLING_BOUNDARY = 3;

    private static final int NUMBER_OF_DATA_POINTS_TO_AVERAGE_MAX_PACE_SPEED = 9;

    private static final int NUMBER_OF_SNAPSHOTS_TO_SMOOTH_MAX_CADENCE = 9;

    // WorkoutRecord temp archive file identifiers
    public static final String WORKOUT_RECORD_TEMP_ID_PREFIX = "TID";
    public static final String WORKOUT_RECORD_TEMP_ARCHIVE_FILE_SUFFIX = "streaming_mode_temp_file";


    //region STATIC OBJECT VARIABLES

    private static DateFormat descriptionFormatter =
            DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT);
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
     * getDateFormatSymbols() returns a copy, so the edited symbols have to be set back on each
     * formatter. Both formatters then print the marker as lowercase "am"/"pm" whatever the locale
     * supplies.
     */
    static
    {
        DateFormatSymbols symbols = timeFormatter.getDateFormatSymbols();
        symbols.setAmPmStrings(new String[]{"am", "pm"});
        timeFormatter.setDateFormatSymbols(symbols);
        ampmFormatter = new SimpleDateFormat("a", Locale.getDefault());
        symbols = ampmFormatter.getDateFormatSymbols();
        symbols.setAmPmStrings(new String[]{"am", "pm"});
        ampmFormatter.setDateFormatSymbols(symbols);
    }

    //endregion
    // region INSTANCE VARIABLES
    String accountID;
    int currentRamp;
    String createDevice;
    String createAppVersion;
    String createAndroidVersion;
    String createIOSVersion;
    protected Profile profile;
    Date startTime;
    float avgResistance;
    float calories;
    float fatCalories;
    float kilojoules;
    float age;
    float wattsPerKg;
    float maxWattsPerKg;
    float currResistance;
    float minBPM;
    float maxResistance;
    float currBPM;
    float maxBPM;
    float bpmReadCount;
    float resistanceReadCount;
    float wattsReadCount;
    float currRPM;
    float maxRPM;
    float minRPM;
    float totalRPM;
    float totalWatts;
    float numRpmReadings;
    float maxspeed;
    float currMPH;
    float distance;
    float watts;
    float minWatts;
    float maxWatts;
    float altitudeMin;
    float altitudeStart;
    float altitudeCurrent;
    Date lastChangeDate;
    Date syncTransactionDate;
    int steps;
    int currStepsPerMinute;
    int maxStepsPerMinute;
    int elapsedSeconds;
    int elapsedSecondsForReadingInterval;
    float lastBMRCalorieCalc;
    float runningCalorieCalc;
    float currentSplitAvgSpeed;
    float currentSplitDistance;
    float maxWattsForSplit;
    float maxBPMForSplit;
    float maxSpeedForSplit;
    float bpmRecoveryReadCount;
    int elapsedSecondsCurrentSplit;
    float maxRPMForSplit;
    float totalResistance;
    public boolean hasImages;
    float totalBeats;
    float totalRecoveryBeats;
    int timeInAboveZones;
    int timeInBelowZones;
    int timeInOtherZones;
    Date startTimeCurrentSplit;
    ArrayList<String> aryTags;
    public float currentIntervalTotalTime = 0;
    private ActiveRoutine activeRoutine;
    ArrayList<WSplit> splitsArray;
    ArrayList<WSnapshot> snapshotArray;
    private Context mContext;

    ArrayList<WSnapshot> aryRecoverySnapshots;
    AssessmentResults assessmentResults;
    Location currentCoordinate;
    float altitudeAvg;
    float altitudeEnd;
    float altitudeMax;
    int totalDurationSeconds;
    int totalSecondsPaused;
    float bmrPerMinute;
    public boolean isImageAdded;
    public ArrayList<WorkoutImage> workoutImages;
    int workoutType;
    private WorkoutTypeDef workoutTypeDef;
    RoutineDef routineDef;
    String workoutId;
    private String workoutKey;
    WorkoutNotes notes;
    boolean isRecording;
    boolean isManualEntry;
    boolean isStreamingUploadMode;
    String dateUTC;
    int weatherStatus;
    int weatherTemperature;
    TargetHeartZoneSet heartZoneSet;
    TargetPowerZoneSet powerZoneSet;
    boolean inRecovery;
    Date dateRecoveryStarted;

    int remainingIntervalSeconds;

    private ConnectableObservable<Workout> observable;

    private ObservableEmitter<Workout> emitter;

    private Ghost ghostSnapShots;

    private WorkoutType.WorkoutLocation workoutLocation;
    String primarySourceSpeedDistance = "gps";

    // workout share settings
    public String shareId;           // id used to build the share URL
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

        // The application context is kept rather than the caller's, so a Workout that lives long
        // does not hold on to an Activity.
        mContext = context.getApplicationContext();

        initData();

        setupObservable();

    }

    /**
     * Creates Profile instance, creates Workout Notes, and initializes
     * the various Arrays of Snapshots, Splits, and Recovery Snapshots.
     * Also initializes the ActiveRoutine and AssessmentResults
     */
    private void initData()
    {

        // The profile must be available here, because clearData() later reads the age and the
        // default power zone id from it.
        profile = Profile.getInstance(mContext);
        notes = new WorkoutNotes();
        snapshotArray = new ArrayList<>();
        splitsArray = new ArrayList<>();
        aryRecoverySnapshots = new ArrayList<>();
        aryTags = new ArrayList<>();
        activeRoutine = null;
        assessmentResults = null;
    }

    /**
     * Clears all data captured during this workout from initWorkoutStart()
     * or as data changes during the execution of the workout.
     */
    void clearData()
    {
        createDevice = null;
        createAndroidVersion = null;
        createAppVersion = null;
        createIOSVersion = null;
        assessmentResults = null;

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
        // Age is read from the profile again at every start, so profile changes apply to the next
        // workout.
        age = profile.getAge();
        // Fresh lists are created instead of clearing the old ones, so a list handed out earlier
        // by getSnapshotArray() keeps the previous workout's data and no longer receives new
        // snapshots.
        snapshotArray = new ArrayList<>();
        splitsArray = new ArrayList<>();
        aryRecoverySnapshots = new ArrayList<>();

        // The first zone set that lists this workout type wins and ends the search. A set listing
        // -1 is only kept as a fallback, and a later -1 set replaces an earlier one, so the last
        // default in list order is used when no set matches exactly. heartZoneSet is not reset
        // before the loop, so with no match at all the value from an earlier call remains.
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
        if (heartZoneSet == null)
        {
            heartZoneSet = TargetHeartZoneSetList.getInstance(mContext).getZoneSetById("digifit_default_zones");
        }


        // Same selection rule as for heart zones: an exact workout type match stops the search,
        // otherwise the last set listing -1 is kept. A value from an earlier call also survives
        // when nothing matches.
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
        if (powerZoneSet == null)
        {
            String powerZoneID = profile.getDefaultPowerRateZoneSetId();
            powerZoneSet = TargetPowerZoneSetList.getInstance(mContext).getZoneSetById(powerZoneID);
        }


        // Both zone sets can still be null at this point. Only a log entry is written, so any code
        // reading heartZoneSet or powerZoneSet must handle null.
        if (heartZoneSet == null)
        {
            DebugLog.e(TAG, "getZoneSetById: returned null");
        }

        if (powerZoneSet == null)
        {
            DebugLog.d(TAG, "getPowerZoneSetByID: returned null");
        }

        notes = new WorkoutNotes();
        // All altitude fields start at the same value -999999, and any check for "no altitude yet"
        // must compare against exactly this number.
        altitudeCurrent = -999999;
        altitudeStart = -999999;
        altitudeEnd = -999999;
        altitudeMax = -999999;
        altitudeMin = -999999;
        altitudeAvg = -999999;

        // accountID is reset to an empty string rather than null.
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
        if (inRecovery)
        {
            // The recovery window is 120 seconds. If recovery started 45 s ago, 75 is returned.
            // After 120 s the value turns negative, because it is not clamped. dateRecoveryStarted
            // must be non-null whenever inRecovery is true.
            long msElapsed = System.currentTimeMillis() - dateRecoveryStarted.getTime();
            recoveryTimeRemaining = 120 - (int) (msElapsed / 1000);
        }
        // This runs even when not in recovery, where it logs a null date or the date of the last
        // recovery.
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
        // Looked up once and cached. A later change of workoutType does not refresh it.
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
        // A workout counts as an assessment exactly when assessmentResults is set. clearData()
        // resets it to null.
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
        // Returns 0 when the list is null, so it is safe to call before any data is present.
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
        // Recovery is shown only when a positive BPM exists 60 seconds into recovery.
        return getBPMForRecoveryWithSeconds(60) > 0;
    }

    /**
     * @param index the snapshot index
     * @return the BPM at the given snapshot index. -1 if missing.
     */
    @Override
    public float getSnapshotBPMAtIndex(int index)
    {
        // The index must lie within the snapshot list, otherwise ArrayList throws
        // IndexOutOfBoundsException.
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
        // Run, walk and hike types report pace, all others bike speed, in the unit system chosen
        // in the profile.
        return getWorkoutTypeDef().isWorkoutTypeDefinitionRunWalkHike() ? snapshot.getPace(profile.isUnitOfMeasureStandard()) : snapshot.getBikeSpeed(profile.isUnitOfMeasureStandard());
    }

    /**
     * Called at the start of the workout in order to reset the data values
     * left from any previous workout execution.
     */
    @Override
    public void initWorkoutStart()
    {
        // clearData() chooses zone sets from the current workoutType, so the type must be set
        // before this call or the zones of the previous type are used.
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
        if (AppBuild.isISpinBuild())
        {
            // A null or empty shareId gives the build's landing page instead of a share link.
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
        // With no title, startTime is formatted, so startTime must be set before this is called.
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
        String s = timeOfDayFormatter.format(new Date());
        // Only the text before the first space is kept. For example, "3:45 PM" becomes "3:45". A
        // locale format without a space is returned whole.
        String timeOnly = s.split(" ")[0];
        return timeOnly;
    }

    /**
     * @return the am/pm marker for the current time
     */
    @Override
    public String getTimeOfDayTitle()
    {
        String ampm = ampmFormatter.format(new Date());
        return ampm;
    }

    /**
     * getAvgBPM: returns the average BPM over the workout readings
     */
    @Override
    public float getAvgBPM()
    {
        float result;

        if (bpmReadCount > 0)
        {
            // Average over readings counted in bpmReadCount. It is 0 before the first reading, so
            // there is no division by zero.
            result = (float) totalBeats / (float) bpmReadCount;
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
        // A non-positive reading is rewritten to -1 here, so calling this getter changes what
        // getCurrBPMValueAsInt() returns afterwards (-1 instead of 0) until the next reading
        // arrives.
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
        return Math.round(currBPM);
    }

    @Override
    public float getLastWorkoutBPMValue()
    {
        int count = getSnapshotCount();
        if (count > 0)
        {
            // Searches back from the newest snapshot for the last positive BPM. The result is 0
            // when there are no snapshots or no positive reading.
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
        float endTime = getElapsedSeconds();
        float result = 0;
        float sum = 0;
        int total = 0;
        int count = getSnapshotCount();
        if (count > 0)
        {
            // Snapshots are read newest first, and the loop stops at the first one older than the
            // window. This relies on elapsedSeconds rising through the array. Example: with
            // elapsed 600 and fromEndTime 60, only snapshots at 540 s or later count. Readings of
            // 0 or -1 are skipped.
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
        float result = 0;
        int count = getSnapshotCount();
        if (count > 0)
        {
            // With fewer than blockSize+1 snapshots, the whole-workout average is used instead of
            // a block maximum.
            if (count < (blockSize+1))
            {
                result = getAvgBPM();
            }
            else
            {
                // There are count-blockSize+1 windows. For example, 10 snapshots with a block size
                // of 3 give 8 windows. Only positive readings enter each average, and a window
                // with none is ignored. Cost grows with count times blockSize.
                for (int i=0; i<(count - blockSize+1); i++)
                {
                    float sum = 0;
                    int total = 0;
                    for (int j=0; j<blockSize; j++)
                    {
                        float bpm0 = snapshotArray.get(i+j).getCurrBPM();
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
            // -1 is the marker for a missing reading. 0 is not counted as missing here.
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

        if (!hasHeartData())
        {
            // without heart data, getKilojoules() is called before reading calories
            getKilojoules();
        }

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
            // An edited calorie value wins even when the computed one would show "-".
            result = Integer.toString(Math.round(notes.getCaloriesEdited()));
        }

        return result;
    }

    @Override
    public float getCaloriesValue()
    {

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

                // The look-back point is 10 entries back, which is 9 snapshots before the last
                // one. Example: 50 calories at 600 s and 48 at 591 s give 2 / 0.15 min ≈ 13.3
                // cal/min. pastIndex is never negative after Math.max, so only the count test
                // decides.
                int pastIndex = Math.max(0, count - previousLookBackCount);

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
                float minutesPassed = (float) (currentTime - lastSecond) / 60;
                if (minutesPassed > 0)
                {
                    result = deltaCalories / minutesPassed;
                }
            }
        }
        else
        {// no HR/power data - use the met value

            DebugLog.e(TAG, "getRollingCaloriesPerMinuteValue using met value lookup");

            // Fallback for workouts without HR or power: the MET calorie total is spread over the
            // whole elapsed time. Example: 120 calories over 1200 s gives 6 cal/min. It gives 0
            // before the first second.
            float mets = getMETCaloriesValue();
            float elapsed = (float) elapsedSeconds / (float) 60;

            if (elapsed > 0)
            {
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

        // Unlike getCalories(), only exactly 0 shows "-". Negative calories still go through the
        // rolling calculation.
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
        float f = calories;

        if (f <= 0)
        {
            result = "-";
        }
        else
        {
            // Example: 300 calories over 1800 s gives "10.0". With zero elapsed time the total
            // calories are printed as they are. Locale.US keeps the decimal separator a dot.
            if (elapsedSeconds != 0)
            {
                float elapsed = (float) elapsedSeconds / (float) 60;
                float perMinute = f / elapsed;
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
        float f = calories;

        if (f <= 0)
        {
            result = 0;
        }
        else
        {
            // Same fallback as getAverageCaloriesPerMinute(): with zero elapsed time the total
            // calorie figure is returned unchanged.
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
        if (getCurrRPMValue() > 0)
        {
            // Rounds up, so 72.1 RPM is shown as "73". Zero or negative values show "--".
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
        // 0 before the first RPM reading, so there is no division by zero.
        if (numRpmReadings > 0)
        {
            result = (float) totalRPM / (float) numRpmReadings;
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
        int result = elapsedSeconds;

        // A user-edited duration replaces the recorded elapsedSeconds for display. The raw field
        // itself is left unchanged.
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
        if (elapsed > 0)
        {
            // Non-positive durations never reach the formatter. They show the "--:--" placeholder
            // instead.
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
        // Lap index 2 is the third split, so more than two splits must exist before it is read.
        if (size > 2 && getAvgRPMForLap(2) > 0)
        {
            result = (String.format(Locale.US, "%.0f", Math.ceil(getAvgRPMForLap(2))));
        }
        return result;
    }


}
