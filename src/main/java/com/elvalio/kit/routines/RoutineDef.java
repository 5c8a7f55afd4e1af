/*
 * Holds a workout routine definition, made of metadata flags plus an ordered list of triggers, and
 * turns workout events into voice prompts, recovery starts and lap changes. processWorkoutEvent is
 * the entry point: it picks a checker by event type, and that checker scans every trigger. For
 * timer and distance events it compares the current elapsed value from WorkoutManager with the
 * value saved on the previous call, and fires each trigger whose threshold falls between them. The
 * saved checkpoints lastElapsedSeconds and lastDistance persist across calls, so each threshold
 * fires once only while time or distance keeps rising. Interval triggers read the trigger after
 * them in the list for the interval's total time and ramp, so trigger order matters. toJson and
 * fromJson carry the name, the flags, the VO2Max method and the workout type inside a nested
 * "routineDef" object.
 */
package com.elvalio.kit.routines;

import android.speech.tts.TextToSpeech;

import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.app.voice.VoiceFeedback;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.profile.WorkoutProfile;
import com.elvalio.kit.workout.WSplit;
import com.elvalio.kit.workout.WorkoutEvent;
import com.elvalio.kit.workout.WorkoutManager;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Instances are plain mutable holders; the setters store values without checking them, so keeping
 * values inside the constant ranges below is up to callers.
 */
public class RoutineDef
{
	private static final String TAG = "RoutineDef";
	
    /**
     * Values intended for dataSource; setDataSource accepts any int.
     */
    public static final int ROUTINE_DS_DEFAULT = 1;     /**< Default routine */
    public static final int ROUTINE_DS_USER = 2;     /**< User routine */
    public static final int ROUTINE_DS_NEWLEAF = 3;     /**< NewLeaf routine */
    public static final int ROUTINE_DS_QUICKSTART = 4;     /**< QuickStart routine */

    /**
     * Values intended for setVO2MaxCalcMethod; 0 means no VO2Max calculation is run.
     */
    public static final int ROUTINE_VO2MAX_CALCMETHOD_DONTCALC = 0;     /**< Don't run VO2Max calculation */
    public static final int ROUTINE_VO2MAX_CALCMETHOD_DIGIFIT = 1;     /**< Calculate VO2Max using DigiFit routine */
    public static final int ROUTINE_VO2MAX_CALCMETHOD_KLINE = 2;     /**< Calculate VO2Max using Kline protocols */
    public static final int ROUTINE_VO2MAX_CALCMETHOD_COOPER = 3;     /**< Calculate VO2Max using Cooper protocols */
    public static final int ROUTINE_VO2MAX_CALCMETHOD_LACTATETHRESHOLD = 4;     /**< Calculate VO2Max using Lactate Threshold protocols */
    
    public static final int ROUTINE_BASE_TIME = 0;
    public static final int ROUTINE_BASE_MUSIC = 1;

    public static final int ROUTINE_BPMVALUE_UNDEFINED = -1;

    public static final String ROUTINE_RECORD_TEMP_ID_PREFIX = "TEMP";

    public static final String kRoutine_PendingUploadStatus = "PUpload";
    public static final String kRoutine_PendingDownloadStatus = "PDownload";
    public static final String kRoutine_PendingDeletedStatus = "PD";
    public static final String kRoutine_ErrorUploadStatus = "EUpload";
    public static final String kRoutine_ErrorDownloadStatus = "EDownload";
    public static final String kRoutine_ErrorDeleteStatus = "EDelete";

    /**
     * Ordered list that every checker walks from index 0; an interval trigger at index i takes its
     * total time and ramp from the trigger at i + 1.
     */
    ArrayList<RoutineTrigger> aryTriggers;      /**< Sub trigger definitions for the routine */
    boolean requiresHrData;     /**< Flag indicating requires HR data */
    boolean requiresSpeedData;  /**< Flag indicating requires Speed data */
    boolean requiresPowerData;  /**< Flag indicating requires Power data */

