/*
 * Keeps one process-wide cache with four summary slots (this month, this year, all time, custom
 * range), persisted through CacheHandler under a fixed file name. getInstance builds the object
 * and loads the stored archive on first use. getSummary either returns a cached slot or queues a
 * background task. That task calls the web API synchronously, stores the result in its slot and
 * saves the archive while holding the lock, then notifies the listener on the background thread.
 * clear takes the same lock, deletes the file and writes an empty cache back.
 */
package com.elvalio.app.model.activitysummary;

import android.content.Context;
import android.os.AsyncTask;

import com.elvalio.app.api.Weblocker;
import com.elvalio.app.api.WeblockerRequest;
import com.elvalio.app.api.WeblockerResponse;
import com.elvalio.app.cache.CacheHandler;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.filestorage.FileUtil;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import retrofit2.Response;

public class ActivitySummaryList {
    /**
     * Each value selects both a cache slot and the date range sent to the server.
     */
    public enum ActivitySummaryType {
        THIS_MONTH,
        THIS_YEAR,
        ALL_TIME,
        CUSTOM
    }

    /**
     * Called on a background thread. onComplete can receive null when the response carried no
     * body.
     */
    public interface ActivitySummaryListener {
        void onComplete(ActivitySummary activitySummary);

        void onError();
    }

    private static ActivitySummaryList instance = null;
    private static final String TAG = "ActivitySummaryList";
    /**
     * Returned by the cache's getName and deleted by clear, so both refer to the same stored file.
     */
    private static final String cacheName = "fd_activitySummaryList.json";

    /**
     * Replaced as a whole by loadArchive and _resetArchive; its slots are written by background
     * tasks while the lock is held.
     */
    private ActivitySummaryListCache cache;
    private Context context;
    private Lock lock;

    /**
     * Only the first call's context is used; later calls return the same instance and ignore their
     * argument.
     */
    public static synchronized ActivitySummaryList getInstance(Context context){
        if(instance == null) {
            instance = new ActivitySummaryList(context);
            instance.loadArchive();
        }
        return instance;
    }

    private ActivitySummaryList(Context context){
        // Keeps the application context so the long-lived singleton does not hold on to a
        // shorter-lived caller context.
        this.context = context.getApplicationContext();
        lock = new ReentrantLock();
    }

    /*
     * Returns the cached summary if present and no refresh is forced; otherwise starts
     * a background fetch that reports through the listener and returns null.
     */
    public ActivitySummary getSummary(ActivitySummaryType type, Date startDate, Date endDate, ActivitySummaryListener activitySummaryListener, boolean forceRefresh){
        // An empty slot always triggers a fetch. The CUSTOM slot holds whatever range was fetched
        // last and is returned regardless of the dates passed in.
        ActivitySummary summary = cache.summaryForType(type);
        if(summary != null && !forceRefresh)
            return cache.summaryForType(type);
        switch (type) {
            case THIS_MONTH:
                getActivitySummaryThisMonth(activitySummaryListener);
                break;
            case THIS_YEAR:
                getActivitySummaryThisYear(activitySummaryListener);
                break;
            case ALL_TIME:
                getActivitySummaryAllTime(activitySummaryListener);
                break;
            case CUSTOM:
                getActivitySummaryCustom(startDate,endDate,activitySummaryListener);
                break;
            default:
                DebugLog.e(TAG, "error on getsummary: " + type);
        }
        // A fetch was started, so the caller must wait for the listener.
        return null;
    }

    private void getActivitySummaryThisMonth(final ActivitySummaryListener listener){
        Runnable task = new Runnable(){
            @Override
            public void run() {
                try{
                    // Moves to day 1 of the current month with hour, minute and second zeroed. For
                    // example, day 17 at 14:05:33 becomes day 1 at 00:00:00, and the range runs
                    // from there to now.
                    GregorianCalendar calendarTomorrow = (GregorianCalendar) GregorianCalendar.getInstance();
                    calendarTomorrow.set(Calendar.DAY_OF_MONTH, 1);
                    calendarTomorrow.set(Calendar.HOUR_OF_DAY, 0);
                    calendarTomorrow.set(Calendar.MINUTE,0);
                    calendarTomorrow.set(Calendar.SECOND,0);
                    Date startDate = calendarTomorrow.getTime();
                    ActivitySummary fetched;
                    // The lock makes fetches and clear run one at a time, so no slot or archive
                    // write interleaves with another.
                    lock.lock();
                    try {
                        fetched = weblockerGetActivitySummary(startDate, new Date());
                        cache.thisMonth = fetched;
                        _saveArchive();
                    } finally {
                        lock.unlock();
                    }
                    // The listener runs after the lock is released, so a slow callback does not
                    // hold up other fetches. Only IOException is caught, so other exceptions reach
                    // neither callback.
                    if(listener != null){
                        listener.onComplete(fetched);
                    }
                }catch(IOException e){
                    DebugLog.e(TAG, "IOException: " + e);
                    if(listener != null){
                        listener.onError();
                    }
                }
            }
        };
        AsyncTask.execute(task);
    }

