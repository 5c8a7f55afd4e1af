/*
 * Implements the fetch side of a WeblockerSync. jsonForGetRequest builds a request with a dateFrom
 * at the epoch, and callObjectForGet sends it to the Weblocker health-details call.
 * responseFromGet parses the reply into a HealthDetailEntry and copies weight, blood pressure,
 * sleep, resting heart rate and several detail values into the Profile singleton. The send-side
 * methods return null or do nothing. One shared instance holds the application context.
 */
package com.elvalio.kit.health;

import android.content.Context;

import com.elvalio.app.R;
import com.elvalio.app.api.Weblocker;
import com.elvalio.app.api.WeblockerRequest;
import com.elvalio.app.api.WeblockerResponse;
import com.elvalio.app.model.health.HealthDetailEntry;
import com.elvalio.app.model.health.WeightListEntry;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.util.DateUtil;
import com.elvalio.kit.weblocker.WeblockerSync;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Date;

import org.json.JSONObject;

import retrofit2.Call;

public class RestingPulseSync implements WeblockerSync {
    private static final String TAG = "RestingPulseSync";
    public static final String HEALTH_UPLOAD = "health/upload_by_timestamp";
    public static final String HEALTH_GET_BY_TIMESTAMP = "health/get_health_details";
    /**
     * Set on the first getInstance call. Because the field is public, other code can also replace
     * or clear it.
     */
    public static RestingPulseSync instance;

    private Context context;

    private RestingPulseSync(Context context) {
        // Keeping the application context means the long-lived singleton does not hold on to an
        // Activity.
        this.context = context.getApplicationContext();
    }

    public static RestingPulseSync getInstance(Context context) {
        // The context of the first caller is used. Later calls return the same object and ignore
        // their argument.
        if (instance==null) {
            instance = new RestingPulseSync(context);
        }
        return instance;
    }

    @Override
    public String getSyncDesc() {
        return context.getString(R.string.retrieving_health);
    }

    @Override
    public WeblockerRequest jsonForSendRequest() {
        return null;
    }

    @Override
    public WeblockerRequest jsonForGetRequest() {
        WeightListEntry.WeightLastEntryRequest weightLastEntryRequest = new WeightListEntry.WeightLastEntryRequest();
        // A dateFrom at the epoch asks for entries from 1970 onward. The string uses the same
        // pattern that responseFromGet parses dates with.
        weightLastEntryRequest.setHealthItems("dateFrom", "1970-01-01T00:00:00");
        return weightLastEntryRequest;
    }

    @Override
    public void responseFromSend(JSONObject response) {

    }

