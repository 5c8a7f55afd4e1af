/*
 * Keeps one shared list of target heart-rate zone sets and stores it as a JSON array in a file
 * named by TARGET_HEART_ZONE_SET_LIST_ARCHIVE_NAME. On first use, getInstance loads the list from
 * that file, or starts an empty list when the content does not parse. On every call it then adds
 * any missing build-specific default sets and writes the list back. addZoneSet and deleteZoneSet
 * also save at once, but save leaves out default and spinning sets, because createDefaultZones
 * rebuilds them after each load. releaseInstance and clear drop the cached instance, so the next
 * getInstance goes back to load.
 */
package com.elvalio.kit.targetzones;

import android.content.Context;

import com.elvalio.app.R;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.filestorage.FileUtil;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.util.ColorUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class TargetHeartZoneSetList {
    private final static String TAG = "TargetHeartZoneSetList";

    private static final String TARGET_HEART_ZONE_SET_LIST_ARCHIVE_NAME = "target_heart_zone_set_list_file";
    private ArrayList<TargetHeartZoneSet> targetHeartZoneSets;
    private Context context;
    /**
     * The lazily created singleton; every caller shares it until releaseInstance or clear sets it
     * back to null.
     */
    private static TargetHeartZoneSetList instance = null;

    private TargetHeartZoneSetList(Context context) {
        // The static instance outlives any Activity, so keeping the application context avoids
        // holding an Activity alive.
        this.context = context.getApplicationContext(); // hold onto the app context
        targetHeartZoneSets = new ArrayList<TargetHeartZoneSet>();
    }

    public static TargetHeartZoneSetList getInstance(Context context) {
        if (instance==null) {
            // load returns null when the file content is not a JSON array; an empty list is built
            // in that case.
            instance = load(context);
            if (instance==null)
                instance = new TargetHeartZoneSetList(context);
        }

        // This runs on every call, not only the first one, because save never writes the default
        // sets and they must exist again after a reload.
        instance.createDefaultZones();
        // save acts on the static instance, so the file is rewritten on every getInstance call.
        save(context);
        return instance;
    }

    public static void releaseInstance() {
        if (instance!=null) {
            // The list is emptied before the reference is dropped, so a caller still holding the
            // old instance sees no sets through getNum.
            instance.targetHeartZoneSets = new ArrayList<TargetHeartZoneSet>();
            instance = null;
        }
    }
    
    private static TargetHeartZoneSetList load(Context context) {
        String jsonString = FileUtil.readFromFile(context, TARGET_HEART_ZONE_SET_LIST_ARCHIVE_NAME);
        DebugLog.i(TAG, "LOAD: " + jsonString);
        // A text of "[]" gives an empty list here rather than null, and createDefaultZones then
        // fills it.
        JSONArray jsonArray = JSONUtils.getJSONArrayFromString(jsonString);
        if (jsonArray==null) {
            DebugLog.i(TAG, "Load Unsuccessful: recreating list");
            return null;
        }
        else {
            TargetHeartZoneSetList returnList = new TargetHeartZoneSetList(context);
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    // An entry whose getJSONObject throws is logged and skipped; the remaining
                    // entries still load.
                    returnList.targetHeartZoneSets.add(new TargetHeartZoneSet().fromJson(jsonArray.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            
            for (TargetHeartZoneSet zs : returnList.targetHeartZoneSets) {
                DebugLog.i(TAG, "set id: "+zs.getId());
            }
            
            DebugLog.i(TAG, "Load Successful");
            return returnList;
        }

    }

    public static void save(Context context) {
        // With no instance yet, nothing is written, so calling save before getInstance leaves the
        // file as it is.
        if (instance!=null) {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < instance.getNum(); i++) {
                // Do not write out the digifit zones, since they get created on the fly
                if (!instance.getZoneSet(i).isDigifitZones() && !instance.getZoneSet(i).isSpinning())
                {
                    jsonArray.put(instance.getZoneSet(i).toJson());
                }
            }
            try {
                // The indent of 3 only formats the log text; the file gets the compact form below.
                DebugLog.i(TAG, "SAVE: " + jsonArray.toString(3));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The whole file is overwritten with the filtered array each time.
            FileUtil.writeToFile(context, TARGET_HEART_ZONE_SET_LIST_ARCHIVE_NAME, jsonArray.toString());

        }
    }
    
    public static void clear(Context context)
    {
        // The file is deleted before the cache is dropped, so the next getInstance goes back
        // through load instead of reusing memory.
        context.deleteFile(TARGET_HEART_ZONE_SET_LIST_ARCHIVE_NAME);
        if (instance!=null) releaseInstance();
    }

    public int getNum() {
        return targetHeartZoneSets.size();
    }

    public boolean hasPendingUploadZoneSets(){
        int num = getNum();
        boolean pendingUpload=false;
        for (int i=0; i < num; i++)
        {
            // A set counts as pending when its flag says so or when its status is "PD"; the loop
            // stops at the first such set.
            if (getZoneSet(i).isPendingUpload() || "PD".equals(getZoneSet(i).getStatus())){
                pendingUpload = true;
                break;
            }
        }
        return pendingUpload;
    }

    TargetHeartZoneSet getZoneSet(int num) {
        return targetHeartZoneSets.get(num);
    }

    /**
     * id must not be null. returnSet is reset whenever a set does not match, so it is null after
     * the loop only when nothing matched. A missing "digifit_default_zones" set triggers
     * createDefaultZones and a second lookup.
     */
    public TargetHeartZoneSet getZoneSetById(String id) {
        int num = getNum();
        TargetHeartZoneSet returnSet = null;
        for (int i=0; i < num; i++)
        {
            returnSet = getZoneSet(i);
            if (id.equals(returnSet.getId()))
                break;

            else
                returnSet = null;
        }
        if (returnSet==null){
            DebugLog.i(TAG, "getZoneSetById: zones null, rebuilding");
            if ("digifit_default_zones".equals(id)){
                DebugLog.i(TAG, "getZoneSetById: digifit default zones null, rebuilding");
                createDefaultZones();
                returnSet = getZoneSetById(id);
            }
        }
        return returnSet;
    }

    /**
     * The first set with a matching permanent id wins, and sets with status "PD" are passed over
     * even when their id matches.
     */
    public TargetHeartZoneSet getZoneSetByPermanentId(String permanentId) {
        int num = getNum();
        TargetHeartZoneSet retSet = null;
        for (int i=0; i < num; i++)
        {
            TargetHeartZoneSet s = getZoneSet(i);
            if (permanentId.equals(s.getPermanentId()) && !"PD".equals(s.getStatus())) {
                retSet = s;
                break;
            }
        }
        return retSet;
    }

    /**
     * The default-zone creators use this to decide whether their set already exists; the first
     * match wins.
     */
    TargetHeartZoneSet getZoneSetForDataSource(int dataSource) {
        int num = getNum();
        TargetHeartZoneSet retSet = null;
        for (int i=0; i < num; i++)
        {
            TargetHeartZoneSet s = getZoneSet(i);
            if (s.getDataSource()==dataSource) {
                retSet = s;
                break;
            }
        }
        return retSet;
    }

    /**
     * The set is not added to the list, so the caller must call addZoneSet. A null id becomes
     * "TID" plus the current milliseconds, for example "TID1234567", so two calls in the same
     * millisecond give the same id.
     */
    public TargetHeartZoneSet createZoneSetWithId(String id) {
        long currentTimeMS = System.currentTimeMillis();
        TargetHeartZoneSet targetZoneSet = new TargetHeartZoneSet();
        if (id==null) {
            id = String.format("%s%d", "TID", currentTimeMS);
            targetZoneSet.setId(id);
        }
        else
            targetZoneSet.setId(id);

        return targetZoneSet;
    }

    public void addZoneSet(TargetHeartZoneSet targetZoneSet) {
        targetHeartZoneSets.add(targetZoneSet);
        // Each add persists the list at once.
        TargetHeartZoneSetList.save(context);
    }

    public void deleteZoneSet(TargetHeartZoneSet targetZoneSet) {
        // Removal uses TargetHeartZoneSet equality; when no set matches, the list stays the same
        // but the file is still rewritten.
        targetHeartZoneSets.remove(targetZoneSet);
        TargetHeartZoneSetList.save(context);
    }

    public ArrayList<TargetHeartZoneSet> getZoneSets() {
        // Returns the live list itself; changes made through it reach the file only at the next
        // save.
        return targetHeartZoneSets;
    }

    public void setZoneSets(ArrayList<TargetHeartZoneSet> zoneSets) {
        // Replaces the list without saving.
        this.targetHeartZoneSets = zoneSets;
    }

    void createDefaultZones() {
        // The general default comes first, except in the RevUp build, whose own set takes its
        // place. A build-specific set is inserted at index 0, so it ends up at the top.
        if (AppBuild.isISpinBuild() || !AppBuild.isRevUpCardioBuild())
            createDigifitDefaultZones();
        // In the I-Spin build both branches run: the general set goes to index 0 first, then the
        // spinning set is inserted ahead of it.
        if (AppBuild.isISpinBuild()){
            createSpinningDefaultZones();
        }
        else if (AppBuild.isRevUpCardioBuild()) {
            createRevUpDefaultZones();
        }
    }

    void createDigifitDefaultZones() {
        // The check uses the data source, not the id, so any stored set with this data source
        // stops the default from being created.
        TargetHeartZoneSet z = getZoneSetForDataSource(TargetHeartZoneSet.HRZ_DS_DIGIFIT);
        if (z == null) {
            z = createZoneSetWithId("digifit_default_zones");
            z.setName("220-Age");
            z.setDataSource(4);
            z.setType("220-Age");

            // The set is inserted before its zones are added, and later additions still show
            // because the list holds the same object.
            targetHeartZoneSets.add(0, z);

            // Bounds are fractions of maximum heart rate, from 0.50 to 1.00; each zone's upper
            // bound equals the next zone's lower bound.
            z.addZoneToZoneSet(z, context.getString(R.string.warm_up_cool_down_zone_title), "Zone 1", TargetZone.ZONE_TYPE_PERCENTAGE, 0.50f, 0.60f, ColorUtil.getChartZoneFillColor(1), "Zone 1");
            z.addZoneToZoneSet(z, context.getString(R.string.fitness_fat_burn_zone_title), "Zone 2", TargetZone.ZONE_TYPE_PERCENTAGE, 0.60f, 0.70f, ColorUtil.getChartZoneFillColor(2), "Zone 2");
            z.addZoneToZoneSet(z, context.getString(R.string.aerobic_endurance_zone_title), "Zone 3", TargetZone.ZONE_TYPE_PERCENTAGE, 0.70f, 0.80f, ColorUtil.getChartZoneFillColor(3), "Zone 3");
            z.addZoneToZoneSet(z, context.getString(R.string.anaerobic_hardcore_zone_title), "Zone 4", TargetZone.ZONE_TYPE_PERCENTAGE, 0.80f, 0.90f, ColorUtil.getChartZoneFillColor(4), "Zone 4");
            z.addZoneToZoneSet(z, context.getString(R.string.vo2_max_max_effort_zone_title), "Zone 5", TargetZone.ZONE_TYPE_PERCENTAGE, 0.90f, 1.00f, ColorUtil.getChartZoneFillColor(5), "Zone 5");

            DebugLog.i(TAG, "createDigifitZones(): created default zones");
        }
    }

    // create spinning-specific default zones (I-Spin)
    void createSpinningDefaultZones() {
        TargetHeartZoneSet z = getZoneSetForDataSource(2);
        if (z == null) {
            z = createZoneSetWithId("SPINNING1");
            z.setName("Spinning");
            z.setDataSource(2);
            z.setType("Spinning");
            
            targetHeartZoneSets.add(0, z);

            // max HR estimated as 208 - 0.7 * age
            int maxHr = (int) (208.0F - Profile.getInstance(context).getAge() * 0.7F);
            // Values are absolute bpm fixed at creation; because save skips spinning sets, a later
            // age change shows after the next reload.
            z.addZoneToZoneSet(z, context.getString(R.string.warm_up_cool_down_zone_title), "Zone 1", TargetZone.ZONE_TYPE_VALUE, maxHr * 0.50f, maxHr * 0.60f, ColorUtil.getChartZoneFillColor(1), "Zone 1");
            z.addZoneToZoneSet(z, context.getString(R.string.fitness_fat_burn_zone_title), "Zone 2", TargetZone.ZONE_TYPE_VALUE, maxHr * 0.60f, maxHr * 0.70f, ColorUtil.getChartZoneFillColor(2), "Zone 2");
            z.addZoneToZoneSet(z, context.getString(R.string.aerobic_endurance_zone_title), "Zone 3", TargetZone.ZONE_TYPE_VALUE, maxHr * 0.70f, maxHr * 0.80f, ColorUtil.getChartZoneFillColor(3), "Zone 3");
            z.addZoneToZoneSet(z, context.getString(R.string.anaerobic_hardcore_zone_title), "Zone 4", TargetZone.ZONE_TYPE_VALUE, maxHr * 0.80f, maxHr * 0.90f, ColorUtil.getChartZoneFillColor(4), "Zone 4");
            z.addZoneToZoneSet(z, context.getString(R.string.vo2_max_max_effort_zone_title), "Zone 5", TargetZone.ZONE_TYPE_VALUE, maxHr * 0.90f, maxHr * 1.00f, ColorUtil.getChartZoneFillColor(5), "Zone 5");

            DebugLog.i(TAG, "createSpinningDefaultZones(): created default spinning zones");

        }
    }

    void createRevUpDefaultZones() {

        TargetHeartZoneSet z = getZoneSetForDataSource(4);
        if (z == null) {
            // This set reuses the id "digifit_default_zones" and data source 4, so lookups of the
            // general default id find it.
            z = createZoneSetWithId("digifit_default_zones");
            z.setName("RevUp! Cardio");
            z.setDataSource(4);
            z.setType("RevUp!");

            targetHeartZoneSets.add(0, z);

            // The bands are uneven fractions; Zone 2, for example, covers only 0.7600–0.7650.
            z.addZoneToZoneSet(z, "Warm Up / Recovery", "Zone 1", TargetZone.ZONE_TYPE_PERCENTAGE, 0.7225f, 0.7600f, ColorUtil.getChartZoneFillColor(1), "Zone 1");
            z.addZoneToZoneSet(z, "Transition", "Zone 2", TargetZone.ZONE_TYPE_PERCENTAGE, 0.7600f, 0.7650f, ColorUtil.getChartZoneFillColor(2), "Zone 2");
            z.addZoneToZoneSet(z, "Hard Work", "Zone 3", TargetZone.ZONE_TYPE_PERCENTAGE, 0.7650f, 0.8500f, ColorUtil.getChartZoneFillColor(3), "Zone 3");
            z.addZoneToZoneSet(z, "Transition", "Zone 4", TargetZone.ZONE_TYPE_PERCENTAGE, 0.8500f, 0.9010f, ColorUtil.getChartZoneFillColor(4), "Zone 4");
            z.addZoneToZoneSet(z, "Max Effort", "Zone 5", TargetZone.ZONE_TYPE_PERCENTAGE, 0.9010f, 1.0000f, ColorUtil.getChartZoneFillColor(5), "Zone 5");

            DebugLog.i(TAG, "createRevUpDefaultZones(): created default zones");
        }
    
    }

    /**
     * getInstance is called here, so the file is saved before this set exists. The new set is not
     * added to the list. With lt = 160, Zone 1 spans 80–129.6, Zone 4 spans 150.4–160 and Zone 5
     * spans 160–169.6.
     */
    public static TargetHeartZoneSet createHeartZoneSetFromLactateThreshold(Context context, float lt, String name) {
        TargetHeartZoneSet z = TargetHeartZoneSetList.getInstance(context).createZoneSetWithId(null);
        z.status = "PUpload"; //pending upload
        z.setName(name);
        z.setDataSource(10);
        z.isEditable = true;
        
        z.addZoneToZoneSet(z, "Zone 1", "Zone 1", TargetZone.ZONE_TYPE_VALUE, lt * 0.50f, lt * 0.81f, ColorUtil.getChartZoneFillColor(1), "Zone 1");
        z.addZoneToZoneSet(z, "Zone 2", "Zone 2", TargetZone.ZONE_TYPE_VALUE, lt * 0.81f, lt * 0.90f, ColorUtil.getChartZoneFillColor(2), "Zone 2");
        z.addZoneToZoneSet(z, "Zone 3", "Zone 3", TargetZone.ZONE_TYPE_VALUE, lt * 0.90f, lt * 0.94f, ColorUtil.getChartZoneFillColor(3), "Zone 3");
        z.addZoneToZoneSet(z, "Zone 4", "Zone 4", TargetZone.ZONE_TYPE_VALUE, lt * 0.94f, lt * 1.00f, ColorUtil.getChartZoneFillColor(4), "Zone 4");
        z.addZoneToZoneSet(z, "Zone 5", "Zone 5", TargetZone.ZONE_TYPE_VALUE, lt * 1.00f, lt * 1.06f, ColorUtil.getChartZoneFillColor(5), "Zone 5");
        
        return z;
    }

    /**
     * lt is used as the top heart rate, and each bound is restingHR plus a fraction of (lt -
     * restingHR). With lt = 190 and restingHR = 60, diff is 130, so Zone 1 spans 125–138 and Zone
     * 5 spans 177–190.
     */
    public static TargetHeartZoneSet createHeartZoneSetFromMaxHR(Context context, float lt, float restingHR, String name) {
        TargetHeartZoneSet z = TargetHeartZoneSetList.getInstance(context).createZoneSetWithId(null);
        z.status = "PUpload"; //pending upload
        z.setName(name);
        z.setDataSource(10);
        z.isEditable = true;

        float diff = lt - restingHR;
        z.addZoneToZoneSet(z, "Zone 1", "Zone 1", TargetZone.ZONE_TYPE_VALUE, restingHR + 0.50f*diff, restingHR + 0.60f*diff, ColorUtil.getChartZoneFillColor(1), "Zone 1");
        z.addZoneToZoneSet(z, "Zone 2", "Zone 2", TargetZone.ZONE_TYPE_VALUE, restingHR + 0.60f*diff, restingHR + 0.70f*diff, ColorUtil.getChartZoneFillColor(2), "Zone 2");
        z.addZoneToZoneSet(z, "Zone 3", "Zone 3", TargetZone.ZONE_TYPE_VALUE, restingHR + 0.70f*diff, restingHR + 0.80f*diff, ColorUtil.getChartZoneFillColor(3), "Zone 3");
        z.addZoneToZoneSet(z, "Zone 4", "Zone 4", TargetZone.ZONE_TYPE_VALUE, restingHR + 0.80f*diff, restingHR + 0.90f*diff, ColorUtil.getChartZoneFillColor(4), "Zone 4");
        z.addZoneToZoneSet(z, "Zone 5", "Zone 5", TargetZone.ZONE_TYPE_VALUE, restingHR + 0.90f*diff, restingHR + 1.00f*diff, ColorUtil.getChartZoneFillColor(5), "Zone 5");
        
        return z;
    }
 
    /**
     * The per-type check reads only the profile, so the first call decides the outcome and the six
     * calls after it repeat it.
     */
    void validateDefaultHeartRateZoneSetForAllWorkoutTypes() {
        validateDefaultHeartRateZoneSetForWorkoutType(1);
        validateDefaultHeartRateZoneSetForWorkoutType(128);
        validateDefaultHeartRateZoneSetForWorkoutType(512);
        validateDefaultHeartRateZoneSetForWorkoutType(256);
        validateDefaultHeartRateZoneSetForWorkoutType(2);
        validateDefaultHeartRateZoneSetForWorkoutType(4);
        validateDefaultHeartRateZoneSetForWorkoutType(1024);
    }

    void validateDefaultHeartRateZoneSetForWorkoutType(int workoutType) {
        // workoutType is not used yet; the profile holds a single default zone set id
        String defaultZoneId = Profile.getInstance(context).getDefaultHeartRateZoneSetId();
        TargetHeartZoneSet z=null;
        if(defaultZoneId != null){
            // Asking for "digifit_default_zones" can rebuild the defaults as a side effect of this
            // lookup.
            z=getZoneSetById(defaultZoneId);
        }
        if(defaultZoneId == null || z==null){
            // The profile falls back to the general default when its id is unset or points at a
            // set that is no longer in the list, such as a deleted one.
            Profile.getInstance(context).setDefaultHeartRateZoneSetId("digifit_default_zones");
        }
    }
    
}
