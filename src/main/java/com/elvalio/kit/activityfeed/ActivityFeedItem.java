/*
 * Holds one activity feed entry as a flat map of string keys to string values, where the stored
 * category value decides which group of keys means anything. An item is filled either from a
 * Workout, which sets the category itself, or by one of the load methods copying fields from a
 * JSON summary object. The load methods set no category, so the caller must store one through
 * setValue before getId or getDate can find the right keys. getActivityFeedItemType turns the
 * category into the enum, and getId and getDate switch on that type to read the ID or date key for
 * that type.
 */
package com.elvalio.kit.activityfeed;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.util.DateUtil;
import com.elvalio.kit.workout.Workout;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * ActivityFeedItem Class
 * Describes an activity feed item.
 * The item is described with a set of key/values; its type is taken
 * from the category value.
 */

public class ActivityFeedItem
{
    /**
     * Log tag for the DebugLog errors written when the copy constructor drops an entry.
     */
    private final static String TAG = "ActivityFeedItem";

    /**
     * The item's only state; keys are the constants below, and its category entry selects the item
     * type.
     */
    private Map<String, String> dictSummaryKeyValues;

    //
    // ActivityFeedItem
    //
    public ActivityFeedItem()
    {
        // A new empty item has no category, so its type reads as Unknown until one is set.
        dictSummaryKeyValues = new HashMap<String, String>();
    }

    /**
     * Builds a separate map, so later setValue calls on either item leave the other unchanged.
     */
    public ActivityFeedItem(ActivityFeedItem sourceItem)
    {
        dictSummaryKeyValues = new HashMap<String, String>();
        
        for (Map.Entry<String, String> entry : sourceItem.dictSummaryKeyValues.entrySet())
        {
            // Concatenating with an empty string turns a null key or value into the four-letter
            // text null, so the equals checks below are what filter them out. An entry whose real
            // key or value is that text is skipped too.
            String key = "" + entry.getKey();
            String value = "" + entry.getValue();
            // Both checks run even after one fails, so an entry with a null key and a null value
            // logs two errors.
            boolean valid = true;

            if ((key == null) || (key.equals("null")))
            {
                valid = false;
                DebugLog.e(TAG,"Entry Key is null: " + entry);
            }
            if ((value == null) || (value.equals("null")))
            {
                valid = false;
                DebugLog.e(TAG,"Entry Value is null: " + entry);
            }

            // A skipped entry is simply absent from the copy; nothing is put in its place.
            if (valid)
            {
                dictSummaryKeyValues.put(key, value);
            }
        }
        
    }

    /**
     * Category is stored first, so the item reads as the Workout type whatever the later values
     * turn out to be.
     */
    public ActivityFeedItem(Workout aWorkout)
    {
        dictSummaryKeyValues = new HashMap<String, String>();
        // Sets workoutDate, workoutID, workoutCalories, workoutDistanceMiles,
        // workoutDurationSeconds, workoutType and category=workout
        setValue(kActivityFeedItem_CategoryValue_Workout, kActivityFeedItem_Category);
        String workoutType   = aWorkout.getWorkoutTypeDef().getWebLockerWorkoutType();
        // Same pattern that getDate parses, so a date built here can be read back by getDate.
        String startTime     = DateUtil.formatDate(aWorkout.getStartTime(), "yyyy-MM-dd'T'HH:mm:ss");
        String workoutID     = aWorkout.getWorkoutId();
        float totalTime      = aWorkout.getElapsedTimeValue();
        float totalDistance  = aWorkout.getTotalDistanceValue();
        // Calories arrive already as text and are stored unchanged; if any of these values is
        // null, setValue leaves that key out.
        String totalCalories = aWorkout.getCalories();

        // %f writes six decimal places, so 1800.0 seconds becomes 1800.000000. Without a Locale
        // argument, String.format uses the default format locale, which may use a comma as the
        // decimal separator.
        String durationSeconds = String.format("%f", totalTime);
        String distanceMiles  = String.format("%f", totalDistance);
        setValue(startTime, kActivityFeedItem_WorkoutDate);
        setValue(workoutID, kActivityFeedItem_WorkoutID);
        setValue(totalCalories, kActivityFeedItem_WorkoutCalories);
        setValue(distanceMiles, kActivityFeedItem_WorkoutDistanceMiles);
        setValue(durationSeconds, kActivityFeedItem_WorkoutDurationSeconds);
        setValue(workoutType, kActivityFeedItem_WorkoutType);
    }
    
