/*
 * Builds the settings screen for one workout type from the workout_preferences XML resource.
 * onCreatePreferences resolves the type from the "ViewType" argument and loads its WorkoutProfile
 * and AppConfig. It then finds each row by key, sets its title, summary and scaled icon, and
 * attaches click or change listeners. Most rows open another activity with the type id as the
 * "ViewType" extra, while the countdown and auto-pause rows edit the WorkoutProfile through
 * dialogs and rewrite their own summaries. The sensors row opens its activity through a result
 * launcher registered in onCreate, and an OK result rebuilds that row. onResume redraws the voice
 * and lap icons, whose settings are edited in other activities.
 */
package com.elvalio.app.activity.workout.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.codetroopers.betterpickers.numberpicker.NumberPickerBuilder;
import com.codetroopers.betterpickers.numberpicker.NumberPickerDialogFragment;
import com.elvalio.app.R;
import com.elvalio.app.activity.dashboard.DashboardListActivity;
import com.elvalio.app.activity.routine.RoutesAndRoutinesActivity;
import com.elvalio.app.activity.schedule.ScheduleActivity;
import com.elvalio.app.activity.sensors.MySensorsActivity;
import com.elvalio.app.activity.settings.LapPrefsActivity;
import com.elvalio.app.activity.settings.VoicePrefsActivity;
import com.elvalio.app.activity.targetzones.ZoneSettingsActivity;
import com.elvalio.app.activity.upgrades.MyUpgradesActivity;
import com.elvalio.app.activity.workout.ManualEntryActivity;
import com.elvalio.app.app.ActivityConfig;
import com.elvalio.app.app.AppConfig;
import com.elvalio.app.app.Config;
import com.elvalio.app.app.FDTheme;
import com.elvalio.app.view.CustomWorkoutSensorPreference;
import com.elvalio.app.widgets.UpgradeInfoAlert;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.commerce.MembershipAccess;
import com.elvalio.kit.profile.WorkoutProfile;
import com.elvalio.kit.workout.WorkoutManager;
import com.elvalio.kit.workout.WorkoutTypeDef;
import com.elvalio.kit.workout.WorkoutTypeDefManager;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

public class WorkoutPreferenceFragment extends PreferenceFragmentCompat
{
    /**
     * Resolved from the "ViewType" argument; most listeners and lookups below dereference it, so
     * the fragment is built with that argument set.
     */
    private WorkoutTypeDef workoutType;
    /**
     * App-wide config; supplies and stores the live tracking flag behind the switch row.
     */
    private AppConfig config;
    private ActivityConfig activityConfig;

    /**
     * Rows are kept as fields because the anonymous listeners and onResume update their summaries
     * and icons after onCreatePreferences has returned.
     */
    private Preference launchRoutesAndRoutines, youtubeWorkouts, manualWorkoutEntry, voiceFeedback, laps, dashboards,
            autoPauseSetting, liveTracking, schedule, quickStartCountdown, myTargetZones;
    ;

    /**
     * Settings store fetched for this workout type's id; it is read for the row summaries and
     * written by the countdown and auto-pause dialogs.
     */
    private WorkoutProfile  workoutProfile;

