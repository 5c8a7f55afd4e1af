/*
 * Keeps the app-wide set of activity type definitions as a lazily created singleton. It holds a
 * base list, parsed from bundled JSON or restored from the archived cache file, and a list of
 * per-id overrides the user has saved. Lookups prefer an override over the base entry with the
 * same id, and the reserved ids -1, -2 and -3 are answered with placeholders. Each mutation
 * changes the lists and then archives the whole object through CacheHandler. clear deletes the
 * file and drops the singleton, so the next getInstance rebuilds it.
 */
package com.elvalio.app.model.preferences;

import com.elvalio.app.R;
import com.elvalio.app.app.ActivityConfig;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.app.cache.CacheHandler;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.filestorage.FileUtil;
import com.elvalio.kit.profile.WorkoutProfile;
import com.elvalio.kit.workout.WorkoutTypeDefManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

@SuppressWarnings("unused")
public class ActivityTypeDefinitions implements CacheHandler.GsonCache
{
    public static final int MINIMUM_FAVORITE_ACTIVITY_TYPES = 0;
    private static final String TAG = "ActivityTypeDefinitions";
    /**
     * File name used both to archive the state and to delete it in clear.
     */
    private static final String cacheName="fd_activityTypeDefinitions.json";

    /**
     * Null until the first getInstance, and again after clear.
     */
    private static ActivityTypeDefinitions instance;

    ConfigVersion version;
    // - base list of activity types
    List<ActivityTypeDefinition> activityTypeDefinitions;
    // - list of customized overrides for the base list
    private List<ActivityTypeDefinition> customizedActivityTypeDefinitions;

    /**
     * Transient, so it is not written into the archive; getInstance creates a new one after each
     * load. Writers take it, but the lookup methods read the lists without it.
     */
    private transient ReentrantLock lock;


    private ActivityTypeDefinitions(){

    }

    /**
     * Synchronized on the class, so two threads cannot both build the singleton. The order
     * matters: load the archive, fall back to the bundled JSON if nothing was stored, fill missing
     * MET values from the bundled file, make sure the override list is non-null, and then create
     * the lock. A malformed bundled file surfaces here as a RuntimeException.
     */
    public synchronized static ActivityTypeDefinitions getInstance()
    {
        if(instance==null) {
            loadFromArchive();

            if(instance==null) {
                instance = getDefault();

                // Only the freshly parsed defaults are changed, so on the ISpin build no bundled
                // type starts as a favorite; an archived list is taken as it was stored.
                if(AppBuild.isISpinBuild()){
                    for(ActivityTypeDefinition def : instance.activityTypeDefinitions){
                        def.isPrimaryActivity=false;
                    }
                }
            }
            addMETValuesToActivityDefinitions();
            if(instance.customizedActivityTypeDefinitions==null){
                instance.customizedActivityTypeDefinitions = new ArrayList<ActivityTypeDefinition>();
            }

            instance.lock=new ReentrantLock();
        }
        return instance;
    }

    /**
     * Replaces the version under the lock and archives the whole object at once.
     */
    static void setVersion(ConfigVersion version){
        ActivityTypeDefinitions defs = ActivityTypeDefinitions.getInstance();
        defs.lock.lock();
        defs.version=version;
        defs._save();
        defs.lock.unlock();
    }

    /**
     * Stores the caller's list object itself rather than a copy, so later changes the caller makes
     * to it are reflected here; the object is archived immediately.
     */
    static void setActivityPrefs(List<ActivityTypeDefinition> list){
        ActivityTypeDefinitions defs = ActivityTypeDefinitions.getInstance();
        defs.lock.lock();
        defs.activityTypeDefinitions=list;
        defs._save();
        defs.lock.unlock();
    }

    /**
     * Stores the caller's list object as the override list and archives immediately; any override
     * previously kept for an id is dropped unless it is in the new list.
     */
    static void setCustomActivityPrefs(List<ActivityTypeDefinition> customList){
        ActivityTypeDefinitions defs = ActivityTypeDefinitions.getInstance();
        defs.lock.lock();
        defs.customizedActivityTypeDefinitions=customList;
        defs._save();
        defs.lock.unlock();
    }
    
