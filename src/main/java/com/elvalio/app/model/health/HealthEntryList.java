/*
 * Keeps the app's single on-device list of health entries and sync timestamps. It is loaded from a
 * Gson cache file on first access and written back only when save or clear is called. Sync runs in
 * two steps that share the healthEntriesForUpload list. reconcileHealthEntries turns each daily
 * activity entry into either an update of a same-day cached entry or a new "A" entry.
 * processUpload then matches the server's per-entry results back to that list, by temp id for adds
 * and by id for updates, and stores the successes in the cache. processUpload must follow the
 * reconcile whose results it handles, because each reconcile replaces the pending list.
 */
package com.elvalio.app.model.health;

import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.app.cache.CacheHandler;
import com.elvalio.app.model.googlefit.DailyActivityEntry;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.filestorage.FileUtil;
import com.elvalio.kit.util.DateUtil;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class HealthEntryList {

    private static final String TAG = "HealthEntryList";

    // For caching...
    private static final String cacheName = "fd_healthEntryList.json";

    private static HealthEntryList instance = null;

    /**
     * Synchronized so that concurrent first callers create and load only one instance; the archive
     * is read once, on that first call.
     */
    public static synchronized HealthEntryList getInstance() {
        if (instance == null) {
            instance = new HealthEntryList();
            instance.loadArchive();
        }

        return instance;
    }

    // --- cache ------------------------------------------------------

    private class HealthEntryListCache implements CacheHandler.GsonCache {

        @Override
        public Type getType() {
            // Gson type token for the whole cache object, so lastSync, defaultLastSync and
            // healthEntries are read and written together.
            Type type = new TypeToken<HealthEntryListCache>() {
            }.getType();
            return type;
        }

        @Override
        public String getName() {
            return cacheName;
        }

        /**
         * Null until a sync time is set; clear resets it to null.
         */
        Date lastSync = null;

        Date defaultLastSync = new Date(1403679600000L); // June 25th 2014

        /**
         * Sorted ascending by date after addHealthEntries and processUpload.
         */
        List<HealthEntry> healthEntries = new ArrayList<>();

    }

    // --- class ------------------------------------------------------

    private HealthEntryListCache cache;

    /**
     * Guards changes to cache and to the pending upload list; the getters below read without it.
     */
    private Lock lock = new ReentrantLock();

    /*
     * accessors
     */

    public void save() {
        lock.lock();
        _saveArchive();
        lock.unlock();
    }

    public void clear() {
        lock.lock();
        // The file is deleted first, then _resetArchive writes a fresh cache holding only the
        // preserved defaultLastSync, so the file exists again afterwards.
        FileUtil.deleteFile(ElvalioApplication.get(), cacheName);
        _resetArchive();
        lock.unlock();
    }

    public Date getLastSync() {
        return cache.lastSync;
    }

    public void setLastSync(Date lastSync) {
        lock.lock();
        cache.lastSync = lastSync;
        lock.unlock();
    }

    public Date getDefaultLastSync() {
        return cache.defaultLastSync;
    }

    public void setDefaultLastSync(Date defaultLastSync) {
        lock.lock();
        cache.defaultLastSync = defaultLastSync;
        lock.unlock();
    }

    /**
     * Returns the live cached list, not a copy, so changes made through it bypass the lock and the
     * sorting.
     */
    public List<HealthEntry> getHealthEntries() {
        return cache.healthEntries;
    }

    public void addHealthEntries(List<HealthEntry> healthEntries) {
        lock.lock();
        for (int i = 0; i < healthEntries.size(); i++) {
            HealthEntry healthEntry = healthEntries.get(i);
            // An incoming entry with a null id never matches here, so it is always appended.
            HealthEntry retrievedHealthEntry = healthEntryForId(healthEntry.getId());
            if (retrievedHealthEntry != null) {
                _updateHealthEntry(healthEntry);
            } else {
                _addHealthEntry(healthEntry);
            }
        }
        _sortEntriesByDate();
        lock.unlock();
    }

    public void _addHealthEntry(HealthEntry healthEntry) {
        cache.healthEntries.add(healthEntry);
    }

    /**
     * Replaces the first cached entry with the same id. A matching entry must exist, because
     * otherwise i ends at the list size and set throws IndexOutOfBoundsException.
     */
    public void _updateHealthEntry(HealthEntry healthEntry) {
        int i = 0;
        for (HealthEntry entry : cache.healthEntries) {
            String healthEntryId = entry.getId();
            if (healthEntryId != null && healthEntryId.equals(healthEntry.getId())) {
                break;
            }
            i++;
        }
        cache.healthEntries.set(i, healthEntry);
    }

    /**
     * Linear scan that returns the first match; a null id finds nothing.
     */
    public HealthEntry healthEntryForId(String id) {
        for (HealthEntry entry : cache.healthEntries) {
            String healthEntryId = entry.getId();
            if (healthEntryId != null && healthEntryId.equals(id)) {
                return entry;
            }
        }
        return null;
    }

    /*
     * Reconciles daily activity entries with health entries
     */

    List<HealthEntry> healthEntriesForUpload = new ArrayList<>();

    void reconcileHealthEntries(List<DailyActivityEntry> dailyActivityEntries) {
        lock.lock();

        // Starts a fresh pending list, so results from any earlier reconcile can no longer be
        // matched in processUpload.
        healthEntriesForUpload = new ArrayList<>();

        // Comment text made of "GFD|" plus this device's hardware UUID, written onto every added
        // or updated entry.
        String commentsAndHardwareUUID = String.format("GFD|%s", ElvalioAccount.getInstance(ElvalioApplication.get()).getHardwareUUID());

        for (int i = 0; i < dailyActivityEntries.size(); i++) {
            boolean addFlag = true;
            DailyActivityEntry dailyActivityEntry = dailyActivityEntries.get(i);
            Date startTimePlusLocalTZAdjustment = new Date(dailyActivityEntry.getStartTime());

            for (int j = 0; j < cache.healthEntries.size(); j++) {
                HealthEntry healthEntry = cache.healthEntries.get(j);
                // Reset on each pass so that only a same-day hit on the current cached entry
                // clears it. With an empty cache the inner loop never runs and the entry is added.
                addFlag = true; // assume we should add the daily activity entry

                Date healthEntryDate = healthEntry.getDate();
                // The first cached entry, of any type or source, whose date falls on the same day
                // is the one updated; later same-day entries are not visited.
                if (DateUtil.isSameDay(startTimePlusLocalTZAdjustment, healthEntryDate)) {
                    addFlag = false; // we've got the daily activity entry in comps, should result in an update...
                    processUpdate(healthEntry, dailyActivityEntry, commentsAndHardwareUUID);
                    break;
                }
            }

            if (addFlag) {
                processAdd(dailyActivityEntry, commentsAndHardwareUUID);
            }

        }
        lock.unlock();
    }

    /**
     * Changes the cached entry object in place, so the cache already holds the new measures, the
     * "U" action and the comments before any upload result arrives. That same object is queued for
     * upload.
     */
    private void processUpdate(HealthEntry healthEntry, DailyActivityEntry dailyActivityEntry, String commentsAndHardwareUUID) {
        Map<String, String> measures = HealthEntry.syncMeasuresForDailyActivityEntry(dailyActivityEntry);
        healthEntry.updateMeasures(measures);
        healthEntry.setSyncType("U");
        healthEntry.setComments(commentsAndHardwareUUID);
        DebugLog.i(TAG, "adding update entry step to upload");
        healthEntriesForUpload.add(healthEntry);
    }

    private void processAdd(DailyActivityEntry dailyActivityEntry, String commentsAndHardwareUUID) {
        Map<String, String> measures = HealthEntry.syncMeasuresForDailyActivityEntry(dailyActivityEntry);
        // New entries start with no server id, only the temp id assigned by HealthEntry, which
        // processUpload later uses to find them.
        HealthEntry healthEntry = new HealthEntry(new Date(dailyActivityEntry.getStartTime()), commentsAndHardwareUUID, "GoogleFit",
                "STEPS", measures, "A");
        DebugLog.i(TAG, "adding add entry step to upload");
        healthEntriesForUpload.add(healthEntry);
    }

    /*
     * we need to iterate over the uploaded healthEntries and the ones
     * we want to upload and compare them based on tempId or Id.
     */

    int uploadSteps;

    int currentUploadStep;

    /**
     * Expects each result to echo the action, id, tempId, code and message of one submitted entry;
     * results with a code other than "0" are only logged.
     */
    void processUpload(List<HealthEntry> uploadedHealthEntries) {
        lock.lock();
        try {

        for (HealthEntry uploadedHealthEntry : uploadedHealthEntries) {
            String uploadedId = uploadedHealthEntry.getId();
            String uploadedTempId = uploadedHealthEntry.getTempId();
            String uploadedAction = uploadedHealthEntry.getAction();
            String uploadedCode = uploadedHealthEntry.getCode();
            String uploadedMessage = uploadedHealthEntry.getMessage();

            if ("0".equals(uploadedCode)) {

                if ("A".equals(uploadedAction)) {
                    HealthEntry pendingUploadHealthEntry = null;
                    // Adds are matched by tempId because the server id exists only in the result.
                    // The matched pending entry then receives that id and is appended to the
                    // cache.
                    for (HealthEntry healthEntry : healthEntriesForUpload) {
                        String healthEntryTempId = healthEntry.getTempId();
                        if (healthEntryTempId != null && healthEntryTempId.equals(uploadedTempId)) {
                            pendingUploadHealthEntry = healthEntry;
                            break;
                        }
                    }
                    HealthEntry healthEntry = pendingUploadHealthEntry;
                    if (healthEntry != null) {
                        DebugLog.i(TAG, String.format("entry with id: %s added successfully", uploadedId));
                        healthEntry.setId(uploadedId);
                        _addHealthEntry(healthEntry);
                    }
                } else if ("U".equals(uploadedAction)) {
                    HealthEntry pendingUploadHealthEntry = null;
                    // Updates are matched by server id. The pending entry is the cached object
                    // itself, so _updateHealthEntry puts it back at its own position.
                    for (HealthEntry healthEntry : healthEntriesForUpload) {
                        String healthEntryId = healthEntry.getId();
                        if (healthEntryId != null && healthEntryId.equals(uploadedId)) {
                            pendingUploadHealthEntry = healthEntry;
                            break;
                        }
                    }
                    HealthEntry healthEntry = pendingUploadHealthEntry;
                    if (healthEntry != null) {
                        DebugLog.i(TAG, String.format("entry with id: %s updated successfully", uploadedId));
                        _updateHealthEntry(healthEntry);
                    }
                } else {
                    DebugLog.e(TAG, "delete sync operation not handled yet.");
                }
            } else {
                DebugLog.e(TAG, String.format("error code: %s and message: %s.", uploadedCode, uploadedMessage));
            }
        }
        // Runs even if no result succeeded; the lock is released in the finally block.
        _sortEntriesByDate();
        } finally {
            lock.unlock();
        }
    }

    private void _sortEntriesByDate() {
        Collections.sort(cache.healthEntries, new Comparator<HealthEntry>() {
            @Override
            public int compare(HealthEntry obj1, HealthEntry obj2) {
                // Sorts ascending by date; an entry with a null date compares as equal to every
                // other entry.
                if (obj1.getDate() != null && obj2.getDate() != null) {
                    return obj1.getDate().compareTo(obj2.getDate());
                }
                return 0;
            }
        });
    }

    /*
     * private
     */

    private HealthEntryList() {
    }

    private void loadArchive() {
        long start = System.currentTimeMillis();
        // A fresh cache instance is passed so CacheHandler can learn the type and file name. A
        // null result falls back to an empty cache below, so cache is never null after
        // getInstance.
        cache = (HealthEntryListCache) CacheHandler.unarchive(ElvalioApplication.get(), new HealthEntryListCache());
        long delta = System.currentTimeMillis() - start;
        DebugLog.i(TAG, "load health entry list cache: " + delta + "ms");

        if (cache == null)
            cache = new HealthEntryListCache();
    }

    private void _saveArchive() {
        CacheHandler.archive(ElvalioApplication.get(), cache);
    }

    /**
     * Replaces the whole cache, dropping lastSync and all entries, and saves immediately; only
     * defaultLastSync carries over.
     */
    private void _resetArchive() {
        Date defaultLastSync = cache.defaultLastSync; // preserve this...
        cache = new HealthEntryListCache();
        cache.defaultLastSync = defaultLastSync; // ... and restore it
        _saveArchive();
    }

}
