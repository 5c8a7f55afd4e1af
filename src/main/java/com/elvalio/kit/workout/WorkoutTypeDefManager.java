/*
 * Keeps one process-wide list of workout type definitions. The list is read from a JSON file with
 * Gson, merged with the built-in entries written out in loadDefinitions, and written back after
 * each change. getInstance builds the singleton on first use: load parses the file, a blank
 * manager stands in when that yields nothing, and loadDefinitions then appends any missing
 * built-in and overwrites the descriptive fields of those present, while stored favorites and
 * dates survive. The static lookups and queries all read that single list, matching entries by
 * integer id or by title, and the query methods filter it by build, by favorite flag or by the
 * activity config. Removal, custom creation and reload each end by saving the whole list.
 */
package com.elvalio.kit.workout;

import com.elvalio.app.R;
import com.elvalio.app.app.Config;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.app.model.preferences.MetForIntensity;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.filestorage.FileUtil;
import com.elvalio.kit.util.DateUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the app's workout type definitions in step with the built-in values written in
 * loadDefinitions. Each definition is identified by the integer given to its constructor. These
 * ids are not contiguous, and in the iSpin build they include the negative ids -2 and -3.
 *
 * Workout type definition manager: it looks up, filters and creates
 * workout type definitions held in the shared list.
 */
public class WorkoutTypeDefManager {

    /**
     * Log tag for the DebugLog calls in getInstance, load and removeWorkoutType; the favorites
     * queries pass the same text as a literal.
     */
    private static final String TAG = "WorkoutTypeDefManager";
    /**
     * Name handed to FileUtil both when save writes and when load reads, so the two stay paired;
     * changing it points load at a different stored file than earlier saves used.
     */
    private static final String FILE_NAME = "workout_type_def_manager_list_file";


    // singleton
    private static WorkoutTypeDefManager instance;

    // workout type ids that are not supported for spinning
    // Workout types that are not supported on spinning builds, not applicable to be recorded or displayed.
    static Integer[] spinningUnsupportedTypes = {11, 12, 13, 14, 16, 18, 73, 74, 23, 26, 25, 69, 30, 31, 32, 80, 40, 79,
            44, 70, 51, 53, 54, 83, 77, 58, 59, 62, 66};

    /**
     * The one list that every lookup, query and save works on, always reached through the
     * singleton. Entries are matched by their workoutType id. A built-in is appended the first
     * time loadDefinitions creates it, and custom types are appended after that, so list order is
     * creation order. save serializes this list as a whole, so it is exactly what the file holds.
     */
    private ArrayList<WorkoutTypeDef> workoutTypeDefs = new ArrayList<WorkoutTypeDef>();

    /**
     * Private so that managers come only from getInstance or load; a new one starts with an empty
     * list, which loadDefinitions then fills.
     */
    private WorkoutTypeDefManager() {
    }

    /**
     * Synchronized on the class, together with clearInstance and save, so two threads cannot both
     * build a manager. The nested calls that loadDefinitions makes back into getInstance re-enter
     * the same lock on the same thread, and Java locks are re-entrant, so they do not block.
     */
    public synchronized static WorkoutTypeDefManager getInstance() {
        if (instance == null) {
            // A non-null result already carries the stored entries with their favorites, dates and
            // custom types. Null comes back when the file yields no entries or is not valid JSON.
            instance = load();
            if (instance == null) {
                DebugLog.i(TAG, "creating new instance of WorkoutTypeDefManager");
                // A blank manager has an empty list, so the loadDefinitions call below creates
                // every built-in from scratch with its creation defaults.
                instance = new WorkoutTypeDefManager();
            }
            // instance is assigned before this runs because loadDefinitions looks entries up
            // through getInstance. Set it any later and that inner call would see null and start
            // building again. For a loaded list this only appends built-ins the file lacks and
            // refreshes those present, leaving custom entries alone. It ends with save, so every
            // first call writes the file once.
            instance.loadDefinitions();
        }

        return instance;
    }

    /**
     * Drops the singleton without saving, so the next getInstance reads the file again and reruns
     * loadDefinitions. Entry changes made since the last save are lost. Entry objects already
     * handed out stay usable but no longer belong to the manager's list.
     */
    public synchronized static void clearInstance() {
        instance = null;
    }

    /**
     * Calling this before any getInstance first builds the singleton, and that build already saves
     * once through loadDefinitions. The JSON is passed to FileUtil.writeToFile under FILE_NAME
     * with the application context.
     */
    public synchronized static void save() {
        Gson gson = new Gson();
        // Goes through getInstance rather than the field, so it never serializes a missing
        // manager. Gson writes the ArrayList as a JSON array of entries, the same shape load asks
        // Gson to read back.
        String json = gson.toJson(getInstance().workoutTypeDefs);

        FileUtil.writeToFile(ElvalioApplication.get(), FILE_NAME, json);
    }

    /**
     * loads a list of workout type defs. if the stored list is missing, empty or not valid JSON, returns null.
     */
    public static WorkoutTypeDefManager load() {
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic element type at runtime. Without it
        // Gson would not know to build WorkoutTypeDef objects for the array's elements.
        Type type = new TypeToken<Collection<WorkoutTypeDef>>() {
        }.getType();
        Collection<WorkoutTypeDef> defs = null;

        // Whatever FileUtil returns is parsed directly. Gson gives a null result for null or empty
        // input rather than throwing, and the final check turns that into a null return.
        String result = FileUtil.readFromFile(ElvalioApplication.get(), FILE_NAME);

        // Built before parsing so the parsed list can be attached to it; it is discarded on every
        // path that returns null.
        WorkoutTypeDefManager manager = new WorkoutTypeDefManager();

        try {
            defs = gson.fromJson(result, type);
            // The cast holds because Gson builds an ArrayList when asked for a plain Collection
            // type. When parsing yields null, the manager briefly holds a null list, but it is not
            // returned in that case.
            manager.workoutTypeDefs = (ArrayList<WorkoutTypeDef>) defs;
        } catch (JsonSyntaxException e) {
            // Only a syntax error is caught and logged; getInstance then falls back to a blank
            // manager and rebuilds the built-ins, so stored favorites, dates and custom types are
            // not restored.
            DebugLog.e(TAG, "load(): JsonSyntaxException: " + e);
            return null;
        }

        // An empty JSON array counts the same as no file, so getInstance starts blank in that case
        // too; on either path loadDefinitions recreates the built-ins before anything reads the
        // list.
        return (defs != null && !defs.isEmpty()) ? manager : null;
    }

    /**
     * reloads the workout type definitions, keeping custom types and favorites.
     */
    public void reloadDefinitions() {

        // add to a secondary list if see custom, so we dont lose that
        List<WorkoutTypeDef> customDefs = new ArrayList<>();
        // The entries are chosen by their isCustom flag. When AppBuild.isISpinBuild() is true this
        // includes the -2 and -3 entries, because loadDefinitions marks those two as custom
        // itself.
        for (WorkoutTypeDef def : this.workoutTypeDefs) {
            if (def.isCustom()) {
                customDefs.add(def);
            }
        }

        // Custom defs were collected above because the old list is dropped here.
        List<WorkoutTypeDef> oldDefs = this.workoutTypeDefs;
        // Because the list starts empty, every lookup inside loadDefinitions misses, so each
        // built-in is rebuilt with its creation defaults. Favorites come back only where the
        // creation code sets them, dates return to 1970, and unassigned fields such as
        // supportsLaps on most types return to constructor values. Lookups read the singleton's
        // list, so call this on the instance getInstance returns.
        this.workoutTypeDefs = new ArrayList<WorkoutTypeDef>();
        // loadDefinitions saves before returning, so for a moment the file holds the rebuilt list
        // without custom entries and with default favorites; the save at the end replaces it.
        this.loadDefinitions();

        // carry the user's favorite flag and dates over to the recreated definitions, by workout
        // type id
        for (WorkoutTypeDef oldDef : oldDefs) {
            // Finds the rebuilt entry with the same id. An old custom id that no built-in uses
            // finds nothing here and is handled by the append loop below. Example: an old Run
            // entry (128) with isFavorite false overrides the true that creation just set.
            WorkoutTypeDef newDef = getWorkoutTypeDefinitionIfExists(oldDef.getWorkoutType());
            if (null != newDef) {
                // Only these three fields move across; any other value a user changed on a
                // built-in entry is reset by the rebuild.
                newDef.isFavorite = oldDef.isFavorite;
                newDef.dateLastSelected = oldDef.dateLastSelected;
                newDef.dateLastWorkout = oldDef.dateLastWorkout;
            }
        }

        //append custom defs that loadDefinitions did not recreate
        for (WorkoutTypeDef def : customDefs) {
            // Re-adds a custom entry only when no rebuilt entry has its id, which keeps -2 and -3
            // from being listed twice in iSpin builds. Custom entries keep their old relative
            // order but now follow every built-in.
            if (null == getWorkoutTypeDefinitionIfExists(def.getWorkoutType()))
                this.workoutTypeDefs.add(def);
        }

        // This second write is what puts the custom entries and carried-over fields back into the
        // stored file.
        WorkoutTypeDefManager.save();
    }

    /**
     * Matches on id, so the argument need not be the same object as the stored entry, but it must
     * be non-null. Only the first match is removed, so with duplicate ids the later copies stay. A
     * built-in removed here comes back the next time loadDefinitions runs, since it then finds the
     * id missing.
     */
    public void removeWorkoutType(WorkoutTypeDef workoutTypeDef) {
        for (int i = 0; i < this.workoutTypeDefs.size(); i++) {
            WorkoutTypeDef toRemove = this.workoutTypeDefs.get(i);
            if (toRemove.workoutType == workoutTypeDef.getWorkoutType()) {
                DebugLog.i(TAG, "removed workout type def: " + workoutTypeDef.getTitle());
                // Removing by index and then breaking means the shift of later elements can never
                // make the loop skip one.
                this.workoutTypeDefs.remove(i);
                break;
            }
        }
        // Saves even when nothing matched, rewriting the unchanged list.
        save();
    }

