/*
 * Describes every metric a workout dashboard cell can show and how each one gets its text.
 * Category groups metrics for the editor and gives each group a title, icon and tint. Type holds
 * each metric's fixed descriptor (category, title, units, getter name, editor sample, placeholder)
 * and fetches a live string from a workout object by calling the named getter through reflection,
 * falling back to the placeholder. DashboardMetric wraps one chosen Type and answers layout
 * questions about it. Titles are resolved once when the enums load, while units, icon colours and
 * live values read the application, Profile and clock on every call.
 */
package com.elvalio.app.model.dashboard;

import android.text.format.DateFormat;

import com.elvalio.app.R;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.sensors.SensorList;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class DashboardMetric {

    /**
     * Log tag used only by the reflective failure log in Type.getData.
     */
    private static final String TAG = "DashboardMetric";

    /**
     * Resolves a string resource through the application singleton. Both enums call this from
     * their constant initializers, so ElvalioApplication.get() must already return a usable
     * instance before either enum is first touched; the resulting titles are then frozen for the
     * life of the class.
     */
    static String localizedString(int strId) {
        return ElvalioApplication.get().getString(strId);
    }

    /**
     * Groups dashboard metrics for the picker. Declaration order matters: categoryAt indexes
     * straight into values(), and getCategories and getTypes both keep this order.
     */
    public enum Category {
        OTHER(localizedString(R.string.advanced)),
        GENERAL(localizedString(R.string.general)),
        CADENCE(localizedString(R.string.cadence)),
        CALORIES(localizedString(R.string.calories)),
        CARDIO(localizedString(R.string.cardio)),
        LOCATION(localizedString(R.string.location)),
        PACE(localizedString(R.string.pace)),
        POWER(localizedString(R.string.power)),
        RESISTANCE(localizedString(R.string.resistance)),
        SPEED(localizedString(R.string.speed)),
        STEPS(localizedString(R.string.steps)),
        CUR_INTERVAL(localizedString(R.string.interval_current)),
        PREV_INTERVAL(localizedString(R.string.interval_previous)),
        NEXT_STRUCTURED(localizedString(R.string.structured_next)),
        STRUCTURED_CURRENT(localizedString(R.string.structured_current)),
        /**
         * The only category whose title is a literal rather than a resource. It must stay last so
         * that removing it in getCategories leaves positions 0 to 14 identical to categoryAt's
         * indices.
         */
        PST_INTERVAL("PST Interval");

        /**
         * Title captured at enum initialization, so a later locale change does not alter it.
         */
        public String displayTitle;

        Category(String displayTitle) {
            this.displayTitle = displayTitle;
        }

        /**
         * Maps a position back to a category using the full values() array, PST_INTERVAL included;
         * any index outside 0..15 throws ArrayIndexOutOfBoundsException.
         */
        public static Category categoryAt(int index) {
            return Category.values()[index];
        }

        /**
         * Builds the list the dashboard editor offers: every category in declaration order except
         * PST_INTERVAL. The copy into an ArrayList is needed because the list returned by
         * Arrays.asList cannot have elements removed.
         */
        public static Category[] getCategories() {
            List<Category> allCategories = new ArrayList<Category>(Arrays.asList(Category.values()));
            SensorList.getInstance(ElvalioApplication.get()).hasHeartSensor();
            SensorList.getInstance(ElvalioApplication.get()).hasCadenceSensor();

            // PST_INTERVAL is not available as a normal dashboard item
            allCategories.remove(PST_INTERVAL);

            // Returns a fresh array of 15 categories, so callers may alter it without touching
            // values().
            return allCategories.toArray(new Category[0]);
        }

        // Return the metric types in this category
        public List<Type> getTypes() {
            // Scans all Type constants in declaration order and keeps those whose category equals
            // this one, so the editor lists metrics in the order they are declared below. A
            // category with no matching types returns an empty list, never null.
            List<Type> result = new ArrayList<Type>();
            for (Type metricType: Type.values()) {
                if (this.equals(metricType.getCategory())) {
                    result.add(metricType);
                }
            }
            return result;
        }

        /**
         * Chooses the tint for a category's icon. In an iSpin build every category shares one
         * colour that follows the Profile daylight setting (black when enabled, white otherwise),
         * so the per-category table below only applies to other builds.
         */
        public int getIconColor() {
            // Profile is queried on each call, so toggling daylight mode changes the colour the
            // next time this runs without any cached state.
            if (AppBuild.isISpinBuild()) {
                return com.elvalio.app.app.FDTheme.getColor(Profile.getInstance(ElvalioApplication.get()).isDaylightEnabled() ? R.color.elvalio_black :
                        R.color.spinning_white);
            } else {
                // Several categories intentionally share colours; for example GENERAL, LOCATION
                // and POWER all resolve to the same yellow resource. OTHER and PST_INTERVAL have
                // no case and drop through to the final return.
                switch (this) {
                    case GENERAL:
                        return com.elvalio.app.app.FDTheme.getColor(R.color.elvalio_yellow);
                    case CARDIO:
                        return com.elvalio.app.app.FDTheme.getColor(R.color.elvalio_red);
                    case CALORIES:
                        return com.elvalio.app.app.FDTheme.getColor(R.color.elvalio_orange);
                    case LOCATION:
                        return com.elvalio.app.app.FDTheme.getColor(R.color.elvalio_yellow);
                    case SPEED:
                        return com.elvalio.app.app.FDTheme.getColor(R.color.elvalio_teal);
                    case PACE:
                        return com.elvalio.app.app.FDTheme.getColor(R.color.elvalio_teal);
                    case CADENCE:
                        return com.elvalio.app.app.FDTheme.getColor(R.color.elvalio_blue);
                    case POWER:
                        return com.elvalio.app.app.FDTheme.getColor(R.color.elvalio_yellow);
                    case STEPS:
                        return com.elvalio.app.app.FDTheme.getColor(R.color.elvalio_blue);
                    case CUR_INTERVAL:
                        return com.elvalio.app.app.FDTheme.getColor(R.color.elvalio_green);
                    case PREV_INTERVAL:
                        return com.elvalio.app.app.FDTheme.getColor(R.color.elvalio_dark_gray);
                    case RESISTANCE:
                        return com.elvalio.app.app.FDTheme.getColor(R.color.elvalio_blue);
                    case NEXT_STRUCTURED:
                        return com.elvalio.app.app.FDTheme.getColor(R.color.elvalio_dark_gray);
                    case STRUCTURED_CURRENT:
                        return com.elvalio.app.app.FDTheme.getColor(R.color.elvalio_white);
                }
            }
            // Reached for OTHER and PST_INTERVAL in non-iSpin builds, giving them the same yellow
            // as GENERAL.
            return com.elvalio.app.app.FDTheme.getColor(R.color.elvalio_yellow); // "else"
        }

        /**
         * Returns a drawable resource id per category. Every category except OTHER and
         * PST_INTERVAL has its own case; those two get the warning drawable below.
         */
        public int getIcon() {
            switch (this) {
                case GENERAL:
                    return R.drawable.white_icons_time;
                case CARDIO:
                    return R.drawable.white_icons_heart;
                case CALORIES:
                    return R.drawable.white_icons_calorie;
                case LOCATION:
                    return R.drawable.white_icons_location;
                // SPEED and PACE fall through to the same speed icon.
                case SPEED:
                case PACE:
                    return R.drawable.white_icons_speed;
                case CADENCE:
                    return R.drawable.white_icons_cadence;
                case POWER:
                    return R.drawable.white_icons_power;
                case STEPS:
                    return R.drawable.white_icons_steps;
                case CUR_INTERVAL:
                    return R.drawable.white_icons_current_interval;
                case PREV_INTERVAL:
                    return R.drawable.white_icons_previous_interval;
                case RESISTANCE:
                    return R.drawable.white_icons_resistance;
                case NEXT_STRUCTURED:
                    return R.drawable.next_interval;
                case STRUCTURED_CURRENT:
                    return R.drawable.white_icons_current_interval;
            }
            // Default icon for categories without a case, which covers OTHER and PST_INTERVAL.
            return R.drawable.warning;
        }
    }

    /**
     * Each constant is a fixed descriptor: category, display title, default units, the name of a
     * no-argument Workout getter, a sample value for the editor preview, and the text shown when
     * no live value is available. An empty getter name means getData never calls anything and
     * always yields the placeholder.
     */
    public enum Type {
        // Fields: Category, DisplayTitle, units, data function, example value, placeholder value
        TimeOfDay (Category.GENERAL, localizedString(R.string.time_of_day),
                "", "getTimeOfDay", "5:00", "--:--"),

        WorkoutTime (Category.GENERAL, localizedString(R.string.workout_time),
                "", "getElapsedTime", "11:31", "--:--"),

        /**
         * Its units here are the imperial default; getUnits swaps them for kilometre units when
         * the profile is not on the standard measure.
         */
        Distance (Category.LOCATION, localizedString(R.string.distance),
                localizedString(R.string.mi), "getTotalDistance", "2.3", "--:--"),

        Speed (Category.SPEED, localizedString(R.string.speed),
                localizedString(R.string.mph), "getSpeedForceSpeed", "17", "--:--"),

        AvgSpeed (Category.SPEED, localizedString(R.string.average_speed),
                localizedString(R.string.avg_mph), "getAvgSpeedForceSpeed", "18", "--"),

        MaxSpeed (Category.SPEED, localizedString(R.string.max_speed),
                localizedString(R.string.max_mph), "getMaxMPH", "35", "--"),

        Pace (Category.PACE, localizedString(R.string.pace),
                localizedString(R.string.per_mi), "getSpeedForcePace", "8:25", "--:--"),

        AvgPace (Category.PACE, localizedString(R.string.average_pace),
                localizedString(R.string.avg_per_mi), "getAvgSpeed", "8:37", "--:--"),

        CurLapTime (Category.CUR_INTERVAL, localizedString(R.string.cur_lap_time),
                localizedString(R.string.cur), "getCurrentLapDurationString", "0:32", "--:--"),

        CurLapDistance (Category.CUR_INTERVAL, localizedString(R.string.cur_lap_distance),
                localizedString(R.string.cur_mi), "getCurrentLapDistanceString", ".01", "--"),

        CurLapAvgSpeed (Category.CUR_INTERVAL, localizedString(R.string.cur_lap_avg_speed),
                localizedString(R.string.cur_mph), "getCurrentLapSpeedString", "17", "--:--"),

        CurLapAvgPace (Category.CUR_INTERVAL, localizedString(R.string.cur_lap_avg_pace),
                localizedString(R.string.cur_per_mi), "getCurrentLapPaceString", "16", "--"),

        /**
         * The editor sample is itself a localized resource, resolved once at class load like the
         * title.
         */
        CurLapNumber (Category.CUR_INTERVAL, localizedString(R.string.lap_number),
                "", "getCurrentLapNumber", localizedString(R.string.lap_2), "--"),

        CurLapAvgBPM (Category.CUR_INTERVAL, localizedString(R.string.cur_lap_avg_bpm),
                localizedString(R.string.cur_avg_bpm), "getCurrentLapBPMString", "68", "--"),

        CurLapAvgWatts (Category.CUR_INTERVAL, localizedString(R.string.cur_lap_avg_watts),
                localizedString(R.string.cur_avg_watts), "getCurrentLapWattsString", "135", "--"),

        CurLapAvgWattsPerKg (Category.CUR_INTERVAL, localizedString(R.string.cur_lap_avg_watts_per_kg),
                localizedString(R.string.cur_watts_per_kg), "getCurrentLapWattsPerKgString", ".35", "--"),

        CurLapAvgRPM (Category.CUR_INTERVAL, localizedString(R.string.cur_lap_avg_rpm),
                localizedString(R.string.cur_avg_rpm), "getCurrentLapRPMString", "72", "--"),

        BPM (Category.CARDIO, localizedString(R.string.bpm_capital),
                localizedString(R.string.bpm), "getCurrBPM", "68", "--"),

        AvgBPM (Category.CARDIO, localizedString(R.string.average_bpm),
                localizedString(R.string.avg_bpm), "getAvgBPMString", "75", "--"),

        MaxBPM (Category.CARDIO, localizedString(R.string.max_bpm),
                localizedString(R.string.max_bpm_lowercase), "getMaxBPMString", "123", "--"),

        MinBPM (Category.CARDIO, localizedString(R.string.min_bpm),
                localizedString(R.string.min_bpm_lowercase), "getMinBPMString", "65", "--"),

        MhrPercentage (Category.CARDIO, localizedString(R.string.percent_mhr),
                localizedString(R.string.percent_mhr_lowercase), "getBPMPercent", "55", "--"),

        HeartZoneBPMRange (Category.CARDIO, localizedString(R.string.zone_bpm_range),
                localizedString(R.string.cur_bpm_range), "getCurrentZoneRange", "100-120", "-- - --"),

        HeartZoneName (Category.CARDIO, localizedString(R.string.zone_name),
                "", "getCurrentZoneName", localizedString(R.string.zone_1), "N/A"),

        /**
         * Placeholder is the empty string, so with no data this cell shows nothing instead of
         * dashes.
         */
        HeartZoneNumber (Category.CARDIO, localizedString(R.string.zone_number),
                "", "getCurrentZoneNumber", localizedString(R.string.zone_1), ""),

        Calories (Category.CALORIES, localizedString(R.string.calories),
                localizedString(R.string.cals), "getCaloriesForZonePreference", "123", "--"),

        CalsPerMin (Category.CALORIES, localizedString(R.string.calories_per_min),
                localizedString(R.string.cpm), "getRollingCaloriesPerMinuteForZonePreference", "11", "--"),

        AvgCalsPerMin (Category.CALORIES, localizedString(R.string.avg_calories_per_min),
                localizedString(R.string.avg_cpm), "getAverageCaloriesPerMinuteForZonePreference", "12", "--"),

        /**
         * Title and units are literals, not resources, so they appear the same in every locale.
         */
        RPM (Category.CADENCE, "RPM", "rpm", "getCurrRPM", "72", "--"),

        AvgRPM (Category.CADENCE, "Average RPM", "avg rpm", "getAvgRPM", "75", "--"),

        MaxRPM (Category.CADENCE, "Max RPM", "max rpm", "getMaxRPM", "97", "--"),

        Watts (Category.POWER, "Watts", "watts", "getWatts", "155", "--"),

        AvgWatts (Category.POWER, "Average Watts", "avg watts", "getAvgWatts", "135", "--"),

        MaxWatts (Category.POWER, "Max Watts", "max watts", "getMaxWatts", "425", "--"),

        WattsPerKg (Category.POWER, "Watts Per Kg", "watts/kg", "getWattsPerKg", ".85", "-.--"),

        Kilojoules (Category.POWER, "Kilojoules", "KJ", "getKilojoules", "27", "--"),

        PowerZoneWattsRange (Category.POWER, "Cur Power Zone Range", "watts", "getRangeCurrentPowerZone", "50-150", "-- - --"),

        PowerZoneName (Category.POWER, "Cur Power Zone Name", "", "getDescriptionCurrentPowerZone", "Zone 1", "N/A"),

        /**
         * Units text "Zone" pairs with a bare number such as "1", while PowerZoneName returns the
         * descriptive text.
         */
        PowerZoneNumber (Category.POWER, "Cur Power Zone Number", "Zone", "getNumberCurrentPowerZone", "1", ""),

        FTPPercentage (Category.POWER, localizedString(R.string.percent_ftp),
                localizedString(R.string.percent_ftp_lowercase), "getFTPPercent", "55", "--"),

        Resistance (Category.RESISTANCE, localizedString(R.string.resistance),
                "res", "getResistance", "55", "--"),

        AvgResistance (Category.RESISTANCE, localizedString(R.string.avg_resistance),
                "avg res", "getAvgResistance", "55", "--"),

        MaxResistance (Category.RESISTANCE, localizedString(R.string.max_resistance),
                "max res", "getMaxResistance", "55", "--"),

        Steps (Category.STEPS, localizedString(R.string.steps),
                localizedString(R.string.steps_lower), "getSteps", "987", "--"),

        StepsPerMinute (Category.STEPS, localizedString(R.string.spm_capital),
                localizedString(R.string.spm), "getStepsPerMinute", "55", "--"),

        AvgStepsPerMinute (Category.STEPS, "Average SPM", "avg spm", "getAvgStepsPerMinute", "120", "--"),

        MaxStepsPerMinute (Category.STEPS, "Max SPM", "max spm", "getMaxStepsPerMinute", "197", "--"),

        Strides (Category.STEPS, localizedString(R.string.strides),
                localizedString(R.string.strides), "getStrides", "423", "--"),

        StridesPerMinute (Category.STEPS, localizedString(R.string.strides_per_minute_capital),
                localizedString(R.string.strides_per_minute), "getStridesPerMinute", "23", "--"),

        Elevation (Category.LOCATION, localizedString(R.string.elevation),
                localizedString(R.string.elev_lowercase), "getAltitudeCurrent", "1000", "--"),

        StartingElevation (Category.LOCATION, localizedString(R.string.starting_elevation),
                localizedString(R.string.elev_start), "getAltitudeStart", "1235", "--"),

        EndingElevation (Category.LOCATION, localizedString(R.string.ending_elevation),
                localizedString(R.string.elev_end), "getAltitudeEnd", "1142", "--"),

        HighestElevation (Category.LOCATION, localizedString(R.string.highest_elevation),
                localizedString(R.string.high_elev), "getAltitudeMax", "1333", "--"),

        LowestElevation (Category.LOCATION, localizedString(R.string.lowest_elevation),
                localizedString(R.string.low_elev), "getAltitudeMin", "255", "--"),

        AvgElevation (Category.LOCATION, localizedString(R.string.avg_elevation),
                localizedString(R.string.avg_elev), "getAltitudeAvg", "760", "--"),

        CourseDirection (Category.LOCATION, localizedString(R.string.course_direction),
                localizedString(R.string.course), "getCourseDirection", "NW", "N/A"),

        LocationSensorQualityLevel (Category.LOCATION, "GPS Quality",
                "gps qual", "getLocationSensorQualityLevel", "100%", "--"),

        /**
         * Chart, map, lap button and music entries have no getter, so getData returns "N/A"; their
         * content comes from dedicated views, and most of them are in onlySupportsSingleMetric's
         * list.
         */
        HeartChart (Category.OTHER, localizedString(R.string.heart_chart),
                "", "", "N/A", "N/A"),

        HrTimeInZones (Category.OTHER, localizedString(R.string.hr_time_in_zones),
                "", "", "N/A", "N/A"),

        Map (Category.OTHER, localizedString(R.string.map),
                "", "", "N/A", "N/A"),

        LapButton (Category.OTHER, localizedString(R.string.lap_button),
                "", "", "N/A", "N/A"),

        SpeedChart (Category.OTHER, localizedString(R.string.speed_chart),
                "", "", "N/A", "N/A"),

        PaceChart (Category.OTHER, localizedString(R.string.pace_chart),
                "", "", "N/A", "N/A"),

        StepsChart (Category.OTHER, localizedString(R.string.steps_chart),
                "", "", "N/A", "N/A"),

        ElevationChart (Category.OTHER, localizedString(R.string.elevation_chart),
                "", "", "N/A", "N/A"),

        CadenceChart (Category.OTHER, localizedString(R.string.rpm_chart),
                "", "", "N/A", "N/A"),

        WattsChart (Category.OTHER, localizedString(R.string.watts_chart),
                "", "", "N/A", "N/A"),

        Music (Category.OTHER, localizedString(R.string.music),
                "", "", "N/A", "N/A"),

        /**
         * Like CurLapNumber, the sample text is a localized lap label rather than a digit.
         */
        PrevIntervalNumber (Category.PREV_INTERVAL, localizedString(R.string.prev_lap_number),
                "", "getPreviousLapNumber", localizedString(R.string.lap_2), "--"),

        PrevIntervalAvgBPM (Category.PREV_INTERVAL, localizedString(R.string.prev_int_avg_bpm),
                localizedString(R.string.prev_avg_bpm), "getAvgBPMValueForPrevLap", "75", "--"),

        PrevIntervalMaxBPM (Category.PREV_INTERVAL, localizedString(R.string.prev_int_max_bpm),
                localizedString(R.string.prev_max_bpm), "getMaxBPMValueForPrevLap", "123", "--"),

        PrevIntervalAvgRPM (Category.PREV_INTERVAL, localizedString(R.string.prev_int_avg_rpm),
                localizedString(R.string.prev_avg_rpm), "getAvgRPMValueForPrevLap", "75", "--"),

        PrevIntervalMaxRPM (Category.PREV_INTERVAL, localizedString(R.string.prev_int_max_rpm),
                localizedString(R.string.prev_max_rpm), "getMaxRPMValueForPrevLap", "97", "--"),

        PrevIntervalAvgWatts (Category.PREV_INTERVAL, localizedString(R.string.prev_int_avg_watts),
                localizedString(R.string.prev_avg_watts), "getAvgWattValueForPrevLap", "135", "--"),

        PrevIntervalMaxWatts (Category.PREV_INTERVAL, localizedString(R.string.prev_int_max_watts),
                localizedString(R.string.prev_max_watts), "getMaxWattValueForPrevLap", "425", "--"),

        PrevIntervalAvgWattsPerKG (Category.PREV_INTERVAL, localizedString(R.string.prev_int_avg_watts_per_kg),
                localizedString(R.string.prev_avg_watts_per_kg), "getAvgWattsPerKgValueForPrevLap", ".55", "-.--"),

        PrevIntervalMaxWattsPerKG (Category.PREV_INTERVAL, localizedString(R.string.prev_int_max_watts_per_kg),
                localizedString(R.string.prev_max_watts_per_kg), "getMaxWattsPerKgValueForPrevLap", ".85", "-.--"),

        PrevIntervalAvgSpeed (Category.PREV_INTERVAL, localizedString(R.string.prev_int_avg_speed),
                localizedString(R.string.prev_avg_speed), "getAvgSpeedValueForPrevLap", "12", "--:--"),

        PrevIntervalMaxSpeed (Category.PREV_INTERVAL, localizedString(R.string.prev_int_max_speed),
                localizedString(R.string.prev_max_speed), "getMaxSpeedValueForPrevLap", "18", "--:--"),

        PrevIntervalAvgPace (Category.PREV_INTERVAL, localizedString(R.string.prev_int_avg_pace),
                localizedString(R.string.prev_avg_pace), "getAvgPaceValueForPrevLap", "12", "--:--"),

        PrevIntervalMaxPace (Category.PREV_INTERVAL, localizedString(R.string.prev_int_max_pace),
                localizedString(R.string.prev_max_pace), "getMaxPaceValueForPrevLap", "18", "--:--"),

        PrevIntervalDistance (Category.PREV_INTERVAL, localizedString(R.string.prev_int_distance),
                localizedString(R.string.prev_mi), "getDistanceValueForPrevLap", "1.3", "--:--"),

        PrevIntervalElapsedTime (Category.PREV_INTERVAL, localizedString(R.string.prev_int_elapsed_time),
                localizedString(R.string.prev_time), "getElapsedTimeValueForPrevLap", "8:31", "--:--"),

        PrevIntervalMHR (Category.PREV_INTERVAL, localizedString(R.string.prev_int_mhr),
                localizedString(R.string.prev_mhr), "getMHRForPrevLap", "60%", "--:--"),

        PrevIntervalZoneNumber (Category.PREV_INTERVAL, localizedString(R.string.prev_zone_number),
                localizedString(R.string.prev_zone_number), "getZoneNumberPrevLap", "Zone 2", "-"),

        PrevIntervalZoneName (Category.PREV_INTERVAL, localizedString(R.string.prev_zone_name),
                localizedString(R.string.prev_zone_name), "getZoneNamePrevLap", "Zone Name", "-"),

        /**
         * Both SPM entries for the previous interval have an empty getter name, so getData returns
         * "--" for them.
         */
        PrevIntervalAvgSPM (Category.PREV_INTERVAL, "Prev Int Avg SPM", "avg spm", "", "--", "--"),

        PrevIntervalMaxSPM (Category.PREV_INTERVAL, "Prev Int Max SPM", "max spm", "", "--", "--"),

    // PST Stuff
        PSTTargetRPM (Category.PST_INTERVAL, "target RPM", "target rpm", "getTargetRPM", "97", "--"),
        /**
         * Declared in POWER, so it appears in the normal power list via getTypes, and it reads the
         * same getter as CurLapAvgWatts, giving identical values.
         */
        PSTCurRampWatts (Category.POWER, "Cur Ramp Avg Watts", localizedString(R.string.cur_avg_watts), "getCurrentLapWattsString", "135", "--"),
        /**
         * In CADENCE and backed by the same getter as CurLapAvgRPM.
         */
        PSTCurAvgRPM (Category.CADENCE, "Cur Ramp Avg Rpm", "avg rpm", "getCurrentLapRPMString", "72", "--"),
        /**
         * Belongs to PST_INTERVAL, which getCategories removes, so it is only reachable by code
         * that names the constant directly.
         */
        PSTPrevAvgWatts (Category.PST_INTERVAL, "Prev Ramp Avg Watts", localizedString(R.string.prev_avg_watts), "getAvgWattValueForPrevRamp", "135", "--"),
        /**
         * The units are lowercased once at class load using the device's default locale at that
         * moment.
         */
        PSTCurRamp (Category.PST_INTERVAL, "Current Ramp", localizedString(R.string.ramp).toLowerCase(), "currentPSTRamp", "2", "--"),
        /**
         * Shares getAvgBPMValueForPrevLap with PrevIntervalAvgBPM, so both show the same number.
         */
        PSTPrevAvgBPM (Category.PST_INTERVAL, "Prev Ramp Avg BPM", localizedString(R.string.prev_avg_bpm), "getAvgBPMValueForPrevLap", "75", "--"),

        /**
         * Listed under CARDIO but reads the current-lap BPM getter used by CurLapAvgBPM.
         */
        PSTCurAvgBPM (Category.CARDIO, "Cur Ramp Avg BPM", localizedString(R.string.avg_bpm), "getCurrentLapBPMString", "68", "--"),

        /**
         * Title and units both use the same time_remaining resource; the editor sample is "N/A".
         */
        PSTRemainingTime (Category.PST_INTERVAL, localizedString(R.string.time_remaining),
                localizedString(R.string.time_remaining), "getRemainingIntervalSecondString", "N/A", "--:--"),

        /**
         * The long sample exercises multiline layout; this type is one of the four
         * isSupportsMultilineText accepts.
         */
        CurSeriesNotes (Category.STRUCTURED_CURRENT, localizedString(R.string.cur_series_notes),
                "", "getCurrentSeriesNotes", "This is the series notes for the current interval. This is the series notes for the current interval.", "--"),

        CurSeriesNumber (Category.STRUCTURED_CURRENT, localizedString(R.string.cur_series_number),
                "", "getCurrentSeriesNumber", "# 1", "--"),

        CurIntervalNotes (Category.STRUCTURED_CURRENT, localizedString(R.string.cur_interval_notes),
                "", "getCurrentIntervalNotes", "--", "--"),

        CurIntervalTotalTime (Category.STRUCTURED_CURRENT, localizedString(R.string.cur_interval_total_time),
                "", "getCurrentIntervalTotalTime", "10:25", "--:--"),

        CurIntervalTotalDistance (Category.STRUCTURED_CURRENT, localizedString(R.string.cur_interval_total_distance),
                localizedString(R.string.mi), "getCurrentIntervalTotalDistance", "20", "--"),

        RemainingTime (Category.STRUCTURED_CURRENT, localizedString(R.string.time_remaining),
                localizedString(R.string.rem), "getCurrentIntervalRemainingTime", "10:51", "--:--"),

        RemainingDistance (Category.STRUCTURED_CURRENT, localizedString(R.string.remaining_distance),
                localizedString(R.string.rem_mi), "getCurrentIntervalRemainingDistance", "20", "--"),

        /**
         * Uses the same getter as RemainingTime, so the two cells show the same value and differ
         * only in title and units.
         */
        TimeRemainingInTargetZone (Category.STRUCTURED_CURRENT, localizedString(R.string.time_rem_in_zone),
                localizedString(R.string.rem_in_zone), "getCurrentIntervalRemainingTime", "09:41", "--:--"),

        TargetZoneBPMRange (Category.STRUCTURED_CURRENT, localizedString(R.string.target_range),
                localizedString(R.string.cur_bpm_range), "getCurrentIntervalTargetBPMRange", "100-120", "-- - --"),

        TargetZoneName (Category.STRUCTURED_CURRENT, localizedString(R.string.target_zone),
                "", "getCurrentIntervalTargetZoneName", "Zone 1", "--"),

        DescriptionForBPMRelationToCurrentZone (Category.STRUCTURED_CURRENT, localizedString(R.string.cur_bpm_vs_zone),
               "", "getDescriptionForBPMRelationToCurrentZone", "< Warm Up", "--"),

        NextSeriesNotes (Category.NEXT_STRUCTURED, localizedString(R.string.series_notes),
                "", "getNextSeriesNotes", "--", "--"),

        NextIntervalNotes (Category.NEXT_STRUCTURED, localizedString(R.string.interval_notes),
                "", "getNextIntervalNotes", "--", "--"),

        NextIntervalNumber (Category.NEXT_STRUCTURED, localizedString(R.string.next_interval),
                "next int", "getNextIntervalNumber", "# 4", "--"),

        NextIntervalElapsedTime (Category.NEXT_STRUCTURED, localizedString(R.string.int_elapsed_time),
                localizedString(R.string.next_time), "getNextIntervalElapsedTime", "10:51", "--:--"),

        NextIntervalElapsedDistance (Category.NEXT_STRUCTURED, localizedString(R.string.int_elapsed_distance),
                localizedString(R.string.next_miles), "getNextIntervalElapsedDistance", "1.5","--"),

        /**
         * Last constant; the semicolon ends the constant list and starts the shared fields and
         * methods.
         */
        NextIntervalZone (Category.NEXT_STRUCTURED, localizedString(R.string.next_zone),
                "", "getNextIntervalZone", "Zone 2", "--");

        /**
         * Fields are assigned only by the constructor and are never reassigned, so each descriptor
         * stays as declared.
         */
        private Category category;
        private String displayTitle;
        private String units;
        private String methodName;
        private String editorValue;
        private String placeholderValue;

        /**
         * Stores the six descriptor values in the order the constants pass them; no validation is
         * done, so an empty getter name simply makes getData return the placeholder.
         */
        Type(Category category, String displayTitle, String units, String methodName,
             String editorValue, String placeholderValue) {
            this.category = category;
            this.displayTitle = displayTitle;
            this.units = units;
            this.methodName = methodName;
            this.editorValue = editorValue;
            this.placeholderValue = placeholderValue;
        }

        // Says without units since we have a separate field for that
        public String getDisplayTitle() {
            return displayTitle;
        }

        /**
         * Decides the unit label at call time, not at load time. TimeOfDay gets an AM/PM suffix or
         * nothing; with a non-standard unit profile nine distance, speed and pace types get
         * kilometre labels; every other case returns the stored units.
         */
        public String getUnits() {
            // In 12-hour format the suffix comes from the current clock on each call; at 14:30
            // Calendar.AM_PM is PM, so this returns the pm string. In 24-hour format the suffix is
            // empty.
            if (this == TimeOfDay) {
                if (!DateFormat.is24HourFormat(ElvalioApplication.get())) {
                    if (Calendar.getInstance().get(Calendar.AM_PM) == Calendar.AM) {
                        return localizedString(R.string.am);
                    } else {
                        return localizedString(R.string.pm);
                    }
                } else {
                    return "";
                }
            } else if (!Profile.getInstance(ElvalioApplication.get()).isUnitOfMeasureStandard()) {
                // Only Distance, Speed, AvgSpeed, MaxSpeed, Pace, AvgPace, CurLapDistance,
                // CurLapAvgSpeed and CurLapAvgPace are remapped; every other type falls through to
                // its stored units.
                if (this == Distance) {
                    return localizedString(R.string.km);
                } else if (this == Speed) {
                    return localizedString(R.string.kph);
                } else if (this == AvgSpeed) {
                    return localizedString(R.string.avg_kph);
                } else if (this == MaxSpeed) {
                    return localizedString(R.string.max_kph);
                } else if (this == Pace) {
                    return localizedString(R.string.per_km);
                } else if (this == AvgPace) {
                    return localizedString(R.string.avg_per_km);
                } else if (this == CurLapDistance) {
                    return localizedString(R.string.cur_km);
                } else if (this == CurLapAvgSpeed) {
                    return localizedString(R.string.cur_kph);
                } else if (this == CurLapAvgPace) {
                    return localizedString(R.string.cur_per_km);
                }
            }
            // Reached by every non-TimeOfDay type on the standard measure, and by the remaining
            // types on the other measure.
            return units;
        }

        public Category getCategory() {
            return category;
        }

        /**
         * Sample text the dashboard editor can show before a workout exists; it is not formatted
         * or converted for units.
         */
        public String getEditorValue() {
            return editorValue;
        }

        /**
         * Text shown when there is no live value; getData starts from it.
         */
        public String getPlaceholderValue() {
            return placeholderValue;
        }

        /**
         * Reflectively calls the public no-argument method named by methodName on
         * com.elvalio.kit.workout.Workout (inherited public methods count). Renaming such a
         * getter compiles fine but breaks the metric at runtime: the exception is only logged and
         * the placeholder is shown instead.
         */
        public String getData(Object workout) {
            // Starts from the placeholder so any path that skips or fails the reflective call
            // still returns displayable text.
            String value = getPlaceholderValue();

            // Entries with an empty getter name (charts, map, music, lap button, the two
            // previous-interval SPM entries) stop here and return their placeholder.
            if (!methodName.equals("")) {
                try {
                    // The class is looked up by name on every call. A missing class throws
                    // ClassNotFoundException, which the catch below absorbs.
                    Class c = Class.forName("com.elvalio.kit.workout.Workout");
                    // getMethod only finds public methods that take no parameters, so a getter
                    // that needs arguments or is not public raises NoSuchMethodException and the
                    // placeholder is kept.
                    Method method = c.getMethod(methodName);
                    // A null workout makes invoke throw NullPointerException, and a non-Workout
                    // object makes it throw IllegalArgumentException, so both keep the
                    // placeholder. A getter that returns something other than a String fails the
                    // cast and also keeps the placeholder, while a getter that returns null
                    // replaces the placeholder with null.
                    value = (String)method.invoke(workout);
                }
                catch (Exception e) {
                    // Every failure, including exceptions thrown inside the getter (wrapped as
                    // InvocationTargetException), is logged with the getter name and otherwise
                    // swallowed.
                    DebugLog.e(TAG, methodName + " exception: " + e);
                }
            }
            return value;
        }
    }

    /**
     * Wraps one metric type for a dashboard cell; the value is stored as given, including null.
     */
    public DashboardMetric(Type type) {
        this.type = type;
    }

    /**
     * The only instance state; setType can replace it, so the answers below follow the current
     * value.
     */
    private Type type;

    /**
     * Swaps the metric shown in a cell; the other DashboardMetric methods read it again on every
     * call.
     */
    public void setType(Type type) { this.type = type; }

    public Type getType() { return type; }

    /**
     * True only for the four notes metrics, whose text can exceed one line. Switching on a null
     * type throws NullPointerException, so a type must be set before this is called.
     */
    public boolean isSupportsMultilineText() {
        switch (type) {
            case CurSeriesNotes:
            case NextSeriesNotes:
            case CurIntervalNotes:
            case NextIntervalNotes:
                return true;
        }
        return false;
    }

    /**
     * True for the ten chart, map, time-in-zones and music types that need a cell to themselves;
     * every other type, LapButton included, returns false. As with the notes check, a null type
     * throws NullPointerException.
     */
    public boolean onlySupportsSingleMetric() {
        switch (type) {
            case HeartChart:
            case Map:
            case CadenceChart:
            case ElevationChart:
            case PaceChart:
            case SpeedChart:
            case WattsChart:
            case StepsChart:
            case HrTimeInZones:
            case Music:
                return true;
        }
        return false;
    }

    /**
     * Only the Music metric needs notification-listener access. Because this uses == instead of a
     * switch, a null type returns false instead of throwing.
     */
    public boolean isRequiredNotificationListenerPermission() {
        return type == DashboardMetric.Type.Music;
    }
}
