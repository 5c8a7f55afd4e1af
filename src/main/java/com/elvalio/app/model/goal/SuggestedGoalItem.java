package com.elvalio.app.model.goal;

/**
 * A goal offered for one-tap creation. goalId is the ordinal of its GoalType, goalType the text
 * shown for it.
 */
public class SuggestedGoalItem {
    public SuggestedGoalItem(int goalId, String goalType) {
        this.goalId = goalId;
        this.goalType = goalType;
    }

    public enum GoalType {
        _6_000_steps, _70_000_steps, burn_2_000_calories_day, _30_minutes_of_exercise,
        _3_miles_of_exercise, _180_minutes, burn_2000_calories_week
    }

    public int goalId;
    public String goalType;
}
