/*
 * Shows the voice feedback settings for one workout type and binds them to that type's own shared
 * preferences file and WorkoutProfile. onCreate reads the workout type from the "ViewType" intent
 * extra and points the preference fragment at the matching preferences file. It then looks up each
 * control from the XML by key, attaches change and click listeners, and removes the pace or speed
 * switches that do not fit the type. onResume copies the profile values and the music stream
 * volume back into those controls each time the screen returns. Change listeners mark the profile
 * with setVoiceProfileChanged(true), and the zone name and workout totals switches are forced off
 * unless the user is a legacy or premium member and has chosen the advanced voice type.
 */
package com.elvalio.app.activity.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.MenuItem;

import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceViewHolder;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.elvalio.app.R;
import com.elvalio.app.activity.BasePreferenceActivity;
import com.elvalio.app.activity.WebViewActivity;
import com.elvalio.app.app.Config;
import com.elvalio.app.app.FDTheme;
import com.elvalio.app.widgets.UpgradeInfoAlert;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.commerce.MembershipAccess;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.profile.WorkoutProfile;
import com.elvalio.kit.util.AlertUtil;
import com.elvalio.kit.workout.WorkoutTypeDef;
import com.elvalio.kit.workout.WorkoutTypeDefManager;

/**
 * Voice Settings for fitness
 */
public class VoicePrefsActivity extends BasePreferenceActivity {

    /**
     * Log tag for the DebugLog calls that print the audio coaching URL and the volume level.
     */
    private static final String TAG = "VoicePrefsActivity";

    /**
     * Resolved once in onCreate from the "ViewType" extra. The title, the profile lookup, the
     * removal of pace or speed options, the analytics page name and the extra sent to the custom
     * audio screen all read it.
     */
    private WorkoutTypeDef workoutType;

    /**
     * Per-workout-type profile. onResume reads it to fill the controls, and the listeners set its
     * voice-profile-changed flag.
     */
    private WorkoutProfile profile;

    // Volume
    private int currentVolume; // current Volume of the stream
    /**
     * Used in onResume to read the music stream's current and maximum volume, and in the seek bar
     * listener to set that stream's volume.
     */
    private AudioManager audioManager;

    // Master
    private SwitchPreferenceCompat voiceFeedbackMasterSwitch;

    /**
     * Its summary shows the DeviceConfig voice type in onResume and is rewritten by the
     * showLegacyVoiceType buttons.
     */
    private Preference genderPref;
    private Preference couchVoicePref;
    private Preference workoutCustomAudio;

    TextToSpeech tts = null;

    // Volume
    private SeekBarPreference volumeControlPref;

    // Time
    private SwitchPreferenceCompat timeSwitch;

    // Distance
    private SwitchPreferenceCompat distanceSwitch;

    // Calories
    private SwitchPreferenceCompat caloriesSwitch;

    // Zone
    private SwitchPreferenceCompat zoneNumberSwitch;
    private SwitchPreferenceCompat zoneNameSwitch;
    private SwitchPreferenceCompat zoneRangeSwitch;
    private SwitchPreferenceCompat zoneRangePercentageSwitch;
    private SwitchPreferenceCompat workoutTotalsSwitch;
    private SwitchPreferenceCompat workoutRoutineTransitions;
    private SwitchPreferenceCompat workoutRoutineSeriesNotes;
    private SwitchPreferenceCompat workoutRoutineIntervalNotes;

    // Current Pace / speed
    private SwitchPreferenceCompat currentPaceSwitch;

    // Current Cadence
    private SwitchPreferenceCompat currentCadenceSwitch;

    // Current Watts
    private SwitchPreferenceCompat currentWattsSwitch;

    // Current Speed
    private SwitchPreferenceCompat currentSpeedSwitch;

    // Current BPM
    private SwitchPreferenceCompat currentBPMSwitch;

    // Current Max BPM
    private SwitchPreferenceCompat currentMaxBPMSwitch;

    // Avg Cadence
    private SwitchPreferenceCompat averageCadenceSwitch;