    // Fills in the built-in workout type definitions, creating each one if it is missing and then
    // setting its names, icons, tracking flags and MET values, and finally saves the list.
    private void loadDefinitions() {
        //Aerobics
        WorkoutTypeDef wtd10 = getWorkoutTypeDefinitionIfExists(10);

        // Each block follows this shape. An entry already in the list, whether loaded from the
        // file or made by an earlier run, is reused, and only a missing id gets a new entry
        // appended. New ids therefore land at the end of a stored list rather than in this block
        // order. Unlike the other blocks, this one leaves isFavorite at the constructor's value
        // when creating.
        if (wtd10 == null) {
            wtd10 = new WorkoutTypeDef(10);
            // Both dates are parsed from the same fixed 1970 text only when the entry is created;
            // a stored entry keeps the dates it already has.
            wtd10.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            wtd10.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutTypeDefs.add(wtd10);
        }
        // Every field from here through the MET list is assigned on every run. The values written
        // here therefore replace whatever the file held for them, and editing them here reaches
        // existing installs on the next load.
        wtd10.analyticsPageName  = "<Aerobics>";
        wtd10.title = "Aerobics";
        wtd10.titleID = "aerobics";
        wtd10.displayTitle = "Aerobics";
        wtd10.callToActionPhrase = "Break a sweat with Aerobics!";
        wtd10.webLockerWorkoutType = "AEROBICS";
        wtd10.iconNameForLightBackground = "workout_type_aerobics";
        wtd10.iconNameForDarkBackground = "workout_type_aerobics";
        wtd10.grayIconName = "DFITAerobicsIcon";
        wtd10.carouselIconName = "workout_type_aerobics";
        wtd10.carouselPhotoName = "ActivityImage_Aerobics.jpg";
        wtd10.color = 0;
        // Indoor without outdoor makes isWorkoutTypeDefinitionIndoorsOnly return true for
        // Aerobics, and the three false tracking flags make
        // isWorkoutTypeDefinitionSpeedAndDistanceTrackable return false.
        wtd10.supportsIndoor = true;
        wtd10.supportsOutdoor = false;
        wtd10.shouldTrackRoute = false;
        wtd10.shouldTrackSpeed = false;
        wtd10.shouldTrackDistance = false;
        wtd10.usesLocomotionFeet = false;
        wtd10.usesLocomotionWheels = false;
        wtd10.defaultUsePace = false;
        wtd10.countdownSetting = 5;
        // A fresh list is assigned each run, so the stored table is replaced, not extended. Adding
        // to the old list would grow it by five entries on every load. The first argument runs 1f
        // to 5f, and here the second rises by one, from 6 to 10.
        wtd10.metForIntensity = new ArrayList<>();
        wtd10.metForIntensity.add(new MetForIntensity(1f, 6f));
        wtd10.metForIntensity.add(new MetForIntensity(2f, 7f));
        wtd10.metForIntensity.add(new MetForIntensity(3f, 8f));
        wtd10.metForIntensity.add(new MetForIntensity(4f, 9f));
        wtd10.metForIntensity.add(new MetForIntensity(5f, 10f));

        //Badminton
        WorkoutTypeDef wtd11 = getWorkoutTypeDefinitionIfExists(11);

        // Badminton (11) is created as a non-favorite. When AppBuild.isISpinBuild() is true,
        // queryAllWorkoutTypeDefinitions hides it because 11 is in spinningUnsupportedTypes, yet
        // it is still created, refreshed and saved here.
        if (wtd11 == null) {
            wtd11 = new WorkoutTypeDef(11);
            wtd11.isFavorite = false;
            wtd11.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            wtd11.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutTypeDefs.add(wtd11);
        }
        wtd11.analyticsPageName  = "<Badminton>";
        wtd11.title = "Badminton";
        wtd11.titleID = "badminton";
        wtd11.displayTitle = "Badminton";
        wtd11.callToActionPhrase = "Birdies and Badminton!";
        wtd11.webLockerWorkoutType = "BADMINTON";
        wtd11.iconNameForLightBackground = "workout_type_badminton";
        wtd11.iconNameForDarkBackground = "workout_type_badminton";
        wtd11.grayIconName = "DFITBadmintonIcon";
        wtd11.carouselIconName = "workout_type_badminton";
        wtd11.carouselPhotoName = "ActivityImage_Badminton.jpg";
        wtd11.color = 0;
        // With both indoor and outdoor true, isWorkoutTypeDefinitionIndoorsOnly returns false for
        // this entry.
        wtd11.supportsIndoor = true;
        wtd11.supportsOutdoor = true;
        wtd11.shouldTrackRoute = false;
        wtd11.shouldTrackSpeed = false;
        wtd11.shouldTrackDistance = false;
        wtd11.usesLocomotionFeet = false;
        wtd11.usesLocomotionWheels = false;
        wtd11.defaultUsePace = false;
        wtd11.countdownSetting = 5;
        wtd11.metForIntensity = new ArrayList<>();
        // The second values climb in half steps, 5, 5.5, 6, 6.5, 7, across the five levels.
        wtd11.metForIntensity.add(new MetForIntensity(1f, 5f));
        wtd11.metForIntensity.add(new MetForIntensity(2f, 5.5f));
        wtd11.metForIntensity.add(new MetForIntensity(3f, 6f));
        wtd11.metForIntensity.add(new MetForIntensity(4f, 6.5f));
        wtd11.metForIntensity.add(new MetForIntensity(5f, 7f));

        //Ballet
        WorkoutTypeDef wtd12 = getWorkoutTypeDefinitionIfExists(12);

        // Ballet (12) is also in spinningUnsupportedTypes, so iSpin builds leave it out of every
        // query result, though lookups by id still find it.
        if (wtd12 == null) {
            wtd12 = new WorkoutTypeDef(12);
            wtd12.isFavorite = false;
            wtd12.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            wtd12.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutTypeDefs.add(wtd12);
        }
        wtd12.analyticsPageName  = "<Ballet>";
        wtd12.title = "Ballet";
        wtd12.titleID = "ballet";
        wtd12.displayTitle = "Ballet";
        wtd12.callToActionPhrase = "Be beautiful with Ballet!";
        wtd12.webLockerWorkoutType = "BALLET";
        wtd12.iconNameForLightBackground = "workout_type_ballet";
        wtd12.iconNameForDarkBackground = "workout_type_ballet";
        wtd12.grayIconName = "DFITBalletIcon";
        wtd12.carouselIconName = "workout_type_ballet";
        wtd12.carouselPhotoName = "ActivityImage_Ballet.jpg";
        wtd12.color = 0;
        // Indoor only, so the indoors-only helper returns true; all tracking flags are false.
        wtd12.supportsIndoor = true;
        wtd12.supportsOutdoor = false;
        wtd12.shouldTrackRoute = false;
        wtd12.shouldTrackSpeed = false;
        wtd12.shouldTrackDistance = false;
        wtd12.usesLocomotionFeet = false;
        wtd12.usesLocomotionWheels = false;
        wtd12.defaultUsePace = false;
        wtd12.countdownSetting = 5;
        wtd12.metForIntensity = new ArrayList<>();
        // The table rises by one per level, 3 to 7, the same values Barre uses below.
        wtd12.metForIntensity.add(new MetForIntensity(1f, 3f));
        wtd12.metForIntensity.add(new MetForIntensity(2f, 4f));
        wtd12.metForIntensity.add(new MetForIntensity(3f, 5f));
        wtd12.metForIntensity.add(new MetForIntensity(4f, 6f));
        wtd12.metForIntensity.add(new MetForIntensity(5f, 7f));

        //Barre
        WorkoutTypeDef wtd71 = getWorkoutTypeDefinitionIfExists(71);

        // Barre (71) is not in spinningUnsupportedTypes, so iSpin builds keep it in
        // queryAllWorkoutTypeDefinitions.
        if (wtd71 == null) {
            wtd71 = new WorkoutTypeDef(71);
            wtd71.isFavorite = false;
            wtd71.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            wtd71.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutTypeDefs.add(wtd71);
        }
        wtd71.analyticsPageName  = "<Barre>";
        wtd71.title = "Barre";
        wtd71.titleID = "Barre";
        wtd71.displayTitle = "Barre";
        wtd71.callToActionPhrase = "Be beautiful with Barre!";
        wtd71.webLockerWorkoutType = "BARRE";
        wtd71.iconNameForLightBackground = "workout_type_barre";
        wtd71.iconNameForDarkBackground = "workout_type_barre";
        wtd71.grayIconName = "DFITBarreIcon";
        wtd71.carouselIconName = "workout_type_barre";
        wtd71.carouselPhotoName = "ActivityImage_Barre.jpg";
        wtd71.color = 0;
        // Indoor only, so isWorkoutTypeDefinitionIndoorsOnly returns true. The route, speed and
        // distance flags are all true, so isWorkoutTypeDefinitionSpeedAndDistanceTrackable returns
        // true as well.
        wtd71.supportsIndoor = true;
        wtd71.supportsOutdoor = false;
        wtd71.shouldTrackRoute = true;
        wtd71.shouldTrackSpeed = true;
        wtd71.shouldTrackDistance = true;
        wtd71.usesLocomotionFeet = false;
        wtd71.usesLocomotionWheels = true;
        wtd71.defaultUsePace = false;
        wtd71.countdownSetting = 5;
        wtd71.metForIntensity = new ArrayList<>();
        // Same 3-to-7 table as Ballet.
        wtd71.metForIntensity.add(new MetForIntensity(1f, 3f));
        wtd71.metForIntensity.add(new MetForIntensity(2f, 4f));
        wtd71.metForIntensity.add(new MetForIntensity(3f, 5f));
        wtd71.metForIntensity.add(new MetForIntensity(4f, 6f));
        wtd71.metForIntensity.add(new MetForIntensity(5f, 7f));

        //Baseball
        WorkoutTypeDef wtd13 = getWorkoutTypeDefinitionIfExists(13);

        // Baseball (13) is in spinningUnsupportedTypes and is created as a non-favorite.
        if (wtd13 == null) {
            wtd13 = new WorkoutTypeDef(13);
            wtd13.isFavorite = false;
            wtd13.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            wtd13.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutTypeDefs.add(wtd13);
        }
        wtd13.analyticsPageName  = "<Baseball>";
        wtd13.title = "Baseball";
        wtd13.titleID = "Baseball";
        wtd13.displayTitle = "Baseball";
        wtd13.callToActionPhrase = "Out of the park with Baseball!";
        wtd13.webLockerWorkoutType = "BASEBALL";
        wtd13.iconNameForLightBackground = "workout_type_baseball";
        wtd13.iconNameForDarkBackground = "workout_type_baseball";
        wtd13.grayIconName = "DFITBaseballIcon";
        wtd13.carouselIconName = "workout_type_baseball";
        wtd13.carouselPhotoName = "ActivityImage_Baseball.jpg";
        wtd13.color = 0;
        // Outdoor without indoor, so isWorkoutTypeDefinitionIndoorsOnly returns false.
        wtd13.supportsIndoor = false;
        wtd13.supportsOutdoor = true;
        wtd13.shouldTrackRoute = false;
        wtd13.shouldTrackSpeed = false;
        wtd13.shouldTrackDistance = false;
        wtd13.usesLocomotionFeet = false;
        wtd13.usesLocomotionWheels = false;
        wtd13.defaultUsePace = false;
        // countdownSetting is 0 here; apart from Basketball below, every other built-in block sets
        // 5.
        wtd13.countdownSetting = 0;
        wtd13.metForIntensity = new ArrayList<>();
        // Table from 2 to 6 in steps of one.
        wtd13.metForIntensity.add(new MetForIntensity(1f, 2f));
        wtd13.metForIntensity.add(new MetForIntensity(2f, 3f));
        wtd13.metForIntensity.add(new MetForIntensity(3f, 4f));
        wtd13.metForIntensity.add(new MetForIntensity(4f, 5f));
        wtd13.metForIntensity.add(new MetForIntensity(5f, 6f));

        //Basketball
        WorkoutTypeDef wtd14 = getWorkoutTypeDefinitionIfExists(14);

        // Basketball (14) is in spinningUnsupportedTypes and is created as a non-favorite.
        if (wtd14 == null) {
            wtd14 = new WorkoutTypeDef(14);
            wtd14.isFavorite = false;
            wtd14.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            wtd14.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutTypeDefs.add(wtd14);
        }
        wtd14.analyticsPageName  = "<Basketball>";
        wtd14.title = "Basketball";
        wtd14.titleID = "Basketball";
        wtd14.displayTitle = "Basketball";
        wtd14.callToActionPhrase = "High scores with Basketball!";
        wtd14.webLockerWorkoutType = "BASKETBALL";
        wtd14.iconNameForLightBackground = "workout_type_basketball";
        wtd14.iconNameForDarkBackground = "workout_type_basketball";
        wtd14.grayIconName = "DFITBasketballIcon";
        wtd14.carouselIconName = "workout_type_basketball";
        wtd14.carouselPhotoName = "ActivityImage_Basketball.jpg";
        wtd14.color = 0;
        wtd14.supportsIndoor = true;
        wtd14.supportsOutdoor = true;
        // Route, speed and distance are all tracked, so the speed-and-distance helper returns
        // true, and with both indoor and outdoor true the indoors-only helper returns false.
        wtd14.shouldTrackRoute = true;
        wtd14.shouldTrackSpeed = true;
        wtd14.shouldTrackDistance = true;
        wtd14.usesLocomotionFeet = true;
        wtd14.usesLocomotionWheels = false;
        wtd14.defaultUsePace = false;
        // The second built-in with a countdownSetting of 0.
        wtd14.countdownSetting = 0;
        wtd14.metForIntensity = new ArrayList<>();
        // Table from 4.5 to 8.5 in steps of one.
        wtd14.metForIntensity.add(new MetForIntensity(1f, 4.5f));
        wtd14.metForIntensity.add(new MetForIntensity(2f, 5.5f));
        wtd14.metForIntensity.add(new MetForIntensity(3f, 6.5f));
        wtd14.metForIntensity.add(new MetForIntensity(4f, 7.5f));
        wtd14.metForIntensity.add(new MetForIntensity(5f, 8.5f));

        //Bike
        WorkoutTypeDef wtd2 = getWorkoutTypeDefinitionIfExists(2);

        // Bike (2) is one of the entries created with isFavorite true, so a fresh list offers it
        // in queryFavoriteWorkoutTypeDefinitions. It is not in spinningUnsupportedTypes.
        if (wtd2 == null) {
            wtd2 = new WorkoutTypeDef(2);
            wtd2.isFavorite = true;
            wtd2.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            wtd2.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutTypeDefs.add(wtd2);
        }
        wtd2.analyticsPageName  = "<Bike>";
        wtd2.title = "Bike";
        wtd2.titleID = "bike";
        wtd2.displayTitle = "Bike";
        wtd2.callToActionPhrase = "Let's go biking!";
        wtd2.webLockerWorkoutType = "BIKE";
        wtd2.carouselIconName = "workout_type_biker";
        wtd2.iconNameForLightBackground = "workout_type_biker";
        wtd2.iconNameForDarkBackground = "workout_type_biker";
        wtd2.grayIconName = "DFITGrayBikeIcon";
        wtd2.carouselPhotoName = "ActivityImage_Bike.jpg";
        wtd2.color = 0;
        wtd2.supportsIndoor = true;
        wtd2.supportsOutdoor = true;
        wtd2.shouldTrackRoute = true;
        wtd2.shouldTrackSpeed = true;
        wtd2.shouldTrackDistance = true;
        wtd2.usesLocomotionFeet = false;
        wtd2.usesLocomotionWheels = true;
        // supportsLaps is assigned only here, for Run and for Walk; every other built-in leaves it
        // at its constructor or stored value, because loadDefinitions never writes it for them.
        wtd2.supportsLaps = true;
        wtd2.defaultUsePace = false;
        wtd2.countdownSetting = 5;
        wtd2.metForIntensity = new ArrayList<>();
        // Values 4, 6, 9, 12, 15. Cardio, Indoor Cycling, HOME, STUDIO, Mountain Bike, Other and
        // the import entry reuse the same table.
        wtd2.metForIntensity.add(new MetForIntensity(1f, 4f));
        wtd2.metForIntensity.add(new MetForIntensity(2f, 6f));
        wtd2.metForIntensity.add(new MetForIntensity(3f, 9f));
        wtd2.metForIntensity.add(new MetForIntensity(4f, 12f));
        wtd2.metForIntensity.add(new MetForIntensity(5f, 15f));

        //Boxing
        WorkoutTypeDef wtd67 = getWorkoutTypeDefinitionIfExists(67);

        // Boxing (67) is not in spinningUnsupportedTypes, so iSpin builds show it.
        if (wtd67 == null) {
            wtd67 = new WorkoutTypeDef(67);
            wtd67.isFavorite = false;
            wtd67.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            wtd67.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutTypeDefs.add(wtd67);
        }
        wtd67.analyticsPageName  = "<BOXING>";
        // The title is "Box", so getWorkoutTypeDefinitionForWorkoutTypeTitle finds this entry for
        // "box" but not for "Boxing".
        wtd67.title = "Box";
        wtd67.titleID = "Box";
        wtd67.displayTitle = "Box";
        wtd67.callToActionPhrase = "Go Boxing!";
        wtd67.webLockerWorkoutType = "BOXING";
        wtd67.iconNameForLightBackground = "workout_type_boxing";
        wtd67.iconNameForDarkBackground = "workout_type_boxing";
        wtd67.grayIconName = "DFITBoxingIcon";
        wtd67.carouselIconName = "workout_type_boxing";
        wtd67.carouselPhotoName = "ActivityImage_Boxing.jpg";
        wtd67.color = 0;
        wtd67.supportsIndoor = true;
        wtd67.supportsOutdoor = false;
        wtd67.shouldTrackRoute = false;
        wtd67.shouldTrackSpeed = false;
        wtd67.shouldTrackDistance = false;
        wtd67.usesLocomotionFeet = false;
        wtd67.usesLocomotionWheels = false;
        wtd67.defaultUsePace = false;
        wtd67.countdownSetting = 5;
        wtd67.metForIntensity = new ArrayList<>();
        // Table from 7 to 11 in steps of one, shared with Family Play, Focus T25, Insanity and
        // TRX.
        wtd67.metForIntensity.add(new MetForIntensity(1f, 7f));
        wtd67.metForIntensity.add(new MetForIntensity(2f, 8f));
        wtd67.metForIntensity.add(new MetForIntensity(3f, 9f));
        wtd67.metForIntensity.add(new MetForIntensity(4f, 10f));
        wtd67.metForIntensity.add(new MetForIntensity(5f, 11f));

        //Cardio
        WorkoutTypeDef wtd1 = getWorkoutTypeDefinitionIfExists(1);

        // Cardio (1) is created as a favorite, so a fresh list includes it among the isFavorite
        // favorites.
        if (wtd1 == null) {
            wtd1 = new WorkoutTypeDef(1);
            wtd1.isFavorite = true;
            wtd1.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            wtd1.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutTypeDefs.add(wtd1);
        }
        wtd1.analyticsPageName  = "<Cardio>";
        wtd1.title = "Cardio";
        wtd1.titleID = "cardio";
        wtd1.displayTitle = "Cardio";
        wtd1.callToActionPhrase = "Pump it up with Cardio!";
        wtd1.webLockerWorkoutType = "CARDIO";
        wtd1.carouselIconName = "workout_type_cardio";
        wtd1.iconNameForLightBackground = "workout_type_cardio";
        wtd1.iconNameForDarkBackground = "workout_type_cardio";
        wtd1.grayIconName = "DFITGrayHeartIcon";
        wtd1.carouselPhotoName = "ActivityImage_Cardio.jpg";
        wtd1.color = 0;
        wtd1.supportsIndoor = true;
        wtd1.supportsOutdoor = true;
        wtd1.shouldTrackRoute = true;
        wtd1.shouldTrackSpeed = true;
        wtd1.shouldTrackDistance = true;
        wtd1.usesLocomotionFeet = true;
        // All tracking flags and both locomotion flags are true; the speed-and-distance helper
        // returns true and the indoors-only helper false.
        wtd1.usesLocomotionWheels = true;
        wtd1.defaultUsePace = false;
        wtd1.countdownSetting = 5;
        wtd1.metForIntensity = new ArrayList<>();
        // Same 4, 6, 9, 12, 15 table as Bike.
        wtd1.metForIntensity.add(new MetForIntensity(1f, 4f));
        wtd1.metForIntensity.add(new MetForIntensity(2f, 6f));
        wtd1.metForIntensity.add(new MetForIntensity(3f, 9f));
        wtd1.metForIntensity.add(new MetForIntensity(4f, 12f));
        wtd1.metForIntensity.add(new MetForIntensity(5f, 15f));

        //Circuit Training
        WorkoutTypeDef wtd78 = getWorkoutTypeDefinitionIfExists(78);

        // Circuit Training (78) is kept in iSpin builds since 78 is not in
        // spinningUnsupportedTypes.
        if (wtd78 == null) {
            wtd78 = new WorkoutTypeDef(78);
            wtd78.isFavorite = false;
            wtd78.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            wtd78.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutTypeDefs.add(wtd78);
        }
        wtd78.analyticsPageName  = "<CIRCUITTRAIN>";
        // The title has a space, so a title lookup for "circuittrain" matches once spaces are
        // stripped from both sides.
        wtd78.title = "Circuit Train";
        wtd78.titleID = "Circuit Train";
        wtd78.displayTitle = "Circuit Train";
        wtd78.callToActionPhrase = "Go Circuit Training!";
        wtd78.webLockerWorkoutType = "CIRCUITTRAIN";
        wtd78.iconNameForLightBackground = "workout_type_circuittrain";
        wtd78.iconNameForDarkBackground = "workout_type_circuittrain";
        wtd78.grayIconName = "DFITCircuitTrainingIcon";
        wtd78.carouselIconName = "workout_type_circuittrain";
        wtd78.carouselPhotoName = "ActivityImage_CircuitTraining.jpg";
        wtd78.color = 0;
        wtd78.supportsIndoor = true;
        wtd78.supportsOutdoor = false;
        wtd78.shouldTrackRoute = false;
        wtd78.shouldTrackSpeed = false;
        wtd78.shouldTrackDistance = false;
        wtd78.usesLocomotionFeet = false;
        wtd78.usesLocomotionWheels = false;
        wtd78.defaultUsePace = false;
        wtd78.countdownSetting = 5;
        wtd78.metForIntensity = new ArrayList<>();
        // Half steps from 6 to 8, the same table as Kettlebells and Weight Lift.
        wtd78.metForIntensity.add(new MetForIntensity(1f, 6f));
        wtd78.metForIntensity.add(new MetForIntensity(2f, 6.5f));
        wtd78.metForIntensity.add(new MetForIntensity(3f, 7f));
        wtd78.metForIntensity.add(new MetForIntensity(4f, 7.5f));
        wtd78.metForIntensity.add(new MetForIntensity(5f, 8f));

        //Core
        WorkoutTypeDef wtd3 = getWorkoutTypeDefinitionIfExists(3);

        // Core (3) is created as a non-favorite and stays visible in iSpin builds.
        if (wtd3 == null) {
            wtd3 = new WorkoutTypeDef(3);
            wtd3.isFavorite = false;
            wtd3.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            wtd3.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutTypeDefs.add(wtd3);
        }
        wtd3.analyticsPageName  = "<Core>";
        wtd3.title = "Core";
        wtd3.titleID = "Core";
        wtd3.displayTitle = "Core";
        wtd3.callToActionPhrase = "Strengthen the core!";
        wtd3.webLockerWorkoutType = "CORE";
        wtd3.iconNameForLightBackground = "workout_type_core";
        wtd3.iconNameForDarkBackground = "workout_type_core";
        wtd3.grayIconName = "DFITCoreIcon";
        wtd3.carouselIconName = "workout_type_core";
        wtd3.carouselPhotoName = "ActivityImage_Core.jpg";
        wtd3.color = 0;
        wtd3.supportsIndoor = true;
        wtd3.supportsOutdoor = false;
        wtd3.shouldTrackRoute = false;
        wtd3.shouldTrackSpeed = false;
        wtd3.shouldTrackDistance = false;
        wtd3.usesLocomotionFeet = false;
        wtd3.usesLocomotionWheels = false;
        wtd3.defaultUsePace = false;
        wtd3.countdownSetting = 5;
        wtd3.metForIntensity = new ArrayList<>();
        // Levels 1 and 2 both give 6.5, so moving between them does not change the value; after
        // that it rises by half steps to 8.
        wtd3.metForIntensity.add(new MetForIntensity(1f, 6.5f));
        wtd3.metForIntensity.add(new MetForIntensity(2f, 6.5f));
        wtd3.metForIntensity.add(new MetForIntensity(3f, 7f));
        wtd3.metForIntensity.add(new MetForIntensity(4f, 7.5f));
        wtd3.metForIntensity.add(new MetForIntensity(5f, 8f));

        //Cross Country Ski
        WorkoutTypeDef wtd15 = getWorkoutTypeDefinitionIfExists(15);

        // Cross Country Ski (15) is not in spinningUnsupportedTypes.
        if (wtd15 == null) {
            wtd15 = new WorkoutTypeDef(15);
            wtd15.isFavorite = false;
            wtd15.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            wtd15.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutTypeDefs.add(wtd15);
        }
        wtd15.analyticsPageName  = "<CrossCountrySkiing>";
        // A title lookup for "crosscountryski" matches "Cross Country Ski", because spaces are
        // removed from both sides and case is ignored.
        wtd15.title = "Cross Country Ski";
        wtd15.titleID = "Cross Country Ski";
        wtd15.displayTitle = "Cross Country Ski";
        wtd15.callToActionPhrase = "Cross Country Skiing";
        wtd15.webLockerWorkoutType = "CROSSCOUNTRYSKIING";
        wtd15.iconNameForLightBackground = "workout_type_crosscountryski";
        wtd15.iconNameForDarkBackground = "workout_type_crosscountryski";
        wtd15.grayIconName = "DFITCrossCountrySkiingIcon";
        wtd15.carouselIconName = "workout_type_crosscountryski";
        wtd15.carouselPhotoName = "ActivityImage_CrossCountrySkiing.jpg";
        wtd15.color = 0;
        wtd15.supportsIndoor = true;
        wtd15.supportsOutdoor = true;
        wtd15.shouldTrackRoute = true;
        wtd15.shouldTrackSpeed = true;
        wtd15.shouldTrackDistance = true;
        wtd15.usesLocomotionFeet = false;
        wtd15.usesLocomotionWheels = true;
        wtd15.defaultUsePace = false;
        wtd15.countdownSetting = 5;
        wtd15.metForIntensity = new ArrayList<>();
        // Table from 4 to 8 in steps of one, shared with Ice Skate, Inline Skate, Ski and
        // Snowboard.
        wtd15.metForIntensity.add(new MetForIntensity(1f, 4f));
        wtd15.metForIntensity.add(new MetForIntensity(2f, 5f));
        wtd15.metForIntensity.add(new MetForIntensity(3f, 6f));
        wtd15.metForIntensity.add(new MetForIntensity(4f, 7f));
        wtd15.metForIntensity.add(new MetForIntensity(5f, 8f));

        //Crossfit
        WorkoutTypeDef wtd16 = getWorkoutTypeDefinitionIfExists(16);

        // Crossfit (16) is in spinningUnsupportedTypes and is hidden from iSpin query results.
        if (wtd16 == null) {
            wtd16 = new WorkoutTypeDef(16);
            wtd16.isFavorite = false;
            wtd16.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            wtd16.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutTypeDefs.add(wtd16);
        }
        wtd16.analyticsPageName  = "<Crossfit>";
        wtd16.title = "Crossfit";
        wtd16.titleID = "crossfit";
        wtd16.displayTitle = "Crossfit";
        wtd16.callToActionPhrase = "Get fit with Crossfit!";
        wtd16.webLockerWorkoutType = "CROSSFIT";
        wtd16.iconNameForLightBackground = "workout_type_crossfit";
        wtd16.iconNameForDarkBackground = "workout_type_crossfit";
        wtd16.grayIconName = "DFITCrossfitIcon";
        wtd16.carouselIconName = "workout_type_crossfit";
        wtd16.carouselPhotoName = "ActivityImage_Crossfit.jpg";
        wtd16.color = 0;
        wtd16.supportsIndoor = true;
        wtd16.supportsOutdoor = true;
        wtd16.shouldTrackRoute = false;
        wtd16.shouldTrackSpeed = false;
        wtd16.shouldTrackDistance = false;
        wtd16.usesLocomotionFeet = false;
        wtd16.usesLocomotionWheels = false;
        wtd16.defaultUsePace = false;
        wtd16.countdownSetting = 5;
        wtd16.metForIntensity = new ArrayList<>();
        // Every level maps to 7, so intensity makes no difference to this entry's value.
        wtd16.metForIntensity.add(new MetForIntensity(1f, 7f));
        wtd16.metForIntensity.add(new MetForIntensity(2f, 7f));
        wtd16.metForIntensity.add(new MetForIntensity(3f, 7f));
        wtd16.metForIntensity.add(new MetForIntensity(4f, 7f));
        wtd16.metForIntensity.add(new MetForIntensity(5f, 7f));

        //Dance
        WorkoutTypeDef wtd18 = getWorkoutTypeDefinitionIfExists(18);

        // Dance (18) is in spinningUnsupportedTypes.
        if (wtd18 == null) {
            wtd18 = new WorkoutTypeDef(18);
            wtd18.isFavorite = false;
            wtd18.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            wtd18.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutTypeDefs.add(wtd18);
        }
        wtd18.analyticsPageName  = "<Dancing>";
        // The title "Dance" differs from the analytics name and web type, so a title lookup for
        // "dancing" finds nothing.
        wtd18.title = "Dance";
        wtd18.titleID = "Dance";
        wtd18.displayTitle = "Dance";
        wtd18.callToActionPhrase = "Dance, dance, dance!";
        wtd18.webLockerWorkoutType = "DANCING";
        wtd18.iconNameForLightBackground = "workout_type_dancing";
        wtd18.iconNameForDarkBackground = "workout_type_dancing";
        wtd18.grayIconName = "DFITDancingIcon";
        wtd18.carouselIconName = "workout_type_dancing";
        wtd18.carouselPhotoName = "ActivityImage_Dancing.jpg";
        wtd18.color = 0;
        wtd18.supportsIndoor = true;
        wtd18.supportsOutdoor = false;
        wtd18.shouldTrackRoute = false;
        wtd18.shouldTrackSpeed = false;
        wtd18.shouldTrackDistance = false;
        wtd18.usesLocomotionFeet = false;
        wtd18.usesLocomotionWheels = false;
        wtd18.defaultUsePace = false;
        wtd18.countdownSetting = 5;
        wtd18.metForIntensity = new ArrayList<>();
        // Table from 2 to 6 in steps of one.
        wtd18.metForIntensity.add(new MetForIntensity(1f, 2f));
        wtd18.metForIntensity.add(new MetForIntensity(2f, 3f));
        wtd18.metForIntensity.add(new MetForIntensity(3f, 4f));
        wtd18.metForIntensity.add(new MetForIntensity(4f, 5f));
        wtd18.metForIntensity.add(new MetForIntensity(5f, 6f));

        //Dog Walk
        WorkoutTypeDef wtd68 = getWorkoutTypeDefinitionIfExists(68);

        // Dog Walk (68) is not in spinningUnsupportedTypes and is created as a non-favorite.
        if (wtd68 == null) {
            wtd68 = new WorkoutTypeDef(68);
            wtd68.isFavorite = false;
            wtd68.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            wtd68.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutTypeDefs.add(wtd68);
        }
        wtd68.analyticsPageName  = "<DogWalking>";
        wtd68.title = "Dog Walk";
        wtd68.titleID = "Dog Walk";
        wtd68.displayTitle = "Dog Walk";
        wtd68.callToActionPhrase = "Taking the pooch for a cruise.";
        wtd68.webLockerWorkoutType = "DOGWALKING";
        wtd68.iconNameForLightBackground = "workout_type_dogwalk";
        wtd68.iconNameForDarkBackground = "workout_type_dogwalk";
        wtd68.grayIconName = "DFITDogWalkingIcon";
        wtd68.carouselIconName = "workout_type_dogwalk";
        wtd68.carouselPhotoName = "ActivityImage_DogWalking.jpg";
        wtd68.color = 0;
        wtd68.supportsIndoor = true;
        wtd68.supportsOutdoor = true;
        wtd68.shouldTrackRoute = true;
        wtd68.shouldTrackSpeed = true;
        wtd68.shouldTrackDistance = true;
        wtd68.usesLocomotionFeet = true;
        wtd68.usesLocomotionWheels = false;
        // defaultUsePace is true here and for Hike, Run, Treadmill Run, Treadmill Walk and Walk;
        // every other built-in sets it false.
        wtd68.defaultUsePace = true;
        wtd68.countdownSetting = 5;
        wtd68.metForIntensity = new ArrayList<>();
        // Same 2-to-6 table as Dance, Treadmill Walk and Walk.
        wtd68.metForIntensity.add(new MetForIntensity(1f, 2f));
        wtd68.metForIntensity.add(new MetForIntensity(2f, 3f));
        wtd68.metForIntensity.add(new MetForIntensity(3f, 4f));
        wtd68.metForIntensity.add(new MetForIntensity(4f, 5f));
        wtd68.metForIntensity.add(new MetForIntensity(5f, 6f));

        //Elliptical
        WorkoutTypeDef wtd21 = getWorkoutTypeDefinitionIfExists(21);

        // Elliptical (21) stays visible in iSpin builds.
        if (wtd21 == null) {
            wtd21 = new WorkoutTypeDef(21);
            wtd21.isFavorite = false;
            wtd21.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            wtd21.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutTypeDefs.add(wtd21);
        }
        wtd21.analyticsPageName  = "<Elliptical>";
        wtd21.title = "Elliptical";
        wtd21.titleID = "elliptical";
        wtd21.displayTitle = "Elliptical";
        wtd21.callToActionPhrase = "Step it up with Elliptical!";
        wtd21.webLockerWorkoutType = "ELLIPTICAL";
        wtd21.iconNameForLightBackground = "workout_type_elliptical";
        wtd21.iconNameForDarkBackground = "workout_type_elliptical";
        wtd21.grayIconName = "workout_type_Elliptical";
        wtd21.carouselIconName = "workout_type_elliptical";
        wtd21.carouselPhotoName = "ActivityImage_Elliptical.jpg";
        wtd21.color = 0;
        wtd21.supportsIndoor = true;
        wtd21.supportsOutdoor = false;
        wtd21.shouldTrackRoute = false;
        wtd21.shouldTrackSpeed = false;
        wtd21.shouldTrackDistance = false;
        // usesLocomotionFeet is true while route, speed and distance stay false, so
        // isWorkoutTypeDefinitionSpeedAndDistanceTrackable returns false for this entry.
        wtd21.usesLocomotionFeet = true;
        wtd21.usesLocomotionWheels = false;
        wtd21.defaultUsePace = false;
        wtd21.countdownSetting = 5;
        wtd21.metForIntensity = new ArrayList<>();
        // Table from 5 to 9 in steps of one.
        wtd21.metForIntensity.add(new MetForIntensity(1f, 5f));
        wtd21.metForIntensity.add(new MetForIntensity(2f, 6f));
        wtd21.metForIntensity.add(new MetForIntensity(3f, 7f));
        wtd21.metForIntensity.add(new MetForIntensity(4f, 8f));
        wtd21.metForIntensity.add(new MetForIntensity(5f, 9f));

        //Family Play
        WorkoutTypeDef wtd73 = getWorkoutTypeDefinitionIfExists(73);

        // Family Play (73) is in spinningUnsupportedTypes.
        if (wtd73 == null) {
            wtd73 = new WorkoutTypeDef(73);
            wtd73.isFavorite = false;
            wtd73.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            wtd73.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutTypeDefs.add(wtd73);
        }
        wtd73.analyticsPageName  = "<FamilyPlay>";
        wtd73.title = "Family Play";
        wtd73.titleID = "Family Play";
        wtd73.displayTitle = "Family Play";
        wtd73.callToActionPhrase = "Having family fun!";
        wtd73.webLockerWorkoutType = "FAMILYPLAY";
        wtd73.iconNameForLightBackground = "workout_type_familyplay";
        wtd73.iconNameForDarkBackground = "workout_type_familyplay";
        wtd73.grayIconName = "DFITFamilyPlayIcon";
        wtd73.carouselIconName = "workout_type_familyplay";
        wtd73.carouselPhotoName = "ActivityImage_FamilyPlay.jpg";
        wtd73.color = 0;
        wtd73.supportsIndoor = true;
        // Supports indoor and outdoor and tracks all three values, so the speed-and-distance
        // helper returns true.
        wtd73.supportsOutdoor = true;
        wtd73.shouldTrackRoute = true;
        wtd73.shouldTrackSpeed = true;
        wtd73.shouldTrackDistance = true;
        wtd73.usesLocomotionFeet = true;
        wtd73.usesLocomotionWheels = false;
        wtd73.defaultUsePace = false;
        wtd73.countdownSetting = 5;
        wtd73.metForIntensity = new ArrayList<>();
        // Table from 7 to 11.
        wtd73.metForIntensity.add(new MetForIntensity(1f, 7f));
        wtd73.metForIntensity.add(new MetForIntensity(2f, 8f));
        wtd73.metForIntensity.add(new MetForIntensity(3f, 9f));
        wtd73.metForIntensity.add(new MetForIntensity(4f, 10f));
        wtd73.metForIntensity.add(new MetForIntensity(5f, 11f));

        //F.O.C.U.S. T25
        WorkoutTypeDef wtd74 = getWorkoutTypeDefinitionIfExists(74);

        // Focus T25 (74) is in spinningUnsupportedTypes. This block differs from the others only
        // by the blank line after the creation step.
        if (wtd74 == null) {
            wtd74 = new WorkoutTypeDef(74);
            wtd74.isFavorite = false;
            wtd74.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            wtd74.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutTypeDefs.add(wtd74);
        }

        wtd74.analyticsPageName  = "<FocusT25>";
        wtd74.title = "Focus T25";
        // A title lookup for "focust25" matches, since the space is stripped before comparing.
        wtd74.titleID = "Focus T25";
        wtd74.displayTitle = "Focus T25";
        wtd74.callToActionPhrase = "Focus T25 - Push it!";
        wtd74.webLockerWorkoutType = "FOCUST25";
        wtd74.iconNameForLightBackground = "workout_type_focust25";
        wtd74.iconNameForDarkBackground = "workout_type_focust25";
        wtd74.grayIconName = "DFITFocusT25Icon";
        wtd74.carouselIconName = "workout_type_focust25";
        wtd74.carouselPhotoName = "ActivityImage_FocusT25.jpg";
        wtd74.color = 0;
        wtd74.supportsIndoor = true;
        wtd74.supportsOutdoor = true;
        wtd74.shouldTrackRoute = true;
        wtd74.shouldTrackSpeed = true;
        wtd74.shouldTrackDistance = true;
        wtd74.usesLocomotionFeet = true;
        wtd74.usesLocomotionWheels = false;
        wtd74.defaultUsePace = false;
        wtd74.countdownSetting = 5;
        wtd74.metForIntensity = new ArrayList<>();
        // Same 7-to-11 table as Family Play.
        wtd74.metForIntensity.add(new MetForIntensity(1f, 7f));
        wtd74.metForIntensity.add(new MetForIntensity(2f, 8f));
        wtd74.metForIntensity.add(new MetForIntensity(3f, 9f));
        wtd74.metForIntensity.add(new MetForIntensity(4f, 10f));
        wtd74.metForIntensity.add(new MetForIntensity(5f, 11f));

        //Football
        WorkoutTypeDef wtd23 = getWorkoutTypeDefinitionIfExists(23);

        // Football (23) is in spinningUnsupportedTypes and is created as a non-favorite.
        if (wtd23 == null) {
            wtd23 = new WorkoutTypeDef(23);
            wtd23.isFavorite = false;
            wtd23.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            wtd23.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutTypeDefs.add(wtd23);
        }
        wtd23.analyticsPageName  = "<Football>";
        wtd23.title = "Football";
        wtd23.titleID = "Football";
        wtd23.displayTitle = "Football";
        wtd23.callToActionPhrase = "Get a touchdown with Football!";
        wtd23.webLockerWorkoutType = "FOOTBALL";
        wtd23.iconNameForLightBackground = "workout_type_football";
        wtd23.iconNameForDarkBackground = "workout_type_football";
        wtd23.grayIconName = "DFITFootballIcon";
        wtd23.carouselIconName = "workout_type_football";
        wtd23.carouselPhotoName = "ActivityImage_Football.jpg";
        wtd23.color = 0;
        // Outdoor only with no tracking, so both the indoors-only and the speed-and-distance
        // helpers return false.
        wtd23.supportsIndoor = false;
        wtd23.supportsOutdoor = true;
        wtd23.shouldTrackRoute = false;
        wtd23.shouldTrackSpeed = false;
        wtd23.shouldTrackDistance = false;
        wtd23.usesLocomotionFeet = false;
        wtd23.usesLocomotionWheels = false;
        wtd23.defaultUsePace = false;
        wtd23.countdownSetting = 5;
        wtd23.metForIntensity = new ArrayList<>();
        // The steps are uneven: 2.5, 4.5, 6, 7.5, 9.
        wtd23.metForIntensity.add(new MetForIntensity(1f, 2.5f));
        wtd23.metForIntensity.add(new MetForIntensity(2f, 4.5f));
        wtd23.metForIntensity.add(new MetForIntensity(3f, 6f));
        wtd23.metForIntensity.add(new MetForIntensity(4f, 7.5f));
        wtd23.metForIntensity.add(new MetForIntensity(5f, 9f));

        //Golf
        WorkoutTypeDef wtd25 = getWorkoutTypeDefinitionIfExists(25);

        // Golf (25) is in spinningUnsupportedTypes.
        if (wtd25 == null) {
            wtd25 = new WorkoutTypeDef(25);
            wtd25.isFavorite = false;
            wtd25.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            wtd25.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutTypeDefs.add(wtd25);
        }
        wtd25.analyticsPageName  = "<Golf>";
        wtd25.title = "Golf";
        wtd25.titleID = "Golf";
        wtd25.displayTitle = "Golf";
        wtd25.callToActionPhrase = "Hole in one with Golf!";
        wtd25.webLockerWorkoutType = "GOLF";
        wtd25.iconNameForLightBackground = "workout_type_golf";
        wtd25.iconNameForDarkBackground = "workout_type_golf";
        wtd25.grayIconName = "DFITGolfIcon";
        wtd25.carouselIconName = "workout_type_golf";
        wtd25.carouselPhotoName = "ActivityImage_Golf.jpg";
        wtd25.color = 0;
        // Outdoor only yet route, speed and distance are all tracked, so the speed-and-distance
        // helper returns true and the indoors-only helper false.
        wtd25.supportsIndoor = false;
        wtd25.supportsOutdoor = true;
        wtd25.shouldTrackRoute = true;
        wtd25.shouldTrackSpeed = true;
        wtd25.shouldTrackDistance = true;
        wtd25.usesLocomotionFeet = true;
        wtd25.usesLocomotionWheels = false;
        wtd25.defaultUsePace = false;
        wtd25.countdownSetting = 5;
        wtd25.metForIntensity = new ArrayList<>();
        // Half steps from 3 to 5.
        wtd25.metForIntensity.add(new MetForIntensity(1f, 3f));
        wtd25.metForIntensity.add(new MetForIntensity(2f, 3.5f));
        wtd25.metForIntensity.add(new MetForIntensity(3f, 4f));
        wtd25.metForIntensity.add(new MetForIntensity(4f, 4.5f));
        wtd25.metForIntensity.add(new MetForIntensity(5f, 5f));

        //Gymnastics
        WorkoutTypeDef wtd26 = getWorkoutTypeDefinitionIfExists(26);

        // Gymnastics (26) is in spinningUnsupportedTypes.
        if (wtd26 == null) {
            wtd26 = new WorkoutTypeDef(26);
            wtd26.isFavorite = false;
            wtd26.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            wtd26.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutTypeDefs.add(wtd26);
        }
        wtd26.analyticsPageName  = "<Gymnastics>";
        wtd26.title = "Gymnastics";
        wtd26.titleID = "gymnastics";
        wtd26.displayTitle = "Gymnastics";
        wtd26.callToActionPhrase = "Spring up with Gymnastics!";
        wtd26.webLockerWorkoutType = "GYMNASTICS";
        wtd26.iconNameForLightBackground = "workout_type_gymnastics";
        wtd26.iconNameForDarkBackground = "workout_type_gymnastics";
        wtd26.grayIconName = "DFITGymnasticsIcon";
        wtd26.carouselIconName = "workout_type_gymnastics";
        wtd26.carouselPhotoName = "ActivityImage_Gymnastics.jpg";
        wtd26.color = 0;
        wtd26.supportsIndoor = true;
        wtd26.supportsOutdoor = false;
        wtd26.shouldTrackRoute = false;
        wtd26.shouldTrackSpeed = false;
        wtd26.shouldTrackDistance = false;
        wtd26.usesLocomotionFeet = false;
        wtd26.usesLocomotionWheels = false;
        wtd26.defaultUsePace = false;
        wtd26.countdownSetting = 5;
        wtd26.metForIntensity = new ArrayList<>();
        // Every level maps to 4, the same flat pattern Crossfit uses at 7.
        wtd26.metForIntensity.add(new MetForIntensity(1f, 4f));
        wtd26.metForIntensity.add(new MetForIntensity(2f, 4f));
        wtd26.metForIntensity.add(new MetForIntensity(3f, 4f));
        wtd26.metForIntensity.add(new MetForIntensity(4f, 4f));
        wtd26.metForIntensity.add(new MetForIntensity(5f, 4f));

        //HIIT
        WorkoutTypeDef wtd75 = getWorkoutTypeDefinitionIfExists(75);

        // HIIT (75) stays visible in iSpin builds. As with Focus T25, a blank line follows the
        // creation step.
        if (wtd75 == null) {
            wtd75 = new WorkoutTypeDef(75);
            wtd75.isFavorite = false;
            wtd75.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            wtd75.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutTypeDefs.add(wtd75);
        }

        wtd75.analyticsPageName  = "<HIIT>";
        wtd75.title = "HIIT";
        wtd75.titleID = "HIIT";
        wtd75.displayTitle = "HIIT";
        wtd75.callToActionPhrase = "HIIT - Push it!";
        wtd75.webLockerWorkoutType = "HIIT";
        wtd75.iconNameForLightBackground = "workout_type_hiit";
        wtd75.iconNameForDarkBackground = "workout_type_hiit";
        wtd75.grayIconName = "DFITHIITIcon";
        wtd75.carouselIconName = "workout_type_hiit";
        wtd75.carouselPhotoName = "ActivityImage_HIIT.jpg";
        wtd75.color = 0;
        wtd75.supportsIndoor = true;
        // Both settings and all tracking are on, so the speed-and-distance helper returns true.
        wtd75.supportsOutdoor = true;
        wtd75.shouldTrackRoute = true;
        wtd75.shouldTrackSpeed = true;
        wtd75.shouldTrackDistance = true;
        wtd75.usesLocomotionFeet = true;
        wtd75.usesLocomotionWheels = false;
        wtd75.defaultUsePace = false;
        wtd75.countdownSetting = 5;
        wtd75.metForIntensity = new ArrayList<>();
        // Table from 6 to 10, shared with Aerobics, P90X, Rock Climb and Stairs.
        wtd75.metForIntensity.add(new MetForIntensity(1f, 6f));
        wtd75.metForIntensity.add(new MetForIntensity(2f, 7f));
        wtd75.metForIntensity.add(new MetForIntensity(3f, 8f));
        wtd75.metForIntensity.add(new MetForIntensity(4f, 9f));
        wtd75.metForIntensity.add(new MetForIntensity(5f, 10f));

        //Hike
        WorkoutTypeDef wtd512 = getWorkoutTypeDefinitionIfExists(512);

        // Hike (512) is created as a non-favorite and kept in iSpin builds.
        if (wtd512 == null) {
            wtd512 = new WorkoutTypeDef(512);
            wtd512.isFavorite = false;
            wtd512.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            wtd512.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutTypeDefs.add(wtd512);
        }
        wtd512.analyticsPageName  = "<Hike>";
        wtd512.title = "Hike";
        wtd512.titleID = "hike";
        wtd512.displayTitle = "Hike";
        wtd512.webLockerWorkoutType = "HIKE";
        wtd512.carouselIconName = "workout_type_hiker";
        wtd512.callToActionPhrase = "Go take a hike!";
        wtd512.iconNameForLightBackground = "workout_type_hiker";
        wtd512.iconNameForDarkBackground = "workout_type_hiker";
        wtd512.grayIconName = "DFITGrayHikerIcon";
        wtd512.carouselPhotoName = "ActivityImage_Hike.jpg";
        wtd512.color = 0;
        // Outdoor only, with tracking on, so the speed-and-distance helper returns true.
        wtd512.supportsIndoor = false;
        wtd512.supportsOutdoor = true;
        wtd512.shouldTrackRoute = true;
        wtd512.shouldTrackSpeed = true;
        wtd512.shouldTrackDistance = true;
        wtd512.usesLocomotionFeet = true;
        wtd512.usesLocomotionWheels = false;
        // One of the six built-ins that default to pace.
        wtd512.defaultUsePace = true;
        wtd512.countdownSetting = 5;
        wtd512.metForIntensity = new ArrayList<>();
        // Table from 3 to 7, the same values as Ballet and Barre.
        wtd512.metForIntensity.add(new MetForIntensity(1f, 3f));
        wtd512.metForIntensity.add(new MetForIntensity(2f, 4f));
        wtd512.metForIntensity.add(new MetForIntensity(3f, 5f));
        wtd512.metForIntensity.add(new MetForIntensity(4f, 6f));
        wtd512.metForIntensity.add(new MetForIntensity(5f, 7f));

        //Ice Skate
        WorkoutTypeDef wtd69 = getWorkoutTypeDefinitionIfExists(69);

        // Ice Skate (69) is in spinningUnsupportedTypes.
        if (wtd69 == null) {
            wtd69 = new WorkoutTypeDef(69);
            wtd69.isFavorite = false;
            wtd69.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            wtd69.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutTypeDefs.add(wtd69);
        }
        wtd69.analyticsPageName  = "<IceSkating>";
        wtd69.title = "Ice Skate";
        wtd69.titleID = "Ice Skate";
        wtd69.displayTitle = "Ice Skate";
        wtd69.callToActionPhrase = "Ice Skating";
        wtd69.webLockerWorkoutType = "ICESKATING";
        wtd69.iconNameForLightBackground = "workout_type_iceskate";
        wtd69.iconNameForDarkBackground = "workout_type_iceskate";
        wtd69.grayIconName = "DFITIceSkatingIcon";
        wtd69.carouselIconName = "workout_type_iceskate";
        wtd69.carouselPhotoName = "ActivityImage_IceSkating.jpg";
        wtd69.color = 0;
        wtd69.supportsIndoor = true;
        wtd69.supportsOutdoor = true;
        wtd69.shouldTrackRoute = true;
        wtd69.shouldTrackSpeed = true;
        wtd69.shouldTrackDistance = true;
        wtd69.usesLocomotionFeet = true;
        wtd69.usesLocomotionWheels = false;
        wtd69.defaultUsePace = false;
        wtd69.countdownSetting = 5;
        wtd69.metForIntensity = new ArrayList<>();
        // Same 4-to-8 table as Cross Country Ski.
        wtd69.metForIntensity.add(new MetForIntensity(1f, 4f));
        wtd69.metForIntensity.add(new MetForIntensity(2f, 5f));
        wtd69.metForIntensity.add(new MetForIntensity(3f, 6f));
        wtd69.metForIntensity.add(new MetForIntensity(4f, 7f));
        wtd69.metForIntensity.add(new MetForIntensity(5f, 8f));

        //Indoor Cycling
        WorkoutTypeDef wtd4 = getWorkoutTypeDefinitionIfExists(4);

        // Indoor Cycling (4) is created as a favorite and kept in iSpin builds.
        if (wtd4 == null) {
            wtd4 = new WorkoutTypeDef(4);
            wtd4.isFavorite = true;
            wtd4.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            wtd4.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutTypeDefs.add(wtd4);
        }
        wtd4.analyticsPageName  = "<IndoorCycling>";
        // The title is "Spinning" while titleID says indoorcycling, so a title lookup succeeds for
        // "spinning" but returns null for "indoor cycling".
        wtd4.title = "Spinning";
        wtd4.titleID = "indoorcycling";
        wtd4.displayTitle = "Spinning";
        wtd4.webLockerWorkoutType = "INDOORCYCLING";
        wtd4.callToActionPhrase = "Spinning";
        wtd4.carouselIconName = "workout_type_indoorcycling";
        wtd4.iconNameForLightBackground = "workout_type_indoorcycling";
        wtd4.iconNameForDarkBackground = "workout_type_indoorcycling";
        wtd4.grayIconName = "DFITGraySpinIcon";
        wtd4.carouselPhotoName = "ActivityImage_IndoorCycling.jpg";
        wtd4.color = 0;
        wtd4.supportsIndoor = true;
        wtd4.supportsOutdoor = false;
        wtd4.shouldTrackRoute = true;
        wtd4.shouldTrackSpeed = true;
        wtd4.shouldTrackDistance = true;
        wtd4.usesLocomotionFeet = false;
        wtd4.usesLocomotionWheels = true;
        wtd4.defaultUsePace = false;
        wtd4.countdownSetting = 5;
        wtd4.metForIntensity = new ArrayList<>();
        // Same 4, 6, 9, 12, 15 table as Bike.
        wtd4.metForIntensity.add(new MetForIntensity(1f, 4f));
        wtd4.metForIntensity.add(new MetForIntensity(2f, 6f));
        wtd4.metForIntensity.add(new MetForIntensity(3f, 9f));
        wtd4.metForIntensity.add(new MetForIntensity(4f, 12f));
        wtd4.metForIntensity.add(new MetForIntensity(5f, 15f));

        //HOME
        if (AppBuild.isISpinBuild()) {
            // Only when AppBuild.isISpinBuild() is true is the -2 entry looked up, created or
            // refreshed. In other builds a stored -2 entry is left exactly as the file had it.
            WorkoutTypeDef wtdIS2 = getWorkoutTypeDefinitionIfExists(-2);

            // Created as a favorite with the usual 1970 dates, so a fresh iSpin list offers it
            // among the isFavorite favorites.
            if (wtdIS2 == null) {
                wtdIS2 = new WorkoutTypeDef(-2);
                wtdIS2.isFavorite = true;
                wtdIS2.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
                wtdIS2.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
                workoutTypeDefs.add(wtdIS2);
            }
            wtdIS2.analyticsPageName = "<IndoorCycling>";
            wtdIS2.title = "HOME";
            wtdIS2.titleID = "home";
            // Marking it custom makes reloadDefinitions collect it. The id check there stops it
            // from being appended a second time after this block recreates it.
            wtdIS2.isCustom = true;
            wtdIS2.displayTitle = "HOME";
            wtdIS2.webLockerWorkoutType = "HOMESPINNING";
            wtdIS2.callToActionPhrase = "Spinning";
            wtdIS2.carouselIconName = "workout_type_indoorcycling";
            wtdIS2.iconNameForLightBackground = "workout_type_indoorcycling";
            wtdIS2.iconNameForDarkBackground = "workout_type_indoorcycling";
            wtdIS2.grayIconName = "DFITGraySpinIcon";
            wtdIS2.carouselPhotoName = "ActivityImage_IndoorCycling.jpg";
            wtdIS2.color = 0;
            wtdIS2.supportsIndoor = true;
            wtdIS2.supportsOutdoor = false;
            wtdIS2.shouldTrackRoute = true;
            wtdIS2.shouldTrackSpeed = true;
            wtdIS2.shouldTrackDistance = true;
            wtdIS2.usesLocomotionFeet = false;
            wtdIS2.usesLocomotionWheels = true;
            wtdIS2.defaultUsePace = false;
            wtdIS2.countdownSetting = 5;
            wtdIS2.metForIntensity = new ArrayList<>();
            // Same table as Indoor Cycling, whose icons, photo and analytics name it also reuses.
            wtdIS2.metForIntensity.add(new MetForIntensity(1f, 4f));
            wtdIS2.metForIntensity.add(new MetForIntensity(2f, 6f));
            wtdIS2.metForIntensity.add(new MetForIntensity(3f, 9f));
            wtdIS2.metForIntensity.add(new MetForIntensity(4f, 12f));
            wtdIS2.metForIntensity.add(new MetForIntensity(5f, 15f));
        }

        //Studio
        if (AppBuild.isISpinBuild()) {
            // The -3 entry follows the same iSpin-only rule as -2 above; other builds never touch
            // it.
            WorkoutTypeDef wtdIS3 = getWorkoutTypeDefinitionIfExists(-3);

            // Also created as a favorite, so in a fresh iSpin list both -2 and -3 appear in the
            // isFavorite favorites.
            if (wtdIS3 == null) {
                wtdIS3 = new WorkoutTypeDef(-3);
                wtdIS3.isFavorite = true;
                wtdIS3.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
                wtdIS3.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
                workoutTypeDefs.add(wtdIS3);
            }
            wtdIS3.analyticsPageName = "<IndoorCycling>";
            wtdIS3.title = "STUDIO";
            wtdIS3.titleID = "studio";
            // Custom like -2, so reloadDefinitions saves it aside and then skips re-adding it once
            // this block has rebuilt it.
            wtdIS3.isCustom = true;
            wtdIS3.displayTitle = "STUDIO";
            wtdIS3.webLockerWorkoutType = "STUDIOSPINNING";
            wtdIS3.callToActionPhrase = "Spinning";
            wtdIS3.carouselIconName = "workout_type_indoorcycling";
            wtdIS3.iconNameForLightBackground = "workout_type_indoorcycling";
            wtdIS3.iconNameForDarkBackground = "workout_type_indoorcycling";
            wtdIS3.grayIconName = "DFITGraySpinIcon";
            wtdIS3.carouselPhotoName = "ActivityImage_IndoorCycling.jpg";
            wtdIS3.color = 0;
            wtdIS3.supportsIndoor = true;
            wtdIS3.supportsOutdoor = false;
            wtdIS3.shouldTrackRoute = true;
            wtdIS3.shouldTrackSpeed = true;
            wtdIS3.shouldTrackDistance = true;
            wtdIS3.usesLocomotionFeet = false;
            wtdIS3.usesLocomotionWheels = true;
            wtdIS3.defaultUsePace = false;
            wtdIS3.countdownSetting = 5;
            wtdIS3.metForIntensity = new ArrayList<>();
            // Same 4, 6, 9, 12, 15 table.
            wtdIS3.metForIntensity.add(new MetForIntensity(1f, 4f));
            wtdIS3.metForIntensity.add(new MetForIntensity(2f, 6f));
            wtdIS3.metForIntensity.add(new MetForIntensity(3f, 9f));
            wtdIS3.metForIntensity.add(new MetForIntensity(4f, 12f));
            wtdIS3.metForIntensity.add(new MetForIntensity(5f, 15f));
        }

        //Inline Skate
        WorkoutTypeDef wtd30 = getWorkoutTypeDefinitionIfExists(30);

        // Inline Skate (30) is in spinningUnsupportedTypes.
        if (wtd30 == null) {
            wtd30 = new WorkoutTypeDef(30);
            wtd30.isFavorite = false;
            wtd30.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            wtd30.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutTypeDefs.add(wtd30);
        }
        wtd30.analyticsPageName  = "<InlineSkating>";
        wtd30.title = "Inline Skate";
        wtd30.titleID = "Inline Skate";
        wtd30.displayTitle = "Inline Skate";
        wtd30.callToActionPhrase = "Inline Skating";
        wtd30.webLockerWorkoutType = "INLINESKATING";
        wtd30.iconNameForLightBackground = "workout_type_inlineskate";
        wtd30.iconNameForDarkBackground = "workout_type_inlineskate";
        wtd30.grayIconName = "DFITInlineSkatingIcon";
        wtd30.carouselIconName = "workout_type_inlineskate";
        wtd30.carouselPhotoName = "ActivityImage_InlineSkating.jpg";
        wtd30.color = 0;
        wtd30.supportsIndoor = true;
        // Indoor and outdoor with full tracking, so the speed-and-distance helper returns true.
        wtd30.supportsOutdoor = true;
        wtd30.shouldTrackRoute = true;
        wtd30.shouldTrackSpeed = true;
        wtd30.shouldTrackDistance = true;
        wtd30.usesLocomotionFeet = true;
        wtd30.usesLocomotionWheels = false;
        wtd30.defaultUsePace = false;
        wtd30.countdownSetting = 5;
        wtd30.metForIntensity = new ArrayList<>();
        // Same 4-to-8 table as Cross Country Ski.
        wtd30.metForIntensity.add(new MetForIntensity(1f, 4f));
        wtd30.metForIntensity.add(new MetForIntensity(2f, 5f));
        wtd30.metForIntensity.add(new MetForIntensity(3f, 6f));
        wtd30.metForIntensity.add(new MetForIntensity(4f, 7f));
        wtd30.metForIntensity.add(new MetForIntensity(5f, 8f));

        //Insanity
        WorkoutTypeDef wtd31 = getWorkoutTypeDefinitionIfExists(31);

        // Insanity (31) is in spinningUnsupportedTypes.
        if (wtd31 == null) {
            wtd31 = new WorkoutTypeDef(31);
            wtd31.isFavorite = false;
            wtd31.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            wtd31.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutTypeDefs.add(wtd31);
        }
        wtd31.analyticsPageName  = "<Insanity>";
        wtd31.title = "Insanity";
        wtd31.titleID = "insanity";
        wtd31.displayTitle = "Insanity";
        wtd31.callToActionPhrase = "Get insane with Insanity!";
        wtd31.webLockerWorkoutType = "INSANITY";
        wtd31.iconNameForLightBackground = "workout_type_insanity";
        wtd31.iconNameForDarkBackground = "workout_type_insanity";
        wtd31.grayIconName = "DFITInsanityIcon";
        wtd31.carouselIconName = "workout_type_insanity";
        wtd31.carouselPhotoName = "ActivityImage_Insanity.jpg";
        wtd31.color = 0;
        wtd31.supportsIndoor = true;
        // Indoor only, without tracking, so the indoors-only helper returns true and the
        // speed-and-distance helper false.
        wtd31.supportsOutdoor = false;
        wtd31.shouldTrackRoute = false;
        wtd31.shouldTrackSpeed = false;
        wtd31.shouldTrackDistance = false;
        wtd31.usesLocomotionFeet = false;
        wtd31.usesLocomotionWheels = false;
        wtd31.defaultUsePace = false;
        wtd31.countdownSetting = 5;
        wtd31.metForIntensity = new ArrayList<>();
        // Table from 7 to 11.
        wtd31.metForIntensity.add(new MetForIntensity(1f, 7f));
        wtd31.metForIntensity.add(new MetForIntensity(2f, 8f));
        wtd31.metForIntensity.add(new MetForIntensity(3f, 9f));
        wtd31.metForIntensity.add(new MetForIntensity(4f, 10f));
        wtd31.metForIntensity.add(new MetForIntensity(5f, 11f));

        //Jumprope
        WorkoutTypeDef wtd32 = getWorkoutTypeDefinitionIfExists(32);

        // Jumprope (32) is in spinningUnsupportedTypes.
        if (wtd32 == null) {
            wtd32 = new WorkoutTypeDef(32);
            wtd32.isFavorite = false;
            wtd32.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            wtd32.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutTypeDefs.add(wtd32);
        }
        wtd32.analyticsPageName  = "<Jumprope>";
        wtd32.title = "Jumprope";
        wtd32.titleID = "jumprope";
        wtd32.displayTitle = "Jumprope";
        wtd32.callToActionPhrase = "Get Jumping!";
        wtd32.webLockerWorkoutType = "JUMPROPE";
        wtd32.iconNameForLightBackground = "workout_type_jumprope";
        wtd32.iconNameForDarkBackground = "workout_type_jumprope";
        wtd32.grayIconName = "DFITJumpropeIcon";
        wtd32.carouselIconName = "workout_type_jumprope";
        wtd32.carouselPhotoName = "ActivityImage_Jumprope.jpg";
        wtd32.color = 0;
        wtd32.supportsIndoor = true;
        wtd32.supportsOutdoor = false;
        wtd32.shouldTrackRoute = false;
        wtd32.shouldTrackSpeed = false;
        wtd32.shouldTrackDistance = false;
        wtd32.usesLocomotionFeet = false;
        wtd32.usesLocomotionWheels = false;
        wtd32.defaultUsePace = false;
        wtd32.countdownSetting = 5;
        wtd32.metForIntensity = new ArrayList<>();
        // Table from 8 to 12, the same values as Squash.
        wtd32.metForIntensity.add(new MetForIntensity(1f, 8f));
        wtd32.metForIntensity.add(new MetForIntensity(2f, 9f));
        wtd32.metForIntensity.add(new MetForIntensity(3f, 10f));
        wtd32.metForIntensity.add(new MetForIntensity(4f, 11f));
        wtd32.metForIntensity.add(new MetForIntensity(5f, 12f));

        //Kettlebells
        WorkoutTypeDef wtd80 = getWorkoutTypeDefinitionIfExists(80);

        // Kettlebells (80) is in spinningUnsupportedTypes.
        if (wtd80 == null) {
            wtd80 = new WorkoutTypeDef(80);
            wtd80.isFavorite = false;
            wtd80.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            wtd80.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutTypeDefs.add(wtd80);
        }
        wtd80.analyticsPageName  = "<Kettlebells>";
        wtd80.title = "Kettlebells";
        wtd80.titleID = "Kettlebells";
        wtd80.displayTitle = "Kettlebells";
        wtd80.callToActionPhrase = "Kettlebells";
        wtd80.webLockerWorkoutType = "KETTLEBELLS";
        wtd80.iconNameForLightBackground = "workout_type_kettlebells";
        wtd80.iconNameForDarkBackground = "workout_type_kettlebells";
        wtd80.grayIconName = "DFITKettleBellsIcon";
        wtd80.carouselIconName = "workout_type_kettlebells";
        wtd80.carouselPhotoName = "ActivityImage_Kettlebells.jpg";
        wtd80.color = 0;
        // Indoor only, with tracking on, so both the indoors-only and the speed-and-distance
        // helpers return true.
        wtd80.supportsIndoor = true;
        wtd80.supportsOutdoor = false;
        wtd80.shouldTrackRoute = true;
        wtd80.shouldTrackSpeed = true;
        wtd80.shouldTrackDistance = true;
        wtd80.usesLocomotionFeet = true;
        wtd80.usesLocomotionWheels = false;
        wtd80.defaultUsePace = false;
        wtd80.countdownSetting = 5;
        wtd80.metForIntensity = new ArrayList<>();
        // Half steps from 6 to 8.
        wtd80.metForIntensity.add(new MetForIntensity(1f, 6f));
        wtd80.metForIntensity.add(new MetForIntensity(2f, 6.5f));
        wtd80.metForIntensity.add(new MetForIntensity(3f, 7f));
        wtd80.metForIntensity.add(new MetForIntensity(4f, 7.5f));
        wtd80.metForIntensity.add(new MetForIntensity(5f, 8f));

        //Martial Arts
        WorkoutTypeDef wtd36 = getWorkoutTypeDefinitionIfExists(36);

        // Martial Arts (36) stays visible in iSpin builds.
        if (wtd36 == null) {
            wtd36 = new WorkoutTypeDef(36);
            wtd36.isFavorite = false;
            wtd36.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            wtd36.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutTypeDefs.add(wtd36);
        }
        wtd36.analyticsPageName  = "<MartialArts>";
        wtd36.title = "Martial Arts";
        wtd36.titleID = "martialarts";
        wtd36.displayTitle = "Martial Arts";
        wtd36.callToActionPhrase = "Win the battle with Martial Arts!";
        wtd36.webLockerWorkoutType = "MARTIALARTS";
        wtd36.iconNameForLightBackground = "workout_type_martialarts";
        wtd36.iconNameForDarkBackground = "workout_type_martialarts";
        wtd36.grayIconName = "DFITMartialArtsIcon";
        wtd36.carouselIconName = "workout_type_martialarts";
        wtd36.carouselPhotoName = "ActivityImage_MartialArts.jpg";
        wtd36.color = 0;
        wtd36.supportsIndoor = true;
        wtd36.supportsOutdoor = false;
        wtd36.shouldTrackRoute = false;
        wtd36.shouldTrackSpeed = false;
        wtd36.shouldTrackDistance = false;
        wtd36.usesLocomotionFeet = false;
        wtd36.usesLocomotionWheels = false;
        wtd36.defaultUsePace = false;
        wtd36.countdownSetting = 5;
        wtd36.metForIntensity = new ArrayList<>();
        // Every level maps to 10.
        wtd36.metForIntensity.add(new MetForIntensity(1f, 10f));
        wtd36.metForIntensity.add(new MetForIntensity(2f, 10f));
        wtd36.metForIntensity.add(new MetForIntensity(3f, 10f));
        wtd36.metForIntensity.add(new MetForIntensity(4f, 10f));
        wtd36.metForIntensity.add(new MetForIntensity(5f, 10f));

        //Mountain Bike
        WorkoutTypeDef wtd81 = getWorkoutTypeDefinitionIfExists(81);

        // Mountain Bike (81) stays visible in iSpin builds.
        if (wtd81 == null) {
            wtd81 = new WorkoutTypeDef(81);
            wtd81.isFavorite = false;
            wtd81.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            wtd81.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutTypeDefs.add(wtd81);
        }
        wtd81.analyticsPageName  = "<MountainBike>";
        wtd81.title = "Mountain Bike";
        wtd81.titleID = "Mountain Bike";
        wtd81.displayTitle = "Mountain Bike";
        // Shares Bike's call-to-action text.
        wtd81.callToActionPhrase = "Let's go biking!";
        wtd81.webLockerWorkoutType = "MOUNTAINBIKE";
        wtd81.iconNameForLightBackground = "workout_type_mountainbike";
        wtd81.iconNameForDarkBackground = "workout_type_mountainbike";
        wtd81.grayIconName = "DFITMountainBikeIcon";
        wtd81.carouselIconName = "workout_type_mountainbike";
        wtd81.carouselPhotoName = "ActivityImage_MountainBike.jpg";
        wtd81.color = 0;
        wtd81.supportsIndoor = true;
        wtd81.supportsOutdoor = true;
        wtd81.shouldTrackRoute = true;
        wtd81.shouldTrackSpeed = true;
        wtd81.shouldTrackDistance = true;
        wtd81.usesLocomotionFeet = false;
        wtd81.usesLocomotionWheels = true;
        wtd81.defaultUsePace = false;
        wtd81.countdownSetting = 5;
        wtd81.metForIntensity = new ArrayList<>();
        // Same 4, 6, 9, 12, 15 table as Bike.
        wtd81.metForIntensity.add(new MetForIntensity(1f, 4f));
        wtd81.metForIntensity.add(new MetForIntensity(2f, 6f));
        wtd81.metForIntensity.add(new MetForIntensity(3f, 9f));
        wtd81.metForIntensity.add(new MetForIntensity(4f, 12f));
        wtd81.metForIntensity.add(new MetForIntensity(5f, 15f));

        //Other
        WorkoutTypeDef wtd1024 = getWorkoutTypeDefinitionIfExists(1024);

        // Other (1024) is created as a non-favorite and kept in iSpin builds.
        if (wtd1024 == null) {
            wtd1024 = new WorkoutTypeDef(1024);
            wtd1024.isFavorite = false;
            wtd1024.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            wtd1024.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutTypeDefs.add(wtd1024);
        }
        wtd1024.analyticsPageName  = "<Other>";
        // createNewCustomTypeNamed gives custom types this entry's titleID, call-to-action phrase,
        // web type and icons, with the user's title in place of "Other".
        wtd1024.title = "Other";
        wtd1024.titleID = "other";
        wtd1024.displayTitle = "Other";
        wtd1024.callToActionPhrase = "Other";
        wtd1024.webLockerWorkoutType = "OTHER";
        wtd1024.carouselIconName = "workout_type_other";
        wtd1024.iconNameForLightBackground = "workout_type_other";
        wtd1024.iconNameForDarkBackground = "workout_type_other";
        wtd1024.grayIconName = "DFITGrayOtherIcon";
        wtd1024.carouselPhotoName = "ActivityImage_OtherWorkoutType.jpg";
        wtd1024.color = 0;
        wtd1024.supportsIndoor = true;
        wtd1024.supportsOutdoor = true;
        wtd1024.shouldTrackRoute = true;
        wtd1024.shouldTrackSpeed = true;
        wtd1024.shouldTrackDistance = true;
        wtd1024.usesLocomotionFeet = true;
        wtd1024.usesLocomotionWheels = true;
        wtd1024.defaultUsePace = false;
        wtd1024.countdownSetting = 5;
        wtd1024.metForIntensity = new ArrayList<>();
        // Same 4, 6, 9, 12, 15 table.
        wtd1024.metForIntensity.add(new MetForIntensity(1f, 4f));
        wtd1024.metForIntensity.add(new MetForIntensity(2f, 6f));
        wtd1024.metForIntensity.add(new MetForIntensity(3f, 9f));
        wtd1024.metForIntensity.add(new MetForIntensity(4f, 12f));
        wtd1024.metForIntensity.add(new MetForIntensity(5f, 15f));

        //GPX and TCX import
        WorkoutTypeDef wtd2048 = getWorkoutTypeDefinitionIfExists(2048);

        // The 2048 entry is created like any other built-in and stays reachable by id.
        if (wtd2048 == null) {
            wtd2048 = new WorkoutTypeDef(2048);
            wtd2048.isFavorite = false;
            wtd2048.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            wtd2048.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutTypeDefs.add(wtd2048);
        }
        wtd2048.analyticsPageName  = "<GPX-TCX-Import>";
        // Its title "Other" equals entry 1024's, so a title lookup for "other" returns whichever
        // of the two comes first in the list.
        wtd2048.title = "Other";
        wtd2048.titleID = "gpx-tcx-import";
        wtd2048.displayTitle = "Other";
        wtd2048.callToActionPhrase = "Other";
        wtd2048.webLockerWorkoutType = "OTHER";
        wtd2048.carouselIconName = "workout_type_other";
        wtd2048.iconNameForLightBackground = "workout_type_other";
        wtd2048.iconNameForDarkBackground = "workout_type_other";
        wtd2048.grayIconName = "DFITGrayOtherIcon";
        wtd2048.carouselPhotoName = "ActivityImage_Cardio.jpg";
        wtd2048.color = 0;
        wtd2048.supportsIndoor = false;
        // Neither indoor nor outdoor is set, so isWorkoutTypeDefinitionIndoorsOnly returns false,
        // and with no tracking the speed-and-distance helper returns false too.
        wtd2048.supportsOutdoor = false;
        wtd2048.shouldTrackRoute = false;
        wtd2048.shouldTrackSpeed = false;
        wtd2048.shouldTrackDistance = false;
        wtd2048.usesLocomotionFeet = false;
        wtd2048.usesLocomotionWheels = false;
        wtd2048.defaultUsePace = false;
        wtd2048.countdownSetting = 5;
        wtd2048.metForIntensity = new ArrayList<>();
        // Same 4, 6, 9, 12, 15 table as Other.
        wtd2048.metForIntensity.add(new MetForIntensity(1f, 4f));
        wtd2048.metForIntensity.add(new MetForIntensity(2f, 6f));
        wtd2048.metForIntensity.add(new MetForIntensity(3f, 9f));
        wtd2048.metForIntensity.add(new MetForIntensity(4f, 12f));
        wtd2048.metForIntensity.add(new MetForIntensity(5f, 15f));

        //P90X
        WorkoutTypeDef wtd40 = getWorkoutTypeDefinitionIfExists(40);

        // P90X (40) is in spinningUnsupportedTypes.
        if (wtd40 == null) {
            wtd40 = new WorkoutTypeDef(40);
            wtd40.isFavorite = false;
            wtd40.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            wtd40.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutTypeDefs.add(wtd40);
        }
        wtd40.analyticsPageName  = "<P90X>";
        wtd40.title = "P90X";
        wtd40.titleID = "p90x";
        wtd40.displayTitle = "P90X";
        wtd40.callToActionPhrase = "Sweat it up with P90X!";
        wtd40.webLockerWorkoutType = "P90X";
        wtd40.iconNameForLightBackground = "workout_type_p90x";
        wtd40.iconNameForDarkBackground = "workout_type_p90x";
        wtd40.grayIconName = "DFITP90XIcon";
        wtd40.carouselIconName = "workout_type_p90x";
        wtd40.carouselPhotoName = "ActivityImage_P90X.jpg";
        wtd40.color = 0;
        wtd40.supportsIndoor = true;
        wtd40.supportsOutdoor = false;
        wtd40.shouldTrackRoute = false;
        wtd40.shouldTrackSpeed = false;
        wtd40.shouldTrackDistance = false;
        wtd40.usesLocomotionFeet = false;
        wtd40.usesLocomotionWheels = false;
        wtd40.defaultUsePace = false;
        wtd40.countdownSetting = 5;
        wtd40.metForIntensity = new ArrayList<>();
        // Table from 6 to 10.
        wtd40.metForIntensity.add(new MetForIntensity(1f, 6f));
        wtd40.metForIntensity.add(new MetForIntensity(2f, 7f));
        wtd40.metForIntensity.add(new MetForIntensity(3f, 8f));
        wtd40.metForIntensity.add(new MetForIntensity(4f, 9f));
        wtd40.metForIntensity.add(new MetForIntensity(5f, 10f));

        //PaddleBoard
        WorkoutTypeDef wtd79 = getWorkoutTypeDefinitionIfExists(79);

        // Paddleboard (79) is in spinningUnsupportedTypes.
        if (wtd79 == null) {
            wtd79 = new WorkoutTypeDef(79);
            wtd79.isFavorite = false;
            wtd79.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            wtd79.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutTypeDefs.add(wtd79);
        }
        wtd79.analyticsPageName  = "<Paddleboard>";
        wtd79.title = "Paddleboard";
        wtd79.titleID = "Paddleboard";
        wtd79.displayTitle = "Paddleboard";
        wtd79.callToActionPhrase = "Paddleboard";
        wtd79.webLockerWorkoutType = "PADDLEBOARD";
        wtd79.iconNameForLightBackground = "workout_type_paddleboard";
        wtd79.iconNameForDarkBackground = "workout_type_paddleboard";
        wtd79.grayIconName = "DFITPaddleboardIcon";
        wtd79.carouselIconName = "workout_type_paddleboard";
        wtd79.carouselPhotoName = "ActivityImage_PaddleBoard.jpg";
        wtd79.color = 0;
        wtd79.supportsIndoor = true;
        wtd79.supportsOutdoor = true;
        wtd79.shouldTrackRoute = true;
        wtd79.shouldTrackSpeed = true;
        wtd79.shouldTrackDistance = true;
        wtd79.usesLocomotionFeet = true;
        wtd79.usesLocomotionWheels = false;
        wtd79.defaultUsePace = false;
        wtd79.countdownSetting = 5;
        wtd79.metForIntensity = new ArrayList<>();
        // Uneven steps 3.5, 5.5, 7.5, 10, 12, the same as the rowing entry.
        wtd79.metForIntensity.add(new MetForIntensity(1f, 3.5f));
        wtd79.metForIntensity.add(new MetForIntensity(2f, 5.5f));
        wtd79.metForIntensity.add(new MetForIntensity(3f, 7.5f));
        wtd79.metForIntensity.add(new MetForIntensity(4f, 10f));
        wtd79.metForIntensity.add(new MetForIntensity(5f, 12f));

        //Pilates
        WorkoutTypeDef wtd43 = getWorkoutTypeDefinitionIfExists(43);

        // Pilates (43) stays visible in iSpin builds.
        if (wtd43 == null) {
            wtd43 = new WorkoutTypeDef(43);
            wtd43.isFavorite = false;
            wtd43.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            wtd43.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutTypeDefs.add(wtd43);
        }
        wtd43.analyticsPageName  = "<Pilates>";
        wtd43.title = "Pilates";
        wtd43.titleID = "pilates";
        wtd43.displayTitle = "Pilates";
        wtd43.callToActionPhrase = "Get invigorated with Pilates!";
        wtd43.webLockerWorkoutType = "PILATES";
        wtd43.iconNameForLightBackground = "workout_type_pilates";
        wtd43.iconNameForDarkBackground = "workout_type_pilates";
        wtd43.grayIconName = "DFITPilatesIcon";
        wtd43.carouselIconName = "workout_type_pilates";
        wtd43.carouselPhotoName = "ActivityImage_Pilates.jpg";
        wtd43.color = 0;
        wtd43.supportsIndoor = true;
        wtd43.supportsOutdoor = false;
        wtd43.shouldTrackRoute = false;
        wtd43.shouldTrackSpeed = false;
        wtd43.shouldTrackDistance = false;
        wtd43.usesLocomotionFeet = false;
        wtd43.usesLocomotionWheels = false;
        wtd43.defaultUsePace = false;
        wtd43.countdownSetting = 5;
        wtd43.metForIntensity = new ArrayList<>();
        // Every level maps to 3.
        wtd43.metForIntensity.add(new MetForIntensity(1f, 3f));
        wtd43.metForIntensity.add(new MetForIntensity(2f, 3f));
        wtd43.metForIntensity.add(new MetForIntensity(3f, 3f));
        wtd43.metForIntensity.add(new MetForIntensity(4f, 3f));
        wtd43.metForIntensity.add(new MetForIntensity(5f, 3f));

        //Rock Climb
        WorkoutTypeDef wtd44 = getWorkoutTypeDefinitionIfExists(44);

        // Rock Climb (44) is in spinningUnsupportedTypes.
        if (wtd44 == null) {
            wtd44 = new WorkoutTypeDef(44);
            wtd44.isFavorite = false;
            wtd44.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            wtd44.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutTypeDefs.add(wtd44);
        }
        wtd44.analyticsPageName  = "<RockClimbing>";
        wtd44.title = "Rock Climb";
        wtd44.titleID = "Rock Climb";
        wtd44.displayTitle = "Rock Climb";
        wtd44.callToActionPhrase = "Go Climb a Rock!";
        wtd44.webLockerWorkoutType = "ROCKCLIMBING";
        wtd44.iconNameForLightBackground = "workout_type_rockclimb";
        wtd44.iconNameForDarkBackground = "workout_type_rockclimb";
        wtd44.grayIconName = "DFITRockClimbingIcon";
        wtd44.carouselIconName = "workout_type_rockclimb";
        wtd44.carouselPhotoName = "ActivityImage_RockClimbing.jpg";
        wtd44.color = 0;
        wtd44.supportsIndoor = true;
        wtd44.supportsOutdoor = true;
        wtd44.shouldTrackRoute = true;
        wtd44.shouldTrackSpeed = true;
        wtd44.shouldTrackDistance = true;
        wtd44.usesLocomotionFeet = true;
        wtd44.usesLocomotionWheels = false;
        wtd44.defaultUsePace = false;
        wtd44.countdownSetting = 5;
        wtd44.metForIntensity = new ArrayList<>();
        // Table from 6 to 10.
        wtd44.metForIntensity.add(new MetForIntensity(1f, 6f));
        wtd44.metForIntensity.add(new MetForIntensity(2f, 7f));
        wtd44.metForIntensity.add(new MetForIntensity(3f, 8f));
        wtd44.metForIntensity.add(new MetForIntensity(4f, 9f));
        wtd44.metForIntensity.add(new MetForIntensity(5f, 10f));

        //Rowing Machine
        WorkoutTypeDef wtd45 = getWorkoutTypeDefinitionIfExists(45);

        // The rowing entry (45) stays visible in iSpin builds.
        if (wtd45 == null) {
            wtd45 = new WorkoutTypeDef(45);
            wtd45.isFavorite = false;
            wtd45.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            wtd45.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutTypeDefs.add(wtd45);
        }
        wtd45.analyticsPageName  = "<Row>";
        // The title is "Row" while displayTitle is "Rowing", and title lookups compare title only:
        // "row" finds this entry, "rowing" does not.
        wtd45.title = "Row";
        wtd45.titleID = "rowingmachine";
        wtd45.displayTitle = "Rowing";
        wtd45.callToActionPhrase = "Stroke Stroke Stroke!";
        wtd45.webLockerWorkoutType = "ROWINGMACHINE";
        wtd45.iconNameForLightBackground = "workout_type_rowing";
        wtd45.iconNameForDarkBackground = "workout_type_rowing";
        wtd45.grayIconName = "DFITRowingIcon";
        wtd45.carouselIconName = "workout_type_rowing";
        wtd45.carouselPhotoName = "ActivityImage_RowingMachine.jpg";
        wtd45.color = 0;
        wtd45.supportsIndoor = true;
        wtd45.supportsOutdoor = true;
        wtd45.shouldTrackRoute = true;
        wtd45.shouldTrackSpeed = true;
        wtd45.shouldTrackDistance = true;
        wtd45.usesLocomotionFeet = false;
        wtd45.usesLocomotionWheels = false;
        wtd45.defaultUsePace = false;
        wtd45.countdownSetting = 5;
        wtd45.metForIntensity = new ArrayList<>();
        // Same uneven table as Paddleboard.
        wtd45.metForIntensity.add(new MetForIntensity(1f, 3.5f));
        wtd45.metForIntensity.add(new MetForIntensity(2f, 5.5f));
        wtd45.metForIntensity.add(new MetForIntensity(3f, 7.5f));
        wtd45.metForIntensity.add(new MetForIntensity(4f, 10f));
        wtd45.metForIntensity.add(new MetForIntensity(5f, 12f));

        //Run
        WorkoutTypeDef wtd128 = getWorkoutTypeDefinitionIfExists(128);

        // Run (128) is created as a favorite and kept in iSpin builds.
        if (wtd128 == null) {
            wtd128 = new WorkoutTypeDef(128);
            wtd128.isFavorite = true;
            wtd128.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            wtd128.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutTypeDefs.add(wtd128);
        }
        wtd128.analyticsPageName  = "<Run>";
        wtd128.title = "Run";
        wtd128.titleID = "run";
        wtd128.displayTitle = "Run";
        wtd128.callToActionPhrase = "As we run, we become.";
        wtd128.webLockerWorkoutType = "RUN";
        wtd128.carouselIconName = "workout_type_runner";
        wtd128.iconNameForLightBackground = "workout_type_runner";
        wtd128.iconNameForDarkBackground = "workout_type_runner";
        wtd128.grayIconName = "DFITGrayRunnerIcon";
        wtd128.carouselPhotoName = "ActivityImage_Run.jpg";
        wtd128.color = 0;
        wtd128.supportsIndoor = true;
        wtd128.supportsOutdoor = true;
        wtd128.shouldTrackRoute = true;
        wtd128.shouldTrackSpeed = true;
        wtd128.shouldTrackDistance = true;
        wtd128.usesLocomotionFeet = true;
        wtd128.usesLocomotionWheels = false;
        // One of the three built-ins that set supportsLaps, alongside Bike and Walk.
        wtd128.supportsLaps = true;
        wtd128.defaultUsePace = true;
        wtd128.countdownSetting = 5;
        wtd128.metForIntensity = new ArrayList<>();
        // Values 3, 6, 9, 12, 16, shared with Treadmill Run.
        wtd128.metForIntensity.add(new MetForIntensity(1f, 3f));
        wtd128.metForIntensity.add(new MetForIntensity(2f, 6f));
        wtd128.metForIntensity.add(new MetForIntensity(3f, 9f));
        wtd128.metForIntensity.add(new MetForIntensity(4f, 12f));
        wtd128.metForIntensity.add(new MetForIntensity(5f, 16f));

        //Soccer
        WorkoutTypeDef wtd53 = getWorkoutTypeDefinitionIfExists(53);

        // Soccer (53) is in spinningUnsupportedTypes.
        if (wtd53 == null) {
            wtd53 = new WorkoutTypeDef(53);
            wtd53.isFavorite = false;
            wtd53.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            wtd53.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutTypeDefs.add(wtd53);
        }
        wtd53.analyticsPageName  = "<Soccer>";
        wtd53.title = "Soccer";
        wtd53.titleID = "Soccer";
        wtd53.displayTitle = "Soccer";
        wtd53.callToActionPhrase = "Kick it up with Soccer!";
        wtd53.webLockerWorkoutType = "SOCCER";
        wtd53.iconNameForLightBackground = "workout_type_soccer";
        wtd53.iconNameForDarkBackground = "workout_type_soccer";
        wtd53.grayIconName = "DFITSoccerIcon";
        wtd53.carouselIconName = "workout_type_soccer";
        wtd53.carouselPhotoName = "ActivityImage_Soccer.jpg";
        wtd53.color = 0;
        wtd53.supportsIndoor = true;
        wtd53.supportsOutdoor = true;
        // Both settings are supported but nothing is tracked, so the speed-and-distance helper
        // returns false.
        wtd53.shouldTrackRoute = false;
        wtd53.shouldTrackSpeed = false;
        wtd53.shouldTrackDistance = false;
        wtd53.usesLocomotionFeet = false;
        wtd53.usesLocomotionWheels = false;
        wtd53.defaultUsePace = false;
        wtd53.countdownSetting = 5;
        wtd53.metForIntensity = new ArrayList<>();
        // Steps 7, 7.5, 8, 9, 10.
        wtd53.metForIntensity.add(new MetForIntensity(1f, 7f));
        wtd53.metForIntensity.add(new MetForIntensity(2f, 7.5f));
        wtd53.metForIntensity.add(new MetForIntensity(3f, 8f));
        wtd53.metForIntensity.add(new MetForIntensity(4f, 9f));
        wtd53.metForIntensity.add(new MetForIntensity(5f, 10f));

        //Skiing
        WorkoutTypeDef wtd70 = getWorkoutTypeDefinitionIfExists(70);

        // Skiing (70) is in spinningUnsupportedTypes.
        if (wtd70 == null) {
            wtd70 = new WorkoutTypeDef(70);
            wtd70.isFavorite = false;
            wtd70.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            wtd70.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutTypeDefs.add(wtd70);
        }
        wtd70.analyticsPageName  = "<Skiing>";
        // The title is "Ski", so a title lookup for "skiing" returns null even though that is the
        // titleID.
        wtd70.title = "Ski";
        wtd70.titleID = "skiing";
        wtd70.displayTitle = "Ski";
        wtd70.callToActionPhrase = "Find your snow and go!";
        wtd70.webLockerWorkoutType = "SKIING";
        wtd70.iconNameForLightBackground = "workout_type_skiing";
        wtd70.iconNameForDarkBackground = "workout_type_skiing";
        wtd70.grayIconName = "DFITSkiingIcon";
        wtd70.carouselIconName = "workout_type_skiing";
        wtd70.carouselPhotoName = "ActivityImage_Skiing.jpg";
        wtd70.color = 0;
        wtd70.supportsIndoor = true;
        wtd70.supportsOutdoor = true;
        wtd70.shouldTrackRoute = true;
        wtd70.shouldTrackSpeed = true;
        wtd70.shouldTrackDistance = true;
        wtd70.usesLocomotionFeet = true;
        wtd70.usesLocomotionWheels = false;
        wtd70.defaultUsePace = false;
        wtd70.countdownSetting = 5;
        wtd70.metForIntensity = new ArrayList<>();
        // Table from 4 to 8.
        wtd70.metForIntensity.add(new MetForIntensity(1f, 4f));
        wtd70.metForIntensity.add(new MetForIntensity(2f, 5f));
        wtd70.metForIntensity.add(new MetForIntensity(3f, 6f));
        wtd70.metForIntensity.add(new MetForIntensity(4f, 7f));
        wtd70.metForIntensity.add(new MetForIntensity(5f, 8f));

        //Snowboard
        WorkoutTypeDef wtd51 = getWorkoutTypeDefinitionIfExists(51);

        // Snowboard (51) is in spinningUnsupportedTypes.
        if (wtd51 == null) {
            wtd51 = new WorkoutTypeDef(51);
            wtd51.isFavorite = false;
            wtd51.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            wtd51.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutTypeDefs.add(wtd51);
        }
        wtd51.analyticsPageName  = "<Snowboarding>";
        wtd51.title = "Snowboard";
        wtd51.titleID = "snowboarding";
        wtd51.displayTitle = "Snowboard";
        // Shares Ski's call-to-action text.
        wtd51.callToActionPhrase = "Find your snow and go!";
        wtd51.webLockerWorkoutType = "SNOWBOARDING";
        wtd51.iconNameForLightBackground = "workout_type_snowboarding";
        wtd51.iconNameForDarkBackground = "workout_type_snowboarding";
        wtd51.grayIconName = "DFITSnowboardingIcon";
        wtd51.carouselIconName = "workout_type_snowboarding";
        wtd51.carouselPhotoName = "ActivityImage_Snowboarding.jpg";
        wtd51.color = 0;
        wtd51.supportsIndoor = true;
        wtd51.supportsOutdoor = true;
        wtd51.shouldTrackRoute = true;
        wtd51.shouldTrackSpeed = true;
        wtd51.shouldTrackDistance = true;
        wtd51.usesLocomotionFeet = true;
        wtd51.usesLocomotionWheels = false;
        wtd51.defaultUsePace = false;
        wtd51.countdownSetting = 5;
        wtd51.metForIntensity = new ArrayList<>();
        // Table from 4 to 8.
        wtd51.metForIntensity.add(new MetForIntensity(1f, 4f));
        wtd51.metForIntensity.add(new MetForIntensity(2f, 5f));
        wtd51.metForIntensity.add(new MetForIntensity(3f, 6f));
        wtd51.metForIntensity.add(new MetForIntensity(4f, 7f));
        wtd51.metForIntensity.add(new MetForIntensity(5f, 8f));

        //Squash
        WorkoutTypeDef wtd54 = getWorkoutTypeDefinitionIfExists(54);

        // Squash (54) is in spinningUnsupportedTypes.
        if (wtd54 == null) {
            wtd54 = new WorkoutTypeDef(54);
            wtd54.isFavorite = false;
            wtd54.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            wtd54.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutTypeDefs.add(wtd54);
        }
        wtd54.analyticsPageName  = "<Squash>";
        wtd54.title = "Squash";
        wtd54.titleID = "squash";
        wtd54.displayTitle = "Squash";
        wtd54.callToActionPhrase = "Squash it!";
        wtd54.webLockerWorkoutType = "SQUASH";
        wtd54.iconNameForLightBackground = "workout_type_squash";
        wtd54.iconNameForDarkBackground = "workout_type_squash";
        wtd54.grayIconName = "DFITSquashIcon";
        wtd54.carouselIconName = "workout_type_squash";
        wtd54.carouselPhotoName = "ActivityImage_Squash.jpg";
        wtd54.color = 0;
        wtd54.supportsIndoor = true;
        // Indoor only, without tracking.
        wtd54.supportsOutdoor = false;
        wtd54.shouldTrackRoute = false;
        wtd54.shouldTrackSpeed = false;
        wtd54.shouldTrackDistance = false;
        wtd54.usesLocomotionFeet = false;
        wtd54.usesLocomotionWheels = false;
        wtd54.defaultUsePace = false;
        wtd54.countdownSetting = 5;
        wtd54.metForIntensity = new ArrayList<>();
        // Table from 8 to 12.
        wtd54.metForIntensity.add(new MetForIntensity(1f, 8f));
        wtd54.metForIntensity.add(new MetForIntensity(2f, 9f));
        wtd54.metForIntensity.add(new MetForIntensity(3f, 10f));
        wtd54.metForIntensity.add(new MetForIntensity(4f, 11f));
        wtd54.metForIntensity.add(new MetForIntensity(5f, 12f));

        //Stairs
        WorkoutTypeDef wtd83 = getWorkoutTypeDefinitionIfExists(83);

        // Stairs (83) is in spinningUnsupportedTypes.
        if (wtd83 == null) {
            wtd83 = new WorkoutTypeDef(83);
            wtd83.isFavorite = false;
            wtd83.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            wtd83.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutTypeDefs.add(wtd83);
        }
        wtd83.analyticsPageName  = "<Stairs>";
        wtd83.title = "Stairs";
        wtd83.titleID = "stairs";
        wtd83.displayTitle = "Stairs";
        wtd83.callToActionPhrase = "Master the Stairs!";
        // The web type differs from the title, so title lookups must use "stairs".
        wtd83.webLockerWorkoutType = "STAIRMASTER";
        wtd83.iconNameForLightBackground = "workout_type_stairmaster";
        wtd83.iconNameForDarkBackground = "workout_type_stairmaster";
        wtd83.grayIconName = "DFITStairmasterIcon";
        wtd83.carouselIconName = "workout_type_stairmaster";
        wtd83.carouselPhotoName = "ActivityImage_Stairs.jpg";
        wtd83.color = 0;
        wtd83.supportsIndoor = true;
        wtd83.supportsOutdoor = true;
        wtd83.shouldTrackRoute = true;
        wtd83.shouldTrackSpeed = true;
        wtd83.shouldTrackDistance = true;
        wtd83.usesLocomotionFeet = true;
        wtd83.usesLocomotionWheels = false;
        wtd83.defaultUsePace = false;
        wtd83.countdownSetting = 5;
        wtd83.metForIntensity = new ArrayList<>();
        // Table from 6 to 10.
        wtd83.metForIntensity.add(new MetForIntensity(1f, 6f));
        wtd83.metForIntensity.add(new MetForIntensity(2f, 7f));
        wtd83.metForIntensity.add(new MetForIntensity(3f, 8f));
        wtd83.metForIntensity.add(new MetForIntensity(4f, 9f));
        wtd83.metForIntensity.add(new MetForIntensity(5f, 10f));

        //Stretch
        WorkoutTypeDef wtd76 = getWorkoutTypeDefinitionIfExists(76);

        // Stretch (76) stays visible in iSpin builds.
        if (wtd76 == null) {
            wtd76 = new WorkoutTypeDef(76);
            wtd76.isFavorite = false;
            wtd76.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            wtd76.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutTypeDefs.add(wtd76);
        }
        wtd76.analyticsPageName  = "<Stretch>";
        wtd76.title = "Stretch";
        wtd76.titleID = "stretch";
        wtd76.displayTitle = "Stretch";
        wtd76.callToActionPhrase = "Stretch!";
        wtd76.webLockerWorkoutType = "STRETCH";
        wtd76.iconNameForLightBackground = "workout_type_stretch";
        wtd76.iconNameForDarkBackground = "workout_type_stretch";
        wtd76.grayIconName = "DFITStretchIcon";
        wtd76.carouselIconName = "workout_type_stretch";
        wtd76.carouselPhotoName = "ActivityImage_Stretch.jpg";
        wtd76.color = 0;
        wtd76.supportsIndoor = true;
        wtd76.supportsOutdoor = false;
        wtd76.shouldTrackRoute = false;
        wtd76.shouldTrackSpeed = false;
        wtd76.shouldTrackDistance = false;
        // usesLocomotionFeet is true while tracking is off, so the speed-and-distance helper
        // returns false.
        wtd76.usesLocomotionFeet = true;
        wtd76.usesLocomotionWheels = false;
        wtd76.defaultUsePace = false;
        wtd76.countdownSetting = 5;
        wtd76.metForIntensity = new ArrayList<>();
        // Half steps from 2 to 4, shared with Table Tennis and Yoga.
        wtd76.metForIntensity.add(new MetForIntensity(1f, 2f));
        wtd76.metForIntensity.add(new MetForIntensity(2f, 2.5f));
        wtd76.metForIntensity.add(new MetForIntensity(3f, 3f));
        wtd76.metForIntensity.add(new MetForIntensity(4f, 3.5f));
        wtd76.metForIntensity.add(new MetForIntensity(5f, 4f));

        //Swimming
        WorkoutTypeDef wtd57 = getWorkoutTypeDefinitionIfExists(57);

        // Swim (57) stays visible in iSpin builds.
        if (wtd57 == null) {
            wtd57 = new WorkoutTypeDef(57);
            wtd57.isFavorite = false;
            wtd57.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            wtd57.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutTypeDefs.add(wtd57);
        }
        wtd57.analyticsPageName  = "<Swimming>";
        // The title is "Swim" but titleID is "Swimming"; title lookups go by "swim".
        wtd57.title = "Swim";
        wtd57.titleID = "Swimming";
        wtd57.displayTitle = "Swim";
        wtd57.callToActionPhrase = "Make waves with Swimming!";
        wtd57.webLockerWorkoutType = "SWIMMING";
        wtd57.iconNameForLightBackground = "workout_type_swimming";
        wtd57.iconNameForDarkBackground = "workout_type_swimming";
        wtd57.grayIconName = "DFITSwimmingIcon";
        wtd57.carouselIconName = "workout_type_swimming";
        wtd57.carouselPhotoName = "ActivityImage_Swim.jpg";
        wtd57.color = 0;
        wtd57.supportsIndoor = true;
        wtd57.supportsOutdoor = true;
        // Indoor and outdoor are both supported while route, speed and distance stay off, so the
        // speed-and-distance helper returns false.
        wtd57.shouldTrackRoute = false;
        wtd57.shouldTrackSpeed = false;
        wtd57.shouldTrackDistance = false;
        wtd57.usesLocomotionFeet = false;
        wtd57.usesLocomotionWheels = false;
        wtd57.defaultUsePace = false;
        wtd57.countdownSetting = 5;
        wtd57.metForIntensity = new ArrayList<>();
        // Steps 4, 6, 8, 9.5, 11.
        wtd57.metForIntensity.add(new MetForIntensity(1f, 4f));
        wtd57.metForIntensity.add(new MetForIntensity(2f, 6f));
        wtd57.metForIntensity.add(new MetForIntensity(3f, 8f));
        wtd57.metForIntensity.add(new MetForIntensity(4f, 9.5f));
        wtd57.metForIntensity.add(new MetForIntensity(5f, 11f));

        //Table Tennis
        WorkoutTypeDef wtd58 = getWorkoutTypeDefinitionIfExists(58);

        // Table Tennis (58) is in spinningUnsupportedTypes.
        if (wtd58 == null) {
            wtd58 = new WorkoutTypeDef(58);
            wtd58.isFavorite = false;
            wtd58.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            wtd58.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutTypeDefs.add(wtd58);
        }
        wtd58.analyticsPageName  = "<TableTennis>";
        wtd58.title = "Table Tennis";
        wtd58.titleID = "tabletennis";
        wtd58.displayTitle = "Table Tennis";
        wtd58.callToActionPhrase = "Live long - play pong!";
        wtd58.webLockerWorkoutType = "TABLETENNIS";
        wtd58.iconNameForLightBackground = "workout_type_tabletennis";
        wtd58.iconNameForDarkBackground = "workout_type_tabletennis";
        wtd58.grayIconName = "DFITTableTennisIcon";
        wtd58.carouselIconName = "workout_type_tabletennis";
        wtd58.carouselPhotoName = "ActivityImage_TableTennis.jpg";
        wtd58.color = 0;
        wtd58.supportsIndoor = true;
        wtd58.supportsOutdoor = false;
        wtd58.shouldTrackRoute = false;
        wtd58.shouldTrackSpeed = false;
        wtd58.shouldTrackDistance = false;
        wtd58.usesLocomotionFeet = false;
        wtd58.usesLocomotionWheels = false;
        wtd58.defaultUsePace = false;
        wtd58.countdownSetting = 5;
        wtd58.metForIntensity = new ArrayList<>();
        // Half steps from 2 to 4.
        wtd58.metForIntensity.add(new MetForIntensity(1f, 2f));
        wtd58.metForIntensity.add(new MetForIntensity(2f, 2.5f));
        wtd58.metForIntensity.add(new MetForIntensity(3f, 3f));
        wtd58.metForIntensity.add(new MetForIntensity(4f, 3.5f));
        wtd58.metForIntensity.add(new MetForIntensity(5f, 4f));

        //Tennis
        WorkoutTypeDef wtd59 = getWorkoutTypeDefinitionIfExists(59);

        // Tennis (59) is in spinningUnsupportedTypes.
        if (wtd59 == null) {
            wtd59 = new WorkoutTypeDef(59);
            wtd59.isFavorite = false;
            wtd59.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            wtd59.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutTypeDefs.add(wtd59);
        }
        wtd59.analyticsPageName  = "<Tennis>";
        wtd59.title = "Tennis";
        wtd59.titleID = "Tennis";
        wtd59.displayTitle = "Tennis";
        wtd59.callToActionPhrase = "Serve it up with Tennis!";
        wtd59.webLockerWorkoutType = "TENNIS";
        wtd59.iconNameForLightBackground = "workout_type_tennis";
        wtd59.iconNameForDarkBackground = "workout_type_tennis";
        wtd59.grayIconName = "DFITTennisIcon";
        wtd59.carouselIconName = "workout_type_tennis";
        wtd59.carouselPhotoName = "ActivityImage_Tennis.jpg";
        wtd59.color = 0;
        wtd59.supportsIndoor = true;
        wtd59.supportsOutdoor = true;
        wtd59.shouldTrackRoute = false;
        wtd59.shouldTrackSpeed = false;
        wtd59.shouldTrackDistance = false;
        wtd59.usesLocomotionFeet = false;
        wtd59.usesLocomotionWheels = false;
        wtd59.defaultUsePace = false;
        wtd59.countdownSetting = 5;
        wtd59.metForIntensity = new ArrayList<>();
        // Steps 5, 5.5, 6.5, 7.5, 8.
        wtd59.metForIntensity.add(new MetForIntensity(1f, 5f));
        wtd59.metForIntensity.add(new MetForIntensity(2f, 5.5f));
        wtd59.metForIntensity.add(new MetForIntensity(3f, 6.5f));
        wtd59.metForIntensity.add(new MetForIntensity(4f, 7.5f));
        wtd59.metForIntensity.add(new MetForIntensity(5f, 8f));

        //Treadmill Run
        WorkoutTypeDef wtd60 = getWorkoutTypeDefinitionIfExists(60);

        // Treadmill Run (60) stays visible in iSpin builds.
        if (wtd60 == null) {
            wtd60 = new WorkoutTypeDef(60);
            wtd60.isFavorite = false;
            wtd60.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            wtd60.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutTypeDefs.add(wtd60);
        }
        wtd60.analyticsPageName  = "<TreadmillRun>";
        wtd60.title = "Treadmill Run";
        wtd60.titleID = "treadmillrun";
        wtd60.displayTitle = "Treadmill Run";
        wtd60.callToActionPhrase = "Do a Treadmill Run!";
        wtd60.webLockerWorkoutType = "TREADMILLRUN";
        wtd60.iconNameForLightBackground = "workout_type_treadmill";
        wtd60.iconNameForDarkBackground = "workout_type_treadmill";
        wtd60.grayIconName = "DFITTreadmillIcon";
        wtd60.carouselIconName = "workout_type_treadmill";
        wtd60.carouselPhotoName = "ActivityImage_TreadmillRun.jpg";
        wtd60.color = 0;
        wtd60.supportsIndoor = true;
        wtd60.supportsOutdoor = false;
        // Indoor only and untracked, so the indoors-only helper returns true and the
        // speed-and-distance helper false.
        wtd60.shouldTrackRoute = false;
        wtd60.shouldTrackSpeed = false;
        wtd60.shouldTrackDistance = false;
        wtd60.usesLocomotionFeet = false;
        wtd60.usesLocomotionWheels = false;
        // Defaults to pace even though speed and distance tracking are off.
        wtd60.defaultUsePace = true;
        wtd60.countdownSetting = 5;
        wtd60.metForIntensity = new ArrayList<>();
        // Same 3, 6, 9, 12, 16 table as Run.
        wtd60.metForIntensity.add(new MetForIntensity(1f, 3f));
        wtd60.metForIntensity.add(new MetForIntensity(2f, 6f));
        wtd60.metForIntensity.add(new MetForIntensity(3f, 9f));
        wtd60.metForIntensity.add(new MetForIntensity(4f, 12f));
        wtd60.metForIntensity.add(new MetForIntensity(5f, 16f));

        //Treadmill Walk
        WorkoutTypeDef wtd61 = getWorkoutTypeDefinitionIfExists(61);

        // Treadmill Walk (61) stays visible in iSpin builds.
        if (wtd61 == null) {
            wtd61 = new WorkoutTypeDef(61);
            wtd61.isFavorite = false;
            wtd61.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            wtd61.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutTypeDefs.add(wtd61);
        }
        wtd61.analyticsPageName  = "<TreadmillWalk>";
        wtd61.title = "Treadmill Walk";
        wtd61.titleID = "treadmillwalk";
        wtd61.displayTitle = "Treadmill Walk";
        wtd61.callToActionPhrase = "Do a Treadmill Walk!";
        wtd61.webLockerWorkoutType = "TREADMILLWALK";
        // Shares all its icon names with Treadmill Run; only the photo differs.
        wtd61.iconNameForLightBackground = "workout_type_treadmill";
        wtd61.iconNameForDarkBackground = "workout_type_treadmill";
        wtd61.grayIconName = "DFITTreadmillIcon";
        wtd61.carouselIconName = "workout_type_treadmill";
        wtd61.carouselPhotoName = "ActivityImage_TreadmillWalk.jpg";
        wtd61.color = 0;
        wtd61.supportsIndoor = true;
        wtd61.supportsOutdoor = false;
        wtd61.shouldTrackRoute = false;
        wtd61.shouldTrackSpeed = false;
        wtd61.shouldTrackDistance = false;
        wtd61.usesLocomotionFeet = false;
        wtd61.usesLocomotionWheels = false;
        wtd61.defaultUsePace = true;
        wtd61.countdownSetting = 5;
        wtd61.metForIntensity = new ArrayList<>();
        // Table from 2 to 6.
        wtd61.metForIntensity.add(new MetForIntensity(1f, 2f));
        wtd61.metForIntensity.add(new MetForIntensity(2f, 3f));
        wtd61.metForIntensity.add(new MetForIntensity(3f, 4f));
        wtd61.metForIntensity.add(new MetForIntensity(4f, 5f));
        wtd61.metForIntensity.add(new MetForIntensity(5f, 6f));

        //TRX
        WorkoutTypeDef wtd77 = getWorkoutTypeDefinitionIfExists(77);

        // TRX (77) is in spinningUnsupportedTypes.
        if (wtd77 == null) {
            wtd77 = new WorkoutTypeDef(77);
            wtd77.isFavorite = false;
            wtd77.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            wtd77.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutTypeDefs.add(wtd77);
        }
        wtd77.analyticsPageName  = "<TRX>";
        wtd77.title = "TRX";
        wtd77.titleID = "trx";
        wtd77.displayTitle = "TRX";
        wtd77.callToActionPhrase = "Get fit with TRX!";
        wtd77.webLockerWorkoutType = "TRX";
        wtd77.iconNameForLightBackground = "workout_type_trx";
        wtd77.iconNameForDarkBackground = "workout_type_trx";
        wtd77.grayIconName = "DFITTRXIcon";
        wtd77.carouselIconName = "workout_type_trx";
        wtd77.carouselPhotoName = "ActivityImage_TRX.jpg";
        wtd77.color = 0;
        wtd77.supportsIndoor = true;
        wtd77.supportsOutdoor = false;
        wtd77.shouldTrackRoute = false;
        wtd77.shouldTrackSpeed = false;
        wtd77.shouldTrackDistance = false;
        // usesLocomotionFeet is true while tracking stays off.
        wtd77.usesLocomotionFeet = true;
        wtd77.usesLocomotionWheels = false;
        wtd77.defaultUsePace = false;
        wtd77.countdownSetting = 5;
        wtd77.metForIntensity = new ArrayList<>();
        // Table from 7 to 11.
        wtd77.metForIntensity.add(new MetForIntensity(1f, 7f));
        wtd77.metForIntensity.add(new MetForIntensity(2f, 8f));
        wtd77.metForIntensity.add(new MetForIntensity(3f, 9f));
        wtd77.metForIntensity.add(new MetForIntensity(4f, 10f));
        wtd77.metForIntensity.add(new MetForIntensity(5f, 11f));

        //Volleyball
        WorkoutTypeDef wtd62 = getWorkoutTypeDefinitionIfExists(62);

        // Volleyball (62) is in spinningUnsupportedTypes.
        if (wtd62 == null) {
            wtd62 = new WorkoutTypeDef(62);
            wtd62.isFavorite = false;
            wtd62.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            wtd62.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutTypeDefs.add(wtd62);
        }
        wtd62.analyticsPageName  = "<Volleyball>";
        wtd62.title = "Volleyball";
        wtd62.titleID = "Volleyball";
        wtd62.displayTitle = "Volleyball";
        wtd62.callToActionPhrase = "Ace it with Volleyball!";
        wtd62.webLockerWorkoutType = "VOLLEYBALL";
        wtd62.iconNameForLightBackground = "workout_type_volleyball";
        wtd62.iconNameForDarkBackground = "workout_type_volleyball";
        wtd62.grayIconName = "DFITVolleyballIcon";
        wtd62.carouselIconName = "workout_type_volleyball";
        wtd62.carouselPhotoName = "ActivityImage_Volleyball.jpg";
        wtd62.color = 0;
        wtd62.supportsIndoor = true;
        wtd62.supportsOutdoor = true;
        wtd62.shouldTrackRoute = false;
        wtd62.shouldTrackSpeed = false;
        wtd62.shouldTrackDistance = false;
        wtd62.usesLocomotionFeet = false;
        wtd62.usesLocomotionWheels = false;
        wtd62.defaultUsePace = false;
        wtd62.countdownSetting = 5;
        wtd62.metForIntensity = new ArrayList<>();
        // Uneven steps 3, 4, 5.5, 7, 8.
        wtd62.metForIntensity.add(new MetForIntensity(1f, 3f));
        wtd62.metForIntensity.add(new MetForIntensity(2f, 4f));
        wtd62.metForIntensity.add(new MetForIntensity(3f, 5.5f));
        wtd62.metForIntensity.add(new MetForIntensity(4f, 7f));
        wtd62.metForIntensity.add(new MetForIntensity(5f, 8f));

        //Walk
        WorkoutTypeDef wtd256 = getWorkoutTypeDefinitionIfExists(256);

        // Walk (256) is created as a favorite and kept in iSpin builds.
        if (wtd256 == null) {
            wtd256 = new WorkoutTypeDef(256);
            wtd256.isFavorite = true;
            wtd256.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            wtd256.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutTypeDefs.add(wtd256);
        }
        wtd256.analyticsPageName  = "<Walk>";
        wtd256.title = "Walk";
        wtd256.titleID = "walk";
        wtd256.displayTitle = "Walk";
        wtd256.callToActionPhrase = "Walk and enjoy!";
        wtd256.webLockerWorkoutType = "WALK";
        wtd256.carouselIconName = "workout_type_walker";
        wtd256.iconNameForLightBackground = "workout_type_walker";
        wtd256.iconNameForDarkBackground = "workout_type_walker";
        wtd256.grayIconName = "DFITGrayWalkerIcon";
        wtd256.carouselPhotoName = "ActivityImage_Walk.jpg";
        wtd256.color = 0;
        wtd256.supportsIndoor = true;
        wtd256.supportsOutdoor = true;
        wtd256.shouldTrackRoute = true;
        wtd256.shouldTrackSpeed = true;
        wtd256.shouldTrackDistance = true;
        wtd256.usesLocomotionFeet = true;
        wtd256.usesLocomotionWheels = false;
        // The third built-in that sets supportsLaps.
        wtd256.supportsLaps = true;
        wtd256.defaultUsePace = true;
        wtd256.countdownSetting = 5;
        wtd256.metForIntensity = new ArrayList<>();
        // Table from 2 to 6, the same as Dog Walk.
        wtd256.metForIntensity.add(new MetForIntensity(1f, 2f));
        wtd256.metForIntensity.add(new MetForIntensity(2f, 3f));
        wtd256.metForIntensity.add(new MetForIntensity(3f, 4f));
        wtd256.metForIntensity.add(new MetForIntensity(4f, 5f));
        wtd256.metForIntensity.add(new MetForIntensity(5f, 6f));

        //Weight Lifting
        WorkoutTypeDef wtd63 = getWorkoutTypeDefinitionIfExists(63);

        // Weight Lift (63) stays visible in iSpin builds.
        if (wtd63 == null) {
            wtd63 = new WorkoutTypeDef(63);
            wtd63.isFavorite = false;
            wtd63.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            wtd63.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutTypeDefs.add(wtd63);
        }
        wtd63.analyticsPageName  = "<WeightLift>";
        // A title lookup for "weightlift" matches here, since the space is stripped before
        // comparing.
        wtd63.title = "Weight Lift";
        wtd63.titleID = "weightlift";
        wtd63.displayTitle = "Weight Lift";
        wtd63.callToActionPhrase = "Toned and strong with Weight Lifting!";
        wtd63.webLockerWorkoutType = "WEIGHTLIFTING";
        wtd63.iconNameForLightBackground = "workout_type_weightlifting";
        wtd63.iconNameForDarkBackground = "workout_type_weightlifting";
        wtd63.grayIconName = "DFITGrayWeightLiftingIcon";
        wtd63.carouselIconName = "workout_type_weightlifting";
        wtd63.carouselPhotoName = "ActivityImage_WeightLifting.jpg";
        wtd63.color = 0;
        wtd63.supportsIndoor = true;
        wtd63.supportsOutdoor = false;
        wtd63.shouldTrackRoute = false;
        wtd63.shouldTrackSpeed = false;
        wtd63.shouldTrackDistance = false;
        wtd63.usesLocomotionFeet = false;
        wtd63.usesLocomotionWheels = false;
        wtd63.defaultUsePace = false;
        wtd63.countdownSetting = 5;
        wtd63.metForIntensity = new ArrayList<>();
        // Half steps from 6 to 8.
        wtd63.metForIntensity.add(new MetForIntensity(1f, 6f));
        wtd63.metForIntensity.add(new MetForIntensity(2f, 6.5f));
        wtd63.metForIntensity.add(new MetForIntensity(3f, 7f));
        wtd63.metForIntensity.add(new MetForIntensity(4f, 7.5f));
        wtd63.metForIntensity.add(new MetForIntensity(5f, 8f));

        //Yoga
        WorkoutTypeDef wtd65 = getWorkoutTypeDefinitionIfExists(65);

        // Yoga (65) stays visible in iSpin builds.
        if (wtd65 == null) {
            wtd65 = new WorkoutTypeDef(65);
            wtd65.isFavorite = false;
            wtd65.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            wtd65.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutTypeDefs.add(wtd65);
        }
        wtd65.analyticsPageName  = "<Yoga>";
        wtd65.title = "Yoga";
        wtd65.titleID = "yoga";
        wtd65.displayTitle = "Yoga";
        wtd65.callToActionPhrase = "Transform yourself with Yoga!";
        wtd65.webLockerWorkoutType = "YOGA";
        wtd65.iconNameForLightBackground = "workout_type_yoga";
        wtd65.iconNameForDarkBackground = "workout_type_yoga";
        wtd65.grayIconName = "DFITGrayYogaIcon";
        wtd65.carouselIconName = "workout_type_yoga";
        wtd65.carouselPhotoName = "ActivityImage_Yoga.jpg";
        wtd65.color = 0;
        wtd65.supportsIndoor = true;
        // Indoor only, so the indoors-only helper returns true.
        wtd65.supportsOutdoor = false;
        wtd65.shouldTrackRoute = false;
        wtd65.shouldTrackSpeed = false;
        wtd65.shouldTrackDistance = false;
        wtd65.usesLocomotionFeet = false;
        wtd65.usesLocomotionWheels = false;
        wtd65.defaultUsePace = false;
        wtd65.countdownSetting = 5;
        wtd65.metForIntensity = new ArrayList<>();
        // Half steps from 2 to 4.
        wtd65.metForIntensity.add(new MetForIntensity(1f, 2f));
        wtd65.metForIntensity.add(new MetForIntensity(2f, 2.5f));
        wtd65.metForIntensity.add(new MetForIntensity(3f, 3f));
        wtd65.metForIntensity.add(new MetForIntensity(4f, 3.5f));
        wtd65.metForIntensity.add(new MetForIntensity(5f, 4f));

        //Zumba
        WorkoutTypeDef wtd66 = getWorkoutTypeDefinitionIfExists(66);

        // Zumba (66) is in spinningUnsupportedTypes.
        if (wtd66 == null) {
            wtd66 = new WorkoutTypeDef(66);
            wtd66.isFavorite = false;
            wtd66.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            wtd66.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
            workoutTypeDefs.add(wtd66);
        }
        wtd66.analyticsPageName  = "<Zumba>";
        wtd66.title = "Zumba";
        wtd66.titleID = "zumba";
        wtd66.displayTitle = "Zumba";
        wtd66.callToActionPhrase = "Let Zumba move you!";
        wtd66.webLockerWorkoutType = "ZUMBA";
        wtd66.iconNameForLightBackground = "workout_type_zumba";
        wtd66.iconNameForDarkBackground = "workout_type_zumba";
        wtd66.grayIconName = "DFITZumbaIcon";
        wtd66.carouselIconName = "workout_type_zumba";
        wtd66.carouselPhotoName = "ActivityImage_Zumba.jpg";
        wtd66.color = 0;
        wtd66.supportsIndoor = true;
        wtd66.supportsOutdoor = false;
        wtd66.shouldTrackRoute = false;
        wtd66.shouldTrackSpeed = false;
        wtd66.shouldTrackDistance = false;
        wtd66.usesLocomotionFeet = false;
        wtd66.usesLocomotionWheels = false;
        wtd66.defaultUsePace = false;
        wtd66.countdownSetting = 5;
        wtd66.metForIntensity = new ArrayList<>();
        // Every level maps to 7, like Crossfit.
        wtd66.metForIntensity.add(new MetForIntensity(1f, 7f));
        wtd66.metForIntensity.add(new MetForIntensity(2f, 7f));
        wtd66.metForIntensity.add(new MetForIntensity(3f, 7f));
        wtd66.metForIntensity.add(new MetForIntensity(4f, 7f));
        wtd66.metForIntensity.add(new MetForIntensity(5f, 7f));

        // Saves once after every block has run, so a first getInstance writes the refreshed list
        // even when nothing was added; reloadDefinitions saves again after merging.
        save();
    }


