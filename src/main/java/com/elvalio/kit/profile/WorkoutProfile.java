package com.elvalio.kit.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.elvalio.app.R;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.util.DateUtil;
import com.elvalio.kit.workout.WorkoutTypeDef;
import com.elvalio.kit.workout.WorkoutTypeDefManager;

import java.util.Date;

import org.json.JSONObject;

/**
 * Holds the voice and lap preferences for one workout type in that type's own SharedPreferences
 * file. A static field keeps the instance most recently built by getInstance(Context, int).
 */
public class WorkoutProfile {
	/**
	 * Each Workout type will have it's own file in shared preferences 
	 * that manages the user preferences for VPM's for that workout type. 
	 */
	private SharedPreferences sp;

	private static final String TAG = "VoiceProfile"; // for debug log

	public static final String TPREF_COUCH_VOICE = "couchVoice";
	public static final String TPREF_VOICE_TYPE = "voiceType";

	private static WorkoutProfile profile;
	
	private int workoutType;

	boolean isTrackingProfileChanges;

	/**
	 * 
	 * @param context
	 * The context of the app instance that created the VoiceProfile
	 * @param workoutType
	 * Indicates the type of activity that is represented by this instance. 
	 */
	private WorkoutProfile(Context context, int workoutType) {
		// getStringForWorkoutType also stores workoutType in this instance, and init() and
		// migrate() both read that field, so this call has to stay ahead of them.
		sp = context.getSharedPreferences(getStringForWorkoutType(workoutType), Context.MODE_PRIVATE);
		init();
		migrate(context);
	}

	public static WorkoutProfile getInstance(Context context, int workoutType) {
		// Every call builds a new instance and replaces the shared one. Earlier references keep
		// working on their own object, and the new instance starts with tracking off.
		profile = new WorkoutProfile(context, workoutType);
		return profile; 
	}
	
	public static WorkoutProfile getInstance() {
		// Returns whichever instance getInstance(Context, int) built last, or null if that has not
		// run yet or clear() has dropped it.
		return profile; 
	}

	/**
	 * List of workouts that have a unique profile value string.
	 */
	public static final String WORKOUT_PREFERENCES_CARDIO = "digifit_voice_prefs_cardio_file";
	public static final String WORKOUT_PREFERENCES_RUN = "digifit_voice_prefs_run_file";
	public static final String WORKOUT_PREFERENCES_BIKE = "digifit_voice_prefs_bike_file";
	public static final String WORKOUT_PREFERENCES_WALK = "digifit_voice_prefs_walk_file";
	public static final String WORKOUT_PREFERENCES_HIKE = "digifit_voice_prefs_hike_file";
	public static final String WORKOUT_PREFERENCES_SPIN = "digifit_voice_prefs_spin_file";
  public static final String WORKOUT_PREFERENCES_OTHER = "digifit_voice_prefs_other_file";

	public String getStringForWorkoutType(int workoutType) {
		// This is the only place workoutType is assigned. The constructor depends on it before
		// init() and migrate() run, and a later call on this instance changes workoutType without
		// reopening sp.
		this.workoutType = workoutType;
		String rVal = WORKOUT_PREFERENCES_OTHER;

		switch (workoutType) {
		case 1:
			rVal = WORKOUT_PREFERENCES_CARDIO; 
			break;
			
		case 128:
			rVal = WORKOUT_PREFERENCES_RUN; 
			break;
			
		case 4:
			rVal = WORKOUT_PREFERENCES_SPIN;
			break;
			
		case 512:
			rVal = WORKOUT_PREFERENCES_HIKE; 
			break;
			
		case 256:
			rVal = WORKOUT_PREFERENCES_WALK; 
			break;
			
		case 2:
			rVal = WORKOUT_PREFERENCES_BIKE;
			break;
			
		// Matched explicitly so this type never reaches the definition lookup in default.
		case 1024: {
      rVal = WORKOUT_PREFERENCES_OTHER;
		} break;
		default: {
			WorkoutTypeDef workoutTypeDef = 
					WorkoutTypeDefManager.getWorkoutTypeDefinition(workoutType);

			// A type with no definition is logged and keeps the other file.
			if(workoutTypeDef == null) {
				DebugLog.e(TAG, "workout type did not exist: " + workoutType);
			} else {
				// A type without a fixed file gets one named from its definition's title id, with
				// "_workout_profile" appended.
				rVal = workoutTypeDef.getTitleId() + "_workout_profile";	
			}
		
		} break;
		}
		
		return rVal;
	}

	/**
	 * For first time use of app. This ensures that the user profile will have
	 * default values assigned for his preferences (note: not all user
	 * preferences start with default values).
	 */
	private void init() {

		// Defaults are written only when all three trigger keys are absent, so a profile that has
		// any one of them keeps its values. If the type has no definition nothing is written, and
		// the getters fall back to 100 Calories, 5 Minutes and 1 Mile.
		if( (getStringValueForKey(TPREF_CALORIES) == null) &&
				(getStringValueForKey(TPREF_ELAPSED_TIME) == null) &&
				(getStringValueForKey(TPREF_DISTANCE) == null) ) {
			WorkoutTypeDef workoutTypeDef = 
					WorkoutTypeDefManager.getWorkoutTypeDefinition(workoutType);

			if(workoutTypeDef == null) {
				DebugLog.e(TAG, "workout type did not exist: " + workoutType);
			} else if (workoutTypeDef.isWorkoutTypeDefinitionIndoorsOnly()) {
				// Indoor-only types start with a 5-minute time trigger. Other types without wheels
				// start with a 1-mile distance trigger, and wheeled types with 5 miles. The
				// calorie trigger starts off for all of them.
				setCalories("Off"); //default ex cal trigger value
				setElapsedTime("5 Minutes"); // default ex time cal trigger value
				setDistance("Off"); // default ex distance trigger value
			} else if (!workoutTypeDef.usesLocomotionWheels()) {
				setCalories("Off"); //default ex cal trigger value
				setElapsedTime("Off"); // default ex time cal trigger value
				setDistance("1 Mile"); // default ex distance trigger value
			} else { //default outdoor wheels vpm
				setCalories("Off"); //default ex cal trigger value
				setElapsedTime("Off"); // default ex time cal trigger value
				setDistance("5 Mile"); // default ex distance trigger value
			} 
		}
	}
	
