/*
 * Syncs daily activity read from GoogleFitClient to the server through blocking Weblocker API
 * calls, and reports progress to listeners as local broadcasts. backgroundSync runs on the
 * caller's thread and fullSync on a new thread. Both take the shared static lock, check the
 * partner link with the server, and then build a fresh instance for one run. The instance fetches
 * server entries into the HealthEntryList singleton: the last entry in background mode, or a date
 * range in full mode. It then queries GoogleFit for a date window, reconciles the results and
 * uploads them in batches of 75. shouldBackgroundSync decides on its own, from yesterday's and
 * today's activity, whether a background run is worth scheduling.
 */
package com.elvalio.app.model.health;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.app.api.Weblocker;
import com.elvalio.app.api.WeblockerError;
import com.elvalio.app.api.WeblockerRequest;
import com.elvalio.app.api.WeblockerResponse;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.app.model.googlefit.DailyActivityEntry;
import com.elvalio.app.model.googlefit.GoogleFitClient;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.partners.PartnerAccountLinked;
import com.elvalio.kit.util.DateUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nullable;

import retrofit2.Response;

@SuppressWarnings("WeakerAccess")
public class ElvalioHealthClient {
    private static final String TAG = "ElvalioHealthClient";

    /**
     * Kept as a float so that the division in apiUploadHealthEntries is not integer division;
     * processNextUpload casts it back to 75 for the slice bounds.
     */
    private static final float HEALTH_UPLOAD_RECORDS_PER_BATCH = 75f;

    /**
     * Source key passed to the last-entry, listing and upload calls, and used as the source of the
     * entries built in shouldBackgroundSync.
     */
    public static final String kGoogleFitSourceKey = "GoogleFit";

    /**
     * Points to the HealthEntryList singleton. The methods below share their sync state through
     * it: last sync date, upload list and batch counters.
     */
    private HealthEntryList healthEntryList;


    /**
     * These action strings must match between the IntentFilters in addDelegate and the intents
     * sent by the notify methods, or the receivers never fire.
     */
    private static final String HEALTH_CLIENT_SYNC_COMPLETED_INTENT_ACTION = "ElvalioHealthClientSyncCompleted";
    private static final String HEALTH_CLIENT_SYNC_ERROR_INTENT_ACTION = "ElvalioHealthClientSyncError";
    private static final String HEALTH_CLIENT_SYNC_STATUS_INTENT_ACTION = "ElvalioHealthClientSyncStatus";

    /**
     * Static, so background and full syncs run one at a time across all threads and instances.
     */
    private static Lock lock = new ReentrantLock();

    /**
     * Forwards GoogleFit query progress as status broadcasts. It is registered in the constructor,
     * and the instance removes it when it completes or stops on a handled failure.
     */
    private GoogleFitClient.GoogleFitClientDelegate googleFitClientDelegate = new GoogleFitClient.GoogleFitClientDelegate() {
        @Override
        public void onQueryStatusUpdate(String status) {
            DebugLog.i(TAG, "onQueryStatusUpdate: " + status);
            notifyDelegatesSyncStatus(status);
        }
    };

    /**
     * Private, so instances exist only inside backgroundSync and fullSync, one per run and always
     * under the lock.
     */
    private ElvalioHealthClient() {
        GoogleFitClient.addDelegate(googleFitClientDelegate);
        healthEntryList = HealthEntryList.getInstance();
    }

    /**
     * Checks only local state: GoogleFit is linked on this device and a last sync is recorded.
     * Unlike verifyPartnerLinked, it makes no server call.
     */
    public static boolean isSetup() {
        GoogleFitClient googleFitClient = GoogleFitClient.getInstance();
        HealthEntryList healthEntryList = HealthEntryList.getInstance();
        return googleFitClient.isGoogleFitPartnerLinked() && healthEntryList.getLastSync() != null;
    }

