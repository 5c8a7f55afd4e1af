/*
 * Reports one live workout session to the server through the sync queue: startActivity,
 * postActivityData and endActivity store their payloads on the instance, set currentOperation and
 * queue the instance itself, and sync() later builds and runs the request for that operation. The
 * start goes through the get path, and its response supplies the session id that later updates and
 * the end need. Updates carry the snapshots gathered since the last send, and a send that throws
 * puts them back. Because every queued entry is this one object, all fields are shared between
 * entries and are read at sync time, not when a method was called.
 */
package com.elvalio.app.model.livetracking;

import android.content.Context;

import com.elvalio.app.api.Weblocker;
import com.elvalio.app.api.WeblockerRequest;
import com.elvalio.app.api.WeblockerResponse;
import com.elvalio.app.app.Config;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.network.HttpConnection;
import com.elvalio.kit.weblocker.SyncOperation;
import com.elvalio.kit.weblocker.SyncQueue;
import com.elvalio.kit.weblocker.WeblockerSync;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * One instance is both the tracker and its own queued sync operation. currentOperation decides
 * which request sync() builds, so a queued run uses whatever operation was set last; once the end
 * is queued, the entries of this object before it keep theirs and the last one sends the end.
 */
public class LiveActivity extends SyncOperation implements LiveActivityTracker, WeblockerSync {

    private static final String TAG = "LiveActivityTracker";

    /**
     * These strings only mark the pending operation and are compared with equals; the HTTP call
     * itself is chosen by branch in sync() and callObjectForSend, not built from them.
     */
    private static final String START_ACTIVITY  = "activity/live/start";
    private static final String UPDATE_ACTIVITY = "activity/live/update";
    private static final String END_ACTIVITY    = "activity/live/end";

    /**
     * Request type for every operation; the three API calls cast to it, so any request passed to
     * callObjectForSend or callObjectForGet must come from this class's builders.
     */
    public static class LiveTrackingRequest extends WeblockerRequest {

        public LiveTrackingRequest() {
        }

        /**
         * Adds every entry to the inherited params map, replacing values under equal keys; a null
         * map adds nothing.
         */
        public void setLiveTrackingParams(HashMap<String, Object> props) {
            params.putAll((props == null) ? new HashMap<String, Object>() : props);
        }
    }

    /* instance */
    private LiveActivityTracker.LiveActivityTrackerListener listener;
    private Context context;

    /**
     * Null until a start response carries live_workout_session_id; while null, postActivityData
     * drops its data and isConnected returns false.
     */
    private String sessionId;
    private JSONObject startPayload;
    private JSONObject endPayload;
    /**
     * snapshots collects posts; jsonForSendRequest moves it into snapshotsForSend and starts a new
     * array, so posts made while a request runs stay apart from the batch in flight.
     */
    private JSONArray snapshots;
    private JSONArray snapshotsForSend;
    private String currentOperation;
    private LiveTrackingStatus currentStatus;

    LiveActivity(Context c, LiveActivityTrackerListener l) {
        // generate operation id by using time
        super("" + System.currentTimeMillis(), "LiveActivity");
        // The application context is kept because the instance stays in the sync queue after the
        // caller has returned.
        this.context = c.getApplicationContext();
        this.listener = l;
        this.snapshots = new JSONArray();
    }

    /**
     * Joins a fixed base with "/" and the id; a null id is formatted as the text null.
     */
    public static String getShareLiveTrackingUrlForSessionId(String sessionId) {
        return "https://tracker.example/livetracking"
                + String.format("/%s", sessionId);
    }

    public static String getEmbeddableLiveTrackingUrlForSessionId(String sessionId) {
        // Order of parts: DeviceConfig base for path livetracking, then "/<id>?", then
        // device_id=<id> only for registered accounts, then the embed params string exactly as
        // returned, e.g. an unregistered user gets "<base>/abc?" followed directly by the embed
        // params.
        String url = DeviceConfig.getInstance(ElvalioApplication.get()).getURLStringWithPath("livetracking")
                + String.format("/%s?", sessionId);
        if(ElvalioAccount.getInstance(ElvalioApplication.get()).hasRegistered()){
            url += "device_id=" + ElvalioAccount.getInstance(ElvalioApplication.get()).getDeviceId();
        }
        url += DeviceConfig.getInstance(ElvalioApplication.get()).getEmbedParamsAsString();
        return url;
    }

