/*
 * This screen takes an e-mail and password, checks them locally, then posts a registration request
 * through Weblocker. The server's answer is parsed as JSON. A device id fills the freshly cleared
 * local account and starts the onboarding chain through a result launcher. An error object shows
 * the server's message instead. A progress dialog covers the request and is dismissed in both the
 * response and failure callbacks. Analytics tracking opens in onCreate and closes in onDestroy
 * under the same class name.
 */
package com.elvalio.app.activity.registration;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.activity.onboarding.LocationPermissionActivity;
import com.elvalio.app.api.Weblocker;
import com.elvalio.app.api.WeblockerResponse;
import com.elvalio.app.app.ElvalioAppBuild;
import com.elvalio.kit.account.AccountRegistrationRequest;
import com.elvalio.kit.account.ElvalioAccount;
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
 * Sign-up with e-mail and password. The form is checked as on the BeColorado enrollment screen,
 * then the account is created in the cloud and the onboarding chain runs as a new user. When the
 * chain is done the screen finishes with RESULT_OK, and LaunchActivity opens the main activity.
 */
public class NewUserActivity extends BaseActivity {
	private static final String TAG = "NewUserActivity";

	/**
	 * Inclusive minimum, as on the BeColorado enrollment screen.
	 */
	private static final int PASSWORD_MIN_LENGTH = 7;

