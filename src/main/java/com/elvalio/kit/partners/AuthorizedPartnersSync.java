/*
 * Fetches each partner's authorization state from the server and writes it into the SharePartner
 * objects held by the SharePartners singleton. As a WeblockerSync it supplies the get request
 * object, the Retrofit call for it, and handles the parsed reply in responseFromGet. The send-side
 * methods return null or do nothing, so all the work is on the get side. The response is matched
 * to local partners by lowercasing each key in AuthorizedPartners.sharePartners.
 */
package com.elvalio.kit.partners;

import android.content.Context;

import com.elvalio.app.R;
import com.elvalio.app.api.Weblocker;
import com.elvalio.app.api.WeblockerRequest;
import com.elvalio.app.api.WeblockerResponse;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.weblocker.WeblockerSync;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;

public class AuthorizedPartnersSync implements WeblockerSync {

    private static final String AUTHORIZED_PARTNERS_SYNC = "dataprovider/is_authorized";
	private static final String TAG = "AuthorizedPartnersSync";
		
	/**
	 * One shared instance, created lazily on the first getInstance call; contexts passed on later
	 * calls are ignored.
	 */
	private static AuthorizedPartnersSync instance;
	private Context context;
	
	public static AuthorizedPartnersSync getInstance(Context context) {
		if (instance == null) {
			instance = new AuthorizedPartnersSync(context);
		}
		return instance;
	}
	
	public AuthorizedPartnersSync(Context context) {
		// Keeping the application context means this long-lived singleton does not hold on to a
		// short-lived Activity context.
		this.context = context.getApplicationContext();
	}
	
	@Override
	public String getSyncDesc() {
		return context.getString(R.string.retrieving_partners_list);
	}

	@Override
	public Call<WeblockerResponse<JsonObject>> callObjectForGet(WeblockerRequest request) {
		return Weblocker.api().getAuthorisedPartners(request);
	}

	@Override
	public Call<WeblockerResponse<JsonObject>> callObjectForSend(WeblockerRequest request) {
		return null;
	}

	@Override
	public WeblockerRequest jsonForSendRequest() {
		return null;
	}

	@Override
	public void responseFromSend(JSONObject request) {

	}

	@Override
	public WeblockerRequest jsonForGetRequest() {
		DebugLog.d(TAG, "jsonForGetRequest");
		return new IsPartnerAuthorizedRequest();
	}

	@Override
	public void responseFromGet(JSONObject jsonObject) {
		DebugLog.d(TAG,"responseFromGet()");
		// With a null reply nothing is changed, so every partner keeps its previously stored
		// linked state.
		if (jsonObject == null) {
			return;
		}
		// An error reply is only logged, with its code and message, and no partner is updated.
		if (jsonObject.has("error")) {
			// an error occured..
			JSONObject error = JSONUtils.getJSONObject(jsonObject, "error");
			String err = JSONUtils.getString(error, "code");
			String msg = JSONUtils.getString(error, "message");
			DebugLog.e(TAG, String.format("Error: Code = %s, Message = %s", err,msg));
			return;
		}

		JSONArray array = JSONUtils.getJSONArray(jsonObject, "partners");

		if (array == null ) {
			return;
		}

		DebugLog.d(TAG, "Server Response contains " + array.length() + " partners");

		// Each element of the partners array is an object that may carry keys for several
		// partners, so every known name is tried against every element.
		for (int i = 0; i < array.length(); i++) {
			JSONObject partner = JSONUtils.getJSONObjectFromArray(array, i);

			for (int j = 0; j < AuthorizedPartners.sharePartners.length; j++) {
				JSONObject authPartnerJSon = JSONUtils.getJSONObject(partner, AuthorizedPartners.sharePartners[j]);
				// Names whose lookup yields null in this element are skipped, leaving that
				// partner's state as it was.
				if (authPartnerJSon != null ) {
					boolean authorized = JSONUtils.getBoolean(authPartnerJSon, "authorized");
					boolean autoShare = JSONUtils.getBoolean(authPartnerJSon, "auto_share");
					Object details = JSONUtils.getObject(authPartnerJSon, "details");
					boolean preferred = JSONUtils.getBoolean(authPartnerJSon, "preferred");

					// The server key is lowercased to get the local id, e.g. "RunKeeper" becomes
					// "runkeeper", which equals kRunKeeperPartnerId; a name with no local partner,
					// such as "Zeo" giving "zeo", returns null and is ignored.
					SharePartner sp = SharePartners.getInstance(context).partnerWithPartnerId(AuthorizedPartners.sharePartners[j].toLowerCase());
					if (sp != null) {
						// A partner counts as linked only when authorized is true and details is
						// not a Boolean, e.g. authorized true with details false gives unlinked.
						// This value is persisted by setLinked, while the two flags below are kept
						// only in memory.
						sp.setLinked(!(details instanceof Boolean) && authorized); // check if object
						// Preferred is only honoured for an authorized partner; auto-share is
						// stored exactly as sent.
						sp.setAccountPreferredEnabled(preferred && authorized);
						sp.setAccountAutoShareEnabled(autoShare);
					}
				}
			}

		}

	}
}
