/*
 * Shows a live chart of one workout series, together with the dashboard overview that matches that
 * series and, when a heart sensor is enabled, a heart zone bar. The host must call setDataModel
 * and setSeriesType before the view is created, because setupViews reads both fields. setupViews
 * binds a ChartAdapter to the chart, chooses the dashboard and sizes the overview, and
 * setOrientation reruns it on a fresh copy of the layout. Each snapshot passed to
 * onActiveWorkoutSnapshot is added to the adapter and the chart is redrawn, while refresh applies
 * the profile's daylight setting to the chart and its background.
 */
package com.elvalio.app.fragment.workout.live;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.elvalio.app.R;
import com.elvalio.app.model.dashboard.Dashboard;
import com.elvalio.app.model.dashboard.DashboardList;
import com.elvalio.app.model.dashboard.DashboardMetric;
import com.elvalio.app.view.ChartAdapter;
import com.elvalio.app.view.ChartView;
import com.elvalio.app.view.HeartZoneLiveSeekBar;
import com.elvalio.app.view.WorkoutFragment;
import com.elvalio.app.view.WorkoutView;
import com.elvalio.app.view.dashboard.DashboardView;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.sensors.SensorList;
import com.elvalio.kit.workout.WSnapshot;
import com.elvalio.kit.workout.Workout;
import com.elvalio.kit.workout.WorkoutManager;
import com.elvalio.kit.workout.WorkoutPresenter;

import java.util.List;

public class WorkoutLiveChartView extends Fragment implements WorkoutFragment
{
    private static final String TAG = "WorkoutLiveChartView";
    private WorkoutPresenter workout;
    private WorkoutView.WorkoutViewListener listener;

    private ChartView chart;
    private ChartAdapter chartAdapter;
    private LinearLayout chartLayout;
    private DashboardView chartOverview;
    private HeartZoneLiveSeekBar heartZoneLiveSeekBar;

    private LinearLayout dashboardLayout;

