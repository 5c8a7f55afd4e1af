/*
 * Runs a queue of server sync steps one after another, each pairing a WeblockerSync object with a
 * direction (get, send or listing) and a step code. configure appends steps for a named
 * configuration, beginSyncing resets the run state and starts at the head, and syncNextStep
 * advances the index, reports a status line and calls step. step builds a Retrofit call, executes
 * it synchronously and passes the body to handleData, which notifies the listener and the sync
 * object and then moves on. The run is a chain of nested calls on the thread that called
 * beginSyncing and ends when the index passes the queue's end or cancellation is set.
 */
package com.elvalio.kit.weblocker;

import android.content.Context;

import com.elvalio.app.R;
import com.elvalio.app.api.WeblockerRequest;
import com.elvalio.app.api.WeblockerResponse;
import com.elvalio.app.model.activitybests.ActivityBestsList;
import com.elvalio.app.model.activitysummary.ActivitySummaryList;
import com.elvalio.app.model.dashboard.DashboardListSync;
import com.elvalio.app.model.groups.GroupList;
import com.elvalio.app.model.health.ElvalioHealthClient;
import com.elvalio.app.model.workout.routine.WorkoutRoutineList;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.ads.AdSettingsSync;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.health.RestingPulseSync;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.network.HttpConnection;
import com.elvalio.kit.partners.AuthorizedPartnersSync;
import com.elvalio.kit.targetzones.CustomDefaultZoneSetListSync;
import com.elvalio.kit.targetzones.TargetHeartZoneSetList;
import com.elvalio.kit.util.DateUtil;
import com.elvalio.kit.workout.WorkoutHistory;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class SyncManager implements HttpConnection.HttpListener {
   
	public static final String TAG = "SyncManager";

	/**
	 * The type chooses which request and response methods step and handleData call on the sync
	 * object. The listing type is only acted on for WorkoutHistory; for any other object the
	 * request stays null and the step is skipped.
	 */
	public static final int	kSyncTypeSend			= 2;		// this is to tell the manager that the object should be syncing up
	public static final int	kSyncTypeGet			= 1;		// to sync service should GET objects
	public static final int	kSyncTypeGetListing 	= 3;        // to get the listing

	
	public static final int SYNC_AUTHORIZED_PARTNERS = 33;
	
	private ArrayList<SyncStep> syncStepArray;
	/**
	 * Volatile because cancelSync may be called from a thread other than the one running the
	 * chain, which reads the flag between steps.
	 */
	private volatile boolean isCancelling;
	/**
	 * Index of the running step, -1 before the first; onHttpError, handleError and handleData all
	 * look up the current step through it.
	 */
	private int syncStepIndex;
	private SyncStepListener syncListener;
	
	/**
	 * beginSyncing zeroes the two upload counts; totalWorkoutsToSend is only assigned from outside
	 * this class and serves as the total in the "sending N of total" status.
	 */
	public int errorCountWorkoutUpload, successCountWorkoutUpload, totalWorkoutsToSend;
	
	private Context context;
	/**
	 * totalWorkoutsToGet grows by one for each workout get step built, and the two workout numbers
	 * count the workout steps started. Neither beginSyncing nor clearAllSyncSteps resets these
	 * three, so they accumulate over the life of this instance.
	 */
	private int totalWorkoutsToGet, getWorkoutNumber, sendWorkoutNumber;
	/**
	 * Set once a response carries error code "1113"; from then on handleData skips the sync
	 * objects' response handlers, and the flag is passed to syncCompleted.
	 */
	private boolean session_expired = false;


	/**
	 * Every callback runs on the syncing thread from inside the step chain.
	 */
	public interface SyncStepListener {
		public void syncStepComplete( SyncStep ss, JSONObject dicObject);
		public void syncStepFailed( SyncStep ss, String failureReason);
		public void syncCompleted(boolean sessionExpired);
		public void onSyncStatus(SyncStatusObject syncStatus);
	}

	
	/**
	 * Inner rather than static so initWithSyncingObject can update the manager's
	 * totalWorkoutsToGet.
	 */
	public class SyncStep {
		int 				 syncType;
		private int		     syncStep;
		WeblockerSync 		 syncObject;

		/**
		 * Returns this so a step can be built and initialised in one expression.
		 */
		SyncStep initWithSyncingObject( WeblockerSync obj, int type, int s)
		{
			syncObject	= obj;
			syncType	= type;
			setSyncStep(s);
			// one step per workout to get, so the status can read "N of total"
			if (obj instanceof WorkoutHistory && type == kSyncTypeGet) totalWorkoutsToGet++;
			
			return this;
		}

		public int getSyncStep() {
			return syncStep;
		}

		public void setSyncStep(int syncStep) {
			this.syncStep = syncStep;
		}
		
	}

	/**
	 * Step codes are labels carried to status and listener callbacks; run order comes from queue
	 * order, not from these values. onHttpError is the only place here that tests a code.
	 */
	public static final int SYNC_STEP_COMPLETED = 10;
	
	// Sync an account
	public static final int SYNC_STEP_GET_ACCOUNT_INFO = 1;
	public static final int SYNC_STEP_SEND_SUBSCRIPTION_LIST = 3;

	public static final int SYNC_STEP_GET_SUBSCRIPTION_LIST = 2;

	// Sync Ad Settings
	public static final int SYNC_STEP_GET_AD_SETTINGS = 4;
	public static final int SYNC_STEP_SEND_AD_SETTINGS = 5;
	
	// Sync Weight Data
	public static final int SYNC_STEP_GET_WEIGHT_DATA = 6;
	public static final int SYNC_STEP_SEND_WEIGHT_DATA = 7;
	
	// Sync Z Data
	public static final int SYNC_STEP_GET_ZEO_DATA = 8;
	public static final int SYNC_STEP_START_ZEO_CLOUD_SYNC = 9;

	public static final int SYNC_STEP_GET_BLOOD_PRESSURE_DATA = 14;
	
	public static final int SYNC_STEP_GET_WORKOUT_SNAPSHOT_DATA = 13;
	public static final int SYNC_STEP_GET_WORKOUT_DATA = 11;
	public static final int SYNC_STEP_SEND_WORKOUT_DATA = 12;
	
	public static final int SYNC_STEP_SEND_BLOOD_PRESSURE_DATA = 15;
	
	public static final int SYNC_STEP_SEND_ACCOUNT_INFO = 16;
	public static final int SYNC_STEP_SEND_DEVICE_INFO 	= 17;
	
	public static final int SYNC_STEP_GET_ZONES 		= 18;
	public static final int SYNC_STEP_SEND_ZONES 	= 19;
	
	public static final int SYNC_STEP_GET_DASHBOARDS	= 20;
	public static final int SYNC_STEP_SEND_DASHBOARDS	= 21;
	
	public static final int SYNC_STEP_GET_ROUTINES		= 22;
	public static final int SYNC_STEP_SEND_ROUTINES		= 23;
	
    public static final int SYNC_STEP_PICTURES_UPLOAD						= 24;
    public static final int SYNC_STEP_WORKOUTS_WITH_PICTURES_UPDATE			= 25;
    public static final int SYNC_STEP_GET_PACEZONES							= 26;
    public static final int SYNC_STEP_SEND_PACEZONES						= 27;
    public static final int SYNC_STEP_GET_FITBIT_ACTIVITIES                 = 28;
    public static final int SYNC_STEP_GET_POWERZONES                        = 29;
    public static final int SYNC_STEP_SEND_POWERZONES                       = 30;
    public static final int SYNC_STEP_GET_CUSTOM_DEFAULT_ZONE				= 31;
    public static final int SYNC_STEP_SEND_CUSTOM_DEFAULT_ZONE				= 32;

	/**
	 * One object reused for every status callback, so a listener that keeps a reference sees later
	 * steps overwrite it.
	 */
	private SyncStatusObject	syncStatus;
   
	public SyncManager( Context c) {
		// The application context is kept instead of c so the manager does not hold on to a
		// short-lived activity.
		context	= c.getApplicationContext();
		syncStepArray = new ArrayList<SyncStep>();
		syncStatus 	= new SyncStatusObject();
	}
	
	// addSyncStep
	public void addSyncStep( WeblockerSync syncObj, int type, int step) {
		// Appended at the end, so it runs after everything already queued.
		SyncStep ss	= new SyncStep().initWithSyncingObject( syncObj, type, step);
		syncStepArray.add( ss);
	}
	
	public void insertSyncStep (WeblockerSync syncObj, int type, int step) {
		SyncStep ss	= new SyncStep().initWithSyncingObject( syncObj, type, step);
		// Goes right after the running step so it runs next: at index 2 in a five-step queue it
		// lands at position 3 and the old step 3 moves to 4. The position must not exceed the
		// queue size, so once a run has ended (index equals size) this add throws
		// IndexOutOfBoundsException.
		syncStepArray.add(syncStepIndex + 1, ss);
	}
	

	/**
	 * Skips initWithSyncingObject, so a prebuilt workout get step added here does not raise
	 * totalWorkoutsToGet.
	 */
	public void addSyncStep( SyncStep ss) {
		syncStepArray.add( ss);
	}
	
	public void clearAllSyncSteps() {
		// Empties the queue only; the index, counters and session flag keep their values.
		syncStepArray.clear();
	}
	
	/**
	 * An empty queue makes the first syncNextStep call report completion at once. The session flag
	 * is not cleared here.
	 */
	public void beginSyncing( SyncStepListener dele) {
		
		DebugLog.i(TAG,"beginSyncing");

		successCountWorkoutUpload = 0;
		errorCountWorkoutUpload   = 0;

		isCancelling		= false;
		syncListener		= dele;
		// -1 so the pre-increment in syncNextStep lands on index 0 for the first step.
		syncStepIndex		= -1;
		
		syncNextStep();
	}

	/**
	 * Clears the shared status object first, so an earlier activity description is dropped, unlike
	 * in sendActivityStatus.
	 */
	void sendSyncStepStatus(int step) {
		syncStatus.clear();
		syncStatus.setSyncStep(step);
		
		if (syncListener != null) {
			syncListener.onSyncStatus(syncStatus);
		}
	}
	
	void sendActivityStatus(String msg, int step) {
		syncStatus.setSyncActivityDesc(msg);
		syncStatus.setSyncStep(step);
		
		if (syncListener != null) {
			syncListener.onSyncStatus(syncStatus);
		}
	}
	/**
	 * Setting the flag ends the run, because the syncing thread's next call to syncNextStep sees
	 * the flag and reports completion.
	 */
	public void cancelSync() {
		DebugLog.i(TAG,"cancelSync()");
		 
		isCancelling = true;
	}

	void syncComplete() {
		if (syncListener != null) {
			// The listener learns from this flag whether a "1113" error was seen during the run.
			syncListener.syncCompleted(session_expired);
		}
	}
	
	void syncNextStep() {
		
		
		// The index is bumped before the cancel test, so after cancellation the remaining steps
		// are skipped and completion is reported instead.
		if (++syncStepIndex < syncStepArray.size() && !isCancelling) {

				SyncStep ss = syncStepArray.get(syncStepIndex);
				 
				if (ss.syncObject instanceof WorkoutHistory) {
					// The counter is bumped before formatting, so the first workout reads 1; the
					// third get out of five reads "<retrieving text> 3 of 5".
					if ((ss.syncType == SyncManager.kSyncTypeGet)) {
						DebugLog.i(TAG, "Getting Workout " + getWorkoutNumber);
					    getWorkoutNumber++;
					    
					    sendActivityStatus(String.format(Locale.getDefault(),
								   "%s %d of %d",
								   context.getString(R.string.retrieving_workout),
								   getWorkoutNumber, totalWorkoutsToGet),
								   ss.getSyncStep());
					}
					else if ((ss.syncType == SyncManager.kSyncTypeSend)) {
						DebugLog.i(TAG, "Sending Workout " + sendWorkoutNumber);
					   	sendWorkoutNumber++;
					   	
					   	sendActivityStatus(String.format(Locale.getDefault(),
								   "%s %d of %d",
								   context.getString(R.string.sending_workout),
								   sendWorkoutNumber, totalWorkoutsToSend),
								   ss.getSyncStep());
					}
					else {
						DebugLog.i(TAG, "Get Workout Listing");
						sendActivityStatus(context.getString(R.string.retrieving_listing), ss.getSyncStep());	
					}
					
				} // if it's a step obj
				else {
					DebugLog.i(TAG, "syncing other object " + ss.syncObject);
					sendActivityStatus(ss.syncObject.getSyncDesc(), ss.getSyncStep());
				}
				
			// step runs synchronously and calls back into syncNextStep, so the call stack grows by
			// a few frames for each step until the run ends.
			step(ss);
		} // if there are more things in the array to do
		else {		
			syncComplete();
		}
	}

	// Runs a single sync step and processes its response
	void step(SyncStep ss) {
		// Listing steps on WorkoutHistory reuse the get request methods. A step with a null sync
		// object sends nothing, tells the listener nothing and goes straight to the next step.
		DebugLog.i(TAG, "inside sync step");
		Response response = null;
		
		if (ss.syncObject != null) {
			try {
				WeblockerRequest request = null;
				Call call = null;
				
				if ( ss.syncType == SyncManager.kSyncTypeGet) {
					request = ss.syncObject.jsonForGetRequest();
					call = ss.syncObject.callObjectForGet(request);

				}
				else if (ss.syncType  == SyncManager.kSyncTypeSend) {
					request = ss.syncObject.jsonForSendRequest( );
					call = ss.syncObject.callObjectForSend(request);
				}
				else if (ss.syncObject instanceof WorkoutHistory) {
					request = ss.syncObject.jsonForGetRequest();
					call = ss.syncObject.callObjectForGet(request);
				}
			
				// The sync object declined this step; it is reported complete with null data and
				// response stays null, so the run continues.
				if (request == null || call == null) {
					DebugLog.i(TAG, "SyncStep request is null, skipping this step");
					if (syncListener != null) {
						syncListener.syncStepComplete(ss, null);
					}
				}
				else {
					DebugLog.e(TAG,"Sync Step Request url: " + call.request().url());
					DebugLog.e(TAG,"Sync Step Request Object" + call.request().body());
					
					// execute blocks on the network, so this chain cannot run on Android's main
					// thread.
					response = call.execute();
					// The error is reported but response stays non-null; Retrofit gives a null
					// body for an unsuccessful response, so the null check below moves on to the
					// next step.
					if (!response.isSuccessful()) {
						onHttpError(response.code(), response.message());
					}
				}
			}
			catch (IOException e) {
				// An IOException is reported as a failed step, and the run moves on to the next
				// step.
				DebugLog.e(TAG, "Step: " + e.getMessage());
				onHttpError(-1, e.getMessage());
			}
		}
		
		// When cancelled, syncNextStep sees the flag and reports completion instead of running the
		// next step.
		if (response == null || isCancelling)
		{
			syncNextStep();
		}
		else {
			DebugLog.i(TAG, "handling the connection response");
			
			WeblockerResponse wlr = (WeblockerResponse) response.body();
			
			if (wlr == null) {
				syncNextStep();
			}
			else {
				JsonObject data = (JsonObject) wlr.extract();
				
				handleData(data);
			}
		}
	}
    
	
    @Override
    public void onConnectionEstablished() {
    	
    }
    
    
    @Override
    public void onHttpError(int code, String message) {
    	// Errors arriving after cancellation are dropped without a listener call.
    	if (!isCancelling) {
	    	DebugLog.e(TAG, "HTTP ERROR: code: " + code + " message: " + message);
	    	
	    	SyncStep syncStep = syncStepArray.get(syncStepIndex);
	        if (syncStep.syncStep == SyncManager.SYNC_STEP_SEND_WORKOUT_DATA) {

	        	// For the workout upload step, 403 and 500 are passed to the WorkoutHistory
	        	// singleton before the listener hears of the failure.
	        	if (code == 403) {
	        		WorkoutHistory.getInstance(context).on403Error();
	        	}
	        	else if (code == 500) { 
	        		WorkoutHistory.getInstance(context).on505Error();
	        	}
	        }
	        
	        handleError(message);
    	} 
    }
    
    
    /**
     * The Gson object is written out and parsed again into an org.json JSONObject, the type the
     * listener and sync objects take. Null data or a failed parse skips the callbacks and goes to
     * the next step.
     */
    void handleData(JsonObject data) {
   	 	
    	if (!isCancelling) {   		
    		
	   	 	SyncStep s = syncStepArray.get(syncStepIndex);
	   	 	WeblockerSync ws = s.syncObject;
	
	   	 	if (data == null) {
	   	 		DebugLog.e(TAG, "handleData() failed with retrieving data from response");
	   	 		syncNextStep();
	   	 		return;
	   	 	}
	   	 	
	   	 	DebugLog.e(TAG, "handleData() response String: " + data.toString());
	   	 	
	   	 	JSONObject dictionaryResponse 	= JSONUtils.getJSONObjectFromString(data.toString());
	   	 	
	   	 	if (dictionaryResponse == null) {
	   	 		DebugLog.e(TAG, "handleData() dictionaryResponse is null");
	   	 		syncNextStep();
	   	 	
	   	 		return;
	   	 	}
	   	 	
	   	 	// An error object does not stop the step: the listener still gets syncStepComplete
	   	 	// with the whole response. Only code "1113" changes behaviour, by setting the session
	   	 	// flag.
	   	 	if (dictionaryResponse.has("error")) {
	   	 		JSONObject errorJSON = JSONUtils.getJSONObject(dictionaryResponse, "error");
	   	 		String error_code = JSONUtils.getString(errorJSON, "code");
	   	 		String error_message = JSONUtils.getString(errorJSON, "message");
	   	 		
	   	 		String errorStr = String.format("Error: Code = %s, Message = %s", error_code, error_message);
	   	 		DebugLog.e(TAG, errorStr);
	   	 		
	   	 		if ("1113".equals(error_code)) {
	   	 			session_expired = true; 
	   	 		}
	   	 	}
	   	 	
	   	 	if (syncListener != null)
	   	 	{
	   	 		syncListener.syncStepComplete(s, dictionaryResponse);
	   	 	}
	
	   	 	// Once the session flag is set, this and every later step of this instance skip the
	   	 	// sync object's response handler.
	   	 	if (!session_expired) {
		   	 	if (s.syncType == SyncManager.kSyncTypeGet) {
		   	 		ws.responseFromGet( dictionaryResponse);
		   	 	}
		   	 	else if (s.syncType  == SyncManager.kSyncTypeSend) {
		   	 		ws.responseFromSend( dictionaryResponse);
		   	 	}
		   	 	else if (ws instanceof WorkoutHistory) {
		   	 		ws.responseFromGet( dictionaryResponse);
		   	 	}
	   	 	}
    	} // if (!isCancelling)
   	 	
   	 	// always run the next step. No matter what.
   	 	syncNextStep();
    }

    
    /**
     * Only reports the failure; it does not advance the queue, since the code in step that led
     * here goes on to call syncNextStep itself.
     */
    void handleError( String message) {
    	
    	if (!isCancelling) {
	    	if (syncListener != null) {
	    		syncListener.syncStepFailed(syncStepArray.get(syncStepIndex), message);
	    	}
    	}
    }
    
   
    /*  A Few Configurations */
    public static final int FULL_SYNC 			= 0;
    public static final int ACCOUNT_SYNC 		= 1;
    public static final int UPGRADES_SYNC 		= 2;
    public static final int AD_SETTINGS_SYNC 	= 3;
    public static final int ZONES_SYNC 			= 4;
	public static final int WORKOUTS_SYNC 		= 5;
	public static final int WORKOUTS_SYNC_SLOW 	= 6;
	public static final int DASHBOARDS_SYNC 	= 7;
	public static final int ACCOUNT_GET_SYNC 	= 8;
	public static final int AUTHORIZED_PARTNERS_GET_SYNC = 10;

 
    /**
     * Appends to the existing queue without clearing it, so configuring twice queues both sets.
     * Unknown values add nothing, so beginSyncing then reports completion at once.
     */
    public void configure(int syncConfiguration) {

    	// Clearing the flag lets a manager that was cancelled be configured and run again.
    	isCancelling	= false;
    	
        switch (syncConfiguration) {
        
        
        case ACCOUNT_SYNC:
        	configureAccountSync();
        	break;
      
       case FULL_SYNC:
            configureFullSync();
        	break;
        	
       	case UPGRADES_SYNC:
            configureUpgradesSync();
        	break;
        	
        case AD_SETTINGS_SYNC:
        	configureAdSettingsSync();
        	break;
        	
        case ZONES_SYNC:
        	configureZonesSync();
        	break;
        	
        case WORKOUTS_SYNC:
        	configureWorkoutsSync();
        	break;
        	
        case WORKOUTS_SYNC_SLOW:
        	configureWorkoutsSyncSlow();
        	break;
        
        case DASHBOARDS_SYNC:
        	configureDashboardsSync();
        	break;
          
        case ACCOUNT_GET_SYNC:
        	configureAccountGetSync();
        	break;  
        	
        case AUTHORIZED_PARTNERS_GET_SYNC:
        	configureAuthorizedPartners();
        	break;  
        	
        default:
            break;
        }
    }
 
    
    private void configureAuthorizedPartners() {
    	addSyncStep(AuthorizedPartnersSync.getInstance(context), kSyncTypeGet,SYNC_AUTHORIZED_PARTNERS);
    }
    
    /**
     * Queues in order account send then get, ad settings get then send, zones, dashboards get then
     * send, resting pulse, partners and the workout listing. The local summaries, bests, groups
     * and routines are cleared and the health client sync is started now, at configure time, not
     * when the steps run.
     */
    private  void configureFullSync() {
    	addSyncStep(ElvalioAccount.getInstance(context), kSyncTypeSend, SYNC_STEP_SEND_ACCOUNT_INFO);
    	addSyncStep(ElvalioAccount.getInstance(context), kSyncTypeGet,  SYNC_STEP_GET_ACCOUNT_INFO);
        AdSettingsSync adSync = AdSettingsSync.getInstance(context);
        addSyncStep(adSync, kSyncTypeGet, SYNC_STEP_GET_AD_SETTINGS);
        addSyncStep(adSync, kSyncTypeSend, SYNC_STEP_SEND_AD_SETTINGS);
        // Unsent zone sets go up before the get replaces the local lists.
        configureZonesSync();
          
        DashboardListSync dashSync = new DashboardListSync();
        addSyncStep(dashSync, kSyncTypeGet, SYNC_STEP_GET_DASHBOARDS);
        addSyncStep(dashSync, kSyncTypeSend, SYNC_STEP_SEND_DASHBOARDS);
          
        RestingPulseSync rpSync = RestingPulseSync.getInstance(context);
        addSyncStep( rpSync, kSyncTypeGet, SYNC_STEP_GET_BLOOD_PRESSURE_DATA);
        
        addSyncStep(AuthorizedPartnersSync.getInstance(context), kSyncTypeGet,SYNC_AUTHORIZED_PARTNERS);
          
         // Lean back and enjoy the ride... it's going to be a huge sync.
        WorkoutHistory wh = WorkoutHistory.getInstance(context);
        // The fast and slow workout configurations differ only in this value, which WorkoutHistory
        // reads.
        wh.syncMethod = 0;
        // Gives WorkoutHistory a reference to this manager for use during the run.
        wh.setSyncManager(this);
          
        // A listing step, so it adds nothing to totalWorkoutsToGet.
        addSyncStep( wh, kSyncTypeGetListing, SYNC_STEP_GET_WORKOUT_DATA);

        // Clear the local activity summaries and activity bests
        ActivitySummaryList.getInstance(context).clear();
        ActivityBestsList.getInstance(context).clear();

        ElvalioHealthClient.fullSync();

        //Clear group list
        GroupList.getInstance().clear();
        
        WorkoutRoutineList.getInstance().clear();
    }
    
    
    private  void configureAccountSync() {
       String date = ElvalioAccount.getInstance(context).getLastSyncDateForAccount();
        
    	DateUtil.dateFromUTCDateTimeString(date);
    	
    	addSyncStep(ElvalioAccount.getInstance(context), kSyncTypeSend, SYNC_STEP_SEND_ACCOUNT_INFO);
    	addSyncStep(ElvalioAccount.getInstance(context), kSyncTypeGet,  SYNC_STEP_GET_ACCOUNT_INFO);
    	RestingPulseSync rpSync = RestingPulseSync.getInstance(context);
    	addSyncStep( rpSync, kSyncTypeGet, SYNC_STEP_GET_BLOOD_PRESSURE_DATA);
    }
    
    
    private  void configureAccountGetSync() {
    	addSyncStep(ElvalioAccount.getInstance(context), kSyncTypeGet,  SYNC_STEP_GET_ACCOUNT_INFO);
    }
    
    
    private  void configureAdSettingsSync() {
    	AdSettingsSync adSync = AdSettingsSync.getInstance(context);
    	addSyncStep(adSync, kSyncTypeGet, SYNC_STEP_GET_AD_SETTINGS);
        addSyncStep(adSync, kSyncTypeSend, SYNC_STEP_SEND_AD_SETTINGS);
    }
    
    
    private  void configureZonesSync() {
    	// A new instance per call, shared by the send and get steps queued here.
    	CustomDefaultZoneSetListSync c = new CustomDefaultZoneSetListSync(context);
    	
    	// The upload is queued only when zone sets are pending (new, edited or deleted), and it
    	// always runs before the get.
    	if (TargetHeartZoneSetList.getInstance(context).hasPendingUploadZoneSets()
    			|| CustomDefaultZoneSetListSync.hasPendingPowerZoneSets(context)) {
    		addSyncStep(c, kSyncTypeSend, SYNC_STEP_SEND_CUSTOM_DEFAULT_ZONE);
    	}
    	addSyncStep(c, kSyncTypeGet, SYNC_STEP_GET_CUSTOM_DEFAULT_ZONE);
    }
    
    
    private  void configureDashboardsSync() {
    	 // A fresh object each time, so its get and send steps share state only within this
    	 // configuration.
    	 DashboardListSync dashSync = new DashboardListSync();
         addSyncStep(dashSync, kSyncTypeGet, SYNC_STEP_GET_DASHBOARDS);
         addSyncStep(dashSync, kSyncTypeSend, SYNC_STEP_SEND_DASHBOARDS);
    }
    
    
    private  void configureWorkoutsSync() {
    	WorkoutHistory wh = WorkoutHistory.getInstance(context);
        wh.syncMethod = 0;
        wh.setSyncManager(this);
        
        addSyncStep( wh, kSyncTypeGetListing, SYNC_STEP_GET_WORKOUT_DATA);
    }
    
    
    private  void configureWorkoutsSyncSlow() {
    	WorkoutHistory wh = WorkoutHistory.getInstance(context);
        wh.syncMethod = 1;
        wh.setSyncManager(this);
        
        addSyncStep( wh, kSyncTypeGetListing, SYNC_STEP_GET_WORKOUT_DATA);
    }
    
    
    /**
     * After a purchase the account is fetched again.
     */
    private void configureUpgradesSync() {
    	// Queues the same single account get step as ACCOUNT_GET_SYNC.
    	configureAccountGetSync();
    }
}
