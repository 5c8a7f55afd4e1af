/*
 * Holds a routine definition made of ordered phases and routine-level triggers, with durations and
 * counts summed across phases. fromJson fills it from a JSON object. Scalar fields are set only
 * when their key is present, and the phase and trigger lists are replaced only when their arrays
 * are found, so absent keys leave earlier values in place. LiveRoutine reads phases and triggers
 * by index when it runs the routine.
 */
package com.elvalio.kit.routines;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JSONUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * Encapsulates a routine. A routine is a collection of routine phases.
 *
 * Note: This is processed in the following way:
 *
 * Routine.fromJson(); Phases are configured based on data in the routine definition
 * Routine.getNumPhases(); etc.
 *
 */


public class Routine {

    private static final String TAG = "Routine";

    /**
     * Phase order follows the JSON phaseList and the order of addPhase calls, and LiveRoutine
     * builds its live phases in this order.
     */
    ArrayList<RoutinePhase> aryPhases;
    /**
     * Routine-level triggers. A LiveRoutine over this routine resets and sets their fired flags
     * directly.
     */
    ArrayList<RoutineTrigger> aryTriggers;

    String name;
    String description;
    String id;
    String activityType;



    public Routine() {
        aryPhases = new ArrayList<>();
        aryTriggers = new ArrayList<>();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getActivityType() {
        return activityType;
    }

    public void setActivityType(String activityType) {
        this.activityType = activityType;
    }

    /**
     * Adds up each phase's total seconds, giving 0 for a routine with no phases.
     */
    public float getTotalDurationSeconds() {
        float seconds = 0;
        int count = aryPhases.size();
        for (int i = 0; i < count; i++) {
            RoutinePhase phase = aryPhases.get(i);
            seconds += phase.getTotalDurationSeconds();
        }
        return seconds;
    }

    public float getTotalDurationMiles() {
        float miles = 0;
        int count = aryPhases.size();
        for (int i = 0; i < count; i++) {
            RoutinePhase phase = aryPhases.get(i);
            miles += phase.getTotalDurationMiles();
        }
        return miles;
    }

    /*
    *   Returns true if any phase has distance based intervals.
    */
    boolean hasDistanceBasedIntervals() {
        // Stops at the first phase that has distance intervals, and stays false when there are no
        // phases.
        boolean intervals = false;
        int count = aryPhases.size();
        for (int i = 0; i < count; i++) {
            RoutinePhase phase = aryPhases.get(i);
            if (phase.hasDistanceBasedIntervals()) {
                intervals = true;
                break;
            }
        }
        return intervals;
    }

    public int getNumPhases() {
        return aryPhases.size();
    }

    public int getNumSegments() {
        int count = 0;
        for (int i = 0; i < aryPhases.size(); i++) {
            RoutinePhase phase = aryPhases.get(i);
            count += phase.getNumSegments();
        }
        return count;
    }

    public int getNumIntervals() {
        int count=0;
        for (int i = 0; i < aryPhases.size(); i++) {
            RoutinePhase phase = aryPhases.get(i);
            count += phase.getNumIntervals();
        }
        return count;
    }

    /**
     * Any out-of-range index, negative ones included, returns null instead of throwing.
     */
    public RoutinePhase getPhase(int index) {
        return (index >= 0 && index < aryPhases.size() ? aryPhases.get(index) : null);
    }

    public void addPhase(RoutinePhase phase) {
        aryPhases.add(phase);
    }

    /**
     * Removes the first phase equal to the argument. With no match the list is left unchanged.
     */
    void deletePhase(RoutinePhase phase) {
        int count = aryPhases.size();
        for (int i = 0; i < count; i++) {
            RoutinePhase existing = aryPhases.get(i);
            if (existing.equals(phase)) {
                aryPhases.remove(phase);
                break;
            }
        }
    }

    void clearTriggers() {
        aryTriggers.clear();
    }

    void addTrigger(RoutineTrigger trigger) {
        aryTriggers.add(trigger);
    }

    public int getTriggerCount() {
        return aryTriggers.size();
    }

    /**
     * Only the upper bound is checked. An index at or past the end returns null, while a negative
     * index throws IndexOutOfBoundsException from ArrayList.
     */
    RoutineTrigger getTriggerAtIndex(int index) {
        return (index < aryTriggers.size() ? aryTriggers.get(index) : null);
    }

    /**
     * Logs the whole object, then copies each scalar key that is present. Each phaseList and
     * triggerList entry is parsed into a new RoutinePhase or RoutineTrigger and appended in array
     * order.
     */
    void fromJson(JSONObject jsonObject) {
        DebugLog.i(TAG, "fromJson: " + JSONUtils.toString(jsonObject, 3));
        if (jsonObject.has("id")) {
            String value = JSONUtils.getString(jsonObject, "id");
            setId(value);
        }
        if (jsonObject.has("name")) {
            String value = JSONUtils.getString(jsonObject, "name");
            setName(value);
        }
        if (jsonObject.has("description")) {
            String value = JSONUtils.getString(jsonObject, "description");
            setDescription(value);
        }
        if (jsonObject.has("activityType")) {
            String value = JSONUtils.getString(jsonObject, "activityType");
            setActivityType(value);
        }

        JSONArray aryRoutinePhaseList = JSONUtils.getJSONArray(jsonObject, "phaseList");
        if (aryRoutinePhaseList != null) {
            // The list is cleared only after the array is found. A present but empty array leaves
            // no phases, while a null result from JSONUtils.getJSONArray keeps the earlier ones.
            aryPhases.clear();
            for (int i = 0; i < aryRoutinePhaseList.length(); i++) {
                JSONObject jsonPhase = JSONUtils.getJSONObjectFromArray(aryRoutinePhaseList, i);
                RoutinePhase phase = new RoutinePhase();
                phase.fromJson(jsonPhase);
                addPhase(phase);
            }
        }

        JSONArray aryRoutineTriggerList = JSONUtils.getJSONArray(jsonObject, "triggerList");
        if (aryRoutineTriggerList != null) {
            // Triggers follow the same rule as phases: they are replaced only when triggerList is
            // found. Replaced triggers start with whatever fired state fromJson gives them until a
            // LiveRoutine resets them.
            aryTriggers.clear();
            for (int i = 0; i < aryRoutineTriggerList.length(); i++) {
                JSONObject jsonTrigger = JSONUtils.getJSONObjectFromArray(aryRoutineTriggerList, i);
                RoutineTrigger trigger = new RoutineTrigger();
                trigger.fromJson(jsonTrigger);
                addTrigger(trigger);
            }
        }
    }

    void toJson(JSONObject jsonObject) {

    }


}