    @SuppressWarnings("ConstantConditions")
    public static boolean shouldBackgroundSync() {
        DebugLog.i(TAG, "FDHealthEntries+Background: shouldBackgroundSync()");
        Calendar endDate = Calendar.getInstance();
        // endDate is first moved back one day to derive startDate, then reset to now, so the
        // window runs from midnight yesterday to the current time.
        endDate.add(Calendar.DAY_OF_YEAR, -1);

        Date startDate = DateUtil.startOfDayForDate(endDate.getTime());
        endDate.setTime(new Date());

        boolean shouldScheduleSummary = false;
        boolean shouldScheduleHealth = false;

        DebugLog.i(TAG, "FDHealthEntries+Background: starting query");
        DebugLog.i(TAG, String.format(Locale.US, "FDHealthEntries+Background: starting query for daily activity for date range between %s and %s", startDate, endDate.getTime()));
        GoogleFitClient googleFitClient = GoogleFitClient.getInstance();
        DebugLog.i(TAG, "google fit connected!");

        List<DailyActivityEntry> dailyActivityEntries = googleFitClient.queryDailyActivityBatch(startDate, endDate.getTime());
        DebugLog.i(TAG, "FDHealthEntries+Background: finished query");
        String msg = String.format(Locale.US, "FDHealthEntries+Background: query daily activity finished: %d records between %s and %s", dailyActivityEntries.size(), startDate, endDate.getTime());
        DebugLog.i(TAG, msg);

        // No activity in the window means neither notification can be due, so a background sync is
        // not requested.
        if (dailyActivityEntries.size() == 0) {
            DebugLog.d(TAG, "entries empty");
            return false;
        }

        for (DailyActivityEntry dailyActivityEntry : dailyActivityEntries) {
            Date entryDate = new Date(dailyActivityEntry.getStartTime());
            Map<String, String> measures = HealthEntry.syncMeasuresForDailyActivityEntry(dailyActivityEntry);
            // Built only for the notification checks; this entry is neither added to
            // HealthEntryList nor uploaded.
            HealthEntry healthEntry = new HealthEntry(entryDate, "", kGoogleFitSourceKey, "STEPS", measures, "A");

            if (DateUtil.isYesterday(entryDate)) {
                // A plain assignment, so when several entries fall on the same day, the last one
                // checked decides that day's flag.
                shouldScheduleSummary = HealthNotificationManager.shouldScheduleSummary(healthEntry);
            } else if (DateUtil.isToday(entryDate)) {
                shouldScheduleHealth = HealthNotificationManager.shouldScheduleHealthNotification(healthEntry);
            }
        }

        // For example, a yesterday entry that needs a summary and a today entry that does not
        // still gives true.
        boolean result = shouldScheduleSummary || shouldScheduleHealth;

        DebugLog.i(TAG, "FDHealthEntries+Background: returning should background sync: " + result);

        DebugLog.i(TAG, "FDHealthEntries+Background: finished should background sync");

        return result;
    }

    /**
     * Blocks on the shared lock until any running sync ends, then does the whole run on this
     * thread. Exceptions, including an IOException from startBackground, are logged and swallowed,
     * and the lock is always released in finally.
     */
    public static void backgroundSync() {
        DebugLog.i(TAG, "acquiring lock: " + Thread.currentThread().getName() + " at time: " + System.currentTimeMillis());
        lock.lock();
        DebugLog.i(TAG, "got the lock: " + Thread.currentThread().getName());

        try {
            // verifyPartnerLinked makes a network call while the lock is held, so other sync
            // callers also wait for it.
            if (verifyPartnerLinked()) {
                ElvalioHealthClient client = new ElvalioHealthClient();
                client.startBackground();
            } else {
                DebugLog.e(TAG, "no data to sync, google fit partner not linked");
            }
        } catch (Exception e) {
            DebugLog.e(TAG, "exception: " + e);
        } finally {
            DebugLog.i(TAG, "releasing lock: " + Thread.currentThread());
            lock.unlock();
        }
    }

    /**
     * Returns at once; the run happens on a new thread that takes the same lock, so a full sync
     * started during a background sync waits for it to finish.
     */
    public static void fullSync() {
        Thread t = new Thread() {
            @Override
            public void run() {
                DebugLog.i(TAG, "acquiring lock: " + Thread.currentThread().getName() + " at time: " + System.currentTimeMillis());
                lock.lock();
                DebugLog.i(TAG, "got the lock: " + Thread.currentThread().getName());

                try {
                    if (verifyPartnerLinked()) {
                        ElvalioHealthClient client = new ElvalioHealthClient();
                        client.startFull();
                    } else {
                        DebugLog.e(TAG, "no data to sync, google fit partner not linked");
                    }
                } catch (Exception e) {
                    DebugLog.e(TAG, "exception: " + e);
                } finally {
                    DebugLog.i(TAG, "releasing lock: " + Thread.currentThread().getName());
                    lock.unlock();
                }
            }
        };

        t.start();
    }




