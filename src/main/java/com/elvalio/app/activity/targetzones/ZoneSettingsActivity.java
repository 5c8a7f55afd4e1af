/*
 * A settings screen for target training zones (heart rate, pace, speed and power) for one workout
 * type, taken from the "ViewType" intent extra. onCreate sends every zone category and checkbox to
 * one click listener, which builds a zones URL and opens it in a web view. It binds the popup
 * switch and duration list directly to WorkoutProfile and hides pace, speed or both depending on
 * the workout type. Each onResume runs SyncTask, which shows a progress dialog, syncs, then picks
 * one zone set of each kind and shows its name as the matching checkbox title. The workoutType
 * field must be set in onCreate before the listener or the zone set methods run.
 */
package com.elvalio.app.activity.targetzones;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import com.elvalio.app.R;
import com.elvalio.app.activity.BasePreferenceActivity;
import com.elvalio.app.activity.WebViewActivity;
import com.elvalio.app.activity.registration.UserReauthenticationActivity;
import com.elvalio.app.view.CustomPreferenceCategory;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.profile.WorkoutProfile;
import com.elvalio.kit.targetzones.TargetHeartZoneSet;
import com.elvalio.kit.targetzones.TargetHeartZoneSetList;
import com.elvalio.kit.targetzones.TargetPaceZoneSet;
import com.elvalio.kit.targetzones.TargetPaceZoneSetList;
import com.elvalio.kit.targetzones.TargetPowerZoneSet;
import com.elvalio.kit.targetzones.TargetPowerZoneSetList;
import com.elvalio.kit.targetzones.TargetSpeedZoneSet;
import com.elvalio.kit.targetzones.TargetSpeedZoneSetList;
import com.elvalio.kit.weblocker.SyncManager;
import com.elvalio.kit.weblocker.SyncStatusObject;
import com.elvalio.kit.workout.WorkoutTypeDef;
import com.elvalio.kit.workout.WorkoutTypeDefManager;

import org.json.JSONObject;

/**
 * ZoneSettingsActivity
 * An activity that drives the settings view of heart zone data
 */
public class ZoneSettingsActivity extends BasePreferenceActivity
{
    private static final String TAG = ZoneSettingsActivity.class.getSimpleName();
    /**
     * Recreated on every onResume and read by SyncTask.doInBackground, so each task uses the
     * manager built for that resume.
     */
    private SyncManager syncManager;

