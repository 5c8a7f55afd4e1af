/*
 * Shows heart-rate recovery after a workout: the current BPM, its change from a baseline, a
 * recovery countdown and a chart fed by live snapshots. When recovery completes, it swaps the
 * header for a table of the 1- and 2-minute drops. The data model and series type must be set
 * first, because onRecoveryStarted builds the chart from them, and snapshots are ignored until
 * that chart adapter exists. setupViews and refresh apply black-on-white or white-on-black
 * colours, depending on the profile's daylight setting.
 */
package com.elvalio.app.fragment.workout.live;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elvalio.app.R;
import com.elvalio.app.view.ChartAdapter;
import com.elvalio.app.view.ChartView;
import com.elvalio.app.view.WorkoutFragment;
import com.elvalio.app.view.WorkoutView;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.util.StringUtil;
import com.elvalio.kit.workout.WSnapshot;
import com.elvalio.kit.workout.Workout;
import com.elvalio.kit.workout.WorkoutManager;
import com.elvalio.kit.workout.WorkoutPresenter;

/**
 * end of workout, recovery period
 */
public class WorkoutLiveRecoveryView extends Fragment implements WorkoutFragment {
    private static final String TAG = "WorkoutLiveRecoveryView";
    /**
     * Bundle key under which the startingBPM baseline survives fragment recreation.
     */
    private static final String KEY_STARTING_BPM = "startingBPM";

    private TableLayout resultsTable;
    private TextView bpmCurrent, bpmChange, remaining;
    private ChartView chart;
    private ChartAdapter chartAdapter;


    private WorkoutPresenter workout;
    private LinearLayout rootLayout;
    private LinearLayout recoveryHeader;

    /**
     * seriesType is passed to createChart; startingBPM is the value refresh subtracts from the
     * current BPM.
     */
    private int seriesType, startingBPM;
    private WorkoutView.WorkoutViewListener listener;

    public WorkoutLiveRecoveryView() {
        // Required mEmpty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.workout_live_recovery, container, false);

        // The workout is taken from WorkoutManager only on recreation; a fresh instance gets it
        // from setDataModel. If there is no active workout, it stays null and setupChart,
        // onRecoveryComplete and refresh all return early.
        if (savedInstanceState != null) {
            if (WorkoutManager.getInstance().getActiveWorkout() != null) {
                this.workout = WorkoutManager.getInstance().getActiveWorkout().getWorkout();
            }
        }
        setupViews(view);
        return view;
    }

    /**
     * Runs after the activity's onCreate, whose onBeginRecovery sets the data model again, so the
     * baseline saved with the fragment is the one kept.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            startingBPM = savedInstanceState.getInt(KEY_STARTING_BPM, startingBPM);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_STARTING_BPM, startingBPM);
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

    /**
     * Also called from setOrientation after re-inflating, so every view field is re-bound to the
     * newest layout before it is used again.
     */
    private void setupViews(View view) {
        rootLayout = (LinearLayout) view.findViewById(R.id.root_layout);
        bpmCurrent = (TextView) view.findViewById(R.id.workout_live_recovery_bpm_current);
        bpmChange = (TextView) view.findViewById(R.id.workout_live_recovery_bpm_change);
        remaining = (TextView) view.findViewById(R.id.workout_live_recovery_remaining);
        resultsTable = (TableLayout) view.findViewById(R.id.workout_live_recovery_table);
        recoveryHeader = (LinearLayout) view.findViewById(R.id.recovery_header);

        chart = (ChartView) view.findViewById(R.id.workout_live_recovery_chart);

        boolean daylight = Profile.getInstance(getActivity()).isDaylightEnabled();
        chart.setDaylightMode(daylight);
        // The recovery chart is fixed: taps and pinches do not zoom it.
        chart.enableTapToZoom(false);
        chart.enablePinching(false);

        int bgColor = daylight ? Color.WHITE : Color.BLACK;
        int txtColor = daylight ? Color.BLACK : Color.WHITE;
        rootLayout.setBackgroundColor(bgColor);
        bpmCurrent.setTextColor(txtColor);
        bpmChange.setTextColor(txtColor);
        remaining.setTextColor(txtColor);
    }