    /**
     * Unknown covers both a missing category and a category that matches none of the known values.
     */
    public enum ActivityFeedItemType
    {
        Unknown,
        Workout,
        Message,
        Goal,
        Story
    };

    //
    // ActivityFeedItem Keys
    //
    public static final String kActivityFeedItem_KeyValuesKey = "keyValues";

    // Client-side ID of a workout (loaded from the server's client_id)
    public static final String kActivityFeedItem_WorkoutTempID            = "workoutTempID";

    /**
     * The value under this key decides the item type; it must equal one of the category values
     * below, compared exactly and case-sensitively.
     */
    public static final String kActivityFeedItem_Category = "category";

    // Activity Category values
    public static final String kActivityFeedItem_CategoryValue_Workout = "workout";
    public static final String kActivityFeedItem_CategoryValue_Message = "message";
    public static final String kActivityFeedItem_CategoryValue_Story   = "story";
    /**
     * Items with this category are treated as the Story type too, so they use the story ID and
     * date keys.
     */
    public static final String kActivityFeedItem_CategoryValue_ReferencedStory   = "referenced_story";
    public static final String kActivityFeedItem_CategoryValue_Goal    = "goal";

    // Workout Entry
    public static final String kActivityFeedItem_WorkoutID              = "workoutID";
    public static final String kActivityFeedItem_WorkoutDate            = "workoutDate";
    public static final String kActivityFeedItem_WorkoutCalories        = "workoutCalories";
    public static final String kActivityFeedItem_WorkoutDurationSeconds = "workoutDurationSeconds";
    public static final String kActivityFeedItem_WorkoutDistanceMiles   = "workoutDistanceMiles";
    public static final String kActivityFeedItem_WorkoutType            = "workoutType";
    public static final String kActivityFeedItem_WorkoutTitle            = "workoutTitle";
    public static final String kActivityFeedItem_WorkoutComments         = "workoutComments";
    public static final String kActivityFeedItem_WorkoutWeather          = "workoutWeather";
    public static final String kActivityFeedItem_WorkoutMood             = "workoutMood";
    public static final String kActivityFeedItem_WorkoutIntensity        = "workoutIntensity";
    public static final String kActivityFeedItem_WorkoutRating           = "workotRating";
    public static final String kActivityFeedItem_WorkoutShareID          = "workoutShareId";

    // Message Entry
    public static final String kActivityFeedItem_MessageID     = "messageID";
    public static final String kActivityFeedItem_MessageDate   = "messageDate";
    public static final String kActivityFeedItem_MessageText   = "messageText";
    public static final String kActivityFeedItem_MessageLike   = "messageLike";
    public static final String kActivityFeedItem_MessageTitle  = "messageTitle";
    
    // Goals Entry
    // - Date uses key goalCreationDate
    public static final String kActivityFeedItem_GoalID              = "goalID";
    public static final String kActivityFeedItem_GoalHealthMeasure   = "goalHealthMeasure";
    public static final String kActivityFeedItem_GoalPeriodTargetValue  = "goalPeriodTargetValue";
    public static final String kActivityFeedItem_GoalDateRange        = "goalDateRange";
    public static final String kActivityFeedItem_GoalDescription      = "goalDescription";
    public static final String kActivityFeedItem_GoalCreationDate     = "goalCreationDate";
    public static final String kActivityFeedItem_GoalHealthType = "goalHealthType";
    public static final String kActivityFeedItem_GoalName = "goalName";
    public static final String kActivityFeedItem_GoalUnits = "goalUnits";
    public static final String kActivityFeedItem_GoalTargetValue = "goalTargetValue";
    public static final String kActivityFeedItem_GoalPeriod = "goalPeriod";

    // Story Entry
    public static final String kActivityFeedItem_StoryID              = "storyID";
    public static final String kActivityFeedItem_StoryDate            = "storyDate";
    public static final String kActivityFeedItem_StoryCategory        = "storyCategory";
    public static final String kActivityFeedItem_StoryHeadline        = "storyHeadline";
    public static final String kActivityFeedItem_StoryTeaser        = "storyTeaser";


    // Summary Metrics
    public static final int ACTIVITYFEEDITEM_METRICVALUE_UNDEFINED = -1; // Negative value signifies no metric value


