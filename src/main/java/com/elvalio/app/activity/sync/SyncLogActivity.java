/*
 * A preference screen that shows when the workouts, profile, zones, dashboards and Google Fit data
 * were last synced, and offers tools to re-run, repair or reset syncing. One click listener sends
 * each preference key to a handler. The per-category retry handlers build a fresh SyncManager,
 * give it a numeric configuration and run it on the SyncTask background task. Google Fit instead
 * goes through ElvalioHealthClient, whose delegate supplies receivers for completion, errors and
 * status. The syncTask field keeps a second SyncManager pass from starting, and
 * refreshLastSyncDates re-reads the stored dates on resume and after each sync or reset.
 */
package com.elvalio.app.activity.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.elvalio.app.R;
import com.elvalio.app.activity.BasePreferenceActivity;
import com.elvalio.app.activity.partners.HealthPartnersActivity;
import com.elvalio.app.activity.registration.LaunchActivity;
import com.elvalio.app.activity.registration.UserReauthenticationActivity;
import com.elvalio.app.app.ElvalioAppBuild;
import com.elvalio.app.model.dashboard.Dashboard;
import com.elvalio.app.model.dashboard.DashboardList;
import com.elvalio.app.model.health.ElvalioHealthClient;
import com.elvalio.app.model.health.HealthEntryList;
import com.elvalio.app.model.preferences.ActivityTypeDefinitions;
import com.elvalio.app.model.preferences.AppDefinition;
import com.elvalio.app.model.preferences.AppPreferencesSync;
import com.elvalio.app.service.GoogleFitBackgroundJob;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.util.AlertUtil;
import com.elvalio.kit.util.DateUtil;
import com.elvalio.kit.weblocker.SyncManager;
import com.elvalio.kit.weblocker.SyncQueue;
import com.elvalio.kit.weblocker.SyncStatusObject;

import java.util.Date;

import org.json.JSONObject;

/**
 * Activity showing the last sync dates and the sync tools
 */
public class SyncLogActivity extends BasePreferenceActivity
{
    private static final String TAG = "SyncLogActivity";

    /**
     * Each key must match a preference key in R.xml.sync_log, because onCreate looks the rows up
     * with findPreference and calls methods on the result straight away, and the listener compares
     * keys against these same constants.
     */
    private static final String SYNC_NOW = "sync_now"; 
    private static final String PROFILE_SYNC = "profile_sync"; 
    private static final String ZONES_SYNC = "zones_sync"; 
    private static final String DASHBOARDS_SYNC = "dashboards_sync"; 
    private static final String WORKOUTS_SYNC = "workouts_sync"; 
    private static final String GOOGLE_FIT_SYNC = "google_fit_sync"; 
    private static final String VIEW_PARTNERS = "view_partners";
    private static final String SYNC_DATE_RESET = "sync_date_reset";
    private static final String SYNC_REPAIR = "sync_repair";
    private static final String REESTABLISH_DEVICE_ID = "reestablish_device_id";
    private static final String CLEAR_SYNC_QUEUE = "clear_sync_queue";
    private static final String MORE_INFO_ON_SYNC = "more_info_on_sync";
    private static final String UPDATE_APP_PREFERENCES = "update_app_preferences";
    private static final String RESET_APP_PREFERENCES = "reset_app_preferences";
    private static final String TRIGGER_BACKGROUND_SYNC = "trigger_background_sync";
    /**
     * This is the key of the tools category, not of a clickable row; onCreate uses it only to
     * remove the debug-only rows in release builds.
     */
    private static final String SYNC_TOOLS = "sync_tools";

    /**
     * Replaced by every retry handler before its SyncTask starts, because SyncTask.doInBackground
     * reads this field instead of receiving the manager as a parameter.
     */
    private SyncManager syncManager;
    /**
     * Non-null while a SyncManager pass is running. Retry handlers start a pass only when it is
     * null, and syncCompleted sets it back to null on the UI thread.
     */
    private SyncTask syncTask = null;
    private ElvalioAccount account;
    /**
     * A label such as "Profile" or "Repair", set by the handler that started the pass and inserted
     * into the success message shown by syncCompleted.
     */
    private String currentSyncType;

