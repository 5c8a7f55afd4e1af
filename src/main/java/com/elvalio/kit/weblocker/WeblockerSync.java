/*
 * Contract for objects synced through the weblocker API: they build request bodies and Retrofit
 * calls for send and get, and receive parsed JSON responses, which SyncOperation's
 * handleDataFromSend and handleDataFromGet pass to responseFromSend and responseFromGet.
 */
package com.elvalio.kit.weblocker;

import com.elvalio.app.api.WeblockerRequest;
import com.elvalio.app.api.WeblockerResponse;
import com.google.gson.JsonObject;

import org.json.JSONObject;

import retrofit2.Call;

public interface WeblockerSync {

    public String getSyncDesc();
    
    public WeblockerRequest jsonForSendRequest();

    public WeblockerRequest jsonForGetRequest();

    public void responseFromSend(JSONObject response);

    public void responseFromGet(JSONObject response);

    /**
     * Creates the call for a send request.
     */
    public <T extends WeblockerRequest> Call<WeblockerResponse<JsonObject>> callObjectForSend(T request);

    /**
     * Creates the call for a get request.
     */
    public <T extends WeblockerRequest> Call<WeblockerResponse<JsonObject>> callObjectForGet(T request);

}