    private void setupChart() {
        // Without a data model there is nothing to plot, so no adapter is made and
        // onActiveWorkoutSnapshot keeps dropping snapshots.
        if (null == workout) {
            return;
        }

        // Each call builds a new adapter bound to the current ChartView and replaces the one that
        // onActiveWorkoutSnapshot feeds.
        chartAdapter = new ChartAdapter(getActivity());
        chartAdapter.setChart(chart);
        chartAdapter.setDataMode(2);
        // The cast requires the presenter to actually be a Workout; any other implementation
        // throws ClassCastException here.
        chartAdapter.setWorkout((Workout) workout);
        chartAdapter.createChart(seriesType);
    }

    /**
     * when recovery is started, but not yet complete
     */
    public void onRecoveryStarted() {
        setupChart();
    }

    /**
     * when recovery is complete, just show results and not recovery color theme
     */
    public void onRecoveryComplete() {
        if (null == workout) {
            return;
        }
        boolean daylight = Profile.getInstance(getActivity()).isDaylightEnabled();
        int txtColor = daylight ? Color.BLACK : Color.WHITE;

        // getView() is dereferenced without a check, so this may only run while the fragment's
        // view exists.
        TextView title = (TextView) getView().findViewById(R.id.title_recovery);
        title.setTextColor(txtColor);
        title = (TextView) getView().findViewById(R.id.title_percent);
        title.setTextColor(txtColor);
        title = (TextView) getView().findViewById(R.id.title_range);
        title.setTextColor(txtColor);
        title = (TextView) getView().findViewById(R.id.title_bpm);
        title.setTextColor(txtColor);

        TextView text = (TextView) getView().findViewById(R.id.recovery_1min);
        text.setTextColor(txtColor);
        text = (TextView) getView().findViewById(R.id.percent_1min);
        text.setTextColor(txtColor);
        text = (TextView) getView().findViewById(R.id.range_1min);
        text.setTextColor(txtColor);
        text = (TextView) getView().findViewById(R.id.bpm_1min);
        text.setTextColor(txtColor);

        text = (TextView) getView().findViewById(R.id.recovery_2min);
        text.setTextColor(txtColor);
        text = (TextView) getView().findViewById(R.id.percent_2min);
        text.setTextColor(txtColor);
        text = (TextView) getView().findViewById(R.id.range_2min);
        text.setTextColor(txtColor);
        text = (TextView) getView().findViewById(R.id.bpm_2min);
        text.setTextColor(txtColor);

        // Hides the countdown and the live header, so only the results table remains visible.
        remaining.setVisibility(View.GONE);
        recoveryHeader.setVisibility(View.GONE);
        resultsTable.setVisibility(View.VISIBLE);

        int bpmStart = Math.round(workout.getBPMForRecoveryWithSeconds(0));
        int bpm1min = Math.round(workout.getBPMForRecoveryWithSeconds(60));
        int bpm2min = Math.round(workout.getBPMForRecoveryWithSeconds(120));

        // Example: a start of 150, 128 at one minute and 120 at two minutes give ranges of 22 and
        // 30. Math.abs makes a rise show as a positive number too.
        int range1min = Math.abs(bpmStart - bpm1min);
        int range2min = Math.abs(bpmStart - bpm2min);

        // The percentages are rounded and then made positive, so a drop and a rise of the same
        // size look alike.
        int percent1min = Math.abs(Math.round(workout.getPercentForRecoveryWithSeconds(60)));
        int percent2min = Math.abs(Math.round(workout.getPercentForRecoveryWithSeconds(120)));

        text = (TextView) getView().findViewById(R.id.recovery_1min);
        text.setText(R.string.min_1);
        text = (TextView) getView().findViewById(R.id.percent_1min);
        text.setText(percent1min + "%");
        text = (TextView) getView().findViewById(R.id.range_1min);
        // Appending an empty string turns the int into text, so setText does not treat it as a
        // resource id.
        text.setText(range1min + "");
        text = (TextView) getView().findViewById(R.id.bpm_1min);
        text.setText(bpmStart + "-" + bpm1min);

        text = (TextView) getView().findViewById(R.id.recovery_2min);
        text.setText(R.string.min_2);
        text = (TextView) getView().findViewById(R.id.percent_2min);
        text.setText(percent2min + "%");
        text = (TextView) getView().findViewById(R.id.range_2min);
        text.setText(range2min + "");
        text = (TextView) getView().findViewById(R.id.bpm_2min);
        text.setText(bpmStart + "-" + bpm2min);
    }

