/*
 * Turns alarm broadcasts into user-facing notifications, and on boot or package-replaced
 * broadcasts re-runs the summary scheduling instead. onReceive copies the flag, workout type and
 * schedule from the intent extras into fields. sendNotification then reads those fields to pick a
 * title, body and target screen, builds the notification through getNotification, and posts it
 * with a PendingIntent that opens the main activity with the target screen above it. Each shown
 * branch also calls back into LocalNotificationManager for the same kind of notification. The
 * fields hold state for a single onReceive call and must be filled before sendNotification runs.
 */
package com.elvalio.app.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.elvalio.app.R
import com.elvalio.app.activity.WebViewActivity
import com.elvalio.app.activity.schedule.SchedulingActivity
import com.elvalio.app.app.ElvalioApplication
import com.elvalio.kit.app.AppBuild
import com.elvalio.kit.development.DebugLog
import com.elvalio.kit.schedule.Schedule
import com.elvalio.kit.workout.WorkoutTypeDef
import com.google.gson.Gson
import java.util.Random

class LocalNotificationAlarmReceiver : BroadcastReceiver() {
    /**
     * Set in onReceive just before sendNotification; being lateinit, reading it on any other path
     * throws.
     */
    private lateinit var mContext: Context
    /**
     * Stays 0 until onReceive reads notification_flag, and is compared against the
     * LocalNotificationManager flag constants.
     */
    private var notificationType = 0
    private var workTypeDef: WorkoutTypeDef? = null
    private var schedule: Schedule? = null

    override fun onReceive(context: Context, intent: Intent) {
        DebugLog.e(TAG, "onReceive: action: " + intent.action)
        // These system broadcasts carry no notification extras, so they only lead to the summary
        // scheduling and nothing is shown.
        if (intent.action == Intent.ACTION_BOOT_COMPLETED
            || intent.action == Intent.ACTION_MY_PACKAGE_REPLACED
            || intent.action == Intent.ACTION_LOCKED_BOOT_COMPLETED
        ) {
            LocalNotificationManager.getInstance().scheduleLocalNotificationForSummary()
        } else if (intent.action == "com.elvalio.spinning.app.local_notification") {
            mContext = context
            // Requires the intent to carry extras; getInt returns 0 when notification_flag itself
            // is absent.
            notificationType =
                intent.extras!!.getInt("notification_flag")
            // Calling toString on a null extra yields the text "null", which Gson parses as a null
            // object, so workTypeDef becomes null instead of parsing failing.
            val workoutTypeString =
                intent.extras?.getString("notification_workout_type_def")
                    .toString()
            workTypeDef = Gson().fromJson(workoutTypeString, WorkoutTypeDef::class.java)
            val scheduleString =
                intent.extras?.getString("notification_schedule")
                    .toString()
            schedule = Gson().fromJson(scheduleString, Schedule::class.java)
            // Runs synchronously inside onReceive, after all three fields have been filled.
            sendNotification()
        }
    }

