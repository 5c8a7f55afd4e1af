package com.elvalio.app.view.dashboard

import android.content.Context
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import com.elvalio.app.R
import com.elvalio.app.model.dashboard.DashboardMetric
import com.elvalio.kit.workout.WorkoutManager

import io.reactivex.disposables.Disposable

/**
 * Custom view that shows a button to manually start a new workout lap/split/interval
 *
 * @param context Activity context passed along to super constructor
 * @param editMode Indicates if edit mode is active (true/false)
 * @param sectionIndex Passed along to super constructor
 * @param sectionCount Passed along to super constructor
 */
class DashboardLapButtonItem(
    context: Context, editMode: Boolean,
    sectionIndex: Int, sectionCount: Int
) : DashboardItem(context, editMode, sectionIndex, sectionCount) {

    private var dashboardLiveLapButton: Button? = null

    // RxJava
    private var disposable: Disposable? = null

    companion object {
        private val TAG = DashboardLapButtonItem::class.java.simpleName
    }

    /**
     * Placed after the property declarations so their "= null" initializers run before setUpView()
     * assigns the button.
     */
    init {

        setUpView()
    }

    /**
     * Initialize the view to display a button to start a new lap (interval)
     */
    private fun setUpView() {
        inflate(context, R.layout.dashboard_lap_button, this)
        dashboardLiveLapButton = findViewById(R.id.dashboard_live_lap_button)

        // In edit mode the button previews the label for interval 1.
        if (editMode && dashboardLiveLapButton != null) {
            val intervalNumberFormat = context.getString(R.string.interval_number)
            val startButtonText = String.format(intervalNumberFormat, 1)
            dashboardLiveLapButton!!.text = startButtonText
        }

        dashboardLiveLapButton?.setOnClickListener {
            // Outside edit mode a tap acts on the workout. In edit mode it opens the metric
            // selector instead.
            if (!editMode) {
                val activeWorkout = WorkoutManager.getInstance().activeWorkout
                val workout = activeWorkout?.workout
                // A new lap is started only while the active workout is recording. Taps at other
                // times do nothing.
                if (workout != null && workout.isRecording) {
                    activeWorkout.startNewLapWithLapType(3, true)
                }
            } else {
                selectMetric()
            }
        }
    }

    override fun selectMetric() {
        // Open a dialog to select a new metric
        val metricSelector = DashboardMetricSelectorDialog()
        // Requires the view's context to be an AppCompatActivity.
        metricSelector.show((context as AppCompatActivity).supportFragmentManager, "metricSelectorDialog")

        // Pass along a reference to this view and set a listener to handle when metric is removed
        metricSelector.setMetricView(this)
        metricSelector.setOnMetricRemovedListener(listener)
    }

    override fun setOnMetricRemovedListener(listener: DashboardMetricSelectorDialog.OnMetricRemovedListener) {
        this.listener = listener
    }

    override fun load(metric: DashboardMetric) {
        this.dashboardMetric = metric

        // Refresh data and view
        refresh()

        // Setup subscriptions
        subscribe()

    }

    override fun subscribe() {
        // Subscribes at most once, and never in edit mode or without an active workout.
        if (disposable == null && WorkoutManager.getInstance().activeWorkout != null && !editMode) {
            disposable = WorkoutManager.getInstance().activeWorkout.workout.observable
                .subscribe { workout -> // Set the current lap (interval) count
                    val lapCount = workout.splitsArray.size + 1
                    if (dashboardLiveLapButton != null) {
                        val intervalNumberFormat = context.getString(R.string.interval_number)
                        val startButtonText = String.format(intervalNumberFormat, lapCount)
                        dashboardLiveLapButton!!.text = startButtonText
                    }
                }
        }

    }

    override fun unsubscribe() {
        if (disposable != null && !disposable!!.isDisposed) {
            disposable!!.dispose()
            disposable = null
        }
    }

    override fun refresh() {}

    override fun refresh(metricScale: Float) {}

    /**
     * Enable or disable light mode coloring for the chart
     *
     * Note:  Method needs to be overridden but is not used in this class
     *
     * @param isDaylightEnabled True if daylight mode is enabled. Otherwise, false.
     */
    override fun setDaylightMode(isDaylightEnabled: Boolean) {}

}
