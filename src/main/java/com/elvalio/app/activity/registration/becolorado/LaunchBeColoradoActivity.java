/*
 * Serves as the entry screen for registration, with new-account, login and terms actions, and an
 * import of an existing account when another installed app handles the migration MIME type.
 * Migration runs as a chain of launches that each return a result: onMigrate starts the handler,
 * onActivityResult stores the returned device id and sync-error flag, startApp writes two
 * preference flags and opens MyDataSync, and a successful sync result opens the main activity and
 * finishes this one. shouldShowMigrateButton is the one check behind both the button's visibility
 * and the prompt shown on resume.
 */
package com.elvalio.app.activity.registration.becolorado;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.elvalio.app.R;
import com.elvalio.app.activity.registration.EulaActivity;
import com.elvalio.app.activity.sync.MyDataSync;
import com.elvalio.app.app.ElvalioAppBuild;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.profile.PrefUtil;
import com.elvalio.kit.util.AlertUtil;

public class LaunchBeColoradoActivity extends Activity {

    private static final String TAG = "LaunchBeColoradoActivity";

    // 3.x to 4 migration -- cross build launch code
    private static final String SYNC_ERROR_MIGRATION_KEY = "elvalio_3_4_migration_sync_errors_extra";
    /**
     * Extra keys read from the migration handler's result intent. They must match the keys that
     * app writes, or the device id comes back null and the sync-error flag comes back false.
     */
    private static final String DEVICE_ID_MIGRATION_KEY = "elvalio_3_4_migration_device_id_extra";
    private static final String MIGRATION_FAILURE_REASON_KEY = "elvalio_migration_failure_reason_key";


// region Private Members

    private Button migrateButton;

// endregion

// region Public Members

    public final static int MIGRATE_FROM_INSTALLED_APP_REQUEST_CODE = 190;

// endregion

// region Activity Life Cycle

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.becolorado_registration_launch);
        DebugLog.i(TAG, "onCreate()");

        // Visibility is only raised to VISIBLE here and never lowered, so without a handler the
        // button keeps whatever state the layout gives it.
        this.migrateButton = (Button)findViewById(R.id.becolorado_registration_launch_migrate_button);
        if (shouldShowMigrateButton()) {
            this.migrateButton.setVisibility(View.VISIBLE);
        }

        // A stored deleted-account flag blocks this screen: the dialog's button closes the task,
        // so the user cannot go on to register.
        if (PrefUtil.getBoolean(this, "hasBeColoradoMemberDeletedAccount")) {
            AlertUtil.show(this, "Account Deleted", "Please reinstall to be able to re-register.", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    closeApp();
                }
            });
        }
    }

    /**
     * Call to close current application
     */
    private void closeApp() {
        // finishAffinity finishes this activity and every activity below it in the task that
        // shares its affinity, not just this screen.
        finishAffinity();
    }

    @Override
    protected void onStart() {

        super.onStart();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, not only the first display, so coming back to this screen
        // asks again for as long as a migration handler is installed.
        if (shouldShowMigrateButton()) {
            AppAnalyticsManager.getInstance().trackPageView("/migration/v4popup");
            AlertUtil.showWithCancel(this, "Update from a Previous Version", "Would you like to update from your previous version?", "Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    AppAnalyticsManager.getInstance().trackEvent("Migration", "Button Tap", "Yes upgrade", 0);
                    // Passing null marks the call as coming from the dialog, so onMigrate skips
                    // its button-tap event; the dialog has already logged its own.
                    onMigrate(null);
                }
            }, "Not right now", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    AppAnalyticsManager.getInstance().trackEvent("Migration", "Button Tap", "Not right now", 0);
                }
            });
        }
    }

// endregion

