/*
 * Builds the pages of a ViewPager for a workout screen, with one fragment for each entry in the
 * layouts list, chosen by the data mode (live, historical or results). When the pager asks for a
 * page, getItem builds the fragment in getWorkoutFragment, gives it the listener and presenter,
 * and stores it in the views array. Methods such as refreshAllViews, onActiveWorkoutSnapshot,
 * onWorkoutPaused and setOrientation then forward events to every page built so far.
 * setWorkoutPresenter has to run before the pager builds or titles pages, because getItem,
 * getPageTitle and getWorkoutFragment read the presenter and its activity config. A page change
 * listener on the pager tells each built fragment whether it is the selected page, a neighbour of
 * it, or neither.
 */
package com.elvalio.app.view;

import android.os.Parcelable;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.elvalio.app.R;
import com.elvalio.app.app.ActivityConfig;
import com.elvalio.app.app.Config;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.app.fragment.results.ResultsBestView;
import com.elvalio.app.fragment.results.ResultsSummaryView;
import com.elvalio.app.fragment.results.ResultsWorkoutView;
import com.elvalio.app.fragment.workout.AdvancedChartsAnalysisInfoView;
import com.elvalio.app.fragment.workout.live.WorkoutLiveChartView;
import com.elvalio.app.fragment.workout.live.WorkoutLiveCompassView;
import com.elvalio.app.fragment.workout.live.WorkoutLiveDirectURLVideoView;
import com.elvalio.app.fragment.workout.live.WorkoutLiveLapView;
import com.elvalio.app.fragment.workout.live.WorkoutLiveMapView;
import com.elvalio.app.fragment.workout.live.WorkoutLiveRecoveryView;
import com.elvalio.app.fragment.workout.live.WorkoutLiveStatsView;
import com.elvalio.app.fragment.workout.live.WorkoutLiveVideoView;
import com.elvalio.app.fragment.workout.live.WorkoutLiveWebViewFragment;
import com.elvalio.app.fragment.workout.viewer.HistoricalAdView;
import com.elvalio.app.fragment.workout.viewer.HistoricalAssessmentView;
import com.elvalio.app.fragment.workout.viewer.HistoricalChartView;
import com.elvalio.app.fragment.workout.viewer.HistoricalMapView;
import com.elvalio.app.fragment.workout.viewer.HistoricalNotesView;
import com.elvalio.app.fragment.workout.viewer.HistoricalPictureView;
import com.elvalio.app.fragment.workout.viewer.HistoricalRecoveryView;
import com.elvalio.app.fragment.workout.viewer.HistoricalSplitsView;
import com.elvalio.app.fragment.workout.viewer.HistoricalSummaryStatsView;
import com.elvalio.app.fragment.workout.viewer.HistoricalTimeInZonesView;
import com.elvalio.app.model.dashboard.Dashboard;
import com.elvalio.app.model.dashboard.DashboardList;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.workout.ActiveWorkout;
import com.elvalio.kit.workout.WSnapshot;
import com.elvalio.kit.workout.WorkoutManager;
import com.elvalio.kit.workout.WorkoutPresenter;

import java.util.ArrayList;
import java.util.List;

public class WorkoutViewAdapter extends FragmentStatePagerAdapter {

    /**
     * Log tag used by refreshAllViews.
     */
    private static final String TAG = "WorkoutViewAdapter";

    // Is Auto scroll enabled
    public boolean autoScrollEnabled = true;

    // Workout data model (Active, Historical or Completed)
    private WorkoutPresenter workout;

    // Data display modes (0: Active, 1: Historical, 2: Completed)
    private int dataMode;

    // An array of layout types that control what View Controllers are loaded
    private ArrayList<Integer> layouts;

    // The Panes which this ViewPageAdapter manages
    private WorkoutFragment[] views;

    // The parent ViewGroup the Views are parented to
    private final ViewPager parent;

    /**
     * Handed to each fragment in getItem, so it must be set before the pages are built. Fragments
     * built earlier keep whatever value was set at that time.
     */
    private WorkoutView.WorkoutViewListener workoutViewListener;

    // Activity Configurations
    private ActivityConfig activityConfig;

