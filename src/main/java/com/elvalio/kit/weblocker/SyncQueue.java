/*
 * Keeps a process-wide, file-backed queue of SyncOperations and drains it one entry per pass
 * through an IntentService. All state is static: getInstance captures the application context and
 * loads the archive once, and every other public method except clearQueue calls it first. Changes
 * take queueLock, edit the queue and rewrite the whole archive as a JSON array tagged with class
 * names, so that loadOperationsQueue can rebuild entries by reflection. canSync gates draining;
 * the full-sync and workout pairs pause and restart it, resumeQueue restarts it unless a prepare
 * call cleared canResume, and temporary ids are swapped for permanent ones in queued and
 * later-added entries.
 */
package com.elvalio.kit.weblocker;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.filestorage.FileUtil;
import com.elvalio.kit.json.JSONUtils;

import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SyncQueue {

    static private final String TAG = "SyncQueue";
    /**
     * Assigned by loadOperationsQueue and clearQueue. The service reads the head with peek and
     * removes it only after sync finishes, so the head stays queued while it runs.
     */
    private static ConcurrentLinkedQueue<SyncOperation> operations;
    private static Context context;
    private static final Lock queueLock = new ReentrantLock();
    /**
     * Held in memory only and never archived; _add consults it so that operations created with a
     * temporary id after the swap get the permanent one.
     */
    private static HashMap<String, String> tempIdToPermId = new HashMap<String, String>();

    /**
     * canSync gates live syncing and canResume gates resumeQueue. Each didPause flag records that
     * its pause turned a running queue off, so only the matching end call turns it back on.
     */
    private static Boolean canSync = true;
    private static Boolean canResume = true;
    private static Boolean didPauseForFullSync = false;
    private static Boolean didPauseForWorkout = false;
    private static QueueEmptiedListener listener;
    private static SyncQueue syncQueue;
    private static int UNIQUE_BACKGROUND_SYNC_ID = 27986203;

    static private final String archiveFileName = "itmp_DigifitSyncQueue.archive";

    private SyncQueue(Context context) {
        SyncQueue.context = context.getApplicationContext();
        SyncQueue.listener = null;
    }

    /**
     * Synchronized so the archive is loaded once; the context passed in later calls is ignored.
     */
    public static synchronized SyncQueue getInstance(Context context) {
        if (syncQueue == null) {
            syncQueue = new SyncQueue(context);
            loadOperationsQueue();
        }
        return syncQueue;
    }

    /**
     * Replaces the queue instead of cancelling its entries, so a service pass already holding the
     * old head still syncs it; the archive is overwritten with an empty array.
     */
    public static void clearQueue() {
        final Lock l = queueLock;
        l.lock();
        operations = new ConcurrentLinkedQueue<SyncOperation>();
        _saveOperationsQueue();
        l.unlock();
    }

    /**
     * Each early return releases the lock itself. Entries without a className, or whose class
     * cannot be found or built through a no-argument constructor, are logged and skipped, and the
     * next save leaves them out of the archive. A non-empty result starts the service without
     * checking canSync.
     */
    private static void loadOperationsQueue() {
        final Lock l = queueLock;
        l.lock();
        operations = new ConcurrentLinkedQueue<SyncOperation>();
        String jsonString = FileUtil.readFromFile(context, archiveFileName);
        if (jsonString == null) {
            l.unlock();
            return;
        }
        JSONArray jsonOperations = JSONUtils.getJSONArrayFromString(jsonString);
        if (jsonOperations == null) {
            l.unlock();
            return;
        }
        DebugLog.i(TAG, "Loading operations queue of size " + jsonOperations.length(), "Sync");
        for (int ii = 0; ii < jsonOperations.length(); ii++) {
            JSONObject operationJson = JSONUtils.getJSONObjectFromArray(jsonOperations, ii);
            String className = JSONUtils.getString(operationJson, SyncOperationClassNameKey);
            if (className == null) {
                DebugLog.e(TAG, "Didn't find a class name for an object in the queue at position " + ii, "Sync");
            } else {
                DebugLog.i(TAG, "Recreating a SyncOperation with class name " + className, "Sync");
                try {
                    SyncOperation operation = (SyncOperation) Class.forName(className).newInstance();
                    operation.fromJson(operationJson);
                    operations.add(operation);
                } catch (ClassNotFoundException e) {
                    DebugLog.e(TAG, "ClassNotFoundException while trying to instantiate a SyncOperation: " + e.getStackTrace(), "Sync");
                } catch (InstantiationException e) {
                    DebugLog.e(TAG, "InstantiationException while trying to instantiate a SyncOperation: " + e.getStackTrace(), "Sync");
                } catch (IllegalAccessException e) {
                    DebugLog.e(TAG, "IllegalAccessException while trying to instantiate a SyncOperation: " + e.getStackTrace(), "Sync");
                }
            }
        }
        if (operations.size() > 0) {
            _startService(context);
        }
        l.unlock();
    }

    /**
     * Caller must hold queueLock. Works from a toArray snapshot and rewrites the whole archive;
     * className is put after toJson, so it wins over any same key a subclass writes.
     */
    private static void _saveOperationsQueue() {
        DebugLog.i(TAG, "Saving operations queue; length is " + operations.size(), "Sync");
        JSONArray saveArray = new JSONArray();
        Object[] operationsArray = operations.toArray();
        for (int ii = 0; ii < operationsArray.length; ii++) {
            SyncOperation operation = (SyncOperation) operationsArray[ii];
            JSONObject operationJson = new JSONObject();
            operation.toJson(operationJson);
            JSONUtils.put(operationJson, SyncOperationClassNameKey, operation.getClass().getName());
            saveArray.put(operationJson);
        }
        FileUtil.writeToFile(context, archiveFileName, saveArray.toString());
    }

    public static void add(SyncOperation operation, Context context) {
        getInstance(context);
        final Lock l = queueLock;
        l.lock();
        _add(operation, context);
        l.unlock();
    }

    /**
     * The service starts only when the queue was empty before this add and canSync is true; adding
     * to a non-empty queue starts nothing here.
     */
    private static void _add(SyncOperation operation, Context context) {
        DebugLog.i(TAG, "Adding an operation of type " + operation.getClass().toString() + " to the operations queue; current size of queue is " + operations.size(), "Sync");
        Boolean needToStart = false;
        if (operations.isEmpty()) {
            needToStart = true;
        }
        if (operation != null) {
            operations.add(operation);
            // Remaps after insertion but before saving: if t1 was earlier mapped to 42, an
            // operation added with id t1 is stored and archived as 42.
            for (String tempId : tempIdToPermId.keySet()) {
                if (tempId.equals(operation.getId())) {
                    operation.setId(tempIdToPermId.get(tempId));
                }
            }
            _saveOperationsQueue();
        }
        if (needToStart && canSync) {
            _startService(context);
        }
    }

    /**
     * An operation is skipped when any queued entry has the same id, unless the incoming operation
     * is itself cancelled; the queued entry's own flag is not checked. The id compared is the one
     * before _add remaps temporary ids.
     */
    public static void addIfNotInQueue(SyncOperation operation, Context context) {
        if (operation == null) {
            return;
        }
        getInstance(context);
        final Lock l = queueLock;
        l.lock();
        DebugLog.i(TAG, "addIfNotInQueue: operation of type " + operation.getClass() + " with id " + operation.getId(), "Sync");
        Boolean add = true;
        for (SyncOperation o : operations) {
            if (!operation.isCancelled() && (o.getId() != null && o.getId().equals(operation.getId()))) {
                add = false;
            }
        }
        if (add) {
            _add(operation, context);
        } else {
            DebugLog.i(TAG, " -- operation was already in queue", "Sync");
        }
        l.unlock();
    }

    /**
     * Each call sends one intent, and IntentService handles them one after another on its worker
     * thread, so repeated starts queue extra passes rather than parallel ones.
     */
    private static void _startService(Context context) {
        DebugLog.i(TAG, "Starting the intent service for the operations queue", "Sync");
        context.startService(new Intent(context.getApplicationContext(), DigifitSyncIntentService.class));
    }

    /**
     * Rewrites matching queued ids and records the pair for later adds; the archive is rewritten
     * only when some queued id changed.
     */
    public static void changeTempIdToPermId(String tempId, String permId, Context context) {
        getInstance(context);
        final Lock l = queueLock;
        l.lock();
        Boolean updatedQueue = false;
        for (SyncOperation o : operations) {
            if (o.getId() != null && o.getId().equals(tempId)) {
                o.setId(permId);
                updatedQueue = true;
            }
        }
        tempIdToPermId.put(tempId, permId);
        if (updatedQueue) {
            _saveOperationsQueue();
        }
        l.unlock();
    }

    /**
     * Counts live entries only: cancelled ones still in the queue are excluded, and an entry with
     * a null id never matches.
     */
    public static int getPendingTransactionCountForID(String id, Context context) {
        getInstance(context);
        final Lock l = queueLock;
        l.lock();
        int ret = 0;
        for (SyncOperation o : operations) {
            if (!o.isCancelled() && (o.getId() != null && o.getId().equals(id))) {
                ret++;
            }
        }
        l.unlock();

        return ret;
    }

    /**
     * Returns true when the queue is already empty, after turning syncing off, so the full sync
     * may start at once. Otherwise every entry is cancelled, the listener is stored and false is
     * returned. The service then drops one cancelled entry per pass and calls queueEmptied once
     * the queue is empty. didPauseForFullSync is set only when the queue was running.
     */
    public static Boolean prepareForFullSync(QueueEmptiedListener listener, Context context) {
        getInstance(context);
        DebugLog.i(TAG, "Preparing for full sync", "Sync");
        final Lock l = queueLock;
        l.lock();
        canResume = false;
        if (canSync) {
            didPauseForFullSync = true;
        }
        if (operations.size() == 0) {
            canSync = false;
            l.unlock();
            return true;
        }
        for (SyncOperation operation : operations) {
            operation.cancel();
        }
        SyncQueue.listener = listener;
        // Started here only while paused, since cancelled heads are handled even when canSync is
        // false; with canSync true, nothing is started from here.
        if (!canSync) {
            _startService(context);
        }
        l.unlock();
        return false;
    }

    /**
     * Clears the listener and allows resuming; draining restarts only if prepareForFullSync turned
     * a running queue off.
     */
    public static void fullSyncComplete(Context context) {
        getInstance(context);
        DebugLog.i(TAG, "Full sync complete", "Sync");
        final Lock l = queueLock;
        l.lock();
        canResume = true;
        listener = null;
        if (didPauseForFullSync) {
            didPauseForFullSync = false;
            canSync = true;
            _startService(context);
        }
        l.unlock();
    }

    /**
     * Always returns true. The pause is recorded only if the queue was running, so a queue already
     * paused, for example after RETRY, stays paused when workoutEnded runs.
     */
    public static Boolean prepareForStartWorkout(Context context) {
        getInstance(context);
        DebugLog.i(TAG, "Preparing for start workout", "Sync");
        final Lock l = queueLock;
        l.lock();
        canResume = false;
        if (canSync) {
            canSync = false;
            didPauseForWorkout = true;
        }
        l.unlock();
        return true;
    }

    public static void workoutEnded(Context context) {
        getInstance(context);
        DebugLog.i(TAG, "Workout ended", "Sync");
        final Lock l = queueLock;
        l.lock();
        canResume = true;
        if (didPauseForWorkout) {
            didPauseForWorkout = false;
            canSync = true;
            _startService(context);
        }
        l.unlock();
    }

    /**
     * Three outcomes: an already running queue returns true; a paused but resumable queue turns
     * syncing on, starts the service and returns true; while canResume is false it returns false.
     * Each branch releases the lock before logging.
     */
    public static Boolean resumeQueue(Context context) {
        getInstance(context);
        DebugLog.i(TAG, "Resume queue called", "Sync");
        final Lock l = queueLock;
        l.lock();
        Boolean ret = true;
        if (canSync) {
            ret = true;
            l.unlock();
            DebugLog.i(TAG, "Queue was already running", "Sync");
        } else if (canResume) {
            canSync = true;
            _startService(context);
            l.unlock();
            ret = true;
        } else {
            l.unlock();
            ret = false;
            DebugLog.i(TAG, "Cannot resume!", "Sync");
        }
        return ret;
    }

    /**
     * Cancelled entries stay queued until the service reaches them and drops them without syncing,
     * but they stop counting in getPendingTransactionCountForID at once.
     */
    public static void cancelOperationsWithId(String id, Context context) {
        getInstance(context);
        final Lock l = queueLock;
        l.lock();
        for (SyncOperation o : operations) {
            if (o.getId() != null && o.getId().equals(id)) {
                DebugLog.i(TAG, "canceling operation with id: " + id);
                o.cancel();
            }
        }

        l.unlock();
    }


    /**
     * Called on the service thread when the queue is found empty while a listener is set; the
     * listener is cleared right after, so it fires once.
     */
    static public interface QueueEmptiedListener {
        public void queueEmptied();
    }

    static public class DigifitSyncIntentService extends IntentService {
        public DigifitSyncIntentService() {
            super("DigifitSyncIntentService");
        }

        /**
         * Handles only the head per intent, then re-sends the intent to itself while canSync is
         * true (or while a full sync waits on cancelled entries), draining one entry per pass.
         */
        @Override
        protected void onHandleIntent(Intent intent) {
            SyncOperation operation = null;
            try {
                queueLock.lock();
                // The lock covers only the peek. sync runs unlocked so queue calls are not blocked
                // during network work, and the operation may be cancelled meanwhile.
                final SyncOperation head = operations.peek();
                queueLock.unlock();
                operation = head;
                // Cancelled heads are handled even when canSync is false, which is how a full sync
                // drains a paused queue.
                if (operation != null && (canSync || operation.isCancelled())) {
                    DebugLog.i(TAG, "Attempting to startSync for an object of type " + operation.getClass() + " with id " + operation.getId(), "Sync");
                    if (!operation.isCancelled()) {
                        SyncOperation.SyncStatus status = operation.sync(getApplicationContext());

                        queueLock.lock();
                        switch (status) {
                            case SYNC_STATUS_OK: {
                                DebugLog.i(TAG, "Successfully completed the sync operation for an object of type " + operation.getClass() + " with id " + operation.getId(), "Sync");
                                operations.remove(operation);
                                _saveOperationsQueue();
                            }
                            break;
                            case SYNC_STATUS_RETRY: {
                                DebugLog.i(TAG, "An error was returned when starting sync for an object of type " + operation.getClass() + " with id " + operation.getId() + ".  Pausing queue and rescheduling operations with this id.", "Sync");
                                // The operation stays at the head for the next start. If it was
                                // cancelled during sync, the queue is not paused, so the next pass
                                // drops it.
                                if (!operation.isCancelled()) {
                                    canSync = false;
                                }
                            }
                            break;
                            case SYNC_STATUS_FATAL: {
                                operations.remove(operation);
                                _saveOperationsQueue();
                                DebugLog.e(TAG, "An error was returned when starting sync for an object of type " + operation.getClass() + " with id " + operation.getId() + ".  Discarding operation from queue.", "Sync");
                            }
                            break;
                        }
                        queueLock.unlock();
                    } else {
                        queueLock.lock();
                        if (operations.peek() != null) {
                            operations.poll();
                        }
                        _saveOperationsQueue();

                        queueLock.unlock();
                    }


                    // While canSync is false, for example after RETRY, nothing re-sends the intent
                    // (except to drain cancelled entries for a full sync) until resumeQueue or a
                    // pause-ending call starts the service.
                    if (canSync || (listener != null && operation.isCancelled())) {
                        startService(intent);
                    }
                }
                // Checked after every pass, including one with no head. For example, with two
                // entries cancelled by prepareForFullSync, the first pass drops one and re-sends;
                // the second drops the other, finds size 0, turns syncing off if the full sync
                // paused it, and notifies the listener.
                queueLock.lock();
                if (listener != null) {
                    if (operations.size() == 0) {
                        if (didPauseForFullSync) {
                            canSync = false;
                        }
                        listener.queueEmptied();
                        listener = null;
                    }
                }
                queueLock.unlock();
            } catch (Exception e) {
                DebugLog.e(TAG, "An error of type " + e.getClass() + " (message: " + e.getMessage() + " cause: " + e.getCause() + ") occured in handling an operation in a digifit sync queue.  Stack trace: " + e.getStackTrace().toString(), "Sync");
                // Any exception drops the entry being handled so a throwing entry is not retried
                // forever. The service is not restarted from here.
                queueLock.lock();
                if (operations != null && operations.peek() != null) {
                    operations.remove(operation);
                }
                _saveOperationsQueue();

                // The failure may come while this thread already holds the lock from the try
                // block, so every hold it has is released, not just the one taken here.
                while (((ReentrantLock) queueLock).isHeldByCurrentThread()) {
                    queueLock.unlock();
                }
            }
        }
    }

    /**
     * Written into each archived entry next to the subclass fields; loadOperationsQueue needs it
     * to pick the class to rebuild.
     */
    static private String SyncOperationClassNameKey = "className";
}
