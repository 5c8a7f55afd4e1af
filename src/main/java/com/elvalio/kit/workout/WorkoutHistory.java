package com.elvalio.kit.workout;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvalio.app.R;
import com.elvalio.app.api.Weblocker;
import com.elvalio.app.api.WeblockerRequest;
import com.elvalio.app.api.WeblockerResponse;
import com.elvalio.app.model.workout.routine.WorkoutRoutineList;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.filestorage.FileUtil;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.json.JsonStreamer;
import com.elvalio.kit.util.DateUtil;
import com.elvalio.kit.weblocker.SyncManager;
import com.elvalio.kit.weblocker.WeblockerSync;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;

/**
 * Singleton that keeps two lists of workout summaries: local ones waiting for upload, and ones
 * already on the cloud. Each summary is stored as JSON in preferences under its workout id, and
 * each list is stored as a JSON array of ids. It also drives the workout listing and upload steps
 * of the sync.
 */
public class WorkoutHistory implements WeblockerSync
{
	private static final String TAG = "WorkoutHistory";
	
	private static final String WORKOUT_HISTORY_CACHE   = "digifit_workout_history_file";
	
	private static final String LOCAL_WORKOUTS_ID_LIST  = "local_workouts_ids";
	private static final String CLOUD_WORKOUTS_ID_LIST  = "cloud_workouts_ids";
	
	private static WorkoutHistory instance = null;

	private SharedPreferences sp;
	private Context context;
	private ArrayList<WorkoutSummary> localWorkouts;
	private ArrayList<WorkoutSummary> cloudWorkouts;
	private ArrayList<Workout> workoutsToUpload;
	private boolean changed       = false;

	// if the sync method is SLOW
	//		- we sync all of the workouts only by checking the workout IDs, with any other workouts locally or on the cloud not in this list
	//			being either deleted or uploaded. syncMethod = SYNCMETHOD_SLOW
	// otherwise SYNCMETHOD_LASTSYNCDATE
	// 		- whenever an update or insert occurs an incremental list is
	//        sent from the server with the no longer active workouts that need to be removed
	public  int  syncMethod       = SYNCMETHOD_LASTSYNCDATE;
	private SyncManager syncManager;
	
	public  static final int SYNCMETHOD_LASTSYNCDATE = 0;
	public  static final int SYNCMETHOD_SLOW         = 1;
		
	public static final String WORKOUTS_STORAGE            = "workouts";
	public static final String WORKOUT_GET_BY_TIMESTAMP    = "workout/get_by_timestamp";
	public static final String WORKOUT_UPLOAD    		   = "workout/upload";
	
	private WorkoutHistory(Context theContext)
	{
		// The application context is kept because the static instance outlives any single
		// Activity.
		context         = theContext.getApplicationContext();
		sp              = theContext.getSharedPreferences(WORKOUT_HISTORY_CACHE, Context.MODE_PRIVATE);
		localWorkouts   = new ArrayList<WorkoutSummary>();
		cloudWorkouts   = new ArrayList<WorkoutSummary>();
		workoutsToUpload = new ArrayList<Workout>();
	}
	
	public static WorkoutHistory getInstance(Context theContext)
	{
		if (WorkoutHistory.instance == null)
		{
			// A fresh empty history is used when preferences hold no ids.
			WorkoutHistory.instance = WorkoutHistory.load(theContext);
			if (null == WorkoutHistory.instance)
			{
				WorkoutHistory.instance = new WorkoutHistory(theContext);
			}
		}
		
		return WorkoutHistory.instance;
	}
	
	public static void save()
	{
		// save the ids of local and cloud workouts
		
		if (null == WorkoutHistory.instance) return;
		
		// process local workouts into array of string ids to save to the cache
		String [] localWorkoutsIds = new String [WorkoutHistory.instance.localWorkouts.size()];
		for (int i = 0; i < WorkoutHistory.instance.localWorkouts.size(); i++)
		{
			WorkoutSummary summary = WorkoutHistory.instance.localWorkouts.get(i);
			if (summary != null)
			{
				localWorkoutsIds[i] = summary.workoutId;
			}
			else
			{
				DebugLog.e(TAG, "null workout in the local workouts cache");
			}
		}
		
		// process cloud workouts into array of string ids to save to the cache
		String [] cloudWorkoutsIds = new String [WorkoutHistory.instance.cloudWorkouts.size()];
		for (int i = 0; i < WorkoutHistory.instance.cloudWorkouts.size(); i++)
		{
			WorkoutSummary summary = WorkoutHistory.instance.cloudWorkouts.get(i);
			if (summary != null)
			{
				cloudWorkoutsIds[i] = summary.workoutId;
			}
			else
			{
				DebugLog.e(TAG, "null workout in the cloud workouts cache");
			}
		}

		Gson gson = new Gson();
		
	    WorkoutHistory.instance.putStringValueForKey(LOCAL_WORKOUTS_ID_LIST, gson.toJson(localWorkoutsIds));
	    WorkoutHistory.instance.putStringValueForKey(CLOUD_WORKOUTS_ID_LIST, gson.toJson(cloudWorkoutsIds));
	}
	