    // To find a workout type def, loop through our workoutTypeDefs array and find the workout type whose workoutType matches the input workoutType.
    public static WorkoutTypeDef getWorkoutTypeDefinition(int workoutType) {

        WorkoutTypeDef dTypeDef = null;

        int i = 0;
        // getInstance is called on every pass; the first call may build the singleton, which loads
        // the file and merges the built-ins before the search starts.
        while (i < getInstance().workoutTypeDefs.size()){
            dTypeDef = getInstance().workoutTypeDefs.get(i);
            if (workoutType == dTypeDef.workoutType){
                break;
            }
            // Reset after a miss, so leaving the loop by running out of entries yields null rather
            // than the last entry examined. A match leaves by break with the entry still set.
            dTypeDef = null;
            i++;
        }

        if (dTypeDef == null) // In case we can't find it, at least give them something to work with.  It'll at least have good defaults.
        {
            // The fallback scans the whole list and keeps the last entry whose id equals
            // WorkoutType.OTHER. If no entry has that id, null is returned. Example: asking for
            // 9999 when no custom type has that id returns the OTHER entry instead.
            for (WorkoutTypeDef wType : getInstance().workoutTypeDefs) {
                if (wType.getWorkoutType() == WorkoutType.OTHER) {
                    dTypeDef = wType;
                }
            }
        }

        return dTypeDef;
    }

