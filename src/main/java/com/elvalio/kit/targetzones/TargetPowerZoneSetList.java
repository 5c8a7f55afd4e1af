/*
 * Keeps one process-wide list of power zone sets and persists it as a JSON array in an app-private
 * file. getInstance loads the file or starts an empty list. On every call it then makes sure the
 * built-in default set exists and rewrites the file. addZoneSet and deleteZoneSet save right after
 * changing the list. save and the lookups work on the static instance, so getInstance must have
 * run before save is called.
 */
package com.elvalio.kit.targetzones;

import android.content.Context;

import com.elvalio.app.R;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.filestorage.FileUtil;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.util.ColorUtil;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class TargetPowerZoneSetList {
    private static final String TAG = "TargetPowerZoneSetList";
    private static final String TARGET_POWER_ZONE_SET_LIST_ARCHIVE_NAME = "target_power_zone_set_list_file";
    private ArrayList<TargetPowerZoneSet> targetPowerZoneSets;

    private Context context;

    private static TargetPowerZoneSetList instance;

    private TargetPowerZoneSetList(final Context context) {
        // The application context is kept rather than the caller's, so the singleton does not hold
        // on to a short-lived context.
        this.context = context.getApplicationContext();
        targetPowerZoneSets = new ArrayList<TargetPowerZoneSet>();
    }

    public static TargetPowerZoneSetList getInstance(final Context context) {
        if (instance == null) {
            instance = load(context);

            if (instance == null) {
                instance = new TargetPowerZoneSetList(context);
            }
        }
        // This runs on every call, not just the first; it is repeat-safe because the default set
        // is only built when no set has the default data source.
        instance.createDefaultZones();
        save(context); //save defaults
        return instance;
    }

    private void createDefaultZones() {
        createDigifitsDefaultPowerZones();
    }

    private void createDigifitsDefaultPowerZones() {
        // The default set is never written by save, and fromJson marks every loaded set as custom.
        // So after a load this lookup finds nothing and the set is rebuilt with its fixed id
        // "default_power_zone".
        TargetPowerZoneSet digifitsZones = getZoneSetForDataSource(TargetPowerZoneSet.HRZ_DS_DIGIFIT);
        if (digifitsZones == null) {
            digifitsZones = createZoneSetWithId("default_power_zone");
            digifitsZones.setName(ElvalioApplication.get().getString(R.string.default_zones));
            digifitsZones.setDataSource(TargetPowerZoneSet.HRZ_DS_DIGIFIT);
            digifitsZones.setType(ElvalioApplication.get().getString(R.string.default_zones));

            final String zone1 = context.getString(R.string.zone_1);
            final String zone2 = context.getString(R.string.zone_2);
            final String zone3 = context.getString(R.string.zone_3);
            final String zone4 = context.getString(R.string.zone_4);
            final String zone5 = context.getString(R.string.zone_5);

            // The default set goes first in the list and is filled after insertion; this works
            // because the list holds the same object.
            targetPowerZoneSets.add(0, digifitsZones);

            // The fixed default bounds are 0-65, 65-95, 95-115, 115-135 and 135-300 watts, with
            // neighbouring zones sharing a boundary.
            digifitsZones.addZoneToZoneSet(digifitsZones, zone1, "Zone 1", TargetZone.ZONE_TYPE_VALUE, 0f, 65f, ColorUtil.getChartZoneFillColor(1), "Zone 1");
            digifitsZones.addZoneToZoneSet(digifitsZones, zone2, "Zone 2", TargetZone.ZONE_TYPE_VALUE, 65f, 95f, ColorUtil.getChartZoneFillColor(2), "Zone 2");
            digifitsZones.addZoneToZoneSet(digifitsZones, zone3, "Zone 3", TargetZone.ZONE_TYPE_VALUE, 95f, 115f, ColorUtil.getChartZoneFillColor(3), "Zone 3");
            digifitsZones.addZoneToZoneSet(digifitsZones, zone4, "Zone 4", TargetZone.ZONE_TYPE_VALUE, 115f, 135f, ColorUtil.getChartZoneFillColor(4), "Zone 4");
            digifitsZones.addZoneToZoneSet(digifitsZones, zone5, "Zone 5", TargetZone.ZONE_TYPE_VALUE, 135f, 300f, ColorUtil.getChartZoneFillColor(5), "Zone 5");

            DebugLog.i(TAG, "createDigifitZones(): created default zones");
        }
    }

    static void releaseInstance() {
        if (instance != null) {
            // The dropped instance gets an empty list, so anyone still holding it sees no sets;
            // the next getInstance loads again from the file.
            instance.targetPowerZoneSets = new ArrayList<TargetPowerZoneSet>();
            instance = null;
        }
    }

    private static TargetPowerZoneSetList load(final Context context) {
        String str = FileUtil.readFromFile(context, TARGET_POWER_ZONE_SET_LIST_ARCHIVE_NAME);
        DebugLog.i(TAG, "LOAD: " + str);

        final JSONArray jsonArray = JSONUtils.getJSONArrayFromString(str);

        // A missing or unparseable file yields null, and getInstance then builds an empty list.
        if (jsonArray == null) {
            DebugLog.i(TAG, "Load Unsuccessful: recreating list");
            return null;
        }

        TargetPowerZoneSetList targetPowerZoneSetList = new TargetPowerZoneSetList(context);

        for (int i = 0; i < jsonArray.length(); ++i) {

            // An entry that is not a JSON object is skipped, and the rest still load.
            try {
                targetPowerZoneSetList.targetPowerZoneSets.add(new TargetPowerZoneSet().fromJson(jsonArray.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        for(TargetPowerZoneSet zoneSet : targetPowerZoneSetList.targetPowerZoneSets) {
            DebugLog.i(TAG, "set id: " + zoneSet.getId());
        }

        DebugLog.i(TAG, "Load Successful");
        return targetPowerZoneSetList;
    }

    public static void save(final Context context) {
        JSONArray jsonArray = new JSONArray();
        // Built-in zone sets are recreated on load and not stored
        for (int i = 0; i < instance.getNum(); i++)
            if (!instance.getZoneSet(i).isDigifitZones() && !instance.getZoneSet(i).isSpinning())
                jsonArray.put(instance.getZoneSet(i).toJson());

        try {
            DebugLog.i(TAG, "SAVE: " + jsonArray.toString(3));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The whole file is overwritten, so sets removed from the list disappear from storage.
        FileUtil.writeToFile(context, TARGET_POWER_ZONE_SET_LIST_ARCHIVE_NAME, jsonArray.toString());
    }

    public static void clear(final Context context) {
        // Deleting the file and dropping the instance makes the next getInstance start empty,
        // holding only the rebuilt default set.
        context.deleteFile(TARGET_POWER_ZONE_SET_LIST_ARCHIVE_NAME);

        if (instance != null) {
            releaseInstance();
        }
    }

    public int getNum() {
        return targetPowerZoneSets.size();
    }

    private TargetPowerZoneSet getZoneSet(int index) {
        return targetPowerZoneSets.get(index);
    }

    public TargetPowerZoneSet getZoneSetById(String id) {
        TargetPowerZoneSet targetPowerZoneSet = null;

        int n = getNum();
        for (int loop = 0; loop < n; ++loop) {
            targetPowerZoneSet = getZoneSet(loop);

            // The first set with a matching id wins; the id passed in must be non-null.
            if (id.equals(targetPowerZoneSet.getId())) {
                return targetPowerZoneSet;
            }

            targetPowerZoneSet = null;
        }

        return targetPowerZoneSet;
    }

    public TargetPowerZoneSet getZoneSetByPermanentId(String permanentId) {
        TargetPowerZoneSet targetPowerZoneSet = null;

        int n = getNum();
        for (int loop = 0; loop < n; ++loop) {
            targetPowerZoneSet = getZoneSet(loop);

            // Sets whose status is "PD" are passed over even when their permanent id matches.
            if (permanentId.equals(targetPowerZoneSet.getPermanentId()) && !"PD".equals(targetPowerZoneSet.getStatus())) {
                return targetPowerZoneSet;
            }

            targetPowerZoneSet = null;
        }

        return targetPowerZoneSet;
    }

    TargetPowerZoneSet getZoneSetForDataSource(int dataSource) {
        TargetPowerZoneSet targetPowerZoneSet = null;

        int n = getNum();
        for (int loop = 0; loop < n; ++loop) {
            targetPowerZoneSet = getZoneSet(loop);

            if (targetPowerZoneSet.getDataSource() == dataSource) {
                return targetPowerZoneSet;
            }

            targetPowerZoneSet = null;
        }

        return targetPowerZoneSet;
    }

    /**
     * The set is created but not added to the list; callers add it with addZoneSet to keep and
     * save it.
     */
    public TargetPowerZoneSet createZoneSetWithId(String id) {
        long ticks = System.currentTimeMillis();
        TargetPowerZoneSet zoneSet = new TargetPowerZoneSet();

        if (id == null) {
            // A null id gives a temporary id of "TID" plus the current milliseconds, e.g. 123456
            // becomes "TID123456".
            String strId = String.format(Locale.US, "%s%d", "TID", ticks);
            zoneSet.setId(strId);
        } else {
            zoneSet.setId(id);
        }

        return zoneSet;
    }

    public void addZoneSet(TargetPowerZoneSet targetPowerZoneSet) {
        targetPowerZoneSets.add(targetPowerZoneSet);

        save(context);
    }

    public void deleteZoneSet(TargetPowerZoneSet targetPowerZoneSet) {
        targetPowerZoneSets.remove(targetPowerZoneSet);
        save(context);
    }

    /**
     * Returns the live list, so changes made through it are only stored on the next save.
     */
    public ArrayList<TargetPowerZoneSet> getZoneSets() {
        return targetPowerZoneSets;
    }

    public void setZoneSets(ArrayList<TargetPowerZoneSet> targetPowerZoneSets) {
        // Replaces the list without saving.
        this.targetPowerZoneSets = targetPowerZoneSets;
    }


    void validateDefaultPowerRateZoneSetForAllWorkoutTypes() {
        validateDefaultPowerRateZoneSetForWorkoutType(1);
        validateDefaultPowerRateZoneSetForWorkoutType(128);
        validateDefaultPowerRateZoneSetForWorkoutType(512);
        validateDefaultPowerRateZoneSetForWorkoutType(256);
        validateDefaultPowerRateZoneSetForWorkoutType(2);
        validateDefaultPowerRateZoneSetForWorkoutType(4);
        validateDefaultPowerRateZoneSetForWorkoutType(1024);
    }

    private void validateDefaultPowerRateZoneSetForWorkoutType(int workoutType) {
        // If the profile has no default power zone set id, or the id matches no set, the default
        // is reset to "default_power_zone".
        String zoneId = Profile.getInstance(context).getDefaultPowerRateZoneSetId();

        TargetPowerZoneSet set = null;

        if (zoneId != null) {
            set = getZoneSetById(zoneId);
        }

        if (set == null) {
            Profile.getInstance(context).setDefaultPowerRateZoneSetId("default_power_zone");
        }
    }

}
