package com.elvalio.app.model.goal;

/**
 * Pairs a goal's indicator value with a type string and an optional numeric id.
 */
public class CreateGoalItem {
    public CreateGoalItem(int id, int goalIndicator, String goalType) {
        this.id = id;
        this.goalIndicator = goalIndicator;
        this.goalType = goalType;
    }

    /**
     * Leaves id at 0, the int default.
     */
    public CreateGoalItem(int goalIndicator, String goalType) {
        this.goalIndicator = goalIndicator;
        this.goalType = goalType;
    }

    /**
     * The fields do not use this enum; goalType is a free string that need not match these
     * constants.
     */
    public enum GoalType {
        DISTANCE, TIME, WALK, BURN, SIZE
    }

    public int id;
    public int goalIndicator;
    public String goalType;

    public int getGoalIndicator() {
        return goalIndicator;
    }

    public void setGoalIndicator(int goalIndicator) {
        this.goalIndicator = goalIndicator;
    }

    public String getGoalType() {
        return goalType;
    }

    public void setGoalType(String goalType) {
        this.goalType = goalType;
    }

}
