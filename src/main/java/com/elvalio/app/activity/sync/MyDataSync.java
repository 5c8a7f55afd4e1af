/*
 * Runs an account sync in a background task while a screen shows progress text, a progress bar and
 * ads, or closes at once with a toast when no network is available. onCreate starts the sync, then
 * finds the views, builds a banner ad and a house image ad, and sets their visibility from the
 * build, premium status, a random draw and whether the launch flow opened the screen. The inner
 * SyncTask receives step, status, failure and completion callbacks from the SyncManager and moves
 * every UI change onto the main thread. Stopping early goes through a confirmation dialog that
 * cancels the manager and marks the sync finished. onDone sets the success result code and
 * finishes the activity.
 */
package com.elvalio.app.activity.sync;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.android.billingclient.api.Purchase;
import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.activity.registration.UserReauthenticationActivity;
import com.elvalio.app.app.FDTheme;
import com.elvalio.app.app.ElvalioAppBuild;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.billing.BillingUpdatesListener;
import com.elvalio.billing.v3.Inventory;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.commerce.MembershipAccess;
import com.elvalio.kit.commerce.PurchasingRequest;
import com.elvalio.kit.commerce.PurchasingStatus;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.network.HttpConnection;
import com.elvalio.kit.profile.PrefUtil;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.util.AlertUtil;
import com.elvalio.kit.weblocker.SyncManager;
import com.elvalio.kit.weblocker.SyncQueue;
import com.elvalio.kit.weblocker.SyncStatusObject;
import com.elvalio.kit.workout.WorkoutHistory;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Random;

import org.json.JSONObject;

/**
 * Of the billing callbacks, only onPurchaseComplete has a body. It starts a sync with the manager
 * configured as 2. Every other billing callback is left empty.
 */
public class MyDataSync extends BaseActivity implements BillingUpdatesListener {

    private final static String TAG = "MyDataSync";

    /**
     * Intent extra read in onCreate. When it is true, the activity applies the no-action-bar
     * theme, shows the welcome layout, hides the house ad and banner, and finishes itself as soon
     * as the sync ends.
     */
    public static final String IS_FROM_LAUNCH_ACTIVITY = "isFromLaunchActivity";
    public static final int SYNC_ELVALIO_ACCOUNT_REQUEST_CODE = 254;
    /**
     * Result code set by onDone and by a back press after the sync has finished, so a completed or
     * confirmed-stopped launch flow reports this value.
     */
    public static final int SYNC_ELVALIO_ACCOUNT_RESULT_SUCCESS = 255;

    private int currentPrivilegeId;
    private TextView syncText;
    private ProgressBar progressBar;
    private SyncManager syncManager;
    private SyncTask syncTask;
    private Button stopAndContinueLaterButton;
    private Button doneButton;
    private String analyticsAppend = "";
    /**
     * Set only when the user confirms a stop and a manager exists, and never reset. When it is
     * true, the later syncCompleted callback skips onSyncCompleted(true), because
     * onSyncCompleted(false) has already run.
     */
    boolean isCancelling;
    /**
     * Decides what back does. While false, back opens the stop dialog. Once true, back leaves with
     * the success result.
     */
    boolean syncCompleted;
    private AdView googleAdView;
    private ImageView elvalioAdView;
    /**
     * Drawn once per onCreate, so the banner decision stays the same across rotations.
     */
    private boolean shouldShowAd;
    /**
     * The initial true is always replaced in onCreate by the intent extra, which defaults to
     * false.
     */
    private boolean isFromLaunchActivity = true;
    private boolean isNewUserFlow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The field is assigned inside the condition. The theme must be set before setContentView
        // so the layout inflates with it.
        if ((isFromLaunchActivity = getIntent().getBooleanExtra(IS_FROM_LAUNCH_ACTIVITY, false))) {
            setTheme(FDTheme.getCurrentNoActionbarTheme());
        }
        setContentView(R.layout.my_data_sync);

