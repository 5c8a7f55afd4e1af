/*
 * Keeps the device's copy of the account's training plans, a chosen default plan and, for each
 * plan, an index from day slot to the items scheduled on it, and answers week and day queries
 * against the default plan. State lives in a PlanManagerArchive written to one JSON file, in one
 * JSON file per activity item, and in SharedPreferences for sync dates and viewed flags; a single
 * ReentrantLock guards the archive and the stored sync date. PlanManagerSync plugs into the
 * weblocker sync machinery: its get request asks for the account's plan list, and responseFromGet
 * wipes and rebuilds plans, routines and stories whenever any record changed since the last sync.
 * Week and day queries map a 1-based week and day to slot (week - 1) * 7 + (day - 1).
 * MIMPlanManager resolves the story items in those slots through StoryManager.
 */
package com.elvalio.kit.plan;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.elvalio.app.api.Weblocker;
import com.elvalio.app.api.WeblockerRequest;
import com.elvalio.app.api.WeblockerResponse;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.datamodel.DataModelBroadcaster;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.filestorage.FileUtil;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.routines.RoutineManager;
import com.elvalio.kit.stories.StoryForm;
import com.elvalio.kit.stories.StoryManager;
import com.elvalio.kit.util.DateUtil;
import com.elvalio.kit.weblocker.SyncQueue;
import com.elvalio.kit.weblocker.WeblockerSync;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;

/**
 * Singleton reached through getInstance; methods that read or change archive fields take planLock
 * first and release it before returning.
 */
public class PlanManager implements DataModelBroadcaster {
    private static final String TAG  = "PlanManager";

    /**
     * Application context kept in a static so MIMPlanManager can reach StoryManager through
     * PlanManager.context; it comes from getApplicationContext, not from the caller's Activity.
     */
    private static Context  context;
    /**
     * Reentrant because locked methods call other locked ones, for example clear reaching
     * setLastSyncDate through resetLastSyncDate; each early return in the locked methods unlocks
     * first.
     */
    private Lock planLock;

    /**
     * Event names broadcast through Notify.notifyDataModelChanged: started and ended bracket a
     * full reload in responseFromGet, error and progress come from onError and onConnected, and
     * the empty notification goes out when the server returns no plan records.
     */
    public static final String DataModel_PlanSyncStarted = "plan-sync-started";
    public static final String DataModel_PlanSyncEnded = "plan-sync-ended";
    public static final String DataModel_PlanSyncError = "plan-sync-error";
    public static final String DataModel_PlanSyncConnectedToServer = "plan-sync-progress";
    public static final String DataModel_PlanEmptyNotification = "plan-empty-notification";
    /**
     * True only while responseFromGet rebuilds the plans; static and read without the lock.
     */
    private static Boolean isSyncing = false;

    /**
     * Set once by getInstance; MIMPlanManager reads it directly, so getInstance must have run
     * before those static helpers are used.
     */
    public static PlanManager instance = null;

    /**
     * Default plan id remembered by clear, held in memory only; responseFromGet falls back to it
     * when the archive has no default, so a reload after an earlier clear can still restore the
     * previous default plan.
     */
    private String planIdBeforeClear = null;

    /**
     * Preferences file holding the per-plan end-of-plan-viewed flags.
     */
    private static final String PLAN_PREFS_NAME = "planPreferencesFileName";
    private SharedPreferences planPreferences;

    /**
     * Static flag read by hasPlanEnded; it is not persisted, so the override lasts until
     * removeOverrideHasPlanEnded runs or the process ends.
     */
    private static boolean s_overrideHasPlanEnded = false;

    /**
     * Synchronized so only one instance is built; loadArchive runs right after construction and
     * replaces the empty archive with the saved one when the file can be read.
     */
    public static synchronized PlanManager getInstance(Context context) {
        if (instance == null) {
            instance = new PlanManager(context);
            instance.loadArchive();
        }
        return instance;
    }

    public static Boolean isSyncing() {
        return isSyncing;
    }

    // JSON Constants (wl = weblocker)

    private static final String PLAN_GET = "plan/list_all_for_account";
    private static final String WLplanItemList = "plan_item_list";
    private static final String WLitemType = "item_type";
    private static final String WLitemId = "item_path";
    private static final String WLitemSchedules = "item_schedule";
    private static final String WLitemContent = "item_content";
    private static final String WLitemName = "item_name";

    private static final String WLroutinephasePlanItemType = "routinephase";
    private static final String WLactivityPlanItemType = "activity";
    private static final String WLstoryPlanItemType = "story";
    private static final String WLassetPlanItemType = "asset";
    private static final String WLnotificationPlanItemType = "notification";
    private static final String WLdefaultActivityPlanItemType = "default_activity";
    private static final String WLisDeleted = "is_deleted";

    /**
     * Everything persisted to archiveFileName through FileUtil; getType supplies archiveType so
     * the file can be read back into this class.
     */
    private class PlanManagerArchive implements FileUtil.GsonArchiveObject {

        /**
         * Plan whose items the week and day queries read; null until addPlanFromJSON or
         * setDefaultPlanId assigns one.
         */
        private String defaultPlanId = null;

        ArrayList<Plan> plans;

        /**
         * Plan id to the default_activity items added for that plan during a sync;
         * loadDefaultActivityByName searches the entry of the default plan.
         */
        HashMap<String, ArrayList<ActivityPlanItem>> defaultActivityPlanItems;
        /**
         * Plan id to day slot to plan item references; the slot is (week - 1) * 7 + (day - 1), so
         * week 2, day 3 is slot 9. A reference scheduled on several days sits in several slots.
         */
        HashMap<String, HashMap<Integer, ArrayList<PlanItemReference>>> planIdToPlanItemRefsForDay;

        public PlanManagerArchive() {
            plans = new ArrayList<>();
            defaultActivityPlanItems = new HashMap<>();
            planIdToPlanItemRefsForDay= new HashMap<>();
            defaultPlanId = null;
        }

        @Override
        public Type getType() {
            return archiveType;
        }

        @Override
        public String getArchiveFileName() {
            return archiveFileName;
        }
    }

    PlanManagerArchive archive;
    private static final String archiveFileName = "itmp_PlanManager.json";
    /**
     * Gson type token for the archive class, used when reading the archive back from its file.
     */
    static final private Type archiveType = new TypeToken<PlanManagerArchive>() {}.getType();
    /**
     * Private; callers use getInstance. The archive starts empty here and is replaced by
     * loadArchive.
     */
    private PlanManager(Context ctx) {
        context = ctx.getApplicationContext();
        planLock = new ReentrantLock();

        archive = new PlanManagerArchive();
        planPreferences = context.getSharedPreferences(PLAN_PREFS_NAME, context.MODE_PRIVATE);
    }