    public boolean isConnected() {
        return sessionId != null && HttpConnection.isNetworkAvailable(context);
    }

    public String getShareUrl() {
        return getShareLiveTrackingUrlForSessionId(sessionId);
    }

    public void startActivity(JSONObject payload) {
        // With live tracking disabled in the app config, the call is ignored and nothing is
        // queued.
        if (!Config.appConfig().liveTrackingEnabled())
            return;

        // we have the startPayload as a legit param, lets save it for the json-
        // maker callback
        this.startPayload = payload;

        // set up the operation to handle
        currentOperation = START_ACTIVITY;

        SyncQueue.addIfNotInQueue(this, context);
    }

    public void postActivityData(JSONObject payload, LiveTrackingStatus status) {
        if (!Config.appConfig().liveTrackingEnabled())
            return;
        // sessionId stays null until the start request has succeeded
        if (sessionId == null)
            return;

        // queue the snapshot for the json-maker callback and keep the current status
        snapshots.put(payload);

        this.currentStatus = status;

        // Check connectivity status
        if (!HttpConnection.isNetworkAvailable(context)) {
            DebugLog.e(TAG, "no connection available. will try next time");
            return;
        }

        // set up the operation to handle
        currentOperation = UPDATE_ACTIVITY;

        SyncQueue.addIfNotInQueue(this, context);
    }