    //
    // loadWorkoutValues
    //
    public void loadWorkoutValues(JSONObject summaryObject)
    {
        // Load key values
        setValue(JSONUtils.getString(summaryObject, "workout_id"), kActivityFeedItem_WorkoutID);
        // Each JSON field is copied under its item key through setValue, so a field for which
        // JSONUtils.getString yields null leaves any existing value for that key in place. The
        // server's client_id is kept under the temporary workout ID key.
        setValue(JSONUtils.getString(summaryObject, "client_id"), kActivityFeedItem_WorkoutTempID);
        setValue(JSONUtils.getString(summaryObject, "workoutDate"), kActivityFeedItem_WorkoutDate);
        setValue(JSONUtils.getString(summaryObject, "durationSeconds"), kActivityFeedItem_WorkoutDurationSeconds);
        setValue(JSONUtils.getString(summaryObject, "workoutType"), kActivityFeedItem_WorkoutType);
        setValue(JSONUtils.getString(summaryObject, "calories"), kActivityFeedItem_WorkoutCalories);
        setValue(JSONUtils.getString(summaryObject, "distanceMiles"), kActivityFeedItem_WorkoutDistanceMiles);
        setValue(JSONUtils.getString(summaryObject, "comments"), kActivityFeedItem_WorkoutComments);
        setValue(JSONUtils.getString(summaryObject, "title"), kActivityFeedItem_WorkoutTitle);
        setValue(JSONUtils.getString(summaryObject, "weather"), kActivityFeedItem_WorkoutWeather);
        setValue(JSONUtils.getString(summaryObject, "mood"), kActivityFeedItem_WorkoutMood);
        setValue(JSONUtils.getString(summaryObject, "intensity"), kActivityFeedItem_WorkoutIntensity);
        setValue(JSONUtils.getString(summaryObject, "rating"), kActivityFeedItem_WorkoutRating);
        setValue(JSONUtils.getString(summaryObject, "shareId"), kActivityFeedItem_WorkoutShareID);
    }

    //
    // loadMessageValues
    //
    public void loadMessageValues(JSONObject summaryObject)
    {
        // The message ID comes from the feedID field; this loader sets no category, so the caller
        // must set message for getId and getDate to read these keys.
        setValue(JSONUtils.getString(summaryObject, "feedID"), kActivityFeedItem_MessageID);
        setValue(JSONUtils.getString(summaryObject, "creationDate"), kActivityFeedItem_MessageDate);
        setValue(JSONUtils.getString(summaryObject, "message"), kActivityFeedItem_MessageText);
        setValue(JSONUtils.getString(summaryObject, "like"), kActivityFeedItem_MessageLike);
        setValue(JSONUtils.getString(summaryObject, "title"), kActivityFeedItem_MessageTitle);
    }

    //
    // loadGoalValues
    //
    public void loadGoalValues(JSONObject summaryObject)
    {
        // Goals also take their ID from feedID. goal_creation_date is the key getDate reads for
        // the Goal type.
        setValue(JSONUtils.getString(summaryObject, "feedID"), kActivityFeedItem_GoalID);
        setValue(JSONUtils.getString(summaryObject, "goal_creation_date"), kActivityFeedItem_GoalCreationDate);
        setValue(JSONUtils.getString(summaryObject, "goal_name"), kActivityFeedItem_GoalName);
        setValue(JSONUtils.getString(summaryObject, "goal_description"), kActivityFeedItem_GoalDescription);
        setValue(JSONUtils.getString(summaryObject, "healthType"), kActivityFeedItem_GoalHealthType);
        setValue(JSONUtils.getString(summaryObject, "targetValue"), kActivityFeedItem_GoalTargetValue);
        setValue(JSONUtils.getString(summaryObject, "healthMeasure"), kActivityFeedItem_GoalHealthMeasure);
        setValue(JSONUtils.getString(summaryObject, "periodTargetValue"), kActivityFeedItem_GoalPeriodTargetValue);
        setValue(JSONUtils.getString(summaryObject, "units"), kActivityFeedItem_GoalUnits);
        setValue(JSONUtils.getString(summaryObject, "dateRange"), kActivityFeedItem_GoalDateRange);
        setValue(JSONUtils.getString(summaryObject, "period"), kActivityFeedItem_GoalPeriod);
    }

