/*
 * Base type for queued sync units, each holding an id, a log tag and a cancelled flag, with sync,
 * fromJson and createSyncOperationWithOperation left abstract. toJson writes the three shared
 * fields into a caller-supplied object under the keys id, tag and isCancelled. handleDataFromSend
 * and handleDataFromGet turn a Gson response into an org.json object, log any error member, stop
 * on error code 1113, and otherwise hand the object to the matching WeblockerSync callback;
 * handleData takes the send path.
 */
package com.elvalio.kit.weblocker;

import android.content.Context;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JSONUtils;
import com.google.gson.JsonObject;

import java.io.IOException;

import org.json.JSONObject;

public abstract class SyncOperation {
    protected String id;
    protected Boolean isCancelled;

    /**
     * Leaves TAG null and the operation cancelled with the undefined id; SyncQueue rebuilds
     * archived operations through this constructor by reflection, so any other state they need has
     * to come from fromJson.
     */
    public SyncOperation() {
        id = undefinedId;
        isCancelled = true;
    }

    public SyncOperation(String id, String TAG) {
        this.id = id;
        this.TAG = TAG;
        isCancelled = false;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        // Null maps to undefinedId, so ids set here are never null; the two-argument constructor
        // does not apply this mapping.
        this.id = (id == null) ? undefinedId : id;
    }

    public Boolean isCancelled() {
        return isCancelled;
    }

    public void cancel() {
        isCancelled = true;
    }

    public void toJson(JSONObject container) {
        if (container == null) {
            return;
        }
        JSONUtils.put(container, SyncOperationIdKey, id);
        JSONUtils.put(container, SyncOperationTagKey, TAG);
        JSONUtils.put(container, SyncOperationIsCancelledKey, isCancelled);
    }

    public abstract void fromJson(JSONObject container);

    public static enum SyncStatus {
        SYNC_STATUS_OK,
        SYNC_STATUS_RETRY,
        SYNC_STATUS_FATAL
    }

    protected Boolean handleData(JsonObject jsonObIn, WeblockerSync object) {
        return handleDataFromSend(jsonObIn, object);
    }

    /**
     * Returns false when the input is null, when its text yields no JSONObject, or when the error
     * code is exactly the string 1113. Any other error is only logged: for
     * {"error":{"code":"500"}} the object still reaches responseFromSend and the result is true.
     */
    protected Boolean handleDataFromSend(JsonObject jsonObIn, WeblockerSync object) {
        if (jsonObIn == null) {
            DebugLog.e(TAG, "handleData() failed with retrieving data from response");
            return false;
        }


        JSONObject jsonObject = JSONUtils.getJSONObjectFromString(jsonObIn.toString());
        if (jsonObject == null) {
            return false;
        }
        if (jsonObject.has("error")) {
            JSONObject error = JSONUtils.getJSONObject(jsonObject, "error");
            String errorCode = JSONUtils.getString(error, "code");
            String errorMessage = JSONUtils.getString(error, "message");
            DebugLog.e(TAG, String.format("Error: Code = %s, Message = %s", errorCode, errorMessage));

            // error code 1113 aborts handling of the response
            if ("1113".equals(errorCode)) {
                return false;
            }
        }

        object.responseFromSend(jsonObject);
        return true;
    }

    /**
     * Same checks as handleDataFromSend, but a response that gets through goes to responseFromGet.
     */
    protected Boolean handleDataFromGet(JsonObject jsonObIn, WeblockerSync object) {
        if (jsonObIn == null) {
            DebugLog.e(TAG, "handleData() failed with retrieving data from response");
            return false;
        }


        JSONObject jsonObject = JSONUtils.getJSONObjectFromString(jsonObIn.toString());
        if (jsonObject == null) {
            return false;
        }
        if (jsonObject.has("error")) {
            JSONObject error = JSONUtils.getJSONObject(jsonObject, "error");
            String errorCode = JSONUtils.getString(error, "code");
            String errorMessage = JSONUtils.getString(error, "message");
            DebugLog.e(TAG, String.format("Error: Code = %s, Message = %s", errorCode, errorMessage));

            // error code 1113 aborts handling of the response
            if ("1113".equals(errorCode)) {
                return false;
            }
        }

        object.responseFromGet(jsonObject);
        return true;
    }

    /**
     * SyncQueue's service acts on the result: OK and FATAL remove the operation, and RETRY leaves
     * it at the head and pauses the queue; a thrown IOException drops it.
     */
    abstract public SyncStatus sync(Context context) throws IOException;

    abstract public SyncOperation createSyncOperationWithOperation();

    /**
     * Keys that toJson writes under; SyncQueue adds its own className key to the same object.
     */
    protected static String SyncOperationIdKey = "id";
    protected static String SyncOperationIsCancelledKey = "isCancelled";
    protected static String SyncOperationTagKey = "tag";
    protected static String undefinedId = "undefined";
    
    protected String TAG;
}
