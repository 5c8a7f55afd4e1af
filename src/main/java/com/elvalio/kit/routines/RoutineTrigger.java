/*
 * Describes one trigger: the workout event it watches, the threshold that event must reach, and
 * the action to run with its content string. fromJson reads these from JSON keys, turning the
 * event name into an enum through WorkoutEvent and the action name through a lookup table built on
 * first use. TriggerHandler is the callback that receives triggers when a live segment finds a
 * match.
 */
package com.elvalio.kit.routines;

import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.workout.WorkoutEvent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RoutineTrigger {

    public enum ActionType {
        VOICE,
        VISUAL,
        VIDEO,
        SHOWIMAGE,
        STARTRECOVERY,
        ENDWORKOUT,
        STARTRECOVERY_INTERVAL,
        ADVANCE_VOICE_INTERVAL
    }

    /**
     * Stays null when the JSON has no "event" key, and such a trigger matches no event check.
     */
    WorkoutEvent.WorkoutEventType eventType;
    /**
     * Defaults to 0, which the seconds and distance checks treat as already reached.
     */
    float thresholdValue;
    ActionType actionType;
    /**
     * For VIDEO actions this holds the name that the live segment's getVideoName returns.
     */
    String strActionContent;
    /**
     * Not read by fromJson; only setPSTRamp changes it.
     */
    int pstRampNumber;

    boolean onlyTriggerOnce;
    boolean hasBeenTriggered;

    public WorkoutEvent.WorkoutEventType getEventType() {

        return eventType;
    }

    public void setEventType(WorkoutEvent.WorkoutEventType eventType) {

        this.eventType = eventType;
    }

    public float getThresholdValue() {

        return thresholdValue;
    }

    public void setThresholdValue(float thresholdValue) {
        this.thresholdValue = thresholdValue;
    }

    public ActionType getActionType() {

        return actionType;
    }

    public void setActionType(ActionType actionType) {

        this.actionType = actionType;
    }

    public String getActionContent() {

        return strActionContent;
    }

    public void setActionContent(String actionContent) {
        this.strActionContent = actionContent;
    }

    public int getPSTRamp() {

        return pstRampNumber;
    }

    public void setPSTRamp(int pstRamp) {
        this.pstRampNumber = pstRamp;
    }

    // Only trigger the action once
    boolean onlyTriggerOnce() { return onlyTriggerOnce; }

    void setOnlyTriggerOnce(boolean onlyTrigger) {
        this.onlyTriggerOnce = onlyTrigger;
    }

    // Has the trigger already been fired
    boolean hasBeenTriggered() { return hasBeenTriggered; }

    void setHasBeenTriggered(boolean hasBeenTriggered) {
        this.hasBeenTriggered = hasBeenTriggered;
    }

    /* ==============================================================================================
        JSON
       ============================================================================================ */
    void fromJson(JSONObject json) {

        // Trigger Parameters
        if (json.has("event"))
            setEventType(WorkoutEvent.getEventTypeAsEnum(JSONUtils.getString(json, "event")));

        if (json.has("threshold"))
            setThresholdValue(JSONUtils.getFloat(json, "threshold"));

        // An action name that is not in the table yields null, since HashMap.get returns null for
        // unknown keys, and lookups are case-sensitive.
        if (json.has("action"))
            setActionType(getTriggerActionTypeAsEnum(JSONUtils.getString(json, "action")));

        if (json.has("content"))
            setActionContent(JSONUtils.getString(json, "content"));
    }

    void toJson(JSONObject json) {
    }

    /**
     * Built on the first lookup and reused by every later call.
     */
    static Map<String, ActionType> actionTypeMap;
    static ActionType getTriggerActionTypeAsEnum(String lookup) {

        if (actionTypeMap == null) {
            actionTypeMap = new HashMap<>();
            actionTypeMap.put("voiceAlert",     ActionType.VOICE);
            actionTypeMap.put("visualAlert",    ActionType.VISUAL);
            actionTypeMap.put("video",          ActionType.VIDEO);
            // No string maps to STARTRECOVERY, ENDWORKOUT or STARTRECOVERY_INTERVAL.
            actionTypeMap.put("showImage",      ActionType.SHOWIMAGE);
            actionTypeMap.put("advanceVoice",   ActionType.ADVANCE_VOICE_INTERVAL);
        }
        return actionTypeMap.get(lookup);
    }

    /* ==============================================================================================
        Trigger Handler
       ============================================================================================ */
    public interface TriggerHandler {

        /**
         * Called once per matching trigger on each check, so implementations may receive the same
         * trigger many times.
         */
        void processTriggerAction(RoutineTrigger trigger);
    }

}
