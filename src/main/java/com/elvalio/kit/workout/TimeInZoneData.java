/*
 * Public-field holder with no behavior; whatever creates it fills and reads each value directly.
 */
package com.elvalio.kit.workout;

/**
 * Stores time-in-zone info.
 */
public class TimeInZoneData {
    public String zoneName;
    public float maxBPM;
    public float minBPM;
    public long duration;
    public String durationFormatted;
    public float durationPercent;
    public String rangeDesc;
    public int zoneCount;
}