    private boolean isLandscape;

    /**
     * Builds one empty slot per layout entry and hooks page selection on the pager.
     */
    WorkoutViewAdapter(FragmentManager fm, ViewPager parent, ArrayList<Integer> layouts, int dataMode) {
        // With this behaviour only the current page's fragment is resumed; the other fragments are
        // held at a lower lifecycle state.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

        this.layouts = layouts;
        this.dataMode = dataMode;
        this.parent = parent;
        this.views = new WorkoutFragment[layouts.size()];

        // The listener field is initialised before this constructor body runs, because Java runs
        // field initialisers first, so it is non-null here.
        parent.addOnPageChangeListener(pageChangeListener);
    }

    /**
     * Maps a view type to a localized title and falls back to "VIEW" for any type not listed. It
     * uses the workout passed in, not the field. For a stats page it may use the custom
     * dashboard's name, where deviceDashboardPos is the pager index of that page.
     */
    public String getPageTitleByLayoutType(int type, int deviceDashboardPos, int workoutType, WorkoutPresenter workout, int dataMode) {
        String title = "VIEW";
        switch(type) {
            case WorkoutFragment.VIEWTYPE_MAP:
                title = ElvalioApplication.get().getString(R.string.map);
                break;
            case WorkoutFragment.VIEWTYPE_BPM_CHART:
                title = ElvalioApplication.get().getString(R.string.bpm);
                break;
            case WorkoutFragment.VIEWTYPE_CADENCE_CHART:
                title = ElvalioApplication.get().getString(R.string.cadence);
                break;
            case WorkoutFragment.VIEWTYPE_PACE_CHART:
                title = ElvalioApplication.get().getString(R.string.pace);
                break;
            case WorkoutFragment.VIEWTYPE_SPEED_CHART:
                title = ElvalioApplication.get().getString(R.string.speed);
                break;
            case WorkoutFragment.VIEWTYPE_SPLITS:
                // A routine named "PST Assessment" gets the ramps label and any other workout gets
                // intervals. getName is only called once the routine definition is known to be
                // non-null.
                title = workout.getRoutineDef() != null && workout.getRoutineDef().getName().equals("PST Assessment") ? ElvalioApplication.get().getString(R.string.ramps) : ElvalioApplication.get().getString(R.string.intervals);
                break;
            case WorkoutFragment.VIEWTYPE_STATS:
                title = ElvalioApplication.get().getString(R.string.stats);
                // In live mode a PST Assessment stats page keeps the plain stats title and skips
                // the dashboard lookup. This matches getWorkoutFragment, which shows the default
                // dashboard in that case.
                if (dataMode == WorkoutView.DATAMODE_LIVE
                        && workout.getRoutineDef() != null
                        && workout.getRoutineDef().getName().equals("PST Assessment")) {
                    break;
                }
                // Turns the pager index into a dashboard index, the same way getWorkoutFragment
                // does. For layouts [VIDEO, STATS, STATS], page 1 gives dashboard 0 and page 2
                // gives dashboard 1.
                if (layouts.contains(WorkoutFragment.VIEWTYPE_VIDEO)) {
                    deviceDashboardPos--;
                }
                // A workout type of -1 skips the dashboard lookup and keeps the plain stats title.
                if (workoutType != -1) {
                    List<Dashboard> dashboards = DashboardList.getEnabledCustomDashboards(
                            workoutType);
                    // A default dashboard keeps the generic title. A custom one replaces it with
                    // its own name, unless that name is null.
                    if (!Dashboard.isDefault(dashboards.get(deviceDashboardPos).getId())) {
                        String dashboardName = dashboards.get(deviceDashboardPos).getName();
                        if (dashboardName != null) {
                            title = dashboardName;
                        }
                    }
                }
                break;
            case WorkoutFragment.VIEWTYPE_ELEVATION_CHART:
                title = ElvalioApplication.get().getString(R.string.elev);
                break;
            case WorkoutFragment.VIEWTYPE_SUMMARYSTATS:
                title = ElvalioApplication.get().getString(R.string.stats);
                break;
            case WorkoutFragment.VIEWTYPE_RECOVERY:
                title = ElvalioApplication.get().getString(R.string.recovery);
                break;
            case WorkoutFragment.VIEWTYPE_PICTURE:
                title = ElvalioApplication.get().getString(R.string.picture);
                break;
            case WorkoutFragment.VIEWTYPE_NOTES:
                title = ElvalioApplication.get().getString(R.string.notes);
                break;
            case WorkoutFragment.VIEWTYPE_TIMEINZONES:
                title = ElvalioApplication.get().getString(R.string.heartrate);
                break;
            case WorkoutFragment.VIEWTYPE_VIDEO:
                title = ElvalioApplication.get().getString(R.string.video);
                break;
            case WorkoutFragment.VIEWTYPE_BROWSER:
                title = ElvalioApplication.get().getString(R.string.browser);
                break;
            case WorkoutFragment.VIEWTYPE_ASSESSMENT:
                title = ElvalioApplication.get().getString(R.string.assessment);
                break;
            case WorkoutFragment.VIEWTYPE_RESULTS_WORKOUT:
                title = ElvalioApplication.get().getString(R.string.workouts);
                break;
            case WorkoutFragment.VIEWTYPE_RESULTS_SUMMARY:
                title = ElvalioApplication.get().getString(R.string.summary);
                break;
            case WorkoutFragment.VIEWTYPE_RESULTS_BEST:
                title = ElvalioApplication.get().getString(R.string.my_best);
                break;
            case WorkoutFragment.VIEWTYPE_LAP:
                title = ElvalioApplication.get().getString(R.string.laps);
                break;
            case WorkoutFragment.VIEWTYPE_AD:
                title = ElvalioApplication.get().getString(R.string.week);
                break;
            case WorkoutFragment.VIEWTYPE_POWER_CHART: {
                title = "Power";
                break;
            }
            case WorkoutFragment.VIEWTYPE_COMPASS: {
                title = ElvalioApplication.get().getString(R.string.compass);
                break;
            }
            case WorkoutFragment.VIEWTYPE_LIVE_TRACKING: {
                title = ElvalioApplication.get().getString(R.string.live_tracking);
                break;
            }
            case WorkoutFragment.VIEWTYPE_ADVANCED_CHARTS_UPGRADE_VIEW: {
                title = ElvalioApplication.get().getString(R.string.charts_and_analysis);
                break;
            }
        }
        return title;
    }

