/*
 * Builds a workout page that shows a scrolling ticker of the last seven days' workout totals, a
 * Google medium-rectangle banner and an in-house ad web view. showOrRemoveAds decides which ad is
 * visible from the build type, premium membership, a random roll against a stored percentage and
 * whether a full sync has ever happened. When the fragment is created on the stored ad-settings
 * check-back day with a network available, it starts a background SyncManager sync. The lifecycle
 * callbacks forward resume, pause and destroy to the banner, and setOrientation reapplies the
 * visibility rules and resizes the in-house ad.
 */
package com.elvalio.app.fragment.workout.viewer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.elvalio.app.R;
import com.elvalio.app.app.ElvalioAppBuild;
import com.elvalio.app.view.ElvalioAdView;
import com.elvalio.app.view.WorkoutFragment;
import com.elvalio.app.view.WorkoutView;
import com.elvalio.app.widgets.TickerTextView;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.ads.AdSettings;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.commerce.MembershipAccess;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.network.HttpConnection;
import com.elvalio.kit.profile.PrefUtil;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.util.DateUtil;
import com.elvalio.kit.util.DensityTool;
import com.elvalio.kit.util.StringUtil;
import com.elvalio.kit.util.UnitsUtil;
import com.elvalio.kit.weblocker.SyncManager;
import com.elvalio.kit.weblocker.SyncStatusObject;
import com.elvalio.kit.workout.WSnapshot;
import com.elvalio.kit.workout.WorkoutHistory;
import com.elvalio.kit.workout.WorkoutPresenter;
import com.elvalio.kit.workout.WorkoutSummary;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

public class HistoricalAdView extends Fragment implements WorkoutFragment {
    private static final String TAG = "WorkoutAdView";
    private WorkoutPresenter workout;
    private WorkoutView.WorkoutViewListener listener;
    private ElvalioAdView elvalioAdView;
    private AdView googleAdView;
    private int seriesType;
    /**
     * Rolled once in each onCreateView and read by every later showOrRemoveAds call.
     */
    private boolean shouldShowAd;
    private TickerTextView tickerTextView;

    private SyncTask task = null;
    /**
     * -1 means no sync is running. checkAdSettingsExpirationDate sets 3, and only 2 makes SyncTask
     * show a progress dialog.
     */
    private int syncType = -1;
    private SyncManager syncManager;

