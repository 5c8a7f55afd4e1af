/*
 * Keeps one ActivityBests per time range (this month, this year, all time, custom) in a single
 * ActivityBestsCache that CacheHandler persists as a JSON file, behind a process-wide instance
 * created by getInstance. getBests serves the cached entry or, when absent or forced, starts a
 * background fetch whose result arrives only through the listener. Each fetch computes its start
 * date, then under the lock calls the API, stores the result in its slot and re-archives the
 * cache, and finally notifies the listener outside the lock on the background thread.
 * evaluateAchievementsForWorkout reads the cached entry to compute achievements for a workout.
 */
package com.elvalio.app.model.activitybests;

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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 *
 * ActivityBestsList enumerates Activity Bests over the given time intervals
 *
 * Records can be fetched from the cache or the remote api based on the needs of the caller.
 * The remote api returns a response containing a list of categories and a list of the
 * workouts corresponding to those categories.  This data is being cached in a ActivityBestsCache
 * enumerated record type.
 *
 * The ActivityBestsList is a singleton instance which can query the categories cache as well
 * as local workout records and return a list of broken records
 *
 */
public class ActivityBestsList {
    private static final String TAG = "ActivityBestsList";
    /**
     * File name shared by the archive, through ActivityBestsCache.getName, and by the file deleted
     * in clear.
     */
    private static final String cacheName = "fd_activityBestsList.json";

    private static ActivityBestsList instance = null;
    private ActivityBestsCache cache;
    /**
     * Serialises the fetch-store-save sequences and clear, so concurrent background fetches do not
     * interleave their cache writes and archive saves.
     */
    private Lock lock;
    private Context context;


    /**
     * The archive is loaded once, right after construction, so cache is set for every caller that
     * obtains the instance here; later calls ignore their context argument.
     */
    public static synchronized ActivityBestsList getInstance(Context context) {
        if (instance == null) {
            instance = new ActivityBestsList(context);
            instance.loadArchive();
        }

        return instance;
    }

    private ActivityBestsList(Context context) {
        // The application context is kept so the long-lived instance does not hold on to whatever
        // shorter-lived context the first caller passed.
        this.context = context.getApplicationContext();
        lock = new ReentrantLock();
    }



    public interface ActivityBestsListener {
        /**
         * Both callbacks run on the background thread that performed the fetch, not on the thread
         * that called getBests.
         */
        void onComplete(ActivityBests activityBests);
        void onError();
    }



    // these are the various categories that we can operate on
    public enum ActivityBestsType {THIS_MONTH, THIS_YEAR, ALL_TIME, CUSTOM};

    /**
     * Gets Activity Bests.
     *
     * App will query this class for various ActivityBests across various timelines
     */
    public ActivityBests getBests(ActivityBestsType type, Date minDate, Date maxDate,
                                  ActivityBestsListener listener, boolean force) {

        // A cached entry is returned at once unless force is set; otherwise a fetch for that range
        // starts and null is returned even when an older entry exists, so callers must take the
        // data from onComplete. minDate and maxDate are used only for CUSTOM.
        ActivityBests bests = cache.bestsForType(type);
        ActivityBests returnValue = null;

        if (bests != null && !force) {

            returnValue = cache.bestsForType(type);

        } else {

            // start a new remote request for the given types
            switch (type) {
                case THIS_MONTH:
                    getActivityBestsThisMonth(listener);
                    break;

                case THIS_YEAR:
                    getActivityBestsThisYear(listener);
                    break;

                case ALL_TIME:
                    getActivityBestsAllTime(listener);
                    break;

                case CUSTOM:
                    getActivityBestsCustom(minDate, maxDate, listener);
                    break;

                default:
                    DebugLog.e(TAG, "error on getsummary: " + type);
                    break;
            }

            return null;

        }

        return returnValue;
    }

