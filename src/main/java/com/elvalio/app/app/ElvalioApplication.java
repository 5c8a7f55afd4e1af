/*
 * Application entry point that wires up process-wide services in onCreate and tracks the most
 * recently resumed activity. It first stores itself as the static instance, because later steps
 * and helpers such as FDTheme and legacyTransferHandling reach the context through get(). It then
 * starts logging, ads, remote config, analytics, device and account singletons and activity
 * definitions. Next it applies account-dependent setup, schedules the Google Fit job, clears a
 * Maps data file once, and initializes Maps. attachBaseContext runs before all of this to apply
 * the saved language. Remote config also derives the ad-display percentage that
 * ElvalioAppBuild.shouldShowAd reads back.
 */
package com.elvalio.app.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.elvalio.app.R;
import com.elvalio.app.model.preferences.ActivityTypeDefinitions;
import com.elvalio.app.service.GoogleFitBackgroundJob;
import com.elvalio.app.voice.VoiceFeedback;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.commerce.PurchasingRequest;
import com.elvalio.kit.commerce.PurchasingStatus;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.profile.PrefUtil;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.util.DateUtil;
import com.elvalio.kit.util.LocaleHelper;
import com.elvalio.kit.workout.WorkoutTypeDefManager;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class ElvalioApplication extends MultiDexApplication implements OnMapsSdkInitializedCallback, Application.ActivityLifecycleCallbacks {
    private static final String TAG = "ElvalioApplication";

    /**
     * Assigned in onActivityResumed and not cleared by any of these callbacks, so it holds the
     * last resumed activity even after that activity pauses or is destroyed.
     */
    private Activity currentActivity;
    /**
     * Null until onCreate runs, so get() must not be used earlier, including from
     * attachBaseContext.
     */
    private static ElvalioApplication instance;
    /**
     * The same preference key that ElvalioAppBuild.shouldShowAd reads as a literal string; the two
     * must stay identical.
     */
    static final String kShowAdCountKey = "show_ads_count";
    /**
     * One-time flag guarding legacyTransferHandling, so its definitions reload happens only once
     * per install.
     */
    static final String kLegacy400ActivityDefinitionsFixKey = "4_00_activity_definitions_already_reloaded";

    public static ElvalioApplication get() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before anything else because configureFirebaseRemoteConfig and
        // legacyTransferHandling write preferences through get().
        instance = this;

        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        // Sets up DebugLog before the first DebugLog.i call below.
        DebugLog.getInstance(getApplicationContext(), AppBuild.getAppName(), ElvalioAppBuild.getAppVersion(this), ElvalioAppBuild.isDebugBuild());

        DebugLog.i(TAG, "initializing ad mob: %s", getString(R.string.admob_app_id));
        MobileAds.initialize(this);
        configureFirebaseRemoteConfig();

        // initialize analytics and app build
        AppAnalyticsManager.getInstance();
        AppBuild.setAppBuild(getPackageName());
        AppBuild.setAppVersion(ElvalioAppBuild.getAppVersion(this));

        DeviceConfig.getInstance(getApplicationContext());
        DeviceConfig.getInstance().setDebugBuild(ElvalioAppBuild.isDebugBuild());

        // auto initialize account and voice feedback
        ElvalioAccount.getInstance(this);
        VoiceFeedback.getInstance(this);

        // load activity type/definitions
        WorkoutTypeDefManager.getInstance();
        ActivityTypeDefinitions.getInstance();

        // Registered users get a crash-report user id, a purchasing status refresh whose outcome
        // is only logged, and the legacy definitions reload. Unregistered ISpin users instead
        // default to the dark theme with daylight mode off.
        if (ElvalioAccount.getInstance(this).hasRegistered()) {
            FirebaseCrashlytics.getInstance().setUserId(ElvalioAccount.getInstance(this).getAccountId());

            PurchasingStatus.Companion
                    .current(this)
                    .fetch(new PurchasingStatus.ResultHandler<PurchasingRequest.Response>() {
                        @Override
                        public void onCompletion(PurchasingRequest.Response response) {
                            DebugLog.i(TAG,"current purchasing status fetched");
                        }

                        @Override
                        public void onError(String errorString) {
                            DebugLog.e(TAG,"error fetching purchasing status");
                        }
                    });

            legacyTransferHandling();
        } else if (AppBuild.isISpinBuild()){
            DeviceConfig.getInstance(this).setDarkTheme(true);
            Profile.getInstance(this).setDaylightEnabled(false);
        }

        GoogleFitBackgroundJob.schedule(this);

        // ensure zoom tables are not corrupted
        SharedPreferences prefs = getSharedPreferences("google_bug_154855417", MODE_PRIVATE);
        if (!prefs.contains("fixed")) {
            File corruptedZoomTables = new File(getFilesDir(), "ZoomTables.data");
            corruptedZoomTables.delete();
            prefs.edit().putBoolean("fixed", true).apply();
        }

        // Requests the latest Maps renderer; onMapsSdkInitialized reports which one was actually
        // granted.
        MapsInitializer.initialize(getApplicationContext(), MapsInitializer.Renderer.LATEST, this);

        registerActivityLifecycleCallbacks(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        Profile profile = Profile.getInstance(base);
        super.attachBaseContext(LocaleHelper.onAttach(base, profile.getLanguageSettings()));
    }

    /**
     * Sets a default for marketing_promotions and starts fetchAndActivate, which completes
     * asynchronously. The getString read below therefore sees only the already-active values, not
     * the result of this fetch. It then maps the account's age in days to an ad percentage stored
     * under kShowAdCountKey.
     */
    private void configureFirebaseRemoteConfig() {

        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        HashMap<String, Object> emptyObject = new HashMap<>();
        emptyObject.put("marketing_promotions", "{}");
        firebaseRemoteConfig.setDefaultsAsync(emptyObject);
        firebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        boolean updated = task.getResult();
                        DebugLog.i(TAG, "remote config updated: " + updated);
                    } else {
                        DebugLog.e(TAG, "remote config fetch failed");
                    }
                });

        String showAdConfigJson = firebaseRemoteConfig.getString("ad_views_pct");
        try {
            // If parsing throws here or on the nested object, the catch only logs, and the
            // previously stored percentage is left untouched.
            JSONObject jsonObject = new JSONObject(showAdConfigJson);
            JSONObject maxDaysActivePct = jsonObject.getJSONObject("max_days_active_pct");
            int adsViewPct = -1;
            // Reset to -1 before scanning, so that shouldShowAd never shows ads unless a range or
            // the last-entry fallback stores a value.
            PrefUtil.putInt(get(), kShowAdCountKey, -1);
            // Whole days from the account's first run date, parsed in the given pattern, to the
            // current UTC date.
            int daysActive = DateUtil.getDaysDifference(DateUtil.dateFromString(ElvalioAccount.getInstance(this).getAccountFirstRunDate(), "yyyy-MM-dd'T'HH:mm:ss"), DateUtil.dateUTC());
            int previousKey = 0;
            Iterator<String> iterator = maxDaysActivePct.keys();

            // Keys are read as upper bounds of consecutive day ranges with an exclusive lower
            // bound, which depends on the keys arriving in ascending order. For
            // {"7":100,"30":50,"90":20} and 12 days, key 7 fails (12 > 7), then key 30 matches (7
            // < 12 <= 30) and stores 50. For 200 days nothing matches, so the last entry's 20 is
            // stored. For 0 days the first range fails because 0 < 0 is false.
            while (iterator.hasNext()) {
                String key = iterator.next();
                // A value that is not an Integer throws ClassCastException, which the Throwable
                // catch absorbs.
                int pct = (Integer) maxDaysActivePct.get(key);
                if (previousKey < daysActive && daysActive <= Integer.parseInt(key)) {
                    adsViewPct = pct;
                    PrefUtil.putInt(get(), kShowAdCountKey, adsViewPct);
                    break;
                }
                previousKey = Integer.parseInt(key);
                if (!iterator.hasNext() && PrefUtil.getInt(this, kShowAdCountKey) < 0) {
                    adsViewPct = pct;
                    PrefUtil.putInt(get(), kShowAdCountKey, adsViewPct);
                    break;
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "Could not parse malformed JSON: \"" + showAdConfigJson + "\"");
        }
    }

    private static void onRemoteConfigFetched(Task task) {
        if (task.isSuccessful()) {
            boolean updated = (Boolean) task.getResult();
            DebugLog.i(TAG, "remote config updated: " + updated);
        } else {
            DebugLog.e(TAG, "Remote config fetch failed");
        }
    }

    /**
     * Uses get(), so it needs onCreate to have run. It reloads workout type definitions once, then
     * sets the flag so later launches skip the reload.
     */
    public static void legacyTransferHandling() {
        if (!PrefUtil.getBoolean(get(), kLegacy400ActivityDefinitionsFixKey)) {
            WorkoutTypeDefManager.getInstance().reloadDefinitions();
            PrefUtil.putBoolean(get(), kLegacy400ActivityDefinitionsFixKey, true);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    /**
     * Logs the renderer the Maps SDK actually chose, which can be LEGACY even though LATEST was
     * requested.
     */
    @Override
    public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
        switch (renderer) {
            case LATEST:
                DebugLog.d(TAG, "The latest version of the renderer is used.");
                break;
            case LEGACY:
                DebugLog.d(TAG, "The legacy version of the renderer is used.");
                break;
        }
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }
}
