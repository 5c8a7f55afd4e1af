package com.elvalio.kit.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JsonStreamer;
import com.elvalio.kit.json.JsonStreamerListener;
import com.elvalio.kit.network.HttpConnection;
import com.elvalio.kit.util.DateUtil;
import com.elvalio.kit.workout.Workout;
import com.elvalio.kit.workout.WorkoutTypeDefManager;
import com.elvalio.kit.workout.WorkoutsCloudAPI;

import java.util.Date;

/**
 * Writes a workout with a temporary id to a local JSON file; otherwise posts its edits to the
 * cloud. The listener is called with no null check everywhere, so it must not be null.
 */
public class SaveWorkoutTask extends AsyncTask<Void, Void, Boolean> implements HttpConnection.HttpListener, JsonStreamerListener
{
    private static final String TAG = "SaveWorkoutTask";

	private SaveWorkoutTaskInterface listener;
	private Workout workout;
	private String workoutEditsInJson;
	private Context context;
	private boolean notesEditRejected;

	/**
	 * UI listener interface<br>
	 * <br>
	 * By implementing this interface your calling object<br>
	 * will be informed about what is happening during the<br>
	 * various stages of the save process.
	 */
	public static interface SaveWorkoutTaskInterface
	{
		
		/**
		 * Called when we started the job of saving stuff
		 */
		public void onSaveStarted();
		
		/**
		 * Called when we are finished
		 */
		public void onSaveFinished();
		
		/**
		 * Called if an error occured
		 * 
		 * @param reason The reason (to display to user? [should we localize it?])
		 */
		public void onSaveError(String reason);
		
		/**
		 * Called when the user cancels the operation
		 */
		public void onSaveCancelled();
	};
	
	/**
	 * Perform the actual work load 
	 * 
	 * @param workout The workout that is to be saved
     * @param listener A UI listener to pass delegate calls to
	 */
	public SaveWorkoutTask(Context context, SaveWorkoutTaskInterface listener, Workout workout)
	{
		super();
		this.context = context.getApplicationContext();
		this.listener = listener;
		this.workout = workout;
	}
	
	/**
	 * Pass in the workout edits in JSON format.
	 * 
	 * @param workoutEditsInJson the workout edits in JSON format, or null
	 */
	public void setWorkoutEdits(String workoutEditsInJson)
	{
		this.workoutEditsInJson = workoutEditsInJson;
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPreExecute()
	 */
	protected void onPreExecute()
	{
		super.onPreExecute();
		
        listener.onSaveStarted();
	}
	
	/* (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected Boolean doInBackground(Void... params)
	{
        if (workout == null)
        {
            return false;
        }
        
        // Derive a missing start time from the elapsed time
        if (workout.getStartTime() == null)
        {
            DebugLog.e(TAG, "Workout with id: " + workout.getWorkoutId() + " has a null startTime! Resolving error");
            // Example: 1800 elapsed seconds gives a start time 1,800,000 ms (30 minutes) before
            // now.
            Date startTime = DateUtil.addTimeInterval(new Date(), -(workout.getElapsedSeconds() * 1000));
            workout.setStartTime(startTime);
        }

        // If a new workout, save locally
        if (workout.isWorkoutIdTemporary())
        {
            JsonStreamer js = new JsonStreamer(context, this);
            js.writeJsonObjectToFile(workout);
            
            // False keeps onPostExecute from calling onSaveFinished. For a local save,
            // onStreamComplete reports success instead.
            return false;
        }
        
		// Resolve the device ID
		String deviceId = ElvalioAccount.getInstance(context).getDeviceId(); 
        
		String workoutType = String.valueOf(workout.getWorkoutType());

		String workoutTitle = null;
		// A type definition that is not an original type is sent as type 1024 with its own title.
		if(!WorkoutTypeDefManager.isWorkoutTypeDefinitionAnOriginalWorkoutType(workout.getWorkoutTypeDef()))
		{
			workoutType = String.valueOf(1024);
			workoutTitle = workout.getWorkoutTypeDef().getTitle();
		}
		
		WorkoutsCloudAPI cloudAPI = new WorkoutsCloudAPI(context, this);
		// workoutEditsInJson is null unless setWorkoutEdits was called before execute().
		String jsonResponseString = cloudAPI.postNotesEdit(deviceId, workout.getWorkoutId(), workoutEditsInJson, workoutType, workoutTitle);
		
		// A null response fails silently, because onPostExecute sends nothing for false.
		if (jsonResponseString == null)
		{
			return false;
		}
		
		boolean retVal = WorkoutsCloudAPI.handleNotesEditServerResponse(jsonResponseString);
		notesEditRejected = !retVal;
		
        return retVal;
	}
	
	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(Boolean success)
	{
		super.onPostExecute(success);
		// A true result or a notes edit that the server response marks as failed calls back here.
		// Other errors come through onHttpError or onStreamFailed.
		if(success)
		{
			listener.onSaveFinished();
		}
		else if(notesEditRejected)
		{
			listener.onSaveError("handleNotesEditServerResponse: notes edit failed");
		}
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onCancelled()
	 */
	protected void onCancelled()
	{
		super.onCancelled();
		listener.onSaveCancelled();
	}
	
	/**
	 * Callback for HttpConnect - when an error occurs
	 * 
	 * @param errorCode The error code
	 * @param message The error message to display
	 */
	@Override
	public void onHttpError(int errorCode, String message)
	{
        listener.onSaveError("onHttpError: " + message);
	}
	
	/* (non-Javadoc)
	 * @see com.elvalio.kit.network.HttpConnection.HttpListener#onConnectionEstablished()
	 */
	@Override
	public void onConnectionEstablished()
	{
	}
	
	/* (non-Javadoc)
	 * @see com.elvalio.kit.json.JsonStreamerListener#onProgress(int)
	 */
	@Override
	public void onProgress(int progress)
	{
	}
	
    
    
    /* (non-Javadoc)
     * @see com.elvalio.kit.json.JsonStreamerListener#onStreamFailed(java.lang.String)
     */
    @Override
    public void onStreamFailed(String message)
    {
        listener.onSaveError("onFileIOFailed: " + message);
    }
    
    /* (non-Javadoc)
     * @see com.elvalio.kit.json.JsonStreamerListener#onStreamComplete()
     */
    @Override
    public void onStreamComplete()
    {
        listener.onSaveFinished();
    }

}
