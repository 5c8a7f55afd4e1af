package com.elvalio.app.api;

import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.kit.development.DeviceConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializer;

import org.json.JSONObject;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds the Retrofit client of the WebLocker API, built on the base URL that DeviceConfig gives.
 */
public class Weblocker {

    private static WeblockerApi api;

    public static synchronized WeblockerApi api() {
        if (api == null) {
            // Dates go over the wire in the same form as the local caches, and a JSONObject that a
            // request holds (a zone set's zones) as the JSON it holds.
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                    .registerTypeAdapter(JSONObject.class, (JsonSerializer<JSONObject>) (json, type, context) -> JsonParser.parseString(json.toString()))
                    .create();
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(DeviceConfig.getInstance(ElvalioApplication.get()).getBaseAPIUrl() + "/")
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build();
            api = retrofit.create(WeblockerApi.class);
        }
        return api;
    }

    /**
     * Drops the client, so the next api() builds it on the current base URL.
     */
    public static synchronized void reset() {
        api = null;
    }
}
