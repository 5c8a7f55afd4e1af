/*
 * Signs in an existing Be Colorado user with a login, a password and an optional employee id, then
 * moves them into the app. nextClicked checks the fields and calls
 * authenticateBeColoradoUserAPICall, whose Retrofit callback passes the response body to onLogin.
 * onLogin either resets and refills the stored account from the server's reply or records the
 * server's error code and message. A successful login continues either to startApp or, when the
 * reply carries a group path, to an enrollment prompt, and any activity started for a result leads
 * back through onActivityResult to the main activity. currentDialog, errorCode and errorMessage
 * are saved in the state bundle, so onResume can re-show an open dialog after the activity is
 * recreated.
 */
package com.elvalio.app.activity.registration.becolorado;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.elvalio.app.R;
import com.elvalio.app.activity.onboarding.LocationPermissionActivity;
import com.elvalio.app.activity.registration.AccountRecoverActivity;
import com.elvalio.app.activity.registration.EulaActivity;
import com.elvalio.app.activity.registration.LaunchActivity;
import com.elvalio.app.activity.sync.MyDataSync;
import com.elvalio.app.api.Weblocker;
import com.elvalio.app.api.WeblockerResponse;
import com.elvalio.app.app.ElvalioAppBuild;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.account.ParamRequest;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.profile.PrefUtil;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.util.AlertUtil;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * BeColoradoLoginActivity is an Activity interface for existing Be Colorado
 * users to enter their credentials and log in.
 */
public class BeColoradoLoginActivity extends Activity {
    private static final String TAG = "BeColoradoLoginActivity";
    /**
     * Dialog codes kept in currentDialog; restoreDialog maps each one back to the method that
     * shows it.
     */
    private static final int DIALOG_LOGIN_SUCCESS = 0;
    private static final int DIALOG_LOGIN_ERROR = 1;
    private static final int DIALOG_LOGIN_EMPTY = 2;
    private static final int DIALOG_LOGIN_EMPLOYEE_ID_EMPTY = 3;

