/*
 * Collects gender, weight, height, birthday, fitness level and unit system during registration,
 * writing each choice straight into the shared Profile as it is picked. Weight, height and
 * birthday come from pickers whose callbacks store the value, set a per-field modified flag and
 * refresh the on-screen text. These flags both gate what is displayed and decide whether the form
 * counts as complete. The menu's next item validates and moves on, while back or a failed check
 * opens a dialog whose Skip also moves on, with a default action. The next screen is started
 * through a result launcher whose callback reports success to the caller and finishes this
 * activity.
 */
package com.elvalio.app.activity.registration;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.codetroopers.betterpickers.numberpicker.NumberPickerDialogFragment;
import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.activity.BirthDayPickerActivity;
import com.elvalio.app.activity.onboarding.FreeTrialPermissionActivity;
import com.elvalio.app.activity.sync.MyDataSync;
import com.elvalio.app.app.FDTheme;
import com.elvalio.app.view.HeightPickerDialog;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.util.AlertUtil;
import com.elvalio.kit.util.DateUtil;
import com.elvalio.kit.util.StringUtil;
import com.elvalio.kit.util.UnitsUtil;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

public class ThankYouActivity extends BaseActivity {
    private static final String TAG = ThankYouActivity.class.getSimpleName();
    private static final int BIRTHDAY_PICKER_CODE = 201;

    private TextView genderTextMale;
    private TextView genderTextFemale;
    private EditText weightText;
    private EditText heightText;
    private EditText fitnessLevelText;
    private EditText birthdayText;
    private View unitOfMeasureStandardControl;
    private View unitOfMeasureMetricControl;
    /**
     * Set only by the picker callbacks. They stop updateWeight, updateHeight and the birthday
     * check from acting on values the user has not chosen on this screen.
     */
    private boolean userModifiedWeight = false;
    private boolean userModifiedHeight = false;
    private boolean userModifiedBirthday = false;
    /**
     * Read from the starting intent, default false. It controls Firebase logging and is forwarded
     * to the sync screen.
     */
    private boolean isNewUserFlow = false;

