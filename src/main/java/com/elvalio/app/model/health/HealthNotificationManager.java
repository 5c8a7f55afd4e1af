package com.elvalio.app.model.health;

import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.app.cache.CacheHandler;
import com.elvalio.app.model.app.NotificationHelper;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.filestorage.FileUtil;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class HealthNotificationManager {

    // Logging
    private static final String TAG = "HealthNotificationManager";

    // Maximum number of health notifications scheduled per day.
    private static final int kMaxNotificationsPerDay = 4;

    // Only schedule health notifications with at least a minimum time interval in between them.
    private static final int kMinTimeIntervalBetweenNotificationsInHours = 3;

    // If false, then only send notification if the step value changes.
    private static final boolean kDuplicateStepValueInNotificationAllowed = false;

    // If true, then show a notification even if steps value is zero.
    private static final boolean kShowNotificationIfStepsValueIsZero = false;

    // Normally only show health notifications between the hours of 7am and 10pm.
    // Set to true to show health notifications at all hours of the day.
    private static final boolean kShowNotificationsAllTimesOfDay = false;

    // Date format for notification history
    private static final String kNotificationHistoryKeyDateFormat = "MM-dd-yyyy";

    /**
     * History keys use the device's default time zone, so a day ends at local midnight. A reading
     * late in the evening and one just after midnight fall under different keys.
     */
    private SimpleDateFormat dateFormatter = new SimpleDateFormat(kNotificationHistoryKeyDateFormat, Locale.US);

    /**
     * Order matters: shouldScheduleHealthNotification compares ordinals, so only All gets activity
     * notifications, while any value but Off gets summaries. Reordering or inserting constants
     * changes who is notified.
     */
    public enum HealthNotificationSetting {
        Off,
        Summary,
        All,
    }

    /**
     * Stored as JSON through CacheHandler under cacheName. Field defaults apply to a fresh cache,
     * including notificationSetting Off.
     */
    private class HealthNotificationManagerCache implements CacheHandler.GsonCache {
        HealthNotificationSetting notificationSetting = HealthNotificationSetting.Off;
        Date lastNotificationDate = null;
        /**
         * Null until the first activity notification, and reset to null by each summary.
         */
        Map<String, String> lastNotificationMeasures = null;
        // maps 'MM-dd-yyyy' date keys to lists of scheduled HealthNotification objects
        Map<String, List<HealthNotification>> scheduledNotificationHistory = new HashMap<String, List<HealthNotification>>();

        // maps 'MM-dd-yyyy' date keys to lists of unscheduled HealthNotification objects.
        // unscheduled notifications are only stored in this object and are not placed in real system
        // notifications. they are stored to describe why the user did not receive
        // notifications during a given scheduling pass.
        Map<String, List<HealthNotification>> unscheduledNotificationHistory = new HashMap<String, List<HealthNotification>>();

        // maps 'MM-dd-yyyy' date keys to lists of scheduled HealthNotification (summary) objects
        Map<String, List<HealthNotification>> summaryNotificationHistory = new HashMap<String, List<HealthNotification>>();

        @Override
        public Type getType() {
            return new TypeToken<HealthNotificationManagerCache>() {}.getType();
        }

        @Override
        public String getName() {
            return cacheName;
        }
    }

    private HealthNotificationManagerCache cache;

    private Lock lock = new ReentrantLock();

    /* Archive */

    // Offline Cache Name
    private static final String cacheName = "fd_healthNotificationManager.json";


    /* Interface */

    public static synchronized HealthNotificationManager getInstance() {
        if (instance == null) {
            instance = new HealthNotificationManager();
            instance.loadArchive();
            // clearNotificationHistory reads the cache, so loadArchive must run first.
            instance.clearNotificationHistory();
        }
        return instance;
    }
    private static HealthNotificationManager instance = null;
    private HealthNotificationManager() {
        // singleton
    }

    // Save HealthNotificationManager information
    public void save() {
        lock.lock();
        _saveArchive();
        lock.unlock();
    }

    /**
     * A history map is replaced when today's key is missing or holds an empty list. A non-empty
     * list leaves that map as loaded.
     */
    private void clearNotificationHistory() {
        Date currentDate = new Date();

        // test if we have key for this date
        List<HealthNotification> notifications = notificationsForDay(currentDate);
        if (notifications == null || notifications.size() == 0) {
            cache.scheduledNotificationHistory = new HashMap<String, List<HealthNotification>>();
        }

        List<HealthNotification> notifications2 = unscheduledNotificationsForDay(currentDate);
        if (notifications2 == null || notifications2.size() == 0) {
            cache.unscheduledNotificationHistory = new HashMap<String, List<HealthNotification>>();
        }

        List<HealthNotification> summaries = summariesForDay(currentDate);
        if (summaries == null || summaries.size() == 0) {
            cache.summaryNotificationHistory = new HashMap<String, List<HealthNotification>>();
        }
    }

    public void clear() {
        lock.lock();
        // The file is deleted first and _resetArchive then writes a default cache. The file
        // therefore exists again, with the setting Off and empty histories.
        FileUtil.deleteFile(ElvalioApplication.get(), cacheName);
        _resetArchive();
        lock.unlock();
    }

    public HealthNotificationSetting getNotificationSetting() {
        return cache.notificationSetting;
    }
    /**
     * Expects an exact constant name such as "Summary", matched case-sensitively. An unknown name
     * is logged and leaves the setting unchanged and unsaved.
     */
    public void setNotificationSetting(String notificationSettingStr) {
        HealthNotificationSetting notificationSetting = null;
        try {
            notificationSetting = HealthNotificationSetting.valueOf(notificationSettingStr);
        } catch (IllegalArgumentException exception) {
            DebugLog.e(TAG, "setNotificationSetting(): illegal argument: " + notificationSettingStr);
            return;
        }
        lock.lock();
        cache.notificationSetting = notificationSetting;
        _saveArchive();
        lock.unlock();
    }


    /**
     * Checks run in this order and stop at the first failure. Rejections for the setting or for
     * null measures return without any record. Every later rejection stores an unscheduled entry
     * and saves. A true result records nothing; processHealthNotification does the scheduling.
     */
    public static boolean shouldScheduleHealthNotification(HealthEntry healthEntry) {
        HealthNotificationManager healthNotificationManager = HealthNotificationManager.getInstance();

        HealthNotificationSetting notificationSetting = healthNotificationManager.getNotificationSetting();
        if (notificationSetting.ordinal() < HealthNotificationSetting.All.ordinal()) {
            DebugLog.i(TAG, "shouldScheduleHealthNotification: failed: user has disabled daily activity notifications");
            return false;
        }

        Date notificationTimestamp = new Date();

        Map<String, String> measures = healthEntry.getMeasures();
        if (measures == null) {
            DebugLog.e(TAG, "processHealthNotification: failed: measures null");
            return false;
        }

        // "steps" must be present and numeric, because Integer.parseInt throws
        // NumberFormatException for a missing or non-numeric value. The previous value is parsed
        // the same way.
        int stepsInt = Integer.parseInt(measures.get("steps"));
        // With no earlier activity notification, or after a summary has cleared the measures, the
        // comparison baseline is 0.
        int lastStepsValue = 0;
        if (healthNotificationManager.cache.lastNotificationMeasures != null) {
            lastStepsValue = Integer.parseInt(healthNotificationManager.cache.lastNotificationMeasures.get("steps"));
        }

        // should we show an activity notification when the step value is zero?
        if (stepsInt == 0) {
            if (kShowNotificationIfStepsValueIsZero == false) {
                // log into local notification dict
                String nukedDesc = "steps value is zero";
                DebugLog.e(TAG, String.format("processHealthNotification: failed: %s", nukedDesc));
                HealthNotification notification = new HealthNotification(healthEntry.getId(), notificationTimestamp,
                        TimeZone.getDefault().getDisplayName(), nukedDesc, measures);
                healthNotificationManager.addUnscheduledNotification(notification);
                healthNotificationManager.processingFinished();
                return false;
            }
        }

        // should we send a notification if the step count value the same as the last value?
        if (kDuplicateStepValueInNotificationAllowed == false) {
            if (stepsInt == lastStepsValue) {
                // log into local notification dict
                String nukedDesc = "steps value is same is last notification";
                DebugLog.e(TAG, String.format("processHealthNotification: failed: %s", nukedDesc));
                HealthNotification notification = new HealthNotification(healthEntry.getId(), notificationTimestamp,
                        TimeZone.getDefault().getDisplayName(), nukedDesc, measures);
                healthNotificationManager.addUnscheduledNotification(notification);
                healthNotificationManager.processingFinished();
                return false;
            }
        }

        // have we already sent the max number of notifications today?
        List<HealthNotification> todayNotifications = healthNotificationManager.notificationsForDay(notificationTimestamp);
        // Only activity notifications in today's scheduled history count. Summaries are kept apart
        // and don't use up the limit of 4. A null list means none today.
        if (todayNotifications != null && todayNotifications.size() >= kMaxNotificationsPerDay) {
            // log into local notification dict
            String nukedDesc = String.format(Locale.US, "already scheduled maximum number of notifications (%d) for today", kMaxNotificationsPerDay);
            DebugLog.e(TAG, "processHealthNotification: failed: %s", nukedDesc);
            HealthNotification notification = new HealthNotification(healthEntry.getId(), notificationTimestamp,
                    TimeZone.getDefault().getDisplayName(), nukedDesc, measures);
            healthNotificationManager.addUnscheduledNotification(notification);
            healthNotificationManager.processingFinished();
            return false;
        }

        // is the time interval between todays notifications below the minimum?
        if (healthNotificationManager.cache.lastNotificationDate != null) {
            // lastNotificationDate is also set by summaries, so a summary starts the same gap.
            // With 3 hours the limit is 10800 seconds, and an interval of exactly 10800 is still
            // rejected. A clock set back gives a negative interval, which is rejected too.
            long intervalSeconds = (System.currentTimeMillis() - healthNotificationManager.cache.lastNotificationDate.getTime()) / 1000;
            if (intervalSeconds <= 60 * 60 * kMinTimeIntervalBetweenNotificationsInHours) {
                // log into local notification dict
                String nukedDesc = String.format(Locale.US, "minimum time interval of %d hours has not passed", kMinTimeIntervalBetweenNotificationsInHours);
                DebugLog.e(TAG, String.format("processHealthNotification: failed: %s", nukedDesc));
                HealthNotification notification = new HealthNotification(healthEntry.getId(), notificationTimestamp,
                        TimeZone.getDefault().getDisplayName(), nukedDesc, measures);
                healthNotificationManager.addUnscheduledNotification(notification);
                healthNotificationManager.processingFinished();
                return false;
            }
        }

        // local time is within a valid range of scheduling health notifications between 7am and 10pm unless turned off for debugging
        if (kShowNotificationsAllTimesOfDay == false) {
            // valid hours for displaying notifications are from hour 7 through hour 22 of the local day.
            Calendar localCalendar = GregorianCalendar.getInstance();
            // Uses the device's default time zone, matching the history keys.
            localCalendar.setTime(notificationTimestamp);

            int localNotificationHour = localCalendar.get(Calendar.HOUR_OF_DAY);
            // HOUR_OF_DAY 22 covers 22:00 through 22:59, so entries pass from 07:00 until 23:00
            // local time.
            if (! (localNotificationHour >= 7  &&  localNotificationHour <= 22)) {
                // log into local notification dict
                String nukedDesc = "current local time is not within 7am - 10pm range";
                DebugLog.e(TAG, String.format("processHealthNotification: failed: %s", nukedDesc));
                HealthNotification notification = new HealthNotification(healthEntry.getId(), notificationTimestamp,
                        TimeZone.getDefault().getDisplayName(), nukedDesc, measures);
                healthNotificationManager.addUnscheduledNotification(notification);
                healthNotificationManager.processingFinished();
                return false;
            }
            DebugLog.i(TAG, "local time is within range of 7am - 10pm");
        }

        // generate the health notification message. if this message can not be generated, this health notification can not be sent.
        String message = HealthNotification.getHealthMessage(notificationTimestamp, measures);
        if (message == null) {
            // log into local notification dict
            String nukedDesc = "error generating health message for notification";
            DebugLog.e(TAG, String.format("processHealthNotification: failed: %s", nukedDesc));
            HealthNotification notification = new HealthNotification(healthEntry.getId(), notificationTimestamp,
                    TimeZone.getDefault().getDisplayName(), nukedDesc, measures);
            healthNotificationManager.addUnscheduledNotification(notification);

            healthNotificationManager.processingFinished();
            return false;
        }
        return true;
    }

    /**
     * Runs no eligibility checks; shouldScheduleHealthNotification decides whether this should be
     * called.
     */
    public static void processHealthNotification(HealthEntry healthEntry) {
        HealthNotificationManager healthNotificationManager = HealthNotificationManager.getInstance();
        healthNotificationManager._processHealthNotification(healthEntry);
    }

    private void _processHealthNotification(HealthEntry healthEntry) {

        // generate the health notification message.
        // if this message can not be generated, this health notification can not be sent.
        Date notificationTimestamp = new Date();

        Map<String, String> measures = healthEntry.getMeasures();
        // The message is rebuilt with a new timestamp. It can differ from the one checked in
        // shouldScheduleHealthNotification and can still be null here.
        String message = HealthNotification.getHealthMessage(notificationTimestamp, measures);
        if (message == null) {
            // log into local notification dict
            String nukedDesc = "error generating health message for notification";
            DebugLog.e(TAG, String.format("processHealthNotification: failed: %s", nukedDesc));
            HealthNotification notification = new HealthNotification(healthEntry.getId(), notificationTimestamp,
                    TimeZone.getDefault().getDisplayName(), nukedDesc, measures);
            addUnscheduledNotification(notification);
            processingFinished();
            return;
        }

        // create the notification record
        HealthNotification notification = new HealthNotification(healthEntry.getId(), notificationTimestamp,
                TimeZone.getDefault().getDisplayName(), message, measures);

        // schedule the actual local notification and record it in the history.
        scheduleNotification(notification);
        // The notification's timestamp picks the history day, so this entry counts toward today's
        // limit of 4.
        addScheduledNotification(notification);

        // update cache attributes
        cache.lastNotificationDate = notificationTimestamp;
        // These measures become the baseline for the next duplicate-steps check.
        cache.lastNotificationMeasures = measures;

        processingFinished();
    }

    /**
     * Any setting but Off allows a summary, at most one per local day. A zero step count or a
     * missing message stores an unscheduled entry and saves. The other rejections record nothing.
     */
    static boolean shouldScheduleSummary(HealthEntry healthEntry) {
        HealthNotificationManager healthNotificationManager = HealthNotificationManager.getInstance();

        HealthNotificationSetting notificationSetting = HealthNotificationManager.getInstance().getNotificationSetting();
        if (notificationSetting == HealthNotificationSetting.Off) {
            DebugLog.i(TAG, "shouldScheduleSummaryNotification: failed: user has disabled daily activity notifications");
            return false;
        }

        // health summaries are only sent once per day
        List<HealthNotification> todaySummaryNotifications = HealthNotificationManager.getInstance().summariesForDay(new Date());
        // A null list and an empty list both mean no summary yet today.
        if (todaySummaryNotifications != null && todaySummaryNotifications.size() > 0) {
            DebugLog.i(TAG, "shouldScheduleSummaryNotification: failed: already scheduled today");
            return false;
        }

        Date notificationTimestamp = new Date();

        Map<String, String> measures = healthEntry.getMeasures();
        if (measures == null) {
            DebugLog.e(TAG, "shouldScheduleSummary: failed: measures null");
            return false;
        }

        // Same precondition as the activity checks: "steps" must parse as an int.
        int steps = Integer.parseInt(measures.get("steps"));

        if (steps == 0) {
            String nukedDesc = "daily summary: no steps for yesterday";
            DebugLog.i(TAG, String.format("processSummaryNotification: failed: %s", nukedDesc));
            HealthNotification notification = new HealthNotification(healthEntry.getId(), notificationTimestamp,
                    TimeZone.getDefault().getDisplayName(), nukedDesc, measures);
            healthNotificationManager.addUnscheduledNotification(notification);
            healthNotificationManager.processingFinished();
            return false;
        }

        // generate the summary message for yesterday
        String message = HealthNotification.getSummaryMessage(notificationTimestamp, measures);
        if (message == null) {
            String nukedDesc = "daily summary: error generating summary message for notification";
            DebugLog.i(TAG, String.format("processSummaryNotification: failed: %s", nukedDesc));
            HealthNotification notification = new HealthNotification(healthEntry.getId(), notificationTimestamp,
                    TimeZone.getDefault().getDisplayName(), nukedDesc, measures);
            healthNotificationManager.addUnscheduledNotification(notification);
            healthNotificationManager.processingFinished();
            return false;
        }
        return true;
    }

    static void processSummaryNotification(HealthEntry healthEntry) {
        HealthNotificationManager healthNotificationManager = HealthNotificationManager.getInstance();
        healthNotificationManager._processSummaryNotification(healthEntry);
    }

    private void _processSummaryNotification(HealthEntry healthEntry) {
        Date notificationTimestamp = new Date();
        Map<String, String> measures = healthEntry.getMeasures();
        // generate the summary message
        String message = HealthNotification.getSummaryMessage(notificationTimestamp, measures);
        if (message == null) {
            String nukedDesc = "daily summary: error generating summary message for notification";
            DebugLog.i(TAG, String.format("processSummaryNotification: failed: %s", nukedDesc));
            HealthNotification notification = new HealthNotification(healthEntry.getId(), notificationTimestamp,
                    TimeZone.getDefault().getDisplayName(), nukedDesc, measures);
            addUnscheduledNotification(notification);
            processingFinished();
            return;
        }

        // create the notification record
        HealthNotification notification = new HealthNotification(healthEntry.getId(), notificationTimestamp,
                TimeZone.getDefault().getDisplayName(), message, measures);

        // schedule the actual local notification and record it in the summary history.
        scheduleNotification(notification);
        addSummaryNotification(notification);

        // update cache attributes
        cache.lastNotificationDate = notificationTimestamp;
        // summary notifications do not record measures for the step comparison of activity notifications.
        cache.lastNotificationMeasures = null;

        processingFinished();
    }

    // should be called at the completion of processing of the health notification or summary
    // this caches the state into offline cache.
    private void processingFinished() {
        // Persists the whole cache under the lock after every outcome, whether scheduled or not.
        save();
    }

    private void scheduleNotification(HealthNotification notification) {
        DebugLog.i(TAG, String.format("scheduling notification with message: %s", notification.message));

        String title = "Daily Activity";
        NotificationHelper.scheduleNotification(title, notification.message);
    }

    /**
     * Keys have the form MM-dd-yyyy in local time. The year comes last, so keys don't sort by
     * date.
     */
    private String notificationHistoryKeyForDay(Date timestamp) {
        return dateFormatter.format(timestamp);
    }

    private List<HealthNotification> notificationsForDay(Date timestamp) {
        String historyKey = notificationHistoryKeyForDay(timestamp);
        return cache.scheduledNotificationHistory.get(historyKey);
    }

    private List<HealthNotification> unscheduledNotificationsForDay(Date timestamp) {
        String historyKey = notificationHistoryKeyForDay(timestamp);
        return cache.unscheduledNotificationHistory.get(historyKey);
    }

    private List<HealthNotification> summariesForDay(Date timestamp) {
        String historyKey = notificationHistoryKeyForDay(timestamp);
        return cache.summaryNotificationHistory.get(historyKey);
    }

    private List<HealthNotification> notificationsSinceDate(Date timestamp) {
        List<HealthNotification> todaysNotifications = notificationsForDay(timestamp);
        List<HealthNotification> filteredNotifications = new ArrayList<HealthNotification>();
        for (HealthNotification notification : todaysNotifications) {
            if (notification.timestamp.after(timestamp)) {
                filteredNotifications.add(notification);
            }
        }
        return filteredNotifications;
    }

    /**
     * Fetch, create and put back happen under one lock, so two writers for the same day don't each
     * create a list. Putting an existing list back again is harmless.
     */
    private void addScheduledNotification(HealthNotification notification) {
        lock.lock();
        String historyKey = notificationHistoryKeyForDay(notification.timestamp);
        List<HealthNotification> thisDaysNotifications = cache.scheduledNotificationHistory.get(historyKey);
        if (thisDaysNotifications == null) {
            thisDaysNotifications = new ArrayList<HealthNotification>();
        }
        thisDaysNotifications.add(notification);
        cache.scheduledNotificationHistory.put(historyKey, thisDaysNotifications);
        lock.unlock();
    }

    /**
     * Same pattern as addScheduledNotification, for the unscheduled history.
     */
    private void addUnscheduledNotification(HealthNotification notification) {
        lock.lock();
        String historyKey = notificationHistoryKeyForDay(notification.timestamp);
        List<HealthNotification> thisDaysNotifications = cache.unscheduledNotificationHistory.get(historyKey);
        if (thisDaysNotifications == null) {
            thisDaysNotifications = new ArrayList<HealthNotification>();
        }
        thisDaysNotifications.add(notification);
        cache.unscheduledNotificationHistory.put(historyKey, thisDaysNotifications);
        lock.unlock();
    }

    /**
     * Same pattern as addScheduledNotification, for the summary history.
     */
    private void addSummaryNotification(HealthNotification notification) {
        lock.lock();
        String historyKey = notificationHistoryKeyForDay(notification.timestamp);
        List<HealthNotification> thisDaysNotifications = cache.summaryNotificationHistory.get(historyKey);
        if (thisDaysNotifications == null) {
            thisDaysNotifications = new ArrayList<HealthNotification>();
        }
        thisDaysNotifications.add(notification);
        cache.summaryNotificationHistory.put(historyKey, thisDaysNotifications);
        lock.unlock();
    }


    /*
     Load/save offline cache
     */

    private void loadArchive() {
        // unarchive is given a fresh instance. If it returns null an empty cache is used, so cache
        // is never null after loading.
        cache = (HealthNotificationManagerCache) CacheHandler.unarchive(ElvalioApplication.get(), new HealthNotificationManagerCache());
        if (cache == null) {
            cache = new HealthNotificationManagerCache();
        }
    }

    private void _saveArchive() {
        // archive cache
        CacheHandler.archive(ElvalioApplication.get(), cache);
    }

    // replaces the cache data with a fresh cache and persists it.
    private void _resetArchive() {
        // References to the previous cache object no longer reach the stored data, and the setting
        // falls back to Off.
        cache = new HealthNotificationManagerCache();
        _saveArchive();
    }

}