    private void getActivitySummaryThisYear(final ActivitySummaryListener listener){
        Runnable task = new Runnable(){
            @Override
            public void run() {
                try{
                    // Same as the monthly start, but the month is also set to January, giving
                    // midnight on the first day of the current year.
                    GregorianCalendar calendarTomorrow = (GregorianCalendar) GregorianCalendar.getInstance();
                    calendarTomorrow.set(Calendar.DAY_OF_MONTH, 1);
                    calendarTomorrow.set(Calendar.MONTH,0);
                    calendarTomorrow.set(Calendar.HOUR_OF_DAY, 0);
                    calendarTomorrow.set(Calendar.MINUTE,0);
                    calendarTomorrow.set(Calendar.SECOND,0);
                    Date startDate = calendarTomorrow.getTime();
                    ActivitySummary fetched;
                    lock.lock();
                    try {
                        fetched = weblockerGetActivitySummary(startDate, new Date());
                        cache.thisYear = fetched;
                        _saveArchive();
                    } finally {
                        lock.unlock();
                    }
                    if(listener != null){
                        listener.onComplete(fetched);
                    }
                }catch(IOException e){
                    DebugLog.e(TAG, "IOException: " + e);
                    if(listener != null){
                        listener.onError();
                    }
                }
            }
        };
        AsyncTask.execute(task);
    }

    private void getActivitySummaryAllTime(final ActivitySummaryListener listener){
        Runnable task = new Runnable(){
            @Override
            public void run() {
                try{
                    // The Unix epoch, so the range covers all recorded activity up to now.
                    Date startDate = new Date(0);
                    ActivitySummary fetched;
                    lock.lock();
                    try {
                        fetched = weblockerGetActivitySummary(startDate, new Date());
                        cache.allTime = fetched;
                        _saveArchive();
                    } finally {
                        lock.unlock();
                    }
                    if(listener != null){
                        listener.onComplete(fetched);
                    }
                }catch(IOException e){
                    DebugLog.e(TAG, "IOException: " + e);
                    if(listener != null){
                        listener.onError();
                    }
                }
            }
        };
        AsyncTask.execute(task);
    }

    private void getActivitySummaryCustom(final Date start, final Date end, final ActivitySummaryListener listener){
        Runnable task = new Runnable(){
            @Override
            public void run() {
                try{
                    ActivitySummary fetched;
                    lock.lock();
                    try {
                        // The caller's dates are sent unchanged, with no null or ordering check
                        // here.
                        fetched = weblockerGetActivitySummary(start, end);
                        cache.custom = fetched;
                        _saveArchive();
                    } finally {
                        lock.unlock();
                    }
                    if(listener != null){
                        listener.onComplete(fetched);
                    }
                }catch(IOException e){
                    DebugLog.e(TAG, "IOException: " + e);
                    if(listener != null){
                        listener.onError();
                    }
                }
            }
        };
        AsyncTask.execute(task);
    }

    /**
     * The reset writes an empty cache back right after the file is deleted, so a fresh empty
     * archive exists afterwards.
     */
    public void clear(){
        lock.lock();
        FileUtil.deleteFile(context, cacheName);
        _resetArchive();
        lock.unlock();
    }

    /**
     * Falls back to an empty cache when unarchiving yields null, so cache is never null once
     * getInstance returns.
     */
    private void loadArchive(){
        ActivitySummaryListCache storedCache = (ActivitySummaryListCache) CacheHandler.unarchive(context, new ActivitySummaryListCache());
        if(storedCache != null)
            cache = storedCache;
        else
            cache = new ActivitySummaryListCache();
    }

    private void _saveArchive(){
        CacheHandler.archive(context, cache);
    }

    private void _resetArchive(){
        cache = new ActivitySummaryListCache();
        _saveArchive();
    }

    /**
     * Blocks the calling thread on the network request. An error body is only logged, and a
     * missing body gives null. An IOException from execute propagates to the calling task.
     */
    private static ActivitySummary weblockerGetActivitySummary(Date startDate, Date endDate) throws IOException {
        ActivitySummary ret = null;
        ActivitySummaryRequest request = new ActivitySummaryRequest(startDate, endDate);
        Response<WeblockerResponse<ActivitySummary>> response = Weblocker.api().getActivitySummary(request).execute();
        if (response.errorBody() != null)
            DebugLog.e(TAG,"error body: " + response.errorBody());
        if (response.body() != null)
            ret = response.body().extract();
        return ret;
    }

    private static class ActivitySummaryRequest extends WeblockerRequest
    {
        private static final String DATE_FROM = "date_from";
        private static final String DATE_TO = "date_to";

        /**
         * Fills the inherited params map with the two dates under the server's date_from and
         * date_to keys.
         */
        ActivitySummaryRequest(Date startDate, Date endDate) {
            params.put(DATE_FROM, startDate);
            params.put(DATE_TO, endDate);
        }
    }

    /**
     * Serialized as a whole through CacheHandler's Gson cache. Each slot stays null until its
     * first successful fetch or until it is loaded from the archive.
     */
    private class ActivitySummaryListCache implements CacheHandler.GsonCache {
        ActivitySummary thisMonth = null;
        ActivitySummary thisYear = null;
        ActivitySummary allTime = null;
        ActivitySummary custom = null;

        /**
         * An unhandled type is logged and treated like an empty slot.
         */
        public ActivitySummary summaryForType(ActivitySummaryType type){
            switch (type){
                case THIS_MONTH:
                    return thisMonth;
                case THIS_YEAR:
                    return thisYear;
                case ALL_TIME:
                    return allTime;
                case CUSTOM:
                    return custom;
                default:
                    DebugLog.e(TAG, "error on summaryfortype: " + type);
            }
            return null;
        }

        @Override
        public Type getType() {
            // The anonymous TypeToken subclass captures the full type, so Gson can rebuild this
            // class when reading the archive.
            return new TypeToken<ActivitySummaryListCache>() {}.getType();
        }
        @Override
        public String getName() {
            return cacheName;
        }
    }
}
