/*
 * Builds and holds one registry of workout routines, most of them scripted fitness assessments
 * whose timer, distance and recovery events fire voice prompts or start recovery. The private
 * constructor fills the list through createDefaultAssessments. Each create method starts from
 * createRoutine, sets the routine's data requirements, VO2 max method and info pages, attaches
 * RoutineTrigger objects in the order they are added, and hands the result to addRoutine. The
 * remaining methods read and edit that single ArrayList by index, id, name or data source. Two
 * extra references sit beside the list: the selected routine and a quickstart routine parked while
 * it is hidden. All of this state belongs to the instance returned by getInstance, which
 * getForceInstance can replace with a freshly built one.
 */
package com.elvalio.kit.routines;

import com.elvalio.app.R;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.util.UnitsUtil;
import com.elvalio.kit.workout.WorkoutEvent;

import java.util.ArrayList;
import java.util.Locale;

/**
 * With testing mode off, the constructor leaves thirteen routines in this order: beginner,
 * advanced, Cooper, six Rockport variants, CP30 running, cycling, cardio and PST. With testing
 * mode on, the tester routine is added first, so every other routine moves one index later, which
 * matters to callers of getRoutine(int).
 */
public class RoutineDefinitions {
    private static final String TAG = "RoutineDefinitions";
    /**
     * Lazily created by getInstance and overwritten by getForceInstance; every piece of state in
     * this class lives on whichever object this field currently holds.
     */
    private static RoutineDefinitions instance;
    /**
     * Ids handed to setId on the built-in assessments. The two Rockport ids serve only as
     * prefixes: the workout type is appended, so each of them yields three stored ids. The others
     * are stored exactly as written.
     */
    public static final String kAssessmentID_BegCardio = "BegCardioAssess";
    public static final String kAssessmentID_CTSField = "CTSFieldAssess";
    public static final String kAssessmentID_PST = "PSTAssess";
    public static final String kAssessmentID_CooperRunning = "CooperRunningAssess";
    public static final String kAssessmentID_RockportWalking = "RockportWalkingAssess";
    public static final String kAssessmentID_RockportWalkingOfMetric = "RockportWalkingAssessMetric";
    public static final String kAssessmentID_CP30Running = "CP30RunningAssess";
    public static final String kAssessmentID_CP30Cycling = "CP30CyclingAssess";
    public static final String kAssessmentID_CP30Cardio = "CP30CardioAssess";
    public static final String kAssessmentID_AdvCardio = "AdvCardioAssess";

    /**
     * Changed only through setSelectedRoutine. Deleting a routine from aryRoutines does not clear
     * this field, so it can still refer to a routine that is no longer listed.
     */
    RoutineDef currRoutine; // the routine that was chosen
    /**
     * Filled by hideQuickStart and emptied by showQuickStart. While it holds a routine, that
     * routine is outside aryRoutines, so getQuickStartRoutine and the lookups by id or name cannot
     * find it.
     */
    RoutineDef hiddenRoutine; // the quickstart routine while it is hidden

    private final String APP_NAME_QUERY_STRING = "?App=" + AppBuild.getAppName().toLowerCase(Locale.US);
    /**
     * The registry itself. Positions follow insertion order, and sortRoutines only moves the
     * quickstart entry to the front. Duplicate names and duplicate ids are both allowed here.
     */
    private ArrayList<RoutineDef> aryRoutines = new ArrayList<RoutineDef>();

    /**
     * Construction builds every default assessment at once, so anything those builders read, such
     * as DeviceConfig and the application resources used by the PST routine, must be ready before
     * the first getInstance call.
     */
    private RoutineDefinitions() {
        createDefaultAssessments();
    }

    /**
     * Returns the shared registry and builds it on the first call. Later calls return the same
     * object, so changes made through one caller are seen by all others.
     */
    public static RoutineDefinitions getInstance() {
        if(instance == null) {
            instance = new RoutineDefinitions();
        }

        return instance;
    }

    /**
     * Builds a fresh registry and makes it the shared one, even when one already exists. The old
     * selection, the hidden quickstart and any added routines stay with the old object and are not
     * carried over. PST strings are read again, so a locale change is picked up here.
     */
    public static RoutineDefinitions getForceInstance() {
        instance = new RoutineDefinitions();
        return instance;
    }

    /**
     * Appends the built-in assessments in a fixed order. It does not clear aryRoutines, so a
     * second call on the same instance appends a second full set with the same names and ids.
     */
    public void createDefaultAssessments () {
        // A failure in the testing-mode check or in building the tester is swallowed here, and the
        // regular assessments below are still created.
        try {
            if (DeviceConfig.getInstance().isTestingMode()) {
                createAssessmentTester();
            }
        } catch (Exception e) {
            // the tester routine is optional; ignore failures here
        }

        // The order of these calls sets each routine's index in aryRoutines, and that index is
        // what getRoutine(int) and first-match lookups by name rely on.
        createBeginnerCardioAssessment();
        createAdvancedCardioAssessment();
        createCooperRunningTestAssessment();

        // Each workout type gets an imperial and a metric Rockport routine. Both are named
        // "Rockport Walking Test" and differ only in id and distance thresholds, for example
        // RockportWalkingAssess128 and RockportWalkingAssessMetric128.
        createRockportWalkingTestAssessmentForWorkoutType(128);
        createRockportWalkingTestAssessmentOfMetricForWorkoutType(128);

        createRockportWalkingTestAssessmentForWorkoutType(256);
        createRockportWalkingTestAssessmentOfMetricForWorkoutType(256);

        createRockportWalkingTestAssessmentForWorkoutType(512);
        createRockportWalkingTestAssessmentOfMetricForWorkoutType(512);

        // Three CP30 variants follow, one each for workout types 128, 2 and 1, and PST is the last
        // routine added.
        createCP30RunningTestAssessment();
        createCP30CyclingTestAssessment();
        createCP30CardioTestAssessment();
        createPSTAssessment();
    }

    /**
     * A 30-second assessment used only in testing mode. It fires a launch prompt and timer prompts
     * at 1 and 15 seconds, starts recovery at 30 seconds and plays a completion prompt when
     * recovery ends.
     */
    private void createAssessmentTester() {
        RoutineDef routine;
        RoutineTrigger trig;

        // Short assessment routine used in testing mode
        routine = createRoutine ("Assessment Test");
        routine.setWorkoutType(1);
        routine.setDurationInSeconds(30);
        routine.setAssessment(true);
        // Shares its id with the beginner cardio routine. Because this one is added first,
        // getRoutineById(kAssessmentID_BegCardio) returns the tester while testing mode is on.
        routine.setId(kAssessmentID_BegCardio);
        routine.setRequiresHrData(true);
        routine.setRequiresSpeedData(true); // this indicates that failure to receive speed data should cause a failure to launch
        routine.setMinimumRequiredDistance(0.25f);
        routine.setVO2MaxCalcMethod(RoutineDef.ROUTINE_VO2MAX_CALCMETHOD_DIGIFIT); // Use VOMax Calc method, other data is set from default routine construction
        routine.setShowPostWorkoutAssessmentResults(true); // show final pop up of results after an assessment workout
        routine.setShouldCreateHeartZonesFromMaxHr(true);
        routine.setShouldCalcRestingHr(true);
        // The same 0.75 factor as the beginner cardio routine, whose settings this tester mostly
        // copies apart from duration, speed requirement and info resource.
        routine.setEffortAdjustmentFactor(0.75f);
        // The concatenated URL ends in "?App=" plus the lowercased app name, so the page receives
        // which app opened it.
        routine.setRoutineInfoURL("https://storage.googleapis.com/media_manager/app_support/beginner-cardio.html" + APP_NAME_QUERY_STRING);
        routine.setRoutineInfoResource("assessment_advanced_cardiotest.html");

        // Set supression of voice data
        routine.setShouldSuppressStandardVoiceAlerts(true);

        // Launch triggers set no threshold and rely on whatever default RoutineTrigger gives the
        // field.
        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTLAUNCHED);
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("ADVANCED1");
        routine.addTrigger(trig);

        // The voice keys here are borrowed from the Cooper and advanced scripts, so the tester
        // plays existing prompts without having its own set.
        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(1); // 1 second
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("COOPER2");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(15); // 15 seconds
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("ADVANCED22");
        routine.addTrigger(trig);

        // start the recovery automatically
        trig = new RoutineTrigger();
        // The threshold equals the 30-second duration, so recovery starts as soon as the timed
        // part ends. This trigger has no action content because STARTRECOVERY needs no voice key.
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(30);
        trig.setActionType(RoutineTrigger.ActionType.STARTRECOVERY);
        routine.addTrigger(trig);