	private void migrate(Context c) {
		// Runs only while the flag stored for this workout type reads false. The flag is set
		// afterwards, so the reset happens once per workout type.
		if(!PrefUtil.getBoolean(c,  "needsAutoPauseMigrationPerActivity_v2_" + workoutType) ) {
			// runs once per workout type
			if(getStringValueForKey(TPREF_AUTO_PAUSE_SETTING) != null) {
				String value = getStringValueForKey(TPREF_AUTO_PAUSE_SETTING);
				try {
					int intVal = Integer.parseInt(value);
					// Values of 0 or below stay as they are. A positive number or unparseable text
					// is removed so that getAutoPauseSetting() falls back to
					// getAutoPauseDefault(). Example: "8" is removed, "0" stays.
					if(intVal > 0) { // only a previously set value greater than 0 is reset
						// Putting a null string removes the key from SharedPreferences.
						setStringValueForKey(TPREF_AUTO_PAUSE_SETTING, null); // reset a user's AP so the default applies
					}
				} catch (NumberFormatException nfe) {
					// unparseable values are reset too
					setStringValueForKey(TPREF_AUTO_PAUSE_SETTING, null);
				}
			}
			
			PrefUtil.putBoolean(c, "needsAutoPauseMigrationPerActivity_v2_" + workoutType, true);
		}
	}

	public void clear() {
		// Acts only while a shared instance exists. It drops that instance and then erases every
		// key in this instance's preferences file, including the change date and all switches.
		if (profile != null) {
			profile = null;
			Editor editor = sp.edit();
			editor.clear();
			editor.commit();
		}
	}

	public static final String TPREF_PROFILE_CHANGED = "vProfileChanged";

	public boolean isVoiceProfileChanged() {
		return sp.getBoolean(TPREF_PROFILE_CHANGED, false);
	}

	public void setVoiceProfileChanged(boolean profileChanged) {
		Editor editor = sp.edit();
		editor.putBoolean(TPREF_PROFILE_CHANGED, profileChanged);
		editor.apply();
		editor.commit();
	}

	public void setMasterSwitchOnOff(boolean onOff) {
		Editor editor = sp.edit();
		editor.putBoolean(TPREF_MASTER_ONOFF, onOff);
		editor.apply();
		editor.commit();
	}

	public static final String TPREF_CALORIES = "caloriesList";
	public static final String TPREF_ELAPSED_TIME = "elapsedTime";
	public static final String TPREF_DISTANCE = "distanceList";

	public String getCalories() {
		String rVal = getStringValueForKey(TPREF_CALORIES);
		if (rVal == null) {
			rVal = TPREF_CALORIESTRIGGER_100;
		}
		return rVal;
	}

	public void setCalories(String value) {
		setProfileChangedIfValuesDifferent(getCalories(), value);
		setStringValueForKey(TPREF_CALORIES, value);
	}

	public String getElapsedTime() {
		String rVal = getStringValueForKey(TPREF_ELAPSED_TIME);
		if (rVal == null) {
			rVal = TPREF_TIMETRIGGER_5MIN;
		}
		return rVal;
	}

	public void setElapsedTime(String value) {
		setProfileChangedIfValuesDifferent(getElapsedTime(), value);
		setStringValueForKey(TPREF_ELAPSED_TIME, value);
	}

	public String getDistance() {
		String rVal = getStringValueForKey(TPREF_DISTANCE);
		if (rVal == null) {
			rVal = TPREF_DISTANCETRIGGER_MILE;
		}
		return rVal;
	}
	
	public void setDistance(String value) {
		setProfileChangedIfValuesDifferent(getDistance(), value);
		setStringValueForKey(TPREF_DISTANCE, value);
	}

	public static final String TPREF_CALORIESTRIGGER_50 = "50 Calories";
	public static final String TPREF_CALORIESTRIGGER_100 = "100 Calories";
	public static final String TPREF_CALORIESTRIGGER_200 = "200 Calories";
	public static final String TPREF_CALORIESTRIGGER_500 = "500 Calories";
	public static final String TPREF_CALORIESTRIGGER_1000 = "1000 Calories";

	public int getCalorieTrigger() {
		String key = getCalories();
		int val;

		// Only exact label matches count, so "Off" or any unknown text gives 0. Example: "200
		// Calories" gives 200. With nothing stored, getCalories() supplies "100 Calories", giving
		// 100.
		if (TPREF_CALORIESTRIGGER_50.equals(key))
			val = 50;
		else if (TPREF_CALORIESTRIGGER_100.equals(key))
			val = 100;
		else if (TPREF_CALORIESTRIGGER_200.equals(key))
			val = 200;
		else if (TPREF_CALORIESTRIGGER_500.equals(key))
			val = 500;
		else if (TPREF_CALORIESTRIGGER_1000.equals(key))
			val = 1000;
		else
			val = 0; // off

		return val;
	}

	public static final String TPREF_TIMETRIGGER_1MIN = "1 Minute";
	public static final String TPREF_TIMETRIGGER_2MIN = "2 Minutes";
	public static final String TPREF_TIMETRIGGER_3MIN = "3 Minutes";
	public static final String TPREF_TIMETRIGGER_5MIN = "5 Minutes";
	public static final String TPREF_TIMETRIGGER_10MIN = "10 Minutes";
	public static final String TPREF_TIMETRIGGER_15MIN = "15 Minutes";
	public static final String TPREF_TIMETRIGGER_20MIN = "20 Minutes";
	public static final String TPREF_TIMETRIGGER_30MIN = "30 Minutes";
	public static final String TPREF_TIMETRIGGER_1HOUR = "1 Hour";

	public static final String TPREF_TIMETRIGGER_0_5_MIN = "0.5 Minute";
	public static final String TPREF_TIMETRIGGER_3_SEC = "3 seconds";
	public static final String TPREF_TIMETRIGGER_5_SEC = "5 seconds";
	public static final String TPREF_TIMETRIGGER_10_SEC = "10 seconds";
	public static final String TPREF_TIMETRIGGER_15_SEC = "15 seconds";


	public int getTimeTriggerInSeconds() {
		String key = getElapsedTime();
		int val;

		// Unknown text or "Off" gives 0. With nothing stored, getElapsedTime() supplies "5
		// Minutes", giving 5 * 60 = 300.
		if (TPREF_TIMETRIGGER_1MIN.equals(key))
			val = 60;
		else if (TPREF_TIMETRIGGER_2MIN.equals(key))
			val = 60 * 2;
		else if (TPREF_TIMETRIGGER_3MIN.equals(key))
			val = 60 * 3;
		else if (TPREF_TIMETRIGGER_5MIN.equals(key))
			val = 60 * 5;
		else if (TPREF_TIMETRIGGER_10MIN.equals(key))
			val = 60 * 10;
		else if (TPREF_TIMETRIGGER_15MIN.equals(key))
			val = 60 * 15;
		else if (TPREF_TIMETRIGGER_20MIN.equals(key))
			val = 60 * 20;
		else if (TPREF_TIMETRIGGER_30MIN.equals(key))
			val = 60 * 30;
		else if (TPREF_TIMETRIGGER_1HOUR.equals(key))
			val = 60 * 60;
		else
			val = 0; // off

		return val;
	}

