package com.elvalio.kit.development;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.speech.tts.Voice;
import android.text.format.DateFormat;

import com.elvalio.app.R;
import com.elvalio.app.app.FDTheme;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.app.model.preferences.VoiceSetting;
import com.elvalio.kit.app.AppBuild;
import com.google.gson.Gson;

import java.util.Locale;

/**
 * Each getter pairs with a setter through one of the key constants below, so renaming a key makes
 * values already stored under the old name unreachable.
 */
public class DeviceConfig {

    public static final String TPREF_MASTER_ONOFF= "enableFeedback";
    public static final String TPREF_VOICE_TYPE = "voiceType";
    public static final String TPREF_VOICE_SETTING = "currentVoiceSetting";
    private static final String TAG = "DeviceConfig";

    /**
     * Created lazily by getInstance(Context) and set back to null by clear(), after which the next
     * getInstance(Context) builds a fresh object.
     */
    private static DeviceConfig instance = null;
    /**
     * Not persisted: every new instance starts with false until setDebugBuild is called, so this
     * must be set again after clear() and re-creation. It decides whether isEnableAllPrivileges,
     * isTestingMode and isDebugLoggingEnabled consult preferences at all.
     */
    private boolean isDebugBuild = false;
    /**
     * All reads and writes in this class go through this one file, and clear() empties the whole
     * file.
     */
    private SharedPreferences sp;

    public static final String DEVICE_CONFIG_FILE = "device_config_file";
    public static final String DEVICE_CONFIG_LOCAL_NOTIFICATION_ENABLED = "local_notification_enabled";

    public static final String ENABLE_ALL_PRIVILEGES_KEY = "enable_all_privileges";

    public static final String DARK_THEME_ENABLED_KEY = "dark_theme_enabled";
    public static final String TESTING_MODE_KEY = "testing_mode";

    public static final String TTS_ENABLED_KEY = "tts_enabled";
    public static final String DEBUG_LOGGING_KEY = "debug_logging";

    public static final String POLAR_WEARLINK_REFLECTION_CONNECT_CALL = "polar_wearlink_reflection_connect_call";

    // Simulation section.
    public static final String STEP_DATA_MODE = "step_data_mode";
    /**
     * Holds a mode name string rather than a boolean; getSimulationDataIndex maps it to a number.
     */
    public static final String WORKOUT_SIMULATION_KEY = "workout_simulation_data_mode";

    public static final String AUTO_LOOP = "auto_loop";
    public static final String SHOW_ADS_ENABLED = "show_ads_enabled";
    public static final String MAX_WORKOUT_POPUP_ENABLED = "max_workout_popup_enabled";
    public static final String LIVE_TRACKING_ENABLED_KEY = "live_tracking_enabled";
    public static final String MANAGE_ACTIVITY_PREF_KEY = "manage_activity";

    public static final String SCHEDULE = "schedule";
    public static final String ACTIVITY_OPTIONS = "activityOptions";
    public static final String SENSORS = "sensors";
    public static final String ZONES = "zones";
    public static final String PREFER_GPS_FOR_DISTANCE = "prefer_gps_for_distance";
    public static final String MAX_WORKOUT_TIME = "max_workout_time";



    /**
     * Default API host, read from the application resources.
     */
    private static final String WEBLOCKER_BASE_API_URL = ElvalioApplication.get().getString(R.string.base_api_url);

    /**
     * API host currently in use. Starts as WEBLOCKER_BASE_API_URL and can be
     * overridden with setBaseAPIUrl().
     */
    private String currentBaseApiUrl;

    /**
     * Constructor
     *
     * @param ctx Context - Context of the Application.
     */
    private DeviceConfig(Context ctx) {
        // MODE_PRIVATE keeps the file readable only by this application.
        sp = ctx.getSharedPreferences(DEVICE_CONFIG_FILE, Context.MODE_PRIVATE);
        // WEBLOCKER_BASE_API_URL is read once, when the class is first loaded, through
        // ElvalioApplication.get(). The application must therefore be reachable before
        // DeviceConfig is first touched.
        currentBaseApiUrl = WEBLOCKER_BASE_API_URL;
    }