	public static WorkoutHistory load(Context context)
	{
		WorkoutHistory history = new WorkoutHistory(context);

		Gson gson = new Gson();

		// get the local workouts from list of ids 
		String localWorkoutIdString  = history.getStringValueForKey(LOCAL_WORKOUTS_ID_LIST);
		DebugLog.i(TAG, "Local Workout Ids: " + localWorkoutIdString);
		String [] localWorkoutsIds = gson.fromJson(localWorkoutIdString, String[].class);
		
		// get the cloud workouts from list of ids 
		String cloudWorkoutsIdString = history.getStringValueForKey(CLOUD_WORKOUTS_ID_LIST);
		DebugLog.i(TAG, "Cloud Workout Ids: " + cloudWorkoutsIdString);
		String [] cloudWorkoutsIds = gson.fromJson(cloudWorkoutsIdString, String[].class);

		// Returns null only when both id lists are missing or empty; getInstance then builds an
		// empty history instead.
		if ((localWorkoutsIds == null || localWorkoutsIds.length == 0) && 
			(cloudWorkoutsIds == null || cloudWorkoutsIds.length == 0))
		{
			// if theres no workouts, return null
			return null;
		}

		
		WorkoutSummary summary;
		for (int i = 0; i < localWorkoutsIds.length; i++)
		{
			// Ids with no stored summary, or with one that fails to parse, are dropped. The next
			// save writes the lists without them.
			summary = history.getWorkoutSummaryFromStorageById(localWorkoutsIds[i]);
			if (summary != null)
			{
				history.localWorkouts.add(summary);
			}
		}
		
		for (int i = 0; i < cloudWorkoutsIds.length; i++)
		{
			summary = history.getWorkoutSummaryFromStorageById(cloudWorkoutsIds[i]);
			if (summary != null)
			{
			    history.cloudWorkouts.add(summary);
			}
		}
		
		return history;
	}
	
	public void clear()
	{
		if (null == instance)
		{
			return;
		}
		
		// Dropping the singleton means the next getInstance rebuilds from the now-empty
		// preferences. Stored summaries are cleared along with both id lists.
		instance = null;
		SharedPreferences.Editor editor = sp.edit();
		editor.clear();
		editor.commit();
	}
	
	///// Workout Syncing ////

	public void setSyncManager(SyncManager syncManager)
	{
		this.syncManager = syncManager;
	}
	
	// Adds a workout that was completed on this device to the workout history
	public void addWorkout(Workout workout)
	{
		DebugLog.i(TAG, "adding workout completed on this device with id = " + workout.getWorkoutId());

		// first erase if it exists
		String workoutId = workout.getWorkoutId();
		if (workoutId != null)
		{
			// The stored-summary check finds both local and cloud summaries, because both share
			// one preferences file. Only a local list entry is removed, and that removal also
			// deletes the stored workout file with this id.
			WorkoutSummary exists = getWorkoutSummaryFromStorageById(workoutId);
			if (exists != null)
			{
				removeLocalWorkout(workoutId);
			}
		}
		WorkoutSummary summary = new WorkoutSummary();
		summary.fillValuesWithWorkout(workout);
		// PUpload marks the workout as pending upload. An empty status is used for summaries
		// already on the cloud.
		summary.status = "PUpload";

		localWorkouts.add(summary);
		storeWorkoutSummary(summary);
		
		WorkoutHistory.save();
	}


	// Updates an existing workout on the device
	public void updateLocalWorkout(Workout workout)
	{
		if(workout == null)
		{
			DebugLog.e(TAG, "Null workout!!");
			return;
		}
		
		DebugLog.i(TAG, "updating local workout with id = " + workout.getWorkoutId());
		
		// The workout must already be in the local list.
		WorkoutSummary summary = getLocalWorkoutById(workout.getWorkoutId());

		summary.fillValuesWithWorkout(workout);	
		storeWorkoutSummary(summary);
		
		WorkoutHistory.save();
		this.setChanged(true);
	}

	void addWorkoutFromCloud(JSONObject jsonObject, boolean saveWorkoutHistory)
	{
		// erase any duplicates
		String workoutId = JSONUtils.getString(jsonObject, "id");
		if (workoutId != null)
		{
			WorkoutSummary exists = getWorkoutSummaryFromStorageById(workoutId);
			if (exists != null)
			{
				DebugLog.i(TAG, "a workout exists with this id, removing it...");
				removeCloudWorkout(workoutId, saveWorkoutHistory);
			}
		}

		WorkoutSummary summary = new WorkoutSummary();
		summary.fillValuesWithJsonDictionary(jsonObject);
		summary.status = "";

	    cloudWorkouts.add(summary);
		storeWorkoutSummary(summary);
		
		// Batch callers pass false and save once after the batch.
		if (saveWorkoutHistory) WorkoutHistory.save();
	}
	
