/*
 * Wraps the ActivityTypeDefinition for one workout type and exposes its fields as an
 * ActivityConfig. An unknown type gets a definition built from a copy of definition 1024, filled
 * from WorkoutTypeDef, marked custom and saved at once. Getters read the wrapped definition
 * directly; most setters write one field and then save the whole definition, while
 * setAutoScrollEnabled, setAutoScrollDelay and setMetForIntensity only change the field and rely
 * on a later save. The six isWorkoutTypeDefinition checks return false regardless of the
 * definition.
 */
package com.elvalio.app.model.preferences;

import com.elvalio.app.app.ActivityConfig;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.kit.workout.WorkoutTypeDef;
import com.elvalio.kit.workout.WorkoutTypeDefManager;

import java.util.ArrayList;

public class ActivityConfigImpl implements ActivityConfig {

    private ActivityTypeDefinition definition;

    /**
     * Only types with no stored definition take the custom path; the id is taken from
     * WorkoutTypeDef.getWorkoutType(), and the saved copy is then what getDefinition finds next
     * time.
     */
    public ActivityConfigImpl(int workoutType) {
        definition = ActivityTypeDefinitions.getDefinition(workoutType);

        if (definition == null) {
            WorkoutTypeDef workoutTypeDef = WorkoutTypeDefManager.getWorkoutTypeDefinition(workoutType);
            // base custom types on a copy of definition 1024
            definition = ActivityTypeDefinitions.getDefinition(1024).copy();
            definition.id = workoutTypeDef.getWorkoutType();
            definition.isCustom = true;
            definition.title = workoutTypeDef.getTitle();
            definition.displayTitle = workoutTypeDef.getDisplayTitle();
            ActivityTypeDefinitions.saveCustomizedDefinition(definition);
        }
    }

    /**
     * Fixed answer, independent of the wrapped definition; the same holds for the five checks
     * below.
     */
    @Override
    public boolean isWorkoutTypeDefinitionSpeedAndDistanceTrackable() {
        return false;
    }

    @Override
    public boolean isWorkoutTypeDefinitionAnOriginalWorkoutType() {
        return false;
    }

    @Override
    public boolean isWorkoutTypeDefinitionIndoorsOnly() {
        return false;
    }

    @Override
    public boolean isWorkoutTypeDefinitionOutdoorsOnly() {
        return false;
    }

    @Override
    public boolean isWorkoutTypeDefinitionRunWalkHike() {
        return false;
    }

    @Override
    public boolean isWorkoutTypeDefinitionBikeSpin() {
        return false;
    }

    /**
     * Saves the entire definition, so any unsaved changes, such as the auto-scroll fields, are
     * written along with the field just set.
     */
    private void savePreferences() {
        ActivityTypeDefinitions.saveCustomizedDefinition(definition);
    }

    @Override
    public boolean isValid() {
        return (definition != null);
    }

    @Override
    public int getId() {
        return definition.id;
    }

    /**
     * Non-custom types with a positive id use the string resource named "eco" plus the id, e.g. id
     * 7 looks up eco7; getIdentifier returns 0 when no such resource exists, and then, as for
     * custom types or ids of 0 or less, the stored title is returned.
     */
    @Override
    public String getTitle() {
        if (!isCustom() && getId() > 0) {
            String resourceName = "eco" + getId();
            int resId = ElvalioApplication.get().getResources().getIdentifier(resourceName, "string",
                    ElvalioApplication.get().getPackageName());

            String translatedTitle = resId != 0 ? ElvalioApplication.get().getString(resId) : null;
            if (translatedTitle != null)
                return translatedTitle;
        }

        return definition.title;
    }

    @Override
    public String getIconName() {
        return definition.iconName;
    }

    @Override
    public String getCarouselPhotoName() {
        return definition.carouselPhotoName;
    }

    @Override
    public boolean isCustom() {
        return definition.isCustom;
    }

    @Override
    public boolean getAutoScrollEnabled() {
        return definition.dashboardAutoSwipe;
    }

    /**
     * Does not save; the value is written only when another setter calls savePreferences.
     */
    @Override
    public void setAutoScrollEnabled(boolean newValue) {
        definition.dashboardAutoSwipe = newValue;
    }

    @Override
    public int getAutoScrollDelay() {
        return definition.dashoardAutoSwipeDelay;
    }

    @Override
    public void setAutoScrollDelay(int delay) {
        definition.dashoardAutoSwipeDelay = delay;
    }

    @Override
    public boolean isFavoriteActivity() {
        return definition.isPrimaryActivity;
    }

    @Override
    public void setFavoriteActivity(boolean isPrimaryActivity) {
        definition.isPrimaryActivity = isPrimaryActivity;

        savePreferences();
    }

    @Override
    public boolean voiceFeedbackEnabled() {
        return definition.voiceFeedbackOn;
    }

    @Override
    public void setVoiceFeedbackEnabled(boolean enable) {
        definition.voiceFeedbackOn = enable;
        savePreferences();
    }

    @Override
    public String lockOrientation() {
        return definition.dashboardLockOrientation;
    }

    @Override
    public void setLockOrientation(String orientation) {
        definition.dashboardLockOrientation = orientation;
        savePreferences();
    }

    @Override
    public boolean isDefaultDashboardEnabled() {
        return definition.defaultDashboardEnabled;
    }

    @Override
    public void setDefaultDashboardEnabled(boolean enable) {
        definition.defaultDashboardEnabled = enable;
        savePreferences();
    }

    @Override
    public boolean isLiveTrackingDashboard() {
        return definition.liveTrackingDashboardEnabled;
    }

    @Override
    public void setLiveTrackingDashboard(boolean enable) {
        definition.liveTrackingDashboardEnabled = enable;
        savePreferences();
    }

    @Override
    public boolean isRPMGraphDashboard() {
        return definition.rpmGraphDashboardEnabled;
    }

    @Override
    public void setRPMGraphDashboard(boolean enable) {
        definition.rpmGraphDashboardEnabled = enable;
        savePreferences();
    }

    @Override
    public boolean isSpeedGraphDashboard() {
        return definition.speedGraphDashboardEnabled;
    }

    @Override
    public void setSpeedGraphDashboard(boolean enable) {
        definition.speedGraphDashboardEnabled = enable;
        savePreferences();
    }

    @Override
    public boolean isVideoViewDashboard() {
        return definition.videoViewDashboardEnabled;
    }

    @Override
    public void setVideoViewDashboard(boolean enable) {
        definition.videoViewDashboardEnabled = enable;
        savePreferences();
    }

    /**
     * Stores the caller's list reference without saving, so later changes to that list show in the
     * definition.
     */
    @Override
    public void setMetForIntensity(ArrayList<MetForIntensity> valueList) {
        definition.metForIntensity = valueList;
    }

    /**
     * Returns the definition's own list, so changes made through it alter the definition.
     */
    @Override
    public ArrayList<MetForIntensity> getMetForIntensity() {
        return definition.metForIntensity;
    }
}
