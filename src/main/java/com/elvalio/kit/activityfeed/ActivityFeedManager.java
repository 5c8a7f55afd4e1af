/*
 * Keeps one shared, lock-guarded list of activity feed items, stores it to a file through
 * FileUtil, and refills it from a Weblocker feed response. getInstance builds the single instance
 * and loads the stored archive; readers get counts or copied items under the lock. A sync object
 * from getSyncingInstance builds a page-1 GET request. Its responseFromGet broadcasts a start
 * notice, saves an empty archive, parses each record into a typed item, saves again, and
 * broadcasts an end notice. updateItem rewrites one workout's ids in place and broadcasts a
 * change.
 */
package com.elvalio.kit.activityfeed;

import android.content.Context;

import com.elvalio.app.api.Weblocker;
import com.elvalio.app.api.WeblockerRequest;
import com.elvalio.app.api.WeblockerResponse;
import com.elvalio.kit.datamodel.DataModelBroadcaster;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.filestorage.FileUtil;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.util.DateUtil;
import com.elvalio.kit.weblocker.WeblockerSync;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;

/**
 * Maintains a collection of items for the activity feed.
 */
public class ActivityFeedManager implements DataModelBroadcaster {


    /**
     * Nested class that maps the request parameters for the jsonForGetRequest
     * function in the Sync object.
     */
    public static class ActivityFeedRequest extends WeblockerRequest {
        /**
         * Creates the params map on the first call only, so several keys can build up on one
         * request; a repeated key replaces the earlier value.
         */
        public void setActivityParams(String key, String value) {
            if (params == null) {
                params = new HashMap<>();
            }

            params.put(key, value);
        }
    }


    private static final String TAG = "ActivityFeedManager";
    private static final String archiveFileName = "itmp_ActivityFeedManager.json";

    // Weblocker Activity Feed Item Keys
    public static final String kActivityFeedItem_WebLockerCategoryKey = "category";

    // Weblocker API calls

    private static final String ACTIVITY_FEED_GET = "feed/list_feed_entries";

    /**
     * Both are static: the first getInstance call fixes the instance, and the constructor stores
     * its application context for all later file access and broadcasts.
     */
    private static ActivityFeedManager instance = null;
    private static Context context;

    /**
     * Computed once from a TypeToken so the stored archive's full type is available to the
     * archive's getType and, through it, to FileUtil.
     */
    private static final Type archiveType = new TypeToken<ActivityFeedManagerArchive>(){}.getType();

    private ActivityFeedManagerArchive archive;

    /**
     * Guards archive and its list. Methods whose names start with an underscore expect the caller
     * to hold it already; being reentrant, it can be taken again by the thread that holds it.
     */
    private Lock activityFeedLock;


    /**
     * Notification flag for anyone listening to local
     * broadcasts on this object.
     */

    public static final String DataModel_ActivityFeedChanged = "activity-feed-changed";
    public static final String DataModel_ActivityFeedSyncStarted = "activity-feed-sync-started";
    public static final String DataModel_ActivityFeedSyncEnded = "activity-feed-sync-ended";

