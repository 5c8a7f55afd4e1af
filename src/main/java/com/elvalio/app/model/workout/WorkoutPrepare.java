package com.elvalio.app.model.workout;

import com.elvalio.app.R;
import com.elvalio.app.api.Weblocker;
import com.elvalio.app.api.WeblockerError;
import com.elvalio.app.api.WeblockerRequest;
import com.elvalio.app.api.WeblockerResponse;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.Map;

/**
 * Prepares a workout on the server; the reply carries the weather at the workout's location.
 */
public class WorkoutPrepare {

    /**
     * Blocks on the network, so it must run off the main thread.
     */
    public static Weather getWeather(double latitude, double longitude) throws IOException {
        WeblockerResponse<WorkoutPrepareResponse> body =
                Weblocker.api().prepareWorkout(new WorkoutPrepareRequest(latitude, longitude)).execute().body();
        WorkoutPrepareResponse response = (body != null) ? body.extract() : null;
        if (response == null) {
            return new Weather(null, new WeblockerError("-1", "response was null", ""));
        }
        return new Weather(response.weather, response.error);
    }

    /**
     * The weather dictionary as the server sends it: "temperature" in Fahrenheit and "status",
     * the notes' weather value from 1 to 7.
     */
    public static class Weather {
        public Map<String, Object> weatherDict;
        private WeblockerError error;

        Weather(Map<String, Object> weatherDict, WeblockerError error) {
            this.weatherDict = weatherDict;
            this.error = error;
        }

        public boolean hasError() {
            return error != null || weatherDict == null;
        }

        public int getTemperature() {
            return intValue("temperature");
        }

        public int getStatus() {
            return intValue("status");
        }

        /**
         * The drawable of the status, in the order of the notes' weather icons, or 0 for none.
         */
        public int getWeatherIcon() {
            final int[] icons = new int[]{
                    R.drawable.notes_weather_snow_on,
                    R.drawable.notes_weather_rain_on,
                    R.drawable.notes_weather_cloudy_on,
                    R.drawable.notes_weather_partly_sunny_on,
                    R.drawable.notes_weather_sunny_on,
                    R.drawable.notes_weather_indoor_on,
                    R.drawable.notes_weather_night_on,
            };
            int status = getStatus();
            return (status > 0 && status <= icons.length) ? icons[status - 1] : 0;
        }

        private int intValue(String key) {
            Object value = weatherDict.get(key);
            return (value instanceof Number) ? ((Number) value).intValue() : 0;
        }
    }

    public static class WorkoutPrepareRequest extends WeblockerRequest {
        public WorkoutPrepareRequest(double latitude, double longitude) {
            params.put("latitude", latitude);
            params.put("longitude", longitude);
        }
    }

    public static class WorkoutPrepareResponse {
        @Expose
        @SerializedName("weather")
        Map<String, Object> weather;

        @Expose
        @SerializedName("error")
        WeblockerError error;
    }
}
