package com.elvalio.app.view.dashboard;

import android.content.Context;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvalio.app.model.dashboard.DashboardMetric;

/**
 * Class DashboardItem describes one item in a dashboard.
 */
public abstract class DashboardItem extends LinearLayout {
    /**
     * These fields are package-private so that DashboardMetricSelectorDialog can read and change
     * dashboardMetric directly.
     */
    DashboardMetric dashboardMetric;
    boolean editMode;
    int sectionIndex;
    int sectionCount;
    DashboardMetricSelectorDialog.OnMetricRemovedListener listener;
    /**
     * dashboardMetric is not set by this constructor and stays null until it is assigned.
     */
    public DashboardItem(Context context, boolean editMode, int sectionIndex, int sectionCount) {
        super(context);
        this.editMode = editMode;
        this.sectionIndex = sectionIndex;
        this.sectionCount = sectionCount;
    }

    /**
     * This constructor leaves editMode false and both section numbers at 0.
     */
    public DashboardItem(Context context) {
        super(context);
    }

    /**
     * <p>
     * Initialize an DashboardItem with an dashboard metric.
     * </p>
     *
     * @param context the Android context.
     * @param dashboardMetric the dashboard metric to initialize using.
     * @param editMode true for edit mode, false for display mode.
     * @param sectionIndex the index of the section in which this item should be placed. Counting from zero.
     * @param totalSections the total number of sections.
     * @param sectionItem the index of the item within the section. Counting from zero.
     */
    static DashboardItem initWithMetric(@NonNull Context context, @Nullable DashboardMetric dashboardMetric, boolean editMode, int sectionIndex, int totalSections, int sectionItem) {

        // A missing metric or missing type falls back to a plain DashboardMetricView, the same as
        // an unmatched type in the switch default.
        if (dashboardMetric == null || dashboardMetric.getType() == null) {
            return new DashboardMetricView(context, editMode, sectionIndex, totalSections, sectionItem);
        }

        switch (dashboardMetric.getType()) {
            case Map:
                return new DashboardMap(context, editMode, sectionIndex, totalSections, sectionItem);
            case HeartChart:
                // Each chart type passes its own fixed number to DashboardChart. Keep each number
                // paired with its case when adding or reordering types.
                return new DashboardChart(context, editMode, sectionIndex, totalSections, 1, sectionItem);
            case SpeedChart:
                return new DashboardChart(context, editMode, sectionIndex, totalSections, 4, sectionItem);
            case PaceChart:
                return new DashboardChart(context, editMode, sectionIndex, totalSections, 3, sectionItem);
            case WattsChart:
                return new DashboardChart(context, editMode, sectionIndex, totalSections, 6, sectionItem);
            case ElevationChart:
                return new DashboardChart(context, editMode, sectionIndex, totalSections, 7, sectionItem);
            case CadenceChart:
                return new DashboardChart(context, editMode, sectionIndex, totalSections, 5, sectionItem);
            case HrTimeInZones:
                // These three items are built without sectionItem, so they get no index within the
                // section.
                return new DashboardHrTimeInZoneChartItem(context, editMode, sectionIndex, totalSections);
            case Music:
                return new DashboardMusicPlayerItem(context, editMode, sectionIndex, totalSections);
            case LapButton:
                return  new DashboardLapButtonItem(context, editMode, sectionIndex, totalSections);
            default:
                return new DashboardMetricView(context, editMode, sectionIndex, totalSections, sectionItem);
        }
    }

    /**
     * Select a (new) metric to use in this item.
     * @throws RuntimeException on error.
     */
    public abstract void selectMetric() throws RuntimeException;

    /**
     * Refresh the contents of the item.
     * @exception RuntimeException
     */
    public abstract void refresh() throws RuntimeException;

    /**
     * Refresh the contents of the item.
     *
     * @param param any parameter required by the item to display itself.
     * @exception RuntimeException
     */
    public abstract void refresh(float param) throws RuntimeException;

    /**
     * Load the item with a metric.
     *
     * @param dashboardMetric the dashboard to attach to the item.
     * @exception RuntimeException
     */
    public abstract void load(DashboardMetric dashboardMetric) throws RuntimeException;

    /**
     * Subscribe the item to be updated.
     * @exception RuntimeException
     */
    public abstract void subscribe() throws RuntimeException;

    /**
     * Unsubscribe the item from updates.
     * @exception RuntimeException
     */
    public abstract void unsubscribe() throws RuntimeException;

    public abstract void setDaylightMode(boolean isDaylight) throws RuntimeException;

    /**
     * The listener is expected to receive remove, add and update events from
     * DashboardMetricSelectorDialog.
     */
    public abstract void setOnMetricRemovedListener(DashboardMetricSelectorDialog.OnMetricRemovedListener listener) throws RuntimeException;
}
