package com.elvalio.kit.plan;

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

/**
 * Syncs plans with one blocking request through the plan manager's syncing instance. It also
 * receives HTTP connection callbacks, which go to that same instance.
 */
public class PlanSyncOperation extends SyncOperation implements HttpConnection.HttpListener {

    private PlanManager.PlanManagerSync planSyncObject;

    public PlanSyncOperation() {
        super("plan","PlanSyncOperation");
    }

    /**
     * Returns a new operation with no sync object. The sync object is set only when sync runs.
     */
    public SyncOperation createSyncOperationWithOperation() {
        return new PlanSyncOperation();
    }

    /* Main entry point into Sync Operation object which handles the syncing of plans.
     *
     * @param currentContext    Application context used to access app resources
     * @return                  Tells how final sync is handled
     */

    public SyncOperation.SyncStatus sync(Context currentContext) {

        Call<WeblockerResponse<JsonObject>> call;

        // The object is fetched again on every sync. The listener callbacks below use this field,
        // so sync must have run before they fire.
        planSyncObject = PlanManager.getSyncingInstance(currentContext);

        // Build the get request for the server
        WeblockerRequest reqJson = planSyncObject.jsonForGetRequest();
        call = planSyncObject.callObjectForGet(reqJson);

        if (reqJson == null) {
            return SyncStatus.SYNC_STATUS_FATAL;
        }

        try {
            // Send the request and capture the response
            WeblockerResponse response = call.execute().body();

            // Retry when there is no response
            if (response == null) {
                return SyncStatus.SYNC_STATUS_RETRY;
            }

            // Handle the content of the response
            if (!handleDataFromGet((JsonObject) response.extract(), planSyncObject)) {
                return SyncStatus.SYNC_STATUS_FATAL;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return SyncStatus.SYNC_STATUS_FATAL;
        }
        return SyncStatus.SYNC_STATUS_OK;
    }

    /*  Serializes the current state of the plan sync operation to JSON
     *
     *  @param json - The outgoing JSON object to be updated with the state of the plan sync object
     */

    public void toJson(JSONObject json){
        // A null target gets nothing written, not even the base class state.
        if (json == null){
            return;
        }
        super.toJson(json);
    }

    /*  Sets the plan sync state according to a JSON package that was recently deserialized from
     *  storage
     *
     *  @param json - The incoming JSON object containing the state of the plan sync object
     */

    public void fromJson(JSONObject json) {
        // All three keys are required. A missing cancelled flag, id or tag marks the operation
        // cancelled, and a missing id or tag keeps the old value. A stored cancelled=false still
        // ends up cancelled if the id or tag is absent.
        Boolean bVal =JSONUtils.getBoolean(json, SyncOperationIsCancelledKey);
        if (bVal != null){
            this.isCancelled = bVal;
        }
        else {
            this.isCancelled = true;
        }
        String str = JSONUtils.getString(json, SyncOperationIdKey);
        if (str != null){
            this.id = str;
        }
        else {
            this.isCancelled = true;
        }
        str = JSONUtils.getString(json, SyncOperationTagKey);
        if (str != null){
            this.TAG = str;
        }
        else {
            this.isCancelled = true;
        }
    }

    /**
     * Implements the HttpConnection.HttpListener interface
     */
    public void onConnectionEstablished() {
        DebugLog.d(TAG,"onConnectionEstablished()");
        planSyncObject.onConnected();
    }

    /**
     * Only the message is logged; errorCode is not used.
     */
    public void onHttpError(int errorCode, String errorMessage){
        DebugLog.e(TAG,"onHttpError(): " + errorMessage);
        planSyncObject.onError();
    }
}