    private EditText emailUsername;
    private EditText password;
    private EditText employeeId;
    /**
     * Filled from the server's error object in onLogin and saved across recreation, so a re-shown
     * error dialog keeps the server's own message.
     */
    private String errorCode, errorMessage;
    /**
     * -1 means no dialog is recorded. Each dialog sets its code when shown, and each of its
     * buttons resets the field to -1. onDestroy dismisses an alert only when the code is not -1.
     */
    private int currentDialog = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.becolorado_registration_login);
        DebugLog.i(TAG, "onCreate()");

        AppAnalyticsManager.getInstance(getApplication()).startTrackingActivity(getClass().getSimpleName());

        emailUsername = findViewById(R.id.becolorado_registration_login_email_username_text);
        password = findViewById(R.id.becolorado_registration_login_password_text);
        employeeId = findViewById(R.id.becolorado_registration_login_employee_id_text);

        // Restores the typed fields, the dialog code and the last server error saved in
        // onSaveInstanceState; the dialog itself is re-shown later, in onResume.
        if (savedInstanceState != null) {
            currentDialog = savedInstanceState.getInt("dialogType");
            emailUsername.setText(savedInstanceState.getString("username"));
            password.setText(savedInstanceState.getString("password"));
            employeeId.setText(savedInstanceState.getString("employeeId"));
            errorCode = savedInstanceState.getString("errorCode");
            errorMessage = savedInstanceState.getString("errorMessage");
        }

        getActionBar().setTitle(R.string.login);
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppAnalyticsManager.getInstance().trackPageView("/Registration_BeColorado_ExistingLogin.html");
        // Runs after onCreate and whenever the user comes back to this screen; with code -1
        // nothing is shown.
        restoreDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppAnalyticsManager.getInstance().finishTrackingActivity(getClass().getSimpleName());
        if (currentDialog != -1) {
            AlertUtil.dismissAlert();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // The keys match those read in onCreate. errorCode and errorMessage are saved as null if
        // no error has been received yet.
        bundle.putInt("dialogType", currentDialog);
        bundle.putString("username", emailUsername.getText().toString());
        bundle.putString("password", password.getText().toString());
        bundle.putString("employeeId", employeeId.getText().toString());
        bundle.putString("errorCode", errorCode);
        bundle.putString("errorMessage", errorMessage);
    }

    private void restoreDialog() {
        switch (currentDialog) {
            case DIALOG_LOGIN_EMPLOYEE_ID_EMPTY:
                showLoginEmployeeIdEmpty();
                break;
            case DIALOG_LOGIN_EMPTY:
                showLoginEmptyDialog();
                break;
            case DIALOG_LOGIN_ERROR:
                showLoginErrorDialog();
                break;
            case DIALOG_LOGIN_SUCCESS:
                showLoginSuccessDialog();
                break;
        }
    }

    /**
     * Accepting marks the licence agreement as accepted and starts MyDataSync for a result with
     * request code 0. When MyDataSync returns, onActivityResult moves on to the main activity.
     */
    private void showLoginSuccessDialog() {
        currentDialog = DIALOG_LOGIN_SUCCESS;

        AlertUtil.show(this, getString(R.string.success), getString(R.string.you_have_successfully_logged_in),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        currentDialog = -1;
                        PrefUtil.putString(getApplicationContext(), "license_agreement", "YES");
                        Intent mainIntent = new Intent(getApplicationContext(), MyDataSync.class);
                        mainIntent.putExtra("isFromLaunchActivity", true);
                        startActivityForResult(mainIntent, 0);
                    }
                });
    }

    /**
     * Marks the licence agreement as accepted, then opens the location permission screen for a
     * result, passing on an inviteCode extra when this activity was started with one. Its return
     * is handled by onActivityResult.
     */
    private void startApp() {
        PrefUtil.putString(getApplicationContext(), "license_agreement", "YES");
        Intent intent = new Intent(this, LocationPermissionActivity.class);
        if(getIntent().hasExtra("inviteCode")) {
            intent.putExtra("inviteCode", getIntent().getExtras().getString("inviteCode"));
        }
        startActivityForResult(intent, LaunchActivity.LOGIN_OR_REGISTER_REQUEST_CODE);
    }

    private void showLoginErrorDialog() {
        currentDialog = DIALOG_LOGIN_ERROR;
        // The message shown is the one saved from the server's error object, not a fixed string,
        // so the text changes with the failure.
        AlertUtil.show(this, getString(R.string.failed), errorMessage,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        currentDialog = -1;
                    }
                });
    }

    private void showLoginEmptyDialog() {
        currentDialog = DIALOG_LOGIN_EMPTY;
        AlertUtil.show(this, getString(R.string.field_required), getString(R.string.all_fields_must_be_populated),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        currentDialog = -1;
                    }
                });
    }

    /**
     * Yes opens the new-user screen, passing the login text with spaces removed as emailExtra. No
     * Thanks tracks the same success page as a normal login and continues with startApp. Both
     * buttons reset currentDialog to -1 first.
     */
    private void showLoginEmployeeIdEmpty() {
        currentDialog = DIALOG_LOGIN_EMPLOYEE_ID_EMPTY;
        AlertUtil.showWithCancel(this, "Please Complete Enrollment",
                "This account is not currently enrolled in the Move. Program. Would you like to finish your enrollment and start earning incentives?",
                "Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        currentDialog = -1;
                        Intent intent = new Intent(BeColoradoLoginActivity.this, BeColoradoNewUserActivity.class);
                        intent.putExtra("emailExtra", emailUsername.getText().toString().replace(" ", ""));
                        startActivity(intent);
                    }
                },
                "No Thanks",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        currentDialog = -1;
                        AppAnalyticsManager.getInstance().trackPageView("/Registration_BeColorado_ExistingLoginSuccess.html");
                        startApp();
                    }
                });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return false;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    public void forgotPasswordClicked(View view) {
        AppAnalyticsManager.getInstance().trackPageView("/Registration_BeColorado_ExistingLoginTroubleshoot.html");
        Intent intent = new Intent(getApplicationContext(),
                AccountRecoverActivity.class);
        startActivity(intent);
    }

    public void nextClicked(View view) {
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden whether or not the fields pass the check below.
        inputManager.hideSoftInputFromWindow(password.getWindowToken(), 0);

        // The login and password must both be non-empty; the employee id may be empty and is sent
        // as typed. Spaces are removed from the login, so "ab c" is sent as "abc".
        if (emailUsername.getText().length() > 0 && password.getText().length() > 0) {
            authenticateBeColoradoUserAPICall(emailUsername.getText().toString().replace(" ", ""), password.getText().toString(), employeeId.getText().toString());
        } else {
            showLoginEmptyDialog();
        }
    }
    public void termsOfServiceClicked(View view) {
        DebugLog.i(TAG, "onTermsOfService()");
        startActivity(new Intent(this, EulaActivity.class));
    }
    public void cancelClicked(View view) {
        DebugLog.i(TAG, "cancel clicked");
        finish();
    }

    /**
     * Parses the response body. A deviceId key means success, and otherwise an error key means
     * failure. A body with neither key leaves the screen unchanged and shows no dialog.
     */
    void onLogin(String response) {
        DebugLog.i(TAG, "onLogin: " + response);
        JSONObject json = JSONUtils.getJSONObjectFromString(response);

        if (json.has("deviceId")) {
            DebugLog.i(TAG, "Login successful.");
            // Both stores are cleared before the new account data is written, so values from a
            // previously stored account do not carry over into this login.
            ElvalioAccount.getInstance(getApplicationContext()).clear();
            Profile.getInstance(getApplicationContext()).clear();

            ElvalioAccount.getInstance(this).setInstallVersion(
                    ElvalioAppBuild.getAppVersion(this));

            String deviceId = JSONUtils.getString(json, "deviceId");
            ElvalioAccount.getInstance(this).setDeviceId(deviceId);

            // Account details are copied only when the reply has an account object; without one,
            // only the install version and the device id are set.
            if (json.has("account")) {
                JSONObject accountJson = JSONUtils.getJSONObject(json, "account");
                DebugLog.i(TAG, "Setting Username/email to account: " + JSONUtils.toString(accountJson, 3));
                ElvalioAccount.getInstance(this).setUsername(JSONUtils.getString(accountJson, "login"));
                ElvalioAccount.getInstance(this).setEmail(JSONUtils.getString(accountJson, "email"));
                ElvalioAccount.getInstance(this).setAccountId(JSONUtils.getString(accountJson, "id"));
                ElvalioAccount.getInstance(this).setAccountFirstRunDate(JSONUtils.getString(accountJson, "firstRunDate"));
            }

            // Track login in Firebase:
            Bundle firebaseLoginEventParams = new Bundle();
            firebaseLoginEventParams.putString(FirebaseAnalytics.Param.METHOD, "email");
            FirebaseAnalytics.getInstance(this).logEvent("login", firebaseLoginEventParams);

            // A group_path in the reply is stored and brings up the enrollment prompt instead of
            // going straight to startApp.
            if(json.has("group_path")) {
                String groupPath = JSONUtils.getString(json, "group_path");
                ElvalioAccount.getInstance(this).setGroupPath(groupPath);
                showLoginEmployeeIdEmpty();
            } else {
                AppAnalyticsManager.getInstance().trackPageView("/Registration_BeColorado_ExistingLoginSuccess.html");
                startApp();
            }
        } else if (json.has("error")) {
            JSONObject error = JSONUtils.getJSONObject(json, "error");
            errorCode = JSONUtils.getString(error, "code");
            errorMessage = JSONUtils.getString(error, "message");
            DebugLog.i(TAG, "Login error: code: " + errorCode + " and message: " + errorMessage);
            // The server's error code becomes part of the tracked page; for example, code 42 gives
            // /Registration_BeColorado_ExistingLoginError_42.html.
            AppAnalyticsManager.getInstance().trackPageView("/Registration_BeColorado_ExistingLoginError_" + errorCode + ".html");
            showLoginErrorDialog();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any activity returning a result, MyDataSync or the location permission screen alike,
        // leads to the main activity with the activities above it cleared, and this screen then
        // closes.
        Intent intent = new Intent(this, AppBuild.getMainActivityClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    void onConnectionError(String errorMsg) {
        AppAnalyticsManager.getInstance().trackPageView("/Registration_BeColorado_ExistingLoginError_ConnectionFailure.html");
        Toast.makeText(getApplicationContext(), R.string.connection_error, Toast.LENGTH_LONG).show();
        // Puts the screen back to sensor-driven orientation after a failed request.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    private void authenticateBeColoradoUserAPICall(String username, String password, String employeeIDString) {

        AlertUtil.showProgress(this, getString(R.string.checking_account), getString(R.string.please_wait_));

        ParamRequest request = new ParamRequest();
        request.setParamRequest("login", username);
        request.setParamRequest("password", password);
        // The employee id is sent even when it is empty.
        request.setParamRequest("employee_id", employeeIDString);
        Call<WeblockerResponse<JsonObject>> call = Weblocker.api().authenticateBeColoradoUser(request);
        call.enqueue(new Callback<WeblockerResponse<JsonObject>>() {
            @Override
            public void onResponse(Call<WeblockerResponse<JsonObject>> call, Response<WeblockerResponse<JsonObject>> response) {
                if (AlertUtil.isShowing()) {
                    AlertUtil.dismissProgress();
                }

                // An empty body is only logged, and the user sees no dialog.
                if (response.isSuccessful()) {
                    DebugLog.d(TAG, "authenticateBeColoradoUserAPICall: onSuccess: " + response);
                    if (response.body() != null && response.body().extract() != null) {
                        onLogin(response.body().extract().toString());
                    } else {
                        DebugLog.e(TAG, "authenticateBeColoradoUserAPICall response null");
                    }

                } else {
                    DebugLog.e(TAG, "authenticateBeColoradoUserAPICall failed: " + response);
                    // A non-2xx status is treated as a connection error, so the user sees the
                    // generic toast and not the server's message.
                    onConnectionError(response.message());
                }
            }

            @Override
            public void onFailure(Call<WeblockerResponse<JsonObject>> call, Throwable t) {
                // A network failure removes the progress alert and reports a connection error.
                DebugLog.e(TAG, "authenticateBeColoradoUserAPICall: onFailure: " + call);
                // Guarded so that dismissProgress runs only while an alert is actually showing.
                if (AlertUtil.isShowing()) {
                    AlertUtil.dismissProgress();
                }
                onConnectionError(t.getMessage());
            }
        });
    }
}
