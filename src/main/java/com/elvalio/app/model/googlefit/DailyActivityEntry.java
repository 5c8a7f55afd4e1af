/*
 * Immutable holder for one time range's activity figures: the constructor takes every value at
 * once and the getters only read them back, so an entry cannot change after it is built.
 */
package com.elvalio.app.model.googlefit;

/**
 * Class holding all the activity data in a specific time frame
 */

public class DailyActivityEntry {
    //Time range of entry
    private long startTime;
    private long endTime;
    //Activity Data
    private int steps;
    private float activeEnergy;
    private float restingEnergy;
    private int activeMinutes;

    /**
     * Stores each argument as given, with no check that endTime is after startTime or that counts
     * are non-negative.
     */
    public DailyActivityEntry(long startTime, long endTime, int steps, float activeEnergy, float restingEnergy, int activeMinutes)
    {
        this.startTime = startTime;
        this.endTime = endTime;
        this.steps = steps;
        this.activeEnergy = activeEnergy;
        this.restingEnergy = restingEnergy;
        this.activeMinutes = activeMinutes;
    }

    public long getStartTime() { return this.startTime; }

    public long getEndTime() { return this.endTime; }

    public int getSteps() { return this.steps; }

    public float getActiveEnergy() { return this.activeEnergy; }

    public float getRestingEnergy() { return this.restingEnergy; }

    public int getActiveMinutes() { return this.activeMinutes; }
}
