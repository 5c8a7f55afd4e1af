/*
 * Shows a screen where the user picks which profile details to share with a team before joining it
 * with an invite code. onCreate reads the invite code and new-user flag from the launching intent,
 * registers the result launchers and wires the continue button. The button and the toolbar item
 * both call joinGroup, which sends the six switch states through the JoinGroup singleton. On
 * success or skip, startNextActivity opens ThankYouActivity for new users or MyDataSync otherwise.
 * Either screen reporting success makes this one pass LOGIN_OR_REGISTER_RESULT_SUCCESS back to its
 * caller and finish.
 */
package com.elvalio.app.activity.onboarding;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.SwitchCompat;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.activity.registration.ThankYouActivity;
import com.elvalio.app.activity.registration.LaunchActivity;
import com.elvalio.app.activity.sync.MyDataSync;
import com.elvalio.app.model.groups.JoinGroup;
import com.elvalio.kit.account.ElvalioAccountCloudAPI;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.network.HttpConnection;
import com.elvalio.kit.util.AlertUtil;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;

public class TeamSharingPermissionOnBoardingActivity extends BaseActivity {

    private static final String TAG = "TeamSharingPermissionOnBoardingActivity";

    public static final int PERMISSION_REQUEST_FINE_LOCATION = 1;
    private ActivityResultLauncher<Intent> myDataSyncResultLauncher;
    private ActivityResultLauncher<Intent> thankYouActivityResultLauncher;
    private final int SYNC_REQUEST_CODE = 2;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.team_sharing_activity);
        setBackground();
        getSupportActionBar().setTitle(R.string.sharing_permission);

        // Without this extra inviteCode keeps its empty-string default, and that value is still
        // sent to JoinGroup.
        if ( getIntent().hasExtra("inviteCode")) {
            inviteCode = getIntent().getStringExtra("inviteCode");
        }
        // The flag is only assigned when the extra is true, so a missing or false extra leaves the
        // field at false.
        if (getIntent().getBooleanExtra("is_new_user_flow_flag", false)) {
            isNewUserFlow = getIntent().getBooleanExtra("is_new_user_flow_flag", false);
        }

        Button continueButton = (Button) findViewById(R.id.onboarding_continue_button);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                joinGroup();
            }
        });
        // AndroidX requires registerForActivityResult before the activity is started, so this must
        // stay in onCreate and not move to a click handler.
        setUpActivityResultLauncher();
    }
    /**
     * BeColorado builds keep whatever image the layout declares; all other builds replace it with
     * the onboarding artwork.
     */
    private void setBackground() {

        //only non-BeColorado builds set the onboarding background image
        if (AppBuild.isBeColoradoBuild()) {
        }
        else {
            ImageView imageView = (ImageView) findViewById(R.id.activity_selector_view_image);
            imageView.setImageResource(R.drawable.elvalio_onboarding);

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.menu_onboarding_permission_activity, menu);
        // The permission_next item is renamed to the continue2 string before the loop below
        // enlarges every title.
        MenuItem skipItem = menu.findItem(R.id.permission_next);
        skipItem.setTitle(getString(R.string.continue2));
        // Each title is wrapped in a 1.3x RelativeSizeSpan covering its whole length, for example
        // characters 0 to 8 for an eight-character title.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem mi = menu.getItem(i);
            SpannableString s = new SpannableString(menu.getItem(i).getTitle().toString());
            int l = s.length();
            s.setSpan(new RelativeSizeSpan(1.3f), 0,l, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mi.setTitle(s);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar item does the same thing as the on-screen continue button.
        if (item.getItemId() == R.id.permission_next) {
            joinGroup();
        }
        return super.onOptionsItemSelected(item);
    }

    private String inviteCode = "";

    private boolean isNewUserFlow = false;


    /**
     * Looks up a team by invite code. onPreExecute shows a progress dialog on the UI thread,
     * doInBackground calls the cloud API with this task as its HttpListener, and onPostExecute
     * dismisses the dialog and passes any non-null response to checkInviteCode.
     */
    private class GetTeamByInviteCodeTask extends AsyncTask<String, Void, String> implements HttpConnection.HttpListener {

        /**
         * This field shadows the activity's inviteCode; it holds only the code passed to execute.
         */
        private String inviteCode;
        final Object lock = new Object();

        public void showDialog() {
            AlertUtil.showProgress(TeamSharingPermissionOnBoardingActivity.this, getString(R.string.checking_invite_code), getString(R.string.please_wait_));
        }

        public void cancelDialog() {
            // The dialog is dismissed only while AlertUtil reports it as showing, so both the
            // error path and onPostExecute can call this.
            if (AlertUtil.isShowing())
                AlertUtil.dismissProgress();
        }


        @Override
        public void onPreExecute() {
            showDialog();
        }

        @Override
        protected String doInBackground(String... params) {
            synchronized (lock) {
                inviteCode = params[0];
            }
            //look up the team for the invite code
            ElvalioAccountCloudAPI api = new ElvalioAccountCloudAPI(getApplicationContext(), this);
            return api.getTeamByInviteCodeNew(inviteCode);
        }

        public void onPostExecute(String result) {
            cancelDialog();
            // A null response still dismisses the dialog but skips checkInviteCode.
            if (result != null) {
                checkInviteCode(result);
            }
        }

        @Override
        public void onConnectionEstablished() {

        }

        public void onHttpError(final int errorCode, final String errorMessage) {
            //handle the error on the UI thread
            DebugLog.i(TAG, "onHttpError");
            // HttpListener callbacks are not guaranteed to arrive on the main thread, so dialog
            // and error handling are posted to it.
            TeamSharingPermissionOnBoardingActivity.this.runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    GetTeamByInviteCodeTask.this.cancelDialog();
                    TeamSharingPermissionOnBoardingActivity.this.onConnectionError(errorMessage);
                }
            });
        }
    }

    private void checkInviteCode(String jsonStr) {

    }

    private void onConnectionError(String errorMessage) {

    }
    private void joinGroup() {
        // Switch states are read when the user submits, so each retry from the error dialog sends
        // the current settings.
        SwitchCompat profilePhotoSwitch = (SwitchCompat) findViewById ( R.id.switch_profile_photo );
        SwitchCompat yourNameSwitch = (SwitchCompat) findViewById ( R.id.switch_your_name );
        SwitchCompat emailSwitch = (SwitchCompat) findViewById ( R.id.switch_share_email_permission );
        SwitchCompat workoutInfoSwitch = (SwitchCompat) findViewById ( R.id.switch_workout_details );
        SwitchCompat livetrackingSwitch = (SwitchCompat) findViewById ( R.id.switch_live_tracking );
        SwitchCompat viewEditSwitch = (SwitchCompat) findViewById ( R.id.switch_coaching_view_editing );

        //sharing permissions sent along with the join request
        Map<String, Object> networkParams = new HashMap<String, Object>();
        networkParams.put("share_workout_info", workoutInfoSwitch.isChecked() );
        networkParams.put("share_livetracking",livetrackingSwitch.isChecked());
        networkParams.put("share_photo", profilePhotoSwitch.isChecked());
        networkParams.put("share_name", yourNameSwitch.isChecked());
        networkParams.put("share_email_address", emailSwitch.isChecked());
        networkParams.put("allow_audit_navigation", viewEditSwitch.isChecked());

        // The progress dialog opened here is dismissed in both onComplete and onError.
        AlertUtil.showProgress(this, getString(R.string.setting_up_permissions), getString(R.string.please_wait_));

        JoinGroup.getInstance().getJoinGroupResponse(new JoinGroup.JoinGroupListener() {
            @Override
            public void onComplete(JoinGroup.JoinGroupUsingInviteCodeResponse response) {
                // The response object is not inspected; any completion counts as success.
                AlertUtil.dismissProgress();

                // The switches are read again at completion time, not taken from the sent map. All
                // six on gives "all"; any one off, for example five on and email off, gives
                // "partial".
                if (workoutInfoSwitch.isChecked() &&
                        livetrackingSwitch.isChecked() &&
                        profilePhotoSwitch.isChecked() &&
                        yourNameSwitch.isChecked() &&
                        emailSwitch.isChecked() &&
                        viewEditSwitch.isChecked()) {
                    startNextActivity("all") ;
                }
                else {
                    startNextActivity("partial") ;
                }

            }

            @Override
            public void onError() {
                // Runs the dialog on the UI thread. The continue2 button retries joinGroup and the
                // skip button moves on with "none".
                TeamSharingPermissionOnBoardingActivity.this.runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        AlertUtil.dismissProgress();
                        // offer to retry or skip
                        AlertUtil.showWithCancel(TeamSharingPermissionOnBoardingActivity.this,
                                getString(R.string.error_on_permissions_setting),
                                getString(R.string.error_on_permissions_setting_message),
                                getString(R.string.continue2),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        joinGroup();
                                    }
                                },
                                getString(R.string.skip),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startNextActivity("none") ;
                                    }
                                });
                    }
                });
            }
        }, inviteCode, networkParams);
    }

    /**
     * The action string is only logged to analytics in the new-user flow, under the event
     * "onboard_team_share".
     */
    private void startNextActivity(String action) {
        Bundle bundle = new Bundle();
        bundle.putString("action",action);

        if (isNewUserFlow) {
            FirebaseAnalytics.getInstance(TeamSharingPermissionOnBoardingActivity.this).logEvent("onboard_team_share", bundle);
        }

        if (isNewUserFlow) {
            // New users go to ThankYouActivity. Returning users go to MyDataSync with
            // isFromLaunchActivity set.
            Intent startActivityIntent = new Intent(this, ThankYouActivity.class);
            startActivityIntent.putExtra("is_new_user_flow_flag", isNewUserFlow);
            thankYouActivityResultLauncher.launch(startActivityIntent);
        }
        else {
            Intent intent = new Intent(this, MyDataSync.class);
            intent.putExtra("isFromLaunchActivity", true);
            intent.putExtra("is_new_user_flow_flag", isNewUserFlow);
            myDataSyncResultLauncher.launch(intent);
        }
    }

    private void setUpActivityResultLauncher() {
        myDataSyncResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // Accepts either success code from the child screen. Any other result,
                        // such as the user backing out, leaves this screen open so the user can
                        // submit again.
                        if (result.getResultCode() == MyDataSync.SYNC_ELVALIO_ACCOUNT_RESULT_SUCCESS || result.getResultCode() == LaunchActivity.LOGIN_OR_REGISTER_RESULT_SUCCESS) {
                        // chain it forward so we don't go back to this screen
                            setResult(LaunchActivity.LOGIN_OR_REGISTER_RESULT_SUCCESS);
                            finish();
                        }
                    }
                }
        );

        // Behaves the same as the MyDataSync launcher, so both routes end this screen the same
        // way.
        thankYouActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == MyDataSync.SYNC_ELVALIO_ACCOUNT_RESULT_SUCCESS || result.getResultCode() == LaunchActivity.LOGIN_OR_REGISTER_RESULT_SUCCESS) {
                            // chain it forward so we don't go back to this screen
                            setResult(LaunchActivity.LOGIN_OR_REGISTER_RESULT_SUCCESS);
                            finish();
                        }
                    }
                }
        );
    }

    /**
     * super is not called, so the back button does nothing and the user can only leave through
     * continue or skip.
     */
    @Override
    public void onBackPressed() {
        // back navigation is disabled here


    }
}
