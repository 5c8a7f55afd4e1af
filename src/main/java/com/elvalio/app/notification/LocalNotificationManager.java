/*
 * Schedules and cancels AlarmManager broadcasts to LocalNotificationAlarmReceiver for weekly,
 * monthly and quarterly summary reminders and for per-schedule workout reminders. Every alarm uses
 * the same action and receiver, and the flag extra tells the receiver which kind fired. Summary
 * alarms use fixed request codes, so scheduling again overwrites the earlier PendingIntent.
 * Schedule alarms use the schedule id as request code. Nothing is scheduled when local
 * notifications are off in DeviceConfig, although cancelling still runs. getSummaryUrl builds the
 * review link for a summary flag.
 */
package com.elvalio.app.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.schedule.Schedule;
import com.elvalio.kit.util.DateUtil;
import com.elvalio.kit.workout.WorkoutTypeDef;
import com.google.gson.Gson;

import java.util.Calendar;
import java.util.Locale;

public class LocalNotificationManager {

    /**
     * Action on every alarm intent; with the receiver class and request code, it identifies which
     * PendingIntent an alarm uses.
     */
    public static final String LOCAL_NOTIFICATION_ACTION_FIRED = "com.elvalio.spinning.app.local_notification";
    public static final String NOTIFICATION_FLAG = "notification_flag";
    public static final String NOTIFICATION_WORKOUT_TYPEDEF = "notification_workout_type_def";
    public static final String NOTIFICATION_SCHEDULE = "notification_schedule";
    public static final int WEEKLY_NOTIFICATION_FLAG = 1;
    public static final int MONTHLY_NOTIFICATION_FLAG = 2;
    public static final int QUARTERLY_NOTIFICATION_FLAG = 3;
    public static final int SCHEDULE_NOTIFICATION_FLAG = 5;
    /**
     * Request codes for summary alarms; they stay distinct from schedule alarms only while no
     * schedule id equals one of these values.
     */
    private static final int WEEKLY_NOTIFICATION_REQUEST_CODE = 1001;
    private static final int MONTHLY_NOTIFICATION_REQUEST_CODE = 1002;
    private static final int QUARTERLY_NOTIFICATION_REQUEST_CODE = 1003;
    private static final int SCHEDULE_NOTIFICATION_REQUEST_CODE = 1004;

    private static final String TAG = LocalNotificationManager.class.getSimpleName();
    private static LocalNotificationManager instance = null;

    public synchronized static LocalNotificationManager getInstance() {
        if (instance == null) {
            instance = new LocalNotificationManager();
        }
        return instance;
    }

    private LocalNotificationManager() {
    }


    /**
     * Cancels all three summary alarms first, then sets each one again for its next date.
     */
    public void scheduleLocalNotificationForSummary() {
        // first cancel existing alarm
        cancelExistingLocalNotificationAlarm();

        // now set the next notification alarm
        setWeeklyLocalNotification();
        setMonthlyNotification();
        setQuarterlyNotification();
    }

    /**
     * Rebuilds the three summary PendingIntents with the same receiver, action and request codes
     * used when setting them, so AlarmManager.cancel matches those alarms. Extras do not count
     * when matching intents.
     */
    public void cancelExistingLocalNotificationAlarm() {
        AlarmManager alarmManager = (AlarmManager) ElvalioApplication.get().getSystemService(Context.ALARM_SERVICE);

        // Week Intent
        Intent i = new Intent(ElvalioApplication.get(), LocalNotificationAlarmReceiver.class);
        i.putExtra(NOTIFICATION_FLAG, WEEKLY_NOTIFICATION_FLAG);
        i.setAction(LOCAL_NOTIFICATION_ACTION_FIRED);
        PendingIntent pi = PendingIntent.getBroadcast(ElvalioApplication.get(), WEEKLY_NOTIFICATION_REQUEST_CODE, i, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(pi);

        //Month Intent
        Intent monthlyIntent = new Intent(ElvalioApplication.get(), LocalNotificationAlarmReceiver.class);
        monthlyIntent.putExtra(NOTIFICATION_FLAG, MONTHLY_NOTIFICATION_FLAG);
        monthlyIntent.setAction(LOCAL_NOTIFICATION_ACTION_FIRED);
        PendingIntent monthlyPi = PendingIntent.getBroadcast(ElvalioApplication.get(), MONTHLY_NOTIFICATION_REQUEST_CODE, monthlyIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(monthlyPi);

        //Quarter Intent
        Intent quarterIntent = new Intent(ElvalioApplication.get(), LocalNotificationAlarmReceiver.class);
        quarterIntent.putExtra(NOTIFICATION_FLAG, QUARTERLY_NOTIFICATION_FLAG);
        quarterIntent.setAction(LOCAL_NOTIFICATION_ACTION_FIRED);
        PendingIntent quarterlyPi = PendingIntent.getBroadcast(ElvalioApplication.get(), QUARTERLY_NOTIFICATION_REQUEST_CODE, quarterIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(quarterlyPi);
    }

    /**
     * Targets 08:00:00 on the Monday of the calendar week one week ahead. Which days belong to
     * that week depends on the locale's first day of the week.
     */
    public void setWeeklyLocalNotification() {
        if (DeviceConfig.getInstance(ElvalioApplication.get()).isLocalNotification()) {

            // Next week monday 8 am date and time
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.WEEK_OF_MONTH, 1);
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            calendar.set(Calendar.HOUR_OF_DAY, 8);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);

            DebugLog.e(TAG, "Next Week Monday Date and Time: " + calendar.getTime());

            // set next notification
            Intent i = new Intent(ElvalioApplication.get(), LocalNotificationAlarmReceiver.class);
            i.putExtra(NOTIFICATION_FLAG, WEEKLY_NOTIFICATION_FLAG);
            i.setAction(LOCAL_NOTIFICATION_ACTION_FIRED);
            // FLAG_UPDATE_CURRENT reuses the PendingIntent with this request code and replaces its
            // extras, so AlarmManager replaces the earlier weekly alarm instead of adding another.
            PendingIntent pi = PendingIntent.getBroadcast(ElvalioApplication.get(), WEEKLY_NOTIFICATION_REQUEST_CODE, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) ElvalioApplication.get().getSystemService(Context.ALARM_SERVICE);
            Log.e("BUILD", "==>" + android.os.Build.VERSION.SDK_INT);
            // From API 23, setExactAndAllowWhileIdle lets the alarm fire in idle mode; older
            // versions use setExact.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
            } else {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
            }
        }
    }

