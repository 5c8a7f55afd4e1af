/*
 * Holds the full settings record for one activity type: identity and display strings, icon and
 * photo names, sensor support flags, and options for tracking, dashboards, zone alerts, voice
 * feedback and laps. Instances come from the bundled JSON and the archived cache read by
 * ActivityTypeDefinitions, which looks them up by id and keeps saved per-id overrides beside the
 * base entries. copy() gives a new top-level object holding the same values. Three static
 * factories build placeholder entries for the reserved negative ids -1, -2 and -3, which have no
 * stored record.
 */
package com.elvalio.app.model.preferences;

import com.elvalio.app.R;
import com.elvalio.app.app.FDTheme;
import com.elvalio.app.app.ElvalioApplication;

import java.util.ArrayList;

@SuppressWarnings("FieldCanBeLocal")
public class ActivityTypeDefinition
{
    /**
     * Reserved id. ActivityTypeDefinitions.getDefinition answers it, like -2 and -3, with a
     * freshly built placeholder before searching any list, so a stored entry with one of these ids
     * is never returned by that lookup.
     */
    public static final int CONFIGURABLE_DEFINITION_ID = -1;

    /**
     * Key that pairs a base entry with its customized override; lookup, removal, favorites merging
     * and MET filling all compare on it.
     */
    int id;
    String type;
    String mode;
    String analyticsPageName;

    String title;
    String titleId;
    String displayTitle;
    String callToActionPhrase;
    String weblockerType;

    String carouselIconName;
    String carouselPhotoName;
    String iconName;
    String grayIconName;
    String defaultLocation;
    int gfWorkoutActivityType;
    /**
     * When the workout type for this id reports no MET values, ActivityTypeDefinitions.getInstance
     * replaces this with the list parsed from the bundled JSON for the same id, sharing that list
     * object.
     */
    ArrayList<MetForIntensity> metForIntensity;

    boolean supportsIndoor;
    boolean supportsOutdoor;
    boolean supportsHRM;
    boolean supportsFootpod;
    boolean supportsBikeCadence;
    boolean supportsBikeSpeed;
    boolean supportsBikeSpeedCadence;
    boolean supportsPedometer;
    boolean supportsPower;
    boolean supportsBridge;
    boolean supportsGPS;
    boolean supportsLaps;

    boolean shouldTrackRoute;
    boolean shouldTrackSpeed;
    boolean shouldTrackDistance;

    boolean usesLocomotionFeet;
    boolean usesLocomotionWheels;
    /**
     * Only entries with this flag set appear in getFavoriteActivities. On the ISpin build it is
     * cleared on the defaults freshly parsed from the bundled JSON, while an archived list keeps
     * its stored values.
     */
    boolean isPrimaryActivity;
    boolean usesHeartZones;
    boolean defaultUsePace;
    /**
     * When true and the entry is saved as a new id, saveCustomizedDefinition also creates a
     * workout type from title and id if no workout type with that title exists yet.
     */
    boolean isCustom;

    String color;

    int countdownSetting;
    int autoPauseSeconds;
    boolean pauseOnInterrupt;

    boolean dashboardAutoSwipe;
    int dashoardAutoSwipeDelay;
    boolean dashboardDaylightMode;
    String dashboardLockOrientation;

    /**
     * Gson fills objects created through the implicit no-arg constructor, so these initial values
     * stand whenever the JSON omits the key, as they do for the placeholders built below.
     */
    boolean liveTrackingDashboardEnabled=false;
    /**
     * Forced to true for every base and override entry by migrateDefaultDashboard.
     */
    boolean defaultDashboardEnabled;
    boolean rpmGraphDashboardEnabled=true;
    boolean speedGraphDashboardEnabled=true;
    boolean videoViewDashboardEnabled=false;
    String chartMetric1;
    String chartMetric2;

    boolean zoneAlertsAudio;
    boolean zoneAlertsNotifications;
    boolean zoneAlertsVisual;
    int zoneAlertsVisualPromptPretransitionSeconds;
    int zoneAlertsVisualPromptDurationSeconds;

