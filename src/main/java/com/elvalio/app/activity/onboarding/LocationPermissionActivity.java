/*
 * Handles the location-permission step of onboarding. It explains location use in the shared
 * onboarding layout, requests fine location (plus background location on API 29), and then hands
 * over to FilePermissionActivity. The Yes button and the Next menu item both enter
 * requestPermissions from API 23 on, which prompts, or continues at once if fine location is
 * already held. The answer lands in onRequestPermissionsResult, where a denial offers a
 * retry-or-skip dialog. Every route forward passes through startNextActivity, which launches
 * through the launcher registered in onCreate; a success code from the file step is passed back up
 * and this activity finishes.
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
import com.elvalio.app.activity.WebViewActivity;
import com.elvalio.app.activity.registration.LaunchActivity;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.google.firebase.analytics.FirebaseAnalytics;

public class LocationPermissionActivity extends BaseActivity {
    private static final String TAG = "LocationPermissionOnboardingActivity";
    /**
     * Used for every request shape in requestPermissions, so all answers are handled alike; fine
     * location is listed first in each array, so grantResults[0] always refers to it.
     */
    public static final int PERMISSION_REQUEST_FINE_LOCATION = 1;
    public static final int PERMISSION_REQUEST_BACKGROUND_LOCATION = 2;
    /**
     * Read from the "is_new_user_flow_flag" extra, defaulting to false; it gates the
     * onboard_location event and is forwarded to the file step.
     */
    private boolean isNewUserFlow =  false;
    /**
     * Registered at the end of onCreate, before any click can happen, and launched only from
     * startNextActivity.
     */
    private ActivityResultLauncher<Intent> filePermissionResultLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onboarding_activity);

        setBackground();

        // No null check here, so the theme must provide an action bar.
        getSupportActionBar().setTitle(R.string.location_permission);

        isNewUserFlow = getIntent().getBooleanExtra("is_new_user_flow_flag", false);

        ImageView imageView = findViewById(R.id.onboarding_image);
        imageView.setImageResource(R.drawable.location_permission_image);
        TextView textView = findViewById(R.id.onboarding_text);
        textView.setText(R.string.we_love_to_map);

        Button yesButton = (Button) findViewById(R.id.onboarding_yes_button);
        Button skipButton = (Button) findViewById(R.id.onboarding_skip_button);

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Below API 23 location is granted at install time, so the step counts as accepted
                // and moves straight on.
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

        // Registration has to happen before the activity is started, which is why it sits in
        // onCreate.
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

        // Wraps each menu title in a 1.3 RelativeSizeSpan over its whole length, so a title of
        // four characters spans 0 to 4 and draws 30 percent larger.
        for (int i = 0; i < menu.size(); i += 1) {
            MenuItem mi = menu.getItem(i);
            SpannableString s  = new SpannableString(menu.getItem(i).getTitle().toString());
            int strlen = s.length();
            s.setSpan(new RelativeSizeSpan(1.3f), 0, strlen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mi.setTitle(s);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        // Next behaves exactly like the Yes button and then falls through to the base handler.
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
     * Back is disabled by not calling super; the user must use Yes, Skip, Next or a dialog button.
     */
    @Override
    public void onBackPressed() {
        // Disable the back button
    }

    /**
     * Only a missing fine-location grant triggers a prompt; once it is held, the method continues
     * as accepted, even on API 29 where background location may not have been granted. The request
     * depends on the API level: above 29 it is fine location alone, exactly 29 is fine and
     * background together, and 23 to 28 is fine alone. For example, a device on API 30 gets a
     * one-item request.
     */
    private void requestPermissions() {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            // Above Android 10 only fine location is requested
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            PERMISSION_REQUEST_FINE_LOCATION);
                }
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                // Android 10 asks for background location together with fine location
                requestPermissions(
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                        PERMISSION_REQUEST_FINE_LOCATION);
            } else {
                // Covers API 23 to 28, where background location is not a separate permission.
                requestPermissions(
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        PERMISSION_REQUEST_FINE_LOCATION);
            }
        } else {
            startNextActivity(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Only the fine-location request code is handled, and grantResults[0] decides. On API 29,
        // a granted fine location with a denied background location still counts as accepted,
        // while an empty array is treated as a denial.
        if (requestCode == PERMISSION_REQUEST_FINE_LOCATION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                DebugLog.d(TAG, "Fine location permission granted");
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
        // Try again re-enters requestPermissions. If the system suppresses its prompt, the denial
        // returns at once and this dialog shows again, so Skip remains the way out.
        final AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.functionality_limited);
        alertDialogBuilder.setMessage(R.string.since_location_access_has_not_been_granted);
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

    /**
     * setCancelable(false) blocks dismissal by Back or an outside touch, so the user must pick
     * Yes, Skip or More info. Yes goes through requestPermissions, which prompts only when fine
     * location is missing; when fine location is already held, Yes proceeds straight to the next
     * screen as accepted.
     */
    private void showFunctionalityLimitedWOBackgroundPermissionDialog() {
        final AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.functionality_limited);
        alertDialogBuilder.setMessage(R.string.location_permission_disabled_message);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                requestPermissions();
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                startNextActivity(false);
            }
        });
        alertDialogBuilder.setNeutralButton(R.string.more_info, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The help address is the DeviceConfig URL for the location-and-gps path, followed
                // by "?" and the embed parameters as a query string. It is logged and then opened
                // in WebViewActivity under the how-to-enable-location title.
                final String askPermsMoreInfoUrl =
                        DeviceConfig.getInstance(LocationPermissionActivity.this).getURLStringWithPath("fitness-sensors/location-and-gps") + "?" +
                        DeviceConfig.getInstance(LocationPermissionActivity.this).getEmbedParamsAsString();
                DebugLog.e(TAG, "fitness-sensors/location-and-gps URL: " + askPermsMoreInfoUrl);
                WebViewActivity.launch(LocationPermissionActivity.this, getString(R.string.how_to_enable_location), askPermsMoreInfoUrl);
            }
        });
        alertDialogBuilder.show();
    }

    private void startNextActivity(Boolean isAccepted) {
        // log location permission user event
        // isAccepted (Boolean) - whether the user accepted the permission
        // isNewUserFlow (Boolean) - whether this permission happened during onboarding
        Bundle bundle = new Bundle();
        // The action value is accept when the permission was granted, already held or not needed
        // before API 23, and skip otherwise.
        if (isAccepted) {
            bundle.putString("action", "accept");
        } else {
            bundle.putString("action", "skip");
        }
        // The onboard_location event is logged only in the new-user flow, while the file step is
        // launched in every case.
        if (isNewUserFlow) {
            FirebaseAnalytics.getInstance(this).logEvent("onboard_location", bundle);
        }
        Intent intentToLaunchNextActivity = new Intent(getApplicationContext(),
                FilePermissionActivity.class);
        intentToLaunchNextActivity.putExtra("is_new_user_flow_flag",
                isNewUserFlow);
        // A true hasExtra guarantees that getExtras() is non-null, so the invite code is carried
        // forward whenever it was supplied.
        if ( getIntent().hasExtra("inviteCode") ) {
            intentToLaunchNextActivity.putExtra("inviteCode", getIntent().getExtras().getString("inviteCode"));
        }
        filePermissionResultLauncher.launch(intentToLaunchNextActivity);
    }

    private void setUpActivityResultLauncher() {
        filePermissionResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // Relaying the success code lets the onboarding chain unwind to its
                        // caller. Any other result keeps this screen open with Back disabled.
                        if (result.getResultCode() == LaunchActivity.LOGIN_OR_REGISTER_RESULT_SUCCESS) {
                            result.getData();
                            setResult(LaunchActivity.LOGIN_OR_REGISTER_RESULT_SUCCESS);
                            finish();
                        }
                    }
                });
    }
}
