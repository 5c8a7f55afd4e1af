/*
 * Shows and edits the lap options for one workout type. onCreate picks the workout type from the
 * int "ViewType" extra and gets its WorkoutProfile. It then points the preference fragment at that
 * workout's own shared-preferences file, so the list and switch widgets read and write that file.
 * onResume copies the profile's current values into the widgets and listens for changes to the
 * same file; onPause stops listening. Changed keys refresh the duration summary or play a short
 * demo of the vibrate, chime or pop-up alert that was just switched on.
 */
package com.elvalio.app.activity.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import com.codetroopers.betterpickers.hmspicker.HmsPickerBuilder;
import com.codetroopers.betterpickers.hmspicker.HmsPickerDialogFragment;
import com.elvalio.app.R;
import com.elvalio.app.activity.BasePreferenceActivity;
import com.elvalio.app.app.FDTheme;
import com.elvalio.app.widgets.WorkoutAlert;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.profile.WorkoutProfile;
import com.elvalio.kit.util.SoundUtil;
import com.elvalio.kit.util.StringUtil;
import com.elvalio.kit.workout.WorkoutTypeDef;
import com.elvalio.kit.workout.WorkoutTypeDefManager;

public class LapPrefsActivity extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = "LapPrefsActivity";

    // Preference Values
    private WorkoutTypeDef workoutType;
    /**
     * Per-workout profile; it supplies the values shown in onResume and receives the auto-lap
     * duration chosen in the picker.
     */
    private WorkoutProfile profile;
    private String autoLapType;
    private String distance;
    /**
     * Name of this workout type's shared-preferences file. The same name is given to the
     * PreferenceManager and used to register the change listener, so the listener hears exactly
     * the writes the widgets make.
     */
    private String workout;

    // Preference Views
    private ListPreference autoLapPref;
    /**
     * These are looked up by key in onCreate, so each key must exist in lap_preferences with the
     * matching preference type, or the cast or a later call fails.
     */
    private ListPreference distancePref;
    private Preference durationPref;
    private SwitchPreferenceCompat lapScreenPref;
    private SwitchPreferenceCompat vibrateAlert;
    private SwitchPreferenceCompat chimeAlert;
    private SwitchPreferenceCompat popUpAlert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get Values from Intent
        if(getIntent().hasExtra("ViewType")) {
            // workoutType is only set from this extra, and the rest of onCreate and onResume read
            // it.
            workoutType = WorkoutTypeDefManager.getWorkoutTypeDefinition(getIntent().getExtras().getInt("ViewType"));
        }

        AppAnalyticsManager.getInstance(this.getApplication()).startTrackingActivity(this.getClass().getSimpleName());

        // Set Activity Title
        getSupportActionBar().setTitle(R.string.lap_options) ;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Fetch profile
        profile = WorkoutProfile.getInstance(this, workoutType.getWorkoutType());

        // Name of the shared preferences file for this workout type
        workout = profile.getStringForWorkoutType(workoutType.getWorkoutType());

        // Without these two calls the widgets would persist to the default shared-preferences
        // file, not the per-workout file the profile and listener use.
        PreferenceManager manager = fragment.getPreferenceManager();
        manager.setSharedPreferencesName(workout);
        manager.setSharedPreferencesMode(Context.MODE_PRIVATE);

        // Local References to Interface Elements
        lapScreenPref = (SwitchPreferenceCompat) fragment.findPreference("lapScreen");
        autoLapPref = (ListPreference) fragment.findPreference("autoLapType");
        distancePref = (ListPreference) fragment.findPreference("autoLapDistance");
        durationPref = fragment.findPreference("autoLapDuration");
        vibrateAlert = (SwitchPreferenceCompat) fragment.findPreference("lapVibrateAlert");
        chimeAlert = (SwitchPreferenceCompat) fragment.findPreference("lapChimeAlert");
        popUpAlert = (SwitchPreferenceCompat) fragment.findPreference("lapPopupAlert");

        // Set distance entries for the unit of measure
        if (Profile.getInstance(getApplicationContext()).isUnitOfMeasureStandard()) {
            distancePref.setEntries(R.array.pref_autolap_distance_standard_entries);
            distancePref.setEntryValues(R.array.pref_autolap_distance_standard_values);
        }
        else {
            distancePref.setEntries(R.array.pref_autolap_distance_metric);
            distancePref.setEntryValues(R.array.pref_autolap_distance_metric_values);
        }


        // Duration has no list of choices; a click opens an hours/minutes/seconds picker instead,
        // and the click counts as handled.
        durationPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final HmsPickerBuilder hmsPickerBuilder = new HmsPickerBuilder()
                        .setFragmentManager(getSupportFragmentManager())
                        .setStyleResId(FDTheme.isDarkTheme() ? R.style.NumberPicker_Dark : R.style.NumberPicker)
                        .addHmsPickerDialogHandler(new HmsPickerDialogFragment.HmsPickerDialogHandlerV2() {
                            @Override
                            public void onDialogHmsSet(int reference, boolean isNegative, int hours, int minutes, int seconds) {
                                // Converts the picker result to whole seconds, for example 1 h 2 m
                                // 5 s gives 3600 + 120 + 5 = 3725, stored as the string "3725".
                                // onSharedPreferenceChanged refreshes the summary when the
                                // autoLapDuration key changes.
                                int totalWorkoutDuration = hours*3600 + minutes*60 + seconds;
                                profile.setAutoLapDuration(totalWorkoutDuration + "");
                            }
                        });
                hmsPickerBuilder.show();
                return true;
            }
        });


    }

    @Override
    protected void onResume() {
        super.onResume();

        AppAnalyticsManager.getInstance().trackPageView(String.format("/%s_lapPreferences", workoutType.getAnalyticsPageName()));

        // Registered on every resume and removed in onPause, so change callbacks arrive only while
        // the screen is in the foreground.
        final SharedPreferences sharedPreferences = getSharedPreferences(workout, Context.MODE_PRIVATE);
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        lapScreenPref.setChecked(profile.isLapScreenOn());

        // The null checks leave the list's XML default in place when the profile has no stored
        // value.
        if(profile.getAutoLapType() != null) {
            autoLapPref.setValue(profile.getAutoLapType());
        }

        if(profile.getAutoLapDistance() != null) {
            distancePref.setValue(profile.getAutoLapDistance());
        }

        // Shows the stored duration in seconds as formatted text instead of a raw number.
        durationPref.setSummary(StringUtil.formatSeconds(profile.autoLapDuration(), false, false));

        vibrateAlert.setChecked(profile.isLapVibrateAlertOn());

        chimeAlert.setChecked(profile.isLapChimeAlertOn());

        popUpAlert.setChecked(profile.isLapPopupAlertOn());
    }

    @Override
    protected void onPause() {
        super.onPause();

        SharedPreferences sharedPreferences = getSharedPreferences(workout, Context.MODE_PRIVATE);
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with startTrackingActivity in onCreate and uses the same simple class name.
        AppAnalyticsManager.getInstance().finishTrackingActivity(this.getClass().getSimpleName());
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
        // Keys without a branch here are ignored. The alert branches run a demo only when the
        // switch is now on, so turning a switch off makes no sound, vibration or dialog.
        if (key.equals("autoLapType")) {
            DebugLog.i(TAG, "onSharedPreferenceChanced: TPREF_AUTOLAP_TYPE");
        } else if (key.equals("autoLapDistance")) {
            DebugLog.i(TAG, "onSharedPreferenceChanced: TPREF_AUTOLAP_DISTANCE");
        } else if (key.equals("autoLapDuration")) {
            DebugLog.i(TAG, "onSharedPreferenceChanced: TPREF_AUTOLAP_DURATION");

            durationPref.setSummary(StringUtil.formatSeconds(profile.autoLapDuration(), false, false));

        } else if (key.equals("lapVibrateAlert")) {

            if (vibrateAlert.isChecked()){
                SoundUtil.getInstance(this).playVibrate(2000);
            }

        } else if (key.equals("lapChimeAlert")) {

            if (chimeAlert.isChecked()){
                SoundUtil.getInstance(this).playInternalSound("Ping");
            }

        } else if (key.equals("lapPopupAlert")) {

            if (popUpAlert.isChecked()){
                WorkoutAlert customAlert = new WorkoutAlert();
                // showNow commits the fragment transaction at once, before setUpSplitAlertDemo is
                // called on the dialog.
                customAlert.showNow(getSupportFragmentManager(), "workoutAlert");
                customAlert.setUpSplitAlertDemo();
            }
        }
    }


    @Override
    protected int getPreferencesXMLResource() {
        // Supplies the lap preferences layout to BasePreferenceActivity.
        return R.xml.lap_preferences;
    }
}
