package com.elvalio.kit.workout;

import android.content.Context;
import android.util.Log;
import com.elvalio.app.model.workout.routine.Routine;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.json.JsonStreamer;
import com.elvalio.kit.routines.ActiveRoutine;
import com.elvalio.kit.routines.RoutineDef;
import com.elvalio.kit.targetzones.TargetHeartZoneSet;
import com.elvalio.kit.targetzones.TargetPowerZoneSet;
import com.elvalio.kit.util.DateUtil;
import com.elvalio.kit.util.StringUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observables.ConnectableObservable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Workout fetched from the server. It fills itself from the response JSON, supplies display titles
 * as a WorkoutPresenter, and acts as the Observable source that pushes itself to subscribers
 * through emit().
 */
public class Workout implements WorkoutPresenter, JsonStreamer.JsonStreamable, ObservableOnSubscribe<Workout> {

	// workout details
	String workoutId;
    String accountID;

	/**
	 * This default holds only until summaryFromJson runs, which overwrites it with the server
	 * value even when that value is absent.
	 */
	String primarySourceSpeedDistance = "gps";

	Date startTime;
	String dateUTC;
	boolean isManualEntry;

    int workoutType;
    int elapsedSeconds;
    private String workoutKey;

    // Who shares the workout
    public String shareId;
    public boolean sharePermission;

    // Weather

    int weatherTemperature;
    int weatherStatus;

    // Tags

    ArrayList<String> aryTags;

    float altitudeMax;
    float altitudeMin;
    float altitudeStart;
    float altitudeEnd;
    float altitudeCurrent;

    float maxBPM;
    float minBPM;
    float calories;
    float totalBeats;
    float bpmReadCount;

    float maxRPM;
    float minRPM;
    float totalRPM;
    float numRpmReadings;

    float maxWatts;
    float minWatts;
    float totalWatts;
    float wattsReadCount;
    float avgResistance;
    float maxResistance;
    float totalResistance;
    float resistanceReadCount;
    float wattsPerKg;
    float maxWattsPerKg;

    float distance;
    float maxspeed;

    // Used for footpod stuff
    int elapsedSecondsForReadingInterval;
    int steps;

    // Store off snapshot interval data.

    ArrayList<WSnapshot> snapshotArray;
    ArrayList<WSplit> splitsArray;
    ArrayList<WSnapshot> aryRecoverySnapshots;

    WorkoutNotes notes;

    //an optional image array can be associated with this workout

    public ArrayList<WorkoutImage> workoutImages;

    // Versions the workout was created with
    String createAndroidVersion;
    String createAppVersion;
    String createIOSVersion;
    String createDevice;

    // Custom zone information

    TargetHeartZoneSet heartZoneSet;
    TargetPowerZoneSet powerZoneSet;
    RoutineDef routineDef;
    AssessmentResults assessmentResults;

    public boolean hasImages;

	private Context mContext;
    private ObservableEmitter<Workout> emitter;
    private WorkoutTypeDef workoutTypeDef;
    private ConnectableObservable<Workout> observable;
    private ActiveRoutine activeRoutine;
    private WorkoutType.WorkoutLocation workoutLocation;

    // ------------------------------------------------------------------------------------------
    // receive completed workout from server and populate workout values
    //

