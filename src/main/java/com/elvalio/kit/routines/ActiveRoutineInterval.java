/*
 * Wraps one interval definition and turns its planned length into both a time in seconds and a
 * distance, using the midpoint of a pace or speed zone chosen for the workout type. The conversion
 * runs once in the constructor and fixes intervalDuration, intervalDistance and intervalZonePos.
 * Afterwards callers feed in progress through the elapsed, starting, completed and pop-up setters.
 * Remaining time and distance, display strings and heart-zone lookups are derived from the planned
 * values, that progress and intervalZonePos.
 */
package com.elvalio.kit.routines;

import android.text.format.DateUtils;

import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.app.model.workout.routine.IntervalDef;
import com.elvalio.kit.targetzones.TargetHeartZone;
import com.elvalio.kit.targetzones.TargetHeartZoneSet;
import com.elvalio.kit.targetzones.TargetPaceZoneSet;
import com.elvalio.kit.targetzones.TargetPaceZoneSetList;
import com.elvalio.kit.targetzones.TargetSpeedZoneSet;
import com.elvalio.kit.targetzones.TargetSpeedZoneSetList;
import com.elvalio.kit.targetzones.TargetZone;
import com.elvalio.kit.targetzones.TargetZoneSet;
import com.elvalio.kit.workout.WorkoutTypeDef;

import java.util.Locale;

public class ActiveRoutineInterval {
    private final IntervalDef intervalDef;
    private final WorkoutTypeDef workoutTypeDef;
    private final String intervalNotes;
    private int intervalDuration;
    private float intervalDistance;
    /**
     * Stays -1 unless the first zone reference maps to zones 0 to 4; the heart-zone lookups below
     * treat -1 as having no zone.
     */
    private int intervalZonePos = TARGETZONE_POS_BELOW;
    /**
     * Progress values are only stored and read back here; callers set them while the interval
     * runs.
     */
    private float elapsedSeconds;
    private int startingSeconds;
    private float startingDistance;
    private float elapsedDistance;
    private boolean isCompleted = false;
    private float actualDurationSeconds;
    private boolean transitionPopUpCalled = false;
    /**
     * Sentinel zone positions: -1 and -2 sit below real positions, and 5 is one past the highest
     * position, 4, that the conversion accepts.
     */
    public static final int TARGETZONE_POS_BELOW = -1;
    public static final int TARGETZONE_POS_OPEN = -2;
    public static final int TARGETZONE_POS_ABOVE = 5;

    public ActiveRoutineInterval(IntervalDef intervalDef, WorkoutTypeDef workoutTypeDef) {
        this.intervalDef = intervalDef;
        this.workoutTypeDef = workoutTypeDef;
        // The description may be null; getIntervalNotes turns that into an empty string.
        intervalNotes = intervalDef.getDesc();


        calculateTimeFromDistance();
    }