        isNewUserFlow = getIntent().getBooleanExtra("is_new_user_flow_flag", false);

        AppAnalyticsManager.getInstance(getApplication()).startTrackingActivity(getClass().getSimpleName());
        // A missing count reads as whatever PrefUtil returns for an absent key, and that value
        // feeds the draw below.
        int showAdsCount = PrefUtil.getInt(this, "show_ads_count");
        Random rand = new Random();
        int value = rand.nextInt(100);
        // nextInt(100) gives 0 to 99 and the test is <=. A count of 0 still passes 1 time in 100
        // (value 0), a count of 50 passes 51 times in 100 (values 0 to 50), 99 or more always
        // passes, and a negative count never does.
        shouldShowAd = (value <= showAdsCount);

        if (HttpConnection.isNetworkAvailable(getApplicationContext())) {
            // The sync starts before the views are found. This works because the task's callbacks
            // reach the UI through runOnUiThread from the worker thread, and those runnables
            // cannot run until onCreate returns on the main thread.
            fullSync();

            ConstraintLayout rootLayoutLaunchView = findViewById(R.id.my_data_sync_root_layout_launch_view);
            LinearLayout googleAdContainer = findViewById(R.id.my_data_syn_ad_google);

            syncText = findViewById(R.id.sync_text);
            progressBar = findViewById(R.id.progress_bar);
            stopAndContinueLaterButton = findViewById(R.id.my_data_sync_stop_and_continue_later);
            stopAndContinueLaterButton.setVisibility(View.VISIBLE);
            doneButton = findViewById(R.id.my_data_sync_done);

            // Debug builds request the test ad unit, so real ad impressions are not produced while
            // developing.
            String adMobUnitId = getString(ElvalioAppBuild.isDebugBuild() ? R.string.admob_test_unit_id : R.string.admob_unit_id_sync_view);
            googleAdView = new AdView(this);
            // Index 0 puts the banner ahead of any other child of the container.
            googleAdContainer.addView(googleAdView, 0);
            googleAdView.setAdSize(AdSize.MEDIUM_RECTANGLE);
            googleAdView.setAdUnitId(adMobUnitId);
            AdRequest adRequest = new AdRequest.Builder().build();
            googleAdView.loadAd(adRequest);

            // Both loadElvalioAd and showOrRemoveAds use this view, so it must be assigned before
            // either call.
            elvalioAdView = findViewById(R.id.my_data_sync_ad);
            loadElvalioAd();

            // Landscape and the launch flow hide the house ad after this call, so those checks
            // must stay below it.
            showOrRemoveAds();

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                elvalioAdView.setVisibility(View.GONE);
            }

            if (isFromLaunchActivity) {
                elvalioAdView.setVisibility(View.GONE);
                rootLayoutLaunchView.setVisibility(View.VISIBLE);
                TextView welcomTitle = findViewById(R.id.tv_welcome_title);
                TextView welcomMsg = findViewById(R.id.tv_welcome_msg);
                if (isNewUserFlow) {
                    welcomTitle.setText(getString(R.string.welcome));
                    welcomMsg.setText(getString(R.string.welcome_new_user_msg));
                } else {
                    welcomTitle.setText(getString(R.string.welcome_back));
                    welcomMsg.setText(getString(R.string.welcome_existing_user_msg));
                }
            } else {
                // Outside the launch flow an up arrow is shown, and onOptionsItemSelected routes
                // it to the back logic.
                getSupportActionBar().setTitle(R.string.sync);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                rootLayoutLaunchView.setVisibility(View.GONE);
            }

            // Refresh the current purchasing status
            PurchasingStatus.Companion.current(this).refresh(new PurchasingStatus.ResultHandler<PurchasingRequest.Response>() {
                @Override
                public void onCompletion(PurchasingRequest.Response response) {
                    DebugLog.i(TAG, "Purchasing status refreshed");
                }

                @Override
                public void onError(String errorMessage) {
                    DebugLog.e(TAG, "error refreshing purchasing status");
                }
            });

