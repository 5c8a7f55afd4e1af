package com.elvalio.app.model.dashboard;

import com.elvalio.app.api.Weblocker;
import com.elvalio.app.api.WeblockerRequest;
import com.elvalio.app.api.WeblockerResponse;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.weblocker.WeblockerSync;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;

/**
 * Synchronizer that handles storing and loading dashboards
 * from server.
 *
 */

public class DashboardListSync implements WeblockerSync{
    /**
     * A dashboard with a non-null status has local changes waiting for upload. A null status means
     * it matches the server.
     */
    private static final String TAG = "DashboardListSync";

    private static final String DASHBOARDS_UPLOAD = "dashboards/upload_by_timestamp";
    private static final String DASHBOARDS_GET = "dashboards/get_by_timestamp";


    @Override
    public WeblockerRequest jsonForGetRequest() {
        DebugLog.d(TAG, "jsonForGetRequest");

        // This is null when no earlier sync is recorded, and then no dateFrom is sent.
        String syncDate = ElvalioAccount.getInstance(ElvalioApplication.get()).getNextDateForDashboardsSync();

        GetCustomDashboardsRequest getCustomDashboardsRequest = new GetCustomDashboardsRequest();

        if (syncDate != null) {
            // can use to sync on date - default will sync all
            getCustomDashboardsRequest.setDashboardsRequest("dateFrom", syncDate);
        }

        return getCustomDashboardsRequest;
    }

    @Override
    public WeblockerRequest jsonForSendRequest() {
        DebugLog.d(TAG, "jsonForSendRequest");

        List<Dashboard> dashboardsList = DashboardList.allDashboardsForSync();
        // Only dashboards with a status are uploaded. Returning null tells the caller there is
        // nothing to send.
        boolean dashboardsNeedUploading = false;

        for (Dashboard dashboard : dashboardsList) {
            if (dashboard.getStatus() != null) {
                dashboardsNeedUploading = true;
                break;
            }
        }

        // we need to verify if we have some records to send
        if (dashboardsList.isEmpty() || !dashboardsNeedUploading) {
            // we have nothing to sync, so return a null object
            DebugLog.i(TAG, "no dashboards to send.");
            return null;
        }

        // if we have at least one record to send, we fill in the combined request with all our non-synced data records
        SendCustomDashboardsRequest sendCustomDashboardsRequest = new SendCustomDashboardsRequest();

        // Every pending dashboard goes into one request, each as the map from toMap.
        for (Dashboard dashboard : dashboardsList) {
            if (dashboard.getStatus() != null) {
                HashMap<String, Object> map = dashboard.toMap();
                sendCustomDashboardsRequest.addDashboardsRequest(map);
            }
        }

        return sendCustomDashboardsRequest;
    }

    @Override
    public void responseFromGet(JSONObject jsonResponse) {
        DebugLog.d(TAG, "responseFromGet(): " + jsonResponse);

        // On a null or error response the stored sync date is left unchanged, so the next get asks
        // again from the same point.
        if (jsonResponse == null) {
            return;
        }

        if (jsonResponse.has("error")) { // report error and return
            JSONObject errorObj = JSONUtils.getJSONObject(jsonResponse, "error");
            DebugLog.e(TAG, String.format("Error: Code = %s, Message = %s", JSONUtils.getString(errorObj, "code"), JSONUtils.getString(errorObj, "message")));
            return;
        }

        String syncDate = JSONUtils.getString(jsonResponse, "syncDate");
        DebugLog.i(TAG, "syncdate: "+ syncDate);
        JSONArray jsonArray = JSONUtils.getJSONArray(jsonResponse, "dashboards");

        // An empty reply still moves the sync date forward, since there is nothing to apply.
        if ((jsonArray == null) || (jsonArray.length() == 0)) {
            ElvalioAccount.getInstance(ElvalioApplication.get()).setLastSyncDateForDashboards(syncDate);
            return;
        }

        DebugLog.d(TAG, "server response contains " + jsonArray.length() + " dashboards");

        for(int dashboardIndex = 0; dashboardIndex < jsonArray.length(); dashboardIndex++) {
            JSONObject jsonDashboard = JSONUtils.getJSONObjectFromArray(jsonArray, dashboardIndex);
            String dashboardAction = JSONUtils.getString(jsonDashboard, "action");
            String dashboardID = JSONUtils.getString(jsonDashboard, "id");
            String dashboardTempId = JSONUtils.getString(jsonDashboard, "tempId");

            // [1] For action "Delete" the action attribute is equal to "D"
            if ("D".equals(dashboardAction)) {
                DebugLog.i(TAG, "did receive delete dashboard");
                DashboardList.deleteDashboard(dashboardID);
            }
            // [2] For action "Add" the action attribute is equal to "A"
            else if ("A".equals(dashboardAction)) {
                DebugLog.i(TAG, "did receive add new dashboard");
                // if a dashboard with this id already exists locally, replace it
                Dashboard dashboard = Dashboard.fromJson(jsonDashboard);

                // addDashboard skips duplicate ids, so the old copy must be removed first for the
                // server copy to take its place.
                if (DashboardList.getDashboard(dashboard.getId()) != null) {
                    DashboardList.deleteDashboard(dashboard.getId());

                }

                // remove a local dashboard stored under the tempId
                if (DashboardList.getDashboard(dashboardTempId) != null) {
                    // getDashboard matches on id, so this removes an entry whose id equals the
                    // server's tempId.
                    DashboardList.deleteDashboard(dashboardTempId);
                }

                DashboardList.addDashboard(dashboard);
            }
            // [3] For action "Update" the action attribute is equal to "U"
            else if ("U".equals(dashboardAction)) {
                DebugLog.i(TAG, "did receive update dashboard");
                // Updates for ids not held locally are ignored. Actions other than D, A and U are
                // only logged.
                Dashboard dashboard = DashboardList.getDashboard(dashboardID);
                if (dashboard != null) {
                    dashboard.updateWithJson(jsonDashboard);
                }
            }

            DebugLog.i(TAG, String.format("finished %s action for dashboard with id : %s", dashboardAction, dashboardID));
        }

        // The date and the archive are written only after every entry has been applied.
        ElvalioAccount.getInstance(ElvalioApplication.get()).setLastSyncDateForDashboards(syncDate);
        DashboardList.save();
    }