    private void calculateTimeFromDistance() {
        TargetZoneSet targetZoneSet = null;

        // Pace workouts search pace zone sets and others search speed zone sets, with the same
        // rule as the heart zone search: the first set listing the workout type wins, otherwise
        // the last set listing -1, otherwise a fixed default id.
        if (workoutTypeDef.isDefaultUsePace()) {
            TargetPaceZoneSetList targetPaceZoneSetList = TargetPaceZoneSetList.getInstance(ElvalioApplication.get());
            for (TargetPaceZoneSet targetZoneList : targetPaceZoneSetList.getZoneSets()) {
                if ((targetZoneList.getActivities().contains(workoutTypeDef.getWorkoutType()))) {
                    targetZoneSet = targetZoneList;
                    break;
                } else if (targetZoneList.getActivities().contains(-1)) {
                    targetZoneSet = targetZoneList;
                }
            }
            if (targetZoneSet == null) {
                targetZoneSet = targetPaceZoneSetList.getZoneSetById("default_pace_zone");

            }
        } else {
            TargetSpeedZoneSetList targetSpeedZoneSetList = TargetSpeedZoneSetList.getInstance(ElvalioApplication.get());
            for (TargetSpeedZoneSet targetZoneList : targetSpeedZoneSetList.getZoneSets()) {
                if ((targetZoneList.getActivities().contains(workoutTypeDef.getWorkoutType()))) {
                    targetZoneSet = targetZoneList;
                    break;
                } else if (targetZoneList.getActivities().contains(-1)) {
                    targetZoneSet = targetZoneList;
                }
            }
            if (targetZoneSet == null) {
                targetZoneSet = targetSpeedZoneSetList.getZoneSetById("default_speed_zone");

            }
        }


        // Without a zone set, duration and distance both stay 0.
        if (targetZoneSet != null) {
            float convertedDistance = 0;
            float convertedTime = 0;

            // A timed interval takes its duration as seconds and derives distance; a speed
            // midpoint is treated as distance per hour and a pace midpoint as minutes per distance
            // unit. Only the first zone reference is read, so it must exist. Example: 600 s in a
            // speed zone of 8 to 12 (midpoint 10) gives 600 × 10 / 3600 ≈ 1.67; in a pace zone of
            // 5 to 7 (midpoint 6) gives 600 / 360 ≈ 1.67.
            if (intervalDef.durationUnits == 1){ // Zone Type is Time
                float zoneValue ;

                convertedTime = intervalDef.duration;

                // Position -1 uses zone 0 and stores 0, so getIntervalZoneNumber then reports 1.
                if (intervalDef.getZoneRef().get(0).getZonePos() == TARGETZONE_POS_BELOW){ // in Zone or below
                    intervalZonePos = intervalDef.getZoneRef().get(0).getZonePos() + 1;
                    TargetZone targetZone = targetZoneSet.getZones().get(intervalZonePos);
                    zoneValue = (targetZone.getLowerValue() + targetZone.getUpperValue()) /2;
                    if (targetZoneSet instanceof TargetSpeedZoneSet){
                        convertedDistance = (intervalDef.duration) * (zoneValue / 60 / 60);
                    } else {
                        convertedDistance = (intervalDef.duration) / (zoneValue * 60);
                    }
                } else if ((intervalDef.getZoneRef().get(0).getZonePos() >= 0) && (intervalDef.getZoneRef().get(0).getZonePos() <= 4)){
                    intervalZonePos = intervalDef.getZoneRef().get(0).getZonePos();
                    TargetZone targetZone = targetZoneSet.getZones().get(intervalZonePos);
                    zoneValue = (targetZone.getLowerValue() + targetZone.getUpperValue()) /2;
                    if (targetZoneSet instanceof TargetSpeedZoneSet){
                        convertedDistance = (intervalDef.duration) * (zoneValue / 60 / 60);
                    } else {
                        convertedDistance = (intervalDef.duration) / (zoneValue * 60);
                    }
                }

            } else if (this.intervalDef.durationUnits == 2){ // is distance

                // A distance interval takes its duration as a distance and derives seconds.
                // Example: 2 units at speed midpoint 10 gives 2 / (10 / 3600) = 720 s; at pace
                // midpoint 6 gives 6 × 60 × 2 = 720 s.
                convertedDistance = intervalDef.duration;
                if (intervalDef.getZoneRef().get(0).getZonePos() == TARGETZONE_POS_BELOW){ // in Zone or below
                    intervalZonePos = intervalDef.getZoneRef().get(0).getZonePos() + 1;
                    TargetZone targetZone = targetZoneSet.getZones().get(intervalZonePos);
                    float zoneValue = (targetZone.getLowerValue() + targetZone.getUpperValue()) /2;
                    if (targetZoneSet instanceof TargetSpeedZoneSet){
                        convertedTime = (intervalDef.duration) / (zoneValue / 60 / 60);
                    } else {
                        convertedTime = zoneValue * 60 * (intervalDef.duration);
                    }
                } else if ((intervalDef.getZoneRef().get(0).getZonePos() >= 0) && (intervalDef.getZoneRef().get(0).getZonePos() <= 4)){
                    intervalZonePos = intervalDef.getZoneRef().get(0).getZonePos();
                    TargetZone targetZone = targetZoneSet.getZones().get(intervalZonePos);
                    float zoneValue = (targetZone.getLowerValue() + targetZone.getUpperValue()) /2;
                    if (targetZoneSet instanceof TargetSpeedZoneSet){
                        convertedTime = (intervalDef.duration) / (zoneValue / 60 / 60);
                    } else {
                        convertedTime = zoneValue * 60 * (intervalDef.duration);
                    }
                }

            }

            // Rounds the time up to whole seconds, so 719.2 becomes 720; the distance is kept
            // unrounded.
            intervalDuration = (int) Math.ceil(convertedTime);
            intervalDistance = convertedDistance;

        }
    }

    public IntervalDef getIntervalDef() {
        return intervalDef;
    }

    public String getIntervalNotes() {
        return intervalNotes == null ? "" : intervalNotes;
    }

    public int getIntervalDuration() {
        return intervalDuration;
    }

    public float getIntervalDistance() {
        return intervalDistance;
    }

    public int getIntervalZoneNumber() {
        //intervalZonePos is 0 based, but zone numbers are 1 based
        return intervalZonePos + 1;
    }

    /**
     * formatElapsedTime renders the seconds as MM:SS, or as H:MM:SS from one hour up.
     */
    public String getIntervalDurationText() {
        return DateUtils.formatElapsedTime(intervalDuration);
    }

    public String getIntervalDistanceText() {
        // Two decimals in the device locale, so the decimal separator may be a comma.
        return String.format(Locale.getDefault(), "%1.2f", intervalDistance);
    }

    public String getIntervalRemainingDistance() {
        float convertedDistance = intervalDistance - elapsedDistance;
        // Clamps at zero once the covered distance passes the plan.
        convertedDistance = convertedDistance < 0 ? 0 : convertedDistance;
        return String.format(Locale.getDefault(), "%1.2f", convertedDistance);
    }