	public void  updateCloudWorkout(Workout workout)
	{
		DebugLog.i(TAG, "updating cloud workout summary with id = " + workout.getWorkoutId());

		String workoutId = workout.getWorkoutId();
		if (workoutId != null)
		{
			WorkoutSummary exists = getWorkoutSummaryFromStorageById(workoutId);
			if (exists != null)
			{
				removeCloudWorkout(workoutId, true);
			}
		}
		WorkoutSummary summary = new WorkoutSummary();
		summary.fillValuesWithWorkout(workout);
		summary.status = "";

		cloudWorkouts.add(summary);
		storeWorkoutSummary(summary);
		WorkoutHistory.save();
		this.setChanged(true);
	}
	
	public boolean removeLocalWorkout(String workoutId)
	{
		boolean rc = false;
		
		for (int i = 0; i < localWorkouts.size(); i++)
		{
			if (localWorkouts.get(i) != null &&  localWorkouts.get(i).workoutId.equals(workoutId))
			{
				localWorkouts.remove(i);
				rc = true;
				break;
			}
		}
		
		// delete the file from the device if it exists
		if (rc)
		{
		    DebugLog.i(TAG, "deleting local workout");
			FileUtil.deleteFile(context, WORKOUTS_STORAGE, workoutId);
		}
		
		WorkoutHistory.save();
		this.setChanged(true);
		
		return rc;
	}
	
	public boolean removeCloudWorkout(String workoutId, boolean save)
	{
		DebugLog.i(TAG, "removing a cloud workout summary from device workout history");

		boolean result = false;
		
		// Only the first matching summary is removed. No file or stored summary is deleted.
		for (int i = 0; i < cloudWorkouts.size(); i++)
		{
			if (cloudWorkouts.get(i).workoutId.equals(workoutId))
			{
				cloudWorkouts.remove(i);
				result = true;
				break;
			}
		}
		
		if (save) WorkoutHistory.save();

		return result;
	}
	
	///// Array Accessing and Sorting ////
	
	// all of the local workouts that are pending upload to the digifit cloud
	public ArrayList<WorkoutSummary> getLocalWorkouts(){
		return localWorkouts;
	}
	
	// get a workout from local workouts by id
	public WorkoutSummary getLocalWorkoutById(String workoutId){
		
		for(WorkoutSummary w : localWorkouts){
			if(workoutId.equals(w.workoutId)){
				return w;
			}
		}
		
		return null;
	}
		
	// all of the workout summaries on the digfit cloud for this account
	public ArrayList<WorkoutSummary> getCloudWorkouts(){
		return cloudWorkouts;
	}
	
	// get a workout from cloud  workouts by id
	public WorkoutSummary getCloudWorkoutById(String workoutId){
		
		for(WorkoutSummary w : cloudWorkouts){
			if(workoutId.equals(w.workoutId)){
				return w;
			}
		}
		
		return null;
	}

	// get a workout from the cloud or local workouts by id
	public WorkoutSummary getWorkoutById(String workoutId)
	{
		// Cloud summaries are checked first, so a cloud entry wins when both lists hold the same
		// id.
		for(WorkoutSummary w : cloudWorkouts)
		{
			if(workoutId.equals(w.workoutId))
			{
				return w;
			}
		}
		
		for(WorkoutSummary w : localWorkouts)
		{
			if(workoutId.equals(w.workoutId))
			{
				return w;
			}
		}
		
		return null;
	}

	// gets the first workout (chronologically) for this user's account
	public WorkoutSummary getTheFirstWorkout(){
		// the first workout is the oldest workout in the list so it is last
		ArrayList<WorkoutSummary> summaryList = this.sortedWorkouts();
		if(summaryList.isEmpty()){
			return null;
		}else{
			// The list is sorted newest first, so the oldest workout is the last element.
			return summaryList.get(summaryList.size() - 1);
		}
		
	}
	
	// gets the last workout (chronologically) for this user's account
	public WorkoutSummary getTheLastWorkout(){
		// the last workout is the newest workout in the list so it is first
		ArrayList<WorkoutSummary> summaryList = this.sortedWorkouts();
		if(summaryList.isEmpty()){
			return null;
		}else{
			return summaryList.get(0);
		}
	}

	// returns true if this user has no workouts yet
	public Boolean isTheFirstWorkout(){
		ArrayList<WorkoutSummary> summaryList = this.sortedWorkouts();
		return summaryList.isEmpty();
	}
	
	public ArrayList<WorkoutSummary> queryWorkoutsForTimeWindow(final int year, final int month, final int firstDay,
			final int lastDay)
	{
		if(this.getAllWorkouts().isEmpty())
			return new ArrayList<WorkoutSummary>();
		
		// error checking
		if(lastDay < firstDay)
			throw new RuntimeException("first day needs to be before last day in query");
		
		Iterable<WorkoutSummary> filteredWorkouts= Iterables.filter(this.getAllWorkouts(), new Predicate<WorkoutSummary>() {
			@Override
			public boolean apply(WorkoutSummary workoutSummary) {
				if(workoutSummary == null){
					DebugLog.e(TAG, "CRASH: caught potential crash in workout history sort. workout summaries null: " + workoutSummary);
					return false;
				}
				if(workoutSummary.startTime == null){
					DebugLog.e(TAG, "CRASH: caught potential crash in workout history sort. workout start times null: " + workoutSummary);
					return false;
				}
				
				Calendar workoutTime = Calendar.getInstance();
				workoutTime.setTime(workoutSummary.startTime);
				final int wYear =workoutTime.get(Calendar.YEAR);
				final int wMonth = workoutTime.get(Calendar.MONTH);
				final int wDay = workoutTime.get(Calendar.DAY_OF_MONTH);
				// month uses Calendar.MONTH, so January is 0. Days are inclusive and compared in
				// the device's default time zone. For example, month 0 with days 1 to 7 matches
				// the first seven days of January.
				return year == wYear && month == wMonth && wDay >= firstDay && wDay <= lastDay;
			}	
		});
		
		
		return Lists.newArrayList(filteredWorkouts);
	}

