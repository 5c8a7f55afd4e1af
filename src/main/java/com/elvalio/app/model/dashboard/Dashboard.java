/*
 * Models one workout dashboard: an ordered list of metric sections, the activity types it applies
 * to, and a pending sync action, plus an enum of built-in chart and map dashboards. Sensor-based
 * layouts are built when a default dashboard is created. Built-in dashboards keep an empty stored
 * section list, and getSections builds theirs from the current sensors on each call. isEnabled and
 * setEnabled read and write one shared encoding of the activityTypes list. For sync, toJson and
 * toMap send either the server id or the temporary id depending on status, and
 * fromJson/updateWithJson build or refresh a dashboard from a server reply.
 */
package com.elvalio.app.model.dashboard;

import com.elvalio.app.R;
import com.elvalio.app.app.FDTheme;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.app.util.SyncUtil;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.commerce.MembershipAccess;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.sensors.ActiveSensors;
import com.elvalio.kit.sensors.SensorList;
import com.elvalio.kit.util.StringUtil;
import com.elvalio.kit.workout.WorkoutManager;
import com.elvalio.kit.workout.WorkoutTypeDef;
import com.elvalio.kit.workout.WorkoutTypeDefManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Dashboard {
    private static final String TAG = "Dashboard";
    /**
     * Status codes kept in status and sent as "action". A marks a dashboard the server has not
     * seen yet, which makes serialization send tempId instead of id.
     */
    private static final String STATUS_ADD = "A";
    private static final String STATUS_DELETE = "D";
    private static final String STATUS_UPDATE = "U";
    /**
     * Sentinel activity type that flips the meaning of activityTypes. When present, the other
     * entries are types the dashboard is turned off for; when absent, the entries are the types it
     * is turned on for.
     */
    public static final int GLOBAL_DASHBOARD_ACTIVIY_TYPE_ON = -1;
    /**
     * Shared Gson used in both directions for activityTypes and sections. The date format applies
     * to any Date fields inside sections, and complex map key serialization writes maps with
     * non-string keys as arrays of key/value pairs.
     */
    private static final Gson gson = new GsonBuilder().
            setDateFormat("yyyy-MM-dd'T'HH:mm:ss").
            enableComplexMapKeySerialization().
            create();

    /**
     * Server-side id. A new dashboard starts with a generated temp id here, which updateWithJson
     * overwrites from the reply. Default and built-in dashboards set it to a fixed string.
     */
    private String id;
    private String name;
    /**
     * Client-generated id sent as "tempId" while status is A. Built-in dashboards set it to their
     * Keys string, and that is what isPrebuilt tests.
     */
    private String tempID;
    /**
     * Either a plain list of enabled activity types, or GLOBAL_DASHBOARD_ACTIVIY_TYPE_ON plus the
     * excluded types.
     */
    private List<Integer> activityTypes;
    private List<DashboardSection> sections;
    /**
     * Pending sync action: one of the STATUS_ codes, or null when nothing is pending. Any non-null
     * value counts as pending upload.
     */
    private String status;

    /**
     * Leaves every field null, status included, so a dashboard from fromJson is not pending upload
     * until a status is set.
     */
    private Dashboard() {
    }

    /**
     * Creates a dashboard with fresh ids, enabled for one activity type and marked new. Sections
     * are filled from getDefaultSections only if the newly generated tempID matches a Keys value.
     * The built-in factories assign their key after this constructor returns, so their sections
     * stay empty here.
     */
    public Dashboard(int activityType) {
        this.id = SyncUtil.constructUniqueTempId();
        this.tempID = SyncUtil.constructUniqueTempId();
        this.activityTypes = new ArrayList<>();
        this.activityTypes.add(activityType);
        this.sections = new ArrayList<>();

        if (isUnmodifiedDefault()) {
            this.sections = getDefaultSections(tempID);
        }

        // Marks the dashboard new, so its first upload carries tempId rather than id.
        this.status = STATUS_ADD;
    }

    /**
     * True for a built-in dashboard whose stored list is still empty. getSections then substitutes
     * a layout built from the sensors present at call time.
     */
    private boolean isUnmodifiedDefault() {
        return sections.isEmpty() && isPrebuilt();
    }

    /**
     * Matches the ids produced by getDefault, e.g. "default_4_dashboard". Keys strings such as
     * "default_dashboard_map" start with the prefix but end differently, so they return false.
     */
    public static boolean isDefault(String id) {
        return (id != null && id.startsWith("default_") && id.endsWith("_dashboard"));
    }

    /**
     * Reads the number between the first and second underscore: "default_4_dashboard" gives 4 and
     * "default_-2_dashboard" gives -2. An id with no second part throws
     * ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException, so
     * callers should test isDefault first.
     */
    static int getActivityTypeForDefault(final String id) {
        final String[] parts = id.split("_");
        final int activityType = Integer.parseInt(parts[1]);
        DebugLog.i(TAG, "getActivityType: " + id + " is returning: " + activityType);
        return activityType;
    }

    /**
     * The constructor marks the dashboard new and enabled for activityType. The id is then
     * replaced with the fixed default_<type>_dashboard form, and setupDefault discards the
     * sections and builds a layout from the sensors and the workout active at this moment.
     */
    public static Dashboard getDefault(int activityType) {
        Dashboard defaultDashboard = new Dashboard(activityType);
        defaultDashboard.id = "default_" + activityType + "_dashboard";
        defaultDashboard.name = ElvalioApplication.get().getString(R.string.default_dashboard);
        defaultDashboard.setupDefault(activityType);
        return defaultDashboard;
    }

    /**
     * Compares case-insensitively against the Keys strings. A dashboard counts as built-in only if
     * its tempID was set to a key, as the factories do or as a server reply with that tempId does.
     */
    public boolean isPrebuilt() {
        return Keys.contains(tempID);
    }

    public boolean isPrebuiltEnabled() {
        boolean enabled = true;
        // The membership check runs on every call, even for dashboards where its result is not
        // used.
        final boolean isLegacyOrPremium = MembershipAccess.isLegacyOrPremiumMember(ElvalioApplication.get());

        // Prebuilt dashboards other than the map require a legacy or premium membership
        if (isPrebuilt() && !tempID.equalsIgnoreCase(Keys.Map.toString())) {
            enabled = isLegacyOrPremium;
        }
        return enabled;
    }

    public int getIcon() {
        // Returns -1 for a custom dashboard, as getIconColor does. getKeysByValue matches
        // case-sensitively and falls back to HeartChart, so a tempID that differs from its key
        // only in case gets the heart icon and colour.
        return isPrebuilt() ? Keys.getKeysByValue(tempID).getIcon() : -1;
    }

    public int getIconColor() {
        return isPrebuilt() ? Keys.getKeysByValue(tempID).getIntColor() : -1;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getTempID() {
        return tempID;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<Integer> getActivityTypes() {
        return activityTypes;
    }

    public List<DashboardSection> getSections() {
        // Use this for display. For an untouched built-in dashboard it returns a newly built list,
        // so edits to that list are not kept.
        if (isUnmodifiedDefault()) return getDefaultSections(tempID);
        return sections;
    }

    public List<DashboardSection> getSectionsDirect() {
        // Returns the stored list as is. This is empty for untouched built-in dashboards, and it
        // is what toJson and toMap send.
        return sections;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public boolean isDashboardNewSinceLastSync() {
        // Only this status makes toJson and toMap send tempId.
        return STATUS_ADD.equals(status);
    }

    public boolean isPendingUpload() {
        // True for any of A, D or U.
        return status != null;
    }

    public boolean isDeleted() {
        return STATUS_DELETE.equals(status);
    }

    /**
     * Tells whether this dashboard should be shown for an activity of the given type.
     */
    public boolean isEnabled(int activityType) {
        // The membership gate comes first, so a locked built-in dashboard is off for every type.
        // Example: with [-1, 3] the result is false for 3 and true for 5; with [3] it is true for
        // 3 only.
        if (!isPrebuiltEnabled()) {
            return false;
        }
        // In global mode, every entry other than the sentinel is an exclusion, so the test is
        // inverted.
        if (activityTypes.contains(GLOBAL_DASHBOARD_ACTIVIY_TYPE_ON)) {
            return !activityTypes.contains(activityType);
        }
        return activityTypes.contains(activityType);
    }

    /**
     * Sets the flag for whether or not this dashboard is enabled for the given activity type.
     */
    public void setEnabled(int activityType, boolean enabled) {
        // Switching global mode on or off discards every per-type entry, so earlier inclusions or
        // exclusions are lost. Enabling leaves just [-1]. Disabling leaves an empty list, which
        // isEnabled reads as off for every type.
        if (activityType == GLOBAL_DASHBOARD_ACTIVIY_TYPE_ON) {
            activityTypes.clear();
            if (enabled) activityTypes.add(activityType);
        } else {
            // In global mode the meaning inverts: disabling adds an exclusion and enabling removes
            // one. Example: [-1] after setEnabled(3, false) becomes [-1, 3], and setEnabled(3,
            // true) returns it to [-1].
            if (activityTypes.contains(GLOBAL_DASHBOARD_ACTIVIY_TYPE_ON)) {
                if (!enabled) {
                    activityTypes.add(activityType);
                } else {
                    // Integer.valueOf selects remove(Object) instead of remove(int index). Only
                    // the first matching entry is removed, and adding the same type twice stores
                    // it twice.
                    activityTypes.remove(Integer.valueOf(activityType));
                }
            } else {
                if (enabled) {
                    activityTypes.add(activityType);
                } else {
                    activityTypes.remove(Integer.valueOf(activityType));
                }
            }
        }
    }

    /**
     * Rebuilds sections from scratch, using the sensors enabled in SensorList, the workout type's
     * pace preference and the active workout. Layouts are chosen in this priority: PST assessment
     * routine, power-based spin layout, indoor without a speed source, then layouts keyed by heart
     * sensor and speed source. Every layout here has four sections.
     */
    private void setupDefault(int activityType) {
        sections = new ArrayList<>();
        WorkoutTypeDef workoutTypeDef = WorkoutTypeDefManager.getWorkoutTypeDefinition(activityType);
        boolean hasHRM = SensorList.getInstance(ElvalioApplication.get()).isHeartSensorEnabled();
        boolean hasBikeRPM = SensorList.getInstance(ElvalioApplication.get()).isCadenceSensorEnabled();
        boolean hasFootPod = SensorList.getInstance(ElvalioApplication.get()).isFootPodSensorEnabled();
        boolean hasPM = SensorList.getInstance(ElvalioApplication.get()).isPowerSensorEnabled();
        boolean usePace = workoutTypeDef.isDefaultUsePace();
        boolean usesGPS = SensorList.getInstance(ElvalioApplication.get()).isGPSSensorEnabled();


        // A paired power meter is treated as also supplying cadence. This happens before the
        // filtering below, so cadence can still be dropped for activity types where it does not
        // matter.
        if (hasPM && !hasBikeRPM) {
            hasBikeRPM = true;
        }

        // Each of these three flags survives only if ActiveSensors says that paired sensor matters
        // for this activity type. The heart sensor and GPS flags are not filtered.
        hasPM = hasPM && ActiveSensors.pairedSensorMattersForWorkout(4, activityType);
        hasBikeRPM = hasBikeRPM && ActiveSensors.pairedSensorMattersForWorkout(2, activityType);
        hasFootPod = hasFootPod && ActiveSensors.pairedSensorMattersForWorkout(6, activityType);

        // Computed from the filtered flags, so a cadence sensor ignored for this activity does not
        // count as a speed source.
        boolean hasSpeed = (usesGPS || hasFootPod || hasBikeRPM);

        // The routine check comes first and overrides every sensor-based layout.
        // setupDefaultForSpinPowerPSTAssessment replaces the list itself.
        if (WorkoutManager.getInstance().getActiveWorkout() != null && WorkoutManager.getInstance().getActiveWorkout().getWorkout().getRoutineDef() != null &&
                WorkoutManager.getInstance().getActiveWorkout().getWorkout().getRoutineDef().getId().equals("PSTAssess")) {
            // PST assessment dashboard builder
            setupDefaultForSpinPowerPSTAssessment();
        } else if ((activityType == 4 || activityType == -2 || activityType == -3) && hasPM) {
            // Depends on the reset at the top of setupDefault, because setupDefaultForSpinPower
            // appends rather than clearing.
            setupDefaultForSpinPower();
        } else {
            // Pick dashboard elements based on active sensors
            boolean isLocationIndoors = WorkoutManager.getInstance().getActiveWorkout() != null ?
                    WorkoutManager.getInstance().getActiveWorkout().getWorkout().isLocationIndoors() : false;
            // isLocationIndoors is false when no workout is active, so outside a workout the
            // speed-based branch below is always taken.
            if (isLocationIndoors && !hasSpeed) {
                if (hasHRM) {
                    if (hasBikeRPM && hasPM) {
                        sections.add(new DashboardSection(DashboardMetric.Type.Watts, DashboardMetric.Type.Calories, DashboardMetric.Type.AvgWatts));
                        sections.add(new DashboardSection(DashboardMetric.Type.RPM, DashboardMetric.Type.AvgRPM, DashboardMetric.Type.Distance));
                        sections.add(new DashboardSection(DashboardMetric.Type.BPM, DashboardMetric.Type.AvgBPM));
                        sections.add(new DashboardSection(DashboardMetric.Type.WorkoutTime, DashboardMetric.Type.TimeOfDay));
                    } else if (hasBikeRPM) {
                        sections.add(new DashboardSection(DashboardMetric.Type.BPM, DashboardMetric.Type.Calories, DashboardMetric.Type.AvgBPM));
                        sections.add(new DashboardSection(DashboardMetric.Type.MhrPercentage));
                        sections.add(new DashboardSection(DashboardMetric.Type.RPM, DashboardMetric.Type.AvgRPM, DashboardMetric.Type.Distance));
                        sections.add(new DashboardSection(DashboardMetric.Type.WorkoutTime, DashboardMetric.Type.TimeOfDay));
                    } else if (hasPM) {
                        sections.add(new DashboardSection(DashboardMetric.Type.Watts, DashboardMetric.Type.Calories, DashboardMetric.Type.AvgWatts));
                        sections.add(new DashboardSection(DashboardMetric.Type.RPM, DashboardMetric.Type.AvgRPM, DashboardMetric.Type.Distance));
                        sections.add(new DashboardSection(DashboardMetric.Type.BPM, DashboardMetric.Type.AvgBPM));
                        sections.add(new DashboardSection(DashboardMetric.Type.WorkoutTime, DashboardMetric.Type.TimeOfDay));
                    } else {
                        // ====== ISPIN BUILD ONLY ======
                        if (AppBuild.isISpinBuild()) {
                            sections.add(new DashboardSection(DashboardMetric.Type.BPM, DashboardMetric.Type.Calories, DashboardMetric.Type.AvgBPM));
                            sections.add(new DashboardSection(DashboardMetric.Type.MhrPercentage));
                            sections.add(new DashboardSection(DashboardMetric.Type.WorkoutTime));
                            sections.add(new DashboardSection(DashboardMetric.Type.TimeOfDay));
                        } else {
                            // === Default behaviour, work for ALL
                            sections.add(new DashboardSection(DashboardMetric.Type.BPM));
                            // Heart-rate-only layout for non-iSpin builds: current BPM alone, then
                            // percentage of max heart rate with zone number and BPM range, then
                            // calories with calories per minute, then elapsed time.
                            sections.add(new DashboardSection(DashboardMetric.Type.MhrPercentage, DashboardMetric.Type.HeartZoneNumber, DashboardMetric.Type.HeartZoneBPMRange));
                            sections.add(new DashboardSection(DashboardMetric.Type.Calories, DashboardMetric.Type.CalsPerMin));
                            sections.add(new DashboardSection(DashboardMetric.Type.WorkoutTime));
                        }
                    }
                } else {
                    if (hasBikeRPM && hasPM) {
                        sections.add(new DashboardSection(DashboardMetric.Type.Watts, DashboardMetric.Type.Calories, DashboardMetric.Type.AvgWatts));
                        sections.add(new DashboardSection(DashboardMetric.Type.RPM, DashboardMetric.Type.AvgRPM, DashboardMetric.Type.Distance));
                        sections.add(new DashboardSection(DashboardMetric.Type.BPM, DashboardMetric.Type.AvgBPM));
                        sections.add(new DashboardSection(DashboardMetric.Type.WorkoutTime, DashboardMetric.Type.TimeOfDay));
                    } else if (hasFootPod && hasPM) {
                        sections.add(new DashboardSection(DashboardMetric.Type.Watts, DashboardMetric.Type.Calories, DashboardMetric.Type.AvgWatts));
                        sections.add(new DashboardSection(DashboardMetric.Type.StepsPerMinute, DashboardMetric.Type.AvgStepsPerMinute, DashboardMetric.Type.Distance));
                        sections.add(new DashboardSection(DashboardMetric.Type.BPM, DashboardMetric.Type.AvgBPM));
                        sections.add(new DashboardSection(DashboardMetric.Type.WorkoutTime, DashboardMetric.Type.TimeOfDay));
                    } else if (hasBikeRPM) {
                        sections.add(new DashboardSection(DashboardMetric.Type.BPM, DashboardMetric.Type.Calories, DashboardMetric.Type.AvgBPM));
                        sections.add(new DashboardSection(DashboardMetric.Type.MhrPercentage));
                        sections.add(new DashboardSection(DashboardMetric.Type.RPM, DashboardMetric.Type.AvgRPM, DashboardMetric.Type.Distance));
                        sections.add(new DashboardSection(DashboardMetric.Type.WorkoutTime, DashboardMetric.Type.TimeOfDay));
                    } else if (hasPM) {
                        sections.add(new DashboardSection(DashboardMetric.Type.Watts, DashboardMetric.Type.Calories, DashboardMetric.Type.AvgWatts));
                        sections.add(new DashboardSection(DashboardMetric.Type.RPM, DashboardMetric.Type.AvgRPM, DashboardMetric.Type.Distance));
                        sections.add(new DashboardSection(DashboardMetric.Type.BPM, DashboardMetric.Type.AvgBPM));
                        sections.add(new DashboardSection(DashboardMetric.Type.WorkoutTime, DashboardMetric.Type.TimeOfDay));
                    } else if (hasFootPod) {
                        sections.add(new DashboardSection(DashboardMetric.Type.Watts, DashboardMetric.Type.Calories, DashboardMetric.Type.AvgWatts));
                        sections.add(new DashboardSection(DashboardMetric.Type.RPM, DashboardMetric.Type.AvgRPM, DashboardMetric.Type.Distance));
                        sections.add(new DashboardSection(DashboardMetric.Type.BPM, DashboardMetric.Type.AvgBPM));
                        sections.add(new DashboardSection(DashboardMetric.Type.WorkoutTime, DashboardMetric.Type.TimeOfDay));
                    } else {
                        sections.add(new DashboardSection(DashboardMetric.Type.BPM, DashboardMetric.Type.Calories, DashboardMetric.Type.AvgBPM));
                        sections.add(new DashboardSection(DashboardMetric.Type.MhrPercentage));
                        sections.add(new DashboardSection(DashboardMetric.Type.WorkoutTime));
                        sections.add(new DashboardSection(DashboardMetric.Type.TimeOfDay));
                    }
                }
            } else {
                // The speed slots follow the workout type's pace preference. With usePace true a
                // layout gets Pace, AvgPace and CurLapAvgPace; otherwise Speed, AvgSpeed and
                // CurLapAvgSpeed. One set of branches serves both.
                DashboardMetric.Type primarySpeedMetric = (usePace ? DashboardMetric.Type.Pace : DashboardMetric.Type.Speed);
                DashboardMetric.Type avgSpeedMetric = (usePace ? DashboardMetric.Type.AvgPace : DashboardMetric.Type.AvgSpeed);
                DashboardMetric.Type curLapSpeedMetric = (usePace ? DashboardMetric.Type.CurLapAvgPace : DashboardMetric.Type.CurLapAvgSpeed);

                // Reached outdoors, or indoors whenever a speed source is present. Within each
                // heart/speed group, combined power pairs are checked before single sensors.
                if (hasHRM && hasSpeed) {
                    if (hasBikeRPM && hasPM) {
                        sections.add(new DashboardSection(DashboardMetric.Type.Watts, DashboardMetric.Type.Calories, DashboardMetric.Type.AvgWatts));
                        sections.add(new DashboardSection(DashboardMetric.Type.Distance, primarySpeedMetric, avgSpeedMetric));
                        sections.add(new DashboardSection(DashboardMetric.Type.BPM, DashboardMetric.Type.AvgBPM));
                        sections.add(new DashboardSection(DashboardMetric.Type.WorkoutTime, DashboardMetric.Type.RPM, DashboardMetric.Type.AvgRPM));
                    } else if (hasFootPod && hasPM) {
                        sections.add(new DashboardSection(DashboardMetric.Type.Watts, DashboardMetric.Type.Calories, DashboardMetric.Type.AvgWatts));
                        sections.add(new DashboardSection(DashboardMetric.Type.Distance, primarySpeedMetric, avgSpeedMetric));
                        sections.add(new DashboardSection(DashboardMetric.Type.BPM, DashboardMetric.Type.AvgBPM, DashboardMetric.Type.MhrPercentage));
                        sections.add(new DashboardSection(DashboardMetric.Type.WorkoutTime, DashboardMetric.Type.StepsPerMinute, DashboardMetric.Type.AvgStepsPerMinute));
                    } else if (hasBikeRPM) {
                        sections.add(new DashboardSection(DashboardMetric.Type.BPM, DashboardMetric.Type.MhrPercentage, DashboardMetric.Type.AvgBPM));
                        sections.add(new DashboardSection(DashboardMetric.Type.Distance, primarySpeedMetric, avgSpeedMetric));
                        sections.add(new DashboardSection(DashboardMetric.Type.RPM, DashboardMetric.Type.AvgRPM));
                        sections.add(new DashboardSection(DashboardMetric.Type.WorkoutTime, DashboardMetric.Type.Calories));
                    } else if (hasFootPod) {
                        sections.add(new DashboardSection(DashboardMetric.Type.BPM, DashboardMetric.Type.MhrPercentage, DashboardMetric.Type.AvgBPM));
                        sections.add(new DashboardSection(DashboardMetric.Type.Distance, primarySpeedMetric, avgSpeedMetric));
                        sections.add(new DashboardSection(DashboardMetric.Type.StepsPerMinute, DashboardMetric.Type.AvgStepsPerMinute, DashboardMetric.Type.Steps));
                        sections.add(new DashboardSection(DashboardMetric.Type.WorkoutTime, DashboardMetric.Type.Calories));
                    } else if (hasPM) {
                        sections.add(new DashboardSection(DashboardMetric.Type.Watts, DashboardMetric.Type.Calories, DashboardMetric.Type.AvgWatts));
                        sections.add(new DashboardSection(DashboardMetric.Type.BPM, DashboardMetric.Type.AvgBPM, DashboardMetric.Type.MhrPercentage));
                        sections.add(new DashboardSection(DashboardMetric.Type.RPM, DashboardMetric.Type.AvgRPM));
                        sections.add(new DashboardSection(DashboardMetric.Type.WorkoutTime, DashboardMetric.Type.Distance, primarySpeedMetric));
                    } else {
                        sections.add(new DashboardSection(DashboardMetric.Type.BPM, DashboardMetric.Type.AvgBPM, DashboardMetric.Type.MhrPercentage));
                        sections.add(new DashboardSection(DashboardMetric.Type.Distance, primarySpeedMetric, avgSpeedMetric));
                        sections.add(new DashboardSection(DashboardMetric.Type.Calories, DashboardMetric.Type.CalsPerMin));
                        sections.add(new DashboardSection(DashboardMetric.Type.WorkoutTime));
                    }
                } else if (hasHRM) {
                    if (hasPM) {
                        sections.add(new DashboardSection(DashboardMetric.Type.Watts, DashboardMetric.Type.Calories, DashboardMetric.Type.AvgWatts));
                        sections.add(new DashboardSection(DashboardMetric.Type.RPM, DashboardMetric.Type.AvgRPM));
                        sections.add(new DashboardSection(DashboardMetric.Type.BPM, DashboardMetric.Type.AvgBPM));
                        sections.add(new DashboardSection(DashboardMetric.Type.WorkoutTime, DashboardMetric.Type.Distance, primarySpeedMetric));
                    } else {
                        // ====== ISPIN BUILD ONLY ======
                        if (AppBuild.isISpinBuild()) {
                            sections.add(new DashboardSection(DashboardMetric.Type.BPM, DashboardMetric.Type.Calories, DashboardMetric.Type.AvgBPM));
                            sections.add(new DashboardSection(DashboardMetric.Type.MhrPercentage));
                            sections.add(new DashboardSection(DashboardMetric.Type.WorkoutTime));
                            sections.add(new DashboardSection(DashboardMetric.Type.TimeOfDay));
                        } else {
                            // === Default behaviour, work for ALL
                            sections.add(new DashboardSection(DashboardMetric.Type.BPM));
                            sections.add(new DashboardSection(DashboardMetric.Type.MhrPercentage, DashboardMetric.Type.HeartZoneNumber, DashboardMetric.Type.HeartZoneBPMRange));
                            sections.add(new DashboardSection(DashboardMetric.Type.Calories, DashboardMetric.Type.CalsPerMin));
                            sections.add(new DashboardSection(DashboardMetric.Type.WorkoutTime));
                        }
                    }
                } else if (hasSpeed) {
                    if (hasBikeRPM && hasPM) {
                        sections.add(new DashboardSection(DashboardMetric.Type.Watts, DashboardMetric.Type.Calories, DashboardMetric.Type.AvgWatts));
                        sections.add(new DashboardSection(DashboardMetric.Type.RPM, DashboardMetric.Type.AvgRPM));
                        sections.add(new DashboardSection(primarySpeedMetric, avgSpeedMetric));
                        sections.add(new DashboardSection(DashboardMetric.Type.WorkoutTime, DashboardMetric.Type.Distance));
                    } else if (hasFootPod && hasPM) {
                        sections.add(new DashboardSection(DashboardMetric.Type.Watts, DashboardMetric.Type.Calories, DashboardMetric.Type.AvgWatts));
                        sections.add(new DashboardSection(primarySpeedMetric, DashboardMetric.Type.Distance, avgSpeedMetric));
                        sections.add(new DashboardSection(DashboardMetric.Type.StepsPerMinute, DashboardMetric.Type.AvgStepsPerMinute, DashboardMetric.Type.Steps));
                        sections.add(new DashboardSection(DashboardMetric.Type.WorkoutTime, DashboardMetric.Type.TimeOfDay));
                    } else if (hasBikeRPM) {
                        sections.add(new DashboardSection(DashboardMetric.Type.WorkoutTime, DashboardMetric.Type.CurLapNumber, DashboardMetric.Type.CurLapTime));
                        sections.add(new DashboardSection(DashboardMetric.Type.Distance, DashboardMetric.Type.TimeOfDay, DashboardMetric.Type.CurLapDistance));
                        sections.add(new DashboardSection(primarySpeedMetric, avgSpeedMetric, curLapSpeedMetric));
                        sections.add(new DashboardSection(DashboardMetric.Type.RPM, DashboardMetric.Type.AvgRPM));
                    } else if (hasFootPod) {
                        sections.add(new DashboardSection(DashboardMetric.Type.Distance));
                        sections.add(new DashboardSection(primarySpeedMetric, avgSpeedMetric));
                        sections.add(new DashboardSection(DashboardMetric.Type.StepsPerMinute, DashboardMetric.Type.AvgStepsPerMinute, DashboardMetric.Type.Steps));
                        sections.add(new DashboardSection(DashboardMetric.Type.WorkoutTime, DashboardMetric.Type.TimeOfDay));
                    } else if (hasPM) {
                        sections.add(new DashboardSection(DashboardMetric.Type.WorkoutTime, DashboardMetric.Type.CurLapNumber, DashboardMetric.Type.CurLapTime));
                        sections.add(new DashboardSection(DashboardMetric.Type.Distance, DashboardMetric.Type.Kilojoules, DashboardMetric.Type.Calories));
                        sections.add(new DashboardSection(primarySpeedMetric, avgSpeedMetric, curLapSpeedMetric));
                        sections.add(new DashboardSection(DashboardMetric.Type.Watts, DashboardMetric.Type.AvgWatts, DashboardMetric.Type.MaxWatts));
                    } else {
                        sections.add(new DashboardSection(primarySpeedMetric, avgSpeedMetric));
                        sections.add(new DashboardSection(DashboardMetric.Type.Distance));
                        sections.add(new DashboardSection(DashboardMetric.Type.WorkoutTime));
                        sections.add(new DashboardSection(DashboardMetric.Type.TimeOfDay));
                    }
                } else {
                    if (hasBikeRPM && hasPM) {
                        sections.add(new DashboardSection(DashboardMetric.Type.Watts, DashboardMetric.Type.Calories, DashboardMetric.Type.AvgWatts));
                        sections.add(new DashboardSection(DashboardMetric.Type.RPM, DashboardMetric.Type.AvgRPM));
                        sections.add(new DashboardSection(DashboardMetric.Type.BPM, DashboardMetric.Type.AvgBPM));
                        sections.add(new DashboardSection(DashboardMetric.Type.WorkoutTime, DashboardMetric.Type.Distance, primarySpeedMetric));
                    } else if (hasBikeRPM) {
                        sections.add(new DashboardSection(DashboardMetric.Type.BPM, DashboardMetric.Type.AvgBPM));
                        sections.add(new DashboardSection(DashboardMetric.Type.MhrPercentage));
                        sections.add(new DashboardSection(DashboardMetric.Type.RPM, DashboardMetric.Type.AvgRPM, DashboardMetric.Type.Distance));
                        sections.add(new DashboardSection(DashboardMetric.Type.WorkoutTime, DashboardMetric.Type.TimeOfDay));
                    } else if (hasPM) {
                        sections.add(new DashboardSection(DashboardMetric.Type.Watts, DashboardMetric.Type.Calories, DashboardMetric.Type.AvgWatts));
                        sections.add(new DashboardSection(DashboardMetric.Type.RPM, DashboardMetric.Type.AvgRPM));
                        sections.add(new DashboardSection(DashboardMetric.Type.BPM, DashboardMetric.Type.AvgBPM));
                        sections.add(new DashboardSection(DashboardMetric.Type.WorkoutTime, DashboardMetric.Type.Distance, primarySpeedMetric));
                    } else {
                        sections.add(new DashboardSection(DashboardMetric.Type.BPM, DashboardMetric.Type.Calories, DashboardMetric.Type.AvgBPM));
                        sections.add(new DashboardSection(DashboardMetric.Type.MhrPercentage));
                        sections.add(new DashboardSection(DashboardMetric.Type.WorkoutTime));
                        sections.add(new DashboardSection(DashboardMetric.Type.TimeOfDay));
                    }
                }
            }
        }
    }

    /**
     * Appends to whatever sections already holds, so the caller must start from an empty list, as
     * setupDefault does.
     */
    private void setupDefaultForSpinPower() {
        sections.add(new DashboardSection(DashboardMetric.Type.Watts, DashboardMetric.Type.Calories, DashboardMetric.Type.AvgWatts));
        sections.add(new DashboardSection(DashboardMetric.Type.RPM, DashboardMetric.Type.AvgRPM, DashboardMetric.Type.Distance));
        sections.add(new DashboardSection(DashboardMetric.Type.BPM, DashboardMetric.Type.AvgBPM));
        sections.add(new DashboardSection(DashboardMetric.Type.WorkoutTime));
    }

    /**
     * Resets the list first, so it can be called on an existing dashboard. The result is four
     * single-metric sections: average cadence, current ramp watts, remaining time and current
     * average BPM.
     */
    public void setupDefaultForSpinPowerPSTAssessment() {
        sections = new ArrayList<>();
        sections.add(new DashboardSection(DashboardMetric.Type.AvgRPM));
        sections.add(new DashboardSection(DashboardMetric.Type.PSTCurRampWatts));
        sections.add(new DashboardSection(DashboardMetric.Type.PSTRemainingTime));
        sections.add(new DashboardSection(DashboardMetric.Type.PSTCurAvgBPM));
    }

    /**
     * Paired variant: target against current cadence, previous against current ramp watts, current
     * ramp with remaining time, and previous against current average BPM. setupDefault does not
     * call it.
     */
    public void setupDefaultForSpinPowerPSTAssessmentNew() {
        sections = new ArrayList<>();
        sections.add(new DashboardSection(DashboardMetric.Type.PSTTargetRPM, DashboardMetric.Type.PSTCurAvgRPM));
        sections.add(new DashboardSection(DashboardMetric.Type.PSTPrevAvgWatts, DashboardMetric.Type.PSTCurRampWatts));
        sections.add(new DashboardSection(DashboardMetric.Type.PSTCurRamp, DashboardMetric.Type.PSTRemainingTime));
        sections.add(new DashboardSection(DashboardMetric.Type.PSTPrevAvgBPM, DashboardMetric.Type.PSTCurAvgBPM));
    }

    /**
     * Builds a fixed four-section layout that depends only on the pace preference and on whether a
     * heart sensor is known. It uses hasHeartSensor, not the enabled check used by setupDefault.
     * Example without a heart sensor and with usePace true: [WorkoutTime], [Distance,
     * CurLapDistance], [Pace, CurLapAvgPace, Calories], [CalsPerMin, AvgCalsPerMin, Elevation].
     */
    public void restoreCustomizedDefaults(int activityType) {
        sections = new ArrayList<>();
        WorkoutTypeDef workoutTypeDef = WorkoutTypeDefManager.getWorkoutTypeDefinition(activityType);
        boolean hasHRM = SensorList.getInstance(ElvalioApplication.get()).hasHeartSensor();
        boolean usePace = workoutTypeDef.isDefaultUsePace();
        workoutTypeDef.shouldTrackSpeed();
        workoutTypeDef.shouldTrackDistance();

        // The heart sensor decides both the first section (BPM or elapsed time) and the third (BPM
        // max, min and average, or speed or pace with calories).
        if (hasHRM) {
            sections.add(new DashboardSection(DashboardMetric.Type.BPM));
        } else {
            sections.add(new DashboardSection(DashboardMetric.Type.WorkoutTime));
        }
        sections.add(new DashboardSection(DashboardMetric.Type.Distance, DashboardMetric.Type.CurLapDistance));
        if (hasHRM) {
            sections.add(new DashboardSection(DashboardMetric.Type.MaxBPM, DashboardMetric.Type.MinBPM, DashboardMetric.Type.AvgBPM));
        } else {
            if (usePace) {
                sections.add(new DashboardSection(DashboardMetric.Type.Pace, DashboardMetric.Type.CurLapAvgPace, DashboardMetric.Type.Calories));
            } else {
                sections.add(new DashboardSection(DashboardMetric.Type.Speed, DashboardMetric.Type.CurLapAvgSpeed, DashboardMetric.Type.Calories));
            }
        }
        sections.add(new DashboardSection(DashboardMetric.Type.CalsPerMin, DashboardMetric.Type.AvgCalsPerMin, DashboardMetric.Type.Elevation));

    }

    /**
     * Builds the upload payload. A dashboard with status A is sent with only its tempId; any other
     * is sent with id. Sections come from the stored field, so an untouched built-in dashboard
     * goes out with an empty sections array.
     */
    public JSONObject toJson() {
        final JSONObject json = new JSONObject();
        if (isDashboardNewSinceLastSync()) {
            JSONUtils.put(json, "tempId", tempID);
        } else {
            JSONUtils.put(json, "id", id);
        }
        JSONUtils.put(json, "name", name);
        // The TypeToken keeps the generic element type for Gson. The resulting JSON text is then
        // parsed into an org.json JSONArray so it can be nested in the payload.
        Type integerListType = new TypeToken<List<Integer>>() {
        }.getType();
        JSONArray jsonAT = JSONUtils.getJSONArrayFromString(gson.toJson(activityTypes, integerListType));
        JSONUtils.put(json, "activityTypes", jsonAT);
        Type dashboardSectionListType = new TypeToken<List<DashboardSection>>() {
        }.getType();
        JSONArray jsonSections = JSONUtils.getJSONArrayFromString(gson.toJson(sections, dashboardSectionListType));
        JSONUtils.put(json, "sections", jsonSections);

        // The action key is left out entirely when nothing is pending.
        if (getStatus() != null) {
            JSONUtils.put(json, "action", getStatus());
        }

        return json;
    }

    /**
     * Uses the same keys and the same id rule as toJson. The lists go into the map as the live
     * objects, not converted, so changes made through the map reach this dashboard.
     */
    public HashMap<String, Object> toMap() {
        final HashMap<String, Object> map = new HashMap<>();
        if (isDashboardNewSinceLastSync()) {
            map.put("tempId", tempID);
        } else {
            map.put("id", id);
        }
        map.put("name", name);
        map.put("activityTypes", activityTypes);
        map.put("sections", sections);

        if (getStatus() != null) {
            map.put("action", getStatus());
        }

        return map;
    }

    /**
     * Always overwrites id and name with what JSONUtils returns for them. tempID keeps its current
     * value when the reply's tempId is empty, and activityTypes or sections are replaced only when
     * the reply carries that array. status is not touched, so the caller decides whether the
     * dashboard is still pending.
     */
    void updateWithJson(JSONObject json) {
        DebugLog.i(TAG, "updateWithJson: " + json);
        final String newId = JSONUtils.getString(json, "id");
        final String newTempID = JSONUtils.getString(json, "tempId");
        final String newName = JSONUtils.getString(json, "name");
        final JSONArray jsonAT = JSONUtils.getJSONArray(json, "activityTypes");
        final JSONArray jsonSections = JSONUtils.getJSONArray(json, "sections");

        id = newId;
        if (!StringUtil.isStringEmpty(newTempID)) tempID = newTempID;
        name = newName;
        if (jsonAT != null) {
            Type activityTypesListType = new TypeToken<List<Integer>>() {
            }.getType();
            // Gson builds a new list, so a list obtained earlier from getActivityTypes no longer
            // belongs to this dashboard.
            activityTypes = gson.fromJson(jsonAT.toString(), activityTypesListType);
        }
        if (jsonSections != null) {
            Type dashboardSectionListType = new TypeToken<List<DashboardSection>>() {
            }.getType();
            sections = gson.fromJson(jsonSections.toString(), dashboardSectionListType);
        }
    }

    /**
     * Starts from the empty private constructor, so activityTypes or sections stay null when the
     * JSON lacks them, and status stays null. isEnabled, getSections and listOfMetrics use those
     * lists, so later use relies on the reply including both arrays.
     */
    public static Dashboard fromJson(JSONObject json) {
        final Dashboard rs = new Dashboard();
        rs.updateWithJson(json);
        return rs;
    }

    /**
     * Reads through getSections, so an untouched built-in dashboard reports the metrics of the
     * layout built now. Each non-null metric adds its type's enum name; a section of BPM and
     * AvgBPM adds "BPM" and "AvgBPM". Null entries are logged and skipped.
     */
    public List<String> listOfMetrics() {
        List<String> listOfMetrics = new ArrayList<>();
        for (DashboardSection section : getSections()) {
            for (DashboardMetric metric : section.getMetrics()) {
                if (metric != null && metric.getType() != null) {
                    listOfMetrics.add(metric.getType().name());
                } else {
                    DebugLog.e(TAG, "Either Dashboard metric might be null or metric.getType()");
                }
            }
        }
        return listOfMetrics;
    }

    /**
     * type is a tempID. The first section is chosen by sensor priority: heart sensor, then speed
     * sensor or GPS, then time alone. The second shows the key's own metric. Example: the Map key
     * with a heart sensor gives [MhrPercentage, WorkoutTime] then [Map]; the CadenceChart key with
     * only GPS gives [Distance, WorkoutTime] then [RPM].
     */
    private ArrayList<DashboardSection> getDefaultSections(String type) {
        ArrayList<DashboardSection> sections = new ArrayList<>();
        final boolean hasHRM = SensorList.getInstance(ElvalioApplication.get()).hasHeartSensor();
        boolean hasSpeed = SensorList.getInstance(ElvalioApplication.get()).hasSpeedSensor();
        boolean hasGPSSensor = SensorList.getInstance(ElvalioApplication.get()).isGPSSensorEnabled();

        if (hasHRM) {
            sections.add(new DashboardSection(DashboardMetric.Type.MhrPercentage, DashboardMetric.Type.WorkoutTime));
        } else if (hasSpeed || hasGPSSensor) {
            sections.add(new DashboardSection(DashboardMetric.Type.Distance, DashboardMetric.Type.WorkoutTime));
        } else {
            sections.add(new DashboardSection(DashboardMetric.Type.WorkoutTime));
        }
        // getKeysByValue falls back to HeartChart, so an unrecognised type still gets a second
        // section, the heart chart metric.
        DashboardMetric.Type metricType = Dashboard.Keys.getKeysByValue(type).getMetric();
        if (metricType != null) {
            sections.add(new DashboardSection(metricType));
        }

        return sections;
    }

    /**
     * All the built-in factories follow one pattern. They are constructed under the global
     * sentinel, so they are on for every activity type, subject to isPrebuiltEnabled. id and
     * tempID are both set to the key, so isPrebuilt holds. status is "A", the same value as
     * STATUS_ADD. Sections stay empty and are supplied by getDefaultSections.
     */
    static Dashboard heartChart() {
        final Dashboard rs = new Dashboard(GLOBAL_DASHBOARD_ACTIVIY_TYPE_ON);
        rs.id = Keys.HeartChart.toString();
        rs.tempID = Keys.HeartChart.toString();
        rs.name = ElvalioApplication.get().getString(R.string.heart_chart);
        rs.status = "A";
        return rs;
    }

    /**
     * The map is the one built-in dashboard that isPrebuiltEnabled leaves available without a
     * legacy or premium membership.
     */
    public static Dashboard map() {
        final Dashboard rs = new Dashboard(GLOBAL_DASHBOARD_ACTIVIY_TYPE_ON);
        rs.id = Keys.Map.toString();
        rs.tempID = Keys.Map.toString();
        rs.name = ElvalioApplication.get().getString(R.string.map);
        rs.status = "A";
        return rs;
    }

    public static Dashboard speedChart() {
        final Dashboard rs = new Dashboard(GLOBAL_DASHBOARD_ACTIVIY_TYPE_ON);
        rs.id = Keys.SpeedChart.toString();
        rs.tempID = Keys.SpeedChart.toString();
        rs.name = ElvalioApplication.get().getString(R.string.speed_chart);
        rs.status = "A";
        return rs;
    }

    public static Dashboard paceChart() {
        final Dashboard rs = new Dashboard(GLOBAL_DASHBOARD_ACTIVIY_TYPE_ON);
        rs.id = Keys.PaceChart.toString();
        rs.tempID = Keys.PaceChart.toString();
        rs.name = ElvalioApplication.get().getString(R.string.pace_chart);
        rs.status = "A";
        return rs;
    }

    /**
     * Its second section is the live RPM metric, not a chart type, as Keys.getMetric maps it.
     */
    public static Dashboard cadenceChart() {
        final Dashboard rs = new Dashboard(GLOBAL_DASHBOARD_ACTIVIY_TYPE_ON);
        rs.id = Keys.CadenceChart.toString();
        rs.tempID = Keys.CadenceChart.toString();
        rs.name = ElvalioApplication.get().getString(R.string.rpm_chart);
        rs.status = "A";
        return rs;
    }

    public static Dashboard spmChart() {
        final Dashboard rs = new Dashboard(GLOBAL_DASHBOARD_ACTIVIY_TYPE_ON);
        rs.id = Keys.StepsPerMinuteChart.toString();
        rs.tempID = Keys.StepsPerMinuteChart.toString();
        rs.name = ElvalioApplication.get().getString(R.string.steps_chart);
        rs.status = "A";
        return rs;
    }

    public static Dashboard powerChart() {
        final Dashboard rs = new Dashboard(GLOBAL_DASHBOARD_ACTIVIY_TYPE_ON);
        rs.id = Keys.PowerChart.toString();
        rs.tempID = Keys.PowerChart.toString();
        rs.name = ElvalioApplication.get().getString(R.string.power_chart);
        rs.status = "A";
        return rs;
    }

    /**
     * Its second section is TimeOfDay, as Keys.getMetric maps it.
     */
    public static Dashboard liveTracking() {
        final Dashboard rs = new Dashboard(GLOBAL_DASHBOARD_ACTIVIY_TYPE_ON);
        rs.id = Keys.LiveTracking.toString();
        rs.tempID = Keys.LiveTracking.toString();
        rs.name = ElvalioApplication.get().getString(R.string.live_tracking);
        rs.status = "A";
        return rs;
    }

    /**
     * String keys that identify built-in dashboards. toString returns the key, which the factories
     * store in id and tempID and which isPrebuilt matches.
     */
    public enum Keys {
        HeartChart("default_dashboard_heart_chart"),
        Map("default_dashboard_map"),
        SpeedChart("default_dashboard_speed_chart"),
        PaceChart("default_dashboard_pace_chart"),
        CadenceChart("default_dashboard_cadence_chart"),
        StepsPerMinuteChart("default_dashboard_steps_per_minute_chart"),
        PowerChart("default_dashboard_power_chart"),
        LiveTracking("default_dashboard_live_tracking");

        private final String key;

        Keys(String key) {
            this.key = key;
        }

        @Override
        public String toString() {
            return key;
        }

        /**
         * Case-insensitive, and false for null, since equalsIgnoreCase(null) returns false.
         */
        public static boolean contains(String str) {
            Keys[] keysArray = Keys.values();
            for (Keys keys : keysArray) {
                if (keys.key.equalsIgnoreCase(str)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Case-sensitive, unlike contains. Any unmatched value, null included, yields HeartChart
         * rather than null. Example: "DEFAULT_DASHBOARD_MAP" passes contains but maps to
         * HeartChart here.
         */
        public static Keys getKeysByValue(String value) {
            for (Keys keys : values()) {
                if (keys.toString().equals(value)) return keys;
            }
            return Keys.HeartChart;
        }

        /**
         * Gives the metric used as the second section of a built-in layout. CadenceChart,
         * StepsPerMinuteChart and LiveTracking map to live values rather than chart types.
         */
        public DashboardMetric.Type getMetric() {
            switch (this) {
                case HeartChart:
                    return DashboardMetric.Type.HeartChart;
                case Map:
                    return DashboardMetric.Type.Map;
                case SpeedChart:
                    return DashboardMetric.Type.SpeedChart;
                case PaceChart:
                    return DashboardMetric.Type.PaceChart;
                case CadenceChart:
                    return DashboardMetric.Type.RPM;
                case LiveTracking:
                    return DashboardMetric.Type.TimeOfDay;
                case StepsPerMinuteChart:
                    return DashboardMetric.Type.StepsPerMinute;
                case PowerChart:
                    return DashboardMetric.Type.WattsChart;
                default:
                    return null;
            }
        }

        /**
         * Drawable resource ids. Every constant has a case, so -1 is returned only for a constant
         * added later without one.
         */
        public int getIcon() {
            switch (this) {
                case HeartChart:
                    return R.drawable.white_icons_heart;
                case Map:
                    return R.drawable.white_icons_location;
                case SpeedChart: // same icon as PaceChart
                case PaceChart:
                    return R.drawable.white_icons_speed;
                case CadenceChart:
                    return R.drawable.white_icons_cadence;
                case StepsPerMinuteChart:
                    return R.drawable.white_icons_steps;
                case LiveTracking:
                    return R.drawable.live_tracking_icon;
                case PowerChart:
                    return R.drawable.white_icons_power;

            }
            return -1;
        }

        /**
         * Resolves the colour resource through FDTheme.getColor on each call. Cadence and steps
         * share blue, map and power share yellow, and -1 follows the same rule as getIcon.
         */
        public int getIntColor() {
            switch (this) {
                case HeartChart:
                    return FDTheme.getColor(R.color.elvalio_red);
                case Map:
                    return FDTheme.getColor(R.color.elvalio_yellow);
                case SpeedChart:
                case PaceChart:
                    return FDTheme.getColor(R.color.elvalio_teal);
                case CadenceChart:
                    return FDTheme.getColor(R.color.elvalio_blue);
                case StepsPerMinuteChart:
                    return FDTheme.getColor(R.color.elvalio_blue);
                case LiveTracking:
                    return FDTheme.getColor(R.color.elvalio_orange);
                case PowerChart:
                    return FDTheme.getColor(R.color.elvalio_yellow);
            }
            return -1;
        }
    }
}
