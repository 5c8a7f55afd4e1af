/*
 * Shows the registration landing screen and sends the user on from it: to sign-up or sign-in,
 * straight to the main screen after a theme choice, or through a migration from an older installed
 * build. onCreate builds the view and registers three result launchers, and each path starts
 * another screen through one of them. The launcher's callback then decides whether to open the
 * main activity and finish this one. An invite code accepted by the AccountByInvite lookup is kept
 * in a field and handed to sign-up and sign-in as an extra. The migration button and prompt appear
 * only while some installed app resolves a view intent for the migration MIME type. A successful
 * migration stores the returned device id and runs a full sync before opening the main screen.
 */
package com.elvalio.app.activity.registration;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.activity.sync.MyDataSync;
import com.elvalio.app.app.FDTheme;
import com.elvalio.app.app.ElvalioAppBuild;
import com.elvalio.app.model.groups.AccountByInvite;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.profile.PrefUtil;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.util.AlertUtil;

public class LaunchActivity extends BaseActivity {
    private static final String TAG = "LaunchActivity";
    public static final int LOGIN_OR_REGISTER_REQUEST_CODE = 174;
    public static final int LOGIN_OR_REGISTER_RESULT_SUCCESS = 175;
    public static final int MIGRATE_FROM_INSTALLED_APP_REQUEST_CODE = 190;

    /**
     * Extra keys read from the intent the older build returns to migrationResultLauncher; each
     * string must equal the key that build writes, or the lookups fall back to null or false.
     */
    public static final String SYNC_ERROR_MIGRATION_KEY = "elvalio_3_4_migration_sync_errors_extra";
    public static final String DEVICE_ID_MIGRATION_KEY = "elvalio_3_4_migration_device_id_extra";
    public static final String MIGRATION_FAILURE_REASON_KEY = "elvalio_migration_failure_reason_key";

    /**
     * Empty means no accepted invite. It is set only when a lookup returns a non-empty team name,
     * and is attached as the "inviteCode" extra by registerClicked and userLoginClicked.
     */
    private String inviteCode;
    private Button migrateButton;

    /**
     * All three are assigned in setUpActivityResultLauncher at the end of onCreate, since AndroidX
     * requires registration before the activity is started; each launch call relies on that having
     * run.
     */
    private ActivityResultLauncher<Intent> loginRegisterResultLauncher;
    private ActivityResultLauncher<Intent> migrationResultLauncher;
    private ActivityResultLauncher<Intent> myDataSyncResultLauncher;

