/*
 * Shows the in-workout options screen and writes each change straight into the profile and config
 * objects for one workout type. onCreate reads the workout type and live-tracking session id from
 * the intent. It points the inherited fragment's preference manager at that workout type's private
 * shared-preferences file and fetches the Profile, WorkoutProfile and ActivityConfig instances.
 * onResume syncs the volume slider with the music stream and then calls setUpPreferences, which
 * loads each row's state from those objects and attaches listeners that write back at once. The
 * lap row sets result code 1 and closes the screen; the Up button only closes it.
 */
package com.elvalio.app.activity.workout.active;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.codetroopers.betterpickers.numberpicker.NumberPickerBuilder;
import com.codetroopers.betterpickers.numberpicker.NumberPickerDialogFragment;
import com.elvalio.app.R;
import com.elvalio.app.activity.BasePreferenceActivity;
import com.elvalio.app.activity.settings.VoicePrefsActivity;
import com.elvalio.app.app.ActivityConfig;
import com.elvalio.app.app.Config;
import com.elvalio.app.app.FDTheme;
import com.elvalio.app.model.livetracking.LiveActivity;
import com.elvalio.app.model.livetracking.LiveActivityFactory;
import com.elvalio.app.util.LockOrientation;
import com.elvalio.app.widgets.ThemedSnackbar;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.profile.WorkoutProfile;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

public class InWorkoutSettingsActivity extends BasePreferenceActivity {
	private static final String TAG = "InWorkoutSettingsActivity";
	private Profile profile;
	private ActivityConfig activityConfig;
	private WorkoutProfile workoutProfile;
    private AudioManager audioManager;
    /**
     * Music-stream volume; re-read on every resume and overwritten by the slider listener just
     * before it is applied.
     */
    private int currentVolume;
	/**
	 * Picks the preferences file, the WorkoutProfile and the ActivityConfig; it stays 0 when the
	 * ViewType extra is absent.
	 */
	private int workoutType;
    private SeekBarPreference volumeControlPref;
	private SwitchPreferenceCompat voiceFeedbackMasterSwitch;
	public Preference autoScrollDelay;
    public SwitchPreferenceCompat autoScrollEnabled;
    public Preference autoPauseEnabled;
    private Preference shareLiveTracking;
    /**
     * Null unless the intent carries both ViewType and sessionId; while null, the share row shows
     * a connecting toast instead of the share prompt.
     */
    private String sessionId;
    PreferenceManager prefMgr;
	/**
	 * Holds the auto-pause value read when setUpPreferences last ran; switching auto-pause off
	 * does not change it, so switching back on can restore it.
	 */
	public int currentAutoPauseSetting;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppAnalyticsManager.getInstance(getApplication()).startTrackingActivity(getClass().getSimpleName());
		// Both extras are read only when ViewType is present.
		if(this.getIntent().hasExtra("ViewType")) {
			this.workoutType = this.getIntent().getExtras().getInt("ViewType");
			sessionId = this.getIntent().getExtras().getString("sessionId");
		}

		this.getSupportActionBar().setTitle(this.getString(R.string.options));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        audioManager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
        prefMgr = fragment.getPreferenceManager();
        volumeControlPref = fragment.findPreference("voiceFeedbackVolume");
		this.profile = Profile.getInstance(getApplicationContext());
		this.workoutProfile = WorkoutProfile.getInstance(getApplicationContext(), workoutType);
		String pref = workoutProfile.getStringForWorkoutType(this.workoutType);
		// Persisted preference values go to a separate private file for each workout type, named
		// by WorkoutProfile.
		prefMgr.setSharedPreferencesName(pref);
		prefMgr.setSharedPreferencesMode(getApplicationContext().MODE_PRIVATE);
		this.activityConfig = Config.activityConfig(this.workoutType);