    public boolean isCompleted() {
        return isCompleted;
    }

    public void setCompleted(boolean completed) {
        isCompleted = completed;
    }

    public void setElapsedSeconds(float elapsedSeconds) {
        this.elapsedSeconds = elapsedSeconds;
    }

    public float getElapsedSeconds() {
        return elapsedSeconds;
    }

    public void setStartingSeconds(int startingSeconds) {
        this.startingSeconds = startingSeconds;
    }
    public int getStartingSeconds() {
        return startingSeconds;
    }

    public void setStartingDistance(float startingDistance) {
        this.startingDistance = startingDistance;
    }

    public  float getStartingDistance() {
        return startingDistance;
    }

    public void setElapsedDistance(float elapsedDistance) {
        this.elapsedDistance = elapsedDistance;
    }

    public float getElapsedDistance() {
        return elapsedDistance;
    }

    /**
     * For timed intervals, planned seconds minus elapsed seconds, which goes negative once the
     * interval overruns. Any other unit is handled as distance: the rate so far is applied to the
     * distance left, so 2 units with 0.5 covered in 180 s gives 1.5 × 360 = 540 s. Before any
     * distance or time is recorded it returns the planned intervalDuration, which also avoids
     * dividing by zero.
     */
    public float getSecondsRemaining() {
        float secondsRemaining;
        IntervalDef intervalDef = getIntervalDef();

        if (intervalDef.getDurationUnits() == 1) { // duration is time
            float duration = intervalDef.getDuration();
            float secondsElapsed = getElapsedSeconds();
            if (secondsElapsed < 0) {
                secondsElapsed = 0;
            }
            secondsRemaining = duration - secondsElapsed;
        } else {
            float duration = intervalDef.getDuration();
            float elapsedDistance = getElapsedDistance();
            float currentSeconds = getElapsedSeconds();
            if ((elapsedDistance == 0) || (currentSeconds == 0)) {
                secondsRemaining = getIntervalDuration();

            } else {
                float remainingDistance = (duration - elapsedDistance);

                float secondsPerDistanceUnit = currentSeconds / elapsedDistance;

                secondsRemaining = remainingDistance * secondsPerDistanceUnit;
            }
        }
        return secondsRemaining;
    }

    public void setActualDurationSeconds(float actualDurationSeconds) {
        this.actualDurationSeconds = actualDurationSeconds;
    }

    public float getActualDurationSeconds() {
        return actualDurationSeconds;
    }

    public String getIntervalZoneName(TargetHeartZoneSet mTargetZoneSet) {
        String zoneName = "--";
        TargetHeartZone zone = null;

        // Shows "--" when no set is given, when intervalZonePos is -1 or not below the set's zone
        // count, or when no zone is found.
        if ((mTargetZoneSet != null)
                && (intervalZonePos != TARGETZONE_POS_BELOW)
                && (intervalZonePos < mTargetZoneSet.getNum())) {
            zone = mTargetZoneSet.getTargetHeartZone(intervalZonePos);
            if (zone != null) {
                zoneName = String.format(Locale.US, "%s", zone.getDesc());
            }
        }

        return zoneName;
    }

    public String getIntervalTargetBPMRange(TargetHeartZoneSet mTargetZoneSet) {
        String targetZoneBPMRange = "-- - --";

        // BPM bounds are truncated to whole numbers; the placeholder stays when no set is given,
        // when the position is not below the zone count or when no zone is found.
        if ((mTargetZoneSet != null)
                && (intervalZonePos < mTargetZoneSet.getNum())) {
            TargetHeartZone zone = mTargetZoneSet.getTargetHeartZone(intervalZonePos);

            if (zone != null) {
                int lowerBPM = (int) zone.getMinBPM();
                int upperBPM = (int) zone.getMaxBPM();
                targetZoneBPMRange = String.format(Locale.US, "%d - %d", lowerBPM, upperBPM);
            }
        }

        return targetZoneBPMRange;
    }

    public TargetHeartZone getIntervalTargetHeartZone(TargetHeartZoneSet mTargetZoneSet) {
        TargetHeartZone zone = null;

        // Returns a zone only for positions 0 up to the zone count minus one, and null otherwise.
        if ((mTargetZoneSet != null)
                && (intervalZonePos > TARGETZONE_POS_BELOW)
                && (intervalZonePos < mTargetZoneSet.getNum())) {
            zone = mTargetZoneSet.getTargetHeartZone(intervalZonePos);
        }

        return zone;
    }

    /**
     * A per-interval flag that this class only stores and returns through these two accessors.
     */
    public boolean isTransitionPopUpCalled() {
        return transitionPopUpCalled;
    }

    public void setTransitionPopUpCalled(boolean transitionPopUpCalled) {
        this.transitionPopUpCalled = transitionPopUpCalled;
    }
}