    /**
     * Overwritten for every entry by changeDefaultVoiceSetting with the device-wide voice master
     * switch.
     */
    boolean voiceFeedbackOn;
    String voiceFeedbackType;
    boolean voiceFeedbackZoneName;
    boolean voiceFeedbackZoneRange;
    int voiceFeedbackCalorieTrigger;
    int voiceFeedbackElapsedSecondsTrigger;
    float voiceFeedbackDistanceTrigger;

    boolean voiceFeedbackCurrentBPMSpoken;
    boolean voiceFeedbackCaloriesSpoken;
    boolean voiceFeedbackDistanceSpoken;
    boolean voiceFeedbackElapsedTimeSpoken;
    boolean voiceFeedbackSplitTimeSpoken;
    boolean voiceFeedbackSplitAvgPaceSpoken;


    //laps
    boolean lapScreen;
    String lapTriggerType;
    float lapDistanceTrigger;
    int lapTimeMinutesTrigger;
    boolean lapAlertVibrate;
    boolean lapAlertChime;
    boolean lapAlertPopup;
    boolean lapAlertLocalNotification;
    CycleSetting indoorCycleChoice;
    CycleSetting outdoorCycleChoice;


    /**
     * Copies each field one by one into a new object, so a field added to the class must also be
     * added here or copies silently get its default. Only the top level is duplicated:
     * metForIntensity and both CycleSetting fields still point at the same objects as the source,
     * so changing their contents shows in both.
     */
    public ActivityTypeDefinition copy()
    {
        ActivityTypeDefinition copy = new ActivityTypeDefinition();

        copy.id=id;
        copy.type=type;
        copy.mode=mode;
        copy.analyticsPageName=analyticsPageName;
        copy.title=title;
        copy.titleId=titleId;
        copy.displayTitle=displayTitle;
        copy.callToActionPhrase=callToActionPhrase;
        copy.weblockerType=weblockerType;
        copy.carouselIconName=carouselIconName;
        copy.carouselPhotoName=carouselPhotoName;
        copy.iconName=iconName;
        copy.grayIconName=grayIconName;
        copy.defaultLocation=defaultLocation;
        copy.gfWorkoutActivityType=gfWorkoutActivityType;
        copy.color=color;
        copy.metForIntensity=metForIntensity;

        copy.supportsIndoor=supportsIndoor;
        copy.supportsOutdoor=supportsOutdoor;
        copy.supportsHRM=supportsHRM;
        copy.supportsFootpod=supportsFootpod;
        copy.supportsBikeCadence=supportsBikeCadence;
        copy.supportsBikeSpeed=supportsBikeSpeed;
        copy.supportsBikeSpeedCadence=supportsBikeSpeedCadence;
        copy.supportsPower=supportsPower;
        copy.supportsPedometer=supportsPedometer;
        copy.supportsBridge=supportsBridge;
        copy.supportsGPS=supportsGPS;
        copy.supportsLaps=supportsLaps;

        copy.shouldTrackRoute=shouldTrackRoute;
        copy.shouldTrackSpeed=shouldTrackSpeed;
        copy.shouldTrackDistance=shouldTrackDistance;

        copy.usesLocomotionFeet=usesLocomotionFeet;
        copy.usesLocomotionWheels=usesLocomotionWheels;
        copy.isPrimaryActivity=isPrimaryActivity;
        copy.usesHeartZones=usesHeartZones;
        copy.defaultUsePace=defaultUsePace;
        copy.isCustom=isCustom;

        copy.countdownSetting=countdownSetting;
        copy.autoPauseSeconds=autoPauseSeconds;
        copy.pauseOnInterrupt=pauseOnInterrupt;

        copy.dashboardAutoSwipe=dashboardAutoSwipe;
        copy.dashoardAutoSwipeDelay=dashoardAutoSwipeDelay;
        copy.dashboardDaylightMode=dashboardDaylightMode;
        copy.dashboardLockOrientation=dashboardLockOrientation;
        copy.liveTrackingDashboardEnabled=liveTrackingDashboardEnabled;
        copy.defaultDashboardEnabled=defaultDashboardEnabled;
        copy.rpmGraphDashboardEnabled=rpmGraphDashboardEnabled;
        copy.speedGraphDashboardEnabled=speedGraphDashboardEnabled;
        copy.videoViewDashboardEnabled=videoViewDashboardEnabled;
        copy.chartMetric1=chartMetric1;
        copy.chartMetric2=chartMetric2;

        copy.zoneAlertsAudio=zoneAlertsAudio;
        copy.zoneAlertsNotifications=zoneAlertsNotifications;
        copy.zoneAlertsVisual=zoneAlertsVisual;
        copy.zoneAlertsVisualPromptPretransitionSeconds=zoneAlertsVisualPromptPretransitionSeconds;
        copy.zoneAlertsVisualPromptDurationSeconds=zoneAlertsVisualPromptDurationSeconds;

        copy.voiceFeedbackOn=voiceFeedbackOn;
        copy.voiceFeedbackType=voiceFeedbackType;
        copy.voiceFeedbackZoneName=voiceFeedbackZoneName;
        copy.voiceFeedbackZoneRange=voiceFeedbackZoneRange;
        copy.voiceFeedbackCalorieTrigger=voiceFeedbackCalorieTrigger;
        copy.voiceFeedbackElapsedSecondsTrigger=voiceFeedbackElapsedSecondsTrigger;
        copy.voiceFeedbackDistanceTrigger=voiceFeedbackDistanceTrigger;
        copy.voiceFeedbackCurrentBPMSpoken=voiceFeedbackCurrentBPMSpoken;
        copy.voiceFeedbackCaloriesSpoken=voiceFeedbackCaloriesSpoken;
        copy.voiceFeedbackDistanceSpoken=voiceFeedbackDistanceSpoken;
        copy.voiceFeedbackElapsedTimeSpoken=voiceFeedbackElapsedTimeSpoken;
        copy.voiceFeedbackSplitTimeSpoken=voiceFeedbackSplitTimeSpoken;
        copy.voiceFeedbackSplitAvgPaceSpoken=voiceFeedbackSplitAvgPaceSpoken;

        copy.lapScreen=lapScreen;
        copy.lapTriggerType=lapTriggerType;
        copy.lapDistanceTrigger=lapDistanceTrigger;
        copy.lapTimeMinutesTrigger=lapTimeMinutesTrigger;
        copy.lapAlertVibrate =lapAlertVibrate;
        copy.lapAlertChime=lapAlertChime;
        copy.lapAlertPopup=lapAlertPopup;
        copy.lapAlertLocalNotification=lapAlertLocalNotification;
        copy.indoorCycleChoice=indoorCycleChoice;
        copy.outdoorCycleChoice=outdoorCycleChoice;

        return copy;
    }