    private String analyticsAppend = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any view exists, so it only uses the activity and the ad settings.
        this.checkAdSettingsExpirationDate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.workout_historical_ad, container, false);

        // display ads if: the ads_count setting pertaining to user receives random chance to display ads
        int showAdsCount = PrefUtil.getInt(requireContext(), "show_ads_count");
        // nextInt(100) yields 0 to 99 and the test is inclusive, so a count of 30 passes on 31 of
        // the 100 values, a count of 0 still passes on a roll of 0, and 99 or more always passes.
        shouldShowAd = new Random().nextInt(100) <= showAdsCount;

        String tickerText = this.generateTickerText();

        // Debug builds request the test unit so that real inventory is not used.
        String adUnitId = ElvalioAppBuild.isDebugBuild() ? getString(R.string.admob_test_unit_id) : getString(R.string.admob_unit_id_weekly_summary_view);

        // ads
        googleAdView = new AdView(getActivity());
        // The root view is cast to LinearLayout, so the inflated layout's root must be one. Index
        // 0 places the banner above the layout's own children, with a top margin of 40.0f passed
        // through DensityTool.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = DensityTool.adjustToDensity(getActivity(), 40.0f);
        googleAdView.setLayoutParams(layoutParams);
        ((LinearLayout)view).addView(googleAdView, 0);
        googleAdView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        googleAdView.setAdUnitId(adUnitId);

        AdRequest adRequest = new AdRequest.Builder().build();

        DebugLog.i(TAG, String.format("initializing ad with unit id: %s", adUnitId));

        googleAdView.loadAd(adRequest);

        googleAdView.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                DebugLog.i(TAG, "onAdLoaded()");
            }

            @Override
            public void onAdOpened() {
                DebugLog.i(TAG, "onAdOpened()");
            }

            @Override
            public void onAdClosed() {
                DebugLog.i(TAG, "onAdClosed()");
            }

        });

        tickerTextView = view.findViewById(R.id.historical_tickertextview);
        tickerTextView.setText(tickerText);
        tickerTextView.startScroll();

        elvalioAdView = view.findViewById(R.id.historical_elvalio_adview);
        elvalioAdView.initialize();
        // Returning false from shouldOverrideUrlLoading keeps link navigation inside the in-house
        // web view.
        elvalioAdView.setOnTouchListener(null);

        elvalioAdView.setWebViewClient(new WebViewClient () {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });

        // Both ad views must exist before this call, because it dereferences both.
        showOrRemoveAds();

        //no network = no ads
        if (!HttpConnection.isNetworkAvailable(getActivity())) {
            elvalioAdView.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The banner is only built in onCreateView, so these callbacks may run while it is still
        // null.
        if (googleAdView != null) {
            googleAdView.resume();
        }
    }

    @Override
    public void onPause() {
        if (googleAdView != null) {
            googleAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (googleAdView != null) {
            googleAdView.destroy();
        }
        super.onDestroy();
    }

    /**
     * The first matching rule wins. That build hides both ads, premium members see only the
     * in-house ad, and everyone else sees only the banner, which also needs the random roll and a
     * previous full sync.
     */
    private void showOrRemoveAds() {
        if (AppBuild.isBeColoradoBuild()) {
            // Completely remove the ad views for this build
            this.elvalioAdView.setVisibility(View.GONE);
            this.googleAdView.setVisibility(googleAdView.GONE);
        }

        else if (MembershipAccess.isPremiumMember(requireContext())) {
            this.elvalioAdView.setVisibility(View.VISIBLE);
            this.googleAdView.setVisibility(googleAdView.GONE);
        }
        else {
            this.elvalioAdView.setVisibility(View.GONE);
            if (!shouldShowAd || ElvalioAccount.getInstance(requireContext()).getLastFullSyncDate() == null) {
                this.googleAdView.setVisibility(googleAdView.GONE);
            }
            else {
                this.googleAdView.setVisibility(googleAdView.VISIBLE);
            }
        }
    }

    private String generateTickerText() {
        int weeklyTotalWorkouts = 0;
        float weeklyTotalCalories = 0;
        float weeklyTotalDistance = 0;

        for (WorkoutSummary workoutSummary : WorkoutHistory.getInstance(getActivity()).getAllWorkouts()) {
            // 604800 is seven days in seconds, so only workouts started within the last week are
            // counted.
            if ((DateUtil.timeIntervalSinceDate(new Date(), workoutSummary.startTime)) < 604800) {
                weeklyTotalWorkouts += 1;
                weeklyTotalCalories += workoutSummary.calories;
                weeklyTotalDistance += workoutSummary.distance;
            }
        }

        // crazy ticker text
        String workouts = getString((weeklyTotalWorkouts == 1) ? R.string.workout : R.string.workouts);
        String calories = getString(R.string.calories);
        String buildText = "";
        buildText += getString(R.string._your_weekly_stats_);
        // The five spaces after each item separate the entries as they scroll past.
        buildText += String.format(Locale.getDefault(), " %d %s     ", weeklyTotalWorkouts, workouts);
        buildText += String.format(Locale.getDefault(), "%.0f %s     ", weeklyTotalCalories, calories);

        boolean unitOfMeasureStandard = Profile.getInstance(getActivity()).isUnitOfMeasureStandard();
        // Distance is summed in miles and is only shown when above zero. It is converted for
        // metric users, and "%.2f" prints 3.456 as 3.46.
        if (weeklyTotalDistance > 0) {
            if (unitOfMeasureStandard) {
                buildText += String.format(Locale.getDefault(), "%.2f %s     ", weeklyTotalDistance, this.getString(R.string.miles));
            } else {
                buildText += String.format(Locale.getDefault(), "%.2f km     ", UnitsUtil.milesToKilometers(weeklyTotalDistance));
            }
        }

        // The weight goal is stored as a string and treated as pounds, then converted to kilograms
        // for metric users.
        float weightGoal = StringUtil.stringToFloat(Profile.getInstance(getActivity()).getWeightGoal());
        if (unitOfMeasureStandard) {
            buildText += String.format(Locale.getDefault(), "%s %.1f lbs     ", getString(R.string.target_weight), weightGoal);
        } else {
            buildText += String.format(Locale.getDefault(), "%s %.1f kg     ", getString(R.string.target_weight), UnitsUtil.poundsToKilograms(weightGoal));
        }

        return buildText;
    }

    /**
     * Check if its supposedly the next date that an ad preference set should expire
     */
    private void checkAdSettingsExpirationDate() {
        // Calendar.MONTH is zero-based, hence the +1. "#00" pads to two digits, so month 3 and day
        // 5 become "03" and "05" in a year-MM-dd string.
        Calendar cal = Calendar.getInstance();
        DecimalFormat mFormat= new DecimalFormat( "#00" );
        String date = cal.get(Calendar.YEAR) +
                "-" +
                mFormat.format(cal.get(Calendar.MONTH)+1) +
                "-" +
                mFormat.format(cal.get(Calendar.DAY_OF_MONTH));

        // The match is exact string equality with the stored check-back date, so any creation of
        // this fragment on that day with a network starts another sync.
        if (date.equals(AdSettings.getInstance(this.getActivity()).getCheckBackDate()) && HttpConnection.isNetworkAvailable(getActivity())) {
            syncType = 3;
            syncManager = new SyncManager(getActivity());
            syncManager.configure(syncType);
            task = (SyncTask) new SyncTask().execute();
        }
    }

    @Override
    public void setListener(WorkoutView.WorkoutViewListener listener) {
        this.listener = listener;
    }

    @Override
    public void setDataModel(WorkoutPresenter workout) {
        this.workout = workout;
    }

    @Override
    public void setSeriesType(int seriesType) {
        this.seriesType = seriesType;
    }

    @Override
    public void refresh() {
    }

    @Override
    public void onPaused(boolean shouldPause) {
    }

    @Override
    public void onActiveWorkoutSnapshot(WSnapshot snapshot, boolean isSnapshotFinished, boolean paintGlance) {
    }

    /**
     * When the page is selected, it reports a page view whose suffix is the in-house ad's title
     * with spaces removed, or an empty suffix if no title is available.
     */
    @Override
    public void onSelected(boolean isSelected, boolean isRestore) {
        if (isSelected) {
            String title = "";
            if (this.elvalioAdView != null && this.elvalioAdView.getTitle() != null) {
                title = this.elvalioAdView.getTitle().replace(" ", "");
            }
            DebugLog.i(TAG, "Analytics Title: " + title);
            AppAnalyticsManager.getInstance().trackPageView(String.format("/historicalAdView_%s", title));
        }
    }

    @Override
    public void setOrientation(int orientation) {
        // In landscape, the in-house ad is hidden after the visibility rules run, so it stays
        // hidden even for premium members.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.showOrRemoveAds();
            elvalioAdView.setVisibility(View.GONE);
            return;
        }
        // In portrait, the ad is made visible first, and showOrRemoveAds may then hide it again
        // according to its rules.
        elvalioAdView.setVisibility(View.VISIBLE);
        this.showOrRemoveAds();
        ViewGroup.LayoutParams ctlp = elvalioAdView.getLayoutParams();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The in-house ad's layout params are set to the full display width and half its height,
        // then setScale is called.
        ctlp.width = size.x;
        ctlp.height = (int) (size.y * .5f);
        elvalioAdView.setScale();
    }

    @Override
    public void setDaylightMode(boolean daylightGraphicsOn) {
    }

    /**
     * Runs the configured SyncManager sync off the main thread and receives its step callbacks.
     * syncCompleted resets the shared syncType so that a later sync starts from the idle value.
     */
    private class SyncTask extends AsyncTask<Void, Void, Void> implements SyncManager.SyncStepListener {

        ProgressDialog alert;

        @Override
        protected void onPreExecute() {
            // A progress dialog appears only for sync type 2, and syncCompleted dismisses it under
            // the same condition.
            if (syncType == 2) {
                alert = ProgressDialog.show(getActivity(), "Syncing Purchases", "Thank you! Your purchases are being synced with our servers.");
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // beginSyncing receives this task as its listener, so completion arrives through
            // syncCompleted rather than onPostExecute.
            syncManager.beginSyncing(this);
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... params) {
            DebugLog.i(TAG, "onProgressUpdate()");
        }

        @Override
        protected void onCancelled() {
            DebugLog.i(TAG, "Cancelled");
        }

        @Override
        public void onPostExecute(Void result) { }

        @Override
        public void syncStepComplete(SyncManager.SyncStep step, JSONObject data) {
        }

        @Override
        public void syncStepFailed(SyncManager.SyncStep step, String reason) {}

        @Override
        public void syncCompleted(boolean isSessionExpired) {
            if (syncType == 2) {
                // This matches onPreExecute, which creates the dialog only for type 2, so alert is
                // non-null here.
                alert.dismiss();
            }
            // Returns to the idle value once the sync has finished.
            syncType = -1;
            // Only a log entry is written for an expired session. No re-login or retry is started
            // here.
            if (isSessionExpired) {
                DebugLog.e(TAG, "IS SESSION EXPIRED WAS NOT HANDLED HERE");
            }
        }

        @Override
        public void onSyncStatus(SyncStatusObject status) {}

    }
}
