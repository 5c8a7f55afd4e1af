package com.elvalio.kit.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.elvalio.app.model.activitybests.ActivityBestsList;
import com.elvalio.app.model.activitysummary.ActivitySummaryList;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.network.HttpConnection;
import com.elvalio.kit.workout.WorkoutHistory;
import com.elvalio.kit.workout.WorkoutSummary;
import com.elvalio.kit.workout.WorkoutsCloudAPI;

/**
 * Deletes one workout. A workout that is new since the last sync is removed only locally. Any
 * other workout is deleted in the cloud first, and the local data is changed only after the server
 * accepts.
 */
public class DeleteWorkoutTask extends AsyncTask<Void, Void, Boolean> implements HttpConnection.HttpListener
{
	private DeleteWorkoutTaskInterface listener;
	private WorkoutSummary summary;
	private Context context;
	
	/**
	 * UI listener interface<br>
	 * <br>
	 * By implementing this interface your calling object<br>
	 * will be informed about what is happening during the<br>
	 * various stages of the delete process.
	 */
	public static interface DeleteWorkoutTaskInterface
	{
		/**
		 * Called when we started the job of deleting stuff
		 */
		public void onDeleteStarted();
		
		/**
		 * Called when we are finished
		 */
		public void onDeleteFinished();
		
		/**
		 * Called if an error occured
		 * 
		 * @param reason The reason (to display to user? [should we localise it?])
		 */
		public void onDeleteError(String reason);
		
		/**
		 * Called when the user cancels the operation
		 */
		public void onDeleteCancelled();
	};
	
	/**
	 * Perform the actual work load 
	 * 
	 * @param context The context to use
     * @param listener A UI listener to pass delegate calls to
	 * @param summary The summary of the workout that is to be deleted
	 */
	public DeleteWorkoutTask(Context context, DeleteWorkoutTaskInterface listener, WorkoutSummary summary)
	{
		super();
		// The application context is kept so the task does not hold on to an activity.
		this.context = context.getApplicationContext();
		this.listener = listener;
		this.summary = summary;
	}
	
	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPreExecute()
	 */
	protected void onPreExecute()
	{
		super.onPreExecute();
		
		if (listener != null)
		{
			listener.onDeleteStarted();
		}
	}
	
	/* (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected Boolean doInBackground(Void... params)
	{
        // A null summary returns false, so the listener gets onDeleteError.
        if (summary == null)
        {
            return false;
        }
        
        // If a new workout, just remove the local data
        if (summary.isNewWorkoutSinceLastSync())
        {
	        //Delete the workout in the history.
	        WorkoutHistory.getInstance(context).removeLocalWorkout(summary.workoutId);
	        // Returning true also runs the cloud cleanup in onPostExecute: removeCloudWorkout, and
	        // the bests and summaries are cleared.
	        return true;
        }
        
		// Resolve the device ID
		String deviceId = ElvalioAccount.getInstance(context).getDeviceId(); 
                
		WorkoutsCloudAPI cloudAPI = new WorkoutsCloudAPI(context, this);
		// This is a blocking call on the background thread. A null response is treated as a failed
		// delete.
		String jsonResponseString = cloudAPI.postWorkoutDelete(deviceId, summary.workoutId);
		
		boolean retVal = false;
		
		if (jsonResponseString != null)
		{
			retVal = WorkoutsCloudAPI.handleWorkoutDeleteServerResponse(jsonResponseString);
		}
		
        return retVal;
	}
	
	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	protected void onPostExecute(Boolean saved)
	{
		super.onPostExecute(saved);
		// This runs on the UI thread, so history, bests and summaries change there and only after
		// a true result.
		if(saved)
		{
			//Delete the workout in the history first.
	        WorkoutHistory.getInstance(context).removeCloudWorkout(summary.workoutId, true);
	        //Reset the bests and summaries when a workout is deleted from the cloud.
	        if(!summary.workoutId.startsWith("TID"))
	        {
	        	ActivityBestsList.getInstance(context).clear();
	        	ActivitySummaryList.getInstance(context).clear();
	        }
	        
			if (listener != null)
			{
				listener.onDeleteFinished();
			}
		}
		else
		{
			if (listener != null)
			{
				listener.onDeleteError("Error Deleting");
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onCancelled()
	 */
	protected void onCancelled()
	{
		super.onCancelled();
		if (listener != null)
		{
			listener.onDeleteCancelled();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.elvalio.kit.network.HttpConnection.HttpListener#onConnectionEstablished()
	 */
	@Override
	public void onConnectionEstablished()
	{
	}
		
	/* (non-Javadoc)
	 * @see com.elvalio.kit.network.HttpConnection.HttpListener#onHttpError(int, java.lang.String)
	 */
	@Override
	public void onHttpError(int errorCode, String message)
	{
		// This is separate from onPostExecute's "Error Deleting", so one failed request can
		// produce both calls.
		if (listener != null)
		{
			listener.onDeleteError("onHttpError: " + message);
		}
	}
}