    public void fromJson(JSONObject objectData) {
        // A null input, or a response carrying an "error" object, returns before any field is
        // touched, so earlier values stay as they were.
        if (objectData == null) {
            DebugLog.e("WorkoutObject", "fromJson: data passed in is null");
            return;
        }

        DebugLog.i("WorkoutObject", "JSONModel: " + JSONUtils.toString(objectData, 3));

        // Server replies may wrap the payload in a "response" envelope. Unwrap it first so the
        // error check and the "workout" lookup see the real object.
        if (objectData.has("response")) {
            objectData = JSONUtils.getJSONObject(objectData, "response");
        }

        if (objectData.has("error")) {
            JSONObject errorObject = JSONUtils.getJSONObject(objectData, "error");
            DebugLog.e("WorkoutObject", String.format("Server error: Code=%s, and Message=%s",JSONUtils.getString(errorObject, "code"), JSONUtils.getString(errorObject, "message")));
            return;
        }

        JSONObject dataObject = JSONUtils.getJSONObject(objectData,"workout");

        String dateString = JSONUtils.getString(dataObject, "date");
        // The pattern has no zone, so the time is read in the device's default zone. The UTC form
        // is kept separately as the raw dateUTC string.
        startTime = DateUtil.dateFromString(dateString, "yyyy-MM-dd'T'HH:mm:ss");

        dateUTC = JSONUtils.getString(dataObject, "dateUTC");

        // Who owns the workout, and who shared it may matter.

        shareId = JSONUtils.getString(dataObject, "shareId");
        sharePermission = JSONUtils.getBoolean(dataObject, "sharePermission");
        isManualEntry = JSONUtils.getBoolean(dataObject, "manual");
        workoutId = JSONUtils.getString(dataObject,"id");
        // The summary must be parsed before the routine block below, because ActiveRoutine is
        // built from workoutTypeDef, which summaryFromJson sets.
        summaryFromJson(JSONUtils.getJSONObject(dataObject,"summary"));
        tagsFromJson(JSONUtils.getJSONArray(dataObject, "tags"));

        // description

        notes = new WorkoutNotes(JSONUtils.getJSONObject(dataObject,"description"));

        if (dataObject.has("weatherDetail")) {
            JSONObject obj = JSONUtils.getJSONObject(dataObject, "weatherDetail");
            weatherTemperature = JSONUtils.getInt(obj, "temperature");
            weatherStatus = JSONUtils.getInt(obj, "status");
        }

        if (dataObject.has("workout_key")) {
            workoutKey = JSONUtils.getString(dataObject, "workout_key");
        }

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

        // This block has to follow the customZoneSet block, since ActiveRoutine receives
        // heartZoneSet. Without a custom zone set it gets whatever heartZoneSet held before,
        // possibly null.
        if (dataObject.has("routine")) {
            DebugLog.i("WorkoutObject", "Getting Routine");
            routineDef = new RoutineDef(JSONUtils.getJSONObject(dataObject, "routine"));

            Gson gson = new Gson();
            Routine routine = gson.fromJson(JSONUtils.getJSONObject(dataObject, "routine").toString(), Routine.class);
            activeRoutine = new ActiveRoutine(routine, workoutTypeDef, heartZoneSet);
            Log.e("ghostWorkoutRoutine", " "+routine);
        }

        // Images are parsed only when hasImages is true. Otherwise workoutImages keeps its prior
        // value, which may be null.
        if (dataObject.has("hasImages")) {
            DebugLog.i("WorkoutObject", "Getting Images");
            hasImages = JSONUtils.getBoolean(dataObject, "hasImages");
            if (hasImages){
                Gson gson = new Gson();
                Type type = new TypeToken<List<WorkoutImage>>(){}.getType();
                workoutImages = gson.fromJson(JSONUtils.getJSONArray(dataObject, "images").toString(), type);
                DebugLog.e("WorkoutObject", "Wokrout Images: "+ (workoutImages.size()));
            }
        }

        // Each list below is replaced wholesale when its key is present and left untouched when it
        // is absent.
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
        // The "other" type is swapped for the type whose title matches otherWorkoutTypeName. If
        // there is no name or no match, the type stays 1024.
        if (workoutType == 1024) {

            String otherWorkoutTypeName = JSONUtils.getString(summary, "otherWorkoutTypeName");
            if (otherWorkoutTypeName != null) {
                WorkoutTypeDef foundWorkoutDef = WorkoutTypeDefManager.getWorkoutTypeDefinitionForWorkoutTypeTitle(otherWorkoutTypeName);
                if (foundWorkoutDef != null) {
                    workoutType = foundWorkoutDef.getWorkoutType();
                }
            }
        }

        // The lookup runs after the "other" resolution, so the definition matches the resolved
        // type, not 1024.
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

        wattsPerKg = JSONUtils.getFloat(summary, "wattsAvgPerKg");
        maxWattsPerKg = JSONUtils.getFloat(summary, "maxWattsAvgPerKg");

        elapsedSecondsForReadingInterval = JSONUtils.getInt(summary, "footpodElapsedSecondsInterval");
        avgResistance = JSONUtils.getFloat(summary, "avgResistance");
        maxResistance = JSONUtils.getFloat(summary, "maxResistance");
        totalResistance = JSONUtils.getFloat(summary, "totalResistance");
        resistanceReadCount = JSONUtils.getFloat(summary, "resistanceReadCount");

        // The cast applies to the float before the doubling, so the fraction is dropped first. For
        // example, 10.7 strides becomes 10, then 20 steps.
        steps = (int) JSONUtils.getFloat(summary, "footpodStrideCount") * 2;

        altitudeCurrent = JSONUtils.getFloat(summary, "altitudecurrent");
        altitudeEnd = JSONUtils.getFloat(summary, "altitudeend");
        altitudeMax = JSONUtils.getFloat(summary, "altitudemax");
        altitudeMin = JSONUtils.getFloat(summary, "altitudemin");
        altitudeStart = JSONUtils.getFloat(summary, "altitudestart");

        accountID = JSONUtils.getString(summary, "accountID");

        // Only the exact string "YES" means indoors. A missing key, null, or any other value is
        // treated as outdoors.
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

        primarySourceSpeedDistance = JSONUtils.getString(summary, "primarySourceSpeedDistance");
        DebugLog.i("WorkoutObject", "Primary Source: " + primarySourceSpeedDistance);

        distance = JSONUtils.getFloat(summary, "gps_distance");
        DebugLog.i("WorkoutObject", "value found: Summary gps_distance = " + distance);

        maxspeed = JSONUtils.getFloat(summary, "gps_maxspeed");
        // The GPS field takes priority. The legacy maxMPH value is used only when gps_maxspeed is
        // 0 and maxMPH is present.
        if (summary.has("maxMPH") && (maxspeed == 0)) {
            maxspeed = JSONUtils.getFloat(summary, "maxMPH");
            DebugLog.i("WorkoutObject", "Legacy value found: Summary maxspeed = " + maxspeed);
        }

        // The same fallback applies to distance. Legacy "miles" replaces gps_distance only when
        // that distance is 0.
        if (summary.has("miles") && (distance == 0)) {
            distance = JSONUtils.getFloat(summary, "miles");
            DebugLog.i("WorkoutObject", "Legacy value found: Summary distance = " + distance);
        }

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

        // A missing tags array leaves aryTags unchanged.
        if (arrayOfTags == null) {
            DebugLog.e("WorkoutObject","No Tags Array found.");
            return;
        }

        for (int i = 0; i <arrayOfTags.length(); i++)
        {

            // A tag that cannot be read is skipped on its own, and the rest of the array is still
            // processed.
            try {
                String encodedTag = arrayOfTags.getString(i);

                String decodedTag = StringUtil.decodeStringForJSON(encodedTag);

                aryTags.add(decodedTag);

            } catch (JSONException e) {
                // don't add tag
            }
        }
    }

