/*
 * Runs the app's main settings screen. onCreate points the preference fragment at
 * "device_config_file", looks up each row by key, gives several rows scaled icons and attaches the
 * listeners. A units change is written to Profile and the distance units of workout profiles 0 to
 * 6 are refreshed. The dark-theme switch stores the choice and restarts the app's main activity,
 * and the notification switch schedules or cancels the summary alarm. Other rows open activities,
 * a web page or dialogs, with zones limited to members, and debug builds add a development
 * category. While resumed, the activity listens to both the device config file and the profile
 * file.
 */
package com.elvalio.app.activity.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import com.elvalio.app.R;
import com.elvalio.app.activity.BasePreferenceActivity;
import com.elvalio.app.activity.WebViewActivity;
import com.elvalio.app.activity.registration.EulaActivity;
import com.elvalio.app.activity.schedule.ScheduleActivity;
import com.elvalio.app.activity.sensors.MySensorsActivity;
import com.elvalio.app.activity.targetzones.ZoneSettingsActivity;
import com.elvalio.app.activity.workout.settings.WorkoutTypeListActivity;
import com.elvalio.app.app.AppConfig;
import com.elvalio.app.app.Config;
import com.elvalio.app.app.FDTheme;
import com.elvalio.app.app.ElvalioAppBuild;
import com.elvalio.app.notification.LocalNotificationManager;
import com.elvalio.app.widgets.UpgradeInfoAlert;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.commerce.MembershipAccess;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.profile.PrefUtil;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.profile.WorkoutProfile;
import com.elvalio.kit.util.AlertUtil;
import com.elvalio.kit.workout.WorkoutHistory;

