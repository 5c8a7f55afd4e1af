/*
 * Holds one activity summary: the date range, workout total, unit system, a per-metric summary map
 * and a per-workout-type breakdown. The nested per-metric maps are read lazily by the getters into
 * SummaryForMetric objects, which fill any missing value with a "-" placeholder. Workout-type
 * lookups always return an object, falling back to an empty one when nothing matches.
 */
package com.elvalio.app.model.activitysummary;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ActivitySummary {
    /**
     * Shared parser for "best" values, which must be a four-digit year, month and day joined by
     * hyphens; other date layouts fail to parse.
     */
    private static Gson gsonDate = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();

    private Date start_date, end_date;

    private int total;

    private String units;

    /**
     * Untyped map keyed by metric name ("calories", "distance", "duration"), each value read as a
     * nested map of fields by the getters below.
     */
    private Map<String, Object> summary;

    private Map<String, SummaryByWorkoutType> summary_by_workout_type;

    public Date getStartDate() {
        return start_date;
    }

    public Date getEndDate() {
        return end_date;
    }

    public int getTotal() {
        return total;
    }

    /**
     * The comparison is case-sensitive, and a null units value also counts as metric.
     */
    public boolean isMetric() {
		/*
		 * Assume metric unless the units are "us"
		 */
        return !("us".equals(units));
    }

    /**
     * Always returns a new map with exactly the three metric keys, even when summary is null or a
     * metric is absent; those entries hold all-default values. The casts are unchecked, so a
     * metric value that is not a Map throws ClassCastException.
     */
    public Map<String,SummaryForMetric> getSummariesForMetric(){
        Map<String,SummaryForMetric> map = new HashMap<>();
        map.put("calories",new SummaryForMetric(summary == null ? null : (Map)summary.get("calories")));
        map.put("distance",new SummaryForMetric(summary == null ? null : (Map)summary.get("distance")));
        map.put("duration",new SummaryForMetric(summary == null ? null : (Map)summary.get("duration")));
        return map;
    }

    /**
     * Gives the same defaults as an absent "calories" entry, since the map constructor returns
     * early on null.
     */
    public SummaryForMetric getCalorieSummary() {
        if (summary == null)
            return new SummaryForMetric();
        return new SummaryForMetric((Map)summary.get("calories"));
    }

    public SummaryForMetric getDistanceSummary() {
        if (summary == null)
            return new SummaryForMetric();
        return new SummaryForMetric((Map)summary.get("distance"));
    }

    public SummaryForMetric getDurationSummary() {
        if (summary == null)
            return new SummaryForMetric();
        return new SummaryForMetric((Map)summary.get("duration"));
    }

    /**
     * Never returns null: a missing breakdown map or an unknown workout type yields an object with
     * null strings and zero workouts.
     */
    public SummaryByWorkoutType getSummaryByWorkoutType(String workoutType){
        if(summary_by_workout_type == null)
            return new SummaryByWorkoutType();
        SummaryByWorkoutType summaryByWorkoutType =  summary_by_workout_type.get(workoutType);
        if(summaryByWorkoutType == null)
            summaryByWorkoutType = new SummaryByWorkoutType();
        return summaryByWorkoutType;
    }

    /**
     * Unlike the lookup above, this can return null when no breakdown was present.
     */
    public Map<String, SummaryByWorkoutType> getSummariesByWorkoutType(){
        return summary_by_workout_type;
    }

    public class SummaryByWorkoutType{
        public String calories, calorie_average, distance, distance_average, duration, duration_average;
        public int total_workouts;
    }

    public class SummaryForMetric {
        public Date best = new Date();
        /**
         * "-" stands for a value the source did not supply.
         */
        public String daterange_average = "-", daterange_percent_diff = "-", total = "-", workout_average = "-", workout_percent_diff = "-";

        SummaryForMetric() {;}
        SummaryForMetric(Map<String,Object> values){
            if(values == null)
                return;
            // Each key overrides its default only when present, and values are copied as their
            // toString text, so a number stays text. "best" is first turned into text and then
            // parsed by the shared date parser.
            if(values.containsKey("best"))best = gsonDate.fromJson(values.get("best").toString(),Date.class);
            if(values.containsKey("daterange_average"))daterange_average = values.get("daterange_average").toString();
            if(values.containsKey("daterange_percent_diff"))daterange_percent_diff = values.get("daterange_percent_diff").toString();
            if(values.containsKey("total"))total = values.get("total").toString();
            if(values.containsKey("workout_average"))workout_average = values.get("workout_average").toString();
            if(values.containsKey("workout_percent_diff"))workout_percent_diff = values.get("workout_percent_diff").toString();
        }
    }
}
