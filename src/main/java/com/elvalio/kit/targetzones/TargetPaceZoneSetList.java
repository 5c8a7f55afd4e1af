/*
 * Keeps one process-wide list of pace zone sets and persists it as a JSON array in an app-private
 * file. getInstance loads the file on first use and falls back to an empty list. On every call it
 * then makes sure a digifit default set exists at the front and writes the file. save writes only
 * sets that are neither digifit nor spinning, so the default set is rebuilt after each load. It
 * uses the static instance, so getInstance must run before save, addZoneSet or deleteZoneSet.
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

public class TargetPaceZoneSetList {

    private static final String TAG = "TargetSpeedZoneSetList";
    private static final String TARGET_PACE_ZONE_SET_LIST_ARCHIVE_NAME = "target_pace_zone_set_list_file";

    private ArrayList<TargetPaceZoneSet> targetPaceZoneSets;
    private static TargetPaceZoneSetList instance = null;

    private Context context;

    private TargetPaceZoneSetList(Context context) {
        // Holds the application context rather than the caller's context, so the singleton
        // outlives any single screen.
        this.context = context.getApplicationContext();
        targetPaceZoneSets = new ArrayList<>();
    }

    public static TargetPaceZoneSetList getInstance(Context context) {
        if (instance == null) {
            instance = load(context);
            if (instance == null) {
                instance = new TargetPaceZoneSetList(context);
            }
        }

        // Runs on every call, not only on first creation, and is followed by a file write each
        // time.
        instance.createDefaultZones();
        save(context);

        return instance;
    }


	private void createDefaultZones() {
		createDigifitsDefaultPaceZones ();
	}
	
    private void createDigifitsDefaultPaceZones() {
        // Only builds defaults when no set with the digifit source is present. Loaded sets are
        // forced to the custom source, so after a load this branch always runs.
        TargetPaceZoneSet zoneSet = getZoneSetForDataSource (TargetPaceZoneSet.HRZ_DS_DIGIFIT);
        if (zoneSet == null) {
            zoneSet = createZoneSetWithId("default_pace_zone");
            zoneSet.setName(ElvalioApplication.get().getString (R.string.default_pace_zones));
            zoneSet.setDataSource (TargetPaceZoneSet.HRZ_DS_DIGIFIT);
            zoneSet.setType(ElvalioApplication.get().getString (R.string.default_pace_zones));

            // Inserted at position 0 before its zones are added. Zone 1 runs from 11.5 to 10.5 and
            // each following zone drops by 1, ending with zone 5 at 7.5 to 6.5.
            targetPaceZoneSets.add(0, zoneSet);
            zoneSet.addZoneToZoneSet (zoneSet,context.getString (R.string.zone_1), "Zone 1",TargetZone.ZONE_TYPE_VALUE,
                    11.5f, 10.5f,
                    ColorUtil.getChartZoneFillColor(1),
                    "Zone 1");

            zoneSet.addZoneToZoneSet (zoneSet,context.getString (R.string.zone_2), "Zone 2",TargetZone.ZONE_TYPE_VALUE,
                    10.5f, 9.5f,
                    ColorUtil.getChartZoneFillColor(2),
                    "Zone 2");

            zoneSet.addZoneToZoneSet (zoneSet,context.getString (R.string.zone_3), "Zone 3",TargetZone.ZONE_TYPE_VALUE,
             9.5f, 8.5f,
                    ColorUtil.getChartZoneFillColor(3),
                    "Zone 3");

            zoneSet.addZoneToZoneSet (zoneSet, context.getString (R.string.zone_4),"Zone 4", TargetZone.ZONE_TYPE_VALUE,
                    8.5f,   7.5f,
                    ColorUtil.getChartZoneFillColor(4),
                    "Zone 4");

            zoneSet.addZoneToZoneSet (zoneSet, context.getString (R.string.zone_5),"Zone 5", TargetZone.ZONE_TYPE_VALUE,
                    7.5f, 6.5f,
                    ColorUtil.getChartZoneFillColor(5),
                    "Zone 5");

            DebugLog.i(TAG, "createDigifitZones(): created default zones");
        }
    }


    /**
     * Clearing the list and dropping the reference makes the next getInstance read the file again.
     */
    static void releaseInstance() {
        if (instance != null) {
            instance.targetPaceZoneSets = new ArrayList<>();
            instance = null;
        }
    }

    private static TargetPaceZoneSetList load(Context context) {
        String jsonString = FileUtil.readFromFile(context, TARGET_PACE_ZONE_SET_LIST_ARCHIVE_NAME);
        DebugLog.i(TAG, "LOAD: " + jsonString);
        // A null array means the file content could not be read as a JSON array. The method then
        // returns null, and getInstance starts from an empty list.
        JSONArray aryJson = JSONUtils.getJSONArrayFromString(jsonString);
        if (aryJson == null) {
            DebugLog.i(TAG, "Load Unsuccessful: recreating list");
            return null;
        }

        TargetPaceZoneSetList zoneSetList = new TargetPaceZoneSetList(context);
        // An entry that throws JSONException is logged and skipped, so one bad entry does not
        // discard the others.
        for (int i = 0; i < aryJson.length(); i++) {
            try {
                TargetPaceZoneSet zoneSet = new TargetPaceZoneSet();
                zoneSetList.targetPaceZoneSets.add(zoneSet.fromJson(aryJson.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        for (TargetPaceZoneSet zone : zoneSetList.targetPaceZoneSets) {
            DebugLog.i(TAG, "set id: " + zone.getId());
        }
        DebugLog.i(TAG, "Load Successful");

        return zoneSetList;

    }

    public static void save(Context context) {

        JSONArray aryJson = new JSONArray();

        for (int i = 0; i < instance.getNum(); i++) {
            // Digifit and spinning sets are left out because they are rebuilt in code rather than
            // stored.
            if (!instance.getZoneSet(i).isDigifitZones() && !instance.getZoneSet(i).isSpinning()) {
                aryJson.put(instance.getZoneSet(i).toJson());
            }
        }

        try {
            // The indented form is only for the log. The compact form is what goes to the file.
            DebugLog.i(TAG, "SAVE: " + aryJson.toString(3));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        FileUtil.writeToFile(context, TARGET_PACE_ZONE_SET_LIST_ARCHIVE_NAME, aryJson.toString());
    }

    public static void clear(Context context) {
        // After the file is deleted and the instance released, the next getInstance builds a fresh
        // list holding only the defaults.
        context.deleteFile(TARGET_PACE_ZONE_SET_LIST_ARCHIVE_NAME);
        if (instance != null)
            releaseInstance();
    }

    public int getNum() {
        return targetPaceZoneSets.size();
    }

    private TargetPaceZoneSet getZoneSet(int num) {
        return targetPaceZoneSets.get(num);
    }

    /**
     * id must be non-null, because equals is called on it. The first matching set is returned.
     */
    public TargetPaceZoneSet getZoneSetById(String id) {
        TargetPaceZoneSet zoneSet;
        int n = getNum();
        for (int i = 0; i < n; i++) {
            zoneSet = getZoneSet(i);
            if (id.equals(zoneSet.getId()))
                return zoneSet;
        }
        return null;
    }

    public TargetPaceZoneSet getZoneSetByPermanentId(String permId) {
        TargetPaceZoneSet zoneSet;
        int n = getNum();
        for (int i = 0; i < n; i++) {
            zoneSet = getZoneSet(i);
            // Sets with status "PD" are passed over even when their permanent id matches.
            if (permId.equals(zoneSet.getPermanentId()) && !"PD".equals(zoneSet.getStatus()))
                return zoneSet;
        }
        return null;
    }

    /**
     * Returns the first set with the given data source, or null if there is none.
     */
    TargetPaceZoneSet getZoneSetForDataSource(int ds) {
        TargetPaceZoneSet zoneSet;
        int n = getNum();
        for (int i = 0; i < n; i++) {
            zoneSet = getZoneSet(i);
            if (zoneSet.getDataSource() == ds)
                return zoneSet;
        }
        return null;
    }

    /**
     * With a null id, the id becomes "TID" followed by the current milliseconds, for example
     * "TID1500". Two calls in the same millisecond get the same id. The new set is not added to
     * the list.
     */
    public TargetPaceZoneSet createZoneSetWithId(String id) {
        long currentTime = System.currentTimeMillis();
        String uuid = String.format(Locale.US, "%s%d", "TID", currentTime);
        TargetPaceZoneSet zoneSet = new TargetPaceZoneSet();
        if (id == null)
            zoneSet.setId(uuid);
        else
            zoneSet.setId(id);
        return zoneSet;
    }

    /**
     * Both add and delete write the whole list to the file immediately.
     */
    public void addZoneSet(TargetPaceZoneSet zoneSet) {
        targetPaceZoneSets.add(zoneSet);
        save(context);
    }

    public void deleteZoneSet(TargetPaceZoneSet zoneSet) {
        targetPaceZoneSets.remove(zoneSet);
        save(context);
    }

    /**
     * Returns the live list, so changes made through it skip the automatic save.
     */
    public ArrayList<TargetPaceZoneSet> getZoneSets() {
        return targetPaceZoneSets;
    }

    public void setZoneSets(ArrayList<TargetPaceZoneSet> zoneArray) {
        // Replaces the list without saving, so the file keeps the old contents until the next
        // save.
        targetPaceZoneSets = zoneArray;
    }
}
