/*
 * Shows four tabbed pages (daily, weekly, monthly, best) in a ViewPager and fills them from two
 * network requests: one for goal records and one for best records. View references are looked up
 * in setupTabs, which runs from onViewCreated and again after a configuration change, when the
 * layout is re-inflated into the same root. Results are kept in fields so a rebuilt adapter can be
 * refilled without fetching again. onResume starts both requests and onPause cancels any pending
 * one. A banner ad is rebuilt in portrait and on each tab selection, and the best page uses its
 * own ad unit.
 */
package com.elvalio.app.fragment.daily_activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.elvalio.app.R;
import com.elvalio.app.api.WeblockerResponse;
import com.elvalio.app.app.FDTheme;
import com.elvalio.app.app.ElvalioAppBuild;
import com.elvalio.app.model.best.BestActivityRecords;
import com.elvalio.app.model.goal.ActivityGoal;
import com.elvalio.app.model.goal.ActivityGoalList;
import com.elvalio.app.view.DailyActivityViewAdapter;
import com.elvalio.app.view.DailyActivityViewFragment;
import com.elvalio.kit.development.DebugLog;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DailyActivityBaseFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = "DailyActivityBaseFragment";
    /**
     * Last goal records received, pushed into a rebuilt adapter after a configuration change
     * instead of fetching again.
     */
    private List<ActivityGoal> activityGoalListRecords;
    /**
     * Last best records received, reused the same way as the goal records.
     */
    private BestActivityRecords bestActivityRecord;
    private LinearLayout adLayout;
    /**
     * Banner currently inside adLayout; setupAds removes it before adding a new one.
     */
    private AdView googleAdView;
    private LinearLayout adPlaceholder;
    private LinearLayout dailyActivityProgressBar;
    private DailyActivityViewAdapter dailyActivityViewAdapter;
    private TabLayout dailyActivityTabs;
    private ViewPager dailyActivityViewPager;
    /**
     * Selected page index, saved before a rebuild and restored on the new pager; setupAds treats 3
     * as the best page.
     */
    private int currentItem = 0;

    /**
     * Pending goal-list request, kept so onPause can cancel it.
     */
    private Call<WeblockerResponse<ActivityGoalList>> callGetActivityGoalList = null;

    public DailyActivityBaseFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_daily_activity_base, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // First setup always passes portrait whatever the device orientation, so setupAds runs on
        // the first view.
        setupTabs(view, Configuration.ORIENTATION_PORTRAIT);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // getView returns null once the view is gone, and then nothing is rebuilt; the cast needs
        // the layout root to be a ConstraintLayout.
        ConstraintLayout layout = (ConstraintLayout) getView();
        if (layout != null) {
            // Read before removeAllViews, so setupTabs can select the same page in the new pager.
            currentItem =  dailyActivityViewPager.getCurrentItem();
            layout.removeAllViews();
            // Inflates as children of the existing root, so the fragment keeps the same root view
            // while every child view is replaced.
            View.inflate(getActivity(), R.layout.fragment_daily_activity_base, layout);
            setupTabs(layout, newConfig.orientation);
            // After one second the new adapter gets the cached records, or a fresh request is sent
            // for any set not yet received.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (activityGoalListRecords != null) {
                        dailyActivityViewAdapter.setDailyRecords(activityGoalListRecords);
                    }
                    else {
                        getActivityGoalListAPI();
                    }

                    if (bestActivityRecord != null) {
                        dailyActivityViewAdapter.setBestActivityRecords(bestActivityRecord);
                    }
                    else {
                        getBestActivityRecordsAPI();
                    }

                }
            }, 1000);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivityGoalListAPI();
        getBestActivityRecordsAPI();
    }

    /**
     * Rebinds every view field to the views under the given root and builds a new adapter, so the
     * fields always refer to the latest inflated layout. In landscape, a phone clears the ad field
     * and no ad is set up; a tablet keeps the field but also skips setupAds.
     */
    private void setupTabs(View view, int orientation) {


        dailyActivityTabs = view.findViewById(R.id.daily_activity_view_tabs);
        dailyActivityViewPager = view.findViewById(R.id.daily_activity_view_pager);
        dailyActivityProgressBar = view.findViewById(R.id.daily_activity_progress);

        adLayout = view.findViewById(R.id.google_ad_view);
        adPlaceholder = view.findViewById(R.id.google_ad_placeholder);

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            DebugLog.i(TAG, "configuration changed to landscape");
            if (!getResources().getBoolean(R.bool.isTablet)) {
                googleAdView = null;
            }
        }
        else {
            DebugLog.i(TAG, "configuration changed to portrait");
            setupAds();
        }

        dailyActivityTabs.setSelectedTabIndicatorColor(FDTheme.getThemeAccentColor());

        // This order fixes the page positions at 0 to 3, which setupAds relies on when it treats
        // index 3 as the best page.
        ArrayList<DailyActivityViewFragment.VIEWTYPE> viewTypeArrayList = new ArrayList<>();
        viewTypeArrayList.add(DailyActivityViewFragment.VIEWTYPE.DAILY);
        viewTypeArrayList.add(DailyActivityViewFragment.VIEWTYPE.WEEKLY);
        viewTypeArrayList.add(DailyActivityViewFragment.VIEWTYPE.MONTHLY);
        viewTypeArrayList.add(DailyActivityViewFragment.VIEWTYPE.BEST);
        dailyActivityViewAdapter =
                new DailyActivityViewAdapter(getChildFragmentManager(), viewTypeArrayList);

        dailyActivityViewPager.setAdapter(dailyActivityViewAdapter);

        // Must follow setAdapter, because the pager has no pages to select before that.
        dailyActivityViewPager.setCurrentItem(currentItem);
        // The limit equals the page count (4), so the pager keeps every page's fragment instead of
        // recreating it on swipe.
        dailyActivityViewPager.setOffscreenPageLimit(viewTypeArrayList.size());
        dailyActivityTabs.setupWithViewPager(dailyActivityViewPager);
        // Each selection stores the index and rebuilds the banner, because the best page and the
        // other pages use different ad units.
        dailyActivityTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                currentItem = tab.getPosition();
                setupAds();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Returns early when ads are off. Otherwise it sizes the placeholder to the large-banner
     * dimensions in pixels for this context, removes any earlier banner, then creates and adds a
     * new one.
     */
    private void setupAds() {
        if (!ElvalioAppBuild.shouldShowAd(getContext())) {
            return;
        }

        adPlaceholder.setVisibility(View.VISIBLE);
        adLayout.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams lp = adPlaceholder.getLayoutParams();
        lp.height = AdSize.LARGE_BANNER.getHeightInPixels(getContext());
        lp.width = AdSize.LARGE_BANNER.getWidthInPixels(getContext());
        adPlaceholder.setLayoutParams(lp);

        if (googleAdView != null) {
            adLayout.removeView(googleAdView);
        }

        String adUnitId;
        // Index 3 is the best page; debug builds use the test unit id on every page.
        if (currentItem == 3) {
            adUnitId = ElvalioAppBuild.isDebugBuild() ? getString(R.string.admob_test_unit_id) : getString(R.string.admob_unit_id_daily_activity_best_view);
        }
        else {
            adUnitId = ElvalioAppBuild.isDebugBuild() ? getString(R.string.admob_test_unit_id) : getString(R.string.admob_unit_id_daily_activity_stats_view);
        }

        googleAdView = ElvalioAppBuild.getBannerGoogleAdView(getContext(), adUnitId);

        adLayout.addView(googleAdView);
    }

    /**
     * Hides the tabs and pager behind the progress view until a response or failure arrives.
     */
    private void getActivityGoalListAPI() {
        dailyActivityTabs.setVisibility(View.INVISIBLE);
        dailyActivityViewPager.setVisibility(View.INVISIBLE);
        dailyActivityProgressBar.setVisibility(View.VISIBLE);
        // Each call replaces the stored request, so onPause cancels only the latest one.
        callGetActivityGoalList = ActivityGoalList.WeblockerGetActivityGoalList();
        DebugLog.i(TAG, "getActivityGoalListAPI Endpoint: " + callGetActivityGoalList.request().url());

        callGetActivityGoalList.enqueue(new Callback<WeblockerResponse<ActivityGoalList>>() {
            @Override
            public void onResponse(Call<WeblockerResponse<ActivityGoalList>> call,
                                   Response<WeblockerResponse<ActivityGoalList>> response) {
                // Both requests share one progress view, so the first response or failure to arrive
                // shows the tabs and pager again.
                dailyActivityProgressBar.setVisibility(View.GONE);
                // tabs show regardless
                dailyActivityTabs.setVisibility(View.VISIBLE);
                dailyActivityViewPager.setVisibility(View.VISIBLE);
                // A non-success response only shows the views again and leaves the cached records
                // unchanged.
                if (response.isSuccessful()) {
                    DebugLog.i(TAG, "getActivityGoalListAPI Response: " + new Gson().toJson(response.body()));
                    ActivityGoalList goalList = response.body().extract();
                    // Null records keep the earlier cached list and leave the adapter as it was.
                    if (goalList.records != null) {
                        activityGoalListRecords = goalList.records;
                        dailyActivityViewAdapter.setDailyRecords(goalList.records);
                    }
                }
            }

            @Override
            public void onFailure(Call<WeblockerResponse<ActivityGoalList>> call, Throwable t) {
                DebugLog.e(TAG, "on Failure " + call);
                // Retrofit also reports a cancelled call here, so cancelling in onPause still
                // restores the views.
                dailyActivityProgressBar.setVisibility(View.GONE);
                dailyActivityTabs.setVisibility(View.VISIBLE);
                dailyActivityViewPager.setVisibility(View.VISIBLE);
            }
        });

    }


    @Override
    public void onPause() {
        super.onPause();
        // Both requests are cancelled when the fragment leaves the foreground; onResume starts
        // them again.
        if (callGetActivityGoalList != null && !callGetActivityGoalList.isCanceled()) {
            callGetActivityGoalList.cancel();
        }
        if (callGetBestActivityRecords != null && !callGetBestActivityRecords.isCanceled()) {
            callGetBestActivityRecords.cancel();
        }
    }

    /**
     * Pending best-records request, kept so onPause can cancel it.
     */
    Call<WeblockerResponse<BestActivityRecords>> callGetBestActivityRecords = null;
    private void getBestActivityRecordsAPI() {

        dailyActivityTabs.setVisibility(View.INVISIBLE);
        dailyActivityViewPager.setVisibility(View.INVISIBLE);
        dailyActivityProgressBar.setVisibility(View.VISIBLE);
        // Replaces the stored request, so only the newest one is cancelled.
        callGetBestActivityRecords = BestActivityRecords.WeblockerGetBestActivityRecords();
        DebugLog.i(TAG, "getBestActivityRecordsAPI Endpoint: " + callGetBestActivityRecords.request().url());

        callGetBestActivityRecords.enqueue(new Callback<WeblockerResponse<BestActivityRecords>>() {
            @Override
            public void onResponse(Call<WeblockerResponse<BestActivityRecords>> call,
                                   Response<WeblockerResponse<BestActivityRecords>> response) {
                // This progress view is shared with the goal-list request, so whichever finishes
                // first shows the tabs while the other may still be running.
                dailyActivityProgressBar.setVisibility(View.GONE);
                // tabs show regardless
                dailyActivityTabs.setVisibility(View.VISIBLE);
                dailyActivityViewPager.setVisibility(View.VISIBLE);
                if (response.isSuccessful()) {
                    DebugLog.i(TAG, "getBestActivityRecordsAPI Response: " + new Gson().toJson(response.body()));
                    BestActivityRecords bestActivityRecords = response.body().extract();
                    // A null result keeps the earlier cached best record and leaves the adapter as
                    // it was.
                    if (bestActivityRecords != null) {
                        bestActivityRecord = bestActivityRecords;
                        dailyActivityViewAdapter.setBestActivityRecords(bestActivityRecords);
                    }
                }
            }

            @Override
            public void onFailure(Call<WeblockerResponse<BestActivityRecords>> call, Throwable t) {
                DebugLog.e(TAG, "on Failure " + call);
                // Restores the tabs and pager without touching the cached best record.
                dailyActivityProgressBar.setVisibility(View.GONE);
                dailyActivityTabs.setVisibility(View.VISIBLE);
                dailyActivityViewPager.setVisibility(View.VISIBLE);
            }
        });

    }
}
