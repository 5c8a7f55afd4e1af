/*
 * Lets an existing user sign in with a typed login and password or through Facebook, then opens
 * the location-permission screen and, when that returns success, the main activity. Typed
 * credentials go from goClicked to authenticateAccountAPICall, and the reply reaches onLogin.
 * Facebook tokens go through socialLoginWithTokenAPICall, and the reply reaches onComplete, which
 * can call back into that method with a login and password to pair accounts. Both paths clear and
 * refill the ElvalioAccount singleton before launching loginResultLauncher, so
 * setUpActivityResultLauncher must have run in onCreate. currentDialog records which alert is open
 * so that restoreDialog can show it again after the activity is recreated.
 */
package com.elvalio.app.activity.registration;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.activity.onboarding.LocationPermissionActivity;
import com.elvalio.app.api.Weblocker;
import com.elvalio.app.api.WeblockerResponse;
import com.elvalio.app.app.ElvalioAppBuild;
import com.elvalio.app.util.FacebookUtil;
import com.elvalio.kit.account.AccountRegistrationRequest;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.profile.PrefUtil;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.util.AlertUtil;
import com.elvalio.kit.util.DateUtil;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;

import java.util.Date;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ExistingUserActivity extends BaseActivity {
	private static final String TAG = "ExistingUserActivity";
	/**
	 * A UTC timestamp that onLogin parses with DateUtil and logs next to the account's creation
	 * date.
	 */
	private static final String LEGACY_USER_DATE_BOUNDARY = "2012-10-02T12:00:00";

	/**
	 * Dialog ids kept in currentDialog and saved under "dialogType". The value -1 means no dialog
	 * is open, and restoreDialog ignores any value other than these three.
	 */
	private static final int DIALOG_LOGIN_SUCCESS = 0;
	private static final int DIALOG_LOGIN_ERROR = 1;
	private static final int DIALOG_LOGIN_EMPTY = 2;
	private int currentDialog = -1;
	/**
	 * Read permissions that the Facebook login button requests. The token granted with them is
	 * then posted to the backend.
	 */
	private static final String[] READ_PERMISSIONS = {"email", "user_birthday", "user_friends", "user_location", "user_gender"};
	private EditText username;
	private EditText password;
	/**
	 * Set only in the Facebook success callback. The pairing dialog in onComplete sends this same
	 * token again, this time with a login and password.
	 */
	private AccessToken accessToken;
	private LoginButton facebookLoginButton;
	/**
	 * Receives the activity results forwarded from onActivityResult, so that the Facebook SDK can
	 * call the success, cancel or error callback registered in onCreate.
	 */
	private CallbackManager callbackManager;
	/**
	 * Every path that opens LocationPermissionActivity uses this launcher, so that its result can
	 * start the main activity in a cleared task.
	 */
	private ActivityResultLauncher<Intent> loginResultLauncher;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.registration_existing_user);
		// Tracking starts here and finishes in onDestroy. Both calls are keyed by the simple class
		// name.
		AppAnalyticsManager.getInstance(getApplication()).startTrackingActivity(getClass().getSimpleName());
		setBackground();
		username = (EditText) findViewById(R.id.registration_existing_user_username_text);
		password = (EditText) findViewById(R.id.registration_existing_user_password_text);

		// Restores the saved dialog id and the typed fields. The dialog itself is shown again
		// later, from onResume through restoreDialog.
		if (savedInstanceState != null) {
			currentDialog = savedInstanceState.getInt("dialogType");
			username.setText(savedInstanceState.getString("username"));
			password.setText(savedInstanceState.getString("password"));
		}

		// Ends any existing Facebook session before the button is set up, so the token handled
		// below comes from a login made on this screen.
		LoginManager.getInstance().logOut();
		facebookLoginButton = (LoginButton) findViewById(R.id.registration_launch_facebook_login_button);
		facebookLoginButton.setPermissions(READ_PERMISSIONS);
		getSupportActionBar().setTitle(R.string.login);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		callbackManager = CallbackManager.Factory.create();
		// On success the license flag is stored, user info is requested, and the token is posted
		// with legacyMigrationCheck false, so no credentials are sent and the reply arrives in
		// onComplete. Cancel and error are only logged.
		facebookLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				PrefUtil.putString(getApplicationContext(), "license_agreement", "YES");
				accessToken = loginResult.getAccessToken();
				FacebookUtil.requestUserInfo(accessToken);
				socialLoginWithTokenAPICall("facebook", accessToken.getToken(), "", "", false);
			}

			@Override
			public void onCancel() {
				DebugLog.i(TAG, "Facebook Login onCancel()");
			}

			@Override
			public void onError(FacebookException exception) {
				DebugLog.e(TAG, "Facebook Login onError(): " + exception);
			}
		});

		// AndroidX requires registerForActivityResult to be called before the activity is started,
		// which is why it is done here in onCreate.
		setUpActivityResultLauncher();
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The icon's bounds are doubled. For example, a 20x20 intrinsic drawable gets bounds
		// 0,0,40,40 and is then placed to the left of the button text.
		Drawable fbLoginIcon = getResources().getDrawable(R.drawable.com_facebook_button_icon);
		fbLoginIcon.setBounds(0, 0, (int) (fbLoginIcon.getIntrinsicWidth() * 2.0f),
				(int) (fbLoginIcon.getIntrinsicHeight() * 2.0f));
		facebookLoginButton.setTextSize(18);
		facebookLoginButton.setCompoundDrawables(fbLoginIcon, null, null, null);
		facebookLoginButton.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.fb_margin_override_textpadding));
		// Right padding is zero; the left, top and bottom padding come from dimension resources.
		facebookLoginButton.setPadding(
				getResources().getDimensionPixelSize(R.dimen.fb_margin_override_lr),
				getResources().getDimensionPixelSize(R.dimen.fb_margin_override_top),
				0,
				getResources().getDimensionPixelSize(R.dimen.fb_margin_override_bottom)
		);
	}

	private void setBackground() {
		// BeColorado builds keep the layout's default background
		if (!AppBuild.isBeColoradoBuild()) {
			ImageView activityViewImage = (ImageView) findViewById(R.id.activity_selector_view_image);
			activityViewImage.setImageResource(R.drawable.elvalio_onboarding);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Manipulate the options menu
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.menu_login_register_activity, menu);

		// Each item title is wrapped again in a SpannableString with a 1.3x relative size span
		// over its whole length. A five-character title, for example, gets the span over positions
		// 0 to 5.
		for (int i = 0; i < menu.size(); i++) {
			MenuItem menuItem = menu.getItem(i);
			SpannableString spanString = new SpannableString(menu.getItem(i).getTitle().toString());
			int end = spanString.length();
			spanString.setSpan(new RelativeSizeSpan(1.3f), 0, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			menuItem.setTitle(spanString);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle item selection
		switch (item.getItemId()) {
			// Home finishes the activity and returns false without reaching super. The next item
			// starts the same login check as the on-screen button and then falls through to super.
			case android.R.id.home:
				finish();
				return false;
			case R.id.login_register_next:
				goClicked();
				break;
			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppAnalyticsManager.getInstance().trackPageView("/registration_existingUserLogin");
		// Shows again whichever alert was open when the activity was recreated. currentDialog was
		// restored from the saved bundle in onCreate.
		restoreDialog();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppAnalyticsManager.getInstance().finishTrackingActivity(getClass().getSimpleName());
		// AlertUtil is dismissed only when one of this screen's dialogs was recorded as open.
		if (currentDialog != -1) {
			AlertUtil.dismissAlert();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys match the ones read back in onCreate. The typed password is included, so it
		// survives recreation.
		outState.putInt("dialogType", currentDialog);
		outState.putString("username", username.getText().toString());
		outState.putString("password", password.getText().toString());
	}

	/**
	 * Each show method sets currentDialog itself, so restoring records the same id again. The
	 * value -1 and unknown ids show nothing.
	 */
	private void restoreDialog() {
		switch (currentDialog) {
			case DIALOG_LOGIN_SUCCESS:
				showLoginSuccessDialog();
				break;
			case DIALOG_LOGIN_ERROR:
				showLoginErrorDialog();
				break;
			case DIALOG_LOGIN_EMPTY:
				showLoginEmptyDialog();
				break;
			default:
				break;
		}
	}

	private void showLoginSuccessDialog() {
		currentDialog = DIALOG_LOGIN_SUCCESS;
		// Confirming resets currentDialog to -1 so the dialog is not shown again on resume, then
		// continues to startApp.
		DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				currentDialog = -1;
				startApp();
			}
		};
		AlertUtil.show(this, getString(R.string.success),
				getString(R.string.you_have_successfully_logged_in)
				, yesListener);
	}

	private void startApp() {
		// The email and migration paths reach here without passing through the Facebook callback,
		// which sets the same flag.
		PrefUtil.putString(getApplicationContext(), "license_agreement", "YES");
		final Intent intent = new Intent(this, LocationPermissionActivity.class);
		// An inviteCode extra on the launching intent is passed on to LocationPermissionActivity
		// unchanged.
		if (getIntent().hasExtra("inviteCode")) {
			intent.putExtra("inviteCode",
					getIntent().getExtras().getString("inviteCode"));
		}

		loginResultLauncher.launch(intent);
	}

	private void setUpActivityResultLauncher() {
		loginResultLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				new ActivityResultCallback<ActivityResult>() {
					@Override
					public void onActivityResult(ActivityResult result) {
						// Only LaunchActivity.LOGIN_OR_REGISTER_RESULT_SUCCESS leads on. The main
						// activity then starts in a new, cleared task and this activity finishes;
						// any other result code leaves the user on this screen.
						if (result.getResultCode() == LaunchActivity.LOGIN_OR_REGISTER_RESULT_SUCCESS) {
							Intent data = result.getData();
							final Intent newintent = new Intent(ExistingUserActivity.this, AppBuild.getMainActivityClass());
							newintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(newintent);
							finish();
						}
					}
				});
	}

	/**
	 * The error and empty-field dialogs do nothing on confirm except reset currentDialog, so the
	 * user stays here to edit the fields.
	 */
	private void showLoginErrorDialog() {
		currentDialog = DIALOG_LOGIN_ERROR;
		DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				currentDialog = -1;
			}
		};
		AlertUtil.show(this, getString(R.string.failed),
				getString(R.string.login_or_password_is_not_correct)
				, yesListener);
	}

	private void showLoginEmptyDialog() {
		currentDialog = DIALOG_LOGIN_EMPTY;
		DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				currentDialog = -1;
			}
		};
		AlertUtil.show(this, getString(R.string.field_required),
				getString(R.string.all_fields_must_be_populated)
				, yesListener);
	}

	/**
	 * Takes a View so it can serve as a click handler. It opens AccountRecoverActivity and leaves
	 * this screen on the back stack.
	 */
	public void helpClicked(View view) {
		AppAnalyticsManager.getInstance().trackPageView("/registration_startEmail_troubleshoot");

		final Intent intent = new Intent(getApplicationContext(), AccountRecoverActivity.class);
		startActivity(intent);
	}

	/**
	 * Lets the on-screen button and the menu item run the same field check.
	 */
	public void goClicked(View view) {
		goClicked();
	}

	public void goClicked() {
		// Both fields must be non-empty. Spaces are removed from the login only, so "jo hn" is
		// sent as "john" while the password is sent exactly as typed.
		if (username.getText().length() > 0 && password.getText().length() > 0) {
			authenticateAccountAPICall(username.getText().toString().replace(" ", ""), password.getText().toString());
		} else {
			showLoginEmptyDialog();
		}
	}

	/**
	 * A reply with deviceId counts as success and ends in startApp. A reply with error shows the
	 * error dialog. A reply with neither key changes nothing.
	 */
	void onLogin(String response) {
		DebugLog.i(TAG, "onLogin: " + response);

		JSONObject json = JSONUtils.getJSONObjectFromString(response);
		// The account and profile are cleared first, so that no fields from an earlier user remain
		// alongside the new device id.
		if(json.has("deviceId")) {
			ElvalioAccount.getInstance(getApplicationContext()).clear();
			Profile.getInstance(getApplicationContext()).clear();

			// legacy check
			if (json.has("account")) {
				JSONObject account = JSONUtils.getJSONObject(json, "account");
				String appName = JSONUtils.getString(account, "appName");

				if(appName != null) {
					DebugLog.i(TAG, "Checking App Name: " + appName);

					// on iCardio check account creation date
					if(appName.contains("Droid") && AppBuild.isICardioBuild()) {
						DebugLog.i(TAG, "Create date for iCardio");
						final String creationDateString = JSONUtils.getString(account, "creationDate");
						Date accountCreationDate = DateUtil.dateFromUTCDateTimeString(creationDateString);
						Date rdateBoundaryDate = DateUtil.dateFromUTCDateTimeString(LEGACY_USER_DATE_BOUNDARY);
						DebugLog.i(TAG, "Checking create date: "
								+ accountCreationDate + " against boundary date: " + rdateBoundaryDate);
					}
				}
			}

			// The install version and device id are written to the account that was just cleared,
			// before any account fields.
			ElvalioAccount.getInstance(this).setInstallVersion(ElvalioAppBuild.getAppVersion(this));
			String deviceId = JSONUtils.getString(json, "deviceId");
			ElvalioAccount.getInstance(this).setDeviceId(deviceId);

			if(json.has("account")) {
				JSONObject account = JSONUtils.getJSONObject(json, "account");
				DebugLog.i(TAG, "Setting Username/email to account: " + JSONUtils.toString(account, 3));
				// Login, email and firstRunDate come from the nested account object. Without that
				// object, only the device id and install version are kept.
				ElvalioAccount.getInstance(this).setUsername(JSONUtils.getString(account, "login"));
				ElvalioAccount.getInstance(this).setEmail(JSONUtils.getString(account, "email"));
				ElvalioAccount.getInstance(this).setAccountFirstRunDate(JSONUtils.getString(account, "firstRunDate"));
			}

			AppAnalyticsManager.getInstance().trackPageView("/registration_existingUser_loginSuccess");

			// Logs a Firebase LOGIN event with method "email", which tells this path apart from
			// the Facebook events logged in onComplete.
			Bundle bundle = new Bundle();
			bundle.putString(FirebaseAnalytics.Param.METHOD, "email");
			FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
			firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);

			startApp();
		}
		else if (json.has("error")) {
			AppAnalyticsManager.getInstance().trackPageView("/registration_existingUser_error");
			showLoginErrorDialog();
		}
	}

	/**
	 * Request 254 with result 255 goes straight to the main activity in a fresh task. Request 190
	 * handles a migration reply. Any other result is forwarded to the Facebook callbackManager,
	 * which is how LoginButton results reach the callback registered in onCreate.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == 254 && resultCode == 255) {
			final Intent newintent = new Intent(ExistingUserActivity.this, AppBuild.getMainActivityClass());
			newintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(newintent);
			finish();
		} else if (requestCode == 190) {
			// For request 190, a null intent is handled before the result code is read, because
			// every branch below reads extras from it.
			if (intent == null) {
				DebugLog.e(TAG, "icardio 3 was uninstalled. intent bundle null");
				Toast.makeText(this, String.format("Sorry, %s v3 not found. Please login using your credentials.", AppBuild.getAppName()), Toast.LENGTH_LONG).show();
				AppAnalyticsManager.getInstance().trackPageView("/migration/v4migration-error-v3notfound-intentbundlenull");
				return;
			} else if (resultCode == 0) {
				// success state
				final String deviceId = intent.getStringExtra("elvalio_3_4_migration_device_id_extra");
				DebugLog.i(TAG, "received login credentials from legacy build via migration: " + deviceId);
				ElvalioAccount.getInstance(this).setInstallVersion(ElvalioAppBuild.getAppVersion(this));
				ElvalioAccount.getInstance(this).setDeviceId(deviceId);
				final boolean syncErrors = intent.getBooleanExtra("elvalio_3_4_migration_sync_errors_extra", false);
				ElvalioAccount.getInstance(this).set3_4MigrationSyncErrorFlag(syncErrors);
				startApp();
			} else if (resultCode == 1) {
				// failure state
				if (intent.hasExtra("elvalio_migration_failure_reason_key")) {
					final String reason = intent.getStringExtra("elvalio_migration_failure_reason_key");
					DebugLog.i(TAG, "migration failed: " + reason);
					AppAnalyticsManager.getInstance().trackPageView("/migration/v4migration-error-" + reason);
				} else {
					DebugLog.i(TAG, "migration failed: unknown reason");
					AppAnalyticsManager.getInstance().trackPageView("/migration/v4migration-error-noreason");
				}
			} else {
				// unknown state
				DebugLog.i(TAG, "migration unknown result: " + resultCode);
				AppAnalyticsManager.getInstance().trackPageView("/migration/v4migration-error-unknown");
			}
		} else {
			callbackManager.onActivityResult(requestCode, resultCode, intent);
		}
	}

	/**
	 * The response string is not shown. The user sees a generic connection-error toast, and an
	 * error page view is tracked.
	 */
	void onConnectionError(String response) {
		AppAnalyticsManager.getInstance().trackPageView("/registration_login_error");
		Toast.makeText(getApplicationContext(), R.string.connection_error, Toast.LENGTH_LONG).show();
	}

	/**
	 * Handles the backend reply to a Facebook token, starting by dismissing any open alert. A
	 * deviceId key means success; an error key leads either to the pairing dialog or to a failure
	 * alert.
	 */
	private void onComplete(String jsonResponseString) {
		AlertUtil.dismissAlert();

		JSONObject jsonObject = JSONUtils.getJSONObjectFromString(jsonResponseString);


		if (jsonObject.has("deviceId")) {
			// Get Status
			String status = JSONUtils.getString(jsonObject, "status");
			String deviceId = JSONUtils.getString(jsonObject, "deviceId");

			// Within this branch the account is always cleared. The profile is kept only when
			// status is ACCOUNT_CREATED, so it can be filled from the reply below; every other
			// status clears it as well.
			ElvalioAccount.getInstance(getApplicationContext()).clear();
			if (!status.equals("ACCOUNT_CREATED")) {
				Profile.getInstance(getApplicationContext()).clear();
			}

			ElvalioAccount.getInstance(this).setInstallVersion(ElvalioAppBuild.getAppVersion(this));
			ElvalioAccount.getInstance(this).setDeviceId(deviceId);

			if (jsonObject.has("account")) {
				JSONObject account = JSONUtils.getJSONObject(jsonObject, "account");

				DebugLog.i(TAG, "Setting Username/email to account: " + JSONUtils.toString(account, 3));
				ElvalioAccount.getInstance(this).setUsername(JSONUtils.getString(account, "login"));
				ElvalioAccount.getInstance(this).setEmail(JSONUtils.getString(account, "email"));
				ElvalioAccount.getInstance(this).setAccountFirstRunDate(JSONUtils.getString(account, "firstRunDate"));
			}

			// A new account gets the login "Facebook", and its profile receives email, name,
			// gender and birthDate where present. A SIGN_UP event is then logged, and the location
			// screen opens with is_new_user_flow_flag set to true.
			if (status.equals("ACCOUNT_CREATED")) {
				ElvalioAccount.getInstance(this).setLogin("Facebook");

				JSONObject account = JSONUtils.getJSONObject(jsonObject, "account");
				JSONObject profile = JSONUtils.getJSONObject(account, "profile");

				Profile userProfile = Profile.getInstance(this);

				if(account.has("email")) {
					String email = JSONUtils.getString(account, "email");
					userProfile.setEmailAddress(email);
				}

				if (profile.has("name")) {
					String name = JSONUtils.getString(profile, "name");
					userProfile.setName(name);
				}
				if (profile.has("gender")) {
					String gender = JSONUtils.getString(profile, "gender");
					userProfile.setGender(gender);
				}
				if (profile.has("birthDate")) {
					String birthDate = JSONUtils.getString(profile, "birthDate");
					userProfile.setBirthDate(birthDate);
				}

				Bundle bundle = new Bundle();
				bundle.putString(FirebaseAnalytics.Param.METHOD, "facebook");
				FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
				firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);

				final Intent intent = new Intent(this, LocationPermissionActivity.class);
				intent.putExtra("is_new_user_flow_flag", true);
				if (getIntent().hasExtra("inviteCode")) {
					intent.putExtra("inviteCode",
							getIntent().getExtras().getString("inviteCode"));
				}
				loginResultLauncher.launch(intent);
			} else {
				// For any other status, only the toast text depends on whether it is
				// ACCOUNT_PAIRED. Every such status logs a LOGIN event and opens the location
				// screen without the new-user flag.
				String message = "You have successfully logged in.";

				if (status.equals("ACCOUNT_PAIRED")) {
					message = "You have successfully paired your account.";
				}

				Bundle bundle = new Bundle();
				bundle.putString(FirebaseAnalytics.Param.METHOD, "facebook");
				FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
				firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);

				Toast.makeText(getApplicationContext(), "Facebook Login: " + message, Toast.LENGTH_LONG).show();
				final Intent intent = new Intent(this, LocationPermissionActivity.class);
				if (getIntent().hasExtra("inviteCode")) {
					intent.putExtra("inviteCode",
							getIntent().getExtras().getString("inviteCode"));
				}
				loginResultLauncher.launch(intent);
			}
		} else if (jsonObject.has("error")) {
			JSONObject error = JSONUtils.getJSONObject(jsonObject, "error");

			String code = JSONUtils.getString(error, "code");

			// The error code string "116" opens a dialog asking for a login and password. Pressing
			// OK with either field empty sends nothing; otherwise the stored token is sent again
			// with legacyMigrationCheck true, and that reply returns here.
			if (code.equals("116")) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				LayoutInflater inflater = this.getLayoutInflater();
				final View view = inflater.inflate(R.layout.dialog_facebook_pair, null);
				dialog.setTitle(R.string.pair_with_existing_account);
				dialog.setView(view);

				dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						EditText loginText = (EditText) view.findViewById(R.id.login);
						EditText passwordText = (EditText) view.findViewById(R.id.password);

						if (loginText.getText().length() == 0 || passwordText.getText().length() == 0) {
							return;
						}

						socialLoginWithTokenAPICall("facebook", accessToken.getToken(), loginText.getText().toString(), passwordText.getText().toString(), true);

						dialog.cancel();
					}
				});
				dialog.setNegativeButton(R.string.cancel_negative_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

				dialog.create().show();
			} else {
				// Any other error code shows a generic failure alert with no listener attached.
				AlertUtil.show(this, getString(R.string.failed),
						getString(R.string.facebook_login_failed_please_retry)
						, null);
			}
		}
	}

	/**
	 * With legacyMigrationCheck, login and password are sent alongside provider and token.
	 * Otherwise only provider and token are sent. Non-success responses and network failures are
	 * logged and reported to the user.
	 */
	private void socialLoginWithTokenAPICall(String provider, String token, String username, String password, boolean legacyMigrationCheck) {
		AccountRegistrationRequest accountRegistrationRequest = new AccountRegistrationRequest();

		// Account already exists add in login and password
		if (legacyMigrationCheck) {
			accountRegistrationRequest.setAccountRequest("provider", provider);
			accountRegistrationRequest.setAccountRequest("token", token);
			accountRegistrationRequest.setAccountRequest("login", username);
			accountRegistrationRequest.setAccountRequest("password", password);
		} else {
			accountRegistrationRequest.setAccountRequest("provider", provider);
			accountRegistrationRequest.setAccountRequest("token", token);
		}

		// Asynchronously execute an API call
		Call<WeblockerResponse<JsonObject>> weblockerResponseJsonObjectCall = Weblocker.api().socialLogin(accountRegistrationRequest);
		// Retrofit on Android runs these callbacks on the main thread, so onComplete and AlertUtil
		// can show dialogs and toasts directly.
		weblockerResponseJsonObjectCall.enqueue(new Callback<WeblockerResponse<JsonObject>>() {
			@Override
			public void onResponse(Call<WeblockerResponse<JsonObject>> call, Response<WeblockerResponse<JsonObject>> response) {
				if (response.isSuccessful()) {
					DebugLog.d(TAG, "socialLoginWithTokenAPICall onSuccess: " + response);

					// The reply is passed on only when both the body and its extracted payload are
					// non-null and the provider is "facebook". The payload's toString JSON is
					// parsed again in onComplete.
					if(response.body() != null && response.body().extract() != null) {
						if (provider.equals("facebook")) {
							onComplete(response.body().extract().toString());
						}
					} else {
						DebugLog.e(TAG, "socialLoginWithTokenAPICall response: null ");
					}
				} else {
					DebugLog.e(TAG, "socialLoginWithTokenAPICall failed: " + response);
					AlertUtil.show(ExistingUserActivity.this, getString(R.string.failed),
							getString(R.string.facebook_login_failed_please_retry)
							, null);
				}
			}

			@Override
			public void onFailure(Call<WeblockerResponse<JsonObject>> call, Throwable t) {
				DebugLog.e(TAG, "socialLoginWithTokenAPICall onFailure: " + call);
				onConnectionError(String.valueOf(t));
			}
		});
	}

	/**
	 * Shows a progress alert and posts the login, the password and an "id" set to the four-letter
	 * string "null". A non-null extracted payload is then passed to onLogin.
	 */
	private void authenticateAccountAPICall(final String username, final String password) {
		AlertUtil.showProgress(this, getString(R.string.checking_account), getString(R.string.please_wait_));

		AccountRegistrationRequest accountRegistrationRequest = new AccountRegistrationRequest();
		accountRegistrationRequest.setAccountRequest("login", username);
		accountRegistrationRequest.setAccountRequest("password", password);
		accountRegistrationRequest.setAccountRequest("id", "null");

		// Asynchronously execute an API call
		Call<WeblockerResponse<JsonObject>> weblockerResponseJsonObjectCall = Weblocker.api().authenticateAccount(accountRegistrationRequest);
		weblockerResponseJsonObjectCall.enqueue(new Callback<WeblockerResponse<JsonObject>>() {
			@Override
			public void onResponse(Call<WeblockerResponse<JsonObject>> call, Response<WeblockerResponse<JsonObject>> response) {
				// Alert is showing then hide it
				if (AlertUtil.isShowing()) {
					AlertUtil.dismissProgress();
				}

				// Only a successful HTTP status with a non-null body and payload reaches onLogin;
				// the other cases are logged here.
				if(response.isSuccessful()) {
					DebugLog.d(TAG, "authenticateAccountAPICall: onSuccess: "  + response);

					if(response.body() != null && response.body().extract() != null) {
						onLogin(response.body().extract().toString());
					} else {
						DebugLog.e(TAG, "authenticateAccountAPICall response null");
					}
				} else {
					DebugLog.e(TAG, "authenticateAccountAPICall failed: " + response);
				}
			}

			@Override
			public void onFailure(Call<WeblockerResponse<JsonObject>> call, Throwable t) {
				DebugLog.e(TAG, "authenticateAccountAPICall: onFailure: " + call);

				// Alert is showing then hide it
				if (AlertUtil.isShowing()) {
					AlertUtil.dismissProgress();
				}
				// A network failure ends in onConnectionError, which tracks the error page and
				// shows a toast.
				onConnectionError(String.valueOf(t));
			}
		});
	}
}