        // Keyed to RECOVERYENDED instead of the timer, so this prompt plays whenever recovery
        // actually finishes, however long it lasts.
        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.RECOVERYENDED);
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("STD_RECOVERY_COMPLETE");
        routine.addTrigger(trig);

        // The routine is fully configured before it is added, so nothing else sees it half built.
        addRoutine(routine);
    }

    /**
     * A ten-minute cardio assessment scripted by timed voice prompts ADVANCED1 to ADVANCED22. Its
     * VO2 max is computed with the DIGIFIT method and its heart zones come from max HR. Recovery
     * starts six seconds after the timed part ends.
     */
    private void createAdvancedCardioAssessment() {
        RoutineDef routine;
        RoutineTrigger trig;

        // Assessment routine definition - Advanced Cardio
        routine = createRoutine ("Advanced Cardio");
        routine.setWorkoutType(1);
        // 600 seconds is also the threshold of the final ADVANCED22 prompt further down, so the
        // done prompt marks the routine's end.
        routine.setDurationInSeconds(600); // 10 minutes
        routine.setAssessment(true);
        routine.setId(kAssessmentID_AdvCardio);
        routine.setRequiresHrData(true);
        // Speed is not required here, yet a minimum distance of 0.35 is still set. How that
        // distance is checked is decided by RoutineDef's consumers.
        routine.setRequiresSpeedData(false); // this indicates that failure to receive speed data should cause a failure to launch
        routine.setMinimumRequiredDistance(0.35f);
        routine.setVO2MaxCalcMethod(RoutineDef.ROUTINE_VO2MAX_CALCMETHOD_DIGIFIT); // Use VOMax Calc method, other data is set from default routine construction
        routine.setShowPostWorkoutAssessmentResults(true); // show final pop up of results after an assessment workout
        routine.setShouldCreateHeartZonesFromMaxHr(true);
        routine.setShouldCalcRestingHr(true);
        routine.setRoutineInfoURL("https://storage.googleapis.com/media_manager/app_support/advanced-cardio-assessment.html" + APP_NAME_QUERY_STRING);
        routine.setRoutineInfoResource("assessment_advanced_cardiotest.html");

        // Set supression of voice data
        routine.setShouldSuppressStandardVoiceAlerts(true);

        // Played at launch, before the workout timer starts counting.
        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTLAUNCHED);
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("ADVANCED1");
        routine.addTrigger(trig);

        // From here on, each WORKOUTTIMER threshold is the elapsed second at which the prompt
        // plays. For example, ADVANCED3 plays at 42 s and ADVANCED4 at 86 s, 44 seconds later.
        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(1); // 1 second
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("ADVANCED2");
        routine.addTrigger(trig);

        // Timer triggers that play the next voice note
        trig = new RoutineTrigger();
        // The gaps between prompts vary from about 15 to 47 seconds, so each threshold is written
        // out instead of computed from a fixed step. Keep them rising so the prompts play in
        // script order.
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(42);
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("ADVANCED3");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(86);
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("ADVANCED4");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(129);
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("ADVANCED5");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(167);
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("ADVANCED6");
        routine.addTrigger(trig);

        // ADVANCED7 plays at 214 s, 47 seconds after ADVANCED6 at 167 s, the widest gap in this
        // script.
        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(214);
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("ADVANCED7");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(258);
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("ADVANCED8");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(280);
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("ADVANCED9");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(300);
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("ADVANCED10");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(324);
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("ADVANCED11");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(344);
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("ADVANCED12");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(387);
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("ADVANCED13");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(430);
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("ADVANCED14");
        routine.addTrigger(trig);

        // ADVANCED15 at 452 s starts a run of shorter gaps: 20, 29, 15, 24, 20 and 25 seconds up
        // to ADVANCED21 at 585 s.
        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(452);
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("ADVANCED15");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(472);
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("ADVANCED16");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(501);
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("ADVANCED17");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(516);
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("ADVANCED18");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(540);
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("ADVANCED19");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(560);
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("ADVANCED20");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(585);
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("ADVANCED21");
        routine.addTrigger(trig);

        // done alert
        trig = new RoutineTrigger();
        // The last voice prompt falls exactly on the 600-second duration.
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(600); // 10 minutes
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("ADVANCED22");
        routine.addTrigger(trig);

        // start the recovery automatically
        trig = new RoutineTrigger();
        // 606 gives the ADVANCED22 prompt six seconds to play before recovery starts. A threshold
        // at or below 600 would start recovery while the done prompt is still playing.
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(606); // 600 seconds plus 6 seconds
        trig.setActionType(RoutineTrigger.ActionType.STARTRECOVERY);
        routine.addTrigger(trig);

        // The advanced routine adds no RECOVERYSTARTED prompt, so the only voice heard during
        // recovery is this one when it ends.
        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.RECOVERYENDED);
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("STD_RECOVERY_COMPLETE");
        routine.addTrigger(trig);

        addRoutine(routine);
    }

    /**
     * A power-based ramp session: a 10-minute warm-up, then 30 ramps of 135 seconds each. Each
     * ramp has a work prompt 15 s into its slot and a prepare prompt 120 s after that. Worked
     * example: 600 + 30 × 135 = 4650, the duration set below.
     */
    private void createPSTAssessment() {
        RoutineDef routine;
        RoutineTrigger trig;

        routine = createRoutine ("PST Assessment");
        // Workout type 4 appears only on this routine. It requires power data and drops the HR
        // requirement that the other assessments set.
        routine.setWorkoutType(4);
        routine.setDurationInSeconds(4650); // 77.5 minutes
        routine.setAssessment(true);
        routine.setId(kAssessmentID_PST);
        routine.setRequiresHrData(false);
        routine.setRequiresPowerData(true);
        routine.setRequiresSpeedData(false); // this indicates that failure to receive speed data should cause a failure to launch
        // Zero keeps any distance check from blocking this routine, since it is judged on power
        // and not on distance.
        routine.setMinimumRequiredDistance(0f);
        routine.setVO2MaxCalcMethod(RoutineDef.ROUTINE_VO2MAX_CALCMETHOD_DIGIFIT); // Use VOMax Calc method, other data is set from default routine construction
        routine.setShowPostWorkoutAssessmentResults(true);
        routine.setShouldCreateHeartZonesFromMaxHr(true);
        routine.setShouldCalcRestingHr(true);
        routine.setRoutineInfoURL("https://storage.googleapis.com/media_manager/app_support/Spinning-PST-Assessment.html" + APP_NAME_QUERY_STRING);
        routine.setRoutineInfoResource("assessment_pst_test.html");

        // Set supression of ALL voice data
        routine.setShouldSuppressStandardVoiceAlerts(true);

        // Warm-up
        trig = new RoutineTrigger();
        // The only launch trigger in this class with a threshold: 600 seconds, the warm-up length.
        // It uses ADVANCE_VOICE_INTERVAL, the action shared by every PST step.
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTLAUNCHED);
        trig.setThresholdValue(600); // 10:00
        trig.setActionType(RoutineTrigger.ActionType.ADVANCE_VOICE_INTERVAL);
        // PST action content is a localized resource string, not a voice key like "ADVANCED1". It
        // is read once when the registry is built, so a later locale change is only picked up when
        // a new instance is created. ElvalioApplication.get() must already return the running
        // application at that point.
        trig.setActionContent(ElvalioApplication.get().getString(R.string.pst_warmup));
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        // A PREWORKOUTTIMER event with the same 600-second threshold as the warm-up. It carries
        // the first "prepare" text, which is a separate string from the later pst_prepare.
        trig.setEventType(WorkoutEvent.WorkoutEventType.PREWORKOUTTIMER);
        trig.setThresholdValue(600); // 10:00
        trig.setActionType(RoutineTrigger.ActionType.ADVANCE_VOICE_INTERVAL);
        trig.setActionContent(ElvalioApplication.get().getString(R.string.pst_prepare_first));
        routine.addTrigger(trig);

        // Ramp 1
        trig = new RoutineTrigger();
        // Ramp r's work prompt sits at 615 + 135 × (r − 1) seconds. For ramp 1 that is 615, which
        // is 15 s after the 600-second warm-up. setPSTRamp tags each trigger with its ramp number.
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setPSTRamp(1);
        trig.setThresholdValue(615); // 00:15
        trig.setActionType(RoutineTrigger.ActionType.ADVANCE_VOICE_INTERVAL);
        trig.setActionContent(ElvalioApplication.get().getString(R.string.pst_workout_first));
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        // The prepare prompt comes 120 s after the work prompt: 615 + 120 = 735. Unlike the
        // prepare triggers of ramps 2 to 30, this one is keyed to WORKOUTTIMER and not
        // PST_WORKOUTTIMER.
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setPSTRamp(1);
        trig.setThresholdValue(735); // 2:00
        trig.setActionType(RoutineTrigger.ActionType.ADVANCE_VOICE_INTERVAL);
        trig.setActionContent(ElvalioApplication.get().getString(R.string.pst_prepare));
        routine.addTrigger(trig);

        // Ramp 2
        trig = new RoutineTrigger();
        // 615 + 135 = 750. Every later ramp starts 135 s after the one before, split as 120 s of
        // work plus the 15 s before the next work prompt.
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setPSTRamp(2);
        trig.setThresholdValue(750); // 00:15
        trig.setActionType(RoutineTrigger.ActionType.ADVANCE_VOICE_INTERVAL);
        trig.setActionContent(ElvalioApplication.get().getString(R.string.pst_workout));
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        // From ramp 2 on, prepare prompts use PST_WORKOUTTIMER while work prompts stay on
        // WORKOUTTIMER. If you change one ramp, keep this pairing consistent.
        trig.setEventType(WorkoutEvent.WorkoutEventType.PST_WORKOUTTIMER);
        trig.setPSTRamp(2);
        trig.setThresholdValue(870); // 2:00
        trig.setActionType(RoutineTrigger.ActionType.ADVANCE_VOICE_INTERVAL);
        trig.setActionContent(ElvalioApplication.get().getString(R.string.pst_prepare));
        routine.addTrigger(trig);

        // Ramp 3
        trig = new RoutineTrigger();
        // Ramp 3: 615 + 2 × 135 = 885 for work and 885 + 120 = 1005 for prepare. The same pattern
        // repeats through ramp 30.
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setPSTRamp(3);
        trig.setThresholdValue(885); // 00:15
        trig.setActionType(RoutineTrigger.ActionType.ADVANCE_VOICE_INTERVAL);
        trig.setActionContent(ElvalioApplication.get().getString(R.string.pst_workout));
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.PST_WORKOUTTIMER);
        trig.setPSTRamp(3);
        trig.setThresholdValue(1005); // 2:00
        trig.setActionType(RoutineTrigger.ActionType.ADVANCE_VOICE_INTERVAL);
        trig.setActionContent(ElvalioApplication.get().getString(R.string.pst_prepare));
        routine.addTrigger(trig);

        // Ramp 4
        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setPSTRamp(4);
        trig.setThresholdValue(1020); // 00:15
        trig.setActionType(RoutineTrigger.ActionType.ADVANCE_VOICE_INTERVAL);
        trig.setActionContent(ElvalioApplication.get().getString(R.string.pst_workout));
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.PST_WORKOUTTIMER);
        trig.setPSTRamp(4);
        trig.setThresholdValue(1140); // 2:00
        trig.setActionType(RoutineTrigger.ActionType.ADVANCE_VOICE_INTERVAL);
        trig.setActionContent(ElvalioApplication.get().getString(R.string.pst_prepare));
        routine.addTrigger(trig);

        // Ramp5
        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setPSTRamp(5);
        trig.setThresholdValue(1155); // 00:15
        trig.setActionType(RoutineTrigger.ActionType.ADVANCE_VOICE_INTERVAL);
        trig.setActionContent(ElvalioApplication.get().getString(R.string.pst_workout));
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.PST_WORKOUTTIMER);
        trig.setPSTRamp(5);
        trig.setThresholdValue(1275); // 2:00
        trig.setActionType(RoutineTrigger.ActionType.ADVANCE_VOICE_INTERVAL);
        trig.setActionContent(ElvalioApplication.get().getString(R.string.pst_prepare));
        routine.addTrigger(trig);

        // Ramp 6
        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setPSTRamp(6);
        trig.setThresholdValue(1290); // 00:15
        trig.setActionType(RoutineTrigger.ActionType.ADVANCE_VOICE_INTERVAL);
        trig.setActionContent(ElvalioApplication.get().getString(R.string.pst_workout));
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.PST_WORKOUTTIMER);
        trig.setPSTRamp(6);
        trig.setThresholdValue(1410); // 2:00
        trig.setActionType(RoutineTrigger.ActionType.ADVANCE_VOICE_INTERVAL);
        trig.setActionContent(ElvalioApplication.get().getString(R.string.pst_prepare));
        routine.addTrigger(trig);

        // Ramp7
        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setPSTRamp(7);
        trig.setThresholdValue(1425); // 00:15
        trig.setActionType(RoutineTrigger.ActionType.ADVANCE_VOICE_INTERVAL);
        trig.setActionContent(ElvalioApplication.get().getString(R.string.pst_workout));
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.PST_WORKOUTTIMER);
        trig.setPSTRamp(7);
        trig.setThresholdValue(1545); // 2:00
        trig.setActionType(RoutineTrigger.ActionType.ADVANCE_VOICE_INTERVAL);
        trig.setActionContent(ElvalioApplication.get().getString(R.string.pst_prepare));
        routine.addTrigger(trig);

        // Ramp 8
        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setPSTRamp(8);
        trig.setThresholdValue(1560); // 00:15
        trig.setActionType(RoutineTrigger.ActionType.ADVANCE_VOICE_INTERVAL);
        trig.setActionContent(ElvalioApplication.get().getString(R.string.pst_workout));
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.PST_WORKOUTTIMER);
        trig.setPSTRamp(8);
        trig.setThresholdValue(1680); // 2:00
        trig.setActionType(RoutineTrigger.ActionType.ADVANCE_VOICE_INTERVAL);
        trig.setActionContent(ElvalioApplication.get().getString(R.string.pst_prepare));
        routine.addTrigger(trig);

        // Ramp 9
        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setPSTRamp(9);
        trig.setThresholdValue(1695); // 00:15
        trig.setActionType(RoutineTrigger.ActionType.ADVANCE_VOICE_INTERVAL);
        trig.setActionContent(ElvalioApplication.get().getString(R.string.pst_workout));
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.PST_WORKOUTTIMER);
        trig.setPSTRamp(9);
        trig.setThresholdValue(1815); // 2:00
        trig.setActionType(RoutineTrigger.ActionType.ADVANCE_VOICE_INTERVAL);
        trig.setActionContent(ElvalioApplication.get().getString(R.string.pst_prepare));
        routine.addTrigger(trig);

        // Ramp 10
        trig = new RoutineTrigger();
        // Ramp 10: 615 + 9 × 135 = 1830 for work and 1950 for prepare.
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setPSTRamp(10);
        trig.setThresholdValue(1830); // 00:15
        trig.setActionType(RoutineTrigger.ActionType.ADVANCE_VOICE_INTERVAL);
        trig.setActionContent(ElvalioApplication.get().getString(R.string.pst_workout));
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.PST_WORKOUTTIMER);
        trig.setPSTRamp(10);
        trig.setThresholdValue(1950); // 2:00
        trig.setActionType(RoutineTrigger.ActionType.ADVANCE_VOICE_INTERVAL);
        trig.setActionContent(ElvalioApplication.get().getString(R.string.pst_prepare));
        routine.addTrigger(trig);

        // Ramp 11
        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setPSTRamp(11);
        trig.setThresholdValue(1965); // 00:15
        trig.setActionType(RoutineTrigger.ActionType.ADVANCE_VOICE_INTERVAL);
        trig.setActionContent(ElvalioApplication.get().getString(R.string.pst_workout));
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.PST_WORKOUTTIMER);
        trig.setPSTRamp(11);
        trig.setThresholdValue(2085); // 2:00
        trig.setActionType(RoutineTrigger.ActionType.ADVANCE_VOICE_INTERVAL);
        trig.setActionContent(ElvalioApplication.get().getString(R.string.pst_prepare));
        routine.addTrigger(trig);

        // Ramp 12
        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setPSTRamp(12);
        trig.setThresholdValue(2100); // 00:15
        trig.setActionType(RoutineTrigger.ActionType.ADVANCE_VOICE_INTERVAL);
        trig.setActionContent(ElvalioApplication.get().getString(R.string.pst_workout));
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.PST_WORKOUTTIMER);
        trig.setPSTRamp(12);
        trig.setThresholdValue(2220); // 2:00
        trig.setActionType(RoutineTrigger.ActionType.ADVANCE_VOICE_INTERVAL);
        trig.setActionContent(ElvalioApplication.get().getString(R.string.pst_prepare));
        routine.addTrigger(trig);

        // Ramp 13
        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setPSTRamp(13);
        trig.setThresholdValue(2235); // 00:15
        trig.setActionType(RoutineTrigger.ActionType.ADVANCE_VOICE_INTERVAL);
        trig.setActionContent(ElvalioApplication.get().getString(R.string.pst_workout));
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.PST_WORKOUTTIMER);
        trig.setPSTRamp(13);
        trig.setThresholdValue(2355); // 2:00
        trig.setActionType(RoutineTrigger.ActionType.ADVANCE_VOICE_INTERVAL);
        trig.setActionContent(ElvalioApplication.get().getString(R.string.pst_prepare));
        routine.addTrigger(trig);

        // Ramp 14
        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setPSTRamp(14);
        trig.setThresholdValue(2370); // 00:15
        trig.setActionType(RoutineTrigger.ActionType.ADVANCE_VOICE_INTERVAL);
        trig.setActionContent(ElvalioApplication.get().getString(R.string.pst_workout));
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.PST_WORKOUTTIMER);
        trig.setPSTRamp(14);
        trig.setThresholdValue(2490); // 2:00
        trig.setActionType(RoutineTrigger.ActionType.ADVANCE_VOICE_INTERVAL);
        trig.setActionContent(ElvalioApplication.get().getString(R.string.pst_prepare));
        routine.addTrigger(trig);

        // Ramp 15
        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setPSTRamp(15);
        trig.setThresholdValue(2505); // 00:15
        trig.setActionType(RoutineTrigger.ActionType.ADVANCE_VOICE_INTERVAL);
        trig.setActionContent(ElvalioApplication.get().getString(R.string.pst_workout));
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.PST_WORKOUTTIMER);
        trig.setPSTRamp(15);
        trig.setThresholdValue(2625); // 2:00
        trig.setActionType(RoutineTrigger.ActionType.ADVANCE_VOICE_INTERVAL);
        trig.setActionContent(ElvalioApplication.get().getString(R.string.pst_prepare));
        routine.addTrigger(trig);

        // Ramp 16
        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setPSTRamp(16);
        trig.setThresholdValue(2640); // 00:15
        trig.setActionType(RoutineTrigger.ActionType.ADVANCE_VOICE_INTERVAL);
        trig.setActionContent(ElvalioApplication.get().getString(R.string.pst_workout));
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.PST_WORKOUTTIMER);
        trig.setPSTRamp(16);
        trig.setThresholdValue(2760); // 2:00
        trig.setActionType(RoutineTrigger.ActionType.ADVANCE_VOICE_INTERVAL);
        trig.setActionContent(ElvalioApplication.get().getString(R.string.pst_prepare));
        routine.addTrigger(trig);

        // Ramp 17
        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setPSTRamp(17);
        trig.setThresholdValue(2775); // 00:15
        trig.setActionType(RoutineTrigger.ActionType.ADVANCE_VOICE_INTERVAL);
        trig.setActionContent(ElvalioApplication.get().getString(R.string.pst_workout));
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.PST_WORKOUTTIMER);
        trig.setPSTRamp(17);
        trig.setThresholdValue(2895); // 2:00
        trig.setActionType(RoutineTrigger.ActionType.ADVANCE_VOICE_INTERVAL);
        trig.setActionContent(ElvalioApplication.get().getString(R.string.pst_prepare));
        routine.addTrigger(trig);

        // Ramp 18
        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setPSTRamp(18);
        trig.setThresholdValue(2910); // 00:15
        trig.setActionType(RoutineTrigger.ActionType.ADVANCE_VOICE_INTERVAL);
        trig.setActionContent(ElvalioApplication.get().getString(R.string.pst_workout));
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.PST_WORKOUTTIMER);
        trig.setPSTRamp(18);
        trig.setThresholdValue(3030); // 2:00
        trig.setActionType(RoutineTrigger.ActionType.ADVANCE_VOICE_INTERVAL);
        trig.setActionContent(ElvalioApplication.get().getString(R.string.pst_prepare));
        routine.addTrigger(trig);

        // Ramp 19
        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setPSTRamp(19);
        trig.setThresholdValue(3045); // 00:15
        trig.setActionType(RoutineTrigger.ActionType.ADVANCE_VOICE_INTERVAL);
        trig.setActionContent(ElvalioApplication.get().getString(R.string.pst_workout));
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.PST_WORKOUTTIMER);
        trig.setPSTRamp(19);
        trig.setThresholdValue(3165); // 2:00
        trig.setActionType(RoutineTrigger.ActionType.ADVANCE_VOICE_INTERVAL);
        trig.setActionContent(ElvalioApplication.get().getString(R.string.pst_prepare));
        routine.addTrigger(trig);

        // Ramp 20
        trig = new RoutineTrigger();
        // Ramp 20: 615 + 19 × 135 = 3180 for work and 3300 for prepare.
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setPSTRamp(20);
        trig.setThresholdValue(3180); // 00:15
        trig.setActionType(RoutineTrigger.ActionType.ADVANCE_VOICE_INTERVAL);
        trig.setActionContent(ElvalioApplication.get().getString(R.string.pst_workout));
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.PST_WORKOUTTIMER);
        trig.setPSTRamp(20);
        trig.setThresholdValue(3300); // 2:00
        trig.setActionType(RoutineTrigger.ActionType.ADVANCE_VOICE_INTERVAL);
        trig.setActionContent(ElvalioApplication.get().getString(R.string.pst_prepare));
        routine.addTrigger(trig);

        // Ramp 21
        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setPSTRamp(21);
        trig.setThresholdValue(3315); // 00:15
        trig.setActionType(RoutineTrigger.ActionType.ADVANCE_VOICE_INTERVAL);
        trig.setActionContent(ElvalioApplication.get().getString(R.string.pst_workout));
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.PST_WORKOUTTIMER);
        trig.setPSTRamp(21);
        trig.setThresholdValue(3435); // 2:00
        trig.setActionType(RoutineTrigger.ActionType.ADVANCE_VOICE_INTERVAL);
        trig.setActionContent(ElvalioApplication.get().getString(R.string.pst_prepare));
        routine.addTrigger(trig);

        // Ramp 22
        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setPSTRamp(22);
        trig.setThresholdValue(3450); // 00:15
        trig.setActionType(RoutineTrigger.ActionType.ADVANCE_VOICE_INTERVAL);
        trig.setActionContent(ElvalioApplication.get().getString(R.string.pst_workout));
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.PST_WORKOUTTIMER);
        trig.setPSTRamp(22);
        trig.setThresholdValue(3570); // 2:00
        trig.setActionType(RoutineTrigger.ActionType.ADVANCE_VOICE_INTERVAL);
        trig.setActionContent(ElvalioApplication.get().getString(R.string.pst_prepare));
        routine.addTrigger(trig);

        // Ramp 23
        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setPSTRamp(23);
        trig.setThresholdValue(3585); // 00:15
        trig.setActionType(RoutineTrigger.ActionType.ADVANCE_VOICE_INTERVAL);
        trig.setActionContent(ElvalioApplication.get().getString(R.string.pst_workout));
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.PST_WORKOUTTIMER);
        trig.setPSTRamp(23);
        trig.setThresholdValue(3705); // 2:00
        trig.setActionType(RoutineTrigger.ActionType.ADVANCE_VOICE_INTERVAL);
        trig.setActionContent(ElvalioApplication.get().getString(R.string.pst_prepare));
        routine.addTrigger(trig);

        // Ramp 24
        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setPSTRamp(24);
        trig.setThresholdValue(3720); // 00:15
        trig.setActionType(RoutineTrigger.ActionType.ADVANCE_VOICE_INTERVAL);
        trig.setActionContent(ElvalioApplication.get().getString(R.string.pst_workout));
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.PST_WORKOUTTIMER);
        trig.setPSTRamp(24);
        trig.setThresholdValue(3840); // 2:00
        trig.setActionType(RoutineTrigger.ActionType.ADVANCE_VOICE_INTERVAL);
        trig.setActionContent(ElvalioApplication.get().getString(R.string.pst_prepare));
        routine.addTrigger(trig);

        // Ramp 25
        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setPSTRamp(25);
        trig.setThresholdValue(3855); // 00:15
        trig.setActionType(RoutineTrigger.ActionType.ADVANCE_VOICE_INTERVAL);
        trig.setActionContent(ElvalioApplication.get().getString(R.string.pst_workout));
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.PST_WORKOUTTIMER);
        trig.setPSTRamp(25);
        trig.setThresholdValue(3975); // 2:00
        trig.setActionType(RoutineTrigger.ActionType.ADVANCE_VOICE_INTERVAL);
        trig.setActionContent(ElvalioApplication.get().getString(R.string.pst_prepare));
        routine.addTrigger(trig);

        // Ramp 26
        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setPSTRamp(26);
        trig.setThresholdValue(3990); // 00:15
        trig.setActionType(RoutineTrigger.ActionType.ADVANCE_VOICE_INTERVAL);
        trig.setActionContent(ElvalioApplication.get().getString(R.string.pst_workout));
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.PST_WORKOUTTIMER);
        trig.setPSTRamp(26);
        trig.setThresholdValue(4110); // 2:00
        trig.setActionType(RoutineTrigger.ActionType.ADVANCE_VOICE_INTERVAL);
        trig.setActionContent(ElvalioApplication.get().getString(R.string.pst_prepare));
        routine.addTrigger(trig);

        // Ramp 27
        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setPSTRamp(27);
        trig.setThresholdValue(4125); // 00:15
        trig.setActionType(RoutineTrigger.ActionType.ADVANCE_VOICE_INTERVAL);
        trig.setActionContent(ElvalioApplication.get().getString(R.string.pst_workout));
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.PST_WORKOUTTIMER);
        trig.setPSTRamp(27);
        trig.setThresholdValue(4245); // 2:00
        trig.setActionType(RoutineTrigger.ActionType.ADVANCE_VOICE_INTERVAL);
        trig.setActionContent(ElvalioApplication.get().getString(R.string.pst_prepare));
        routine.addTrigger(trig);

        // Ramp 28
        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setPSTRamp(28);
        trig.setThresholdValue(4260); // 00:15
        trig.setActionType(RoutineTrigger.ActionType.ADVANCE_VOICE_INTERVAL);
        trig.setActionContent(ElvalioApplication.get().getString(R.string.pst_workout));
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.PST_WORKOUTTIMER);
        trig.setPSTRamp(28);
        trig.setThresholdValue(4380); // 2:00
        trig.setActionType(RoutineTrigger.ActionType.ADVANCE_VOICE_INTERVAL);
        trig.setActionContent(ElvalioApplication.get().getString(R.string.pst_prepare));
        routine.addTrigger(trig);

        // Ramp 29
        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setPSTRamp(29);
        trig.setThresholdValue(4395); // 00:15
        trig.setActionType(RoutineTrigger.ActionType.ADVANCE_VOICE_INTERVAL);
        trig.setActionContent(ElvalioApplication.get().getString(R.string.pst_workout));
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.PST_WORKOUTTIMER);
        trig.setPSTRamp(29);
        trig.setThresholdValue(4515); // 2:00
        trig.setActionType(RoutineTrigger.ActionType.ADVANCE_VOICE_INTERVAL);
        trig.setActionContent(ElvalioApplication.get().getString(R.string.pst_prepare));
        routine.addTrigger(trig);

        // Ramp 30
        trig = new RoutineTrigger();
        // Ramp 30, the last: 615 + 29 × 135 = 4530 for work. Its prepare slot at 4650 coincides
        // with the routine's duration.
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setPSTRamp(30);
        trig.setThresholdValue(4530); // 00:15
        trig.setActionType(RoutineTrigger.ActionType.ADVANCE_VOICE_INTERVAL);
        trig.setActionContent(ElvalioApplication.get().getString(R.string.pst_workout));
        routine.addTrigger(trig);

        // The final PST step sets no action content, unlike every other PST trigger.
        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.PST_WORKOUTTIMER);
        trig.setPSTRamp(30);
        trig.setThresholdValue(4650); // 2:00
        trig.setActionType(RoutineTrigger.ActionType.ADVANCE_VOICE_INTERVAL);
        routine.addTrigger(trig);

        // End of activity, start recovery
        trig = new RoutineTrigger();
        // Five seconds after the last ramp slot ends (4650 + 5), recovery starts through
        // STARTRECOVERY_INTERVAL, the interval-flavoured variant used only by PST, where the other
        // assessments use STARTRECOVERY.
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(4655);
        trig.setActionType(RoutineTrigger.ActionType.STARTRECOVERY_INTERVAL);
        routine.addTrigger(trig);

        // Done alert
        trig = new RoutineTrigger();
        // The one fixed voice key in the PST script. All other PST prompts are localized strings
        // read at build time.
        trig.setEventType(WorkoutEvent.WorkoutEventType.RECOVERYENDED);
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("STD_RECOVERY_COMPLETE");
        routine.addTrigger(trig);

        addRoutine(routine);
    }

    /**
     * A 7.5-minute cardio assessment with prompts BEGINNER1 to BEGINNER16. It uses DIGIFIT VO2
     * max, heart zones from max HR and resting HR, and recovery starts six seconds after the
     * 450-second mark.
     */
    private void createBeginnerCardioAssessment() {
        RoutineDef routine;
        RoutineTrigger trig;

        // Assessment routine definition - Beginner Cardio
        routine = createRoutine ("Beginner Cardio");
        routine.setWorkoutType(1);
        // 450 s equals the threshold of the final BEGINNER16 prompt, so the last prompt lands on
        // the routine's end.
        routine.setDurationInSeconds(450); // 7:30 minutes
        routine.setAssessment(true);
        routine.setId(kAssessmentID_BegCardio);
        routine.setRequiresHrData(true);
        routine.setRequiresSpeedData(false); // this indicates that failure to receive speed data should cause a failure to launch
        routine.setMinimumRequiredDistance(0.25f);
        routine.setVO2MaxCalcMethod(RoutineDef.ROUTINE_VO2MAX_CALCMETHOD_DIGIFIT); // Use VOMax Calc method, other data is set from default routine construction
        routine.setShowPostWorkoutAssessmentResults(true); // show final pop up of results after an assessment workout
        routine.setShouldCreateHeartZonesFromMaxHr(true);
        routine.setShouldCalcRestingHr(true);
        // 0.75 is applied through RoutineDef. Only this routine and the testing-mode tester set an
        // effort factor; the rest keep RoutineDef's default.
        routine.setEffortAdjustmentFactor(0.75f);
        routine.setRoutineInfoURL("https://storage.googleapis.com/media_manager/app_support/beginner-cardio.html" + APP_NAME_QUERY_STRING);
        routine.setRoutineInfoResource("assessment_beginner_cardiotest.html");

        // Set supression of voice data
        routine.setShouldSuppressStandardVoiceAlerts(true);

        // Launch prompt first, then BEGINNER2 at 1 s once the timer is running, matching the
        // opening used by every non-PST script here.
        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTLAUNCHED);
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("BEGINNER1");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(1); // 1 second
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("BEGINNER2");
        routine.addTrigger(trig);

        // Timer triggers that play the next voice note; comments give the time since the previous one
        trig = new RoutineTrigger();
        // The thresholds are elapsed seconds since the start. The trailing comments show the gap
        // from the previous prompt; for example, 190 − 150 = 40 seconds.
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(50); // 50 seconds
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("BEGINNER3");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(100); // 50 seconds
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("BEGINNER4");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(150); // 50 seconds
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("BEGINNER5");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(190); // 40 seconds
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("BEGINNER6");
        routine.addTrigger(trig);

        // BEGINNER7 at 200 s is only 10 s after BEGINNER6, the tightest gap in this script.
        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(200); // 10 seconds
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("BEGINNER7");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(230); // 30 seconds
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("BEGINNER8");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(250); // 20 seconds
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("BEGINNER9");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(300); // 50 seconds
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("BEGINNER10");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(330); // 30 seconds
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("BEGINNER11");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(350); // 20 seconds
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("BEGINNER12");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(380); // 30 seconds
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("BEGINNER13");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(400); // 20 seconds
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("BEGINNER14");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        // 430 s, 30 seconds after BEGINNER14 at 400 s. This is the only entry in this run without
        // a gap comment.
        trig.setThresholdValue(430);
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("BEGINNER15");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        // 450 s is the routine's end and the final voice prompt.
        trig.setThresholdValue(450);
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("BEGINNER16");
        routine.addTrigger(trig);

        // End of activity, start the recovery
        trig = new RoutineTrigger();
        // 456 = 450 + 6, the same six-second allowance for the closing prompt that the advanced
        // routine uses at 606.
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(456);
        trig.setActionType(RoutineTrigger.ActionType.STARTRECOVERY);
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.RECOVERYENDED);
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("STD_RECOVERY_COMPLETE");
        routine.addTrigger(trig);

        addRoutine(routine);
    }

    /**
     * Cooper running test for workout type 128: 12 minutes, VO2 max by the COOPER method, speed
     * required, no resting HR. Prompts COOPER1 to COOPER8 are spread across the run, and recovery
     * starts at 720 s.
     */
    private void createCooperRunningTestAssessment() {
        RoutineDef routine;
        RoutineTrigger trig;

        // Assessment routine definition - Cooper Running Test
        routine = createRoutine ("Cooper Running Test");
        // Min distance and HR requirements are not set here, so they stay at whatever RoutineDef's
        // defaults are.
        routine.setWorkoutType(128);
        routine.setDurationInSeconds(720); // 12 minutes
        routine.setAssessment(true);
        routine.setId(kAssessmentID_CooperRunning);

        // Set supression of voice data
        routine.setShouldSuppressStandardVoiceAlerts(true);

        // Only this routine uses the COOPER calculation, which is chosen here by constant; the
        // formula lives with RoutineDef's consumers.
        routine.setVO2MaxCalcMethod(RoutineDef.ROUTINE_VO2MAX_CALCMETHOD_COOPER); // Use VOMax Calc method, other data is set from default routine construction
        routine.setShowPostWorkoutAssessmentResults(true); // show final pop up of results after an assessment workout

        routine.setShouldCreateHeartZonesFromMaxHr(true);
        routine.setShouldCalcRestingHr(false); // no resting HR for this test

        routine.setRoutineInfoURL("https://storage.googleapis.com/media_manager/app_support/cooper-assessment.html" + APP_NAME_QUERY_STRING);
        routine.setRoutineInfoResource("assessment_cooper_runningtest.html");

        // require speed
        routine.setRequiresSpeedData(true);

        // COOPER1 plays at launch and COOPER2 at 1 s, then the timer prompts below follow at 60,
        // 180, 360, 540 and 660 s.
        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTLAUNCHED);
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("COOPER1");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(1); // 1 second
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("COOPER2");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(60); // 60 seconds
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("COOPER3");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(180); // 180 seconds
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("COOPER4");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(360); // 360 seconds
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("COOPER5");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(540); // 540 seconds
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("COOPER6");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(660); // 660 seconds
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("COOPER7");
        routine.addTrigger(trig);

        // End of activity
        trig = new RoutineTrigger();
        // The COOPER8 voice prompt and the STARTRECOVERY below share the 720-second threshold.
        // They are added in this order, so if triggers fire in list order the prompt comes first.
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(720);
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("COOPER8");
        routine.addTrigger(trig);

        // start the recovery
        trig = new RoutineTrigger();
        // No delay is added here, unlike the 606 and 456 thresholds used by the cardio routines.
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(720);
        trig.setActionType(RoutineTrigger.ActionType.STARTRECOVERY);
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        // Cooper, Rockport and CP30 routines add a RECOVERYSTARTED prompt; the cardio and PST
        // routines do not.
        trig.setEventType(WorkoutEvent.WorkoutEventType.RECOVERYSTARTED);
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("STD_RECOVERY_STARTED");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.RECOVERYENDED);
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("STD_RECOVERY_COMPLETE");
        routine.addTrigger(trig);

        addRoutine(routine);
    }

    /**
     * Rockport walking test for one workout type, with thresholds in miles. Distance triggers play
     * prompts at 0.25, 0.5, 0.75, 0.9 and 1 mile, and recovery starts at 1 mile. VO2 max uses the
     * KLINE method. It is called once for each of 128, 256 and 512.
     */
    private void createRockportWalkingTestAssessmentForWorkoutType(int workoutType) {
        RoutineDef routine;
        RoutineTrigger trig;

        // Assessment routine definition - Rockport Walking Test
        routine = createRoutine ("Rockport Walking Test");
        routine.setWorkoutType(workoutType);
        routine.setDurationInSeconds(600); // 10 minutes
        routine.setAssessment(true);
        // The workout type is appended to make the id unique; for type 256 the id is
        // RockportWalkingAssess256. All three share the name "Rockport Walking Test", so lookups
        // by name return the first of them.
        routine.setId(String.format("%s%d", kAssessmentID_RockportWalking, workoutType));

        // Set supression of voice data
        routine.setShouldSuppressStandardVoiceAlerts(true);

        // The KLINE method is used only by the two Rockport builders.
        routine.setVO2MaxCalcMethod(RoutineDef.ROUTINE_VO2MAX_CALCMETHOD_KLINE); // Use VOMax Calc method, other data is set from default routine construction
        routine.setShowPostWorkoutAssessmentResults(true); // show final pop up of results after an assessment workout
        routine.setShouldCalcRestingHr(false); // no resting HR for this test
        // 0.99 sits just under the 1-mile point where recovery starts, which leaves a little room
        // for distance measurement.
        routine.setMinimumRequiredDistance(0.99f);

        routine.setRoutineInfoURL("https://storage.googleapis.com/media_manager/app_support/rockport-walking-test.html" + APP_NAME_QUERY_STRING);
        routine.setRoutineInfoResource("assessment_rockport_walkingtest.html");

        routine.setShouldCreateHeartZonesFromMaxHr(true);
        routine.setRequiresHrData(true);
        routine.setRequiresSpeedData(true);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTLAUNCHED);
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("ROCKPORT1");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(1); // 1 second
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("ROCKPORT2");
        routine.addTrigger(trig);

        // Distance triggers that play the next voice note
        trig = new RoutineTrigger();
        // WORKOUTDISTANCE thresholds are distances, so these prompts follow how far the user has
        // walked, not the clock; the 600-second duration does not drive them.
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTDISTANCE);
        trig.setThresholdValue(0.25f); // 0.25 miles
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("ROCKPORT3");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTDISTANCE);
        trig.setThresholdValue(0.5f); // 0.5 miles
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("ROCKPORT4");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTDISTANCE);
        trig.setThresholdValue(0.75f); // 0.75 miles
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("ROCKPORT5");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTDISTANCE);
        trig.setThresholdValue(0.9f); // 0.9 miles
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("ROCKPORT6");
        routine.addTrigger(trig);

        // ROCKPORT7 and STARTRECOVERY both fire at 1.0. They are added in this order, the same
        // arrangement as the Cooper end.
        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTDISTANCE);
        trig.setThresholdValue(1.0f); // 1 mile
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("ROCKPORT7");
        routine.addTrigger(trig);

        // Distance trigger to start recovery
        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTDISTANCE);
        trig.setThresholdValue(1.0f); // 1 mile
        trig.setActionType(RoutineTrigger.ActionType.STARTRECOVERY);
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.RECOVERYSTARTED);
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("STD_RECOVERY_STARTED");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.RECOVERYENDED);
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("STD_RECOVERY_COMPLETE");
        routine.addTrigger(trig);

        addRoutine(routine);
    }

    // Metric version
    private void createRockportWalkingTestAssessmentOfMetricForWorkoutType(int workoutType) {
        RoutineDef routine;
        RoutineTrigger trig;

        // Assessment routine definition - Rockport Walking Test
        routine = createRoutine ("Rockport Walking Test");
        routine.setWorkoutType(workoutType);
        routine.setDurationInSeconds(600); // 10 minutes
        routine.setAssessment(true);
        // The id becomes RockportWalkingAssessMetric plus the type, for example
        // RockportWalkingAssessMetric128. The name is the same as the imperial routine's, so
        // callers have to tell the two apart by id.
        routine.setId(String.format("%s%d", kAssessmentID_RockportWalkingOfMetric, workoutType));

        // Set supression of voice data
        routine.setShouldSuppressStandardVoiceAlerts(true);

        routine.setVO2MaxCalcMethod(RoutineDef.ROUTINE_VO2MAX_CALCMETHOD_KLINE); // Use VOMax Calc method, other data is set from default routine construction
        routine.setShowPostWorkoutAssessmentResults(true); // show final pop up of results after an assessment workout
        routine.setShouldCalcRestingHr(false); // no resting HR for this test
        // The 0.99-mile minimum is converted the same way as the trigger thresholds, so it stays
        // just below the recovery point.
        routine.setMinimumRequiredDistance(UnitsUtil.milesToKilometers(0.99f));

        routine.setRoutineInfoURL("https://storage.googleapis.com/media_manager/app_support/rockport-walking-test.html" + APP_NAME_QUERY_STRING);
        routine.setRoutineInfoResource("assessment_rockport_walkingtest.html");

        routine.setShouldCreateHeartZonesFromMaxHr(true);
        routine.setRequiresHrData(true);
        routine.setRequiresSpeedData(true);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTLAUNCHED);
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("ROCKPORT1");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(1); // 1 second
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("ROCKPORT2");
        routine.addTrigger(trig);

        // Distance triggers that play the next voice note
        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTDISTANCE);
        // The inline comments give the distance in miles before conversion; the value stored is
        // the converted one.
        trig.setThresholdValue(UnitsUtil.milesToKilometers(0.25f)); // 0.25 miles
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("ROCKPORT3");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTDISTANCE);
        trig.setThresholdValue(UnitsUtil.milesToKilometers(0.5f)); // 0.5 miles
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("ROCKPORT4");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTDISTANCE);
        trig.setThresholdValue(UnitsUtil.milesToKilometers(0.75f)); // 0.75 miles
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("ROCKPORT5");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTDISTANCE);
        trig.setThresholdValue(UnitsUtil.milesToKilometers(0.9f)); // 0.9 miles
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("ROCKPORT6");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTDISTANCE);
        trig.setThresholdValue(UnitsUtil.milesToKilometers(1.0f)); // 1 mile
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("ROCKPORT7");
        routine.addTrigger(trig);

        // Distance trigger to start recovery
        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTDISTANCE);
        trig.setThresholdValue(UnitsUtil.milesToKilometers(1.0f)); // 1 mile
        trig.setActionType(RoutineTrigger.ActionType.STARTRECOVERY);
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.RECOVERYSTARTED);
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("STD_RECOVERY_STARTED");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.RECOVERYENDED);
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("STD_RECOVERY_COMPLETE");
        routine.addTrigger(trig);

        addRoutine(routine);
    }

    /**
     * CP30 running test for workout type 128: 30 minutes, heart zones from lactate threshold
     * instead of max HR, HR required. Prompts CP30-1 to CP30-9 play, and recovery starts at 1800
     * s.
     */
    private void createCP30RunningTestAssessment() {
        RoutineDef routine;
        RoutineTrigger trig;

        // Assessment routine definition - CP30 Running Test
        routine = createRoutine ("CP30 Running Test");
        // 128 is also the Cooper test's workout type, so two running assessments and the type-128
        // Rockport pair share it.
        routine.setWorkoutType(128);
        routine.setDurationInSeconds(1800); // 30 minutes
        routine.setAssessment(true);
        routine.setId(kAssessmentID_CP30Running);

        // Set supression of voice data
        routine.setShouldSuppressStandardVoiceAlerts(true);

        routine.setRoutineInfoURL("https://storage.googleapis.com/media_manager/app_support/cp30-running.html" + APP_NAME_QUERY_STRING);
        routine.setRoutineInfoResource("assessment_cp30_lthr_runningtest.html");

        routine.setShowPostWorkoutAssessmentResults(true); // show final pop up of results after an assessment workout
        // All three CP30 builders choose LACTATETHRESHOLD for VO2 max and pair it with
        // lactate-threshold heart zones.
        routine.setVO2MaxCalcMethod(RoutineDef.ROUTINE_VO2MAX_CALCMETHOD_LACTATETHRESHOLD); // Use VOMax Calc method, other data is set from default routine construction
        routine.setShouldCalcRestingHr(false); // no resting HR for this test

        // The non-CP30 assessments set heart zones from max HR instead.
        routine.setShouldCreateHeartZonesFromLactateThreshold(true);

        // other data is set from default routine construction
        routine.setRequiresSpeedData(false);
        routine.setRequiresHrData(true);

        // CP30 running test trigger list
        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTLAUNCHED);
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("CP30-1");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(1); // 1 second
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("CP30-2");
        routine.addTrigger(trig);

        // Timer prompts follow every 300 s, at 300, 600, 900, 1200 and 1500, then an extra one at
        // 1740 s, a minute before the end.
        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(300); // 5 minutes
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("CP30-3");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(600); // 10 minutes
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("CP30-4");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(900); // 15 minutes
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("CP30-5");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(1200); // 20 minutes
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("CP30-6");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(1500); // 25 minutes
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("CP30-7");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(1740); // 29 minutes
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("CP30-8");
        routine.addTrigger(trig);

        // CP30-9 and STARTRECOVERY both fire at 1800, with the voice prompt added first, as at the
        // Cooper end.
        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(1800); // 30 minutes
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("CP30-9");
        routine.addTrigger(trig);

        // end of activity, start recovery
        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(1800);
        trig.setActionType(RoutineTrigger.ActionType.STARTRECOVERY);
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.RECOVERYSTARTED);
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("STD_RECOVERY_STARTED");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.RECOVERYENDED);
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("STD_RECOVERY_COMPLETE");
        routine.addTrigger(trig);

        addRoutine(routine);
    }

    /**
     * CP30 cycling: the same settings and script as CP30 running, except for workout type 2, its
     * own id and its info pages.
     */
    private void createCP30CyclingTestAssessment() {
        RoutineDef routine;
        RoutineTrigger trig;

        // Assessment routine definition - CP30 Cycling Test
        routine = createRoutine ("CP30 Cycling Test");
        // Type 2 is used only by this routine.
        routine.setWorkoutType(2);
        routine.setDurationInSeconds(1800); // 30 minutes
        routine.setAssessment(true);
        routine.setId(kAssessmentID_CP30Cycling);

        // Set supression of voice data
        routine.setShouldSuppressStandardVoiceAlerts(true);

        routine.setVO2MaxCalcMethod(RoutineDef.ROUTINE_VO2MAX_CALCMETHOD_LACTATETHRESHOLD); // Use VOMax Calc method, other data is set from default routine construction
        routine.setShowPostWorkoutAssessmentResults(true); // show final pop up of results after an assessment workout

        routine.setShouldCreateHeartZonesFromLactateThreshold(true);
        routine.setShouldCalcRestingHr(false); // no resting HR for this test

        routine.setRoutineInfoURL("https://storage.googleapis.com/media_manager/app_support/cp30-cycling.html" + APP_NAME_QUERY_STRING);
        routine.setRoutineInfoResource("assessment_cp30_lthr_cyclingtest.html");

        // other data is set from default routine construction
        routine.setRequiresHrData(true);
        routine.setRequiresSpeedData(false);

        // CP30 cycling test trigger list
        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTLAUNCHED);
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("CP30-1");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(1); // 1 second
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("CP30-2");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(300); // 5 minutes
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("CP30-3");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(600); // 10 minutes
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("CP30-4");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(900); // 15 minutes
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("CP30-5");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(1200); // 20 minutes
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("CP30-6");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(1500); // 25 minutes
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("CP30-7");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(1740); // 29 minutes
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("CP30-8");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(1800); // 30 minutes
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("CP30-9");
        routine.addTrigger(trig);

        // end of activity, start recovery
        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(1800);
        trig.setActionType(RoutineTrigger.ActionType.STARTRECOVERY);
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.RECOVERYSTARTED);
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("STD_RECOVERY_STARTED");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.RECOVERYENDED);
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("STD_RECOVERY_COMPLETE");
        routine.addTrigger(trig);

        addRoutine(routine);
    }

    /**
     * CP30 cardio: the same script again, for workout type 1, with its own id and info pages.
     */
    private void createCP30CardioTestAssessment() {
        RoutineDef routine;
        RoutineTrigger trig;

        // Assessment routine definition - CP30 Cardio Test
        routine = createRoutine ("CP30 Cardio Test");
        // Type 1 is shared with the beginner, advanced and tester cardio routines.
        routine.setWorkoutType(1);
        routine.setDurationInSeconds(1800); // 30 minutes
        routine.setAssessment(true);
        routine.setId(kAssessmentID_CP30Cardio);

        // Set supression of voice data
        routine.setShouldSuppressStandardVoiceAlerts(true);

        routine.setVO2MaxCalcMethod(RoutineDef.ROUTINE_VO2MAX_CALCMETHOD_LACTATETHRESHOLD); // Use VOMax Calc method, other data is set from default routine construction
        routine.setShowPostWorkoutAssessmentResults(true); // show final pop up of results after an assessment workout

        routine.setShouldCreateHeartZonesFromLactateThreshold(true);
        routine.setShouldCalcRestingHr(false); // no resting HR for this test

        routine.setRoutineInfoURL("https://storage.googleapis.com/media_manager/app_support/cp30-fitness.html" + APP_NAME_QUERY_STRING);
        routine.setRoutineInfoResource("assessment_cp30_lthr_cardiotest.html");

        // other data is set from default routine construction
        routine.setRequiresHrData(true);
        routine.setRequiresSpeedData(false);

        // CP30 cardio test trigger list
        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTLAUNCHED);
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("CP30-1");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(1); // 1 second
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("CP30-2");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(300); // 5 minutes
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("CP30-3");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(600); // 10 minutes
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("CP30-4");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(900); // 15 minutes
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("CP30-5");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(1200); // 20 minutes
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("CP30-6");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(1500); // 25 minutes
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("CP30-7");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(1740); // 29 minutes
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("CP30-8");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(1800); // 30 minutes
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("CP30-9");
        routine.addTrigger(trig);

        // end of activity, start recovery
        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
        trig.setThresholdValue(1800);
        trig.setActionType(RoutineTrigger.ActionType.STARTRECOVERY);
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.RECOVERYSTARTED);
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("STD_RECOVERY_STARTED");
        routine.addTrigger(trig);

        trig = new RoutineTrigger();
        trig.setEventType(WorkoutEvent.WorkoutEventType.RECOVERYENDED);
        trig.setActionType(RoutineTrigger.ActionType.VOICE);
        trig.setActionContent("STD_RECOVERY_COMPLETE");
        routine.addTrigger(trig);

        addRoutine(routine);
    }

    //============================================================
    // end routine creation
    //============================================================

    public ArrayList<RoutineDef> getRoutinesArray() {
        // Returns the live list, not a copy, so a caller that adds, removes or reorders entries
        // changes the registry for everyone.
        return aryRoutines;
    }

    /**
     * Count includes the tester when present, but not a hidden quickstart.
     */
    public int getNumRoutines() {
        return aryRoutines.size();
    }

    /**
     * The argument is a list index, not a routine id. Out-of-range values throw
     * IndexOutOfBoundsException from ArrayList.get.
     */
    public RoutineDef getRoutine(int id) {
        return aryRoutines.get(id);
    }

    /**
     * May be null until setSelectedRoutine is called, and after getForceInstance, since a new
     * instance starts with no selection.
     */
    public RoutineDef getSelectedRoutine() {
        return currRoutine;
    }

    /**
     * Stores the reference as given. Neither null nor a routine outside aryRoutines is rejected.
     */
    public void setSelectedRoutine(RoutineDef newRoutine) {
        currRoutine = newRoutine;
    }

    public RoutineDef createRoutine(String routineName) {
        RoutineDef newRoutine = new RoutineDef();

        // The id that follows is "TEMP" plus the current time in milliseconds. The built-in
        // assessments replace it with setId, but the quickstart routine keeps it. The new routine
        // is not added to the list; callers must call addRoutine.
        newRoutine.setName(routineName);

        // temporary id based on the current time
        newRoutine.setId(String.format("%s%d", "TEMP", System.currentTimeMillis()));

        return newRoutine;
    }

    /**
     * Appends without checking for an existing name or id, so duplicates can be added.
     */
    public void addRoutine(RoutineDef newRoutine) {
        aryRoutines.add(newRoutine);
    }

    /**
     * ArrayList.remove(Object) removes only the first element that equals() matches and does
     * nothing when there is none. The parameter shadows the currRoutine field, so the selected
     * routine is left unchanged.
     */
    public void deleteRoutinePermanently(RoutineDef currRoutine) {
        aryRoutines.remove(currRoutine);
    }

    /**
     * Removes only the first routine whose id matches. Breaking right after the removal keeps the
     * loop from reading an index that removal has shifted.
     */
    public void deleteRoutineById(String routineID) {
        int numRoutines = getNumRoutines();
        RoutineDef currRoutine;

        for (int ii = 0; ii < numRoutines; ii++) {
            currRoutine = aryRoutines.get(ii);
            // The stored id is dereferenced, so a routine with a null id would throw here. A null
            // routineID simply never matches.
            if (true == currRoutine.getId().equals(routineID)) {
                deleteRoutinePermanently(currRoutine);
                break;
            }
        }
    }

    /**
     * Matches on the name. With shared names such as "Rockport Walking Test", only the first of
     * the six is removed.
     */
    public void deleteRoutineByDesc(String routineDesc) {
        int numRoutines = getNumRoutines();
        RoutineDef currRoutine;

        for (int ii = 0; ii < numRoutines; ii++) {
            currRoutine = aryRoutines.get(ii);
            if (true == currRoutine.getName().equals(routineDesc)) {
                deleteRoutinePermanently(currRoutine);
                break;
            }
        }
    }

    /**
     * Removes every routine whose data source equals the argument. Example: with [A(1), B(2),
     * C(1)] and dataSource 1, the loop visits C then A and leaves [B].
     */
    public void removeRoutinesForDataSource(int dataSource) {
        int numRoutines = getNumRoutines();
        RoutineDef currRoutine;
        // walk backwards so removals don't shift the entries still to be checked
        for (int ii = numRoutines - 1; ii >= 0; ii--) {
            // Walking from the end means each removal shifts only entries already visited, so no
            // routine is skipped.
            currRoutine = aryRoutines.get(ii);
            if (false == (currRoutine.getDataSource() == dataSource)) {
                continue;
            }

            // if data source matches
            deleteRoutinePermanently(currRoutine);
        }
        // Logs the count taken before any removal, not how many were removed.
        DebugLog.i(TAG, String.format("removeRoutinesForDataSource num = %d", numRoutines));
    }

    /**
     * Exact, case-sensitive name match; a hidden quickstart is not found because it is out of the
     * list.
     */
    public boolean doesRoutineExist(String routineName) {
        boolean exists = false;
        int numRoutines = getNumRoutines();
        RoutineDef currRoutine;

        for (int ii = 0; ii < numRoutines; ii++) {
            currRoutine = aryRoutines.get(ii);
            if (true == currRoutine.getName().equals(routineName)) {
                exists = true;
                break;
            }
        }

        return exists;
    }

    // Adds the special quickstart routine
    public void addQuickStartRoutine() {
        // Only adds a quickstart routine. Calling it twice adds two, and later lookups by data
        // source act on the first of them.
        RoutineDef routine;

        routine = createRoutine("QuickStart");
        // The data source is what quickstart lookups, hideQuickStart and sortRoutines match on;
        // the name "QuickStart" is not used for that.
        routine.setDataSource(RoutineDef.ROUTINE_DS_QUICKSTART); // initialized as a quickstart routine
        addRoutine(routine);
    }

    /**
     * Returns the first routine whose data source is ROUTINE_DS_QUICKSTART, or null when there is
     * none or it is currently hidden.
     */
    public RoutineDef getQuickStartRoutine() {
        int numRoutines = getNumRoutines();
        RoutineDef currRoutine;

        for (int ii = 0; ii < numRoutines; ii++) {
            currRoutine = aryRoutines.get(ii);
            if (currRoutine.getDataSource() == RoutineDef.ROUTINE_DS_QUICKSTART) {
                return currRoutine;
            }
        }

        return null;
    }

    /**
     * First exact name match or null. For the Rockport name, that is the imperial type-128
     * routine, because it is added first.
     */
    public RoutineDef getRoutineByDesc(String desc) {
        int numRoutines = getNumRoutines();
        RoutineDef currRoutine;

        for (int ii = 0; ii < numRoutines; ii++) {
            currRoutine = aryRoutines.get(ii);
            if (currRoutine.getName().equals(desc)) {
                return currRoutine;
            }
        }

        return null;
    }

    /**
     * First id match or null. In testing mode, kAssessmentID_BegCardio resolves to the tester
     * because it is added before the beginner routine.
     */
    public RoutineDef getRoutineById(String id) {
        int numRoutines = getNumRoutines();
        RoutineDef currRoutine;

        for (int ii = 0; ii < numRoutines; ii++) {
            currRoutine = aryRoutines.get(ii);
            if (currRoutine.getId().equals(id)) {
                return currRoutine;
            }
        }

        return null;
    }

    /**
     * Moves the first quickstart out of the list into hiddenRoutine. If none is present, nothing
     * happens and any routine already held in hiddenRoutine stays.
     */
    public void hideQuickStart() {
        int numRoutines = getNumRoutines();
        RoutineDef currRoutine;

        for (int ii = 0; ii < numRoutines; ii++) {
            currRoutine = aryRoutines.get(ii);
            if (currRoutine.getDataSource() == RoutineDef.ROUTINE_DS_QUICKSTART) {
                // The reference is saved before removal so that showQuickStart can put back the
                // same object with its settings.
                hiddenRoutine = currRoutine;
                deleteRoutinePermanently(currRoutine);
                break;
            }
        }
    }

    /**
     * Restores the hidden quickstart and puts it at the front; if nothing is hidden, the list is
     * unchanged.
     */
    public void showQuickStart() {
        // add the hidden routine back into the array if there is one
        if (null != hiddenRoutine) {
            // addRoutine appends at the end, so the sort below is what puts the quickstart back at
            // index zero.
            addRoutine(hiddenRoutine);
            hiddenRoutine = null;
            // Clearing hiddenRoutine first means a second showQuickStart call does nothing instead
            // of adding the routine twice.
            sortRoutines();
        }
    }

    /**
     * Only moves the first quickstart to index zero; all other routines keep their relative order.
     * Example: [A, B, Q] becomes [Q, A, B].
     */
    public void sortRoutines() {
        // Move the quickstart routine to the front
        RoutineDef currRoutine;
        int numRoutines = getNumRoutines();

        for (int ii = 0; ii < numRoutines; ii++) {
            currRoutine = getRoutine(ii);
            if (currRoutine.getDataSource() == RoutineDef.ROUTINE_DS_QUICKSTART) {
                // if index is not zero, move it
                if (ii > 0) {
                    if ((null != currRoutine) && (ii < numRoutines)) {
                        // Remove and reinsert keep the list the same size. The loop stops right
                        // after, so the shifted indices are never read.
                        aryRoutines.remove(currRoutine);
                        aryRoutines.add(0, currRoutine); // insert the quickstart at position zero
                    }
                }

                break; // done, stop the for loop
            }
        }
    }
}