    /**
     * One handler for all eight zone keys. A checkbox key matches with case-sensitive equals and a
     * category key with equalsIgnoreCase. For the heart kind with workout type 1024, the URL is
     * the "zones" base plus "?zonetype=heart&activity_type=1024". It gets "&device_id=..." only
     * for a registered account, then the embed parameters. All four kinds open through
     * launchHeartZoneView and differ only in zonetype and title string. It returns true for every
     * key, so the click counts as handled even when no branch matches.
     */
    private Preference.OnPreferenceClickListener listener = new Preference.OnPreferenceClickListener()
    {
        public boolean onPreferenceClick(Preference preference)
        {
            String key = preference.getKey();
            if("targetHeartZonesCheck".equals(key) || "targetHeartZones".equalsIgnoreCase(key)) {
                // A click on the checkbox has already toggled it before this listener runs, so it
                // is re-checked here and clicking never leaves it cleared.
                if(preference instanceof CheckBoxPreference) {
                    ((CheckBoxPreference) preference).setChecked(true);
                }
                String url = DeviceConfig.getInstance(ZoneSettingsActivity.this).getURLStringWithPath("zones") + "?zonetype=heart&activity_type=" + workoutType.getWorkoutType();
                if (ElvalioAccount.getInstance(ZoneSettingsActivity.this).hasRegistered())
                {
                    url += "&device_id=" + ElvalioAccount.getInstance(ZoneSettingsActivity.this).getDeviceId();
                }
                url += DeviceConfig.getInstance(ZoneSettingsActivity.this).getEmbedParamsAsString();
                WebViewActivity.launchHeartZoneView(ZoneSettingsActivity.this, getString(R.string.my_heart_rate_zones), url);
            }
            else if("targetPaceZonesCheck".equals(key) || "targetPaceZones".equalsIgnoreCase(key)) {
                if(preference instanceof CheckBoxPreference) {
                    ((CheckBoxPreference) preference).setChecked(true);
                }
                String url = DeviceConfig.getInstance(ZoneSettingsActivity.this).getURLStringWithPath("zones") + "?zonetype=pace&activity_type=" + workoutType.getWorkoutType();
                if (ElvalioAccount.getInstance(ZoneSettingsActivity.this).hasRegistered())
                {
                    url += "&device_id=" + ElvalioAccount.getInstance(ZoneSettingsActivity.this).getDeviceId();
                }
                url += DeviceConfig.getInstance(ZoneSettingsActivity.this).getEmbedParamsAsString();
                WebViewActivity.launchHeartZoneView(ZoneSettingsActivity.this, getString(R.string.my_pace_zones), url);
            }
            else if("targetSpeedZonesCheck".equals(key) || "targetSpeedZones".equalsIgnoreCase(key)) {
                if(preference instanceof CheckBoxPreference) {
                    ((CheckBoxPreference) preference).setChecked(true);
                }
                String url = DeviceConfig.getInstance(ZoneSettingsActivity.this).getURLStringWithPath("zones") + "?zonetype=speed&activity_type=" + workoutType.getWorkoutType();
                if (ElvalioAccount.getInstance(ZoneSettingsActivity.this).hasRegistered())
                {
                    url += "&device_id=" + ElvalioAccount.getInstance(ZoneSettingsActivity.this).getDeviceId();
                }
                url += DeviceConfig.getInstance(ZoneSettingsActivity.this).getEmbedParamsAsString();
                WebViewActivity.launchHeartZoneView(ZoneSettingsActivity.this, getString(R.string.my_speed_zones), url);
            }
            else if("targetPowerZonesCheck".equals(key) || "targetPowerZones".equalsIgnoreCase(key)) {
                if(preference instanceof CheckBoxPreference) {
                    ((CheckBoxPreference) preference).setChecked(true);
                }
                String url = DeviceConfig.getInstance(ZoneSettingsActivity.this).getURLStringWithPath("zones") + "?zonetype=power&activity_type=" + workoutType.getWorkoutType();
                if (ElvalioAccount.getInstance(ZoneSettingsActivity.this).hasRegistered())
                {
                    url += "&device_id=" + ElvalioAccount.getInstance(ZoneSettingsActivity.this).getDeviceId();
                }
                url += DeviceConfig.getInstance(ZoneSettingsActivity.this).getEmbedParamsAsString();
                WebViewActivity.launchHeartZoneView(ZoneSettingsActivity.this, getString(R.string.my_power_zones), url);
            }
            return true;
        }
    };

    /**
     * The four checkboxes are looked up once in onCreate and then retitled and shown by the
     * set...Zonesets methods after each sync.
     */
    private CheckBoxPreference targetHeartZonesCheck;
    private CheckBoxPreference targetPowerZonesCheck;
    private CheckBoxPreference targetSpeedZonesCheck;
    private CheckBoxPreference targetPaceZonesCheck;
    /**
     * Shown only by setBpmZonesets, once a heart zone set has been found.
     */
    private Preference heartZoneAlert;
    private WorkoutProfile profile;
    private WorkoutTypeDef workoutType;