    public LaunchActivity(){
        inviteCode = "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The flag decides which of the two theme buttons gets the highlighted background; both
        // branches use the same drawable, so only the button differs.
        boolean darkTheme = DeviceConfig.getInstance(this).isDarkTheme();

        // The theme is set before setContentView so the inflated layout picks it up.
        setTheme(FDTheme.getCurrentNoActionbarTheme());
        setContentView(R.layout.registration_launch_new);

        if(darkTheme){
            findViewById(R.id.btn_theme_dark).setBackground(ContextCompat.getDrawable(LaunchActivity.this, R.drawable.compat_button_theme_dark));
        }
        else{
            findViewById(R.id.btn_theme_light).setBackground(ContextCompat.getDrawable(LaunchActivity.this, R.drawable.compat_button_theme_dark));
        }

        setBackground();

        // The logo image is hidden again further down whenever the migration button is shown, so
        // only one of the two occupies that spot.
        ImageView its_free = (ImageView)findViewById(R.id.registration_launch_its_free_image);
        its_free.setImageResource(ElvalioAppBuild.getLogoResource());

        // migration test
        migrateButton = (Button)findViewById(R.id.registration_launch_migrate_button);
        // The same resolvability check runs again in onResume, which also pops up a migration
        // prompt.
        if (shouldShowMigrateButton()) {
            AppAnalyticsManager.getInstance().trackPageView("/migration/v4tapherebutton");

            // show migrate button
            migrateButton.setVisibility(View.VISIBLE);

            findViewById(R.id.registration_launch_its_free_image).setVisibility(View.GONE);
        }

        //Check if they have an Invite
        TextView gotInviteCode = findViewById(R.id.tvGotInviteCode);
        gotInviteCode.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // No dialog opens unless the label is visible; after an accepted code the
                        // label is made INVISIBLE.
                        if(v.getVisibility() == View.VISIBLE)
                            showInviteCodeAlert();

                    }
                });

        setUpActivityResultLauncher();
    }

    /**
     * Builds the invite-code dialog and leaves it open on empty input. A non-empty code is
     * dismissed from the dialog and looked up asynchronously. On success the team message replaces
     * the "got invite code" label; on failure the user is offered a retry that reopens this same
     * dialog.
     */
    private void showInviteCodeAlert() {

        AlertDialog.Builder alert = new AlertDialog.Builder(LaunchActivity.this);

        final LayoutInflater inflater = getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        final View view = inflater.inflate(R.layout.dialog_got_invite_code, null);

        alert.setTitle(R.string.enter_your_invite_code);
        alert.setView(view);

        alert.setCancelable(false);
        // The null listener is replaced after show(), because the default button handler would
        // dismiss the dialog even when the field is empty; getButton only returns the button once
        // the dialog is shown.
        alert.setPositiveButton(R.string.continue2, null);
        alert.setNegativeButton(R.string.cancel_negative_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        final AlertDialog alertDialog = alert.show();

        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        EditText inputInviteCode = (EditText) view.findViewById(R.id.etEnterInviteCode);
                        TextView errorMsg = (TextView) view.findViewById(R.id.tvEnterInviteCodeError);
                        // With empty input the error text is shown and the dialog stays open for
                        // another try.
                        if(inputInviteCode.getText().length() != 0){

                            alertDialog.dismiss();

                            errorMsg.setVisibility(View.INVISIBLE);

                            // The progress indicator stays up until either onComplete or onError
                            // dismisses it.
                            AlertUtil.showProgress(LaunchActivity.this, getString(R.string.checking_invite_code), getString(R.string.please_wait_));
                            AccountByInvite accountByInvite = AccountByInvite.getInstance();
                            AccountByInvite.GetAccountByInviteListener ll = new AccountByInvite.GetAccountByInviteListener() {
                                @Override
                                public void onComplete(final AccountByInvite.GetAccountByInviteResponse getAccountByInviteResponse) {
                                    // The UI work is posted with runOnUiThread, so it runs on the
                                    // main thread whichever thread the listener is called on.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            AlertUtil.dismissProgress();

                                            // A null or empty team name counts as an invalid code.
                                            // The team message is hidden and the label restored,
                                            // but inviteCode keeps any earlier accepted value.
                                            if(getAccountByInviteResponse.name == null || getAccountByInviteResponse.name.isEmpty()){
                                                findViewById(R.id.tv_invite_code_team_message).setVisibility(View.GONE);
                                                findViewById(R.id.tvGotInviteCode).setVisibility(View.VISIBLE);

                                                AlertUtil.showWithCancel(LaunchActivity.this,
                                                        getString(R.string.invalid_code),
                                                        getString(R.string.invalid_code_try_again),
                                                        getString(R.string.yes),
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int button) {
                                                                dialog.dismiss();
                                                                // Yes reopens the entry dialog, so a user can retry
                                                                // as many times as they like.
                                                                showInviteCodeAlert();
                                                            }
                                                        },
                                                        getString(R.string.no),
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int button) {
                                                                dialog.dismiss();
                                                            }
                                                        });
                                            }
                                            else{
                                                //Display team name and welcome message and dont show got invite code message
                                                String teamName = getAccountByInviteResponse.name;
                                                TextView tvTeamMsg = (TextView) findViewById(R.id.tv_invite_code_team_message);
                                                tvTeamMsg.setVisibility(View.VISIBLE);
                                                tvTeamMsg.setText(getString(R.string.team_invite_message, teamName));
                                                findViewById(R.id.tvGotInviteCode).setVisibility(View.INVISIBLE);
                                                // The code stored is the one in the response, not
                                                // the text typed into the field.
                                                inviteCode = getAccountByInviteResponse.invitation_code;
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onError() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            AlertUtil.dismissProgress();
                                            onConnectionError();
                                        }
                                    });
                                }
                            };
                            // Surrounding whitespace is trimmed before the lookup, so " abc " is
                            // sent as "abc".
                            accountByInvite.getJoinGroupResponse(ll, inputInviteCode.getText().toString().trim());
                        }
                        else{
                            errorMsg.setVisibility(View.VISIBLE);
                        }
                    }
                });

    }

    /**
     * Called from the lookup's error path after the progress indicator is dismissed; it records a
     * page view and shows a long toast with the application context.
     */
    void onConnectionError() {
        AppAnalyticsManager.getInstance().trackPageView("/getAccount_by_code_error");
        int duration = Toast.LENGTH_LONG;
        Toast toast = Toast.makeText(getApplicationContext(), R.string.connection_error, duration);
        toast.show();
    }

    /**
     * When AppBuild.isBeColoradoBuild() is true, the image from the layout is left as it is;
     * otherwise the onboarding drawable replaces it.
     */
    private void setBackground(){

        if(AppBuild.isBeColoradoBuild()){

            return;

        }

        ((ImageView) findViewById(R.id.activity_selector_view_image)).setImageResource(R.drawable.elvalio_onboarding);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The prompt appears on every resume while a migration target resolves, including after
        // "Not right now" or after returning from another screen.
        if (shouldShowMigrateButton()){
            AppAnalyticsManager.getInstance().trackPageView("/migration/v4popup");
            AlertUtil.showWithCancel(this, getString(R.string.update_from_a_previous_version),
                    getString(R.string.would_you_like_to_update_from_your_previous_version),
                    getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            AppAnalyticsManager.getInstance().trackEvent("Migration", "Button Tap", "Yes upgrade", 0);
                            // A null view tells onMigrate the call came from this prompt, so it
                            // skips the button-tap event; the "Yes upgrade" event was already
                            // recorded just above.
                            onMigrate(null);
                        }
                    }, getString(R.string.not_right_now), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            AppAnalyticsManager.getInstance().trackEvent("Migration", "Button Tap", "Not right now", 0);
                        }
                    });
        }
    }

    /**
     * The result goes to loginRegisterResultLauncher, and only RESULT_OK moves on to the main
     * activity. The extra is left off when no invite was accepted.
     */
    public void registerClicked(View view) {
        Intent intent = new Intent(LaunchActivity.this, NewUserActivity.class);
        if(!inviteCode.isEmpty()){
            intent.putExtra("inviteCode",inviteCode);
        }
        loginRegisterResultLauncher.launch(intent);
    }

    public void userLoginClicked(View view) {
        Intent intentExisting = new Intent(LaunchActivity.this, ExistingUserActivity.class);
        if(!inviteCode.isEmpty()){
            intentExisting.putExtra("inviteCode",inviteCode);
        }
        loginRegisterResultLauncher.launch(intentExisting);
    }

    /**
     * Terms are shown with a plain startActivity, and no result is expected.
     */
    public void termsOfServiceClicked(View view) {
        Intent intent = new Intent(LaunchActivity.this, EulaActivity.class);
        startActivity(intent);
    }

    /**
     * Highlights the tapped button and stores the light choice in both DeviceConfig and the
     * Profile daylight flag. After 250 ms it opens the main activity and calls finishAffinity, so
     * this screen does not stay behind it; the highlighted button shows briefly before the switch.
     */
    public void selectLightTheme(View view){

        view.setBackground(ContextCompat.getDrawable(LaunchActivity.this, R.drawable.compat_button_theme_dark));

        DeviceConfig.getInstance(this).setDarkTheme(false);

        Profile.getInstance().setDaylightEnabled(true);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                /* Create an Intent that will start the Menu-Activity. */
                Intent mainIntent = new Intent(LaunchActivity.this, AppBuild.getMainActivityClass());
                startActivity(mainIntent);
                finishAffinity();

            }

        },250);
    }

    /**
     * Mirror of selectLightTheme with both stored flags inverted: dark theme on, daylight off.
     */
    public void selectDarkTheme(View view){

        view.setBackground(ContextCompat.getDrawable(LaunchActivity.this, R.drawable.compat_button_theme_dark));

        DeviceConfig.getInstance(this).setDarkTheme(true);

        Profile.getInstance().setDaylightEnabled(false);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                /* Create an Intent that will start the Menu-Activity. */
                Intent mainIntent = new Intent(LaunchActivity.this, AppBuild.getMainActivityClass());

                startActivity(mainIntent);
                finishAffinity();
            }
        },250);

    }

    /**
     * Launches an implicit view intent for the migration MIME type and handles its result in
     * migrationResultLauncher. If no app accepts the intent, launch throws
     * ActivityNotFoundException, which is caught here and reported with a toast and a page view.
     */
    public void onMigrate(View view){
        if(view!=null){
            AppAnalyticsManager.getInstance().trackEvent("Migration", "Button Tap", "Yes upgrade big green", 0);
        }
        // start app with try catch
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setType(AppBuild.getMigrationMimeType());
            migrationResultLauncher.launch(intent);
        } catch (ActivityNotFoundException e) {
            DebugLog.e(TAG, "app not found");
            Toast.makeText(LaunchActivity.this, "No older version of elvalio found!", Toast.LENGTH_LONG).show();
            AppAnalyticsManager.getInstance().trackPageView("/migration/v4migration-error-v3notfound");
        }
    }

    /**
     * The intent must stay identical to the one built in onMigrate, so the button and prompt only
     * appear when that launch can resolve.
     */
    private boolean shouldShowMigrateButton(){
        // if intent is resolvable
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setType(AppBuild.getMigrationMimeType());

        return intent.resolveActivity(getPackageManager()) != null;
    }

    /**
     * Records preference flags, then opens MyDataSync marked as coming from this screen;
     * myDataSyncResultLauncher opens the main screen only on the sync success code.
     */
    private void startApp() {
        AppAnalyticsManager.getInstance().trackPageView("/migration/v4fullsync");
        // go straight to sync
        PrefUtil.putString(getApplicationContext(), "license_agreement", "YES");
        PrefUtil.putString(getApplicationContext(), "legacy_3_migration_to_4", "YES");

        Intent syncIntent = new Intent(getApplicationContext(), MyDataSync.class);
        syncIntent.putExtra("isFromLaunchActivity", true);
        myDataSyncResultLauncher.launch(syncIntent);
    }

    private void setUpActivityResultLauncher(){
        myDataSyncResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {

                        // Any other sync result leaves the user on this screen with nothing
                        // changed.
                        if (result.getResultCode() == MyDataSync.SYNC_ELVALIO_ACCOUNT_RESULT_SUCCESS){
                            // launch main activity
                            Intent mainActIntent = new Intent(LaunchActivity.this, AppBuild.getMainActivityClass());
                            // clear any activities on the stack
                            mainActIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // FLAG_ACTIVITY_CLEAR_TOP together with finish() keeps the launch
                            // screen from remaining under the main activity.
                            startActivity(mainActIntent);
                            finish();
                        }
                    }
                });

        migrationResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // A result with no data intent is treated as the older build being absent;
                        // the user is told to log in instead, and the method returns before
                        // reading any extras.
                        Intent data = result.getData();
                        if (data == null) {
                            DebugLog.e(TAG, "icardio 3 was uninstalled. intent bundle null");
                            Toast.makeText(LaunchActivity.this,
                                    String.format("Sorry, %s v3 not found. Please login using your credentials.", AppBuild.getAppName()),
                                    Toast.LENGTH_LONG).show();
                            AppAnalyticsManager.getInstance().trackPageView("/migration/v4migration-error-v3notfound-intentbundlenull");

                            return;
                        }
                        // the legacy build reports a successful migration with result code 0
                        if (result.getResultCode() == Activity.RESULT_CANCELED) {
                            // The device id and sync-error flag come from the extras. The flag
                            // defaults to false when absent, and the install version is set to
                            // this build's version.
                            String deviceIdFromResult = data.getStringExtra(DEVICE_ID_MIGRATION_KEY);
                            DebugLog.i(TAG, "received login credentials from legacy build via migration: " + deviceIdFromResult);
                            ElvalioAccount.getInstance(LaunchActivity.this).setInstallVersion(ElvalioAppBuild.getAppVersion(LaunchActivity.this));
                            ElvalioAccount.getInstance(LaunchActivity.this).setDeviceId(deviceIdFromResult);
                            boolean syncErrors = data.getBooleanExtra(SYNC_ERROR_MIGRATION_KEY, false);
                            ElvalioAccount.getInstance(LaunchActivity.this).set3_4MigrationSyncErrorFlag(syncErrors);

                            // go straight to sync
                            startApp();
                        } else if (result.getResultCode() == Activity.RESULT_FIRST_USER) {
                            // there was an error
                            if (data.hasExtra(MIGRATION_FAILURE_REASON_KEY)) {
                                String reason = data.getStringExtra(MIGRATION_FAILURE_REASON_KEY);
                                DebugLog.i(TAG, "migration failed: " + reason);
                                AppAnalyticsManager.getInstance().trackPageView("/migration/v4migration-error-" + reason);
                            } else {
                                DebugLog.i(TAG, "migration failed: unknown reason");
                                AppAnalyticsManager.getInstance().trackPageView("/migration/v4migration-error-noreason");
                            }
                        } else {
                            // Any other code lands here, including RESULT_OK (-1), since success
                            // is signalled by RESULT_CANCELED (0) and failure by RESULT_FIRST_USER
                            // (1).
                            DebugLog.i(TAG, "migration unknown result: " + result.getResultCode());
                            AppAnalyticsManager.getInstance().trackPageView("/migration/v4migration-error-unknown");
                        }
                    }
                });

        loginRegisterResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // Any result other than RESULT_OK, such as backing out of sign-up, leaves
                        // the user on this screen.
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            // launch main activity
                            Intent mainActIntent = new Intent(LaunchActivity.this, AppBuild.getMainActivityClass());
                            mainActIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(mainActIntent);
                            finish();

                        }
                    }
                });
    }

}
