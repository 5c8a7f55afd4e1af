/*
 * Fits ad settings into the WeblockerSync contract as a get-only sync. jsonForGetRequest collects
 * app, account, version, device and stored campaign details into an AdSettingsRequest,
 * callObjectForGet turns it into the Retrofit call, and responseFromGet copies returned fields
 * into the shared AdSettings instance. The send side returns null for both its call and its
 * request, and its response handler only logs errors.
 */
package com.elvalio.kit.ads;

import android.content.Context;

import com.elvalio.app.R;
import com.elvalio.app.api.Weblocker;
import com.elvalio.app.api.WeblockerRequest;
import com.elvalio.app.api.WeblockerResponse;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.weblocker.WeblockerSync;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;

public class AdSettingsSync implements WeblockerSync
{
	private static final String TAG = "AdSettingsSync";
	public static final String AD_SETTINGS_GET = "app-settings/ad_frequency";
	private static AdSettingsSync adSettingsSync = null;
	private AdSettings adSettings = null;
	
	private Context context;
	
	private AdSettingsSync(Context context)
	{
		this.context = context.getApplicationContext();
		adSettings = AdSettings.getInstance(context);
	}
	
	/**
	 * Singleton
	 */
	public static AdSettingsSync getInstance(Context context)
	{
		if (adSettingsSync == null)
			adSettingsSync = new AdSettingsSync(context);
		return adSettingsSync;
	}
	
	/**
	 * Description composed with resource strings
	 * 
	 * @return String
	 */
	@Override
	public String getSyncDesc()
	{
		return context.getString(R.string.retrieving_content_settings_);
	}

	/**
	 * Call object (Retrofit)
	 * 
	 * @return Call<WeblockerResponse<JsonObject>>
	 */
	@Override
	public <T extends WeblockerRequest> Call<WeblockerResponse<JsonObject>> callObjectForGet(T weblockerRequest)
	{
		// The cast expects the object built by jsonForGetRequest; any other WeblockerRequest
		// subtype throws ClassCastException.
		AdSettingsRequest adSettingsRequest = (AdSettingsRequest) weblockerRequest;
		return Weblocker.api().getAdFrequency(adSettingsRequest);
	}

	/**
	 * Returns the request to send with the get call based on AdSettings
	 * 
	 * @return WeblockerRequest
	 */
	@Override
	public WeblockerRequest jsonForGetRequest()
	{
		ElvalioAccount fa = ElvalioAccount.getInstance(context);
		AdSettingsRequest adSettingsRequest = new AdSettingsRequest();
		// A fixed locale keeps the lower-cased app name the same whatever the device language.
		adSettingsRequest.setSettingsItems("appName", AppBuild.getAppName().toLowerCase(Locale.US));
		// The account id may be null, and the map stores null values as they are.
		adSettingsRequest.setSettingsItems("accountID", fa.getAccountId());
		adSettingsRequest.setSettingsItems("appVersion", AppBuild.getAppVersion());
		// Both values are read through AdSettings, so on a fresh install they carry "NONE" and the
		// date the defaults were written.
		adSettingsRequest.setSettingsItems("adCampaign", adSettings.getAdCampaign());
		adSettingsRequest.setSettingsItems("adCampaignStartDate", adSettings.getAdCampaignStartDate());
		adSettingsRequest.setSettingsItems("device", AppBuild.getDeviceName());
		return adSettingsRequest;
	}
	