    /**
     * Builds a new placeholder on each call for the reserved id -1. Only id, title, icon and photo
     * are set, and every other field keeps its default of false, 0 or null, or the initializers
     * above. The title is read from a string resource through the running application instance, so
     * it follows the current locale.
     */
    public static ActivityTypeDefinition getUpConfigurableDefinition()
    {
        ActivityTypeDefinition def = new ActivityTypeDefinition();
        def.id = CONFIGURABLE_DEFINITION_ID;
        def.title = ElvalioApplication.get().getString(R.string.try_something_new);
        def.iconName = "DFITOtherIcon";
        def.carouselPhotoName = "ActivityImage_Other.jpg";

        return def;
    }

    /**
     * Placeholder for reserved id -2 with a fixed title. The icon is chosen from the theme at call
     * time, so a theme change shows on the next call but not in objects already returned.
     */
    public static ActivityTypeDefinition getSpinHomeDefinition()
    {
        ActivityTypeDefinition def = new ActivityTypeDefinition();
        def.id = -2;
        def.title = "HOME";

        if(FDTheme.isDarkTheme()){
            def.iconName = "DFITSpinWhiteIcon";
        }else{
            def.iconName = "DFITSpinBlackIcon";
        }

        def.carouselPhotoName = "ActivityImage_IndoorCycling.jpg";

        return def;
    }

    /**
     * Same as the home placeholder, but for id -3 and with its own photo name.
     */
    public static ActivityTypeDefinition getSpinStudioDefinition()
    {
        ActivityTypeDefinition def = new ActivityTypeDefinition();
        def.id = -3;
        def.title = "STUDIO";
        if(FDTheme.isDarkTheme()){
            def.iconName = "DFITSpinWhiteIcon";
        }else{
            def.iconName = "DFITSpinBlackIcon";
        }

        def.carouselPhotoName = "ActivityImage_IndoorCycling_Studio.jpg";

        return def;
    }
}