    /**
     * Drops every override by installing a new empty list, so lookups fall back to the base
     * entries, and then archives.
     */
    static void clearCustomActivityPrefs(){
        ActivityTypeDefinitions defs = ActivityTypeDefinitions.getInstance();
        defs.lock.lock();
        defs.customizedActivityTypeDefinitions= new ArrayList<ActivityTypeDefinition>();
        defs._save();
        defs.lock.unlock();
    }

    /**
     * Returns the live override list without taking the lock, so callers read, and can change, the
     * stored state directly.
     */
    static List<ActivityTypeDefinition> getCustomizedActivityTypeDefinitions(){
        ActivityTypeDefinitions defs = ActivityTypeDefinitions.getInstance();
        return defs.customizedActivityTypeDefinitions;
    }

    /**
     * Resolves an id in three steps. Reserved ids -1, -2 and -3 return new placeholders. Otherwise
     * the first base entry with that id is remembered, but a matching override wins and is
     * returned instead. The result is null when neither list has the id. Example: base has id 5
     * titled Run, and overrides have id 5 with voiceFeedbackOn true, so the override is returned.
     */
    static ActivityTypeDefinition getDefinition(int activityTypeId) {

        if(activityTypeId==ActivityTypeDefinition.CONFIGURABLE_DEFINITION_ID)
            return ActivityTypeDefinition.getUpConfigurableDefinition();
        else if(activityTypeId==-2)
            return ActivityTypeDefinition.getSpinHomeDefinition();
        else if(activityTypeId==-3)
            return ActivityTypeDefinition.getSpinStudioDefinition();

        ActivityTypeDefinitions defs = ActivityTypeDefinitions.getInstance();
        ActivityTypeDefinition def = null;

        for(ActivityTypeDefinition atd : defs.activityTypeDefinitions){
            if(atd.id == activityTypeId){
                def = atd;
                break;
            }
        }
        //check for customizations
        for(ActivityTypeDefinition customizedDef : defs.customizedActivityTypeDefinitions){
            if(customizedDef.id==activityTypeId){
               DebugLog.i(TAG,"found customized settings for activity type: "+customizedDef.title);
                return customizedDef;
            }
        }

        return def;
    }

    /**
     * Each base entry is swapped for its override when one exists and kept only if
     * isPrimaryActivity is set, preserving base order. Example: with base ids 1 and 2 both primary
     * and an override for 2 with the flag cleared, only 1 remains. Overrides whose id is not in
     * the base list are never included. The -1 placeholder is then appended if requested, and on
     * the ISpin build the home and studio placeholders follow.
     */
    static List<ActivityTypeDefinition> getFavoriteActivities(boolean addConfigurable)
    {
        List<ActivityTypeDefinition> list = new ArrayList<ActivityTypeDefinition>();
        ActivityTypeDefinitions defs = ActivityTypeDefinitions.getInstance();

        //merge in any customs
        List<ActivityTypeDefinition> baseDefs = defs.activityTypeDefinitions;
        for(ActivityTypeDefinition def : baseDefs){
            for(ActivityTypeDefinition customizedDef : defs.customizedActivityTypeDefinitions){
                if(def.id==customizedDef.id){
                    def=customizedDef;
                    break;
                }
            }
            if(def.isPrimaryActivity) list.add(def);
        }
        if(addConfigurable)
            list.add(ActivityTypeDefinition.getUpConfigurableDefinition());

        if(AppBuild.isISpinBuild()){
            list.add(ActivityTypeDefinition.getSpinHomeDefinition());
            list.add(ActivityTypeDefinition.getSpinStudioDefinition());
        }

        return list;
    }