    // preference items
    private Preference syncNow;
    /**
     * These rows are kept as fields because refreshLastSyncDates rewrites their summaries; the
     * tool rows are only needed inside onCreate.
     */
    private Preference profileSync;
    private Preference zonesSync;
    private Preference dashboardsSync;
    private Preference workoutsSync;
    private Preference googleFitSync;


    /**
     * onClickListener for preference items
     */
    private Preference.OnPreferenceClickListener listener = new Preference.OnPreferenceClickListener()
    {
        @Override
        public boolean onPreferenceClick(Preference _preference)
        {
            // Dispatches on the preference key, and every branch ends by returning true, so every
            // click counts as handled.
            DebugLog.i(TAG, "onPreferenceClick: " + _preference.getKey());

            String key = _preference.getKey();

            if(SYNC_NOW.equals(key) ) {
                onSyncNow();

            } else if(PROFILE_SYNC.equals(key)) {
                onProfileRetry();

            } else if(ZONES_SYNC.equals(key)) {
                onZonesRetry();

            } else if(DASHBOARDS_SYNC.equals(key)) {
                onDashboardsRetry();

            } else if(WORKOUTS_SYNC.equals(key)) {
                onWorkoutsRetry();

            } else if(GOOGLE_FIT_SYNC.equals(key)) {
                onGoogleFitRetry();

            } else if(VIEW_PARTNERS.equals(key)){
                onViewPartners();

            } else if(SYNC_DATE_RESET.equals(key)) {
                onSyncDateReset();

            } else if(SYNC_REPAIR.equals(key)) {
                onSyncRepair();

            } else if(REESTABLISH_DEVICE_ID.equals(key)) {
                onReestablishDeviceId();

            } else if(CLEAR_SYNC_QUEUE.equals(key)) {
                onClearSyncQueue();

            } else if(TRIGGER_BACKGROUND_SYNC.equals(key)) {
                // The toast is shown before scheduling, and GoogleFitBackgroundJob.scheduleOnce
                // takes care of the timing; this screen does not wait for the job.
                Toast.makeText(SyncLogActivity.this, R.string.added_job_will_run_within_the_next_minute, Toast.LENGTH_LONG).show();
                GoogleFitBackgroundJob.scheduleOnce(SyncLogActivity.this);

            } else if(RESET_APP_PREFERENCES.equals(key)) {
                AppAnalyticsManager.getInstance().trackPageView("/resetAppPreferences");
                resetAppPreferences();
                return true;

            } else if(UPDATE_APP_PREFERENCES.equals(key)) {
                AppAnalyticsManager.getInstance().trackPageView("/updateAppPreferences");
                updateAppPreferences();
                return true;
            } else if(MORE_INFO_ON_SYNC.equals(key)){
                // The base URL for an empty path is joined with "overview/syncing", then the web
                // parameters string is appended, and the result opens with ACTION_VIEW in whatever
                // app handles the link.
                String url = DeviceConfig.getInstance(SyncLogActivity.this).getURLStringWithPath("") + "overview/syncing";
                url += DeviceConfig.getInstance(SyncLogActivity.this).getWebParamsAsString();
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                startActivity(i);
            }

            return true;
        }
    };


