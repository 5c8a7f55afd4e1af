/*
 * Drives a Routine while a workout runs. It wraps each RoutinePhase in a LiveRoutinePhase, tracks
 * which phase is current, and turns incoming WorkoutEvents into phase and segment steps (launch,
 * start, transition complete, complete) that are reported to a delegate. Elapsed time and distance
 * are pulled from the delegate rather than stored, so the delegate must be set before any timer,
 * phase or segment event arrives. Each step first fires routine-level triggers whose event type
 * matches, then passes the event to the current segment's own trigger check. Routine-level
 * triggers fire at most once per LiveRoutine, because the constructor clears their fired flags and
 * processTriggerAction sets them.
 */
package com.elvalio.kit.routines;

import android.content.Context;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.workout.WorkoutEvent;

import java.util.ArrayList;

public class LiveRoutine implements RoutineTrigger.TriggerHandler {
    private static final String TAG = "ActiveRoutine";

    /**
     * The routine reference is the one passed in, and its trigger objects are changed in place.
     * The constructor resets their fired flags and processTriggerAction sets them, so two
     * LiveRoutines over one Routine share that trigger state.
     */
    private Routine routine;
    /**
     * The application context is kept instead of the passed one. It is read only to look up the
     * routine timing mode on each timer tick.
     */
    private Context context;

    /**
     * Holds one live wrapper per routine phase, in the routine's order, so indices here match
     * Routine.getPhase indices.
     */
    ArrayList<RoutinePhase.LiveRoutinePhase> aryActivePhases;
    /**
     * Index into aryActivePhases of the current phase. It starts at 0 and only setCurrentPhase
     * changes it; the -1 checks below treat -1 as meaning no current phase.
     */
    int currentActivePhase;
    /**
     * Not bounds-checked by getStartingPhase, so it must be less than getActivePhaseCount().
     */
    int startingPhaseIndex;
    boolean complete;
    String mainPhaseName;

    /**
     * Resets every routine trigger so each can fire again in this run. Then it builds a live phase
     * for each routine phase, using the inner-class constructor bound to that phase.
     */
    public LiveRoutine(Context context, Routine routine) {
        this.context = context.getApplicationContext();
        this.routine = routine;
        for (int i = 0; i < routine.getTriggerCount(); i++) {
            RoutineTrigger trigger = routine.getTriggerAtIndex(i);
            trigger.setHasBeenTriggered(false);
        }
        complete = false;
        aryActivePhases = new ArrayList<>();
        int phaseCount = routine.getNumPhases();
        for (int i = 0; i < phaseCount; i++) {
            RoutinePhase phase = routine.getPhase(i);
            RoutinePhase.LiveRoutinePhase liveRoutinePhase = phase.new LiveRoutinePhase(phase);
            aryActivePhases.add(liveRoutinePhase);
        }
    }

    /**
     * Receives the lifecycle callbacks and supplies elapsed time and distance. Only
     * processTriggerAction and the timer and distance cases of processWorkoutEvent check it for
     * null; the other handlers call it directly.
     */
    LiveRoutineInterface delegate;

    /**
     * The two request methods are read as running workout totals. Phase and segment elapsed values
     * are derived by subtracting the workout time recorded when each one started.
     */
    public interface LiveRoutineInterface {
        float routineDidRequestElapsedTimeValue();
        float routineDidRequestElapsedDistanceValue();
        void routinePhaseDidLaunch(RoutinePhase phase);
        void routinePhaseDidStart(RoutinePhase phase);
        void routinePhaseDidComplete(RoutinePhase phase);
        void routineSegmentDidLaunch(RoutineSegment segment);
        void routineSegmentDidStart(RoutineSegment segment);
        void routineSegmentDidChange(RoutineSegment segment);
        void routineSegmentTransitionDidComplete(RoutineSegment segment);
        void routineSegmentDidComplete(RoutineSegment segment);
        void routineDidRequestActionHandler(RoutineTrigger trigger);
    }

    public void setDelegate(LiveRoutineInterface delegate) {
        this.delegate = delegate;
    }

    public Routine getRoutine() {
        return routine;
    }