    /**
     * Relies on R.xml.zone_settings declaring every key looked up below with the type it is cast
     * to. Otherwise the cast or the listener setup fails here.
     */
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AppAnalyticsManager.getInstance(getApplication()).startTrackingActivity(this.getClass().getSimpleName());
        // Without a ViewType extra (no workout type chosen yet) the lookup of -1 falls back to the
        // definition of the generic type 1024.
        workoutType = WorkoutTypeDefManager.getWorkoutTypeDefinition(getIntent().getIntExtra("ViewType", -1));
        profile = WorkoutProfile.getInstance(this, workoutType.getWorkoutType());
        // The title is a literal, unlike the other titles in this screen, which come from string
        // resources.
        getSupportActionBar().setTitle("Zone Settings");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        heartZoneAlert = fragment.findPreference("heartZoneAlert");
        CustomPreferenceCategory heartZones = (CustomPreferenceCategory) fragment.findPreference("targetHeartZones");
        heartZones.setOnPreferenceClickListener(listener);
        heartZones.setEnabled(true);
        targetHeartZonesCheck = (CheckBoxPreference) fragment.findPreference("targetHeartZonesCheck");
        targetHeartZonesCheck.setOnPreferenceClickListener(listener);
        CustomPreferenceCategory paceZones = (CustomPreferenceCategory) fragment.findPreference("targetPaceZones");
        paceZones.setOnPreferenceClickListener(listener);
        targetPaceZonesCheck = (CheckBoxPreference) fragment.findPreference("targetPaceZonesCheck");
        targetPaceZonesCheck.setOnPreferenceClickListener(listener);
        CustomPreferenceCategory speedZones = (CustomPreferenceCategory) fragment.findPreference("targetSpeedZones");
        speedZones.setOnPreferenceClickListener(listener);
        targetSpeedZonesCheck = (CheckBoxPreference) fragment.findPreference("targetSpeedZonesCheck");
        targetSpeedZonesCheck.setOnPreferenceClickListener(listener);
        CustomPreferenceCategory powerZones = (CustomPreferenceCategory) fragment.findPreference("targetPowerZones");
        powerZones.setOnPreferenceClickListener(listener);
        targetPowerZonesCheck = (CheckBoxPreference) fragment.findPreference("targetPowerZonesCheck");
        targetPowerZonesCheck.setOnPreferenceClickListener(listener);
        SwitchPreference popupEnabled = (SwitchPreference) fragment.findPreference("heartRateZonePopupOnChanges");
        // The switch starts from the value stored in the profile. The change listener writes each
        // new value back and returns true so the preference also accepts it.
        popupEnabled.setChecked(profile.getHeartRateZonePopupEnabled());
        popupEnabled.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                profile.setHeartRateZonePopupEnabled((Boolean)newValue);
                return true;
            }
        });

        ListPreference popupDuration = (ListPreference) fragment.findPreference("heartRateZonePopupDuration");
        // The list value is the duration string stored in the profile, and the chosen entry string
        // is stored unchanged.
        popupDuration.setValue(profile.getHeartRateZonePopupDuration());
        popupDuration.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                String newDuration = (String)newValue;
                profile.setHeartRateZonePopupDuration(newDuration);
                return true;
            }
        });

        // Pace types keep the pace category and lose speed. Speed-tracking types keep speed and
        // lose pace. Any other type loses both. Heart and power categories are left visible in
        // every case.
        if(workoutType.isDefaultUsePace()) {
            speedZones.setVisible(false);
        }else if(workoutType.shouldTrackSpeed()) {
            paceZones.setVisible(false);
        }else {
            speedZones.setVisible(false);
            paceZones.setVisible(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Because tracking and syncing run on every resume, coming back from the zones web view
        // triggers a fresh sync, and the checkbox titles then show the updated zone sets.
        AppAnalyticsManager.getInstance().trackPageView("/zoneSettings");
        syncManager = new SyncManager(getApplicationContext());
        // sync type 4: zone sets
        syncManager.configure(4);
        SyncTask syncTask = new SyncTask();
        syncTask.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the tracking that onCreate started under the same simple class name.
        AppAnalyticsManager.getInstance().finishTrackingActivity(this.getClass().getSimpleName());
    }

    @Override
    protected int getPreferencesXMLResource()
    {
        return R.xml.zone_settings;
    }

    /**
     * The action bar's up button closes this screen. Other items go to the base class.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return false;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A zone set whose activities include the current workout type wins at once. A set listing -1
     * matches any type, and a later one replaces an earlier one, but an exact match found later
     * still wins. Example with type 5 and sets A{-1}, B{3,5}, C{-1}: A is kept, then B matches and
     * ends the loop, so B is picked. With type 7, C replaces A and C is picked. With no match, the
     * fixed default id is looked up. If that also returns null, the checkbox and alert stay as
     * they were.
     */
    private void setBpmZonesets() {
        TargetHeartZoneSetList list = TargetHeartZoneSetList.getInstance(this);
        TargetHeartZoneSet heartZoneSet = null;
        for(TargetHeartZoneSet zoneSet : list.getZoneSets()) {
            if(zoneSet.getActivities().contains(workoutType.getWorkoutType())) {
                heartZoneSet = zoneSet;
                break;
            }else if(zoneSet.getActivities().contains(-1)) {
                heartZoneSet = zoneSet;
            }
        }
        if(heartZoneSet == null) {
            heartZoneSet = list.getZoneSetById("digifit_default_zones");
        }
        if(heartZoneSet != null) {
            targetHeartZonesCheck.setTitle(heartZoneSet.getName());
            targetHeartZonesCheck.setVisible(true);
            heartZoneAlert.setVisible(true);
        }
    }

    /**
     * Uses the same selection as setBpmZonesets over power zone sets, with "default_power_zone" as
     * the fallback id. No alert preference is involved.
     */
    private void setPowerZonesets() {
        TargetPowerZoneSetList list = TargetPowerZoneSetList.getInstance(this);
        TargetPowerZoneSet powerZoneSet = null;
        for(TargetPowerZoneSet zoneSet : list.getZoneSets()) {
            if(zoneSet.getActivities().contains(workoutType.getWorkoutType())) {
                powerZoneSet = zoneSet;
                break;
            }else if(zoneSet.getActivities().contains(-1)) {
                powerZoneSet = zoneSet;
            }
        }
        if(powerZoneSet == null) {
            powerZoneSet = list.getZoneSetById("default_power_zone");
        }
        if(powerZoneSet != null) {
            targetPowerZonesCheck.setTitle(powerZoneSet.getName());
            targetPowerZonesCheck.setVisible(true);
        }
    }

    /**
     * Uses the same selection as setBpmZonesets over speed zone sets, with "default_speed_zone" as
     * the fallback. Its checkbox sits in a category that onCreate may have hidden.
     */
    private void setSpeedZonesets() {
        TargetSpeedZoneSetList list = TargetSpeedZoneSetList.getInstance(this);
        TargetSpeedZoneSet speedZoneSet = null;
        for(TargetSpeedZoneSet zoneSet : list.getZoneSets()) {
            if(zoneSet.getActivities().contains(workoutType.getWorkoutType())) {
                speedZoneSet = zoneSet;
                break;
            }else if(zoneSet.getActivities().contains(-1)) {
                speedZoneSet = zoneSet;
            }
        }
        if(speedZoneSet == null) {
            speedZoneSet = list.getZoneSetById("default_speed_zone");
        }
        if(speedZoneSet != null) {
            targetSpeedZonesCheck.setTitle(speedZoneSet.getName());
            targetSpeedZonesCheck.setVisible(true);
        }
    }

    /**
     * Uses the same selection as setBpmZonesets over pace zone sets, with "default_pace_zone" as
     * the fallback. Its checkbox sits in a category that onCreate may have hidden.
     */
    private void setPaceZonesets() {
        TargetPaceZoneSetList list = TargetPaceZoneSetList.getInstance(this);
        TargetPaceZoneSet paceZoneSet = null;
        for(TargetPaceZoneSet zoneSet : list.getZoneSets()) {
            if(zoneSet.getActivities().contains(workoutType.getWorkoutType())) {
                paceZoneSet = zoneSet;
                break;
            }else if(zoneSet.getActivities().contains(-1)) {
                paceZoneSet = zoneSet;
            }
        }
        if(paceZoneSet == null) {
            paceZoneSet = list.getZoneSetById("default_pace_zone");
        }
        if(paceZoneSet != null) {
            targetPaceZonesCheck.setTitle(paceZoneSet.getName());
            targetPaceZonesCheck.setVisible(true);
        }
    }

    /**
     * Runs one sync per resume and also acts as the sync listener. Of the listener callbacks, only
     * syncCompleted acts; the step and status callbacks are empty.
     */
    private class SyncTask extends AsyncTask<Void, Void, Void> implements SyncManager.SyncStepListener
    {
        /**
         * Assigned in onPreExecute, which AsyncTask runs before doInBackground, so it is set by
         * the time beginSyncing can report completion.
         */
        ProgressDialog alert;

        protected void onPreExecute() {
            //start activity indicator
            alert = ProgressDialog.show(ZoneSettingsActivity.this, getString(R.string.please_wait_), getString(R.string.syncing_zonesets));
        }

        /**
         * Passes this task as the SyncStepListener, so the manager reports back through the
         * callbacks below.
         */
        protected Void doInBackground(Void... params)
        {
            //fetch zone sets from weblocker
            syncManager.beginSyncing(this);
            return null;
        }

        protected void onProgressUpdate(Void ... unused)
        {
            DebugLog.i(TAG, "onProgressUpdate()");
        }

        protected void onCancelled()
        {
            DebugLog.i(TAG, "Cancelled");
        }

        /**
         * Runs on the UI thread after beginSyncing returns. It reads whatever the zone set lists
         * hold at that point and retitles the four checkboxes.
         */
        @Override
        public void onPostExecute(Void aVoid)
        {
            setBpmZonesets();
            setPowerZonesets();
            setSpeedZonesets();
            setPaceZonesets();
        }

        @Override
        public void onSyncStatus(SyncStatusObject syncStatus) {}

        @Override
        public void syncStepComplete(SyncManager.SyncStep syncStep, JSONObject jsonDataIn) {}

        @Override
        public void syncStepFailed(SyncManager.SyncStep syncStep, String jsonDataIn) {}

        /**
         * The progress dialog is closed here, not in onPostExecute, so it stays up until the
         * manager reports the end of the sync. When every step completed, the launch of
         * UserReauthenticationActivity is posted to the UI thread with FLAG_ACTIVITY_NEW_TASK.
         */
        @Override
        public void syncCompleted(boolean allStepsComplete) {
            alert.dismiss();
            if(allStepsComplete) {
                ZoneSettingsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(ZoneSettingsActivity.this, UserReauthenticationActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                });
            }
        }
    }
}
