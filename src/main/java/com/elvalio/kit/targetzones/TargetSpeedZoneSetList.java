/*
 * Keeps one shared, lazily built list of speed zone sets and mirrors it to a JSON array file in
 * app storage. getInstance loads the file once, then on every call makes sure the built-in default
 * set is at the front and rewrites the file. save stores only sets whose data source is neither
 * the built-in nor the spinning code. The default set is therefore never written and is rebuilt
 * after each load, and loaded sets come back marked custom by fromJson. addZoneSet and
 * deleteZoneSet save at once, while changes made through getZoneSets or setZoneSets wait for the
 * next save.
 */
package com.elvalio.kit.targetzones;

import android.content.Context;

import com.elvalio.app.R;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.filestorage.FileUtil;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.util.ColorUtil;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class TargetSpeedZoneSetList {
    
    private static final String TAG = "TargetSpeedZoneSetList";

    /**
     * Null until getInstance runs, and null again after releaseInstance or clear.
     */
    private static TargetSpeedZoneSetList instance = null;

    private static final String TARGET_POWER_ZONE_SET_LIST_ARCHIVE_NAME = "target_speed_zone_set_list_file";

    private Context context;
    private ArrayList<TargetSpeedZoneSet> targetSpeedZoneSets;

    private TargetSpeedZoneSetList(Context ctx) {
        // Stores the application context rather than the one passed in. addZoneSet and
        // deleteZoneSet use it when they save.
        this.context = ctx.getApplicationContext();
        this.targetSpeedZoneSets = new ArrayList<>();
    }

    // Loads the list (or creates an empty one), makes sure the default zones exist and saves.
    public static TargetSpeedZoneSetList getInstance(Context ctx) {
        if (instance == null) {
            instance = load(ctx);
            // load returns null when the stored text does not parse as a JSON array, and an empty
            // list is used instead.
            if (instance == null) {
                instance = new TargetSpeedZoneSetList(ctx);
            }
        }
        // Runs on every call, not only the first, so each call may insert the default set and
        // always rewrites the file.
        instance.createDefaultZones();
        TargetSpeedZoneSetList.save(ctx);
        return instance;
    }

    private void createDefaultZones() {
        createDigifitsDefaultSpeedZones();
    }

    private void createDigifitsDefaultSpeedZones() {
        // Only a set with the built-in data source counts here. save never stores such sets and
        // loaded sets are marked custom, so after a fresh load none is found and the defaults are
        // rebuilt.
        TargetSpeedZoneSet targetZoneSet = this.getZoneSetForDataSource(TargetSpeedZoneSet.HRZ_DS_DIGIFIT);
        if (targetZoneSet == null) {
            targetZoneSet = this.createZoneSetWithId("default_speed_zone");
            targetZoneSet.setName(ElvalioApplication.get().getString(R.string.default_zones));
            targetZoneSet.setDataSource(TargetSpeedZoneSet.HRZ_DS_DIGIFIT);
            targetZoneSet.setType(ElvalioApplication.get().getString(R.string.default_zones));
            // Inserted at index 0 so the default set leads the list. Its zones are added
            // afterwards to the same object.
            this.targetSpeedZoneSets.add(0, targetZoneSet);

            // Adjacent zones either leave a 0.01 gap (4.99 to 5.0) or share an edge (30.0). So
            // getTargetSpeedZoneForSpeed returns zone 4 for exactly 30 and null for a speed inside
            // a gap.
            targetZoneSet.addZoneToZoneSet(targetZoneSet, context.getString(R.string.zone_1), "Zone 1", TargetZone.ZONE_TYPE_VALUE, 0.0f, 4.99f, ColorUtil.getChartZoneFillColor(1), "Zone 1");
            targetZoneSet.addZoneToZoneSet(targetZoneSet, context.getString(R.string.zone_2), "Zone 2", TargetZone.ZONE_TYPE_VALUE, 5.0f, 9.99f, ColorUtil.getChartZoneFillColor(2), "Zone 2");
            targetZoneSet.addZoneToZoneSet(targetZoneSet, context.getString(R.string.zone_3), "Zone 3", TargetZone.ZONE_TYPE_VALUE, 10.0f, 19.99f, ColorUtil.getChartZoneFillColor(3), "Zone 3");
            targetZoneSet.addZoneToZoneSet(targetZoneSet, context.getString(R.string.zone_4), "Zone 4", TargetZone.ZONE_TYPE_VALUE, 20.0f, 30.0f, ColorUtil.getChartZoneFillColor(4), "Zone 4");
            targetZoneSet.addZoneToZoneSet(targetZoneSet, context.getString(R.string.zone_5), "Zone 5", TargetZone.ZONE_TYPE_VALUE, 30.0f, 50.0f, ColorUtil.getChartZoneFillColor(5), "Zone 5");
            DebugLog.i(TAG, "createDigifitZones(): created default zones");

        }
    }

    static void releaseInstance() {
        if (instance != null) {
            // Empties the list on the old instance, so anything still holding that instance sees
            // no sets. The next getInstance reloads from the file.
            instance.targetSpeedZoneSets = new ArrayList<>();
            instance = null;
        }
    }

    private static TargetSpeedZoneSetList load(Context ctx) {
        // Read string from archive
        String string = FileUtil.readFromFile(ctx, TARGET_POWER_ZONE_SET_LIST_ARCHIVE_NAME);

        DebugLog.i(TAG, "LOAD: " + string);

        // Parse it back into a TargetSpeedZoneSetList
        JSONArray json = JSONUtils.getJSONArrayFromString(string);
        if (json == null) {
            DebugLog.i(TAG, "Load Unsuccessful: recreating list");
            return null;
        }
        TargetSpeedZoneSetList targetSpeedZoneSetList = new TargetSpeedZoneSetList(ctx);
        for (int i = 0; i < json.length(); i++) {
            // An element that is not a JSON object throws, is logged and is skipped, so one bad
            // entry does not lose the others.
            try {
                targetSpeedZoneSetList.targetSpeedZoneSets.add(new TargetSpeedZoneSet().fromJson(json.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        for(TargetSpeedZoneSet speedZoneSet : targetSpeedZoneSetList.targetSpeedZoneSets) {
            DebugLog.i(TAG, "set id: " + speedZoneSet.getId());
        }
        DebugLog.i(TAG, "Load Successful");
        return targetSpeedZoneSetList;
    }

    public static void save(Context ctx) {
        
        JSONArray json = new JSONArray();

        // Reads the static instance, so it must already be set; getInstance assigns it before
        // calling save.
        for (int i = 0; i < TargetSpeedZoneSetList.instance.getNum(); i++) {
            // Built-in and spinning sets are left out, so load never restores them.
            if ((!instance.getZoneSet(i).isDigifitZones()) && (!instance.getZoneSet(i).isSpinning())) {
                json.put(TargetSpeedZoneSetList.instance.getZoneSet(i).toJson());    
            }
        }

        try {
            // The indented form is only for the log; the file gets the compact form below.
            DebugLog.i(TAG, "SAVE: " + json.toString(3));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        FileUtil.writeToFile(ctx, TARGET_POWER_ZONE_SET_LIST_ARCHIVE_NAME, json.toString());
    }

    public static void clear(Context ctx) {
        // Delete string from archive
        ctx.deleteFile(TARGET_POWER_ZONE_SET_LIST_ARCHIVE_NAME);

        // Destroy current Instance
        if (instance != null) {
            // The file is deleted first, so the next getInstance cannot reload the removed sets.
            releaseInstance();
        }
    }

    //
    // Methods for working on an existing zone set
    //

    public int getNum() {
        return targetSpeedZoneSets.size();
    }

    // Access without bounds checking
    private TargetSpeedZoneSet getZoneSet(int index) {
        return targetSpeedZoneSets.get(index);
    }

    public TargetSpeedZoneSet getZoneSetById(String id) {
        TargetSpeedZoneSet targetZoneSet = null;

        int num = this.getNum();
        for (int i = 0; i < num; i++) {
            TargetSpeedZoneSet z = this.getZoneSet(i);
            // Returns the first match. id must not be null, since equals is called on it.
            if (id.equals(z.getId())) {
                targetZoneSet = z;
                break;
            }
        }
        return targetZoneSet;
    }

    public TargetSpeedZoneSet getZoneSetByPermanentId(String permanentId) {
        TargetSpeedZoneSet targetZoneSet = null;

        int num = this.getNum();
        for (int i = 0; i < num; i++) {
            TargetSpeedZoneSet z = this.getZoneSet(i);
            String permId = z.getPermanentId();
            // permanentId must not be null. A match with status "PD" is passed over and the search
            // continues with later sets.
            if (permanentId.equals(permId)) {
                String status = z.getStatus();
                if (!"PD".equals(status)) {
                    targetZoneSet = z;          // skip zones pending imminent deletion
                    break;
                }
            }
        }
        return targetZoneSet;
    }

    TargetSpeedZoneSet getZoneSetForDataSource(int dataSource) {
        TargetSpeedZoneSet targetZone = null;
        
        int num = this.getNum();
        for (int i = 0; i < num; i++) {                            
            TargetSpeedZoneSet z = this.getZoneSet(i);
            // The first set in list order wins, so the default set, kept at index 0, is found
            // before any later set with the same code.
            if (z.getDataSource() == dataSource) {
                targetZone = z;
                break;
            }
        }
        return targetZone;
    }

    public TargetSpeedZoneSet createZoneSetWithId(String zoneSetId){
        long currentTime = System.currentTimeMillis();
        TargetSpeedZoneSet newZoneSet = new TargetSpeedZoneSet();
        if (zoneSetId == null) {
            // create new zone set id. note this is in no way a uuid, just a timestamp.
            String zoneSetID = String.format(Locale.US, "%s%d", "TID", currentTime);
            newZoneSet.setId(zoneSetID);
        }
        else{
            newZoneSet.setId(zoneSetId);
        }
        return newZoneSet;
    }

    public void addZoneSet(TargetSpeedZoneSet targetZoneSet) {
        // Each change is written to the file right away.
        this.targetSpeedZoneSets.add(targetZoneSet);
        TargetSpeedZoneSetList.save(context);
    }

    public void deleteZoneSet(TargetSpeedZoneSet targetZoneSet) {
        // Removes the first set equal to the argument. If none matches, nothing is removed but the
        // file is still rewritten.
        this.targetSpeedZoneSets.remove(targetZoneSet);
        TargetSpeedZoneSetList.save(context);
    }

    public ArrayList<TargetSpeedZoneSet> getZoneSets() {
        // Returns the live list, so edits through it change the shared list but reach the file
        // only at the next save.
        return targetSpeedZoneSets;
    }

    public void setZoneSets(ArrayList<TargetSpeedZoneSet> zoneSets) {
        // Replaces the list without saving and without re-adding the default set.
        this.targetSpeedZoneSets = zoneSets;
    }
}
