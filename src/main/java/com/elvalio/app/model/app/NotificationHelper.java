/*
 * Builds local notifications carrying the app's icons and color, and posts them either at once or
 * after a delay. scheduleNotification posts immediately with a tap action that opens the main
 * activity on top of its parent back stack. scheduleNotificationOnDelay packs the built
 * Notification into a broadcast Intent for NotificationHelperReceiver and sets an alarm; when the
 * alarm fires, the receiver unpacks the notification and posts it. cancelAll rebuilds the same
 * broadcast PendingIntent so AlarmManager can find and drop the pending alarm.
 */
package com.elvalio.app.model.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.elvalio.app.R;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DebugLog;

public class NotificationHelper {

    private static final String TAG = "NotificationHelper";
    private static final String NOTIFICATION_CHANNEL_ID = "10001";
    /**
     * Intent extra keys shared by the delayed sender, cancelAll and the receiver, so all three
     * must keep the same names.
     */
    private static final String NOTIFICATION_ID = "notification-id";
    private static final String NOTIFICATION = "notification";

    public NotificationHelper() {

    }

    /**
     * On API 26 and later, registers a channel whose ID is the app name and whose visible name is
     * the given title. Returns a builder tied to that channel ID, using big-text style so long
     * messages expand, the default notification sound, and auto-cancel on tap. The builder is
     * returned unbuilt so callers can add a content intent first.
     */
    private static NotificationCompat.Builder getNotification(String title, String message) {
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        String channelID = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String appName = AppBuild.getAppName();
            channelID = appName;
            NotificationChannel notificationChannel = new NotificationChannel(appName,
                    title, NotificationManager.IMPORTANCE_DEFAULT);

            notificationChannel.setShowBadge(false);
            notificationChannel.setSound(null, null);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            NotificationManager notificationManager = (NotificationManager) ElvalioApplication.get().getSystemService(Context.NOTIFICATION_SERVICE);
            if (null != notificationManager) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        Bitmap largeIcon = BitmapFactory.decodeResource(ElvalioApplication.get().getResources(), R.drawable.elvalio_appicon);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(ElvalioApplication.get(), channelID)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message)
                .setSound(defaultSoundUri)
                .setAutoCancel(true);

        builder.setSmallIcon(R.drawable.elvalio_stat_name);
        builder.setLargeIcon(largeIcon);
        builder.setColor(ElvalioApplication.get().getResources().getColor(R.color.elvalio_green));

        return builder;
    }

    /**
     * Posts right away rather than scheduling. The fixed notification id 0 means each call
     * replaces any notification from an earlier call that is still showing.
     */
    public static void scheduleNotification(String title, String message) {
        DebugLog.i(TAG, String.format("scheduling notification with message: %s", message));

        NotificationCompat.Builder builder = NotificationHelper.getNotification(title, message);

        Intent resultIntent = new Intent(ElvalioApplication.get(), AppBuild.getMainActivityClass());
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(ElvalioApplication.get());
        stackBuilder.addParentStack(AppBuild.getMainActivityClass());
        stackBuilder.addNextIntent(resultIntent);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras; FLAG_IMMUTABLE supplies the mutability flag that API 31 and later require.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(resultPendingIntent);
        NotificationManager notificationManager = (NotificationManager) ElvalioApplication.get().getSystemService(Context.NOTIFICATION_SERVICE);

        if (null != notificationManager) {
            notificationManager.notify(0, builder.build());
        }
    }

    /**
     * delay is in milliseconds because it is added to SystemClock.elapsedRealtime().
     * ELAPSED_REALTIME_WAKEUP counts time spent asleep, ignores wall-clock changes and wakes the
     * device when due. With request code 0 and the same target, every call yields an equal
     * PendingIntent, so a new call replaces an alarm still pending from an earlier one.
     */
    public static void scheduleNotificationOnDelay(String title, String message, int delay) {
        Notification notification = getNotification(title, message).build();

        Intent notificationIntent = new Intent(ElvalioApplication.get(), NotificationHelperReceiver.class);
        int id = 1;

        notificationIntent.putExtra(NOTIFICATION_ID, id);
        notificationIntent.putExtra(NOTIFICATION, notification);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ElvalioApplication.get(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        long futureInMillis = SystemClock.elapsedRealtime() + delay;
        AlarmManager alarmManager = (AlarmManager) ElvalioApplication.get().getSystemService(Context.ALARM_SERVICE);

        if (null != alarmManager) {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
        }
    }

    /**
     * Cancelling works because PendingIntent matching compares the Intent's component and the
     * request code, not its extras, so the placeholder notification built from empty strings need
     * not match the scheduled one. Only the alarm is cancelled; notifications already posted stay.
     */
    public static void cancelAll() {
        Intent notificationIntent = new Intent(ElvalioApplication.get(), NotificationHelperReceiver.class);
        int id = 1;
        Notification notification = NotificationHelper.getNotification("", "").build();
        notificationIntent.putExtra(NOTIFICATION_ID, id);
        notificationIntent.putExtra(NOTIFICATION, notification);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ElvalioApplication.get(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) ElvalioApplication.get().getSystemService(Context.ALARM_SERVICE);

        if (null != alarmManager) {
            alarmManager.cancel(pendingIntent);
        }
    }

    /**
     * Runs when the delayed alarm fires. On API 26 and later it first creates a high-importance
     * channel with ID 10001, then posts the unpacked notification under the id from the extra, or
     * 0 if that extra is absent.
     */
    public static class NotificationHelperReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = intent.getParcelableExtra(NOTIFICATION);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String NOTIFICATION_CHANNEL_NAME = "NOTIFICATION_CHANNEL_NAME";
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                        NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);

                if (null != notificationManager) {
                    notificationManager.createNotificationChannel(notificationChannel);
                }
            }

            int id = intent.getIntExtra(NOTIFICATION_ID, 0);
            if (null != notificationManager) {
                notificationManager.notify(id, notification);
            }
        }
    }
}
