/*
 * Shows a developer settings screen stored in the "device_config_file" shared preferences. When
 * the activity is created, its controls are filled from DeviceConfig, and while it is resumed it
 * reacts to changes in that file. onSharedPreferenceChanged acts on the key that changed: it
 * pushes the API URL into DeviceConfig and resets Weblocker, clears sensors and shows a simulator
 * alert, restarts at the main activity for the theme key, or copies the live tracking and TTS
 * flags.
 */
package com.elvalio.app.activity.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import com.elvalio.app.R;
import com.elvalio.app.activity.BasePreferenceActivity;
import com.elvalio.app.api.Weblocker;
import com.elvalio.app.app.AppConfig;
import com.elvalio.app.app.Config;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.sensors.SensorList;
import com.elvalio.kit.util.AlertUtil;

public class DeveloperPrefsActivity extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
  private final static String TAG = "DeveloperPrefsActivity";

  private static final String RESET_BASE_API_URL_KEY = "reset_base_api_url";
  private DeviceConfig deviceConfig;
  private AppConfig config;
  private ListPreference baseAPIUrl;
  private SwitchPreferenceCompat allowAllUpgrades;
  private SwitchPreferenceCompat testMode;
  private ListPreference dataSimulatorMode;
  private SwitchPreferenceCompat stepSimulatorMode;
  private SwitchPreferenceCompat showAds;
  private SwitchPreferenceCompat showWorkoutPopup;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    DebugLog.i(TAG, "onCreate()");
    deviceConfig = DeviceConfig.getInstance(this);
    config = Config.appConfig();

    getSupportActionBar().setTitle(R.string.developer_settings);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    PreferenceManager prefMgr = fragment.getPreferenceManager();
    // This is set before the lookups below so the preferences persist into the same file that
    // onResume watches; with the default file, onSharedPreferenceChanged would never see these
    // edits.
    prefMgr.setSharedPreferencesName("device_config_file");
    prefMgr.setSharedPreferencesMode(MODE_PRIVATE);

    baseAPIUrl = fragment.findPreference("base_api_url_list_preference");
    allowAllUpgrades = fragment.findPreference("enable_all_privileges");
    testMode = (SwitchPreferenceCompat) fragment.findPreference("testing_mode");
    dataSimulatorMode = (ListPreference) fragment.findPreference("workout_simulation_data_mode");
    stepSimulatorMode = (SwitchPreferenceCompat) fragment.findPreference("step_data_mode");
    showAds = (SwitchPreferenceCompat) fragment.findPreference("show_ads_enabled");
    showWorkoutPopup = (SwitchPreferenceCompat) fragment.findPreference("max_workout_popup_enabled");

    updateBaseAPIUrlSummary();
    // Every control is seeded from the DeviceConfig singleton, so the screen always opens showing
    // the stored configuration.
    allowAllUpgrades.setChecked(DeviceConfig.getInstance(this).isEnableAllPrivileges());
    testMode.setChecked(DeviceConfig.getInstance(this).isTestingMode());
    dataSimulatorMode.setValue(DeviceConfig.getInstance(this).isWorkoutSimulationMode());
    stepSimulatorMode.setChecked(DeviceConfig.getInstance(this).isSimulationMode());
    showAds.setChecked(DeviceConfig.getInstance(this).isShowSimulatedAds());
    showWorkoutPopup.setChecked(DeviceConfig.getInstance(this).isMaxWorkoutPopupEnable());

    // Returning true lets the list persist the new value, which then reaches
    // onSharedPreferenceChanged if the activity is resumed; the summary simply echoes the chosen
    // entry value.
    dataSimulatorMode.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange( Preference preference, Object newValue ) {
        dataSimulatorMode.setSummary((String)newValue);
        dataSimulatorMode.setValue((String)newValue);
        return true;
      }
    });
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Changes are handled only between onResume and onPause; anything written while the activity
    // is paused gets no reaction here.
    getSharedPreferences("device_config_file", MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    getSharedPreferences("device_config_file", MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        // Home closes this screen and returns false, so the event is not reported as consumed.
        return false;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onSharedPreferenceChanged( SharedPreferences prefs, String key ) {
    // Stop listening while handling the change so writes below don't call back into this method
    getSharedPreferences("device_config_file", MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
    if (key.equals("base_api_url_list_preference")) {
      // The list already holds the new selection when this runs, so its value is copied into
      // DeviceConfig before the summary is rebuilt from DeviceConfig.
      deviceConfig.setBaseAPIUrl(baseAPIUrl.getValue());
      updateBaseAPIUrlSummary();
      Weblocker.reset();
    } else if (key.equals("workout_simulation_data_mode")) {
      // Sensors are deleted on every change of this key, whether simulation is being turned on or
      // off.
      SensorList.getInstance(this).deleteAllSensors();
      // The comparison ignores case, so "off" or "OFF" also counts as disabled; any other value
      // shows the simulation alert.
      if (deviceConfig.isWorkoutSimulationMode().equalsIgnoreCase("Off"))
        simulatorDisabled();
      else
        simulatorEnabled();
    } else if ( key.equals("dark_theme_enabled") ) {
      Toast.makeText(this, R.string.restarting_application, Toast.LENGTH_LONG).show();
      // The one-second delay gives the toast time to appear before the restart; CLEAR_TOP drops
      // any activities above an existing main activity.
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          Intent intent = new Intent(DeveloperPrefsActivity.this, AppBuild.getMainActivityClass());
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          startActivity(intent);
          finish();
        }
      }, 1000);
    } else if ( key.equals("live_tracking_enabled")) {
      config.setLiveTrackingEnabled(deviceConfig.isLiveTrackingEnabled());
    } else if ( key.equals("tts_enabled")) {
      deviceConfig.setTTSEnabled(deviceConfig.isAndroidTTSEnabled());
    }
    // Every branch re-registers here, including the theme branch, whose restart runs later on the
    // handler.
    getSharedPreferences("device_config_file", MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
  }

  void updateBaseAPIUrlSummary() {
    // The summary shows the stored base with "/rpc/" appended, for example a base ending in "/api"
    // is shown ending in "/api/rpc/".
    String summary = deviceConfig.getBaseAPIUrl() + "/rpc/";
    baseAPIUrl.setSummary(summary);
  }

  void simulatorEnabled() {
    AlertUtil.show(this, getString(R.string.elvalio_simulation_mode), getString(R.string.choosing_simulation_mode_will_tell_elvalio_etc), null);
  }

  void simulatorDisabled() {
    AlertUtil.show(this, getString(R.string.elvalio_sensors_mode), getString(R.string.you_may_now_use_sensors_etc), null);
  }

  /**
   * Every key looked up in onCreate must exist in this XML; a missing one makes findPreference
   * return null and the first setChecked or setValue call throw.
   */
  @Override
  protected int getPreferencesXMLResource() { return R.xml.prefs_developer_settings; }
}