    //////
    // Background Sync
    /////

    private Date startDate;
    /**
     * Query window, set by startBackground or startFull before uploadDailyActivity runs.
     */
    private Date endDate;

    /**
     * Set only by startBackground; onSyncComplete reads it so that notifications are scheduled for
     * background runs and skipped for full ones.
     */
    private boolean isBackground;

    private GoogleFitClient googleFitClient;

    /**
     * Needs an earlier sync to proceed. It pushes the server's last GoogleFit entry into the list,
     * then queries GoogleFit from the start of that entry's day up to now.
     */
    private void startBackground() throws IOException {
        Date startDateTemp = healthEntryList.getLastSync();

        // Without a recorded sync, the background path stops quietly with no error broadcast; only
        // a full sync can start from the default date.
        if (startDateTemp == null) {
            String error = "startBackground: last sync date null";
            DebugLog.e(TAG, error);
            GoogleFitClient.removeDelegate(googleFitClientDelegate);
            return;
        }

        isBackground = true;

        // Reset so that only what this run adds is uploaded; uploadDailyActivity reads its size
        // after reconcileHealthEntries.
        healthEntryList.healthEntriesForUpload = new ArrayList<>();

        // An IOException here is not caught in this method; it reaches backgroundSync, which logs
        // it without removing the delegate or broadcasting.
        HealthEntry lastEntry = weblockerGetLastHealthEntry(kGoogleFitSourceKey);

        // Null covers both a missing entry and a reply that carried a status or an error.
        if (lastEntry == null) {
            DebugLog.e(TAG, "startBackground: no last health entry or error");
            GoogleFitClient.removeDelegate(googleFitClientDelegate);
            return;
        }

        List<HealthEntry> entries = new ArrayList<>();
        entries.add(lastEntry);
        // Merged and saved before the query, so reconciliation sees the server's latest entry.
        processListingResponse(entries);

        startDate = DateUtil.startOfDayForDate(lastEntry.getDate());
        endDate = new Date();

        startDate = DateUtil.startOfDayForDate(startDate);

        googleFitClient = GoogleFitClient.getInstance();
        DebugLog.i(TAG, "google fit connected!");
        // The window starts at midnight of the last server entry's day, so that day is fetched
        // again and goes through reconciliation.
        List<DailyActivityEntry> dailyActivityEntries = googleFitClient.queryDailyActivityBatch(startDate, endDate);
        uploadDailyActivity(dailyActivityEntries);
    }

    /**
     * Starts from the last sync date, or from the list's default date when none is recorded. It
     * merges the server's entries for that range, then queries GoogleFit from the start of that
     * day.
     */
    private void startFull() {
        startDate = healthEntryList.getLastSync();

        if (startDate == null) {
            DebugLog.i(TAG, "full sync is using the default last sync timestamp: " + healthEntryList.getDefaultLastSync());
            startDate = healthEntryList.getDefaultLastSync();
        }

        endDate = new Date();

        try {
            List<HealthEntry> entries = weblockerGetHealthEntries(startDate, endDate, kGoogleFitSourceKey);
            processListingResponse(entries);
        } catch (IOException e) {
            DebugLog.e(TAG, "IOException: " + e);
            WeblockerError weblockerError = new WeblockerError("-2", "IOException: " + e, "");
            notifyDelegatesSyncError(weblockerError);
            GoogleFitClient.removeDelegate(googleFitClientDelegate);
            return;
        }

        // Truncated only after the listing call, so the server fetch uses the exact last sync time
        // while GoogleFit is queried from midnight of that day.
        startDate = DateUtil.startOfDayForDate(startDate);

        googleFitClient = GoogleFitClient.getInstance();
        DebugLog.i(TAG, "google fit connected!");
        // Unlike the background path, only a start date is passed here.
        List<DailyActivityEntry> dailyActivityEntries = googleFitClient.queryDailyActivity(startDate);
        uploadDailyActivity(dailyActivityEntries);
    }