    /**
     * Returns the array itself, not a copy. Its entries are null for pages not yet built.
     */
    public WorkoutFragment[] getViews() {
        return views;
    }

    void setWorkoutViewListener(WorkoutView.WorkoutViewListener l) {
        this.workoutViewListener = l;
    }

    /**
     * Swapping the presenter also reloads the activity config for its workout type. Pages already
     * built keep the presenter they were given.
     */
    public void setWorkoutPresenter(WorkoutPresenter w) {
        this.workout = w;
        this.activityConfig = Config.activityConfig(w.getWorkoutType());
    }

    public WorkoutPresenter getWorkout() {
        return workout;
    }

    /**
     * sets the orientation of each pane and refreshes it
     */
    void setOrientation(int ori) {
        for (WorkoutFragment wv: views) {
            if(wv != null) {
                wv.setOrientation(ori);
                wv.refresh();
            }
        }
    }

    @Override
    public int getCount() {
        // The page count follows the layouts list, so a page exists for each entry even if its
        // fragment is never built.
        return layouts.size();
    }

    @Override
    public Fragment getItem(int i) {
        WorkoutFragment wv = getWorkoutFragment(i);
        wv.setListener(workoutViewListener);
        wv.setDataModel(workout);
        views[i] = wv;
        return (Fragment) wv;
    }

    @Override
    public CharSequence getPageTitle(int i) {
        // The page index doubles as the dashboard position, and getPageTitleByLayoutType corrects
        // it for a video page.
        return this.getPageTitleByLayoutType(layouts.get(i), i, workout.getWorkoutType(), workout, dataMode);
    }

