/*
 * A started service that keeps a workout running in the foreground. onCreate must run first, since
 * it sets up the notification manager and a partial wake lock that later calls rely on.
 * onStartCommand reads the workout type from the intent's "ViewType" extra and uses it for the
 * notification icons. It then promotes the service to the foreground with an ongoing notification
 * and acquires the wake lock so the CPU keeps running with the screen off. onDestroy removes the
 * notification and releases the lock. Binding is not supported.
 */
package com.elvalio.app.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.elvalio.app.R;
import com.elvalio.app.app.ElvalioWorkoutTypes;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.workout.WorkoutTypeDef;
import com.elvalio.kit.workout.WorkoutTypeDefManager;

public class WorkoutService extends Service {

    private final static String TAG = "WorkoutService";

    /**
     * pm and wl are created in onCreate and nulled in onDestroy; nm is kept so onDestroy can
     * cancel the notification.
     */
    private PowerManager pm;
    private PowerManager.WakeLock wl;
    private NotificationManager nm;
    /**
     * Set in onStartCommand before showNotification runs, which reads it to build the return
     * intent.
     */
    private WorkoutTypeDef workoutType;
    private int icon;
    private int smallIcon;

    @Override
    public void onCreate() {
        super.onCreate();
        // setup notification manager
        nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // setup wake lock
        pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Not reference counted, so a second start command adding another acquire still needs only
        // the single release in onDestroy.
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WorkoutService");
        wl.setReferenceCounted(false);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        // A null intent arrives when the system restarts the service after its process died, since
        // the default onStartCommand returns START_STICKY. In that case no notification is shown
        // and no wake lock is taken.
        if (intent == null) {
            DebugLog.e(TAG, "Intent service null. Has the process been killed in an awkward way?");
            return super.onStartCommand(intent, flags, startId);
        }

        // use type to create correct dynamic icon
        workoutType = WorkoutTypeDefManager.getWorkoutTypeDefinition(intent.getExtras().getInt("ViewType"));
        // Both icons come from the same workout-type lookup, so the large and small icons match.
        icon = ElvalioWorkoutTypes.getImageResourceByWorkoutType(this, workoutType);
        smallIcon = ElvalioWorkoutTypes.getImageResourceByWorkoutType(this, workoutType);

        // initialize foreground service for notifications
        showNotification();

        // acquire partial wake lock for the running workout
        DebugLog.i(TAG, "startingWakeLock");
        // Acquired with no timeout; the lock stays held until onDestroy releases it.
        wl.acquire();

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service works only through startService.
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onRebind(Intent intent) {
        DebugLog.i(TAG, "onRebind");
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        DebugLog.i(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        DebugLog.i(TAG, "onTaskRemoved");
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        DebugLog.i(TAG, "onDestroy()");

        // clear notification
        nm.cancel(R.string.name);

        // finally release wake lock
        DebugLog.i(TAG, "endingWakeLock");
        // The lock is held only if onStartCommand got a non-null intent, so release happens only
        // after a matching acquire.
        if (wl.isHeld()) {
            wl.release();
        }
        // clear references
        pm = null;
        // Cleared after release so the destroyed service keeps no reference to the lock.
        wl = null;
        super.onDestroy();
    }

    /**
     * The notification id R.string.name must match the one onDestroy cancels. The pending intent
     * returns the user to the main activity with the same "ViewType" extra.
     */
    private void showNotification() {
        DebugLog.i(TAG, "showNotification()");
        NotificationCompat.Builder builder;

        // create pending intent to bring user back to activity
        int requestID = 0;
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        Intent intent = new Intent(this, AppBuild.getMainActivityClass());
        intent.putExtra("ViewType", workoutType.getWorkoutType());
        // Request code 0 with FLAG_UPDATE_CURRENT updates the one existing PendingIntent, so the
        // latest workout type replaces the old extra.
        PendingIntent pIntent = PendingIntent.getActivity(this, requestID, intent, flags);

        // use notification channel in API level 26 and up
        String channelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = AppBuild.getAppName();
            CharSequence channel_name = "Active Workout";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, channel_name, importance);
            channel.setShowBadge(false);
            channel.setSound(null, null);
            channel.enableLights(true);
            channel.setLightColor(Color.GREEN);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.createNotificationChannel(channel);
            }
        }

        // create the notification
        builder=new NotificationCompat.Builder(getApplicationContext(), channelId)
                .setContentTitle(AppBuild.getAppName())
                .setContentText("Current workout in progress.")
                .setContentIntent(pIntent)
                .setSmallIcon(smallIcon)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), icon))
                .setTicker("Workout started!")
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)  // show on lock screen
                .setPriority(Notification.PRIORITY_MAX)
                .setWhen(System.currentTimeMillis())
                .setOngoing(true);  // makes notification persistent

        // create notification from the builder
        Notification notification = builder.build();

        // On API 29 and up, startForeground names the foreground service type, here location.
        // Older versions use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            DebugLog.i(TAG, "starting foreground service with type: location");
            startForeground(R.string.name, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            // LEGACY: starting foreground service with notification
            DebugLog.i(TAG, "starting foreground service legacy");
            // The same id and notification as the API 29 branch, but with no service type.
            startForeground(R.string.name, notification);
        }
    }
}