    public String getRoutineName() {
        return routine.getName();
    }

    public void setMainPhaseName(String phaseName) {
        mainPhaseName = phaseName;
    }

    public String getMainPhaseName() {
        return mainPhaseName;
    }

    float getTotalDurationTimeSeconds() {
        return routine.getTotalDurationSeconds();
    }

    /**
     * Concatenates each phase's segment video URLs in phase order, keeping any duplicates across
     * phases.
     */
    public ArrayList<String> getVideoUrlsForRoutine() {
        ArrayList<String> urls = new ArrayList<>();
        for (RoutinePhase.LiveRoutinePhase liveRoutinePhase : aryActivePhases) {
            urls.addAll(liveRoutinePhase.requestVideoUrlsForRoutineSegments());
        }
        return urls;
    }

    public int getActivePhaseCount() {
        return aryActivePhases.size();
    }

    public RoutinePhase.LiveRoutinePhase getPhase(int index) {
        return aryActivePhases.get(index);
    }

    /**
     * Linear search that returns the first phase whose name equals phaseName, or null if none
     * matches. Because equals is called on the phase's name, phaseName may be null, but every
     * phase name must be non-null.
     */
    public RoutinePhase.LiveRoutinePhase getPhaseByName(String phaseName) {
        RoutinePhase.LiveRoutinePhase result = null;
        for (int i = 0; i < aryActivePhases.size(); i++) {
            RoutinePhase.LiveRoutinePhase phase = aryActivePhases.get(i);
            if (phase.getName().equals(phaseName)) {
                result = phase;
                break;
            }
        }
        return result;
    }

    public void setStartingPhaseIndex(int index) {
        startingPhaseIndex = index;
    }

    public RoutinePhase.LiveRoutinePhase getStartingPhase() {
        return aryActivePhases.get(startingPhaseIndex);
    }

    /**
     * The phase is matched with indexOf, so a phase that is not in this routine leaves the current
     * index unchanged instead of failing.
     */
    public void setCurrentPhase(RoutinePhase.LiveRoutinePhase phase) {
        int index = aryActivePhases.indexOf(phase);
        if (index >= 0) {
            currentActivePhase = index;
        }
    }

    public RoutinePhase.LiveRoutinePhase getCurrentPhase() {
        return (currentActivePhase != -1 ? aryActivePhases.get(currentActivePhase) : null);
    }

    public RoutinePhase.LiveRoutinePhase getNextPhase() {
        RoutinePhase.LiveRoutinePhase nextPhase = null;
        // Returns null on the last phase. For example, with 3 phases and current index 2, the test
        // 2 < 2 fails.
        if (currentActivePhase != -1 && currentActivePhase < aryActivePhases.size() - 1) {
            nextPhase = aryActivePhases.get(currentActivePhase + 1);
        }
        return nextPhase;
    }

    RoutinePhase.LiveRoutinePhase getPreviousPhase() {
        RoutinePhase.LiveRoutinePhase activePhase = null;
        if (currentActivePhase != -1 && currentActivePhase > 0) {
            activePhase = aryActivePhases.get(currentActivePhase - 1);
        }
        return activePhase;
    }

    /**
     * Sets the phase's elapsed time to workout time minus the phase's start time. For example, a
     * start at 120 s and workout time 185 s give 65 s. Nothing changes before the phase has
     * started.
     */
    void handlePhaseTimeElapsed() {
        RoutinePhase.LiveRoutinePhase phase = getCurrentPhase();
        if (phase.hasStarted()) {
            float elapsedTime = delegate.routineDidRequestElapsedTimeValue();
            phase.setElapsedSeconds(elapsedTime-phase.getStartingSeconds());
        }
    }

    void handlePhaseLaunched() {
        RoutinePhase.LiveRoutinePhase phase = getCurrentPhase();
        checkTriggersForEvent(WorkoutEvent.WorkoutEventType.ROUTINEPHASELAUNCHED);
        delegate.routinePhaseDidLaunch(phase.getRoutinePhase());
    }

