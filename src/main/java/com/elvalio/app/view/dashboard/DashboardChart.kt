package com.elvalio.app.view.dashboard

import android.content.Context
import android.util.TypedValue
import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.elvalio.app.R
import com.elvalio.app.app.ElvalioApplication
import com.elvalio.app.model.dashboard.DashboardMetric
import com.elvalio.app.view.ChartAdapter
import com.elvalio.app.view.ChartView
import com.elvalio.kit.commerce.MembershipAccess
import com.elvalio.kit.development.DebugLog
import com.elvalio.kit.workout.WSnapshot
import com.elvalio.kit.workout.Workout
import com.elvalio.kit.workout.WorkoutManager

import io.reactivex.disposables.Disposable

/**
 * Custom view that shows a time series chart of metrics within a workout.
 *
 * @param context Activity context passed along to super constructor
 * @param editMode Indicates if edit mode is active (true/false)
 * @param sectionIndex Passed along to super constructor
 * @param sectionCount Passed along to super constructor
 * @param seriesType Series to draw in the chart
 * @param dashboardSectionCount Not used by this view
 */
class DashboardChart(
    context: Context, editMode: Boolean,
    sectionIndex: Int, sectionCount: Int, private val seriesType: Int, dashboardSectionCount: Int
) : DashboardItem(context, editMode, sectionIndex, sectionCount) {

    private var llDashboardChart: LinearLayout? = null

    private var tvChartNotSupported: TextView? = null
    // View Components
    private var chart: ChartView? = null
    private var chartAdapter: ChartAdapter? = null

    // Workout being viewed
    private var workout: Workout? = null

    // RxJava
    private var disposable: Disposable? = null


    companion object {
        private val TAG = DashboardChart::class.java.simpleName
    }

    /**
     * Custom gesture detector to handle chart taps
     */
    inner class HandleSingleTapGesture : GestureDetector.SimpleOnGestureListener() {

        /**
         * Handle a single tap by opening the metric selector
         *
         * @param e MotionEvent containing the coordinates of the down motion/tap
         * @return True
         */
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            // onSingleTapConfirmed fires only once a second tap is ruled out, so a double tap does
            // not open the selector. Returning true consumes the tap.
            selectMetric()
            return true
        }
    }

    /**
     * Initialize and configure ChartView
     */
    private fun setupViews() {
        inflate(context, R.layout.dashboard_chart_view, this)
        val fdApp = ElvalioApplication.get()

        // If user is not legacy or premium, we should show that the metric is not supported in the free version
        val isLegacyOrPremiumMember = MembershipAccess.isLegacyOrPremiumMember(fdApp)


        llDashboardChart = findViewById(R.id.ll_dashboard_chart)
        tvChartNotSupported = findViewById(R.id.dashboard_chart_not_support)
        // Without premium or legacy access only the notice is shown. chart and chartAdapter then
        // stay null, so every later call on them is skipped by the null checks.
        if (!isLegacyOrPremiumMember) {
            tvChartNotSupported?.visibility = VISIBLE

        } else {

            // Inflate and attach a ChartView for display on screen

            chart = ChartView(context, null)
            llDashboardChart?.addView(chart)

            // Setup and configure the adapter to show a chart in a ChartView
            chartAdapter = ChartAdapter(context)
            chartAdapter?.setChart(chart)
            chartAdapter?.setDataMode(ChartAdapter.CHART_DATAMODE_LIVE)

            // Initialize chart with workout metrics
            val activeWorkout = WorkoutManager.getInstance().activeWorkout
            // With no active workout this is null, and the adapter receives null.
            workout = activeWorkout?.workout

            chartAdapter?.setWorkout(workout)
            chartAdapter?.createChart(seriesType)

            chartAdapter?.setShowZoneLabels(false)
            // Chart touch handling is enabled only in edit mode.
            chartAdapter?.setTouchEnabled(editMode)
            // Padding around the chart
            chartAdapter?.setChartPaddingTop(10)
            chartAdapter?.setChartPaddingBottom(10)
            chartAdapter?.setChartPaddingLeft(10)
            chartAdapter?.setChartPaddingRight(10)
            // Label font size
            chartAdapter?.setFontSize(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f, context.resources.displayMetrics)
                    .toInt()
            )
            // Handle single taps by opening the metric selector dialog

            chart?.setSingleTapHandler(GestureDetector(context, HandleSingleTapGesture()))
        }
    }

    /**
     * This init block stays below the property declarations because Kotlin runs property
     * initializers and init blocks in source order. Any "= null" initializer placed after it would
     * wipe the views and adapter that setupViews() assigns.
     */
    init {

        setupViews()
    }

    /**
     * Show a dialog that allows the user to select a metric to display in this view
     */
    override fun selectMetric() {

        // Open a dialog to select a new metric
        val metricSelector = DashboardMetricSelectorDialog()
        // The view's context must be an AppCompatActivity, otherwise this cast throws
        // ClassCastException.
        metricSelector.show((context as AppCompatActivity).supportFragmentManager, "metricSelectorDialog")

        // Pass along a reference to this view and set a listener to handle when metric is removed
        metricSelector.setMetricView(this)

        metricSelector.setOnMetricRemovedListener(listener)
    }

    /**
     * Provide an OnMetricRemovedListener to handle when dashboard metric is removed
     *
     * @param listener OnMetricRemovedListener instance that handles removing this metric
     */
    override fun setOnMetricRemovedListener(listener: DashboardMetricSelectorDialog.OnMetricRemovedListener) {
        this.listener = listener
    }

    /**
     * Initialize the view with a metric and resulting value from a workout
     *
     * @param metric the metric item selected by the user
     */
    override fun load(metric: DashboardMetric) {
        this.dashboardMetric = metric

        // Refresh data and view
        refresh()

        // Setup subscriptions
        subscribe()
    }

    /**
     * Not implemented for this class
     */
    override fun refresh() {}

    /**
     * Not implemented for this class
     *
     * @param metricScale Scale for the displayed value
     */
    override fun refresh(metricScale: Float) {}

    /**
     * Setup subscriptions to update the chart with new workout snapshots (in RxJava) for the current workout
     */
    override fun subscribe() {
        // The disposable check keeps repeated load() calls from subscribing twice. Nothing is
        // subscribed in edit mode or when there is no active workout.
        if (disposable == null && WorkoutManager.getInstance().activeWorkout != null && !editMode) {
            disposable = WorkoutManager.getInstance().activeWorkout.workout.observable
                .subscribe { workout ->
                    if (chartAdapter != null && workout.snapshotArray != null && workout.snapshotCount > 0) {
                        // Only the newest snapshot, at snapshotCount - 1, is appended per
                        // emission. A missing array or a zero count skips the update entirely.
                        val snap = workout.snapshotArray.get(workout.snapshotCount - 1) as WSnapshot

                        // Update data set with the latest snapshot
                        chartAdapter!!.addSnapshot(snap)
                        DebugLog.i(TAG, "Forcing redraw of chart on snapshot")
                        // The duration update runs after the snapshot is added and before the
                        // redraw, so the redrawn chart includes the new point.
                        chartAdapter!!.updateChartForWorkoutDuration()
                        chartAdapter!!.redrawChart()
                    }

                }
        }
    }

    /**
     * Dispose observable if not already disposed
     */
    override fun unsubscribe() {
        if (disposable != null && !disposable!!.isDisposed) {
            disposable!!.dispose()
            // Clearing the reference lets a later subscribe() attach again.
            disposable = null
        }
    }

    /**
     * Enable or disable light mode coloring for the chart
     *
     * @param isDaylightEnabled True if daylight mode is enabled. Otherwise, false.
     */
    override fun setDaylightMode(isDaylightEnabled: Boolean) {
        // This does nothing for non-members, because chart is null then.
        chart?.setDaylightMode(isDaylightEnabled)
    }
}
