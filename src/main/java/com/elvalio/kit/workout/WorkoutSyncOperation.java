/*
 * Runs the server upload of one workout, identified by its id, as a persisted sync operation. Only
 * the add action contacts the server: sync selects the workout in WorkoutHistory, builds and
 * executes its request, and maps the outcome to OK, RETRY or FATAL. toJson and fromJson store the
 * action alongside the base operation fields so that a queued operation can be restored.
 */
package com.elvalio.kit.workout;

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

public class WorkoutSyncOperation extends com.elvalio.kit.weblocker.SyncOperation implements HttpConnection.HttpListener {
    private String action;

    private static final String undefinedAction = "undefinedAction";

    /**
     * action must not be null. Anything other than A, U or D is stored as undefinedAction, which
     * sync treats as fatal.
     */
    public WorkoutSyncOperation(String uid, String action) {
        super(uid,"WorkoutSyncOperation");
        if (action.equals("A") || action.equals("U") || action.equals("D"))
            this.action = action;
        else
            this.action = undefinedAction;
    }

    @Override
    public SyncOperation createSyncOperationWithOperation() {
        // Only the id and the action are carried into the copy.
        return new WorkoutSyncOperation(id, action);

    }

    @SuppressWarnings("unchecked")
    @Override
    public SyncStatus sync(Context contextIn) {
        WorkoutHistory history;
        Call<WeblockerResponse> callObject;
        // Update and delete fall through to the final FATAL, as does an undefined action.
        if (action.equals("D")) {
            // delete is not synced here
        } else if (action.equals("U")) {
            // update is not synced here
        } else if (action.equals("A")) {

            history = WorkoutHistory.getInstance(contextIn);
            // The workout must be selected in the history before its request can be built; a
            // failed selection is reported as retryable.
            if(!history.setWorkoutToSync(id))
                return SyncStatus.SYNC_STATUS_RETRY;
            WeblockerRequest jsonForSendRequest = history.jsonForSendRequest();
            callObject = (Call) history.callObjectForSend(jsonForSendRequest);

            if (jsonForSendRequest == null)
                return SyncStatus.SYNC_STATUS_FATAL;

            try {
                // Runs the request synchronously on the calling thread, so sync must not be called
                // on the Android main thread.
                Response<WeblockerResponse> weblockerResponse = callObject.execute();
                WeblockerResponse obj = weblockerResponse.body();
                if (obj != null ) {
                    // A body that handleData accepts gives OK; a rejected or missing body gives
                    // RETRY.
                    if(handleData((JsonObject)obj.extract(),history) )
                        return SyncStatus.SYNC_STATUS_OK;
                    else
                        return SyncStatus.SYNC_STATUS_RETRY;
                }
                return SyncStatus.SYNC_STATUS_RETRY;
            } catch (IOException e) {
                e.printStackTrace();
                DebugLog.e(TAG,"SyncStatus: " + e.getMessage());
            }
        }
        return SyncStatus.SYNC_STATUS_FATAL;
    }

    private static final String WorkoutSyncOperationActionKey = "action";
    @Override
    public void toJson(JSONObject inJson) {
        if (inJson == null) {
            return;
        }

        // The action is written first, and the superclass then adds its own fields.
        JSONUtils.put(inJson,WorkoutSyncOperationActionKey,action);
        super.toJson(inJson);
    }

    @Override
    public void fromJson(JSONObject inJson) {

        // Each missing base field, or a missing action, marks the operation cancelled. An action
        // that is present but is not A, U or D is ignored and leaves the current action in place.
        Boolean isc = JSONUtils.getBoolean(inJson, SyncOperationIsCancelledKey);
        if (isc != null) {
            isCancelled = isc.booleanValue();
        }
        else{
            isCancelled = true;
        }

        String oId;
        oId = JSONUtils.getString(inJson, SyncOperationIdKey);
        if (oId != null) {
            id = oId;
        }
        else{
            isCancelled = true;
        }

        oId = JSONUtils.getString(inJson, SyncOperationTagKey);
        if (oId != null) {
            TAG = oId;
        }
        else{
            isCancelled = true;
        }

        oId = JSONUtils.getString(inJson, WorkoutSyncOperationActionKey);
        if (oId != null) {
            if (oId.equals("A") || oId.equals("U") || oId.equals("D"))
                this.action = oId;
        }
        else{
            isCancelled = true;
        }
    }

    @Override
    public void onConnectionEstablished() {

    }

    @Override
    public void onHttpError(int i, String errorMsg) {

    }
}