    /**
     * Holds one of the ROUTINE_VO2MAX_CALCMETHOD_* values whatever the method, and is serialized
     * under the key "v02maxcalcmethod".
     */
    int vo2MaxCalcMethodDigifit;     /**< VO2Max calculation method */
    String routineInfoUrl;      /**< Optional Routine info URL */
    String routineInfoResource; /**< Optional Routine info Web content */
    boolean shouldSuppressStandardVoiceAlerts;      /**< Should Suppress standard voice alerts during the assessment */
    boolean shouldCalcRestingHr;    /**< Should calculate resting HR */
    boolean shouldCalcVO2Max;       /**< Should calculate VO2Max */
    boolean shouldCreateHeartZonesFromLactateThreshold;      /**< Flag indicating that heart zones will auto generated from the lactate threshold */
    boolean shouldCreateHeartZonesFromMaxHr;      /**< Flag indicating that heart zones will auto generated from the max hr */

    /**
     * Kept in memory only; toJson does not write it and the trigger checkers do not read it.
     */
    int durationInSeconds;          /**< Duration (in seconds) */
    float minimumRequiredDistance;            /**< Minimum required distance to complete assessment */
    boolean showPostWorkoutAssessmentResults;  /**< Flag indicating if we have to show the assessment results post workout */
    boolean isAssessment;      /**< Routine is an Assessment Protocol */

    float effortAdjustmentFactor;      /**< Effort adjustment factor */

    String id;      /**< Local ID */
    String name;    /**< Display name of the routine */

    int dataSource;         /**< Data source of the record - see ROUTINE_DS constants */

    /**
     * Serialized by toJson and restored by fromJson, unlike id and dataSource.
     */
    int workoutType;        /**< Workout type */

    public int getWorkoutType()
    {
        return workoutType;
    }

    public void setWorkoutType(int value)
    {
        this.workoutType = value;
    }

    public void setDataSource(int dataSource)
    {
        this.dataSource = dataSource;
    }

    public int getDataSource()
    {
        return dataSource;
    }


    public int getDurationInSeconds()
	{
		return durationInSeconds;
	}

	public void setDurationInSeconds(int durationInSeconds)
	{
		this.durationInSeconds = durationInSeconds;
	}


	public void setAssessment(boolean isAssessmentProtocol)
	{
		this.isAssessment = isAssessmentProtocol;
	}

    public boolean isAssessment()
    {
        return isAssessment;
    }

	/**
	 * @param name the name to set
	 */
	public void setName(String name)
	{
		this.name = name;
	}

    /**
     * @return the name (display name)
     */
    public String getName()
	{
		return this.name;
	}

    /**
     * @param id the opaque id to set
     */
    public void setId(String id)
    {
        this.id = id;
    }

    /**
     * @return the opaque id
     */
    public String getId()
    {
        return this.id;
    }

    /**
	 * @param requiresHrData the requiresHrData to set
	 */
	public void setRequiresHrData(boolean requiresHrData)
	{
		this.requiresHrData = requiresHrData;
	}

	/**
	 * @return the requiresHrData
	 */
	public boolean getRequiresHrData()
	{
		return this.requiresHrData;
	}

	/**
	 * @param requiresSpeedData the requiresSpeedData to set
	 */
	public void setRequiresSpeedData(boolean requiresSpeedData)
	{
		this.requiresSpeedData = requiresSpeedData;
	}

	/**
	 * @return the requiresSpeedData
	 */
	public boolean getRequiresSpeedData()
	{
		return this.requiresSpeedData;
	}


    public void setMinimumRequiredDistance(float minDistance)
    {
        minimumRequiredDistance = minDistance;
    }

    public float getMinimumRequiredDistance()
    {
        return minimumRequiredDistance;
    }


    public void setVO2MaxCalcMethod(int newVO2MaxParam)
    {
        vo2MaxCalcMethodDigifit = newVO2MaxParam;
    }

    public int getVO2MaxCalcMethod()
    {
        return vo2MaxCalcMethodDigifit;
    }


    public void setShowPostWorkoutAssessmentResults(boolean flag)
    {
        showPostWorkoutAssessmentResults = flag;
    }

    public boolean getShowPostWorkoutAssessmentResults()
    {
        return showPostWorkoutAssessmentResults;
    }


    public void setShouldCreateHeartZonesFromMaxHr(boolean flag)
    {
        shouldCreateHeartZonesFromMaxHr = flag;
    }

    public boolean getShouldCreateHeartZonesFromMaxHr()
    {
        return shouldCreateHeartZonesFromMaxHr;
    }

    public void setShouldCalcVO2Max(boolean flag)
    {
        shouldCalcVO2Max = flag;
    }

    public boolean getShouldCalcVO2Max()
    {
        return shouldCalcVO2Max;
    }

