/*
 * Builds a settings screen that lists health data-sharing partners in categories, and refreshes
 * the partner list from the server each time the screen resumes. onResume creates a new
 * SyncManager and starts SyncTask. SyncTask shows a progress dialog, syncs on a background thread,
 * and once doInBackground returns calls loadPartnerPreferences to rebuild every category from
 * SharePartners. One shared click listener routes taps: the googlefit entry goes to its own
 * screen, the more-info entry goes to a web page, and any other key goes to the generic partner
 * link screen. The notification list preference writes its choice through to
 * HealthNotificationManager.
 */
package com.elvalio.app.activity.partners;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.elvalio.app.R;
import com.elvalio.app.activity.BasePreferenceActivity;
import com.elvalio.app.activity.WebViewActivity;
import com.elvalio.app.activity.registration.UserReauthenticationActivity;
import com.elvalio.app.model.googlefit.GoogleFitClient;
import com.elvalio.app.model.health.HealthNotificationManager;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.partners.SharePartner;
import com.elvalio.kit.partners.SharePartners;
import com.elvalio.kit.weblocker.SyncManager;
import com.elvalio.kit.weblocker.SyncStatusObject;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public class HealthPartnersActivity extends BasePreferenceActivity  {

    private final static String TAG = "HealthPartnersActivity";
    private final static String HEALTH_PARTNERS_NOTIFICATION_SETTING = "health_partners_notification_setting";
    private final static String HEALTH_PARTNERS_MORE_INFO_KEY = "health_partners_more_info";
    private final static String PARTNER_ID_BUNDLE_KEY = "partner_id_bundle_key";

    /**
     * Recreated on every reload by loadPartnerPreferences, so it always refers to the preference
     * currently in the steps category.
     */
    private ListPreference notificationPreference;
    private SyncManager syncManager;
    /**
     * Holds the dialog most recently shown by SyncTask, so onDestroy can dismiss it if the
     * activity goes away during a sync.
     */
    private ProgressDialog syncDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(R.string.partners);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Shared by every partner entry and by the more-info entry, so it dispatches only on the
     * preference key. Partner entries use their partner id as key, so any key other than googlefit
     * or the more-info key is passed on as a partner id. Returning true marks the click as
     * handled.
     */
    private Preference.OnPreferenceClickListener listener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            DebugLog.i(TAG, "onPreferenceClick: " + preference.getKey());
            String key = preference.getKey();
            if ("googlefit".equals(key)) {
                Intent intent = new Intent(HealthPartnersActivity.this, GoogleFitPartnerActivity.class);
                startActivity(intent);
            } else if (HEALTH_PARTNERS_MORE_INFO_KEY.equals(key)) {
                onPartnersInfo();
            } else {
                HealthPartnerLinkActivity.launch(HealthPartnersActivity.this, key);
            }
            return true;
        }
    };


    /**
     * Rebuilds all five categories from scratch on each call; clearing them first keeps repeated
     * resumes from duplicating entries. The checks run in a fixed order (preferred, linked, daily
     * activity, nutrition, workout), so each partner lands in at most one category, and a partner
     * that matches none is not shown. For example, a linked partner whose id is also in
     * DAILY_ACTIVITY_PARTNERS appears only under linked.
     */
    private void loadPartnerPreferences() {

        // Each of these category keys must exist in the XML from getPreferencesXMLResource, or
        // removeAll throws a NullPointerException.
        PreferenceCategory linked = (PreferenceCategory)fragment.getPreferenceManager().findPreference("linked_partners");
        linked.removeAll();

        PreferenceCategory preferred = (PreferenceCategory)fragment.getPreferenceManager().findPreference("preferred_partners");
        preferred.removeAll();

        PreferenceCategory steps = (PreferenceCategory) fragment.getPreferenceManager().findPreference("steps_daily_activity");
        steps.removeAll();

        PreferenceCategory nutrition = (PreferenceCategory)fragment.getPreferenceManager().findPreference("nutrition_partners");
        nutrition.removeAll();

        PreferenceCategory workout = (PreferenceCategory)fragment.getPreferenceManager().findPreference("workout_partners");
        workout.removeAll();

        ArrayList<SharePartner> partners = SharePartners.getInstance(this).getSharePartners();

        for (int i = 0; i < partners.size(); i++) {
            Preference preference = new Preference(this);
            SharePartner partner = partners.get(i);

            //special case for Google Fit Partner: query the GoogleFitClient for current status
            if (partner.getPartnerId().equalsIgnoreCase("googlefit")) {
                // For googlefit, the linked state comes from GoogleFitClient rather than from the
                // synced partner data, and the same flag is written to both the linked state and
                // the account-preferred state.
                partner.setLinked(GoogleFitClient.getInstance().isGoogleFitPartnerLinked());
                partner.setAccountPreferredEnabled(GoogleFitClient.getInstance().isGoogleFitPartnerLinked());
            }

            // Process all partners IDs and add them to proper preference category
            if (partner.isPreferredPartner()) {
                // Preferred partners go in the preferred category
                preference.setOnPreferenceClickListener(listener);
                preference.setTitle(partner.getDisplayName());
                // The key is the partner id, which the click listener uses to choose where to go.
                preference.setKey(partner.getPartnerId());
                // For ids that getPartnerPreferencesIcon does not map, the value 0 is passed to
                // setIcon.
                setIcon(preference, getPartnerPreferencesIcon(partner.getPartnerId()));
                preferred.addPreference(preference);
            } else if (partner.isLinked()) {
                // If the partner is linked, then add the partner to the linked category
                preference.setOnPreferenceClickListener(listener);
                preference.setTitle(partner.getDisplayName());
                preference.setKey(partner.getPartnerId());
                setIcon(preference, getPartnerPreferencesIcon(partner.getPartnerId()));
                linked.addPreference(preference);
            } else if( Arrays.asList(SharePartner.DAILY_ACTIVITY_PARTNERS).contains(partner.getPartnerId())){
                preference.setOnPreferenceClickListener(listener);
                preference.setTitle(partner.getDisplayName());
                preference.setKey(partner.getPartnerId());
                setIcon(preference, getPartnerPreferencesIcon(partner.getPartnerId()));
                steps.addPreference(preference);

            } else if( Arrays.asList(SharePartner.NUTRITION_PARTNERS).contains(partner.getPartnerId())){
                // Add all rest of the partners to their correct nutrition/workout category
                preference.setOnPreferenceClickListener(listener);
                preference.setTitle(partner.getDisplayName());
                preference.setKey(partner.getPartnerId());
                setIcon(preference, getPartnerPreferencesIcon(partner.getPartnerId()));
                nutrition.addPreference(preference);

            } else if( Arrays.asList(SharePartner.WORKOUT_PARTNERS).contains(partner.getPartnerId())){
                preference.setOnPreferenceClickListener(listener);
                preference.setTitle(partner.getDisplayName());
                preference.setKey(partner.getPartnerId());
                setIcon(preference, getPartnerPreferencesIcon(partner.getPartnerId()));
                workout.addPreference(preference);
            }
        }

        //Handle Categories dynamic show/hide
        if (linked.getPreferenceCount() == 0 && preferred.getPreferenceCount() == 0) {
            Preference preference = new Preference(this);
            preference.setTitle(getString(R.string.no_partners_linked));
            linked.addPreference(preference);

            // Empty category header
            linked.setTitle("");
            linked.setVisible(true);
        } else if (linked.getPreferenceCount() == 0) {
            linked.setVisible(false);
        } else {
            linked.setVisible(true);
            linked.setTitle(getString(R.string._active));
        }

        // Appended to the steps category on every rebuild, after any daily-activity partners.
        notificationPreference = new ListPreference(this);
        notificationPreference.setKey(HEALTH_PARTNERS_NOTIFICATION_SETTING);
        notificationPreference.setEntries(getResources().getStringArray(R.array.partners_pref_notification_entries));
        notificationPreference.setEntryValues(getResources().getStringArray(R.array.partners_pref_notification_entry_values));
        notificationPreference.setTitle(getString(R.string.pref_header_notifications));
        resizeIcon(notificationPreference);
        notificationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                DebugLog.i(TAG, "onPreferenceChange: "+newValue);
                String value = (String)newValue;
                preference.setSummary(value);
                HealthNotificationManager.getInstance().setNotificationSetting( value );
                return true;
            }
        });
        // The manager's current setting is converted with toString. It has to equal one of the
        // entry values for the list to show it as selected.
        String setting = HealthNotificationManager.getInstance().getNotificationSetting().toString();
        notificationPreference.setSummary( setting );
        notificationPreference.setValue( setting );

        steps.addPreference( notificationPreference );


        // A summary-only entry whose key sends clicks to onPartnersInfo.
        Preference preference = new Preference( this );
        preference.setKey( HEALTH_PARTNERS_MORE_INFO_KEY );
        preference.setOnPreferenceClickListener(listener);
        preference.setSummary( getString( R.string.view_results_from_your_preferred_provider_etc) );
        steps.addPreference( preference );

        preferred.setVisible(preferred.getPreferenceCount()!=0);
        // Steps is always visible at this point, because the notification and more-info entries
        // were just added to it.
        steps.setVisible(steps.getPreferenceCount()!=0);
        nutrition.setVisible(nutrition.getPreferenceCount()!=0);
        workout.setVisible(workout.getPreferenceCount()!=0);
    }

    /**
     * Maps known partner ids to drawable resources by exact, case-sensitive match, and returns 0
     * for any other id. A null id would throw in the string switch.
     */
    private int getPartnerPreferencesIcon(String partnerId) {
        int drawable =  0;
        switch (partnerId) {
            case "fitbit":
                drawable = R.drawable.partners_icon_fitbit;
                break;
            case "strava":
                drawable = R.drawable.partners_icon_strava;
                break;
            case "googlefit":
                drawable = R.drawable.partners_icon_googlefit;
                break;
            case "trainingpeaks":
                drawable = R.drawable.partners_icon_trainingpeaks;
                break;
            case "runkeeper":
                drawable = R.drawable.partners_icon_runkeeper;
                break;
            case "myfitnesspal":
                drawable = R.drawable.partners_icon_my_fitness_pal;
                break;
            case "garmin":
                drawable = R.drawable.partners_icon_garmin;
                break;

        }
        return drawable;
    }

    @Override
    public void onResume() {
        super.onResume();

        AppAnalyticsManager.getInstance().trackPageView("/healthPartners");

        syncManager = new SyncManager(this);
        syncManager.configure(10);

        // Retrieves the latest list of share partners from server
        new SyncTask().execute();
    }


    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy, so the dialog window does not outlive the activity.
        if (syncDialog != null) {
            syncDialog.dismiss();
        }
        super.onDestroy();

        AppAnalyticsManager.getInstance().finishTrackingActivity(this.getClass().getSimpleName());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Item id 0 is the one onOptionsItemSelected maps to onPartnersInfo.
        menu.add(
                Menu.NONE,
                0,
                Menu.NONE,
                getString(R.string.info)
        ).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_IF_ROOM |
                        MenuItem.SHOW_AS_ACTION_WITH_TEXT
        );

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case 0:
                onPartnersInfo();
                break;
            // Up navigation finishes the activity and returns false without calling the superclass
            // handler.
            case android.R.id.home:
                finish();
                return false;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Chooses one of two partner-info pages depending on the build check, then opens it in the
     * in-app web view under the partners-info title.
     */
    private void onPartnersInfo() {
        // Go get the href for the correct app the patron is using
        String link = "";
        if (AppBuild.isBeColoradoBuild())
            link = "https://my.app.example/promos?utm_source=android&app_name=androidapp&link=cuhpPartners";
        else
            link = "https://my.app.example/promos?utm_source=android&app_name=androidapp&link=partners";

        WebViewActivity.launch(this, getString(R.string.partners_info), link);
    }

    @Override
    protected int getPreferencesXMLResource() {
        return R.xml.health_partners;
    }

    /**
     * An inner class that reads the activity's syncManager field, so onResume must assign that
     * field before execute. Of the sync listener callbacks, only syncCompleted acts; the status
     * and step callbacks are empty.
     */
    private  class SyncTask extends AsyncTask<Void, Void, Void> implements SyncManager.SyncStepListener {

        ProgressDialog alert;

        @Override
        protected void onPreExecute() {
            alert = ProgressDialog.show(HealthPartnersActivity.this, "Syncing", getString(R.string.retrieving_partners_list));
            // Shared through the activity field so onDestroy can dismiss it.
            syncDialog = alert;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Passes itself as the step listener, so SyncManager reports back through the
            // callbacks below.
            syncManager.beginSyncing( this );
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... progress) {
            DebugLog.i(TAG, "onProgressUpdate()");
        }

        @Override
        protected void onCancelled() {
            DebugLog.i(TAG, "Cancelled");
        }

        @Override
        public void onPostExecute(final Void result ) {
            // Runs on the UI thread after doInBackground returns, which makes it the point where
            // the screen is filled.
            loadPartnerPreferences();
        }

        @Override
        public void onSyncStatus(SyncStatusObject status) {

        }

        @Override
        public void syncStepComplete(SyncManager.SyncStep step, JSONObject object) {

        }

        @Override
        public void syncStepFailed(SyncManager.SyncStep step, String msg) {

        }

        /**
         * The dialog is dismissed on both success and failure. The activity launch is posted
         * through runOnUiThread, so it works whichever thread reports completion. SyncManager
         * passes whether the session expired (code 1113); only then is reauthentication opened.
         */
        @Override
        public void syncCompleted( boolean sessionExpired ) {
            alert.dismiss();
            if( sessionExpired ){
                runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        Intent intent = new Intent( HealthPartnersActivity.this, UserReauthenticationActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });

            }
        }
    }
}
