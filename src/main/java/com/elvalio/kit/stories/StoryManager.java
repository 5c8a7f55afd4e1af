/*
 * Keeps each story as its own JSON file in app storage, plus one archived map from story id to
 * favorite flag whose keys decide which stories exist. A lazily created singleton loads that map
 * once, and the public methods take one shared lock around their work on the map and files. The
 * underscore helpers read and write story files without locking. A story's favorite flag lives
 * both in its file and in the map, and on load a true map entry turns the flag on. clear drops the
 * stories whose map entry is false.
 */
package com.elvalio.kit.stories;

import android.content.Context;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.filestorage.FileUtil;
import com.elvalio.kit.json.JSONUtils;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

// --------------------------------------------------------------------------------
/**
 * StoryManager. Access all stories, whether saved locally or not.
 *
 */
public class StoryManager {
    private static final String TAG = "StoryManager";
    /**
     * Created once by getInstance, so later calls ignore their context argument.
     */
    private static StoryManager instance = null;
    /**
     * Set by the constructor to the application context, so this static field does not hold on to
     * an activity.
     */
    private static Context context = null;
    /**
     * Created in the constructor, and the underscore helpers take no lock of their own, so their
     * callers hold this lock around them.
     */
    private static Lock storyLock;
    /**
     * The persisted state, written and read through FileUtil under archiveFileName, with getType
     * giving the type used to read it back.
     */
    private class StoryManagerArchive implements FileUtil.GsonArchiveObject {
        /**
         * Its key set is the list of known stories, so a story file without an entry here is not
         * returned by getStories or clear.
         */
        private HashMap<String,Boolean> storyIdsToFavorites = new HashMap<>();
        public StoryManagerArchive() {
        }
        /**
         * The anonymous TypeToken subclass captures the full type of the archive class for reading
         * it back.
         */
        public Type getType() {
            return StoryManager.archiveType;
        }

        @Override
        public String getArchiveFileName() {
            return archiveFileName;
        }
    }

    /**
     * Never null after getInstance returns, because loadArchive falls back to an empty archive.
     */
    private StoryManagerArchive archive;
    private static final Type archiveType = new TypeToken<StoryManagerArchive>(){}.getType();
    private static final String archiveFileName = "itmp_storyIdsToFavorites.json";

    /**
     * Private, so instances come only from getInstance; the empty archive made here is replaced by
     * loadArchive straight after.
     */
    private StoryManager(Context context1) {
        context = context1.getApplicationContext();
        archive = new StoryManagerArchive();
        storyLock = new ReentrantLock();
    }
    // ----------------------------------------
    /**
     * Get an instance of this singleton Class
     * @param context1 Context use for function
     * @return StoryManager
     */
    public static synchronized StoryManager getInstance(Context context1) {
        // Synchronized so that two first callers cannot both build an instance, and loadArchive
        // runs only on that first call.
        if (instance == null) {
            instance = new StoryManager(context1);
            instance.loadArchive();
        }
        return instance;
    }
    // ----------------------------------------
    /**
     * load archive
     */
    private void loadArchive() {
        // The fresh empty archive tells FileUtil the file name and type; a null result falls back
        // to an empty map.
        archive = (StoryManagerArchive)FileUtil.unarchiveObjectFromFile(context,new StoryManagerArchive());
        if (archive == null) archive = new StoryManagerArchive();
    }

    /**
     * Moves each id that contains a pipe to its last pipe-separated part. For example, id a|b|c
     * becomes c: the story is read from itmp_storyabc.json, saved to itmp_storyc.json, its map
     * entry moved to c, and the old file deleted. Ids without a pipe are left alone, and the
     * method always returns true.
     */
    public boolean updateStoryIdsFromPathsToKeys() {
        storyLock.lock();
        // Collect the id changes first, since the map can't be modified while iterating it
        HashMap<String,String> oldToNew = new HashMap<>();
        HashMap<String,Boolean> storyIdsToFavorites = archive.storyIdsToFavorites;
        DebugLog.i("UPDATE","There are " + storyIdsToFavorites.size() + " stories");
        for (String storyId : storyIdsToFavorites.keySet()) {
            // split takes a regex, so the pipe is escaped; a key with no pipe gives a single part
            // and is skipped.
            String parts[] = storyId.split("\\|");
            int len = parts.length;
            if (len > 1) {
                String newId = parts[len-1];
                oldToNew.put(storyId, newId);
                DebugLog.i("UPDATE", "  -- Changing id " + storyId + " to story key " + newId);
            }
        }


        // Go through and fix each story
        DebugLog.i("UPDATE","Making changes");
        for(Map.Entry<String,String> entry : oldToNew.entrySet()) {
            String oldId = entry.getKey();
            String newId = entry.getValue();
            // An entry whose story file cannot be read as JSON is skipped and keeps its old id in
            // the map.
            StoryForm story = _loadStoryById(oldId);
            if (story == null) {
                continue;
            }
            DebugLog.i("UPDATE","  -- Found story with old id " + oldId);
            story.setStoryId(newId);
            // The story is written under the new id before the old file is deleted below.
            _saveStory(story);
            // The flag is copied to the new key before the old key is removed, so the story's
            // favorite status carries over.
            Boolean isFav = archive.storyIdsToFavorites.get(oldId);
            archive.storyIdsToFavorites.put(newId,isFav);
            archive.storyIdsToFavorites.remove(oldId);

            if (isFav) {
                DebugLog.i("UPDATE","    --this story is still a favorite! " + story.getTitle());
            }


            String fileName = getFileNameForStoryId(oldId);
            FileUtil.deleteFile(context,fileName);
        }
        // The map is saved once, after all moves.
        _saveArchive();


        DebugLog.i("UPDATE","There are " + archive.storyIdsToFavorites.size() + " stories");

        storyLock.unlock();
        return true;
    }