    /**
     * Get an instance of the configuration settings.
     *
     * @param ctx Context - Context of the Application.
     * @return instance - Instance of the DeviceConfig class.
     */
    public static DeviceConfig getInstance(Context ctx) {
        // The context is used only on the first call; later calls return the existing instance and
        // ignore the context passed in.
        if (instance == null) {
            instance = new DeviceConfig(ctx);
        }
        return instance;
    }

    /**
     * Get the last created instance of the DeviceConfig class. This method should only be
     * called after a call to getInstance(Context) has been made.
     *
     * @return instance - instance of the DeviceConfig class.
     */
    public static DeviceConfig getInstance() {
        // Unlike the overload above, this never creates the instance, because it has no context to
        // open preferences with.
        if (instance != null) {
            return instance;
        }

        throw new RuntimeException("DeviceConfig instance does not exist. Be sure to call getInstance(Context) with a proper context first!");
    }


    /**
     * Detect if the app is running in emulator.
     */
    public static boolean isEmulator() {
        // Returns true if any single check matches. Because && binds tighter than ||, the first
        // clause needs both BRAND and DEVICE to start with "generic", while every other clause
        // stands alone. The PRODUCT contains "sdk" check also matches any product that the
        // "sdk_google" and "sdk_x86" checks match.
        return Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")
                || Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.PRODUCT.contains("sdk_google")
                || Build.PRODUCT.contains("google_sdk")
                || Build.PRODUCT.contains("sdk")
                || Build.PRODUCT.contains("sdk_x86")
                || Build.PRODUCT.contains("vbox86p")
                || Build.PRODUCT.contains("emulator")
                || Build.PRODUCT.contains("simulator");
    }

    public static String getDeviceInfo() {
        // Joins manufacturer and model with an underscore, giving for example "Acme_X1" for
        // manufacturer "Acme" and model "X1".
        String deviceInfo = Build.MANUFACTURER + "_" + Build.MODEL;
        return deviceInfo;
    }

    public static String getAndroidVersion() {
        // Uses the integer API level, not the release name, so API level 30 yields "Android_30".
        String androidVersion = "Android_" + Build.VERSION.SDK_INT;
        return androidVersion;
    }
    /**
     * This HTTP user agent string for the application by using app build and OS info
     */
    public static String getUserAgent() {
        // Eight placeholders filled in order: app name, app version, brand, model, release, SDK
        // level, codename and language. Locale.US keeps the formatting independent of the user's
        // locale.
        String format = "%s %s (%s; %s; %s|%s|%s; %s)";
        String userAgent = String.format(Locale.US,
                format,
                AppBuild.getAppName(),
                AppBuild.getAppVersion(),   // The version of the app
                Build.BRAND,            // What the vendor calls their device
                Build.MODEL,            // The device model
                Build.VERSION.RELEASE,  // The Android version, such as "1.0.0-RC3"
                Build.VERSION.SDK_INT,  // The Android version as an integer, such as "2"
                Build.VERSION.CODENAME, // The development version of Android, such as "M"
                Locale.getDefault().getLanguage()
        );

        return userAgent;
    }


    public void setDebugBuild(boolean isDebugBuild) {
        this.isDebugBuild = isDebugBuild;
    }

    /**
     * Clear any configuration data stored, as well as the instance reference.
     */
    public void clear() {
        // Runs only while an instance exists, so a second call does nothing. apply() clears the
        // file asynchronously, and this object keeps its sp reference, so a caller still holding
        // it sees the emptied preferences.
        if (instance != null) {
            instance = null;

            SharedPreferences.Editor editor = sp.edit();
            editor.clear();
            editor.apply();
        }
    }


    /**
     * Build the full URL of a weblocker API call.
     *
     * @param call    String - api method to call.
     * @return String - the URL for this call.
     */
    public String getWeblockerAPI(String call) {
        String urlStr = String.format("%s%s%s", getBaseAPIUrl(), "/rpc/json/", call);
        DebugLog.i(TAG, "getWeblockerAPIString(): " + urlStr);
        return urlStr;
    }