	public int getCustomAudioTimeTriggerInSeconds(String time) {
		int val;

		// Uses the same table as getTimeTriggerInSeconds, but for a label supplied by the caller.
		// It has no half-minute entry, and a null label gives 0.
		if (TPREF_TIMETRIGGER_1MIN.equals(time))
			val = 60;
		else if (TPREF_TIMETRIGGER_2MIN.equals(time))
			val = 60 * 2;
		else if (TPREF_TIMETRIGGER_3MIN.equals(time))
			val = 60 * 3;
		else if (TPREF_TIMETRIGGER_5MIN.equals(time))
			val = 60 * 5;
		else if (TPREF_TIMETRIGGER_10MIN.equals(time))
			val = 60 * 10;
		else if (TPREF_TIMETRIGGER_15MIN.equals(time))
			val = 60 * 15;
		else if (TPREF_TIMETRIGGER_20MIN.equals(time))
			val = 60 * 20;
		else if (TPREF_TIMETRIGGER_30MIN.equals(time))
			val = 60 * 30;
		else if (TPREF_TIMETRIGGER_1HOUR.equals(time))
			val = 60 * 60;
		else
			val = 0; // off

		return val;
	}

	public int getZoneCoachingTriggerInSeconds() {
		String key = getZoneCoachingTime();
		int val;

		// The stored default "0 Minute" matches no entry, so zone coaching reads as 0 until it is
		// set. "0.5 Minute" gives 30.
		if (TPREF_TIMETRIGGER_0_5_MIN.equals(key))
			val = 30;
		else if (TPREF_TIMETRIGGER_1MIN.equals(key))
			val = 60;
		else if (TPREF_TIMETRIGGER_2MIN.equals(key))
			val = 60 * 2;
		else if (TPREF_TIMETRIGGER_3MIN.equals(key))
			val = 60 * 3;
		else if (TPREF_TIMETRIGGER_5MIN.equals(key))
			val = 60 * 5;
		else
			val = 0; // off

		return val;
	}

	public int getZoneTransitionPopupDurationInSeconds() {
		String key = getHeartRateZonePopupDuration();
		int val;

		// When the value is unset or empty, getHeartRateZonePopupDuration() supplies "3 seconds",
		// giving 3.
		if (TPREF_TIMETRIGGER_3_SEC.equals(key))
			val = 3;
		else if (TPREF_TIMETRIGGER_5_SEC.equals(key))
			val = 5;
		else if (TPREF_TIMETRIGGER_10_SEC.equals(key))
			val = 10;
		else if (TPREF_TIMETRIGGER_15_SEC.equals(key))
			val = 15;
		else
			val = 0; // off

		return val;
	}

	public static final String TPREF_DISTANCETRIGGER_EIGHTHMILE = "1/8 Mile";
	public static final String TPREF_DISTANCETRIGGER_QUARTERMILE = "1/4 Mile";
	public static final String TPREF_DISTANCETRIGGER_HALFMILE = "1/2 Mile";
	public static final String TPREF_DISTANCETRIGGER_THREEQUARTERMILE = "3/4 Mile";
	public static final String TPREF_DISTANCETRIGGER_MILE = "1 Mile";
	public static final String TPREF_DISTANCETRIGGER_TWO_MILE = "2 Mile";
	public static final String TPREF_DISTANCETRIGGER_THREE_MILE = "3 Mile";
	public static final String TPREF_DISTANCETRIGGER_FOUR_MILE = "4 Mile";
	public static final String TPREF_DISTANCETRIGGER_FIVE_MILE = "5 Mile";
	
	public static final String TPREF_DISTANCETRIGGER_EIGHTHKM = "1/8 Km";
	public static final String TPREF_DISTANCETRIGGER_QUARTERKM = "1/4 Km";
	public static final String TPREF_DISTANCETRIGGER_HALFKM = "1/2 Km";
	public static final String TPREF_DISTANCETRIGGER_THREEQUARTERKM = "3/4 Km";
	public static final String TPREF_DISTANCETRIGGER_KM = "1 Km";
	public static final String TPREF_DISTANCETRIGGER_TWO_KM = "2 Km";
	public static final String TPREF_DISTANCETRIGGER_THREE_KM = "3 Km";
	public static final String TPREF_DISTANCETRIGGER_FOUR_KM = "4 Km";
	public static final String TPREF_DISTANCETRIGGER_FIVE_KM = "5 Km";
	
	public float getDistanceTriggerFraction() {
		String key = getDistance();
		float val;

		// Mile and Km labels map to the same number, so the result carries no unit: "1/2 Mile" and
		// "1/2 Km" both give 0.5. Any other text, such as "Off", gives 0.
		if (TPREF_DISTANCETRIGGER_EIGHTHMILE.equals(key) || TPREF_DISTANCETRIGGER_EIGHTHKM.equals(key))
			val = (float) .125;
		else if (TPREF_DISTANCETRIGGER_QUARTERMILE.equals(key) || TPREF_DISTANCETRIGGER_QUARTERKM.equals(key))
			val = (float) .25;
		else if (TPREF_DISTANCETRIGGER_HALFMILE.equals(key) || TPREF_DISTANCETRIGGER_HALFKM.equals(key))
			val = (float) .5;
		else if (TPREF_DISTANCETRIGGER_THREEQUARTERMILE.equals(key) || TPREF_DISTANCETRIGGER_THREEQUARTERKM.equals(key))
			val = (float) .75;
		else if (TPREF_DISTANCETRIGGER_MILE.equals(key) || TPREF_DISTANCETRIGGER_KM.equals(key))
			val = (float) 1;
		else if (TPREF_DISTANCETRIGGER_TWO_MILE.equals(key) || TPREF_DISTANCETRIGGER_TWO_KM.equals(key))
			val = (float) 2;
		else if (TPREF_DISTANCETRIGGER_THREE_MILE.equals(key) || TPREF_DISTANCETRIGGER_THREE_KM.equals(key))
			val = (float) 3;
		else if (TPREF_DISTANCETRIGGER_FOUR_MILE.equals(key) || TPREF_DISTANCETRIGGER_FOUR_KM.equals(key))
			val = (float) 4;
		else if (TPREF_DISTANCETRIGGER_FIVE_MILE.equals(key) || TPREF_DISTANCETRIGGER_FIVE_KM.equals(key))
			val = (float) 5;
		else
			val = (float) 0;  

		return val;
	}

	public static final String TPREF_AUTOLAP_TYPE = "autoLapType";

	public String getAutoLapType() {
		String rVal = getStringValueForKey(TPREF_AUTOLAP_TYPE);
		if (rVal == null) {
			rVal = "Distance";
		}				
		return rVal;
		
	}

	public void setAutoLapType(String value) {
		setStringValueForKey(TPREF_AUTOLAP_TYPE, value);
	}

	public int autoLapType() {
		int typeNum = 0;
		String type = getAutoLapType();
		// "Distance", which is also the default when unset, gives 1. "Time" gives 2, and anything
		// else gives 0.
		if ("Distance".equals(type)) {
			typeNum = 1;
		} else if ("Time".equals(type)) {
			typeNum = 2;
		}
		return typeNum;
	}

