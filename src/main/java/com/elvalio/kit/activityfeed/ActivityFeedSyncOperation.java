/*
 * Runs the activity feed sync on the calling thread. It gets the manager's sync object, builds its
 * GET request and Retrofit call, runs the call synchronously, and passes the extracted body to
 * handleDataFromGet. The outcome becomes OK, RETRY or FATAL. fromJson restores the cancelled flag,
 * id and tag, marking the operation cancelled when any of them is missing.
 */
package com.elvalio.kit.activityfeed;

import android.content.Context;

import com.elvalio.app.api.WeblockerRequest;
import com.elvalio.app.api.WeblockerResponse;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.network.HttpConnection;
import com.elvalio.kit.weblocker.SyncOperation;
import com.google.gson.JsonObject;

import java.io.IOException;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class ActivityFeedSyncOperation extends SyncOperation implements HttpConnection.HttpListener {


    public ActivityFeedSyncOperation() {
        // Passes this operation's fixed name and log tag to SyncOperation.
        super("activityfeed", "ActivityFeedSyncOperation");
    }


    @Override
    public SyncOperation createSyncOperationWithOperation() {
        // Each copy is a new operation with the default name and tag.
        return new ActivityFeedSyncOperation();
    }

    @Override
    public SyncStatus sync(Context context) {
		ActivityFeedManager.ActivityFeedManagerSync activityFeedSync = com.elvalio.kit.activityfeed.ActivityFeedManager.getSyncingInstance(context);

        // Get the request using jsonForGetRequest method in the Sync Object
        WeblockerRequest getRequest = activityFeedSync.jsonForGetRequest();
        Call<WeblockerResponse<JsonObject>> call = activityFeedSync.callObjectForGet(getRequest);

        if (getRequest == null) {
            return SyncStatus.SYNC_STATUS_FATAL;
        }

        //
        // Execute the request and wait for a response.
        //
        Response<WeblockerResponse<JsonObject>> response = null;
            try {
                // execute blocks the calling thread until the response arrives.
                response = call.execute();
                //
                // Check to make sure the response is not a null response. If it is we
                // didn't get anything back from Weblocker.
                //
                if (response.body() == null) {
                    // Keep trying...
                    return SyncStatus.SYNC_STATUS_RETRY;
                }

                // An empty body returns RETRY above, a false result from handleDataFromGet returns
                // FATAL, and an IOException also returns FATAL.
                boolean getSucceeded = handleDataFromGet(response.body().extract(), activityFeedSync);
                if (!getSucceeded) {
                    return SyncStatus.SYNC_STATUS_FATAL;
                }

                //
                // Return result. If we made it this far we succeeded.
                //
                return SyncStatus.SYNC_STATUS_OK;

            } catch (IOException e) {
                e.printStackTrace();
                DebugLog.e(TAG, "SyncStatus: IOException: " + e.getMessage());
                return SyncStatus.SYNC_STATUS_FATAL;
            }
        }

    @Override
    public void toJson(JSONObject jsonOut) {
        if (jsonOut == null) {
            return ;
        }

        super.toJson(jsonOut);
    }

    @Override
    public void fromJson(JSONObject jsonIn) {
        // Each missing key sets isCancelled to true. For example, a record with the flag false but
        // no id is restored as cancelled.
        Boolean flag = JSONUtils.getBoolean(jsonIn,SyncOperationIsCancelledKey);
        if (flag != null) {
            this.isCancelled = flag;
        } else {
            this.isCancelled = true;
        }

        String localId = JSONUtils.getString(jsonIn,SyncOperationIdKey);
        if (localId != null) {
            this.id = localId;
        } else {
            this.isCancelled = true;
        }

        String localTag = JSONUtils.getString(jsonIn,SyncOperationTagKey);
        if (localTag != null) {
            this.TAG = localTag;
        } else {
            this.isCancelled = true;
        }
    }

    ////////////////////////////////////////////////
    //
    // HttpListener Implementation
    //
    ////////////////////////////////////////////////

    @Override
    public void onConnectionEstablished() {

    }

    /**
     * Both HttpListener callbacks are left empty.
     */
    @Override
    public void onHttpError(int responseCode, String responseMessage) {

    }
}