    @Override
    public Parcelable saveState() {
        return null;
    }
    /**
     * Logs every slot at error level, empty ones included, and refreshes only the fragments that
     * exist.
     */
    public void refreshAllViews() {
        for (WorkoutFragment v: views) {
            Log.e(TAG, "views ==> " + v);
            if(v != null) {
                v.refresh();
            }
        }
    }
    /**
     * Sends a live snapshot to every built page, with both flags set to true.
     */
    public void onActiveWorkoutSnapshot(WSnapshot s) {
        for (WorkoutFragment wv : views) {
            if(wv != null) {
                wv.onActiveWorkoutSnapshot(s, true, true);
            }
        }
    }

    /**
     * Passes the pause state to every built page.
     */
    public void onWorkoutPaused(boolean paused) {
        for (WorkoutFragment wv : views) {
            if(wv != null) {
                wv.onPaused(paused);
            }
        }
    }

    /**
     * Moves forward one page and wraps from the last page to the first. It only does this in live
     * mode, with a presenter set and auto scroll enabled in the activity config. With 4 pages,
     * current page 3 goes to 0 and page 1 goes to 2. views.length is the page count fixed at
     * construction.
     */
    public void autoScroll() {
        int i = parent.getCurrentItem();
        if (workout != null && dataMode == WorkoutView.DATAMODE_LIVE && activityConfig.getAutoScrollEnabled()) {
            if (i >= views.length - 1) {
                parent.setCurrentItem(0, true);
            } else {
                parent.setCurrentItem(i + 1, true);
            }
        }
    }