    // Avg Pace / speed
    private SwitchPreferenceCompat averagePaceSwitch;

    // Avg Watts
    private SwitchPreferenceCompat averageWattsSwitch;

    // Avg Speed
    private SwitchPreferenceCompat averageSpeedSwitch;

    // Avg BPM
    private SwitchPreferenceCompat averageBPMSwitch;

    // Avg Max BPM
    private SwitchPreferenceCompat averageMaxBPMSwitch;

    // Interval Speed
    private SwitchPreferenceCompat intervalSpeedSwitch;

    // Interval Distance
    private SwitchPreferenceCompat intervalDistanceSwitch;

    // Workout Zone Coaching, list option
    private ListPreference workoutZoneCoaching;

    /**
     * The calorie, elapsed time and distance list preferences share one pattern: their change
     * listeners apply the chosen string and flag the profile as changed.
     */
    private ListPreference calorieListPref;
    private ListPreference elapsedListPref;
    private ListPreference distanceListPref;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class is set up first because the code below uses the inherited fragment to
        // find each preference.
        super.onCreate(savedInstanceState);

        // The extra holds an int id, which WorkoutTypeDefManager maps to a WorkoutTypeDef.
        if (getIntent().hasExtra("ViewType")) {
            int workoutViewType = getIntent().getExtras().getInt("ViewType");
            workoutType = WorkoutTypeDefManager.getWorkoutTypeDefinition(workoutViewType);
        }

        // Track this activity
        AppAnalyticsManager.getInstance(getApplication())
                .startTrackingActivity(getClass().getSimpleName());

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The action bar title joins the type's display title and the localized voice settings
        // label, with a space between them.
        getSupportActionBar().setTitle(workoutType.getDisplayTitle() + " " + getString(R.string.voice_settings));

        // Initialize our audioManager to change stream volume
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        String workoutType_String;

        // The profile is fetched per workout type, so each type keeps its own set of voice
        // options.
        profile = WorkoutProfile.getInstance(this, workoutType.getWorkoutType());

        // workout type string for profile
        workoutType_String = profile.getStringForWorkoutType(workoutType.getWorkoutType());


        // The preference manager is switched to a file named after the workout type. The same XML
        // keys, such as "calories" or "distance", then store separate values for each workout
        // type.
        final PreferenceManager pm = fragment.getPreferenceManager();

        // Set the name for the workout profile
        pm.setSharedPreferencesName(workoutType_String);
        // MODE_PRIVATE restricts the preferences file to this app.
        pm.setSharedPreferencesMode(MODE_PRIVATE);

        //
        // Connect controls
        //
        voiceFeedbackMasterSwitch = (SwitchPreferenceCompat) fragment.findPreference("enableFeedback");

        // Add a listener to sync workout profile and menu list preference
        voiceFeedbackMasterSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // A SwitchPreferenceCompat delivers its new state as a Boolean. The state is
                // written to the activity config for this workout type, and then the profile is
                // flagged.
                boolean isFeedbackEnabled = (boolean)newValue;
                // Save voice feedback setting in profile
                Config.activityConfig(workoutType.getWorkoutType()).setVoiceFeedbackEnabled(isFeedbackEnabled);

                profile.setVoiceProfileChanged(true);