    //returns null if not exists
    private static WorkoutTypeDef getWorkoutTypeDefinitionIfExists(int workoutType)
    {
        // Unlike getWorkoutTypeDefinition there is no fallback: null means the id is absent, which
        // is what loadDefinitions relies on to decide whether to create an entry. With duplicate
        // ids the earliest in the list is returned.
        WorkoutTypeDef dWorkoutType =  null;
        // Reads the list through getInstance on each test. During getInstance's own build this is
        // the manager being built, because instance is set before loadDefinitions runs.
        for(int index = 0 ; index < getInstance().workoutTypeDefs.size() ; index++){
            dWorkoutType = getInstance().workoutTypeDefs.get(index);
            if (workoutType == dWorkoutType.workoutType){
                return dWorkoutType;
            }
        }
        return null;
    }


    /**
     * Removes every space from both the stored title and the argument, compares them ignoring
     * case, and returns the first match in list order, or null. Example: "weightlift" matches
     * "Weight Lift", but "Boxing" finds nothing because entry 67 is titled "Box". The argument
     * must be non-null, since replace is called on it.
     */
    public static WorkoutTypeDef getWorkoutTypeDefinitionForWorkoutTypeTitle(String title)
    {
        WorkoutTypeDef wTypeDef;

        ArrayList<WorkoutTypeDef> ar = getInstance().workoutTypeDefs;
        for (int i = 0; i < ar.size(); i++) {
            wTypeDef = ar.get(i);

            String wTitle = wTypeDef.title;
            // Compares title, not displayTitle or titleID, so what counts is the short title each
            // block assigns.
            wTitle = wTitle.replace(" ", "");

            if (wTitle != null) {
                if (wTitle.equalsIgnoreCase(title.replace(" ", ""))) {
                    return wTypeDef;
                }
            }
        }
        return null;
    }