    /**
     * A null or empty query result is broadcast as error code 0 rather than as completion, so the
     * last sync date is not advanced.
     */
    private void uploadDailyActivity(List<DailyActivityEntry> dailyActivityEntries) {
        if (dailyActivityEntries == null || dailyActivityEntries.isEmpty()) {
            DebugLog.e(TAG, "query returned null result");
            WeblockerError weblockerError = new WeblockerError("0", "query returned empty result", "");
            notifyDelegatesSyncError(weblockerError);
            GoogleFitClient.removeDelegate(googleFitClientDelegate);
            return;
        }

        notifyDelegatesSyncStatus("Preparing Upload");
        // Reconciliation decides what lands in healthEntriesForUpload. If nothing does, the sync
        // completes without any upload call.
        healthEntryList.reconcileHealthEntries(dailyActivityEntries);

        if (healthEntryList.healthEntriesForUpload.size() > 0) {
            try {
                // Runs every batch through recursion in processNextUpload. Server errors are
                // broadcast there, so only IOExceptions reach this catch.
                apiUploadHealthEntries();
            } catch (IOException e) {
                DebugLog.e(TAG, "IOException: " + e);
                WeblockerError weblockerError = new WeblockerError("-1", "IOException: " + e, "");
                notifyDelegatesSyncError(weblockerError);
                GoogleFitClient.removeDelegate(googleFitClientDelegate);
            }
        } else {
            DebugLog.i(TAG, "no entries in upload array.");
            onSyncComplete();
            DebugLog.i(TAG, "queryAndUpload: sync completed successfully");
        }
    }

    /**
     * Null listing replies are ignored; otherwise the entries are merged and the list is saved
     * right away.
     */
    private void processListingResponse(@Nullable List<HealthEntry> healthEntries) {
        if (healthEntries == null) {
            return;
        }

        healthEntryList.addHealthEntries(healthEntries);
        healthEntryList.save();
    }

    /////
    // Upload
    ////

    public class AuthenticateResponse {
        private boolean authorized;
        private WeblockerError error;
    }

    /**
     * Resets the shared batch counters and starts the first batch; processNextUpload runs the
     * later batches.
     */
    private void apiUploadHealthEntries() throws IOException {
        DebugLog.i(TAG, "building upload health entries request");
        int uploadCount = healthEntryList.healthEntriesForUpload.size();
        float batchCount = uploadCount / HEALTH_UPLOAD_RECORDS_PER_BATCH;
        // For example, 160 entries give 160 / 75 = 2.13, rounded up to 3 batches.
        healthEntryList.uploadSteps = (int)Math.ceil(batchCount);
        healthEntryList.currentUploadStep = 0;
        processNextUpload();
    }

    private void processNextUpload() throws IOException {
        // Shown one-based, so the first batch reads "1 of 3".
        String uploadStatus = String.format(Locale.US, "Uploading Daily Activity %d of %d", healthEntryList.currentUploadStep + 1, healthEntryList.uploadSteps);
        notifyDelegatesSyncStatus(uploadStatus);

        // Slice bounds: with 160 entries, step 2 gives start 150 and end 225, which is clamped to
        // 160 below.
        int start = healthEntryList.currentUploadStep * (int)HEALTH_UPLOAD_RECORDS_PER_BATCH;

        int end = start + (int)HEALTH_UPLOAD_RECORDS_PER_BATCH;

        if (end > healthEntryList.healthEntriesForUpload.size()) {
            end = healthEntryList.healthEntriesForUpload.size();
        }

        // subList is a view of healthEntriesForUpload, so the source the upload request sets lands
        // on these same list entries.
        List<HealthEntry> entries = healthEntryList.healthEntriesForUpload.subList(start, end);
        HealthEntryUploadResponse response = weblockerUploadHealthEntries(kGoogleFitSourceKey, entries);

        // Any failure stops the remaining batches; the last sync keeps whatever the earlier
        // batches set.
        if (response == null || response.error != null) {
            if (response != null) {
                WeblockerError error = response.error;
                DebugLog.e(TAG, "weblocker error: " + error);
                notifyDelegatesSyncError(error);
            } else {
                DebugLog.e(TAG, "health entry upload response was null");
                WeblockerError weblockerError = new WeblockerError("-1", "response was null", "");
                notifyDelegatesSyncError(weblockerError);
            }

            GoogleFitClient.removeDelegate(googleFitClientDelegate);
            return;
        }

        // The server's returned items go to the list before the step counter advances.
        healthEntryList.processUpload(response.healthItems);
        healthEntryList.currentUploadStep += 1;

        // Between batches, the last sync moves to the date of this batch's final entry. After the
        // final batch, onSyncComplete sets it to now.
        if (healthEntryList.currentUploadStep < healthEntryList.uploadSteps) {
            HealthEntry lastEntry = entries.get(entries.size() - 1);
            Date lastSync = lastEntry.getDate();
            healthEntryList.setLastSync(lastSync);
            // Recursive, so the call depth grows by one per batch.
            processNextUpload();
        } else {
            DebugLog.i(TAG, "all uploads complete");
            onSyncComplete();
            DebugLog.i(TAG, "processNextUpload: sync completed successfully");
        }
    }

