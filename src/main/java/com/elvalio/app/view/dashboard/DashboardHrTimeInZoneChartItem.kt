package com.elvalio.app.view.dashboard

import android.content.Context
import android.view.ViewTreeObserver

import androidx.appcompat.app.AppCompatActivity

import com.elvalio.app.R
import com.elvalio.app.model.dashboard.DashboardMetric
import com.elvalio.app.view.BarChartView
import com.elvalio.app.view.BarChartView.BarChartModel
import com.elvalio.kit.util.ColorUtil
import com.elvalio.kit.util.DensityTool
import com.elvalio.kit.workout.TimeInZoneData
import com.elvalio.kit.workout.WorkoutManager

import io.reactivex.disposables.Disposable

import java.util.Locale

import kotlin.math.roundToInt

/**
 * Custom view that shows a bar graph with time spent in each zone with heart rate
 *
 * @param context Activity context passed along to super constructor
 * @param editMode Indicates if edit mode is active (true/false)
 * @param sectionIndex Passed along to super constructor
 * @param sectionCount Passed along to super constructor
 */

class DashboardHrTimeInZoneChartItem(
    context: Context, editMode: Boolean,
    sectionIndex: Int, sectionCount: Int) : DashboardItem(context, editMode, sectionIndex, sectionCount) {

    companion object {
        private val TAG = DashboardHrTimeInZoneChartItem::class.java.simpleName
    }

    private var timeZoneDictionary: HashMap<String, TimeInZoneData>? = null
    private lateinit var barChartView: BarChartView

    // RxJava
    private var disposable: Disposable? = null

    /**
     * Kept below the property declarations because initializers run in source order. "= null"
     * initializers placed after this block would reset fields set during setUpView().
     */
    init {
        setUpView()
    }

    private fun setUpView() {
        inflate(context, R.layout.dashboard_hr_time_in_zone_chart, this)

        barChartView = findViewById(R.id.bar_chart_time_in_zone)

        // Configure bar layout based on the view dimensions
        val viewTreeObserver = barChartView.viewTreeObserver
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener removes itself so the bar size is set only once, after the first
                // layout when the width is known.
                barChartView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                val width = barChartView.width
                // Seven bars share the width. For example, a 700 px view with dipToPixels
                // returning 16 gives bars of 100 - 16 = 84 px.
                val barWidth = (width / 7) - DensityTool.dipToPixels(context, 8f)
                barChartView.setBarDimension(barWidth)
            }
        })

        // List of chart bars to display in a default view
        val barChartModels = ArrayList<BarChartModel>()

        // Sample bars shown while editing

        if (editMode) {
            // Edit mode shows seven placeholder bars alternating 50% and 80% with a fixed "01:00"
            // label. A click on the chart opens the metric selector.
            val barCount = 7
            for (i in 0..barCount - 1) {
                val percent = if (i % 2 == 0) 50 else 80
                val fillColor = ColorUtil.getChartZoneFillColor(i - 1)

                val bar = BarChartModel()
                bar.barColor = fillColor
                bar.setBarValue(percent)
                bar.barTopText = "01:00"
                val text = if (i % 2 == 0) "50%" else "80%"
                bar.barCenterText = text
                bar.barBottomText = getTextForBarBottom(i)
                barChartModels.add(bar)
            }
            barChartView.addOrUpdateBar(barChartModels)
            barChartView.setOnClickListener { selectMetric() }
        }
    }

    override fun selectMetric() {
        // Open a dialog to select a new metric
        val metricSelector = DashboardMetricSelectorDialog()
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
        // There is at most one subscription, and none in edit mode or without an active workout.
        if (disposable == null && WorkoutManager.getInstance().activeWorkout != null && !editMode) {
            disposable = WorkoutManager.getInstance().activeWorkout.workout.observable.subscribe { workout ->

                timeZoneDictionary = workout.timeInZonesDictionary
                val barChartModels = ArrayList<BarChartModel>()

                // The HashMap doesn't maintain order
                // We try to keep the order:  Below; Zones 1-5; Above
                for (i in 0..6) {
                    val dataValue = getZoneDataByZoneIndex(i)
                    if (dataValue != null) {
                        val percent = dataValue.durationPercent.roundToInt()
                        // The color index is shifted down by one, so Below passes -1 and Zone 1
                        // passes 0.
                        val fillColor = ColorUtil.getChartZoneFillColor(i - 1)
                        val bar = BarChartModel()
                        bar.barColor = fillColor
                        bar.setBarValue(percent)
                        bar.barTopText = getTextForBarTop(dataValue)
                        bar.barCenterText = getTextForBarCenter(dataValue)
                        bar.barBottomText = getTextForBarBottom(i)
                        barChartModels.add(bar)
                    }
                    barChartView.addOrUpdateBar(barChartModels)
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

    private fun getZoneDataByZoneIndex(zoneIndex: Int): TimeInZoneData? {
        val zoneName = getZoneKeyForZoneIndex(zoneIndex)

        // This stays null until the first workout emission, so every lookup returns null before
        // then.
        return if (timeZoneDictionary != null) timeZoneDictionary!![zoneName] else null
    }

    private fun getZoneKeyForZoneIndex(zoneIndex: Int): String {
        return if (zoneIndex == 0) {
            "Below"
        } else if (zoneIndex < 6) {
            // Locale.US keeps the digits ASCII, so the key reads "Zone 3" on every device.
            String.format(Locale.US, "Zone %d", zoneIndex)
        } else {
            "Above"
        }
    }

    private fun getTextForBarBottom(index: Int): String {
        var result = "-"
        // Below and Above are labelled "-", and zones 1 to 5 are labelled with their number.
        if (index != 0 && index < 6) {
            result = String.format(Locale.US, "%d", index)
        }
        return result
    }


    private fun getTextForBarTop(dataValue: TimeInZoneData): String {
        var result = ""
        // A zone at 0% gets empty top and center text, leaving only an empty bar.
        if (dataValue.durationPercent > 0) {
            result = String.format(Locale.US, "%s", dataValue.durationFormatted)
        }
        return result
    }

    private fun getTextForBarCenter(dataValue: TimeInZoneData): String {
        var result = ""
        if (dataValue.durationPercent > 0) {
            // The percentage is rounded to no decimals, so 37.6 becomes "38%". The doubled percent
            // sign prints a literal "%".
            result = String.format(Locale.US, "%1.0f%%", dataValue.durationPercent)
        }
        return result
    }

    /**
     * Enable or disable light mode coloring for the chart
     *
     * Note:  Method needs to be overridden but is not used in this class
     *
     * @param isDaylightEnabled True if daylight mode is enabled. Otherwise, false.
     */
    override fun setDaylightMode(isDaylightEnabled: Boolean) {}
}
