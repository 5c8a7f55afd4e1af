/*
 * Describes one workout type, either a built-in one whose titles come from Android string
 * resources keyed by its numeric type, or a custom one whose titles are stored strings. The fields
 * are package-visible, so other code in the package fills them in after one of the two
 * constructors runs. The title, display title and call-to-action getters choose between a resource
 * lookup and stored values using isCustom and a workoutType of -1. The icon getters also check the
 * current theme. The indoor/outdoor, trackability and type-group checks derive their answers from
 * the boolean flags and the workoutType code.
 */
package com.elvalio.kit.workout;

import android.content.res.Resources;

import com.elvalio.app.app.FDTheme;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.app.model.preferences.MetForIntensity;
import com.elvalio.kit.development.DebugLog;

import java.util.ArrayList;
import java.util.Date;

/**
 * WorkoutTypeDef defines a workout type, either standard or custom.
 * Standard workout types take their title from the string resources.
 */
public class WorkoutTypeDef {
    // standard workout type:  title is retrieved from the string resources
    // custom workout type:  title is user-defined

    // standard workout type properties
    int workoutType;
    
    // custom workout type properties
    String title;
    /**
     * Read by getIconName according to FDTheme.isDarkTheme(), except for the three spin types,
     * which get fixed names.
     */
    String iconNameForLightBackground;
    String iconNameForDarkBackground;
    
    // optional
    int color;
	String titleID;
	String displayTitle;

    String analyticsPageName;
    String grayIconName;
    String webLockerWorkoutType;
    
    boolean shouldTrackSpeed;
    boolean shouldTrackDistance;
    boolean shouldTrackRoute;

    boolean usesLocomotionFeet;
    boolean usesLocomotionWheels;

    String callToActionPhrase;
    boolean supportsIndoor;
    boolean supportsOutdoor;
    boolean defaultUsePace;
    boolean supportsLaps;

    // used by preferences
    int workoutCount;
    Date dateLastWorkout;
    Date dateLastSelected;
    boolean isCustom;
    boolean isFavorite;
    int countdownSetting;

    String carouselIconName;
    String carouselPhotoName;
    
    // default caloriesPer values from met value
    ArrayList<MetForIntensity> metForIntensity;

    // obvious accessors
public int getWorkoutType() {
	return workoutType;
}

public String getAnalyticsPageName() {
	return analyticsPageName;
}

public String getWebLockerWorkoutType() {
	return webLockerWorkoutType;
}

/**
 Standard types look up their title in the string resources under "eco" + workout type.
 */
public String getTitle() {
        // Custom definitions and a workoutType of -1 skip the lookup and return the stored title
        // field, which stays null unless package code sets it.
        if (!isCustom() && workoutType != -1 ) {
            String modifiedWorkoutType = "eco"+workoutType;
            Resources res = ElvalioApplication.get().getResources();
            // getIdentifier yields 0 when no string of that name exists, and getString(0) then
            // throws; the catch logs this and the method returns the empty string instead of
            // failing.
            int resourceID = res.getIdentifier(modifiedWorkoutType, "string",
                                               ElvalioApplication.get().getPackageName());
            String value = "";
            try {
                value = ElvalioApplication.get().getString(resourceID);
            } catch (Exception e) {
                DebugLog.e("WorkoutTypeDef", "resource not found: "+e);
            }
            return value;
        }
        else
            return title;
}

public String getTitleId() {
	return titleID;
}

public String getWorkoutTypeStringForAnalytics() {
    return analyticsPageName;
}

/**
 * Uses the same resource lookup as getTitle, so for standard types both return the same text; only
 * custom or -1 definitions can differ, through the separate displayTitle and title fields.
 */
public String getDisplayTitle() {
    if (!isCustom() && workoutType != -1)
    {
        String modifiedWorkoutType = "eco"+workoutType;
        Resources res = ElvalioApplication.get().getResources();
        int resourceID = res.getIdentifier(modifiedWorkoutType, "string",
                ElvalioApplication.get().getPackageName());
        String value = "";
        try {
            value = ElvalioApplication.get().getString(resourceID);
        } catch (Exception e) {
            DebugLog.e("WorkoutTypeDef", "resource not found: "+e);
        }
        return value;
    }
    else {
        return displayTitle;
    }
}

/**
 * The three spin codes always get the fixed indoor-cycling names and ignore the stored icon
 * fields; dark or light is decided at call time, so the result follows theme changes.
 */
public String getIconName() {
    if (workoutType == WorkoutType.SPIN
            || workoutType == WorkoutType.SPIN_WORKOUT_TYPE_HOME
            || workoutType == WorkoutType.SPIN_WORKOUT_TYPE_STUDIO) {
        return FDTheme.isDarkTheme() ? "workout_type_indoorcycling_dark" : "workout_type_indoorcycling_light";
    }
    else {
        // Every other type gets the stored icon name that matches the theme.
        return FDTheme.isDarkTheme() ? iconNameForDarkBackground : iconNameForLightBackground;
    }
}

public String getCarouselImageName() {
    if (workoutType == WorkoutType.SPIN
            || workoutType == WorkoutType.SPIN_WORKOUT_TYPE_HOME
            || workoutType == WorkoutType.SPIN_WORKOUT_TYPE_STUDIO) {
        return FDTheme.isDarkTheme() ? "workout_type_indoorcycling_dark" : "workout_type_indoorcycling_light";
    }
    else {
        // Non-spin types get carouselIconName whatever the theme, unlike getIconName.
        return carouselIconName;
    }
}


public String getCarouselPhotoName() {
    return carouselPhotoName;
}

public int getColor() {
    return color;
}

public Date getLastSelectedDate() {
    return dateLastSelected;
}

public void setLastSelectedDate(Date date) {
    this.dateLastSelected = date;
}


public int getWorkoutCount() {
    return workoutCount;
}
public void setWorkoutCount(int value) {
    workoutCount = value;
}

public boolean isFavorite() {
    return isFavorite;
}
public void setFavorite(boolean value) {
    isFavorite = value;
}

public boolean isCustom() {
    return isCustom;
}
public void setCustom(boolean value){
    isCustom = value;
}

public boolean supportsLaps() {
    return supportsLaps;
}

public boolean shouldTrackSpeed() {
    return shouldTrackSpeed;
}

public boolean usesLocomotionWheels() {
    return usesLocomotionWheels;
}