    /**
     * Records now as the last sync and saves, schedules notifications for background runs only,
     * then removes the GoogleFit delegate before broadcasting completion.
     */
    private void onSyncComplete() {
        healthEntryList.setLastSync(new Date());
        healthEntryList.save();

        if (isBackground) {
            handleNotifications();
        }

        GoogleFitClient.removeDelegate(googleFitClientDelegate);
        notifyDelegatesSyncCompleted();
    }

    /**
     * Looks only at the last two list entries. The summary goes to whichever of them is dated
     * yesterday, preferring the last one. The daily update goes only to the last entry, and only
     * when it is dated today.
     */
    private void handleNotifications() {
        DebugLog.i(TAG, "ElvalioHealthClient: handle notifications");

        if (healthEntryList.getHealthEntries() == null || healthEntryList.getHealthEntries().size() == 0) {
            return;
        }

        List<HealthEntry> healthEntries = healthEntryList.getHealthEntries();
        HealthEntry mostRecentEntry = healthEntries.get(healthEntries.size() - 1);
        // For example, with the list ending in yesterday's and then today's entry, the second-last
        // gets the summary and the last gets the daily update.
        HealthEntry nextRecentEntry = null;

        if (healthEntries.size() > 1) {
            nextRecentEntry = healthEntries.get(healthEntries.size() - 2);
        }


        if (DateUtil.isYesterday(mostRecentEntry.getDate())) {
            scheduleSummary(mostRecentEntry);
        } else if (nextRecentEntry != null && DateUtil.isYesterday(nextRecentEntry.getDate())) {
            scheduleSummary(nextRecentEntry);
        }

        if (DateUtil.isToday(mostRecentEntry.getDate())) {
            scheduleDailyUpdate(mostRecentEntry);
        }

    }

    private void scheduleSummary(HealthEntry healthEntry) {
        DebugLog.i(TAG, "ElvalioHealthClient: handling health notification for yesterday");
        boolean shouldScheduleSummary = HealthNotificationManager.shouldScheduleSummary(healthEntry);
        if (shouldScheduleSummary) {
            HealthNotificationManager.processSummaryNotification(healthEntry);
        }
    }

    private void scheduleDailyUpdate(HealthEntry healthEntry) {
        DebugLog.i(TAG, "ElvalioHealthClient: handling health notification for today");
        boolean shouldScheduleHealth = HealthNotificationManager.shouldScheduleHealthNotification(healthEntry);
        if (shouldScheduleHealth) {
            HealthNotificationManager.processHealthNotification(healthEntry);
        }
    }

    /////
    //// weblocker
    /////

    private static HealthEntry weblockerGetLastHealthEntry(String source) throws IOException {
        // execute() is a synchronous Retrofit call, so it blocks the calling thread.
        GetLastHealthEntryRequest request = new GetLastHealthEntryRequest(source);
        Response<WeblockerResponse<LastHealthEntryResponse>> response = Weblocker.api().getLastHealthEntry(request).execute();

        // An entry is accepted only when the body exists and the reply has neither a status nor an
        // error; anything else gives null.
        if (response.body() != null && response.body().extract().status == null && response.body().extract().error == null) {
            return response.body().extract().lastStepsEntry;
        }

        return null;
    }

