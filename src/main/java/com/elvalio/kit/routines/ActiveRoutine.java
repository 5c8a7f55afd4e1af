/*
 * Expands a routine into a flat, ordered list of playable intervals and tracks the caller's
 * position in it through the public index mCurrentActiveIntervalIndex. The constructor first picks
 * the heart-rate zone set for the workout type and then builds the interval list, so every lookup
 * after construction reads that list and the routine's segment definitions. Current and next
 * interval lookups index the flat list directly. Segment lookups map the flat index back to a
 * segment by summing each segment's interval count times its repeats. An index of -1 means no
 * interval is active, and the lookups then return null or -1.
 */
package com.elvalio.kit.routines;

import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.app.model.workout.routine.IntervalDef;
import com.elvalio.app.model.workout.routine.Routine;
import com.elvalio.app.model.workout.routine.RoutineDef;
import com.elvalio.app.model.workout.routine.SegmentDef;
import com.elvalio.app.model.workout.routine.ZoneRef;
import com.elvalio.kit.targetzones.TargetHeartZone;
import com.elvalio.kit.targetzones.TargetHeartZoneSet;
import com.elvalio.kit.targetzones.TargetHeartZoneSetList;
import com.elvalio.kit.targetzones.TargetZone;
import com.elvalio.kit.util.ColorUtil;
import com.elvalio.kit.workout.WorkoutTypeDef;

import java.util.ArrayList;
import java.util.List;

public class ActiveRoutine {
    private final Routine workoutRoutine;
    private final RoutineDef routineDef;
    private final WorkoutTypeDef workoutTypeDef;
    /**
     * Holds each segment's intervals repeated as many times as the segment's repeat count, in
     * order; stays null when the routine has no segment list.
     */
    private ArrayList<ActiveRoutineInterval> activeRoutineIntervalList;
    private TargetHeartZoneSet mTargetHeartZoneSet;
    /**
     * Non-null segments, each added once whatever its repeat count.
     */
    private ArrayList<SegmentDef> activeRoutineSegmentDefList;
    /**
     * Position in activeRoutineIntervalList; callers change it directly, and -1 marks no active
     * interval.
     */
    public int mCurrentActiveIntervalIndex = 0;

    public ActiveRoutine(Routine workoutRoutine, WorkoutTypeDef workoutTypeDef) {
        this.workoutRoutine = workoutRoutine;
        this.workoutTypeDef = workoutTypeDef;

        routineDef = workoutRoutine.getRoutineDef();

        TargetHeartZoneSetList targetHeartZoneSetList = TargetHeartZoneSetList.getInstance(ElvalioApplication.get());
        // The first set listing this workout type wins and ends the search; until then a set
        // listing -1 is kept as a fallback, and a later such set replaces an earlier one.
        for (TargetHeartZoneSet targetHeartZoneSet : targetHeartZoneSetList.getZoneSets()) {
            if ((targetHeartZoneSet.getActivities().contains(workoutTypeDef.getWorkoutType()))) {
                this.mTargetHeartZoneSet = targetHeartZoneSet;
                break;
            } else if (targetHeartZoneSet.getActivities().contains(-1)) {
                mTargetHeartZoneSet = targetHeartZoneSet;
            }
        }

        // Falls back to a fixed zone set id when no set listed the type or -1.
        if (mTargetHeartZoneSet == null)
            mTargetHeartZoneSet = targetHeartZoneSetList.getZoneSetById("digifit_default_zones");

        setActiveInterval();
    }

    public ActiveRoutine(Routine workoutRoutine, WorkoutTypeDef workoutTypeDef, TargetHeartZoneSet activeZoneSet) {
        // The delegated constructor has already searched for a zone set; a non-null argument
        // simply replaces that choice.
        this(workoutRoutine, workoutTypeDef);

        if (activeZoneSet != null) {
            mTargetHeartZoneSet = activeZoneSet;
        }
    }