    @Override
    protected void onCreate(Bundle _savedInstanceState)
    {
        super.onCreate(_savedInstanceState);
        AppAnalyticsManager.getInstance(this.getApplication()).startTrackingActivity(this.getClass().getSimpleName());
        getSupportActionBar().setTitle(R.string.synchronization);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        account = ElvalioAccount.getInstance(getApplicationContext());


        // Each row gets the shared listener and a resized icon; the update, reset and more-info
        // rows further down only get the listener.
        syncNow = fragment.findPreference(SYNC_NOW);
        syncNow.setOnPreferenceClickListener(listener);
        resizeIcon(syncNow);

        profileSync = fragment.findPreference(PROFILE_SYNC);
        profileSync.setOnPreferenceClickListener(listener);
        resizeIcon(profileSync);

        zonesSync = fragment.findPreference(ZONES_SYNC);
        zonesSync.setOnPreferenceClickListener(listener);
        resizeIcon(zonesSync);

        dashboardsSync = fragment.findPreference(DASHBOARDS_SYNC);
        dashboardsSync.setOnPreferenceClickListener(listener);
        resizeIcon(dashboardsSync);

        workoutsSync = fragment.findPreference(WORKOUTS_SYNC);
        workoutsSync.setOnPreferenceClickListener(listener);
        resizeIcon(workoutsSync);

        googleFitSync = fragment.findPreference(GOOGLE_FIT_SYNC);
        googleFitSync.setOnPreferenceClickListener(listener);
        resizeIcon(googleFitSync);

        Preference viewPartners = fragment.findPreference(VIEW_PARTNERS);
        viewPartners.setOnPreferenceClickListener(listener);
        resizeIcon(viewPartners);

        Preference syncDateReset = fragment.findPreference(SYNC_DATE_RESET);
        syncDateReset.setOnPreferenceClickListener(listener);
        resizeIcon(syncDateReset);

        Preference syncRepair = fragment.findPreference(SYNC_REPAIR);
        syncRepair.setOnPreferenceClickListener(listener);
        resizeIcon(syncRepair);

        Preference reestablishDeviceId = fragment.findPreference(REESTABLISH_DEVICE_ID);
        reestablishDeviceId.setOnPreferenceClickListener(listener);
        resizeIcon(reestablishDeviceId);

        Preference clearSyncQueue = fragment.findPreference(CLEAR_SYNC_QUEUE);
        clearSyncQueue.setOnPreferenceClickListener(listener);
        resizeIcon(clearSyncQueue);

        Preference triggerBackgroundSync = fragment.findPreference(TRIGGER_BACKGROUND_SYNC);
        triggerBackgroundSync.setOnPreferenceClickListener(listener);
        resizeIcon(triggerBackgroundSync);

        Preference updateAppPreferences = fragment.findPreference(UPDATE_APP_PREFERENCES);
        updateAppPreferences.setOnPreferenceClickListener(listener);

        Preference resetAppPreferences = fragment.findPreference(RESET_APP_PREFERENCES);
        resetAppPreferences.setOnPreferenceClickListener(listener);

        Preference moreInfoOnSync = fragment.findPreference(MORE_INFO_ON_SYNC);
        moreInfoOnSync.setOnPreferenceClickListener(listener);

        // show only in debug mode
        if (!ElvalioAppBuild.isDebugBuild()) {
            PreferenceCategory syncTools = (PreferenceCategory) fragment.findPreference(SYNC_TOOLS);
            syncTools.removePreference(fragment.findPreference(REESTABLISH_DEVICE_ID));
            syncTools.removePreference(fragment.findPreference(TRIGGER_BACKGROUND_SYNC));
        }


        // Writes every dashboard's JSON to DebugLog; this has no effect on the screen.
        for (Dashboard dashboard : DashboardList.getDashboards()) {
            DebugLog.i(TAG, JSONUtils.toString(dashboard.toJson(), 3));
        }
    }

    @Override
    protected int getPreferencesXMLResource() {
        // The XML resource supplies every row whose key is declared above.
        return R.xml.sync_log;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppAnalyticsManager.getInstance().trackPageView("/syncLog");
        // Refreshing here means summaries are up to date when the user comes back from MyDataSync
        // or another screen that may have synced.
        refreshLastSyncDates();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the Google Fit delegate so its receivers no longer act for this activity after
        // it is gone, even when the user left during a sync.
        ElvalioHealthClient.removeDelegate(healthClientDelegate);
        AppAnalyticsManager.getInstance().finishTrackingActivity(this.getClass().getSimpleName());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem _item)
    {
        switch (_item.getItemId())
        {
            // The Up button just finishes this screen instead of going up the parent chain.
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                finish();
                return false;
            default:
                break;
        }
        return super.onOptionsItemSelected(_item);
    }


