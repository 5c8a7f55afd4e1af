/*
 * Hosts a chart of a completed workout's series inside a ViewPager page. setDataModel and
 * setSeriesType must be called before the view is created, since setUpView builds the chart only
 * when a workout is set and hands seriesType to ChartAdapter.createChart. onCreateView keeps the
 * container for setUpView, and setOrientation rebuilds the chart by inflating the layout again
 * into the existing root.
 */
package com.elvalio.app.fragment.workout.viewer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.elvalio.app.R;
import com.elvalio.app.view.ChartAdapter;
import com.elvalio.app.view.ChartView;
import com.elvalio.app.view.WorkoutFragment;
import com.elvalio.app.view.WorkoutView;
import com.elvalio.kit.workout.WSnapshot;
import com.elvalio.kit.workout.Workout;
import com.elvalio.kit.workout.WorkoutPresenter;

public class HistoricalChartView extends Fragment implements WorkoutFragment {

    private static final String TAG = "HistoricalChartView";
    private ChartView chart;
    private ChartAdapter chartAdapter;
    private WorkoutPresenter workout;
    private WorkoutView.WorkoutViewListener listener;
    private int seriesType;
    /**
     * Saved in onCreateView and cast to ViewPager in setUpView, so a container of another type
     * makes that cast throw ClassCastException.
     */
    private ViewGroup viewContainer;

    public HistoricalChartView(){}

    @Override
    public void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);

    }

    public View onCreateView( LayoutInflater inflater, ViewGroup viewContainer, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.workout_historical_chart, viewContainer, false);
        this.viewContainer = viewContainer;

        setUpView(v);

        return v;

    }

    /**
     * Each call creates a new ChartAdapter for the chart found in v; redrawChart runs after
     * createChart so the series it built gets drawn.
     */
    private void setUpView(View v){
        if (workout != null) {
            chart = v.findViewById(R.id.chart);
            chart.setViewParent((ViewPager) viewContainer);
            chartAdapter = new ChartAdapter(getActivity());
            chartAdapter.setChart(chart);
            chartAdapter.setWorkout((Workout) workout);
            chartAdapter.createChart(seriesType);

            chart.redrawChart();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActiveWorkoutSnapshot(WSnapshot snapshot, boolean isSnapshotFinished, boolean paintGlance) {
    }

    @Override
    public void onPaused(boolean isCurrentlyPaused) {

    }

    @Override
    public void onSelected(boolean isSelected, boolean isRestore) {

    }

    @Override
    public void refresh() {

    }

    @Override
    public void setListener(WorkoutView.WorkoutViewListener listener) {
        this.listener = listener;
    }

    @Override
    public void setDataModel(WorkoutPresenter dataModel) {
        this.workout = dataModel;
    }

    @Override
    public void setSeriesType(int type) {
        this.seriesType = type;
    }

    @Override
    public void setOrientation(int orientation) {

        // The root must be a RelativeLayout for this cast. It is cleared and the chart layout is
        // inflated back into it, so setUpView finds a fresh chart among the new children. When
        // getView returns null, nothing is rebuilt.
        RelativeLayout view = (RelativeLayout) getView();
        if(view != null) {
            view.removeAllViews();
            View.inflate(getActivity(), R.layout.workout_historical_chart, view);
            setUpView(view);
        }


    }

    @Override
    public void setDaylightMode(boolean isDaylightMode) {

    }
}