    @Override
    public boolean isIOSCreatedWorkout() {
        // Workouts are counted as iOS-created only through createIOSVersion, and summaryFromJson
        // never sets that field.
        return createIOSVersion != null;
    }

    @Override
    public boolean checkLegacySpeedSupport() {
            // This is true only when none of the four creation fields is set. Any one present
            // version or device string marks the workout as non-legacy.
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
        // The fractional part is read as decimal minutes, not as seconds. For example, 7.5 gives
        // 7*60 + 0.5*60 = 450 seconds, and 7.30 gives 438 seconds, not 450.
        int intPart = (int) inPaceTime;
        float fracPart = inPaceTime - intPart;
        return (int) ((intPart * 60) + (fracPart * 60.0f));
    }

    /**
     * Only the latest emitter is kept. A new subscription replaces the previous one.
     */
    @Override
    public void subscribe(ObservableEmitter<Workout> emitter) throws Exception {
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
        // emit() does nothing until subscribe() has stored an emitter.
        if (this.emitter != null) {
            this.emitter.onNext(this);
        }
    }

    /**
     * publish() shares one upstream among all observers, and connect() subscribes it at once. That
     * stores the emitter right away, so observers attached later see only emissions made after
     * they attach.
     */
    private void setupObservable() {
        observable = Observable.create(this)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .publish();
        observable.connect();
    }


    /**
     * A value of -1 means no direction and yields an empty string. Negative angles are first
     * shifted by 360 into the 0..360 range.
     */
    private String getDirectionFromDegrees(double degrees) {
        String strReturn = "";

        if(degrees == -1)
            return strReturn;

        if (degrees < 0)
            degrees += 360;

        // Shifting by 22.5 centers each 45-degree sector on its compass point. For example, 350
        // becomes 372.5, wraps to 12.5 and gives N, while 30 becomes 52.5 and gives NE.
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
        return "workouts";
    }

    @Override
    public String getCurrMPHTitle() {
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

    class ElevationRecord {
        float fAvgElevation;
        float fDistance;
        float fDuration;
        float fElevation;
        boolean isWaypoint;
        int nAveragedPoints;
    }

}
