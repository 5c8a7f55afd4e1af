/*
 * Builds the support and help screen from a preference XML, then wires each entry by key to one
 * shared click listener. In onCreate, two build-specific entries are shown first, then every click
 * listener is attached, the debug-logging switch is hooked up, titles are set from string
 * resources, and a build-information row is appended. On click, the listener either opens an
 * in-app screen or email composer and stops, or builds a help URL and opens it with a view intent.
 * The debug-logging flag lives in DeviceConfig: the switch writes to it on change and reads it
 * back in onResume.
 */
package com.elvalio.app.activity.settings;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import com.elvalio.app.R;
import com.elvalio.app.activity.BasePreferenceActivity;
import com.elvalio.app.activity.registration.EulaActivity;
import com.elvalio.app.activity.sync.SyncLogActivity;
import com.elvalio.app.app.ElvalioAppBuild;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;

/**
 * Displays information and Help options.
 * 
 *
 */
public class GettingStartedInfoHelpActivity
        extends BasePreferenceActivity
{
    private static final String CONTACT_US = "writeSupportTicket";

    /**
     * Preference keys; each must equal an android:key in the XML returned by
     * getPreferencesXMLResource, because onCreate dereferences findPreference results without null
     * checks and a missing key would throw NullPointerException.
     */
    private static final String SYNC_LOG_KEY = "syncLog";
    private static final String DEBUG_LOGGING_KEY = "debug_logging";
    private static final String SEND_DEBUG_LOG_KEY = "send_debug_log";
    private static final String EMAIL_SUPPORT = "emailSupport";
    private static final String EULA_KEY = "eula";
    private static final String DEV_SETTINGS_KEY = "devSettings";
    /**
     * Help-topic keys; each one maps to exactly one URL branch in the listener, and every one of
     * them gets a title in setUpPreferenceTitles.
     */
    private static final String DIGIFIT_ANDROID_OVERVIEW_AND_TOUR = "infoHelpPrefOverviewAndTour";
    private static final String DIGIFIT_ANDROID_DELETE_OR_EDIT_ACTIVITIES = "infoHelpPrefDeleteOrEditActivities";
    private static final String DIGIFIT_ANDROID_AUDIO_AND_VOICE_COACHING = "infoHelpPrefAudioAndVoiceCoaching";
    private static final String DIGIFIT_ANDROID_CREATING_AND_RUNNING_ROUTES = "infoHelpPrefCreatingAndRunningRoutes";
    private static final String DIGIFIT_ANDROID_PROFILE_SETTINGS_AND_PERMISSIONS = "infoHelpPrefProfileSettingsAndPermissions";
    private static final String DIGIFIT_ANDROID_LIVE_TRACKING = "infoHelpPrefLiveTracking";
    private static final String DIGIFIT_ANDROID_CUSTOM_DASHBOARDS = "infoHelpPrefCustomDashboards";
    private static final String DIGIFIT_ANDROID_FITNESS_ASSESSMENTS = "infoHelpPrefFitnessAssessments";
    private static final String DIGIFIT_ANDROID_FRIEND_AND_FAMILY = "infoHelpPrefFriendsAndFamily";
    private static final String DIGIFIT_ANDROID_CUSTOMIZING_ACTIVITY_FEEDBACK = "infoHelpPrefCustomizingActivityFeedback";
    private static final String DIGIFIT_ANDROID_DAILY_ACTIVITY_AND_STEP_TRACKING = "infoHelpPrefDailyActivityAndStepTracking";
    private static final String DIGIFIT_ANDROID_SYNCHRONIZATION = "infoHelpPrefSynchronization";
    private static final String DIGIFIT_ANDROID_CUHP_FAQS = "infoHelpPrefCUHPFAQs";
    private static final String DIGIFIT_ANDROID_SPINNING_STORE = "infoHelpPrefSpinningStore";
    private static final String DIGIFIT_ANDROID_GOOGLE_FIT_DAILY_ACTIVITY = "infoHelpPrefGoogleFitDailyActivity";
    private static final String DIGIFIT_ANDROID_GOOGLE_FIT_WORKOUT_EXPORT = "infoHelpPrefGoogleFitWorkoutExport";
    private static final String DIGIFIT_ANDROID_GPS_AND_LOCATION_SERVICES = "infoHelpPrefGPSAndLocationServices";
    private static final String DIGIFIT_ANDROID_PAIRING_HEART_RATE_MONITORS = "infoHelpPrefPairingHeartRateMonitors";
    private static final String DIGIFIT_ANDROID_PAIRING_OTHER_SENSORS = "infoHelpPrefPairingOtherSensors";
    private static final String DIGIFIT_ANDROID_IRREGULAR_HEART_RATE_READINGS = "infoHelpPrefIrregularHeartRateReadings";

    /**
     * One listener shared by every clickable entry; it dispatches on the preference key, so adding
     * an entry means adding its key here, in onCreate and in setUpPreferenceTitles.
     */
    private Preference.OnPreferenceClickListener listener = new Preference.OnPreferenceClickListener()
    {
        @Override
        public boolean onPreferenceClick(Preference preference)
        {
            String key = preference.getKey();
            // The base URL is fetched once per click, even for keys that never build a URL; the
            // web branches append a relative path directly to it, so the path pieces carry no
            // leading slash.
            String prefix = DeviceConfig.getInstance(GettingStartedInfoHelpActivity.this)
                    .getURLStringWithPath("");
            // Every web branch overwrites this before use; it keeps its empty value only on the
            // paths that return early.
            String url = "";

            // Handle preferences with static actions
            if (EMAIL_SUPPORT.equals(key))
            {
                emailSupport(GettingStartedInfoHelpActivity.this);
                return true;
            }
            else if (SYNC_LOG_KEY.equals(key))
            {
                AppAnalyticsManager.getInstance().trackPageView("/syncLog");
                Intent i = new Intent(GettingStartedInfoHelpActivity.this, SyncLogActivity.class);
                startActivity(i);
                return true;
            }
            else if (SEND_DEBUG_LOG_KEY.equals(key))
            {
                AppAnalyticsManager.getInstance().trackPageView("/sendDebugLogging");
                Intent i = new Intent(GettingStartedInfoHelpActivity.this, DataModeActivity.class);
                startActivity(i);
                return true;
            }
            else if (EULA_KEY.equals(key))
            {
                AppAnalyticsManager.getInstance().trackPageView("/eulaFromSettings");
                Intent i = new Intent(GettingStartedInfoHelpActivity.this, EulaActivity.class);
                startActivity(i);
                return true;
            }
            else if (DEV_SETTINGS_KEY.equals(key))
            {
                Intent i = new Intent(GettingStartedInfoHelpActivity.this, DeveloperPrefsActivity.class);
                startActivity(i);
                return true;
            }

            // Handle preferences that launch Web URLs

            if (DIGIFIT_ANDROID_OVERVIEW_AND_TOUR.equals(key))
            {
                url = prefix + "support/android";
                url += DeviceConfig.getInstance(GettingStartedInfoHelpActivity.this).getWebParamsAsString();
            }
            else if (DIGIFIT_ANDROID_DELETE_OR_EDIT_ACTIVITIES.equals(key))
            {
                url = prefix + "overview/managing-activities";
                url += DeviceConfig.getInstance(GettingStartedInfoHelpActivity.this).getWebParamsAsString();
            }
            else if (DIGIFIT_ANDROID_AUDIO_AND_VOICE_COACHING.equals(key))
            {
                url = prefix + "overview/audio-coaching";
                url += DeviceConfig.getInstance(GettingStartedInfoHelpActivity.this).getWebParamsAsString();
            }
            else if (DIGIFIT_ANDROID_CREATING_AND_RUNNING_ROUTES.equals(key))
            {
                url = prefix + "routes";
                url += DeviceConfig.getInstance(GettingStartedInfoHelpActivity.this).getWebParamsAsString();
            }
            else if (DIGIFIT_ANDROID_PROFILE_SETTINGS_AND_PERMISSIONS.equals(key))
            {
                url = prefix + "profile/overview";
                url += DeviceConfig.getInstance(GettingStartedInfoHelpActivity.this).getWebParamsAsString();
            }
            else if (DIGIFIT_ANDROID_LIVE_TRACKING.equals(key))
            {
                url = prefix + "livetracking/overview";
                url += DeviceConfig.getInstance(GettingStartedInfoHelpActivity.this).getWebParamsAsString();
            }
            else if (DIGIFIT_ANDROID_CUSTOM_DASHBOARDS.equals(key))
            {
                url = prefix + "dashboards/overview";
                url += DeviceConfig.getInstance(GettingStartedInfoHelpActivity.this).getWebParamsAsString();
            }
            else if (DIGIFIT_ANDROID_FITNESS_ASSESSMENTS.equals(key))
            {
                url = prefix + "fitness-assessments.html";
                url += DeviceConfig.getInstance(GettingStartedInfoHelpActivity.this).getWebParamsAsString();
            }
            else if (DIGIFIT_ANDROID_FRIEND_AND_FAMILY.equals(key))
            {
                url = prefix + "member/overview";
                url += DeviceConfig.getInstance(GettingStartedInfoHelpActivity.this).getWebParamsAsString();
            }
            else if (DIGIFIT_ANDROID_CUSTOMIZING_ACTIVITY_FEEDBACK.equals(key))
            {
                url = prefix + "overview/customizing-activities";
                url += DeviceConfig.getInstance(GettingStartedInfoHelpActivity.this).getWebParamsAsString();
            }
            else if (DIGIFIT_ANDROID_DAILY_ACTIVITY_AND_STEP_TRACKING.equals(key))
            {
                url = prefix + "daily-activity/overview";
                url += DeviceConfig.getInstance(GettingStartedInfoHelpActivity.this).getWebParamsAsString();
            }
            else if (DIGIFIT_ANDROID_SYNCHRONIZATION.equals(key))
            {
                url = prefix + "overview/syncing";
                url += DeviceConfig.getInstance(GettingStartedInfoHelpActivity.this).getWebParamsAsString();
            }
            else if (DIGIFIT_ANDROID_CUHP_FAQS.equals(key))
            {
                // This entry and the store entry below use an absolute URL instead of the prefix,
                // but still get the same web parameters appended.
                url = "https://portal.vendor.example/groups";
                url += DeviceConfig.getInstance(GettingStartedInfoHelpActivity.this).getWebParamsAsString();
            }
            else if (DIGIFIT_ANDROID_SPINNING_STORE.equals(key))
            {
                url = "https://store.partner.example/bikes";
                url += DeviceConfig.getInstance(GettingStartedInfoHelpActivity.this).getWebParamsAsString();
            }
            else if (DIGIFIT_ANDROID_GOOGLE_FIT_DAILY_ACTIVITY.equals(key))
            {
                url = prefix + "partners/google-fit";
                url += DeviceConfig.getInstance(GettingStartedInfoHelpActivity.this).getWebParamsAsString();
            }
            else if (DIGIFIT_ANDROID_GOOGLE_FIT_WORKOUT_EXPORT.equals(key))
            {
                // Shares its path with the daily-activity entry above, so both Google Fit entries
                // open the same page.
                url = prefix + "partners/google-fit";
                url += DeviceConfig.getInstance(GettingStartedInfoHelpActivity.this).getWebParamsAsString();
            }
            else if (DIGIFIT_ANDROID_GPS_AND_LOCATION_SERVICES.equals(key))
            {
                url = prefix + "fitness-sensors/location-and-gps";
                url += DeviceConfig.getInstance(GettingStartedInfoHelpActivity.this).getWebParamsAsString();
            }
            else if (DIGIFIT_ANDROID_PAIRING_HEART_RATE_MONITORS.equals(key))
            {
                url = prefix + "fitness-sensors/heart-rate-monitors";
                url += DeviceConfig.getInstance(GettingStartedInfoHelpActivity.this).getWebParamsAsString();
            }
            else if (DIGIFIT_ANDROID_PAIRING_OTHER_SENSORS.equals(key))
            {
                url = prefix + "fitness-sensors";
                url += DeviceConfig.getInstance(GettingStartedInfoHelpActivity.this).getWebParamsAsString();
            }
            else if (DIGIFIT_ANDROID_IRREGULAR_HEART_RATE_READINGS.equals(key))
            {
                url = prefix + "fitness-sensors/heart-rate-monitors/spikes-flatlines";
                url += DeviceConfig.getInstance(GettingStartedInfoHelpActivity.this).getWebParamsAsString();
            }
            else
            {
                // Unknown keys return false, which reports the click as unhandled so the
                // preference framework applies its default handling.
                return false;
            }

            DebugLog.e(GettingStartedInfoHelpActivity.class.getSimpleName(), key + " URL: " + url);
            // The parsed URL goes out as ACTION_VIEW, so the system chooses the app that opens it.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);

            return true;
        }
    };

    /**
     * Set in onCreate and read in onResume; the Android lifecycle always runs onCreate before
     * onResume, so the field is non-null there.
     */
    private SwitchPreferenceCompat debugLogging;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Starts tracking under the class's simple name; onDestroy finishes tracking under the
        // same name, so the two calls must stay in step.
        AppAnalyticsManager.getInstance(getApplication())
                .startTrackingActivity(this.getClass().getSimpleName());

        getSupportActionBar().setTitle(R.string.support);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // These two entries are made visible only in their matching builds; no other line in this
        // class sets them visible. Their listeners are still attached below in every build.
        if (AppBuild.isBeColoradoBuild())
        {
            fragment
                    .findPreference(DIGIFIT_ANDROID_CUHP_FAQS)
                    .setVisible(true);
        }

        if (AppBuild.isISpinBuild())
        {
            fragment
                    .findPreference(DIGIFIT_ANDROID_SPINNING_STORE)
                    .setVisible(true);
        }

        // findPreference and other calls on the inherited fragment require the base class's
        // super.onCreate above to have already populated it from the XML resource.
        fragment
                .findPreference(EMAIL_SUPPORT)
                .setOnPreferenceClickListener(listener);

        fragment
                .findPreference(DIGIFIT_ANDROID_OVERVIEW_AND_TOUR)
                .setOnPreferenceClickListener(listener);
        fragment
                .findPreference(DIGIFIT_ANDROID_DELETE_OR_EDIT_ACTIVITIES)
                .setOnPreferenceClickListener(listener);
        fragment
                .findPreference(DIGIFIT_ANDROID_AUDIO_AND_VOICE_COACHING)
                .setOnPreferenceClickListener(listener);
        fragment
                .findPreference(DIGIFIT_ANDROID_CREATING_AND_RUNNING_ROUTES)
                .setOnPreferenceClickListener(listener);
        fragment
                .findPreference(DIGIFIT_ANDROID_PROFILE_SETTINGS_AND_PERMISSIONS)
                .setOnPreferenceClickListener(listener);
        fragment
                .findPreference(DIGIFIT_ANDROID_LIVE_TRACKING)
                .setOnPreferenceClickListener(listener);
        fragment
                .findPreference(DIGIFIT_ANDROID_CUSTOM_DASHBOARDS)
                .setOnPreferenceClickListener(listener);
        fragment
                .findPreference(DIGIFIT_ANDROID_FITNESS_ASSESSMENTS)
                .setOnPreferenceClickListener(listener);
        fragment
                .findPreference(DIGIFIT_ANDROID_FRIEND_AND_FAMILY)
                .setOnPreferenceClickListener(listener);
        fragment
                .findPreference(DIGIFIT_ANDROID_CUSTOMIZING_ACTIVITY_FEEDBACK)
                .setOnPreferenceClickListener(listener);
        fragment
                .findPreference(DIGIFIT_ANDROID_DAILY_ACTIVITY_AND_STEP_TRACKING)
                .setOnPreferenceClickListener(listener);
        fragment
                .findPreference(DIGIFIT_ANDROID_SYNCHRONIZATION)
                .setOnPreferenceClickListener(listener);
        fragment
                .findPreference(DIGIFIT_ANDROID_CUHP_FAQS)
                .setOnPreferenceClickListener(listener);
        fragment
                .findPreference(DIGIFIT_ANDROID_SPINNING_STORE)
                .setOnPreferenceClickListener(listener);
        fragment
                .findPreference(DIGIFIT_ANDROID_GOOGLE_FIT_DAILY_ACTIVITY)
                .setOnPreferenceClickListener(listener);
        fragment
                .findPreference(DIGIFIT_ANDROID_GOOGLE_FIT_WORKOUT_EXPORT)
                .setOnPreferenceClickListener(listener);
        fragment
                .findPreference(DIGIFIT_ANDROID_GPS_AND_LOCATION_SERVICES)
                .setOnPreferenceClickListener(listener);
        fragment
                .findPreference(DIGIFIT_ANDROID_PAIRING_HEART_RATE_MONITORS)
                .setOnPreferenceClickListener(listener);
        fragment
                .findPreference(DIGIFIT_ANDROID_PAIRING_OTHER_SENSORS)
                .setOnPreferenceClickListener(listener);
        fragment
                .findPreference(DIGIFIT_ANDROID_IRREGULAR_HEART_RATE_READINGS)
                .setOnPreferenceClickListener(listener);
        fragment
                .findPreference(SYNC_LOG_KEY)
                .setOnPreferenceClickListener(listener);
        fragment
                .findPreference(SEND_DEBUG_LOG_KEY)
                .setOnPreferenceClickListener(listener);

        // The cast requires the XML to declare this key as a SwitchPreferenceCompat; any other
        // preference type would throw ClassCastException here.
        debugLogging = (SwitchPreferenceCompat)fragment.findPreference(DEBUG_LOGGING_KEY);

        // The change listener copies the new switch state into DeviceConfig; returning true lets
        // the switch accept and keep the new value.
        debugLogging.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // For a switch preference the new value arrives as a Boolean, so unboxing it here
                // is safe.
                boolean newState = (Boolean) newValue;
                DeviceConfig.getInstance(getApplicationContext()).setDebugLoggingEnabled(newState);
                return true;
            }

        });

        // Titles are set only after every listener is attached, and the synchronization entry is
        // hidden inside this call. Nothing in onCreate depends on that order.
        setUpPreferenceTitles();

        // Runs last, so the build row is added after every entry inflated from the XML.
        addBuildInformationSetting();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Records a page view on each resume, so returning to this screen from a sub-screen counts
        // again.
        AppAnalyticsManager.getInstance().trackPageView("/infoHelp");

        // Re-reads the stored flag each time the screen comes to the foreground, so the switch
        // matches DeviceConfig even if the flag changed while another screen was open.
        debugLogging.setChecked(DeviceConfig.getInstance(this).isDebugLoggingEnabled());
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        AppAnalyticsManager.getInstance().finishTrackingActivity(this.getClass().getSimpleName());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The action-bar up arrow closes this screen; all other items go to the base class.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return false;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Supplies the preference layout; every key that onCreate and setUpPreferenceTitles look up
     * must be defined in this resource.
     */
    @Override
    protected int getPreferencesXMLResource()
    {
        return R.xml.getting_started_info_help;
    }

    /**
     * Replaces the XML titles with string resources, one per entry, and hides the synchronization
     * entry. Its listener and URL branch stay in place even though the row is not shown.
     */
    void setUpPreferenceTitles(){
        fragment
                .findPreference(EMAIL_SUPPORT)
                .setTitle(getString(R.string.email_support));

        fragment
                .findPreference(DIGIFIT_ANDROID_OVERVIEW_AND_TOUR)
                .setTitle(getString(R.string.overview_and_tour));
        fragment
                .findPreference(DIGIFIT_ANDROID_DELETE_OR_EDIT_ACTIVITIES)
                .setTitle(getString(R.string.delete_or_edit_activities));
        fragment
                .findPreference(DIGIFIT_ANDROID_AUDIO_AND_VOICE_COACHING)
                .setTitle(getString(R.string.audio_and_voice_coaching));
        fragment
                .findPreference(DIGIFIT_ANDROID_CREATING_AND_RUNNING_ROUTES)
                .setTitle(getString(R.string.creating_and_running_routes));
        fragment
                .findPreference(DIGIFIT_ANDROID_PROFILE_SETTINGS_AND_PERMISSIONS)
                .setTitle(getString(R.string.profile_settings_and_permissions));
        fragment
                .findPreference(DIGIFIT_ANDROID_LIVE_TRACKING)
                .setTitle(getString(R.string.live_tracking));
        fragment
                .findPreference(DIGIFIT_ANDROID_CUSTOM_DASHBOARDS)
                .setTitle(getString(R.string.custom_dashboard));
        fragment
                .findPreference(DIGIFIT_ANDROID_FITNESS_ASSESSMENTS)
                .setTitle(getString(R.string.fitness_assessments));
        fragment
                .findPreference(DIGIFIT_ANDROID_FRIEND_AND_FAMILY)
                .setTitle(getString(R.string.friends_and_family));
        fragment
                .findPreference(DIGIFIT_ANDROID_CUSTOMIZING_ACTIVITY_FEEDBACK)
                .setTitle(getString(R.string.customizing_activity_feedback));
        fragment
                .findPreference(DIGIFIT_ANDROID_DAILY_ACTIVITY_AND_STEP_TRACKING)
                .setTitle(getString(R.string.daily_activity_and_step_tracking));
        fragment
                .findPreference(DIGIFIT_ANDROID_SYNCHRONIZATION)
                .setTitle(getString(R.string.synchronization));
        fragment
                .findPreference(DIGIFIT_ANDROID_SYNCHRONIZATION)
                .setVisible(false);
        fragment
                .findPreference(DIGIFIT_ANDROID_CUHP_FAQS)
                .setTitle(getString(R.string.cuhp_faqs));
        fragment
                .findPreference(DIGIFIT_ANDROID_SPINNING_STORE)
                .setTitle(getString(R.string.spinning_store));
        fragment
                .findPreference(DIGIFIT_ANDROID_GOOGLE_FIT_DAILY_ACTIVITY)
                .setTitle(getString(R.string.google_fit_daily_activity));
        fragment
                .findPreference(DIGIFIT_ANDROID_GOOGLE_FIT_WORKOUT_EXPORT)
                .setTitle(getString(R.string.google_fit_workout_export));
        fragment
                .findPreference(DIGIFIT_ANDROID_GPS_AND_LOCATION_SERVICES)
                .setTitle(getString(R.string.gps_location_services));
        fragment
                .findPreference(DIGIFIT_ANDROID_PAIRING_HEART_RATE_MONITORS)
                .setTitle(getString(R.string.pairing_heart_rate_monitors));
        fragment
                .findPreference(DIGIFIT_ANDROID_PAIRING_OTHER_SENSORS)
                .setTitle(getString(R.string.pairing_others_sensors));
        fragment
                .findPreference(DIGIFIT_ANDROID_IRREGULAR_HEART_RATE_READINGS)
                .setTitle(getString(R.string.irregular_heart_rate_readings));
    }

    /**
     * Appends an untitled, keyless, non-clickable row whose summary shows version, build code and
     * build time.
     */
    private void addBuildInformationSetting() {
        // Debug builds show both fixed strings joined as "first | second"; other builds show only
        // the second string.
        String gitBranch = ElvalioAppBuild.isDebugBuild()
                ? String.format("%s | %s", "v11.006", "023e21177")
                : "023e21177";
        Preference buildVersion = new Preference(this);
        // The summary has two lines: "Version <version> | <text above>", then "Build <version
        // code> (<build time>)". A trailing newline follows the second line.
        buildVersion.setSummary("Version "
                + ElvalioAppBuild.getAppVersion(this)
                + " | "
                + gitBranch
                + "\n"
                + "Build "
                + ElvalioAppBuild.getAppVersionCode(this)
                + " ("
                + ElvalioAppBuild.getAppBuildTime()
                + ")\n");

        ((PreferenceScreen)fragment
                .getPreferenceManager()
                .findPreference("root_preference"))
                .addPreference(buildVersion);
    }

    /**
     * Adds a category keyed "dev" at the end of the root screen, containing a terms-and-conditions
     * entry. That entry's key routes clicks through the shared listener to EulaActivity.
     */
    private void addDevPreferenceCategory()
    {
        PreferenceCategory devCategory = new PreferenceCategory(this);
        devCategory.setTitle(getString(R.string.development));
        devCategory.setKey("dev");

        PreferenceScreen rootScreen = ((PreferenceScreen)fragment
                .getPreferenceManager()
                .findPreference("root_preference"));

        // The category is attached to the root before the entry is added to it, so the entry joins
        // a group that is already part of the hierarchy.
        rootScreen.addPreference(devCategory);

        // EULA
        Preference eula = new Preference(this);
        eula.setTitle(getString(R.string.terms_and_conditions));
        eula.setKey(EULA_KEY);
        eula.setOnPreferenceClickListener(listener);
        devCategory.addPreference(eula);
    }
 
    /**
     * Send an email to support.
     * 
     * @param activity Your activity
     */
    public static void emailSupport(Activity activity)
    {
        AppAnalyticsManager.getInstance().trackPageView("/emailSupport");

        // ACTION_SEND with type text/plain asks for apps that can send plain text. The recipient
        // is passed as a string array because EXTRA_EMAIL expects an array.
        Intent email = new Intent(Intent.ACTION_SEND);
        email.putExtra(
                Intent.EXTRA_EMAIL,
                new String[]
                {
                    "support@vendor.example"
                });

        // The subject has the form "Support for <app name> v<version>".
        email.putExtra(
                Intent.EXTRA_SUBJECT,
                String.format(
                        "Support for %s v%s", 
                        AppBuild.getAppName(),
                        ElvalioAppBuild.getAppVersion(activity)));
        email.setType("text/plain");

        // The body pre-fills diagnostic lines: account email, the support ticket number from
        // DebugLog, app name and version, device info, and OS release, SDK level and codename. It
        // ends with a prompt for the user's request.
        email.putExtra(
                Intent.EXTRA_TEXT,
                "Username/Email: " + ElvalioAccount.getInstance(activity).getEmail() +
                "\n" +
                "SUPPORT TICKET #: " + DebugLog.getSupportTicketNumber() +
                "\n" +
                "APP: " + AppBuild.getAppName() +
                " " + ElvalioAppBuild.getAppVersion(activity) +
                "\n" +
                "Device: " + DeviceConfig.getDeviceInfo() +
                "\n" +
                "OS: " + Build.VERSION.RELEASE + " | " +
                Build.VERSION.SDK_INT + " | " +
                Build.VERSION.CODENAME +
                "\n" +
                "Please describe your support request:\n");

        // createChooser makes the system show an app picker with this title every time, instead of
        // reusing a default sending app.
        activity.startActivity(Intent.createChooser(email, "Send your email in:"));
    }
}
