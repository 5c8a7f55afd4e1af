/*
 * Runs the onboarding step that offers to link Google Fit, upload its health data and pick a
 * notification setting, then hands off to the heart-rate pairing step. The yes button or the next
 * menu item starts a chain: fine location, then background location on Android 10 and up, then
 * Google sign-in. After sign-in the partner link is posted, the user picks a sync range, the sync
 * runs, and a notification choice leads to the next step. Skipping, failed linking and sync errors
 * all still reach PairHRMOnboardingActivity, whose success result closes this screen.
 * isNewUserFlow and userContinuedSyncInBackground are shared across these callbacks, and each
 * delegate must be added before its work starts and removed when it ends.
 */
package com.elvalio.app.activity.onboarding;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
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
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.activity.registration.LaunchActivity;
import com.elvalio.app.activity.sync.MyDataSync;
import com.elvalio.app.api.Weblocker;
import com.elvalio.app.api.WeblockerResponse;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.app.model.googlefit.GoogleFitClient;
import com.elvalio.app.model.health.ElvalioHealthClient;
import com.elvalio.app.model.health.HealthEntryList;
import com.elvalio.app.model.health.HealthNotificationManager;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.partners.AuthenticatePartnerRequest;
import com.elvalio.kit.partners.SharePartner;
import com.elvalio.kit.partners.SharePartners;
import com.elvalio.kit.util.AlertUtil;
import com.elvalio.kit.util.DateUtil;
import com.google.android.gms.common.SignInButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DailyActivityTrackingOnboardingActivity extends BaseActivity {
    private static final String TAG = "DailyActivityTrackingOnboardingActivity";
    private final int NEXT_FLOW_REQUEST_CODE = 1;
    private final int SYNC_REQUEST_CODE = 2;
    /**
     * Read from the intent extra, defaulting to false. It is forwarded to the pairing step and
     * decides whether Firebase onboarding events are logged.
     */
    private boolean isNewUserFlow = false;
    /**
     * Starts the pairing step so that its result comes back here; only a success result finishes
     * this activity.
     */
    private ActivityResultLauncher<Intent> thankYouActivityResultLauncher;
    /**
     * Handed to GoogleFitClient.connect, so the Google sign-in result arrives in the callback
     * registered for it.
     */
    private ActivityResultLauncher<Intent> googleFitClientRequestResultLauncher;

    /**
     * The partner looked up by id "googlefit". linkUser sends its API name in the authenticate
     * request.
     */
    private SharePartner partner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onboarding_google_fit_activity);
        // Launchers have to be registered during onCreate, before the activity is started;
        // registering them later throws, and any launch before this line would find them null.
        setUpActivityResultLauncher();
        getSupportActionBar().setTitle(R.string.daily_activity_tracking);

        setBackground();

        isNewUserFlow = getIntent().getBooleanExtra("is_new_user_flow_flag",false);

        // Shared with enableGoogleFitClient and linkUser, which connect the client and read its
        // scope.
        googleFitClient = GoogleFitClient.getInstance();

        partner = SharePartners.getInstance(this).partnerWithPartnerId("googlefit");

        TextView onBoardingText = findViewById(R.id.onboarding_text);
        onBoardingText.setText(R.string.link_and_share_data_with_google);


        SignInButton yesButton = (SignInButton) findViewById(R.id.onboarding_yes_button);
        Button skipButton = (Button) findViewById(R.id.onboarding_skip_button);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logOnBoardingEvents(getApplicationContext(), true);
                // ISpin builds never link Google Fit; accepting goes straight to the pairing step.
                if (AppBuild.isISpinBuild()) {
                    startNextActivity();
                } else {
                    startGoogleFitActivity();
                }
            }
        });
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skip logs the "skip" action and moves on without any permission prompt or
                // linking.
                logOnBoardingEvents(getApplicationContext(), false);
                startNextActivity();
            }
        });

        // On ISpin builds the pairing step opens as soon as this screen is created, so the user is
        // passed straight through.
        if (AppBuild.isISpinBuild()) {
            startNextActivity();
        }
    }

    private void setBackground() {
        // BeColorado builds keep the background the layout already has; every other build swaps in
        // the onboarding image.
        if(AppBuild.isBeColoradoBuild()) {
            return;
        } else {
            ImageView backgroundImage = findViewById(R.id.activity_selector_view_image);
            backgroundImage.setImageResource(R.drawable.elvalio_onboarding);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_onboarding_permission_activity, menu);
        // loop through items
        for(int i = 0; i < menu.size(); i++){
            // get menu
            MenuItem item = menu.getItem(i);
            // Each title is wrapped in a span covering its full length that scales the text to 1.3
            // times its size. For example, a 4-character title gets the span over positions 0 to
            // 4.
            SpannableString spannableString = new SpannableString(menu.getItem(i).getTitle().toString());
            int end = spannableString.length();
            spannableString.setSpan(new RelativeSizeSpan(1.3f), 0, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            item.setTitle(spannableString);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The next menu item does the same as the yes button: it logs an accept and then
            // follows the same build check.
            case R.id.permission_next:
                logOnBoardingEvents(getApplicationContext(), true);
                if (AppBuild.isISpinBuild()) {
                    startNextActivity();
                } else {
                    startGoogleFitActivity();
                }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The back press is swallowed, so the only ways out are this flow's own steps and the result
     * of the pairing step.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Every exit path funnels through here: skip, ISpin builds, connection errors and the
     * notification choice. The flag and any inviteCode extra are copied on, so later steps see the
     * same input this screen received.
     */
    private void startNextActivity() {
        Intent pairingIntent = new Intent(getApplicationContext(), PairHRMOnboardingActivity.class);
        pairingIntent.putExtra("is_new_user_flow_flag", isNewUserFlow);
        if(getIntent().hasExtra("inviteCode")) {
            pairingIntent.putExtra("inviteCode", getIntent().getExtras().getString("inviteCode"));
        }
        thankYouActivityResultLauncher.launch(pairingIntent);
    }

    private void setUpActivityResultLauncher() {
        thankYouActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Only the sync-success and login-success codes finish this screen. Any other
                    // result, such as backing out of pairing, leaves it showing so the user can
                    // choose again.
                    if (result.getResultCode() == MyDataSync.SYNC_ELVALIO_ACCOUNT_RESULT_SUCCESS || result.getResultCode() == LaunchActivity.LOGIN_OR_REGISTER_RESULT_SUCCESS){
                        launchApp();
                    }
                }
            });
        googleFitClientRequestResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Only RESULT_OK from sign-in goes on to linking. Otherwise the delegate added
                    // in enableGoogleFitClient is taken off so it doesn't stay registered, and a
                    // toast explains that authentication is required.
                    if(result.getResultCode() == Activity.RESULT_OK ) {
                        // begin sync code => linkUser()
                        linkUser();
                    } else {
                        DebugLog.e(TAG, "user failed to authenticate, or canceled");
                        GoogleFitClient.removeDelegate(googleFitClientDelegate);
                        Toast.makeText(DailyActivityTrackingOnboardingActivity.this, R.string.authentication_required_to_pair_with_google_fit, Toast.LENGTH_LONG).show();
                    }
                }
            });
    }

    private void launchApp() {
        // Passes the login success code up, so whatever launched this screen sees the same code
        // this screen received from the pairing step.
        setResult(LaunchActivity.LOGIN_OR_REGISTER_RESULT_SUCCESS);
        finish();
    }

    //Handle onClick for google sign in button
    private void startGoogleFitActivity() {
        requestAuthorizations();
    }

    /**
     * The two codes tell onRequestPermissionsResult which location prompt answered, though both
     * lead back into requestAuthorizations.
     */
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 36;
    private static final int REQUEST_BACKGROUND_REQUEST_CODE = 37;
    private GoogleFitClient googleFitClient;

    /**
     * Request user authorization for Google Fit Location permissions.
     */
    private void requestAuthorizations() {
        // Each grant calls back into this method, so it walks one step per call. On Android 10
        // with nothing granted, the first call asks for fine location, the second asks for
        // background location, and the third connects Google Fit. A denial ends the chain with no
        // further prompt.
        if(!checkPermissions()) {
            requestPermissions();
        } else {
            // ACCESS_BACKGROUND_LOCATION exists as a separate permission only from Android 10 (Q).
            // Older versions connect as soon as fine location is granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (!checkBackgroundPermissions()) {
                    requestBackgroundPermission();
                } else {
                    enableGoogleFitClient();
                }
            } else {
                enableGoogleFitClient();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A granted location step goes on to the next one, or to Google Fit.
        if ((requestCode == REQUEST_PERMISSIONS_REQUEST_CODE || requestCode == REQUEST_BACKGROUND_REQUEST_CODE)
                && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // An empty grantResults, which Android returns when the request is interrupted, or a
            // denial stops the chain here with no message.
            requestAuthorizations();
        }
    }

    private boolean checkPermissions() {
        int permissionState = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermissions() {
        boolean shouldProvideRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_FINE_LOCATION);

        // When a rationale is due, the request is not sent right away. An indefinite Snackbar
        // waits, and only its OK action fires the permission request.
        if (shouldProvideRationale) {
            DebugLog.i(TAG, "displaying permission rationale to provide additional context.");
            Snackbar.make(
                    findViewById(R.id.google_fit_partner_layout),
                    "Location access is required for Google Fit pairing.",
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction("OK", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Request permission
                            ActivityCompat.requestPermissions(DailyActivityTrackingOnboardingActivity.this,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    REQUEST_PERMISSIONS_REQUEST_CODE);
                        }
                    })
                    .show();
        } else {
            DebugLog.i(TAG, "Requesting permission");
            // Request permission. It's possible this can be auto answered if device policy
            // sets the permission in a given state or the user denied the permission
            // previously and checked "Never ask again".
            ActivityCompat.requestPermissions(DailyActivityTrackingOnboardingActivity.this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_PERMISSIONS_REQUEST_CODE);
        }
    }

    private boolean checkBackgroundPermissions() {
        int permissionState = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    private void requestBackgroundPermission() {
        boolean shouldProvideRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION);

        // Same rationale pattern as the fine-location request, but under the background code, so a
        // grant comes back into requestAuthorizations and reaches the connect step.
        if (shouldProvideRationale) {
            DebugLog.i(TAG, "displaying permission rationale to provide additional context.");
            Snackbar.make(
                    findViewById(R.id.google_fit_partner_layout),
                    "Location access is required for Google Fit pairing.",
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction("OK", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Request permission
                            ActivityCompat.requestPermissions(DailyActivityTrackingOnboardingActivity.this,
                                    new String[]{ Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                                    REQUEST_BACKGROUND_REQUEST_CODE);
                        }
                    })
                    .show();
        } else {
            DebugLog.i(TAG, "Requesting permission");
            // Request permission. It's possible this can be auto answered if device policy
            // sets the permission in a given state or the user denied the permission
            // previously and checked "Never ask again".
            ActivityCompat.requestPermissions(DailyActivityTrackingOnboardingActivity.this,
                    new String[]{ Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                    REQUEST_BACKGROUND_REQUEST_CODE);
        }
    }

    /**
     * Any earlier connection is dropped first, so each attempt starts fresh. The delegate added
     * here is removed again in linkUser, or when sign-in is cancelled or fails.
     */
    private void enableGoogleFitClient() {
        // now after permissions try to grant access
        GoogleFitClient.addDelegate(googleFitClientDelegate);
        googleFitClient.disconnect();
        googleFitClient.connect(googleFitClientRequestResultLauncher);
    }

    /**
     * The delegate comes off before the network call, because sign-in is already done. The scope
     * and device id get "SCOPE|" and "GFD|" prefixes; for example, a hardware UUID of abc becomes
     * "GFD|abc".
     */
    private void linkUser() {
        GoogleFitClient.removeDelegate(googleFitClientDelegate);
        //Try to link user to account
        String scope = String.format("SCOPE|%s",googleFitClient.getScope());

        ElvalioAccount.getInstance(this.getApplicationContext()).getDeviceId();
        String deviceId = String.format("GFD|%s", ElvalioAccount.getInstance(this).getHardwareUUID());

        AuthenticatePartnerRequest authenticatePartnerRequest = new AuthenticatePartnerRequest(partner.getApiName(), deviceId, scope, "true");
        Weblocker.api().postPartnerAuthenticate(authenticatePartnerRequest).enqueue(new Callback<WeblockerResponse<Boolean>>() {
            @Override
            public void onResponse(Call<WeblockerResponse<Boolean>> call, Response<WeblockerResponse<Boolean>> response) {
                if (response.isSuccessful()) {
                    // A successful HTTP reply still needs a body that extracts to true. A null
                    // body or false shows the retry toast. Non-2xx replies and network failures
                    // go through onConnectionError.
                    if(response.body() == null || !response.body().extract()) {
                        Toast.makeText(DailyActivityTrackingOnboardingActivity.this, R.string.error_please_try_again_later, Toast.LENGTH_LONG).show();
                    } else {
                        linkingComplete();
                    }
                } else {
                    DebugLog.e(TAG, "postAuthenticatePartner: failed: " + response.errorBody());
                    // Non-2xx replies go to onConnectionError, which moves the user on to the
                    // pairing step instead of leaving them here.
                    onConnectionError(String.valueOf(response.errorBody()));
                }
            }

            @Override
            public void onFailure(Call<WeblockerResponse<Boolean>> call, Throwable t) {
                DebugLog.e(TAG, "postAuthenticatePartner: onFailure: " + t.getMessage());
                // Network failures take the same path, so a failed link never blocks onboarding.
                onConnectionError(t.getMessage());
            }
        });
    }

    /**
     * Its callback does nothing. The object is only an identity that enableGoogleFitClient adds
     * and that linkUser or a failed sign-in removes.
     */
    private GoogleFitClient.GoogleFitClientDelegate googleFitClientDelegate = new GoogleFitClient.GoogleFitClientDelegate() {
        @Override
        public void onQueryStatusUpdate(String queryStatus) {
        }
    };

    boolean isAccountLinked = false;
    /**
     * Runs only when the server confirmed the link. It marks Google Fit as linked and then asks
     * the user how much data to upload.
     */
    private void linkingComplete() {
        isAccountLinked = true;
        //Link success, wait for sync complete
        setGoogleFitLinked(true);
        uploadGoogleFitStep();
    }

    private void setGoogleFitLinked(boolean linked) {
        // The in-memory health entries are cleared before the linked flag changes, so no entries
        // from before the link remain when the sync runs.
        HealthEntryList.getInstance().clear();
        GoogleFitClient.getInstance().setGoogleFitPartnerLinked(linked);
    }

    /**
     * Supplies the sync client with three receivers, for completion, error and status. Each one
     * hops to the UI thread with runOnUiThread before it touches dialogs or the progress view.
     */
    private ElvalioHealthClient.ElvalioHealthClientDelegate healthClientDelegate = new ElvalioHealthClient.ElvalioHealthClientDelegate() {
        private BroadcastReceiver onCompletedBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onUploadComplete();
                    }
                });
            }
        };

        @Override
        public BroadcastReceiver healthClientSyncCompleted() {
            return onCompletedBroadcastReceiver;
        }

        private BroadcastReceiver onErrorBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertUtil.dismissProgress();

                        // On error the delegate is removed so later broadcasts no longer reach
                        // this screen. The alert is shown only while the activity is alive,
                        // because a dialog needs a live window.
                        ElvalioHealthClient.removeDelegate(healthClientDelegate);

                        boolean canSafelyInvokeDialog = !isFinishing() && !isDestroyed();
                        if (canSafelyInvokeDialog) {
                            AlertUtil.show(DailyActivityTrackingOnboardingActivity.this,
                                    getString(R.string.error),
                                    getString(R.string.tap_menu_sync_to_try_again),
                                    null);
                        }
                    }
                });
            }
        };

        @Override
        public BroadcastReceiver healthClientSyncError() {
            return onErrorBroadcastReceiver;
        }

        private BroadcastReceiver onStatusBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The "status" string extra becomes the text of the open progress dialog.
                        String statusString = intent.getStringExtra("status");
                        AlertUtil.updateProgressMessage(statusString);
                    }
                });
            }
        };

        @Override
        public BroadcastReceiver healthClientSyncStatus() {
            return onStatusBroadcastReceiver;
        }
    };


    /**
     * "Starting today" calls uploadGoogleFit(false) and "All data" calls uploadGoogleFit(true).
     * Both buttons dismiss this dialog first.
     */
    private void uploadGoogleFitStep() {
        //Sync GoogleFit to Elvalio
        //Show alert telling user we are syncing their data
        AlertUtil.showWithCancel(this,
                getString(R.string.google_fit_synchronization),
                getString(R.string.sync_google_fit_for_all_health_metrics_you_just_approved_etc) +
                        getString(R.string.if_you_are_changing_devices_this_overwrites_etc),
                getString(R.string.starting_today),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        uploadGoogleFit(false);
                    }
                },
                getString(R.string.all_data),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        uploadGoogleFit(true);
                    }
                });
    }

    /**
     * Set when the user taps "Continue in background". It makes the notification dialog appear
     * only once, and onUploadComplete resets it to false.
     */
    private boolean userContinuedSyncInBackground;

    private void uploadGoogleFit(boolean isFullSync) {

        // A partial sync starts at midnight of the current day, as computed by
        // DateUtil.startOfDayForDate.
        Date beginningOfTime = DateUtil.startOfDayForDate(Calendar.getInstance().getTime());

        if (isFullSync) {
            //Full sync(all data)
            beginningOfTime = new Date(1403679600000L);
        }
        // The start date is stored and saved as the default last sync before the sync begins.
        HealthEntryList.getInstance().setDefaultLastSync(beginningOfTime);
        HealthEntryList.getInstance().save();

        //Sync Google Fit data and show progress
        AlertUtil.showProgressWithCancel(this,
                getString(R.string.google_fit_sync), getString(R.string.please_wait_),
                "Continue in background",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The notification dialog is shown before the flag is set, so it appears
                        // now. With the flag then true, the call made later by onUploadComplete
                        // returns early instead of asking a second time.
                        dialog.dismiss();

                        handleNotificationPermissions();

                        userContinuedSyncInBackground = true;

                    }
                });
        // The delegate is added before fullSync starts, so the completion and error receivers are
        // in place for the first broadcast.
        ElvalioHealthClient.addDelegate(healthClientDelegate);
        ElvalioHealthClient.fullSync();
    }

    private void onConnectionError(String error) {
        // Records an error page view and shows a toast. Onboarding then continues, so a broken
        // link only skips the Google Fit step.
        AppAnalyticsManager.getInstance().trackPageView("/partner_link_error");
        Toast.makeText(getApplicationContext(), R.string.connection_error_please_try_again_later, Toast.LENGTH_LONG).show();

        startNextActivity();
    }

    private void onUploadComplete() {
        AlertUtil.dismissProgress();

        // The delegate is removed first so nothing further arrives after completion.
        ElvalioHealthClient.removeDelegate(healthClientDelegate);

        boolean canSafelyInvokeDialog = !isFinishing() && !isDestroyed();
        // A live activity asks about notifications, which does nothing if the user already chose
        // "Continue in background". A finishing or destroyed one posts a system notification
        // instead.
        if (canSafelyInvokeDialog) {
            handleNotificationPermissions();
        }
        else {
            showUploadNotificationComplete();
        }

        userContinuedSyncInBackground = false;
    }

    /**
     * Returns at once when the user already saw the dialog by continuing in the background.
     */
    private void handleNotificationPermissions() {
        if(userContinuedSyncInBackground) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog can't be cancelled, so the user must pick one of the three settings. Each
        // button stores "All", "Off" or "Summary" and then launches the pairing step.
        builder.setCancelable(false);
        builder.setTitle(R.string.pref_header_notifications);
        builder.setMessage(R.string.would_you_like_daily_activity_notifications_during_the_day);
        builder.setPositiveButton(R.string.yes_please, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                HealthNotificationManager.getInstance().setNotificationSetting("All");
                startNextActivity();
            }
        });
        builder.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                HealthNotificationManager.getInstance().setNotificationSetting("Off");
                startNextActivity();
            }
        });
        builder.setNeutralButton(R.string.summary, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                HealthNotificationManager.getInstance().setNotificationSetting("Summary");
                startNextActivity();
            }
        });
        // Create the Alert and show it to the user
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void showUploadNotificationComplete() {
        DebugLog.i(TAG, String.format("scheduling notification for upload complete"));

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        String channelId = "";
        // Notification channels exist only from Android O. There the channel id is the app name,
        // and creating a channel that already exists is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = AppBuild.getAppName();
            NotificationChannel channel = new NotificationChannel(channelId, "Daily Activity", NotificationManager.IMPORTANCE_DEFAULT);

            channel.setShowBadge(false);
            channel.setSound(null, null);
            channel.enableLights(true);
            channel.setLightColor(Color.GREEN);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager notificationManager = ((NotificationManager) ElvalioApplication.get().getSystemService(Context.NOTIFICATION_SERVICE));
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ElvalioApplication.get(), channelId)
                .setContentTitle("Daily Activity")
                .setStyle(new NotificationCompat.BigTextStyle().bigText("Google Fit Partner Synchronization Complete."))
                .setContentText("Google Fit Partner Synchronization Complete.")
                .setSound(soundUri)
                .setAutoCancel(true);

        {
            mBuilder.setSmallIcon(R.drawable.elvalio_stat_name);
            Bitmap largeIcon = BitmapFactory.decodeResource(ElvalioApplication.get().getResources(), R.drawable.elvalio_appicon);
            mBuilder.setLargeIcon(largeIcon);
            mBuilder.setColor(ElvalioApplication.get().getResources().getColor(R.color.elvalio_green));
        }

        // Tapping the notification opens the main activity with its parent stack in place, so back
        // navigation goes through its parents.
        Intent resultIntent = new Intent(ElvalioApplication.get(), AppBuild.getMainActivityClass());

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(ElvalioApplication.get());
        stackBuilder.addParentStack(AppBuild.getMainActivityClass());
        stackBuilder.addNextIntent(resultIntent);
        // FLAG_IMMUTABLE is required for pending intents on recent Android versions.
        // FLAG_UPDATE_CURRENT refreshes an existing pending intent with request code 0 rather than
        // making a second one.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        mBuilder.setContentIntent(resultPendingIntent);

        NotificationManager mNotificationManager = ((NotificationManager) ElvalioApplication.get().getSystemService(Context.NOTIFICATION_SERVICE));
        if (mNotificationManager != null) {
            // With the fixed id 0, a later notification posted with id 0 replaces this one instead
            // of stacking.
            mNotificationManager.notify(0, mBuilder.build());
        }

    }

    /**
     * true logs "accept" and false logs "skip" under the event "onboard_steps". Events are sent
     * only in the new-user flow.
     */
    public void logOnBoardingEvents(final Context context, Boolean isFlowCompleted) {
        Bundle bundle = new Bundle();
        if (isFlowCompleted) {
            bundle.putString("action", "accept");
        } else {
            bundle.putString("action", "skip");
        }

        if (isNewUserFlow) {
            FirebaseAnalytics.getInstance(context).logEvent("onboard_steps", bundle);
        }
    }
}