    private Profile profile;
    /**
     * Kept so onConfigurationChanged can tell whether the dialog is showing and rebuild it.
     */
    private NumberPickerDialogFragment weightPicker;
    private ActivityResultLauncher<Intent> loginRegisterResultLauncher;
    private ActivityResultLauncher<Intent> birthdayPickerResultLauncher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_thank_you);

        AppAnalyticsManager.getInstance(getApplication()).startTrackingActivity(getClass().getSimpleName());
        getSupportActionBar().setTitle(R.string.setup);

        // get the intent that started us, and see if this is the new user flow
        isNewUserFlow = getIntent().getBooleanExtra("is_new_user_flow_flag",false);

        profile = Profile.getInstance(this);
        Locale currentLocale = Locale.getDefault();

        // Any country other than the US forces metric. In the US the profile's existing unit
        // setting is left unchanged.
        if (!currentLocale.getCountry().equals(Locale.US.getCountry())) {
            profile.setUnitOfMeasure("Metric");
        }

        genderTextMale = findViewById(R.id.registration_thank_you_gender_male);
        genderTextMale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onGenderSelectedMale();
            }
        });

        genderTextFemale = findViewById(R.id.registration_thank_you_gender_female);
        genderTextFemale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onGenderSelectedFemale();
            }
        });

        weightText = findViewById(R.id.registration_thank_you_weight_text);
        weightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onWeightInput();
            }
        });

        heightText = findViewById(R.id.registration_thank_you_height_text);
        heightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onHeightInput();
            }
        });

        fitnessLevelText = findViewById(R.id.registration_thank_you_fitness_level_text);
        fitnessLevelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFitnessLevelInput();
            }
        });

        birthdayText = findViewById(R.id.registration_thank_you_birthday_text);
        birthdayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBirthdayInput();
            }
        });

        unitOfMeasureStandardControl = findViewById(R.id.registration_thank_you_unit_of_measure_standard);
        unitOfMeasureStandardControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUnitOfMeasureStandard();
            }
        });

        unitOfMeasureMetricControl = findViewById(R.id.registration_thank_you_unit_of_measure_metric);
        unitOfMeasureMetricControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUnitOfMeasureMetric();
            }
        });

        // Applies the metric highlight at start-up. The update calls inside it display nothing
        // yet, because no modified flag is set.
        if (!profile.isUnitOfMeasureStandard()) {
            onUnitOfMeasureMetric();
        }
        // Registered during onCreate because AndroidX requires result launchers to be registered
        // before the activity reaches STARTED.
        setUpActivityResultLauncher();
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_thankyou_activity, menu);

        // sets large text on the actionbar menu items
        int len = menu.size();
        for (int i = 0;i<len;i++) {
            MenuItem mi = menu.getItem(i);
            SpannableString spanString = new SpannableString(menu.getItem(i).getTitle().toString());
            int end = spanString.length();
            // Each title is enlarged to 1.3 times its size over its full length. A four-character
            // title, for example, gets the span from 0 to 4.
            spanString.setSpan(new RelativeSizeSpan(1.3f), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mi.setTitle(spanString);
        }
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // After handling next, the item still goes on to the superclass.
        if (id == R.id.thank_you_next) {
            continueClicked();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Highlights the chosen option in the theme accent and greys the other, so only one appears
     * selected.
     */
    private void onGenderSelectedMale() {
        genderTextFemale.setBackgroundColor(ContextCompat.getColor(this,R.color.elvalio_gray));
        genderTextMale.setBackgroundColor(FDTheme.getThemeAccentColor());
        profile.setGender(getString(R.string.pref_gender_values_male));
    }

    private void onGenderSelectedFemale() {
        genderTextMale.setBackgroundColor(ContextCompat.getColor(this,R.color.elvalio_gray));
        genderTextFemale.setBackgroundColor(FDTheme.getThemeAccentColor());
        profile.setGender(getString(R.string.pref_gender_values_female));
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppAnalyticsManager.getInstance().trackPageView("/registrationThankYou");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppAnalyticsManager.getInstance().finishTrackingActivity(getClass().getSimpleName());
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Needed in order to keep dialog fragment active on orientation changes.
        if(weightPicker != null && weightPicker.isVisible()) {
            // The new picker is built from the current unit setting, so its range and label match
            // whatever is active after the rotation.
            weightPicker.dismiss();
            showWeightPicker();
        }
    }

    @Override
    public void onBackPressed() {
        // Back never leaves directly. The dialog's OK stays on this screen, and Skip proceeds with
        // the default action.
        showDialogMissingInformation();
    }

    public void continueClicked() {
        AppAnalyticsManager.getInstance().trackPageView("/registrationThankYou_continueClicked");
        // On success the change date is stamped before moving on, and the step is logged as
        // personalized.
        if(verifyInput()) {
            profile.setProfileDataChangeDate(new Date());
            launchNextStep(false);
        } else {
            showDialogMissingInformation();
        }
    }

    public void continueClicked(View view) {
            // Overload that takes a View and delegates to the no-argument form.
            continueClicked();
    }

    /**
     * Writes the value at the chosen index into the profile. This relies on the entries and values
     * arrays being in the same order.
     */
    private void onGenderInput() {
        final String[] genderEntries = getResources().getStringArray(R.array.pref_gender_entries);
        final String[] genderValues = getResources().getStringArray(R.array.pref_gender_values);

        AlertDialog.Builder genderChoicePopup = new AlertDialog.Builder(ThankYouActivity.this);
        genderChoicePopup.setTitle(R.string.gender_);
        genderChoicePopup.setItems(genderEntries, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                profile.setGender(genderValues[which]);
            }
        });
        genderChoicePopup.show();
    }

    private void onWeightInput() {
        showWeightPicker();
    }

    private void showWeightPicker() {
        // The range is 40–800 in pounds or 20–400 in kilograms, and the label follows the unit
        // currently set in the profile.
        weightPicker = NumberPickerDialogFragment
                .newInstance(0,
                        FDTheme.isDarkTheme() ? R.style.NumberPicker_Dark : R.style.NumberPicker,
                        BigDecimal.valueOf(profile.isUnitOfMeasureStandard() ? 40.0 : 20.0),
                        BigDecimal.valueOf(profile.isUnitOfMeasureStandard() ? 800.0 : 400.0),
                        4, 0,
                        profile.isUnitOfMeasureStandard() ? getString(R.string.pounds) : getString(R.string.kilograms),
                        null,
                        null,
                        null);
        Vector<NumberPickerDialogFragment.NumberPickerDialogHandlerV2> handlerV2s = new Vector<NumberPickerDialogFragment.NumberPickerDialogHandlerV2>();
        handlerV2s.add(new NumberPickerDialogFragment.NumberPickerDialogHandlerV2() {
            @Override
            public void onDialogNumberSet(int reference, BigInteger number, double decimal, boolean isNegative, BigDecimal fullNumber) {
                float weight = fullNumber.floatValue();
                // The profile always stores weight in pounds, so a metric entry is converted
                // before saving. Display code converts it back through getWeightInKgs.
                if(!profile.isUnitOfMeasureStandard()) weight = UnitsUtil.kilogramsToPounds(weight);
                profile.setWeight("" + weight);
                userModifiedWeight = true;
                updateWeight();
            }
        });

        weightPicker.setNumberPickerDialogHandlersV2(handlerV2s);
        weightPicker.show(getSupportFragmentManager(), "weightPicker");
    }

    private void onHeightInput() {
        // The picker's height is stored as-is, and updateHeight reads it as a total in inches for
        // both unit systems.
        final HeightPickerDialog mHeightPicker = new HeightPickerDialog(this, profile.isUnitOfMeasureStandard(), profile, new HeightPickerDialog.ActionButtonClickListener() {
            @Override public void onPositiveButtonClick(float height) {
                profile.setHeight("" + height);
                userModifiedHeight = true;
                updateHeight();
            }
        });
        if(mHeightPicker.isShowing()) {
            mHeightPicker.dismiss();
        } else {
            mHeightPicker.setCancelable(true);
            mHeightPicker.setCanceledOnTouchOutside(true);
            mHeightPicker.show();
        }
    }

    private void onFitnessLevelInput() {
        final String[] fitnessLevelEntries = getResources().getStringArray(R.array.pref_fitness_level_entries);
        final String[] fitnessLevelValues = getResources().getStringArray(R.array.pref_fitness_level_values);

        AlertDialog.Builder genderChoicePopup = new AlertDialog.Builder(ThankYouActivity.this);
        genderChoicePopup.setTitle(R.string.gender_);
        genderChoicePopup.setItems(fitnessLevelEntries, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The text field shows the human-readable entry, while the profile gets the
                // matching value at the same index.
                fitnessLevelText.setText(fitnessLevelEntries[which]);
                profile.setFitnessLevel(fitnessLevelValues[which]);
            }
        });
        genderChoicePopup.show();
    }

    private void onBirthdayInput() {
        showBirthdayPicker();
    }

    /**
    * Shows the Birthday picker
    */
    private void showBirthdayPicker() {

        // default date
        int month = 0;
        // Used when no birth date is stored. Month is zero-based to match Calendar.MONTH, so 0
        // here is January.
        int day = 5;
        int year = 1958;

        // if birthday has been defined show that in the date pickers
        if (profile.getBirthDate() != null) {
            // The stored string is parsed with the same pattern that updateBirthday uses. Day,
            // month and year are then split out through Calendar, so the month passed on is
            // zero-based.
            Date birthdate = DateUtil.dateFromString(profile.getBirthDate(), "yyyy-MM-dd'T'HH:mm:ss");
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(birthdate);
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);
            year = calendar.get(Calendar.YEAR);
        }

        // show the Birthday picker
        Intent intent = new Intent(this, BirthDayPickerActivity.class);
        intent.putExtra("day",day);
        intent.putExtra("month",month);
        intent.putExtra("year",year);
        // The result arrives in the callback registered in setUpActivityResultLauncher, not in
        // this method.
        birthdayPickerResultLauncher.launch(intent);
    }

    /**
     * Switching units re-renders height and weight from the stored imperial values. Nothing is
     * converted in the profile itself.
     */
    private void onUnitOfMeasureStandard() {
        profile.setUnitOfMeasure("US");
        unitOfMeasureStandardControl.setBackgroundColor(FDTheme.getThemeAccentColor());
        unitOfMeasureMetricControl.setBackgroundColor(ContextCompat.getColor(this,R.color.elvalio_gray));
        updateHeight();
        updateWeight();
    }

    private void onUnitOfMeasureMetric() {
        profile.setUnitOfMeasure("Metric");
        unitOfMeasureStandardControl.setBackgroundColor(ContextCompat.getColor(this,R.color.elvalio_gray));
        unitOfMeasureMetricControl.setBackgroundColor(FDTheme.getThemeAccentColor());
        updateHeight();
        updateWeight();
    }

    private void updateHeight() {
        // Returns early until the user has picked a height, so toggling units before then leaves
        // the field empty.
        if(     heightText.getText() == null ||
                !userModifiedHeight) return;

        if (profile.isUnitOfMeasureStandard()) {
            // The stored height is truncated to whole inches. For example, 70.6 becomes 70, which
            // gives 70/12 = 5 feet and 70 % 12 = 10 inches, displayed as 5'10".
            int totalInches = (int)StringUtil.stringToFloat(profile.getHeight());
            int feet = (totalInches/12);
            int inches = totalInches % 12;

            heightText.setText(String.format("%d'%d\"", feet, inches));
        } else {
            // In metric the same inch value is converted and shown with two decimals followed by
            // "meters".
            float meters = UnitsUtil.inchesToMeters(StringUtil.stringToFloat(profile.getHeight()));
            heightText.setText(String.format("%1.2f meters",meters));
        }
    }

    private void updateWeight() {
        if(     weightText.getText() == null ||
                !userModifiedWeight) return;

        if (profile.isUnitOfMeasureStandard()) {
            // Displays one decimal place. For example, a stored 150 pounds shows as "150.0 lb.".
            float pounds = profile.getWeightInLbs();
            weightText.setText(String.format("%3.1f lb.",pounds));
        } else {
            float Kgs = profile.getWeightInKgs();
            weightText.setText(String.format("%3.1f kg",Kgs));
        }
    }

    private void updateBirthday() {
        DebugLog.i(TAG,"birthday: " + profile.getBirthDate());
        // Re-parses the string just saved by the picker callback. The text combines a month name
        // from a string resource with the day and year, as "month day, year".
        Date birthdate = DateUtil.dateFromString(profile.getBirthDate(), "yyyy-MM-dd'T'HH:mm:ss");
        int monthStringResource = DateUtil.getMonthAsStringFromDate(birthdate);
        String day = DateUtil.getDayOfMonthAsString(birthdate);
        String year = DateUtil.getYearAsStringFromDate(birthdate);
        birthdayText.setText(String.format("%s %s, %s", getString(monthStringResource), day, year));
    }

    private void launchNextStep(Boolean useDefaultAction) {
        Intent intent;
        Bundle bundle = new Bundle();

        // Tell Firebase what type of choice the user made.
        if (useDefaultAction) {
            // The default action is used only by the Skip path, while continueClicked passes
            // false.
            bundle.putString("action", "default");
        } else {
            bundle.putString("action", "personalized");
        }

        // only logged in the new user flow
        if (isNewUserFlow) {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
            firebaseAnalytics.logEvent("onboard_health", bundle);
        }

        // if this app build supports free trial, launch permission activity
        if (AppBuild.supportsFreeTrial()) {
            intent = new Intent(this, FreeTrialPermissionActivity.class);
            intent.putExtra("is_new_user_flow_flag", true);
            loginRegisterResultLauncher.launch(intent);
        } else {
            intent = new Intent(this, MyDataSync.class);
            intent.putExtra("isFromLaunchActivity", true);
            intent.putExtra("is_new_user_flow_flag", isNewUserFlow);
            loginRegisterResultLauncher.launch(intent);
        }
    }

    private void setUpActivityResultLauncher() {
        loginRegisterResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // Runs whatever result code the next screen returns, so this screen always
                        // reports success to its caller and closes.
                        setResult(LaunchActivity.LOGIN_OR_REGISTER_RESULT_SUCCESS);
                        finish();
                    }
                });
        birthdayPickerResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // A cancelled picker leaves the birthday and its flag unchanged.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent intent = result.getData();
                    // Expects a Calendar under "selected_date". The formatted date is stored in
                    // the profile and then shown through updateBirthday.
                    Calendar calendar = (Calendar) intent.getSerializableExtra("selected_date");
                    profile.setBirthDate(DateUtil.formatDate(calendar.getTime()));
                    userModifiedBirthday = true;
                    updateBirthday();
                }}
        });
    }

    private boolean verifyInput() {
        // Gender is checked from the profile value rather than a flag, so a gender already stored
        // passes. Weight, height and birthday must each have been picked on this screen.
        return  profile.getStringValueForKey("Gender") != null &&
                !profile.getStringValueForKey("Gender").isEmpty() &&
                userModifiedWeight &&
                userModifiedHeight &&
                userModifiedBirthday;
    }

    private void showDialogMissingInformation() {
        String message = getString(R.string.please_enter_the_following_information_for_accurate_calorie_estimates_etc);
        // OK only closes the dialog, leaving the user on the form. Skip closes it and continues
        // with the default action, without stamping the profile change date.
        AlertUtil.showWithCancel(ThankYouActivity.this,
                getString(R.string.missing_information),
                message,
                "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                },
                "Skip", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        launchNextStep(true);
                    }
                });
    }
}
