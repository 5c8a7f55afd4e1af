/*
 * Pairs a workout event type with an untyped payload, and maps short string names for events to
 * the enum. The name table is built on the first lookup and reused by later calls.
 */
package com.elvalio.kit.workout;

import java.util.HashMap;
import java.util.Map;

public class WorkoutEvent {

    private WorkoutEventType workoutEventType;
    /**
     * The payload is an Object with no link to the event type, so callers must know which type to
     * cast it to for each event.
     */
    private Object value;

    public WorkoutEventType getEventType() {
        return workoutEventType;
    }

    public void setEventType(WorkoutEventType eventType) {
        this.workoutEventType = eventType;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * Lookup is exact and case-sensitive: "start" gives WORKOUTSTARTED, while "Start", an unknown
     * name or null gives null. Only 12 of the 27 enum constants have a name here; the others, such
     * as WORKOUTPAUSED, cannot be produced by this method.
     */
    public static WorkoutEventType getEventTypeAsEnum(String eventType){
        if (eventTypeMap == null){
            eventTypeMap = new HashMap<>();
            eventTypeMap.put("start",WorkoutEventType.WORKOUTSTARTED);
            eventTypeMap.put("end",WorkoutEventType.WORKOUTENDED);
            eventTypeMap.put("timeElapsed",WorkoutEventType.WORKOUTTIMER);
            eventTypeMap.put("distanceElapsed",WorkoutEventType.WORKOUTDISTANCE);
            eventTypeMap.put("phaseLaunched",WorkoutEventType.ROUTINEPHASELAUNCHED);
            eventTypeMap.put("phaseStarted",WorkoutEventType.ROUTINEPHASESTARTED);
            eventTypeMap.put("phaseComplete",WorkoutEventType.ROUTINEPHASECOMPLETE);
            eventTypeMap.put("segmentLaunched",WorkoutEventType.ROUTINESEGMENTLAUNCHED);
            eventTypeMap.put("segmentStarted",WorkoutEventType.ROUTINESEGMENTSTARTED);
            eventTypeMap.put("segmentComplete",WorkoutEventType.ROUTINESEGMENTCOMPLETE);
            eventTypeMap.put("intervalStarted",WorkoutEventType.ROUTINEINTERVALSTARTED);
            eventTypeMap.put("intervalComplete",WorkoutEventType.ROUTINEINTERVALCOMPLETE);
        }
        return eventTypeMap.get(eventType);
    }

    /**
     * This field is package-visible and not final. It stays null until the first
     * getEventTypeAsEnum call fills it.
     */
    static Map<String,WorkoutEventType> eventTypeMap;

    public enum WorkoutEventType{
        WORKOUTLAUNCHED,
        WORKOUTSTARTED,
        WORKOUTENDED,
        WORKOUTPAUSED,
        WORKOUTRESUMED,
        PREWORKOUTTIMER,
        WORKOUTTIMER,
        PST_WORKOUTTIMER,
        RECOVERYSTARTED,
        RECOVERYENDED,
        ROUTINEPHASELAUNCHED,
        ROUTINEPHASESTARTED,
        ROUTINEPHASECOMPLETE,
        ROUTINESEGMENTLAUNCHED,
        ROUTINESEGMENTSTARTED,
        ROUTINESEGMENTTRANSITIONSTARTED,
        ROUTINESEGMENTTRANSITIONCOMPLETE,
        ROUTINESEGMENTCOMPLETE,
        ROUTINEINTERVALSTARTED,
        ROUTINEINTERVALCOMPLETE,
        ROUTINECOMPLETE,
        ROUTINETRIGGER_FIRED,
        WORKOUTLOCATIONCHANGED,
        WORKOUTBPMCHANGED,
        WORKOUTDISTANCE,
        WORKOUTSTEPS,
        WORKOUTSPEED
    }

}