    /**
     * Marks the phase started and stamps its start with the current workout time before triggers
     * and the delegate run, so anything they read already sees a started phase.
     */
    void handlePhaseStarted() {
        RoutinePhase.LiveRoutinePhase phase = getCurrentPhase();
        phase.startPhase();
        float time = delegate.routineDidRequestElapsedTimeValue();
        phase.setStartingSeconds(time);
        checkTriggersForEvent(WorkoutEvent.WorkoutEventType.ROUTINEPHASESTARTED);
        delegate.routinePhaseDidStart(phase.getRoutinePhase());
        //TODO What else ?
    }

    /**
     * Completion triggers run only for a phase that had started, but the delegate is told of
     * completion either way.
     */
    void handlePhaseCompleted() {
        RoutinePhase.LiveRoutinePhase phase = getCurrentPhase();
        if (phase.hasStarted()) {
            float time = delegate.routineDidRequestElapsedTimeValue();
            phase.setElapsedSeconds(time - phase.getStartingSeconds());
            checkTriggersForEvent(WorkoutEvent.WorkoutEventType.ROUTINEPHASECOMPLETE);
        }
        delegate.routinePhaseDidComplete(phase.getRoutinePhase());
    }

    public RoutineSegment.LiveRoutineSegment getCurrentSegment() {
        return (currentActivePhase != -1 ? getPhase(currentActivePhase).getCurrentSegment() : null);
    }

    /**
     * Reports the segment read back from the phase after setting it, not the argument itself.
     */
    public void setCurrentSegment(RoutineSegment.LiveRoutineSegment segment) {
        if (currentActivePhase != -1) {
            RoutinePhase.LiveRoutinePhase phase = getPhase(currentActivePhase);
            phase.setCurrentSegment(segment);
            RoutineSegment.LiveRoutineSegment current = phase.getCurrentSegment();
            delegate.routineSegmentDidChange(current.getRoutineSegment());
        }
    }

    public RoutineSegment.LiveRoutineSegment getNextSegment() {
        return (currentActivePhase != -1 ? getPhase(currentActivePhase).getNextSegment() : null);
    }

    public RoutineSegment.LiveRoutineSegment getPreviousSegment() {
        return (currentActivePhase != -1 ? getPhase(currentActivePhase).getPreviousSegment() : null);
    }

    /**
     * Resets the segment for a fresh run: a 5-second transition window, zero elapsed time, and
     * cleared started and transition flags. A segment launched again therefore goes through its
     * transition and start once more.
     */
    void handleSegmentLaunched() {
        RoutineSegment.LiveRoutineSegment segment = getCurrentSegment();
        segment.setTransitionSeconds(5); //TODO Don't hard code.
        segment.setElapsedSeconds(0);
        segment.resetStarted();
        segment.resetTransitionCompleted();
        checkTriggersForEvent(WorkoutEvent.WorkoutEventType.ROUTINESEGMENTLAUNCHED);
        delegate.routineSegmentDidLaunch(segment.getRoutineSegment());
    }

    /**
     * Marks the segment started and records its start time before triggers and the delegate run,
     * so later elapsed values are measured from this moment.
     */
    void handleSegmentStarted() {
        RoutineSegment.LiveRoutineSegment segment = getCurrentSegment();
        segment.startSegment();
        float time = delegate.routineDidRequestElapsedTimeValue();
        segment.setStartingSeconds(time);
        checkTriggersForEvent(WorkoutEvent.WorkoutEventType.ROUTINESEGMENTSTARTED);
        delegate.routineSegmentDidStart(segment.getRoutineSegment());
    }

    void handleSegmentTransitionCompleted() {
        RoutineSegment.LiveRoutineSegment segment = getCurrentSegment();
        segment.setTransitionCompleted();
        checkTriggersForEvent(WorkoutEvent.WorkoutEventType.ROUTINESEGMENTTRANSITIONCOMPLETE);
        delegate.routineSegmentTransitionDidComplete(segment.getRoutineSegment());
    }