    /**
     * Flattens segments into intervals: a segment with intervals A and B and 3 repeats adds A, B,
     * A, B, A, B. Null segments and null intervals are skipped, and a segment with no interval
     * list adds nothing.
     */
    private void setActiveInterval() {
        List<SegmentDef> segmentDefList = routineDef.getSegmentDef();

        if (segmentDefList != null) {
            activeRoutineIntervalList = new ArrayList<>();
            activeRoutineSegmentDefList = new ArrayList<>();

            for (SegmentDef segmentDef : segmentDefList) {
                if (segmentDef != null) {
                    activeRoutineSegmentDefList.add(segmentDef);
                    int repeats = segmentDef.getRepeats();
                    for (int i = 0; i < repeats; i++) {
                        if (segmentDef.getIntervalDef() != null) {
                            for (int iInt = 0; iInt < segmentDef.getIntervalDef().size(); iInt++) {
                                IntervalDef intervalDef = segmentDef.getIntervalDef().get(iInt);
                                if (intervalDef != null) {
                                    ActiveRoutineInterval activeRoutineInterval = new ActiveRoutineInterval(intervalDef, workoutTypeDef);
                                    activeRoutineIntervalList.add(activeRoutineInterval);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks up the zone at the interval's heart-rate position when that position is below the
     * set's zone count or equals one of the three sentinel positions; otherwise, or when the
     * interval has no zone reference, returns null.
     */
    public TargetZone getDefaultHeartRateZoneForInterval(IntervalDef intervalDef) {
        TargetHeartZone targetZone = null;

        ZoneRef zoneRef = intervalDef.getTargetHeartRateZone();
        if (zoneRef != null) {
            int zonePos = zoneRef.getZonePos();
            if ((zonePos < mTargetHeartZoneSet.getNum())
                    || (zonePos == ActiveRoutineInterval.TARGETZONE_POS_BELOW)
                    || (zonePos == ActiveRoutineInterval.TARGETZONE_POS_ABOVE)
                    || (zonePos == ActiveRoutineInterval.TARGETZONE_POS_OPEN)) {
                targetZone = (TargetHeartZone) mTargetHeartZoneSet.getTargetZone(zonePos);
                if (targetZone != null) {
                    // Sets the colour on the zone object the set returns, so the change is seen by
                    // anything else holding that zone.
                    targetZone.setZoneColor(ColorUtil.getChartZoneFillColor(zonePos));
                }
            }
        }

        return targetZone;
    }

    public ActiveRoutineInterval getCurrentActiveInterval() {
        ActiveRoutineInterval activeRoutineInterval = null;

        // When the interval list is null the count is -1, so no non-negative index passes the
        // bound check and null is returned.
        if ((getWorkoutRoutine() != null)
                && (getCurrentActiveIntervalIndex() != -1)
                && (mCurrentActiveIntervalIndex != -1)
                && (mCurrentActiveIntervalIndex < getActiveRoutineIntervalCount())) {
            activeRoutineInterval = getActiveRoutineIntervalList().get(mCurrentActiveIntervalIndex);
        }

        return activeRoutineInterval;
    }

    public int getActiveSegmentNumber() {
            // Treats -1 as the first interval so the segment search starts from segment 0.
            int currentInterval = mCurrentActiveIntervalIndex == -1 ? 0 : mCurrentActiveIntervalIndex;
            int activeInterval;
            // An index at or past the end of the flat list maps to the last segment.
            if (mCurrentActiveIntervalIndex >= getActiveRoutineIntervalCount()){
                activeInterval = getRoutineDef().getSegmentDef().size() - 1;
            } else {
                activeInterval = -1;
                int lastInterval = 0;
                // Adds up each segment's interval count, times its repeats as in the flattened
                // list, until the total passes the current index. With segments of 2 and 3
                // intervals done once and index 3, the totals are 2 and then 5, so this returns
                // segment 1.
                while (lastInterval <= currentInterval){
                    activeInterval ++;
                    SegmentDef segmentDef = getRoutineDef().getSegmentDef().get(activeInterval);
                    lastInterval += segmentDef.getIntervalDef().size() * segmentDef.getRepeats();
                    if (getRoutineDef().getSegmentDef().size() < activeInterval){
                        break;
                    }
                }

                // The loop always runs at least once for an index of 0 or more, so this clamp only
                // applies when the index is below -1.
                if (activeInterval <= -1){
                    activeInterval = 0;
                }
            }
        return activeInterval;
    }

    /**
     * Returns the segment after the one holding the current interval, or null when that one is the
     * last segment or the index is -1.
     */
    public SegmentDef getNextSegment() {
        SegmentDef segmentDef = null;

        if ((getWorkoutRoutine() != null)
                && (getCurrentActiveIntervalIndex() != -1)
                && (getActiveSegmentNumber() < getRoutineDef().getSegmentDef().size() -1  )) {
            int newCurrentSegment = getActiveSegmentNumber() + 1;
            segmentDef = getRoutineDef().getSegmentDef().get(newCurrentSegment);
        }

        return segmentDef;
    }

    /**
     * Returns null on the last interval, since the index must be below the count minus one.
     */
    public ActiveRoutineInterval getNextInterval() {
        ActiveRoutineInterval activeRoutineInterval = null;

        if ((getWorkoutRoutine() != null)
                && (getCurrentActiveIntervalIndex() != -1)
                && (getCurrentActiveIntervalIndex() < getActiveRoutineIntervalCount() - 1)) {
            int newInterval = getNextIntervalIndex();

            if (getActiveRoutineIntervalList().size() > newInterval) {
                activeRoutineInterval = getActiveRoutineIntervalList().get(newInterval);
            }
        }

        return activeRoutineInterval;
    }

    /**
     * Checks no upper bound, so on the last interval this returns the list size; getNextInterval
     * guards against that.
     */
    public int getNextIntervalIndex() {
        int result = -1;
        if ((getWorkoutRoutine() != null)
                && (getCurrentActiveIntervalIndex() != -1)) {
            result = getCurrentActiveIntervalIndex() + 1;
        }
        return result;
    }

    public RoutineDef getRoutineDef() {
        return routineDef;
    }

    public WorkoutTypeDef getWorkoutTypeDef() {
        return workoutTypeDef;
    }

    public ArrayList<ActiveRoutineInterval> getActiveRoutineIntervalList() {
        return activeRoutineIntervalList;
    }

    /**
     * -1 signals that no interval list was built, distinct from the 0 of an empty list.
     */
    public int getActiveRoutineIntervalCount() {
        int activeIntervalCount = -1;
        if (activeRoutineIntervalList != null) {
            activeIntervalCount = activeRoutineIntervalList.size();
        }
        return activeIntervalCount;
    }

    public ArrayList<SegmentDef> getActiveRoutineSegmentDefList() {
        return activeRoutineSegmentDefList;
    }

    public Routine getWorkoutRoutine() {
        return workoutRoutine;
    }

    public int getCurrentActiveIntervalIndex() {
        return mCurrentActiveIntervalIndex;
    }
}