    /**
     * Reads each last-sync string from the account, parses it as a UTC date-time and formats it
     * into R.string.last_sync_date. Any category whose date is null keeps whatever summary it had
     * before, from the XML or an earlier call.
     */
    void refreshLastSyncDates()
    {
        // With no workout date only the sync-now row is marked here, and the profile, zones,
        // dashboards and Google Fit rows are still filled below.
        if( account.getLastSyncDateForWorkout() == null ) {
            syncNow.setSummary(getString(R.string.account_has_not_been_synced_yet));
        } else {
            String text = account.getLastSyncDateForWorkout();
            String date;

            // The epoch timestamp is taken as a reset marker, so the row says the date was reset
            // instead of showing a 1970 date.
            if ( text.equals("1970-01-01T00:00:00") ) {
                date = getString(R.string.sync_date_has_been_reset);

            } else {
                date = String.format(getString(R.string.last_sync_date), DateUtil.dateFromUTCDateTimeString(text).toString());
            }

            syncNow.setSummary( date );
            // The workouts row reuses the same text as the sync-now row, since both come from the
            // workout sync date.
            workoutsSync.setSummary( date );
        }

        if( account.getLastSyncDateForAccount() != null ) {
            String text = account.getLastSyncDateForAccount();
            String date = String.format(getString(R.string.last_sync_date), DateUtil.dateFromUTCDateTimeString(text).toString());
            profileSync.setSummary( date );
        }

        if( account.getLastSyncDateForZones() != null ) {
            String text = account.getLastSyncDateForZones();
            String date = String.format(getString(R.string.last_sync_date), DateUtil.dateFromUTCDateTimeString(text).toString());
            zonesSync.setSummary( date );
        }

        if( account.getLastSyncDateForDashboards() != null ) {
            String text = account.getLastSyncDateForDashboards();
            String date = String.format(getString(R.string.last_sync_date), DateUtil.dateFromUTCDateTimeString(text).toString());
            dashboardsSync.setSummary( date );
        }

        // Google Fit
        Date d = HealthEntryList.getInstance().getLastSync();
        if( d == null ) {
            d = HealthEntryList.getInstance().getDefaultLastSync();
        }

        String s = DateUtil.formatDateUTC(d);
        Date ds = DateUtil.dateFromUTCDateTimeString(s);

        String gfSumm = String.format(getString(R.string.last_sync_date), ds.toString());
        // The threshold matches the default that onSyncDateReset stores (1403679600 seconds). A
        // date at exactly 1403679600 gives 1403679600 <= 1403679600 and shows "All History"; one
        // second later the formatted date is shown.
        if( (d.getTime() / 1000) <= 1403679600 ) {  // not later than the default sync start
            gfSumm = "All History";
        }

        googleFitSync.setSummary(gfSumm);
    }




    /**
     * Unregistered users are sent to registration. Registered users get the separate MyDataSync
     * screen instead of a SyncTask run here, so syncTask is not involved.
     */
    public void onSyncNow()
    {
        DebugLog.i(TAG, "onSyncNow()");

        if( !account.hasRegistered() ) {
            sendUserToRegistration();
        } else {
            final Intent intent = new Intent(SyncLogActivity.this, MyDataSync.class);
            startActivity(intent);
        }
    }


    /**
     * The pattern for every SyncManager retry: a new manager, a configure value, a label, then a
     * new SyncTask. A tap while syncTask is still non-null does nothing, with no message.
     */
    public void onProfileRetry()
    {
        DebugLog.i(TAG, "onProfileRetry()");

        if( !account.hasRegistered() ) {
            sendUserToRegistration();
        } else {
            if( syncTask == null) {
                syncManager = new SyncManager(this.getApplicationContext());
                syncManager.configure( 1 );
                currentSyncType = "Profile";

                syncTask = new SyncTask();
                syncTask.execute();
            }
        }
    }


    /**
     * Same flow as onProfileRetry, with configure value 4 and the "Zones" label.
     */
    public void onZonesRetry()
    {
        DebugLog.i(TAG, "onZonesRetry()");

        if( !account.hasRegistered() ) {
            sendUserToRegistration();
        } else {
            if( syncTask == null) {
                syncManager = new SyncManager(this.getApplicationContext());
                syncManager.configure( 4 );
                currentSyncType = "Zones";

                syncTask = new SyncTask();
                syncTask.execute();
            }
        }
    }


    /**
     * Same flow as onProfileRetry, with configure value 7 and the "Dashboards" label.
     */
    public void onDashboardsRetry()
    {
        DebugLog.i(TAG, "onDashboardsRetry()");

        if( !account.hasRegistered() ) {
            sendUserToRegistration();
        } else {
            if( syncTask == null) {
                syncManager = new SyncManager(this.getApplicationContext());
                syncManager.configure( 7 );
                currentSyncType = "Dashboards";

                syncTask = new SyncTask();
                syncTask.execute();
            }
        }
    }


