/*
 * Registers a new user from an enrollment form, either as an employee who also joins a group or as
 * a plain account, then opens a location-permission screen and finally the main activity.
 * joinClicked validates the fields in a fixed order and either shows an alert or starts a chain of
 * asynchronous Retrofit calls. The employee chain verifies the user, creates and authenticates an
 * account when no device id is stored yet, and then joins the group; the plain chain creates one
 * account. Callbacks write results into the shared ElvalioAccount instance and into the errorCode
 * and errorMessage fields, which the failure alert reads. currentDialog records which alert is
 * open so it can be saved, restored in onCreate and shown again in onResume.
 */
package com.elvalio.app.activity.registration.becolorado;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.elvalio.app.R;
import com.elvalio.app.activity.onboarding.LocationPermissionActivity;
import com.elvalio.app.activity.registration.EulaActivity;
import com.elvalio.app.activity.registration.LaunchActivity;
import com.elvalio.app.api.Weblocker;
import com.elvalio.app.api.WeblockerResponse;
import com.elvalio.app.app.ElvalioAppBuild;
import com.elvalio.kit.account.AccountRegistrationRequest;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.account.ParamRequest;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.profile.PrefUtil;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.util.AlertUtil;
import com.elvalio.kit.util.StringUtil;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Form values, the open alert and the error text all live in fields so they can be written to the
 * instance-state bundle and read back after the activity is recreated.
 */
public class BeColoradoNewUserActivity extends Activity
{
    private static final String TAG = "BeColoradoNewUserActivity";
    /**
     * Codes stored in currentDialog; restoreDialog maps each one back to its show method, so a new
     * code also needs a case there.
     */
    private static final int DIALOG_PASSWORD_ERROR = 1;
    private static final int DIALOG_PASSWORD_LENGTH_ERROR = 2;
    private static final int DIALOG_EMAIL_ERROR = 3;
    private static final int DIALOG_FAILED = 4;
    private static final int DIALOG_EMPTY = 5;
    private static final int DIALOG_EMPLOYEE_ID_EMPTY = 6;

    /**
     * Minimum password length used by isPasswordLengthCorrect: 7 characters pass, 6 fail.
     */
    private static final int HIPAA_STANDARD_PASSWORD_LENGTH = 7;

    /**
     * -1 means no alert is open and matches no case in restoreDialog, so nothing is shown again.
     * Each show method sets this field and each button handler resets it to -1.
     */
    private int currentDialog = -1;
    private int task = -1;

    private EditText email;
    private EditText firstName;
    private EditText lastName;
    private EditText employeeId;
    private EditText password;
    private EditText confirmPassword;

