/*
 * Changes the account's email in two server calls. updateClicked validates the address format and
 * asks the server whether that login already exists. onCheck reads the reply; only the "does not
 * exist" code leads to sendUpdate, which sends the address as both email and login. onSendComplete
 * then saves the address locally as email, login and username, and shows a success dialog whose
 * button closes the screen. The field emailString carries the address between these steps, and
 * every reply first dismisses the progress alert shown before its request.
 */
package com.elvalio.app.activity.registration;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.api.Weblocker;
import com.elvalio.app.api.WeblockerResponse;
import com.elvalio.kit.account.AccountRegistrationRequest;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.util.AlertUtil;
import com.elvalio.kit.util.StringUtil;
import com.google.gson.JsonObject;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChangeEmailActivity extends BaseActivity
{
	/*
	 * Used to track email repeats
	 */
   private static final int ACCOUNT_EXISTS = 0;
	private static final int ACCOUNT_EMAIL_EXISTS = 1;
	/**
	 * onCheck compares the server's account.code against these values. Only 2 starts the update,
	 * and codes 0 and 1 show the failed dialog. Any other code matches no case, so nothing happens
	 * and no dialog appears.
	 */
	private static final int ACCOUNT_DOES_NOT_EXIST = 2;	//aka, we can update
	private static final String TAG = "ChangeEmailActivity";
	
	private EditText email;
	/**
	 * Holds the address with spaces removed. It is set in updateClicked and again in sendUpdate,
	 * and onSendComplete reads it to update the stored account.
	 */
	private String emailString;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.registration_change_email);
		//register page with analytics
		AppAnalyticsManager.getInstance(getApplication()).startTrackingActivity(this.getClass().getSimpleName());

		getSupportActionBar().setTitle(R.string.update_email);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
    	email = (EditText)findViewById(R.id.registration_change_email_email_text);
				
		// The field starts with the current account email. Select-all on focus means typing
		// replaces the whole address.
		email.setText( ElvalioAccount.getInstance(this).getEmail(), TextView.BufferType.EDITABLE );
		email.setSelectAllOnFocus(true);
	}
	
	public void updateClicked(View view) {
		// The raw text, spaces included, is validated before it is stripped. A malformed address
		// also shows the "email required" dialog.
		if (isEmailCorrect()) {
            emailString = email.getText().toString().replace(" ", "");
			isExistAccountAPICall(emailString);
		}
		else {
			showEmptyDialog();
		}
	}

	private void sendUpdate(){
		// The field is read again here, so the address sent is whatever the field holds when the
		// existence check returns.
		emailString = email.getText().toString().replace(" ", "");
		// The same address is passed as both email and login.
		updateAccountAPICall(emailString, emailString);
	}

	private boolean isEmailCorrect() {
		String mailStr = email.getText().toString();
		boolean emailCorrect;
		emailCorrect = StringUtil.validateEmail(mailStr);
		return emailCorrect;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		//track this page view with analytics
		AppAnalyticsManager.getInstance().trackPageView("/registrationChangeEmail");
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		AppAnalyticsManager.getInstance().finishTrackingActivity(this.getClass().getSimpleName());
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

	    // checks to see if the home button was pressed.
	    if (item.getItemId() == android.R.id.home) {
	        finish();
			return false;
	    } else {
	        return super.onOptionsItemSelected(item);
	    }
	}

	private void showSuccessDialog() {
		AlertUtil.show(this, getString(R.string.success), getString(R.string.your_email_and_username_have_been_updated),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						// After a successful update, confirming the dialog closes the screen.
						finish();
					}
				});
	}

	private void showFailedDialog() {
		AlertUtil.show(this, getString(R.string.this_email_already_exists), getString(R.string.you_cannot_change_your_email_to_an_already_existing_account_email),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
	}

	private void showEmptyDialog() {
		AlertUtil.show(this, getString(R.string.email_required), getString(R.string.an_email_is_required),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
	}

	void onCheck(String responseString){
		// A server-reported error ends the check here, before the account code is read.
		boolean error = checkError(responseString);

		if(error) {
			showFailedDialog();
			return;
		}

		JSONObject json = JSONUtils.getJSONObjectFromString(responseString);

		JSONObject account = JSONUtils.getJSONObject(json, "account");

		int code = JSONUtils.getInt(account, "code");

		// For example, {"account":{"code":2}} calls sendUpdate, while a code of 0 or 1 shows the
		// failed dialog.
		switch(code) {
			case ACCOUNT_DOES_NOT_EXIST: {
				sendUpdate();
				break;
			}
			case ACCOUNT_EXISTS:
			case ACCOUNT_EMAIL_EXISTS:
				showFailedDialog();
				break;
		}
	}
	
	void onSendComplete(String responseString)
	{
		DebugLog.i(TAG, "responseString: " + responseString);
		
		JSONObject json = JSONUtils.getJSONObjectFromString(responseString);
    	// Only the presence of a "syncDate" key counts as success; its value is not read.
    	boolean isSuccess = json.has("syncDate");
		
    	if(isSuccess)
    	{
    		// The stored account changes only after the server confirms. Login and username are
    		// set to the same address as the email.
    		ElvalioAccount.getInstance(this).setEmail(emailString);
    		ElvalioAccount.getInstance(this).setLogin(emailString);
    		ElvalioAccount.getInstance(this).setUsername(emailString);
    		
    		showSuccessDialog();
    	}
    	else
    		showFailedDialog();
	}

	private boolean checkError(String responseString) {
		boolean error = false;
		// The error is looked for under "response" and then "error", not at the top level. When
		// jsonError is null, the reply counts as error-free and false is returned.
		JSONObject response = JSONUtils.getJSONObject(JSONUtils.getJSONObjectFromString(responseString), "response");
		JSONObject jsonError = JSONUtils.getJSONObject(response, "error");
		if (jsonError != null)
		{
			error = true;
			int code = JSONUtils.getInt(jsonError, "code");
			String message = JSONUtils.getString(jsonError, "message");

			DebugLog.i(TAG, String.format("Server Error: Code = %d, Message = %s", code, message));
		}
		return error;
	}

	void onConnectionError(final String message){
		Toast.makeText(getApplicationContext(), R.string.connection_error, Toast.LENGTH_LONG).show();
	}

	private void isExistAccountAPICall(String email) {
		// This progress alert is dismissed in both callbacks, before any follow-up dialog or
		// request.
		AlertUtil.showProgress(this, getString(R.string.checking_email), getString(R.string.please_wait_));

		AccountRegistrationRequest eRequest = new AccountRegistrationRequest();
		// Existence is checked by the "login" key, and the new address is sent as its value.
		eRequest.setAccountRequest("login", email);
		Weblocker.api().isExistAccount(eRequest).enqueue(new Callback<WeblockerResponse<JsonObject>>() {
			@Override
			public void onResponse(Call<WeblockerResponse<JsonObject>> call, Response<WeblockerResponse<JsonObject>> response) {
				// The progress is dismissed first on every path. A non-2xx response shows a
				// connection error; an empty one is only logged. Neither sends an update.
				if (AlertUtil.isShowing()) {
					AlertUtil.dismissProgress();
				}
				if (response.isSuccessful()) {
					DebugLog.d(TAG, "isExistAccountAPICall: onSuccess: " + response);
					if (response.body() != null && response.body().extract() != null) {
						onCheck(response.body().extract().toString());
					} else {
						DebugLog.e(TAG, "isExistAccountAPICall response null");
					}

				} else {
					DebugLog.e(TAG, "isExistAccountAPICall failed: " + response);
					onConnectionError(response.message());
				}
			}

			@Override
			public void onFailure(Call<WeblockerResponse<JsonObject>> call, Throwable t) {
				DebugLog.e(TAG, "isExistAccountAPICall: onFailure: " + call);
				if (AlertUtil.isShowing()) {
					AlertUtil.dismissProgress();
				}
				onConnectionError(t.getMessage());
			}
		});
	}

	private void updateAccountAPICall(String email, String login) {
		// This is the second request. It runs only after onCheck sees code 2, and its reply goes
		// to onSendComplete.
		AlertUtil.showProgress(this, getString(R.string.updating_email_and_username), getString(R.string.please_wait_));

		AccountRegistrationRequest emailRequest = new AccountRegistrationRequest();
		emailRequest.setAccountRequest("email", email);
		emailRequest.setAccountRequest("login", login);
		Weblocker.api().updateAccountWithEmail(emailRequest).enqueue(new Callback<WeblockerResponse<JsonObject>>() {
			@Override
			public void onResponse(Call<WeblockerResponse<JsonObject>> call, Response<WeblockerResponse<JsonObject>> response) {
				if (AlertUtil.isShowing()) {
					AlertUtil.dismissProgress();
				}
				if (response.isSuccessful()) {
					DebugLog.d(TAG, "updateAccountAPICall: onSuccess: " + response);
					if (response.body() != null && response.body().extract() != null) {
						// The extracted JSON is turned back into a string and parsed again by
						// onSendComplete.
						onSendComplete(response.body().extract().toString());
					} else {
						DebugLog.e(TAG, "updateAccountAPICall response null");
					}

				} else {
					DebugLog.e(TAG, "updateAccountAPICall failed: " + response);
					onConnectionError(response.message());
				}
			}

			@Override
			public void onFailure(Call<WeblockerResponse<JsonObject>> call, Throwable t) {
				DebugLog.e(TAG, "updateAccountAPICall: onFailure: " + call);
				if (AlertUtil.isShowing()) {
					AlertUtil.dismissProgress();
				}
				onConnectionError(t.getMessage());
			}
		});
	}
}
