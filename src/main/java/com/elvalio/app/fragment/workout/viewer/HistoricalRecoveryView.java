/*
 * Shows recovery for a historical workout: a chart built by ChartAdapter and a table of heart rate
 * at the start and after one and two minutes. setDataModel and setSeriesType only store values.
 * setUpView reads those values when onCreateView inflates the layout and again when setOrientation
 * re-inflates it, so both should be set before the view is built. If no presenter is set, the
 * inflated layout is shown without being filled in.
 */
package com.elvalio.app.fragment.workout.viewer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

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

public class HistoricalRecoveryView extends Fragment implements WorkoutFragment {

    private WorkoutView.WorkoutViewListener listener;
    private WorkoutPresenter workout;
    private ChartView chart;
    private ChartAdapter chartAdapter;
    /**
     * Passed to createChart each time setUpView runs.
     */
    private int seriesType;
    /**
     * The container from onCreateView is kept so that a rebuild in setOrientation can hand it to
     * the chart again.
     */
    private ViewGroup viewContainer;

    public HistoricalRecoveryView() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.workout_historical_recovery, container, false);
        viewContainer = container;
        setUpView(view);
        return view;
    }

    private void setUpView(View view) {

        // Nothing is filled in while no presenter is set.
        if(workout != null) {
            chart = (ChartView) view.findViewById(R.id.chart);
            // The container must be a ViewPager for this cast to succeed, and the chart is given
            // it as its view parent.
            chart.setViewParent( (ViewPager)viewContainer );
            chartAdapter = new ChartAdapter(view.getContext());
            chartAdapter.setChart(chart);
            chartAdapter.setDataMode(3);
            // The presenter must actually be a Workout instance, otherwise this cast throws.
            chartAdapter.setWorkout( (Workout) workout );
            chartAdapter.createChart(seriesType);
            chart.redrawChart();

            // Get BPM for different recovery periods
            int startBPM = Math.round( workout.getBPMForRecoveryWithSeconds( 0 ) );
            // Each reading and each percentage is rounded to an int before it is displayed.
            int post1minBPM = Math.round( workout.getBPMForRecoveryWithSeconds( 60 ) );
            int post2minBPM = Math.round( workout.getBPMForRecoveryWithSeconds( 120 ) );
            int recoveryPercentMin1 = Math.round( workout.getPercentForRecoveryWithSeconds( 60 ) );
            int recoveryPercentMin2 = Math.round( workout.getPercentForRecoveryWithSeconds( 120 ) ) ;
            // Each row shows the percentage with a % sign, the drop as start minus the later
            // reading, and both readings joined by a dash. For example, a start of 150 and 120
            // after one minute shows 30 and 150-120.
            TextView recoveryText1min = ((TextView)view.findViewById(R.id.recovery_1min));
            recoveryText1min.setText(getString(R.string.min_1));
            ((TextView)view.findViewById(R.id.percent_1min)).setText(recoveryPercentMin1+"%");
            ((TextView)view.findViewById(R.id.range_1min)).setText("" +(startBPM-post1minBPM) );
            ((TextView)view.findViewById(R.id.bpm_1min)).setText( startBPM + "-" + post1minBPM);

            ((TextView)view.findViewById(R.id.recovery_2min)).setText(getString(R.string.min_2));
            ((TextView)view.findViewById(R.id.percent_2min)).setText(recoveryPercentMin2+"%");
            ((TextView)view.findViewById(R.id.range_2min)).setText( "" + (startBPM-post2minBPM) );
            ((TextView)view.findViewById(R.id.bpm_2min)).setText( startBPM + "-" + post2minBPM );

            // Set Recovery
            View recoveryTwoMinLayout = view.findViewById(R.id.recovery_2min);
            View percentTwoMinLayout = view.findViewById(R.id.percent_2min);
            View rangeTwoMinLayout = view.findViewById(R.id.range_2min);
            View bpmRecoveryLayout = view.findViewById(R.id.bpm_2min);

            // A two-minute reading of -1 hides the four two-minute cells, which were already
            // filled above. INVISIBLE keeps their space in the table.
            if(workout.getBPMForRecoveryWithSeconds(120)==-1) {
                recoveryTwoMinLayout.setVisibility(View.INVISIBLE);
                percentTwoMinLayout.setVisibility(View.INVISIBLE);
                rangeTwoMinLayout.setVisibility(View.INVISIBLE);
                bpmRecoveryLayout.setVisibility(View.INVISIBLE);
            }

            // The recovery table is only switched to visible here and is never hidden by this
            // code, so otherwise it keeps the visibility set in the layout.
            if( workout.shouldShowRecovery() ) {
                View liveRecoveryLayout = view.findViewById(R.id.workout_live_recovery_table );
                ((TableLayout)liveRecoveryLayout).setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void setOrientation(int orientation) {
        // Rebuilds the whole view but does not read the orientation value, and does nothing before
        // the view exists. The root must be a RelativeLayout. Its children are removed, the layout
        // is inflated into it, and setUpView fills it again with the stored presenter and series
        // type.
        RelativeLayout mainView = (RelativeLayout)this.getView();
        if(mainView != null) {
            mainView.removeAllViews();
            View.inflate(this.getActivity(), R.layout.workout_historical_recovery, mainView);
            setUpView(mainView);
        }
    }

    @Override
    public void refresh() {
        // Not Applicable when displaying Historical Workout
    }

    @Override
    public void onActiveWorkoutSnapshot(WSnapshot snapshot, boolean isSnapshotFinished, boolean paintGlance) {
        // Not Applicable when displaying Historical Workout
    }

    @Override
    public void onPaused(boolean isWorkoutPaused) {
        // Not Applicable when displaying Historical Workout
    }

    @Override
    public void setSeriesType(int seriesType) {
        // Takes effect the next time setUpView builds the chart.
        this.seriesType = seriesType;
    }

    @Override
    public void setDaylightMode(boolean isLight) {
        // Not Applicable when displaying Historical Workout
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
    public void setListener(WorkoutView.WorkoutViewListener listener) {
        this.listener = listener;
    }

    @Override
    public void setDataModel(WorkoutPresenter workoutPresenter) {
        this.workout = workoutPresenter;
    }

    @Override
    public void onSelected(boolean newSelectionState, boolean isRestore) {
        // Not Applicable when displaying Historical Workout
    }

}