    /**
     * Synchronized so two threads cannot both see null and build two instances; loadArchive then
     * replaces the empty archive made by the constructor.
     */
    public synchronized static ActivityFeedManager getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new ActivityFeedManager(context);
            instance.loadArchive();
        }

        return instance;
    }

    private ActivityFeedManager(Context context)
    {
        // The application context lives as long as the process, so keeping it in a static field
        // does not hold on to the caller's own context.
        ActivityFeedManager.context = context.getApplicationContext();

        this.activityFeedLock = new ReentrantLock();

        this.archive = new ActivityFeedManagerArchive();
    }


    /**
     * Clear the activity feed and remove the archive.
     */

    public void clear() {
        // Holding the lock across the delete and the reset means no reader sees the step between
        // them. _resetArchive saves an empty archive, so the file exists again, empty, afterwards.
        this.activityFeedLock.lock();

        // delete the file
        FileUtil.deleteFile(context, archiveFileName);

        // reset the data model
        this._resetArchive();

        this.activityFeedLock.unlock();
    }

    /**
     * Reset the feed manager archive.
     * (Assumes the caller has the lock)
     */

    private void _resetArchive()
    {
        this.archive = new ActivityFeedManagerArchive();
        this._saveArchive();
    }

    private void loadArchive()
    {
        // The blank archive passed in supplies the file name and type used for reading; a null
        // result falls back to an empty archive.
        this.archive = (ActivityFeedManagerArchive)FileUtil.unarchiveObjectFromFile(ActivityFeedManager.context, new ActivityFeedManagerArchive());
        if (this.archive == null)
        {
	    this.archive = new ActivityFeedManagerArchive();
        }
    }

    /**
     * Writes the whole archive each time; callers hold the lock so the list does not change while
     * it is written.
     */
    private void _saveArchive()
    {
        FileUtil.archiveObjectToFile(context, archive);
    }

    /**
     * Get the number of items in the feed.
     */
    public int getNum()
    {
        int nReturn = 0;
        this.activityFeedLock.lock();
	    nReturn = this.archive.aryFeedItems.size();
        this.activityFeedLock.unlock();
        return nReturn;
    }

    /**
     * Get a copy of every activity feed item.
     * Use a copy so that users of the api do not accidentally alter our copy.
     */
    public ArrayList<ActivityFeedItem> queryAllFeedItems() {
        // Each item is rebuilt through the ActivityFeedItem copy constructor while locked, and the
        // returned list is new, so callers adding or removing entries leave the archive untouched.
        ArrayList<ActivityFeedItem> retList = new ArrayList<ActivityFeedItem>();
        this.activityFeedLock.lock();
        for (ActivityFeedItem tempItem : this.archive.aryFeedItems) {
            ActivityFeedItem retItem = new ActivityFeedItem(tempItem);
            retList.add(retItem);
        }
        this.activityFeedLock.unlock();
        return retList;
    }

    /**
     * Only the first item whose workoutID equals oldWorkoutId is changed; the save and the change
     * broadcast happen only when a match is found.
     */
    public void updateItem(String oldWorkoutId, String newWorkoutId,
			   String newShareId) {
	this.activityFeedLock.lock();
	// find item with id that matches requested
	for (ActivityFeedItem item : this.archive.aryFeedItems) {
	    if (item.valueForKey("workoutID").equals(oldWorkoutId)) {
		item.setValue("workoutID",newWorkoutId);
		item.setValue("workoutShareId",
			      newShareId);
		this._saveArchive();
		DataModelBroadcaster.Notify.notifyDataModelChanged(context,DataModel_ActivityFeedChanged,
								   oldWorkoutId,newWorkoutId,newShareId);
		break;
	    }
	}
	this.activityFeedLock.unlock();
    }

    /**
     * Insert an item into the array of activity feed items at position.
     *
     * @param item to insert
     * @param nFeedItemPosition into though the array to insert the item
     */

    private void _insertNewFeedItem(ActivityFeedItem item, int nFeedItemPosition)
    {
        // do not allow the caller to insert at invalid array positions
        if (nFeedItemPosition >= 0 && nFeedItemPosition <= this.archive.aryFeedItems.size())
        {
            // A position equal to the size appends. For example, with 3 items, positions 0 to 3
            // are accepted, while 4 or -1 is logged and the item is dropped.
            this.archive.aryFeedItems.add(nFeedItemPosition,item);
        } else {
            DebugLog.e(TAG, "Can't add an activity feed item at position " + nFeedItemPosition +
		            " since the archive feed item array has " + this.archive.aryFeedItems.size() + " items.");
        }
    }


    /**
     * Reads the stored counter under the lock; the archive constructor starts it at 0.
     */
    public int getNewFeedItemCountSincePriorQuery()
    {
	int returnCount = 0;

	this.activityFeedLock.lock();

	returnCount = this.archive.newFeedItemCountSincePriorQuery;

	this.activityFeedLock.unlock();
	
	return returnCount;
    }



    /**
     * The stored shape of the feed; getType and getArchiveFileName tell FileUtil how to read and
     * write it and under which file name.
     */
    private class ActivityFeedManagerArchive implements FileUtil.GsonArchiveObject
    {
        ArrayList<ActivityFeedItem> aryFeedItems;
        int newFeedItemCountSincePriorQuery;

        public ActivityFeedManagerArchive()
        {
	    this.aryFeedItems = new ArrayList<>();
	    this.newFeedItemCountSincePriorQuery = 0;
        }

        @Override
        public Type getType()
        {
	    return archiveType;
        }

        @Override
        public String getArchiveFileName()
        {
	    return archiveFileName;
        }
    }


    /**
     * Holds the lock for the whole loop so readers never see a half-filled list; records are
     * appended in array order.
     */
    private void addFeedItemsFromJsonArray(JSONArray jsonArray) {
	this.activityFeedLock.lock();
	for (int i = 0; i < jsonArray.length(); i++) {
	    JSONObject jsonItem = JSONUtils.getJSONObjectFromArray(jsonArray,i);
	    this._addFeedItemFromJson(jsonItem);
	}
	this.activityFeedLock.unlock();
    }

    /**
     * Caller must hold the lock. Items for which feedItemFromWebLockerItem returns null (the Goal
     * case) are skipped. Story items are dropped when their date is after today; all other items
     * are appended.
     */
    private void _addFeedItemFromJson(JSONObject jsonItem) {
	DebugLog.i(TAG,"addFeedItemFromJson: " + JSONUtils.toString(jsonItem,3));
	ActivityFeedItem tmpItem = this.feedItemFromWebLockerItem(jsonItem);
	if (tmpItem == null) {
	    return ;
	}

	Boolean addItem = true;

	if (tmpItem.getActivityFeedItemType() == ActivityFeedItem.ActivityFeedItemType.Story) {
	    //
	    // This is an editorial item. Check the story date to make sure it isn't in the future.
	    // If the story date of the incoming item is one day after
	    // today's date then don't add the item to the feed manager.
	    //
	    String dateString = tmpItem.valueForKey("storyDate");
	    // The pattern has no time zone part, so the string is read in the default zone.
	    // DateUtil.isDayAfterOtherDay decides the cut-off against the current time.
	    Date storyDate = DateUtil.dateFromString(dateString,"yyyy-MM-dd'T'HH:mm:ss");
	    Date today = new Date();
	    if (DateUtil.isDayAfterOtherDay(storyDate,today) == false) {
		addItem = true;
	    } else {
		addItem = false;
		DebugLog.i(TAG,"Story date is in the future.. Not adding to feed manager!");
	    }
	}

	if (addItem == true) {
	    if (tmpItem.getActivityFeedItemType() == ActivityFeedItem.ActivityFeedItemType.Story) {
		DebugLog.i(TAG,"Adding story item to feed manager: " + tmpItem.valueForKey("storyID"));
	    }
	    //
	    // Append the item onto the array.
	    //
	    this.archive.aryFeedItems.add(tmpItem);
	}
    }

    /**
     * The type is read back from the item after its category is stored, so the category must be
     * set first. Workout values come from data.share, data.description and data.summary. Story
     * values come from the top level, then data. Message values come from the top level, then
     * feed_data. Goal returns null, and any other type keeps only its category.
     */
    private ActivityFeedItem feedItemFromWebLockerItem(JSONObject ajsonFeedItem) {
	ActivityFeedItem anItem = new ActivityFeedItem();

	String category = JSONUtils.getString(ajsonFeedItem, "category");
	anItem.setValue("category", category );

	ActivityFeedItem.ActivityFeedItemType activityFeedItemType = anItem.getActivityFeedItemType();

	switch(activityFeedItemType) {
	    case Workout:
		JSONObject jsonDataObject = JSONUtils.getJSONObject(ajsonFeedItem, "data");
		anItem.loadWorkoutValues(JSONUtils.getJSONObject(jsonDataObject, "share"));
		anItem.loadWorkoutValues(JSONUtils.getJSONObject(jsonDataObject, "description"));
		anItem.loadWorkoutValues(JSONUtils.getJSONObject(jsonDataObject, "summary"));
		break;
	    case Story:
		anItem.loadStoryValues(ajsonFeedItem);
		anItem.loadStoryValues(JSONUtils.getJSONObject(ajsonFeedItem, "data"));
		break;
	    case Goal:
		anItem = null;
		break;
	    case Message:
		anItem.loadMessageValues(ajsonFeedItem);
		anItem.loadMessageValues(JSONUtils.getJSONObject(ajsonFeedItem, "feed_data"));
		break;
	    default:
		break;
	}
	return anItem;
    }

    /**
     * Builds a workout item from data.description, data.summary and data.share. It returns false
     * without adding when category or workout_id is missing; otherwise it appends the item under
     * the lock and returns true. It neither saves nor broadcasts.
     */
    private boolean addFeedItemOnMainThreadFromJSON(JSONObject ajsonFeedItem) {
	String category = JSONUtils.getString(ajsonFeedItem,"category");
	JSONObject jsonDataObject = JSONUtils.getJSONObject(ajsonFeedItem, "data");
	String description = null;
	String title = null;
	String weather = null;
	String intensity = null;
	String mood = null;
	String rating = null;
	JSONObject descriptionObject = JSONUtils.getJSONObject(jsonDataObject, "description");
	if (descriptionObject != null) {
            description = JSONUtils.getString(descriptionObject,"comments");
	    title = JSONUtils.getString(descriptionObject,"title");
	    weather = JSONUtils.getString(descriptionObject,"weather");
	    intensity = JSONUtils.getString(descriptionObject,"intensity");
	    mood = JSONUtils.getString(descriptionObject,"mood");
	    rating = JSONUtils.getString(descriptionObject,"rating");
	}
	JSONObject workoutObject = JSONUtils.getJSONObject(jsonDataObject, "summary");
	String date = JSONUtils.getString(workoutObject,"workoutDate");
	String workout_type = JSONUtils.getString(workoutObject,"workoutType");
	String workout_id = JSONUtils.getString(workoutObject,"workout_id");
	String calories = JSONUtils.getString(workoutObject,"calories");
	String distance = JSONUtils.getString(workoutObject,"distanceMiles");
	String duration = JSONUtils.getString(workoutObject,"durationSeconds");
	JSONObject jsonShareObject = JSONUtils.getJSONObject(jsonDataObject, "share");
	String shareId = JSONUtils.getString(jsonShareObject,"shareId");
	DebugLog.i(TAG, String.format("Workout Id %s",workout_id));

	ActivityFeedItem anItem = new ActivityFeedItem();
	    // Only non-null values are stored, so fields missing from the JSON leave their keys unset
	    // on the item.
	    if (category != null) {
		anItem.setValue("category", category );
		if (workout_id != null) {
		    anItem.setValue("workoutID",workout_id);
		    if (date != null) {
			anItem.setValue("workoutDate",date);
		    }
		    if (duration != null) {
			anItem.setValue("workoutDurationSeconds",duration);
		    }
		    if (workout_type != null) {
			anItem.setValue("workoutType",workout_type);
		    }
		    if (calories != null) {
			anItem.setValue("workoutCalories",calories);
		    }
		    if (distance != null) {
			anItem.setValue("workoutDistanceMiles",distance);
		    }
		    if (description != null) {
			anItem.setValue("workoutComments",description);
		    }
		    if (title != null) {
			anItem.setValue("workoutTitle",title);
		    }
		    if (weather != null) {
			anItem.setValue("workoutWeather",weather);
		    }
		    if (mood != null) {
			anItem.setValue("workoutMood",mood);
		    }
		    if (intensity != null) {
			anItem.setValue("workoutIntensity",intensity);
		    }
		    if (rating != null) {
			anItem.setValue("workotRating",rating);
		    }
		    if (shareId != null) {
			anItem.setValue("workoutShareId",shareId);
		    }

		    // The lock is held only around the append; all parsing above happens without it.
		    this.activityFeedLock.lock();
		    this.archive.aryFeedItems.add(anItem);
		    this.activityFeedLock.unlock();
		}
		else {
		    return false;
		}
	    }
	    else {
		return false;
	    }
	DebugLog.i(TAG,"added feeditem");
	return true;
    }

    //////////////////////////////////////////////////////////////////////////////////
    //
    // Testing Hooks
    //
    //////////////////////////////////////////////////////////////////////////////////

    static ActivityFeedItem createTestGoalFeedItem() {
	// Builds a goal item with fixed values and a creation date of now, in the same pattern used to
	// parse story dates.
	ActivityFeedItem returnItem = null;

	returnItem = new ActivityFeedItem();

	returnItem.setValue("category", "goal");
	returnItem.setValue("goalID", "1234");

	String creationDateString = DateUtil.formatDate(new Date(),"yyyy-MM-dd'T'HH:mm:ss");
	
	returnItem.setValue("goalCreationDate", creationDateString);
	returnItem.setValue("goalName", "Goal Name");
	returnItem.setValue("goalDescription", "Goal Description");
	returnItem.setValue("goalHealthType", "WT");
	returnItem.setValue("goalTargetValue", "100");
	returnItem.setValue("goalHealthMeasure", "weight");
	returnItem.setValue("goalPeriodTargetValue", "-0.5");
	returnItem.setValue("goalUnits", "lbs");
	returnItem.setValue("goalDateRange", "open");
	returnItem.setValue("goalPeriod", "DAILY");
	
	return returnItem;
    }

    /**
     * The story item carries only its category.
     */
    static ActivityFeedItem createTestStoryFeedItem() {
	ActivityFeedItem returnItem = null;

	returnItem = new ActivityFeedItem();

	returnItem.setValue("category", "story");


	
	return returnItem;
    }

    /**
     * Builds a message item with fixed text and a date of now, in the same date pattern.
     */
    static ActivityFeedItem createTestMessageFeedItem() {
	ActivityFeedItem returnItem = null;

	returnItem = new ActivityFeedItem();

	returnItem.setValue("category", "message");

	returnItem.setValue("messageID", "1234");

	String creationDateString = DateUtil.formatDate(new Date(),"yyyy-MM-dd'T'HH:mm:ss");
	
	returnItem.setValue("messageDate", creationDateString);
	returnItem.setValue("messageText", "A Message");
	returnItem.setValue("messageTitle", "Title");
	returnItem.setValue("messageLike", "TRUE");

	return returnItem;
    }


    /**
     * Create a sync instance to communicate with Weblocker.
     *
     * @return a sync instance for performing request to and from Weblocker
     *         to refresh the activity feed
     */

    public static ActivityFeedManagerSync getSyncingInstance(Context context){
	// Going through getInstance ensures the archive is loaded; the inner sync object is tied to
	// this single manager and shares its lock and archive.
	ActivityFeedManager aFactory = ActivityFeedManager.getInstance(context);
	return aFactory.new ActivityFeedManagerSync();
    }

    class ActivityFeedManagerSync implements WeblockerSync {

	private String category;
	private int limit;

	protected ActivityFeedManagerSync() {
	    // Defaults to category "all" with up to 25 entries.
	    this("all", 25);

	}

	protected ActivityFeedManagerSync(String aCategory, int aLimit) {
	    this.category = aCategory;
	    this.limit = aLimit;
	}

	@Override
	public WeblockerRequest jsonForGetRequest() {

	    // Always asks for page 1, so at most limit entries arrive; for example, a limit of 25
	    // sends "25".
	    ActivityFeedRequest activityRequest = new ActivityFeedRequest();

	    activityRequest.setActivityParams("page", "1");
	    activityRequest.setActivityParams("limit", Integer.toString(this.limit));
	    activityRequest.setActivityParams("category", this.category);

	    return activityRequest;
	}

	@Override
	public void responseFromGet(JSONObject json) {
	    DebugLog.i(TAG,"responseFromGet: " + json);
	    //
	    // Notify anyone listening for this announcement.
	    //
	    DataModelBroadcaster.Notify.notifyDataModelChanged(context,DataModel_ActivityFeedSyncStarted);

	    DebugLog.i(TAG, "Sync: clearing manager");
	    // Resetting saves an empty archive at once. If parsing later stops, the file is left
	    // holding only what was added before the final save.
	    ActivityFeedManager.this.activityFeedLock.lock();

	    // reset the activity feed
	    _resetArchive();

	    ActivityFeedManager.this.activityFeedLock.unlock();

	    // When "records" is absent the feed stays empty, but it is still saved and the end notice
	    // is still sent.
	    JSONArray recordsArray = JSONUtils.getJSONArray(json,"records");
	    if (recordsArray != null) {
		addFeedItemsFromJsonArray(recordsArray);
	    }


	    // Notify anyone using the data model that we have changed
	    DebugLog.i(TAG, "responseFromSend: notifying datamodel listeners");

	    // Saving after the fill makes the file match the list just built; each step takes the lock
	    // on its own.
	    ActivityFeedManager.this.activityFeedLock.lock();

	    _saveArchive();

	    ActivityFeedManager.this.activityFeedLock.unlock();

	    //
	    // Notify listeners that the sync has finished.
	    //
	    DataModelBroadcaster.Notify.notifyDataModelChanged(context,DataModel_ActivityFeedSyncEnded);

	}

	@Override
	public <T extends WeblockerRequest> Call<WeblockerResponse<JsonObject>> callObjectForGet(T requestBody) {
	    // requestBody must be an ActivityFeedRequest, as jsonForGetRequest produces; any other
	    // WeblockerRequest subtype throws ClassCastException here.
	    return Weblocker.api().getActivityFeedEntries((ActivityFeedRequest)requestBody);
	}

	@Override
	public String getSyncDesc() {
	    return "Fetching Activity Feed";
	}

	/**
	 * The send direction builds no request and no call, and responseFromSend does nothing.
	 */
	@Override
	public WeblockerRequest jsonForSendRequest() {
	    return null;
	}

	@Override
	public void responseFromSend(JSONObject json) {
	}

	@Override
	public <T extends WeblockerRequest> Call<WeblockerResponse<JsonObject>> callObjectForSend(T requestBody) {
	    return null;
	}


    }




}