    /**
     * Reads the static field directly instead of calling getInstance, so it returns an empty list
     * until something has built the singleton. The result is a new list holding the same entry
     * objects, so changing an entry through it changes the manager's entry, and the next save
     * writes that change.
     */
    public static ArrayList<WorkoutTypeDef> queryAllWorkoutTypeDefinitions() {

        ArrayList<WorkoutTypeDef> resultsArray = new ArrayList<>();

        if (instance != null) {
            // In iSpin builds two filters apply, dropping ids in spinningUnsupportedTypes and the
            // GPX_TCX_IMPORT entry; other builds drop only the latter.
            if ( AppBuild.isISpinBuild() ) {
                // Arrays.asList wraps the array so contains can test each id, comparing boxed
                // values with equals. Adding an id to spinningUnsupportedTypes hides that type
                // here and in every favorites query built on this method.
                List<Integer> array = Arrays.asList(spinningUnsupportedTypes);
                //Filter out workout types that not supported on spinning.
                Iterator<WorkoutTypeDef> iter = instance.workoutTypeDefs.iterator();
                while (iter.hasNext()) {
                    WorkoutTypeDef workoutTypeDef = iter.next();
                    if (!array.contains(workoutTypeDef.workoutType)) {

                        // The import entry is excluded in both branches, so it never reaches this
                        // result or the favorites results, though lookups by id still return it.
                        if (workoutTypeDef.workoutType != WorkoutType.GPX_TCX_IMPORT)
                            resultsArray.add(workoutTypeDef);
                    }
                }
            } else {
                //Show all workout types
                Iterator<WorkoutTypeDef> iter = instance.workoutTypeDefs.iterator();
                while (iter.hasNext()) {
                    WorkoutTypeDef workoutTypeDef = iter.next();
                    // Same exclusion as the iSpin branch; the result keeps the stored list's
                    // order.
                    if (workoutTypeDef.workoutType != WorkoutType.GPX_TCX_IMPORT)
                        resultsArray.add(workoutTypeDef);
                }
            }
        }

        return resultsArray;
    }

 
    /**
     * Filters the output of queryAllWorkoutTypeDefinitions by each entry's isFavorite flag, so the
     * build filter applies first. In iSpin builds a favorite whose id is in
     * spinningUnsupportedTypes is still left out. In a fresh list the favorites are Bike, Cardio,
     * Indoor Cycling, Run and Walk, plus -2 and -3 in iSpin builds, and Aerobics only if its
     * constructor default is true.
     */
    public static ArrayList<WorkoutTypeDef> queryFavoriteWorkoutTypeDefinitions()
    {
        ArrayList<WorkoutTypeDef> resultsArray = new ArrayList<>();

        ArrayList<WorkoutTypeDef> arAllTypes = queryAllWorkoutTypeDefinitions();
        // Logs the size of the filtered list, which is zero when the singleton has not been built
        // yet.
        DebugLog.i("WorkoutTypeDefManager", "arAllTypes size: " + arAllTypes.size());
        for (int i = 0; i < arAllTypes.size(); i++) {
            WorkoutTypeDef workoutType = arAllTypes.get(i);

            if (workoutType.isFavorite) {

                DebugLog.i("WorkoutTypeDefManager", "Adding favorite with title: " + workoutType.getTitle());
                resultsArray.add(workoutType);
            }

        }
        return resultsArray;
    }

