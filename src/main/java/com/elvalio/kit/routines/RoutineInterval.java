/*
 * Models one workout interval: a name, a description, a duration amount with its unit, and an
 * ordered list of triggers, all filled in by fromJson from a JSON object. getTotalDurationSeconds
 * turns the amount into estimated seconds, and a distance amount is converted at a fixed pace
 * chosen from the profile's unit setting. getDurationUnitsAsEnum maps the JSON unit strings onto
 * the enum through a static map built on first use. The inner LiveRoutineInterval follows one
 * interval during a workout: callers feed it elapsed seconds and distance, and it derives the
 * seconds remaining from them or falls back to the fixed-pace estimate.
 */
package com.elvalio.kit.routines;

import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.profile.Profile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoutineInterval
{
    private final static String TAG = "RoutineInterval";

    /**
     * getDurationUnitsAsEnum produces three of these values from JSON strings: SECONDS, MILES and
     * CALORIES.
     */
    public enum RoutineIntervalDurationUnits { ROUTINEINTERVAL_DURATIONUNITS_SECONDS, ROUTINEINTERVAL_DURATIONUNITS_MILES, ROUTINEINTERVAL_DURATIONUNITS_KILOMETERS, ROUTINEINTERVAL_DURATIONUNITS_CALORIES }

    String name;
    String description;
    /**
     * The meaning of this amount depends on durationUnits, for example seconds for a time interval
     * or distance for a MILES interval.
     */
    float duration;
    /**
     * Stays null until it is set, and fromJson also sets it to null when the JSON unit string is
     * not in the lookup map.
     */
    RoutineIntervalDurationUnits durationUnits;

    /**
     * Triggers are kept in the order they were added or parsed, and getTriggerAtIndex reads them
     * by that position.
     */
    ArrayList<RoutineTrigger> aryTriggers = new ArrayList<RoutineTrigger>();

    public void setName(String name) { this.name = name; }
    public String getName()          { return this.name; }

    public void setDescription(String desc) { this.description = desc; }
    public String getDescription()          { return this.description; }

    public void setDurationUnits(RoutineIntervalDurationUnits units) { this.durationUnits = units; }
    public RoutineIntervalDurationUnits getDurationUnits()           { return this.durationUnits; }

    public void setDuration(float duration) { this.duration = duration; }
    public float getDuration()              { return this.duration; }

    /**
     * Only MILES intervals are converted. Every other unit, including CALORIES and a null unit,
     * returns the raw amount as if it were seconds. For example, 3 MILES with standard units gives
     * 3 * 10 * 60 = 1800 s, and the same amount without standard units gives 3 * 6 * 60 = 1080 s.
     */
    float getTotalDurationSeconds()
    {
        float durationInSeconds = 0;

        if (this.getDurationUnits() == RoutineIntervalDurationUnits.ROUTINEINTERVAL_DURATIONUNITS_MILES)
        {
            // assumed pace in minutes per distance unit
            int pace = Profile.getInstance().isUnitOfMeasureStandard() ? 10 : 6;

            // The pace is read from the profile singleton on every call, so changing the profile's
            // unit setting changes later estimates.
            float duration = this.getDuration();
            duration = duration * pace;

            duration = duration * 60;
            durationInSeconds = duration;
        }
        else
        {
            durationInSeconds = this.getDuration();
        }

        return durationInSeconds;
    }

    /**
     * Computes the same fixed-pace estimate as getTotalDurationSeconds.
     * LiveRoutineInterval.getSecondsRemaining uses it as its fallback when no pace has been
     * measured.
     */
    float getTotalDurationSecondsUsingWorkoutType(int workoutType)
    {
        float durationInSeconds = 0;

        if (this.getDurationUnits() == RoutineIntervalDurationUnits.ROUTINEINTERVAL_DURATIONUNITS_MILES)
        {
            // assumed pace in minutes per distance unit
            int pace = Profile.getInstance().isUnitOfMeasureStandard() ? 10 : 6;

            float duration = this.getDuration();
            duration = duration * pace;

            duration = duration * 60;
            durationInSeconds = duration;
        }
        else
        {
            durationInSeconds = this.getDuration();
        }

        return durationInSeconds;
    }

    void clearTriggers()
    {
        this.aryTriggers.clear();
    }

    void addTrigger(RoutineTrigger trigger)
    {
        this.aryTriggers.add(trigger);
    }
    int getTriggerCount()
    {
        return this.aryTriggers.size();
    }
    /**
     * Returns null when the index is at or past the end of the list, so callers can loop until
     * they get null or use getTriggerCount.
     */
    RoutineTrigger getTriggerAtIndex(int index)
    {
        RoutineTrigger trigger = null;
        if (index < this.aryTriggers.size()) trigger = this.aryTriggers.get(index);
        return trigger;
    }

    /**
     * A key missing from the JSON leaves the current value of that field unchanged. The trigger
     * list is replaced only when a "triggerList" array is present.
     */
    void fromJson(JSONObject jsonInterval)
    {
        if (jsonInterval.has("name"))
        {
            this.setName(JSONUtils.getString(jsonInterval, "name"));
        }

        if (jsonInterval.has("description"))
        {
            this.setDescription(JSONUtils.getString(jsonInterval, "description"));
        }

        if (jsonInterval.has("durationUnits"))
        {
            String strDuratinUnit = JSONUtils.getString(jsonInterval, "durationUnits");
            // A string that is not in the map gives null, which getTotalDurationSeconds then
            // treats as raw seconds.
            this.setDurationUnits(RoutineInterval.getDurationUnitsAsEnum(strDuratinUnit));
        }

        if (jsonInterval.has("duration"))
        {
            float duration = JSONUtils.getFloat(jsonInterval, "duration");
            this.setDuration(duration);
        }

        JSONArray jaryTriggerList = JSONUtils.getJSONArray(jsonInterval, "triggerList");
        if (jaryTriggerList != null)
        {
            // Clearing first means parsing again replaces the triggers instead of adding a second
            // copy of them.
            this.aryTriggers.clear();
            for (int i = 0; i < jaryTriggerList.length(); i++)
            {
                JSONObject jsonTriggerData = JSONUtils.getJSONObjectFromArray(jaryTriggerList, i);

                RoutineTrigger trigger = new RoutineTrigger();
                trigger.fromJson(jsonTriggerData);
                this.addTrigger(trigger);
            }
        }
    }

    /**
     * Static and shared by all instances; it stays null until the first getDurationUnitsAsEnum
     * call fills it.
     */
    static Map<String, RoutineIntervalDurationUnits> durationUnitsMap;

    static RoutineIntervalDurationUnits getDurationUnitsAsEnum(String strDurationUnits)
    {
        if (durationUnitsMap == null)
        {
            durationUnitsMap = new HashMap<String, RoutineIntervalDurationUnits>();

            durationUnitsMap.put("timeElapsed", RoutineIntervalDurationUnits.ROUTINEINTERVAL_DURATIONUNITS_SECONDS);
            durationUnitsMap.put("distanceElapsed", RoutineIntervalDurationUnits.ROUTINEINTERVAL_DURATIONUNITS_MILES);
            durationUnitsMap.put("caloriesElapsed", RoutineIntervalDurationUnits.ROUTINEINTERVAL_DURATIONUNITS_CALORIES);
        }

        // HashMap.get returns null for any string that is not one of the three keys.
        return durationUnitsMap.get(strDurationUnits);
    }

    void toJson(JSONObject jsonInterval)
    {

    }

    /**
     * Non-static inner class, so it is created through an existing interval with interval.new
     * LiveRoutineInterval(interval). Its reads go to the interval passed in.
     */
    public class LiveRoutineInterval
    {
        RoutineInterval routineInterval;

        /**
         * Passed to getTotalDurationSecondsUsingWorkoutType when getSecondsRemaining falls back to
         * the estimate.
         */
        int workoutType;

        float   startingSeconds;
        float   elapsedSeconds;

        float   startingDistance;
        float   elapsedDistance;

        /**
         * Stored as a whole number, so setActualDurationSeconds drops any fractional part.
         */
        int     totalDurationInSeconds;

        /**
         * Defaults to false until a caller sets it through setTransitionAlertShown.
         */
        boolean transitionAlertShown;

        public LiveRoutineInterval(RoutineInterval interval)
        {
            this.routineInterval = interval;
        }

        RoutineInterval getInterval()                           { return this.routineInterval; }

        void  setStartingSeconds(float seconds)                 { this.startingSeconds = seconds; }
        float getStartingSeconds()                              { return this.startingSeconds; }
        void  setElapsedSeconds(float seconds)                  { this.elapsedSeconds = seconds; }
        float getElapsedSeconds()                               { return this.elapsedSeconds; }

        void  setStartingDistance(float distance)               { this.startingDistance = distance; }
        float getStartingDistance()                             { return this.startingDistance; }
        void  setElapsedDistance(float distance)                { this.elapsedDistance = distance; }
        float getElapsedDistance()                              { return this.elapsedDistance; }

        /**
         * For seconds-based intervals, remaining time is the duration minus elapsed seconds, and
         * it goes negative once elapsed exceeds the duration. For distance units, it extrapolates
         * from the pace seen so far. For example, 1 of 3 units covered in 600 s gives a pace of
         * 600 s per unit, so (3 - 1) * 600 = 1200 s remain.
         */
        float getSecondsRemaining()
        {
            float remaining = 0;

            RoutineInterval interval = this.getInterval();
            if (interval.getDurationUnits() == RoutineIntervalDurationUnits.ROUTINEINTERVAL_DURATIONUNITS_SECONDS)
            {
                float totalSeconds = interval.getDuration();
                remaining = totalSeconds - this.getElapsedSeconds();
            }
            else
            {
                // For MILES and CALORIES intervals the duration holds the target amount rather
                // than seconds.
                float totalDistance = interval.getDuration();
                float elapsedDistance = this.getElapsedDistance();
                float elapsedSeconds = this.getElapsedSeconds();

                // if it's not started yet, remaining will be considered equal to the total
                if (interval.getDurationUnits() != RoutineIntervalDurationUnits.ROUTINEINTERVAL_DURATIONUNITS_CALORIES
                        && elapsedDistance != 0 && elapsedSeconds != 0)
                {
                    // The measured pace replaces the fixed pace once both the distance and the
                    // time are non-zero.
                    float paceSecondsPerMile = elapsedSeconds / elapsedDistance;
                    float remainingMiles = totalDistance - elapsedDistance;

                    remaining = remainingMiles * paceSecondsPerMile;
                }
                else
                {
                    // With a calorie target, or no distance or no time recorded yet, the pace
                    // cannot be measured, so the fixed-pace estimate is used instead.
                    remaining = interval.getTotalDurationSecondsUsingWorkoutType(this.workoutType);
                }
            }

            return remaining;
        }

        float getSecondsCompleted()
        {
            return this.getElapsedSeconds();
        }

        /**
         * The cast truncates toward zero, so 90.7 is stored as 90 and read back as 90.0.
         */
        void  setActualDurationSeconds(float seconds)           { this.totalDurationInSeconds = (int) seconds; }
        float getActualDurationSeconds()                        { return this.totalDurationInSeconds; }

        void setTransitionAlertShown(boolean state)             { this.transitionAlertShown = state; }
        boolean hasTransitionAlertShown()                       { return this.transitionAlertShown; }
    }
}