    /**
     * Sets the monthly summary alarm for 08:00:00 on the first day of next month, under its own
     * request code.
     */
    public void setMonthlyNotification() {
        if (DeviceConfig.getInstance(ElvalioApplication.get()).isLocalNotification()) {
            Calendar calendar = getFirstDayOfNextMonth();
            DebugLog.e(TAG, "Next month first Date and Time: " + calendar.getTime());
            Intent i = new Intent(ElvalioApplication.get(), LocalNotificationAlarmReceiver.class);
            i.putExtra(NOTIFICATION_FLAG, MONTHLY_NOTIFICATION_FLAG);
            i.setAction(LOCAL_NOTIFICATION_ACTION_FIRED);
            PendingIntent pi = PendingIntent.getBroadcast(ElvalioApplication.get(), MONTHLY_NOTIFICATION_REQUEST_CODE, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) ElvalioApplication.get().getSystemService(Context.ALARM_SERVICE);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
            } else {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
            }
        }
    }

    /**
     * Sets the quarterly summary alarm for 08:00:00 on the first day of the next calendar quarter.
     */
    public void setQuarterlyNotification() {
        if (DeviceConfig.getInstance(ElvalioApplication.get()).isLocalNotification()) {
            Calendar calendar = getFirstDayOfNextQuarter();
            DebugLog.e(TAG, "Next Quarter first Date and Time: " + calendar.getTime());
            Intent i = new Intent(ElvalioApplication.get(), LocalNotificationAlarmReceiver.class);
            i.putExtra(NOTIFICATION_FLAG, QUARTERLY_NOTIFICATION_FLAG);
            i.setAction(LOCAL_NOTIFICATION_ACTION_FIRED);
            PendingIntent pi = PendingIntent.getBroadcast(ElvalioApplication.get(), QUARTERLY_NOTIFICATION_REQUEST_CODE, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) ElvalioApplication.get().getSystemService(Context.ALARM_SERVICE);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
            } else {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
            }
        }
    }

    /**
     * With isNextSchedule, the start is now, moved one period ahead; otherwise it is the
     * schedule's own UTC date. The schedule's hour, minute and second are then applied. For a
     * daily schedule at 07:30 and isNextSchedule, the alarm is tomorrow at 07:30. Alarms whose
     * time is already past are not set.
     */
    public void setScheduleNotification(WorkoutTypeDef workoutTypeDef, Schedule schedule, boolean isNextSchedule) {
        if (DeviceConfig.getInstance(ElvalioApplication.get()).isLocalNotification()) {
            Calendar calendar;

            if (isNextSchedule) {
                calendar = Calendar.getInstance();
            } else {
                calendar = DateUtil.dateToCalendar(DateUtil.dateFromUTCString(schedule.getScheduleDate(), "yyyy-MM-dd HH:mm:ss"));
            }

            Calendar scheduleCalendar = DateUtil.dateToCalendar(DateUtil.dateFromUTCString(schedule.getScheduleDate(), "yyyy-MM-dd HH:mm:ss"));
            calendar.set(Calendar.HOUR_OF_DAY, scheduleCalendar.get(Calendar.HOUR_OF_DAY));
            calendar.set(Calendar.MINUTE, scheduleCalendar.get(Calendar.MINUTE));
            calendar.set(Calendar.SECOND, scheduleCalendar.get(Calendar.SECOND));
            calendar.set(Calendar.MILLISECOND, 0);

            if (schedule.getDaily() != null && schedule.getDaily()) {
                if (isNextSchedule)
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
            } else if (schedule.getWeekly() != null && schedule.getWeekly()) {
                // Weekly schedules also take the schedule's day of week, so the alarm falls on
                // that weekday in the chosen week.
                if (isNextSchedule)
                    calendar.add(Calendar.WEEK_OF_MONTH, 1);
                calendar.set(Calendar.DAY_OF_WEEK, scheduleCalendar.get(Calendar.DAY_OF_WEEK));
            } else if (schedule.getMonthly() != null && schedule.getMonthly()) {
                if (isNextSchedule)
                    calendar.add(Calendar.MONTH, 1);
            } else if (schedule.getYearly() != null && schedule.getYearly()) {
                if (isNextSchedule)
                    calendar.add(Calendar.YEAR, 1);
            } else {
                // A schedule with no recurrence keeps only the schedule's day of month, applied to
                // the start calendar.
                calendar.set(Calendar.DAY_OF_MONTH, scheduleCalendar.get(Calendar.DAY_OF_MONTH));
            }

            Intent i = new Intent(ElvalioApplication.get(), LocalNotificationAlarmReceiver.class);
            i.putExtra(NOTIFICATION_FLAG, SCHEDULE_NOTIFICATION_FLAG);
            // The type definition and schedule travel as JSON strings so the receiver can rebuild
            // them when the alarm fires.
            i.putExtra(NOTIFICATION_WORKOUT_TYPEDEF, new Gson().toJson(workoutTypeDef));
            i.putExtra(NOTIFICATION_SCHEDULE, new Gson().toJson(schedule));
            i.setAction(LOCAL_NOTIFICATION_ACTION_FIRED);
            // The schedule id is the request code, so each schedule has its own alarm, and setting
            // it again overwrites that schedule's earlier one.
            PendingIntent pi = PendingIntent.getBroadcast(ElvalioApplication.get(), schedule.getScheduleId().intValue(), i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) ElvalioApplication.get().getSystemService(Context.ALARM_SERVICE);
            // Equal to now still schedules; only strictly past times are dropped.
            if (!calendar.before(Calendar.getInstance())) {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
                } else {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
                }
            }
        }
    }

    /**
     * Rebuilds the schedule's intent with the same action, receiver and request code as
     * setScheduleNotification, so the cancel targets that schedule's alarm.
     */
    public void cancelExistingScheduleLocalNotificationAlarm(WorkoutTypeDef workoutTypeDef, Schedule schedule) {
        AlarmManager alarmManager = (AlarmManager) ElvalioApplication.get().getSystemService(Context.ALARM_SERVICE);

        Intent i = new Intent(ElvalioApplication.get(), LocalNotificationAlarmReceiver.class);
        i.putExtra(NOTIFICATION_FLAG, SCHEDULE_NOTIFICATION_FLAG);
        i.putExtra(NOTIFICATION_WORKOUT_TYPEDEF, new Gson().toJson(workoutTypeDef));
        i.putExtra(NOTIFICATION_SCHEDULE, new Gson().toJson(schedule));
        i.setAction(LOCAL_NOTIFICATION_ACTION_FIRED);
        PendingIntent pi = PendingIntent.getBroadcast(ElvalioApplication.get(), schedule.getScheduleId().intValue(), i, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(pi);
    }

    /**
     * Adds three months, then rounds down to the first month of that quarter. From May 15 this
     * gives August 15 (month 7), then 7 / 3 = 2, so month 6: July 1 at 08:00:00.
     */
    private Calendar getFirstDayOfNextQuarter() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, 3);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        int quarter = calendar.get(Calendar.MONTH) / 3;
        calendar.set(Calendar.MONTH, quarter * 3);
        calendar.set(Calendar.HOUR_OF_DAY, 8);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        return calendar;
    }

    private Calendar getFirstDayOfNextMonth() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, 1);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 8);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        return calendar;
    }

    /**
     * The path is review/<accountId>/<current year>/<type>, with weekly, monthly or quarter as the
     * type. Any other flag, including SCHEDULE_NOTIFICATION_FLAG, leaves type empty. DeviceConfig
     * turns the path into a full URL.
     */
    public static String getSummaryUrl(int summaryFlag) {
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        String accountId = ElvalioAccount.getInstance(ElvalioApplication.get()).getAccountId();

        String type = "";
        if (summaryFlag == WEEKLY_NOTIFICATION_FLAG) {
            type = "weekly";
        } else if (summaryFlag == MONTHLY_NOTIFICATION_FLAG) {
            type = "monthly";
        } else if (summaryFlag == QUARTERLY_NOTIFICATION_FLAG) {
            type = "quarter";
        }

        // Locale.US keeps the year in ASCII digits whatever the device locale.
        String url = String.format(Locale.US, "review/%s/%d/%s", accountId, currentYear, type);
        url = DeviceConfig.getInstance(ElvalioApplication.get()).getURLStringWithPath(url);

        DebugLog.e(TAG, "Summary URL: " + url);

        return url;
    }
}
