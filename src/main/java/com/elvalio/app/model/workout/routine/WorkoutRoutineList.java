/*
 * Keeps one shared, cached list of workout routines. The list is read from a JSON archive on first
 * access and refreshed from the server on a background thread. getWorkoutRoutineList returns the
 * cached list unless a refresh is forced or nothing has been fetched yet. Otherwise it fetches,
 * stores the result and rewrites the archive while holding the lock, then notifies the listener.
 * The two filter methods read only the in-memory list. The nested request classes only fill
 * parameter maps for API calls.
 */
package com.elvalio.app.model.workout.routine;

import android.os.AsyncTask;

import com.elvalio.app.api.Weblocker;
import com.elvalio.app.api.WeblockerRequest;
import com.elvalio.app.api.WeblockerResponse;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.app.cache.CacheHandler;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.filestorage.FileUtil;
import com.elvalio.kit.workout.WorkoutType;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class WorkoutRoutineList
{
    private static final String TAG = WorkoutRoutineList.class.getSimpleName();
    private static WorkoutRoutineList instance = null;

    /**
     * Archive file name; getName returns it to CacheHandler, and clear deletes the file by this
     * name.
     */
    private static final String cacheName = "fd_workout_routine_list.json";

    /**
     * In-memory copy of the archive, replaced whole by loadArchive and _resetArchive; a null
     * routineList means no list has been stored yet.
     */
    private WorkoutRoutineListCache cache;
    /**
     * Serializes the background fetch-store-save sequence against clear, so a reset cannot
     * interleave with a write of fetched data.
     */
    private Lock lock = new ReentrantLock();

    /**
     * Class-level synchronization lets only one caller build the instance, and loadArchive runs
     * before it is returned, so cache is set before other methods use it.
     */
    public synchronized static WorkoutRoutineList getInstance()
    {
        if(instance == null)
        {
            instance = new WorkoutRoutineList();
            instance.loadArchive();
        }
        return instance;
    }

    private WorkoutRoutineList()
    {
    }

    /**
     * onComplete receives either the cached list on the caller's thread or the fetched list on the
     * background thread; onError is called instead when the fetch or parse throws.
     */
    public interface WorkoutRoutineListListener
    {
        void onComplete(List<Routine> routineList);
        void onError();
    }

    public synchronized void getWorkoutRoutineList(final WorkoutRoutineListListener listener, boolean force)
    {
        // don't fire off new request in this case, just return we are good
        if(cache.routineList != null && !force)
        {
            if(listener != null)
                listener.onComplete(cache.routineList);
            return;
        }

        // The network call blocks, so it runs on an AsyncTask background thread rather than the
        // calling thread.
        AsyncTask.execute(new Runnable()
        {
            public void run()
            {
                try
                {
                    List<Routine> fetched;
                    WorkoutRoutineList.this.lock.lock();
                    try
                    {
                        // The blocking request runs inside the lock, so clear waits until the
                        // fetched list is stored and archived.
                        fetched = weblockerWorkoutRoutineList();
                        WorkoutRoutineList.this.cache.routineList = fetched;
                        // The archive is written before the listener is told, so a later process
                        // start sees the same list.
                        _saveArchive();
                    }
                    finally
                    {
                        WorkoutRoutineList.this.lock.unlock();
                    }

                    // The listener is called after unlocking, so a slow callback does not block
                    // clear or another fetch.
                    if(listener != null)
                        listener.onComplete(fetched);
                }
                catch(IOException e)
                {
                    DebugLog.e(TAG, "IOException: "+e);
                    if(listener != null)
                        listener.onError();
                }
                catch(Exception e)
                {
                    DebugLog.e(TAG, "General Exception Parsing: "+e);
                    if(listener != null)
                        listener.onError();
                }
            }
        });
    }

    /**
     * Returns a new list of favourite routines whose definition type equals the given type or is
     * -1, which matches every type. With no stored list the result is empty. The contains check
     * uses Routine.equals to skip duplicates.
     */
    public List<Routine> getFavouriteRoutineByWorkoutType(Integer workoutType)
    {
        List<Routine> routines = new ArrayList();

        // Types counted as other are all matched as 1024.
        if(WorkoutType.isOther(workoutType))
            workoutType = 1024;

        if(cache.routineList != null)
        {
            for(Routine routine: cache.routineList)
            {
                if(routine.getRoutineDef().workoutType == workoutType || routine.getRoutineDef().workoutType == -1)
                {
                    if(routine.isIs_favorite()){
                        if(!routines.contains(routine))
                            routines.add(routine);

                    }
                }
            }
        }
        return routines;
    }

    /**
     * Same matching as getFavouriteRoutineByWorkoutType but without the favourite filter.
     */
    public List<Routine> getRoutinesByWorkoutType(Integer workoutType)
    {
        List<Routine> routines = new ArrayList();

        if(WorkoutType.isOther(workoutType))
            workoutType = 1024;

        if(cache.routineList != null)
        {
            for(Routine routine: cache.routineList)
            {
                if(routine.getRoutineDef().workoutType == workoutType || routine.getRoutineDef().workoutType == -1)
                {
                    if(!routines.contains(routine))
                        routines.add(routine);
                }
            }
        }
        return routines;
    }

    /**
     * Deletes the archive file, then _resetArchive writes a fresh empty cache. Holding the lock
     * keeps this from interleaving with a background store.
     */
    public void clear()
    {
        lock.lock();
        FileUtil.deleteFile(ElvalioApplication.get(), cacheName);
        _resetArchive();
        lock.unlock();
    }

    private synchronized void loadArchive()
    {
        // unarchive may return null when nothing usable is stored; an empty cache is then used, so
        // routineList stays null.
        cache = (WorkoutRoutineListCache) CacheHandler.unarchive(ElvalioApplication.get(), new WorkoutRoutineListCache());
        if(cache == null)
            cache = new WorkoutRoutineListCache();
    }
    private synchronized void _saveArchive()
    {
        CacheHandler.archive(ElvalioApplication.get(), cache);
    }
    private void _resetArchive()
    {
        cache = new WorkoutRoutineListCache();
        _saveArchive();
    }

    /**
     * Runs the Retrofit call synchronously on the current thread, so callers must be off the main
     * thread; extract unwraps the server envelope.
     */
    private static List<Routine> weblockerWorkoutRoutineList() throws Exception
    {
        WorkoutRoutineRequest request = new WorkoutRoutineRequest();
        retrofit2.Response<WeblockerResponse<WorkoutRoutineResponse>> responseBody = Weblocker.api().getRoutinesList(request).execute();
        WorkoutRoutineResponse serverResponse = responseBody.body().extract();
        return serverResponse.routines;
    }

    public static class WorkoutRoutineRequest extends WeblockerRequest
    {
        public WorkoutRoutineRequest(int workoutType)
        {
            super();
            this.params.put("workoutType", workoutType);
        }
        public WorkoutRoutineRequest()
        {
            super();
        }
    }

    public static class WorkoutCreateRoutineRequest extends WeblockerRequest
    {
        public WorkoutCreateRoutineRequest(String workoutId) {
            super();
            this.params.put("workoutId", workoutId);
        }
    }

    public static class WorkoutRoutineSearchByFilterRequest extends WeblockerRequest
    {
        public WorkoutRoutineSearchByFilterRequest() {
            super();
        }

        public WorkoutRoutineSearchByFilterRequest(int workoutType){
            super();
            this.params.put("workoutType", workoutType);
            this.params.put("isAssessment", false);
        }

        public WorkoutRoutineSearchByFilterRequest(int workoutType, boolean hasVideo){
            super();
            this.params.put("isAssessment", false);
            this.params.put("workoutType", workoutType);
            this.params.put("hasVideo", hasVideo);
        }

        /**
         * videoType is sent as "youtube" only when hasVideo is true; with false it is omitted.
         */
        public WorkoutRoutineSearchByFilterRequest(int workoutType, String searchText, ArrayList<String> categories, ArrayList<String> class_type, int[] length, boolean hasVideo){
            super();
            this.params.put("isAssessment", false);
            this.params.put("workoutType", workoutType);
            this.params.put("categories", categories);
            this.params.put("lengthFilter", length);
            this.params.put("classType", class_type);
            this.params.put("search", searchText);
            this.params.put("hasVideo", hasVideo);
            if(hasVideo) {
                this.params.put("videoType", "youtube");
            }
        }

        /**
         * Takes categories and class type as strings and always sends the given videoType, even
         * when hasVideo is false.
         */
        public WorkoutRoutineSearchByFilterRequest(int workoutType, String searchText, String categories, String class_type, int[] length, boolean hasVideo, String videoType){
            super();
            this.params.put("workoutType", workoutType);
            this.params.put("isAssessment", false);
            this.params.put("categories", categories);
            this.params.put("lengthFilter", length);
            this.params.put("classType", class_type);
            this.params.put("search", searchText);
            this.params.put("hasVideo", hasVideo);
            this.params.put("videoType", videoType);

        }
    }

    public static class WorkoutRoutineResponse
    {
        @SerializedName("routines") public List<Routine> routines;
        public WorkoutRoutineResponse() { }
        public List<Routine> getRoutines() { return routines; }
    }

    /**
     * Gson-archived wrapper; getType gives CacheHandler the full generic type, so routineList
     * deserializes as Routine objects.
     */
    private class WorkoutRoutineListCache implements CacheHandler.GsonCache
    {
        List<Routine> routineList = null;

        public Type getType()
        {
            return new TypeToken<WorkoutRoutineListCache>(){}.getType();
        }

        public String getName()
        {
            return cacheName;
        }
    }
}