	public ArrayList<WorkoutSummary> queryWorkoutsForTimeWindowForFirstWorkout(final int year, final int month, final int day)
	{
		if(this.getAllWorkouts().isEmpty())
			return new ArrayList<WorkoutSummary>();

		Iterable<WorkoutSummary> filteredWorkouts= Iterables.filter(this.getAllWorkouts(), new Predicate<WorkoutSummary>() {
			@Override
			public boolean apply(WorkoutSummary workoutSummary) {
				if(workoutSummary == null){
					DebugLog.e(TAG, "CRASH: caught potential crash in workout history sort. workout summaries null: " + workoutSummary);
					return false;
				}
				if(workoutSummary.startTime == null){
					DebugLog.e(TAG, "CRASH: caught potential crash in workout history sort. workout start times null: " + workoutSummary);
					return false;
				}

				Calendar workoutTime = Calendar.getInstance();
				workoutTime.setTime(workoutSummary.startTime);
				final int wYear =workoutTime.get(Calendar.YEAR);
				final int wMonth = workoutTime.get(Calendar.MONTH);
				final int wDay = workoutTime.get(Calendar.DAY_OF_MONTH);
				// Matches a single calendar day, with the same zero-based month rule.
				return year == wYear && month == wMonth && day == wDay ;
			}
		});


		return Lists.newArrayList(filteredWorkouts);
	}

	// returns all workout summaries on the device and from the cloud for this user
	public ArrayList<WorkoutSummary> getAllWorkouts(){
		ArrayList<WorkoutSummary> allWorkouts = new ArrayList<WorkoutSummary>();
		allWorkouts.addAll(localWorkouts);
		allWorkouts.addAll(cloudWorkouts);
		
		
		return allWorkouts;
	}
	
	// returns total number of workouts on the device and from the cloud
	public int getNumberOfWorkouts(){
		return getAllWorkouts().size();
	}

	// returns workouts from newest to oldest, return the combined list of workouts from cloud and device sorted from newest to oldest
	public ArrayList<WorkoutSummary> sortedWorkouts(){

		if(getAllWorkouts().isEmpty()){
			return new ArrayList<WorkoutSummary>();
		}
		
		ArrayList<WorkoutSummary> workouts = getAllWorkouts();

		Collections.sort(workouts, new Comparator<WorkoutSummary>()
		{
		    public int compare(WorkoutSummary lhs, WorkoutSummary rhs)
		    {
		    	// Null summaries and null start times compare as equal to everything, so where
		    	// they end up in the order is not defined.
		    	if(lhs == null || rhs == null){
		    		DebugLog.e(TAG, "CRASH: caught potential crash in workout history sort. workout summaries null: " + lhs + " and " + rhs);
		    		return 0;
		    	}
		    	if(lhs.startTime == null || rhs.startTime == null){
		    		DebugLog.e(TAG, "CRASH: caught potential crash in workout history sort. workout start times null: " + lhs + " and " + rhs);
		    		return 0;
		    	}
		        // The comparison is reversed to give newest first.
		        return rhs.startTime.compareTo(lhs.startTime);
		    }
		});
		
		return workouts;
	}
	
	///// Status Methods //// 
	
	// returns true if any assessment workout exists in the workouts cache
	public boolean hasCompletedAssessments(){
		ArrayList<WorkoutSummary> summaries = getAllWorkouts();
		boolean result = false;
		for(int i = 0; i < summaries.size(); i++){
			if(summaries.get(i).isCompletedAssessment){
				result = true;
			}
		}
		
		return result;
	}
	
