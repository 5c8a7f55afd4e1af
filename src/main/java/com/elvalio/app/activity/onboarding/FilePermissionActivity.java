/*
 * Handles the storage-permission step of onboarding. It shows the photos-permission screen in the
 * shared onboarding layout, asks for storage read and write access, and then moves on to
 * VoiceCoachOnboardingActivity. The Yes button and the Next menu item both go through
 * requestPermissions, which either prompts or, when both permissions are already held, continues
 * at once. The system's answer arrives in onRequestPermissionsResult, and a denial opens a
 * retry-or-skip dialog. Every route forward passes through startNextActivity, which launches the
 * next screen through a launcher registered in onCreate; a success code returned from there is
 * relayed upward and this activity finishes.
 */
package com.elvalio.app.activity.onboarding;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.activity.registration.LaunchActivity;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DebugLog;
import com.google.firebase.analytics.FirebaseAnalytics;

public class FilePermissionActivity extends BaseActivity {

    /**
     * Ties the storage prompt to its answer in onRequestPermissionsResult; results carrying any
     * other request code are ignored by this activity.
     */
    private static final int PERMISSION_REQUEST_EXTERNAL_STORAGE = 250;
    private static final String TAG = "FilePermissionActivity";

    /**
     * Assigned at the end of onCreate and used only by startNextActivity, which runs after user
     * input, so it is always registered before a launch.
     */
    private ActivityResultLauncher<Intent> voiceCoachOnBoardingResultLauncher;
    /**
     * Read once from the "is_new_user_flow_flag" extra, defaulting to false when the extra is
     * absent; it gates analytics logging and is forwarded unchanged to the next screen.
     */
    private boolean isNewUserFlow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onboarding_activity);
        // getSupportActionBar() is dereferenced without a null check, so the activity's theme must
        // supply an action bar.
        getSupportActionBar().setTitle(R.string.photos_permission);

        setBackground();

        isNewUserFlow = getIntent().getBooleanExtra("is_new_user_flow_flag",
                false);

        ImageView imageView = findViewById(R.id.onboarding_image);
        imageView.setImageResource(R.drawable.photos_permissions_image);
        TextView textView = findViewById(R.id.onboarding_text);
        textView.setText(R.string.add_photos_and_remember_the_journey);

        Button yesButton = (Button) findViewById(R.id.onboarding_yes_button);
        Button skipButton = (Button) findViewById(R.id.onboarding_skip_button);

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runtime permissions exist only from API 23; on older devices they are granted at
                // install time, so the step counts as accepted and continues.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions();
                } else {
                    startNextActivity(true);
                }
            }
        });

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startNextActivity(false);
            }
        });

        // registerForActivityResult must be called before the activity reaches the started state,
        // which is why it runs inside onCreate rather than in a click handler.
        setUpActivityResultLauncher();
    }

    private void setBackground() {
        // For that build the layout's own background image is kept; every other build replaces it
        // with the onboarding drawable.
        if (com.elvalio.kit.app.AppBuild.isBeColoradoBuild()) {
            return;
        }
        ImageView imageView = findViewById(R.id.activity_selector_view_image);
        imageView.setImageResource(R.drawable.elvalio_onboarding);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.menu_onboarding_permission_activity, menu);

        // Rewraps each menu title in a RelativeSizeSpan of 1.3 covering the whole string; for a
        // four-letter title the span runs from 0 to 4, and the title draws at 130 percent of
        // normal size.
        for (int i = 0; i < menu.size(); i += 1) {
            MenuItem mi = menu.getItem(i);
            SpannableString s  = new SpannableString(menu.getItem(i).getTitle().toString());
            int strlen = s.length();
            s.setSpan(new RelativeSizeSpan(1.3f), 0, strlen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mi.setTitle(s);
        }

        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        // The Next item follows the same path as the Yes button; every item, including this one,
        // then falls through to the base class handler, whose return value is passed back.
        if (itemId == R.id.permission_next) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions();
            } else {
                startNextActivity(true);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The empty body, with no call to super, means Back neither finishes nor navigates; the user
     * can leave only through Yes, Skip, Next or the dialog.
     */
    @Override
    public void onBackPressed() {
        // Disable the back button
    }

    /**
     * Prompts when either storage permission is missing and requests both together under one code.
     * When both are already granted, it skips the system dialog and continues as accepted. It uses
     * API 23 methods, so it is reached only after an SDK check or from the denial dialog, which
     * itself only follows a prompt.
     */
    public void requestPermissions() {
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_EXTERNAL_STORAGE);
        } else {
            startNextActivity(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_EXTERNAL_STORAGE) {
            // Only grantResults[0], the read permission listed first, decides the outcome. An
            // empty array, which the system can deliver when a request is interrupted, is treated
            // as a denial and shows the dialog.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                DebugLog.d(TAG, "External Storage permission granted");
                startNextActivity(true);
            } else {
                showFunctionalityLimitedDialog();
            }
        }
    }

    /**
     * Explains the limited functionality and lets the user ask again or skip.
     */
    private void showFunctionalityLimitedDialog() {
        // Try again re-enters requestPermissions. If the system no longer shows its prompt, the
        // denial comes back at once and this dialog appears again, leaving Skip as the way
        // forward.
        final AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.functionality_limited);
        alertDialogBuilder.setMessage(R.string.since_file_permissions_have_not_been_granted);
        alertDialogBuilder.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                requestPermissions();
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startNextActivity(false);
            }
        });
        alertDialogBuilder.show();
    }

    private void startNextActivity(Boolean isAccepted) {
        // log photo permission user event
        // isAccepted (Boolean) - whether the user accepted the permission
        // isNewUserFlow (Boolean) - whether this permission happened during onboarding
        Bundle bundle = new Bundle();
        // The action parameter records accept or skip. Accept also covers pre-API 23 devices and
        // permissions that were already held.
        if (isAccepted) {
            bundle.putString("action", "accept");
        } else {
            bundle.putString("action", "skip");
        }
        // The onboard_photos event is logged only during the new-user flow, but the next screen is
        // launched in either case.
        if (isNewUserFlow) {
            FirebaseAnalytics.getInstance(this).logEvent("onboard_photos", bundle);
        }
        Intent intentToLaunchNextActivity = new Intent(getApplicationContext(),
                VoiceCoachOnboardingActivity.class);
        intentToLaunchNextActivity.putExtra("is_new_user_flow_flag",
                isNewUserFlow);
        // A true hasExtra guarantees that getExtras() is non-null, so the invite code is copied to
        // the next screen whenever it is present.
        if ( getIntent().hasExtra("inviteCode") ) {
            intentToLaunchNextActivity.putExtra("inviteCode", getIntent().getExtras().getString("inviteCode"));
        }
        voiceCoachOnBoardingResultLauncher.launch(intentToLaunchNextActivity);
    }

    private void setUpActivityResultLauncher() {
        voiceCoachOnBoardingResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // Relaying the same success code lets the whole onboarding chain unwind
                        // back to its caller. Any other result, including a cancel, leaves this
                        // screen open, and since Back is disabled the user must choose again.
                        if (result.getResultCode() == LaunchActivity.LOGIN_OR_REGISTER_RESULT_SUCCESS) {
                            result.getData();
                            setResult(LaunchActivity.LOGIN_OR_REGISTER_RESULT_SUCCESS);
                            finish();
                        }
                    }
                });
    }
}