    @Override
    public void refresh() {
        if (null == workout) {
            return;
        }
        // With no attached activity, Profile and getString cannot be used, so the refresh is
        // skipped.
        if (getActivity() == null) {
            return;
        }
        boolean daylight = Profile.getInstance(getActivity()).isDaylightEnabled();
        chart.setDaylightMode(daylight);
        int bgColor = daylight ? Color.WHITE : Color.BLACK;
        int txtColor = daylight ? Color.BLACK : Color.WHITE;
        rootLayout.setBackgroundColor(bgColor);
        bpmCurrent.setTextColor(txtColor);
        bpmChange.setTextColor(txtColor);
        remaining.setTextColor(txtColor);

        bpmCurrent.setText(workout.getCurrBPM() + getString(R.string._bpm));
        // The subtraction runs before the string concatenation. For example, a baseline of 140 and
        // a current value of 125 show -15 followed by the bpm suffix.
        bpmChange.setText(workout.getCurrBPMValueAsInt() - startingBPM + getString(R.string._bpm));

        // The countdown comes from the presenter on every refresh; this class keeps no timer of
        // its own.
        int seconds = workout.getRecoveryTimeRemainingInSeconds();
        remaining.setText(getString(R.string.recovery_) + " " + StringUtil.formatSeconds(seconds, true, false));
    }

    @Override
    public void onPaused(boolean paused) {
    }

    @Override
    public void onSelected(boolean newSelectionState, boolean isRestore) {
    }

    @Override
    public void onActiveWorkoutSnapshot(WSnapshot snapshot, boolean isSnapshotFinished, boolean paintGlance) {
        // Snapshots that arrive before onRecoveryStarted, or without a workout, are dropped.
        if (null == chartAdapter) {
            return;
        }
        chartAdapter.addSnapshot(snapshot);
        DebugLog.i(TAG, "Forcing redraw of chart on snapshot");
        // The time axis is stretched to the workout duration before redrawing, so the new point
        // falls inside the visible range.
        chartAdapter.updateChartForWorkoutDuration();
        chartAdapter.redrawChart();
    }

    @Override
    public void setListener(WorkoutView.WorkoutViewListener listener) {
        this.listener = listener;
    }

    @Override
    public void setDataModel(WorkoutPresenter presenter) {
        this.workout = presenter;
        // startingBPM is captured here, kept across recreation via saved state, and is the baseline
        // for the BPM change that refresh() shows.
        startingBPM = presenter.getCurrBPMValueAsInt();
    }

    @Override
    public void setSeriesType(int seriesType) {
        this.seriesType = seriesType;
    }

    @Override
    public void setDaylightMode(boolean daylight) {
        DebugLog.i(TAG, "setDaylightMode");
        // The argument is ignored; refresh reads the daylight setting from the profile again.
        refresh();
    }

    @Override
    public void setOrientation(int oritentation) {
        // getView() is null before onCreateView and after the view is destroyed, in which case
        // nothing is rebuilt.
        LinearLayout ll = (LinearLayout) getView();
        if (null != ll) {
            ll.removeAllViews();
            // The layout is inflated into the existing root, then setupViews re-binds the fields
            // and setupChart attaches a new adapter to the new ChartView.
            View contentView = View.inflate(getActivity(), R.layout.workout_live_recovery, ll);
            setupViews(contentView);
            setupChart();
        }
    }
}