    @Override
    public void responseFromSend(JSONObject jsonResponse) {
        DebugLog.d(TAG, "responseFromSend(): " + jsonResponse);

        if (jsonResponse == null) {
            return;
        }

        if (jsonResponse.has("error")) { // report error and return
            JSONObject errorObj = JSONUtils.getJSONObject(jsonResponse, "error");
            DebugLog.e(TAG, String.format("Error: Code = %s, Message = %s", JSONUtils.getString(errorObj, "code"), JSONUtils.getString(errorObj, "message")));
            return;
        }

        String syncDate = JSONUtils.getString(jsonResponse, "syncDate");
        DebugLog.i(TAG, "sync date: "+ syncDate);
        JSONArray jsonArray = JSONUtils.getJSONArray(jsonResponse, "dashboards");

        // Unlike the get path, an empty reply here leaves the sync date unchanged.
        if (jsonArray == null || jsonArray.length() == 0) {
            return;
        }
        DebugLog.d(TAG, "server response contains "+ jsonArray.length() + " dashboards");

        for(int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonDashboard = JSONUtils.getJSONObjectFromArray(jsonArray, i);

            String id = JSONUtils.getString(jsonDashboard, "id");
            String code = JSONUtils.getString(jsonDashboard, "code"); // may be null if successful
            String tempID = JSONUtils.getString(jsonDashboard, "tempId"); // tempId for add, or ID for modify or delete
            String action = JSONUtils.getString(jsonDashboard, "action");

            Dashboard dashboard;
            // Added dashboards are found by tempId, since their local id is not yet the server's.
            // Otherwise the lookup is by id.
            if (tempID != null) {
                dashboard = DashboardList.getDashboardByTempId(tempID);
            }
            else {
                dashboard = DashboardList.getDashboard(id);
            }

            if (dashboard == null) {
                // skip dashboards that are not stored locally
                DebugLog.e(TAG, String.format("dashboard with id: %s or tempId: %s does not exist locally", id, tempID));
                continue;
            }

            // a non-zero code indicates an error
            if (code != null) {
                // parseInt throws NumberFormatException when the code is not a number.
                if (Integer.parseInt(code) != 0) {
                    DebugLog.e(TAG, String.format("upload of dashboard item %s failed with error code %s", id, code));

                    // keep the status for a retry, unless a prebuilt dashboard failed with 505
                    if ("A".equals(action) && (!"505".equals(code) || !dashboard.isPrebuilt())) {
                        // A failed add keeps status "A" and is sent again on the next sync. A
                        // prebuilt dashboard failing with 505, and failures of other actions, go
                        // on to the steps below as if they had succeeded.
                        dashboard.setStatus(action);
                        continue;
                    }
                }
            }

            if ("D".equals(action)) {
                DebugLog.i(TAG, String.format("deleted dashboard from server with id : %s", id));
                // Removed locally only once the server reports the delete.
                DashboardList.deleteDashboard(id);
            }
            // [2] For action "Add" the action attribute is equal to "A"
            else if ("A".equals(action)) { //dashboard needs to have its id attribute set to the id valued assigned by the server, it is no longer new
                DebugLog.i(TAG, String.format("uploaded dashboard to server with new Id : %s   tempId was: %s", id, tempID));
                // From here on the dashboard is known by the server id, and later lookups by id
                // find it.
                dashboard.setId(id);
            }

            // since success, set status to null – code may be null or 0
            dashboard.setStatus(null);
        }


        ElvalioAccount.getInstance(ElvalioApplication.get()).setLastSyncDateForDashboards(syncDate);
        DashboardList.save();
    }

    @Override
    public <T extends WeblockerRequest> Call<WeblockerResponse<JsonObject>> callObjectForGet(T request) {
        // The request must be the one built by jsonForGetRequest; any other type throws
        // ClassCastException. The same holds for the send call below.
        return Weblocker.api().getDashboardsByTimestamp((GetCustomDashboardsRequest) request);
    }

    @Override
    public <T extends WeblockerRequest> Call<WeblockerResponse<JsonObject>> callObjectForSend(T request) {
        return Weblocker.api().uploadDashboardsByTimestamp((SendCustomDashboardsRequest) request);
    }

    @Override
    public String getSyncDesc() {
        return "Syncing Dashboards";
    }

    public static class SendCustomDashboardsRequest extends WeblockerRequest {
        /**
         * Stays null until the first add.
         */
        ArrayList<HashMap<String, Object>> dashboards;

        public void addDashboardsRequest(HashMap<String, Object> value) {
            if (dashboards == null) {
                dashboards = new ArrayList<>();
            }

            dashboards.add(value);
        }

    }

    public static class GetCustomDashboardsRequest extends WeblockerRequest {
        /**
         * Stays null when no dateFrom was set.
         */
        HashMap<String, Object> dashboards;

        public void setDashboardsRequest(String key, String value) {
            if (dashboards == null) {
                dashboards = new HashMap<>();
            }

            dashboards.put(key, value);
        }
    }
}
