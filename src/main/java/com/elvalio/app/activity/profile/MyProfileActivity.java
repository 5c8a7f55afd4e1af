/*
 * Shows and edits the user's profile as a preference screen stored in a private shared-preferences
 * file, and links out to account, membership, heart-zone, weight and legal pages. onCreate binds
 * the rows and their click handlers. onResume listens for changes to that file, redraws every row
 * from the Profile singleton and starts one background SyncTask; onPause stops listening. When a
 * stored value changes, onSharedPreferenceChanged compares it with the value cached at the last
 * redraw, marks the profile changed if they differ, redraws the affected rows, and restarts the
 * app after a language change the user made. Account deletion runs as confirm dialog, progress,
 * disable-account request, then a success dialog that clears local data and closes every activity.
 */
package com.elvalio.app.activity.profile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceManager;

import com.codetroopers.betterpickers.numberpicker.NumberPickerBuilder;
import com.codetroopers.betterpickers.numberpicker.NumberPickerDialogFragment;
import com.elvalio.app.R;
import com.elvalio.app.activity.BasePreferenceActivity;
import com.elvalio.app.activity.BirthDayPickerActivity;
import com.elvalio.app.activity.WebViewActivity;
import com.elvalio.app.activity.registration.AccountRecoverActivity;
import com.elvalio.app.activity.registration.ChangeEmailActivity;
import com.elvalio.app.activity.registration.LogoutActivity;
import com.elvalio.app.activity.targetzones.ZoneSettingsActivity;
import com.elvalio.app.activity.upgrades.MyUpgradesActivity;
import com.elvalio.app.api.Weblocker;
import com.elvalio.app.api.WeblockerResponse;
import com.elvalio.app.app.FDTheme;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.app.view.HeightPickerDialog;
import com.elvalio.app.voice.VoiceFeedback;
import com.elvalio.app.widgets.UpgradeInfoAlert;
import com.elvalio.kit.account.DisableAccountRequest;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.commerce.MembershipAccess;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.profile.PrefUtil;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.profile.WorkoutProfile;
import com.elvalio.kit.sensors.SensorList;
import com.elvalio.kit.util.AlertUtil;
import com.elvalio.kit.util.DateUtil;
import com.elvalio.kit.util.LocaleHelper;
import com.elvalio.kit.util.StringUtil;
import com.elvalio.kit.util.UnitsUtil;
import com.elvalio.kit.weblocker.SyncManager;
import com.elvalio.kit.weblocker.SyncStatusObject;
import com.elvalio.kit.workout.WorkoutHistory;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the shared-preference listener so it receives change callbacks for the profile file,
 * but only between onResume and onPause, which register and unregister it.
 */