    public void setShouldCalcRestingHr(boolean flag)
    {
        shouldCalcRestingHr = flag;
    }

    public boolean getShouldCalcRestingHr()
    {
        return shouldCalcRestingHr;
    }


    public void setRoutineInfoURL(String value)
    {
        routineInfoUrl = value;
    }

    public String getRoutineInfoURL()
    {
        return routineInfoUrl;
    }

    public void setRoutineInfoResource(String value)
    {
        routineInfoResource = value;
    }

    public String getRoutineInfoResource()
    {
        return routineInfoResource;
    }


    public void setShouldSuppressStandardVoiceAlerts(boolean value)
    {
        shouldSuppressStandardVoiceAlerts = value;
    }

    public boolean getShouldSuppressStandardVoiceAlerts()
    {
        return shouldSuppressStandardVoiceAlerts;
    }


    public void setEffortAdjustmentFactor(float newAdjust)
    {
        effortAdjustmentFactor = newAdjust;
    }

    public float getEffortAdjustmentFactor()
    {
        return effortAdjustmentFactor;
    }
	/**
	 * @param shouldCreateHZLT the shouldCreateHeartZonesFromLactateThreshold to set
	 */
	public void setShouldCreateHeartZonesFromLactateThreshold(boolean shouldCreateHZLT)
	{
		this.shouldCreateHeartZonesFromLactateThreshold = shouldCreateHZLT;
	}

	/**
	 * @return the shouldCreateHeartZonesFromLactateThreshold
	 */
	public boolean getShouldCreateHeartZonesFromLactateThreshold()
	{
		return shouldCreateHeartZonesFromLactateThreshold;
	}

	/**
	 * @param requiresPowerData the requiresPowerData to set
	 */
	public void setRequiresPowerData(boolean requiresPowerData)
	{
		this.requiresPowerData = requiresPowerData;
	}

	/**
	 * @return the requiresPowerData
	 */
	public boolean getRequiresPowerData()
	{
		return requiresPowerData;
	}


	/**
	 * Package-private constructors create the empty trigger list up front, so the checkers can run
	 * on a routine that has no triggers.
	 */
	RoutineDef()
    {
        aryTriggers = new ArrayList<RoutineTrigger>();
    }

    /**
     * The list must exist before fromJson runs; fromJson reads no triggers, so a routine built
     * from JSON starts with an empty list.
     */
    public RoutineDef(JSONObject object)
    {
        aryTriggers = new ArrayList<RoutineTrigger>();
        fromJson(object);
    }

    RoutineDef(String name)
    {
        this.name = name;
        aryTriggers = new ArrayList<RoutineTrigger>();
    }

    /**
     * Appends without checking for duplicates; the order of calls fixes which trigger counts as
     * the next one for interval pairing.
     */
    void addTrigger(RoutineTrigger trigger)
    {
        aryTriggers.add(trigger);
    }

    int getTriggerCount()
    {
        return aryTriggers.size();
    }

    /**
     * Returns the live list rather than a copy, so changes a caller makes alter which triggers
     * fire.
     */
    public ArrayList<RoutineTrigger> getAryTriggers()
    {
        return aryTriggers;
    }

    /**
     * Follows ArrayList.get, so an index outside 0..count-1 throws IndexOutOfBoundsException.
     */
    RoutineTrigger getTriggerAtIndex(int index)
    {
        return aryTriggers.get(index);
    }



    int iteratorCurrentSegmentIndex;
    int iteratorCurrentSegmentRepeat;
    int iteratorCurrentIntervalIndex;

