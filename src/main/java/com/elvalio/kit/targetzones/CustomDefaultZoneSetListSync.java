/*
 * Runs one sync task for custom target zone sets. The GET request fetches the server's sets, the
 * SEND request uploads local changes, callObjectForGet and callObjectForSend build the retrofit
 * calls, and responseFromGet and responseFromSend apply the replies. The constructor takes the
 * zone lists from the four singleton set lists and removes sets with data source 2 or 4 from them.
 * responseFromGet clears and refills each category present in the reply, then stores the sync
 * date. responseFromSend matches reply items back to heart or power sets by temporary or real id,
 * deletes or requeues them, and saves both lists.
 */
package com.elvalio.kit.targetzones;

import android.content.Context;

import com.elvalio.app.R;
import com.elvalio.app.api.Weblocker;
import com.elvalio.app.api.WeblockerRequest;
import com.elvalio.app.api.WeblockerResponse;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.weblocker.WeblockerSync;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;

/**
 * Syncs heart, power, speed and pace zone sets. GET replaces each local category the server
 * returns, while SEND uploads the heart and power zone sets marked "PUpload" and the heart
 * sets' deletions ("PD").
 */
public class CustomDefaultZoneSetListSync implements WeblockerSync {
    private static final String TAG = "CustomZoneSetsSync";
    private static final String CUSTOM_ZONES_GET_DEFAULT_ZONESETS 	= "custom_zones/get_default_zonesets";
    private static final String CUSTOM_ZONES_SEND_ZONESETS 		= "zone_set/upload_by_timestamp";

    /**
     * These lists are taken once in the constructor; responseFromGet clears them and refills them
     * through the matching list object.
     */
    private ArrayList<TargetHeartZoneSet> bpmZonesets;
    private TargetHeartZoneSetList bpmZonesetsList;
    private ArrayList<TargetPowerZoneSet> powerZonesets;
    private TargetPowerZoneSetList powerZonesetsList;
    private ArrayList<TargetSpeedZoneSet> speedZonesets;
    private TargetSpeedZoneSetList speedZonesetsList;
    private ArrayList<TargetPaceZoneSet> paceZonesets;
    private TargetPaceZoneSetList paceZonesetsList;
    private Context context;

