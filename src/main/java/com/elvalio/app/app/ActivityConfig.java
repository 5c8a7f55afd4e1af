/*
 * Describes the settings of one activity type: read-only identity and presentation values, getter
 * and setter pairs for dashboard, orientation, auto-scroll, voice and favorite options, and
 * read-only workout-type classification checks. Config.activityConfig builds one for each activity
 * id and hands it out only after isValid has returned true.
 */
package com.elvalio.app.app;

import com.elvalio.app.model.preferences.MetForIntensity;

import java.util.ArrayList;

public interface ActivityConfig {

    int getId();

    ArrayList<MetForIntensity> getMetForIntensity();

    void setMetForIntensity(ArrayList<MetForIntensity> metForIntensity);

    String getTitle();

    String getCarouselPhotoName();

    String getIconName();

    String lockOrientation();

    void setLockOrientation(String lockOrientation);

    boolean isDefaultDashboardEnabled();

    void setDefaultDashboardEnabled(boolean enabled);

    boolean getAutoScrollEnabled();

    void setAutoScrollEnabled(boolean enabled);

    boolean isLiveTrackingDashboard();

    void setLiveTrackingDashboard(boolean enabled);

    boolean isSpeedGraphDashboard();

    void setSpeedGraphDashboard(boolean enabled);

    boolean isRPMGraphDashboard();

    void setRPMGraphDashboard(boolean enabled);

    boolean isVideoViewDashboard();

    void setVideoViewDashboard(boolean enabled);

    int getAutoScrollDelay();

    void setAutoScrollDelay(int delay);

    boolean voiceFeedbackEnabled();

    void setVoiceFeedbackEnabled(boolean enabled);

    boolean isFavoriteActivity();

    void setFavoriteActivity(boolean favoriteActivity);

    boolean isWorkoutTypeDefinitionAnOriginalWorkoutType();

    boolean isWorkoutTypeDefinitionRunWalkHike();

    boolean isWorkoutTypeDefinitionSpeedAndDistanceTrackable();

    boolean isWorkoutTypeDefinitionBikeSpin();

    boolean isWorkoutTypeDefinitionOutdoorsOnly();

    boolean isWorkoutTypeDefinitionIndoorsOnly();

    boolean isCustom();

    /**
     * Config.activityConfig throws a RuntimeException when this returns false, so an
     * implementation's answer decides whether the activity type can be used at all.
     */
    boolean isValid();
}