    /**
     * On each selection, the selected page gets (true, true), its direct neighbours get (false,
     * true), and all other built pages get (false, false). With position 2, page 2 is selected,
     * pages 1 and 3 are neighbours, and pages 0 and 4 get (false, false).
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            for (int i = 0; i < views.length; i++) {
                if(views[i] != null) {
                    if (i == position) {
                        views[i].onSelected(true, true);
                    } else if (i == position - 1 || i == position + 1) {
                        views[i].onSelected(false, true);
                    } else {
                        views[i].onSelected(false, false);
                    }
                }
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageScrollStateChanged(int state) {}
    };

    private boolean atLeastOneDashboardLoaded = false;
    private int firstDashboardPosition = 0;

    /**
     * Builds a new fragment for page pos from the data mode and that page's view type. It returns
     * null when no case matches, for example a results type in live mode or an unknown mode.
     */
    private WorkoutFragment getWorkoutFragment(int pos) {
        WorkoutFragment pv = null;
        // <dataMode>:
        // 0: active workout
        // 1: historical
        // 2: workout top scores
        if (dataMode == WorkoutView.DATAMODE_LIVE) {
            int type = layouts.get(pos);
            switch (type) {
                // The video page depends on the manager's active workout. A routine with video
                // type direct_url gets the direct URL player, and a youtube routine gets the video
                // view. A non-routine workout gets the video view only when the config enables a
                // video dashboard. Otherwise, including when there is no active workout, the
                // result is null. Video type comparison ignores case.
                case WorkoutFragment.VIEWTYPE_VIDEO:
                    ActiveWorkout w = WorkoutManager.getInstance().getActiveWorkout();
                    if (w != null) {
                        String videoType = w.getVideoType();
                        if (videoType != null && videoType.equalsIgnoreCase("direct_url")
                                && w.isRoutine) {
                            pv = new WorkoutLiveDirectURLVideoView();
                        } else if (videoType != null && videoType.equalsIgnoreCase("youtube")
                                && w.isRoutine) {
                            pv = new WorkoutLiveVideoView(); // YouTube routine
                        } else if (activityConfig.isVideoViewDashboard() && !w.isRoutine) {
                            pv = new WorkoutLiveVideoView();
                        }
                    }
                    break;
                case WorkoutFragment.VIEWTYPE_STATS:
                    // Shifts the local index so that it addresses the enabled dashboard list,
                    // mirroring the title logic. Only the dashboard lookup below uses the shifted
                    // value.
                    if (layouts.contains(WorkoutFragment.VIEWTYPE_VIDEO)) {
                        pos--;
                    }
                    // A PST Assessment routine always shows the default dashboard for the workout
                    // type, whatever the page position.
                    if (workout.getRoutineDef() != null
                            && workout.getRoutineDef().getName().equals("PST Assessment")) {
                        pv = WorkoutLiveStatsView
                                .create(Dashboard.getDefault(workout.getWorkoutType()).getId());
                        break;
                    }
                    // Any other workout shows the enabled custom dashboard at the shifted index.
                    // That index has to fall inside the enabled dashboard list.
                    List<Dashboard> dashboards = DashboardList.getEnabledCustomDashboards(
                            workout.getWorkoutType());
                    pv = WorkoutLiveStatsView.create(dashboards.get(pos).getId());
                    break;
                case WorkoutFragment.VIEWTYPE_MAP:
                    pv = new WorkoutLiveMapView();
                    break;
                case WorkoutFragment.VIEWTYPE_BPM_CHART:
                    pv = new WorkoutLiveChartView();
                    pv.setSeriesType(ChartAdapter.WORKOUTCHART_SERIESTYPE_BPM);
                    break;
                case WorkoutFragment.VIEWTYPE_PACE_CHART:
                    pv = new WorkoutLiveChartView();
                    pv.setSeriesType(ChartAdapter.WORKOUTCHART_SERIESTYPE_PACE);
                    break;
                case WorkoutFragment.VIEWTYPE_SPEED_CHART:
                    pv = new WorkoutLiveChartView();
                    pv.setSeriesType(ChartAdapter.WORKOUTCHART_SERIESTYPE_SPEED);
                    break;
                case WorkoutFragment.VIEWTYPE_ELEVATION_CHART:
                    pv = new HistoricalChartView();
                    pv.setSeriesType(ChartAdapter.WORKOUTCHART_SERIESTYPE_ELEVATION);
                    break;
                case WorkoutFragment.VIEWTYPE_CADENCE_CHART:
                    pv = new WorkoutLiveChartView();
                    pv.setSeriesType(ChartAdapter.WORKOUTCHART_SERIESTYPE_CADENCE);
                    break;
                case WorkoutFragment.VIEWTYPE_POWER_CHART: {
                    pv = new WorkoutLiveChartView();
                    pv.setSeriesType(ChartAdapter.WORKOUTCHART_SERIESTYPE_POWER);
                    break;
                }
                case WorkoutFragment.VIEWTYPE_RECOVERY:
                    pv = new WorkoutLiveRecoveryView();
                    pv.setSeriesType(ChartAdapter.WORKOUTCHART_SERIESTYPE_RECOVERY);
                    break;
                case WorkoutFragment.VIEWTYPE_LAP:
                    pv = new WorkoutLiveLapView();
                    break;
                case WorkoutFragment.VIEWTYPE_COMPASS: {
                    pv = new WorkoutLiveCompassView();
                    break;
                }
                // The live tracking URL is built in order: base URL for the path, then
                // "?device_id=<id>" for a registered account or a bare "?", then the embed
                // parameters appended directly, then "&appversion=<version>". For a registered
                // device this gives base?device_id=ID, the embed parameters, then &appversion=V.
                case WorkoutFragment.VIEWTYPE_LIVE_TRACKING:
                    // Loads the live tracking page
                    String liveVideoURL = DeviceConfig.getInstance().getURLStringWithPath("livetracking");
                    if (ElvalioAccount.getInstance(ElvalioApplication.get()).hasRegistered()) {
                        liveVideoURL += "?device_id=" + ElvalioAccount.getInstance(ElvalioApplication.get()).getDeviceId();
                    } else {
                        liveVideoURL += "?";
                    }
                    liveVideoURL += DeviceConfig.getInstance().getEmbedParamsAsString();
                    liveVideoURL = String.format("%s&appversion=%s", liveVideoURL,
                            AppBuild.getAppVersion());
                    // Opens the built URL in a web view page titled "Live Tracking".
                    pv = WorkoutLiveWebViewFragment.launch("Live Tracking", liveVideoURL);
                    break;
                case WorkoutFragment.VIEWTYPE_ADVANCED_CHARTS_UPGRADE_VIEW: {
                    pv = new AdvancedChartsAnalysisInfoView();
                    break;
                }
            }
        } else if (dataMode == WorkoutView.DATAMODE_HISTORICAL) {
            int type = layouts.get(pos);
            switch (type) {
                case WorkoutFragment.VIEWTYPE_MAP:
                    pv = new HistoricalMapView();
                    break;
                case WorkoutFragment.VIEWTYPE_BPM_CHART:
                    pv = new HistoricalChartView();
                    pv.setSeriesType(ChartAdapter.WORKOUTCHART_SERIESTYPE_BPM);
                    break;
                case WorkoutFragment.VIEWTYPE_PACE_CHART:
                    pv = new HistoricalChartView();
                    pv.setSeriesType(ChartAdapter.WORKOUTCHART_SERIESTYPE_PACE);
                    break;
                case WorkoutFragment.VIEWTYPE_SPEED_CHART:
                    pv = new HistoricalChartView();
                    pv.setSeriesType(ChartAdapter.WORKOUTCHART_SERIESTYPE_SPEED);
                    break;
                case WorkoutFragment.VIEWTYPE_ELEVATION_CHART:
                    pv = new HistoricalChartView();
                    pv.setSeriesType(ChartAdapter.WORKOUTCHART_SERIESTYPE_ELEVATION);
                    break;
                case WorkoutFragment.VIEWTYPE_TIMEINZONES:
                    pv = new HistoricalTimeInZonesView();
                    break;
                case WorkoutFragment.VIEWTYPE_RECOVERY:
                    pv = new HistoricalRecoveryView();
                    pv.setSeriesType(ChartAdapter.WORKOUTCHART_SERIESTYPE_RECOVERY);
                    break;
                case WorkoutFragment.VIEWTYPE_SPLITS:
                    pv = new HistoricalSplitsView();
                    break;
                case WorkoutFragment.VIEWTYPE_PICTURE:
                    pv = new HistoricalPictureView();
                    break;
                case WorkoutFragment.VIEWTYPE_NOTES:
                    pv = new HistoricalNotesView();
                    break;
                case WorkoutFragment.VIEWTYPE_ASSESSMENT:
                    pv = new HistoricalAssessmentView();
                    break;
                case WorkoutFragment.VIEWTYPE_SUMMARYSTATS:
                    pv = new HistoricalSummaryStatsView();
                    break;
                case WorkoutFragment.VIEWTYPE_AD:
                    pv = new HistoricalAdView();
                    break;
                case WorkoutFragment.VIEWTYPE_CADENCE_CHART:
                    pv = new HistoricalChartView();
                    pv.setSeriesType(ChartAdapter.WORKOUTCHART_SERIESTYPE_CADENCE);
                    break;
                case WorkoutFragment.VIEWTYPE_POWER_CHART:
                    pv = new HistoricalChartView();
                    pv.setSeriesType(ChartAdapter.WORKOUTCHART_SERIESTYPE_POWER);
                    break;
                case WorkoutFragment.VIEWTYPE_ADVANCED_CHARTS_UPGRADE_VIEW: {
                    pv = new AdvancedChartsAnalysisInfoView();
                    break;
                }
            }
        } else if (dataMode == WorkoutView.DATAMODE_RESULTS) {
            int type = layouts.get(pos);
            switch (type) {
                case WorkoutFragment.VIEWTYPE_RESULTS_BEST:
                    pv = new ResultsBestView();
                    break;
                case WorkoutFragment.VIEWTYPE_RESULTS_WORKOUT:
                    pv = new ResultsWorkoutView();
                    break;
                case WorkoutFragment.VIEWTYPE_RESULTS_SUMMARY:
                    pv = new ResultsSummaryView();
                    break;
            }
        }
        return pv;
    }

    /**
     * Finds the picture page and scrolls to it with animation. If there are several picture
     * entries the loop keeps the last one. With none, position stays -1 and the pager does not
     * move.
     */
    public void scrollToPictureTab() {
        int position = -1;
        if (layouts.contains(WorkoutFragment.VIEWTYPE_PICTURE)) {
            for (int i = 0; i < layouts.size(); i++) {
                if (layouts.get(i).equals(WorkoutFragment.VIEWTYPE_PICTURE)) {
                    position = i;
                }
            }
        }
        if (position != -1) {
            parent.setCurrentItem(position, true);
        }
    }
}