    /**
     * Build the full URL of a weblocker API call, optionally for the ping endpoint.
     *
     * @param call              String - api method to call.
     * @param useHeartBeatPing  boolean - use ping or not.
     * @return String - the URL for this call.
     */
    public String getWeblockerAPI(String call, boolean useHeartBeatPing) {
        String urlStr = String.format("%s", getWeblockerAPI(call));
        if(useHeartBeatPing) {
            urlStr = urlStr.replace("rpc/json", "api/ping");
        }
        DebugLog.i(TAG, "getWeblockerAPIString(): " + urlStr);
        return urlStr;
    }



    public String getBaseAPIUrl() {
        return String.format("%s%s", "https://", currentBaseApiUrl);
    }

    public void setBaseAPIUrl(String baseAPIUrl) {
        // A null argument is ignored and leaves the current host unchanged. Any other value is
        // stored as given, with no validation.
        if (baseAPIUrl != null) {
            currentBaseApiUrl = baseAPIUrl;
        }
    }

    public String getURLStringWithPath(String path) {
        String urlString;
        if(path.startsWith("/")) {
            urlString =  String.format("%s%s", "https://", currentBaseApiUrl);
        } else {
            urlString =  String.format("%s%s/", "https://", currentBaseApiUrl);
        }

        urlString = String.format("%s%s", urlString, path);
        return urlString;
    }

    public String getEmbedParamsAsString() {
        // Starts with "&" so it can be appended to a URL that already has a query string;
        // getWebParamsAsString is the same but starts with "?". English, dark theme and 24-hour
        // time give "&embed=true&language=en&colortheme=dark&time=24hr".
        final String formatString = "&embed=true&language=%s&colortheme=%s&time=%s";

        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage();
        // Reads the theme from FDTheme, not from the DARK_THEME_ENABLED_KEY preference kept by
        // this class.
        String theme = FDTheme.isDarkTheme()?"dark": "light";
        // Uses the application context, so it needs the application to be reachable, the same as
        // the host default.
        boolean is24HrFormat = DateFormat.is24HourFormat(ElvalioApplication.get());
        return String.format(formatString, lang, theme, is24HrFormat ? "24hr" : "12hr");
    }

    public String getWebParamsAsString() {
        final String params = "?embed=true&language=%s&colortheme=%s&time=%s";

        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage();
        String theme = FDTheme.isDarkTheme()?"dark": "light";
        boolean is24HrFormat = DateFormat.is24HourFormat(ElvalioApplication.get());
        return String.format(params, lang, theme, is24HrFormat?"24hr":"12hr");
    }

    /*
        Restores the default API host.
     */
    public void resetBaseAPIUrl() {
        // Undoes any setBaseAPIUrl override. The override is never persisted, so a new instance
        // also starts from this default.
        currentBaseApiUrl = WEBLOCKER_BASE_API_URL;
    }

    /**
     * Application level switch to enable/disable all privileges.
     *
     * Note - only returns true for debug builds
     *
     * @return boolean - true if all privileges are enabled, false otherwise
     */
    public boolean isEnableAllPrivileges() {
        // Outside debug builds this is always false, whatever is stored. In debug builds a missing
        // key counts as true.
        if(!isDebugBuild) {
            return false;
        }

        return sp.getBoolean(ENABLE_ALL_PRIVILEGES_KEY, true);
    }

    /**
     * Application level switch to enable/disable testing mode.
     *
     * Note - only returns true for debug builds
     *
     * @return boolean - true if testing mode is enabled, false otherwise
     */
    public boolean isTestingMode() {
        if(!isDebugBuild) {
            return false;
        }

        // As with privileges, a debug build with no stored value reports testing mode on.
        return sp.getBoolean(TESTING_MODE_KEY, true);
    }

    public String getVoiceType() {
        // The default "Advanced" applies when the key is absent; the null check gives the same
        // fallback if null is ever returned.
        String value =  sp.getString(TPREF_VOICE_TYPE,"Advanced");
        if(value == null) {
            value = "Advanced";
        }
        return value;
    }

