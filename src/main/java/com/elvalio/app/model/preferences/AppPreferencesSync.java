/*
 * Moves app and activity preferences between the server and the local stores AppDefinition and
 * ActivityTypeDefinitions. Incoming custom preferences are parsed with Gson and written locally;
 * uploads send the stored customizations through Weblocker's updatePrefs, and clearing sends the
 * same request with no custom parts. syncDefaultPreferences fetches server defaults, replaces
 * local defaults and versions, then drops local customizations. All network calls use Retrofit's
 * execute, so they block the calling thread.
 */
package com.elvalio.app.model.preferences;

import android.content.Context;

import com.elvalio.app.api.Weblocker;
import com.elvalio.app.api.WeblockerRequest;
import com.elvalio.app.api.WeblockerResponse;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JSONUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Handle syncing app and activity preferences between client and server
 */
public class AppPreferencesSync
{
    private static final String TAG = "AppPreferencesSync";


    public static void onGetCustomAppPreferences(JSONObject response)
    {
        DebugLog.i(TAG, "onGetCustomAppPreferences: " + JSONUtils.toString(response, 3));

        try
        {
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").enableComplexMapKeySerialization().create();
            // Gson matches the snake_case keys custom_app_prefs and custom_activity_prefs to
            // CustomPreferencesResponse's fields.
            CustomPreferencesResponse prefsResponse = gson.fromJson(response.toString(), CustomPreferencesResponse.class);

            // The two parts are handled independently, so a missing app part still lets activity
            // prefs be saved.
            if (null != prefsResponse.custom_app_prefs)
            {
                AppDefinition.setCustomAppPrefs(prefsResponse.custom_app_prefs);
            }
            else
            {
                DebugLog.e(TAG, "no custom app prefs found: " + prefsResponse);
            }

            if (null != prefsResponse.custom_activity_prefs)
            {
                // Each activity definition is stored on its own call.
                for (ActivityTypeDefinition definition : prefsResponse.custom_activity_prefs)
                {
                    ActivityTypeDefinitions.saveCustomizedDefinition(definition);
                }
            }
            else
            {
                DebugLog.e(TAG, "no custom activity prefs found: " + prefsResponse);
            }
        }
        catch (Exception e)
        {
            DebugLog.e(TAG, "error: parsing custom app prefs: " + e);
        }
    }

    public static void onSendCustomAppPreferences()
    {
        try
        {
            sendAppPreferences();
        }
        catch (IOException e)
        {
            DebugLog.e(TAG, "sendAppPreferences: IOException: " + e);
        }
    }

    /**
     * Returns true only when the server accepted the clear request, and false on a non-success
     * reply or IOException.
     */
    public static boolean onClearCustomAppPreferences()
    {
        boolean success = false;

        try
        {
            success = clearAppPreferences();
        }
        catch (IOException e)
        {
            DebugLog.e(TAG, "sendAppPreferences: IOException: " + e);
        }

        return success;
    }

    private static void sendAppPreferences() throws IOException
    {
        // Either value may be null or empty; the request constructor leaves such parts out.
        AppDefinition.AppOptionsDefinition appOptionsDefinition = AppDefinition.getCustomizedAppOptionsDefinitions();
        List<ActivityTypeDefinition> activityTypeDefinitions = ActivityTypeDefinitions.getCustomizedActivityTypeDefinitions();

        Context context = ElvalioApplication.get();
        ElvalioAccount account = ElvalioAccount.getInstance(context);
        if (!account.hasPerformedSyncYet())
        {
            // Nothing is sent until the account has synced at least once
            return;
        }

        AppPreferencesUploadRequest request = new AppPreferencesUploadRequest(appOptionsDefinition, activityTypeDefinitions);

        // A network failure throws IOException up to onSendCustomAppPreferences, which logs it.
        Response<WeblockerResponse> response = Weblocker.api().updatePrefs(request).execute();
        if (response.isSuccessful())
        {
            DebugLog.i(TAG, "sendAppPreferences: successful");
            WeblockerResponse weblockerResponse = response.body();
            // The extracted result is only logged and never stored.
            Object result = weblockerResponse.extract();

            DebugLog.i(TAG, "response: " + result);

            if (result instanceof String)
            {
                String text = (String)result;
                DebugLog.i(TAG, "response: " + text);
            }
        }
        else
        {
            DebugLog.e(TAG, "sendAppPreferences: failed: " + response.errorBody());
        }

    }

