package com.elvalio.kit.workout;

import com.elvalio.app.R;
import com.elvalio.app.app.Config;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.util.DateUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Workout type definition manager: it looks up, filters and creates
 * workout type definitions held in the shared list.
 */
public class WorkoutTypeDefManager {

    private static WorkoutTypeDefManager instance; // singleton

    // Workout types that are not supported on spinning builds, not applicable to be recorded or displayed.
    static Integer[] spinningUnsupportedTypes = {11, 12, 13, 14, 16, 18, 73, 74, 23, 26, 25, 69, 30, 31, 32, 80, 40, 79,
            44, 70, 51, 53, 54, 83, 77, 58, 59, 62, 66
    };

    private ArrayList<WorkoutTypeDef> workoutTypeDefs = new ArrayList<>();


    // To find a workout type def, loop through our workoutTypeDefs array and find the workout type whose workoutType matches the input workoutType.
    public static WorkoutTypeDef getWorkoutTypeDefinition(int workoutType) {

        WorkoutTypeDef dTypeDef = null;

        int i = 0;
        while (i < getInstance().workoutTypeDefs.size()){
            dTypeDef = getInstance().workoutTypeDefs.get(i);
            if (workoutType == dTypeDef.workoutType){
                break;
            }
            // Reset on every miss, so after the loop dTypeDef is non-null only when the break was
            // reached.
            dTypeDef = null;
            i++;
        }

        if (dTypeDef == null) // In case we can't find it, at least give them something to work with.  It'll at least have good defaults.
        {
            for (WorkoutTypeDef wType : getInstance().workoutTypeDefs) {
                // No exact match, so fall back to the entry with type 1024. The loop does not
                // break, so if several entries share 1024 the last one wins. If none has 1024 the
                // method still returns null.
                if (wType.getWorkoutType() == 1024) {
                    dTypeDef = wType;
                }
            }
        }

        return dTypeDef;
    }

    //returns null if not exists
    private static WorkoutTypeDef getWorkoutTypeDefinitionIfExists(int workoutType)
    {
        WorkoutTypeDef dWorkoutType =  null;
        for(int index = 0 ; index < getInstance().workoutTypeDefs.size() ; index++){
            dWorkoutType = getInstance().workoutTypeDefs.get(index);
            if (workoutType == dWorkoutType.workoutType){
                return dWorkoutType;
            }
        }
        return null;
    }


    public static WorkoutTypeDef getWorkoutTypeDefinitionForWorkoutTypeTitle(String title)
    {
        WorkoutTypeDef wTypeDef;

        ArrayList<WorkoutTypeDef> ar = getInstance().workoutTypeDefs;
        for (int i = 0; i < ar.size(); i++) {
            wTypeDef = ar.get(i);

            String wTitle = wTypeDef.title;
            wTitle = wTitle.replace(" ", "");

            if (wTitle != null) {
                // Spaces are dropped on both sides and case is ignored, so "Mountain Bike" matches
                // "mountainbike". The first match in list order is returned. With no match the
                // result is null, with no fallback.
                if (wTitle.equalsIgnoreCase(title.replace(" ", ""))) {
                    return wTypeDef;
                }
            }
        }
        return null;
    }