    /**
     * Set from the error object of a failed reply. errorMessage is the body text of the failure
     * alert, and both are kept in the saved state so an alert shown again keeps its text.
     */
    private String errorCode;
    private String errorMessage;
    /**
     * Body text of the field-required alert; joinClicked sets it to name the first empty field
     * before calling showEmptyDialog.
     */
    private String fieldRequiredMessage;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.becolorado_registration_new_user);
        DebugLog.i(TAG, "onCreate()");

        // Starts analytics tracking under the simple class name; onDestroy finishes tracking under
        // the same name.
        AppAnalyticsManager.getInstance(getApplication()).startTrackingActivity(getClass().getSimpleName());

        email = (EditText) findViewById(R.id.becolorado_registration_new_user_email_text);
        firstName = (EditText) findViewById(R.id.becolorado_registration_new_user_first_name_text);
        lastName = (EditText) findViewById(R.id.becolorado_registration_new_user_last_name_text);
        employeeId = (EditText) findViewById(R.id.becolorado_registration_new_user_employee_id_text);
        password = (EditText) findViewById(R.id.becolorado_registration_new_user_password_text);
        confirmPassword = (EditText) findViewById(R.id.becolorado_registration_new_user_confirm_password_text);

        // A first launch takes the email from the emailExtra extra. On recreation every field and
        // the open alert type come from the bundle written by onSaveInstanceState, so the keys
        // here must match the keys there.
        if(savedInstanceState == null){
            email.setText(getIntent().getStringExtra("emailExtra"));
        } else {
            currentDialog = savedInstanceState.getInt("dialogType");
            // The email field is saved and restored under the key username.
            email.setText(savedInstanceState.getString("username"));
            firstName.setText(savedInstanceState.getString("firstName"));
            lastName.setText(savedInstanceState.getString("lastName"));
            employeeId.setText(savedInstanceState.getString("employeeId"));
            password.setText(savedInstanceState.getString("password"));
            confirmPassword.setText(savedInstanceState.getString("confirmPassword"));
            errorCode = savedInstanceState.getString("errorCode");
            errorMessage = savedInstanceState.getString("errorMessage");
            fieldRequiredMessage = savedInstanceState.getString("fieldRequiredMessage");
        }
        
        // The Up arrow enabled here is handled in onOptionsItemSelected, which finishes the
        // activity.
        getActionBar().setTitle(R.string.enroll);
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppAnalyticsManager.getInstance().trackPageView("/registration_newUser");
        // Shows again whatever alert currentDialog names, which covers an alert restored from the
        // saved state after recreation.
        restoreDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppAnalyticsManager.getInstance().finishTrackingActivity(getClass().getSimpleName());
        // An alert dismiss is attempted only while a dialog is recorded as open, and a showing
        // progress dialog is always dismissed. currentDialog is also saved, so restoreDialog
        // reopens that dialog in a recreated instance.
        if(currentDialog != -1) AlertUtil.dismissAlert();
        if(AlertUtil.isShowing()) AlertUtil.dismissProgress();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes exactly the keys onCreate reads back, with the email stored under username and
        // the open alert under dialogType.
        outState.putInt("dialogType", currentDialog);
        outState.putString("username", email.getText().toString());
        outState.putString("firstName", firstName.getText().toString());
        outState.putString("lastName", lastName.getText().toString());
        outState.putString("employeeId", employeeId.getText().toString());
        outState.putString("password", password.getText().toString());
        outState.putString("confirmPassword", confirmPassword.getText().toString());
        outState.putString("errorCode", errorCode);
        outState.putString("errorMessage", errorMessage);
        outState.putString("fieldRequiredMessage", fieldRequiredMessage);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up simply finishes and returns to the screen that started this one; returning false
        // leaves the event unconsumed.
        if (id == android.R.id.home) {
            finish();
            return false;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Each show method sets currentDialog again, so an alert shown from here is still tracked for
     * the next save.
     */
    private void restoreDialog() {
        // Handle dialogs
        switch(currentDialog) {
            case DIALOG_PASSWORD_ERROR:
                showPasswordErrorDialog();
                break;
            case DIALOG_PASSWORD_LENGTH_ERROR:
                showPasswordLengthErrorDialog();
                break;
            case DIALOG_EMAIL_ERROR:
                showEmailErrorDialog();
                break;
            case DIALOG_FAILED:
                showFailedDialog();
                break;
            case DIALOG_EMPTY:
                showEmptyDialog();
                break;
            case DIALOG_EMPLOYEE_ID_EMPTY:
                showLoginEmployeeIdEmpty();
                break;
        }
    }

    /**
     * Like the other single-button alerts, the handler cancels the dialog and resets currentDialog
     * to -1, so it is not shown again after recreation.
     */
    private void showPasswordErrorDialog () {
        currentDialog = DIALOG_PASSWORD_ERROR;
        AlertUtil.show(BeColoradoNewUserActivity.this, getString(R.string.passwords_do_not_match), getString(R.string.please_try_again),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        currentDialog = -1;
                    }
                });
    }

    private void showEmailErrorDialog() {
        currentDialog = DIALOG_EMAIL_ERROR;
        AlertUtil.show(BeColoradoNewUserActivity.this, getString(R.string.error), getString(R.string.email_is_not_correct),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        currentDialog = -1;
                    }
                });
    }

    private void showPasswordLengthErrorDialog() {
        currentDialog = DIALOG_PASSWORD_LENGTH_ERROR;
        AlertUtil.show(BeColoradoNewUserActivity.this, getString(R.string.password_error), getString(R.string.password_must_be_at_least_7_characters),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        currentDialog = -1;
                    }
                });
    }

    /**
     * Body text comes from errorMessage. Callers set it from the server's error object before
     * calling, and the saved state restores it when the alert is shown again.
     */
    private void showFailedDialog() {
        currentDialog = DIALOG_FAILED;
        AlertUtil.show(BeColoradoNewUserActivity.this, getString(R.string.error), errorMessage,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        currentDialog = -1;
                    }
                });

    }

    /**
     * Body text is fieldRequiredMessage, which joinClicked sets to the first empty field, e.g.
     * "Last Name is required.".
     */
    private void showEmptyDialog() {
        currentDialog = DIALOG_EMPTY;
        AlertUtil.show(BeColoradoNewUserActivity.this, getString(R.string.field_required), fieldRequiredMessage,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        currentDialog = -1;
                    }
                });
    }

    /**
     * Two-button alert for a blank employee id. Continue clears the state and registers a plain
     * account from the email and password without joining a group. Try again only closes the alert
     * so the user can enter an id.
     */
    private void showLoginEmployeeIdEmpty() {
        currentDialog = DIALOG_EMPLOYEE_ID_EMPTY;
        AlertUtil.showWithCancel(BeColoradoNewUserActivity.this, getString(R.string.no_be_colorado_move_membership), getString(R.string.there_was_no_employee_id_specified_no_be_colorado_move_program_membership_etc),
                getString(R.string.continue2), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    currentDialog = -1;
                    // Runs after currentDialog is reset, so any failure alert the plain
                    // registration later shows is tracked on its own.
                    createStandardAccount();
                }
            }, getString(R.string.try_again), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    currentDialog = -1;
                }
            });
    }

    /**
     * Called when the Terms of Service text view is clicked.
     * This text view allows the user to read the EULA.
     * @param view the ToS TextView
     */
    public void termsOfServiceClicked(View view) {
        DebugLog.i(TAG, "terms of service clicked");
        DebugLog.i(TAG, "onTermsOfService()");
        // Opens the EULA screen on top of this one without finishing, so Back returns to the form.
        Intent termsOfServiceIntent = new Intent(this, EulaActivity.class);
        startActivity(termsOfServiceIntent);
    }

    /**
     * The View argument matches the signature an android:onClick layout handler needs. Finishing
     * discards the form without any network call.
     */
    public void cancelClicked(View view) {
        DebugLog.i(TAG, "cancel clicked");
        finish();
    }

    /**
     * Checks run in a fixed order and stop at the first failure, each showing one alert: empty
     * email, email format, empty first name, last name, password and confirmation, then length,
     * then match, and last an empty employee id, which offers a plain account instead. For
     * example, a 6-character password that matches its confirmation stops at the length check.
     */
    public void joinClicked(View view) {

        // length() <= 0 only catches empty text; whitespace-only input has a non-zero length and
        // passes.
        if (email.getText().length() <= 0) {
            fieldRequiredMessage = "Email is required.";
            showEmptyDialog();
            return;
        }

        if(!isEmailCorrect()) {
            // Only the format and length failures log the login-error page view; the empty-field
            // and mismatch alerts do not.
            AppAnalyticsManager.getInstance().trackPageView("/registration_login_error");
            showEmailErrorDialog();
            return;
        }

        if (firstName.getText().length() <= 0) {
            fieldRequiredMessage = "First Name is required.";
            showEmptyDialog();
            return;
        }

        if (lastName.getText().length() <= 0) {
            fieldRequiredMessage = "Last Name is required.";
            showEmptyDialog();
            return;
        }

        if(password.getText().length() <= 0) {
            fieldRequiredMessage = "Password is required.";
            showEmptyDialog();
            return;
        }

        if (confirmPassword.getText().length() <= 0) {
            fieldRequiredMessage = "Confirm Password is required.";
            showEmptyDialog();
            return;
        }

        if (!isPasswordLengthCorrect()) {
            AppAnalyticsManager.getInstance().trackPageView("/registration_login_error");
            showPasswordLengthErrorDialog();
            return;
        }

        if(!doPasswordsMatch()) {
            showPasswordErrorDialog();
            return;
        }

        // The employee id is checked last, so the plain-account offer appears only when every
        // other field is valid.
        if (employeeId.getText().length() <= 0) {
            showLoginEmployeeIdEmpty();
            return;
        }

        // All checks passed with an employee id, so the employee chain starts with the
        // verification call.
        createAndJoinBeColoradoAccount();
    }

    /**
     * The email serves as both login and email; first name, last name and employee id are not sent
     * on this path.
     */
    private void createStandardAccount() {
        String username = email.getText().toString();
        String newPassword = password.getText().toString();
        String newEmail = email.getText().toString();

        createStandardAccountAPICall(username, newPassword, newEmail);
    }

    /**
     * The email is passed as the login; the progress alert is shown inside the call made here.
     */
    private void createAndJoinBeColoradoAccount() {
        String username = email.getText().toString();
        String newPassword = password.getText().toString();

        verifyBeColoradoUserAPICall(username, firstName.getText().toString(), lastName.getText().toString(), newPassword, employeeId.getText().toString());
    }


    private boolean isPasswordLengthCorrect() {
        // 7 or more characters pass: "abc1234" (7) passes and "abc123" (6) fails.
        return (password.getText().toString().length() >= HIPAA_STANDARD_PASSWORD_LENGTH);
    }

    private boolean doPasswordsMatch() {
        // Exact, case-sensitive string comparison of the two fields.
        return (password.getText().toString().equals(confirmPassword.getText().toString()));
    }

    private boolean isEmailCorrect() {
        // The format check is delegated to StringUtil.validateEmail on the raw field text.
        return StringUtil.validateEmail(email.getText().toString());
    }

    /**
     * Handles the join reply. An error key fills errorCode and errorMessage and shows the failure
     * alert. Otherwise the sign-up is logged to Firebase Analytics with method email,
     * license_agreement is stored as YES, and the location-permission screen is started for a
     * result that onActivityResult handles.
     */
    private void onEmployeeAccountCreated(String createAccountResult) {
        JSONObject createAccountJson = JSONUtils.getJSONObjectFromString(createAccountResult);
        if (createAccountJson.has("error")) {
            AppAnalyticsManager.getInstance().trackPageView("/registration_login_error");

            JSONObject error = JSONUtils.getJSONObject(createAccountJson, "error");
            errorCode = JSONUtils.getString(error, "code");
            errorMessage = JSONUtils.getString(error, "message");
            DebugLog.e(TAG, "Error: Code = " + errorCode + " : Message = " + errorMessage);
            showFailedDialog();
        } else {
            // Track Registration Event
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.METHOD, "email");
            FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SIGN_UP, params);

            AppAnalyticsManager.getInstance().trackPageView("/registration_login_loginSuccess");
            PrefUtil.putString(getApplicationContext(), "license_agreement", "YES");

            // Ask for location permission; the main screen opens once that activity returns
            Intent locationPermissionIntent = new Intent(this, LocationPermissionActivity.class);
            // Pass in a new user flow flag and check for a code
            locationPermissionIntent.putExtra("is_new_user_flow_flag", true);
            // The invite code on this activity's own intent, if present, is passed on so the next
            // screen receives it.
            if(getIntent().hasExtra("inviteCode")){
                locationPermissionIntent.putExtra("inviteCode", getIntent().getExtras().getString("inviteCode"));
            }
            // Started for a result so onActivityResult runs when that screen closes and opens the
            // main activity.
            startActivityForResult(locationPermissionIntent, LaunchActivity.LOGIN_OR_REGISTER_REQUEST_CODE);
        }
    }

    /**
     * Handles the plain create-account reply. A deviceId means success: the account is cleared
     * first so nothing from an earlier account remains, then filled with the install version, the
     * device id, and the login, email and first-run date from the nested account object. An error
     * key shows the failure alert; a reply with neither key changes nothing.
     */
    private void onAccountCreated(String account) {
        JSONObject accountJson = JSONUtils.getJSONObjectFromString(account);
        if(accountJson.has("deviceId")){
            // clear the existing ElvalioAccount object
            ElvalioAccount.getInstance(getApplicationContext()).clear();
            ElvalioAccount.getInstance(this).setInstallVersion(ElvalioAppBuild.getAppVersion(this));

            String deviceId = JSONUtils.getString(accountJson, "deviceId");
            ElvalioAccount.getInstance(this).setDeviceId(deviceId);
            if (accountJson.has("account")) {
                JSONObject accountObject = JSONUtils.getJSONObject(accountJson, "account");
                ElvalioAccount.getInstance(this).setUsername(JSONUtils.getString(accountObject, "login"));
                ElvalioAccount.getInstance(this).setEmail(JSONUtils.getString(accountObject, "email"));
                ElvalioAccount.getInstance(this).setAccountFirstRunDate(JSONUtils.getString(accountObject, "firstRunDate"));
            } else {
                // Fallback when the reply has no account object: the typed email serves as both
                // username and email.
                ElvalioAccount.getInstance(this).setUsername(email.getText().toString());
                ElvalioAccount.getInstance(this).setEmail(email.getText().toString());
            }

            AppAnalyticsManager.getInstance().trackPageView("/registration_login_loginSuccess");
            PrefUtil.putString(getApplicationContext(), "license_agreement", "YES");

            // Ask for location permission; the main screen opens once that activity returns
            Intent locationPermissionIntent = new Intent(this, LocationPermissionActivity.class);
            // Pass in a new user flow flag and check for a code
            locationPermissionIntent.putExtra("is_new_user_flow_flag", true);
            if(getIntent().hasExtra("inviteCode")){
                locationPermissionIntent.putExtra("inviteCode", getIntent().getExtras().getString("inviteCode"));
            }
            startActivityForResult(locationPermissionIntent, LaunchActivity.LOGIN_OR_REGISTER_REQUEST_CODE);
        } else if (accountJson.has("error")) {
            AppAnalyticsManager.getInstance().trackPageView("/registration_login_error");

            JSONObject error = JSONUtils.getJSONObject(accountJson, "error");
            // Here the code is read as an int and only logged; errorCode keeps its earlier value,
            // unlike in the other error branches.
            int code = JSONUtils.getInt(error, "code");
            String message = JSONUtils.getString(error, "message");
            errorMessage = message;

            DebugLog.e(TAG, "Error: Code = " + code + " : Message = " + message);
            showFailedDialog();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Runs for any request code and result, including the user backing out of the permission
        // screen. CLEAR_TOP removes activities above an existing main activity instance before
        // this one finishes.
        Intent i = new Intent(BeColoradoNewUserActivity.this, AppBuild.getMainActivityClass());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    private void onConnectionError(String error) {
        // Shows the fixed connection_error string as a long toast.
        Toast.makeText(getApplicationContext(), R.string.connection_error, Toast.LENGTH_LONG).show();
    }

    /**
     * First step of the employee chain. It shows the progress alert, posts the form values, and on
     * a reply without an error picks the group path, preferring the one already stored on the
     * account over the reply's group_path. With a path and no device id it creates and
     * authenticates a new account before joining; with a device id it joins directly.
     */
    private void verifyBeColoradoUserAPICall(String login, String firstName, String lastName, String employeePassword, String employeeId) {
        AlertUtil.showProgress(this,
                getString(R.string.creating_account), getString(R.string.please_wait_));

        ParamRequest paramRequest = new ParamRequest();
        paramRequest.setParamRequest("email", login);
        paramRequest.setParamRequest("first_name", firstName);
        paramRequest.setParamRequest("last_name", lastName);
        paramRequest.setParamRequest("password", employeePassword);
        paramRequest.setParamRequest("employee_id", employeeId);

        Call<WeblockerResponse<JsonObject>> verifyBeColoradoUserResponseCall = Weblocker.api().verifyBeColoradoUser(paramRequest);
        verifyBeColoradoUserResponseCall.enqueue(new Callback<WeblockerResponse<JsonObject>>() {
            @Override
            public void onResponse(Call<WeblockerResponse<JsonObject>> call, Response<WeblockerResponse<JsonObject>> response) {
                // Progress is dismissed as soon as this reply arrives, so the chained calls that
                // follow run without it.
                if(AlertUtil.isShowing())
                {
                    AlertUtil.dismissProgress();
                }

                if (response.isSuccessful()) {
                    DebugLog.d(TAG, "verifyBeColoradoUserAPICall: onSuccess: " + response);

                    // A null body or a null extracted value is reported with the connection-error
                    // toast.
                    if (response.body() != null && response.body().extract() != null) {
                        ElvalioAccount account = ElvalioAccount.getInstance(getApplicationContext());

                        JSONObject result = JSONUtils.getJSONObjectFromString(response.body().extract().toString());
                        if (result.has("error")) {
                            AppAnalyticsManager.getInstance().trackPageView("/registration_login_error");

                            JSONObject error = JSONUtils.getJSONObject(result, "error");
                            errorCode = JSONUtils.getString(error, "code");
                            errorMessage = JSONUtils.getString(error, "message");
                            DebugLog.e(TAG, "Error: Code = " + errorCode + " : Message = " + errorMessage);
                            showFailedDialog();
                            return;
                        }

                        // A stored path wins over the one in the reply. With none stored, a reply
                        // lacking group_path leaves groupPath null and falls through to the
                        // failure branch.
                        String groupPath = account.getGroupPath() == null ? JSONUtils.getString(result, "group_path") : account.getGroupPath();
                        if(groupPath != null) {
                            // no deviceId yet, so an account has to be created first
                            if (account.getDeviceId() == null) {
                                createAccountAPICall(groupPath, login, employeePassword, login, account);
                            } else {
                                // already signed in (enrollment prompt after login): only join
                                joinNewEmployeeAccountAPICall(groupPath, lastName, employeeId, account);
                            }
                        } else{
                            // A missing group path is handled as a failure, with the error fields
                            // read from the reply and the failure alert shown.
                            AppAnalyticsManager.getInstance().trackPageView("/registration_login_error");

                            JSONObject error = JSONUtils.getJSONObject(result, "error");
                            errorCode = JSONUtils.getString(error, "code");
                            errorMessage = JSONUtils.getString(error, "message");
                            DebugLog.e(TAG, "Error: Code = " + errorCode + " : Message = " + errorMessage);
                            showFailedDialog();
                        }
                    } else {
                        DebugLog.e(TAG, "verifyBeColoradoUserAPICall response null");
                        onConnectionError("empty response");
                    }
                } else {
                    DebugLog.e(TAG, "verifyBeColoradoUserAPICall failed: " + response);
                    onConnectionError(response.message());
                }
            }

            @Override
            public void onFailure(Call<WeblockerResponse<JsonObject>> call, Throwable t) {

                // A transport failure shows the toast and then removes the progress alert if it is
                // still up.
                DebugLog.e(TAG, "verifyBeColoradoUserAPICall onFailure: " + call);
                onConnectionError(t.getMessage());

                if(AlertUtil.isShowing())
                {
                    AlertUtil.dismissProgress();
                }
            }
        });
    }

    /**
     * Creates an account with the email as login and email, plus the app name and the stored
     * first-run date. On a reply with a deviceId, the account is cleared and the passed account is
     * filled with the install version, device id, login and email. Any non-error reply then
     * continues to authentication.
     */
    private void createAccountAPICall(String groupPath, String login, String password, String email, final ElvalioAccount account) {
        AccountRegistrationRequest accountRegistrationRequest = new AccountRegistrationRequest();
        accountRegistrationRequest.setAccountRequest("login", login);
        accountRegistrationRequest.setAccountRequest("password", password);
        accountRegistrationRequest.setAccountRequest("email", email);
        accountRegistrationRequest.setAccountRequest("appName", AppBuild.getAppNameForAccountCreation());
        accountRegistrationRequest.setAccountRequest("firstRunDate", Profile.getInstance(this).getFirstRunDate());

        Call<WeblockerResponse<JsonObject>> createAccountResponseCall =
                Weblocker.api().createAccount(accountRegistrationRequest);
        createAccountResponseCall.enqueue(new Callback<WeblockerResponse<JsonObject>>() {
            @Override
            public void onResponse(Call<WeblockerResponse<JsonObject>> call, Response<WeblockerResponse<JsonObject>> response) {
                if(AlertUtil.isShowing())
                {
                    AlertUtil.dismissProgress();
                }

                if (response.isSuccessful()) {
                    DebugLog.d(TAG, "createAccountAPICall onSuccess: " + response);

                    if (response.body() != null && response.body().extract() != null) {
                        JSONObject result = JSONUtils.getJSONObjectFromString(response.body().extract().toString());

                        if (result.has("error")) {
                            AppAnalyticsManager.getInstance().trackPageView("/registration_login_error");

                            JSONObject error = JSONUtils.getJSONObject(result, "error");
                            errorCode = JSONUtils.getString(error, "code");
                            errorMessage = JSONUtils.getString(error, "message");
                            DebugLog.e(TAG, "Error: Code = " + errorCode + " : Message = " + errorMessage);
                            showFailedDialog();
                            return;
                        }

                        if (result.has("deviceId")) {
                            // clear the existing ElvalioAccount object
                            ElvalioAccount.getInstance(getApplicationContext()).clear();
                            account.setInstallVersion(ElvalioAppBuild.getAppVersion(getApplicationContext()));

                            String deviceId = JSONUtils.getString(result, "deviceId");
                            account.setDeviceId(deviceId);
                            if (result.has("account")) {
                                JSONObject accountObject = JSONUtils.getJSONObject(result, "account");
                                account.setUsername(JSONUtils.getString(accountObject, "login"));
                                account.setEmail(JSONUtils.getString(accountObject, "email"));
                            }
                        }
                        // Reached for every non-error reply, whether or not it carried a deviceId.
                        authenticateWithLoginAPICall(groupPath, email, password, account);
                    } else {
                        // An empty body only logs; the chain stops here with no alert or toast.
                        DebugLog.e(TAG, "createAccountAPICall response null");
                    }
                } else {
                    DebugLog.e(TAG, "createAccountAPICall failed: " + response);
                    onConnectionError(response.message());
                }
            }

            @Override
            public void onFailure(Call<WeblockerResponse<JsonObject>> call, Throwable t) {
                DebugLog.e(TAG, "createAccountAPICall onFailure: " + call);
                onConnectionError(t.getMessage());

                if(AlertUtil.isShowing())
                {
                    AlertUtil.dismissProgress();
                }
            }
        });
    }

    /**
     * Authenticates with the email, the password and the account id currently on the account
     * object, then stores the device id, login, email and id from the reply. It reads last name
     * and employee id from the form fields, not from parameters, when it calls the join step.
     */
    private void authenticateWithLoginAPICall(String groupPath, String login, String password, final ElvalioAccount account) {

        AccountRegistrationRequest accountRegistrationRequest = new AccountRegistrationRequest();
        accountRegistrationRequest.setAccountRequest("login", login);
        accountRegistrationRequest.setAccountRequest("password", password);
        accountRegistrationRequest.setAccountRequest("id", String.valueOf(account.getAccountId()));

        Call<WeblockerResponse<JsonObject>> authenticateWithLoginResponseCall =
                Weblocker.api().authenticateWithLogin(accountRegistrationRequest);
        authenticateWithLoginResponseCall.enqueue(new Callback<WeblockerResponse<JsonObject>>() {
            @Override
            public void onResponse(Call<WeblockerResponse<JsonObject>> call, Response<WeblockerResponse<JsonObject>> response) {
                if(AlertUtil.isShowing())
                {
                    AlertUtil.dismissProgress();
                }

                if (response.isSuccessful()) {
                    DebugLog.d(TAG, "authenticateWithLoginAPICall onSuccess: " + response);

                    // When the body or extracted value is null, no branch runs and the chain ends
                    // without a message.
                    if (response.body() != null && response.body().extract() != null) {
                        JSONObject result = JSONUtils.getJSONObjectFromString(response.body().extract().toString());

                        if (result.has("error")) {
                            AppAnalyticsManager.getInstance().trackPageView("/registration_login_error");

                            JSONObject error = JSONUtils.getJSONObject(result, "error");
                            errorCode = JSONUtils.getString(error, "code");
                            errorMessage = JSONUtils.getString(error, "message");
                            DebugLog.e(TAG, "Error: Code = " + errorCode + " : Message = " + errorMessage);
                            showFailedDialog();
                            return;
                        }

                        String deviceId = JSONUtils.getString(result, "deviceId");
                        account.setDeviceId(deviceId);
                        if (result.has("account")) {
                            JSONObject accountObject = JSONUtils.getJSONObject(result, "account");
                            DebugLog.i(TAG, "Setting Username/email to account: " + JSONUtils.toString(accountObject, 3));
                            account.setUsername(JSONUtils.getString(accountObject, "login"));
                            account.setEmail(JSONUtils.getString(accountObject, "email"));
                            account.setAccountId(JSONUtils.getString(accountObject, "id"));
                        }

                        // The join runs after authentication, so the account_id it sends reflects
                        // any id just set from the reply.
                        joinNewEmployeeAccountAPICall(groupPath, lastName.getText().toString(), employeeId.getText().toString(), account);
                    }
                } else {
                    DebugLog.e(TAG, "authenticateWithLoginAPICall failed: " + response);
                    onConnectionError(response.message());
                }
            }

            @Override
            public void onFailure(Call<WeblockerResponse<JsonObject>> call, Throwable t) {
                DebugLog.e(TAG, "authenticateWithLoginAPICall onFailure: " + call);
                onConnectionError(t.getMessage());

                if(AlertUtil.isShowing())
                {
                    AlertUtil.dismissProgress();
                }
            }
        });
    }

    /**
     * Last step of the employee chain. It posts the group path, last name, employee id and account
     * id, then passes the extracted body text to onEmployeeAccountCreated, which chooses between
     * the failure alert and the success hand-off.
     */
    private void joinNewEmployeeAccountAPICall(String groupPath, String lastName, String employeeId, final ElvalioAccount account) {
        ParamRequest paramRequest = new ParamRequest();
        paramRequest.setParamRequest("group_path", groupPath);
        paramRequest.setParamRequest("last_name", lastName);
        paramRequest.setParamRequest("employee_id", employeeId);
        paramRequest.setParamRequest("account_id", account.getAccountId());

        Call<WeblockerResponse<JsonObject>> joinNewEmployeeAccountResponseCall = Weblocker.api().joinNewEmployeeAccount(paramRequest);
        joinNewEmployeeAccountResponseCall.enqueue(new Callback<WeblockerResponse<JsonObject>>() {
            @Override
            public void onResponse(Call<WeblockerResponse<JsonObject>> call, Response<WeblockerResponse<JsonObject>> response) {
                if(AlertUtil.isShowing())
                {
                    AlertUtil.dismissProgress();
                }

                if (response.isSuccessful()) {
                    DebugLog.d(TAG, "joinNewEmployeeAccountAPICall onSuccess: " + response);

                    if (response.body() != null && response.body().extract() != null) {
                        onEmployeeAccountCreated(response.body().extract().toString());
                    }
                } else {
                    DebugLog.e(TAG, "joinNewEmployeeAccountAPICall failed: " + response);
                    onConnectionError(response.message());
                }
            }

            @Override
            public void onFailure(Call<WeblockerResponse<JsonObject>> call, Throwable t) {
                DebugLog.e(TAG, "joinNewEmployeeAccountAPICall onFailure: " + call);
                onConnectionError(t.getMessage());

                if(AlertUtil.isShowing())
                {
                    AlertUtil.dismissProgress();
                }
            }
        });
    }

    /**
     * Plain registration, reached from the Continue button of the missing-employee-id alert. It
     * shows its own progress alert, posts the same fields as createAccountAPICall, and hands the
     * body text to onAccountCreated instead of authenticating or joining.
     */
    private void createStandardAccountAPICall(String login, String password, String email) {
        AlertUtil.showProgress(this,
                getString(R.string.creating_account), getString(R.string.please_wait_));

        AccountRegistrationRequest accountRegistrationRequest = new AccountRegistrationRequest();
        accountRegistrationRequest.setAccountRequest("login", login);
        accountRegistrationRequest.setAccountRequest("password", password);
        accountRegistrationRequest.setAccountRequest("email", email);
        accountRegistrationRequest.setAccountRequest("appName", AppBuild.getAppNameForAccountCreation());
        accountRegistrationRequest.setAccountRequest("firstRunDate", Profile.getInstance(this).getFirstRunDate());

        Call<WeblockerResponse<JsonObject>> createAccountResponseCall =
                Weblocker.api().createAccount(accountRegistrationRequest);
        createAccountResponseCall.enqueue(new Callback<WeblockerResponse<JsonObject>>() {
            @Override
            public void onResponse(Call<WeblockerResponse<JsonObject>> call, Response<WeblockerResponse<JsonObject>> response) {
                if(AlertUtil.isShowing())
                {
                    AlertUtil.dismissProgress();
                }

                if (response.isSuccessful()) {
                    DebugLog.d(TAG, "createAccountAPICall onSuccess: " + response);

                    if (response.body() != null && response.body().extract() != null) {
                        onAccountCreated(response.body().extract().toString());
                    } else {
                        // An empty body only logs; no alert or toast appears.
                        DebugLog.e(TAG, "createAccountAPICall response null");
                    }
                } else {
                    DebugLog.e(TAG, "createAccountAPICall failed: " + response);
                    onConnectionError(response.message());
                }
            }

            @Override
            public void onFailure(Call<WeblockerResponse<JsonObject>> call, Throwable t) {
                // The log text here reuses the createAccountAPICall name, so log lines from both
                // creation paths look alike.
                DebugLog.e(TAG, "createAccountAPICall onFailure: " + call);
                onConnectionError(t.getMessage());

                if(AlertUtil.isShowing())
                {
                    AlertUtil.dismissProgress();
                }
            }
        });
    }
}