	/**
	 * Get the auto lap distance preference value as a string.
	 * @return string representing the autolap distance preference value
	 */
	public static final String TPREF_AUTOLAP_DISTANCE = "autoLapDistance";

	public String getAutoLapDistance() {
		String rVal = getStringValueForKey(TPREF_AUTOLAP_DISTANCE);
		if (rVal == null) {
			// These four type numbers get "5" when nothing is stored, and all other types get "1".
			if (workoutType == 2 || workoutType == 4 || workoutType == -3 || workoutType == -2) {
				rVal = "5"; // larger default for these workout types
			} else {
				rVal = "1";	
			}
		}				
		return rVal;
	}

	/**
	 * Set the auto lap distance preference value as a string.
	 * @param value string representing the autolap distance preference value
	 */

	public void setAutoLapDistance(String value) {
		setStringValueForKey(TPREF_AUTOLAP_DISTANCE, value);
	}

	/**
	 * Get the heart rate zone transition pop up notification on or off boolean
	 * value.
	 * @return boolean that corresponds to the HR Zone transition settings: on or off
	 */

	public static final String TPREF_HEART_ZONE_POPUP = "heartRateZonePopupOnChanges";
	public boolean getHeartRateZonePopupEnabled() {
		return getBoolValueForKey(TPREF_HEART_ZONE_POPUP, true);
	}

	/**
	 * Set the heart rate zone transition pop up notification in speak display
	 * switch to true or false.
	 * @param onOff The value stored for the the HR Zone transition pop up settings
	 */
	public void setHeartRateZonePopupEnabled(boolean onOff) {
		setBoolValueForKey(TPREF_HEART_ZONE_POPUP, onOff);
	}

	/**
	 * The amount of time a HR Zone transition pop up stays on the screen.
	 */

	public static final String TPREF_HEART_ZONE_POPUP_DURATION = "heartRateZonePopupDuration";

	public String getHeartRateZonePopupDuration() {
		String rVal = getStringValueForKey(TPREF_HEART_ZONE_POPUP_DURATION);
		// An empty string is treated like a missing value here, unlike in the other string
		// getters.
		if(rVal == null || rVal.isEmpty()) {
			rVal = "3 seconds";
		}
		return rVal;
	}

	public void setHeartRateZonePopupDuration(String value) {
		setStringValueForKey(TPREF_HEART_ZONE_POPUP_DURATION, value);
	}

	/**
	 * Get the routine transition presentation setting on or off boolean
	 * value.
	 *
	 * @return boolean that corresponds to the routine transition presentations
	 * settings: on or off
	 */
	public static final String TPREF_ROUTINE_TRANSITIONS_ONOFF = "enableRoutineTransitions";

	public boolean isRoutineTransitionsSwitchOn() {
		return sp.getBoolean(TPREF_ROUTINE_TRANSITIONS_ONOFF, true);
	}

	/**
	 * Get the routine series notes setting on or off boolean
	 * value.
	 *
	 * @return boolean that corresponds to the routine series notes
	 * settings: on or off
	 */
	public static final String TPREF_ROUTINE_SERIES_NOTES_ONOFF = "enableRoutineSeriesNotes";

	public boolean isRoutineSeriesNotesSwitchOn() {
		return sp.getBoolean(TPREF_ROUTINE_SERIES_NOTES_ONOFF, true);
	}

	/**
	 * Get the routine interval notes setting on or off boolean
	 * value.
	 *
	 * @return boolean that corresponds to the routine interval notes
	 * settings: on or off
	 */
	public static final String TPREF_ROUTINE_INTERVAL_NOTES_ONOFF = "enableRoutineIntervalNotes";

	public boolean isRoutineIntervalNotesSwitchOn() {
		return sp.getBoolean(TPREF_ROUTINE_INTERVAL_NOTES_ONOFF, true);
	}
	/**
	 * The amount of time a routine series transition pop up stays on the screen.
	 */
	public static final String TPREF_ROUTINE_TRANSITIONS_POPUP_DURATION = "routineTransitionsPopupDuration";
	public int getRoutineTransitionPopupDuration() {
		String rawDuration = getStringValueForKey(TPREF_ROUTINE_TRANSITIONS_POPUP_DURATION);
		int rVal;
		try {
			// A missing key throws NumberFormatException here too, so the default of 10 applies.
			// That default is not written back.
			rVal = Integer.parseInt(rawDuration);
		} catch (NumberFormatException e) {
			DebugLog.i(TAG, "NumberFormatException: " + e);
			rVal = 10; // default
		}
		return rVal;
	}

	/**
	 * Get the auto lap distance preference value as a float.
	 * @return float representing the autolap distance preference value
	 */
	public float autoLapDistance() {
		String val = getAutoLapDistance();
		// Throws NumberFormatException if the stored text is not a number. With nothing stored,
		// the value is "5" or "1" depending on the workout type.
		return Float.parseFloat(val);
	}

	/**
	 * Get the auto lap times preference value as a string.
	 * @return string representing the autolap duration preference value
	 */
	public static final String TPREF_AUTOLAP_DURATION = "autoLapDuration";

	public String getAutoLapDuration() {
		String rVal = getStringValueForKey(TPREF_AUTOLAP_DURATION);
		if (rVal == null) {
			rVal = "600"; // default of 10 minutes
		}				
		return rVal;
	}

	/**
	 * Set the auto lap time preference value as a string.
	 * @param value is string that stores the seconds
	 */
	public void setAutoLapDuration(String value) {
		setStringValueForKey(TPREF_AUTOLAP_DURATION,  value);
	}

	/**
	 * Get the auto lap time preference value as an int.
	 * @return int representing the autolap duration preference
	 * value
	 */
	public int autoLapDuration() {
		int rVal;
		String val = getAutoLapDuration();
		try {
			// A whole number of seconds parses directly, so "600" gives 600. Any other text is
			// read as minutes, truncated and stored back as seconds: "2.5" gives 2 * 60 = 120, and
			// "120" is written. Text that is not a number at all throws NumberFormatException from
			// parseFloat.
			rVal = Integer.parseInt(val);
		} catch (NumberFormatException e) {
			DebugLog.i(TAG, "NumberFormatException: " + e);
			//  action to take if the string cannot be parsed
			// a non-integer value is treated as minutes and stored again as seconds
			float val2 = Float.parseFloat(val);
			rVal = (int) val2;
			rVal = rVal * 60;
			DebugLog.i(TAG, "Setting users autoLapDuration as seconds and storing");
			setAutoLapDuration("" + rVal);
		}
		return rVal;
	}

	/**
	 * Get the countdown timer preference value as an int.
	 * @return int representing the countdown timer preference value
	 */
	public static final String TPREF_COUNTDOWN_TIMER_SECONDS = "countdownTimerSeconds";