    @Nullable
    private static List<HealthEntry> weblockerGetHealthEntries(Date start, Date end, String source) throws IOException {
        GetHealthEntriesRequest request = new GetHealthEntriesRequest(start, end, source);
        // Returns null only when the body is empty; the records are handed back without checking
        // for a server error.
        Response<WeblockerResponse<HealthEntriesResponse>> response = Weblocker.api().getHealthEntries(request).execute();

        if (response.body() != null) {
            return response.body().extract().records;
        }

        return null;
    }

    private static HealthEntryUploadResponse weblockerUploadHealthEntries(String source, List<HealthEntry> healthData) throws IOException {
        UploadHealthEntriesRequest request = new UploadHealthEntriesRequest(source, healthData);
        // The extracted reply is returned as is; processNextUpload checks it for null and for an
        // error.
        Response<WeblockerResponse<HealthEntryUploadResponse>> response = Weblocker.api().uploadHealthEntries(request).execute();
        return response.body().extract();
    }

    /**
     * The instance initializer runs before the constructor body, so each request reads the current
     * device ID from the account.
     */
    public static class UploadHealthEntriesRequest {
        private String deviceId;
        private List<HealthEntry> healthItems;

        {
            deviceId = ElvalioAccount.getInstance(ElvalioApplication.get()).getDeviceId();
        }

        UploadHealthEntriesRequest(String source, List<HealthEntry> healthItems) {
            // Sets the source on the caller's own entry objects in place, rather than on copies.
            for (HealthEntry healthEntry : healthItems) {
                healthEntry.setSource(source);
            }

            this.healthItems = healthItems;
        }
    }

    /**
     * Sends the source under the key source in the inherited params map.
     */
    private static class GetLastHealthEntryRequest extends WeblockerRequest {

        private static final String SOURCE = "source";

        GetLastHealthEntryRequest(String source) {
            params.put(SOURCE, source);
        }
    }

    /**
     * weblockerGetLastHealthEntry accepts lastStepsEntry only when both status and error are null.
     */
    public class LastHealthEntryResponse {
        private WeblockerError error;
        String status;
        HealthEntry lastStepsEntry;
    }

    private static class GetHealthEntriesRequest extends WeblockerRequest {

        private static final String DATE_FROM = "startDate";
        private static final String DATE_TO = "endDate";
        private static final String SOURCE = "source";

        /**
         * The range and source go under the keys startDate, endDate and source.
         */
        GetHealthEntriesRequest(Date startDate, Date endDate, String source) {

            params.put(DATE_FROM, startDate);
            params.put(DATE_TO, endDate);
            params.put(SOURCE, source);
        }
    }

    public static class HealthEntriesResponse {
        private String source;
        private int totalRecordsCount;
        private int totalValidRecordsCount;
        private String healthType;
        private List<HealthEntry> records;
    }

    /**
     * A non-null error marks the batch as failed; otherwise healthItems goes to processUpload.
     */
    public static class HealthEntryUploadResponse {
        private Date syncDate;
        private WeblockerError error;
        private List<HealthEntry> healthItems;
    }

    /**
     * Used by verifyPartnerLinked with the provider GoogleFit and an identifier prefixed with
     * GFD|.
     */
    private static class AuthenticateRequest extends WeblockerRequest {

        private static final String PROVIDER_NAME = "providerName";
        private static final String UNIQUE_ID = "unique_id";

        AuthenticateRequest(String providerName, String uniqueId) {
            params.put(PROVIDER_NAME, providerName);
            params.put(UNIQUE_ID, uniqueId);
        }
    }



    /////
    // ElvalioHealthClientDelegate
    /////

    public interface ElvalioHealthClientDelegate {
        /**
         * Each method must return the same receiver object on every call. removeDelegate
         * unregisters whatever these methods return, so a new object would leave the registered
         * receiver in place.
         */
        BroadcastReceiver healthClientSyncCompleted();
        BroadcastReceiver healthClientSyncError();
        BroadcastReceiver healthClientSyncStatus();
    }

