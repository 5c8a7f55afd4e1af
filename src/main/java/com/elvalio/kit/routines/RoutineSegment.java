/*
 * Holds one segment of a routine: a template list of intervals that is played numRepeats times,
 * plus triggers that fire actions when a workout event, elapsed time or distance reaches a
 * threshold. fromJson fills the scalar fields, then builds each RoutineInterval and RoutineTrigger
 * from the "intervalList" and "triggerList" arrays. At run time a LiveRoutineSegment wraps the
 * template and expands its repeats into a flat list of live intervals. It keeps the start, elapsed
 * and transition seconds that its caller sets, and on each check scans the template's triggers,
 * passing every match to a TriggerHandler.
 */
package com.elvalio.kit.routines;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.workout.WorkoutEvent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoutineSegment {

    private static final String TAG = "RoutineSegment";

    String name;
    String description;
    /**
     * Defaults to 0, in which case a LiveRoutineSegment built from this segment holds no live
     * intervals.
     */
    int numRepeats;
    String instruction;
    boolean required;

    /**
     * The order of this list is the play order, and the live segment copies it once per repeat.
     */
    ArrayList<RoutineInterval> aryIntervals;
    ArrayList<RoutineTrigger> aryTriggers;

    /**
     * Both lists start empty rather than null, so the count and loop methods work on a segment
     * that was never loaded from JSON.
     */
    public RoutineSegment() {
        aryIntervals = new ArrayList<>();
        aryTriggers = new ArrayList<>();
    }

    public String getName() {

        return name;
    }

    public void setName(String name1) {

        this.name = name1;
    }

    public String getDescription() {

        return description;
    }

    public void setDescription(String description1) {

        this.description = description1;
    }

    public String getInstruction() { return instruction; }

    public void setInstruction(String instruction) {
        this.instruction = instruction;
    }

    public int getNumRepeats() {

        return numRepeats;
    }

    public void setNumRepeats(int numRepeats) {

        this.numRepeats = numRepeats;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    /* ==============================================================================================
        Member Functions
       ============================================================================================ */
    void addInterval(RoutineInterval interval) {
        aryIntervals.add(interval);
    }

    void insertInterval(RoutineInterval interval, int index) {

        aryIntervals.add(index, interval);
    }

    RoutineInterval getInterval(int index) {

        return aryIntervals.get(index);
    }

    int getNumIntervals() {

        return aryIntervals.size();
    }

    /**
     * The argument is a list position, not an identifier: remove(int) drops the element at that
     * index and shifts later intervals down by one.
     */
    void deleteInterval(int intervalId) {

        aryIntervals.remove(intervalId);
    }

    void clear() {
        aryIntervals.clear();
    }

    /**
     * toIndex is applied after the removal, so it names the final position. For [A,B,C], moving 0
     * to 2 removes A to give [B,C], then inserts at 2 to give [B,C,A]. If either index is out of
     * range the call does nothing.
     */
    void moveInterval(int fromIndex, int toIndex) {

        if ( (fromIndex >= 0) && (fromIndex < aryIntervals.size()) &&
                (toIndex >= 0) && (toIndex < aryIntervals.size()) ) {

            RoutineInterval interval = aryIntervals.get(fromIndex);
            aryIntervals.remove(fromIndex);
            aryIntervals.add(toIndex, interval);
        }
    }

    /**
     * Sums one pass over the template intervals in seconds, so intervals of 30 and 45.5 seconds
     * give 75.5 whatever numRepeats holds.
     */
    public float getTotalDurationForSegment() {
        float totalDuration = 0;
        int numIntervals = getNumIntervals();
        for (int intervalId=0; intervalId < numIntervals; intervalId++) {

            RoutineInterval interval = getInterval(intervalId);
            totalDuration += interval.getTotalDurationSeconds();
        }
        return totalDuration;
    }

    /* ==============================================================================================
        Triggers
       ============================================================================================ */
    void clearTriggers() {

        aryTriggers.clear();
    }

    void addTrigger(RoutineTrigger trigger) {

        aryTriggers.add(trigger);
    }

    int getTriggerCount() { return aryTriggers.size(); }

    /**
     * Any index at or past the trigger count yields null instead of an exception.
     */
    RoutineTrigger getTriggerAtIndex(int index) {
        if (index < aryTriggers.size()) {
            return aryTriggers.get(index);
        } else {
            return null;
        }
    }

    /* ==============================================================================================
        JSON
       ============================================================================================ */
    void fromJson(JSONObject json) {

        // Segment Parameters
        if (json.has("title"))
            setName(JSONUtils.getString(json, "title"));

        // Each scalar field is set only when its key is present, so keys absent from the JSON
        // leave earlier values, or the defaults of null, 0 and false, in place; the "title" key
        // fills name.
        if (json.has("description"))
            setDescription(JSONUtils.getString(json, "description"));

        if (json.has("repeats"))
            setNumRepeats(JSONUtils.getInt(json, "repeats"));

        if (json.has("required"))
            setRequired(JSONUtils.getBoolean(json, "required"));

        if (json.has("instruction"))
            setInstruction(JSONUtils.getString(json, "instruction"));

        // Intervals
        JSONArray aryIntervals = JSONUtils.getJSONArray(json, "intervalList");
        // The local array shadows the field, hence this.aryIntervals below. When getJSONArray
        // returns null the current intervals are kept; otherwise they are cleared first so that
        // loading twice does not append duplicates.
        if (aryIntervals != null) {
            // First remove any that might be here.
            this.aryIntervals.clear();
            
            // Each array element becomes a fresh RoutineInterval that parses itself, appended in
            // array order.
            for (int intervalId=0; intervalId<aryIntervals.length(); intervalId++) {

                JSONObject jsonInterval = JSONUtils.getJSONObjectFromArray(aryIntervals, intervalId);
                RoutineInterval interval = new RoutineInterval();
                interval.fromJson(jsonInterval);
                addInterval(interval);
            }
        }

        // Triggers
        JSONArray arytriggers = JSONUtils.getJSONArray(json, "triggerList");
        // Same replace-or-keep rule as for intervals: a null array leaves the existing triggers
        // untouched.
        if (arytriggers != null) {
            // Remove any triggers.
            aryTriggers.clear();

            for (int triggerId=0; triggerId<arytriggers.length(); triggerId++) {

                JSONObject jsonTrigger = JSONUtils.getJSONObjectFromArray(arytriggers, triggerId);
                RoutineTrigger trigger = new RoutineTrigger();
                trigger.fromJson(jsonTrigger);
                addTrigger(trigger);
            }
        }

    }

    void toJson(JSONObject json) {
    }


    /* ==============================================================================================
        Live Segment
       ============================================================================================ */
    public class LiveRoutineSegment {
        /**
         * A flattened play list built once in the constructor, so intervals added to the template
         * later do not appear in it.
         */
        ArrayList<RoutineInterval.LiveRoutineInterval> aryActiveIntervals;
        RoutineSegment routineSegment;
        int currentActiveInterval;
        float startingSeconds;
        float elapsedSeconds;
        float transitionSeconds;
        boolean hasStarted;
        boolean hasTransitionCompleted;
        int workoutType;

        /**
         * Expands repeats in order: a template with intervals A and B and numRepeats 3 yields
         * A,B,A,B,A,B. Each entry is a new LiveRoutineInterval created on its own RoutineInterval,
         * so each repeat gets a separate live object. A numRepeats of 0 or less leaves the list
         * empty.
         */
        public LiveRoutineSegment(RoutineSegment segTemplate) {
            routineSegment = segTemplate;
            aryActiveIntervals = new ArrayList<>();

            // Load the active Intervals array
            int numRepeats = routineSegment.getNumRepeats();
            for (int i=0; i<numRepeats; i++) {
                int numIntervals = routineSegment.getNumIntervals();
                for (int intervalId=0; intervalId<numIntervals; intervalId++) {
                    RoutineInterval interval = routineSegment.getInterval(intervalId);
                    RoutineInterval.LiveRoutineInterval activeInterval = interval.new LiveRoutineInterval(interval);
                    aryActiveIntervals.add(activeInterval);
                }
            }
        }

        public RoutineSegment getRoutineSegment() { return routineSegment; }
        public String getName() { return routineSegment.getName(); }
        public String getInstruction() { return routineSegment.getInstruction(); }
        public boolean hasStarted() { return hasStarted; }
        public void resetStarted() { hasStarted = false; }
        public void setTransitionSeconds(float seconds) { transitionSeconds = seconds; }
        public float getTransitionSeconds() { return transitionSeconds; }
        /**
         * Adds the transition time to one pass of the template durations; for example, 75.5
         * seconds of intervals plus a 5 second transition gives 80.5.
         */
        public float getTotalDuration() { return routineSegment.getTotalDurationForSegment() + transitionSeconds; }
        public void setTransitionCompleted() { hasTransitionCompleted = true; }
        public boolean hasTransitionCompleted() { return hasTransitionCompleted; }
        public void resetTransitionCompleted() { hasTransitionCompleted = false; }

        public void startSegment() {
            hasStarted = true;
        }

        /**
         * startingSeconds and elapsedSeconds are only stored here, and the caller decides what
         * moment and span they measure.
         */
        public float getStartingSeconds() {
            return startingSeconds;
        }
        public void setStartingSeconds(float seconds) {
            startingSeconds = seconds;
        }
        public float getElapsedSeconds() { return elapsedSeconds; }
        public void setElapsedSeconds(float elapsedSeconds) {
            this.elapsedSeconds = elapsedSeconds;
        }

        /* ----------------------------------------------------------------------------------------------
            Triggers
           ---------------------------------------------------------------------------------------------- */
        void checkTriggersForEvent(WorkoutEvent.WorkoutEventType eventType,
        RoutineTrigger.TriggerHandler handler) {

            // Matches on event type alone, ignoring the threshold, and calls the handler once for
            // every matching trigger in list order.
            int numTriggers = routineSegment.getTriggerCount();
            for (int triggerId = 0; triggerId<numTriggers; triggerId++) {

                RoutineTrigger trigger = routineSegment.getTriggerAtIndex(triggerId);
                // A trigger whose event was missing from the JSON has a null event type and
                // matches no event here.
                if (trigger.getEventType() == eventType) {
                    DebugLog.i(TAG, "LiveSegment checkTriggersForDistanceElapsed. found trigger");
                    handler.processTriggerAction(trigger);
                }
            }
        }

        /**
         * Only WORKOUTTIMER triggers are considered. The threshold is cast to int, which
         * truncates, so a threshold of 30.7 fires once elapsedSeconds reaches 30. No fired state
         * is kept here, so every later call at or past the threshold passes the trigger to the
         * handler again.
         */
        void checkTriggersForSecondsElapsed(int elapsedSeconds,
                                        RoutineTrigger.TriggerHandler handler) {

            // If this triggers something, then send the trigger back to fire
            int numTriggers = routineSegment.getTriggerCount();
            for (int triggerIdx=0; triggerIdx < numTriggers; triggerIdx++) {

                RoutineTrigger trigger = routineSegment.getTriggerAtIndex(triggerIdx);
                if (trigger.getEventType() == WorkoutEvent.WorkoutEventType.WORKOUTTIMER) {
                    if ((int)trigger.getThresholdValue() <= elapsedSeconds) {

                        DebugLog.i(TAG, "LiveSegment checkTriggersForDistanceElapsed. found trigger");

                        handler.processTriggerAction(trigger);
                    }
                }
            }
        }

        /**
         * The distance counterpart, for WORKOUTDISTANCE triggers, compares the float threshold
         * directly, so a threshold of 1.5 fires at a distanceElapsed of 1.5 or more. As with the
         * timer check, each call past the threshold fires again.
         */
        void checkTriggersForDistanceElapsed(float distanceElapsed,
                                             RoutineTrigger.TriggerHandler handler) {

            // If this triggers something, then send the trigger back to fire
            int numTriggers = routineSegment.getTriggerCount();
            for (int triggerIdx=0; triggerIdx < numTriggers; triggerIdx++) {

                RoutineTrigger trigger = routineSegment.getTriggerAtIndex(triggerIdx);
                if (trigger.getEventType() == WorkoutEvent.WorkoutEventType.WORKOUTDISTANCE) {
                    if (trigger.getThresholdValue() <= distanceElapsed) {
                        DebugLog.i(TAG, "LiveSegment checkTriggersForDistanceElapsed. found trigger");

                        handler.processTriggerAction(trigger);
                    }
                }
            }
        }

        // Method to query segment for a video action type trigger
        public boolean hasVideo() {
            // True if any trigger's action is VIDEO.
            boolean hasVideo = false;
            // The loop runs over all triggers without stopping early, and the result is true if at
            // least one has the VIDEO action.
            int numTriggers = routineSegment.getTriggerCount();
            for (int triggerIdx=0; triggerIdx < numTriggers; triggerIdx++) {

                RoutineTrigger trigger = routineSegment.getTriggerAtIndex(triggerIdx);
                RoutineTrigger.ActionType actionType = trigger.getActionType();
                if (actionType == RoutineTrigger.ActionType.VIDEO) {
                    hasVideo = true;
                }
            }
            return hasVideo;
        }

        /**
         * Returns the content string of the first VIDEO trigger in list order, or null when there
         * is none, which agrees with what hasVideo reports.
         */
        public String getVideoName() {
            int numTriggers = routineSegment.getTriggerCount();
            for (int triggerIdx = 0; triggerIdx < numTriggers; triggerIdx++) {

                RoutineTrigger trigger = routineSegment.getTriggerAtIndex(triggerIdx);
                RoutineTrigger.ActionType actionType = trigger.getActionType();
                String videoName = trigger.getActionContent();
                if (actionType == RoutineTrigger.ActionType.VIDEO) {
                    return videoName;
                }
            }
            return null;
        }
    }
}
