/*
 * Keeps a list of groups in a disk-backed cache and refreshes it from the server on demand. The
 * singleton loads the saved cache when it is first created. getGroupList either hands back the
 * cached list at once or starts a background fetch that stores and saves the result and then calls
 * the listener. A shared lock serializes fetches and clear(), and groupWithId searches whatever
 * list is cached at that moment.
 */
package com.elvalio.app.model.groups;

import android.os.AsyncTask;

import com.elvalio.app.api.Weblocker;
import com.elvalio.app.api.WeblockerRequest;
import com.elvalio.app.api.WeblockerResponse;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.app.cache.CacheHandler;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.filestorage.FileUtil;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class GroupList {

    private static final String TAG = "GroupList";
    private static final String cacheName = "fd_groupList.json";
    private static GroupList instance = null;
    /**
     * Never null after getInstance returns, since loadArchive falls back to an empty cache.
     */
    private GroupListCache cache;

    public static synchronized GroupList getInstance() {
        if(instance == null) {
            instance = new GroupList();
            instance.loadArchive();
        }

        return instance;
    }

    private GroupList() {

    }

    private Lock lock = new ReentrantLock();

    /**
     * Returns the cached list synchronously when one exists and forceRefresh is false. Otherwise
     * it returns null and delivers the fetched list only through the listener, on a background
     * thread, so callers must handle both a direct result and a later callback.
     */
    public List<Group> getGroupList(final GroupListListener listener, boolean forceRefresh) {

        if (cache.groupList != null && !forceRefresh) {
            return cache.groupList;
        }

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Group> groups;
                    //Lock sync thread
                    lock.lock();
                    try {
                        //Make network request and get server response
                        groups = weblockerListGroups();
                        // A server reply with no records stores null here, so the next non-forced
                        // call fetches again instead of returning an empty list.
                        cache.groupList = groups;
                        //Save archive
                        _saveArchive();
                    } finally {
                        //Unlock thread
                        lock.unlock();
                    }
                    //Call listener complete
                    if(listener != null) {
                        listener.onComplete(groups);
                    }
                } catch (IOException e) {
                    DebugLog.e(TAG, "IOException: " + e);
                    if(listener != null) {
                        listener.onError();
                    }
                } catch (Exception e) {
                    DebugLog.e(TAG, "General Exception Parsing: " + e);
                    if(listener != null) {
                        listener.onError();
                    }
                }
            }
        });

        return null;
    }

    /**
     * Linear scan of the cached list. Returns null when nothing is cached, when no id matches, or
     * when groupId is null, since equals(null) is false.
     */
    public Group groupWithId(String groupId) {
        Group group = null;
        if (cache != null && cache.groupList != null){
            for (Group g: cache.groupList ) {
                if (g.getId() != null && g.getId().equals(groupId)) {
                    group = g;
                    break;
                }
            }
        }
        return group;
    }

    public void clear() {

        lock.lock();

        // Deleting the file and then resetting leaves an empty cache both in memory and on disk,
        // because _resetArchive saves the new empty cache.
        FileUtil.deleteFile(ElvalioApplication.get(), cacheName);
        _resetArchive();

        lock.unlock();
    }


    // ---- Internal ---- //

    private void loadArchive()
    {
        // The fresh cache object passed in supplies the name and Gson type for the lookup. A null
        // result means nothing was restored.
        cache = (GroupListCache)CacheHandler.unarchive(ElvalioApplication.get(), new GroupListCache());
        //If not saved
        if(cache == null) {
            cache = new GroupListCache();
        }
    }

    private void _saveArchive() {
        CacheHandler.archive(ElvalioApplication.get(), cache);
    }

    private void _resetArchive() {
        cache = new GroupListCache();
        _saveArchive();
    }


    private static List<Group> weblockerListGroups() throws Exception {
        GroupListRequest request = new GroupListRequest();
        WeblockerResponse<GroupListResponse> wResponse = Weblocker.api().listGroups(request).execute().body();
        GroupListResponse response = wResponse.extract();
        return response.records;
    }


    // ---- Callbacks ---- //

    public interface GroupListListener {
        public void onComplete(List<Group> groups);
        public void onError();
    }


    // ---- Network ---- //

    private static class GroupListRequest extends WeblockerRequest {

        GroupListRequest()
        {

        }
    }

    public static class GroupListResponse {
        List<Group> records;
    }


    // ---- Caching ---- //

    private class GroupListCache implements CacheHandler.GsonCache {

        List<Group> groupList = null;

        @Override
        public Type getType() {
            return new TypeToken<GroupListCache>(){}.getType();
        }

        @Override
        public String getName() {
            // Returns cacheName, the same name that clear() passes to FileUtil.deleteFile.
            return cacheName;
        }

    }
}