    /**
     * Runs on each timer tick. Segment elapsed time is workout time minus segment start. In
     * automatic mode the transition completes once elapsed passes the transition window, and this
     * is checked before completion on the same tick. For example, a start at 300 s and a tick at
     * 306 s give 6 > 5, so the transition completes; with a 30 s duration, completion comes at the
     * 330 s tick.
     */
    void handleSegmentTimeElapsed() {
        RoutineSegment.LiveRoutineSegment segment = getCurrentSegment();
        if (segment.hasStarted()) {
            float elapsedTime = delegate.routineDidRequestElapsedTimeValue();
            elapsedTime -= segment.getStartingSeconds();
            segment.setElapsedSeconds(elapsedTime);
            // The timing mode is read again on every tick. In any other mode segments advance only
            // through explicit segment and phase events.
            RoutineManager.RoutineTimingMode timingMode = RoutineManager.getRoutineTimingMode(context);
            if (timingMode == RoutineManager.RoutineTimingMode.AUTOMATIC) {
                float duration = segment.getTotalDuration();
                if (duration > 60 || duration < 20) {
                    DebugLog.i(TAG, "Duration > 60 seconds");
                }
                //Check for transition period;
                if (elapsedTime > segment.getTransitionSeconds() && !segment.hasTransitionCompleted())
                    handleSegmentTransitionCompleted();
                // Using >= lets a segment that reaches exactly its duration complete on that tick.
                // After the last segment the phase completes and the next phase, if any, is
                // launched and started with its first segment; otherwise the next segment is
                // launched and started in the same tick.
                if (elapsedTime >= duration) {
                    handleSegmentCompleted();
                    RoutineSegment.LiveRoutineSegment nextSegment = getNextSegment();
                    if (nextSegment == null) {
                        //We're done with the phase
                        handlePhaseCompleted();
                        // getNextPhase is read before setCurrentPhase, so it returns the phase
                        // after the one that just completed. On the last phase nothing new is
                        // launched and the current segment stays as it was.
                        RoutinePhase.LiveRoutinePhase nextPhase = getNextPhase();
                        if (nextPhase != null) {
                            setCurrentPhase(nextPhase);
                            handlePhaseLaunched();
                            handlePhaseStarted();
                            handleSegmentLaunched();
                            handleSegmentStarted();
                        }
                    } else {
                        // Moving within a phase sends routineSegmentDidChange before the new
                        // segment's launch and start callbacks.
                        setCurrentSegment(nextSegment);
                        handleSegmentLaunched();
                        handleSegmentStarted();
                    }
                }
            }
        }
    }

    /**
     * Completion triggers run only for a segment that had started, but the delegate hears of
     * completion in every case.
     */
    void handleSegmentCompleted() {
        RoutineSegment.LiveRoutineSegment segment = getCurrentSegment();
        if (segment.hasStarted())
            checkTriggersForEvent(WorkoutEvent.WorkoutEventType.ROUTINESEGMENTCOMPLETE);
        delegate.routineSegmentDidComplete(segment.getRoutineSegment());
    }

    boolean isComplete() {
        return true;
    }

    /**
     * Fires every routine trigger whose type matches, then passes the event to the current
     * segment's triggers with this object as handler. A current segment must therefore exist.
     */
    void checkTriggersForEvent(WorkoutEvent.WorkoutEventType eventType) {
        DebugLog.i(TAG, "checkTriggersForEvent(): " + eventType);
        int triggerCount = routine.getTriggerCount();
        for (int i = 0; i < triggerCount; i++) {
            RoutineTrigger trigger = routine.getTriggerAtIndex(i);
            if (trigger.getEventType() == eventType) {
                processTriggerAction(trigger);
            }
        };
        //TODO Check trigger in current segment;
        RoutineSegment.LiveRoutineSegment segment = getCurrentSegment();
        segment.checkTriggersForEvent(eventType, this);
    }