	/**
	 * These are bound in onCreate and read only by joinClicked, which cannot run before the layout
	 * exists.
	 */
	private EditText email;
	private EditText password;
	private EditText confirmPassword;
	private ActivityResultLauncher<Intent> onboardingResultLauncher;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.registration_new_user);
		AppAnalyticsManager.getInstance(getApplication()).startTrackingActivity(getClass().getSimpleName());
		// BeColorado builds keep the layout's default background
		if (!AppBuild.isBeColoradoBuild()) {
			((ImageView) findViewById(R.id.activity_selector_view_image)).setImageResource(R.drawable.elvalio_onboarding);
		}
		email = (EditText) findViewById(R.id.registration_new_user_email_text);
		password = (EditText) findViewById(R.id.registration_new_user_password_text);
		confirmPassword = (EditText) findViewById(R.id.registration_new_user_confirm_password_text);

		getSupportActionBar().setTitle(R.string.sign_up);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The launcher is registered in onCreate because the Activity Result API accepts
		// registrations only before the activity is started. Registering it later, inside the
		// server callback, would throw.
		onboardingResultLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				new ActivityResultCallback<ActivityResult>() {
					@Override
					public void onActivityResult(ActivityResult result) {
						// The last onboarding screen finishes with 175.
						if (result.getResultCode() == LaunchActivity.LOGIN_OR_REGISTER_RESULT_SUCCESS) {
							setResult(RESULT_OK);
							finish();
						}
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppAnalyticsManager.getInstance().trackPageView("/registration_newUser");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppAnalyticsManager.getInstance().finishTrackingActivity(getClass().getSimpleName());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu_login_register_activity, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return false;
		} else if (item.getItemId() == R.id.login_register_next) {
			// The menu's next item runs the same checks as the join button. It passes null because
			// joinClicked never reads its view.
			joinClicked(null);
		}
		return super.onOptionsItemSelected(item);
	}

	public void termsOfServiceClicked(View view) {
		startActivity(new Intent(this, EulaActivity.class));
	}

	/**
	 * The checks run in order and stop at the first failure, so one dialog opens per tap.
	 */
	public void joinClicked(View view) {
		// Each check runs only if all earlier ones pass. For example, a 6-character password with
		// a matching confirmation fails the length check and never reaches the comparison, while 7
		// characters pass it.
		if (email.getText().length() <= 0) {
			showFieldRequired("Email is required.");
		} else if (!StringUtil.validateEmail(email.getText().toString())) {
			AppAnalyticsManager.getInstance().trackPageView("/registration_login_error");
			AlertUtil.show(this, getString(R.string.error), getString(R.string.email_is_not_correct), null);
		} else if (password.getText().length() <= 0) {
			showFieldRequired("Password is required.");
		} else if (confirmPassword.getText().length() <= 0) {
			showFieldRequired("Confirm Password is required.");
		} else if (password.getText().length() < PASSWORD_MIN_LENGTH) {
			AppAnalyticsManager.getInstance().trackPageView("/registration_login_error");
			AlertUtil.show(this, getString(R.string.password_error), getString(R.string.password_must_be_at_least_7_characters), null);
		} else if (!password.getText().toString().equals(confirmPassword.getText().toString())) {
			AlertUtil.show(this, getString(R.string.passwords_do_not_match), getString(R.string.please_try_again), null);
		} else {
			createAccountAPICall(email.getText().toString(), password.getText().toString());
		}
	}

	private void showFieldRequired(String message) {
		AlertUtil.show(this, getString(R.string.field_required), message, null);
	}

	/**
	 * Login and e-mail are both the e-mail field text.
	 */
	private void createAccountAPICall(final String newEmail, String newPassword) {
		// The dialog stays up until one of the two callbacks below dismisses it.
		AlertUtil.showProgress(this, getString(R.string.creating_account), getString(R.string.please_wait_));

		AccountRegistrationRequest accountRegistrationRequest = new AccountRegistrationRequest();
		accountRegistrationRequest.setAccountRequest("login", newEmail);
		accountRegistrationRequest.setAccountRequest("password", newPassword);
		accountRegistrationRequest.setAccountRequest("email", newEmail);
		accountRegistrationRequest.setAccountRequest("appName", AppBuild.getAppNameForAccountCreation());
		accountRegistrationRequest.setAccountRequest("firstRunDate", Profile.getInstance(this).getFirstRunDate());

		Weblocker.api().createAccount(accountRegistrationRequest).enqueue(new Callback<WeblockerResponse<JsonObject>>() {
			@Override
			public void onResponse(Call<WeblockerResponse<JsonObject>> call, Response<WeblockerResponse<JsonObject>> response) {
				// The dismissal is guarded so that a dialog already gone does not fail the
				// callback.
				if (AlertUtil.isShowing()) {
					AlertUtil.dismissProgress();
				}
				// Success needs a 2xx status, a body and an extracted payload. The Gson object is
				// turned into text and parsed again as an org.json object in onAccountCreated.
				if (response.isSuccessful() && response.body() != null && response.body().extract() != null) {
					onAccountCreated(response.body().extract().toString(), newEmail);
				} else {
					DebugLog.e(TAG, "createAccountAPICall failed: " + response);
					AlertUtil.show(NewUserActivity.this, getString(R.string.error), getString(R.string.please_try_again), null);
				}
			}

			@Override
			public void onFailure(Call<WeblockerResponse<JsonObject>> call, Throwable t) {
				DebugLog.e(TAG, "createAccountAPICall onFailure: " + t);
				if (AlertUtil.isShowing()) {
					AlertUtil.dismissProgress();
				}
				AlertUtil.show(NewUserActivity.this, getString(R.string.error), getString(R.string.please_try_again), null);
			}
		});
	}

	/**
	 * A "deviceId" means success; an "error" shows the server's message.
	 */
	private void onAccountCreated(String response, String newEmail) {
		JSONObject json = JSONUtils.getJSONObjectFromString(response);
		if (json.has("deviceId")) {
			// The stored account is cleared before anything is written, so nothing from an earlier
			// login mixes with the new one. The instance is then fetched again for the new values.
			ElvalioAccount.getInstance(this).clear();
			ElvalioAccount account = ElvalioAccount.getInstance(this);
			account.setInstallVersion(ElvalioAppBuild.getAppVersion(this));
			account.setDeviceId(JSONUtils.getString(json, "deviceId"));
			// Without an "account" object, both the username and e-mail fall back to the text
			// typed in the form, and no first-run date is stored.
			if (json.has("account")) {
				JSONObject accountObject = JSONUtils.getJSONObject(json, "account");
				account.setUsername(JSONUtils.getString(accountObject, "login"));
				account.setEmail(JSONUtils.getString(accountObject, "email"));
				account.setAccountFirstRunDate(JSONUtils.getString(accountObject, "firstRunDate"));
			} else {
				account.setUsername(newEmail);
				account.setEmail(newEmail);
			}

			Bundle params = new Bundle();
			params.putString(FirebaseAnalytics.Param.METHOD, "email");
			FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SIGN_UP, params);
			AppAnalyticsManager.getInstance().trackPageView("/registration_login_loginSuccess");
			PrefUtil.putString(getApplicationContext(), "license_agreement", "YES");

			// The onboarding chain starts at the location permission screen in new-user mode. An
			// invite code that reached this screen is passed on.
			Intent intent = new Intent(this, LocationPermissionActivity.class);
			intent.putExtra("is_new_user_flow_flag", true);
			if (getIntent().hasExtra("inviteCode")) {
				intent.putExtra("inviteCode", getIntent().getStringExtra("inviteCode"));
			}
			onboardingResultLauncher.launch(intent);
		} else if (json.has("error")) {
			AppAnalyticsManager.getInstance().trackPageView("/registration_login_error");
			JSONObject error = JSONUtils.getJSONObject(json, "error");
			DebugLog.e(TAG, "Error: " + error);
			AlertUtil.show(this, getString(R.string.error), JSONUtils.getString(error, "message"), null);
		}
	}
}
