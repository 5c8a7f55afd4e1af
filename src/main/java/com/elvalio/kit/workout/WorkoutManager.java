/*
 * Builds and holds the one active workout for the app, behind a lazily created singleton. Each
 * setup method clears the debug log, stores the workout type, quick-start flag, location and video
 * fields, then calls createWorkout, which reads those fields to build a fresh ActiveWorkout.
 * Routine data is attached only after that call, because createWorkout replaces the previous
 * object. Other methods then read the active workout, forward events to its routine definition, or
 * voice spoken messages.
 */
package com.elvalio.kit.workout;

import android.content.Context;
import android.content.res.Resources;
import android.speech.tts.TextToSpeech;

import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.app.model.workout.routine.Routine;
import com.elvalio.app.voice.VoiceFeedback;
import com.elvalio.app.voice.VoiceMessage;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.routines.RoutineDef;
import com.elvalio.kit.routines.RoutineDefinitions;

/**
 * Creates and manages workout related objects.
 */
public class WorkoutManager {
    /**
     * Set only by the getInstance methods; the constructor refuses to run once it is non-null.
     */
    public static volatile WorkoutManager instance;

    private Context context;

    private static final String TAG = "WorkoutManager";

    /**
     * These static fields are written through instance methods and read back by createWorkout, so
     * each setup call overwrites the values left by the one before.
     */
    private static WorkoutTypeDef currentWorkoutType;
    private static boolean isQuickStart;
    private static WorkoutType.WorkoutLocation workoutLocation;
    private String videoType = null;
    private String videoUrl = null;
    private boolean isRoutine = false;
    private ActiveWorkout activeWorkout;