    @Override
    public void responseFromGet(JSONObject response) {
        // A null response is ignored and the profile is left unchanged.
        if (response == null) {
            return;
        }
        DebugLog.i(TAG, "response: " + response);
        // An "error" object in the response is logged with its code and message, and the method
        // returns before anything is parsed.
        if (response.has("error")) {
            JSONObject jsonError = JSONUtils.getJSONObject(response, "error");
            String code = JSONUtils.getString(jsonError, "code");
            String message = JSONUtils.getString(jsonError, "message");
            DebugLog.e(TAG, String.format("Error: Code = %s, Message = %s", code, message));
            return;
        }

        // The pattern has no time-zone field, so parsed dates carry no zone taken from the
        // response.
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .create();
        Type type = new TypeToken<HealthDetailEntry>() {
        }.getType();
        // The org.json object is turned back into text so that Gson can bind it to
        // HealthDetailEntry.
        HealthDetailEntry healthDetailEntry = gson.fromJson(response.toString(), type);

        HealthDetailEntry.HealthEntry weightHealthEntry = healthDetailEntry.getWeightData();
        // Each section is written only when its entry exists and isValuesNonNull is true.
        // Otherwise the profile keeps whatever value it already held.
        if (weightHealthEntry != null && weightHealthEntry.isValuesNonNull()) {
            // Measures are a map keyed by strings. A key missing from the map gives null for that
            // argument.
            String weight = weightHealthEntry.getMeasures().get("weight");
            Date date = weightHealthEntry.getDateUTC();
            String source = weightHealthEntry.getSource();
            Profile.getInstance(context).setWeightData(weight, DateUtil.formatDate(date), source);
        }

        HealthDetailEntry.HealthEntry bloodPressureHealthEntry = healthDetailEntry.getBloodPressureData();
        if (bloodPressureHealthEntry != null && bloodPressureHealthEntry.isValuesNonNull()) {
            String diastole = bloodPressureHealthEntry.getMeasures().get("diastolic");
            String heartRate = bloodPressureHealthEntry.getMeasures().get("pulse");
            String systole = bloodPressureHealthEntry.getMeasures().get("systolic");
            Date date = bloodPressureHealthEntry.getDateUTC();
            // Only the diastolic value, the systolic value and the date reach the profile for
            // blood pressure.
            Profile.getInstance(context).setBloodPressureData(diastole, systole, DateUtil.formatDate(date));
        }

        HealthDetailEntry.HealthEntry sleepHealthEntry = healthDetailEntry.getSleepData();
        if (sleepHealthEntry != null && sleepHealthEntry.isValuesNonNull()) {
            Date date = sleepHealthEntry.getDateUTC();
            String source = sleepHealthEntry.getSource();
            // Hours of sleep come from the "totalZ" measure and quality from "sleepQuality". Both
            // are passed on as strings.
            String hoursSleep = sleepHealthEntry.getMeasures().get("totalZ");
            String sleepQuality = sleepHealthEntry.getMeasures().get("sleepQuality");
            Profile.getInstance(context).setSleepData(hoursSleep, sleepQuality, DateUtil.formatDate(date));
        }

        HealthDetailEntry.HealthEntry restingHeartRateHealthEntry = healthDetailEntry.getRestingHeartRateData();
        if (restingHeartRateHealthEntry != null && restingHeartRateHealthEntry.isValuesNonNull()) {
            Date date = restingHeartRateHealthEntry.getDateUTC();
            String source = restingHeartRateHealthEntry.getSource();
            String heartRate = restingHeartRateHealthEntry.getMeasures().get("pulse");
            // The resting pulse is stored as the sitting heart rate, together with its date and
            // source.
            Profile.getInstance(context).setHeartRateSittingData(heartRate, DateUtil.formatDate(date), source);
        }

        String vo2Max = healthDetailEntry.getDetails().get("vo2Max");
        if (vo2Max != null && !vo2Max.isEmpty()) {
            // The value is parsed as a float and truncated, so "42.7" is stored as "42". Text that
            // is not numeric throws NumberFormatException out of this method, and the detail
            // values after it are then not stored.
            float vo2MaxNumber = Float.parseFloat(vo2Max);
            Profile.getInstance(context).setVO2Max(String.format("%d", (int) vo2MaxNumber));
        }

        String heartRateMax = healthDetailEntry.getDetails().get("maxHR");
        if (heartRateMax != null && !heartRateMax.isEmpty()) {
            // maxHR, LTHR, fitnessLevel and bmr are passed through as strings without being
            // parsed.
            Profile.getInstance(context).setHeartRateMax(heartRateMax);
        }

        String LTHR = healthDetailEntry.getDetails().get("LTHR");
        if (LTHR != null && !LTHR.isEmpty()) {
            Profile.getInstance(context).setLactateThreshold(LTHR);
        }

        // Provide fitness level to profile.
        String fitnessLevel = healthDetailEntry.getDetails().get("fitnessLevel");
        if (fitnessLevel != null && !fitnessLevel.isEmpty()) {
            Profile.getInstance(context).setFitnessLevel(fitnessLevel);
        }

        // Provide BMR to profile.
        String bmr = healthDetailEntry.getDetails().get("bmr");
        if (bmr != null && !bmr.isEmpty()) {
            Profile.getInstance(context).setBMR(bmr);
        }

        DebugLog.i(TAG, "finished resting heart rate sync");
    }

    @Override
    public <T extends WeblockerRequest> Call<WeblockerResponse<JsonObject>> callObjectForGet(T getRequest) {
        // The cast requires the request built by jsonForGetRequest. Any other request type throws
        // ClassCastException.
        return Weblocker.api().getHealthEntryDetails((WeightListEntry.WeightLastEntryRequest) getRequest);
    }

    @Override
    public <T extends WeblockerRequest> Call<WeblockerResponse<JsonObject>> callObjectForSend(T sendRequest) {
        return null;
    }
}
