package com.elvalio.kit.account;

import android.content.Context;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.network.HttpConnection;

import org.json.JSONObject;

/**
 * Account calls made over the plain HTTP connection. Each call blocks, so it must run off the
 * main thread, and errors reach the listener.
 */
public class ElvalioAccountCloudAPI {

	private static final String TAG = "ElvalioAccountCloudAPI";

	public static final String ACCOUNT_GET_BY_INVITE = "account/get_by_invite";

	private Context context;
	private HttpConnection.HttpListener listener;

	public ElvalioAccountCloudAPI(Context context, HttpConnection.HttpListener listener)
	{
		this.context = context.getApplicationContext();
		this.listener = listener;
	}

	/**
	 * Looks up the team of an invite code. Returns the raw reply, or null after an error.
	 */
	public String getTeamByInviteCodeNew(String inviteCode)
	{
		DebugLog.d(TAG, "Get team by invite code");

		String url = DeviceConfig.getInstance(context).getWeblockerAPI(ACCOUNT_GET_BY_INVITE);
		String deviceId = ElvalioAccount.getInstance(context).getDeviceId();
		String data = String.format("{\"deviceId\":%s,\"params\":{\"invite_code\":%s}}",
				JSONObject.quote(deviceId), JSONObject.quote(inviteCode));

		HttpConnection conn = new HttpConnection(listener);
		conn.request(url, data, false);
		return conn.getResponse();
	}
}