	public int getCountdownTimerSeconds() {
		String rawVal = getStringValueForKey(TPREF_COUNTDOWN_TIMER_SECONDS);
		int rVal;
		try {
			// A missing key also reaches the catch, because Integer.parseInt(null) throws
			// NumberFormatException. The default is then stored, so later reads parse it directly.
			rVal = Integer.parseInt(rawVal);
		} catch (NumberFormatException e) {
			DebugLog.i(TAG, "NumberFormatException: " + e);
			int defVal = (AppBuild.isISpinBuild() ? 0 : 5);
			// isISpinBuild builds get 0 and all others get 5.
			rVal = defVal; // default = 5; zero for iSpin builds
			setCountdownTimerSeconds(defVal);
		}
		return rVal;
	}

	/**
	 * Set the countdown timer preference value as a int.
	 * @param value The countdown timer value
	 */
	public void setCountdownTimerSeconds(int value) {
		setStringValueForKey(TPREF_COUNTDOWN_TIMER_SECONDS, "" + value);
	}

	/**
	 * Get the auto pause pause time preference value as an int.
	 * @return int representing the autopause  preference value
	 */
	public static final String TPREF_AUTO_PAUSE_SETTING = "autoPauseSetting";

	public int getAutoPauseSetting() {
		String rawVal = getStringValueForKey(TPREF_AUTO_PAUSE_SETTING);
		int rVal;
		
		try {
			// A missing or empty value returns the default without storing it. Only unparseable
			// text gets the default written back.
			if(rawVal == null || rawVal.isEmpty()) {
				rVal = getAutoPauseDefault();
			} else {
				rVal = Integer.parseInt(rawVal);
			}
		} catch (NumberFormatException e) {
			DebugLog.i(TAG, "NumberFormatException: " + e);
			rVal = getAutoPauseDefault();
			setAutoPauseSetting(rVal);
		}
		return rVal;
	}
	
	
	private int getAutoPauseDefault() {
		int defVal;
		
		WorkoutTypeDef def = WorkoutTypeDefManager.getWorkoutTypeDefinition(workoutType);
        
			String[] autoLapOptions = ElvalioApplication.get().getResources().getStringArray(R.array.auto_pause_options_values_secs);

        // Index 1 is the general default. Index 2 is used for run, walk and hike, and index 0 for
        // indoor-only types and type numbers from 9000 up. The array needs at least three entries,
        // and each must parse as an integer.
        defVal = Integer.parseInt(autoLapOptions[1]);
        
        if(WorkoutTypeDefManager.isWorkoutTypeDefinitionRunWalkHike(def))
              defVal = Integer.parseInt(autoLapOptions[2]);
        else if(workoutType >= 9000 || (def != null && def.isWorkoutTypeDefinitionIndoorsOnly()))
              defVal = Integer.parseInt(autoLapOptions[0]);
              // first option for indoor workouts and workout types from 9000 up
		
		return defVal;
	}
	

	/**
	 * Set the auto pause time preference value as a int.
	 * @param value The auto pause countdown timer value
	 */
	public void setAutoPauseSetting(int value) {
		setStringValueForKey(TPREF_AUTO_PAUSE_SETTING, "" + value);
	}

	/**
	 * Get the zone coaching switch value as a string.
	 * @return string that represents the zone coaching preference value
	 */
	public static final String TPREF_ZONE_COACHING_ONOFF = "enableZoneCoaching";

	public String getZoneCoachingTime() {
		// Holds a duration label rather than a boolean; getZoneCoachingTriggerInSeconds() converts
		// it to seconds.
		return sp.getString(TPREF_ZONE_COACHING_ONOFF, "0 Minute");
	}

	/**
	 * Get the custom audio switch value as a string.
	 * @return string that represents the custom audio preference value
	 */
	public static final String TPREF_CUSTOM_AUDIO = "customAudio";


	public String getCustomAudioTime() {
		return sp.getString(TPREF_CUSTOM_AUDIO, "1 Minute");
	}

	/**
	 * Get the lap screen on or off boolean value.
	 * @return boolean that corresponds to the lap screen displays settings: on
	 * or off
	 */
	public static final String TPREF_LAP_SCREEN = "lapScreen";

	public boolean isLapScreenOn() {
		return sp.getBoolean(TPREF_LAP_SCREEN, false);
	}

	/**
	 * Get the lap vibrate alert on or off boolean value.
	 * @return boolean that corresponds to the lap vibrate alert setting: on or
	 * off
	 */
	public static final String TPREF_LAP_VIBRATE_ALERT = "lapVibrateAlert";

	public boolean isLapVibrateAlertOn() {
		return sp.getBoolean(TPREF_LAP_VIBRATE_ALERT, true);
	}

	/**
	 * Get the lap chime alert on or off boolean value.
	 * @return boolean that corresponds to the lap chime alert setting: on or off
	 */
	public static final String TPREF_LAP_CHIME_ALERT = "lapChimeAlert";

	public boolean isLapChimeAlertOn() {
		return sp.getBoolean(TPREF_LAP_CHIME_ALERT, false);
	}

	/**
	 * Get the lap popup alert on or off boolean value.
	 * @return boolean that corresponds to the lap popup alert setting: on or off
	 */
	public static final String TPREF_LAP_POPUP_ALERT = "lapPopupAlert";

	public boolean isLapPopupAlertOn() {
		return sp.getBoolean(TPREF_LAP_POPUP_ALERT, true);
	}

	/**
	 * Get the voice profile on or off boolean value.
	 * @return boolean that corresponds to the master switch setting: on or off
	 */
	public static final String TPREF_MASTER_ONOFF = "enableFeedback";

	public boolean isMasterSwitchOn() {
		return sp.getBoolean(TPREF_MASTER_ONOFF, true);
	}

	/**
	 * Get the zone number switch on or off boolean value.
	 * @return boolean that corresponds to the zone number settings: on or off
	 */
	public static final String TPREF_HEART_ONOFF = "enableHRZone";

	public boolean isZoneNumberSwitchOn() {
		return sp.getBoolean(TPREF_HEART_ONOFF, true);
	}

	/**
	 * Get the zone name switch on or off boolean value.
	 * @return boolean that corresponds to the zone name settings: on or off
	 */
	public static final String TPREF_HEART_NAME_ONOFF = "enableHRZoneName";

	public boolean isZoneNameSwitchOn() {
		return sp.getBoolean(TPREF_HEART_NAME_ONOFF, false);
	}

	/**
	 * Get the zone range switch on or off boolean value.
	 * @return boolean that corresponds to the zone range settings: on or off
	 */
	public static final String TPREF_ZONE_ONOFF = "enableHRRange";

	public boolean isZoneRangeSwitchOn() {
		return sp.getBoolean(TPREF_ZONE_ONOFF, false);
	}

