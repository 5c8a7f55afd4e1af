/*
 * Holds one shared, lazily built copy of the app's preference definitions: a version, the default
 * options and optional customized options. getInstance first unarchives the cached JSON through
 * CacheHandler and, if that yields nothing, parses the bundled raw resource with Gson. Each static
 * setter takes the instance lock, replaces one field and re-archives the whole object, so the
 * cache file follows memory. getDefinition prefers customized options over defaults, and clear
 * deletes the file and drops the instance so the next access rebuilds it.
 */
package com.elvalio.app.model.preferences;

import android.content.Context;
import android.content.res.Resources;

import com.elvalio.app.R;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.app.cache.CacheHandler;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.filestorage.FileUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class AppDefinition implements CacheHandler.GsonCache
{
    private static final String TAG = AppDefinition.class.getSimpleName();

    /**
     * File name under which CacheHandler archives this object; clear deletes the same name.
     */
    private static final String cacheName = "fd_appDefinitions.json";

    ConfigVersion version;
    AppOptionsDefinition appOptionsDefinitions;

    /**
     * Private but not transient, so Gson archives it with the defaults and a restart keeps
     * customizations.
     */
    private AppOptionsDefinition customizedAppOptionsDefinitions;
    /**
     * Transient fields are skipped by Gson, so the lock is never restored from JSON and must be
     * created in getInstance.
     */
    private transient ReentrantLock lock;

    private static AppDefinition instance;

    private AppDefinition()
    {
    }

    /**
     * Synchronized so two first callers cannot both load and publish separate instances.
     */
    synchronized public static AppDefinition getInstance()
    {
        if (null == instance)
        {
            loadFromArchive();

            if (null == instance)
            {
                instance = getDefault();
            }

            // Runs for both the archived and the default path, since neither source carries a
            // lock.
            instance.lock = new ReentrantLock();
        }

        return instance;
    }

    static ConfigVersion getVersion()
    {
        AppDefinition inst = getInstance();
        // Read without the lock, so it may race with a concurrent setVersion.
        return inst.version;
    }

    static void setVersion(ConfigVersion version)
    {
        AppDefinition inst = getInstance();
        inst.lock.lock();
        inst.version = version;
        // Saving inside the lock keeps the written file consistent with the field just set; each
        // setter call writes the file once.
        inst._save();
        inst.lock.unlock();
    }

    /**
     * Returns custom if exists, otherwise the default
     */
    static AppOptionsDefinition getDefinition()
    {
        AppDefinition inst = getInstance();
        AppOptionsDefinition prefs = inst.appOptionsDefinitions;
        if (null != inst.customizedAppOptionsDefinitions)
        {
            DebugLog.i(TAG, "found customized settings for app");
            prefs = inst.customizedAppOptionsDefinitions;
        }

        return prefs;
    }

    static AppOptionsDefinition getCustomizedAppOptionsDefinitions()
    {
        AppDefinition inst = getInstance();
        return inst.customizedAppOptionsDefinitions;
    }

    static void clearCustomAppPrefs()
    {
        AppDefinition inst = getInstance();
        inst.lock.lock();
        inst.customizedAppOptionsDefinitions = null;
        inst._save();
        inst.lock.unlock();
    }

    static void setAppPrefs(AppOptionsDefinition appOptionsDefinition)
    {
        AppDefinition inst = getInstance();
        inst.lock.lock();
        inst.appOptionsDefinitions = appOptionsDefinition;
        inst._save();
        inst.lock.unlock();
    }

    static void setCustomAppPrefs(AppOptionsDefinition appOptionsDefinition)
    {
        AppDefinition inst = getInstance();
        inst.lock.lock();
        inst.customizedAppOptionsDefinitions = appOptionsDefinition;
        inst._save();
        inst.lock.unlock();
    }

    /**
     * Same effect as setCustomAppPrefs.
     */
    static void saveCustomizedDefinition(AppOptionsDefinition appOptionsDefinition)
    {
        AppDefinition inst = getInstance();
        inst.lock.lock();
        inst.customizedAppOptionsDefinitions = appOptionsDefinition;
        inst._save();
        inst.lock.unlock();
    }

    private static AppDefinition getDefault()
    {
        Context context = ElvalioApplication.get();
        Resources res = context.getResources();
        // The date format lets Gson read timestamps written as year-month-day, a literal T, then
        // hours:minutes:seconds.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").enableComplexMapKeySerialization().create();
        AppDefinition prefs = null;
        try (InputStream rawData = res.openRawResource(R.raw.app_preference_definitions);
             BufferedReader reader = new BufferedReader(new InputStreamReader(rawData)))
        {
            prefs = gson.fromJson(reader, AppDefinition.class);
        }
        catch (IOException e)
        {
            DebugLog.i(TAG, "could not close bundled definitions: " + e.getMessage());
        }

        return prefs;
    }

    @Override
    public Type getType()
    {
        return new TypeToken<AppDefinition>(){}.getType();
    }

    @Override
    public String getName()
    {
        return cacheName;
    }

    public void clear()
    {
        // Held across the delete and the reset so no setter saves this object again midway.
        lock.lock();

        FileUtil.deleteFile(ElvalioApplication.get(), cacheName);
        // Dropping the shared reference forces the next getInstance to reload from the cache or
        // the bundled resource.
        instance = null;
        lock.unlock();
    }

    private static void loadFromArchive()
    {
        AppDefinition prefs = new AppDefinition();
        // CacheHandler uses this empty instance's getType and getName to find and parse the file;
        // a null result makes getInstance fall back to getDefault.
        prefs = (AppDefinition) CacheHandler.unarchive(ElvalioApplication.get(), prefs);
        instance = prefs;
    }

    private void _save()
    {
        CacheHandler.archive(ElvalioApplication.get(), this);
    }

    /**
     * Non-static inner class whose fields Gson fills by name; the int fields are durations in
     * seconds and the booleans are on/off options.
     */
    class AppOptionsDefinition
    {
        boolean autoPause;
        int autoPauseWaitSeconds;
        boolean zoneTransitionPrompt;
        int zoneTransitionPreTransitionSeconds;
        int zoneTransitionDurationSeconds;
        boolean liveTracking;
        boolean pushNotificationsGroupLiveTrackingActivity;
        boolean pushNotificationsAppUpdates;
        boolean pushNotificationsDailyActivity;
        boolean pushNotificationsDailyActivitySummary;
        boolean pushNotificationsGroupFeedActivity;
        boolean pushNotificationsGoalsAndAchievements;
        boolean zoneVisualAlert;
        boolean zoneAudioAlert;
        boolean zoneLocalNotifications;
        boolean bluetoothAutoOff;
        boolean darkTheme;

        /**
         * Sensor identifiers, left null when the source JSON has no such key.
         */
        List<String> sensorIds;
    }
}
