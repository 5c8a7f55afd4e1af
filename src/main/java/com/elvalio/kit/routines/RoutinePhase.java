/*
 * Models one phase of a routine: an ordered list of RoutineSegments, each holding intervals and a
 * repeat count, plus triggers that belong to the phase, all loaded by fromJson. The totals for
 * seconds and distance multiply each interval's value by its segment's repeat count.
 * getNextIntervalInSequence walks the intervals in play order across repeats and segments. It
 * keeps its position in three fields on the phase, so each phase supports one walk at a time, and
 * a walk starts with a null argument. The inner LiveRoutinePhase wraps a phase during a workout:
 * it builds one LiveRoutineSegment per segment, tracks the current segment and the time, and
 * passes matching phase triggers to a handler.
 */
package com.elvalio.kit.routines;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.workout.WorkoutEvent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoutinePhase
{
    private final static String TAG = "RoutinePhase";

    String name;
    String displayName;
    String description;

    ArrayList<RoutineSegment> arySegments = new ArrayList<RoutineSegment>();
    ArrayList<RoutineTrigger> aryTriggers = new ArrayList<RoutineTrigger>();

    public String getName() { return this.name; }
    public void setName(String name) { this.name = name; }

    /**
     * A non-empty displayName wins. Otherwise the label comes from name: "warmup" and "warmdown"
     * match in any case, while the prefixes "Core" and "Run" are case-sensitive. Anything else,
     * including a null name, gives "Unknown phase", so the result is never null. For example, "Run
     * 5k" gives "Run", but "run 5k" gives "Unknown phase".
     */
    public String getDisplayName()
    {
        String result = null;
        if (this.displayName == null || this.displayName.equals(""))
        {
            if (this.name != null)
            {
                if (this.name.compareToIgnoreCase("warmup") == 0)
                {
                    result = "Warm Up";
                }
                else
                if (this.name.compareToIgnoreCase("warmdown") == 0)
                {
                    result = "Warm Down";
                }
                else
                if (this.name.startsWith("Core"))
                {
                    result = "Core";
                }
                else
                if (this.name.startsWith("Run"))
                {
                    result = "Run";
                }
            }
        }
        else
        {
            result = this.displayName;
        }

        if (result == null) result = "Unknown phase";

        return result;
    }
    public void setDisplayName(String name) { this.displayName = name; }

    public String getDescription() { return this.description; }
    public void setDescription(String description) { this.description = description; }

    public String getActivityType() { return null; }

    public String getId() { return null; }

    /**
     * Each interval is counted once per repeat of its segment. For example, intervals of 60 s and
     * 30 s in a segment repeated 3 times add (60 + 30) * 3 = 270 s. Distance intervals add their
     * fixed-pace estimate.
     */
    public float getTotalDurationSeconds()
    {
        float durationInSeconds = 0;

        int segmentCount = this.arySegments.size();
        for (int seg = 0; seg < segmentCount; seg++)
        {
            RoutineSegment segment = this.arySegments.get(seg);

            int numIntervals = segment.getNumIntervals();
            for (int intIndex = 0; intIndex < numIntervals; intIndex++)
            {
                float intDuration = segment.getInterval(intIndex).getTotalDurationSeconds();
                durationInSeconds += (intDuration * segment.getNumRepeats());
            }
        }

        return durationInSeconds;
    }

    /**
     * Adds only MILES interval amounts, in raw distance and without any pace conversion, times the
     * repeats. For example, 1.5 repeated 2 times adds 3.
     */
    float getTotalDurationMiles()
    {
        float distance = 0;

        int segmentCount = this.arySegments.size();
        for (int seg = 0; seg < segmentCount; seg++)
        {
            RoutineSegment segment = this.arySegments.get(seg);

            int numIntervals = segment.getNumIntervals();
            for (int intIndex = 0; intIndex < numIntervals; intIndex++)
            {
                RoutineInterval interval = segment.getInterval(intIndex);
                if (interval.getDurationUnits() == RoutineInterval.RoutineIntervalDurationUnits.ROUTINEINTERVAL_DURATIONUNITS_MILES)
                {
                    distance += (interval.getDuration() * segment.getNumRepeats());
                }
            }
        }

        return distance;
    }

    /**
     * Returns true if any interval in any segment has MILES units. The break leaves only the inner
     * loop, but the result stays true once it has been set.
     */
    boolean hasDistanceBasedIntervals()
    {
        boolean hasDistanceBasedInterval = false;

        int segmentCount = this.arySegments.size();
        for (int seg = 0; seg < segmentCount; seg++)
        {
            RoutineSegment segment = this.arySegments.get(seg);

            int numIntervals = segment.getNumIntervals();
            for (int intIndex = 0; intIndex < numIntervals; intIndex++)
            {
                RoutineInterval interval = segment.getInterval(intIndex);
                if (interval.getDurationUnits() == RoutineInterval.RoutineIntervalDurationUnits.ROUTINEINTERVAL_DURATIONUNITS_MILES)
                {
                    hasDistanceBasedInterval = true;
                    break;
                }
            }
        }

        return hasDistanceBasedInterval;
    }

    /**
     * Cursor for getNextIntervalInSequence. The repeat count starts at 1 for the first pass
     * through a segment.
     */
    int iteratorCurrentSegmentIndex;
    int iteratorCurrentSegmentRepeat; // tracks the current repeat for the segment at 'iteratorCurrentSegmentIndex'
    int iteratorCurrentIntervalIndex;

    /**
     * Pass null to restart at the first interval, or any non-null value to advance; only whether
     * it is null is checked. Returns null when the sequence is used up. For example, segment A
     * with intervals a1 and a2 repeated 2 times, then B with b1: null gives a1, then a2, a1, a2,
     * b1 and finally null.
     */
    RoutineInterval getNextIntervalInSequence(RoutineInterval previousInterval)
    {
        RoutineInterval nextInterval = null;

        if (previousInterval != null)
        {
            // Once the walk is past the last segment, further calls still increment this index,
            // but the segment lookup gives null, so the result stays null.
            this.iteratorCurrentIntervalIndex++;
        }
        else
        {
            this.iteratorCurrentSegmentIndex     = 0;
            this.iteratorCurrentSegmentRepeat    = 1;
            this.iteratorCurrentIntervalIndex    = 0;
        }

        boolean done = false;

        RoutineSegment segment = null;
        while (!done)
        {
            // fetch the current segment
            segment = this.iteratorCurrentSegmentIndex < this.getNumSegments()
                    ? this.getSegment(this.iteratorCurrentSegmentIndex) : null;
            // There are no segments left, so the walk ends and nextInterval stays null.
            if (segment == null)
            {
                done = true;
                break;
            }

            // fetch the intervals for the current segment
            int numIntervals = segment.getNumIntervals();

            // is there an interval after this one?
            if (this.iteratorCurrentIntervalIndex < numIntervals)
            {
                // update the interval table and return the next interval
                nextInterval = segment.getInterval(this.iteratorCurrentIntervalIndex);
                // Leaving the loop here keeps the cursor on the interval just returned, ready for
                // the next call to increment it.
                done = true;
            }
            else
            {
                // are there more repeats of this segment?
                if (this.iteratorCurrentSegmentRepeat < segment.getNumRepeats())
                {
                    // update the repeat count and set the interval to the first of the intervals
                    this.iteratorCurrentSegmentRepeat++;
                    // The loop runs again, so the first interval is returned during this same
                    // call.
                    this.iteratorCurrentIntervalIndex = 0;
                }
                else
                {
                    // increment to the next segment
                    this.iteratorCurrentSegmentIndex++;

                    // reset the interval and repeat count tables
                    this.iteratorCurrentIntervalIndex = 0;
                    // A segment with no intervals arrives here after its repeats are spent, so it
                    // is skipped. A repeat count of 0 or 1 plays the segment once, because the
                    // count starts at 1.
                    this.iteratorCurrentSegmentRepeat = 1;
                }
            }
        }

        return nextInterval;
    }

    void addSegment(RoutineSegment segment)
    {
        this.arySegments.add(segment);
    }

    /**
     * Inserts a segment at the given position. ArrayList.add throws IndexOutOfBoundsException when
     * the index is outside 0 to size.
     */
    void insertInterval(RoutineSegment segment, int index)
    {
        this.arySegments.add(index, segment);
    }

    public RoutineSegment getSegment(int index)
    {
        return this.arySegments.get(index);
    }

    public int getNumSegments()
    {
        return this.arySegments.size();
    }
    /**
     * Counts each segment's intervals once and ignores repeats. For example, A with 2 intervals
     * repeated 3 times and B with 1 interval give 3, not 7.
     */
    public int getNumIntervals()
    {
        int intervals = 0;
        for (int i = 0; i < this.arySegments.size(); i++)
        {
            RoutineSegment seg = this.arySegments.get(i);
            intervals += seg.getNumIntervals();
        }

        return intervals;
    }
    void deleteSegment(int index)
    {
        this.arySegments.remove(index);
    }
    void clear()
    {
        this.arySegments.clear();
    }
    /**
     * An index out of range makes the call do nothing and report nothing. Because the segment is
     * removed before it is inserted, toIndex is its position in the resulting list: moving 0 to 2
     * in [A, B, C] gives [B, C, A].
     */
    void moveSegment(int fromIndex, int toIndex)
    {
        if (fromIndex < 0 || fromIndex >= this.arySegments.size() ||
                toIndex < 0   || toIndex >= this.arySegments.size())
        {
            return;
        }

        RoutineSegment segment = this.arySegments.get(fromIndex);
        this.arySegments.remove(fromIndex);

        this.arySegments.add(toIndex, segment);
    }

    void clearTriggers()
    {
        this.aryTriggers.clear();
    }

    void addTrigger(RoutineTrigger trigger)
    {
        this.aryTriggers.add(trigger);
    }
    int getTriggerCount()
    {
        return this.aryTriggers.size();
    }
    RoutineTrigger getTriggerAtIndex(int index)
    {
        RoutineTrigger trigger = null;
        if (index < this.aryTriggers.size())
        {
            trigger = this.aryTriggers.get(index);
        }

        return trigger;
    }

    /**
     * Reads the phase's name from the JSON key "title". A missing key leaves that field as it is,
     * and segments and triggers are replaced only when their arrays are present.
     */
    void fromJson(JSONObject jsonPhaseData)
    {
        if (jsonPhaseData.has("title"))
        {
            this.setName(JSONUtils.getString(jsonPhaseData, "title"));
        }

        if (jsonPhaseData.has("description"))
        {
            this.setDescription(JSONUtils.getString(jsonPhaseData, "description"));
        }

        if (jsonPhaseData.has("display_name"))
        {
            this.setDisplayName(JSONUtils.getString(jsonPhaseData, "display_name"));
        }

        JSONArray jaryPhaseSets = JSONUtils.getJSONArray(jsonPhaseData, "setList");
        if (jaryPhaseSets != null)
        {
            // Clearing first means parsing again replaces the segments instead of adding to them.
            this.arySegments.clear();
            for (int segIndex = 0; segIndex < jaryPhaseSets.length(); segIndex++)
            {
                JSONObject jsonSegmentData = JSONUtils.getJSONObjectFromArray(jaryPhaseSets, segIndex);

                RoutineSegment segment = new RoutineSegment();
                segment.fromJson(jsonSegmentData);
                this.addSegment(segment);
            }
        }

        JSONArray jaryTriggerList = JSONUtils.getJSONArray(jsonPhaseData, "triggerList");
        if (jaryTriggerList != null)
        {
            this.aryTriggers.clear();
            for (int i = 0; i < jaryTriggerList.length(); i++)
            {
                JSONObject jsonTriggerData = JSONUtils.getJSONObjectFromArray(jaryTriggerList, i);

                RoutineTrigger trigger = new RoutineTrigger();
                trigger.fromJson(jsonTriggerData);
                this.addTrigger(trigger);
            }
        }
    }

    void toJson(JSONObject jsonPhase)
    {
    }

    /**
     * Non-static inner class, created through an existing phase with phase.new
     * LiveRoutinePhase(phase).
     */
    public class LiveRoutinePhase
    {
        RoutinePhase routinePhase;
        int workoutType;

        boolean isMainPhase;
        boolean hasStarted;
        float   startingSeconds;
        float   elapsedSeconds;

        ArrayList<RoutineSegment.LiveRoutineSegment> aryActiveSegments;

        /**
         * Index into aryActiveSegments. It starts at 0, so getCurrentSegment returns the first
         * segment before any setCurrentSegment call. A value of -1 is treated as no current
         * segment.
         */
        int currentActiveSegment;

        public LiveRoutinePhase(RoutinePhase phase)
        {
            this.routinePhase = phase;

            // The live segments are built once here, so segments added to the phase later are not
            // included.
            aryActiveSegments = new ArrayList<RoutineSegment.LiveRoutineSegment>();
            int numSegments = this.routinePhase.getNumSegments();
            for (int i = 0; i < numSegments; i++)
            {
                RoutineSegment segment = this.routinePhase.getSegment(i);
                // LiveRoutineSegment is an inner class of RoutineSegment, so each one is created
                // through its own segment.
                RoutineSegment.LiveRoutineSegment livesegment = segment.new LiveRoutineSegment(segment);
                this.aryActiveSegments.add(livesegment);
            }
        }

        public RoutinePhase getRoutinePhase()
        {
            return this.routinePhase;
        }

        public String getName()
        {
            return this.routinePhase.getName();
        }
        public String getDisplayName()
        {
            return this.routinePhase.getDisplayName();
        }
        public void setIsMainPhase(boolean isMainPhase)
        {
            this.isMainPhase = isMainPhase;
        }
        public boolean isMainPhase()
        {
            return isMainPhase;
        }
        public boolean hasStarted()
        {
            return hasStarted;
        }
        public void startPhase()
        {
            this.hasStarted = true;
        }

        public float getStartingSeconds()
        {
            return this.startingSeconds;
        }

        public void setStartingSeconds(float seconds)
        {
            this.startingSeconds = seconds;
        }

        public float getElapsedSeconds()
        {
            return this.elapsedSeconds;
        }
        public void setElapsedSeconds(float seconds)
        {
            this.elapsedSeconds = seconds;
        }
        public void setDurationOverrideAmount(float durationOverrideAmount, String override)
        {

        }

        /**
         * Returns the video names in segment order, only for segments that report hasVideo, and an
         * empty list when none do.
         */
        public ArrayList<String> requestVideoUrlsForRoutineSegments()
        {
            ArrayList<String> aryStrVideoUrls = new ArrayList<String>();
            int numSegments = this.aryActiveSegments.size();
            for (int i = 0; i < numSegments; i++)
            {
                RoutineSegment.LiveRoutineSegment routineSegment = this.aryActiveSegments.get(i);
                if (routineSegment.hasVideo())
                {
                    aryStrVideoUrls.add(routineSegment.getVideoName());
                }
            }

            return aryStrVideoUrls;
        }

        /**
         * ArrayList.get throws IndexOutOfBoundsException when the phase has no segments.
         */
        public RoutineSegment.LiveRoutineSegment getFirstSegment()
        {
            return this.aryActiveSegments.get(0);
        }
        RoutineSegment.LiveRoutineSegment getCurrentSegment()
        {
            RoutineSegment.LiveRoutineSegment segment = null;
            if (this.currentActiveSegment != -1)
            {
                segment = this.aryActiveSegments.get(this.currentActiveSegment);
            }

            return segment;
        }
        /**
         * indexOf matches by equals. A segment that is not in the list leaves the current index
         * unchanged.
         */
        void setCurrentSegment(RoutineSegment.LiveRoutineSegment segment)
        {
            int index = this.aryActiveSegments.indexOf(segment);
            if (index >= 0)
            {
                this.currentActiveSegment = index;
            }
        }

        /**
         * Returns null on the last segment and when the index is -1.
         */
        RoutineSegment.LiveRoutineSegment getNextSegment()
        {
            RoutineSegment.LiveRoutineSegment segment = null;
            if (this.currentActiveSegment != -1)
            {
                if (this.currentActiveSegment < (this.aryActiveSegments.size() - 1))
                {
                    segment = this.aryActiveSegments.get(this.currentActiveSegment + 1);
                }
            }

            return segment;
        }

        /**
         * Returns null on the first segment and when the index is -1.
         */
        RoutineSegment.LiveRoutineSegment getPreviousSegment()
        {
            RoutineSegment.LiveRoutineSegment segment = null;
            if (this.currentActiveSegment != -1)
            {
                if (this.currentActiveSegment > 0)
                {
                    segment = this.aryActiveSegments.get(this.currentActiveSegment - 1);
                }
            }

            return segment;
        }


        /**
         * Fires every phase trigger whose event type matches, in list order. Nothing records which
         * triggers have fired, so the same event fires them again on every call.
         */
        public void checkTriggersForEvent(WorkoutEvent.WorkoutEventType eventType, RoutineTrigger.TriggerHandler handler)
        {
            int numTriggers = this.routinePhase.getTriggerCount();
            for (int trigIndex = 0; trigIndex < numTriggers; trigIndex++)
            {
                RoutineTrigger trigger = this.routinePhase.getTriggerAtIndex(trigIndex);
                if (trigger.getEventType() == eventType)
                {
                    DebugLog.i(RoutinePhase.TAG, "LiveSegment checkTriggersForDistanceElapsed. found trigger");
                    handler.processTriggerAction(trigger);
                }
            }
        }

        // note: if the time has advanced past multiple triggers, they will all fire
        public void checkTriggersForSecondsElapsed(int secondsElapsed, RoutineTrigger.TriggerHandler handler)
        {
            // Nothing records which triggers have fired, so each later call fires every timer
            // trigger at or below the elapsed time again. The threshold is truncated to an int
            // first, so a threshold of 59.9 fires at 59 seconds.
            int numTriggers = this.routinePhase.getTriggerCount();
            for (int trigIndex = 0; trigIndex < numTriggers; trigIndex++)
            {
                RoutineTrigger trigger = this.routinePhase.getTriggerAtIndex(trigIndex);
                if (trigger.getEventType() == WorkoutEvent.WorkoutEventType.WORKOUTTIMER)
                {
                    if ((int) trigger.getThresholdValue() <= secondsElapsed)
                    {
                        DebugLog.i(RoutinePhase.TAG, "LiveSegment checkTriggersForDistanceElapsed. found trigger");
                        handler.processTriggerAction(trigger);
                    }
                }
            }
        }

        // note: if the distance has advanced past multiple triggers, they will all fire
        public void checkTriggersForDistanceElapsed(float distanceElapsed, RoutineTrigger.TriggerHandler handler)
        {
            // Compares as floats with no truncation, so a threshold of 1.5 fires only once
            // distanceElapsed reaches 1.5. As with the timer check, earlier triggers fire again on
            // each call.
            int numTriggers = this.routinePhase.getTriggerCount();
            for (int trigIndex = 0; trigIndex < numTriggers; trigIndex++)
            {
                RoutineTrigger trigger = this.routinePhase.getTriggerAtIndex(trigIndex);
                if (trigger.getEventType() == WorkoutEvent.WorkoutEventType.WORKOUTDISTANCE)
                {
                    if (trigger.getThresholdValue() <= distanceElapsed)
                    {
                        DebugLog.i(RoutinePhase.TAG, "LiveSegment checkTriggersForDistanceElapsed. found trigger");
                        handler.processTriggerAction(trigger);
                    }
                }
            }
        }
    }

}
