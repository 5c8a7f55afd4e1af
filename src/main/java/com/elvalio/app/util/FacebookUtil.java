/*
 * Asks the Facebook Graph API for the current user's profile fields with the given access token
 * and handles the reply in a callback. Errors are only logged. On success, an email that is
 * present is stored in the shared ElvalioAccount instance. A present birthday is parsed from
 * month/day/year and formatted as a date-time string.
 */
package com.elvalio.app.util;

import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JSONUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class FacebookUtil {

    private static final String TAG = "FacebookUtil";

    public static void requestUserInfo(AccessToken accessToken) {
        GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        // The profile fields are read only in the branch where the response
                        // carries no error.
                        if (response.getError() != null) {
                            DebugLog.e(TAG, "Graph API newMeRequest Error: " + response.getError().getErrorMessage());
                        } else {
                            String fbID = JSONUtils.getString(object, "id");
                            String fullName = JSONUtils.getString(object, "name");
                            String email = JSONUtils.getString(object, "email");
                            // A profile without an email leaves the stored account email as it
                            // was.
                            if (email != null) {
                                ElvalioAccount.getInstance(ElvalioApplication.get()).setEmail(email);
                            } else {
                                DebugLog.i(TAG, "no email associated with facebook account.");
                            }
                            String birthday = JSONUtils.getString(object, "birthday"); // 01/31/1980 format
                            if (birthday != null) {
                                try {
                                    // "01/31/1980" parses here and formats as
                                    // "1980-01-31T00:00:00", since the parsed date has no time of
                                    // day; text that fails to parse goes to the ParseException
                                    // log.
                                    SimpleDateFormat sdf = new SimpleDateFormat(
                                            "MM/dd/yyyy");
                                    Date strDate = sdf.parse(birthday);
                                    SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                    String output = outputFormat.format(strDate);
                                } catch (ParseException e) {
                                    DebugLog.e(TAG, "ParseException: " + e);
                                }
                            }
                        }
                    }
                });
        Bundle parameters = new Bundle();
        // The fields parameter names the profile fields the Graph API returns for the me request;
        // the callback reads id, name, email and birthday from them.
        parameters.putString("fields", "name,picture,email,birthday");
        request.setParameters(parameters);
        // executeAsync returns at once, so requestUserInfo finishes before the callback runs and
        // the account update happens later.
        request.executeAsync();
    }

}