    /**
     * Creates workout manager
     */
    private WorkoutManager(Context context) {
        // Any direct construction after the singleton exists fails at once.
        if (instance != null) {
            DebugLog.e(TAG, "Trying to create new instance , even there is a old is not null.");
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
        // Keeps the application context, so the singleton lives as long as the process rather than
        // as long as the caller's screen.
        this.context = context.getApplicationContext();
    }

    public synchronized static WorkoutManager getInstance() {
        if (instance == null) {
            DebugLog.e(TAG, "Creating New instance");
            instance = new WorkoutManager(ElvalioApplication.get());
        }
        return instance;
    }

    /**
     * The context is used only on the first call; later calls return the existing instance and
     * ignore it.
     */
    public synchronized static WorkoutManager getInstance(Context context) {
        if (instance == null) {
            DebugLog.e(TAG, "Creating New instance");
            instance = new WorkoutManager(context);
        }
        return instance;
    }


    /**
     * A routine without a definition still starts a workout, but with no video, isRoutine false,
     * and no tag, routine or ghost snapshots attached.
     */
    public void setupWorkoutWithRoutineWithGhost(WorkoutTypeDef workoutType, boolean quickStart, Routine routine, WorkoutType.WorkoutLocation location) {
        DebugLog.getInstance(context).clearLog();

        this.currentWorkoutType = workoutType;
        this.isQuickStart = quickStart;
        this.workoutLocation = location;
        if (routine.getRoutineDef() != null && routine.getRoutineDef().getVideo() != null) {
            this.videoType = routine.getRoutineDef().getVideo().getVideoType();
            this.videoUrl = routine.getRoutineDef().getVideo().getId();
        } else {
            this.videoType = null;
            this.videoUrl = null;
        }
        this.isRoutine = (routine.getRoutineDef() != null);

        // Must come after the fields above are set and before the routine is attached, since it
        // reads them and creates the activeWorkout that the next block changes.
        createWorkout();

        if (routine.getRoutineDef() != null) {
            activeWorkout.getWorkout().addTag(routine.getRoutineDef().getName());
            activeWorkout.getWorkout().setWorkoutRoutine(routine);
            activeWorkout.getWorkout().setGhostSnapShots(routine.getGhost());

        }
    }


    public void setupWorkoutWithRoutine(WorkoutTypeDef workoutType, boolean quickStart, WorkoutType.WorkoutLocation location, String videoT, String videoU) {
        DebugLog.getInstance(context).clearLog();

        this.currentWorkoutType = workoutType;
        this.isQuickStart = quickStart;
        this.workoutLocation = location;
        this.videoType = videoT;
        this.videoUrl = videoU;
        // Marked as a routine even though no routine object is attached here.
        this.isRoutine = true;

        createWorkout();
    }

    public void setupWorkout(WorkoutTypeDef workoutType, boolean quickStart, WorkoutType.WorkoutLocation location) {
        DebugLog.getInstance(context).clearLog();

        this.currentWorkoutType = workoutType;
        this.isQuickStart = quickStart;
        this.workoutLocation = location;
        this.videoType = null;
        this.videoUrl = null;
        this.isRoutine = false;

        createWorkout();

    }

    /**
     * Same as setupWorkout, then attaches whatever routine definition RoutineDefinitions reports
     * as selected.
     */
    public void setupAssessment(WorkoutTypeDef workoutType, boolean quickStart, WorkoutType.WorkoutLocation location) {
        DebugLog.getInstance(context).clearLog();

        this.currentWorkoutType = workoutType;
        this.isQuickStart = quickStart;
        this.workoutLocation = location;
        this.videoType = null;
        this.videoUrl = null;
        this.isRoutine = false;

        createWorkout();

        // set the Assessment Routine
        RoutineDef routine = RoutineDefinitions.getInstance().getSelectedRoutine();
        // When no routine is selected, the assessment proceeds untagged.
        if (routine != null) {
            DebugLog.i(TAG, "Adding Routine Tag");
            activeWorkout.getWorkout().addTag(routine.getName());
            activeWorkout.getWorkout().setRoutine(routine);
        }

    }

    /**
     * Copies the stored fields onto a new ActiveWorkout and sets its location, which discards any
     * workout built earlier.
     */
    private void createWorkout() {
        activeWorkout = new ActiveWorkout(context, currentWorkoutType);
        activeWorkout.isQuickStart = this.isQuickStart;
        activeWorkout.videoType = this.videoType;
        activeWorkout.videoUrl = this.videoUrl;
        activeWorkout.isRoutine = this.isRoutine;
        if (this.isQuickStart) {
            DebugLog.i(TAG, "Adding Quick Start TAG");
        }

        // An explicit location is set as given, and only the indoor and outdoor values add a
        // matching tag.
        if (this.workoutLocation != null) {
            DebugLog.i(TAG, "Setting Workout Location to: " + workoutLocation);
            activeWorkout.getWorkout().setWorkoutLocation(workoutLocation);
            if (this.workoutLocation == WorkoutType.WorkoutLocation.WORKOUT_LOCATION_INDOORS) {
                activeWorkout.getWorkout().addTag("Indoors");
            } else if (this.workoutLocation == WorkoutType.WorkoutLocation.WORKOUT_LOCATION_OUTDOORS) {
                activeWorkout.getWorkout().addTag("Outdoors");
            }
        } else {
            DebugLog.i(TAG, "Workout Location not specified: defaulting to outdoors");
            // With no location given, type definitions flagged indoors-only get indoors and all
            // others outdoors; no location tag is added on this path.
            if (currentWorkoutType.isWorkoutTypeDefinitionIndoorsOnly()) {
                activeWorkout.getWorkout().setWorkoutLocation(WorkoutType.WorkoutLocation.WORKOUT_LOCATION_INDOORS);
            } else {
                activeWorkout.getWorkout().setWorkoutLocation(WorkoutType.WorkoutLocation.WORKOUT_LOCATION_OUTDOORS);
            }
        }

    }

    public ActiveWorkout getActiveWorkout() {
        return activeWorkout;
    }

    /**
     * After this, beginRecovery, the elapsed getters and playVoiceMessage dereference a null
     * workout, while processEvent checks for it.
     */
    public void clearActiveWorkout() {
        DebugLog.e(TAG, "clearing Active Workout");
        activeWorkout = null;

    }

    /**
     * Events reach the routine definition only when a workout exists and has one; otherwise they
     * are only logged.
     */
    void processEvent(WorkoutEvent event) {
        DebugLog.i(TAG, "processEvent: " + event.getEventType().toString());
        if (activeWorkout != null) {
            if (activeWorkout.getWorkout().getRoutineDef() != null) {
                activeWorkout.getWorkout().getRoutineDef().processWorkoutEvent(event);
            }
        }
    }

    /**
     * end current workout block and move to recovery segment
     */
    public void beginRecovery() {
        // Requires a prior setup call, since activeWorkout is not checked for null.
        activeWorkout.beginRecovery();
    }

    public int getWorkoutElapsedTimeValue() {
        return getActiveWorkout().getWorkout().getElapsedTimeValue();
    }

    public float getWorkoutElapsedDistanceValue() {
        return getActiveWorkout().getWorkout().getTotalDistanceValue();
    }

    /**
     * Returns null for workouts that are not structured.
     */
    public Routine getGhostWorkoutRoutine() {
        if (getActiveWorkout().getWorkout() != null && getActiveWorkout().getWorkout().isStructuredWorkout()) {
            return getActiveWorkout().getWorkout().getActiveRoutine().getWorkoutRoutine();
        }
        return null;
    }


    /**
     * Known fixed IDs go to the workout's voice trigger or a built clip; any other ID is read as
     * the name of a string resource and spoken in the requested voice.
     */
    public void playVoiceMessage(String strMessageID, String newVoice) {
        if (strMessageID.equals("STD_ELAPSED_TIME")) {
            int elapsedTime = activeWorkout.getWorkout().getElapsedTimeValue();
            activeWorkout.getVoiceTrigger().voiceAlertTriggerWorkoutElapsedTime(elapsedTime, true);
        } else if (strMessageID.equals("STD_ELAPSED_DISTANCE")) {
            float elapsedDistance = activeWorkout.getWorkout().getTotalDistanceValue();
            activeWorkout.getVoiceTrigger().voiceAlertTriggerWorkoutDistance(elapsedDistance, true);
        } else if (strMessageID.equals("STD_WORKOUT_STARTED")) {
            activeWorkout.getVoiceTrigger().voiceAlertTriggerWorkoutStarted(true);
        } else if (strMessageID.equals("STD_WORKOUT_COMPLETE")) {
            // Reuses getWorkoutElapsedTimeValue, which reads the same active workout.
            activeWorkout.getVoiceTrigger().voiceAlertTriggerWorkoutComplete(getWorkoutElapsedTimeValue(), true);
        } else if (strMessageID.equals("STD_RECOVERY_STARTED")) {
            DebugLog.i(TAG, "Recovery started clip");
            activeWorkout.getVoiceTrigger().voiceAlertTriggerRecoveryStarted(true);
        } else if (strMessageID.equals("STD_RECOVERY_COMPLETE")) {
            DebugLog.i(TAG, "Recovery complete clip");
            // The spoken text comes from the string resource named assessment_complete, whatever
            // the recovery state.
            VoiceFeedback.getInstance(context).tts.speak(byIdName(context, "assessment_complete"), TextToSpeech.QUEUE_ADD, null);
        } else if (strMessageID.equals("STD_TIME_REMAINING")) {
            // Builds a clip sequence announcing sixty seconds left, regardless of the actual time
            // remaining.
            VoiceMessage msg = new VoiceMessage(context).begin().addClipComponent("60").addClipComponent("Seconds").addClipComponent("Left").end();
            msg.play();
        } else {
            // The current voice is saved so it can be restored after this one message.
            String oldVoice = VoiceFeedback.getInstance(context).getVoiceName();
            DebugLog.i(TAG, "Old Voice Name: " + oldVoice);
            DebugLog.i(TAG, "New Voice Name: " + newVoice);

            VoiceFeedback.getInstance(context).selectVoice(newVoice);

            // Hyphens are removed and the ID is lowercased to form a resource name, so "A-B" looks
            // up the resource "ab".
            if (strMessageID.contains("-")) {
                strMessageID = strMessageID.replace("-", "");
            }

            // QUEUE_ADD appends the message behind anything already being spoken instead of
            // interrupting it.
            VoiceFeedback.getInstance(context).tts.speak(byIdName(context, strMessageID.toLowerCase()), TextToSpeech.QUEUE_ADD, null);
            DebugLog.i(TAG, "Message String ID: " + strMessageID);


            // The old voice is restored only when a new voice was passed.
            if (newVoice != null) {
                VoiceFeedback.getInstance(context).selectVoice(oldVoice);
            }
        }
    }

    /**
     * Looks up a string resource by its name in the app's own package.
     */
    public static String byIdName(Context context, String idName) {
        Resources res = context.getResources();
        // getIdentifier returns 0 for an unknown name, and getString then throws
        // Resources.NotFoundException.
        int resourceId = res.getIdentifier(idName, "string", context.getPackageName());
        return res.getString(resourceId);
    }
}