	/**
	 * Get the zone range percentage switch on or off boolean value.
	 * @return boolean that corresponds to the zone range weight percentage
	 * settings: on or off
	 */
	public static final String TPREF_ZONE_PERCENTAGE_ONOFF = "enableHRRangePercentage";

	public boolean isZoneRangePercentageSwitchOn() {
		return sp.getBoolean(TPREF_ZONE_PERCENTAGE_ONOFF, false);
	}

	/**
	 * Get the current heart rate switch on or off boolean value.
	 * @return boolean that corresponds to the current heart rates settings: on
	 * or off
	 */
	public static final String TPREF_CURRENT_BPM_ONOFF = "currentBPM";

	public boolean isCurrentBPMSwitchOn() {
		return sp.getBoolean(TPREF_CURRENT_BPM_ONOFF, true);
	}

	/**
	 * Get the average heart rate switch on or off boolean value.
	 * @return boolean that corresponds to the average heart rates settings: on
	 * or off
	 */
	public static final String TPREF_AVERAGE_BPM_ONOFF = "averageBPM";

	public boolean isAverageBPMSwitchOn() {
		return sp.getBoolean(TPREF_AVERAGE_BPM_ONOFF, true);
	}

	/**
	 * Get the current maximum heart rate switch on or off boolean value.
	 * @return boolean that corresponds to the current maximum heart rates
	 * settings: on or off
	 */
	public static final String TPREF_CURRENT_MAX_BPM_PER_ONOFF = "maxCurrentBPM";

	public boolean isCurrentMaxBPMSwitchOn() {
		return sp.getBoolean(TPREF_CURRENT_MAX_BPM_PER_ONOFF, true);
	}

	/**
	 * Get the average maximum heart rate switch on or off boolean value.
	 * @return boolean that corresponds to the average maximum heart rates
	 * settings: on or off
	 */
	public static final String TPREF_AVERAGE_MAX_BPM_PER_ONOFF = "maxAverageBPM";

	public boolean isAverageMaxBPMSwitchOn() {
		return sp.getBoolean(TPREF_AVERAGE_MAX_BPM_PER_ONOFF, true);
	}

	/**
	 * Get the Interval speed switch on or off boolean value.
	 * @return boolean that corresponds to the interval speed settings: on or off
	 */
	public static final String TPREF_INTERVAL_SPEED_ONOFF = "intervalSpeed";

	public boolean isIntervalSpeedSwitchOn() {
		return sp.getBoolean(TPREF_INTERVAL_SPEED_ONOFF, false);
	}

	/**
	 * Get the Interval distance switch on or off boolean value.
	 * @return boolean that corresponds to the interval distance settings: on or off
	 */
	public static final String TPREF_INTERVAL_DISTANCE_ONOFF = "intervalDistance";

	public boolean isIntervalDistanceSwitchOn() {
		return sp.getBoolean(TPREF_INTERVAL_DISTANCE_ONOFF, false);
	}

	/**
	 * Get the elapsed calories switch on or off boolean value.
	 * @return boolean that corresponds to the elapsed calories settings: on or
	 * off
	 */
	public static final String TPREF_CALORIES_ONOFF = "calories";

	public boolean isCaloriesSwitchOn() {
		return sp.getBoolean(TPREF_CALORIES_ONOFF, true);
	}

	/**
	 * Get the distance switch on or off boolean value.
	 * @return boolean that corresponds to the distance setting : on or off
	 */
	public static final String TPREF_DISTANCE_ONOFF = "distance";

	public boolean isDistanceSwitchOn() {
		return sp.getBoolean(TPREF_DISTANCE_ONOFF, true);
	}

	/**
	 * Get the elapsed time switch on or off boolean value.
	 * @return boolean that corresponds to the elapsed time setting: on or off
	 */
	public static final String TPREF_TIME_ONOFF = "time";

	public boolean isTimeSwitchOn() {
		return sp.getBoolean(TPREF_TIME_ONOFF, true);
	}

	/**
	 * Get the current pace switch on or off boolean value.
	 * @return boolean that corresponds to the current pace setting: on or off
	 */
	public static final String TPREF_CURRENT_PACE_ONOFF = "currentPace";

	public boolean isCurrentPaceSwitchOn() {
		return sp.getBoolean(TPREF_CURRENT_PACE_ONOFF, true);
	}

	/**
	 * Get the average pace switch on or off boolean value.
	 * @return boolean that corresponds to the average pace setting: on or off
	 */
	public static final String TPREF_AVERAGE_PACE_ONOFF = "averagePace";

	public boolean isAveragePaceSwitchOn() {
		return sp.getBoolean(TPREF_AVERAGE_PACE_ONOFF, true);
	}

	/**
	 * Get the current cadence switch on or off boolean value.
	 * @return boolean that corresponds to the current cadence setting: on or
	 * off
	 */
	public static final String TPREF_CURRENT_CADENCE_ONOFF = "currentCadence";

	public boolean isCurrentCadenceSwitchOn() {
		return sp.getBoolean(TPREF_CURRENT_CADENCE_ONOFF, false);
	}

	/**
	 * Get the average cadence switch on or off boolean value.
	 * @return boolean that corresponds to the average cadence setting: on or
	 * off
	 */
	public static final String TPREF_AVERAGE_CADENCE_ONOFF = "averageCadence";

	public boolean isAverageCadenceSwitchOn() {
		return sp.getBoolean(TPREF_AVERAGE_CADENCE_ONOFF, true);
	}

	/**
	 * Get the current watts switch on or off boolean value.
	 * @return boolean that corresponds to the current watts setting: on or off
	 */
	public static final String TPREF_CURRENT_WATTS_ONOFF = "currentWatts";

	public boolean isCurrentWattsSwitchOn() {
		return sp.getBoolean(TPREF_CURRENT_WATTS_ONOFF, false);
	}

	/**
	 * Get the average watts switch on or off boolean value.
	 * @return boolean that corresponds to the average watts setting: on or off
	 */
	public static final String TPREF_AVERAGE_WATTS_ONOFF = "averageWatts";

	public boolean isAverageWattsSwitchOn() {
		return sp.getBoolean(TPREF_AVERAGE_WATTS_ONOFF, true);
	}

	/**
	 * Get the current speed switch on or off boolean value.
	 * @return boolean that corresponds to the current speed setting: on or off
	 */
	public static final String TPREF_CURRENT_SPEED_ONOFF = "currentSpeed";

	public boolean isCurrentSpeedSwitchOn() {
		return sp.getBoolean(TPREF_CURRENT_SPEED_ONOFF, true);
	}

	/**
	 * Get the average speed switch on or off boolean value.
	 * @return boolean that corresponds to the average speed setting: on or off
	 */
	public static final String TPREF_AVERAGE_SPEED_ONOFF = "averageSpeed";

	public boolean isAverageSpeedSwitchOn() {
		return sp.getBoolean(TPREF_AVERAGE_SPEED_ONOFF, true);
	}