    // ----------------------------------------
    /**
     * Get all the story objects.
     * @return List<StoryForm> List of all stories (copies).
     */
    public List<StoryForm> getStories() {
        // Each call reads every story file again, and results come in HashMap key order; ids whose
        // file cannot be read are left out.
        ArrayList<StoryForm> out = new ArrayList<>();
        storyLock.lock();
        for(String storyId : archive.storyIdsToFavorites.keySet()) {
            StoryForm sf = _loadStoryById(storyId);
            if (sf != null) out.add(sf);
        }
        storyLock.unlock();
        return out;
    }
    /**
     * Returns null rather than false for an id that is not in the map, since the result of get
     * replaces the initial false.
     */
    public Boolean isStoryFavorite(String storyId) {
        Boolean out = false;
        storyLock.lock();
        out = archive.storyIdsToFavorites.get(storyId);
        storyLock.unlock();
        return out;
    }
    // ----------------------------------------
    /**
     * Get the stories that the use set as favorite.
     * @return List<StoryForm> List of favorite stories
     */
    public List<StoryForm> getFavoriteStories() {
        List<StoryForm> out = new ArrayList<>();
        storyLock.lock();
        // Only entries flagged true in the map are loaded, so a favorite flag stored only in a
        // story file is not counted here.
        for(Map.Entry<String, Boolean> entry : archive.storyIdsToFavorites.entrySet()) {
            String id = entry.getKey();
            Boolean isFavorite = entry.getValue();
            if (isFavorite) {
                StoryForm sf = _loadStoryById(id);
                if (sf != null) out.add(sf);
            }
        }
        storyLock.unlock();
        DebugLog.i(TAG,"Returning " + out.size() + " favorite stories");
        return out;
    }
    /**
     * Parses the story object of four bundled JSON resources, adds each to allStories and records
     * its id and favorite flag in the map, then saves the map; no story file is written.
     */
    private void loadTestStories(List<StoryForm> allStories) {
        storyLock.lock();
        String resFile = "week1.json";
        JSONObject j = JSONUtils.getJSONObject(JSONUtils.getJSONObjectFromResource(context,resFile),"story");
        StoryForm sf = new StoryForm(j);

        allStories.add(sf);
        archive.storyIdsToFavorites.put(sf.getStoryId(),sf.getIsFavorite());

        resFile = "week2.json";
        j = JSONUtils.getJSONObject(JSONUtils.getJSONObjectFromResource(context,resFile),"story");
        sf = new StoryForm(j);

        allStories.add(sf);
        archive.storyIdsToFavorites.put(sf.getStoryId(),sf.getIsFavorite());

        resFile = "week3.json";
        j = JSONUtils.getJSONObject(JSONUtils.getJSONObjectFromResource(context,resFile),"story");
        sf = new StoryForm(j);

        allStories.add(sf);
        archive.storyIdsToFavorites.put(sf.getStoryId(),sf.getIsFavorite());

        resFile = "week4.json";
        j = JSONUtils.getJSONObject(JSONUtils.getJSONObjectFromResource(context,resFile),"story");
        sf = new StoryForm(j);

        allStories.add(sf);
        archive.storyIdsToFavorites.put(sf.getStoryId(),sf.getIsFavorite());

        _saveArchive();

        storyLock.unlock();

    }
    // ----------------------------------------
    /**
     * Add a story to our list, saving it.
     *
     * Respects whether a story is set as a favorite, keeping the stored
     * favorite setting for a story that is added again.
     *
     * @param storyDictionary JSON of the story
     */
    public void addStoryFromDictionary(JSONObject storyDictionary) {
        // The JSON is parsed before the lock is taken, and a story without an id is logged and
        // dropped with nothing saved.
        StoryForm story = new StoryForm(storyDictionary);
        if (story.getStoryId() == null) {
            DebugLog.e(TAG,"Tried to add a story from a JSON dictionary, but there was no story Id.");
            return;
        }
        storyLock.lock();

        // Respect the favorite
        String storyId = story.getStoryId();
        Boolean isFav = null;
        if (storyId != null) isFav = archive.storyIdsToFavorites.get(storyId);

        // Only a stored true is applied. Map true with JSON false gives true, and map false with
        // JSON true also gives true, so an id not yet in the map keeps the flag from its JSON.
        if (isFav != null && isFav == true) {
            story.setIsFavorite(isFav);
        }

        _saveStory(story);
        // Writing the merged flag also adds a new id to the map, which is what makes the story
        // visible to getStories.
        archive.storyIdsToFavorites.put(story.getStoryId(), story.getIsFavorite());
        _saveArchive();

        storyLock.unlock();
    }
    // ----------------------------------------
    /**
     * Set whether a given story is a favorite or not.
     *
     * @param id String Story Id
     * @param isFavorite Boolean
     * @return Boolean True if success
     */
    public Boolean setFavorite(String id, Boolean isFavorite) {
        // The story must already have a readable file. loadStoryById takes and releases the lock
        // itself, before this method takes it again.
        StoryForm story = loadStoryById(id);
        if (story == null) {
            return false;
        }
        DebugLog.i(TAG,"Setting story " + story.getTitle() + " as favorite " + isFavorite);
        storyLock.lock();
        // Both the map and the story file get the new value, so setting false clears a favorite
        // that _loadStoryById would otherwise restore from the map.
        archive.storyIdsToFavorites.put(story.getStoryId(), isFavorite);
        _saveArchive();

        story.setIsFavorite(isFavorite);
        Boolean out = _saveStory(story);
        storyLock.unlock();
        return out;
    }
    // ----------------------------------------
    /**
     * Load a given story by its Id.
     *
     * @param id String Story id.
     * @return StoryForm Copy of story object.
     */
    public StoryForm loadStoryById(String id) {
        // A null id returns null without taking the lock.
        if (id == null) return null;
        StoryForm out = null;
        storyLock.lock();
        out = _loadStoryById(id);
        storyLock.unlock();
        return out;
    }
    // ----------------------------------------
    /**
     * Load a given story by its Id.
     *
     * @param id String Story id.
     * @return StoryForm Copy of story object.
     */
    private StoryForm _loadStoryById(String id) {
        // The file is read and parsed, and a null parse result means there is no story.
        String fileName = getFileNameForStoryId(id);
        String storyString = FileUtil.readFromFile(context,fileName);
        JSONObject storyJson = JSONUtils.getJSONObjectFromString(storyString);
        if (storyJson == null) return null;
        StoryForm sf = new StoryForm(storyJson);
        // The map can only turn the flag on: a true entry wins, otherwise the flag parsed from the
        // file stands.
        Boolean isFav = archive.storyIdsToFavorites.get(sf.getStoryId());
        if (isFav != null && isFav == true) {
            sf.setIsFavorite(true);
        }
        return sf;
    }
    private String getFileNameForStoryId(String id) {
        // Pipes are removed, so the ids a|b and ab both map to itmp_storyab.json.
        return "itmp_story" + id.replace("|","") + ".json";
    }
    /**
     * Returns true for any non-null story and false for null.
     */
    private Boolean _saveStory(StoryForm story) {
        if (story != null) {
            String fileContent = story.toJSON();
            String fileName = getFileNameForStoryId(story.getStoryId());
            if (fileName != null || fileContent != null)
                FileUtil.writeToFile(context, fileName, fileContent);
            return true;
        }
        return false;
    }
    private void _saveArchive() {
        // Writes the whole map; callers hold the lock.
        FileUtil.archiveObjectToFile(context,archive);
    }
    // ----------------------------------------
    /**
     * Clear all stored stories that are not marked as favorite
     */
    public void clear() {
        // Ids are collected first and removed afterwards, because the map cannot be changed while
        // its entry set is being iterated. Favorites keep both their file and their entry.
        storyLock.lock();
        Set<String> deleteStories = new HashSet<>();
        for(Map.Entry<String, Boolean> entry : archive.storyIdsToFavorites.entrySet()) {
            String id = entry.getKey();
            Boolean isFavorite = entry.getValue();
            if (isFavorite == false) deleteStories.add(id);
        }

        for(String storyId : deleteStories) {
            String fileName = getFileNameForStoryId(storyId);
            FileUtil.deleteFile(context, fileName);
            archive.storyIdsToFavorites.remove(storyId);
        }
        _saveArchive();
        storyLock.unlock();
    }
}