    public final static int MY_SENSORS_ACTIVITY_REQUEST_CODE = 254;
    /**
     * Created in onCreate and handed to the sensors row; its callback runs refreshSensorList again
     * when MySensorsActivity returns RESULT_OK.
     */
    private ActivityResultLauncher<Intent> refreshSensorListResultLauncher;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        // registerForActivityResult must be called before the fragment reaches STARTED, so the
        // launcher is created here in onCreate rather than from a click handler, and before
        // super.onCreate, whose onCreatePreferences hands it to the sensors row.
        setUpActivityResultLauncher();
        super.onCreate(savedInstanceState);
    }

    /**
     * PreferenceFragmentCompat calls this from its own onCreate, so it runs after the launcher
     * exists.
     */
    @Override
    public void onCreatePreferences(Bundle bundle, String s)
    {
        // The preference tree is inflated first because every findPreference below searches it.
        addPreferencesFromResource(R.xml.workout_preferences);
        
        if(getArguments() != null)
        {
            Bundle args = getArguments();
            if(args.containsKey("ViewType"))
            {
                int type = args.getInt("ViewType");
                workoutType = WorkoutTypeDefManager.getWorkoutTypeDefinition(type);
            }
        }

        // Fetched by the type's id, so each workout type keeps its own countdown, auto-pause,
        // voice and lap values.
        workoutProfile = WorkoutProfile.getInstance(getContext(), workoutType.getWorkoutType());

        // The page name is built from the type; a page name of "run" would be logged as
        // "/run_workoutSettings".
        AppAnalyticsManager.getInstance().trackPageView(String.format("/%s_workoutSettings", workoutType.getAnalyticsPageName()));
        config = Config.appConfig();
        activityConfig = Config.activityConfig(workoutType.getWorkoutType());

        launchRoutesAndRoutines = findPreference("routesAndRoutine");
        // Indoor-only types get the routines title; all other types get the routes and routines
        // title.
        if (workoutType.isWorkoutTypeDefinitionIndoorsOnly())
        {
            launchRoutesAndRoutines.setTitle(getString(R.string.routines));
        } else
        {
            launchRoutesAndRoutines.setTitle(R.string.routes_and_routines);
        }
        setIcon(launchRoutesAndRoutines, R.drawable.custom_routines);

        youtubeWorkouts = findPreference("youtubeWorkout");

        // In the spin build the row is titled classes and shown only for spinning types, and other
        // builds always show it. The cardio check below then forces it visible whatever the spin
        // branch decided.
        if(AppBuild.isISpinBuild())
        {
            youtubeWorkouts.setTitle(getString(R.string.classes));
            setIcon(youtubeWorkouts, FDTheme.isDarkTheme() ? R.drawable.icon_spin_white : R.drawable.icon_spin_black);
            youtubeWorkouts.setVisible(workoutType.isWorkoutTypeDefinitionSpinning());

        } else
        {
            setIcon(youtubeWorkouts, R.drawable.youtube_icon);
            youtubeWorkouts.setVisible(true);
        }

        if (AppBuild.isICardioBuild())
        {
            youtubeWorkouts.setVisible(true);
        }


        manualWorkoutEntry = (Preference)findPreference("manualWorkoutEntry");
        manualWorkoutEntry.setTitle(R.string.manual_entry);
        setIcon(manualWorkoutEntry, R.drawable.manual_entry_button);

        // The XML row is a switch, so the cast sets its checked state from AppConfig and the row
        // mirrors the stored flag each time the screen is built.
        liveTracking = (Preference) findPreference("liveTracking");
        setIcon(liveTracking, R.drawable.live_tracking_icon);
        ((SwitchPreferenceCompat)liveTracking).setChecked(config.liveTrackingEnabled());

        // Premium members have the summary blanked; everyone else keeps the summary from the XML.
        if(MembershipAccess.isPremiumMember(getContext())) // hide if premium
            liveTracking.setSummary("");

        dashboards = findPreference("Dashboards");
        setIcon(dashboards, R.drawable.dashboards_icon);

        voiceFeedback = findPreference("voiceFeedback");

        laps = findPreference("laps");

        schedule = findPreference("schedule");
        setIcon(schedule, R.drawable.settings_calendar);

        autoPauseSetting = findPreference("autoPauseSetting");

        // The stored auto-pause value in seconds is turned into a string and looked up in the
        // values array, and the label at the same index is shown. For example, a stored 5 matches
        // "5", and if that sits at index 2 the label at index 2 becomes the summary. The two
        // arrays must stay parallel and the stored value must be one of the listed values, because
        // indexOf gives -1 for a missing one and get(-1) throws.
        int setting = workoutProfile.getAutoPauseSetting();
        List<String> items = Arrays.asList(getResources().getStringArray(R.array.auto_pause_options));
        List<String> values = Arrays.asList(getResources().getStringArray(R.array.auto_pause_options_values_secs));
        autoPauseSetting.setSummary(items.get(values.indexOf(setting + "")));
        setIcon(autoPauseSetting, R.drawable.settings_auto_pause);

        quickStartCountdown = findPreference("quickStartCountdown");
        // The summary reads as the count plus the seconds string, for example 10 followed by that
        // string.
        quickStartCountdown.setSummary(workoutProfile.getCountdownTimerSeconds() + " " + getString(R.string._seconds));
        setIcon(quickStartCountdown, R.drawable.settings_countdown);


        myTargetZones = findPreference("myTargetZones");
        setIcon(myTargetZones, R.drawable.settings_my_heartzones);

        // Listeners are attached only after every row field above has been assigned, since the
        // listeners read those fields.
        setPreferenceClickListeners();


        if (AppBuild.isISpinBuild()) {
            PreferenceCategory launchWorkoutCategory = (PreferenceCategory) findPreference("launchWorkoutCategory");
        }
        // Configures the sensors row the first time; the result launcher callback repeats this
        // later.
        refreshSensorList();
    }


    /**
     * Voice and lap settings are changed in VoicePrefsActivity and LapPrefsActivity, which are
     * opened from this screen, so the on and off icons are chosen again from the profile each time
     * the user returns.
     */
    @Override
    public void onResume() {
        super.onResume();
        int masterVoiceIcon = workoutProfile.isMasterSwitchOn() ? R.drawable.voice_alerts_on : R.drawable.voice_alerts_off;
        setIcon(voiceFeedback, masterVoiceIcon);
        int lapIcon = workoutProfile.isLapScreenOn() ? R.drawable.lap_small_button_on : R.drawable.lap_small_button;
        setIcon(laps, lapIcon);
    }

    /**
     * Decodes the drawable resource to a bitmap and scales it to a square of the navigation icon
     * size, so rows show icons of equal size whatever the source dimensions. BitmapFactory returns
     * null for resources it cannot decode as a bitmap, such as vector XML, and those rows get a
     * transparent icon instead.
     */
    protected void setIcon(Preference preference, int resourceId) {
        int s = getPreferenceIconSize();
        Bitmap bm = BitmapFactory.decodeResource(getResources(), resourceId);
        if (bm != null) {
            Bitmap rbm = Bitmap.createScaledBitmap(bm, s, s, true);
            Drawable drawable = new BitmapDrawable(getResources(), rbm);
            preference.setIcon(drawable);
        } else {
            preference.setIcon(android.R.color.transparent);
        }
    }

    /**
     * getDimension returns pixels for the current density as a float, and the cast truncates; a
     * 24dp dimension at density 2.0 gives 48.
     */
    protected int getPreferenceIconSize() {
        return (int) getResources().getDimension(R.dimen.design_navigation_icon_size);
    }

    private void setPreferenceClickListeners() {
        launchRoutesAndRoutines.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Members who are neither legacy nor premium see the upgrade alert instead.
                // Returning false reports the click as unhandled, and nothing is opened.
                if(!MembershipAccess.isLegacyOrPremiumMember(getActivity()))
                {
                    int dialogTheme = FDTheme.isDarkTheme() ? R.style.Notes_Editor_Dialog_Dark : R.style.Notes_Editor_Dialog;
                    UpgradeInfoAlert dialog = UpgradeInfoAlert.newInstance(getActivity(), dialogTheme);
                    dialog.setFeatureInfoLink("https://support.example/tips-and-how-tos/routes-routines");
                    dialog.setFeatureIcon(R.drawable.custom_routines);
                    dialog.setFeatureName(getString(R.string.routes_and_routines));

                    dialog.show();
                    return false;
                }

                AppAnalyticsManager.getInstance().trackPageView(String.format("/%s_routesAndRoutine", workoutType.getAnalyticsPageName()));

                // Yields a path of the form "Carousel/<photo name>", used as the background of the
                // opened screen.
                String photoName = String.format("Carousel/%s", workoutType.getCarouselPhotoName());
                Intent intent = new Intent(getContext(), RoutesAndRoutinesActivity.class);
                intent.putExtra("ViewType", workoutType.getWorkoutType());
                intent.putExtra("background_image_path", photoName);
                startActivity(intent);
                return true;
            }
        });

        // Opens the same activity as the routes row, told apart by the youTubeVideo extra. This
        // row has no membership check.
        youtubeWorkouts.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                String photoName = String.format("Carousel/%s", workoutType.getCarouselPhotoName());
                Intent intent = new Intent(getContext(), RoutesAndRoutinesActivity.class);
                intent.putExtra("ViewType", workoutType.getWorkoutType());
                intent.putExtra("youTubeVideo", true);
                intent.putExtra("background_image_path", photoName);
                startActivity(intent);
                return true;
            }
        });

        manualWorkoutEntry.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AppAnalyticsManager.getInstance().trackPageView(String.format("/%s_manualWorkoutEntry", workoutType.getAnalyticsPageName()));
                Intent intent = new Intent(getContext(), ManualEntryActivity.class);
                intent.putExtra("ViewType", workoutType.getWorkoutType());
                startActivity(intent);
                return true;
            }
        });

        liveTracking.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // For non-premium users the upgrades screen opens, and returning false rejects the
                // change so the switch keeps its old state.
                if(!MembershipAccess.isPremiumMember(getContext()))
                {
                    Intent intent = new Intent(getContext(), MyUpgradesActivity.class);
                    startActivity(intent);
                    return false;
                }
                // handle live tracking
                final boolean enabled = (Boolean) newValue;
                // The new state is written to AppConfig, which onCreatePreferences reads to set
                // the switch the next time the screen is built.
                config.setLiveTrackingEnabled(enabled);
                return true;
            }
        });

        dashboards.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Sets up a workout of this type through WorkoutManager before the dashboard list
                // opens.
                WorkoutManager.getInstance(getActivity()).setupWorkout(workoutType, true, null);
                Intent intent = new Intent(getContext(), DashboardListActivity.class);
                intent.putExtra("ViewType", workoutType.getWorkoutType());
                startActivity(intent);
                return true;
            }
        });

        voiceFeedback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getContext(), VoicePrefsActivity.class);
                intent.putExtra("ViewType", workoutType.getWorkoutType());
                startActivity(intent);
                return true;
            }
        });

        laps.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getContext(), LapPrefsActivity.class);
                intent.putExtra("ViewType", workoutType.getWorkoutType());
                startActivity(intent);
                return true;
            }
        });


        // Unlike the other rows, this one sends no "ViewType" extra, only the background path and
        // the from_schedule_activity flag.
        schedule.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                String photoName = String.format("Carousel/%s", workoutType.getCarouselPhotoName());
                Intent intent = new Intent(getContext(), ScheduleActivity.class);
                intent.putExtra("background_image_path", photoName);
                intent.putExtra("from_schedule_activity", true);
                startActivity(intent);
                return true;
            }
        });


        quickStartCountdown.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The picker is shown through the child fragment manager, so it belongs to this
                // fragment. It is limited to 0 to 300 with the sign and decimal keys hidden, so
                // only whole seconds in that range can be entered.
                new NumberPickerBuilder()
                        .setFragmentManager(getChildFragmentManager())
                        .setStyleResId(FDTheme.isDarkTheme() ? R.style.NumberPicker_Dark : R.style.NumberPicker)
                        .setMinNumber(BigDecimal.valueOf(0))
                        .setMaxNumber(BigDecimal.valueOf(300))
                        .setPlusMinusVisibility(View.INVISIBLE)
                        .setDecimalVisibility(View.INVISIBLE)
                        .setLabelText(getString(R.string.seconds_label))
                        .addNumberPickerDialogHandler(new NumberPickerDialogFragment.NumberPickerDialogHandlerV2()
                        {
                            @Override
                            public void onDialogNumberSet(int reference, BigInteger number, double decimal, boolean isNegative, BigDecimal fullNumber)
                            {
                                // number holds the whole part of the entry; within 0 to 300
                                // intValue is exact. The value is saved to the profile and then
                                // echoed into the row summary.
                                int countdownSeconds = number.intValue();

                                workoutProfile.setCountdownTimerSeconds(countdownSeconds);

                                quickStartCountdown.setSummary(countdownSeconds + " " + getString(R.string._seconds));
                            }
                        })
                        .show();

                return true;
            }
        });

        autoPauseSetting.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The arrays and the current setting are read again on each click, so the dialog
                // always preselects the stored value. An index of -1 from indexOf leaves no item
                // checked.
                final List<String> items = Arrays.asList(getResources().getStringArray(R.array.auto_pause_options));
                final List<String> values = Arrays.asList(getResources().getStringArray(R.array.auto_pause_options_values_secs));
                int setting = workoutProfile.getAutoPauseSetting();
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                int index = values.indexOf(setting + "");
                builder.setSingleChoiceItems(new ArrayAdapter<String>(getContext(),
                                R.layout.checked_text_view_auto_sync, android.R.id.text1, items), index,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the tapped position in items, and the same position in
                                // values holds its seconds as a string. The value is parsed and
                                // saved, the summary is set to that label, and the dialog is
                                // dismissed, so a single tap commits the choice.
                                int value = Integer.parseInt(values.get(which));
                                workoutProfile.setAutoPauseSetting(value);
                                autoPauseSetting.setSummary(items.get(which));
                                dialog.dismiss();
                            }
                        	});
                AlertDialog dialog = builder.create();
                dialog.show();
                return true;
            }
        });

        myTargetZones.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                    // Legacy and premium members open zone settings; others get the upgrade alert.
                    // Unlike the routes row, this listener returns true in both cases.
                    if(MembershipAccess.isLegacyOrPremiumMember(getContext()))
                    {
                        Intent intent = new Intent(getContext(), ZoneSettingsActivity.class);
                        intent.putExtra("ViewType", workoutType.getWorkoutType());
                        startActivity(intent);
                    } else {
                        // Display upgrade dialog
                        int dialogTheme = FDTheme.isDarkTheme() ? R.style.Notes_Editor_Dialog_Dark : R.style.Notes_Editor_Dialog;
                        UpgradeInfoAlert dialog = UpgradeInfoAlert.newInstance(getContext(), dialogTheme);
                        dialog.setFeatureInfoLink("https://support.example/tips-and-how-tos/advanced-charts-zones-analysis");
                        dialog.setFeatureIcon(R.drawable.heart_zones_settings);
                        dialog.setFeatureName(getString(R.string.advanced_charts_zones_analysis));

                        dialog.show();
                    }
                return true;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the analytics tracking entry keyed by this class's simple name,
        // "WorkoutPreferenceFragment".
        AppAnalyticsManager.getInstance().finishTrackingActivity(this.getClass().getSimpleName());
    }

    /**
     * Runs once from onCreatePreferences and again after each OK result from MySensorsActivity.
     * Each run passes the type and the launcher to the row again and replaces its click listener.
     * If the XML has no "sensorsCategory" row, it does nothing.
     */
    private void refreshSensorList()
    {
        CustomWorkoutSensorPreference sensors = (CustomWorkoutSensorPreference) findPreference("sensorsCategory");
        if(sensors != null)
        {
            sensors.setWorkoutType(workoutType);
            sensors.setRefreshSensorListResultLauncher(refreshSensorListResultLauncher);
            setIcon(sensors, R.drawable.settings_my_sensors);
            sensors.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    Intent intent = new Intent(getContext(), MySensorsActivity.class);
                    intent.putExtra("ViewType", workoutType.getWorkoutType());
                    // Started through the launcher rather than startActivity, so that the
                    // activity's result reaches the callback registered in
                    // setUpActivityResultLauncher.
                    refreshSensorListResultLauncher.launch(intent);
                    return true;
                }
            });
        }
    }


	private void setUpActivityResultLauncher()
	{
		// Registration ties the launcher to this fragment's lifecycle; the callback runs on this
		// fragment once the launched activity finishes.
		refreshSensorListResultLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				new ActivityResultCallback<ActivityResult>()
				{
					@Override
					public void onActivityResult(ActivityResult result)
					{
						// Only RESULT_OK rebuilds the sensors row; a cancelled result leaves it as
						// it was.
						if(result.getResultCode() == Activity.RESULT_OK)
						{
							refreshSensorList();
						}
						}
				}
		);

	}
}