    public void endActivity(JSONObject payload) {
        if (!Config.appConfig().liveTrackingEnabled())
            return;

        this.endPayload = payload;

        String tempActivityId = null;
        try {
            tempActivityId = (String) payload.get("activity_temp_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A payload without activity_temp_id throws JSONException above, leaving the id null; the
        // status then becomes Discarded, which jsonForSendRequest sends as ordinal 4.
        if (tempActivityId == null) {
            this.currentStatus = LiveTrackingStatus.Discarded;
        }

        // A start or update of this object still waiting in the queue keeps its operation
        if (SyncQueue.getPendingTransactionCountForID(getId(), context) == 0) {
            currentOperation = END_ACTIVITY;
        }

        // Queued with add rather than addIfNotInQueue, so sync() can count the entries for this id
        // to pick the one that sends the end.
        SyncQueue.add(this, context);
    }

    /***********************************************************************************************
     * Sync Weblocker Calls
     **********************************************************************************************/

    public WeblockerRequest jsonForGetRequest() {
        // build up our params for a request
        HashMap<String, Object> hashMap = new HashMap<String, Object>();

        // account_id goes in first, so a startPayload key of the same name replaces it.
        hashMap.put("account_id", ElvalioAccount.getInstance(context).getAccountId());
        hashMap.putAll(JSONUtils.toMap(startPayload));

        LiveTrackingRequest request = new LiveTrackingRequest();
        request.setLiveTrackingParams(hashMap);

        return request;
    }

    public WeblockerRequest jsonForSendRequest() {

        LiveTrackingRequest request = null;

        HashMap<String, Object> hashMap = new HashMap<String, Object>();

        // required params for all operations
        hashMap.put("live_workout_session_id", sessionId);
        if (currentStatus != null) {
            // Sent as the enum ordinal (Active 0 through Discarded 4), so reordering
            // LiveTrackingStatus changes the value the server gets; a null status leaves the key
            // out.
            hashMap.put("status", currentStatus.ordinal());
        }

        request = new LiveTrackingRequest();

        // The update moves the collected snapshots into this request and starts an empty array;
        // sync() merges them back if the call throws IOException.
        if (UPDATE_ACTIVITY.equals(currentOperation)) {
            snapshotsForSend = snapshots;

            hashMap.put("snapshots", JSONUtils.toList(snapshots));
            request.setLiveTrackingParams(hashMap);

            snapshots = new JSONArray();
        } else if (END_ACTIVITY.equals(currentOperation)) {
            // endPayload is merged last, so its keys replace account_id, live_workout_session_id
            // or status when it has them.
            hashMap.put("account_id", ElvalioAccount.getInstance(context).getAccountId());
            hashMap.putAll(JSONUtils.toMap(endPayload));
        }
        request.setLiveTrackingParams(hashMap);

        return request;
    }

    public void responseFromGet(JSONObject json) {
        DebugLog.i(TAG, "responseFromGet: " + json);

        // live workout session id is the live session id
        sessionId = JSONUtils.getString(json,"live_workout_session_id");
        // A response without the id passes its error field to the listener and leaves sessionId
        // null, so later postActivityData calls are dropped.
        if (sessionId != null) {
            listener.onLiveActivitySessionStarted(sessionId);
        } else {
            listener.onLiveActivitySessionError(JSONUtils.getString(json,"error"));
        }
    }

    public void responseFromSend(JSONObject json) {
        DebugLog.i(TAG, "responseFromSend: " + json);

        if (UPDATE_ACTIVITY.equals(currentOperation)) {

        } else if (END_ACTIVITY.equals(currentOperation)) {
        }
    }

    /**
     * Returns null for START_ACTIVITY or any other value; the start goes through callObjectForGet
     * in sync().
     */
    public <T extends WeblockerRequest> Call<WeblockerResponse<JsonObject>> callObjectForSend(T object) {
        Call<WeblockerResponse<JsonObject>> call = null;

        if (UPDATE_ACTIVITY.equals(currentOperation)) {
            call = Weblocker.api().updateLiveTrackingActivity((LiveTrackingRequest)object);
        } else if (END_ACTIVITY.equals(currentOperation)) {
            call = Weblocker.api().endLiveTrackingActivity((LiveTrackingRequest)object);
        }
        return call;
    }

    public <T extends WeblockerRequest> Call<WeblockerResponse<JsonObject>> callObjectForGet(T object) {
        return Weblocker.api().getLiveTrackingActivity((LiveTrackingRequest)object);
    }

    @Override
    public void fromJson(JSONObject json) {
    }

    /**
     * Returns SYNC_STATUS_FATAL when the request is null or the call throws IOException, and
     * SYNC_STATUS_OK in every other case, including a missing body or a failed handler.
     */
    public SyncStatus sync(Context context) {
        SyncStatus status = SyncStatus.SYNC_STATUS_FATAL;
        WeblockerResponse<JsonObject> response;
        WeblockerRequest request;
        Call<WeblockerResponse<JsonObject>> callObj;

        DebugLog.i(TAG, "sync");

        // the end goes with the last entry of this object, queued behind any start or update
        if (endPayload != null && SyncQueue.getPendingTransactionCountForID(getId(), context) == 1) {
            currentOperation = END_ACTIVITY;
        }

        // The start uses the get builder and call; update and end use the send pair, which read
        // currentOperation again to choose their branch.
        if (START_ACTIVITY.equals(currentOperation)) {
            request = jsonForGetRequest();
            callObj = callObjectForGet(request);
        } else {
            request = jsonForSendRequest();
            callObj = callObjectForSend(request);
        }

        if (request == null) {
            DebugLog.e(TAG, "sync error: request null");
            return status;
        }

        try {
            Response<WeblockerResponse<JsonObject>> retroReponse = callObj.execute();
            response = retroReponse.body();

            if (response == null) {
                DebugLog.i(TAG, "sync error: response null");
                return SyncStatus.SYNC_STATUS_OK;
            }

            if (START_ACTIVITY.equals(currentOperation)) {
                // This object is passed as the WeblockerSync callback; the returned boolean only
                // chooses between the failure log and the success path.
                if (!handleDataFromGet(response.extract(), this)) {
                    DebugLog.i(TAG, "sync error: handle response failed");
                    return SyncStatus.SYNC_STATUS_OK;
                }
            } else {
                if (!handleDataFromSend(response.extract(), this)) {
                    DebugLog.i(TAG, "sync error: handle response failed");
                    return SyncStatus.SYNC_STATUS_OK;
                }
            }

            DebugLog.i(TAG, "sync success");
            status = SyncStatus.SYNC_STATUS_OK;
        } catch (IOException e) {
            e.printStackTrace();
            // Example: batch [a, b] was in flight and c was posted meanwhile; afterwards snapshots
            // is [a, b, c] and the next update sends all three.
            if (UPDATE_ACTIVITY.equals(currentOperation) && snapshotsForSend != null) {
                // put the unsent batch back ahead of anything posted since it was taken
                for (int i = 0; i < snapshots.length(); i++) {
                    snapshotsForSend.put(snapshots.opt(i));
                }
                snapshots = snapshotsForSend;
            }
        }

        return status;
    }

    public String getSyncDesc() {
        return "";
    }

    @Override
    public SyncOperation createSyncOperationWithOperation() {
        return this;
    }

}