	public boolean isChanged() {
		return changed;
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	///// Storage Methods for workout summaries //// 
	public WorkoutSummary getWorkoutSummaryFromStorageById(String workoutId){
		
		// Returns null when there is no entry for this id or its JSON is malformed.
		String workoutjson = this.getStringValueForKey(workoutId);
		if(workoutjson == null){
			return null;
		}
		
		
		
		Gson gson = new Gson();
		
		WorkoutSummary summary = null;
		try{
			summary = gson.fromJson(workoutjson, WorkoutSummary.class);
		}
		catch(JsonSyntaxException e)
		{
			DebugLog.e(TAG, "getWorkoutbyId: JsonSyntaxException: returning null)");
		}
		
		return summary;
	}
	
	void storeWorkoutSummary(WorkoutSummary workout){
		Gson gson = new Gson();
		// Summaries share the preferences file with the two id-list keys and are keyed by workout
		// id.
		this.putStringValueForKey(workout.workoutId, gson.toJson(workout, WorkoutSummary.class));
	}

	////// Sync Interface Methods: Get Listing ///
		
	// overridden from sync interface
	public String getSyncDesc()
	{
      return context.getString(R.string.retrieving_workouts_);
	}

	@Override
	public WeblockerRequest jsonForGetRequest()
	{
		DebugLog.i(TAG, "jsonForGetRequest");
		String date = "True";
		String strHistoryMethod = "";
		if (syncMethod == SYNCMETHOD_SLOW)
		{
			// go back three years
			Date lookbackDate = DateUtil.dateByAddingDaysToDate(new Date(), -365 * 3);
			strHistoryMethod = DateUtil.formatDate(lookbackDate, "yyyy-MM-dd'T'HH:mm:ss");
		}
		else
		{
			strHistoryMethod = ElvalioAccount.getInstance(context).getNextDateForWorkoutSync();
			// The epoch value means no workout sync has been recorded yet. Deleted workouts are
			// then not requested, since there is nothing local for them to remove.
			if(strHistoryMethod.equals("1970-01-01T00:00:00"))
			{
				date = "False";
			}
		}
		
		GetWorkoutRequest getWorkoutRequest = new GetWorkoutRequest();

		getWorkoutRequest.setWorkoutItems("dateFrom", strHistoryMethod);
		getWorkoutRequest.setWorkoutItems("includeDeleted", date);

		return getWorkoutRequest;
	}

	@Override
	public void responseFromGet(JSONObject results)
	{
		// On error the method returns before saving or storing a new sync date, so the next
		// request asks again from the same dateFrom.
		if (results.has("error"))
		{
			JSONObject error = JSONUtils.getJSONObject(results, "error");
			DebugLog.e (TAG, String.format("Error: Code = %s, Message = %s",
					JSONUtils.getString(error, "code"),
					JSONUtils.getString(error, "message")));
			
			return;
		}
		
		String syncDate = JSONUtils.getString(results, "syncDate");
		DebugLog.i(TAG, "getListing sync date = " + syncDate);
		
		JSONArray workouts = JSONUtils.getJSONArray(results, "workouts");
		if (null == workouts) return;
		
		for(int i = 0; i < workouts.length(); i++)
		{
			JSONObject jsonObject = JSONUtils.getJSONObjectFromArray(workouts, i);
			
			String action = JSONUtils.getString(jsonObject, "action");
			String workoutId = JSONUtils.getString(jsonObject, "id");
			
			// Update is handled the same way as insert, because addWorkoutFromCloud first removes
			// any cloud summary with the same id. History is saved once after the loop, not for
			// each item.
			if (action.equals("D"))
			{
				// DEFINITION: Delete
				DebugLog.i(TAG, "deleting workout from server with id " + workoutId);
				
				this.removeCloudWorkout(workoutId, false);
			}
			else if (action.equals("A"))
			{
				// DEFINITION: Insert
				this.addWorkoutFromCloud(jsonObject, false);
			}
			else if (action.equals("U"))
			{
				// DEFINITION: Update
				DebugLog.i(TAG, "updating workout from server with id " + workoutId);

				// Same as add
				this.addWorkoutFromCloud(jsonObject, false);
			}
			else
			{
				DebugLog.e(TAG, "Workout from cloud: Unrecognized action received");
			}
		}

		WorkoutHistory.save();

		// compares the workout ids from the cloud with the local workouts to generate SyncSteps
		addSendWorkoutSyncSteps(workouts);
		
		WorkoutRoutineList routineList = WorkoutRoutineList.getInstance();
		routineList.getWorkoutRoutineList(null, true);
		
		// store date of sync
		DebugLog.i(TAG, "updating last sync date for workout in account");
		// The sync date is stored last, after the cloud list is saved and the send steps are
		// built.
		ElvalioAccount.getInstance(context).setLastSyncDateForWorkout(syncDate);
	}
	
	////// Sync Interface Methods: Send Completed Workouts to Cloud ///

	private void addSendWorkoutSyncSteps(JSONArray workouts){
		// The counter is reset on every listing response, so it counts only the workouts queued by
		// this run.
		syncManager.totalWorkoutsToSend = 0;

			// REPAIR	
			if (syncMethod == SYNCMETHOD_SLOW)
			{
				addSendWorkoutSyncStepsSlow(workouts);
			}
			// NORMAL
			else
			{
				ArrayList<WorkoutSummary> workoutSummaries = getLocalWorkouts();
				DebugLog.i(TAG, "Adding sync steps for " + workoutSummaries.size() + " local workouts that are pending upload");
				
				for(WorkoutSummary w : workoutSummaries){
										
					// Adding workout sync steps for all local status workouts (all local workouts are pending upload to cloud until
					// their status is changed to ""
					// dont send if the id contains TID and is less than 6 chars
					if((w.workoutId.contains("TID") && w.workoutId.length() < 6)){
						continue;
					}
					syncManager.totalWorkoutsToSend++;
					
					// adding workout sync step and restoring the full workout
					Workout workoutToAdd = new Workout(context);	
					workoutToAdd.setWorkoutId(w.workoutId);
					JsonStreamer streamer = new JsonStreamer(context, null);
					streamer.readJsonObjectFromFile(workoutToAdd);
					workoutsToUpload.add(workoutToAdd);
					DebugLog.i(TAG, "adding sync step for workout with id -> " + w.workoutId);
					// Each sync step matches one entry in workoutsToUpload, which
					// jsonForSendRequest consumes from the head.
					syncManager.addSyncStep(this, 2, 12);
				}
			}
		}

		/**
		 * Queues a single workout outside a manager-driven sync. It does nothing and returns false
		 * while other workouts are still queued. Clearing syncManager makes the success path skip
		 * its counter.
		 */
		public Boolean setWorkoutToSync(String workoutId)
		{
			if (!workoutsToUpload.isEmpty())
				return false;

			syncManager = null;
			Workout fullWorkout = new Workout(context);
			fullWorkout.setWorkoutId(workoutId);
			JsonStreamer streamer = new JsonStreamer(context, null);
			streamer.readJsonObjectFromFile(fullWorkout);
			workoutsToUpload.add(fullWorkout);

			return true;
		}
	
	
    // PRIVATE SYNC METHOD
	// checks status and duplicates on the cloud as well as the cached workout status
	// to filter out problematic workouts
	// things done here:
	// deletes duplicates, and deletes local workouts that can't be read back
	private void addSendWorkoutSyncStepsSlow(JSONArray workouts){

		// reconcile the local workouts
		 ArrayList<WorkoutSummary> workoutSummaries = getLocalWorkouts();
		 
		 for(int i = 0; i < workoutSummaries.size(); i++){
			 
			 // for each workout summary, check for duplicates
			 WorkoutSummary workout = workoutSummaries.get(i);
			 String workoutId = workout.workoutId;
			 String status = workout.status;
			 Date startTime = workout.startTime;
			 DebugLog.i(TAG, "Sync Repair: checking workout with id: " + workoutId); 
					 
			 // checking for invalid status and error status
			 if(workout.hasInvalidStatus() || workout.hasErrorUploadStatus()){
				 // An invalid or error status is only logged here. The workout can still be queued
				 // and is reset to pending upload when it is sent.
				 DebugLog.e(TAG, String.format("found workout with error! status: %s, and id %s", 
						 status , workoutId));
			 }
			 
			 // checking for duplicates. We find the temp id to compare
			 // Check if this exact workout exists in the cloudWorkoutSummaries
			 boolean foundDuplicate = false;
			 for(int j = 0; j < workouts.length(); j++)
			 {
				 JSONObject jsonObject = JSONUtils.getJSONObjectFromArray(workouts, j);
				 
				 String tempId = JSONUtils.getString(jsonObject, "tempId");
				 String timeStartString = JSONUtils.getString(jsonObject, "date");
				 
				 // A cloud workout whose tempId equals a local id is never uploaded again. The
				 // local copy is deleted only when its start time also matches the cloud date,
				 // parsed as yyyy-MM-dd'T'HH:mm:ss.
				 if(tempId.equals(workoutId)){
					 DebugLog.i(TAG, "Found cloud workout with same id!");
					 // we found one before.. so we check to see if they are actually duplicates
					 Date timeStartDate = DateUtil.dateFromString(timeStartString, "yyyy-MM-dd'T'HH:mm:ss");
					 if(startTime.equals(timeStartDate)){
						 DebugLog.i(TAG, "Workout verified as duplicate, deleting!");
						 // we verified the duplicate! Delete the local one!
						 if(this.removeLocalWorkout(workoutId)) i--;
					 }// else they are probably all zero times, or the user created them rapidly and the times are different		 			 
					 // the cloud already has a workout with this id, so don't upload it
					 foundDuplicate = true;
					 break;
				 }
			 }
			 
			 // if there is no duplicate found, lets upload this one and retrieve the full workout for it
			 if(!foundDuplicate){
				 // no duplicate found! Lets add it to the sync steps!
				 DebugLog.i(TAG, "Sync Repair: workout is okay, adding it to sync step");
				 syncManager.totalWorkoutsToSend++;
					
				 // adding workout sync step and restoring the full workout
				 Workout fullWorkout = new Workout(context);	
				 fullWorkout.setWorkoutId(workoutId);
				 JsonStreamer streamer = new JsonStreamer(context, null);
				 // A workout whose file cannot be read back is removed from local history instead
				 // of being queued.
				 boolean success = streamer.readJsonObjectFromFile(fullWorkout);
				 
				 if(success){
					 workoutsToUpload.add(fullWorkout);
					 syncManager.addSyncStep(this, 2, 12);
				 }else{
					 DebugLog.e(TAG, "workout retrieval failed: sync step skipped for workout with id -> " + workoutId);
					 // lets go ahead and delete this corrupted workout
					 if(this.removeLocalWorkout(workoutId)) i--;
				 } 
			 }
		 }		 	
	}
	
	
	// standard method that runs during the sync process for sending
	public WeblockerRequest jsonForSendRequest()
	{
		if (workoutsToUpload.isEmpty())
			return null;
		
		// The upload queue is worked from the head. Every response path in responseFromSend
		// removes index 0, so one sync step handles exactly one queued workout.
		String workoutId = workoutsToUpload.get(0).getWorkoutId();
		WorkoutSummary summary = getLocalWorkoutById(workoutId);
		
		if(summary == null){
			// The summary is gone, for example after removal as a duplicate. The head is dropped
			// and no request is made for it.
			DebugLog.e(TAG, "workoutToUpload with id: " + workoutId + " does not exist. Removing this sync step!");
			workoutsToUpload.remove(0);
			return null;
		}
		
		if(summary.hasInvalidStatus() || summary.hasErrorUploadStatus()){
			// A summary that was marked invalid or failed is reset to pending upload before it is
			// retried.
			summary.status = "PUpload";
			storeWorkoutSummary(summary);
		}

	    // starting streaming workout
		Workout workoutToUpload = workoutsToUpload.get(0);
		// Streaming mode writes the workout to a file that becomes the request body. After a
		// successful upload, files containing "streaming_mode_temp_file" in the workouts directory
		// are deleted.
		workoutToUpload.setStreamingUploadMode(true);
		JsonStreamer streamer = new JsonStreamer(context, null);
		File workoutFile = streamer.writeJsonObjectToFile(workoutToUpload);
	
		SendWorkoutRequest r = new SendWorkoutRequest();
		r.setWorkoutJsonFile(workoutFile);
		return r;
	}
	
	public static class SendWorkoutRequest extends WeblockerRequest
	{
		public void setWorkoutJsonFile(File file)
		{
			this.workoutFile = file;
		}
		private File workoutFile;

		public File getWorkoutFile()
		{
			return workoutFile;
		}
	}

	public static class GetWorkoutRequest extends WeblockerRequest
	{
		Map<String, Object> workouts;

		/**
		 * The map is created on first use. It holds the dateFrom and includeDeleted values for the
		 * listing request.
		 */
		public void setWorkoutItems(String theKey, Object theValue)
		{
			if (workouts == null)
			{
				workouts = new HashMap<>();
			}
			workouts.put(theKey, theValue);
		}
	}

	public void responseFromSend(JSONObject results)
	{
		DebugLog.i(TAG, "responseFromSend: " + results);

		if (results.has("error"))
		{
			JSONObject error = JSONUtils.getJSONObject(results, "error");
			int theCode      = JSONUtils.getInt      (error, "code");
			String theMessage= JSONUtils.getString   (error, "message");
			DebugLog.e(TAG, String.format("Error: Code = %s, Message = %s", theCode, theMessage));
			
			// mark the workout as error so it doesnt upload again until updated
			WorkoutSummary summary = getLocalWorkoutById(workoutsToUpload.get(0).getWorkoutId());
			summary.updateErrorStatus("EUpload", theCode, theMessage);
			this.storeWorkoutSummary(summary);
			
			DebugLog.i(TAG, "Failed Upload Summary: " + summary.toJSON());
			
			// increment the error count in the interface
			if(syncManager != null) syncManager.errorCountWorkoutUpload++;
			workoutsToUpload.remove(0);
		}
		else
		{
			JSONObject workout  = JSONUtils.getJSONObject(results, "workout");
			String syncDate     = JSONUtils.getString    (results, "syncDate");
			String workoutId    = JSONUtils.getString    ( workout,   "id");
			String tempId       = JSONUtils.getString    ( workout, "tempId");
			
			int code            = JSONUtils.getInt       (workout, "code");
			String message      = JSONUtils.getString    (workout, "message");
			
			if (code != 0)
			{
				DebugLog.e(TAG, "Upload of workout item " + tempId + " failed with error code " + code + " and error msg "+ message);

			/*
			 * On error code:
			 * 505: The Weblocker still has this workout. Delete it from the local workout history array and device.
			 */	
				// server already has it, delete it locally
				if(code == 505){
					this.on505Error();
				}else{
					// get the corresponding workout to update the status
					WorkoutSummary summary = getLocalWorkoutById(tempId);
					summary.updateErrorStatus("EUpload", code, message);
					this.storeWorkoutSummary(summary);
					// increase error count
					if(syncManager != null) syncManager.errorCountWorkoutUpload++;
				}
				
				// remove the failed attempt
				if(code != 505 && workoutsToUpload.size() > 0){
					workoutsToUpload.remove(0);
				}
			}
			else
			{
			DebugLog.i(TAG, "Uploaded workout " + tempId + " to server with new id assigned as: " + workoutId);
			// increment success count
			if(syncManager != null)
			{
				syncManager.successCountWorkoutUpload++;
			}

			// get the corresponding workout to update the local id
			WorkoutSummary summary = getLocalWorkoutById(tempId);
			
			// remove local workout if the upload was successful
			this.removeLocalWorkout(tempId);
			
			summary.workoutId = workoutId;
			summary.status    = "";
			cloudWorkouts.add(summary);
			storeWorkoutSummary(summary);
			
			WorkoutHistory.save();
			
			// store date of sync
			ElvalioAccount.getInstance(context).setLastSyncDateForWorkout(syncDate);
			
			// after upload completes successfully we need to delete the archives
			
			DebugLog.i(TAG, "Deleting Temporary Workout Upload Archives");
			FileUtil.deleteFilesInDirectoryContainingSequence(context, "workouts", "streaming_mode_temp_file");
			workoutsToUpload.remove(0);	
			}
		}
	}
	

	// err 505: server already has this workout, drop it from the upload queue and delete it locally
	public void on505Error()
	{
		this.dumpUploadWorkoutData();
		
		DebugLog.e(TAG, "Error 505: server has this record. Deleting locally!");

		// grab the workout to delete 
		Workout problem = workoutsToUpload.remove(0);
		// then delete from the device
		this.removeLocalWorkout(problem.workoutId);
	}

	// err 403: malformed workout, drop it from the upload queue and delete it locally
	public void on403Error()
	{
		// The queue is logged before its head is removed.
		this.dumpUploadWorkoutData();
		
		DebugLog.e(TAG, "Error 403: malformed workout. Deleting locally!");

		// grab the workout to delete 
		Workout problem = workoutsToUpload.remove(0);
		// then delete from the device
		this.removeLocalWorkout(problem.workoutId);
	}

	public @SuppressWarnings("unchecked")
	<T extends WeblockerRequest> Call<WeblockerResponse<JsonObject>>
	callObjectForGet(T request)
	{
		return Weblocker.api().getWorkoutsByTimestamp((GetWorkoutRequest)request);
	}

	public @SuppressWarnings("unchecked")
	<T extends WeblockerRequest> Call<WeblockerResponse<JsonObject>>
	callObjectForSend(T request)
	{
		File workoutFile = null;
		// Returns null when the request is not a SendWorkoutRequest or has no file.
		if (request instanceof SendWorkoutRequest)
			workoutFile = ((SendWorkoutRequest)request).getWorkoutFile();

		RequestBody body = null;
		if (workoutFile != null)
		{
			String workoutFileStr = readFromFile(workoutFile);
			body = RequestBody.create(workoutFileStr, MediaType.parse("application/octet-stream"));
			return Weblocker.api().uploadWorkouts(body);
		}
		return null;
	}

	private String readFromFile(File workoutFile)
	{
		String str = "";
		try (InputStream inputStream = new FileInputStream(workoutFile))
		{
			InputStreamReader inputStreamReader = new InputStreamReader(inputStream);

			BufferedReader reader = new BufferedReader(inputStreamReader);
			StringBuilder sb = new StringBuilder();
			String line;
			// readLine strips line terminators, so the lines are joined without separators. JSON
			// does not allow raw line breaks inside strings, so the document keeps its meaning.
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			str = sb.toString();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			DebugLog.e(TAG, "readFromFile Exception: " + e.getMessage());
		}
		// Returns an empty string when the file cannot be read.
		return str;
	}

	////// Storage Methods ///
	
	String getStringValueForKey(String keyToStore)
	{
	    return sp.getString(keyToStore, null);
	}

	void putStringValueForKey(String keyToStore, String valueToStore)
	{
		SharedPreferences.Editor editor = sp.edit();
	    
	    editor.putString(keyToStore, valueToStore);
	    
	    // commit writes synchronously. A failure is only logged and not reported to the caller.
	    if(!editor.commit())
	    {
	        // save failed
	    	DebugLog.e(TAG, "SEVERE: putStringValueForKey: key = " + keyToStore + " was unsuccessful");
	    }
	}
	
	void removeEntryForKey(String keyToRemove)
	{
	    SharedPreferences.Editor editor = sp.edit();
	    
	    editor.remove(keyToRemove);
	    
	    if(editor.commit())
	    {
	        // remove successful
	    	DebugLog.i(TAG, "removeEntryForKey: key = " + keyToRemove + " was successful");
	    }
	    else
	    {
	        // remove failed
	    	DebugLog.e(TAG, "SEVERE: removeEntryForKey: key = " + keyToRemove + " was unsuccessful");
	    }
	}
	
	////// Utility ///
	
	public void dumpUploadWorkoutData(){
		if(this.workoutsToUpload == null){
			return;
		}else{
		
			DebugLog.i(TAG, "Workout History Workout Upload Queue");
			DebugLog.i(TAG, "---------------------------");
			
			for(Workout workout : workoutsToUpload){
				if(workout != null){
					DebugLog.i(TAG, "printing workout data: ");
					DebugLog.i(TAG, "workout id: " + workout.workoutId);
					DebugLog.i(TAG, "workout type: " + workout.workoutType);
					DebugLog.i(TAG, "workout date" + workout.startTime);
					DebugLog.i(TAG, "workout title: " + ((workout.getNotes() != null) ? workout.getNotes().title:"no title"));
					DebugLog.i(TAG, "workout snapshot count: " + workout.getSnapshotCount());
				}else{
					DebugLog.i(TAG, "null workout in queue");
				}
			}

		}
	}
}