    private static boolean clearAppPreferences() throws IOException
    {
        // Both arguments are null, so the request carries neither custom key; local stores are not
        // changed here.
        AppPreferencesUploadRequest request = new AppPreferencesUploadRequest(null, null);

        Response<WeblockerResponse> response = Weblocker.api().updatePrefs(request).execute();
        if (response.isSuccessful())
        {
            DebugLog.i(TAG, "sendAppPreferences: successful");
            WeblockerResponse weblockerResponse = response.body();
            Object result = weblockerResponse.extract();

            DebugLog.i(TAG, "response: " + result);

            if (result instanceof String)
            {
                String text = (String)result;
                DebugLog.i(TAG, "response: " + text);
            }

            return true;
        }
        else
        {
            DebugLog.e(TAG, "sendAppPreferences: failed: " + response.errorBody());
        }

        return false;
    }

    // Refreshes the default app and activity preferences from the server
    public static boolean syncDefaultPreferences()
    {
        try
        {
            return getDefaultPreferences();
        }
        catch (Exception e)
        {
            // Any failure, including a bad cast or missing field in the reply, drops both local
            // caches so the next access rebuilds them.
            DebugLog.e(TAG, "getDefaultPreferences: Exception: " + e);
            AppDefinition.getInstance().clear();
            ActivityTypeDefinitions.getInstance().clear();
        }

        return false;
    }

    private static boolean getDefaultPreferences() throws Exception
    {
        DefaultPreferencesRequest request = new DefaultPreferencesRequest();

        // Raw Call cast lets the API's return type be used as Call<WeblockerResponse>.
        Call<WeblockerResponse> call = (Call) Weblocker.api().getDefaultPrefs(request);
        Response<WeblockerResponse> response = call.execute();

        if (response.isSuccessful())
        {
            WeblockerResponse weblockerResponse = response.body();
            // Assumes extract returns a DefaultPreferencesResponse; otherwise the exception
            // reaches syncDefaultPreferences.
            DefaultPreferencesResponse preferencesResponse = (DefaultPreferencesResponse) weblockerResponse.extract();

            DebugLog.i(TAG, "getDefaultPreferences succeeded");

            // Order matters: version and defaults are replaced first, then customizations are
            // cleared, so getDefinition returns the new defaults; each step saves the file
            // separately.
            AppDefinition.setVersion(preferencesResponse.customAppPrefs.version);
            AppDefinition.setAppPrefs(preferencesResponse.customAppPrefs.appOptionsDefinitions);
            AppDefinition.clearCustomAppPrefs();

            ActivityTypeDefinitions.setVersion(preferencesResponse.customActivityPrefs.version);
            ActivityTypeDefinitions.setActivityPrefs(preferencesResponse.customActivityPrefs.activityTypeDefinitions);
            ActivityTypeDefinitions.clearCustomActivityPrefs();
        }
        else
        {
            DebugLog.e(TAG, "getDefaultPreferences failed: " + response);

            return false;
        }

        return true;
    }

    private static class DefaultPreferencesRequest extends WeblockerRequest
    {
    }

    /**
     * Only the version and definition fields of the two nested objects are read.
     */
    public static class DefaultPreferencesResponse
    {
        AppDefinition customAppPrefs;
        ActivityTypeDefinitions customActivityPrefs;
    }

    private static class AppPreferencesUploadRequest extends WeblockerRequest
    {
        private static final String CUSTOM_APP_PREFS = "customAppPrefs";
        private static final String CUSTOM_ACTIVITY_PREFS = "customActivityPrefs";

        /**
         * Parts go into the inherited params map under fixed keys; for example, non-null app prefs
         * with an empty activity list yield only customAppPrefs.
         */
        AppPreferencesUploadRequest(AppDefinition.AppOptionsDefinition appOptionsDefinition, List<ActivityTypeDefinition> activityTypeDefinitions)
        {
            if (null != appOptionsDefinition)
            {
                params.put(CUSTOM_APP_PREFS, appOptionsDefinition);
            }

            // An empty list is left out just as null is.
            if ((null != activityTypeDefinitions) && (!activityTypeDefinitions.isEmpty()))
            {
                params.put(CUSTOM_ACTIVITY_PREFS, activityTypeDefinitions);
            }
        }
    }

    private static class CustomPreferencesResponse
    {
        AppDefinition.AppOptionsDefinition custom_app_prefs;
        List<ActivityTypeDefinition> custom_activity_prefs;
    }
}
