/*
 * Collects an ordered list of named audio clips that together make one spoken message, along with
 * the time the message was started. Callers call begin() first, chain addClipComponent once per
 * clip, may close with end(), and then call play() to hand the whole message to the VoiceFeedback
 * queue. The String constants are the clip names callers pass in, and the int constants are
 * numbered event codes. messageComponentsAsString turns the same clip list into text by looking
 * each clip up among the app's string resources, falling back to the raw clip name.
 */
package com.elvalio.app.voice;

import android.content.Context;
import android.content.res.Resources;

import com.elvalio.kit.development.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class VoiceMessage {

    private static final String TAG = "VoiceMessage";
    private Context context;
    /**
     * Clip names passed to addClipComponent. Numbers from one to ninety are numerals ("1" to "19"
     * and the tens), which convertSoundBasedNumbers matches and messageComponentsAsString partly
     * rewrites; ZERO and the remaining clips are words.
     */
    public static final String ZERO = "Zero";
    public static final String ONE = "1";
    public static final String TWO = "2";
    public static final String THREE = "3";
    public static final String FOUR = "4";
    public static final String FIVE = "5";
    public static final String SIX = "6";
    public static final String SEVEN = "7";
    public static final String EIGHT = "8";
    public static final String NINE = "9";
    public static final String TEN = "10";
    public static final String ELEVEN = "11";
    public static final String TWELVE = "12";
    public static final String THIRTEEN = "13";
    public static final String FOURTEEN = "14";
    public static final String FIFTEEN = "15";
    public static final String SIXTEEN = "16";
    public static final String SEVENTEEN = "17";
    public static final String EIGHTEEN = "18";
    public static final String NINETEEN = "19";
    public static final String TWENTY = "20";
    public static final String THIRTY = "30";
    public static final String FOURTY = "40";
    public static final String FIFTY = "50";
    public static final String SIXTY = "60";
    public static final String SEVENTY = "70";
    public static final String EIGHTY = "80";
    public static final String NINETY = "90";
    public static final String HUNDRED = "Hundred";
    public static final String THOUSAND = "Thousand";
    public static final String HOUR = "Hour";
    public static final String HOURS = "Hours";
    public static final String MINUTE = "Minute";
    public static final String MINUTES = "Minutes";
    public static final String SECOND = "Second";
    public static final String SECONDS = "Seconds";
    public static final String MILE = "Mile";
    public static final String MILES = "Miles";
    public static final String POINT = "Point";
    public static final String KILOMETER = "Kilometer";
    public static final String KILOMETERS = "Kilometers";
    public static final String BPM = "BPM";
    public static final String RPM = "RPM";
    public static final String CALORIES_PER_MINUTE = "CaloriesPerMinute";
    public static final String KUDOS = "Kudos";
    public static final String AND = "And";
    public static final String OH = "Oh";
    public static final String DIGIFIT = "Digifit";
	public static final String HEARTRATE = "Heartrate";
	public static final String PACE = "Pace";
    public static final String MAX = "Max";
	public static final String SPEED = "Speed";
	public static final String SPEED_UP = "SpeedUp";
	public static final String CALORIES = "Calories";
	public static final String BURNED = "Burned";
	public static final String DISTANCE = "Distance";
	public static final String WATTS = "Watts";
	public static final String TOTAL = "Total";
	public static final String INTERVAL = "Interval";
	public static final String TIME = "Time";
	public static final String ELAPSED = "Elapsed";
	public static final String TARGET = "Target";
	public static final String ZONE = "Zone";
    public static final String EXITING = "Exiting";
	public static final String ENTERING = "Entering";
	public static final String IN = "In";
	public static final String ABOVE = "Above";
	public static final String BELOW = "Below";
	public static final String INCREASE_EFFORT = "IncreaseEffort";
	public static final String DECREASE_EFFORT = "DecreaseEffort";
	public static final String PICK_IT_UP = "PickItUp";
	public static final String SLOW_DOWN = "SlowDown";
	public static final String GOOD_JOB = "GoodJob";
    public static final String HAD = "had";
	public static final String LEFT = "Left";
	public static final String RECOVERY = "Recovery";
	public static final String LEAVING = "Leaving";
	public static final String AT_A_GIRL = "AtAGirl";
	public static final String AT_A_BOY = "AtABoy";
	public static final String CONTINUE_IN = "ContinueIn";
	public static final String PREPARE = "Prepare";
	public static final String ALMOST_FINISHED = "AlmostFinished";
	public static final String AN = "an";
	public static final String HALF = "Half";
	public static final String WOOHOO = "Woohoo";
	public static final String OF = "of";
	public static final String PER = "Per";
	public static final String QUARTER = "Quarter";
	public static final String CONGRATULATIONS = "Congratulations";
	public static final String A_NEW = "ANew";
	public static final String PERSONAL_BEST = "PersonalBest";
	public static final String MAXIMUM = "Maximum";
	public static final String AVERAGE = "Average";
	public static final String BATTERY_LEVEL_LOW = "BatteryLevelLow";
	public static final String STRIDES = "Strides";
    public static final String LETS_GO = "LetsGo";
    public static final String ENDURANCE_ENERGY_ZONE = "EnduranceEnergyZone";
    public static final String INTERVAL_ENERGY_ZONE = "IntervalEnergyZone";
    public static final String RECOVERY_ENERGY_ZONE = "RecoveryEnergyZone";
    public static final String RACEDAY_ENERGY_ZONE = "RacedayEnergyZone";
    public static final String STRENGTH_ENERGY_ZONE = "StrengthEnergyZone";
    public static final String PERSONAL_RECORD = "PersonalRecord";
    public static final String RECORD = "Record";
    public static final String REVOLUTIONS = "Revolutions";
    public static final String STARTED = "Started";
    public static final String COMPLETED = "Completed";
    public static final String PAUSED = "Paused";
    public static final String RESUMED = "Resumed";
    public static final String ENTER = "Enter";
    public static final String FROM = "From";
    public static final String TO = "To";
    public static final String STEPS = "Steps";
    public static final String TOTALS = "Totals";
    public static final String WORKOUT = "Workout";
    public static final String SERIES = "Series";
    public static final String SUMMARY = "Summary";
    public static final String COMPLETE = "Complete";
    public static final String ERROR = "Error";
    public static final String WARNING = "Warning";
    public static final String CONGRATULATIONS_1 = "Congratulations1";
    public static final String PREPARE_TO_ENTER_ZONE = "PrepareToEnterZone";
    public static final String ENTERING_TARGET_ZONE = "EnteringTargetZone";
    public static final String IN_TARGET_ZONE = "InTargetZone";
    public static final String ABOVE_TARGET_ZONE = "AboveTargetZone";
    public static final String SENSOR_DISCONNECTED = "SensorDisconnected";
    public static final String SENSOR_RECONNECTED = "SensorReconnected";
    public static final String YOU = "You";
    public static final String DESCENDING = "Descending";
    public static final String YOU_DID_IT = "YouDidIt";
    public static final String YOU_ROCK = "YouRock";
    public static final String WORKOUT_COMPLETE = "WorkoutComplete";
    public static final String WORKOUT_STARTED_VOICE = "WorkoutStarted";
    public static final String PACE_ZONE = "PaceZone";

    public static final String CURRENT = "Current";

    public static final String SOUND_PURR = "Purr";
    public static final String SOUND_SOSUMI = "Sosumi";


    /**
     * Clip names in speaking order. The list is null until begin() or setVoiceMessageComponents
     * assigns it, so addClipComponent, messageClipCount and messageComponentsAsString throw
     * NullPointerException if called first.
     */
    private List<String> voiceMessageComponents;
    /**
     * Wall-clock milliseconds taken when begin() last ran, unless replaced through
     * setMessageTimestamp.
     */
    private long messageTimestamp;
    private int messageType;
    
    
    /**
     * Event codes 1 to 13. They are not final, so they are not compile-time constants and cannot
     * be used as switch case labels.
     */
    public static int WORKOUT_STARTED = 1;
    public static int WORKOUT_ENDED = 2;
    public static int WORKOUT_PAUSED = 3;
    public static int WORKOUT_RESUMED = 4;
    public static int WORKOUT_TRIGGER_ELAPSED_TIME = 5;
    public static int WORKOUT_TRIGGER_DISTANCE = 6;
    public static int WORKOUT_TRIGGER_CALORIES_BURNED = 7;
    public static int WORKOUT_TRIGGER_ENTERED_ZONE = 8;
    public static int WORKOUT_TRIGGER_LEFT_ZONE = 9;
    public static int WORKOUT_TRIGGER_ABOVE_MAX_HEART_RATE = 10;
    public static int WORKOUT_TRIGGER_INTERVAL_CHANGE_COMING_UP = 11;
    public static int WORKOUT_TRIGGER_INTERVAL_CHANGE_JUST_HAPPENED = 12;
    public static int WORKOUT_TRIGGER_INTERVAL_GRACE_PERIOD_OVER = 13;

	

    public VoiceMessage(Context context) {
        // Keeps only the application context, so a message that waits in the playback queue does
        // not hold a caller's Activity reachable.
        this.context = context.getApplicationContext();
    }

    /**
     * Starts or restarts a message: it stamps the current time and swaps in a new empty list, so
     * any clips added before are dropped. Must run before the first addClipComponent.
     */
    public VoiceMessage begin() {

        messageTimestamp = System.currentTimeMillis();
        voiceMessageComponents = new ArrayList<>();
        return this;

	}
    
    /**
     * Returns this unchanged so a builder chain can close with it; it neither plays nor enqueues
     * anything.
     */
    public VoiceMessage end() {
        return this;
    }

    /**
     * Appends one clip at the end and logs it, returning this so calls chain. The name is not
     * checked against any known clip.
     */
    public VoiceMessage addClipComponent(String clipName) {
        voiceMessageComponents.add(clipName);

        DebugLog.i(TAG, voiceMessageComponents.get(voiceMessageComponents.size()-1));
        return this;

    }

    public void play() {
        // Passes this message object to enqueueVoiceMessage on the VoiceFeedback instance for the
        // stored application context.
        VoiceFeedback.getInstance(context).enqueueVoiceMessage(this);
    }

    /**
     * Builds readable text by resolving each clip to a string resource and joining the results
     * with one trailing space after each, so a non-empty result ends in a space and an empty list
     * gives an empty string.
     */
    public String messageComponentsAsString() {
        String allData = "";
        for (int i = 0; i < voiceMessageComponents.size(); i++) {
            String stringValue = voiceMessageComponents.get(i);

            // Tens numerals become words so they can match resource names such as forty; "40"
            // turns into "forty" and is looked up under that name. replace acts on substrings, so
            // a "20" to "90" inside a longer clip is rewritten too.
            stringValue = stringValue.replace("20", "twenty");
            stringValue = stringValue.replace("30", "thirty");
            stringValue = stringValue.replace("40", "forty");
            stringValue = stringValue.replace("50", "fifty");
            stringValue = stringValue.replace("60", "sixty");
            stringValue = stringValue.replace("70", "seventy");
            stringValue = stringValue.replace("80", "eighty");
            stringValue = stringValue.replace("90", "ninety");

            // getIdentifier returns 0 when no string resource has this lowercased name;
            // getString(0) then throws NotFoundException, which sends the clip to the catch
            // branch.
            int stringId =  context.getResources().getIdentifier(stringValue.toLowerCase(), "string", context.getPackageName());

            try {
                String a =  context.getResources().getString(stringId);
                DebugLog.e("String Data", " "+a);
                allData = allData + a + " ";
            }catch (Resources.NotFoundException desc){
                // The fallback appends the clip as it was first added, not the rewritten lowercase
                // key, so a clip "7" with no matching resource appears as "7".
                DebugLog.e("String Data", " "+stringValue.toLowerCase());
                allData = allData + voiceMessageComponents.get(i) + " ";
            }
        }

        return allData;

    }

    /**
     * Number of clips added since begin(), or in the list last set.
     */
    public int messageClipCount() {
        return voiceMessageComponents.size();
    }

    /**
     * Returns the field itself, not a copy, so changes made through the returned list change this
     * message.
     */
    public List<String> getVoiceMessageComponents() {
        return voiceMessageComponents;
    }

    /**
     * Replaces the clip list with the caller's list; later addClipComponent calls append to that
     * same list. Passing null makes the other list methods throw.
     */
    public void setVoiceMessageComponents(ArrayList<String> voiceMessageComponents) {
        this.voiceMessageComponents = voiceMessageComponents;
    }

    public long getMessageTimestamp() {
        return messageTimestamp;
    }

    /**
     * Overrides the time stamped by begin(); the next begin() overwrites it again.
     */
    public void setMessageTimestamp(long messageTimestamp) {
        this.messageTimestamp = messageTimestamp;
    }

}