    // Get the workout types marked as favorite in the activity config
    public static ArrayList<WorkoutTypeDef> queryFavoriteWorkoutTypeDefinition()
    {
        ArrayList<WorkoutTypeDef> resultsArray = new ArrayList<>();

        ArrayList<WorkoutTypeDef> arAllTypes = queryAllWorkoutTypeDefinitions();
        DebugLog.i("WorkoutTypeDefManager", "arAllTypes size: " + arAllTypes.size());
        for (int i = 0; i < arAllTypes.size(); i++) {
            WorkoutTypeDef workoutType = arAllTypes.get(i);

            // The favorite test here comes from Config.activityConfig for the entry's id, not from
            // the isFavorite field. This method and queryFavoriteWorkoutTypeDefinitions can
            // therefore return different sets, and reloadDefinitions carries over only the field.
            if (Config.activityConfig(workoutType.getWorkoutType()).isFavoriteActivity()) {

                DebugLog.i("WorkoutTypeDefManager", "Adding favorite with title: " + workoutType.getTitle());
                resultsArray.add(workoutType);
            }

        }
        return resultsArray;
    }

    /**
     * Returns the isFavorite favorites followed by a placeholder entry with id -1. The placeholder
     * is built anew on every call and is never added to the manager's list or saved. So
     * getWorkoutTypeDefinition(-1) falls back to the OTHER entry unless a custom type was given
     * that id.
     */
    public static ArrayList<WorkoutTypeDef> queryFavoriteWorkoutTypeDefinitionsWithAddOption()
    {
        ArrayList<WorkoutTypeDef> resultsArray = queryFavoriteWorkoutTypeDefinitions();

        // add "TRY A NEW ACTIVITY" button
        WorkoutTypeDef other = new WorkoutTypeDef(-1);

        // The title is read from the app's string resources at call time, while displayTitle is a
        // fixed text. Title lookups never see this entry, since it is not stored.
        other.title = ElvalioApplication.get().getString(R.string.try_something_new);
        other.displayTitle = "Try a New Activity!";
        other.carouselIconName = "workout_type_other";
        other.iconNameForLightBackground = "DFITOtherIcon";
        other.iconNameForDarkBackground = "DFITOtherIcon";
        other.grayIconName = "DFITGrayOtherIcon";
        other.carouselPhotoName = "ActivityImage_Other.jpg";
        other.color = 0;

        other.supportsIndoor = true;
        other.supportsOutdoor = true;

        other.shouldTrackRoute = true;
        other.shouldTrackSpeed = true;
        other.shouldTrackDistance = true;
        other.usesLocomotionFeet = true;
        other.usesLocomotionWheels = true;
       
        // Only dateLastSelected is set; dateLastWorkout, titleID, webLockerWorkoutType and
        // metForIntensity keep the constructor's values.
        other.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
        resultsArray.add( other );

        return resultsArray;
    }