 public boolean supportsIndoor() {
     return supportsIndoor;
 }

public boolean supportsOutdoor() {
    return supportsOutdoor;
}

public boolean shouldTrackRoute() {
    return shouldTrackRoute;
}

public boolean shouldTrackDistance() {
    return shouldTrackDistance;
}

public boolean isDefaultUsePace() { return defaultUsePace; }


// falls back to the display title when no phrase is set
public String getCallToActionPhrase() {
    // For a standard type the fallback is the resource string, which is empty when the resource is
    // missing.
    return callToActionPhrase == null ? getDisplayTitle() : callToActionPhrase;
}

public boolean isWorkoutTypeDefinitionIndoorsOnly()
{
	// A definition flagged for both settings, or for neither, is neither indoors-only nor
	// outdoors-only.
	return supportsIndoor && !supportsOutdoor;
}

public boolean isWorkoutTypeDefinitionOutdoorsOnly()
{
	return supportsOutdoor && !supportsIndoor;
}

public boolean isWorkoutTypeDefinitionSpeedAndDistanceTrackable() {
	return shouldTrackDistance && shouldTrackSpeed;
}

public boolean isWorkoutTypeDefinitionRunWalkHike() {
	// pace
    if (workoutType == WorkoutType.RUN || workoutType == WorkoutType.WALK || workoutType == WorkoutType.HIKE
            || workoutType == WorkoutType.TREADMILLWALK || workoutType == WorkoutType.TREADMILLRUN || workoutType == WorkoutType.DOGWALKING)
    		return true;
    else
    	return false;
}

public boolean isWorkoutTypeDefinitionBikeSpin() {
	// speed
    if (workoutType == WorkoutType.BIKE || workoutType == WorkoutType.MOUNTAINBIKE || workoutType == WorkoutType.MOUNTAINBIKING
            || workoutType == WorkoutType.SPIN || workoutType == WorkoutType.SPIN_WORKOUT_TYPE_STUDIO || workoutType == WorkoutType.SPIN_WORKOUT_TYPE_HOME)
    		return true;
    else
    	return false;
}

public boolean isWorkoutTypeDefinitionSpinning() {
    if (workoutType == WorkoutType.SPIN || workoutType == WorkoutType.SPIN_WORKOUT_TYPE_STUDIO
            || workoutType == WorkoutType.SPIN_WORKOUT_TYPE_HOME)
            return true;
    else
    	return false;
}

public boolean isWorkoutTypeDefinitionAnOriginalWorkoutType() {
    if (workoutType == WorkoutType.BIKE || workoutType == WorkoutType.RUN
            || workoutType == WorkoutType.WALK || workoutType == WorkoutType.HIKE || workoutType == WorkoutType.CARDIO)
            return true;
    else
    	return false;
}

public boolean hasMetForIntensity() {
    return (metForIntensity != null && metForIntensity.size() > 0);
}

public float getMetForIntensity(int intensity) {
    // Linear scan that returns the first entry whose intensity matches exactly, so with duplicates
    // the earlier one wins, and with no match it returns 0f; it iterates metForIntensity directly,
    // so callers check hasMetForIntensity first when the list may be null.
    for (MetForIntensity value:metForIntensity) {
        if (value.getIntensity() == intensity) return value.getValue();
    }
    return 0f;
}


/**
 * Only displayTitle is set; workoutType stays 0 and isCustom stays false until setCustom(true),
 * and until then getDisplayTitle looks up the resource for type 0 instead of returning this title.
 */
public WorkoutTypeDef(String displayTitle) {
    // creation of a custom workout type
    this.displayTitle = displayTitle;
}

/**
 * Sets only the type code; flags, icon names and titles keep their defaults of false, 0 or null
 * until package code assigns them.
 */
public WorkoutTypeDef(int workoutTypeForResourceRetrieval) {
    this.workoutType = workoutTypeForResourceRetrieval;
}
}