	/**
	 * Get the elevation switch on or off boolean value.
	 * @return boolean that corresponds to the elevation setting: on or off
	 */
	public static final String TPREF_ELEVATION_ONOFF = "elevation";

	public boolean isElevationSwitchOn() {
		return sp.getBoolean(TPREF_ELEVATION_ONOFF, true);
	}

	/**
	 * Get the workout totals switch on or off boolean value.
	 * @return boolean that corresponds to the workout totals setting: on or off
	 */
	public static final String TPREF_WORKOUTTOTALS_ONOFF = "workoutTotals";

	public boolean isWorkoutTotalsSwitchOn() {
		return sp.getBoolean(TPREF_WORKOUTTOTALS_ONOFF, true);
	}

	/******************************************************************************************/
	/***************************** Custom Audio Trigger Methods *******************************/
	/******************************************************************************************/

	// String to hold the actual custom audio content that is to be spoken
	public static final String TPREF_CUSTOM_AUDIO_CONTENT_TEXT = "customAudioContentText";
	// String to hold the trigger for the audio
	public static final String TPREF_CUSTOM_AUDIO_TRIGGER = "customAudioTrigger";

	// Stores the text of the custom audio message
	public void setCustomAudioContentText(String value) {
		setStringValueForKey(TPREF_CUSTOM_AUDIO_CONTENT_TEXT, value);
	}

	public String getCustomAudioContentText() {
		return sp.getString(TPREF_CUSTOM_AUDIO_CONTENT_TEXT, "");
	}

	//Stores the trigger time of the custom audio message
	public void setCustomAudioTrigger(String value) {
		setStringValueForKey(TPREF_CUSTOM_AUDIO_TRIGGER, value);
	}

	public String getCustomAudioTrigger(Context context) {
		// The default is the localized "off" string from resources, so a Context is required even
		// when a value is stored.
		return sp.getString(TPREF_CUSTOM_AUDIO_TRIGGER, context.getString(R.string.off));
	}
	
	public static final String TPREF_CUSTOM_AUDIO_IS_REPEAT = "customAudioIsRepeat";
	public void setCustomAudioInRepeatMode(boolean val) {
		setBoolValueForKey(TPREF_CUSTOM_AUDIO_IS_REPEAT, val);
	}
	
	public boolean isCustomAudioInRepeatMode() {
		return sp.getBoolean(TPREF_CUSTOM_AUDIO_IS_REPEAT, false);
	}

	/******************************************************************************************/
	/*********************************** Sync Process Methods *********************************/
	/******************************************************************************************/

	public JSONObject getProfileDataForSync() {
		JSONObject profileObj = new JSONObject();

		// Get Calories Trigger
		String calories = getCalories();
		// The getters substitute defaults for missing values and never return null, so all three
		// keys are always sent.
		if (calories != null) {
			JSONUtils.put(profileObj, "caloriesList", calories);
		}
		// Get Time Trigger
		String elapsedTime = getElapsedTime();
		if (elapsedTime != null) {
			JSONUtils.put(profileObj, "elapsedTime", elapsedTime);
		}
		// Get Distance Trigger
		String distance = getDistance();
		if (distance != null) {
			JSONUtils.put(profileObj, "distanceList", distance);
		}
		return profileObj;
	}

	public void updateDistanceUnits(boolean foundMile){
		String val = getDistance();
		if (foundMile){
			// This is a plain text swap of the unit word, so "1/2 Km" becomes "1/2 Mile" and "Off"
			// passes through unchanged. It goes through setDistance, so while tracking is on a
			// changed label stamps a change date.
			setDistance(val.replace("Km", "Mile"));
		}else{
			setDistance(val.replace("Mile", "Km"));
		}
	}

	public void updateProfileDataFromSync(String voiceProfile) {
		JSONObject rootObject = JSONUtils.getJSONObjectFromString(voiceProfile);

		// If caloriesList exists, Setting Calories Trigger
		String caloriesListVal = JSONUtils.getString(rootObject, "caloriesList");
		// Keys missing from the payload leave the current value alone. Each setter compares
		// against the current value, so while tracking is on an incoming value that differs
		// advances the change date.
		if (caloriesListVal != null) {
			setCalories(caloriesListVal);
		}
		// If elapsedTime exists, Setting Elapsed Time Trigger
		String elapsedTimeVal = JSONUtils.getString(rootObject, "elapsedTime");
		if (elapsedTimeVal != null) {
			setElapsedTime(elapsedTimeVal);
		}
		// If distanceList exists, Setting Distance Trigger
		String distanceVal = JSONUtils.getString(rootObject, "distanceList");
		if (distanceVal != null) {
			setDistance(distanceVal);
		}
	}

	/******************************************************************************************/
	/****************************** Profile Change DateTime Methods ***************************/
	/******************************************************************************************/

	public static final String TPREF_DATA_CHANGED_SINCE_LAST_SYNC = "hasprofiledatachanged";

	public boolean hasProfileDataChangedSinceSyncDate(Date lastSync) {
		DebugLog.i(TAG, "hasVoiceProfileDataChangedSinceSyncDate()");
		boolean changedSinceSync = false;
		// grab string representation of last date stored after last voice profile date update (if it exists)
		String dateCheckString = getStringValueForKey(TPREF_DATA_CHANGED_SINCE_LAST_SYNC);
		if (dateCheckString != null) {
			// Generate a date from the stored string
			Date storedChangeDate = DateUtil.dateFromUTCDateTimeString(dateCheckString);
			// Make sure to compare the correctly ordered dates
			int datevalue = storedChangeDate.compareTo(lastSync);
			DebugLog.i(TAG, "Comparing: " + storedChangeDate.toString() + " to " + lastSync.toString());
			// Only a stored change date strictly after lastSync reports a change. An equal date,
			// an earlier date or no stored date gives false, and lastSync must not be null.
			if (datevalue > 0) {
				// Changes have occurred since last voice profile sync.  Set flag
				changedSinceSync = true;
				DebugLog.i(TAG, "Date passed in is older than date stored.");
			} else {
				// No Change since data has occurred since last voice profile sync.
				DebugLog.i(TAG, "Date passed in is more recent than date stored.");
			}

		}
		return changedSinceSync;
	}