            // Invalidate the cached profile image so it is reloaded
            Profile.invalidateProfileImageCache();
        } else {
            Toast.makeText(getApplicationContext(), R.string.sync_requires_network_access_please_check_your_connection_and_try_again, Toast.LENGTH_LONG).show();
            // The sync never starts and no ad view is built on this path, which is why onDestroy
            // checks googleAdView for null.
            finish();
        }

    }

    /**
     * Builds an image path from a dark or light theme folder plus a file chosen by build type, and
     * loads it into the house ad with Picasso. A build that matches no branch clears the path, so
     * no image is requested.
     */
    private void loadElvalioAd() {

        String themeName = DeviceConfig.getInstance(this).isDarkTheme() ? "dark" : "light";
        String imageLink = "https://storage.googleapis.com/media_manager/app_support/promos/" + themeName;
        if (AppBuild.isBeColoradoBuild()) {
            imageLink += "/cuhp/bcSync.png";
        } else if (AppBuild.isISpinBuild()) {
            imageLink += "/spinning/spinningLogoAd.png";
        } else if (AppBuild.isICardioBuild() || AppBuild.isIRunnerBuild() || AppBuild.isIBikerBuild()) {
            if (Profile.getInstance().getLanguageSettings().equals("en")) {
                // nextInt(28) + 2 gives 2 to 29. Values 20 to 29 use .png and 2 to 19 use .jpg,
                // for example 23 gives Inspiration23.png and 7 gives Inspiration7.jpg. Languages
                // other than "en" get one fixed image.
                int randIndex = new Random().nextInt(28) + 2;
                if (randIndex >= 20) {
                    imageLink += "/Inspiration" + randIndex + ".png";
                } else {
                    imageLink += "/Inspiration" + randIndex + ".jpg";
                }
            } else {
                imageLink += "/Inspiration_es.png";
            }
        } else {
            imageLink = "";
        }
        if (!imageLink.isEmpty()) {
            Picasso.get().load(imageLink).into(elvalioAdView);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records a page view on every resume, including a return from the reauthentication
        // screen.
        AppAnalyticsManager.getInstance().trackPageView("/myDataSync");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (googleAdView != null) {
            googleAdView.destroy();
        }
        // Pairs with startTrackingActivity in onCreate.
        AppAnalyticsManager.getInstance().finishTrackingActivity(getClass().getSimpleName());
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        if (id == android.R.id.home) {
            // Sending the up arrow through onBackPressed means it also asks for confirmation while
            // the sync runs, instead of leaving at once.
            this.onBackPressed();
            return false;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // An unfinished sync cannot be left with back. The user must confirm stopping, and
        // confirming marks the sync complete, so a second back then leaves.
        if (!syncCompleted) {
            onStopAndContinueLater(null);
        } else {
            setResult(SYNC_ELVALIO_ACCOUNT_RESULT_SUCCESS);
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Order matters here. In landscape, showOrRemoveAds runs first and the house ad is then
        // forced hidden. In portrait, the ad is made visible first so that showOrRemoveAds has the
        // final say, except that the launch flow always hides the house ad.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            DebugLog.i(TAG, "configuration changed to landscape");
            showOrRemoveAds();
            elvalioAdView.setVisibility(View.GONE);
        } else {
            DebugLog.i(TAG, "configuration changed to portrait");
            elvalioAdView.setVisibility(View.VISIBLE);
            showOrRemoveAds();
            if (isFromLaunchActivity) {
                elvalioAdView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies three rules in order. One build check hides both ads. Premium members see the house
     * ad but never the banner. Everyone else loses the house ad and sees the banner only when the
     * random draw passed, a previous full sync date exists and the screen is not in the launch
     * flow. Both ad views must already exist.
     */
    private void showOrRemoveAds() {

        if (AppBuild.isBeColoradoBuild()) {
            elvalioAdView.setVisibility(View.GONE);
            googleAdView.setVisibility(View.GONE);
        } else if (MembershipAccess.isPremiumMember(this)) {
            elvalioAdView.setVisibility(View.VISIBLE);
            googleAdView.setVisibility(View.GONE);
        } else {
            elvalioAdView.setVisibility(View.GONE);
            // A first sync on an account has no last full sync date, so no banner is shown during
            // it.
            if (shouldShowAd && ElvalioAccount.getInstance(this).getLastFullSyncDate() != null && !isFromLaunchActivity) {
                googleAdView.setVisibility(View.VISIBLE);
            } else {
                googleAdView.setVisibility(View.GONE);
            }
        }
    }

    private void updateTextView(String updateValue) {
        syncText.setText(updateValue);
    }

    /**
     * Each call builds a fresh manager configured with 0 and keeps the task in syncTask.
     * AsyncTask.execute runs tasks one after another on a shared serial executor, so a second task
     * waits for the first.
     */
    public void fullSync() {
        syncManager = new SyncManager(getApplicationContext());
        syncManager.configure(0);
        syncTask = (SyncTask) new SyncTask().execute();
    }

    /**
     * Same as fullSync but configures the manager with 2, and the new task is not kept in
     * syncTask.
     */
    public void upgradesSync() {
        syncManager = new SyncManager(getApplicationContext());
        syncManager.configure(2);
        new SyncTask().execute();
    }

    /**
     * Called when the sync finishes or is cancelled.
     */
    void onSyncCompleted(boolean isSuccessful) {
        // Set first so that any back press from here on leaves the screen instead of reopening the
        // stop dialog.
        syncCompleted = true;
        stopAndContinueLaterButton.setVisibility(View.INVISIBLE);
        doneButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.sync_text)).setText(getString(R.string.sync_complete));
        // The complete text is written first and then replaced by the canceled text on a stop, so
        // only one of the two stays visible.
        if (!isSuccessful) {
            ((TextView) findViewById(R.id.sync_text)).setText(getString(R.string.sync_canceled));
        }

        // The launch flow does not wait on the done button. It finishes right away, and only new
        // users log the onboarding event, with empty params.
        if (isFromLaunchActivity) {
            Bundle params = new Bundle();
            if (isNewUserFlow) {
                FirebaseAnalytics.getInstance(this).logEvent("onboard_complete", params);
            }
            onDone();
        }
    }

    /**
     * The View argument is ignored, so onBackPressed can pass null. Once a stop has been
     * confirmed, no further dialog is shown.
     */
    public void onStopAndContinueLater(View view) {

        if (!isCancelling) {

            AlertUtil.showWithCancel(this,
                    getString(R.string.stop_synchronization),
                    getString(R.string.are_youu_sure_you_would_like_to_stop_and_continue_syncing_later),
                    getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Dismissing first keeps the dialog from outliving the activity, which
                            // may finish inside the stop handling during the launch flow.
                            onConfirmedStopAndContinueLater();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }
            );

        }

    }

    void onConfirmedStopAndContinueLater() {
        if (syncManager != null) {
            // The flag is raised before cancelSync so the completion callback, which reads it on
            // the UI thread, does not report success over the canceled state. Without a manager
            // the screen is still marked finished.
            isCancelling = true;
            syncManager.cancelSync();
        }
        onSyncCompleted(false);
    }

    /**
     * View-taking overload, so the done button can call this through a click handler.
     */
    public void onDone(View view) {
        onDone();
    }

    /**
     * Runs the legacy transfer handling before finish, both for the done button and for the
     * automatic finish in the launch flow.
     */
    public void onDone() {
        setResult(SYNC_ELVALIO_ACCOUNT_RESULT_SUCCESS);
        ElvalioApplication.legacyTransferHandling();
        finish();
    }

    // Inventory is returned.
    @Override
    public void onQueryInventoryComplete(Inventory inventory) {

    }

    /**
     * doInBackground hands this task to beginSyncing as the step listener and returns nothing, so
     * completion arrives through syncCompleted, not onPostExecute. Listener calls may arrive off
     * the main thread, so each one posts its view work to the UI thread.
     */
    private class SyncTask extends AsyncTask<Void, Void, Void> implements SyncManager.SyncStepListener {

        @Override
        protected Void doInBackground(Void... args) {
            syncManager.beginSyncing(this);
            return null;
        }

        @Override
        public void syncStepComplete(final SyncManager.SyncStep syncStep, JSONObject json) {
            MyDataSync.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    syncStep.getSyncStep();
                }
            });
        }

        @Override
        public void syncStepFailed(final SyncManager.SyncStep syncStepFailed, String desc) {
            MyDataSync.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A failure on a step not listed here shows no toast.
                    switch(syncStepFailed.getSyncStep()) {
                        case SyncManager.SYNC_STEP_GET_ACCOUNT_INFO:
                            Toast.makeText(getApplicationContext(), R.string.error_on_get_account_info, Toast.LENGTH_LONG).show();
                            break;
                        case SyncManager.SYNC_STEP_SEND_ACCOUNT_INFO:
                            Toast.makeText(getApplicationContext(), R.string.error_on_send_account_info, Toast.LENGTH_LONG).show();
                            break;
                        case SyncManager.SYNC_STEP_GET_SUBSCRIPTION_LIST:
                            Toast.makeText(getApplicationContext(), R.string.error_on_get_subscription_list, Toast.LENGTH_LONG).show();
                            break;
                        case SyncManager.SYNC_STEP_SEND_SUBSCRIPTION_LIST:
                            Toast.makeText(getApplicationContext(), R.string.error_on_send_subscription_list, Toast.LENGTH_LONG).show();
                            break;
                        case SyncManager.SYNC_STEP_SEND_AD_SETTINGS:
                            Toast.makeText(getApplicationContext(), R.string.error_on_send_ad_settings, Toast.LENGTH_LONG).show();
                            break;
                        case SyncManager.SYNC_STEP_GET_AD_SETTINGS:
                            Toast.makeText(getApplicationContext(), R.string.error_on_get_ad_settings, Toast.LENGTH_LONG).show();
                            break;
                        case SyncManager.SYNC_STEP_GET_WORKOUT_DATA:
                            Toast.makeText(getApplicationContext(), R.string.error_on_get_workout_data, Toast.LENGTH_LONG).show();
                            break;
                        case SyncManager.SYNC_STEP_SEND_WORKOUT_DATA:
                            Toast.makeText(getApplicationContext(), R.string.error_on_send_workout_data, Toast.LENGTH_LONG).show();
                            break;
                        case SyncManager.SYNC_STEP_GET_CUSTOM_DEFAULT_ZONE:
                            Toast.makeText(getApplicationContext(), R.string.error_on_get_zones, Toast.LENGTH_LONG).show();
                            break;
                        case SyncManager.SYNC_STEP_SEND_ZONES:
                            Toast.makeText(getApplicationContext(), R.string.error_on_send_zones, Toast.LENGTH_LONG).show();
                            break;
                    }
                }
            });
        }

        @Override
        public void syncCompleted(final boolean sessionExpired) {
            MyDataSync.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A background queue that stopped on a retry starts again once the full sync
                    // is over.
                    SyncQueue.resumeQueue(getApplicationContext());
                    if (!isCancelling) {

                        // Fills the bar whatever the last status reached, since a step may not
                        // have reported its own progress.
                        progressBar.setProgress(progressBar.getMax());

                        // Marks the workout history as changed so that the next reader gets the
                        // synced data instead of a cached view.
                        WorkoutHistory.getInstance(getApplicationContext()).setChanged(true);
                        onSyncCompleted(true);
                    }

                    if (sessionExpired)
                    {
                        // NEW_TASK lets the reauthentication screen start from this runnable
                        // regardless of the activity's state. This activity itself is left as it
                        // is.
                        startActivity(new Intent(MyDataSync.this, UserReauthenticationActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                }
            });
        }

        @Override
        public void onSyncStatus(final SyncStatusObject status) {
            // Each status is logged on the calling thread before any UI update is posted.
            DebugLog.i(MyDataSync.TAG, status.getSyncActivityDesc());
            MyDataSync.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Progress moves in ninths of the maximum, in the order FULL_SYNC runs its
                    // steps: 16=0, 1=1/9, 4=2/9, 5=3/9, 31=4/9, 20=5/9, 21=6/9, 14 and 33=7/9,
                    // 11=8/9, 12=full. The division is integer, so with a max of 100 each ninth is
                    // 11: step 4 gives 22, step 11 gives 88, and step 12 jumps to 100. Steps 1, 5
                    // and 21 repeat the description of the step before them and keep its text.
                    switch (status.getSyncStep()) {
                        // A status for a step not listed below leaves both the text and the bar as
                        // they were.
                        case SyncManager.SYNC_STEP_SEND_ACCOUNT_INFO:
                            updateTextView(status.getSyncActivityDesc());
                            progressBar.setProgress(0);
                            break;
                        case SyncManager.SYNC_STEP_GET_ACCOUNT_INFO:
                            progressBar.setProgress(progressBar.getMax()/9);
                            break;
                        case SyncManager.SYNC_STEP_GET_AD_SETTINGS:
                            updateTextView(status.getSyncActivityDesc());
                            progressBar.setProgress(progressBar.getMax()/9*2);
                            break;
                        case SyncManager.SYNC_STEP_SEND_AD_SETTINGS:
                            progressBar.setProgress(progressBar.getMax()/9 * 3);
                            break;
                        case SyncManager.SYNC_STEP_GET_CUSTOM_DEFAULT_ZONE:
                            updateTextView(status.getSyncActivityDesc());
                            progressBar.setProgress(progressBar.getMax()/9*4);
                            break;
                        case SyncManager.SYNC_STEP_GET_DASHBOARDS:
                            updateTextView(status.getSyncActivityDesc());
                            progressBar.setProgress(progressBar.getMax()/9*5);
                            break;
                        case SyncManager.SYNC_STEP_GET_WORKOUT_DATA:
                            updateTextView(status.getSyncActivityDesc());
                            progressBar.setProgress(progressBar.getMax()/9*8);
                            break;
                        case SyncManager.SYNC_STEP_SEND_WORKOUT_DATA:
                            updateTextView(status.getSyncActivityDesc());
                            progressBar.setProgress(progressBar.getMax());
                            break;
                        case SyncManager.SYNC_STEP_SEND_DASHBOARDS:
                            progressBar.setProgress(progressBar.getMax()/9*6);
                            break;
                        case SyncManager.SYNC_STEP_GET_BLOOD_PRESSURE_DATA:
                        case SyncManager.SYNC_AUTHORIZED_PARTNERS:
                            updateTextView(status.getSyncActivityDesc());
                            progressBar.setProgress(progressBar.getMax()/9*7);
                            break;
                    }
                }
            });
        }
    }

    // IN-APP Purchase Methods
    @Override
    public void onBillingError(String message, int errorCode) {

    }

    @Override
    public void onRestoreError(String message, int responseCode) {

    }

    @Override
    public void onPurchaseCancelled() {

    }

    @Override
    public void onRestoreCompleted(List<Purchase> restoredItemsList) {

    }

    @Override
    public void onPurchaseComplete(String productIdentifier, String userEmail, String purchaseToken) {
        // Replaces syncManager with a new one configured as 2, so a later confirmed stop cancels
        // this purchase sync, not any earlier one. The task still runs after any earlier task on
        // the serial executor.
        syncManager = new SyncManager(getApplicationContext());
        syncManager.configure(2);
        syncTask = (SyncTask)new SyncTask().execute();
    }

    @Override
    public void subscriptionSupported(boolean subscriptionsSupported) {

    }

    @Override
    public void onSetupBillingComplete() {

    }
}