    /**
     * Same flow as onProfileRetry, with configure value 5 and the "Workouts" label.
     */
    public void onWorkoutsRetry()
    {
        DebugLog.i(TAG, "onWorkoutsRetry()");

        if( !account.hasRegistered() ) {
            sendUserToRegistration();
        } else {
            if( syncTask == null) {
                syncManager = new SyncManager(this.getApplicationContext());
                syncManager.configure( 5 );
                currentSyncType = "Workouts";

                syncTask = new SyncTask();
                syncTask.execute();
            }
        }
    }


    /**
     * Google Fit does not use SyncTask or the syncTask guard; after the registration check it asks
     * for confirmation first.
     */
    public void onGoogleFitRetry()
    {
        DebugLog.i(TAG, "onGoogleFitRetry()");

        if( !account.hasRegistered() ) {
            sendUserToRegistration();

        } else {
            uploadGoogleFitStep();
        }
    }


    public void onViewPartners()
    {
        DebugLog.i(TAG, "onViewPartners()");

        Intent intent = new Intent(SyncLogActivity.this, HealthPartnersActivity.class);
        startActivity(intent);
    }


    /**
     * Only the workout and dashboard dates are reset on the account; the profile and zones dates
     * keep their values. No registration check or network call is made.
     */
    public void onSyncDateReset()
    {
        DebugLog.i(TAG, "onResetLastSyncDate()");

        account.resetLastSyncDateForWorkout();
        account.resetLastSyncDateForDashboards();

        HealthEntryList.getInstance().clear();
        // Stores 1403679600 seconds times 1000 as milliseconds, the same instant
        // refreshLastSyncDates compares against, so after save the Google Fit row reads "All
        // History".
        HealthEntryList.getInstance().setDefaultLastSync( new Date(1403679600L * 1000) );
        HealthEntryList.getInstance().save();

        // Refreshing right away makes the sync-now row show the reset text without waiting for
        // onResume.
        refreshLastSyncDates();
    }


    /**
     * Same flow as onProfileRetry, with configure value 6 and the "Repair" label.
     */
    public void onSyncRepair()
    {
        DebugLog.i(TAG, "onSyncRepair()");

        if( !account.hasRegistered() ) {
            sendUserToRegistration();

        } else {
            if( syncTask == null) {
                syncManager = new SyncManager(this.getApplicationContext());
                syncManager.configure( 6 );
                currentSyncType = "Repair";

                syncTask = new SyncTask();
                syncTask.execute();
            }
        }
    }

    /**
     * The queue is cleared with no confirmation and no refresh of the summaries.
     */
    public void onClearSyncQueue()
    {
        DebugLog.i(TAG, "onClearSyncQueue()");
        SyncQueue.getInstance(this);
        SyncQueue.clearQueue();
    }

    /**
     * Opens the reauthentication screen with FLAG_ACTIVITY_NEW_TASK, the same launch that
     * syncCompleted uses when the session has expired.
     */
    public void onReestablishDeviceId()
    {
        DebugLog.i(TAG, "onReestablishDeviceId");

        Intent intent = new Intent(SyncLogActivity.this, UserReauthenticationActivity.class);
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Reset all app preferences to default values and then sync custom values
     */
    private void resetAppPreferences()
    {
        DebugLog.i(TAG, "resetAppPreferences");

        // A progress dialog appears on the UI thread. The background step clears custom
        // preferences and only then syncs defaults, stopping at the first failure. On success the
        // cached ActivityTypeDefinitions and AppDefinition are cleared as well.
        AsyncTask task = new AsyncTask<Object, Object, Boolean>()
        {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                AlertUtil.showProgress(SyncLogActivity.this, getString(R.string.clearing_preferences), getString(R.string.please_wait_));
            }

            @Override
            protected Boolean doInBackground(Object... _objects) {
                boolean success;

                success = AppPreferencesSync.onClearCustomAppPreferences();
                if( !success ) {
                    return false;
                }

                success = AppPreferencesSync.syncDefaultPreferences();
                if( !success ) {
                    return false;
                }

                return success;
            }

            @Override
            protected void onPostExecute(Boolean _result) {
                super.onPostExecute(_result);
                AlertUtil.dismissProgress();

                if( _result ) {
                    ActivityTypeDefinitions.getInstance().clear();
                    AppDefinition.getInstance().clear();

                    AlertUtil.show(SyncLogActivity.this, getString(R.string.success), getString(R.string.preferences_have_been_reset), null);

                } else {
                    AlertUtil.show(SyncLogActivity.this, getString(R.string.error), getString(R.string.please_try_again), null);
                }
            }
        };

        task.execute();
    }