    public void setVoiceType(String  voiceType) {
        SharedPreferences.Editor sharedEditor = sp.edit();
        sharedEditor.putString(TPREF_VOICE_TYPE, voiceType);
        // apply() queues an asynchronous write, and commit() then writes synchronously on the
        // calling thread, so the value is on disk when this method returns.
        sharedEditor.apply();
        sharedEditor.commit();
    }

    public VoiceSetting getVoiceSetting() {
        // With nothing stored, the default "" reaches Gson, which returns null for empty input, so
        // callers get null either way.
        String voice = sp.getString(TPREF_VOICE_SETTING,"");
        if(voice == null){
            return null;
        }else {
            return new Gson().fromJson(voice, VoiceSetting.class);
        }
    }

    /**
     * Expects the JSON form of a VoiceSetting, as produced by setVoice; getVoiceSetting parses
     * whatever is stored here.
     */
    public void setVoiceSetting(String voice){
        SharedPreferences.Editor sharedEditor = sp.edit();
        sharedEditor.putString(TPREF_VOICE_SETTING, voice);
        sharedEditor.apply();
        sharedEditor.commit();
    }

    public Voice getVoice(Context ctx) {
        // Goes through getInstance(ctx) rather than this, which is the same object unless clear()
        // was called after this reference was taken.
        DeviceConfig model = DeviceConfig.getInstance(ctx);
        VoiceSetting setting = model.getVoiceSetting();
        // Copies the six stored fields, in the order the Voice constructor takes them, to rebuild
        // a platform Voice; a missing setting gives null.
        Voice voice = setting == null ? null :  new Voice(setting.getName(),
                setting.getLocale(),
                setting.getQuality(),
                setting.getLatency(),
                setting.getRequiresNetworkConnection(),
                setting.getFeatures());

        return voice;
    }

    public void setVoice(Context ctx, Voice voice) {
        // A null voice leaves the previously stored setting in place rather than clearing it.
        if(voice == null) return;

        // Flattens the Voice into a VoiceSetting so Gson can serialize it into the single string
        // preference.
        VoiceSetting setting = new VoiceSetting(voice.getName(),
                voice.getLocale(),
                voice.getQuality(),
                voice.getLatency(),
                voice.isNetworkConnectionRequired(),
                voice.getFeatures());

        DeviceConfig model = DeviceConfig.getInstance(ctx);
        model.setVoiceSetting(new Gson().toJson(setting));
    }

    public boolean isVoiceMasterSwitchOn() {
        // Defaults to on when the key has never been written.
        return sp.getBoolean(TPREF_MASTER_ONOFF, true);
    }

    public void setVoiceMasterSwitchOn(boolean voiceMasterSwitchOn) {
        SharedPreferences.Editor sharedEditor = sp.edit();
        sharedEditor.putBoolean(TPREF_MASTER_ONOFF, voiceMasterSwitchOn);
        sharedEditor.apply();
        sharedEditor.commit();
    }

    public void setTTSEnabled(boolean enabled) {
        SharedPreferences.Editor sharedEditor = sp.edit();
        sharedEditor.putBoolean(TTS_ENABLED_KEY, enabled);
        sharedEditor.apply();
        sharedEditor.commit();
    }

    public boolean isAndroidTTSEnabled() {
        // Reads the same key setTTSEnabled writes; the default is enabled.
        return sp.getBoolean(TTS_ENABLED_KEY, true);
    }

    public boolean isLiveTrackingEnabled() {
        return sp.getBoolean(LIVE_TRACKING_ENABLED_KEY, false);
    }

    public void setLiveTrackingEnabled(boolean enabled) {
        sp.edit().putBoolean(LIVE_TRACKING_ENABLED_KEY, enabled).apply();
    }

    public boolean isDarkTheme() {
        // Defaults to true on first run, unlike the other feature flags below, which mostly
        // default to false.
        return sp.getBoolean(DARK_THEME_ENABLED_KEY, true);
    }

    public void setDarkTheme(boolean enabled) {
        sp.edit().putBoolean(DARK_THEME_ENABLED_KEY, enabled).apply();
    }

