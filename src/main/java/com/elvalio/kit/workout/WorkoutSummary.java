/*
 * Holds the per-workout figures that are listed and compared during sync: heart rate, cadence,
 * power, distance, timing, type and sync status. An instance is filled either from a local Workout
 * by fillValuesWithWorkout or from a server record by fillValuesWithJsonDictionary, which also
 * parses tags and resolves the workout type definition. Status strings record pending or failed
 * upload, download and delete steps, and hasInvalidStatus checks a status against those same
 * literals. isEqualToWorkout compares the numeric and identity fields of two summaries, and toJSON
 * serializes the whole instance with Gson.
 */
package com.elvalio.kit.workout;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.util.DateUtil;
import com.elvalio.kit.util.StringUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkoutSummary {
	
	
	/**
	 * The E-prefixed values mark a failed step and the P-prefixed values a pending step.
	 * hasInvalidStatus repeats these literals, so a new status constant must be added there too,
	 * or every summary carrying it is reported invalid.
	 */
	public static final String kWorkoutSummary_OKStatus = "";
	public static final String kWorkoutSummary_ErrorUploadStatus = "EUpload";
	public static final String kWorkoutSummary_ErrorDownloadStatus = "EDownload";
	public static final String kWorkoutSummary_ErrorDeleteStatus = "EDelete";
	public static final String kWorkoutSummary_PendingUploadStatus = "PUpload";
	public static final String kWorkoutSummary_PendingUpdateStatus = "PUpdate";
	public static final String kWorkoutSummary_PendingDownloadStatus = "PDownload";
	public static final String kWorkoutSummary_PendingDeletedStatus = "PD";
    public static final String kWorkoutSummary_PendingPicturesUploadStatus = "PPictureUpload";

	private static final String TAG = "WorkoutSummary";

    public static final int VIEW_TYPE = 0;
    public static final int ADS_TYPE = 1;
    public int type = VIEW_TYPE; // 0 = show workout summary 1 = show ads.

	public String workoutId;
    public String workoutKey;

	/**
	 * Set to the workout id by fillValuesWithWorkout; the JSON fill leaves it unchanged.
	 */
	String fileName;
	
	public String status;
	
	int errorCode;
	
	String errorMessage;
	
	public float maxBPM;
	
	public float minBPM;
	
	public float calories;
	
	public float readCountBPM;
	
	public float totalBeats;
	
	float maxRPM;
	
	float totalRPM;
	
	float readCountRPM;
	
	/**
	 * The JSON fill replaces this default with the server value, and a null value there selects
	 * the legacy miles and maxMPH keys.
	 */
	String primarySourceSpeedDistance="gps"; // one of footpod or gps
	public float distance;
	
	float maxspeed;
	
	float watt;
	
	float maxWatt;
	
	float totalWatt;
	
	float readCountWatt;
	
	
	float footpodSpeed;
	
	float footpodTotalSpeed;
	
	int readCountFootpod;
	
	int footpodElapsedSecondsInterval;
	
	float footpodStrideCount;
	
	float speedCadenceCalibrationFactor;
	
	float footPodCalibrationFactor;
	
	public int elapsedSeconds;
	
	int totalDurationSeconds;
	
	public Date startTime;
	
	int otherzonetimes;
	
	private int ecomodule;
	
	
	public String notesTitle;
	
	private ArrayList<String> aryTags;
	
	boolean isgpsonly;
	
	Date syncTransactionDate;
	
	int routineId;

    public int recovery2MinDrop;

	boolean isAssessment;
    
	boolean isCompletedAssessment;

    boolean isContainPictures;
	
	/**
	 * May be null, in which case getWorkoutTypeDef looks the definition up from ecomodule on each
	 * call.
	 */
	private WorkoutTypeDef workoutTypeDef;

	
	public WorkoutSummary() {
	}
	
	/*
	@param obj this object is a workout object
	@Description This method instantiates an instance of WorkoutSummary with properties from an instance of Workout
	*/
	public void fillValuesWithWorkout(Workout obj) {
		
		// Watt, footpod speed and stride, calibration, status, key, routine and sync-date fields
		// are not set here and keep whatever the instance already held.
		Workout ww = obj;
        workoutId = ww.getWorkoutId();
        fileName = ww.getWorkoutId();
        maxBPM = ww.getMaxBPM();
        minBPM = ww.getMinBPM();
        calories = ww.getCaloriesValue();
        readCountBPM = ww.getBpmReadCount();
        totalBeats = ww.getTotalBeats();
        maxRPM = ww.getMaxRPMValue();
        totalRPM = ww.getTotalRPM();
        readCountRPM = ww.getNumRpmReadings();
        
        distance = ww.getTotalDistanceValueInStandard();
        maxspeed = ww.getMaxMPHValueInStandard();

        footpodElapsedSecondsInterval = ww.getElapsedSecondsForReadingInterval();

        elapsedSeconds = ww.getElapsedSeconds();         
        totalDurationSeconds = ww.getTotalDurationSeconds();
        otherzonetimes = ww.getTimeInOtherZones();
        startTime = ww.getStartTime();

        ecomodule = ww.getWorkoutType();
        workoutTypeDef = ww.getWorkoutTypeDef();
        notesTitle = ww.getNotes().title;
        aryTags = ww.getTags();
        isAssessment = ww.isAssessment();
        isCompletedAssessment = ww.isAssessmentCompleted();
	}
	
	/*
	@param obj this object is a JSONObject
	@Description This method instantiates an instance of WorkoutSummary with properties from a jsonDictionary. The jsonDictionary is retrived from the server
	*/
	void fillValuesWithJsonDictionary(JSONObject obj) {
		// The record has top-level id, key, date and tags, a summary object with the stored
		// metrics, and a description object whose elapsed seconds, distance and calories, when
		// present, take priority over the summary values.
		JSONObject jsonSummary = JSONUtils.getJSONObject(obj,"summary");
        JSONObject jsonDescr = JSONUtils.getJSONObject(obj,"description");
		
		workoutId = JSONUtils.getString(obj,"id");
        workoutKey = JSONUtils.getString(obj,"key");
		// The pattern has no time-zone field.
		startTime = DateUtil.dateFromString(JSONUtils.getString(obj,"date"),"yyyy-MM-dd'T'HH:mm:ss");
		tagsFromJson(JSONUtils.getJSONArray(obj,"tags"));

		
		maxBPM= JSONUtils.getFloat(jsonSummary,"maxBPM");
		minBPM= JSONUtils.getFloat(jsonSummary,"minBPM");



		calories= JSONUtils.getFloat(jsonSummary,"calories");

		readCountBPM= JSONUtils.getFloat(jsonSummary,"readCountBPM");
		totalBeats= JSONUtils.getFloat(jsonSummary,"totalBeats");
		
		maxRPM= JSONUtils.getFloat(jsonSummary,"maxRPM");
		totalRPM= JSONUtils.getFloat(jsonSummary,"totalRPM");
		readCountRPM= JSONUtils.getFloat(jsonSummary,"readCountRPM");
		


		primarySourceSpeedDistance=JSONUtils.getString(jsonSummary,"primarySourceSpeedDistance");
		
		// With no primary source named, the older miles and maxMPH keys are read; otherwise the
		// key is built from the source name, so "gps" reads gps_distance and gps_maxspeed, and
		// "footpod" reads footpod_distance and footpod_maxspeed.
		if (primarySourceSpeedDistance==null){
			distance= JSONUtils.getFloat(jsonSummary,"miles");
			maxspeed= JSONUtils.getFloat(jsonSummary,"maxMPH");
		}else{
			distance= JSONUtils.getFloat(jsonSummary,String.format("%s_distance", primarySourceSpeedDistance));
			maxspeed= JSONUtils.getFloat(jsonSummary,String.format("%s_maxspeed", primarySourceSpeedDistance));

		}
		
		
		watt= JSONUtils.getFloat(jsonSummary,"watts");
		
		maxWatt= JSONUtils.getFloat(jsonSummary,"maxWatt");
		totalWatt= JSONUtils.getFloat(jsonSummary,"totalWatt");
		readCountWatt= JSONUtils.getFloat(jsonSummary,"readCountWatt");
		
		footpodElapsedSecondsInterval= JSONUtils.getInt(jsonSummary,"footpodElapsedSecondsInterval");
		footpodStrideCount= JSONUtils.getFloat(jsonSummary,"footpodStrideCount");
		
		elapsedSeconds= JSONUtils.getInt(jsonSummary,"elapsedSeconds");
		totalDurationSeconds= JSONUtils.getInt(jsonSummary,"totalDurationSeconds");
		otherzonetimes= JSONUtils.getInt(jsonSummary,"otherzonetimes");

		ecomodule= JSONUtils.getInt(jsonSummary,"ecomodule");

        // A generic OTHER code is narrowed to a specific type when otherWorkoutTypeName resolves
        // to a known definition; if the name is missing or unknown, ecomodule stays OTHER.
        if (ecomodule == WorkoutType.OTHER){
            String otherWorkoutTypeName = JSONUtils.getString(jsonSummary,"otherWorkoutTypeName");
            if (otherWorkoutTypeName != null) {
                WorkoutTypeDef def = WorkoutTypeDefManager.getWorkoutTypeDefinitionForWorkoutTypeTitle(otherWorkoutTypeName);
                if (def != null) {
                    ecomodule = def.getWorkoutType();
                }
            }
        }

		// Looked up after the OTHER narrowing, so the definition matches the final ecomodule.
		workoutTypeDef = WorkoutTypeDefManager.getWorkoutTypeDefinition(ecomodule);
        if (JSONUtils.getString(jsonDescr,"title") != null) {
            notesTitle = StringUtil.decodeStringForJSON(JSONUtils.getString(jsonDescr,"title"));
        }
        else{
            notesTitle = "";
        }

        if (JSONUtils.getString(jsonDescr,"elapsedSeconds") != null) {
            DebugLog.i(TAG, "Found ElapsedSeconds string in summary, setting");

            elapsedSeconds = JSONUtils.getInt(jsonDescr, "elapsedSeconds");
        }
        // -1 means no description distance has been found yet. The keys are tried in the order
        // distance, miles, footpodDistance, and the first one present wins; with miles 3.1 and
        // footpodDistance 3.4, distance becomes 3.1. If none is present, the summary distance is
        // kept.
        float distanceFromDescription = -1;
        if (JSONUtils.getString(jsonDescr,"distance") != null) {
            DebugLog.i(TAG, "Found distance string in summary, setting");
            distanceFromDescription=JSONUtils.getFloat(jsonDescr,"distance");

        }
        if (distanceFromDescription == -1) {
            if (JSONUtils.getString(jsonDescr,"miles") != null) {
                DebugLog.i(TAG, "Found miles string in summary, setting");
                distanceFromDescription=JSONUtils.getFloat(jsonDescr,"miles");

            }
        }
        if (distanceFromDescription == -1) {
            if (JSONUtils.getString(jsonDescr,"footpodDistance") != null) {
                DebugLog.i(TAG, "Found footpodDistance string in summary, setting");

                distanceFromDescription=JSONUtils.getFloat(jsonDescr,"footpodDistance");

            }
        }
        if (distanceFromDescription != -1){
            distance = distanceFromDescription;
        }
        if (JSONUtils.getString(jsonDescr,"calories") != null) {
            DebugLog.i(TAG, "Found calories string in summary, setting");
            // Read with getInt here, whereas the summary path reads calories with getFloat.
            calories = JSONUtils.getInt(jsonDescr, "calories");
        }


        // Only the exact strings YES and NO change the assessment flags; any other value, or none,
        // leaves them as they were before this call.
        String completedAsessment = JSONUtils.getString(jsonSummary,"isCompletedAssessment");
        if ("YES".equals(completedAsessment)){
            isAssessment = true;
            isCompletedAssessment = true;
        } else if ("NO".equals(completedAsessment)){
            isAssessment = false;
            isCompletedAssessment = false;
        }


	}
	
	/**
	@description This method compares all instance properties with those of "obj"
	@param obj this object is a workout summary object
	*/
	boolean isEqualToWorkout(WorkoutSummary obj) {

		// Compares the metric, timing, type, status, id, sync-date and routine fields; workoutKey,
		// notesTitle, tags, errorCode and the assessment flags are not compared. Floats are
		// compared with !=, so 120.0 and 120.00001 count as different.
		if (obj == null)
			return false;
		if (maxBPM != obj.maxBPM)
			return false;
		if (minBPM != obj.minBPM)
			return false;
		if (calories != obj.calories)
			return false;
		if (totalBeats != obj.totalBeats)
			return false;
		if (readCountBPM != obj.readCountBPM)
			return false;
		if (maxRPM != obj.maxRPM)
			return false;
		if (totalRPM != obj.totalRPM)
			return false;
		if (readCountRPM != obj.readCountRPM)
			return false;
		if (distance != obj.distance)
			return false;
		if (maxspeed != obj.maxspeed)
			return false;
		if (watt != obj.watt)
			return false;
		if (maxWatt != obj.maxWatt)
			return false;
		if (totalWatt != obj.totalWatt)
			return false;
		if (readCountWatt != obj.readCountWatt)
			return false;
		if (footpodTotalSpeed != obj.footpodTotalSpeed)
			return false;
		if (readCountFootpod != obj.readCountFootpod)
			return false;
		if (footpodElapsedSecondsInterval != obj.footpodElapsedSecondsInterval)
			return false;
		if (footpodSpeed != obj.footpodSpeed)
			return false;
		if (footpodStrideCount != obj.footpodStrideCount)
			return false;
		if (elapsedSeconds != obj.elapsedSeconds)
			return false;
		if (totalDurationSeconds != obj.totalDurationSeconds)
			return false;
		if (otherzonetimes != obj.otherzonetimes)
			return false;
		if (ecomodule != obj.ecomodule)
			return false;
		
		if (isgpsonly != obj.isgpsonly)
			return false;
		// For these reference fields, a null on either side skips the check, so a summary without
		// a start time matches one with any start time.
		if (startTime != null && obj.startTime != null && !startTime.equals(obj.startTime))
			return false;
		if (status != null && obj.status != null && !status.equals(obj.status))
			return false;
		if (workoutId != null && obj.workoutId != null && !workoutId
				.equals(obj.workoutId))
			return false;
		if (syncTransactionDate != null && obj.syncTransactionDate != null && !syncTransactionDate
				.equals(obj.syncTransactionDate))
			return false;
		if (routineId != obj.routineId)
			return false;
		return true;
	}
	/**
	@description this method compares an abject of type workout summary to the current instance of workout summary
	@param obj this object is a workout summary object
	@return Boolean true if obj is equal to the current instance; false otherwise
	*/
	public boolean isEqual(Object obj) {
		WorkoutSummary objIn;
		// equals is not overridden in this class, so this is the identity check inherited from
		// Object and returns true at once for the same instance.
		if (equals(obj))
			return true;
		if (obj == null)
			return false;
		if (obj instanceof WorkoutSummary) {
			objIn = (WorkoutSummary) obj;
			return isEqualToWorkout(objIn);
		} else {
			return false;
		}
	}
	/*
	@description this method updates workout summary status and error code along with error message
	@param status
	@param errorCode
	@param msg error message string
	*/
	public void updateErrorStatus(String status,int errorCode,String msg) {
		this.status = status;
		this.errorCode = errorCode;
		this.errorMessage = msg;
	}

    /*
    @return Boolean true workout summary represents a summary of a new workout
    @description This method examines the current instance and returns true if the workout id is missing, a TID string or an empty string. otherwise false
    */
	public boolean isNewWorkoutSinceLastSync() {
		// True for null, for empty, or for any id containing TID anywhere, such as TID42 or 12TID;
		// any other id returns false.
		if(workoutId == null || workoutId.contains("TID") || workoutId.length() == 0)
            return true;
        else
           return false;
	}
	/*
	@returns Boolean true if current instance status is invalid; false otherwise
	@description this method verifies  workout summary status and investigates if the status is in any of the valid states below
	*/
	boolean hasInvalidStatus() {
		// Requires a non-null status. The accepted values are the nine status constants written
		// out as literals; anything else, such as a lowercase pupload, is reported invalid.
		if (!status.equals("") && !status.equals("PD") && !status
				.equals("PUpload") && !status.equals("PUpdate") && !status
				.equals("PDownload") && !status.equals("EUpload") && !status
				.equals("EDownload") && !status.equals("EDelete") && !status
                .equals("PPictureUpload")) {
            
			return true;
		}
		return false;
	}

    boolean hasErrorUploadStatus() {
        if (status.equals(kWorkoutSummary_ErrorUploadStatus))
            return true;
        else
            return false;

    }
	
	void tagsFromJson(JSONArray jData) {
		// The list is reset before the null check, so a missing array leaves an empty list rather
		// than the previous tags.
		aryTags = new ArrayList<>();
		String tag;

		if (jData == null) {
			DebugLog.e(TAG, "No Tags Array found.");
			return;
		}

		// Each tag is decoded and lowercased. Entries that cannot be read as strings are skipped,
		// and duplicates are kept.
		for (int i = 0;i < jData.length();i++) {
			try {
				tag = jData.getString(i);
				tag = StringUtil.decodeStringForJSON(tag);
				aryTags.add(tag.toLowerCase());
			} catch (JSONException e) {
				continue;
			}
		}
	}

    public ArrayList<String> getAryTags(){
        return aryTags;
    }
	
	public boolean hasHeartData() {
		// Uses totalBeats only, so a summary with zero beats reports no heart data even if it has
		// readings.
		return totalBeats > 0;
	}
	
	public boolean hasMapData() {
		return distance > 0;
	}
	
	public boolean isAssessment() {
        return isAssessment;
    }
    
    public boolean isCompletedAssessment(){
        return isCompletedAssessment;
    } 

    long getAverageBPM() {
		long bpm;
		// Math.max keeps the divisor at least 1, and the cast truncates. For example, 1500 beats
		// over 12 readings gives 125, and 1500 beats with 0 readings gives 1500.
		bpm = (long) (totalBeats / Math.max(1,readCountBPM));
		return bpm;
	}
	
    //
    // Serialize to JSON
    //

    public String toJSON() {
        // Gson writes every non-static field under its Java field name, including private ones
        // such as aryTags and workoutTypeDef; the static status and type constants are left out.
        Gson gson = new Gson();
        return gson.toJson(this, WorkoutSummary.class);
    }

    public int getWorkoutType() {
        return ecomodule;
    }

    public WorkoutTypeDef getWorkoutTypeDef() {
        // The lookup result is not stored, so each call repeats it until a fill method sets
        // workoutTypeDef.
        if (workoutTypeDef == null) {
            return WorkoutTypeDefManager.getWorkoutTypeDefinition(ecomodule);
        }
        return workoutTypeDef;
    }

    public String getShareId() {
        return "";
    }
}