    //
    // loadStoryValues
    //
    public void loadStoryValues(JSONObject summaryObject)
    {
        // The story ID is taken from story_path, and event_date becomes the date that getDate
        // parses for stories.
        setValue(JSONUtils.getString(summaryObject, "story_path"), kActivityFeedItem_StoryID);
        setValue(JSONUtils.getString(summaryObject, "event_date"), kActivityFeedItem_StoryDate);
        setValue(JSONUtils.getString(summaryObject, "category"), kActivityFeedItem_StoryCategory);
        setValue(JSONUtils.getString(summaryObject, "headline"), kActivityFeedItem_StoryHeadline);
        setValue(JSONUtils.getString(summaryObject, "teaser"), kActivityFeedItem_StoryTeaser);
    }

    //
    // setValue
    //
    public void setValue(String value, String forKey)
    {
        // A null value or key is ignored, not stored, so a later valueForKey returning null always
        // means the key was never set. A repeated key overwrites the earlier value.
        if ((value != null) && (forKey != null))
        {
            dictSummaryKeyValues.put(forKey, value);
        }
    }

    //
    // valueForKey
    //
    public String valueForKey(String key)
    {
        // Returns null when the key is absent, for example a goal key asked of a workout item.
        return dictSummaryKeyValues.get(key);
    }
    
    /**
     * Picks the ID key from the item type. Unknown returns the literal text unknown, while a known
     * type whose ID key was never set returns null. For example, category goal returns the value
     * stored from feedID by loadGoalValues.
     */
    public String getId() {
    	
    	String result = null;
    	switch (this.getActivityFeedItemType()) {
        	case Goal:
        		result = valueForKey(kActivityFeedItem_GoalID);
        		break;
        	case Message:
        		result = valueForKey(kActivityFeedItem_MessageID);
        		break;
        	case Story:
        		result = valueForKey(kActivityFeedItem_StoryID);
        		break;
        	case Workout:
        		result = valueForKey(kActivityFeedItem_WorkoutID);
        		break;
        	case Unknown:
        		result = "unknown";
        		break;
    	}
    	
    	return result;
    }
    
    /**
     * Reads the date key for the item's type and parses it with the pattern the Workout
     * constructor writes. Unknown has no case here, so dateString stays null and the method
     * returns null without parsing.
     */
    public Date getDate() {
    	
    	String dateString = null;
    	switch (this.getActivityFeedItemType()) {
        	case Goal:
        		dateString = valueForKey(kActivityFeedItem_GoalCreationDate);
        		break;
        	case Message:
        		dateString = valueForKey(kActivityFeedItem_MessageDate);
        		break;
        	case Story:
        		dateString = valueForKey(kActivityFeedItem_StoryDate);
        		break;
        	case Workout:
        		dateString = valueForKey(kActivityFeedItem_WorkoutDate);
        		break;
    	}
    	
    	Date result = null;
    	if (dateString != null) {
    		// Only reached when the type-specific date key holds a value; the outcome for text in
    		// another format depends on DateUtil.dateFromString.
    		result = DateUtil.dateFromString(dateString, "yyyy-MM-dd'T'HH:mm:ss");
    	}
    	
    	
    	return result;
    }
    
    //
    // getActivityFeedItemType
    //   Returns the type of the feed item
    //
    public ActivityFeedItemType getActivityFeedItemType()
    {
        // This starting value is always replaced, since every branch below assigns result.
        ActivityFeedItemType result = ActivityFeedItemType.Workout;

        String category = valueForKey(kActivityFeedItem_Category);
        // An item with no category entry, such as one freshly built with the empty constructor,
        // reads as Unknown.
        if (category == null)
        {
            // No category, probably an error
            result = ActivityFeedItemType.Unknown;
        }
        else if (category.equals(kActivityFeedItem_CategoryValue_Workout))
        {
            result = ActivityFeedItemType.Workout;
        }
        else if (category.equals(kActivityFeedItem_CategoryValue_Goal))
        {
            result = ActivityFeedItemType.Goal;
        }
        else if (category.equals(kActivityFeedItem_CategoryValue_Message))
        {
            result = ActivityFeedItemType.Message;
        }
        else if (
        		category.equals(kActivityFeedItem_CategoryValue_Story) 
        		|| category.equals(kActivityFeedItem_CategoryValue_ReferencedStory)
        	)
        {
            result = ActivityFeedItemType.Story;
        }
        else
        {
            result = ActivityFeedItemType.Unknown;
        }
        
        return result;
    }
}