                // Returning true accepts the change, so the switch keeps its new state and
                // persists it.
                return true;
            }
        });

        // Gender
        genderPref = fragment.findPreference("voiceType");
        genderPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Returning false lets the Preference go on with its default click handling, such
                // as any intent or fragment set in the XML.
                return false;
            }
        });

        couchVoicePref = fragment.findPreference("couchVoice");

        couchVoicePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens the voice selection screen. When the user comes back, onResume shows the
                // selected voice's locale in this preference's summary.
                Intent i = new Intent(VoicePrefsActivity.this, VoiceSettingActivity.class);
                startActivity(i);
                return false;
            }
        });

        // Control Volume
        volumeControlPref = (SeekBarPreference) fragment.findPreference("voiceFeedbackVolume");

        // Friendly HR
        zoneNumberSwitch = (SwitchPreferenceCompat) fragment.findPreference("enableHRZone");
        zoneNameSwitch = (SwitchPreferenceCompat) fragment.findPreference("enableHRZoneName");
        zoneRangeSwitch = (SwitchPreferenceCompat) fragment.findPreference("enableHRRange");
        zoneRangePercentageSwitch = (SwitchPreferenceCompat) fragment.findPreference("enableHRRangePercentage");
        workoutTotalsSwitch = (SwitchPreferenceCompat) fragment.findPreference("workoutTotals");
        workoutZoneCoaching = (ListPreference) fragment.findPreference("enableZoneCoaching");

        // Plain Preference rather than a switch. Its summary is filled in onResume from
        // profile.getCustomAudioTrigger.
        workoutCustomAudio = fragment.findPreference("customAudio");
        workoutRoutineTransitions = (SwitchPreferenceCompat) fragment.findPreference("enableRoutineTransitions");
        workoutRoutineSeriesNotes = (SwitchPreferenceCompat) fragment.findPreference("enableRoutineSeriesNotes");
        workoutRoutineIntervalNotes = (SwitchPreferenceCompat) fragment.findPreference("enableRoutineIntervalNotes");

        // Calories
        calorieListPref = (ListPreference) fragment.findPreference("caloriesList");

        // Calorie interval list: the chosen string is applied to the list and the profile is
        // flagged before the change is accepted.
        calorieListPref.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object selectedValue) {

                String value = (String) selectedValue;

                calorieListPref.setValue(value);

                profile.setVoiceProfileChanged(true);
                return true;
            }
        });

        // Elapsed Time
        elapsedListPref = (ListPreference) fragment.findPreference("elapsedTime");

        // Same pattern as the calorie list, for the elapsed time interval.
        elapsedListPref.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                String value = (String) newValue;

                elapsedListPref.setValue(value);

                profile.setVoiceProfileChanged(true);

                return true;
            }
        });

        // Distance
        distanceListPref = (ListPreference) fragment.findPreference("distanceList");

        // Same pattern again, for the distance interval. Its entries are replaced below according
        // to the unit system.
        distanceListPref.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                String value = (String) newValue;

                distanceListPref.setValue(value);

                profile.setVoiceProfileChanged(true);

                return true;
            }
        });


        caloriesSwitch = (SwitchPreferenceCompat) fragment.findPreference("calories");
        distanceSwitch = (SwitchPreferenceCompat) fragment.findPreference("distance");
        timeSwitch = (SwitchPreferenceCompat) fragment.findPreference("time");

        // Cadence, Speed, and Watts switches
        currentPaceSwitch = (SwitchPreferenceCompat) fragment.findPreference("currentPace");
        averagePaceSwitch = (SwitchPreferenceCompat) fragment.findPreference("averagePace");

        currentCadenceSwitch = (SwitchPreferenceCompat) fragment.findPreference("currentCadence");
        averageCadenceSwitch = (SwitchPreferenceCompat) fragment.findPreference("averageCadence");

        currentWattsSwitch = (SwitchPreferenceCompat) fragment.findPreference("currentWatts");
        averageWattsSwitch = (SwitchPreferenceCompat) fragment.findPreference("averageWatts");

        currentSpeedSwitch = (SwitchPreferenceCompat) fragment.findPreference("currentSpeed");
        averageSpeedSwitch = (SwitchPreferenceCompat) fragment.findPreference("averageSpeed");

        // Current and Max BPM
        currentBPMSwitch = (SwitchPreferenceCompat) fragment.findPreference("currentBPM");
        averageBPMSwitch = (SwitchPreferenceCompat) fragment.findPreference("averageBPM");

        currentMaxBPMSwitch = (SwitchPreferenceCompat) fragment.findPreference("maxCurrentBPM");
        averageMaxBPMSwitch = (SwitchPreferenceCompat) fragment.findPreference("maxAverageBPM");


        intervalSpeedSwitch = (SwitchPreferenceCompat) fragment.findPreference("intervalSpeed");
        intervalDistanceSwitch = (SwitchPreferenceCompat) fragment.findPreference("intervalDistance");

        String[] distanceEntries, distanceValues;


        // Both arrays come from the same branch, so display entries and stored values stay paired
        // index by index. Standard units use one pair of arrays and metric units use the other.
        if (Profile.getInstance(this).isUnitOfMeasureStandard()) {

            // US Unit customization
            distanceEntries = getResources().getStringArray(R.array.pref_voice_distance_standard_entries);
            distanceValues = getResources().getStringArray(R.array.pref_voice_distance_standard_values);
        } else {
            distanceEntries = getResources().getStringArray(R.array.pref_voice_distance_metric_entries);
            distanceValues = getResources().getStringArray(R.array.pref_voice_distance_metric_values);
        }

        // These run before onResume calls setValue with profile.getDistance, so the stored value
        // is matched against the unit-specific value list.
        distanceListPref.setEntries(distanceEntries);
        distanceListPref.setEntryValues(distanceValues);

        // If the workout is indoors remove the currentSpeed Avgspeed etc options
        PreferenceCategory category = (PreferenceCategory) fragment.findPreference("spoken");

        // Three cases, all skipped when the "spoken" category is absent. Indoor-only types lose
        // all four pace and speed switches. Types that do not default to pace lose the pace pair.
        // All other types lose the speed pair; for example, an outdoor type with isDefaultUsePace
        // true keeps currentPace and averagePace.
        if (workoutType.isWorkoutTypeDefinitionIndoorsOnly() && category != null) {
            category.removePreference(fragment.findPreference("currentPace"));
            category.removePreference(fragment.findPreference("averagePace"));
            category.removePreference(fragment.findPreference("currentSpeed"));
            category.removePreference(fragment.findPreference("averageSpeed"));
        }
        else if(!workoutType.isDefaultUsePace() && category != null){

            category.removePreference(fragment.findPreference("currentPace"));

            category.removePreference(fragment.findPreference("averagePace"));
        }
        else if(category != null){

            category.removePreference(fragment.findPreference("currentSpeed"));

            category.removePreference(fragment.findPreference("averageSpeed"));
        }

        // Gates the zone name option. Androidx toggles a switch preference before calling its
        // click listener, so setChecked(false) undoes the toggle when access is refused and an
        // upgrade dialog explains the feature. Access is refused for non-members and for members
        // whose voice type is not the advanced one. Returning true stops any further default click
        // handling.
        zoneNameSwitch.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                //show Dialog For Learn More
                if(!MembershipAccess.isLegacyOrPremiumMember(VoicePrefsActivity.this)) {
                    // The info link is the "overview/audio-coaching" path from DeviceConfig,
                    // followed by "?" and the embed parameters.
                    String embededurl = DeviceConfig.getInstance(VoicePrefsActivity.this).getURLStringWithPath("overview/audio-coaching") + "?"
                            + DeviceConfig.getInstance(VoicePrefsActivity.this).getEmbedParamsAsString();
                    DebugLog.e(TAG, "overview/audio-coaching URL:", embededurl);

                    zoneNameSwitch.setChecked(false);

                    int themeId;
                    // The dialog style follows the app theme: Notes_Editor_Dialog for light and
                    // Notes_Editor_Dialog_Dark for dark.
                    if (!FDTheme.isDarkTheme()) {
                        themeId = R.style.Notes_Editor_Dialog;
                    } else {
                        themeId = R.style.Notes_Editor_Dialog_Dark;
                    }
                    UpgradeInfoAlert dialog = UpgradeInfoAlert.newInstance(VoicePrefsActivity.this, themeId);
                    dialog.setFeatureInfoLink(embededurl);
                    dialog.setFeatureIcon(R.drawable.voice_coaching);
                    dialog.setFeatureName(getString(R.string.advanced_audio_coaching));
                    dialog.show();
                }else{
                    // The resource string is compared against the stored voice type, so a null
                    // voice type counts as not advanced.
                    if(!getString(R.string.pref_gender_values_advanced).equals(DeviceConfig.getInstance(getApplicationContext()).getVoiceType())) {
                        String embededurl = DeviceConfig.getInstance(VoicePrefsActivity.this).getURLStringWithPath("overview/audio-coaching") + "?"
                                + DeviceConfig.getInstance(VoicePrefsActivity.this).getEmbedParamsAsString();

                        zoneNameSwitch.setChecked(false);

                        int themeId;
                        if (!FDTheme.isDarkTheme()) {
                            themeId = R.style.Notes_Editor_Dialog;
                        } else {
                            themeId = R.style.Notes_Editor_Dialog_Dark;
                        }
                        UpgradeInfoAlert dialog = UpgradeInfoAlert.newInstance(VoicePrefsActivity.this, themeId);
                        dialog.setFeatureInfoLink(embededurl);
                        dialog.setFeatureIcon(R.drawable.voice_coaching);
                        dialog.setFeatureName(getString(R.string.advanced_audio_coaching));
                        dialog.show();
                    }
                }
                return true;
            }
        });

        // Same gating as the zone name switch, for workout totals. The toggle is reverted before
        // the upgrade dialog is built.
        workoutTotalsSwitch.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                //show Dialog For Learn More
                if(!MembershipAccess.isLegacyOrPremiumMember(VoicePrefsActivity.this)) {
                    workoutTotalsSwitch.setChecked(false);
                    String embededurl = DeviceConfig.getInstance(VoicePrefsActivity.this).getURLStringWithPath("overview/audio-coaching") + "?"
                            + DeviceConfig.getInstance(VoicePrefsActivity.this).getEmbedParamsAsString();

                    int themeId;
                    if (!FDTheme.isDarkTheme()) {
                        themeId = R.style.Notes_Editor_Dialog;
                    } else {
                        themeId = R.style.Notes_Editor_Dialog_Dark;
                    }
                    UpgradeInfoAlert dialog = UpgradeInfoAlert.newInstance(VoicePrefsActivity.this, themeId);
                    dialog.setFeatureInfoLink(embededurl);
                    dialog.setFeatureIcon(R.drawable.voice_coaching);
                    dialog.setFeatureName(getString(R.string.advanced_audio_coaching));
                    dialog.show();
                }else{
                    // Members still need the advanced voice type; any other stored value, null
                    // included, reverts the switch.
                    if(!getString(R.string.pref_gender_values_advanced).equals(DeviceConfig.getInstance(getApplicationContext()).getVoiceType())) {
                        workoutTotalsSwitch.setChecked(false);
                        String embededurl = DeviceConfig.getInstance(VoicePrefsActivity.this).getURLStringWithPath("overview/audio-coaching") + "?"
                                + DeviceConfig.getInstance(VoicePrefsActivity.this).getEmbedParamsAsString();

                        int themeId;
                        if (!FDTheme.isDarkTheme()) {
                            themeId = R.style.Notes_Editor_Dialog;
                        } else {
                            themeId = R.style.Notes_Editor_Dialog_Dark;
                        }
                        UpgradeInfoAlert dialog = UpgradeInfoAlert.newInstance(VoicePrefsActivity.this, themeId);
                        dialog.setFeatureInfoLink(embededurl);
                        dialog.setFeatureIcon(R.drawable.voice_coaching);
                        dialog.setFeatureName(getString(R.string.advanced_audio_coaching));
                        dialog.show();
                    }
                }
                return true;
            }
        });

        // register a listener to the change for sampling Zone Coaching
        workoutZoneCoaching.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // String.valueOf turns the new value into the string form that ListPreference
                // stores.
                workoutZoneCoaching.setValue(String.valueOf(newValue));
                profile.setVoiceProfileChanged(true);
                return true;
            }
        });

        workoutCustomAudio.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The workout type id goes in the "workoutType" extra, so the custom audio screen
                // edits the same type. The summary refreshes when onResume runs again.
                Intent i = new Intent(getApplicationContext(), CustomAudioSettingActivity.class);
                i.putExtra("workoutType", workoutType.getWorkoutType());
                startActivity(i);
                return true;
            }
        });

        // Builds the footer entry in the "voiceAudioCoaching" category.
        refreshSensorList();
    }

    /**
     * Three-button dialog. "Choose voice" opens showLegacyVoiceType, cancel dismisses, and "learn
     * more" opens the audio coaching page in WebViewActivity.
     */
    private void showLegacyVoiceAlert(){
        AlertUtil.showWithCancelNeutral(this, getString(R.string.legacy_voice_title),
                getString(R.string.legacy_voice_message),
                getString(R.string.choose_voice),
                //Choose Voice Button and Listener
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showLegacyVoiceType();
                    }
                },
                getString(R.string.cancel), //Cancel Button
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                },
                getString(R.string.learn_more), //Learn More Button
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Builds the same audio coaching URL as the upgrade dialogs and shows it
                        // in the in-app web view instead of a dialog.
                        String embededurl = DeviceConfig.getInstance(VoicePrefsActivity.this).getURLStringWithPath("overview/audio-coaching") + "?"
                                + DeviceConfig.getInstance(VoicePrefsActivity.this).getEmbedParamsAsString();
                        DebugLog.e(TAG, "overview/audio-coaching URL:", embededurl);
                        WebViewActivity.launch(VoicePrefsActivity.this, getString(R.string.voice_audio_coaching), embededurl);
                    }
                });
    }
    /**
     * Lets the user pick male, female or advanced voice type. Each choice saves the type to
     * DeviceConfig, updates the gender summary and flags the profile.
     */
    private void showLegacyVoiceType(){
        AlertUtil.showWithCancelNeutral(this, getString(R.string.set_voice),
                getString(R.string.choose_voice_type),
                getString(R.string.pref_voice_type_male),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Male and female turn TTS off and uncheck the zone name and workout
                        // totals switches, because those switches are only allowed with the
                        // advanced voice type.
                        DeviceConfig.getInstance(getApplicationContext()).setTTSEnabled(false);
                        zoneNameSwitch.setChecked(false);
                        workoutTotalsSwitch.setChecked(false);

                        DeviceConfig.getInstance(getApplicationContext()).setVoiceType(getString(R.string.pref_gender_values_male));
                        genderPref.setSummary(getString(R.string.pref_voice_type_male));
                        profile.setVoiceProfileChanged(true);
                    }
                },
                getString(R.string.pref_voice_type_female),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        DeviceConfig.getInstance(getApplicationContext()).setTTSEnabled(false);
                        zoneNameSwitch.setChecked(false);
                        workoutTotalsSwitch.setChecked(false);

                        DeviceConfig.getInstance(getApplicationContext()).setVoiceType(getString(R.string.pref_gender_values_female));
                        genderPref.setSummary(getString(R.string.pref_voice_type_female));
                        profile.setVoiceProfileChanged(true);
                    }
                },
                getString(R.string.pref_voice_type_advance),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The advanced choice turns TTS on and leaves the gated switches as they
                        // are. The user can then enable them through the click listeners above.
                        genderPref.setSummary(getString(R.string.pref_voice_type_advance));
                        DeviceConfig.getInstance(getApplicationContext()).setVoiceType(getString(R.string.pref_gender_values_advanced));
                        DeviceConfig.getInstance(getApplicationContext()).setTTSEnabled(true);
                        profile.setVoiceProfileChanged(true);
                    }
                });
    }

    /**
     * Clears the "voiceAudioCoaching" category and adds one info footer. removeAll runs first, so
     * repeated calls never stack duplicate footers.
     */
    private void refreshSensorList() {
        PreferenceCategory category = (PreferenceCategory) fragment.findPreference("voiceAudioCoaching");

        category.removeAll();

        // The footer is created with the preference manager's context so it inflates with the
        // preference screen's theme.
        Preference preference = new CustomPreference(getPreferenceManager().getContext());

        preference.setTitle(getString(R.string.learn_more_selecting_voice_audio));
        preference.setIcon(R.drawable.info_icon);

        // CustomPreference.onClick does nothing, but androidx still calls this listener on click.
        // The listener opens the audio coaching page in WebViewActivity.
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                String embededurl = DeviceConfig.getInstance(VoicePrefsActivity.this).getURLStringWithPath("overview/audio-coaching") + "?"
                        + DeviceConfig.getInstance(VoicePrefsActivity.this).getEmbedParamsAsString();
                DebugLog.e(TAG, "overview/audio-coaching URL:", embededurl);

                WebViewActivity.launch(VoicePrefsActivity.this, getString(R.string.voice_audio_coaching), embededurl);

                return true;
            }
        });

        category.addPreference(preference);

    }

    /**
     * Runs on each return to the screen, so changes made in the voice selection or custom audio
     * screens appear here.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // The page name is built from the type's analytics name; for example, "run" gives
        // "/run_voiceSettings".
        AppAnalyticsManager.getInstance().trackPageView(String.format("/%s_voiceSettings",
                workoutType.getAnalyticsPageName()));

        // Set master speak feedback quantity to current value
        voiceFeedbackMasterSwitch.setChecked(profile.isMasterSwitchOn());

        // set summary text
        if(DeviceConfig.getInstance(getApplicationContext()).getVoiceType() != null)
            genderPref.setSummary(DeviceConfig.getInstance(getApplicationContext()).getVoiceType());

        // The coach voice summary is only set when a voice and its locale exist. Otherwise it
        // keeps its previous text.
        Voice selectedVoice = DeviceConfig.getInstance(getApplicationContext()).getVoice(getApplicationContext());

        if(selectedVoice != null && selectedVoice.getLocale() != null)
        couchVoicePref.setSummary(selectedVoice.getLocale().getDisplayName());

        // Control Volume
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        // The maximum is set before the value, so the seek bar range matches the device stream.
        // For example, with a maximum of 15 and a level of 12, the bar shows 12 of 15.
        volumeControlPref.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeControlPref.setValue(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        // register a listener to sync change with audio manager
        volumeControlPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            // Registering the listener again on each resume replaces the previous one, so only one
            // listener is active at a time.
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // SeekBarPreference reports its new value as an Integer.
                Integer volumeLevel = (Integer)newValue;

                DebugLog.i(TAG, "volume level " + volumeLevel +" out of "
                        +  audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));

                currentVolume = volumeLevel;
                // FLAG_PLAY_SOUND asks the system to play a short sound at the new level, so the
                // user hears the chosen volume.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_PLAY_SOUND);

                return true;
            }
        });

        // Zone information

        // Friendly HR
        zoneNumberSwitch.setChecked(profile.isZoneNumberSwitchOn());
        zoneNameSwitch.setChecked(profile.isZoneNameSwitchOn());
        zoneRangeSwitch.setChecked(profile.isZoneRangeSwitchOn());
        zoneRangePercentageSwitch.setChecked(profile.isZoneRangePercentageSwitchOn());
        workoutTotalsSwitch.setChecked(profile.isWorkoutTotalsSwitchOn());
        workoutRoutineTransitions.setChecked(profile.isRoutineTransitionsSwitchOn());
        workoutRoutineSeriesNotes.setChecked(profile.isRoutineSeriesNotesSwitchOn());
        workoutRoutineIntervalNotes.setChecked(profile.isRoutineIntervalNotesSwitchOn());


        // Each list is only overwritten when the profile has a value. A null keeps the current or
        // XML default value.
        String longValue = profile.getCalories();
        if (longValue != null)
            calorieListPref.setValue(longValue);
        longValue = profile.getElapsedTime();
        if (longValue != null)
            elapsedListPref.setValue(longValue);

        longValue = profile.getDistance();
        if (longValue != null)
            distanceListPref.setValue(longValue);

        // The zone coaching list is only updated when a zone coaching time value exists. The value it
        // receives comes from getZoneCoachingTime.
        longValue = profile.getZoneCoachingTime();
        if (longValue != null)
            workoutZoneCoaching.setValue(longValue);

        // The summary describes the custom audio trigger kept in the profile for this workout
        // type.
        workoutCustomAudio.setSummary(profile.getCustomAudioTrigger(VoicePrefsActivity.this));

        timeSwitch.setChecked(profile.isTimeSwitchOn());
        distanceSwitch.setChecked(profile.isDistanceSwitchOn());
        caloriesSwitch.setChecked(profile.isCaloriesSwitchOn());

        // Current and Max BPM
        currentBPMSwitch.setChecked(profile.isCurrentBPMSwitchOn());
        averageBPMSwitch.setChecked(profile.isAverageBPMSwitchOn());

        currentMaxBPMSwitch.setChecked(profile.isCurrentMaxBPMSwitchOn());
        averageMaxBPMSwitch.setChecked(profile.isAverageMaxBPMSwitchOn());

        // Cadence, Speed, Watts
        currentPaceSwitch.setChecked(profile.isCurrentPaceSwitchOn());
        averagePaceSwitch.setChecked(profile.isAveragePaceSwitchOn());

        currentCadenceSwitch.setChecked(profile.isCurrentCadenceSwitchOn());
        averageCadenceSwitch.setChecked(profile.isAverageCadenceSwitchOn());

        currentWattsSwitch.setChecked(profile.isCurrentWattsSwitchOn());
        averageWattsSwitch.setChecked(profile.isAverageWattsSwitchOn());

        currentSpeedSwitch.setChecked(profile.isCurrentSpeedSwitchOn());
        averageSpeedSwitch.setChecked(profile.isAverageSpeedSwitchOn());

        // Interval Switches
        intervalSpeedSwitch.setChecked(profile.isIntervalSpeedSwitchOn());
        intervalDistanceSwitch.setChecked(profile.isIntervalDistanceSwitchOn());

        // Advanced coaching options need a premium membership and the advanced voice
        if(!MembershipAccess.isLegacyOrPremiumMember(VoicePrefsActivity.this) || !getString(R.string.pref_gender_values_advanced).equals(DeviceConfig.getInstance(getApplicationContext()).getVoiceType())) {
            zoneNameSwitch.setChecked(false);
            workoutTotalsSwitch.setChecked(false);
        }


    }

    @Override
    protected void onPause() {
        // Nothing beyond the base class behaviour happens on pause.
        super.onPause();
    }


    @Override
    protected void onDestroy() {
        // Ends the tracking that onCreate started under the same simple class name.
        super.onDestroy();

        // Track this activity
        AppAnalyticsManager.getInstance().finishTrackingActivity(getClass().getSimpleName());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // The home button closes this screen and returns to the previous one.
                finish();
                return false;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the URL with ACTION_VIEW, which hands it to whatever app handles that link, rather
     * than the in-app web view.
     */
    private void openBrowserIntent(String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(url));
        startActivity(browserIntent);
    }


    @Override
    protected int getPreferencesXMLResource() {
        // The XML resource that declares the keys looked up with findPreference in onCreate.
        return R.xml.voice_preferences;
    }


    /**
     * Footer row with a custom layout. Its onClick does nothing, so the only click action is the
     * listener attached in refreshSensorList.
     */
    private class CustomPreference extends Preference {


        private SwitchCompat switchView;

        CustomPreference(Context context) {
            super(context);
            // The footer layout replaces the default preference row layout.
            setLayoutResource(R.layout.manage_voice_prefrence_footer);
        }

        @Override
        protected void onClick() {
            // Do nothing
        }

        @Override
        public void onBindViewHolder(PreferenceViewHolder holder) {
            // Binding only uses the default behaviour from the superclass.
            super.onBindViewHolder(holder);
        }
    }
}