    /**
     * Check Workout Launch Triggers
     *
     */
    private void checkTriggersForWorkoutLaunch()
    {
		// Every launch trigger in the list fires, not just the first one that matches.
		int nTriggerCount = getTriggerCount();
		for (int i = 0; i < nTriggerCount; i++)
		{
			RoutineTrigger trigger = getTriggerAtIndex(i);
			//	Workout triggers - process the workout triggers
			if (trigger.getEventType() == WorkoutEvent.WorkoutEventType.WORKOUTLAUNCHED)
			{
                RoutineTrigger.ActionType action = trigger.getActionType();
				// Plain voice triggers go through WorkoutManager.playVoiceMessage with the
				// "Assessment" tag instead of calling the speech engine directly.
				if (action == RoutineTrigger.ActionType.VOICE)
				{
					String strAction = trigger.getActionContent();
					WorkoutManager.getInstance().playVoiceMessage(strAction, "Assessment");
				}
                else if (action == RoutineTrigger.ActionType.ADVANCE_VOICE_INTERVAL)
				{
					String strAction = trigger.getActionContent();
                    // Null or empty content skips the speech, the interval time and the dashboard
                    // text alike.
                    if (strAction != null && !strAction.isEmpty()) {
                        // Direct speech happens only when a profile exists and its master switch
                        // is on; QUEUE_ADD places the text after anything already queued instead
                        // of cutting it off.
                        if (WorkoutProfile.getInstance() != null && WorkoutProfile.getInstance().isMasterSwitchOn()) {
                            VoiceFeedback.getInstance(ElvalioApplication.get()).tts.speak(strAction, TextToSpeech.QUEUE_ADD, null);
                        }

                        //	The next trigger's threshold is the total time of this interval
                        if (i + 1 < nTriggerCount)
                        {
                            RoutineTrigger nextTrigger = getTriggerAtIndex(i + 1);
                            WorkoutManager.getInstance().getActiveWorkout().setAssessmentIntervalTotalTime(nextTrigger.getThresholdValue());
                        }
                        // The dashboard text is set even when the master switch blocks speech.
                        WorkoutManager.getInstance().getActiveWorkout().setTTSTextForDashboard(strAction);
                    }
				}
			}
		}
    }

    /**
     * Check Recovery Start Triggers
     *
     */
    private void checkTriggersForRecoveryStart()
    {

		// Only VOICE actions are acted on for recovery start; any other action type on such a
		// trigger does nothing here.
		int nTriggerCount = getTriggerCount();
		for (int i = 0; i < nTriggerCount; i++)
		{
			RoutineTrigger trigger = getTriggerAtIndex(i);

			if (trigger.getEventType() == WorkoutEvent.WorkoutEventType.RECOVERYSTARTED)
			{
                RoutineTrigger.ActionType action = trigger.getActionType();
				//	Workout triggers
				if (action == RoutineTrigger.ActionType.VOICE)
				{
					String strAction = trigger.getActionContent();
					WorkoutManager.getInstance().playVoiceMessage(strAction, "Assessment");
				}

			}
		}

    }

    /**
     * Check Recovery End Triggers
     *
     */
    private void checkTriggersForRecoveryEnd()
    {

		// Same scan as for recovery start, matching RECOVERYENDED triggers instead.
		int nTriggerCount = getTriggerCount();
		for (int i = 0; i < nTriggerCount; i++)
		{
			RoutineTrigger trigger = getTriggerAtIndex(i);

			if (trigger.getEventType() == WorkoutEvent.WorkoutEventType.RECOVERYENDED)
			{
                RoutineTrigger.ActionType action = trigger.getActionType();
				//	Workout triggers
				if (action == RoutineTrigger.ActionType.VOICE)
				{
					String strAction = trigger.getActionContent();
					WorkoutManager.getInstance().playVoiceMessage(strAction, "Assessment");
				}

			}
		}

    }