// region User Interaction

    /**
     * Handles new registration click
     */
    public void registerClicked(View v) {

        Intent newRegistrationIntent = new Intent(this, BeColoradoNewUserActivity.class);
        startActivity(newRegistrationIntent);
    }

    /**
     * Handles login click
     */
    public void userLoginClicked(View v) {

        Intent loginIntent = new Intent(this, BeColoradoLoginActivity.class);
        startActivity(loginIntent);
    }

    /**
     * Handles terms of service click by displaying the EULA
     */
    public void termsOfServiceClicked(View v){

        Intent i = new Intent(this, EulaActivity.class);
        startActivity(i);
    }

    public void onMigrate(View view) {
        // A non-null view means the layout's button called this handler; the null case comes from
        // the resume prompt.
        if (view != null) {
            AppAnalyticsManager.getInstance().trackEvent("Migration", "Button Tap", "Yes upgrade big green", 0);
        }
        // try to start an activity
        try {
            Intent i = new Intent();
            i.setAction(Intent.ACTION_VIEW);
            i.setType(AppBuild.getMigrationMimeType());
            // The implicit intent names no package, so any app registered for the migration MIME
            // type can answer. Its reply arrives in onActivityResult under this request code.
            startActivityForResult(i, MIGRATE_FROM_INSTALLED_APP_REQUEST_CODE);
        } catch (ActivityNotFoundException ex) {
            // show toast
            DebugLog.e(TAG, "app not found");
            // This is reached when no activity accepts the intent at the moment of launch; the
            // user stays on this screen.
            Toast.makeText(LaunchBeColoradoActivity.this, R.string.no_older_version_of_be_colorado_move_app_found, Toast.LENGTH_LONG).show();
            // track the error page view
            AppAnalyticsManager.getInstance().trackPageView("/migration/v4migration-error-v3notfound");
        }
    }

// endregion

// region Private Methods

    private boolean shouldShowMigrateButton() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setType(AppBuild.getMigrationMimeType());
        // resolveActivity returns null when no installed activity accepts ACTION_VIEW for this
        // MIME type, which hides the button and suppresses the prompt.
        if (intent.resolveActivity(getPackageManager()) != null) {
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Two request codes arrive here: the sync started by startApp and the migration handler
        // started by onMigrate. Any other request code is ignored.
        if (requestCode == MyDataSync.SYNC_ELVALIO_ACCOUNT_REQUEST_CODE) {
            if (resultCode == MyDataSync.SYNC_ELVALIO_ACCOUNT_RESULT_SUCCESS) {
                // CLEAR_TOP removes any activities above an existing main-activity instance, and
                // finish removes this screen so that back does not return to registration.
                Intent i = new Intent(LaunchBeColoradoActivity.this, AppBuild.getMainActivityClass());
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
            }

        } else if (requestCode == MIGRATE_FROM_INSTALLED_APP_REQUEST_CODE) {
            // the legacy build reports success with 0 and failure with 1
            if (resultCode == 0 && intent != null) {
                // Result 0 with data counts as success. A missing device-id extra gives null,
                // which is stored as it is.
                String deviceId = intent.getStringExtra(DEVICE_ID_MIGRATION_KEY);
                DebugLog.i(TAG, "received login credentials from legacy build via migration");
                // store deviceId in local prefs
                ElvalioAccount.getInstance(this).setInstallVersion(ElvalioAppBuild.getAppVersion(this));
                ElvalioAccount.getInstance(this).setDeviceId(deviceId);
                // process migration data
                boolean syncError = intent.getBooleanExtra(SYNC_ERROR_MIGRATION_KEY, false);
                ElvalioAccount.getInstance(this).set3_4MigrationSyncErrorFlag(syncError);
                // start the app
                startApp();
            } else if (resultCode == 1) {
                // Result 1 is the failure path. The reason is only logged, and the user stays on
                // this screen.
                if (intent.hasExtra(MIGRATION_FAILURE_REASON_KEY)) {
                    String failureReason = intent.getStringExtra(MIGRATION_FAILURE_REASON_KEY);
                    DebugLog.i(TAG, "migration failed: " + failureReason);
                } else {
                    DebugLog.i(TAG, "migration failed: unknown reason");
                }
            } else {
                // Any other outcome, such as -1, or 0 with no data, is logged and otherwise
                // ignored.
                DebugLog.i(TAG, "migration unknown result: " + resultCode);
            }
        }
    }
    /**
     * Marks the license as agreed and the migration as done in preferences, then starts the sync
     * for a result so that a success can move on to the main activity.
     */
    private void startApp() {
        // Store EULA Agreed so user is not prompted on install
        PrefUtil.putString(getApplicationContext(), "license_agreement", "YES");

        PrefUtil.putString(getApplicationContext(), "legacy_3_migration_to_4", "YES");

        // start the sync activity
        Intent intent = new Intent(getApplicationContext(), MyDataSync.class);
        // The result comes back to onActivityResult under SYNC_ELVALIO_ACCOUNT_REQUEST_CODE. Only
        // the success result code moves on; any other result leaves the user here.
        startActivityForResult(intent, MyDataSync.SYNC_ELVALIO_ACCOUNT_REQUEST_CODE);

    }

// endregion

}