public class SettingsPrefsActivity extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = "SettingsPrefsActivity";
    private static final String RESET_BASE_API_URL_KEY = "reset_base_api_url";
    /**
     * Keys of the rows that addDevPreferenceCategory builds in code; they do not come from
     * prefs_settings.
     */
    private static final String EULA_KEY = "eula";
    private static final String DEV_SETTINGS_KEY = "devSettings";

    // Preference Values
    private Preference activityOptionsPrefs;
    private Preference manageActivityPrefs;
    private Preference schedulePrefs;
    private Preference sensorsPrefs;
    private Preference zonesPrefs;
    private SwitchPreferenceCompat localNotification;
    private SwitchPreferenceCompat darkTheme;
    private ListPreference unitsPref;
    private AppConfig config;
    /**
     * Cached copy of the unit flag, refreshed by updateUnitsOfMeasurePreference before it is
     * passed to each workout profile.
     */
    private boolean isUnitOfMeasureStandard;
    private DeviceConfig deviceConfig;
    private Profile profile;
    /**
     * Unit value as of the last call to updateUnitsOfMeasurePreference. The units listener
     * compares it with the new value before that method overwrites it.
     */
    private String units;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        DebugLog.i(TAG, "onCreate()");

        deviceConfig = DeviceConfig.getInstance(this);
        config = Config.appConfig();
        profile = Profile.getInstance(this);

        // Set Activity Title
        getSupportActionBar().setTitle(R.string.settings) ;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        PreferenceManager manager = fragment.getPreferenceManager();
        // Makes the widgets on this screen, such as UnitOfMeasure and the two switches, persist to
        // device_config_file.
        manager.setSharedPreferencesName("device_config_file");
        manager.setSharedPreferencesMode(Context.MODE_PRIVATE);

        // References to Interface Elements
        manageActivityPrefs = fragment.findPreference("manage_activity");
        // Uses the overridden setIcon below, which scales each bitmap to the preference icon size.
        setIcon(manageActivityPrefs, R.drawable.settings_my_heartzones);
        schedulePrefs = fragment.findPreference("schedule");
        setIcon(schedulePrefs, R.drawable.settings_calendar);
        sensorsPrefs = fragment.findPreference("sensors");
        setIcon(sensorsPrefs, R.drawable.settings_my_sensors);
        activityOptionsPrefs = fragment.findPreference("activityOptions");
        setIcon(activityOptionsPrefs, R.drawable.settings_app_preferences);
        zonesPrefs = fragment.findPreference("zones");
        setIcon(zonesPrefs, R.drawable.settings_my_heartzones);
        unitsPref = (ListPreference) fragment.findPreference("UnitOfMeasure");

        // The order matters. Profile takes the new unit first, then the old units field is
        // compared with it, and only then does updateUnitsOfMeasurePreference replace units.
        // Refreshing first would compare the new value with itself. Returning true lets the
        // ListPreference store the selection as well.
        unitsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                profile.setUnitOfMeasure((String) o) ;
                profile.setProfileChangedIfValuesDifferent(units, profile.getUnitOfMeasure());
                // Marks workout history as changed whenever the unit list changes, even if the
                // same value was picked again.
                WorkoutHistory.getInstance(getApplicationContext()).setChanged(true);
                updateUnitsOfMeasurePreference();
                return true;
            }
        });


        darkTheme = (SwitchPreferenceCompat) fragment.findPreference("dark_theme_enabled");
        darkTheme.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // For a SwitchPreferenceCompat the new value arrives as a Boolean.
                boolean isDarkTheme = (Boolean)o;

                DeviceConfig.getInstance(SettingsPrefsActivity.this).setDarkTheme(isDarkTheme);
                // The daylight flag is always set to the opposite of the dark-theme flag.
                profile.setDaylightEnabled(!isDarkTheme);
                AppAnalyticsManager.getInstance().trackEvent("ButtonClick", isDarkTheme ? "darkThemeOn" : "darkThemeOff", "", 0);
                // Restart the main activity so the new theme is applied
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intentMain = new Intent(SettingsPrefsActivity.this,
                                AppBuild.getMainActivityClass());
                        startActivity(intentMain);
                        finishAffinity();
                    }
                }, 250);

                return true;
            }
        });
        // The switch starts from DeviceConfig's flag, not only from the value the switch itself
        // stored.
        darkTheme.setChecked(DeviceConfig.getInstance(this).isDarkTheme());

        localNotification = (SwitchPreferenceCompat) fragment.findPreference("local_notification_enabled");
        localNotification.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                boolean isLocalNotification = (Boolean)o;

                DeviceConfig.getInstance(SettingsPrefsActivity.this).setLocalNotification(isLocalNotification);

                // Turning the switch on schedules the summary notification, and turning it off
                // cancels any existing alarm; the DeviceConfig flag is stored first in both cases.
                if (isLocalNotification) {
                    LocalNotificationManager.getInstance().scheduleLocalNotificationForSummary();

                } else {

                    LocalNotificationManager.getInstance().cancelExistingLocalNotificationAlarm();
                }

                return true;
            }
        });
        localNotification.setChecked(DeviceConfig.getInstance(this).isLocalNotification());

        // Set Local Preference Behavior for Workout Management
        manageActivityPrefs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent myIntent = new Intent(SettingsPrefsActivity.this, WorkoutTypeListActivity.class);
                startActivity(myIntent);
                return true;
            }
        });

        // Schedule Prefs
        schedulePrefs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(SettingsPrefsActivity.this, ScheduleActivity.class);
                // Opens ScheduleActivity with the boolean extra from_schedule_activity set to
                // true.
                intent.putExtra("from_schedule_activity", true);
                startActivity(intent);
                return true;
            }
        });

        // Sensor Prefs
        sensorsPrefs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(SettingsPrefsActivity.this, MySensorsActivity.class);
                startActivity(intent);
                return true;
            }
        });

        // Activity Options
        activityOptionsPrefs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Only shows an informational dialog whose button dismisses it; nothing is stored.
                AlertUtil.show(SettingsPrefsActivity.this, getString(R.string.activity_options), getString(R.string.activity_options_message), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                return true;
            }
        });

        // Heart Rate Zones
        zonesPrefs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Only legacy or premium members open zone settings; other users get an upgrade
                // alert that describes the feature and links to a help page.
                if (MembershipAccess.isLegacyOrPremiumMember(SettingsPrefsActivity.this)) {
                    Intent intent = new Intent(SettingsPrefsActivity.this, ZoneSettingsActivity.class);
                    // A saved value of -1 means no last workout selection, and then the ViewType
                    // extra is left out; any other value is passed through as ViewType.
                    if(PrefUtil.getInt(getApplicationContext(), "lastWorkoutSelection") != -1)
                        intent.putExtra("ViewType", PrefUtil.getInt(getApplicationContext(), "lastWorkoutSelection"));
                    startActivity(intent);

                } else {
                    // The dialog style follows the current theme, with the dark variant when
                    // FDTheme reports dark.
                    int theme = FDTheme.isDarkTheme() ? R.style.Notes_Editor_Dialog_Dark : R.style.Notes_Editor_Dialog;
                    UpgradeInfoAlert alert = UpgradeInfoAlert.newInstance(SettingsPrefsActivity.this, theme);

                    String url = "https://support.app-vendor.example/tips-and-how-tos/advanced-charts-zones-analysis";
                    alert.setFeatureInfoLink(url);
                    alert.setFeatureIcon(R.drawable.heart_zones_settings);
                    alert.setFeatureName(SettingsPrefsActivity.this.getString(R.string.advanced_charts_zones_analysis));
                    alert.show();
                }

                return true;
            }
        });

        accountPrefsSetting();

        updateUnitsOfMeasurePreference();

        if (ElvalioAppBuild.isDebugBuild()) {
            addDevPreferenceCategory();
        }
    }

    /**
     * Wires the account permissions row to open a web page, built when the row is clicked, in
     * WebViewActivity titled with the permissions string.
     */
    private void accountPrefsSetting() {

        Preference accountPermissionPrefs = fragment.findPreference("accountPermissionSettings");
        accountPermissionPrefs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // device_id is added only for registered accounts, and the embed params are always
                // appended last, e.g. "user-profile/permissions?device_id=<id>" followed by the
                // params, or "user-profile/permissions?" followed by them.
                String url = DeviceConfig.getInstance(SettingsPrefsActivity.this).getURLStringWithPath("user-profile/permissions") + "?";
                if(ElvalioAccount.getInstance(SettingsPrefsActivity.this).hasRegistered())
                    url += "device_id=" + ElvalioAccount.getInstance(SettingsPrefsActivity.this).getDeviceId();
                url += DeviceConfig.getInstance(SettingsPrefsActivity.this).getEmbedParamsAsString();

                WebViewActivity.launch(SettingsPrefsActivity.this, getString(R.string.permissions), url);
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Two files are watched, device_config_file for this screen's widgets and
        // digifit_profile_file for profile values; onPause removes both registrations.
        final SharedPreferences devPrefs = getSharedPreferences("device_config_file", Context.MODE_PRIVATE);
        devPrefs.registerOnSharedPreferenceChangeListener(this);

        final SharedPreferences profilePrefs = getSharedPreferences("digifit_profile_file", Context.MODE_PRIVATE);
        profilePrefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Removes the two registrations made in onResume, so no callbacks arrive while the screen
        // is paused.
        SharedPreferences profilePrefs = getSharedPreferences("digifit_profile_file", Context.MODE_PRIVATE);
        profilePrefs.unregisterOnSharedPreferenceChangeListener(this);

        SharedPreferences devPrefs = getSharedPreferences("device_config_file", Context.MODE_PRIVATE);
        devPrefs.unregisterOnSharedPreferenceChangeListener(this);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                return false;
            default:return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // If something changed unregister listener temporarily
        SharedPreferences devPrefs = getSharedPreferences("device_config_file", Context.MODE_PRIVATE);
        // No work runs between the unregister steps and the register steps below, so when this
        // returns the activity is registered on both files exactly as before the callback.
        devPrefs.unregisterOnSharedPreferenceChangeListener(this);
        SharedPreferences profilePrefs = getSharedPreferences("digifit_profile_file", Context.MODE_PRIVATE);
        profilePrefs.unregisterOnSharedPreferenceChangeListener(this);

        profilePrefs = getSharedPreferences("digifit_profile_file", Context.MODE_PRIVATE);
        profilePrefs.registerOnSharedPreferenceChangeListener(this);
        devPrefs = getSharedPreferences("device_config_file", Context.MODE_PRIVATE);
        devPrefs.registerOnSharedPreferenceChangeListener(this);
    }


    /**
     * Syncs the units row with Profile and spreads the unit choice to the workout profiles. It
     * runs once from onCreate and again after each units change. The title is "US" for the
     * standard unit system and the localized metric string otherwise, while the summary is always
     * the units-of-measure label.
     */
    void updateUnitsOfMeasurePreference() {

        units = profile.getUnitOfMeasure();
        unitsPref.setTitle(profile.isUnitOfMeasureStandard() ? "US" : getString(R.string.metric));
        unitsPref.setSummary(getString(R.string.units_of_measure));
        unitsPref.setValue(units);

        isUnitOfMeasureStandard = profile.isUnitOfMeasureStandard() ;
        // Each of the seven workout profiles, indices 0 through 6, gets the same flag, so
        // per-workout distance units follow the global setting.
        WorkoutProfile.getInstance(this, 0).updateDistanceUnits(isUnitOfMeasureStandard) ;
        WorkoutProfile.getInstance(this, 1).updateDistanceUnits(isUnitOfMeasureStandard) ;
        WorkoutProfile.getInstance(this, 2).updateDistanceUnits(isUnitOfMeasureStandard) ;
        WorkoutProfile.getInstance(this, 3).updateDistanceUnits(isUnitOfMeasureStandard) ;
        WorkoutProfile.getInstance(this, 4).updateDistanceUnits(isUnitOfMeasureStandard) ;
        WorkoutProfile.getInstance(this, 5).updateDistanceUnits(isUnitOfMeasureStandard) ;
        WorkoutProfile.getInstance(this, 6).updateDistanceUnits(isUnitOfMeasureStandard) ;
    }

    @Override
    protected void setIcon(Preference preference, int icon) {
        int mIconMaxSize = getPreferenceIconSize();
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), icon);
        if (bitmap != null) {
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, mIconMaxSize, mIconMaxSize, true);
            Drawable dr = new BitmapDrawable(getResources(), scaledBitmap);
            preference.setIcon(dr);
        } else {
            preference.setIcon(android.R.color.transparent);
        }
    }

    private void addDevPreferenceCategory(){
        // Builds a development category holding a terms-and-conditions row and a
        // developer-settings row, and appends it to the screen with key setting_pref_screen. The
        // category is added to the screen before its rows, because an androidx preference group
        // must be part of a hierarchy before it takes children.
        PreferenceCategory devPreferenceCategory = new PreferenceCategory(this);
        devPreferenceCategory.setTitle(getString(R.string.development));
        devPreferenceCategory.setIconSpaceReserved(false);
        devPreferenceCategory.setKey("dev");
        PreferenceScreen preferenceScreen = (PreferenceScreen)fragment.getPreferenceManager().findPreference("setting_pref_screen");
        preferenceScreen.addPreference(devPreferenceCategory);

        Preference eulaPreference = new Preference(this);
        eulaPreference.setTitle(getString(R.string.terms_and_conditions));
        eulaPreference.setKey(EULA_KEY);
        // Without reserved icon space, these icon-less rows are not indented to line up with the
        // icon rows above.
        eulaPreference.setIconSpaceReserved(false);
        eulaPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Records the page view before opening EulaActivity.
                AppAnalyticsManager.getInstance().trackPageView("/eulaFromSettings");
                Intent intent = new Intent(SettingsPrefsActivity.this, EulaActivity.class);
                startActivity(intent);
                return true;
            }
        });
        devPreferenceCategory.addPreference(eulaPreference);

        Preference devSettingsPreference = new Preference(this);
        devSettingsPreference.setTitle(R.string.developer_settings);
        devSettingsPreference.setKey(DEV_SETTINGS_KEY);
        devSettingsPreference.setIconSpaceReserved(false);
        devSettingsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens DeveloperPrefsActivity; the row exists only in debug builds.
                Intent intent = new Intent(SettingsPrefsActivity.this, DeveloperPrefsActivity.class);
                startActivity(intent);
                return true;
            }
        });
        devPreferenceCategory.addPreference(devSettingsPreference);
    }

    @Override
    protected int getPreferencesXMLResource() {
        // Supplies the settings layout to BasePreferenceActivity. It must contain every key looked
        // up in onCreate, plus setting_pref_screen for the debug-only category.
        return R.xml.prefs_settings;
    }
}
