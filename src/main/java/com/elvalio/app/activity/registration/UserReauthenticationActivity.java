/*
 * Asks a signed-in user to re-enter their password after their session expires, and on success
 * stores the new device id that the server returns. onCreate fills the username field from the
 * stored account, or hides it, and on a fresh start shows the session-expired notice. goClicked
 * sends the credentials through authenticateAccountAPICall, whose Retrofit callback passes the
 * response body to onReauthenticated, which picks the success or error dialog. The currentDialog
 * field records which dialog is up, so onSaveInstanceState and restoreDialog can re-show it after
 * the activity is recreated, and onDestroy uses it to choose which alert to dismiss.
 */
package com.elvalio.app.activity.registration;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.api.Weblocker;
import com.elvalio.app.api.WeblockerResponse;
import com.elvalio.kit.account.AccountRegistrationRequest;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.util.AlertUtil;
import com.google.gson.JsonObject;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserReauthenticationActivity extends BaseActivity {
    private static final String TAG = "UserReauthenticationActivity";
    /**
     * Dialog codes stored in currentDialog and saved across recreation; restoreDialog maps each
     * one back to the method that shows it.
     */
    private static final int DIALOG_LOGIN_SUCCESS = 0;
    private static final int DIALOG_LOGIN_ERROR = 1;
    private static final int DIALOG_LOGIN_EMPTY = 2;
    private static final int DIALOG_REAUTHENTICATE_MESSAGE = 3;

    private EditText username;
    private EditText password;
    /**
     * -1 means no dialog has been recorded yet, 0 to 3 are the codes above, and -2 means the user
     * closed a dialog with its button. Only -1 makes onCreate show the session-expired notice, so
     * once the field holds any other value the notice is not shown again after recreation.
     */
    private int currentDialog = -1;
    /**
     * Kept so onDestroy can cancel a request still in flight; each new attempt overwrites it, so
     * only the latest call is held.
     */
    private Call<WeblockerResponse<JsonObject>> authCall;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.registration_existing_user);
        AppAnalyticsManager.getInstance(getApplication()).startTrackingActivity(getClass().getSimpleName());

        getSupportActionBar().setTitle(R.string.re_authenticate);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // When there is no stored username the field is hidden, but goClicked still reads the
        // hidden field's text.
        String usernameAvailable = ElvalioAccount.getInstance(this).getUsername();
        username = findViewById(R.id.registration_existing_user_username_text);

        if (usernameAvailable != null) {
            DebugLog.i(TAG, "Username available: " + usernameAvailable);
            username.setText(usernameAvailable);
            // Disabled so the stored username is sent unchanged; only the password can be edited.
            username.setEnabled(false);
        } else {
            DebugLog.i(TAG, "Username not available, Account id = " + ElvalioAccount.getInstance(this).getAccountId());
            username.setVisibility(View.GONE);
        }

        password = findViewById(R.id.registration_existing_user_password_text);

        // The typed password and the dialog code come back from onSaveInstanceState when the
        // activity is recreated.
        if (savedInstanceState != null) {
            currentDialog = savedInstanceState.getInt("dialogType");
            password.setText(savedInstanceState.getString("password"));
        }

        // showReauthenticateMessage(true) leaves currentDialog at -1, so if the activity is
        // recreated while this notice is still open, the notice is shown again from here rather
        // than from restoreDialog.
        if (currentDialog == -1) {
            showReauthenticateMessage(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppAnalyticsManager.getInstance().trackPageView("/registration_userReauthenticate");
        // Runs after onCreate, so a recreated activity re-shows the saved dialog; for example, a
        // saved code of 1 brings back the wrong-password dialog.
        restoreDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppAnalyticsManager.getInstance().finishTrackingActivity(getClass().getSimpleName());
        // Cancelling makes onFailure see isCanceled and return early, so a destroyed activity gets
        // no toast.
        if (authCall != null) {
            authCall.cancel();
        }
        // Alerts tracked as -1 to 3 are dismissed here. At -2 only a showing progress alert is.
        if (currentDialog >= -1) {
            AlertUtil.dismissAlert();
        } else if (AlertUtil.isShowing()) {
            AlertUtil.dismissProgress();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Read back in onCreate under the same keys.
        bundle.putInt("dialogType", currentDialog);
        bundle.putString("password", password.getText().toString());
    }

    private void restoreDialog() {
        // The codes -1 and -2 match no case, so nothing is shown.
        switch (currentDialog) {
            case DIALOG_REAUTHENTICATE_MESSAGE:
                showReauthenticateMessage(false);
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
     * With firstRun false (the call from restoreDialog), code 3 is recorded so a later recreation
     * shows the notice again. With firstRun true the field stays -1, and onCreate handles
     * re-showing the notice.
     */
    private void showReauthenticateMessage(boolean firstRun) {

        if (!firstRun) {
            currentDialog = DIALOG_REAUTHENTICATE_MESSAGE;
        }

        AlertUtil.show(this, getString(R.string.session_expired),
                getString(R.string.please_validate_your_account_for_security_purposes_enter_password),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // -2 marks the notice as closed, so neither onCreate nor restoreDialog
                        // shows it again.
                        currentDialog = -2;
                    }
                });
    }

    private void showLoginSuccessDialog() {

        currentDialog = DIALOG_LOGIN_SUCCESS;

        AlertUtil.show(this, getString(R.string.success),
                getString(R.string.thank_you),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        currentDialog = -2;

                        Toast.makeText(getApplicationContext(), "Account Authenticated", Toast.LENGTH_LONG).show();

                        // Closes this screen once the user acknowledges the success message.
                        finish();

                    }
                });
    }

    private void showLoginErrorDialog() {
        currentDialog = DIALOG_LOGIN_ERROR;
        AlertUtil.show(this, getString(R.string.failed), getString(R.string.password_is_not_correct),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        currentDialog = -2;
                    }
                });
    }

    private void showLoginEmptyDialog() {
        currentDialog = DIALOG_LOGIN_EMPTY;
        AlertUtil.show(this, getString(R.string.field_required), getString(R.string.all_fields_must_be_populated),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        currentDialog = -2;
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return false;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    public void helpClicked(View view) {
        AppAnalyticsManager.getInstance().trackPageView("/registration_startEmail_troubleshoot");
        Intent intent = new Intent(getApplicationContext(),
                AccountRecoverActivity.class);
        startActivity(intent);
    }

    public void goClicked(View view) {
        // Only the password must be non-empty; the username is not checked, and spaces are
        // stripped from it before sending, so "ab c" is sent as "abc".
        if (password.getText().length() > 0) {

            authenticateAccountAPICall(username.getText() != null ? username.getText().toString().replace(" ", "") : null, password.getText().toString());
        } else {
            showLoginEmptyDialog();
        }
    }

    /**
     * Receives the response body as a JSON string. A deviceId key means success and replaces the
     * stored device id, while an error key shows the wrong-password dialog. A body with neither
     * key leaves the screen unchanged.
     */
    void onReauthenticated(String response) {
        DebugLog.i(TAG, "onLogin: " + response);
        JSONObject json = JSONUtils.getJSONObjectFromString(response);

        if (json.has("deviceId")) {
            String deviceId = JSONUtils.getString(json, "deviceId");
            ElvalioAccount.getInstance(this).setDeviceId(deviceId);
            AppAnalyticsManager.getInstance().trackPageView("/registration_userReauthenticate_success");
            showLoginSuccessDialog();
        } else if (json.has("error")) {
            AppAnalyticsManager.getInstance().trackPageView("/registration_userReauthenticate_error");
            showLoginErrorDialog();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result from an activity started for a result opens the main activity with the
        // activities above it cleared, and then closes this one.
        Intent intent = new Intent(this, AppBuild.getMainActivityClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    void onConnectionError(String errorMsg) {
        AppAnalyticsManager.getInstance().trackPageView("/registration_userReauthenticate_connectionerror");
        // The toast shows the same fixed connection-error text whatever the cause; errorMsg does
        // not appear in it.
        Toast.makeText(getApplicationContext(), R.string.connection_error, Toast.LENGTH_LONG).show();
    }

    private void authenticateAccountAPICall(String username, String password) {

        // This progress alert is dismissed in both callbacks below, or in onDestroy.
        AlertUtil.showProgress(this, getString(R.string.checking_account), getString(R.string.please_wait_));

        AccountRegistrationRequest request = new AccountRegistrationRequest();
        request.setAccountRequest("login", username);
        request.setAccountRequest("password", password);
        // The id field is sent as the literal four-letter string "null".
        request.setAccountRequest("id", "null");
        Call<WeblockerResponse<JsonObject>> call = Weblocker.api().authenticateAccount(request);
        authCall = call;

        call.enqueue(new Callback<WeblockerResponse<JsonObject>>() {
            @Override
            public void onResponse(Call<WeblockerResponse<JsonObject>> call, Response<WeblockerResponse<JsonObject>> response) {
                // Guarded so that dismissProgress runs only while an alert is actually showing.
                if (AlertUtil.isShowing()) {
                    AlertUtil.dismissProgress();
                }

                // An empty body is only logged, and the user sees no dialog.
                if (response.isSuccessful()) {
                    DebugLog.d(TAG, "authenticateAccountAPICall: onSuccess: " + response);
                    if (response.body() != null && response.body().extract() != null) {

                        if (response.body() != null && response.body().extract() != null) {
                            onReauthenticated(response.body().extract().toString());
                        } else {
                            DebugLog.e(TAG, "authenticateAccountAPICall response null");
                        }
                    } else {
                        DebugLog.e(TAG, "authenticateAccountAPICall response null");
                    }

                } else {
                    // A non-2xx HTTP status is reported as a connection error, not as a wrong
                    // password.
                    DebugLog.e(TAG, "authenticateAccountAPICall failed: " + response);
                    onConnectionError(response.message());
                }
            }

            // A network failure removes the progress alert and shows a connection error.
            @Override
            public void onFailure(Call<WeblockerResponse<JsonObject>> call, Throwable t) {
                DebugLog.e(TAG, "authenticateAccountAPICall: onFailure: " + call);
                // A call cancelled in onDestroy ends here without touching the UI.
                if (call.isCanceled()) {
                    return;
                }
                if (AlertUtil.isShowing()) {
                    AlertUtil.dismissProgress();
                }
                onConnectionError(t.getMessage());
            }
        });
    }
}