    /**
     * The threshold is truncated to whole seconds and fires once the workout seconds reach it. For
     * example, a threshold of 90.7 fires at 90 s. Later ticks past the threshold do not repeat it,
     * since each trigger fires only once.
     */
    void checkTriggersForSecondsElapsed(int seconds) {
        int triggerCount = routine.getTriggerCount();
        for (int i = 0; i < triggerCount; i++) {
            RoutineTrigger trigger = routine.getTriggerAtIndex(i);
            if (trigger.getEventType() == WorkoutEvent.WorkoutEventType.WORKOUTTIMER) {
                if (((int)trigger.getThresholdValue()) <= seconds) {
                    processTriggerAction(trigger);
                }
            }
         };
        //TODO Check trigger in current segment;
        RoutineSegment.LiveRoutineSegment segment = getCurrentSegment();
        segment.checkTriggersForSecondsElapsed(seconds, this);
    }

    /**
     * Distance thresholds are compared as floats, without the truncation used for timer triggers.
     */
    void checkTriggersForDistanceElapsed(float distance) {
        int triggerCount = routine.getTriggerCount();
        for (int i = 0; i < triggerCount; i++) {
            RoutineTrigger trigger = routine.getTriggerAtIndex(i);
            if (trigger.getEventType() == WorkoutEvent.WorkoutEventType.WORKOUTDISTANCE) {
                if (trigger.getThresholdValue() <= distance) {
                    processTriggerAction(trigger);
                }
            }
        };
        //TODO Check trigger in current segment;
        RoutineSegment.LiveRoutineSegment segment = getCurrentSegment();
        segment.checkTriggersForDistanceElapsed(distance, this);
    }

    /**
     * Shared by the routine-level checks and by segments, which get this object as handler. The
     * fired flag is set before the delegate check, so with no delegate a trigger is still used up
     * without being reported.
     */
    @Override
    public void processTriggerAction(RoutineTrigger trigger) {
        //TODO No need for TriggerHandler
        if (trigger.hasBeenTriggered) {
            //TODO What do we really want to happen ?
            return;
        }
        trigger.setHasBeenTriggered(true);
        if (delegate != null) {
            delegate.routineDidRequestActionHandler(trigger);
        }
    }

    /**
     * Dispatches one workout event. Timer ticks check timer triggers first, then update phase time
     * and then segment time, so triggers see the state before any segment advance the tick causes.
     * Resume starts the current phase and segment only if they have not started. Pause does
     * nothing, and any type not listed only runs trigger checks.
     */
    public void processWorkoutEvent(WorkoutEvent event) {
        DebugLog.i(TAG, "processWorkoutEvent: " + event.getEventType());

        WorkoutEvent.WorkoutEventType eventType = event.getEventType(); //TODO Should store each
        switch (eventType) {
            case WORKOUTTIMER:
                if (delegate != null) {
                    // Workout time is truncated to whole seconds for the trigger checks. The phase
                    // and segment handlers read the unrounded value again.
                    int time = (int) delegate.routineDidRequestElapsedTimeValue();
                    checkTriggersForSecondsElapsed(time);

                    handlePhaseTimeElapsed();
                    handleSegmentTimeElapsed();
                }
                break;
            case WORKOUTPAUSED:
                //Nothing to do ?
                break;
            case WORKOUTRESUMED:
                //TODO Check it out
                RoutinePhase.LiveRoutinePhase phase = getCurrentPhase();
                if (phase != null && !phase.hasStarted()) {
                    handlePhaseStarted();
                }
                RoutineSegment.LiveRoutineSegment segment = getCurrentSegment();
                if (segment != null && !segment.hasStarted()) {
                    handleSegmentStarted();
                }
                break;
            case WORKOUTDISTANCE:
                if (delegate != null) {
                    float distance = delegate.routineDidRequestElapsedDistanceValue();
                    checkTriggersForDistanceElapsed(distance);
                }
                break;
            case ROUTINESEGMENTLAUNCHED:
                handleSegmentLaunched();
                break;
            case ROUTINESEGMENTSTARTED:
                handleSegmentStarted();
                break;
            case ROUTINESEGMENTCOMPLETE:
                handleSegmentCompleted();
                break;
            case ROUTINEPHASELAUNCHED:
                handlePhaseLaunched();
                break;
            case ROUTINEPHASESTARTED:
                handlePhaseStarted();
                break;
            case ROUTINEPHASECOMPLETE:
                handlePhaseCompleted();
                break;
            default:
                checkTriggersForEvent(eventType);
                break;
        }
    }

}
