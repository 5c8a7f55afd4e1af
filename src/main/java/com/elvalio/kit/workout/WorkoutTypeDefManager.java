package com.elvalio.kit.workout;

import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.filestorage.FileUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class WorkoutTypeDefManager {

    private static final String TAG = "WorkoutTypeDefManager";
    private static final String FILE_NAME = "workout_type_def_manager_list_file";


    private static WorkoutTypeDefManager instance;

    // workout type ids that are not supported for spinning
    static Integer[] spinningUnsupportedTypes = {11, 12, 13, 14, 16, 18, 73, 74, 23, 26, 25, 69, 30, 31, 32, 80, 40, 79,
            44, 70, 51, 53, 54, 83, 77, 58, 59, 62, 66};

    private ArrayList<WorkoutTypeDef> workoutTypeDefs = new ArrayList<WorkoutTypeDef>();

    private WorkoutTypeDefManager() {
    }

    public synchronized static WorkoutTypeDefManager getInstance() {
        if (instance == null) {
            instance = load();
            if (instance == null) {
                DebugLog.i(TAG, "creating new instance of WorkoutTypeDefManager");
                instance = new WorkoutTypeDefManager();
            }
            // Runs whether the list was restored from the file or the manager is new and empty.
            instance.loadDefinitions();
        }

        return instance;
    }

    public synchronized static void clearInstance() {
        instance = null;
    }

    public synchronized static void save() {
        Gson gson = new Gson();
        // getInstance() may first load the list from the file or create it if the instance was
        // cleared.
        String json = gson.toJson(getInstance().workoutTypeDefs);

        FileUtil.writeToFile(ElvalioApplication.get(), FILE_NAME, json);
    }

    /**
     * loads a list of workout type defs. if the stored list is missing, empty or not valid JSON, returns null.
     */
    public static WorkoutTypeDefManager load() {
        Gson gson = new Gson();
        Type type = new TypeToken<Collection<WorkoutTypeDef>>() {
        }.getType();
        Collection<WorkoutTypeDef> defs = null;

        String result = FileUtil.readFromFile(ElvalioApplication.get(), FILE_NAME);

        WorkoutTypeDefManager manager = new WorkoutTypeDefManager();

        try {
            defs = gson.fromJson(result, type);
            // Gson builds an ArrayList for a Collection type, which is what makes this cast hold.
            manager.workoutTypeDefs = (ArrayList<WorkoutTypeDef>) defs;
        } catch (JsonSyntaxException e) {
            DebugLog.e(TAG, "load(): JsonSyntaxException: " + e);
            return null;
        }

        // A missing or empty file gives null defs, so getInstance() falls back to a new manager.
        return (defs != null && !defs.isEmpty()) ? manager : null;
    }

    /**
     * reloads the workout type definitions, keeping custom types and favorites.
     */
    public void reloadDefinitions() {

        // save favorites list
        List<Integer> favoriteTypes = new ArrayList<>();
        for (WorkoutTypeDef def : this.workoutTypeDefs) {
            if (def.isFavorite()) {
                favoriteTypes.add(def.getWorkoutType());
            }
        }

        // add to a secondary list if see custom, so we dont lose that
        List<WorkoutTypeDef> customDefs = new ArrayList<>();
        for (WorkoutTypeDef def : this.workoutTypeDefs) {
            if (def.isCustom()) {
                customDefs.add(def);
            }
        }

        // Favorites and custom defs were collected above because the old list is dropped here.
        this.workoutTypeDefs = new ArrayList<WorkoutTypeDef>();
        this.loadDefinitions();

        //append our custom list to the new list
        this.workoutTypeDefs.addAll(customDefs);

        // load favorites list back in and call save() which writes to disk
        for (Integer workoutType : favoriteTypes) {
            // Favorites are restored by workout type id, so any type with the same id gets the
            // flag again, including custom ones.
            WorkoutTypeDef existingDef = getWorkoutTypeDefinitionIfExists(workoutType);
            if (null != existingDef)
                existingDef.setFavorite(true);
        }

        // The static save() writes the list of the current singleton, so changes here are
        // persisted only when this object is that instance.
        WorkoutTypeDefManager.save();
    }

    public void removeWorkoutType(WorkoutTypeDef workoutTypeDef) {
        for (int i = 0; i < this.workoutTypeDefs.size(); i++) {
            WorkoutTypeDef toRemove = this.workoutTypeDefs.get(i);
            // Removes only the first def with a matching type id; the file is rewritten even when
            // nothing matched.
            if (toRemove.workoutType == workoutTypeDef.getWorkoutType()) {
                DebugLog.i(TAG, "removed workout type def: " + workoutTypeDef.getTitle());
                this.workoutTypeDefs.remove(i);
                break;
            }
        }
        save();
    }



}