    public boolean isLocalNotification() {
        return sp.getBoolean(DEVICE_CONFIG_LOCAL_NOTIFICATION_ENABLED, true);
    }

    public boolean isSimulationMode() {
        return sp.getBoolean(STEP_DATA_MODE, false);
    }

    public void setStepSimulationMode(boolean enabled) {
        sp.edit().putBoolean(STEP_DATA_MODE, enabled).apply();
    }

    public boolean isShowSimulatedAds() {
        return sp.getBoolean(SHOW_ADS_ENABLED, false);
    }

    public void setShowSimulatedAds(boolean enabled) {
        sp.edit().putBoolean(SHOW_ADS_ENABLED, enabled).apply();
    }

    public boolean isMaxWorkoutPopupEnable() {
        return sp.getBoolean(MAX_WORKOUT_POPUP_ENABLED, true);
    }

    public void setMaxWorkoutPopup(boolean enabled) {
        sp.edit().putBoolean(MAX_WORKOUT_POPUP_ENABLED, enabled).apply();
    }

    public void setLocalNotification(boolean enabled) {
        sp.edit().putBoolean(DEVICE_CONFIG_LOCAL_NOTIFICATION_ENABLED, enabled).apply();
    }

    // Work Simulation.
    public String isWorkoutSimulationMode() {
        return sp.getString(WORKOUT_SIMULATION_KEY, "Off");
    }

    public int getSimulationDataIndex() {
        // The match is case-sensitive: "Run" gives 2, while "run", "Off" or any unknown name gives
        // 0, so index 0 stands for no simulation.
        String name = sp.getString(WORKOUT_SIMULATION_KEY, "Off");
        switch (name) {
            case "Bike":
                return 1;
            case "Run":
                return 2;
            case "Spin":
                return 3;
            case "Test":
                return 4;
            default:
                return 0;
        }
    }

    public void setWorkoutSimulationMode(String mode) {
        // Any string is stored, but only the four names matched in getSimulationDataIndex map to a
        // non-zero index.
        sp.edit().putString(WORKOUT_SIMULATION_KEY, mode).apply();
    }

    public boolean isAutoLoopMode() {
        return sp.getBoolean(AUTO_LOOP, true);
    }

    public void setAutoLoopMode(boolean enabled) {
        sp.edit().putBoolean(AUTO_LOOP, enabled).apply();
    }

    public boolean isDebugLoggingEnabled() {
        // Always enabled for debug builds.
        if (isDebugBuild) {
            return true;
        }
        // Outside debug builds the stored flag decides, off by default.
        return sp.getBoolean(DEBUG_LOGGING_KEY, false);
    }

    public void setDebugLoggingEnabled(boolean enabled) {
        // Logged before the flag is written, so the log line appears whether or not logging ends
        // up enabled.
        DebugLog.i(TAG, "setDebugLoggingEnabled(): " + enabled);
        sp.edit().putBoolean(DEBUG_LOGGING_KEY, enabled).apply();
    }

    public boolean usePolarWearlinkReflectionConnectCall() {
        return sp.getBoolean(POLAR_WEARLINK_REFLECTION_CONNECT_CALL, false);
    }

    public void setUsePolarWearlinkReflectionConnectCall(boolean enabled) {
        sp.edit().putBoolean(POLAR_WEARLINK_REFLECTION_CONNECT_CALL, enabled).apply();
    }

    public boolean preferGPSForDistance(){
        return sp.getBoolean(PREFER_GPS_FOR_DISTANCE, false);
    }

    public void setPreferGPSForDistance(boolean preferGPSForDistance){
        sp.edit().putBoolean(PREFER_GPS_FOR_DISTANCE, preferGPSForDistance).apply();
    }

    public int getMaxWorkoutTime(){
        // The default is 8*60*60 = 28800; the value is stored as a plain int, so callers must
        // agree on its unit.
        return sp.getInt(MAX_WORKOUT_TIME, 8*60*60);
    }

    public void setMaxWorkoutTime(int time){
        sp.edit().putInt(MAX_WORKOUT_TIME, time).apply();
    }
}