    /**
     * Check Seconds Elapsed Triggers
     *
     * @param nCurrentSeconds    Current elapsed seconds
     * @param nLastSeconds       Previous checkpoint for elapsed seconds
     */
    private void checkTriggersForSecondsElapsed(int nCurrentSeconds, int nLastSeconds)
    {
        // Logs both checkpoints so the logs show which window was checked.
        DebugLog.i(TAG, "checkTriggersForSecondsElapsed() : " + nCurrentSeconds + " | " + nLastSeconds);
				int nTriggerCount = getTriggerCount();
				for (int i = 0; i < nTriggerCount; i++)
				{
				    RoutineTrigger trigger = getTriggerAtIndex(i);
                    // Plain and PST timer triggers share one crossing test and one set of actions.
                    if (trigger.getEventType() == WorkoutEvent.WorkoutEventType.WORKOUTTIMER ||
                        trigger.getEventType() == WorkoutEvent.WorkoutEventType.PST_WORKOUTTIMER ) {
                        // The threshold is truncated to whole seconds, so 90.9 fires as 90.
                        int nSecondsTrigger = (int) trigger.getThresholdValue();
                        // A trigger fires when the window (last, current] contains its threshold.
                        // Example: threshold 30 with last 29 and current 30 fires; on the next
                        // tick, last 30 and current 31 do not, so it fires only once.
                        if (nLastSeconds < nSecondsTrigger) {
                            if (nSecondsTrigger <= nCurrentSeconds) {
                                RoutineTrigger.ActionType action = trigger.getActionType();
                                DebugLog.i(TAG, "Action: " + action);
                                if (action == RoutineTrigger.ActionType.VOICE) {
                                    String strAction = trigger.getActionContent();
                                    WorkoutManager.getInstance().playVoiceMessage(strAction, "Assessment");
                                } else if (action == RoutineTrigger.ActionType.STARTRECOVERY) {
                                    WorkoutManager.getInstance().beginRecovery();
                                } else if (action == RoutineTrigger.ActionType.STARTRECOVERY_INTERVAL) {
                                    WorkoutManager.getInstance().beginRecovery();
                                } else if (action == RoutineTrigger.ActionType.ADVANCE_VOICE_INTERVAL) {
                                    String voice = trigger.getActionContent();
                                    // The new auto-time lap starts before the content is checked,
                                    // so an interval with empty voice text still splits the lap.
                                    WorkoutManager.getInstance().getActiveWorkout().startNewLapWithLapType(WSplit.SPLIT_TYPE_AUTOTIME, false);
                                    if (voice != null && !voice.isEmpty()) {
                                        //	The next trigger gives the interval total time and the ramp
                                        if (i + 1 < nTriggerCount) {
                                            RoutineTrigger nextTrigger = getTriggerAtIndex(i + 1);
                                            WorkoutManager.getInstance().getActiveWorkout().setAssessmentIntervalTotalTime(nextTrigger.getThresholdValue());
                                            // The dashboard mode depends on the next trigger's
                                            // type: "update" when it is a PST timer, otherwise
                                            // "default".
                                            if (nextTrigger.getEventType() == WorkoutEvent.WorkoutEventType.PST_WORKOUTTIMER) {
                                                WorkoutManager.getInstance().getActiveWorkout().setUpdateDashboard("update");
                                            } else {
                                                WorkoutManager.getInstance().getActiveWorkout().setUpdateDashboard("default");
                                            }
                                            // The workout's current ramp is set to the next
                                            // trigger's ramp before the target RPM is read for the
                                            // prompt.
                                            WorkoutManager.getInstance().getActiveWorkout().getWorkout().setCurrentRamp(nextTrigger.getPSTRamp());

                                            // The content is used as a format string: its first
                                            // specifier gets the next trigger's ramp and its
                                            // second the target RPM; a template with no specifiers
                                            // comes back unchanged, since String.format ignores
                                            // extra arguments.
                                            voice = String.format(voice, nextTrigger.getPSTRamp(), WorkoutManager.getInstance().getActiveWorkout().getWorkout().getTargetRPM());
                                            WorkoutManager.getInstance().getActiveWorkout().setTTSTextForDashboard(voice);
                                        }

                                        if (WorkoutProfile.getInstance() != null && WorkoutProfile.getInstance().isMasterSwitchOn()) {
                                            VoiceFeedback.getInstance(ElvalioApplication.get()).tts.speak(voice, TextToSpeech.QUEUE_ADD, null);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else if (trigger.getEventType() == WorkoutEvent.WorkoutEventType.PREWORKOUTTIMER)
                    {
                        RoutineTrigger.ActionType action = trigger.getActionType();
                        if (action == RoutineTrigger.ActionType.ADVANCE_VOICE_INTERVAL)
                        {
                            int nSecondsTrigger = (int) trigger.getThresholdValue();
                            if (nLastSeconds < nSecondsTrigger)
                            {
                                if (nSecondsTrigger <= nCurrentSeconds)
                                {
                                    String strAction = trigger.getActionContent();
                                    if (strAction != null && !strAction.isEmpty()) {
                                        //	The next trigger's threshold is the total time of this interval
                                        if (i + 1 < nTriggerCount) {
                                                RoutineTrigger nextTrigger = getTriggerAtIndex(i + 1);
                                                WorkoutManager.getInstance().getActiveWorkout().setAssessmentIntervalTotalTime(nextTrigger.getThresholdValue());
                                        }

                                        WorkoutManager.getInstance().getActiveWorkout().setTTSTextForDashboard(strAction);

                                        if (WorkoutProfile.getInstance() != null && WorkoutProfile.getInstance().isMasterSwitchOn()) {
                                            VoiceFeedback.getInstance(ElvalioApplication.get()).tts.speak(strAction, TextToSpeech.QUEUE_ADD, null);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else if (trigger.getEventType() == WorkoutEvent.WorkoutEventType.WORKOUTLAUNCHED)
                    {
                        RoutineTrigger.ActionType action = trigger.getActionType();
                        if (action == RoutineTrigger.ActionType.ADVANCE_VOICE_INTERVAL) {
                            int nSecondsTrigger = (int) trigger.getThresholdValue();
                            if (nLastSeconds < nSecondsTrigger) {
                                if (nSecondsTrigger <= nCurrentSeconds) {
                                    WorkoutManager.getInstance().getActiveWorkout().startNewLapWithLapType(WSplit.SPLIT_TYPE_AUTOTIME, false);
                                }
                            }
                        }
                    }
				}
    }


    /**
     * Check Distance Elapsed Triggers
     *
     * @param rMilesCurrent     Current elapsed distance (miles)
     * @param rMilesLast        Previous checkpoint for elapsed distance (miles)
     */
	private void checkTriggersForDistanceElapsed(float rMilesCurrent, float rMilesLast)
	{
		// Same crossing rule in miles. Example: threshold 1.0 with last 0.98 and current 1.02
		// fires once.
		int nTriggerCount = getTriggerCount();
		for (int i = 0; i < nTriggerCount; i++)
		{
			RoutineTrigger trigger = getTriggerAtIndex(i);

			//	Workout triggers - process the workout trigger
			if (trigger.getEventType() == WorkoutEvent.WorkoutEventType.WORKOUTDISTANCE)
			{
				float rDistTrigger = trigger.getThresholdValue();
				if (rMilesLast < rDistTrigger)
				{
					if (rDistTrigger <= rMilesCurrent)
					{
                        RoutineTrigger.ActionType action = trigger.getActionType();
						if (action == RoutineTrigger.ActionType.VOICE)
						{
							String strAction = trigger.getActionContent();
                            // A voice distance trigger with null content is skipped without error.
                            if (strAction != null)
                                WorkoutManager.getInstance().playVoiceMessage(strAction, "Assessment");
						}
						else if (action == RoutineTrigger.ActionType.STARTRECOVERY)
						{
                            WorkoutManager.getInstance().beginRecovery();
						}
					}
				}
			}
		}
	}



    /**
     * Process Workout Event -> should trigger any associated triggers
     *
     * @param event  WorkoutEvent that has been generated by processing system
     */
    public void processWorkoutEvent(WorkoutEvent event)
    {
        // The event type is logged before dispatch.
        DebugLog.i(TAG, "processWorkoutEvent: " + event.getEventType());
        WorkoutEvent.WorkoutEventType eventType = event.getEventType();

        switch (eventType)
        {
			case WORKOUTLAUNCHED:
				checkTriggersForWorkoutLaunch();
				break;

			case RECOVERYSTARTED:
				checkTriggersForRecoveryStart();
				break;

            case RECOVERYENDED:
                checkTriggersForRecoveryEnd();
                break;

			// Both timer events read the same elapsed seconds. The checker they call tests every
			// timer-type trigger, including PREWORKOUTTIMER ones, whichever event arrived.
			case WORKOUTTIMER:
            case PST_WORKOUTTIMER:
				int nCurSeconds = WorkoutManager.getInstance().getWorkoutElapsedTimeValue();
				int nLastSeconds = lastElapsedSeconds;
				checkTriggersForSecondsElapsed(nCurSeconds, nLastSeconds);
				// The checkpoint is advanced only after the check; without this step, every
				// crossed threshold would fire again on each later tick.
				lastElapsedSeconds = nCurSeconds;
				break;

            // Reuses the locals declared under the timer case, which is legal because the cases of
            // a switch share one block scope; they are assigned here before use, and the same
            // checkpoint field is shared with the timer events.
            case PREWORKOUTTIMER:
                nCurSeconds = WorkoutManager.getInstance().getWorkoutElapsedTimeValue();
                nLastSeconds = lastElapsedSeconds;
                checkTriggersForSecondsElapsed(nCurSeconds, nLastSeconds);
                lastElapsedSeconds = nCurSeconds;
                break;

			// Distance works like time, but with its own float checkpoint.
			case WORKOUTDISTANCE:
				float rCurDistance = WorkoutManager.getInstance().getWorkoutElapsedDistanceValue();
				float rLastDistance = lastDistance;
				checkTriggersForDistanceElapsed(rCurDistance, rLastDistance);
				lastDistance = rCurDistance;
				break;

            // Any other event type leaves triggers and checkpoints untouched.
            default:
                break;
        }
    }


    /**
     * Both checkpoints start at 0, so a trigger at threshold 0 never fires, because 0 < 0 is
     * false; only distance events update lastDistance.
     */
    int lastElapsedSeconds;
    float lastDistance;


    /************************************************************************************************************
     *  Serialize and deserialize methods
     ***********************************************************************************************************/

    /**
     * Serialize the RoutineDef object into a JSONObject
     *
     * @return JSONObject
     */
    public JSONObject toJson()
    {
        // The metadata is built in its own object and then nested under one key, the layout
        // fromJson expects.
        JSONObject metaJson = new JSONObject();
        JSONObject json = new JSONObject();

        //  Serialize all the meta data
        JSONUtils.put(metaJson, "name", name);
        // Booleans and ints are written as their string forms, for example "true" or "2".
        JSONUtils.put(metaJson, "assessment", Boolean.toString(isAssessment));
        JSONUtils.put(metaJson, "createheartzonesfromlactatethreshold", Boolean.toString(shouldCreateHeartZonesFromLactateThreshold));
        JSONUtils.put(metaJson, "createheartzonesfrommaxhr", Boolean.toString(shouldCreateHeartZonesFromMaxHr));
        JSONUtils.put(metaJson, "requireshrdata", Boolean.toString(requiresHrData));
        JSONUtils.put(metaJson, "requiresspeeddata", Boolean.toString(requiresSpeedData));
        JSONUtils.put(metaJson, "requirespowerdata", Boolean.toString(requiresPowerData));
        JSONUtils.put(metaJson, "shouldcalcrestinghr", Boolean.toString(shouldCalcRestingHr));
        JSONUtils.put(metaJson, "shouldcalcvo2max", Boolean.toString(shouldCalcVO2Max));
        JSONUtils.put(metaJson, "suppressstandardvoicealerts", Boolean.toString(shouldSuppressStandardVoiceAlerts));
        JSONUtils.put(metaJson, "v02maxcalcmethod", String.valueOf(vo2MaxCalcMethodDigifit));
        JSONUtils.put(metaJson, "workoutType", String.valueOf(workoutType));

        // The key "routineDef" must match the one fromJson reads, or deserialization finds no
        // metadata.
        JSONUtils.put(json, "routineDef", metaJson);
        // The finished JSON is logged before it is returned.
        DebugLog.i(TAG, JSONUtils.toString(json, 3));
        return json;
    }


    /**
     * Initialize data and actions from a deserialized RoutineDef
     * @param routineDef JSONObject containing the serialized routine definition
     */
    public void fromJson(JSONObject routineDef)
    {
        // Each key read here matches one written by toJson; fields that toJson does not write,
        // such as id, dataSource, duration, distance and triggers, keep their current values.
        JSONObject meta = JSONUtils.getJSONObject(routineDef, "routineDef");

        isAssessment = JSONUtils.getBoolean(meta, "assessment");
        shouldCreateHeartZonesFromLactateThreshold = JSONUtils.getBoolean(meta, "createheartzonesfromlactatethreshold");
        shouldCreateHeartZonesFromMaxHr = JSONUtils.getBoolean(meta, "createheartzonesfrommaxhr");
        name = JSONUtils.getString(meta, "name");
        requiresHrData = JSONUtils.getBoolean(meta, "requireshrdata");
        requiresSpeedData = JSONUtils.getBoolean(meta, "requiresspeeddata");
        requiresPowerData = JSONUtils.getBoolean(meta, "requirespowerdata");
        shouldCalcRestingHr = JSONUtils.getBoolean(meta, "shouldcalcrestinghr");
        shouldCalcVO2Max = JSONUtils.getBoolean(meta, "shouldcalcvo2max");
        shouldSuppressStandardVoiceAlerts = JSONUtils.getBoolean(meta, "suppressstandardvoicealerts");
        vo2MaxCalcMethodDigifit = JSONUtils.getInt(meta, "v02maxcalcmethod");
        workoutType = JSONUtils.getInt(meta, "workoutType");

        // The returned object is discarded, so the only effect of this call is the debug log of
        // the state just restored.
        toJson();
    }
}