    public static ArrayList<WorkoutTypeDef> queryAllWorkoutTypeDefinitions() {

        ArrayList<WorkoutTypeDef> resultsArray = new ArrayList<>();

        // This reads the field rather than calling getInstance(), so the result is an empty list
        // until the singleton exists.
        if (instance != null) {
            if ( AppBuild.isISpinBuild() ) {
                List<Integer> array = Arrays.asList(spinningUnsupportedTypes);
                //Filter out workout types that not supported on spinning.
                Iterator<WorkoutTypeDef> iter = instance.workoutTypeDefs.iterator();
                while (iter.hasNext()) {
                    WorkoutTypeDef workoutTypeDef = iter.next();
                    // The int is boxed to Integer, so contains() compares by value against the
                    // boxed array.
                    if (!array.contains(workoutTypeDef.workoutType)) {

                        // Type 2048 is left out of every result, in spinning and non-spinning
                        // builds alike.
                        if (workoutTypeDef.workoutType != 2048)
                            resultsArray.add(workoutTypeDef);
                    }
                }
            } else {
                //Show all workout types
                Iterator<WorkoutTypeDef> iter = instance.workoutTypeDefs.iterator();
                while (iter.hasNext()) {
                    WorkoutTypeDef workoutTypeDef = iter.next();
                    if (workoutTypeDef.workoutType != 2048)
                        resultsArray.add(workoutTypeDef);
                }
            }
        }

        return resultsArray;
    }

 
    public static ArrayList<WorkoutTypeDef> queryFavoriteWorkoutTypeDefinitions()
    {
        ArrayList<WorkoutTypeDef> resultsArray = new ArrayList<>();

        // This inherits the spinning filter and the 2048 exclusion. The favourite test uses the
        // type's own isFavorite flag.
        ArrayList<WorkoutTypeDef> arAllTypes = queryAllWorkoutTypeDefinitions();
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

            // The favourite test here uses the per-activity config, not WorkoutTypeDef.isFavorite,
            // so the two query methods can return different lists.
            if (Config.activityConfig(workoutType.getWorkoutType()).isFavoriteActivity()) {

                DebugLog.i("WorkoutTypeDefManager", "Adding favorite with title: " + workoutType.getTitle());
                resultsArray.add(workoutType);
            }

        }
        return resultsArray;
    }

    public static ArrayList<WorkoutTypeDef> queryFavoriteWorkoutTypeDefinitionsWithAddOption()
    {
        ArrayList<WorkoutTypeDef> resultsArray = queryFavoriteWorkoutTypeDefinitions();

        // add "TRY A NEW ACTIVITY" button
        WorkoutTypeDef other = new WorkoutTypeDef(-1);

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
       
        other.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
        resultsArray.add( other );

        return resultsArray;
    }

    private static int getHighestWorkoutType()
    {
        // The search starts at 9000, so custom ids are always above 9000. With no larger entry,
        // the first custom type gets 9001. After that, each new one is one more than the current
        // highest, e.g. 9001 → 9002.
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

        // The one-argument overload has already added this type to the shared list and saved it
        // under highest+1. The id is replaced afterwards, so the second save() is what stores the
        // supplied id.
        WorkoutTypeDef customType = createNewCustomTypeNamed(sTitle);
        customType.workoutType = customTypeID;
        save();
        return customType;

    }
 
    public static WorkoutTypeDef createNewCustomTypeNamed(String sTitle)
    {
        // A new custom type starts as non-favourite with epoch dates. It is added to the shared
        // list and saved right away.
        int wType = getHighestWorkoutType() + 1;

        WorkoutTypeDef customType = new WorkoutTypeDef(wType);

        customType.isFavorite = false;
        customType.isCustom = true;
        customType.dateLastSelected = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
        customType.dateLastWorkout = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");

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

        getInstance().workoutTypeDefs.add(customType);

        save();

        return customType;
    }


    public static boolean isWorkoutTypeDefinitionIndoorsOnly(WorkoutTypeDef typeDef)
    {
        if (typeDef == null) return false;

        // True only when the type supports indoor and not outdoor. Null gives false.
        return ((typeDef.supportsIndoor) && !(typeDef.supportsOutdoor));
    }

    public static boolean isWorkoutTypeDefinitionSpeedAndDistanceTrackable(WorkoutTypeDef typeDef)
    {
        if (typeDef == null) return false;

        // Both distance and speed tracking must be set.
        return ((typeDef.shouldTrackDistance) && (typeDef.shouldTrackSpeed));
    }

    public static boolean isWorkoutTypeDefinitionRunWalkHike(WorkoutTypeDef typeDef)
    {
        if (typeDef == null) return false;

        return ((typeDef.workoutType == 128) ||
                (typeDef.workoutType == 256) ||
                (typeDef.workoutType == 512));
    }

    public static boolean isWorkoutTypeDefinitionBikeSpin(WorkoutTypeDef typeDef)
    {
        if (typeDef == null) return false;

        // This only tests membership in these ids. Any other id, including custom ones, gives
        // false.
        return ((typeDef.workoutType == 2) ||
                (typeDef.workoutType == 4) ||
                (typeDef.workoutType == -2) ||
                (typeDef.workoutType == -3));
    }

    public static boolean isWorkoutTypeDefinitionAnOriginalWorkoutType(WorkoutTypeDef typeDef)
    {
        if (typeDef == null) return false;

        return ( (typeDef.workoutType == 2) ||
                (typeDef.workoutType == 4) ||
                (typeDef.workoutType == -2) ||
                (typeDef.workoutType == -3) ||
                (typeDef.workoutType == 128) ||
                (typeDef.workoutType == 256) ||
                (typeDef.workoutType == 512) ||
                (typeDef.workoutType == 1) );
    }

}