    /**
     * Registers each receiver for its own action with the app-wide LocalBroadcastManager, so
     * delivery stays within this process.
     */
    public static void addDelegate(ElvalioHealthClientDelegate delegate) {
        LocalBroadcastManager.getInstance(ElvalioApplication.get()).registerReceiver(delegate.healthClientSyncCompleted(), new IntentFilter(HEALTH_CLIENT_SYNC_COMPLETED_INTENT_ACTION));
        LocalBroadcastManager.getInstance(ElvalioApplication.get()).registerReceiver(delegate.healthClientSyncError(), new IntentFilter(HEALTH_CLIENT_SYNC_ERROR_INTENT_ACTION));
        LocalBroadcastManager.getInstance(ElvalioApplication.get()).registerReceiver(delegate.healthClientSyncStatus(), new IntentFilter(HEALTH_CLIENT_SYNC_STATUS_INTENT_ACTION));
    }

    public static void removeDelegate(ElvalioHealthClientDelegate delegate) {
        LocalBroadcastManager.getInstance(ElvalioApplication.get()).unregisterReceiver(delegate.healthClientSyncCompleted());
        LocalBroadcastManager.getInstance(ElvalioApplication.get()).unregisterReceiver(delegate.healthClientSyncError());
        LocalBroadcastManager.getInstance(ElvalioApplication.get()).unregisterReceiver(delegate.healthClientSyncStatus());
    }

    private static void notifyDelegatesSyncCompleted() {
        Intent intent = new Intent(HEALTH_CLIENT_SYNC_COMPLETED_INTENT_ACTION);
        LocalBroadcastManager.getInstance(ElvalioApplication.get()).sendBroadcast(intent);
    }

    /**
     * Error intents carry the extras payload, code and message; status intents carry status, and
     * completion intents carry no extras.
     */
    private static void notifyDelegatesSyncError(WeblockerError weblockerError) {
        Intent intent = new Intent(HEALTH_CLIENT_SYNC_ERROR_INTENT_ACTION);
        intent.putExtra("payload", weblockerError.getPayload());
        intent.putExtra("code", weblockerError.getCode());
        intent.putExtra("message", weblockerError.getMessage());
        LocalBroadcastManager.getInstance(ElvalioApplication.get()).sendBroadcast(intent);
    }

    private static void notifyDelegatesSyncStatus(String status) {
        Intent intent = new Intent(HEALTH_CLIENT_SYNC_STATUS_INTENT_ACTION);
        intent.putExtra("status", status);
        LocalBroadcastManager.getInstance(ElvalioApplication.get()).sendBroadcast(intent);
    }

    /**
     * Returns false without any network call when GoogleFit is not linked locally. Otherwise it
     * returns the server's authorized flag, and gives false on a network or server error without
     * changing the local flag.
     */
    private static boolean verifyPartnerLinked() {
        if (!GoogleFitClient.getInstance().isGoogleFitPartnerLinked()) {
            return false;
        }

        // The identifier is GFD| followed by the account's hardware UUID.
        String uniqueIdentifier = String.format("GFD|%s", ElvalioAccount.getInstance(ElvalioApplication.get()).getHardwareUUID());

        AuthenticateRequest request;

        // Stays false unless the server answers without an error, so any failure counts as not
        // linked.
        boolean response = false;

        request = new ElvalioHealthClient.AuthenticateRequest("GoogleFit", uniqueIdentifier);
        try {
            Response<WeblockerResponse<PartnerAccountLinked>> httpResponse = Weblocker.api().postIsPartnerAccountLinked(request).execute();

            WeblockerError error = httpResponse.body().extract().getWeblockerError();
            if (error == null) {
                boolean authorized = httpResponse.body().extract().getAuthorized();
                response = authorized;
                DebugLog.i(TAG, "verifyPartnerLinked: response is " + response);
                if (!authorized) {
                    // resets the local link flag when the server reports the partner is no longer linked
                    GoogleFitClient.getInstance().setGoogleFitPartnerLinked(false);

                }

            } else {
                DebugLog.e(TAG, "verifyPartnerLinked error: " + error);

            }
        } catch (IOException e) {
            DebugLog.e(TAG, "verifyPartnerLinked error: " + e);
        }

        return response;
    }

}