    public List<ActivityBests.Achievement> evaluateAchievementsForWorkout(String workoutID,
                                                                          ActivityBestsType type) {
        DebugLog.i(TAG, "evaluateAchievementsForWorkout: " + workoutID);

        // Without a cached entry for the range nothing is evaluated and an empty list is returned;
        // no fetch is started.
        ActivityBests bests = cache.bestsForType(type);
        if(bests == null) {
            DebugLog.i(TAG, "bests are not cached yet");
            return new ArrayList<>();
        }

        // IDs starting with "TID" are looked up as local workouts and compared metric by metric;
        // any other ID is matched against the workout IDs already listed in the cached bests.
        if (workoutID.startsWith("TID")) {
            List<ActivityBests.Achievement> achievements = bests.evaluateAchievementsForWorkout(context, workoutID);
            DebugLog.i(TAG, "found " + achievements.size() + " achievements for workout with id: " + workoutID);
            return achievements;

        } else {

            List<ActivityBests.Achievement> achievements = bests.getAchievementsForWorkout(workoutID);
            DebugLog.i(TAG, "found " + achievements.size() + " achievements for workout with id: " + workoutID);
            return achievements;
        }
    }










    /**
     * Gets Activity Bests for the current month.
     *
     */
    private void getActivityBestsThisMonth(final ActivityBestsListener listener) {
        // perform the network io on a separate thread
        AsyncTask.execute(new Runnable() {
            // Fetches from the first day of the current month at midnight local time up to now;
            // e.g. on the 15th at 14:30 the range starts on the 1st at 00:00:00.
            @Override
            public void run() {
                try {
                    // create a new date set to the beginning of the current month
                    GregorianCalendar monthCalendar = (GregorianCalendar) GregorianCalendar.getInstance();
                    monthCalendar.set(Calendar.DAY_OF_MONTH, 1);
                    monthCalendar.set(Calendar.HOUR_OF_DAY, 0);
                    monthCalendar.set(Calendar.MINUTE, 0);
                    monthCalendar.set(Calendar.SECOND, 0);
                    Date startDate = monthCalendar.getTime();

                    ActivityBests monthBests;
                    // Held across the network call too, so a second fetch or clear waits until
                    // this one has stored and saved its result.
                    lock.lock();
                    try {
                        // make the request
                        monthBests = weblockerGetActivityBests(startDate, new Date());
                        cache.thisMonth = monthBests;

                        // archive the new month bests
                        _saveArchive();
                    } finally {
                        lock.unlock();
                    }

                    // Called after unlock, so the lock is not held while listener code runs.
                    if (listener != null) {
                        listener.onComplete(monthBests);
                    }

                } catch (IOException e) {
                    // Covers network failure and the empty-body case from
                    // weblockerGetActivityBests; the cache slot and archive keep their previous
                    // contents and the listener gets onError.
                    DebugLog.e(TAG, "IOException: " + e);
                    if (listener != null) {
                        listener.onError();
                    }
                }
            }
        });
    }



