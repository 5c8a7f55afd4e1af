package com.elvalio.kit.asynctasks;

import android.app.IntentService;
import android.content.Intent;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.workout.WorkoutSyncOperation;

public class AutoSyncWorkout extends IntentService
{
	private static final String TAG = "AutoSyncWorkout";
	
	public AutoSyncWorkout()
	{
		// The name labels the IntentService worker thread, which handles queued intents one at a
		// time.
		super("DigifitAutoSyncWorkout");
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// The intent must carry extras.
		String workoutId = intent.getExtras().getString("workoutId");
		DebugLog.i(TAG, "AutoSyncing workout with id: " + workoutId);
		
		synchronized (workoutId)
        {
			// Uploads this one workout; one that fails stays pending for the next sync.
			new WorkoutSyncOperation(workoutId, "A").sync(this);
        }
	}
}