    /********************
     *
     *          Utility Methods
     *
     ********************/

    public void clear() {

        // Remembers the default plan id before wiping so a following responseFromGet can restore
        // it; the file delete, the fresh empty archive saved by _resetArchive and the reset of the
        // last sync date all happen within one hold of the lock.
        planLock.lock();

        if (archive.defaultPlanId != null)
            planIdBeforeClear = archive.defaultPlanId;

        FileUtil.deleteFile(context, archiveFileName);
        _resetArchive();

        // Reset the last sync date so the next sync fetches all plans again.
        resetLastSyncDate();

        planLock.unlock();
    }

    /**
     * Delegates to a new PlanManagerSync, which reads the stored sync date under planLock.
     */
    public Date getLastSyncDate() {
        return getSyncingInstance(context).getLastSyncDate();
    }

    /**
     * Stores the epoch start through setLastSyncDate, so every record timestamp is at or after it
     * and the next responseFromGet reloads all plans.
     */
    public void resetLastSyncDate() {
        getSyncingInstance(context).setLastSyncDate(DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss"));
    }

    /**
     * Replaces the archive with an empty one and writes it out at once; callers hold planLock.
     */
    private void _resetArchive() {
        archive = new PlanManagerArchive();
        _saveArchive();
    }

    /**
     * A null result from FileUtil falls back to an empty archive, so archive is not null once
     * getInstance returns.
     */
    private void loadArchive() {
        archive = (PlanManagerArchive) FileUtil.unarchiveObjectFromFile(context, new PlanManagerArchive());

        if (archive == null) {
            archive = new PlanManagerArchive();
        }
    }

    /**
     * Writes the whole archive on every call; callers hold planLock while it runs.
     */
    private void _saveArchive() {
        FileUtil.archiveObjectToFile(context, archive);
    }

    /**
     * Finds the default plan and returns the second '|'-separated part of its group id: 'x|y|z'
     * gives 'y', and a value with no '|' gives the empty string. Returns null when there is no
     * default plan or it is missing from the plan list.
     */
    public String groupIdForPlan() {

        String groupId = null;

        planLock.lock();

        if (archive.defaultPlanId != null) {

            for (Plan p : archive.plans) {

                if (p.getId() != null && p.getId().equals(archive.defaultPlanId)) {

                    String[] components = p.getGroupId().split("\\|");

                    if (components.length > 1) {
                        groupId = components[1];
                    } else {
                        groupId = "";
                    }
                    break;
                }
            }
        }

        planLock.unlock();

        return groupId;
    }

    /**
     * Builds the team page URL from the group id and the device id; returns null when
     * groupIdForPlan does, while an empty group id still yields a URL with nothing between
     * moms/m.team/ and the query string.
     */
    public String getTeamUrlString() {

        String groupId = groupIdForPlan();

        if (groupId == null)
            return null;

        String layoutParam = "?hidenav=true&layout=SINGLE_COLUMN&filter=client";
        String queryParams = layoutParam + "&device_id=" + ElvalioAccount.getInstance(context).getDeviceId();

        String urlPath = "moms/m.team/" + groupId + queryParams;

        DeviceConfig config = DeviceConfig.getInstance(context);
        String teamUrlString = config.getURLStringWithPath(urlPath);

        DebugLog.d(TAG, "Team URL:" + teamUrlString);

        return teamUrlString;
    }

    /**
     * Unlike getTeamUrlString it does not consult plan state; only the device id goes into the
     * query.
     */
    public String getRitualsUrlString() {

        String queryParams = "?device_id=" + ElvalioAccount.getInstance(context).getDeviceId();
        String urlPath = "moms/m.rituals" + queryParams;

        DeviceConfig config = DeviceConfig.getInstance(context);
        String ritualsUrlString = config.getURLStringWithPath(urlPath);

        DebugLog.d(TAG, "Rituals URL:" + ritualsUrlString);

        return ritualsUrlString;
    }

    /**
     * Handler driving the daily repeating sync; the no-argument constructor binds it to the Looper
     * of the thread that calls syncOnStartup, so that thread needs one.
     */
    private static Handler timer;
    /**
     * Same preferences file name as PlanManagerSync.PlanSyncPrefs; the last sync attempt key and
     * the last sync date key live side by side in it.
     */
    private static final String PlanPrefs = "plan_sync_prefs";
    private static final String LastScheduledSyncAttemptKey = "last_sync_attempt";

    /**
     * 86,400 seconds; times 1000 gives 86,400,000, which still fits in an int before it is widened
     * to long.
     */
    private static final int scheduleSyncSeconds = (60 * 60 * 24); // one day

    /**
     * Queues a plan sync at once when a day or more has passed since the last recorded attempt,
     * then arms a timer for the next one; an attempt 20 hours ago queues nothing now and schedules
     * the next sync in 4 hours. The missing-key default of the epoch start makes the first run
     * sync immediately.
     */
    public void syncOnStartup() {

        SharedPreferences prefs = context.getSharedPreferences(PlanPrefs, Context.MODE_PRIVATE);

        String lastAttemptString = prefs.getString(LastScheduledSyncAttemptKey, "1970-01-01T00:00:00");
        Date lastAttempt = DateUtil.dateFromString(lastAttemptString, "yyyy-MM-dd'T'HH:mm:ss");
        Date now = new Date();

        long scheduleSyncMilliseconds = scheduleSyncSeconds * 1000;
        long millisecondsForNextSync;
        if (now.getTime() - lastAttempt.getTime() >= scheduleSyncMilliseconds) {
            millisecondsForNextSync = scheduleSyncMilliseconds;
            DebugLog.i(TAG, "Adding a scheduled plan sync operation to the queue", "Sync");
            SyncQueue.addIfNotInQueue(new PlanSyncOperation(), context);
            // Records when the operation was queued, not whether the sync later succeeded.
            prefs.edit().putString(LastScheduledSyncAttemptKey, DateUtil.formatDate(now)).commit();
        } else {
            millisecondsForNextSync = scheduleSyncMilliseconds - (now.getTime() - lastAttempt.getTime());
        }

        // Each call replaces the static timer reference; the Runnable reposts itself so a sync is
        // queued once per day after its first run.
        timer = new Handler();
        timer.postDelayed(new Runnable() {
            @Override
            public void run() {
                DebugLog.i(TAG, "Adding a scheduled plan sync operation to the queue", "Sync");
                SyncQueue.addIfNotInQueue(new PlanSyncOperation(), context);
                context.getSharedPreferences(PlanPrefs, Context.MODE_PRIVATE).edit().putString(LastScheduledSyncAttemptKey, DateUtil.formatDate(new Date())).commit();
                // Reposts with the full one-day interval, whatever the shorter first delay was.
                timer.postDelayed(this, 1000 * scheduleSyncSeconds);
            }
        }, millisecondsForNextSync);
    }

    /**
     * Marks now as the last attempt, which pushes the next startup-triggered sync a full day out.
     */
    public void resetLastSyncAttemptDate() {
        SharedPreferences prefs = context.getSharedPreferences(PlanPrefs, Context.MODE_PRIVATE);
        Date now = new Date();
        prefs.edit().putString(LastScheduledSyncAttemptKey, DateUtil.formatDate(now)).commit();
    }

    /**
     * Returns a copy of the default plan's start date rather than the stored Date; null, with an
     * error logged, when there is no default plan, it is missing from the list, or it has no start
     * date.
     */
    public Date startDate() {

        Date date = null;

        planLock.lock();

        if (archive.defaultPlanId != null) {

            for (Plan p : archive.plans) {

                if (p.getId() != null && p.getId().equals(archive.defaultPlanId)) {
                    if (p.getStartDate() != null) {
                        date = new Date(p.getStartDate().getTime());
                    }
                    break;
                }
            }
        }

        if (date == null) {
            DebugLog.e(TAG, "Could not find start date for default plan");
        }

        planLock.unlock();

        return date;
    }

    /**
     * Weeks always begin on Monday; dateForWeekAndDay's fallback start uses the same rule.
     */
    public PlanItemSchedule.DayOfWeek startDay() {

        return PlanItemSchedule.DayOfWeek.MON;
    }

    /**
     * Override hasPlanEnded.
     *
     * After calling this method hasPlanEnded() will always return false
     * until the method removeOverrideHasPlanEnded() is called.
     */
    public void overrideHasPlanEnded() {

        // Set under planLock, the same lock hasPlanEnded holds while reading the flag.
        planLock.lock();
        s_overrideHasPlanEnded = true;
        planLock.unlock();
    }

    public void removeOverrideHasPlanEnded() {

        planLock.lock();
        s_overrideHasPlanEnded = false;
        planLock.unlock();
    }


    /**
     * Has the PlanManager's plan ended.
     *
     * @return true if the plan has ended.
     */
    public boolean hasPlanEnded() {

        // Returns false while the override is set or when the default plan id, the plan entry or
        // its start date is missing. Otherwise the end is start plus length * 7 days, so a 4-week
        // plan ends 28 days after its start, and the plan counts as ended on that day or any day
        // DateUtil.isDayAfterOtherDay puts after it.
        planLock.lock();

        if (s_overrideHasPlanEnded) {

            planLock.unlock();
            return false;
        }

        if (archive.defaultPlanId == null){

            planLock.unlock();
            return false;
        }

        Plan defaultPlan = null;

        Iterator<Plan> iterator = archive.plans.iterator();
        while (iterator.hasNext()) {

            Plan aPlan = iterator.next();
            if (archive.defaultPlanId.equals(aPlan.getId())) {
                defaultPlan = aPlan;
                break;
            }
        }

        if (defaultPlan == null){

            planLock.unlock();
            return false;
        }

        Date startDate = defaultPlan.getStartDate();
        if (startDate == null){

            planLock.unlock();
            return false;
        }

        Date endDate = DateUtil.dateByAddingDaysToDate(startDate, (defaultPlan.getLength() * 7));

        Date today = new Date();

        boolean ended = false;
        if (DateUtil.isSameDay(today, endDate)
            || DateUtil.isDayAfterOtherDay(today, endDate))
            ended = true;

        planLock.unlock();

        return ended;
    }

    /**
     * Key is the plan id with a fixed suffix, so plan id p1 gives p1EndOfPlanViewed; a null id
     * formats as the text null.
     */
    public String endOfPlanUserDefaultKey(String planId) {

        return String.format("%sEndOfPlanViewed", planId);
    }

    /**
     * commit writes synchronously, so the flag is on disk before this returns.
     */
    public void setEndOfPlanViewed(boolean viewed, String planId) {

        String key = endOfPlanUserDefaultKey(planId);
        planPreferences.edit().putBoolean(key, viewed).commit();
    }

    /**
     * Plans never marked read as not viewed.
     */
    public boolean hasEndOfPlanBeenViewed(String planId) {

        boolean viewed = false;

        String key = endOfPlanUserDefaultKey(planId);
        viewed = planPreferences.getBoolean(key, false);

        return viewed;
    }

    /**
     * Length of the default plan, counted in weeks by hasPlanEnded; -1 when there is no default
     * plan or it is not in the list.
     */
    public int lengthForPlan() {

        int length = -1;

        planLock.lock();

        if (archive.defaultPlanId != null) {

            for (Plan p : archive.plans) {

                if (p.getId() != null && p.getId().equals(archive.defaultPlanId)) {
                    length = p.getLength();
                    break;
                }
            }
        }

        planLock.unlock();

        return length;
    }

    /**
     * Whole weeks elapsed since the start date, plus one, so the first seven days are week 1; 10
     * days after the start gives 10 / 7 = 1, plus 1, week 2. Returns 0 when there is no start
     * date.
     */
    public int currentWeek() {

        Date startDate = startDate();

        if (startDate == null) {

            return 0;
        }

        Date now = new Date();
        long elapsedTime = now.getTime() - startDate.getTime();

        long week = (elapsedTime / 1000 / 60 / 60 / 24 / 7) + 1;

        return (int)week;
    }

    /**
     * Offsets the start date by days: week 2, day 3 adds 7 + 2 = 9 days. Without a default plan
     * start date it counts from this week's Monday, keeping the current time of day.
     */
    public Date dateForWeekAndDay(int week, int day) {

        Date startDate = startDate();

        if (startDate == null) {

            Calendar startCal = Calendar.getInstance();
            int today = startCal.get(Calendar.DAY_OF_WEEK);
            // Calendar numbers Sunday 1 and Monday 2, so Sunday steps back 6 days and Wednesday
            // (4) steps back 4 - 2 = 2 days.
            if (today != Calendar.MONDAY) {
                if (today == Calendar.SUNDAY) {
                    startCal.add(Calendar.DATE, -6);
                } else {
                    int diff = today - Calendar.MONDAY;
                    startCal.add(Calendar.DATE, -diff);
                }
            }

            startDate = startCal.getTime();
        }

        int numDays = (week - 1) * 7 + (day - 1);

        Calendar cal = Calendar.getInstance();
        cal.setTime(startDate);
        cal.add(Calendar.DATE, numDays);

        return cal.getTime();
    }

    /**
     * Shifts the default plan's start date so currentWeek reports the given week: if week 5 is
     * current and week 3 is wanted, weeksToAdd is 2 and the start moves 14 days later; a wanted
     * week beyond the current one gives a negative shift and an earlier start. The archive is
     * saved afterwards.
     */
    public void forceWeek(int week) {

        planLock.lock();

        if (archive.defaultPlanId != null) {

            for (Plan p : archive.plans) {

                if (p.getId() != null && p.getId().equals(archive.defaultPlanId)) {

                    Date now = new Date();
                    Date startDate = p.getStartDate();

                    long elapsedTime = now.getTime() - startDate.getTime();
                    long actualWeek = (elapsedTime / 1000 / 60 / 60 / 24 / 7) + 1;

                    long weeksToAdd = actualWeek - week;
                    DebugLog.d(TAG, "Resetting startDate: " + startDate.toString() + " by adding " + weeksToAdd);
                    // weeksToAdd is a long, so the whole product is computed in long and large
                    // shifts do not overflow int.
                    Date startTime = new Date(startDate.getTime() + (7 * weeksToAdd * 1000 * 60 * 60 * 24));

                    startDate.setTime(startTime.getTime());
                    DebugLog.d(TAG, "Start date is now: " + startDate.toString() + " Current week should be: " + week);

                    _saveArchive();
                    break;
                }
            }
        }

        planLock.unlock();
    }

    /**
     * Counts every stored plan, not only the default one.
     */
    public int getNumPlans() {

        int numPlans = 0;

        planLock.lock();

        numPlans = archive.plans.size();

        planLock.unlock();

        return numPlans;
    }

    /**
     * Collects the references in the seven slots of one week of the default plan, slots 14 through
     * 20 for week 3, in day order. Returns null when there is no default plan or no day index for
     * it, and an empty list when the week has no items; the list holds the stored reference
     * objects.
     */
    public ArrayList<PlanItemReference> queryPlanItemsForWeek(int week, boolean sortByTime) {

        ArrayList<PlanItemReference> planItems = new ArrayList<>();

        planLock.lock();

        ArrayList<PlanItemReference> temp;

        if (archive.defaultPlanId == null) {

            planLock.unlock();
            return null;
        }

        HashMap<Integer, ArrayList<PlanItemReference>> planRefs = archive.planIdToPlanItemRefsForDay.get(archive.defaultPlanId);

        if (planRefs == null) {

            planLock.unlock();
            return null;
        }

        int startDay = (week - 1) * 7;
        int endDay = startDay + 6;

        for (int index = startDay; index <= endDay; index++) {

            temp = planRefs.get(index);

            if (temp != null)
                planItems.addAll(temp);
        }

        planLock.unlock();

        return planItems;
    }

    /**
     * Delegates with the enum's numeric day value.
     */
    public ArrayList<PlanItemReference> queryPlanItemsForWeekAndDay(int week, PlanItemSchedule.DayOfWeek day) {

        return queryPlanItemsForWeekAndDay(week, day.getValue());
    }

    /**
     * Reads the single slot (week - 1) * 7 + (day - 1); day is 1-based, so week 1, day 1 is slot
     * 0. Null and empty results follow the same rules as queryPlanItemsForWeek.
     */
    public ArrayList<PlanItemReference> queryPlanItemsForWeekAndDay(int week, int day) {

        ArrayList<PlanItemReference> planItems = new ArrayList<>();

        planLock.lock();

        ArrayList<PlanItemReference> temp;

        if (archive.defaultPlanId == null) {

            planLock.unlock();
            return null;
        }

        HashMap<Integer, ArrayList<PlanItemReference>> planRefs = archive.planIdToPlanItemRefsForDay.get(archive.defaultPlanId);

        int index = (week - 1) * 7 + (day - 1);

        if (planRefs == null) {

            planLock.unlock();
            return null;
        }

        temp = planRefs.get(index);

        if (temp != null)
            planItems.addAll(temp);

        planLock.unlock();

        return planItems;
    }

    /**
     * Same week scan as queryPlanItemsForWeek, but keeps only activity references and loads each
     * one from its own JSON file, dropping any that do not load. Loading happens under planLock,
     * since _loadActivityPlanItem takes no lock itself.
     */
    public ArrayList<ActivityPlanItem> queryRoutinesForWeek(int week, boolean sortByTime) {

        ArrayList<ActivityPlanItem> routines = new ArrayList<>();

        planLock.lock();

        if (archive.defaultPlanId == null) {

            planLock.unlock();
            return null;
        }

        HashMap<Integer, ArrayList<PlanItemReference>> planRefs = archive.planIdToPlanItemRefsForDay.get(archive.defaultPlanId);

        if (planRefs == null) {

            planLock.unlock();
            return null;
        }

        int startDay = (week - 1) * 7;
        int endDay = startDay + 6;

        ArrayList<PlanItemReference> temp;

        for (int index = startDay; index <= endDay; index++) {

            temp = planRefs.get(index);

            if (temp != null) {

                for (PlanItemReference ref : temp) {

                    if (ref.type.equals(WLactivityPlanItemType)) {

                        ActivityPlanItem item = _loadActivityPlanItem(ref.referenceId);

                        if (item != null)
                            routines.add(item);
                    }
                }
            }
        }

        planLock.unlock();

        return routines;
    }

    private void loadDefaultPlans() {

        DebugLog.i(TAG, "loadDefaultRoutines");

        JSONObject objectResponse = JSONUtils.getJSONObjectFromResource(context, "trainingplan2.txt");
        JSONObject response = JSONUtils.getJSONObject(objectResponse, "response");
        JSONArray records = JSONUtils.getJSONArray(response, "records");

        JSONObject current;

        for (int index = 0; index < records.length(); index++) {

            current = JSONUtils.getJSONObjectFromArray(records, index);
            Plan plan = new Plan();
            plan.fromJson(current);
        }
    }


    /********************
     *
     *          Plan Sync
     *
     ********************/

    public static PlanManagerSync getSyncingInstance(Context context) {
        // Each call returns a new PlanManagerSync bound to the singleton; it keeps no fields of
        // its own, so its state is in SharedPreferences and the shared archive.
        return getInstance(context).new PlanManagerSync();
    }

    /*********************
     *
     *      Weblocker Sync Helpers
     *
     *********************/

    public static class PlanListForAccountRequest extends WeblockerRequest {
        /**
         * Creates the params map lazily; a repeated key overwrites the earlier value.
         */
        public void setRequestParams(String key, String value) {
            if (this.params == null) {
                this.params = new HashMap<>();
            }

            this.params.put(key, value);
        }
    }

    /**
     * WeblockerSync for plans where only the get direction is used: the send methods return null
     * and responseFromSend does nothing.
     */
    public class PlanManagerSync implements WeblockerSync {

        /**
         * Same file as the outer PlanPrefs constant; this class owns the last sync date key in it.
         */
        private static final String PlanSyncPrefs = "plan_sync_prefs";
        private static final String LastSyncDateKey = "last_sync_date";

        public PlanManagerSync() {

        }

        @Override
        public String getSyncDesc() {
            return "Syncing Plan";
        }

        /**
         * Writes the epoch start string directly, with the same effect as the outer
         * resetLastSyncDate: the next response reloads every plan.
         */
        public void resetLastSyncDate() {
            planLock.lock();

            SharedPreferences prefs = context.getSharedPreferences(PlanSyncPrefs, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(LastSyncDateKey, "1970-01-01T00:00:00");

            editor.commit();

            planLock.unlock();
        }

        /**
         * A missing key reads as the epoch start, so with no stored date every record counts as
         * new.
         */
        public Date getLastSyncDate() {

            planLock.lock();

            SharedPreferences prefs = context.getSharedPreferences(PlanSyncPrefs, Context.MODE_PRIVATE);

            String dateStr = prefs.getString(LastSyncDateKey, "1970-01-01T00:00:00");

            Date syncDate = DateUtil.dateFromString(dateStr, "yyyy-MM-dd'T'HH:mm:ss");

            planLock.unlock();

            return syncDate;
        }

        /**
         * Private but called by the outer resetLastSyncDate; getLastSyncDate parses the stored
         * value with the yyyy-MM-dd'T'HH:mm:ss pattern, so DateUtil.formatDate's output has to
         * match it.
         */
        private void setLastSyncDate(Date date) {

            planLock.lock();

            SharedPreferences prefs = context.getSharedPreferences(PlanSyncPrefs, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            String dateStr = DateUtil.formatDate(date);
            editor.putString(LastSyncDateKey, dateStr);

            editor.commit();

            planLock.unlock();
        }

        /**
         * Asks for the account's plan list as of today's date in yyyy-MM-dd form, with the
         * combined, plan_type and include_expired flags fixed.
         */
        @Override
        public WeblockerRequest jsonForGetRequest() {

            String dateString = DateUtil.formatDate(new Date(), "yyyy-MM-dd");

            PlanListForAccountRequest request = new PlanListForAccountRequest();
            request.setRequestParams("combined", "True");
            request.setRequestParams("plan_type", "MIM");
            request.setRequestParams("current_date", dateString);
            request.setRequestParams("include_expired", "False");
            return request;
        }

        @Override
        public WeblockerRequest jsonForSendRequest() {
            // no sending plans back to server
            return null;
        }

        /**
         * The cast holds only for requests built by jsonForGetRequest.
         */
        @Override
        public <T extends WeblockerRequest> Call<WeblockerResponse<JsonObject>> callObjectForGet(T request) {
            return Weblocker.api().getPlanListAllForAccount((PlanListForAccountRequest)request);
        }

        @Override
        public <T extends WeblockerRequest> Call<WeblockerResponse<JsonObject>> callObjectForSend(T request) {
            // no sending plans back to server
            return null;
        }

        /**
         * A null records array changes nothing; an empty one broadcasts the empty-plan event and
         * also leaves the last sync date as it was.
         */
        @Override
        public void responseFromGet(JSONObject response) {

            JSONArray records = JSONUtils.getJSONArray(response, "records");
            if (records == null) return;

            if (records.length() == 0) {

                Notify.notifyDataModelChanged(context, PlanManager.DataModel_PlanEmptyNotification);
                return;
            }

            DebugLog.i(TAG, "responseFromGet");

            Date lastSyncDate = getLastSyncDate();
            DebugLog.i(TAG, "Last sync date is " + lastSyncDate);

            String dateString;
            boolean reloadPlans = false;

            JSONObject plan;

            String dateFormatString = "yyyy-MM-dd'T'HH:mm:ss";

            Date lastPlanChangeDate;
            Date finalPlanChangeDate = lastSyncDate;

            // First pass decides whether anything changed and how far to move the sync date. With
            // a last sync at 10:00:00 and records stamped 09:00:00 and 11:30:00, the first is
            // skipped and the second sets reloadPlans and a new sync date of 11:30:01. A timestamp
            // that does not parse also forces a reload but does not move the date.
            for (int index = 0; index < records.length(); index++) {

                plan = JSONUtils.getJSONObjectFromArray(records, index);

                if (plan == null)
                    continue;

                DebugLog.i(TAG, String.format(Locale.US, " plan #%d", index));

                dateString = JSONUtils.getString(plan, "timestamp");
                lastPlanChangeDate = DateUtil.dateFromString(dateString, dateFormatString);

                if (lastPlanChangeDate == null) {

                    reloadPlans = true;
                    continue;
                }

                DebugLog.i(TAG, " -Last change date is " + lastPlanChangeDate);

                if (lastPlanChangeDate.getTime() < lastSyncDate.getTime()) {
                    continue;
                }

                if (finalPlanChangeDate.getTime() < lastPlanChangeDate.getTime()) {

                    // One second past the newest change, because a record stamped exactly at the
                    // stored date passes the less-than test above and would trigger another
                    // reload.
                    finalPlanChangeDate = new Date(lastPlanChangeDate.getTime() + 1000);
                    DebugLog.i(TAG, " -New last sync date is " + finalPlanChangeDate);
                }

                reloadPlans = true;
            }

            // We are going to parse all of the plans and items again.
            if (reloadPlans) {

                // Any change reloads everything: the plan archive, routines and stories are
                // cleared and rebuilt from all records, unchanged ones included.
                DebugLog.i(TAG, "Reloading all plans");

                isSyncing = true;

                // The default plan id is read before clear wipes it; if none is set, the id
                // remembered by an earlier clear is used instead.
                String defaultPlanId = getDefaultPlanId();

                if (defaultPlanId == null)
                    defaultPlanId = planIdBeforeClear;

                Notify.notifyDataModelChanged(context, DataModel_PlanSyncStarted);

                // clear also resets the stored sync date to the epoch start; setLastSyncDate at
                // the end of this method overwrites it, so that call has to stay after the reload.
                clear();
                RoutineManager.getInstance(context).clear();
                StoryManager.getInstance(context).clear();

                boolean defaultPlanExists = false;

                for (int index = 0; index < records.length(); index++) {

                    plan = JSONUtils.getJSONObjectFromArray(records, index);

                    // Each plan is added and the archive saved under the lock; addPlanFromJSON
                    // also makes the first stored plan the default, because clear left the default
                    // id null.
                    planLock.lock();
                    addPlanFromJSON(plan);
                    _saveArchive();
                    planLock.unlock();

                    // defaultPlanExists records whether the previous default plan id came back
                    // from the server, so it can replace the first-plan default below.
                    String planId = JSONUtils.getString(plan, "plan_path");

                    if (planId != null) {
                        if (defaultPlanId != null) {

                            if (planId.equals(defaultPlanId)) {
                                defaultPlanExists = true;
                            }
                        }
                    }

                    JSONArray items;
                    ArrayList<ActivityPlanItem> defaultRoutines = new ArrayList<>();
                    items = JSONUtils.getJSONArray(plan, WLplanItemList);

                    JSONObject item;
                    // Items are routed by type: stories to StoryManager, activities to their own
                    // files, routine phases to RoutineManager and default activities to this
                    // plan's list; notification and asset items are skipped and any other type is
                    // only logged.
                    for (int itemIndex = 0; items != null && itemIndex < items.length(); itemIndex++) {

                        item = JSONUtils.getJSONObjectFromArray(items, itemIndex);

                        String itemType = JSONUtils.getString(item, WLitemType);
                        JSONObject itemContent = JSONUtils.getJSONObject(item, WLitemContent);

                        if (itemType != null) {
                            if (itemType.equals(WLstoryPlanItemType)) {

                                StoryManager.getInstance(context).addStoryFromDictionary(itemContent);
                            } else if (itemType.equals(WLactivityPlanItemType)) {

                                String itemId = JSONUtils.getString(item, WLitemId);
                                createActivityPlanItem(itemContent, itemId);
                            } else if (itemType.equals(WLroutinephasePlanItemType)) {

                                String itemName = JSONUtils.getString(item, WLitemName);
                                RoutineManager.getInstance(context).addRoutinePhaseFromDictionary(itemContent, itemName);
                            } else if (itemType.equals(WLdefaultActivityPlanItemType)) {

                                String itemId = JSONUtils.getString(item, WLitemId);
                                ActivityPlanItem defaultActivity = new ActivityPlanItem();
                                defaultActivity.fromJson(itemContent, itemId);

                                // addDefaultActivityForPlan takes planLock itself, so it is called
                                // here without holding it; a null planId makes it drop the item.
                                PlanManager.getInstance(context).addDefaultActivityForPlan(defaultActivity, planId);
                                defaultRoutines.add(defaultActivity);
                            } else if (itemType.equals(WLnotificationPlanItemType) || itemType.equals(WLassetPlanItemType)) {
                                // ignore these
                            } else {

                                Log.d(TAG, "Unknown plan item type " + itemType + " encountered.");
                            }
                        }
                    }

                    // Default routines are registered after the plan's item loop, each under the
                    // name of its default activity.
                    for (ActivityPlanItem routine : defaultRoutines) {
                        DebugLog.i(TAG, " --adding a default routine with name:" + routine.getName());
                        RoutineManager.getInstance(context).addDefaultRoutine(routine.getRoutine(context), routine.getName());
                    }
                }

                // Without a match the default stays at the first plan stored during this reload.
                if (defaultPlanExists) {
                    setDefaultPlanId(defaultPlanId);
                }

                isSyncing = false;

                Notify.notifyDataModelChanged(context, DataModel_PlanSyncEnded);
            }

            // Runs whether or not a reload happened; with no change finalPlanChangeDate still
            // equals the stored date.
            setLastSyncDate(finalPlanChangeDate);
        }

        @Override
        public void responseFromSend(JSONObject response) {
            // no sending plans back to server
        }

        /**
         * Both callbacks only broadcast an event and change no stored state.
         */
        public void onConnected() {
            Notify.notifyDataModelChanged(context, DataModel_PlanSyncConnectedToServer);
        }

        public void onError() {
            Notify.notifyDataModelChanged(context, DataModel_PlanSyncError);
        }
    }


    /*******************
     *
     *          Default Plan
     *
     ******************/

    public String getDefaultPlanId() {
        planLock.lock();
        String defaultPlanId = archive.defaultPlanId;
        planLock.unlock();
        return defaultPlanId;
    }

    /**
     * Persists at once and accepts any id; for an id with no day index the week and day queries
     * return null.
     */
    public void setDefaultPlanId(String planId) {
        planLock.lock();
        archive.defaultPlanId = planId;
        _saveArchive();
        planLock.unlock();
    }


    /*******************
     *
     *          Plan
     *
     ******************/

    public ArrayList<Plan> getPlans() {
        // Returns new Plan objects from Plan's copy constructor, in archive order, rather than the
        // stored instances.
        planLock.lock();

        ArrayList<Plan> plans = new ArrayList<>();

        int planCount = archive.plans.size();

        for (int index = 0; index < planCount; index++) {
            plans.add(new Plan(archive.plans.get(index)));
        }

        planLock.unlock();
        return plans;
    }

    /**
     * Scans the whole list without stopping, so with duplicate ids the last match is copied; a
     * null id or no match gives null.
     */
    public Plan loadPlanById(String planId) {

        if (planId == null)
            return null;

        Plan thisPlan = null;

        planLock.lock();

        int planCount = archive.plans.size();

        for (int index = 0; index < planCount; index++) {

            Plan aPlan = archive.plans.get(index);

            if (planId.equals(aPlan.getId())) {

                thisPlan = new Plan(aPlan);
            }
        }

        planLock.unlock();

        return thisPlan;
    }

    // Assumes we have planLock
    private void addPlanFromJSON(JSONObject planJSON) {

        // Plans flagged is_deleted are skipped entirely: not stored, not indexed and not made
        // default.
        boolean isDeleted = Boolean.valueOf(JSONUtils.getBoolean(planJSON, WLisDeleted));

        if (isDeleted)
            return;

        Plan apiPlan = new Plan();
        apiPlan.fromJson(planJSON);

        archive.plans.add(apiPlan);
        if (archive.defaultPlanId == null) {
            // Just set the default plan id to the first plan we download unless we have already
            // set one explicitly
            archive.defaultPlanId = apiPlan.getId();
        }

        JSONArray planItems;

        planItems = JSONUtils.getJSONArray(planJSON, WLplanItemList);
        // A fresh day index replaces any earlier one for the same plan id, and is stored even when
        // the plan has no items, so queries on such a plan return empty lists rather than null.
        HashMap<Integer, ArrayList<PlanItemReference>> planIdToPlanItemRefs = new HashMap<>();
        archive.planIdToPlanItemRefsForDay.put(apiPlan.getId(), planIdToPlanItemRefs);

        if (planItems == null) {
            return;
        }

        JSONObject planItemJSON;

        for (int subindex = 0; subindex < planItems.length(); subindex++) {

            planItemJSON = JSONUtils.getJSONObjectFromArray(planItems, subindex);
            addPlanItemReferenceToArray(planItemJSON, planIdToPlanItemRefs);
        }
    }


    /*******************
     *
     *          Plan Items
     *
     ******************/

    public class PlanItemReference {
        /**
         * Item type as sent by the server, such as activity or story.
         */
        public String type;
        /**
         * item_path of the item; activity lookups use it to name the item's file, and story
         * lookups take its last '|' part as the story id.
         */
        public String referenceId;
        /**
         * Null until initializePlanItemScheduleArray runs; addSchedule ignores entries while it is
         * null.
         */
        public ArrayList<PlanItemSchedule.PlanItemScheduleWeekDay> schedules;

        public PlanItemReference() {

        }

        /**
         * Copies each schedule as a new week and day entry; the source must have a schedules list.
         */
        public PlanItemReference(PlanItemReference copy) {

            this.type = copy.type;
            this.referenceId = copy.referenceId;

            PlanItemSchedule.PlanItemScheduleWeekDay week;

            this.schedules = new ArrayList<>();

            int weekCount = copy.schedules.size();

            for (int index = 0; index < weekCount; index++) {

                week = copy.schedules.get(index);
                this.schedules.add(new PlanItemSchedule.PlanItemScheduleWeekDay(week.getWeek(), week.getDay()));
            }
        }

        public void initializePlanItemScheduleArray() {
            this.schedules = new ArrayList<>();
        }

        public void addSchedule(PlanItemSchedule.PlanItemScheduleWeekDay schedule) {
            if (this.schedules != null) {
                this.schedules.add(schedule);
            }
        }
    }

    /**
     * Builds one reference per item and files it under each scheduled slot: week 2 with a day
     * whose getDayInt value is 3 gives row 1, column 2, slot 9. All its slots share the same
     * reference object. Entries with week -1 or a day mapped to -1 stay in schedules but get no
     * slot, and an item without a schedule array gets no slot at all.
     */
    private void addPlanItemReferenceToArray(JSONObject planItem, HashMap<Integer, ArrayList<PlanItemReference>> planRefs) {

        PlanItemReference newItemRef = new PlanItemReference();
        newItemRef.type = JSONUtils.getString(planItem, WLitemType);
        newItemRef.referenceId = JSONUtils.getString(planItem, WLitemId);

        JSONArray schedules = JSONUtils.getJSONArray(planItem, WLitemSchedules);

        if (schedules != null) {

            newItemRef.initializePlanItemScheduleArray();

            for (int index = 0; index < schedules.length(); index++) {

                JSONObject schedule = JSONUtils.getJSONObjectFromArray(schedules, index);

                if (schedule != null) {
                    int week = JSONUtils.getInt(schedule, "week");
                    String day = JSONUtils.getString(schedule, "day");
                    PlanItemSchedule.PlanItemScheduleWeekDay newSchedule = new PlanItemSchedule.PlanItemScheduleWeekDay(week, day);

                    newItemRef.addSchedule(newSchedule);

                    int row;
                    int column;

                    if (day != null)
                        column = PlanItemSchedule.PlanItemScheduleWeekDay.getDayInt(day);
                    else
                        column = -1;

                    if (week == -1 || column == -1)
                        continue;

                    row = week - 1;

                    column = column - 1;

                    int index2 = (row * 7) + column;

                    ArrayList<PlanItemReference> refs = planRefs.get(index2);

                    if (refs == null) {
                        refs = new ArrayList<>();
                        refs.add(newItemRef);
                        planRefs.put(index2, refs);
                    } else {
                        refs.add(newItemRef);
                    }
                }
            }
        }
    }


    /*********************
     *
     *          Activity Plan Item
     *
     *********************/

    public ActivityPlanItem loadActivityPlanItemById(String itemId) {

        // A null id returns null before locking; otherwise the item's file is read under planLock.
        if (itemId == null)
            return null;

        ActivityPlanItem thisPlanItem;

        planLock.lock();
        thisPlanItem = _loadActivityPlanItem(itemId);
        planLock.unlock();

        return thisPlanItem;
    }

    /**
     * Parses the server JSON into an item and writes it to its own file under planLock.
     */
    private void createActivityPlanItem(JSONObject activityJSON, String activityId) {

        ActivityPlanItem activityPlanItem = new ActivityPlanItem();
        activityPlanItem.fromJson(activityJSON, activityId);

        planLock.lock();
        _saveActivityPlanItem(activityPlanItem);
        planLock.unlock();
    }

    /**
     * Serializes with toJSON and writes it to the file named for the item id.
     */
    private void _saveActivityPlanItem(ActivityPlanItem item) {

        if (item == null) return;

        String filecontent = item.toJSON().toString();
        String filename = getFileNameForActivityPlanItemId(item.getId());
        if (filename != null || filecontent != null) {
            FileUtil.writeToFile(context, filename, filecontent);
        }
    }

    /**
     * Takes no lock, so locked callers use it directly. Returns null when the file content does
     * not yield a JSON object, otherwise a new item built with the given id.
     */
    public ActivityPlanItem _loadActivityPlanItem(String itemId) {

        String filename = getFileNameForActivityPlanItemId(itemId);
        String filecontent = FileUtil.readFromFile(context, filename);
        JSONObject routineJson = JSONUtils.getJSONObjectFromString(filecontent);

        if (routineJson == null) {
            return null;
        }

        ActivityPlanItem newItem = new ActivityPlanItem();
        newItem.fromJson(routineJson, itemId);
        return newItem;
    }

    /**
     * The id is embedded directly in the name, so id 42 gives itmp_activity_plan_item42.json.
     */
    private String getFileNameForActivityPlanItemId(String itemId) {

        return "itmp_activity_plan_item" + itemId + ".json";
    }

    public ArrayList<ActivityPlanItem> getActivityPlanItemsForWeekAndDay(int week, PlanItemSchedule.DayOfWeek day) {

        return getActivityPlanItemsForWeekAndDay(week, day.getValue());
    }

    /**
     * Same slot lookup as queryPlanItemsForWeekAndDay, then loads the file of each activity
     * reference; references whose file does not load are left out.
     */
    public ArrayList<ActivityPlanItem> getActivityPlanItemsForWeekAndDay(int week, int day) {

        ArrayList<ActivityPlanItem> items = new ArrayList<>();

        planLock.lock();

        if (archive.defaultPlanId == null) {

            planLock.unlock();
            return null;
        }

        HashMap<Integer, ArrayList<PlanItemReference>> planRefs = archive.planIdToPlanItemRefsForDay.get(archive.defaultPlanId);

        int index = (week - 1) * 7 + (day - 1);

        if (planRefs == null) {

            planLock.unlock();
            return null;
        }

        ArrayList<PlanItemReference> planItemRefs = planRefs.get(index);

        if (planItemRefs != null) {

            ActivityPlanItem temp;

            int itemCount = planItemRefs.size();

            for (int index2 = 0; index2 < itemCount; index2++) {

                PlanItemReference reference = planItemRefs.get(index2);

                // Same string as WLactivityPlanItemType.
                if (reference.type.equals("activity")) {

                    temp = _loadActivityPlanItem(reference.referenceId);

                    if (temp != null)
                        items.add(temp);
                }
            }
        }

        planLock.unlock();

        return items;
    }


    /********************
     *
     *          Default Routines
     *
     ********************/

    public void addDefaultActivityForPlan(ActivityPlanItem item, String planId) {

        // Appends without checking for an existing item of the same name, so a repeat adds a
        // second entry and loadDefaultActivityByName returns the first. The archive is saved at
        // once.
        if (planId == null) return;

        ArrayList<ActivityPlanItem> defaultActivities;

        planLock.lock();

        defaultActivities = archive.defaultActivityPlanItems.get(planId);

        if (defaultActivities == null) {
            defaultActivities = new ArrayList<>();
            archive.defaultActivityPlanItems.put(planId, defaultActivities);
        }

        defaultActivities.add(item);

        _saveArchive();

        planLock.unlock();
    }

    /**
     * Searches only the default plan's list and returns the stored item itself, the first whose
     * name matches, or null.
     */
    public ActivityPlanItem loadDefaultActivityByName(String itemName) {

        ActivityPlanItem thisItem = null;

        if (itemName == null) return null;

        planLock.lock();

        ArrayList<ActivityPlanItem> items = archive.defaultActivityPlanItems.get(archive.defaultPlanId);

        if (items == null) {
            planLock.unlock();
            return null;
        }

        for (ActivityPlanItem item : items) {

            if (itemName.equals(item.getName())) {

                thisItem = item;
                break;
            }
        }

        planLock.unlock();

        return thisItem;
    }


    /********************
     *
     *          MIM Methods
     *
     ********************/

    public static class MIMPlanManager {


        /**
         * Scans the week's story references in day order and returns the first story whose
         * category is theme, or null. The story id is the last '|' part of the reference id:
         * 'a|b|c' gives 'c'.
         */
        public static StoryForm getThemeStoryForWeek(int week) {

            // Reads the singleton field directly, so getInstance must have been called before.
            ArrayList<PlanItemReference> references = PlanManager.instance.queryPlanItemsForWeek(week, true);

            if (references == null) {
                return null;
            }

            int itemCount = references.size();

            PlanItemReference item;

            for (int index = 0; index < itemCount; index++) {

                item = references.get(index);

                if (item.type.equals(WLstoryPlanItemType)) {

                    String storyId = new String(item.referenceId);
                    String[] strings = storyId.split("\\|");

                    if (strings.length > 1) {

                        storyId = strings[strings.length - 1];
                    }

                    StoryForm story = StoryManager.getInstance(PlanManager.context).loadStoryById(storyId);

                    if (story != null) {

                        if ("theme".equals(story.getCategory())) {

                            return story;
                        }
                    }
                }
            }

            return null;
        }

        public static ArrayList<StoryForm> getStoriesForWeekAndDay(int week, PlanItemSchedule.DayOfWeek day) {

            return getStoriesForWeekAndDay(week, day.getValue());
        }

        /**
         * Returns the day's non-theme stories; stories with no category are left out, as are
         * references whose story StoryManager cannot load. Null when the day query returns null.
         */
        public static ArrayList<StoryForm> getStoriesForWeekAndDay(int week, int day) {

            ArrayList<PlanItemReference> references = PlanManager.instance.queryPlanItemsForWeekAndDay(week, day);

            if (references == null) {
                return null;
            }

            int itemCount = references.size();

            PlanItemReference item;

            ArrayList<StoryForm> stories = new ArrayList<>();

            StoryForm story;

            for (int index = 0; index < itemCount; index++) {

                item = references.get(index);

                if (item.type.equals(WLstoryPlanItemType)) {

                    String storyId = new String(item.referenceId);
                    String[] strings = storyId.split("\\|");

                    if (strings.length > 1) {

                        storyId = strings[strings.length - 1];
                    }

                    story = StoryManager.getInstance(PlanManager.context).loadStoryById(storyId);

                    if (story != null) {

                        if (story.getCategory() != null) {
                            if (!story.getCategory().equals("theme")) {

                                stories.add(story);
                            }
                        }
                    }
                }
            }

            return stories;
        }

        /**
         * Week version of getStoriesForWeekAndDay; a story scheduled on several days of the week
         * is added once per day.
         */
        public static ArrayList<StoryForm> getStoriesForWeek(int week) {

            ArrayList<PlanItemReference> references = PlanManager.instance.queryPlanItemsForWeek(week, true);

            if (references == null) {
                return null;
            }

            int itemCount = references.size();

            PlanItemReference item;

            ArrayList<StoryForm> stories = new ArrayList<>();

            StoryForm story;

            for (int index = 0; index < itemCount; index++) {

                item = references.get(index);

                if (item.type.equals(WLstoryPlanItemType)) {

                    String storyId = new String(item.referenceId);
                    String[] strings = storyId.split("\\|");

                    if (strings.length > 1) {

                        storyId = strings[strings.length - 1];
                    }

                    story = StoryManager.getInstance(PlanManager.context).loadStoryById(storyId);

                    if (story != null) {

                        if (story.getCategory() != null && !story.getCategory().equals("theme")) {

                            stories.add(story);
                        }
                    }
                }
            }

            return stories;
        }



    }


}