public class MyProfileActivity extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "MyProfileActivity";


    private static final int BIRTHDAY_PICKER_CODE = 212;


    private static final String ELVALIO_PICTURE_URL = "https://activity-tracking.appspot.com/rpc/profileimage?deviceId=%s";

    private EditTextPreference namePref;
    private ListPreference genderPref;
    private Preference emailPref;
    private Preference birthdayPref;
    private Preference heightPref;
    private Preference weightPref;
    private ListPreference unitsPref;
    private Preference photoPref;
    private Preference membershipPref;
    private ListPreference languageSettingsPref;



    /**
     * Cached copy of the profile's unit choice, refreshed only by updateUnitsOfMeasurePreference;
     * the height and weight rows read it instead of asking the profile, so units must be refreshed
     * before those rows are drawn.
     */
    private boolean isUnitOfMeasureStandard;

    private Profile profile;
    private SyncManager syncManager;
    /**
     * Non-null while a sync is running. syncProfile starts a task only when this is null, and
     * onProfileSyncComplete and onDestroy set it back to null, so at most one sync is started from
     * this screen at a time.
     */
    private SyncTask task = null;

    /**
     * Each updatePhoto call adds a fresh target here, so overlapping loads each stay referenced
     * until their own load or fail callback removes them.
     */
    final Set<Target> protectedFromGarbageCollectorTargets = new HashSet<>();


    @Override
    protected int getPreferencesXMLResource() {
        return R.xml.my_profile;
    }


    /**
     * Key of the logout row in the preference XML; outside testing mode the row is removed from
     * the account category.
     */
    public static final String LOGOUT_KEY = "logoutAction";

    /**
     * These five fields hold the values shown at the last redraw; onSharedPreferenceChanged
     * compares them with the newly stored values before the matching update method overwrites
     * them.
     */
    private String name;
    private String gender;
    private String email;
    private String units;
    private String language;

    /**
     * Created in onCreate, because androidx requires result launchers to be registered before the
     * activity reaches the started state; launching from a click later is then allowed.
     */
    private ActivityResultLauncher<Intent> birthdayPickerResultLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppAnalyticsManager.getInstance(getApplication()).startTrackingActivity(getClass().getSimpleName());

        getSupportActionBar().setTitle(R.string.my_profile);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        profile = Profile.getInstance(this);

        // Pointing the fragment's manager at the same file that onResume listens on makes edits to
        // the Name, Gender, UnitOfMeasure and LanguageSettings rows land there and fire
        // onSharedPreferenceChanged.
        PreferenceManager preferenceManager = fragment.getPreferenceManager();
        preferenceManager.setSharedPreferencesName("digifit_profile_file");
        preferenceManager.setSharedPreferencesMode(MODE_PRIVATE);

        // Each key must exist in the my_profile XML, and the Name, Gender, UnitOfMeasure and
        // LanguageSettings rows must have the cast types, or these lines fail with a
        // ClassCastException.
        photoPref = fragment.findPreference("Photo");
        namePref = (EditTextPreference) fragment.findPreference("Name");
        emailPref = fragment.findPreference("EmailAddress");
        membershipPref = fragment.findPreference("Membership");
        genderPref = (ListPreference) fragment.findPreference("Gender");
        birthdayPref = fragment.findPreference("BirthDate");
        heightPref = fragment.findPreference("Height");
        weightPref = fragment.findPreference("Weight");
        unitsPref = (ListPreference) fragment.findPreference("UnitOfMeasure");
        languageSettingsPref = (ListPreference) fragment.findPreference("LanguageSettings");
        languageSettingsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // This flag marks a language change as user-driven so that only such a change
                // restarts the app. Returning true lets the ListPreference store the chosen value.
                isLanguagePrefChangedByUser = !newValue.equals(language);
                return true;
            }
        });
        // The section setup only attaches listeners; the birthday launcher is registered right
        // after, which is still before any row can be clicked.
        setupMyProfileSection();
        setupPrivacyPolicySection();
        setUpActivityResultLauncher();
    }

    private void setUpActivityResultLauncher() {
        birthdayPickerResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // A result other than RESULT_OK, or one without data, leaves the birth
                        // date unchanged. Otherwise the Calendar under "selected_date" is
                        // formatted by DateUtil and stored; the BirthDate branch of
                        // onSharedPreferenceChanged redraws the row when the stored value changes.
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            Intent data = result.getData();
                            if (data != null) {
                                Calendar selectedDate = (Calendar) data.getSerializableExtra("selected_date");
                                profile.setBirthDate(DateUtil.formatDate(selectedDate.getTime()));
                            }
                        }
                    }
                }
        );
    }



    @Override
    protected void onResume() {
        super.onResume();

        AppAnalyticsManager.getInstance().trackPageView("/myProfile");


        // Registered before the rows are redrawn so that any later profile write while the screen
        // is visible refreshes the matching row.
        getSharedPreferences("digifit_profile_file", MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);

        updatePhoto();
        updateNamePreference();
        updateEmailPreference();
        updateMembership();
        updateGenderPreference();
        updateBirthdayPreference();
        // Units are refreshed before height and weight because those two methods format with
        // isUnitOfMeasureStandard, which this call sets.
        updateUnitsOfMeasurePreference();
        updateHeightPreference();
        updateWeightPreference();
        updateLanguageSettings();

        // Starts a sync only if none is running; when it finishes, the photo is reloaded.
        syncProfile();
    }

    /**
     * Caches the language for later comparison, selects it in the list and uses the chosen entry's
     * label as the title. The stored value must match one of the list's entry values, since
     * getEntry returns null otherwise. For "Default" the title becomes the display name of the
     * device language in the current locale, so a device code of "fr" would show "French" on an
     * English UI.
     */
    private void updateLanguageSettings() {
        language = profile.getLanguageSettings();
        languageSettingsPref.setValue(language);
        languageSettingsPref.setSummary(getString(R.string.language));
        String name = languageSettingsPref.getEntry().toString();
        if(languageSettingsPref.getValue().equals("Default")){
            String deviceLanguageName =  new Locale(profile.getDeviceDefaultLanguage()).getDisplayLanguage();
            name = deviceLanguageName;
        }
        languageSettingsPref.setTitle(name);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so changes made while another screen is in
        // front do not reach this activity.
        getSharedPreferences("digifit_profile_file", MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppAnalyticsManager.getInstance().finishTrackingActivity(getClass().getSimpleName());

        // cancel(true) requests an interrupt of the worker thread; clearing the field drops the
        // reference held by this activity.
        if (null != task) {
            task.cancel(true);
            task = null;
        }
    }


    /******************************************************
     *
     * Handle action bar overlayed menu items
     *
     *******************************************************/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation just finishes this screen; every other item goes to the superclass, whose
        // result is returned.
        boolean status = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                status = super.onOptionsItemSelected(item);
                break;
        }
        return status;
    }


    /******************************************************
     *
     * syncProfile from Weblocker
     *	syncs the profile with Weblocker then updates the
     *  ui
     *
     *******************************************************/
    private void syncProfile() {
        DebugLog.i(TAG, "syncProfile()");
        if (null == task) {
            // execute returns the task itself, hence the cast; AsyncTask runs doInBackground on a
            // background thread.
            task = (SyncTask) new SyncTask().execute();
        }
    }



    /******************************************************
     *
     * onProfileSyncComplete()
     *	update the ui on weblocker sync complete
     *
     *******************************************************/
    private void onProfileSyncComplete() {
        DebugLog.i(TAG, "onProfileSyncComplete()");
        // Cleared first so that the next onResume can start a new sync.
        task = null;
        // reload the photo after the sync
        Profile.invalidateProfileImageCache();
        updatePhoto();
    }


    /******************************************************
     *
     * setupMyProfileSection()
     *  Initialize all listeners for the "My Profile" section
     *
     *******************************************************/
    private void setupMyProfileSection() {

        // change profile photo, enable only for elvalio users
        if (isElvalioProfilePhoto()) {
            // The photo row only becomes clickable when isElvalioProfilePhoto is true, that is,
            // when no Facebook profile is signed in.
            photoPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    onChangePhoto();
                    return true;
                }
            });
        }
        // In testing mode the logout row opens LogoutActivity; otherwise the row is removed from
        // the account category. Both branches expect the row and the category to exist in the XML.
        if(DeviceConfig.getInstance(this).isTestingMode()) {
            Preference logoutActionPref = fragment.findPreference(LOGOUT_KEY);
            logoutActionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AppAnalyticsManager.getInstance().trackPageView("/logoutActionInProfile");
                    Intent intent = new Intent(MyProfileActivity.this, LogoutActivity.class);
                    startActivity(intent);
                    return true;
                }
            });
        }else{
            PreferenceCategory accountCategory = (PreferenceCategory) fragment.findPreference("account_category");
            Preference logoutActionPref = fragment.findPreference(LOGOUT_KEY);
            accountCategory.removePreference(logoutActionPref);
        }

        // change email
        emailPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(MyProfileActivity.this, ChangeEmailActivity.class);
                startActivity(intent);
                return true;
            }
        });


        // membership
        membershipPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(MyProfileActivity.this, MyUpgradesActivity.class);
                startActivity(intent);
                return true;
            }
        });


        // birthday
        birthdayPref.setOnPreferenceClickListener(birthdayClickListener);

        // height
        heightPref.setOnPreferenceClickListener(heightClickListener);

        // weight
        weightPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // The URL is the "weights" path plus "?", then "device_id=<id>" only for
                // registered accounts, then the embed parameters appended as returned; for an
                // unregistered account the embed parameters follow "?" directly.
                String weightTitle = getString(R.string.weight);
                String weightUrlString = DeviceConfig.getInstance(MyProfileActivity.this)
                        .getURLStringWithPath("weights") + "?";
                if (ElvalioAccount.getInstance(MyProfileActivity.this).hasRegistered()) {
                    weightUrlString += "device_id=" +
                                       ElvalioAccount.getInstance(MyProfileActivity.this).getDeviceId();
                }
                weightUrlString += DeviceConfig.getInstance(MyProfileActivity.this).getEmbedParamsAsString();
                DebugLog.i(TAG, "launching: %s", weightUrlString);
                WebViewActivity.launch(MyProfileActivity.this, weightTitle, weightUrlString);
                return true;
            }
        });



        // heart zones
        Preference heartrateSettingsPreference = fragment.findPreference("zonesAction");
        heartrateSettingsPreference.setIcon(R.drawable.settings_my_heartzones);
        heartrateSettingsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Legacy or premium members open zone settings, with the last workout selection
                // passed as "ViewType" unless it is stored as -1; everyone else gets an upgrade
                // alert themed for dark or light mode.
                if (MembershipAccess.isLegacyOrPremiumMember(MyProfileActivity.this)) {
                    Intent intent = new Intent(MyProfileActivity.this, ZoneSettingsActivity.class);
                    if (PrefUtil.getInt(getApplicationContext(),"lastWorkoutSelection") != -1) {
                        intent.putExtra("ViewType", PrefUtil.getInt(getApplicationContext(),"lastWorkoutSelection"));
                    }
                    startActivity(intent);
                }
                else {
                    int theme = FDTheme.isDarkTheme() ? R.style.Notes_Editor_Dialog_Dark : R.style.Notes_Editor_Dialog;
                    UpgradeInfoAlert alert = UpgradeInfoAlert.newInstance(MyProfileActivity.this, theme);
                    alert.setFeatureInfoLink("https://support.elvalio.com/tips-and-how-tos/advanced-charts-zones-analysis");
                    alert.setFeatureIcon(R.drawable.heart_zones_settings);
                    alert.setFeatureName(getString(R.string.advanced_charts_zones_analysis));
                    alert.show();
                }
                return true;
            }
        });

        // Reset Password
        Preference resetPasswordActionPref = fragment.findPreference("resetPasswordAction");
        resetPasswordActionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AppAnalyticsManager.getInstance().trackPageView("/myProfile_resetPassword");
                Intent intent = new Intent(getApplicationContext(), AccountRecoverActivity.class);
                startActivity(intent);
                return true;
            }
        });

    }
    private void setupPrivacyPolicySection() {

        // Delete Account
        Preference privacyPolicyPref = fragment.findPreference("deleteBeColoradoAccount");
        // The title is set in code, replacing whatever title the XML gives this row.
        privacyPolicyPref.setTitle("Delete Account");
        privacyPolicyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                onDeleteAccount();
                return true;
            }
        });


        // privacy policy
        Preference privacyPolicyAction = fragment.findPreference("privacyPolicy");
        privacyPolicyAction.setTitle(getString(R.string.privacy_policy));
        privacyPolicyAction.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                String appName = AppBuild.getAppName();
                String deviceName = AppBuild.getDeviceName();
                // With app name "A" and device name "B" this gives
                // "/privacy-policy.html?utm_campaign=A&utm_source=Bapp&utm_content=profile-privacy",
                // which is appended to the site root.
                String utmParams = String.format("/privacy-policy.html?utm_campaign=%s&utm_source=%sapp&utm_content=profile-privacy", appName, deviceName);
                String privacyPolicyUrl = "https://www.elvalio.com" + utmParams;
                if (AppBuild.isRevUpCardioBuild()) {
                    privacyPolicyUrl = "https://www.elvalio.com" + utmParams;
                }

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(privacyPolicyUrl));
                startActivity(intent);
                return true;
            }
        });

        // terms of service
        Preference termsAction = fragment.findPreference("termsOfService");
        termsAction.setTitle(getString(R.string.terms_of_service_));
        termsAction.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent;
                try {
                    String url = "http://www.elvalio.com/terms-and-conditions.html";
                    Uri uri = Uri.parse("googlechrome://navigate?url=" + url);
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    String url = "http://www.elvalio.com/terms-and-conditions.html";
                    Uri uri = Uri.parse(url);
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                return true;
            }
        });


        // Google Privacy Policy
        Preference privacyPolicyAction1 = fragment.findPreference("googlePrivacyPolicy");
        privacyPolicyAction1.setTitle(getString(R.string.google_privacy_policy));
        privacyPolicyAction1.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent;
                // Same two-step launch as the terms row: browser-specific scheme first, plain URL
                // if no app handles it.
                try {
                    String url = "http://www.google.com/policies/privacy";
                    Uri uri = Uri.parse("googlechrome://navigate?url=" + url);
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    String url = "http://www.google.com/policies/privacy";
                    Uri uri = Uri.parse(url);
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                return true;
            }
        });


        // YouTube Terms of Service
        Preference youtubeTermsAction1 = fragment.findPreference("youtubeTermsOfService");
        youtubeTermsAction1.setTitle(getString(R.string.youtube_terms_of_service));
        youtubeTermsAction1.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent;
                // Same fallback pattern as the two rows above, for the video service's terms page.
                try {
                    String url = "http://www.youtube.com/t/terms";
                    Uri uri = Uri.parse("googlechrome://navigate?url=" + url);
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    String url = "http://www.youtube.com/t/terms";
                    Uri uri = Uri.parse(url);
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                return true;
            }
        });

    }

    /**
     * Nothing is deleted here; only the positive button moves on to the deletion request, and the
     * negative button just cancels the dialog.
     */
    private void onDeleteAccount() {

        DebugLog.i(TAG, "deleteBeColoradoAccount");
        String title = "Warning";
        String message = "This is a permanent deletion and all account data will be removed from the account.";
        String positiveButtonMessage = "Delete";
        DialogInterface.OnClickListener positiveButtonListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                userConfirmedBeColoradoDeleteAccount();
            }
        };

        String negativeButtonMessage = "Cancel";
        DialogInterface.OnClickListener negativeButtonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        };
        AlertUtil.showWithCancel(this, title, message, positiveButtonMessage, positiveButtonListener, negativeButtonMessage, negativeButtonListener);
    }

    private void userConfirmedBeColoradoDeleteAccount() {
        DebugLog.i(TAG, "userConfirmedBeColoradoDeleteAccount");
        // The progress dialog stays up until the request's response or failure callback dismisses
        // it.
        AlertUtil.showProgress(this, "Deleting Account", "Please wait...");
        // make api call
        disableAccountAPICall();
    }

    /**
     * Local data is wiped only when the user taps the success dialog's button: account and profile
     * are cleared, a deleted-account flag is set, the license agreement value is set to null, and
     * then every activity is closed.
     */
    private void onAccountDeleted() {
        // clear the account
        String title = "Success";
        String message = "Close application.";
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // close the app, user needs to reopen the app
                    ElvalioAccount.getInstance(getApplicationContext()).clear();
                    Profile.getInstance(getApplicationContext()).clear();
                    PrefUtil.putBoolean(getApplicationContext(), "hasBeColoradoMemberDeletedAccount", true);
                    PrefUtil.putString(getApplicationContext(), "license_agreement", null);
                    closeApp();
                }
            };
        AlertUtil.show(this, title, message, onClickListener);
    }

    private void closeApp() {
        // finishAffinity finishes this activity and all activities below it in the task that share
        // its affinity, so the user must start the app again.
        this.finishAffinity();
    }



    /**
     * Calendar months are zero-based, so the default month 0 is January. A stored
     * "1990-07-15T00:00:00" is passed as year 1990, month 6, day 15. The stored value must match
     * the pattern below, because it is parsed with exactly that format.
     */
    private Preference.OnPreferenceClickListener birthdayClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference arg0) {
            // By default, if there is previous birth-date selected, then the date-picker's default
            // 'Year','Month' & 'Date' value is what the user had selected earlier, else the value defaults to
            // the 5th, January 1958 (as applicable and as required)

            int yearOfDateJavaIntValue = 1958;
            int monthOfDateJavaIntValue = 0;
            int dayOfDateJavaIntValue = 5;

            if (null != profile.getBirthDate()) {
                Date defaultDate = DateUtil.dateFromString(profile.getBirthDate(), "yyyy-MM-dd'T'HH:mm:ss");
                Calendar calendarDate = Calendar.getInstance();
                calendarDate.setTime(defaultDate);

                yearOfDateJavaIntValue = calendarDate.get(Calendar.YEAR);
                monthOfDateJavaIntValue = calendarDate.get(Calendar.MONTH);
                dayOfDateJavaIntValue = calendarDate.get(Calendar.DAY_OF_MONTH);
            }

            Intent intent = new Intent(MyProfileActivity.this,
                    BirthDayPickerActivity.class);

            intent.putExtra("day", dayOfDateJavaIntValue);
            intent.putExtra("month", monthOfDateJavaIntValue);
            intent.putExtra("year", yearOfDateJavaIntValue);

            birthdayPickerResultLauncher.launch(intent);

            return true;
        }
    };


    /**
     * A new dialog is built on each click with the profile's current units. The chosen height is
     * stored as the text of a float, so 70.0 is saved as "70.0", and the Height branch of
     * onSharedPreferenceChanged redraws the row.
     */
    private Preference.OnPreferenceClickListener heightClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {

                HeightPickerDialog dialog = new HeightPickerDialog(MyProfileActivity.this,
                        profile.isUnitOfMeasureStandard(),
                        profile,
                        new HeightPickerDialog.ActionButtonClickListener() {
                            @Override
                            public void onPositiveButtonClick(float height) {
                                profile.setHeight("" + height);
                            }
                        });
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                else {
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                }

            return true;
        }
    };


    /**
     * Two-step imperial entry: feet from 1 to 9, then inches from 0 to 11, with the second picker
     * posted 100 ms later so the first dialog can close first. Height is stored in total inches,
     * so 5 feet and 10 inches gives 5 * 12 + 10 = 70 and is saved as "70".
     */
    private void onHeightPreferenceClickImperial() {
        NumberPickerBuilder numberPickerBuilder = new NumberPickerBuilder()
                .setFragmentManager(getSupportFragmentManager())
                .setStyleResId(FDTheme.isDarkTheme()?R.style.NumberPicker_Dark:R.style.NumberPicker)
                .setMinNumber(BigDecimal.valueOf(1))
                .setMaxNumber(BigDecimal.valueOf(9))
                .setPlusMinusVisibility(View.INVISIBLE)
                .setDecimalVisibility(View.INVISIBLE)
                .setLabelText(getString(R.string.feet_then_tap_ok));
        numberPickerBuilder.addNumberPickerDialogHandler(new NumberPickerDialogFragment.NumberPickerDialogHandlerV2() {
            @Override
            public void onDialogNumberSet(int reference, BigInteger number, double decimal, boolean isNegative, BigDecimal fullNumber) {
                final int feetSelected = number.intValue();

                // after the feet are picked, ask for the inches
                Handler delayForDialogToGoAway = new Handler();
                delayForDialogToGoAway.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        NumberPickerBuilder numberPickerBuilder = new NumberPickerBuilder()
                                .setReference(0)
                                .setFragmentManager(getSupportFragmentManager())
                                .setStyleResId(FDTheme.isDarkTheme()?R.style.NumberPicker_Dark:R.style.NumberPicker)
                                .setMinNumber(BigDecimal.valueOf(0))
                                .setMaxNumber(BigDecimal.valueOf(11))
                                .setPlusMinusVisibility(View.INVISIBLE)
                                .setDecimalVisibility(View.INVISIBLE)
                                .setLabelText(getString(R.string.inches));
                        numberPickerBuilder.addNumberPickerDialogHandler(new NumberPickerDialogFragment.NumberPickerDialogHandlerV2() {
                            @Override
                            public void onDialogNumberSet(int reference, BigInteger number, double decimal, boolean isNegative, BigDecimal fullNumber) {
                                int inches = number.intValue();
                                int totalInches = feetSelected * 12 + inches;
                                profile.setHeight("" + totalInches);
                            }
                        });
                        numberPickerBuilder.show();
                    }
                }, 100);
            }
        });
        numberPickerBuilder.show();
    }

    /**
     * Takes meters between 0.5 and 3.0 and converts them to inches before storing, so heights are
     * kept in inches whichever picker is used, which is what updateHeightPreference expects.
     */
    private void onHeightPreferenceClickMetric() {
        NumberPickerBuilder numberPickerBuilder = new NumberPickerBuilder()
                .setFragmentManager(getSupportFragmentManager())
                .setStyleResId(FDTheme.isDarkTheme()?R.style.NumberPicker_Dark:R.style.NumberPicker)
                .setMinNumber(BigDecimal.valueOf(0.5))
                .setMaxNumber(BigDecimal.valueOf(3.0))
                .setPlusMinusVisibility(View.INVISIBLE)
                .setLabelText(getString(R.string.meters_lowercase));

        numberPickerBuilder.addNumberPickerDialogHandler(new NumberPickerDialogFragment.NumberPickerDialogHandlerV2() {
            @Override
            public void onDialogNumberSet(int reference, BigInteger number, double decimal, boolean isNegative, BigDecimal fullNumber) {
                float inches = UnitsUtil.metersToInches(fullNumber.floatValue());
                profile.setHeight("" + inches);
            }
        });
        numberPickerBuilder.show();
    }

    /**
     * This is set by the language row's change listener in onCreate.
     */
    private boolean isLanguagePrefChangedByUser = false;
    /******************************************************
     *
     * onSharedPreferenceChanged()
     *  Update the "My Profile" section when a profile value changes
     *
     *******************************************************/
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // The update methods call setValue or setText, which write back to this same file and
        // would call this method again; listening is paused for the handler and resumed at its
        // end.
        getSharedPreferences("digifit_profile_file", MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);

        // Android passes a null key when the whole file is cleared, and then no row is refreshed.
        if (key != null && key != "") {
            if (key.equals("Name")) {
                // The comparison must run before updateNamePreference replaces the cached name
                // with the new one; the Gender, UnitOfMeasure and LanguageSettings branches follow
                // the same order.
                profile.setProfileChangedIfValuesDifferent(name, profile.getName());
                updateNamePreference();
            } else if (key.equals("Gender")) {
                profile.setProfileChangedIfValuesDifferent(gender, profile.getGender());
                updateGenderPreference();
            } else if (key.equals("BirthDate")) {
                updateBirthdayPreference();
            } else if (key.equals("Height")) {
                updateHeightPreference();
            } else if (key.equals("Weight")) {
                updateWeightPreference();
            } else if (key.equals("UnitOfMeasure")) {
                profile.setProfileChangedIfValuesDifferent(units, profile.getUnitOfMeasure());
                // A unit change marks the workout history as changed and redraws height and
                // weight, whose text depends on the units; the units row is updated first so those
                // two use the new setting.
                WorkoutHistory.getInstance(getApplicationContext()).setChanged(true);
                updateUnitsOfMeasurePreference();
                updateHeightPreference();
                updateWeightPreference();
            } else if (key.equals("LanguageSettings")) {
                profile.setProfileChangedIfValuesDifferent(language, profile.getLanguageSettings());
                updateLanguageSettings();
                // Only a change picked by the user applies the new locale to the application.
                // After 250 ms the voice-feedback and sensor-list instances are cleared, the main
                // activity is started and all current activities are finished, so the UI is
                // rebuilt in the new language.
                if (isLanguagePrefChangedByUser) {
                    isLanguagePrefChangedByUser = false;
                    LocaleHelper.updateConfigurationForApplication(ElvalioApplication.get(), Profile.getInstance().getLanguageSettings());
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // This method will be executed once the timer is over
                            VoiceFeedback.clearInstance();
                            SensorList.clearInstance();
                            Intent intent = new Intent(MyProfileActivity.this, AppBuild.getMainActivityClass());
                            startActivity(intent);
                            finishAffinity();
                        }
                    }, 250);
                }
            }
        }

        getSharedPreferences("digifit_profile_file", MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Shows the name as the row title and also sets the edit field's text, so the edit dialog
     * opens with the current name.
     */
    void updateNamePreference() {
        name = profile.getName();
        namePref.setTitle(name);
        namePref.setSummary(getString(R.string.name_preference));
        namePref.setText(name);
    }

    void updateEmailPreference() {
        DebugLog.i(TAG,"getEmail: "+ElvalioAccount.getInstance(this).getEmail());
        // The cached email is only updated for registered accounts; unregistered users see the
        // "not registered" text as the title.
        if (ElvalioAccount.getInstance(this).hasRegistered()) {
            email = ElvalioAccount.getInstance(this).getEmail();
            emailPref.setTitle(email);
        }
        else {
            emailPref.setTitle(getString(R.string.not_registered));
        }
    }

    /**
     * Checks in priority order: star or star-trainer first, then premium, then legacy. With none
     * of these the row reads "My Upgrades" with an empty summary, and the icon resource passed to
     * setIcon is 0.
     */
    void updateMembership() {
        int membershipIcon = MembershipAccess.getUpgradeImageResource(this);
        if (MembershipAccess.isStarEnabled(this)
            || MembershipAccess.isStarTrainerEnabled(this)) {
            updateMembershipPreference("Star Member", 10011, membershipIcon);
        }
        else if (MembershipAccess.isPremiumMember(this)) {
            updateMembershipPreference("Pro Plus Member", 10010, membershipIcon);
        }
        else if (MembershipAccess.isLegacy(this)) {
            updateMembershipPreference("Legacy User", 10009, membershipIcon);
        }
        else {
            membershipPref.setTitle("My Upgrades");
            membershipPref.setSummary("");
            setIcon(membershipPref, 0);
        }
    }

    void updateMembershipPreference(String membershipTitle, int membershipUserId, int membershipIcon) {

        membershipPref.setTitle(membershipTitle);
        // The "Since <date>" summary is set only when both a membership level and a purchase date
        // exist; otherwise the summary is left as it was. The date uses the locale's medium
        // format.
        if (null != MembershipAccess.getCurrentUserMembershipLevel(this)) {
            Date purchaseDate = MembershipAccess.getCurrentMembershipPurchaseDate(this);
            if (null != purchaseDate) {
                String formattedPurchaseDate = DateFormat.getDateInstance(DateFormat.MEDIUM)
                        .format(purchaseDate);
                String sinceString = "Since " + formattedPurchaseDate;
                membershipPref.setSummary(sinceString);
            }
        }
        setIcon(membershipPref, membershipIcon);
    }


    void updateGenderPreference() {
        gender = profile.getGender();
        genderPref.setTitle(getString(profile.isFemale() ? R.string.pref_voice_type_female : R.string.pref_voice_type_male));
        genderPref.setSummary(R.string.gender);
        genderPref.setValue(gender);
    }

    void updateBirthdayPreference() {
        DebugLog.i(TAG,"birthday: "+profile.getBirthDate());
        // The stored birth date must match this pattern. The title uses the locale's long date
        // format, for example "July 15, 1990" in US English.
        Date birthDate = DateUtil.dateFromString(profile.getBirthDate(),"yyyy-MM-dd'T'HH:mm:ss");
        DateFormat df2 = DateFormat.getDateInstance(DateFormat.LONG);
        birthdayPref.setTitle(df2.format(birthDate));
        birthdayPref.setSummary(R.string.birthday);
    }

    /**
     * Height is stored in inches. Standard units show feet and inches: 70 gives 5 and 10, shown as
     * 5'10"; the int cast drops any fraction, so 70.9 also shows 5'10". Metric converts inches to
     * meters and shows two decimals with a "meters" suffix.
     */
    void updateHeightPreference() {
        String heightStr = "";

        if (isUnitOfMeasureStandard) {
            int inches = (int) StringUtil.stringToFloat(profile.getHeight());
            int feet = (inches / 12);
            inches = inches % 12;
            heightStr = String.format("%d'%d\"", feet, inches);
        } else {
            float heightSelectedForStatusInMeters = UnitsUtil.inchesToMeters(StringUtil.stringToFloat(profile.getHeight()));
            heightStr = String.format("%1.2f meters", heightSelectedForStatusInMeters);
        }

        heightPref.setTitle(heightStr);
        heightPref.setSummary(R.string.height);
    }

    /**
     * Weight is read in the unit being shown and formatted with one decimal, so 154.32 lb is shown
     * as "154.3 lb." and 70 kg as "70.0 Kg".
     */
    void updateWeightPreference() {
        String weightStr = "";

        if (isUnitOfMeasureStandard) {
            DebugLog.i(TAG,"weight: "+profile.getWeightInLbs());
            float lbs = profile.getWeightInLbs();
            weightStr = String.format("%3.1f lb.", lbs);
        } else {
            DebugLog.i(TAG,"weight: "+profile.getWeightInKgs());
            float kgs = profile.getWeightInKgs();
            weightStr = String.format("%3.1f Kg", kgs);
        }

        weightPref.setTitle(weightStr);
        weightPref.setSummary(R.string.weight);
    }

    /**
     * Besides redrawing the units row, this refreshes the cached unit flag and pushes it to each
     * of the listed WorkoutProfile instances, so their distance units follow the profile setting.
     */
    void updateUnitsOfMeasurePreference() {
        units = profile.getUnitOfMeasure();
        unitsPref.setTitle(profile.isUnitOfMeasureStandard() ? ("US") : getString(R.string.metric));
        unitsPref.setSummary(getString(R.string.units_of_measure));
        unitsPref.setValue(units);
        isUnitOfMeasureStandard = profile.isUnitOfMeasureStandard();
        // update the distance units of every workout type
        WorkoutProfile.getInstance(this,1).updateDistanceUnits(isUnitOfMeasureStandard);
        WorkoutProfile.getInstance(this,2).updateDistanceUnits(isUnitOfMeasureStandard);
        WorkoutProfile.getInstance(this,4).updateDistanceUnits(isUnitOfMeasureStandard);
        WorkoutProfile.getInstance(this,128).updateDistanceUnits(isUnitOfMeasureStandard);
        WorkoutProfile.getInstance(this,256).updateDistanceUnits(isUnitOfMeasureStandard);
        WorkoutProfile.getInstance(this,512).updateDistanceUnits(isUnitOfMeasureStandard);
        WorkoutProfile.getInstance(this,1024).updateDistanceUnits(isUnitOfMeasureStandard);
    }

    /**
     * SelectPhotoActivity is in this package. When the user comes back, onResume calls
     * updatePhoto, which shows the new image.
     */
    private void onChangePhoto() {
        // let the user select or take a photo...
        startActivity(new Intent(this, SelectPhotoActivity.class));
    }

    /**
     * Returns true only when no Facebook profile is signed in. With one, a 400x400 picture URI is
     * built, so the URL is non-null and the result is false.
     */
    private boolean isElvalioProfilePhoto() {
        String profileImageUrl = null;
        com.facebook.Profile fbProfile = com.facebook.Profile.getCurrentProfile();
        if (null != fbProfile) {
            profileImageUrl = fbProfile.getProfilePictureUri(400, 400).toString();
        }
        return null == profileImageUrl;
    }

    /**
     * A new target is added to the set before loading starts, so it stays referenced until one of
     * its callbacks runs; Picasso delivers those callbacks on the main thread.
     */
    private void updatePhoto() {
        String profileImageUrl = Profile.getProfileImageUrl();
        ProfileImageWrapper targetWrapper = new ProfileImageWrapper(photoPref);
        protectedFromGarbageCollectorTargets.add(targetWrapper);
        Picasso.get().load(profileImageUrl).into(targetWrapper);
    }


    /**
     * The request runs asynchronously, and Retrofit on Android calls back on the main thread, so
     * dialogs can be shown from the callbacks. Deletion counts as successful only for a successful
     * HTTP response whose body and extracted payload are non-null and contain no "error" object;
     * every other outcome shows the same retry message.
     */
    private void disableAccountAPICall() {
        AlertUtil.showProgress(this, "", getString(R.string.please_wait_));
        DisableAccountRequest disableAccountRequest = new DisableAccountRequest();
        Call<WeblockerResponse<JsonObject>> call;
        call = Weblocker.api().disableAccount(disableAccountRequest);
        call.enqueue(new Callback<WeblockerResponse<JsonObject>>() {
            @Override
            public void onResponse(Call<WeblockerResponse<JsonObject>> call, Response<WeblockerResponse<JsonObject>> response) {
                if(AlertUtil.isShowing()) {
                    AlertUtil.dismissProgress();
                }
                if (response.isSuccessful()) {
                    DebugLog.d(TAG, "disableAccountAPICall: onSuccess: " + response);
                    if (null != response.body() && response.body().extract() != null) {
                        // look for an error object in the body
                        JSONObject jsonBody = JSONUtils.getJSONObjectFromString(response.body().extract().toString());
                        JSONObject errorObject = JSONUtils.getJSONObject(jsonBody,
                                "error");
                        if (null != errorObject) {
                            DebugLog.e(TAG, "error checking uch membership: %s",
                                    JSONUtils.getString(errorObject,
                                            "message"));
                            AlertUtil.show(MyProfileActivity.this, "Error", "Please try again later." , null);
                        }
                        else {
                            onAccountDeleted();
                        }
                    }
                    else {
                        DebugLog.e(TAG, "disableAccountAPICall response null");
                        AlertUtil.show(MyProfileActivity.this, "Error", "Please try again later." , null);
                    }
                } else {
                    DebugLog.e(TAG, "disableAccountAPICall failed: " + response);
                    AlertUtil.show(MyProfileActivity.this, "Error", "Please try again later." , null);
                }
            }

            @Override
            public void onFailure(Call<WeblockerResponse<JsonObject>> call, Throwable t) {
                DebugLog.e(TAG, "disableAccountAPICall: onFailure: " + call);
                if(AlertUtil.isShowing()) {
                    AlertUtil.dismissProgress();
                }
                AlertUtil.show(MyProfileActivity.this, "Error", "Please try again later." , null);
            }
        });
    }



    /**
     * doInBackground builds a SyncManager on the application context, configures it and starts
     * syncing with this task as listener. Step results are only logged, and syncCompleted calls
     * onProfileSyncComplete whether or not any step failed.
     */
    private class SyncTask extends AsyncTask<Void, Void, Void> implements SyncManager.SyncStepListener {
        @Override
        protected Void doInBackground(Void... args) {
            SyncManager syncManager = new SyncManager(ElvalioApplication.get());
            syncManager.configure(1);
            syncManager.beginSyncing(this);
            return null;
        }

        @Override
        public void syncStepComplete(SyncManager.SyncStep step, JSONObject results) {
            DebugLog.i(TAG, "syncStepComplete()");
        }

        @Override
        public void syncStepFailed(SyncManager.SyncStep step, String errorString) {
            DebugLog.i(TAG, "syncStepFailed(): " + errorString);
        }

        @Override
        public void syncCompleted(boolean hasFailures) {
            DebugLog.i(TAG, "syncCompleted()");
            // The completion callback may come from a background thread, and onProfileSyncComplete
            // touches the preference rows and the task field, so it is posted to the main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onProfileSyncComplete();
                }
            });
        }

        @Override
        public void onSyncStatus(SyncStatusObject status) {
            // note: not used
        }
    }



    // note: targets are kept in protectedFromGarbageCollectorTargets until loaded so they aren't garbage collected
    private class ProfileImageWrapper implements Target {

        /**
         * Sets the loaded image, or the error drawable on failure, as the row icon; both callbacks
         * then remove this wrapper from the set so it can be collected.
         */
        Preference pref;
        ProfileImageWrapper(Preference pref) {
            this.pref = pref;
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
            // The corner radius is half the larger side, e.g. 400x300 gives 200. Circular mode is
            // set after it, since setting a radius turns circular mode off, so the icon is drawn
            // as a circle.
            drawable.setCornerRadius(Math.max(bitmap.getWidth(), bitmap.getHeight())/2.0f);
            drawable.setCircular(true);
            pref.setIcon(drawable);
            protectedFromGarbageCollectorTargets.remove(ProfileImageWrapper.this);
        }

        @Override
        public void onBitmapFailed(final Exception e, Drawable errorDrawable) {
            pref.setIcon(errorDrawable);
            protectedFromGarbageCollectorTargets.remove(ProfileImageWrapper.this);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {}
    }

    /**
     * No menu resource is inflated, so the bar has no extra items; returning true still shows the
     * menu, and Up navigation is handled in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
