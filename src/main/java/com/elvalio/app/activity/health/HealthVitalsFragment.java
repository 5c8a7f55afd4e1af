/*
 * Shows the user's health vitals from the shared Profile and keeps them current: weight, sleep,
 * resting and maximum heart rate, lactate threshold, VO2 max, fitness level, BMR and blood
 * pressure. onViewCreated fills every view from the profile. onResume starts listening to the
 * profile preferences file and asks the server for the latest entries, which are written back into
 * the profile. Each resulting preference change is routed by key to the matching update method.
 * Values edited here through the number pickers or the fitness-level dialog are saved to the
 * profile and then pushed by a background SyncTask. A banner ad is shown when the build allows it
 * and hidden in landscape on phones.
 */
package com.elvalio.app.activity.health;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.codetroopers.betterpickers.numberpicker.NumberPickerBuilder;
import com.codetroopers.betterpickers.numberpicker.NumberPickerDialogFragment;
import com.elvalio.app.R;
import com.elvalio.app.activity.WebViewActivity;
import com.elvalio.app.api.Weblocker;
import com.elvalio.app.api.WeblockerResponse;
import com.elvalio.app.app.FDTheme;
import com.elvalio.app.app.ElvalioAppBuild;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.app.model.health.HealthDetailEntry;
import com.elvalio.app.model.health.WeightListEntry;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.profile.WorkoutProfile;
import com.elvalio.kit.util.DateUtil;
import com.elvalio.kit.util.StringUtil;
import com.elvalio.kit.util.TableLookups;
import com.elvalio.kit.util.UnitsUtil;
import com.elvalio.kit.weblocker.SyncManager;
import com.elvalio.kit.weblocker.SyncStatusObject;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@SuppressWarnings("unused")
public class HealthVitalsFragment extends Fragment implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener {

    private final static String TAG = "MenuFragment";
    /**
     * Shared profile that is both the data source for every view and the place where server
     * results and user edits are written; set in onViewCreated, so no update method can run before
     * it.
     */
    private Profile profile;
    /**
     * Sync currently tracked by syncProfile; it is cleared only when the sync reports completion
     * on the UI thread.
     */
    private SyncTask task;
    private ConstraintLayout viewMaxHeartRate;
    private ConstraintLayout viewHealthAverage;
    private ConstraintLayout viewWeight;
    private ConstraintLayout viewHealthVo2Max;
    private ConstraintLayout viewSleep;
    private ConstraintLayout viewBloodPressure;
    private TextView tvWeight;
    private TextView tvMaxHeartRate;
    private TextView tvLactateThreshold;
    private TextView tvVO2;
    private TextView tvFitnessLevel;
    private TextView tvBmr;
    private TextView tvFitnessLevelDescription;
    /**
     * Cached unit flag, so onResume can compare the value it had before with the one now stored
     * and redraw only the unit-dependent views when it differs.
     */
    private boolean isUnitOfMeasureStandard;
    /**
     * Last values put on screen; maxHeartRate and fitnessLevel keep the previous value during a
     * preference change, so it can be compared with the newly stored one.
     */
    private String units, fitnessLevel, maxHeartRate, lactateThreshold, vO2;
    /**
     * Banner created at most once per view by setupAds and released in onDestroyView; a non-null
     * value tells setupAds the banner already exists.
     */
    private AdView googleAdView;
    private LinearLayout adLayout;
    private LinearLayout adPlaceholder;
    private TextView tvWeightSource;
    private TextView tvHealthWeightReportedDate;
    private TextView tvSleepSource;
    private TextView tvHealthSleepReportedDate;
    private TextView tvHealthSleep;
    private TextView tvRestingHeartRate;
    private TextView tvRestingHeartRateSource;
    private TextView tvRestingHeartRateReportedDate;
    private TextView tvHealthBloodPressure;
    private TextView tvBloodPressureReportedDate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.health_vital_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The profile must be read before any of the update calls below, since each of them reads
        // from it.
        profile = Profile.getInstance(getActivity());
        isUnitOfMeasureStandard = profile.isUnitOfMeasureStandard();
        tvWeight = view.findViewById(R.id.tv_health_weight);
        tvMaxHeartRate = view.findViewById(R.id.tv_health_max_heart_rate);
        tvLactateThreshold = view.findViewById(R.id.tv_health_lactate_threshold);
        tvVO2 = view.findViewById(R.id.tv_health_vo_2_max);
        tvFitnessLevel = view.findViewById(R.id.tv_health_average);
        tvFitnessLevelDescription = view.findViewById(R.id.tv_health_average_sub_text);
        tvBmr = view.findViewById(R.id.tv_health_calories);
        viewWeight = view.findViewById(R.id.health_weight);
        viewWeight.setOnClickListener(this);
        viewSleep = view.findViewById(R.id.health_sleep);
        viewSleep.setOnClickListener(this);
        ConstraintLayout viewRestingHR = view.findViewById(R.id.health_rest_heart_rate);
        viewRestingHR.setOnClickListener(this);
        viewRestingHR = view.findViewById(R.id.health_rest_heart_rate);
        viewRestingHR.setOnClickListener(this);
        viewBloodPressure = view.findViewById(R.id.health_blood_pressure);
        viewBloodPressure.setOnClickListener(this);
        viewMaxHeartRate = view.findViewById(R.id.health_max_heart_rate);
        viewMaxHeartRate.setOnClickListener(this);
        viewHealthVo2Max = view.findViewById(R.id.health_vo_2_max);
        viewHealthVo2Max.setOnClickListener(this);
        viewHealthAverage = view.findViewById(R.id.health_average);
        viewHealthAverage.setOnClickListener(this);
        ImageView ivAddLactateThreshold = view.findViewById(R.id.iv_add_lactate_threshold);
        ivAddLactateThreshold.setOnClickListener(this);
        ImageView ivAddCalories = view.findViewById(R.id.iv_add_calories);
        ivAddCalories.setOnClickListener(this);