		autoScrollEnabled = fragment.findPreference("autoScrollEnabled");
		autoScrollDelay = fragment.findPreference("autoScrollDelay");
		// The delay row is disabled whenever the auto-scroll switch is off.
		autoScrollDelay.setDependency("autoScrollEnabled");
		autoPauseEnabled = fragment.findPreference("autoPauseEnabled");
		shareLiveTracking = fragment.findPreference("shareLiveTracking");
		setIcon(shareLiveTracking,R.drawable.live_tracking_icon);
		if(LiveActivityFactory.isLiveTrackingEnabled()){
			shareLiveTracking.setVisible(true);
		}else{
			shareLiveTracking.setVisible(false);
		}
		shareLiveTracking.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// With a session id, a snackbar offers to share the session's tracking URL through
				// a chooser; without one, the user only gets a toast.
				if (sessionId != null) {
						ThemedSnackbar.showWithAction(fragment.getView(), "Live Tracking Session Active!", "Share Now?", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent sharingIntent = new Intent(Intent.ACTION_SEND);
							sharingIntent.setType("text/plain");
							sharingIntent.putExtra(Intent.EXTRA_TEXT, LiveActivity.getShareLiveTrackingUrlForSessionId(sessionId));
							startActivity(Intent.createChooser(sharingIntent, "Share Session using:"));
						}
					});
				}else{
					Toast.makeText(InWorkoutSettingsActivity.this, R.string.attempting_to_connect, Toast.LENGTH_LONG).show();
				}

				return false;
			}
		});

	}

    @Override
    protected int getPreferencesXMLResource() {
        return R.xml.in_workout_preferences;
    }

	@Override
	protected void onResume() {
		super.onResume();
		AppAnalyticsManager.getInstance().trackPageView("/inWorkoutOptionsGear");
		// Re-applied on each resume so the saved orientation lock holds after returning from
		// another screen.
		LockOrientation.setRequestedOrientation(activityConfig.lockOrientation(),this);
		currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// The max is set before the value because SeekBarPreference clamps the value to its
		// current max; e.g. volume 12 against an old max of 10 would show as 10.
		volumeControlPref.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		volumeControlPref.setValue(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		volumeControlPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The slider yields an Integer between 0 and the stream max; the volume flag stops
				// the system from playing its own sound or vibration when the level changes.
				Integer volume= (Integer)newValue;
				DebugLog.i(TAG,"volume level "+volume+" out of "+audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
				currentVolume=volume;
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
				return true;
			}
		});
		// Runs on every resume, so rows reflect changes made on other screens, and each listener
		// replaces the one set before.
		setUpPreferences();
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		AppAnalyticsManager.getInstance().finishTrackingActivity(getClass().getSimpleName());
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			return false;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

    /**
     * Loads each row from ActivityConfig, Profile or WorkoutProfile and attaches listeners that
     * save changes at once, so no separate save step exists.
     */
    private void setUpPreferences() {
        
    	
    	Preference btnPref = fragment.findPreference("lap");
    	btnPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				AppAnalyticsManager.getInstance().trackEvent("ButtonClick","lapButtonTap", "", 0);
				// result code 1 tells the workout screen to record a lap
				setResult(1);
				finish();
				return false;
			}
		});

    	
    	SwitchPreferenceCompat daylightPref = (SwitchPreferenceCompat)fragment.findPreference("daylightEnabled");
		// The switch means dark theme, so it is the inverse of daylight mode: with daylight on it
		// shows unchecked; checking it passes true, which turns daylight off and dark theme on.
		daylightPref.setChecked(!profile.isDaylightEnabled());
		fragment.findPreference("daylightEnabled").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				DebugLog.i(TAG,"daylight mode clicked");
				boolean useDarkTheme = (Boolean)newValue;
				profile.setDaylightEnabled(!useDarkTheme);
				DeviceConfig.getInstance().setDarkTheme(useDarkTheme);
				AppAnalyticsManager.getInstance().trackEvent("ButtonClick",
						useDarkTheme?
								"daylightModeOn" : "daylightModeOff", "", 0);
				return true;
			}
		});
		
		ListPreference lockOrientationPref = (ListPreference)fragment.findPreference("lockOrientation");
		
		// The shown value comes from ActivityConfig; a change is saved there and the orientation
		// is applied at once.
		lockOrientationPref.setValue(activityConfig.lockOrientation());
		fragment.findPreference("lockOrientation").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String value =(String)newValue;
				activityConfig.setLockOrientation(value);
				LockOrientation.setRequestedOrientation(value,InWorkoutSettingsActivity.this);
				return true;
			}
		});
		
		// The switch summary shows the delay when auto scroll is on, e.g. delay 10 gives "10" plus
		// the seconds string, and otherwise the off text.
		autoScrollEnabled.setChecked(activityConfig.getAutoScrollEnabled());
		if (activityConfig.getAutoScrollEnabled()) {
			autoScrollEnabled.setSummary(String.format("%s %s", String.valueOf(activityConfig.getAutoScrollDelay()),
					getString(R.string._seconds)));
		} else {
			autoScrollEnabled.setSummary(getString(R.string.off));
		}
		autoScrollEnabled.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				DebugLog.i(TAG,"auto scroll clicked");
				activityConfig.setAutoScrollEnabled((Boolean)newValue);
				if (activityConfig.getAutoScrollEnabled()) {
					autoScrollEnabled.setSummary(String.format("%s %s", String.valueOf(activityConfig.getAutoScrollDelay()),
							getString(R.string._seconds)));
				} else {
					autoScrollEnabled.setSummary(getString(R.string.off));
				}
				return true;
			}
		});
		
		String existingDelay = String.valueOf(activityConfig.getAutoScrollDelay());
		autoScrollDelay.setSummary(String.format("%s " + getString(R.string._seconds), existingDelay));
		autoScrollDelay.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				// The picker only accepts whole seconds from 0 to 300, with no sign or decimal
				// point.
				NumberPickerBuilder npb = new NumberPickerBuilder()
						.setFragmentManager(getSupportFragmentManager())
						.setStyleResId(FDTheme.isDarkTheme()? R.style.NumberPicker_Dark:  R.style.NumberPicker)
						.setMinNumber(BigDecimal.valueOf(0))
						.setMaxNumber(BigDecimal.valueOf(300))
						.setPlusMinusVisibility(View.INVISIBLE)
						.setDecimalVisibility(View.INVISIBLE)
						.setLabelText(getString(R.string.seconds_label))
						.addNumberPickerDialogHandler(new NumberPickerDialogFragment.NumberPickerDialogHandlerV2() {
							@Override
							public void onDialogNumberSet(int reference, BigInteger number, double decimal,
							                              boolean isNegative, BigDecimal fullNumber) {
								int delay = number.intValue();
								DebugLog.i(TAG,"auto scroll delay clicked");
								// A delay of 0 turns auto scroll off in both the config and the
								// switch. setChecked does not call the switch's change listener,
								// so the config is updated directly here.
								if (delay == 0) {
									activityConfig.setAutoScrollEnabled(false);
									autoScrollEnabled.setChecked(false);
									autoScrollEnabled.setSummary(getString(R.string.off));
								}
								// The delay is stored even when it is 0.
								activityConfig.setAutoScrollDelay(delay);
								autoScrollDelay.setSummary(String.format("%s %s", String.valueOf(delay), getString(R.string._seconds)));
								// The switch summary follows a nonzero delay only while auto
								// scroll is on, e.g. 45 with auto scroll on shows 45 seconds on
								// both rows.
								if (delay != 0 && activityConfig.getAutoScrollEnabled()) {
									autoScrollEnabled.setSummary(String.format("%s %s", String.valueOf(delay), getString(R.string._seconds)));
								}

							}
						});
				npb.show();

				return true;
			}
		});

		final SwitchPreferenceCompat autoPauseSetting = (SwitchPreferenceCompat) fragment.findPreference("autoPauseEnabled");
		currentAutoPauseSetting = workoutProfile.getAutoPauseSetting();
		autoPauseSetting.setChecked(currentAutoPauseSetting>0);
		// The label is found by matching the stored value's position in the values array, so both
		// arrays must stay in the same order and every stored value must appear in the values
		// array.
		autoPauseSetting.setSummary(Arrays.asList(getResources().getStringArray(R.array.auto_pause_options)).get(Arrays.asList(getResources().getStringArray(R.array.auto_pause_options_values_secs)).indexOf(currentAutoPauseSetting+"")));
		autoPauseEnabled.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				DebugLog.i(TAG,"auto scroll clicked");
				boolean isAutoPauseOn = (Boolean) newValue;
				if(isAutoPauseOn){
					// Switching on restores the value read when setUpPreferences last ran, or the
					// first option after off when that value was off.
					workoutProfile.setAutoPauseSetting(currentAutoPauseSetting > 0 ? currentAutoPauseSetting : Integer.parseInt(getResources().getStringArray(R.array.auto_pause_options_values_secs)[1]));
					// The summary is built from the value read back from the profile, using the
					// same lookup by position.
					int newAutoPauseSetting = workoutProfile.getAutoPauseSetting();
					final List<String> optionLabels = Arrays.asList(getResources().getStringArray(R.array.auto_pause_options));
					List<String> optionValues = Arrays.asList(getResources().getStringArray(R.array.auto_pause_options_values_secs));
					autoPauseSetting.setSummary(optionLabels.get(optionValues.indexOf("" + newAutoPauseSetting)));
				}else{
					// Off is stored as 0.
					workoutProfile.setAutoPauseSetting(0);
					autoPauseSetting.setSummary(getString(R.string.off));
				}
				return true;
			}
		});

		voiceFeedbackMasterSwitch = fragment.findPreference("enableFeedback");
		// The initial state comes from WorkoutProfile, but changes are written to ActivityConfig,
		// and WorkoutProfile is told that voice settings changed.
		voiceFeedbackMasterSwitch.setChecked(workoutProfile.isMasterSwitchOn());
		voiceFeedbackMasterSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean newValueBool = (boolean) newValue;
				activityConfig.setVoiceFeedbackEnabled(newValueBool);
				voiceFeedbackMasterSwitch.setChecked(newValueBool);
				workoutProfile.setVoiceProfileChanged(true);
				return true;
			}
		});

    	Preference voiceFeedbackPref = fragment.findPreference("voiceFeedback");
    	voiceFeedbackPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent feedbackIntent = new Intent(getApplicationContext(), VoicePrefsActivity.class);
				// Passes the same workout type on, so the voice settings edited there belong to
				// this workout type.
				feedbackIntent.putExtra("ViewType", workoutType);
				startActivity(feedbackIntent);
				return false;
			}
		});
	}

}
