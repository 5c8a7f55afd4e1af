/*
 * Lets the user request account-recovery information for an email address and reports the result
 * in one of three dialogs. sendClicked checks that the field is not empty, strips spaces, and
 * calls recoverWithEmailAPICall; that method shows a progress alert and enqueues a Retrofit
 * request. Its callbacks dismiss the progress alert and pass the body to onCheck, which chooses
 * the success or failed dialog. The field currentDialog records which dialog is open, and it is
 * saved with the typed email in onSaveInstanceState. After recreation, onCreate reads both back
 * and onResume shows that dialog again.
 */
package com.elvalio.app.activity.registration;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.activity.WebViewActivity;
import com.elvalio.app.api.Weblocker;
import com.elvalio.app.api.WeblockerResponse;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.account.RecoverWithEmailRequest;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.util.AlertUtil;
import com.google.gson.JsonObject;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AccountRecoverActivity extends BaseActivity {

	private static final String TAG = "AccountRecoverActivity";

	/**
	 * These codes are stored in currentDialog and saved in the bundle, so their values must stay
	 * distinct from each other and from -1.
	 */
	private static final int DIALOG_SUCCESS = 0;
	private static final int DIALOG_FAILED = 1;
	private static final int DIALOG_EMPTY = 2;

	/**
	 * A value of -1 means no result dialog is open. Each show*Dialog method sets its own code, and
	 * that dialog's button sets it back to -1.
	 */
	private int currentDialog = -1;

	private EditText email;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.registration_account_recover);
		//register page with analytics
		AppAnalyticsManager.getInstance(getApplication()).startTrackingActivity(getClass().getSimpleName());

		email = (EditText) findViewById(R.id.registration_account_recover_username_text);

		// The bundle is non-null only when the activity is recreated. The dialog is not shown
		// here; onResume reopens it after the layout and action bar are ready.
		if(savedInstanceState != null) {
			currentDialog = savedInstanceState.getInt("dialogType");
			email.setText(savedInstanceState.getString("email"));
		}

		getSupportActionBar().setTitle(R.string.account_recovery);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		//track this page view with analytics
		AppAnalyticsManager.getInstance().trackPageView("/registration_forgotPassword");

		// Reopens the dialog that was open when state was saved. For example, a saved value of 1
		// calls showFailedDialog after a rotation.
		restoreDialog();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppAnalyticsManager.getInstance().finishTrackingActivity(getClass().getSimpleName());

		// The alert is dismissed only while a result dialog is recorded as open. With -1 nothing
		// is dismissed.
		if(currentDialog != -1) {
			AlertUtil.dismissAlert();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);

		// These keys must match the ones read in onCreate.
		outState.putInt("dialogType", currentDialog);
		outState.putString("email", email.getText().toString());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// checks to see if the home button was pressed.
		if (item.getItemId() == android.R.id.home) {
			finish();
			// The home button closes this screen.
			return false;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	private void restoreDialog() {
		// Any other value, including -1, matches no case and shows nothing.
		switch(currentDialog) {
			case DIALOG_SUCCESS:
				showSuccessDialog();
				break;
			case DIALOG_FAILED:
				showFailedDialog();
				break;
			case DIALOG_EMPTY:
				showEmptyDialog();
				break;
		}
	}

	private void showSuccessDialog() {
		// The code is set before the alert is shown, so a state save while the dialog is open
		// records it.
		currentDialog = DIALOG_SUCCESS;
		AlertUtil.show(this, getString(R.string.success), getString(R.string.check_your_email_for_your_recovery_information),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						currentDialog = -1;
					}
				});
	}

	private void showFailedDialog() {
		currentDialog = DIALOG_FAILED;
		AlertUtil.show(this, getString(R.string.request_failed), getString(R.string.no_account_with_that_email_address_exists),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						currentDialog = -1;
					}
				});
	}

	private void showEmptyDialog() {
		currentDialog = DIALOG_EMPTY;

		AlertUtil.show(this, getString(R.string.email_required), getString(R.string.an_email_is_required),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						currentDialog = -1;
					}
				});
	}

	public void infoClicked(View view) {
		WebViewActivity.launch(
				this,
				getString(R.string.reset_passoword),
				"https://my.app.example/promos?utm_source=android&app_name=androidapp&link=resetPassword"
		);
	}

	public void sendClicked(View view) {
		// Only emptiness is checked here, on the raw text. Input made only of spaces passes and is
		// sent as an empty string after the spaces are removed.
		if(email.getText().length() > 0) {
			recoverWithEmailAPICall(email.getText().toString().replace(" ", ""));
		}
		else {
			showEmptyDialog();
		}
	}

	void onCheck(String responseString){
		// Success depends only on whether the parsed body has a top-level "error" key. The error's
		// code and message are only logged.
		JSONObject json = JSONUtils.getJSONObjectFromString(responseString);

		boolean recoverSuccess;

		if(json.has("error")) {
			JSONObject error = JSONUtils.getJSONObject(json, "error");
			DebugLog.e(TAG, "Account Recover response with error code: " + JSONUtils.getString(error, "code") + ", and message: " + JSONUtils.getString(error, "message"));

			recoverSuccess = false;
		}
		else {
			recoverSuccess = true;
		}

		if(recoverSuccess) {
			showSuccessDialog();
		}
		else {
			showFailedDialog();
		}
	}

	void onConnectionError(final String message){
		// The message argument is not used. The toast always shows the fixed connection-error
		// text.
		Toast.makeText(getApplicationContext(), R.string.connection_error, Toast.LENGTH_LONG).show();
	}

	private void recoverWithEmailAPICall(String email) {
		// This progress alert is dismissed by both onResponse and onFailure.
		AlertUtil.showProgress(this, getString(R.string.sending_request), getString(R.string.please_wait_));
		RecoverWithEmailRequest emailRequest = new RecoverWithEmailRequest();
		String udid = ElvalioAccount.getInstance(getApplicationContext()).getDeviceId();
		// With no device id, the literal text "null" is sent as the udid.
		if(udid != null) {
			emailRequest.setUdid(udid);
		}
		else{
			emailRequest.setUdid("null");
		}
		emailRequest.setRecoverWithEmailRequest("email", email);
		Weblocker.api().recoverWithEmail(emailRequest).enqueue(new Callback<WeblockerResponse<JsonObject>>() {
			@Override
			public void onResponse(Call<WeblockerResponse<JsonObject>> call, Response<WeblockerResponse<JsonObject>> response) {
				// The progress is dismissed first on every path. A non-2xx response shows the
				// connection error; an empty body is only logged, so no result dialog appears and
				// currentDialog is unchanged.
				if (AlertUtil.isShowing()) {
					AlertUtil.dismissProgress();
				}
				if (response.isSuccessful()) {
					DebugLog.d(TAG, "recoverWithEmailAPICall: onSuccess: " + response);
					if (response.body() != null && response.body().extract() != null) {
						// The extracted JSON is turned back into a string and parsed again by
						// onCheck.
						onCheck(response.body().extract().toString());
					} else {
						DebugLog.e(TAG, "recoverWithEmailAPICall response null");
					}

				} else {
					DebugLog.e(TAG, "recoverWithEmailAPICall failed: " + response);
					onConnectionError(response.message());
				}
			}

			@Override
			public void onFailure(Call<WeblockerResponse<JsonObject>> call, Throwable t) {
				DebugLog.e(TAG, "recoverWithEmailAPICall: onFailure: " + call);
				// On network failure the progress is dismissed and the connection error shown.
				if (AlertUtil.isShowing()) {
					AlertUtil.dismissProgress();
				}
				onConnectionError(t.getMessage());
			}
		});
	}

}