    private fun sendNotification() {
        DebugLog.e(TAG, "sendNotification:")
        // Both stay null unless a branch matches, and every branch sets both, so the null check on
        // notification below also means intent is set.
        var notification: NotificationCompat.Builder? = null
        var intent: Intent? = null
        // Looked up for every type, but only the three summary branches pass it on to the web
        // view.
        val url = LocalNotificationManager.getSummaryUrl(notificationType)
        // 1 = weekly, 2 = monthly, 3 = quarterly, 5 = scheduled workout
        if (notificationType == LocalNotificationManager.WEEKLY_NOTIFICATION_FLAG) {
            notification = getNotification(
                mContext.getString(R.string.weekly),
                mContext.getString(R.string.see_your_activities_this_week_at_a_glance)
            )
            intent = WebViewActivity.getLaunchIntent(
                mContext,
                mContext.getString(R.string.weekly),
                url
            )
            // After building its notification, each branch calls the manager method that matches
            // its own type.
            LocalNotificationManager.getInstance().setWeeklyLocalNotification()
        } else if (notificationType == LocalNotificationManager.MONTHLY_NOTIFICATION_FLAG) {
            notification = getNotification(
                mContext.getString(R.string.monthly),
                mContext.getString(R.string.check_out_your_workouts_steps_and_more_over_the_past_month)
            )
            intent = WebViewActivity.getLaunchIntent(
                mContext,
                mContext.getString(R.string.monthly),
                url
            )
            LocalNotificationManager.getInstance().setMonthlyNotification()
        } else if (notificationType == LocalNotificationManager.QUARTERLY_NOTIFICATION_FLAG) {
            notification = getNotification(
                mContext.getString(R.string.quarterly),
                mContext.getString(R.string.congrats_on_an_amazing_quarter_tap_to_see_your_bests_and_more)
            )
            intent = WebViewActivity.getLaunchIntent(
                mContext,
                mContext.getString(R.string.quarterly),
                url
            )
            LocalNotificationManager.getInstance().setQuarterlyNotification()
        } else if (notificationType == LocalNotificationManager.SCHEDULE_NOTIFICATION_FLAG) {
            // Unlike the summaries, the title and body come from the parsed workout type and
            // schedule, and a tap opens SchedulingActivity rather than a web view.
            notification = getNotification(
                mContext.getString(R.string.scheduled) + " " + workTypeDef?.title,
                schedule?.description.toString()
            )
            intent = SchedulingActivity.getLaunchIntent(mContext, workTypeDef, schedule)
            LocalNotificationManager.getInstance().setScheduleNotification(workTypeDef, schedule, true)
        }
        if (notification != null) {
            val mainIntent =
                Intent(mContext, AppBuild.getMainActivityClass())
            // The main activity sits beneath the target screen, so Back returns into the app.
            val notificationId = Random().nextInt()
            // getActivities launches the array as a back stack with the last intent on top;
            // FLAG_IMMUTABLE stops other apps from changing the intents when they fire.
            val pendingIntent = PendingIntent.getActivities(
                ElvalioApplication.get(),
                notificationId,
                arrayOf(mainIntent, intent),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // A tap fires this PendingIntent, and setAutoCancel in getNotification then removes
            // the notification.
            notification.setContentIntent(pendingIntent)
            (ElvalioApplication.get()
                .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(
                notificationId,
                notification.build()
            )
        }
    }

    /**
     * Builds a notification with the given title and body but does not post it; the caller adds
     * the content intent and posts it.
     */
    private fun getNotification(
        notificationName: String,
        notificationContent: String
    ): NotificationCompat.Builder {
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // Before Android O there are no channels, and NotificationCompat ignores this empty id.
        var channelId = ""
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Every notification type shares this one channel id; creating a channel that already
            // exists only updates its name, so the channel's shown name follows the latest title.
            channelId = AppBuild.getAppName()
            val notificationChannel: NotificationChannel =
                NotificationChannel(channelId, notificationName, NotificationManager.IMPORTANCE_DEFAULT)
            notificationChannel.setShowBadge(false)
            // After a channel is first created, later calls leave settings such as this sound and
            // the lights unchanged.
            notificationChannel.setSound(null, null)
            notificationChannel.enableLights(true)
            notificationChannel.lightColor = Color.GREEN
            notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            val notificationManager =
                ElvalioApplication.get().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(notificationChannel)
        }
        val notificationBuilder: NotificationCompat.Builder = NotificationCompat.Builder(
            ElvalioApplication.get(),
            channelId
        )
            .setContentTitle(notificationName)
            .setStyle(NotificationCompat.BigTextStyle().bigText(notificationContent))
            .setContentText(notificationContent)
            .setSound(uri)
            .setAutoCancel(true)
        // A notification cannot be posted without a small icon.
        notificationBuilder.setSmallIcon(R.drawable.elvalio_stat_name)
        notificationBuilder.setLargeIcon(
            BitmapFactory.decodeResource(
                ElvalioApplication.get().resources,
                R.drawable.elvalio_appicon
            )
        )
        // On platforms that use it, this accent color tints the small icon and the header.
        notificationBuilder.color =
            ContextCompat.getColor(ElvalioApplication.get(), R.color.elvalio_green)
        return notificationBuilder
    }

    companion object {
        private val TAG = LocalNotificationAlarmReceiver::class.java.simpleName
    }
}