    /**
     * Returns the largest id in the list but never less than 9000, so the first custom type gets
     * 9001 even though built-in ids reach only 2048. Example: with 9001 and 9004 stored it returns
     * 9004, and the next custom type becomes 9005. If 9004 is removed, the next new type gets
     * 9002.
     */
    private static int getHighestWorkoutType()
    {
        int highestWorkoutType = 9000;

        ArrayList<WorkoutTypeDef> ar = getInstance().workoutTypeDefs;

        for (int i=0; i < ar.size(); i++) {
            WorkoutTypeDef workoutTypeDef = ar.get(i);
            int wType = workoutTypeDef.getWorkoutType();

            if (wType > highestWorkoutType) {
                highestWorkoutType = wType;
            }
        }

        return highestWorkoutType;
    }

 
    // Creates a custom workout type and gives it the supplied workout type id
    public static WorkoutTypeDef createNewCustomTypeNamed(String sTitle,int customTypeID){

        // Delegates to the one-argument form, which already appends and saves the entry under an
        // automatic id; the id is then replaced and saved again. If customTypeID already belongs
        // to another entry, both stay in the list and id lookups return whichever comes first. An
        // id at or below 9000 does not change later automatic ids.
        WorkoutTypeDef customType = createNewCustomTypeNamed(sTitle);
        customType.workoutType = customTypeID;
        save();
        return customType;

    }
 
