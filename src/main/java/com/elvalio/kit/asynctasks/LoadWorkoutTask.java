package com.elvalio.kit.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JsonStreamer;
import com.elvalio.kit.json.JsonStreamerListener;
import com.elvalio.kit.network.HttpConnection;
import com.elvalio.kit.workout.Workout;
import com.elvalio.kit.workout.WorkoutSummary;
import com.elvalio.kit.workout.WorkoutsCloudAPI;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Fills a Workout with snapshots from the local JSON file for a workout new since the last sync,
 * or from the cloud otherwise. A local load reports completion through onStreamComplete; a cloud
 * load reports it through onPostExecute.
 */
public class LoadWorkoutTask extends AsyncTask<Void, Integer, Boolean> implements HttpConnection.HttpListener, JsonStreamerListener
{
    private static final String TAG = "LoadWorkoutTask";

	private LoadWorkoutTaskInterface listener;
	private WorkoutSummary summary;
	private Workout workout;
	private Context context;
	
	/**
	 * UI listener interface<br>
	 * <br>
	 * By implementing this interface your calling object<br>
	 * will be informed about what is happening during the<br>
	 * various stages of the load process.
	 */
	public static interface LoadWorkoutTaskInterface
	{
		/**
		 * Called when the Connection to the cloud is established 
		 */
		public void onConnectionEstablished();
		
		/**
		 * Called when we started the job of loading stuff
		 */
		public void onLoadStarted();
		
		/**
		 * Called when a Snapshot has been resolved 
		 * 
		 * @param progress The progress in %
		 */
		public void onLoadProgress(int progress);
		
		/**
		 * Called when we are finished
		 * 
		 * @param workout The workout filled with data
		 */
		public void onLoadFinished(Workout workout);
		
		/**
		 * Called if an error occured
		 * 
		 * @param reason The reason (to display to user? [should we localise it?])
		 */
		public void onLoadError(String reason);
		
		/**
		 * Called when the user cancels the operation
		 */
		public void onLoadCancelled();
	};
	
	/**
	 * Perform the actual work load 
	 * 
	 * @param context The context to use
     * @param listener A UI listener to pass delegate calls to
	 * @param summary The summary of the workout that is to be loaded
	 */
	public LoadWorkoutTask(Context context, LoadWorkoutTaskInterface listener, WorkoutSummary summary)
	{
		super();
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
		
		if (summary != null)
		{
	        // The workout is created on the UI thread and filled in the background. Only its id
	        // and elapsed seconds come from the summary.
	        workout = new Workout(context);
	        workout.setWorkoutId(summary.workoutId);
	        workout.setElapsedSeconds(summary.elapsedSeconds);
	        
	        if (listener != null)
			{
				listener.onLoadStarted();
			}
		}
		else
		{
			// Once cancelled, AsyncTask calls onCancelled instead of onPostExecute, so the
			// listener gets onLoadCancelled.
			cancel(false);
		}
	}
	
	/* (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected Boolean doInBackground(Void... params)
	{
        if (summary == null)
        {
            return false;
        }
        
        boolean retVal = false;
        
        // Try local first
        if (summary.isNewWorkoutSinceLastSync())
        {
			// On a local load the listener also gets onConnectionEstablished.
			onConnectionEstablished();
			
			// Completion is reported through onStreamComplete()
			JsonStreamer js = new JsonStreamer(context, this);
			// retVal stays false on this path, so onPostExecute does not send a second
			// onLoadFinished.
			js.readJsonObjectFromFile(workout);
        }
        else // Try cloud
        {
            WorkoutsCloudAPI api = new WorkoutsCloudAPI(context, this);
            
            // Resolve the device ID
            String deviceId = ElvalioAccount.getInstance(context).getDeviceId(); 
            
            InputStream snapshotStream = api.getWorkoutSnapshots(deviceId, workout.getWorkoutId());
            // A null stream is only logged. This method sends the listener no error and no finish
            // call.
            if (snapshotStream != null)
            {
                try
                {
                    api.handleWorkoutSnapshotsServerResponse(snapshotStream, workout, this);
                    // This is reached only if parsing completes without an exception.
                    retVal = true;
                }
                catch (IOException e)
                {
                    DebugLog.e(TAG, "IOException: " + e);
                    // The listener gets onLoadError on the UI thread. onPostExecute then stays
                    // silent because retVal is false.
                    onHttpError(100, "IOException: " + e);
                }
                catch (JsonSyntaxException e)
                {
                    DebugLog.e(TAG, "JsonSyntaxException: " + e);
                    onHttpError(100, "JsonSyntaxException: " + e);
                }
            }
            else
            {
                DebugLog.e(TAG, "Snapshots retrieval failed");
            }
        }
        
        
        return retVal;
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onProgressUpdate(java.lang.Object[])
	 */
	@Override
	protected void onProgressUpdate(Integer... progress)
	{
		super.onProgressUpdate(progress);
		if (listener != null)
		{
			listener.onLoadProgress(progress[0]);
		}
	}
	
	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(Boolean success)
	{
		super.onPostExecute(success);
		// A false result sends nothing here. Errors reach the listener only through onHttpError or
		// onStreamFailed.
		if(success)
		{
			if (listener != null)
	        {
	        	listener.onLoadFinished(workout);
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
			listener.onLoadCancelled();
		}
	}
	
	/**
	 * Called when the Connection to the cloud is established 
	 */
	@Override
	public void onConnectionEstablished()
	{
		if (listener != null)
		{
			new Handler(Looper.getMainLooper()).post(() -> listener.onConnectionEstablished());
		}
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
		if (listener != null)
		{
			new Handler(Looper.getMainLooper()).post(() -> listener.onLoadError("onHttpError: " + message));
		}
	}

    /* (non-Javadoc)
     * @see com.elvalio.kit.json.JsonStreamerListener#onStreamComplete()
     */
    @Override
    public void onStreamComplete()
    {
        // onLoadFinished is posted to the UI thread from here, not sent through onPostExecute.
        if (listener != null)
        {
            new Handler(Looper.getMainLooper()).post(() -> listener.onLoadFinished(workout));
        }
    }

    /* (non-Javadoc)
     * @see com.elvalio.kit.json.JsonStreamerListener#onStreamFailed(java.lang.String)
     */
    @Override
    public void onStreamFailed(String message)
    {
        if (listener != null)
        {
            new Handler(Looper.getMainLooper()).post(() -> listener.onLoadError("onStreamFailed: " + message));
        }
    }

    /* (non-Javadoc)
     * @see com.elvalio.kit.json.JsonStreamerListener#onProgress(int)
     */
    @Override
    public void onProgress(int progress)
    {
        // This hands the value to onProgressUpdate on the UI thread, which reads it as
        // progress[0].
        publishProgress(Integer.valueOf(progress));
    }
}