	public Date getProfileNextDataChangedDate() {
		DebugLog.i(TAG, "getProfileNextDataChangedDate()");
		Date currentDate = DateUtil.dateUTC();
		// grab last date stored after last voice profile date update (if it exists)
		String dateCheckString = getStringValueForKey(TPREF_DATA_CHANGED_SINCE_LAST_SYNC);
		if (dateCheckString != null) {
			// Generate a date from the stored string
			Date lastStoredDate = DateUtil.dateFromUTCDateTimeString(dateCheckString);
			// Make sure to compare the correctly ordered dates
			int datevalue = currentDate.compareTo(lastStoredDate);
			DebugLog.i(TAG, "Comparing: " + currentDate.toString() + " to " + lastStoredDate.toString());
			// When the clock reads at or before the last stored change date, the next date becomes
			// that stored date plus 1000 ms. This keeps each recorded change date later than the
			// one before it. Example: stored T and a current time of T or earlier give T + 1 s,
			// while a current time of T + 5 s gives T + 5 s.
			if (datevalue <= 0) {
				// the next date is one second after the last stored date
				DebugLog.i(TAG, "current time is not less than stored date");
				DebugLog.i(TAG, "Date before adding one second: " + lastStoredDate.toString());
				currentDate = DateUtil.addTimeInterval(lastStoredDate, 1000L);
				DebugLog.i(TAG, "Date after adding one second: " + currentDate.toString());
			} else {
				DebugLog.i(TAG, "current time is in descending order from stored date");
			}
		}
		return currentDate;
	}

	public void setProfileDataChangeDate(Date newDate) {
		DebugLog.i(TAG, "setProfileDataChangeDate()");
		setStringValueForKey(TPREF_DATA_CHANGED_SINCE_LAST_SYNC, DateUtil.formatDateUTC(newDate));
	}

	public void setProfileChangedIfValuesDifferent(String oldValue, String newValue) {
		// Nothing is recorded unless beginTrackingProfileDataChanges() was called on this
		// instance. init() runs from the constructor while tracking is still false, so first-run
		// defaults never stamp a change date.
		if (!isTrackingProfileChanges) {
			return;
		}

		// Check to see if we should update the Profile Changed
		// Assume there are no differences
		boolean differencesFound = false;
		// A null on exactly one side counts as a difference, and two nulls do not. The setters
		// pass getters such as getCalories() as the old value, and those fill in defaults. Storing
		// "100 Calories" over an absent calories key therefore counts as no change.
		if (oldValue != null && newValue == null || oldValue == null && newValue != null) {
			differencesFound = true;
		} else if (oldValue != null && newValue != null) {
			// only check values if they are not both null
			if (!oldValue.equals(newValue)) {
				differencesFound = true;
			}
		}
		
		if (differencesFound) {
			DebugLog.i(TAG, "setProfileChangedIfValuesDifferent: Values are different");
			setProfileDataChangeDate(getProfileNextDataChangedDate());
		} else {
			DebugLog.i(TAG, "setProfileChangedIfValuesDifferent: Values are not different");
		}
	}

	public void beginTrackingProfileDataChanges() {
		// Tracking belongs to the instance and starts off, so it has to be turned on again after
		// every getInstance(Context, int).
		isTrackingProfileChanges = true;
	}

	public void endTrackingProfileDataChanges() {
		isTrackingProfileChanges = false;
	}

	/******************************************************************************************/
	/***************************** Shared Preferences Action Methods **************************/
	/******************************************************************************************/

	// Method that allows for string values to be put into
	// SharedPreference
	void setStringValueForKey(String key, String value) {
		Editor edit = sp.edit();
		edit.putString(key, value);
		// commit preferences
		if (edit.commit()) {
			DebugLog.i(TAG, "putStringValueForKey: key = " + key + ": value = "
					+ value + " was successful");
		} else {
			DebugLog.e(TAG, "SEVERE: putStringValueForKey: key = " + key
					+ ": value = " + value + " was unsuccessful");
		}
	}

	// Method to get String preference
	String getStringValueForKey(String key) {
		return sp.getString(key, null);
	}

	// Method to get Boolean preference
	boolean getBoolValueForKey(String key) {
		// Unlike the overload below, a missing key reads as false here.
		boolean isOn = sp.getBoolean(key, false);
		DebugLog.i(TAG, "getBoolValForKey: key = " + key + ": is returning: "
				+ isOn);
		return isOn;
	}

	// Method to get the Boolean preference and if it doesn't exist use the default value
	private boolean getBoolValueForKey(String key, boolean defaultValue) {
		boolean returnBool = sp.getBoolean(key, defaultValue);
		DebugLog.i(TAG, "getBoolValForKey: key = " + key + ": is returning: " + returnBool);
		return returnBool;
	}

	void setBoolValueForKey(String key, boolean value) {
		Editor edit = sp.edit();
		edit.putBoolean(key, value);
		// Check for success or failure
		if (edit.commit()) {
			DebugLog.i(TAG, "putBoolValueForKey: key = " + key + ": value = "
					+ value + " was successful");
		} else {
			DebugLog.e(TAG, "SEVERE: putBoolValueForKey: key = " + key
					+ ": value = " + value + " was unsuccessful");
		}
	}

	// remove the entry for a string key
	void removeEntryForKey(String key) {
		Editor edit = sp.edit();
		edit.remove(key);
		// Check for success or failure
		if (edit.commit()) {
			DebugLog.i(TAG, "removeEntryForKey: key = " + key
					+ " was successful");
		} else {
			DebugLog.e(TAG, "SEVERE: removeEntryForKey: key = " + key
					+ " was unsuccessful");
		}
	}
	
	public boolean hasData(Context c) {
		
		boolean hasGoodPrefsFiles = true; //assume all is good.
		SharedPreferences spCardio = c.getSharedPreferences(WorkoutProfile.WORKOUT_PREFERENCES_CARDIO, Context.MODE_PRIVATE);
		SharedPreferences spRun = c.getSharedPreferences(WorkoutProfile.WORKOUT_PREFERENCES_RUN, Context.MODE_PRIVATE);
		SharedPreferences spWalk = c.getSharedPreferences(WorkoutProfile.WORKOUT_PREFERENCES_WALK, Context.MODE_PRIVATE);
		SharedPreferences spHike = c.getSharedPreferences(WorkoutProfile.WORKOUT_PREFERENCES_HIKE, Context.MODE_PRIVATE);
		SharedPreferences spBike = c.getSharedPreferences(WorkoutProfile.WORKOUT_PREFERENCES_BIKE, Context.MODE_PRIVATE);
		SharedPreferences spSpin = c.getSharedPreferences(WorkoutProfile.WORKOUT_PREFERENCES_SPIN, Context.MODE_PRIVATE);
    SharedPreferences spOther = c.getSharedPreferences(WorkoutProfile.WORKOUT_PREFERENCES_OTHER, Context.MODE_PRIVATE);
		
		// True only when all seven files each hold at least one entry. Opening a file by name adds
		// no entries, so a profile that was never written counts as missing.
		if(spCardio.getAll().isEmpty() ||
				spRun.getAll().isEmpty() ||
				spWalk.getAll().isEmpty() ||
				spHike.getAll().isEmpty() ||
				spBike.getAll().isEmpty() ||
				spSpin.getAll().isEmpty() ||
        spOther.getAll().isEmpty()) {
			hasGoodPrefsFiles = false; //not all files exist 
		}
		
		return hasGoodPrefsFiles;
	}

}