    /**
     * Builds an entry flagged isCustom, so reloadDefinitions keeps it. Its text and flags follow
     * the Other entry (1024), with the supplied title used for title, displayTitle and the
     * analytics name. metForIntensity, countdownSetting and carouselPhotoName stay at the
     * constructor's values, since loadDefinitions never touches non-built-in ids.
     */
    public static WorkoutTypeDef createNewCustomTypeNamed(String sTitle)
    {
        // Goes through getInstance, which may build and save the singleton before the new id is
        // chosen.
        int wType = getHighestWorkoutType() + 1;

        WorkoutTypeDef customType = new WorkoutTypeDef(wType);

        customType.isFavorite = false;
        customType.isCustom = true;
        customType.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
        customType.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");

        // Example: the title "Rowing Club" gives the analytics name "<Rowing Club>", and a later
        // title lookup for "rowingclub" returns this entry.
        customType.analyticsPageName = "<" + sTitle + ">";
        customType.title = sTitle;
        customType.titleID = "other";
        customType.displayTitle = sTitle;
        customType.callToActionPhrase = "Other";
        customType.webLockerWorkoutType = "OTHER";
        customType.carouselIconName = "workout_type_other";
        customType.iconNameForLightBackground = "workout_type_other";
        customType.iconNameForDarkBackground = "workout_type_other";
        customType.grayIconName = "DFITGrayOtherIcon";
        customType.color = 0;

        customType.supportsIndoor = true;
        customType.supportsOutdoor = true;

        customType.shouldTrackRoute = true;
        customType.shouldTrackSpeed = true;
        customType.shouldTrackDistance = true;
        customType.usesLocomotionFeet = true;
        customType.usesLocomotionWheels = true;

        // Appended to the end of the shared list, so it follows every built-in and earlier custom
        // type in query results.
        getInstance().workoutTypeDefs.add(customType);

        // Written at once, so the new type survives a clearInstance or a restart without a
        // separate save call.
        save();

        return customType;
    }


    /**
     * A null entry counts as not indoors-only. The result is true only when indoor is supported
     * and outdoor is not: Yoga gives true, Tennis with both flags gives false, and the 2048 entry
     * with neither flag gives false.
     */
    public static boolean isWorkoutTypeDefinitionIndoorsOnly(WorkoutTypeDef typeDef)
    {
        if (typeDef == null) return false;

        return ((typeDef.supportsIndoor) && !(typeDef.supportsOutdoor));
    }

    /**
     * Needs both the distance and the speed flag. Every built-in block sets route, speed and
     * distance to the same value, so for built-ins this follows shouldTrackDistance alone: Run
     * gives true, Swim gives false.
     */
    public static boolean isWorkoutTypeDefinitionSpeedAndDistanceTrackable(WorkoutTypeDef typeDef)
    {
        if (typeDef == null) return false;

        return ((typeDef.shouldTrackDistance) && (typeDef.shouldTrackSpeed));
    }

    /**
     * Compares only the id against three WorkoutType constants, so flags such as
     * usesLocomotionFeet play no part; a null entry gives false.
     */
    public static boolean isWorkoutTypeDefinitionRunWalkHike(WorkoutTypeDef typeDef)
    {
        if (typeDef == null) return false;

        return ((typeDef.workoutType == WorkoutType.RUN) ||
                (typeDef.workoutType == WorkoutType.WALK) ||
                (typeDef.workoutType == WorkoutType.HIKE));
    }

    /**
     * Compares only the id against four constants, two of them the spin home and studio types; a
     * null entry gives false.
     */
    public static boolean isWorkoutTypeDefinitionBikeSpin(WorkoutTypeDef typeDef)
    {
        if (typeDef == null) return false;

        return ((typeDef.workoutType == WorkoutType.BIKE) ||
                (typeDef.workoutType == WorkoutType.SPIN) ||
                (typeDef.workoutType == WorkoutType.SPIN_WORKOUT_TYPE_HOME) ||
                (typeDef.workoutType == WorkoutType.SPIN_WORKOUT_TYPE_STUDIO));
    }

    /**
     * True exactly when isWorkoutTypeDefinitionBikeSpin or isWorkoutTypeDefinitionRunWalkHike
     * would be, or when the id is WorkoutType.CARDIO. The id lists are written out separately, so
     * a change to either helper needs the same change here.
     */
    public static boolean isWorkoutTypeDefinitionAnOriginalWorkoutType(WorkoutTypeDef typeDef)
    {
        if (typeDef == null) return false;

        return ( (typeDef.workoutType == WorkoutType.BIKE) ||
                (typeDef.workoutType == WorkoutType.SPIN) ||
                (typeDef.workoutType == WorkoutType.SPIN_WORKOUT_TYPE_HOME) ||
                (typeDef.workoutType == WorkoutType.SPIN_WORKOUT_TYPE_STUDIO) ||
                (typeDef.workoutType == WorkoutType.RUN) ||
                (typeDef.workoutType == WorkoutType.WALK) ||
                (typeDef.workoutType == WorkoutType.HIKE) ||
                (typeDef.workoutType == WorkoutType.CARDIO) );
    }
}