    /**
     * Saves def as the override for its id. If getDefinition finds nothing for that id, def is
     * also appended to the base list, so a brand-new type lives in both lists as the same object;
     * reserved ids never reach the base list because they always resolve to a placeholder. An
     * earlier override with the same id is removed first, keeping one override per id, and the new
     * one goes at the end.
     */
    static void saveCustomizedDefinition(ActivityTypeDefinition def){
        ActivityTypeDefinitions defs = ActivityTypeDefinitions.getInstance();
        defs.lock.lock();

        if(getDefinition(def.id)==null){
            DebugLog.i(TAG, "saving new user generated type: " + def.title);
            defs.activityTypeDefinitions.add(def);

            if(def.isCustom && WorkoutTypeDefManager.getWorkoutTypeDefinitionForWorkoutTypeTitle(def.title)==null){
                //create new workout type
               WorkoutTypeDefManager.createNewCustomTypeNamed(def.title,def.id);

            }
        }

        for(int i=0;i<defs.customizedActivityTypeDefinitions.size();i++){
            ActivityTypeDefinition customizedDef = defs.customizedActivityTypeDefinitions.get(i);
            if(customizedDef.id==def.id){
                DebugLog.i(TAG,"replaced customized settings for activity type: "+customizedDef.title);
                defs.customizedActivityTypeDefinitions.remove(i);
                break;
            }
        }
        defs.customizedActivityTypeDefinitions.add(def);

        defs._save();
        defs.lock.unlock();
    }
    /**
     * Parses the bundled raw resource into a complete instance. Any failure, from opening the
     * resource through parsing, is rethrown as a RuntimeException, since there is no other source
     * to fall back on.
     */
    private static ActivityTypeDefinitions getDefault() {
        // Read from the bundled raw resource
        try(InputStream in = ElvalioApplication.get().getResources().openRawResource(R.raw.activity_type_definitions);
            BufferedReader bin = new BufferedReader(new InputStreamReader(in))){
            Gson gson = new GsonBuilder()
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                    .enableComplexMapKeySerialization()
                    .create();
            return gson.fromJson(bin, ActivityTypeDefinitions.class);
        }catch(Exception ex){
            DebugLog.e(TAG,"runtime crash: activity_type_definitions bundled configuration invalid. check bundled json");
            throw new RuntimeException("activity_type_definitions configuration invalid! check bundled definition json");
        }
    }

    /**
     * Reads the bundled JSON again. For each current base entry whose workout type reports no MET
     * values, it copies the bundled list for the same id by reference; entries with no bundled
     * match keep their own value, and overrides are not touched. It reads the static instance, so
     * it must run after instance is set. Any exception in here, including from the workout type
     * lookup, becomes a RuntimeException.
     */
    private static void addMETValuesToActivityDefinitions() {

        // Read from the bundled raw resource
        try(InputStream in = ElvalioApplication.get().getResources().openRawResource(R.raw.activity_type_definitions);
            BufferedReader bin = new BufferedReader(new InputStreamReader(in))){
            Gson gson = new GsonBuilder()
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                    .enableComplexMapKeySerialization()
                    .create();
            ActivityTypeDefinitions def = gson.fromJson(bin, ActivityTypeDefinitions.class);
            List<ActivityTypeDefinition> diskACDef = instance.activityTypeDefinitions;
            for(ActivityTypeDefinition diskDef: diskACDef) {
                if (!WorkoutTypeDefManager.getWorkoutTypeDefinition(diskDef.id).hasMetForIntensity()) {
                    for(ActivityTypeDefinition shippedDef: def.activityTypeDefinitions){
                        if(diskDef.id == shippedDef.id){
                            diskDef.metForIntensity = shippedDef.metForIntensity;//copy over the shipped met/for value
                            break;
                        }
                    }
                }
            }
        }catch(Exception ex){
            DebugLog.e(TAG,"runtime crash: activity_type_definitions bundled configuration invalid. check bundled json");
            throw new RuntimeException("activity_type_definitions configuration invalid! check bundled definition json");
        }
    }

    /**
     * Gives CacheHandler the concrete type to restore, captured through an anonymous TypeToken
     * subclass.
     */
    @Override
    public Type getType() {
        return new TypeToken<ActivityTypeDefinitions>(){}.getType();
    }

    /**
     * Holds the current instance's lock while it deletes the cache file and nulls the singleton.
     * With the file gone, the next getInstance starts again from the bundled JSON.
     */
    public void clear(){
        lock.lock();
        FileUtil.deleteFile(ElvalioApplication.get(), cacheName);
        instance = null;
        lock.unlock();
    }