    public CustomDefaultZoneSetListSync(Context context1) {
        context = context1.getApplicationContext();
        bpmZonesetsList = TargetHeartZoneSetList.getInstance(context1);
        bpmZonesets = bpmZonesetsList.getZoneSets();
        powerZonesetsList = TargetPowerZoneSetList.getInstance(context1);
        powerZonesets = powerZonesetsList.getZoneSets();
        speedZonesetsList = TargetSpeedZoneSetList.getInstance(context1);
        speedZonesets = speedZonesetsList.getZoneSets();
        paceZonesetsList = TargetPaceZoneSetList.getInstance(context1);
        paceZonesets = paceZonesetsList.getZoneSets();

        // Removing the item at i shifts later items down, so i is stepped back to check the same
        // index again. For sources [2, 1], index 0 is removed, i goes to -1 and then 0, and the
        // set with source 1 is checked next. The loops below do the same for power, speed and
        // pace.
        for (int i=0; i<bpmZonesets.size(); i++) {
            TargetHeartZoneSet temp = bpmZonesets.get(i);
            if (temp.getDataSource() ==4 || temp.getDataSource() == 2) {
                bpmZonesets.remove(temp);
                i--;
            }
        }

        for (int i=0; i<powerZonesets.size(); i++) {
            TargetPowerZoneSet temp = powerZonesets.get(i);
            if (temp.getDataSource() ==4 || temp.getDataSource() == 2) {
                powerZonesets.remove(temp);
                i--;
            }
        }

        for (int i=0; i<speedZonesets.size(); i++) {
            TargetSpeedZoneSet temp = speedZonesets.get(i);
            if (temp.getDataSource() ==4 || temp.getDataSource() == 2) {
                speedZonesets.remove(temp);
                i--;
            }
        }

        for (int i=0; i<paceZonesets.size(); i++) {
            TargetPaceZoneSet temp = paceZonesets.get(i);
            if (temp.getDataSource() ==4 || temp.getDataSource() == 2) {
                paceZonesets.remove(temp);
                i--;
            }
        }
    }
    public String getSyncDesc() {
        return context.getString(R.string.retrieving_custom_zones_);
    }
    public WeblockerRequest jsonForGetRequest() {
        DebugLog.d(TAG,"jsonForGetRequest");
        // The GET request carries no zone sets, so its customZoneSets field stays null.
        return new DefaultZoneSetsRequest();
    }
    public WeblockerRequest jsonForSendRequest() {
        DebugLog.d(TAG,"jsonForSendRequest");
        ArrayList<TargetHeartZoneSet> newOnly = TargetHeartZoneSetList.getInstance(context).getZoneSets();


        // Power sets pending upload also count, so a send may carry only power sets.
        boolean pendingUpload = hasPendingPowerZoneSets(context);
        for(TargetHeartZoneSet temp: newOnly) {
            if("PUpload".equals(temp.getStatus()) || "PD".equals(temp.getStatus())) {
                pendingUpload = true;
                break;
            }
        }


        // Returns null when no set has status "PUpload" or "PD".
        if (!pendingUpload) {
            DebugLog.i(TAG, "No zones to send.");
            return null;
        }
        DefaultZoneSetsRequest out = new DefaultZoneSetsRequest();
        for(TargetHeartZoneSet zoneSet : newOnly) {
            String action = null;

            // Heart sets in any other state are left out of the request.
            if(!"PUpload".equals(zoneSet.getStatus()) && !"PD".equals(zoneSet.getStatus())) {
                continue;
            }

            HashMap<String,Object> zoneRep = zoneSet.toMap();
            // A pending deletion gets action D. A pending upload gets A if the set is new since
            // the last sync, otherwise U; for example, status PUpload on a new set gives A.
            if (zoneSet.getStatus().equals("PD")) {
                action = "D";
            } else if (zoneSet.getStatus().equals("PUpload")) {
                if (zoneSet.isNewZoneSetSinceLastSync())
                    action = "A";
                else
                    action = "U";
            }

            if (action != null)
                zoneRep.put("action", action);

            out.addCustomZoneSets(zoneRep);
        }
        for (TargetPowerZoneSet powerSet : powerZonesets) {
            if (powerSet.isPendingUpload()) {
                // The power set's JSON is converted to a map through Gson so it fits the same list
                // as the heart maps; Gson reads its numbers into that map as doubles.
                HashMap<String,Object> zoneRep = new Gson().fromJson(powerSet.toJson().toString(), HashMap.class);
                zoneRep.put("action", powerSet.isNewZoneSetSinceLastSync() ? "A" : "U");
                out.addCustomZoneSets(zoneRep);
            }
        }
        return out;
    }
    /**
     * Static, so callers can check without an instance; it returns true at the first power set
     * pending upload.
     */
    public static boolean hasPendingPowerZoneSets(Context context) {
        for (TargetPowerZoneSet zoneSet : TargetPowerZoneSetList.getInstance(context).getZoneSets()) {
            if (zoneSet.isPendingUpload()) return true;
        }
        return false;
    }
    public void responseFromGet(JSONObject response) {
        DebugLog.d(TAG, "responseFromGet()");
        if (response == null) return;
        // An error reply is logged and changes nothing, including the stored sync date.
        if (response.has("error")) {

            JSONObject error = JSONUtils.getJSONObject(response, "error");
            String errString = String.format("Error: Code = %s, Message = %s",JSONUtils.getString(error, "code"), JSONUtils.getString(error, "message"));
            DebugLog.e(TAG,errString);
            return;
        }

        String syncDate = JSONUtils.getString(response, "syncDate");
        DebugLog.i(TAG,"SyncDate: " + syncDate);

        JSONArray bpmZoneSets;
        JSONObject curZoneSet;

        // A category missing from the reply keeps its local sets, while one that is present, even
        // if empty, is cleared and rebuilt.
        bpmZoneSets = JSONUtils.getJSONArray(response,"bpm");
        if (bpmZoneSets != null) {
            DebugLog.d(TAG,"Server Response contains " + bpmZoneSets.length() + " bpm zoneSets");
            bpmZonesets.clear();

            for (int i = 0; i < bpmZoneSets.length(); i++) {
                DebugLog.i(TAG,"Size of local storage: " + bpmZonesetsList.getNum());
                curZoneSet = JSONUtils.getJSONObjectFromArray(bpmZoneSets,i);
                String sID = JSONUtils.getString(curZoneSet, "id");
                // Each server set is created with its server id, filled from its JSON, and then
                // added through the list object.
                TargetHeartZoneSet zoneSet = bpmZonesetsList.createZoneSetWithId(sID);
                zoneSet.fromJson(curZoneSet);

                bpmZonesetsList.addZoneSet(zoneSet);
                DebugLog.i(TAG,String.format("END DidReceiveZonesGetByTimestamp sID : %s", sID));
            }
        }



        JSONArray powerZoneSets;

        powerZoneSets = JSONUtils.getJSONArray(response,"power");
        if (powerZoneSets != null) {
            DebugLog.d(TAG,"Server Response contains " + powerZoneSets.length() + " power zoneSets");
            powerZonesets.clear();

            for (int i = 0; i < powerZoneSets.length(); i++) {
                DebugLog.i(TAG,"Size of local storage: " + powerZonesetsList.getNum());
                curZoneSet = JSONUtils.getJSONObjectFromArray(powerZoneSets,i);
                String sID = JSONUtils.getString(curZoneSet, "id");
                TargetPowerZoneSet zoneSet = powerZonesetsList.createZoneSetWithId(sID);
                zoneSet.fromJson(curZoneSet);

                powerZonesetsList.addZoneSet(zoneSet);
                DebugLog.i(TAG,String.format("END DidReceiveZonesGetByTimestamp sID : %s", sID));
            }
        }


        JSONArray speedZoneSets;

        speedZoneSets = JSONUtils.getJSONArray(response,"speed");
        if (speedZoneSets != null) {
            DebugLog.d(TAG,"Server Response contains " + speedZoneSets.length() + " speed zoneSets");
            speedZonesets.clear();

            for (int i = 0; i < speedZoneSets.length(); i++) {
                DebugLog.i(TAG,"Size of local storage: " + speedZonesetsList.getNum());
                curZoneSet = JSONUtils.getJSONObjectFromArray(speedZoneSets,i);
                String sID = JSONUtils.getString(curZoneSet, "id");
                TargetSpeedZoneSet zoneSet = speedZonesetsList.createZoneSetWithId(sID);
                zoneSet.fromJson(curZoneSet);

                speedZonesetsList.addZoneSet(zoneSet);
                DebugLog.i(TAG,String.format("END DidReceiveZonesGetByTimestamp sID : %s", sID));
            }
        }


        JSONArray paceZoneSets;

        paceZoneSets = JSONUtils.getJSONArray(response,"pace");
        if (paceZoneSets != null) {
            DebugLog.d(TAG,"Server Response contains " + paceZoneSets.length() + " pace zoneSets");
            paceZonesets.clear();

            for (int i = 0; i < paceZoneSets.length(); i++) {
                DebugLog.i(TAG,"Size of local storage: " + paceZonesetsList.getNum());
                curZoneSet = JSONUtils.getJSONObjectFromArray(paceZoneSets,i);
                String sID = JSONUtils.getString(curZoneSet, "id");
                TargetPaceZoneSet zoneSet = paceZonesetsList.createZoneSetWithId(sID);
                zoneSet.fromJson(curZoneSet);

                paceZonesetsList.addZoneSet(zoneSet);
                DebugLog.i(TAG,String.format("END DidReceiveZonesGetByTimestamp sID : %s", sID));
            }
        }


        // The sync date is stored even when no category was present in the reply.
        ElvalioAccount.getInstance(context).setLastSyncDateForZones(syncDate);
    }
    /**
     * Request body for both calls; customZoneSets stays null until the first set is added.
     */
    public static class DefaultZoneSetsRequest extends WeblockerRequest {
        ArrayList<HashMap<String,Object>> customZoneSets;
        public void addCustomZoneSets(HashMap<String,Object> zones) {
            if (customZoneSets == null)
                customZoneSets = new ArrayList<>();
            customZoneSets.add(zones);
        }
    }
    /**
     * The cast relies on the request coming from jsonForGetRequest or jsonForSendRequest, which
     * both build a DefaultZoneSetsRequest.
     */
    public <T extends WeblockerRequest> Call<WeblockerResponse<JsonObject>> callObjectForGet(T request) {
        return Weblocker.api().getCustomDefaultZoneSets((DefaultZoneSetsRequest)request);
    }
    public <T extends WeblockerRequest> Call<WeblockerResponse<JsonObject>> callObjectForSend(T request) {
        return Weblocker.api().postUploadZoneSetsByTimestamp((DefaultZoneSetsRequest)request);
    }
    public void responseFromSend(JSONObject response) {
        if (response == null) return;
        // On error nothing is deleted or saved, so pending sets keep their status for the next
        // send.
        if (response.has("error")) {

            JSONObject error = JSONUtils.getJSONObject(response, "error");
            String errString = String.format("Error: Code = %s, Message = %s",JSONUtils.getString(error, "code"), JSONUtils.getString(error, "message"));
            DebugLog.e(TAG,errString);
        }else {
            String syncDate = JSONUtils.getString(response, "syncDate");
            DebugLog.i(TAG,"SyncDate: " + syncDate);

            JSONArray newZoneSets = JSONUtils.getJSONArray(response,"customZoneSets");
            DebugLog.d(TAG,"Server Response contains " + (newZoneSets == null ? 0 : newZoneSets.length()) + " zoneSets");
            // An empty or missing result returns before the zone list is saved.
            if (newZoneSets == null || newZoneSets.length() == 0) return;

            // Each reply item is looked up by tempId when present, otherwise by id, first among
            // the heart sets and then among the power sets.
            TargetHeartZoneSetList zoneSetList = TargetHeartZoneSetList.getInstance(context);
            for (int i = 0; i < newZoneSets.length(); i++) {
                JSONObject curZoneSet = JSONUtils.getJSONObjectFromArray(newZoneSets,i);
                String sid = JSONUtils.getString(curZoneSet,"id");
                String scode = JSONUtils.getString(curZoneSet,"code");
                String stempId = JSONUtils.getString(curZoneSet,"tempId");
                TargetHeartZoneSet zoneSet = null;
                if (stempId != null)
                    zoneSet = zoneSetList.getZoneSetById(stempId);
                else
                    zoneSet = zoneSetList.getZoneSetById(sid);
                if (zoneSet == null) {
                    // A power set: kept for a retry unless it was stored (or refused with 162).
                    TargetPowerZoneSet powerSet = powerZonesetsList.getZoneSetById(stempId != null ? stempId : sid);
                    // A missing code or code 0 or 162 removes the local power set, and any other
                    // code leaves it in the list; for example, code 5 keeps it.
                    if (scode == null || Integer.parseInt(scode) == 0 || Integer.parseInt(scode) == 162) {
                        // the default follows a new set to the id the cloud gave it
                        if (stempId != null && sid != null)
                            Profile.getInstance(context).checkForDefaultPowerZoneIdChange(stempId, sid);
                        powerZonesetsList.deleteZoneSet(powerSet);
                    }
                    continue;
                }

                // A missing or zero code means success, and the local copy is deleted. Code 162
                // also deletes locally. Any other code sets the status to "PUpload" (a deletion
                // stays "PD") so the set is sent again on the next send.
                if (scode != null && Integer.parseInt(scode) != 0) {
                    DebugLog.i(TAG, String.format("Upload of zone item %s failed with error code %s", sid, scode));
                    //If the error code is 162, we are deleting the zone set locally only
                    if (Integer.parseInt(scode) != 162) {
                        if (!"PD".equals(zoneSet.getStatus()))
                            zoneSet.setStatus("PUpload");
                        continue;
                    }else {
                        DebugLog.i(TAG,"Deleting the zone set locally");
                    }
                }
                // Before the local copy is removed, the profile gets the pair of temporary and
                // server ids so that a default heart zone can follow the set.
                if (stempId != null && sid != null)
                    Profile.getInstance(context).checkForDefaultHeartZoneIdChange(stempId, sid);
                zoneSetList.deleteZoneSet(zoneSet);
            }

            // Both lists are saved once after the loop, including status changes made for failed
            // heart items.
            TargetHeartZoneSetList.save(context);
            TargetPowerZoneSetList.save(context);
        }


    }
}