    private void getActivityBestsThisYear(final ActivityBestsListener listener) {
        // perform the network i/o on a separate thread
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // create a new date set to the beginning of this year
                    GregorianCalendar yearCalendar = (GregorianCalendar) GregorianCalendar.getInstance();
                    // Together these move the calendar to January 1 at 00:00:00 local time of the
                    // current year.
                    yearCalendar.set(Calendar.DAY_OF_MONTH, 1);
                    yearCalendar.set(Calendar.MONTH, Calendar.JANUARY);
                    yearCalendar.set(Calendar.HOUR_OF_DAY, 0);
                    yearCalendar.set(Calendar.MINUTE, 0);
                    yearCalendar.set(Calendar.SECOND, 0);
                    Date startDate = yearCalendar.getTime();

                    ActivityBests fetched;
                    lock.lock();
                    try {
                        fetched = weblockerGetActivityBests(startDate, new Date());
                        cache.thisYear = fetched;
                        _saveArchive();
                    } finally {
                        lock.unlock();
                    }


                    if (listener != null) {
                        listener.onComplete(fetched);
                    }

                } catch (IOException e) {
                    DebugLog.e(TAG, "IOException: " + e);
                    if (listener != null) {
                        listener.onError();
                    }
                }
            }
        });
    }



    private void getActivityBestsAllTime(final ActivityBestsListener listener) {
        // perform network i/o on a separate thread

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Zero milliseconds since the epoch, so the request covers every workout up to
                    // now.
                    Date startDate = new Date(0); // epoch

                    ActivityBests fetched;
                    lock.lock();
                    try {
                        fetched = weblockerGetActivityBests(startDate, new Date());
                        cache.allTime = fetched;
                        _saveArchive();
                    } finally {
                        lock.unlock();
                    }

                    if (listener != null) {
                        listener.onComplete(fetched);
                    }

                } catch (IOException e) {
                    DebugLog.e(TAG, "IOException: " + e);
                    if (listener != null) {
                        listener.onError();
                    }
                }
            }
        });
    }



    /**
     * The caller's dates go to the request as given; the result replaces the single custom slot,
     * so each custom fetch overwrites the previous custom range.
     */
    private void getActivityBestsCustom(final Date start, final Date end, final ActivityBestsListener listener) {
        // perform entire operation on a different thread

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {

                try {
                    ActivityBests fetched;
                    lock.lock();
                    try {
                        fetched = weblockerGetActivityBests(start, end);
                        cache.custom = fetched;
                        _saveArchive();
                    } finally {
                        lock.unlock();
                    }

                    if (listener != null) {
                        listener.onComplete(fetched);
                    }

                } catch (IOException e) {
                    DebugLog.e(TAG, "IOException: " + e);
                    if (listener != null) {
                        listener.onError();
                    }
                }
            }
        });
    }








    public void clear() {
        // Deletes the archive file, then replaces the cache with an empty one and saves that
        // through CacheHandler, all while holding the lock.
        lock.lock();

        FileUtil.deleteFile(context, cacheName);
        _resetArchive();

        lock.unlock();
    }










    //
    // Private Methods
    //

    // archive control

    private void loadArchive() {
        // CacheHandler gets an empty cache as the template supplying the file name and Gson type;
        // a null result falls back to an empty cache.
        cache = (ActivityBestsCache) CacheHandler.unarchive(context, new ActivityBestsCache());

        if (cache == null) {
            cache = new ActivityBestsCache();
        }
    }

    private void _saveArchive() {
        // Called with the lock held, by every fetch and by _resetArchive from clear.
        CacheHandler.archive(context, cache);
    }

    private void _resetArchive() {
        cache = new ActivityBestsCache();
        _saveArchive();
    }


    // weblocker






     private static ActivityBests weblockerGetActivityBests(Date minDate, Date maxDate)
            throws IOException {

        // Blocks the calling thread for the request, and every caller here runs it inside
        // AsyncTask.execute; a null body is turned into an IOException so the callers' error path
        // handles it, and the extracted payload is cast to ActivityBests.
        ActivityBestsRequest request = new ActivityBestsRequest(minDate, maxDate);
        WeblockerResponse response = (WeblockerResponse) Weblocker.api().getActivityBests(request).execute().body();
        if (response == null) {
            throw new IOException("empty activity bests response");
        }
        return (ActivityBests) response.extract();
    }








    //
    // sub-types
    //



    /**
     * Single cache that contains single parameter objects for specific time lines
     */
    private class ActivityBestsCache implements CacheHandler.GsonCache {

        /**
         * One slot per ActivityBestsType; Gson reads and writes these fields by name through the
         * type from getType.
         */
        ActivityBests thisMonth;
        ActivityBests thisYear;
        ActivityBests allTime;
        ActivityBests custom;

        ActivityBestsCache() {
            thisMonth = null;
            thisYear = null;
            allTime = null;
            custom = null;
        }

        /**
         * Maps each ActivityBestsType to its slot; a null slot means that range has not been
         * fetched or loaded yet.
         */
        public ActivityBests bestsForType(ActivityBestsType type) {
            switch (type) {
                case THIS_MONTH:
                    return thisMonth;

                case THIS_YEAR:
                    return thisYear;

                case ALL_TIME:
                    return allTime;

                case CUSTOM:
                    return custom;

                default:
                    DebugLog.e(TAG, "error on bestsfortype: " + type);
                    break;
            }
            return null;
        }

        @Override
        public Type getType() {
            // The anonymous TypeToken subclass captures the full type so CacheHandler can rebuild
            // the cache from JSON.
            return new TypeToken<ActivityBestsCache>() {
            }.getType();
        }

        @Override
        public String getName() {
            return cacheName;
        }
    }



    private static class ActivityBestsRequest extends WeblockerRequest {

        private static final String DATE_FROM = "date_from";
        private static final String DATE_TO = "date_to";

        /**
         * Dates go into the inherited params map under date_from and date_to.
         */
        ActivityBestsRequest(Date from, Date to ){
            params.put(DATE_FROM, from);
            params.put(DATE_TO, to);
        }
    }
}