    /**
     * Integer code set through setSeriesType. setupViews matches it against dashboard ids (1
     * HeartChart, 3 PaceChart, 4 SpeedChart, 5 CadenceChart, 6 PowerChart, 7 ElevationChart, 8
     * StepsChart), and a value of 1 also hides the heart zone bar.
     */
    private int seriesType;
    /**
     * Set from the configuration in onCreateView or by setOrientation; setupViews uses it to
     * choose between portrait weights and vertical stacking.
     */
    private int orientation;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.workout_live_chart, container, false);

        // A recreated fragment has not had setDataModel called, so the workout is taken from the
        // active workout; setupViews calls workout.getWorkoutType() unconditionally and needs it
        // set.
        if (savedInstanceState != null)
            this.workout = WorkoutManager.getInstance().getActiveWorkout().getWorkout();

        orientation = getActivity().getResources().getConfiguration().orientation;

        setupViews(view);

        return view;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    @Override
    public void onResume()
    {
        super.onResume();

    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    void setupViews(View view)
    {
        chart = view.findViewById(R.id.chart);
        // A new adapter is built on every setupViews call, so it is always bound to the chart view
        // of the current inflation.
        chartAdapter = new ChartAdapter(getActivity());
        chartAdapter.setChart(chart);
        chartAdapter.setDataMode(0);
        chartAdapter.setWorkout((Workout) workout);
        chartAdapter.createChart(this.seriesType);
        chartLayout = view.findViewById(R.id.chart_layout);
        chartOverview = view.findViewById(R.id.chart_overview);
        this.heartZoneLiveSeekBar = view.findViewById(R.id.progress_bar_test);
        SensorList sensorList = SensorList.getInstance(getActivity());

        // setup heart rate zone progress bar
        if (this.heartZoneLiveSeekBar != null) {
            // The bar is hidden when the chart itself is the heart series (1) or when no heart
            // sensor is enabled; otherwise it is seeded with the workout's target zones.
            if (this.seriesType == 1 || !sensorList.isHeartSensorEnabled() ) {
                this.heartZoneLiveSeekBar.setVisibility(View.GONE);
            }
            else {
                this.heartZoneLiveSeekBar.setVisibility(View.VISIBLE);
                this.heartZoneLiveSeekBar.initData(this.workout.getTargetHeartZoneSet());
            }
        }

        // Find dashboard we care about
        List<Dashboard> dashes = DashboardList.getEnabledDashboards(workout.getWorkoutType());
        // Defaults to the first enabled dashboard, and the loop replaces it with one matching the
        // series. If several match, the last one wins; if none match, the first one stays; if the
        // list is empty it stays null and the overview is left alone.
        Dashboard activeDashboard = null;

        if (dashes.size() > 0)
            activeDashboard = dashes.get(0);

        for (Dashboard dashboard : dashes) {
            String id = dashboard.getTempID();

            // && binds tighter than ||, so this reads as (HeartChart and 1) or (CadenceChart and
            // 5). The elevation and steps branches compare against DashboardMetric.Type names
            // instead of Dashboard.Keys.
            if (Dashboard.Keys.HeartChart.toString().equals(id) && this.seriesType == 1 || Dashboard.Keys.CadenceChart.toString().equals(id) && this.seriesType == 5) {
                activeDashboard = dashboard;
            } else if (Dashboard.Keys.SpeedChart.toString().equals(id) && this.seriesType == 4) {
                activeDashboard = dashboard;
            } else if (Dashboard.Keys.PaceChart.toString().equals(id) && this.seriesType == 3) {
                activeDashboard = dashboard;
            } else if (Dashboard.Keys.PowerChart.toString().equals(id) && this.seriesType == 6) {
                activeDashboard = dashboard;
            } else if (DashboardMetric.Type.ElevationChart.toString().equals(id) && this.seriesType == 7) {
                activeDashboard = dashboard;
            } else if (DashboardMetric.Type.StepsChart.toString().equals(id) && this.seriesType == 8) {
                activeDashboard = dashboard;
            }
        }

        if (chartOverview != null && activeDashboard != null)
        {
            // Size the dashboard overview shown with the chart
            if (this.orientation == Configuration.ORIENTATION_PORTRAIT) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)chartOverview.getLayoutParams();

                // Use a smaller weight when the first section has few or no metrics
                params.weight = 1f;

                // Portrait weights: a first section with 1 or 2 metrics gives 0.5, an empty first
                // section gives 0, and anything else (3 or more metrics, or null or no sections)
                // keeps 1. For example, 2 metrics give 0.5.
                if (activeDashboard.getSections() != null && activeDashboard.getSections().size() > 0 && activeDashboard.getSections().get(0).getMetrics().size() < 3 && !activeDashboard.getSections().get(0).getMetrics().isEmpty()) {
                    params.weight = 0.5f;
                } else if (activeDashboard.getSections() != null && activeDashboard.getSections().size() > 0 && activeDashboard.getSections().get(0).getMetrics().isEmpty()) {
                    params.weight = 0.0f;
                }
            }
            else
            {
                // In landscape the chart and overview are stacked vertically, with the overview at
                // weight 1.
                chartLayout.setOrientation(LinearLayout.VERTICAL);

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)chartOverview.getLayoutParams();
                params.weight = 1.0f;
            }
            // Editing is switched off before the dashboard is assigned, and reload then draws it.
            chartOverview.disableEditorOptions();
            chartOverview.setDashboard(activeDashboard);
            chartOverview.reload();
        }

	}

    @Override public void setListener(WorkoutView.WorkoutViewListener listener) {
        this.listener = listener;
    }
    @Override public void setDataModel(WorkoutPresenter workout) {
        this.workout = workout;
    }
    @Override public void setSeriesType(int seriesType) {this.seriesType = seriesType; }
    @Override public void setDaylightMode(boolean enabled)
    {
        DebugLog.i(TAG, "setDaylightMode");
        // The argument is ignored; refresh reads the daylight flag from the profile instead.
        refresh();
    }

    @Override
    public void setOrientation(int orientation)
    {
        this.orientation = orientation;

        // The root of workout_live_chart must be a LinearLayout. Clearing it and inflating the
        // same layout into it nests a fresh copy, whose ids setupViews then finds. Before the view
        // exists, only the field is updated.
        LinearLayout chartView = (LinearLayout)getView();

        if (chartView != null) {
            chartView.removeAllViews();
            View.inflate(getActivity(), R.layout.workout_live_chart, chartView);
            setupViews(chartView);
        }

    }

    @Override public void refresh() {
        // Guards against calls made while detached or before setupViews has found the views.
        if (getActivity() == null) {
            return;
        }

        if (this.chart == null || this.chartLayout == null) {
            return;
        }

        Profile profile = Profile.getInstance(getActivity());
        boolean isDaylight = profile.isDaylightEnabled();

        chart.setDaylightMode(isDaylight);

        int backgroundColor = isDaylight ? Color.WHITE : Color.BLACK;
        this.chartLayout.setBackgroundColor(backgroundColor);
    }

    @Override public void onActiveWorkoutSnapshot(WSnapshot snap, boolean isSnapshotFinished, boolean paintGlance) {

        if(heartZoneLiveSeekBar != null)
        {
            // The current BPM is truncated to an int for the bar.
            heartZoneLiveSeekBar.refresh((int)snap.getCurrBPM());
        }

        // There is no null check here, so snapshots must arrive only after setupViews has created
        // the adapter.
        chartAdapter.addSnapshot(snap);

        DebugLog.i(TAG, "Forcing redraw of chart on snapshot");

        // The axis range is stretched to the workout duration before the forced redraw.
        chartAdapter.updateChartForWorkoutDuration();
        chartAdapter.redrawChart();
    }

    @Override public void onPaused(boolean isWorkoutPaused) {
    }


    @Override public void onSelected(boolean isSelected, boolean restored) {
    }
}
