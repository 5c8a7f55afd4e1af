/*
 * Builds a tabbed, swipeable set of workout screens whose pages depend on whether a workout is
 * live or being reviewed afterwards. setup asks createViews for an ordered list of WorkoutFragment
 * view-type codes, hands that list to a WorkoutViewAdapter, adds one tab title per code and
 * attaches the pager. createViews picks pages in live mode from enabled sensors, activity config
 * and dashboard settings, and in historical mode from the data the recorded workout holds;
 * membership gates many pages in both. The presenter and listener must be set before setup,
 * because createViews reads the presenter and the adapter receives both when it is built.
 * createViews also records dataMode and startPage, which refreshTabs and setup read afterwards.
 */
package com.elvalio.app.view;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.elvalio.app.R;
import com.elvalio.app.app.ActivityConfig;
import com.elvalio.app.app.Config;
import com.elvalio.app.app.FDTheme;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.app.model.dashboard.Dashboard;
import com.elvalio.app.model.dashboard.DashboardList;
import com.elvalio.kit.commerce.MembershipAccess;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.profile.WorkoutProfile;
import com.elvalio.kit.sensors.SensorList;
import com.elvalio.kit.video.CurrentVideo;
import com.elvalio.kit.workout.ActiveWorkout;
import com.elvalio.kit.workout.WorkoutManager;
import com.elvalio.kit.workout.WorkoutPresenter;
import com.elvalio.kit.workout.WorkoutType;
import com.elvalio.kit.workout.WorkoutTypeDef;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class WorkoutView extends RelativeLayout {

    /**
     * Live and historical each have a branch in createViews; DATAMODE_RESULTS has none, so in that
     * mode the page list comes back empty.
     */
    public final static int DATAMODE_LIVE = 0;
    public final static int DATAMODE_HISTORICAL = 1;
    public final static int DATAMODE_RESULTS = 2;

    private static final String TAG = "WorkoutView";

    /**
     * Compared with a strict greater-than, so four tabs stay in the default mode and five or more
     * switch to scrollable.
     */
    private final static int MAXIMUM_TABS_BEFORE_SCROLL_ENABLED = 4;

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private WorkoutViewAdapter viewAdapter;
    /**
     * View-type codes in page order, so entry i is both pager page i and tab i; rebuilt on every
     * setup.
     */
    private ArrayList<Integer> layouts;
    /**
     * Written by createViews during setup and read by refreshTabs, so tab colours follow the most
     * recent setup call.
     */
    private int dataMode;
    /**
     * Only the historical branch of createViews writes this; setup uses it as the first page for
     * every mode except live.
     */
    private int startPage;
    /**
     * Read throughout createViews (PST routine check, indoor flag, recorded data checks), so it
     * must be set before setup.
     */
    private WorkoutPresenter workout;
    private WorkoutViewListener listener;
    /**
     * Filled only when getEnabledDashboards is called; nothing else in this class reads it.
     */
    public List<Dashboard> enabledDashboards;
    /**
     * Daylight setting last applied to the tabs, kept so refreshDaylightModeIfChanged can skip
     * recolouring when the profile value has not changed.
     */
    private boolean daylightModeEnabled;

    /**
     * Callbacks handed to the adapter in setup; this view only stores and passes them on and never
     * calls them itself.
     */
    public interface WorkoutViewListener {
        void startNewLapWithLapType(int lapType);
        void onDeleteWorkout();
        void onDeletePicture(int imageResourceId);
        void onRefreshViews();
    }

    public WorkoutView(Context context) {
        super(context);

        // Inflating with attachToRoot set to true makes the layout's children children of this
        // RelativeLayout, which is what lets findViewById below find the tabs and pager.
        LayoutInflater.from(context).inflate(R.layout.workout_view, this, true);

        tabLayout = (TabLayout) findViewById(R.id.workout_view_tabs);
        viewPager = (ViewPager) findViewById(R.id.workout_view_pager);
    }

    public WorkoutView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Same inflation as the one-argument constructor, used when the view is created from XML
        // with attributes.
        LayoutInflater.from(context).inflate(R.layout.workout_view, this, true);

        tabLayout = (TabLayout) findViewById(R.id.workout_view_tabs);
        viewPager = (ViewPager) findViewById(R.id.workout_view_pager);
    }

    /**
     * Landscape hides the tab strip, and any other orientation shows it. The adapter is only told
     * once setup has created it; before that only the tab visibility changes.
     */
    public void setOrientation(int orientation) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            tabLayout.setVisibility(GONE);
        else
            tabLayout.setVisibility(VISIBLE);

        if (viewAdapter != null)
            viewAdapter.setOrientation(orientation);
    }

    /**
     * The context must be an AppCompatActivity because its support FragmentManager is taken by a
     * cast. Calling setup again rebuilds the pages from scratch for the new workout definition and
     * mode.
     */
    public void setup(WorkoutTypeDef workoutDef, int dataMode) {

        DebugLog.i(TAG, "setup()");

        // Clears tabs from any earlier setup so repeated calls do not stack duplicate titles.
        tabLayout.removeAllTabs();

        // Create the views
        layouts = createViews(workoutDef, dataMode);

        // Setup the viewpager with the adapter
        FragmentManager fm = ((AppCompatActivity)getContext()).getSupportFragmentManager();
        // The adapter receives the layouts list from createViews, which must run first so that it
        // also sets dataMode and startPage before refreshTabs and the first-page choice below.
        viewAdapter = new WorkoutViewAdapter(fm, viewPager, layouts, dataMode);
        viewAdapter.setWorkoutPresenter(workout);
        viewAdapter.setWorkoutViewListener(listener);

        // Setup the page titles of the adapter
        for (int i=0; i<layouts.size(); i++) {
            // The title depends on both the view-type code and its position, so two pages of the
            // same type can get different titles.
            int layout = layouts.get(i);

            // Create the tab title
            TabLayout.Tab tab = tabLayout
                    .newTab()
                    .setText(viewAdapter.getPageTitleByLayoutType(layout, i, workoutDef.getWorkoutType(), workout, dataMode));
            tabLayout.addTab(tab, i);
        }

        // Enable scrollable mode when there are more than 4 tabs
        int sections = layouts.size();
        // For example, a live workout with video, two custom stats pages, lap and map gives five
        // sections, so the tabs become scrollable.
        if (sections > MAXIMUM_TABS_BEFORE_SCROLL_ENABLED)
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        // Setup the tab colors
        refreshTabs();

        // Setup the viewpager with the adapter
        viewPager.setAdapter(viewAdapter);
        // The limit equals the page count, so no page is torn down while swiping; with six layouts
        // all six stay alive.
        viewPager.setOffscreenPageLimit(layouts.size());

        // Live mode starts on the first view, other modes on the start page
        int firstPage = 0;
        // Historical mode starts on startPage, which is 1 or the splits index; live always opens
        // on page 0, the video page if there is one.
        if (dataMode != WorkoutView.DATAMODE_LIVE)
            firstPage = startPage;

        // The second argument requests a smooth scroll to the chosen page.
        viewPager.setCurrentItem(firstPage, true);

        // Setup the tabs
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Runs after createViews has stored dataMode, so on each setup the colouring matches the
     * current mode. The indicator always takes the theme accent; text and background colours are
     * only changed in live mode.
     */
    public void refreshTabs() {

        int accentColor = FDTheme.getThemeAccentColor();

        if (dataMode == DATAMODE_LIVE) {
            // Caching the applied value here is what refreshDaylightModeIfChanged compares
            // against; outside live mode the cache is not updated.
            daylightModeEnabled = Profile.getInstance(getContext()).isDaylightEnabled();

            int white = ContextCompat.getColor(getContext(), R.color.elvalio_white);
            int black = ContextCompat.getColor(getContext(), R.color.elvalio_black);

            // Tab text contrasts with the background; the selected tab uses the theme color
            int textColors = daylightModeEnabled ? black : white;

            // In daylight mode, we flip the background color
            int backgroundColor = daylightModeEnabled ? white : black;

            // The first colour is for unselected tabs and the second for the selected tab, so the
            // active tab reads in the accent colour.
            tabLayout.setTabTextColors(textColors, accentColor);
            tabLayout.setBackgroundColor(backgroundColor);
        }
        tabLayout.setSelectedTabIndicatorColor(accentColor);
    }

    public void refreshDaylightModeIfChanged() {
        // Reads the profile afresh and recolours only when it differs from the cached value, so
        // repeated calls without a setting change cost one lookup.
        boolean daylightEnabled = Profile.getInstance(getContext()).isDaylightEnabled();

        if (daylightModeEnabled != daylightEnabled)
            refreshTabs();
    }

    /**
     * Needs setup to have run, since the adapter is fetched from the pager and is null before
     * then.
     */
    public void refreshAllViews() {
        refreshDaylightModeIfChanged();
        getViewPagerAdapter().refreshAllViews();
    }


    //region layout helpers
    private ArrayList<Integer> createViews(WorkoutTypeDef workoutDef, int dataMode) {

        // Replaces the layouts field and also records dataMode, so refreshTabs sees the new mode
        // right after this call.
        layouts = new ArrayList<>();
        this.dataMode = dataMode;

        // Computed once and reused for every premium-only page below.
        boolean isPremiumMember = MembershipAccess.isLegacyOrPremiumMember(ElvalioApplication.get());

        if (dataMode == DATAMODE_LIVE) {
            SensorList sensors = SensorList.getInstance(getContext());
            ActivityConfig c = Config.activityConfig(workoutDef.getWorkoutType());
            CurrentVideo currentVideo = new CurrentVideo(getContext(), workoutDef.getWorkoutType());

            // Taken from the WorkoutManager singleton and read only by the video check below.
            ActiveWorkout activeWorkout = WorkoutManager.getInstance().getActiveWorkout();

            // Video
            if ((c.isVideoViewDashboard()
                    && !activeWorkout.isRoutine
                    && currentVideo.getCurrentVideoId() != null && MembershipAccess.isPremiumMember(getContext()))
                    || (activeWorkout.isRoutine
                    && !activeWorkout.getVideoUrl().isEmpty() && !activeWorkout.getVideoType().isEmpty())) {

                // Added before any other page, so the video is page 0 when it qualifies. That
                // happens for a non-routine workout whose config allows a video dashboard, with a
                // current video id and premium membership, or for a routine whose video URL and
                // video type are both non-empty.
                layouts.add(WorkoutFragment.VIEWTYPE_VIDEO);
            }

            // If workout is PST, then return only the PST dashboard
            if (workout.getRoutineDef() != null && workout.getRoutineDef().getName().equals("PST Assessment")) {
                // A live PST Assessment routine stops here, so the list is either [VIDEO, STATS]
                // or just [STATS].
                layouts.add(WorkoutFragment.VIEWTYPE_STATS);
                return layouts;
            }

            // Skip prebuilt dashboards
            List<Dashboard> customDashboards = DashboardList.getEnabledCustomDashboards(workoutDef.getWorkoutType());
            // Adds one stats page per enabled custom dashboard that is not prebuilt; three enabled
            // dashboards with one prebuilt give two stats pages.
            for (Dashboard dashboard : customDashboards) {
                if (dashboard.isPrebuilt()) {
                    continue;
                }

                layouts.add(WorkoutFragment.VIEWTYPE_STATS);
            }


            //------------------------------------------------------
            // Show the lap screen next to the rest of the dashboards
            //------------------------------------------------------
            WorkoutProfile workoutProfile = WorkoutProfile.getInstance(getContext(), workoutDef.getWorkoutType());
            // The lap page sits straight after the stats pages when the per-type workout profile
            // turns it on.
            if (workoutProfile.isLapScreenOn())
                layouts.add(WorkoutFragment.VIEWTYPE_LAP);

            //--------
            // Power
            //--------
            if (sensors.isPowerSensorEnabled()) {
                // A power chart needs a power sensor, a bike/spin definition and a PowerChart
                // dashboard that exists and is enabled for this type; a missing dashboard just
                // skips the page.
                if (workoutDef.isWorkoutTypeDefinitionBikeSpin()) {
                    Dashboard powerDashboard = DashboardList.getDashboardByTempId(Dashboard.Keys.PowerChart.toString());
                    if (powerDashboard != null) {
                        if (powerDashboard.isEnabled(workoutDef.getWorkoutType()))
                            layouts.add(WorkoutFragment.VIEWTYPE_POWER_CHART);
                    }
                }
            }

            //--------
            // Heart
            //--------
            if (sensors.isHeartSensorEnabled()) {

                // The heart chart only needs the heart sensor plus an enabled HeartChart
                // dashboard, with no workout-type restriction.
                Dashboard heartDashboard = DashboardList.getDashboardByTempId(Dashboard.Keys.HeartChart.toString());
                if (heartDashboard != null) {
                    if (heartDashboard.isEnabled(workoutDef.getWorkoutType()))
                        layouts.add(WorkoutFragment.VIEWTYPE_BPM_CHART);
                }
            }

            //-------
            // Map
            //------
            Dashboard mapDashboard;
            // The map needs GPS enabled in settings and on the phone and an outdoor workout. SPIN
            // and the type codes -3 and -2 are then excluded before the Map dashboard is looked
            // up.
            if (sensors.isGPSSensorEnabledInSettingsAndPhone()
                    && !workout.isLocationIndoors()) {

                if ((workoutDef.getWorkoutType() == WorkoutType.SPIN) ||
                            (workoutDef.getWorkoutType() == -3) ||
                            (workoutDef.getWorkoutType() == -2)) {
                    // Do not show the GPS map for these workout types
                } else {
                    mapDashboard = DashboardList.getDashboardByTempId(Dashboard.Keys.Map.toString());

                    if (mapDashboard != null) {
                        if (mapDashboard.isEnabled(workoutDef.getWorkoutType()))
                            layouts.add(WorkoutFragment.VIEWTYPE_MAP);
                    }
                }
            }

            //-------
            // Pace
            //-------
            if (sensors.isGPSSensorEnabledInSettingsAndPhone() || sensors.isSpeedSensorEnabled() || sensors.isFootPodSensorEnabled()) {
                // A run/walk/hike definition gets a pace chart, and otherwise a speed-trackable
                // one gets a speed chart; the else-if means at most one of the two is added.
                if (c.isSpeedGraphDashboard()) {
                    if (workoutDef.isWorkoutTypeDefinitionRunWalkHike()) {

                        Dashboard paceDashboard = DashboardList.getDashboardByTempId(Dashboard.Keys.PaceChart.toString());
                        if (paceDashboard != null) {
                            if (paceDashboard.isEnabled(workoutDef.getWorkoutType()))
                                layouts.add(WorkoutFragment.VIEWTYPE_PACE_CHART);
                        }

                    } else if (workoutDef.isWorkoutTypeDefinitionSpeedAndDistanceTrackable()) {

                        Dashboard speedDashboard = DashboardList.getDashboardByTempId(Dashboard.Keys.SpeedChart.toString());
                        if (speedDashboard != null) {
                            if (speedDashboard.isEnabled(workoutDef.getWorkoutType()))
                                layouts.add(WorkoutFragment.VIEWTYPE_SPEED_CHART);
                        }
                    }
                }
            }

            //------------------------------------------
            // Cadence
            //------------------------------------------
            if (sensors.isCadenceSensorEnabled()) {
                // Cadence requires a cadence sensor, RPM graphs allowed by the activity config and
                // a bike/spin definition, plus an enabled CadenceChart dashboard.
                if (c.isRPMGraphDashboard()) {
                    if (workoutDef.isWorkoutTypeDefinitionBikeSpin()) {

                        Dashboard cadenceDashboard = DashboardList.getDashboardByTempId(Dashboard.Keys.CadenceChart.toString());
                        if (cadenceDashboard != null) {
                            if (cadenceDashboard.isEnabled(workoutDef.getWorkoutType()))
                                layouts.add(WorkoutFragment.VIEWTYPE_CADENCE_CHART);
                        }
                    }
                }
            }

            // Interactive map
            if (sensors.isGPSSensorEnabledInSettingsAndPhone()
                    && !workout.isLocationIndoors()
                    && isPremiumMember) {
                // Unlike the charts above, this page is added from GPS, outdoor and premium status
                // alone, with no dashboard lookup.
                layouts.add(WorkoutFragment.VIEWTYPE_ELEVATION_CHART);
            }

            // Check if Live Tracking is enabled
            if (c.isLiveTrackingDashboard() && Config.appConfig().liveTrackingEnabled()) {
                // Reached only when both the activity config and the app config allow live
                // tracking; the dashboard must then also exist and be enabled.
                Dashboard liveTrackingDashboard = DashboardList.getDashboardByTempId(Dashboard.Keys.LiveTracking.toString());
                if (liveTrackingDashboard != null) {
                    if (liveTrackingDashboard.isEnabled(workoutDef.getWorkoutType())) {
                        layouts.add(WorkoutFragment.VIEWTYPE_LIVE_TRACKING);
                    }
                }
            }

            if (workoutDef.getWorkoutType() == WorkoutType.HIKE) {
                // Added for every live HIKE workout, with no sensor or dashboard check.
                layouts.add(WorkoutFragment.VIEWTYPE_COMPASS);
            }

            // Upgrade
            if (!isPremiumMember) {
                // Placed last so non-premium users reach it after every page they can use.
                layouts.add(WorkoutFragment.VIEWTYPE_ADVANCED_CHARTS_UPGRADE_VIEW);
            }

        } else if (dataMode == DATAMODE_HISTORICAL) {
            // Summary
            layouts.add(WorkoutFragment.VIEWTYPE_NOTES);

            // Show the assessment summary before virtualMiles
            if (workout.isAssessmentCompleted())
                layouts.add(WorkoutFragment.VIEWTYPE_ASSESSMENT);

            // Virtual miles
            layouts.add(WorkoutFragment.VIEWTYPE_SUMMARYSTATS);

            // Historical charts depend on what the recorded workout contains rather than on
            // current sensor settings.
            if (workout.hasPowerData() && isPremiumMember && workoutDef.isWorkoutTypeDefinitionBikeSpin())
                layouts.add(WorkoutFragment.VIEWTYPE_POWER_CHART);

            if (workout.hasHeartData() && isPremiumMember) {

                // Recovery is nested under heart data, so it never appears without the
                // time-in-zones page before it.
                layouts.add(WorkoutFragment.VIEWTYPE_TIMEINZONES);

                // Check if heart rate recovery exists - if so, then show it
                if (workout.shouldShowRecovery())
                    layouts.add(WorkoutFragment.VIEWTYPE_RECOVERY);
            }

            // Map
            if (workout.hasGPSData() && (workoutDef.getWorkoutType() != WorkoutType.SPIN))
                layouts.add(WorkoutFragment.VIEWTYPE_MAP);

            // Splits
            if (workout.getRoutineDef() != null && workout.getRoutineDef().getName().equals("PST Assessment")
                    && workout.getPSTSplitsArray() != null && workout.getPSTSplitsArray().size() >= 1) {
                // PST splits need at least one PST split, while regular splits need more than one;
                // a workout with a single regular split gets no splits page.
                layouts.add(WorkoutFragment.VIEWTYPE_SPLITS);
            } else if (workout.getSplitsArray() != null && workout.getSplitsArray().size() > 1) {
                layouts.add(WorkoutFragment.VIEWTYPE_SPLITS);
            }

            // Pace or speed graph
            if (workout.hasGPSData() && isPremiumMember && !workout.isLocationIndoors()) {

                // Same pace-or-speed choice as live mode, but gated on recorded GPS data and
                // premium instead of on dashboard settings.
                if (workoutDef.isWorkoutTypeDefinitionRunWalkHike()) {

                    layouts.add(WorkoutFragment.VIEWTYPE_PACE_CHART);

                } else if (workoutDef.isWorkoutTypeDefinitionSpeedAndDistanceTrackable()) {

                    layouts.add(WorkoutFragment.VIEWTYPE_SPEED_CHART);
                }
            }

            // Cadence needs recorded cadence data, premium and a bike/spin definition.
            if (workout.hasCadenceData() && isPremiumMember && workoutDef.isWorkoutTypeDefinitionBikeSpin())
                layouts.add(WorkoutFragment.VIEWTYPE_CADENCE_CHART);

            // Interactive map
            if (workout.hasGPSData() && isPremiumMember && !workout.isLocationIndoors() && workout.hasElevationData() && !workout.isLocationIndoors())
                layouts.add(WorkoutFragment.VIEWTYPE_ELEVATION_CHART);

            // Picture carousel
            if (workout.hasImages())
                layouts.add(WorkoutFragment.VIEWTYPE_PICTURE);


            // Default to the PST splits if there is data
            if (workout.getRoutineDef() != null && workout.getRoutineDef().getName().equals("PST Assessment")
                    && workout.getPSTSplitsArray() != null && workout.getPSTSplitsArray().size() > 0 && layouts.contains(WorkoutFragment.VIEWTYPE_SPLITS)) {
                // The index is taken before the upgrade page is appended, which only adds to the
                // end, so it stays valid; for [NOTES, SUMMARYSTATS, MAP, SPLITS] startPage becomes
                // 3.
                startPage = layouts.indexOf(WorkoutFragment.VIEWTYPE_SPLITS);
            } else {
                // Page 1 is the summary stats page, or the assessment page when the assessment was
                // completed, since NOTES is always page 0.
                startPage = 1;
            }

            // Check if upgrade layout should be added
            if (!isPremiumMember)
                layouts.add(WorkoutFragment.VIEWTYPE_ADVANCED_CHARTS_UPGRADE_VIEW);

        }

        // Returns the same list it stored in the layouts field, empty for any mode without a
        // branch above.
        return layouts;
    }

    //endregion

    //region getters & setters
    public ArrayList<Integer> getLayouts() {
        // Returns the field itself rather than a copy, and it is null until setup has run.
        return layouts;
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    public WorkoutViewAdapter getViewPagerAdapter() {
        // Null until setup has installed the adapter on the pager.
        return (WorkoutViewAdapter) viewPager.getAdapter();
    }

    public void setWorkoutPresenter(WorkoutPresenter workout) {
        // Must be called before setup, which reads this presenter and passes it to the adapter.
        this.workout = workout;
    }

    public WorkoutViewListener getListener() {
        return listener;
    }

    public void setListener(WorkoutViewListener listener) {
        // Takes effect on the adapter only at the next setup, since the adapter is given the
        // listener when it is created.
        this.listener = listener;
    }

    public void getEnabledDashboards() {
        // Despite its name this returns nothing; it fills the public enabledDashboards field and
        // needs the presenter to be set first.
        enabledDashboards = DashboardList.getEnabledDashboards(workout.getWorkoutType());
    }
    //endregion
}