	/**
	 * Parses json response from get request
	 * 
	 * @param jobj
	 */
	@Override
	public void responseFromGet(JSONObject jobj)
	{
		if (jobj == null)
			return;

		DebugLog.i(TAG, "responseFromGet()" + JSONUtils.toString(jobj, 3));

		// An error object ends parsing after logging its code and message, leaving every stored
		// setting unchanged.
		if (jobj.has("error"))
		{
			jobj = JSONUtils.getJSONObject(jobj, "error");
			
			// display the specific error message and code
			DebugLog.e(TAG,
					String.format("Error: Code = %s, Message = %s", JSONUtils.getString(jobj, "code"), JSONUtils.getString(jobj, "message")));	
			return;
		}
		
		// A missing settings object is logged and leaves the stored values as they are.
		jobj = JSONUtils.getJSONObject(jobj, "settings");
		if (jobj == null)
		{
			DebugLog.e(TAG, "AdSettings came back null");
			return;
		}
		
		// Each field is written only when its key is present; for example
		// {"settings":{"adDisplayEveryN":{"free":2}}} sets the free frequency to 2 and changes
		// nothing else.
		if (jobj.has("checkBackDate"))
		{
			String value = JSONUtils.getString(jobj, "checkBackDate");
			adSettings.setCheckBackDate(value);
		}
		
		// The server's adCampaignDate key feeds the stored start date, which jsonForGetRequest
		// later sends as adCampaignStartDate.
		if (jobj.has("adCampaignDate"))
		{
			String value = JSONUtils.getString(jobj, "adCampaignDate");
			adSettings.setAdCampaignStartDate(value);
		}
		
		if (jobj.has("adCampaign"))
		{
			String value = JSONUtils.getString(jobj, "adCampaign");
			adSettings.setAdCampaign(value);
		}
		
		// Without the nested adDisplayEveryN object, none of the three frequencies changes.
		JSONObject adDisplay = JSONUtils.getJSONObject(jobj, "adDisplayEveryN");
		if (adDisplay != null)
		{
			if (adDisplay.has("pro"))
			{
				int value = JSONUtils.getInt(adDisplay, "pro");
				adSettings.setAdFrequencyPro(value);
			}
			
			if (adDisplay.has("upgraded"))
			{
				int value = JSONUtils.getInt(adDisplay, "upgraded");
				adSettings.setAdFrequencyUpgraded(value);
			}
			
			if (adDisplay.has("free"))
			{
				int value = JSONUtils.getInt(adDisplay, "free");
				adSettings.setAdFrequencyFree(value);
			}
		}
		
		if (DeviceConfig.getInstance(context).isTestingMode())
			DebugLog.i(TAG,"Stored AdSettings: " + adSettings.toString());
	}

	/**
	 * Call object (Retrofit)
	 * An empty method. AdSettings do not get sent to the server.
	 * 
	 * @return null
	 */
	@Override
	public <T extends WeblockerRequest> Call<WeblockerResponse<JsonObject>> callObjectForSend(T weblockerRequest)
	{
		return null;
	}

	
	/**
	 * Returns the request to send. AdSettings do not get sent to the server.
	 * 
	 * @return null
	 */
	@Override
	public WeblockerRequest jsonForSendRequest()
	{
		return null;
	}
	
	/**
	 * Parses json response from send request
	 * 
	 * @param jobj
	 */
	@Override
	public void responseFromSend(JSONObject jobj)
	{
		DebugLog.i(TAG,"responseFromSend()");
		if (jobj == null)
			return;

		// Only an error object is acted on; any other payload is ignored.
		if (jobj.has("error"))
		{
			jobj = JSONUtils.getJSONObject(jobj, "error");
			
			// display the specific error message and code
			DebugLog.e(TAG,
					String.format("Error: Code = %s, Message = %s", JSONUtils.getString(jobj, "code"), JSONUtils.getString(jobj, "message")));	
			return;
		}
	}

	/**
	 * Holds the request fields as a key/value map that setSettingsItems creates on first use; a
	 * repeated key replaces the earlier value.
	 */
	public static class AdSettingsRequest extends WeblockerRequest
	{
		Map<String, Object> settings;

		public void setSettingsItems(String key, Object value)
		{
			if (settings == null)
			{
				settings = new HashMap<>();
			}
			settings.put(key, value);
		}
	}
}
