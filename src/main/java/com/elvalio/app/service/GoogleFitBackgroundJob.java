/*
 * A WorkManager worker that runs the app's background health sync. The static methods enqueue it
 * in one of two ways: as unique periodic work every 15 minutes, or as a one-time run 10 seconds
 * out. Both need Play services and a linked Google Fit partner, and both wait for a network
 * connection. When WorkManager runs the work, doWork starts a JobThread and waits on it. The
 * thread asks ElvalioHealthClient whether a sync is due and runs it. Its volatile flags are the
 * state it shares with doWork and onStopped.
 */
package com.elvalio.app.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.elvalio.app.R;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.app.model.googlefit.GoogleFitClient;
import com.elvalio.app.model.health.ElvalioHealthClient;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DebugLog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.concurrent.TimeUnit;

/**
 * Each WorkManager run gets a new instance, so the jobThread field lives only for that one run.
 */
public class GoogleFitBackgroundJob extends Worker {

    private static final String TAG = "GoogleFitBackgroundJob";

    /**
     * Set by doWork and read by onStopped, which WorkManager may call on another thread; it stays
     * null until doWork has started.
     */
    private JobThread jobThread;

    public GoogleFitBackgroundJob(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Enqueues the periodic sync under the unique name TAG. With REPLACE, calling this again swaps
     * any existing periodic request for the new one.
     */
    public static void schedule(Context context) {
        DebugLog.i(TAG, "scheduleJob()");

        // Any result other than SUCCESS, such as Play services missing or out of date, ends
        // scheduling with nothing enqueued.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            DebugLog.e(TAG, "google play services are not available.");
            return;
        }

        // cancel job if the device is not partner linked
        if (!GoogleFitClient.getInstance().isGoogleFitPartnerLinked()) {
            DebugLog.e(TAG, "google fit partner is not linked.");
            // Cancelling here stops a periodic job that was scheduled earlier, once the partner
            // link is gone; cancel uses the same unique name TAG.
            GoogleFitBackgroundJob.cancel(context);
            return;
        }


        // WorkManager holds the work until the device has a connected network and runs it after
        // that.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // 15 minutes is the shortest interval WorkManager allows for periodic work. When doWork
        // returns retry, the next attempt waits 50 minutes, and the wait grows exponentially on
        // each further retry.
        PeriodicWorkRequest syncScheduleRequest =
                new PeriodicWorkRequest.Builder(GoogleFitBackgroundJob.class, 15, TimeUnit.MINUTES)
                        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 50, TimeUnit.MINUTES)
                        .setConstraints(constraints)
                        .build();

        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                TAG,
                ExistingPeriodicWorkPolicy.REPLACE,
                syncScheduleRequest);
    }

    /**
     * Enqueues a single sync under a name apart from the periodic one, so it neither replaces nor
     * is cancelled along with the periodic job. With KEEP, a call made while an earlier one-time
     * request is still pending is ignored. Retries wait 30 seconds at first and then grow
     * exponentially.
     */
    public static void scheduleOnce(Context context) {
        DebugLog.i(TAG, "scheduleOnce()");

        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            DebugLog.e(TAG, "google play services are not available.");
            return;
        }

        // skip if the device is not partner linked
        if (!GoogleFitClient.getInstance().isGoogleFitPartnerLinked()) {
            DebugLog.e(TAG, "google fit partner is not linked.");
            // Unlike schedule, an unlinked partner cancels nothing here; the method just returns.
            return;
        }

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest syncOnceRequest =  new OneTimeWorkRequest.Builder(GoogleFitBackgroundJob.class)
                .setConstraints(constraints)
                .setInitialDelay(10, TimeUnit.SECONDS)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build();

        WorkManager.getInstance(context).enqueueUniqueWork(
                TAG + "-ScheduleOnce",
                ExistingWorkPolicy.KEEP,
                syncOnceRequest);
    }

    public static void cancel(Context context) {
        DebugLog.i(TAG, "cancelJob()");
        // Cancels only the periodic work named TAG; a pending one-time run under TAG +
        // "-ScheduleOnce" is left in place.
        WorkManager.getInstance(context).cancelUniqueWork(TAG);
    }


    /**
     * Runs on WorkManager's background thread and blocks in join until the JobThread ends, so the
     * result reflects the sync's outcome. For example, an exception caught in runDailyActivitySync
     * sets failed, and doWork returns retry, which triggers the backoff set when the work was
     * scheduled.
     */
    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        // The sync runs on its own thread; doWork waits for it to finish.
        jobThread = new JobThread();
        jobThread.start();
        try {
            jobThread.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared, then asks
            // WorkManager to run the work again.
            Thread.currentThread().interrupt();
            return Result.retry();
        }
        // failed is read only after join returns, so it holds the thread's final value.
        return jobThread.failed ? Result.retry() : Result.success();
    }


    @Override
    public void onStopped() {
        super.onStopped();
        // The null check covers a stop that arrives before doWork has created the thread; cancel
        // only clears the running flag.
        if (jobThread != null && jobThread.running) {
            jobThread.cancel();
        }
    }

    /**
     * Inner, non-static class so the thread can reach the worker's TAG; it carries the outcome
     * back to doWork through its flags.
     */
    private class JobThread extends Thread {
        /**
         * volatile because onStopped writes these flags on one thread while the job thread and
         * doWork read them on others.
         */
        private volatile boolean running = true;
        private volatile boolean failed = false;

        private JobThread() {}

        private JobThread(JobParameters parameters) {}

        @Override
        public void run() {
            runDailyActivitySync();
        }

        public void cancel() {
            this.running = false;
        }

        /**
         * A missing application context, or shouldBackgroundSync returning false, ends the run
         * without setting failed, so doWork reports success. Only an exception marks the run as
         * failed.
         */
        private void runDailyActivitySync() {
            try {
                DebugLog.d(TAG, "job started");

                if (ElvalioApplication.get() == null) {
                    DebugLog.i(TAG, "cannot grab context!!!!");
                } else {
                    // double check that we should background sync again.
                    if (ElvalioHealthClient.shouldBackgroundSync()) {
                        DebugLog.i(TAG, "starting background sync");
                        ElvalioHealthClient.backgroundSync();
                    } else {
                        DebugLog.i(TAG, "dailyActivityUpdate: skipping background sync");
                    }
                }

                DebugLog.d(TAG, "job finished");

            } catch (Exception ex) {
                DebugLog.e(TAG, "exception: " + ex);
                // Turns any sync exception into a retry result in doWork instead of letting it end
                // the thread uncaught.
                failed = true;
            }
        }
    }

    /**
     * Posts a test notification that opens the main activity. On API 26 and up it first creates a
     * channel whose id is the app name, because notifications there must name a channel. Below 26,
     * channelId stays empty and NotificationCompat ignores it.
     */
    private void showTestNotification() {
        DebugLog.i(TAG, String.format("test notification"));

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String channelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = AppBuild.getAppName();
            CharSequence channel_name = "Daily Activity";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, channel_name, importance);
            channel.setShowBadge(false);
            channel.setSound(null, null);
            channel.enableLights(true);
            channel.setLightColor(Color.GREEN);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            NotificationManager nm = (NotificationManager) ElvalioApplication.get().getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.createNotificationChannel(channel);
            }
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(ElvalioApplication.get(), channelId)
                .setContentTitle("Firebase Job Started")
                .setStyle(new NotificationCompat.BigTextStyle().bigText("Job Started Now"))
                .setContentText("Job Started Now")
                .setSound(defaultSoundUri)
                .setAutoCancel(true);

        builder.setSmallIcon(R.drawable.elvalio_stat_name);
        builder.setLargeIcon(BitmapFactory.decodeResource(ElvalioApplication.get().getResources(), R.drawable.elvalio_appicon));
        builder.setColor(ElvalioApplication.get().getResources().getColor(R.color.elvalio_green));

        // link notification to MainActivity so user can return here.
        Intent intent = new Intent(ElvalioApplication.get(), AppBuild.getMainActivityClass());
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(ElvalioApplication.get());
        stackBuilder.addParentStack(AppBuild.getMainActivityClass());
        stackBuilder.addNextIntent(intent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls.
        // FLAG_IMMUTABLE satisfies the mutability flag that apps targeting API 31 and up must set.
        builder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        // display notification
        NotificationManager nm = (NotificationManager) ElvalioApplication.get().getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // Fixed id 0, so each call replaces the previous test notification instead of adding a
            // new one.
            nm.notify(0, builder.build());
        }
    }
}