        tvHealthWeightReportedDate = view.findViewById(R.id.tv_health_weight_reported_date);
        tvWeightSource = view.findViewById(R.id.tv_health_weight_source);
        tvHealthSleepReportedDate = view.findViewById(R.id.tv_health_sleep_reported_date);
        tvSleepSource = view.findViewById(R.id.tv_health_sleep_source);
        tvHealthSleep = view.findViewById(R.id.tv_health_sleep);

        tvRestingHeartRate = view.findViewById(R.id.tv_health_resting_heart_rate);
        tvRestingHeartRateSource = view.findViewById(R.id.tv_health_resting_heart_rate_source);
        tvRestingHeartRateReportedDate = view.findViewById(R.id.tv_health_resting_heart_rate_reported_date);

        tvHealthBloodPressure = view.findViewById(R.id.tv_health_blood_pressure);
        tvBloodPressureReportedDate = view.findViewById(R.id.tv_health_blood_pressure_reported_date);

        adLayout = view.findViewById(R.id.google_ad_view);
        adPlaceholder = view.findViewById(R.id.google_ad_placeholder);
        // Ads are set up before the vitals, so the placeholder has its banner size before content
        // is drawn; every update call below only reads the profile, so their order does not
        // matter.
        setupAds();
        updateWeightPreference();
        updateMaxHeartRatePreference();
        updateLactateThresholdPreference();
        updateVO2MaxPreference();
        updateFitnessLevelPreference();
        updateSleepPreference();
        updateBMRPreference();
        updateRestingHeartPreference();
        updateBloodPressureData();
    }

    /**
     * Makes the ad area visible at large-banner size and adds the banner once; does nothing at all
     * when the build says no ads should show, so the views keep their layout visibility.
     */
    private void setupAds() {
        if (!ElvalioAppBuild.shouldShowAd(getContext())) {
            return;
        }
        adPlaceholder.setVisibility(View.VISIBLE);
        adLayout.setVisibility(View.VISIBLE);

        // The placeholder is sized to the large-banner dimensions in pixels for this context, so
        // the space is reserved even before the ad loads.
        ViewGroup.LayoutParams params = adPlaceholder.getLayoutParams();
        params.height = AdSize.LARGE_BANNER.getHeightInPixels(getContext());
        params.width = AdSize.LARGE_BANNER.getWidthInPixels(getContext());
        adPlaceholder.setLayoutParams(params);

        // Visibility and size are reapplied on every call, but the banner is created and added
        // only once per view. Calls after a rotation back to portrait therefore do not stack a
        // second ad view.
        if (googleAdView != null) {
            return;
        }

        // Debug builds use the test unit id and other builds use the id for this screen.
        String adUnitId = getString(ElvalioAppBuild.isDebugBuild() ? R.string.admob_test_unit_id : R.string.admob_unit_id_health_vitals_view);

        googleAdView = ElvalioAppBuild.getBannerGoogleAdView(getContext(), adUnitId);
        adLayout.addView(googleAdView);
    }

    /**
     * onPause removes the preference listener, so it is added again here; any profile writes made
     * while the fragment was paused are picked up only through the server refresh below or the
     * next change.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Units may have been changed on another screen; weight and BMR are the only views that
        // depend on them, so only those two are redrawn when the flag flips.
        boolean wasUnitOfMeasureStandard = isUnitOfMeasureStandard;
        updateUnitsOfMeasurePreference();
        if (wasUnitOfMeasureStandard != isUnitOfMeasureStandard) {
            updateWeightPreference();
            updateBMRPreference();
        }
        SharedPreferences preferences = getActivity().getSharedPreferences("digifit_profile_file", Context.MODE_PRIVATE);
        preferences.registerOnSharedPreferenceChangeListener(this);
        // Runs on every resume, so the shown values follow the server each time the screen comes
        // back into view.
        getHealthEntryDetails();
    }

    /**
     * Shows the stored resting heart rate with " bpm", and an age label for its last entry date;
     * fields whose stored value is null or empty keep their current text.
     */
    private void updateRestingHeartPreference() {
        String heartRateSitting = profile.getHeartRateSitting();
        if (heartRateSitting != null && !heartRateSitting.isEmpty())
            tvRestingHeartRate.setText(heartRateSitting + " bpm");

        String heartRateSittingLastEntryDateString = profile.getHeartRateSittingLastEntryDate();
        if (heartRateSittingLastEntryDateString != null && !heartRateSittingLastEntryDateString.isEmpty()) {
            Date heartRateSittingLastEntryDate = DateUtil.dateFromUTCDateTimeString(heartRateSittingLastEntryDateString);
            String buildDateString = calculateLastDataReportedDate(heartRateSittingLastEntryDate);
            tvRestingHeartRateReportedDate.setText(buildDateString);
        }

        // The source text is set under the same date check, so a source is shown only when a last
        // entry date is stored.
        String heartRateSittingSource = profile.getHeartRateSittingSource();
        if (heartRateSittingLastEntryDateString != null && !heartRateSittingLastEntryDateString.isEmpty()) {
            tvRestingHeartRateSource.setText(heartRateSittingSource);
        }
    }

    /**
     * Asks the server for the latest health entries and copies each present section into the
     * profile; the views are not touched here and are redrawn through onSharedPreferenceChanged
     * when the profile writes reach the preferences file.
     */
    private void getHealthEntryDetails() {

        final WeightListEntry.WeightLastEntryRequest weightLastEntryRequest = new WeightListEntry.WeightLastEntryRequest();

        // The callback is enqueued, so the network call does not block the UI; Retrofit delivers
        // onResponse and onFailure on the Android main thread.
        Weblocker.api().getHealthEntryDetails(weightLastEntryRequest).enqueue(new Callback<WeblockerResponse<JsonObject>>() {
            @Override
            public void onResponse(Call<WeblockerResponse<JsonObject>> call, Response<WeblockerResponse<JsonObject>> response) {
                DebugLog.e(TAG, "onResponse: " + response);
                if (response.isSuccessful()) {
                    DebugLog.e(TAG, "sendAppPreferences: successful");
                    if (response.body() != null) {
                        // The response body is unwrapped to a JSON object and mapped by Gson onto
                        // HealthDetailEntry, whose sections may each be null.
                        JsonObject jsonObject = response.body().extract();
                        Gson gson = new Gson();
                        HealthDetailEntry weightEntry = gson.fromJson(jsonObject, HealthDetailEntry.class);

                        //Weight
                        HealthDetailEntry.HealthEntry weightDetailEntry = weightEntry.getWeightData();
                        // A section is copied only when it exists and its values are non-null;
                        // otherwise the stored data for that vital stays as it was.
                        if (weightDetailEntry != null && weightDetailEntry.isValuesNonNull()) {
                            String weight = weightDetailEntry.getMeasures().get("weight");
                            Date dateUTC = weightDetailEntry.getDateUTC();
                            String source = weightDetailEntry.getSource();
                            // Dates are formatted by DateUtil before storing, the same string form
                            // the update methods later parse back with dateFromUTCDateTimeString.
                            profile.setWeightData(weight, DateUtil.formatDate(dateUTC), source);
                        }

                        //Blood Pressure
                        HealthDetailEntry.HealthEntry bloodPressureEntry = weightEntry.getBloodPressureData();
                        if (bloodPressureEntry != null && bloodPressureEntry.isValuesNonNull()) {
                            String diastole = bloodPressureEntry.getMeasures().get("diastolic"); //diastole
                            String pulse = bloodPressureEntry.getMeasures().get("pulse");
                            String systole = bloodPressureEntry.getMeasures().get("systolic"); //systole
                            Date dateUTC = bloodPressureEntry.getDateUTC();

                            // Only the diastolic and systolic values and the date are stored for
                            // blood pressure.
                            profile.setBloodPressureData(diastole, systole, DateUtil.formatDate(dateUTC));
                        }

                        //Sleep data
                        HealthDetailEntry.HealthEntry sleepEntry = weightEntry.getSleepData();
                        if (sleepEntry != null && sleepEntry.isValuesNonNull()) {
                            Date dateUTC = sleepEntry.getDateUTC();

                            String source = sleepEntry.getSource();
                            String totalZ = sleepEntry.getMeasures().get("totalZ");
                            String sleepQuality = sleepEntry.getMeasures().get("sleepQuality");
                            // Sleep total and quality are stored with the entry date; the source
                            // is read but not passed on.
                            profile.setSleepData(totalZ, sleepQuality, DateUtil.formatDate(dateUTC));
                        }

                        //Resting HR
                        HealthDetailEntry.HealthEntry restingHRDetailEntry = weightEntry.getRestingHeartRateData();
                        if (restingHRDetailEntry != null && restingHRDetailEntry.isValuesNonNull()) {
                            Date dateUTC = restingHRDetailEntry.getDateUTC();
                            String source = restingHRDetailEntry.getSource();
                            String pulse = restingHRDetailEntry.getMeasures().get("pulse");
                            // The resting heart rate is the pulse measure of that entry, stored
                            // with its date and source.
                            profile.setHeartRateSittingData(pulse, DateUtil.formatDate(dateUTC), source);
                        }

                        // VO2 max is truncated to a whole number before storing: "42.7" becomes 42
                        // and is stored as "42".
                        String vo2MaxString = weightEntry.getDetails().get("vo2Max");
                        if (vo2MaxString != null && !vo2MaxString.isEmpty()) {
                            profile.setVO2Max(String.format("%d", (int) Float.parseFloat(vo2MaxString)));
                        }

                        // The remaining details are stored as the server sends them, each one only
                        // when present and non-empty.
                        String maxHeartRate = weightEntry.getDetails().get("maxHR");
                        if (maxHeartRate != null && !maxHeartRate.isEmpty()) {
                            profile.setHeartRateMax(maxHeartRate);
                        }

                        String lactateThreshold = weightEntry.getDetails().get("LTHR");
                        if (lactateThreshold != null && !lactateThreshold.isEmpty()) {
                            profile.setLactateThreshold(lactateThreshold);
                        }

                        String fitnessLevelString = weightEntry.getDetails().get("fitnessLevel");
                        if (fitnessLevelString != null && !fitnessLevelString.isEmpty()) {
                            profile.setFitnessLevel(fitnessLevelString);
                        }
                    }
                } else {
                    // A non-2xx reply is logged with its error body and nothing is stored.
                    DebugLog.e(TAG, "sendAppPreferences: failed: " + response.errorBody());
                }
            }

            @Override
            public void onFailure(Call<WeblockerResponse<JsonObject>> call, Throwable t) {
                // Network or parsing failures only log; the screen keeps showing stored values.
                DebugLog.e(TAG, "onFailure: " + call);
            }
        });
    }

    /**
     * Writes the weight in the chosen unit with one decimal, e.g. 72.456 kg shows as "72.5 Kg",
     * then the age label and source of the last weight entry.
     */
    private void updateWeightPreference() {
        if (isUnitOfMeasureStandard) {
            DebugLog.i(TAG, "weight: " + profile.getWeightInLbs());
            float weight = profile.getWeightInLbs();
            tvWeight.setText(String.format("%3.1f lbs", weight));
        } else {
            DebugLog.i(TAG, "weight: " + profile.getWeightInKgs());
            float weight = profile.getWeightInKgs();
            tvWeight.setText(String.format("%3.1f Kg", weight));
        }

        String weightLastEntryDateString = profile.getWeightLastEntry();
        if (weightLastEntryDateString != null && !weightLastEntryDateString.isEmpty()) {
            Date weightLastEntryDate = DateUtil.dateFromUTCDateTimeString(weightLastEntryDateString);
            String buildDateString = calculateLastDataReportedDate(weightLastEntryDate);
            tvHealthWeightReportedDate.setText(buildDateString);
        }

        // As with resting heart rate, the source is shown only when a last entry date is stored.
        String weightSource = profile.getWeightSource();
        if (weightLastEntryDateString != null && !weightLastEntryDateString.isEmpty()) {
            tvWeightSource.setText(weightSource);
        }
    }

    /**
     * Computes BMR from gender, stored weight, height and age, saves it to the profile as a
     * whole-number string and shows it; all four values must be present and age non-zero,
     * otherwise a short toast explains that BMR waits for them.
     */
    @SuppressWarnings("StringBufferReplaceableByString")
    void updateBMRPreference() {
        if ((profile.getGender() != null) && (profile.getWeight() != null) && (profile.getHeight() != null) && (profile.getAge() != 0)) {
            float bmr = 0;
            // Any gender value other than "Female" takes the male coefficients.
            if (profile.getGender().equals("Female")) {
                // The standard branch uses stored weight and height as they are; the metric branch
                // first converts them from pounds and inches to kilograms and centimetres, so the
                // stored values are taken to be in pounds and inches.
                if (isUnitOfMeasureStandard) {
                    bmr = (float) (655 + (4.35 * StringUtil.stringToFloat(profile.getWeight()))
                            + (4.7 * StringUtil.stringToFloat(profile.getHeight())
                            - (4.7 * profile.getAge())));
                } else {
                    bmr = (float) (655 + (9.6 * UnitsUtil.poundsToKilograms(StringUtil.stringToFloat(profile.getWeight())))
                            + (1.8 * UnitsUtil.inchesToCentimeters(StringUtil.stringToFloat(profile.getHeight()))
                            - (4.7 * profile.getAge())));
                }
            } else { // male
                // Example for a male in standard units with weight "180", height "70", age 30: 66
                // + 6.23*180 + 12.7*70 - 6.8*30 = 66 + 1121.4 + 889 - 204 = 1872.4, shown as
                // "1872".
                if (isUnitOfMeasureStandard) {
                    bmr = (float) (66 + (6.23 * StringUtil.stringToFloat(profile.getWeight()))
                            + (12.7 * StringUtil.stringToFloat(profile.getHeight())
                            - (6.8 * profile.getAge())));
                } else {
                    bmr = (float) (66 + (13.7 * UnitsUtil.poundsToKilograms(StringUtil.stringToFloat(profile.getWeight())))
                            + (5 * UnitsUtil.inchesToCentimeters(StringUtil.stringToFloat(profile.getHeight()))
                            - (6.8 * profile.getAge())));
                }
            }
            // "%3.0f" rounds to no decimals, so 1872.4 is saved and shown as "1872".
            profile.setBMR(String.format("%3.0f", bmr));
            tvBmr.setText(String.format("%3.0f", bmr));
        } else {
            Toast.makeText(getActivity(), R.string.bmr_will_update_once_weight_height_gender_and_age_are_all_inputted, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the stored fitness level and its description; the description array is indexed from
     * one, so level 3 reads entry 2, and the level must lie within the array's range.
     */
    private void updateFitnessLevelPreference() {
        fitnessLevel = profile.getFitnessLevel();
        tvFitnessLevel.setText(fitnessLevel);
        List<String> valuesList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.pref_fitness_level_description)));
        String fitnessLevelDescription = valuesList.get(profile.getFitnessLevelInt() - 1);
        tvFitnessLevelDescription.setText(fitnessLevelDescription);
    }

    /**
     * Stops listening to profile changes while the screen is not in front, pairing the
     * registration in onResume.
     */
    @Override
    public void onPause() {
        SharedPreferences preferences = getActivity().getSharedPreferences("digifit_profile_file", Context.MODE_PRIVATE);
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    /**
     * The banner is destroyed and cleared before the view goes away, so a recreated view gets a
     * fresh banner from setupAds instead of the early return.
     */
    @Override
    public void onDestroyView() {
        if (googleAdView != null) {
            googleAdView.destroy();
            googleAdView = null;
        }
        super.onDestroyView();
    }

    /**
     * Routes taps: the max heart rate and VO2 max cards open number pickers, the lactate threshold
     * and calorie icons open the browser, the fitness-level card opens a choice dialog, and the
     * remaining cards open an in-app web page.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.health_max_heart_rate) {
            // Whole numbers only, from 10 to 300, with sign and decimal keys hidden.
            NumberPickerBuilder npb = new NumberPickerBuilder()
                    .setFragmentManager(getChildFragmentManager())
                    .setStyleResId(!FDTheme.isDarkTheme() ? R.style.NumberPicker : R.style.NumberPicker_Dark)
                    .setMinNumber(BigDecimal.valueOf(10.0))
                    .setMaxNumber(BigDecimal.valueOf(300.0))
                    .setLabelText(getString(R.string.hr))
                    .setPlusMinusVisibility(View.INVISIBLE)
                    .setDecimalVisibility(View.INVISIBLE)
                    .addNumberPickerDialogHandler(new NumberPickerDialogFragment.NumberPickerDialogHandlerV2() {
                    @Override
                    public void onDialogNumberSet(int reference, BigInteger number, double decimal, boolean isNegative, BigDecimal fullNumber) {
                        // Only the integer part is stored, e.g. 172 becomes "172", then the change
                        // is pushed to the server.
                        profile.setHeartRateMax("" + number.intValue());
                        syncProfile();
                    }
                });
            npb.show();
        } else if (view.getId() == R.id.health_vo_2_max) {
            // VO2 max allows decimals from 1 to 100; the full value is stored as a float string,
            // so 45.5 becomes "45.5".
            NumberPickerBuilder npb = new NumberPickerBuilder()
                    .setFragmentManager(getChildFragmentManager())
                    .setStyleResId(!FDTheme.isDarkTheme() ? R.style.NumberPicker : R.style.NumberPicker_Dark)
                    .setMinNumber(BigDecimal.valueOf(1.0))
                    .setMaxNumber(BigDecimal.valueOf(100.0))
                    .setLabelText(getString(R.string.vo2_max))
                    .setPlusMinusVisibility(View.INVISIBLE)
                    .addNumberPickerDialogHandler(new NumberPickerDialogFragment.NumberPickerDialogHandlerV2() {
                    @Override
                    public void onDialogNumberSet(int reference, BigInteger number, double decimal, boolean isNegative, BigDecimal fullNumber) {
                        profile.setVO2Max("" + fullNumber.floatValue());
                        syncProfile();
                    }
                });
            npb.show();
        } else if (view.getId() == R.id.iv_add_lactate_threshold) {
            // The URL is the configured base with the path, followed by "?" and the embed query
            // parameters, opened in an external browser.
            String launchUrl = DeviceConfig.getInstance(getActivity()).getURLStringWithPath("healthvitals/lthr") +
                    "?" + DeviceConfig.getInstance(getActivity()).getEmbedParamsAsString();
            DebugLog.e(TAG, "healthvitals/lthr URL: " + launchUrl);
            openBrowserIntent(launchUrl);

        } else if (view.getId() == R.id.iv_add_calories) {
            String launchUrl = DeviceConfig.getInstance(getActivity()).getURLStringWithPath("healthvitals/bmr") +
                    "?" + DeviceConfig.getInstance(getActivity()).getEmbedParamsAsString();
            DebugLog.e(TAG, "healthvitals/bmr URL: " + launchUrl);
            openBrowserIntent(launchUrl);
        } else if (view.getId() == R.id.health_average) {
            displaySingleSelectionDialog();
        } else {
            // Both stay null for any view id not listed below, in which case nothing is launched.
            String title = null, url = null;
            if (view.getId() == R.id.health_weight) {
                title = getString(R.string.weight);
                url = DeviceConfig.getInstance(getActivity()).getURLStringWithPath("weights");
            } else if (view.getId() == R.id.health_rest_heart_rate) {
                title = getString(R.string.resting_heart_rate);
                url = DeviceConfig.getInstance(getActivity()).getURLStringWithPath("restingheartrate");
            } else if (view.getId() == R.id.health_sleep) {
                title = getString(R.string.sleep_tracker);
                url = DeviceConfig.getInstance(getActivity()).getURLStringWithPath("sleep");
            } else if (view.getId() == R.id.health_blood_pressure) {
                title = getString(R.string.blood_pressure);
                url = DeviceConfig.getInstance(getActivity()).getURLStringWithPath("bloodpressure");
            }
            // The query string starts with "?"; the device id is added only for registered
            // accounts, followed by the embed parameters.
            if (title != null && url != null) {
                url += "?";
                if (ElvalioAccount.getInstance(getActivity()).hasRegistered()) {
                    url += "device_id=" + ElvalioAccount.getInstance(getActivity()).getDeviceId();
                }
                url += DeviceConfig.getInstance(getActivity()).getEmbedParamsAsString();
                DebugLog.i(TAG, "launching: %s", url);
                WebViewActivity.launch(this.getActivity(), title, url);
            }
        }
    }

    /**
     * Lists the fitness-level names and pairs each with the value at the same index of the values
     * array; if the stored level is not among the values, indexOf gives -1 and no item starts
     * checked.
     */
    private void displaySingleSelectionDialog() {
        String[] names = getResources().getStringArray(R.array.pref_fitness_level_entries);
        final List<String> valuesList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.pref_fitness_level_values)));
        int selectedIndex = valuesList.indexOf(profile.getFitnessLevel());
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setSingleChoiceItems(names, selectedIndex,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int index) {
                        // Picking an item stores its paired value, starts a profile sync and
                        // closes the dialog at once, with no confirm step.
                        profile.setFitnessLevel(valuesList.get(index));
                        HealthVitalsFragment.this.syncProfile();
                        dialog.dismiss();
                    }
                }
        );
        alertBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = alertBuilder.create();
        alertDialog.show();
    }

    /**
     * Refreshes the cached maximum heart rate and its view; this also moves the cached field on,
     * so it must run after any comparison that needs the old value.
     */
    private void updateMaxHeartRatePreference() {
        maxHeartRate = profile.getHeartRateMax();
        tvMaxHeartRate.setText(maxHeartRate);
    }

    /**
     * Re-reads the unit setting into the cached field and applies it to the workout profiles at
     * indices 0 to 6.
     */
    private void updateUnitsOfMeasurePreference() {
        units = profile.getUnitOfMeasure();

        isUnitOfMeasureStandard = profile.isUnitOfMeasureStandard();

        // refresh the distance units of every workout activity type
        WorkoutProfile.getInstance(getContext(), 0).updateDistanceUnits(isUnitOfMeasureStandard);
        WorkoutProfile.getInstance(getContext(), 1).updateDistanceUnits(isUnitOfMeasureStandard);
        WorkoutProfile.getInstance(getContext(), 2).updateDistanceUnits(isUnitOfMeasureStandard);
        WorkoutProfile.getInstance(getContext(), 3).updateDistanceUnits(isUnitOfMeasureStandard);
        WorkoutProfile.getInstance(getContext(), 4).updateDistanceUnits(isUnitOfMeasureStandard);
        WorkoutProfile.getInstance(getContext(), 5).updateDistanceUnits(isUnitOfMeasureStandard);
        WorkoutProfile.getInstance(getContext(), 6).updateDistanceUnits(isUnitOfMeasureStandard);
    }

    /**
     * A null threshold shows the not-available string instead of empty text.
     */
    private void updateLactateThresholdPreference() {
        lactateThreshold = profile.getLactateThreshold();
        if (lactateThreshold == null) {
            lactateThreshold = getString(R.string.na);
        }
        tvLactateThreshold.setText(lactateThreshold);
    }

    /**
     * A null VO2 max clears the view and leaves the cached vO2 field holding its last value.
     */
    private void updateVO2MaxPreference() {
        if (profile.getVO2Max() != null) {
            vO2 = profile.getVO2Max();
            tvVO2.setText(vO2);
        } else {
            tvVO2.setText("");
        }
    }

    /**
     * Routes each changed profile key to the update methods that depend on it; keys not listed are
     * ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Listening stops while a key is handled, so profile writes made here, such as the VO2 max
        // and fit rank in the fitness-level branch, are not delivered back into this method if
        // they land in the same file.
        SharedPreferences preferences = getActivity().getSharedPreferences("digifit_profile_file", Context.MODE_PRIVATE);
        preferences.unregisterOnSharedPreferenceChangeListener(this);

        // The cached maxHeartRate still holds the old value here, so it is compared with the new
        // one before updateMaxHeartRatePreference overwrites it; the lactate threshold view is
        // refreshed as well.
        if (key.equals("HeartRateMax")) {
            profile.setProfileChangedIfValuesDifferent(maxHeartRate, profile.getHeartRateMax());
            updateMaxHeartRatePreference();
            updateLactateThresholdPreference();
        } else if (key.equals("LactateThreshold")) {
            updateLactateThresholdPreference();
        } else if (key.equals("VO2Max")) {
            updateVO2MaxPreference();
        } else if (key.equals("Weight")) {
            updateWeightPreference();
            updateBMRPreference();
        } else if (key.equals("userSleepMinutes") ||
                key.equals("userSleepQuality") ||
                key.equals("userSleepLastEntry")) {
            updateSleepPreference();
        } else if (key.equals("FitnessLevel")) {
            // The field fitnessLevel still holds the previous level here; the local declared below
            // shadows it only from that line on.
            DebugLog.i(TAG, "fitnessLevel changed: " + fitnessLevel);
            profile.setProfileChangedIfValuesDifferent(fitnessLevel, profile.getFitnessLevel());
            // The fit rank is cleared first and then recomputed from age and the new level through
            // the gender tables: VO2 max from the level, then rank from that VO2 max.
            profile.setFitRank(null);
            int age = profile.getAge();
            int fitnessLevel = profile.getFitnessLevelInt();
            float v02Max = 0;
            int fitRank = 0;
            if (profile.isFemale()) {
                v02Max = TableLookups.getFemaleV02Max(age, fitnessLevel);
                fitRank = TableLookups.getFemaleFitnessRank(age, v02Max);
            } else {
                v02Max = TableLookups.getMaleV02Max(age, fitnessLevel);
                fitRank = TableLookups.getMaleFitnessRank(age, v02Max);
            }
            DebugLog.i(TAG, "v02Max after fitness level change: " + v02Max);
            // The looked-up VO2 max is truncated to a whole number before storing, as in the
            // server path.
            profile.setVO2Max(String.format("%d", (int) v02Max));
            profile.setFitRank("" + fitRank);
            profile.setFitRankInt(fitRank);
            // Redraws the level, its description and VO2 max from the values just stored.
            updateFitnessLevelPreference();
            updateVO2MaxPreference();
        } else if (key.equals("bloodPressureSystolic") ||
                key.equals("bloodPressureDiastolic") ||
                key.equals("bloodPressureLastEntry")) {
            updateBloodPressureData();
        } else if (key.equals("HeartRateSitting") ||
                key.equals("HeartRateSitting_LastEntry_date") ||
                key.equals("HeartRateSitting_Source")) {
            updateRestingHeartPreference();
        }

        // Listening resumes only after all writes for this key are done.
        SharedPreferences preferenceManager = getActivity().getSharedPreferences("digifit_profile_file", Context.MODE_PRIVATE);
        preferenceManager.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Shows the stored blood pressure text as given, and an age label when a last entry date is
     * stored.
     */
    private void updateBloodPressureData() {
        String profileBloodPressureData = profile.getBloodPressureData();
        tvHealthBloodPressure.setText(profileBloodPressureData);
        String bloodPressureDataLastEntryDateString = profile.getBloodPressureLastEntry();
        if (bloodPressureDataLastEntryDateString != null && !bloodPressureDataLastEntryDateString.isEmpty()) {
            Date bloodPressureDataLastEntryDate = DateUtil.dateFromUTCDateTimeString(bloodPressureDataLastEntryDateString);
            String buildDateString = calculateLastDataReportedDate(bloodPressureDataLastEntryDate);
            tvBloodPressureReportedDate.setText(buildDateString);
        }
    }

    /**
     * Opens the URL with any app that handles ACTION_VIEW, usually a browser.
     */
    private void openBrowserIntent(String launchUrl) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(launchUrl));
        startActivity(browserIntent);
    }

    /**
     * Runs a profile sync off the UI thread; completion is posted back to the UI thread so the
     * tracked task can be cleared there.
     */
    private class SyncTask extends AsyncTask<Void, Void, Void> implements SyncManager.SyncStepListener
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                // The whole sync runs inside doInBackground; the listener methods below only log,
                // except syncCompleted.
                SyncManager syncManager = new SyncManager(ElvalioApplication.get());
                syncManager.configure(1);
                syncManager.beginSyncing(this);
                return null;
            }

            @Override
            public void syncStepComplete(SyncManager.SyncStep step, JSONObject data)
            {
                DebugLog.i(TAG, "syncStepComplete()");
            }

            @Override
            public void syncStepFailed(SyncManager.SyncStep step, String data)
            {
                DebugLog.i(TAG, "syncStepFailed(): " + data);
            }

            @Override
            public void syncCompleted(boolean isNewData)
            {
                DebugLog.i(TAG, "syncCompleted()");
                // The completion is posted only while the fragment is attached; when it is
                // detached, the task field is not cleared.
                if (getActivity() != null)
                {
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            onProfileSyncComplete();
                        }
                    });
                }
            }

            /**
             * Status updates are ignored.
             */
            @Override
            public void onSyncStatus(SyncStatusObject status) {

            }
        }

        /**
         * Turns the age of an entry into a label. myDiff is in seconds, and months and years are
         * whole-number divisions of the day count. Example: 200 days gives 6 months and "over 6
         * months". 400 days gives 13 months, which fails the month test, so it shows 1 year. Once
         * the year count reaches 12 (4320 days or more), the label is empty.
         */
        private String calculateLastDataReportedDate(Date entryDate) {
            Date currentDate = DateUtil.dateUTC();
            int myDiff = DateUtil.timeIntervalSinceDate(currentDate, entryDate);
            long diffHours = TimeUnit.SECONDS.toHours(myDiff); // convert to hours
            long diff = TimeUnit.SECONDS.toDays(myDiff);       // convert to days
            int months = (int) (diff / 30);                      //convert to months..
            int years = months / 12;                               //convert to years..
            String dateString;
            // "Today" needs both less than 24 hours and the same calendar day, so an entry from
            // 23:00 seen at 01:00 the next day falls to the days branch.
            if ((diffHours < 24) && DateUtil.isSameDay(currentDate, entryDate)) {
                dateString = getString(R.string.today);
            } else if (diff < (30)) {

                // In that case whole days are 0, so the label shows 1 day instead of 0.
                if (diff == 0) {
                    diff = 1;
                }
                dateString = getString(R.string.over_days_ago, diff);
            } else if (months < (12)) {
                dateString = getString(R.string.over_month_ago, months);
            } else if (years < (12)) {
                dateString = getString(R.string.over_years_ago, years);
            } else {
                dateString = "";
            }
            return dateString;

        }



    /**
     * Shows sleep hours from stored minutes, quality as "label | number", and the last entry's age
     * label; a null value leaves that part as it was, except missing minutes, which show the plain
     * sleep string.
     */
    private void updateSleepPreference() {
        String sleepMinutes = profile.getSleepMinutes();
        String sleepQuality = profile.getSleepQuality();
        String lastEntryDateString = profile.getSleepLastEntry();
        if (sleepMinutes != null) {
            // Stored minutes must parse as a number; 450 minutes gives 7.5 and shows "7.5 Hrs".
            float sleepHours = Float.parseFloat(sleepMinutes) / (float) 60;
            tvHealthSleep.setText(String.format("%.1f", sleepHours) + " Hrs");
        } else {
            tvHealthSleep.setText(getString(R.string.sleep));
        }
        if (sleepQuality != null) {
            // For quality "4" this shows the label for 4, a separator, then the raw "4".
            tvSleepSource.setText(getSleepType(sleepQuality) + " | " + sleepQuality);
        }
        if (lastEntryDateString != null) {
            Date entryDate = DateUtil.dateFromUTCDateTimeString(lastEntryDateString);
            String dateString = calculateLastDataReportedDate(entryDate);
            tvHealthSleepReportedDate.setText(dateString);
        }
    }

    /**
     * Maps quality "1" to "5" to labels from poorest to best; any other value, or null, gives "-".
     */
    private String getSleepType(String sleepQualityIndex) {
        String sleepType = "-";
        if (sleepQualityIndex != null) {
            switch (sleepQualityIndex) {
                case "1":
                    sleepType = getString(R.string.very_poor);
                    break;
                case "2":
                    sleepType = getString(R.string.poor);
                    break;
                case "3":
                    sleepType = getString(R.string.average);
                    break;
                case "4":
                    sleepType = getString(R.string.sleep_ok);
                    break;
                case "5":
                    sleepType = getString(R.string.great);
                    break;
            }
        }
        return sleepType;
    }
    /**
     * Starts a sync when none is tracked, or cancels the running one and starts a fresh one; a
     * tracked task that is pending or finished but not yet cleared causes no new sync.
     */
    private void syncProfile()
    {
        DebugLog.i(TAG, "syncProfile()");
        if (task == null)
        {
            // execute the task
            task = (SyncTask) new SyncTask().execute();
        }
        else if (task.getStatus() == AsyncTask.Status.RUNNING)
        {
            // cancel running task and start another
            task.cancel(true);
            task = (SyncTask) new SyncTask().execute();
        }
    }

        /**
         * Runs on the UI thread from syncCompleted; clearing the field lets the next syncProfile
         * start a new task.
         */
        private void onProfileSyncComplete()
        {
            DebugLog.i(TAG, "onProfileSyncComplete()");
            task = null;
        }

    /**
     * Phones hide the ad area in landscape, tablets keep it; going back to portrait calls
     * setupAds, which shows the area again and adds a banner only when none exists.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            DebugLog.i(TAG,"configuration changed to landscape");
            if (!getResources().getBoolean(R.bool.isTablet)) {
                adPlaceholder.setVisibility(View.GONE);
                adLayout.setVisibility(View.GONE);
            }
        } else {
            DebugLog.i(TAG,"configuration changed to portrait");
            setupAds();
        }
    }
}
