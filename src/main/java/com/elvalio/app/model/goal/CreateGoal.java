/*
 * Gathers the parts of a goal-creation request: a request type whose constructors copy their
 * arguments into the inherited params, and enums listing goal names, types, periods, activity
 * types and sources.
 */
package com.elvalio.app.model.goal;

import com.elvalio.app.api.WeblockerRequest;

public class CreateGoal {
    public static class CreateGoalRequest extends WeblockerRequest
    {
        /**
         * The three constructors differ only in which keys they add, and the argument count picks
         * one: this one takes eight and sends every key, including activityType and source.
         */
        public CreateGoalRequest(String goalType, String language, String activityType, String period, String source, String name, String TargetType, int TargetGoal) {
            params.put("goalType", goalType);
            params.put("language", language);
            params.put("activityType", activityType);
            params.put("period", period);
            params.put("source", source);
            params.put("name", name);
            // The target is keyed by the TargetType string itself rather than a fixed key, so
            // TargetType "steps" with TargetGoal 10000 adds the pair steps: 10000.
            params.put(TargetType, TargetGoal);
        }

        /**
         * Six arguments, leaving out both activityType and source.
         */
        public CreateGoalRequest(String goalType, String language, String period, String name, String TargetType, int TargetGoal) {
            params.put("goalType", goalType);
            params.put("language", language);
            params.put("period", period);
            params.put("name", name);
            params.put(TargetType, TargetGoal);
        }

        /**
         * Seven arguments, leaving out only source.
         */
        public CreateGoalRequest(String goalType, String language, String activityType, String period, String name, String TargetType, int TargetGoal) {
            params.put("goalType", goalType);
            params.put("language", language);
            params.put("activityType", activityType);
            params.put("period", period);
            params.put("name", name);
            params.put(TargetType, TargetGoal);
        }
    }

    /**
     * toString returns the display text, so string concatenation or String.valueOf gives "Simple
     * Steps Goal" for STEPS rather than the constant name.
     */
    public enum goalName {
        STEPS("Simple Steps Goal"),
        CALORIES("Simple Calories Goal"),
        DURATION("Simple Duration Goal"),
        DISTANCE("Simple Distance Goal");

        private String value;

        private goalName(String val) {
            value = val;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return getValue();
        }
    }

    public enum goalType {
        SIMPLE_STEPS_GOAL,
        SIMPLE_CALORIES_GOAL,
        SIMPLE_DURATION_GOAL,
        SIMPLE_DISTANCE_GOAL
    }

    public enum period {
        DAILY,
        WEEKLY
    }

    public enum activityType {
        ALL
    }

    public enum source {
        ACTIVITY_MONITOR,
        WORKOUT
    }
}