    @Override
    public String getName() {
        return cacheName;
    }

    /**
     * Passes an empty instance only as the GsonCache that names the file and the type. getInstance
     * treats a null result as nothing stored and falls back to the bundled JSON.
     */
    private static void loadFromArchive(){
        instance = (ActivityTypeDefinitions) CacheHandler.unarchive(ElvalioApplication.get(), new ActivityTypeDefinitions());
    }

    /**
     * Writes this whole object, with the version and both lists, under cacheName; the transient
     * lock is left out.
     */
    private void _save(){
        CacheHandler.archive(ElvalioApplication.get(), this);
    }

    /**
     * Acts only when the given config reports isCustom, so stock types are never removed. It
     * deletes the first base entry and the first override with that id, then archives the result.
     */
    public void removeActivityType(ActivityConfig activityType){
        if(!activityType.isCustom())
            return;

        lock.lock();
        for(int i = 0;i < activityTypeDefinitions.size(); i++ ){
            ActivityTypeDefinition def = activityTypeDefinitions.get(i);
            if(def.id == activityType.getId()){
                DebugLog.i(TAG,"removed stock settings for activity type: "+def.title);
                activityTypeDefinitions.remove(i);
                break;
            }
        }

        //check for customizations
        for(int i = 0;i < customizedActivityTypeDefinitions.size(); i++ ){
            ActivityTypeDefinition customizedDef = customizedActivityTypeDefinitions.get(i);
            if(customizedDef.id == activityType.getId()){
                DebugLog.i(TAG,"removed customized settings for activity type: "+customizedDef.title);
                customizedActivityTypeDefinitions.remove(i);
                break;
            }
        }

        _save();
        lock.unlock();
    }

    /**
     * Sets defaultDashboardEnabled on every base and override entry and archives once, without
     * taking the lock.
     */
    public void migrateDefaultDashboard() {
        //migrating against base and custom
        for(int i = 0;i < activityTypeDefinitions.size(); i++ ){
            ActivityTypeDefinition def = activityTypeDefinitions.get(i);
            def.defaultDashboardEnabled=true;
        }
        //check for customizations
        for(int i = 0;i < customizedActivityTypeDefinitions.size(); i++ ){
            ActivityTypeDefinition customizedDef = customizedActivityTypeDefinitions.get(i);
            customizedDef.defaultDashboardEnabled=true;
        }
        _save();
    }

    /**
     * Copies the device-wide voice master switch into each entry's voiceFeedbackOn and into the
     * WorkoutProfile for the same id, marking that profile's voice settings as changed. Base
     * entries go first, then overrides, and the result is archived once at the end without the
     * lock. An id found in both lists has its profile set twice, to the same value.
     */
    public void changeDefaultVoiceSetting() {
        //migrating against base list
        for(int i = 0;i < activityTypeDefinitions.size(); i++ ){
            ActivityTypeDefinition def = activityTypeDefinitions.get(i);
            WorkoutProfile wp = WorkoutProfile.getInstance(ElvalioApplication.get(), def.id);
            wp.setMasterSwitchOnOff(DeviceConfig.getInstance(ElvalioApplication.get()).isVoiceMasterSwitchOn());
            wp.setVoiceProfileChanged(true);
            def.voiceFeedbackOn = DeviceConfig.getInstance(ElvalioApplication.get()).isVoiceMasterSwitchOn();
        }
        //check for customizations
        for(int i = 0;i < customizedActivityTypeDefinitions.size(); i++ ){
            ActivityTypeDefinition customizedDef = customizedActivityTypeDefinitions.get(i);
            WorkoutProfile wp = WorkoutProfile.getInstance(ElvalioApplication.get(), customizedDef.id);
            wp.setMasterSwitchOnOff(DeviceConfig.getInstance(ElvalioApplication.get()).isVoiceMasterSwitchOn());
            wp.setVoiceProfileChanged(true);
            customizedDef.voiceFeedbackOn = DeviceConfig.getInstance(ElvalioApplication.get()).isVoiceMasterSwitchOn();
        }
        _save();

    }
}