    /**
     * Re-sync all app preferences maintaining any existing values
     */
    private void updateAppPreferences()
    {
        // Unlike resetAppPreferences, this only syncs defaults and leaves the cached
        // ActivityTypeDefinitions and AppDefinition untouched, so custom values stay in place.
        AsyncTask task = new AsyncTask<Object, Object, Boolean>()
        {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                AlertUtil.showProgress(SyncLogActivity.this, getString(R.string.checking_for_updates), getString(R.string.please_wait_));
            }

            @Override
            protected Boolean doInBackground(Object... _objects) {
                boolean success;

                success = AppPreferencesSync.syncDefaultPreferences();
                if( !success ) {
                    return false;
                }

                return success;
            }

            @Override
            protected void onPostExecute(Boolean _result) {
                super.onPostExecute(_result);
                AlertUtil.dismissProgress();

                if( _result ) {
                    AlertUtil.show(SyncLogActivity.this, getString(R.string.success), getString(R.string.updated_preferences_to_v), null);

                } else {
                    AlertUtil.show(SyncLogActivity.this, getString(R.string.error), getString(R.string.please_try_again_later), null);
                }
            }
        };

        task.execute();
    }


    /**
     * The toast explains the redirect, and LaunchActivity opens on top of this screen without
     * finishing it.
     */
    void sendUserToRegistration()
    {
        Toast.makeText(this, R.string.register_for_free_to_use_backup_syncing, Toast.LENGTH_LONG).show();

        Intent intent = new Intent(this, LaunchActivity.class);
        startActivity(intent);
    }


    //
    //  Google Fit
    //
    private void uploadGoogleFitStep()
    {
        // Only the positive button goes on to uploadGoogleFit; cancel just closes the dialog.
        AlertUtil.showWithCancel(this,
                getString(R.string.google_fit_synchronization),
                getString(R.string.sync_google_fit_for_all_supported_health_metrics_etc),
                getString(R.string.lets_do_it),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int whichButton) {
                        dlg.dismiss();
                        uploadGoogleFit();
                    }
                },
                getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int whichButton) {
                        dlg.dismiss();
                    }
                });
    }



    private void uploadGoogleFit()
    {
        // The "Continue in background" button only closes the dialog. The sync keeps running and
        // the delegate stays registered, so completion still refreshes the summaries while this
        // activity exists.
        AlertUtil.showProgressWithCancel(this,
                getString(R.string.google_fit_sync),
                getString(R.string.please_wait_),
                "Continue in background",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int whichButton) {
                        dlg.dismiss();
                    }
                });

        // The delegate is registered before fullSync starts, so its receivers are in place for any
        // broadcast the sync sends.
        ElvalioHealthClient.addDelegate(healthClientDelegate);
        ElvalioHealthClient.fullSync();
    }

    /**
     * Runs on the UI thread from the completion receiver. It closes the progress dialog, detaches
     * the delegate and updates the Google Fit summary.
     */
    private void onUploadComplete()
    {
        AlertUtil.dismissProgress();
        ElvalioHealthClient.removeDelegate(healthClientDelegate);

        refreshLastSyncDates();
    }

    /**
     * ElvalioHealthClient asks the delegate for one receiver each for completion, error and
     * status. Each receiver posts its work through runOnUiThread before touching dialogs or
     * preference rows.
     */
    private ElvalioHealthClient.ElvalioHealthClientDelegate healthClientDelegate = new ElvalioHealthClient.ElvalioHealthClientDelegate()
    {
        @Override
        public BroadcastReceiver healthClientSyncCompleted() {
            return onCompletedBroadcastReceiver;
        }

        @Override
        public BroadcastReceiver healthClientSyncError() {
            return onErrorBroadcastReceiver;
        }

        @Override
        public BroadcastReceiver healthClientSyncStatus() {
            return onStatusBroadcastReceiver;
        }


        private BroadcastReceiver onCompletedBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context _context, Intent _intent)
            {
                SyncLogActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onUploadComplete();
                    }
                });
            }
        };


        private BroadcastReceiver onErrorBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context _context, Intent _intent)
            {
                SyncLogActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        AlertUtil.dismissProgress();
                        ElvalioHealthClient.removeDelegate(healthClientDelegate);

                        // The progress dialog is dismissed and the delegate removed in every case,
                        // but the error alert is shown only if the activity is neither finishing
                        // nor destroyed.
                        boolean resumed = !SyncLogActivity.this.isFinishing() && !SyncLogActivity.this.isDestroyed();
                        if( resumed ) {
                            AlertUtil.show(
                                    SyncLogActivity.this,
                                    getString(R.string.error),
                                    getString(R.string.tap_menu_sync_to_try_again),
                                    null);
                        }
                    }
                });
            }
        };


        private BroadcastReceiver onStatusBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context _context, final Intent _intent)
            {
                SyncLogActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Replaces the progress dialog's message with the "status" extra from each
                        // status broadcast.
                        AlertUtil.updateProgressMessage( _intent.getStringExtra("status") );
                    }
                });
            }
        };
    };


    /**
     * Runs one SyncManager pass configured by a retry handler. Step results and status updates are
     * logged or ignored, a failed step is remembered, and only syncCompleted changes the screen.
     */
    private class SyncTask
            extends AsyncTask<Void, Void, Void>
            implements SyncManager.SyncStepListener
    {
        /**
         * Set from whatever thread SyncManager reports failures on and read on the UI thread in
         * syncCompleted, hence volatile. Each pass uses a new SyncTask, so the flag covers one
         * pass, and a single failed step makes the whole pass report an error.
         */
        private volatile boolean stepFailed = false;

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the progress dialog is up before any
            // SyncManager callback can dismiss it.
            AlertUtil.showProgress(SyncLogActivity.this, getString(R.string.synching), getString(R.string.please_wait_));
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // Passes this task as the step listener. The end of the pass is signaled through
            // syncCompleted, not onPostExecute, which is not overridden here.
            syncManager.beginSyncing(this);
            return null;
        }

        @Override
        public void syncStepComplete(SyncManager.SyncStep _step, JSONObject _responseObject)
        {
            DebugLog.i(TAG, "syncStepComplete()");
        }

        @Override
        public void syncStepFailed(SyncManager.SyncStep _step, String _errorMessage)
        {
            DebugLog.i(TAG, "syncStepFailed(): " + _errorMessage);
            stepFailed = true;
        }

        /**
         * Status updates are ignored, so the progress dialog keeps its original message for the
         * whole pass.
         */
        @Override
        public void onSyncStatus(SyncStatusObject _status)
        {

        }

        @Override
        public void syncCompleted(final boolean _isSessionExpired)
        {
            DebugLog.i(TAG, "syncCompleted()");

            SyncLogActivity.this.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    AlertUtil.dismissProgress();
                    // Cleared before any dialog logic, so a new retry can start even when the
                    // activity is finishing and no alert is shown.
                    syncTask = null;

                    boolean resumed = !SyncLogActivity.this.isFinishing() && !SyncLogActivity.this.isDestroyed();
                    if( resumed && stepFailed ) {
                        AlertUtil.show(SyncLogActivity.this, getString(R.string.error), getString(R.string.please_try_again), null);
                    } else if( resumed ) {
                        AlertUtil.show(SyncLogActivity.this, getString(R.string.sync_complete), String.format(getString(R.string.account_successfully_synced), currentSyncType), null);
                    }

                    // Summaries refresh after every pass, whether it succeeded or failed.
                    refreshLastSyncDates();

                    // When SyncManager reports an expired session, the reauthentication screen
                    // opens after the result alert.
                    if( _isSessionExpired ) {
                        Intent intent = new Intent(SyncLogActivity.this, UserReauthenticationActivity.class);
                        SyncLogActivity.this.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                }
            });
        }
    }
}
