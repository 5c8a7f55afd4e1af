/*
 * Builds the whole dashboard as a stack of DashboardSectionView rows, or columns in landscape,
 * each followed by a thin divider. reload tears down and rebuilds everything from the Dashboard
 * model. Each section gets a listener whose callbacks edit that section's metric list or the
 * dashboard's section list and then mostly call reload again, so views are always rebuilt from the
 * model. Prebuilt dashboards show one section plus one large fixed item; other dashboards in edit
 * mode get an add-section button while under five sections. subscribe, unsubscribe and
 * setDaylightMode forward to the section views from the latest reload.
 */
package com.elvalio.app.view.dashboard;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.elvalio.app.R;
import com.elvalio.app.app.FDTheme;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.app.model.dashboard.Dashboard;
import com.elvalio.app.model.dashboard.DashboardMetric;
import com.elvalio.app.model.dashboard.DashboardSection;
import com.elvalio.app.view.ChartAdapter;
import com.elvalio.app.widgets.UpgradeInfoAlert;
import com.elvalio.kit.commerce.MembershipAccess;
import com.elvalio.kit.util.DensityTool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DashboardView extends LinearLayout {

    private Dashboard dashboard;

    /**
     * Section views from the latest reload, targets of subscribe, unsubscribe and daylight
     * forwarding.
     */
    List<DashboardSectionView> sectionViews = new ArrayList<>();

    /**
     * Dividers that setDaylightMode recolors.
     */
    List<View> dividers = new ArrayList<>();

    /**
     * True until disableEditorOptions is called; it must be turned off before reload to hide the
     * add buttons and the prebuilt fixed item.
     */
    private boolean editMode = true;

    public DashboardView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(VERTICAL);
        inflate(getContext(), R.layout.dashboard_view, this);
    }

    /**
     * Set the Dashboard with the given details.
     * @param dashboard
     */
    public void setDashboard(Dashboard dashboard) {
        this.dashboard = dashboard;
    }

    public void disableEditorOptions() {
        editMode = false;
    }

    /**
     * Reload the Dashboard view.
     */
    public void reload() {

        // Old section views are unsubscribed before the list is cleared, so their items stop
        // receiving updates once they leave the screen.
        removeAllViews();

        unsubscribe();

        sectionViews.clear();

        boolean landscape = getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        setOrientation(landscape ? HORIZONTAL : VERTICAL);

        // When the list from getSectionsDirect is empty it is filled in place from getSections
        // before the cap is applied.
        List<DashboardSection> sections = dashboard.getSectionsDirect();


        if (sections.isEmpty()) {
            sections.addAll(dashboard.getSections());
        }

        // Up to five sections normally, one when prebuilt: for example seven sections on a
        // prebuilt dashboard yield one section view.
        int MAX_SECTIONS_COUNT =  5;
        if (dashboard.isPrebuilt()){
            MAX_SECTIONS_COUNT = 1;
        }

        int sectionCount = Math.min(sections.size(), MAX_SECTIONS_COUNT);


        for (int i = 0; i < sectionCount; i++) {
            final DashboardSection section = sections.get(i);
            final List<DashboardMetric> metrics = section.getMetrics();
            section.setPosition(i);
            // count, position and metrics are captured by the listener with this reload's values;
            // each callback path that edits the model reloads, which rebuilds listeners with fresh
            // values.
            final int count = sectionCount;
            final int position = i;

            DashboardSectionView sectionView = new DashboardSectionView(getContext(), editMode, dashboard.isPrebuilt());

            sectionView.setOnMetricAddRemovedListener(new DashboardMetricSelectorDialog.OnMetricRemovedListener() {
                @Override
                public void onMetricRemoved(DashboardMetric metric) {
                    //If only one metric is present we do not make the option of removing it.
                    if (count == 1 && (metrics.size() == 1) ) {
                        // The last metric of the only section is kept: a toast appears and its
                        // type is reset to BPM, with no reload on this path.
                        Toast.makeText(getContext(), R.string.cannot_remove_all_dashboard_sections, Toast.LENGTH_LONG).show();
                        metrics.get(0).setType(DashboardMetric.Type.BPM);
                    }
                    else {

                        metrics.remove(metric);

                        // Emptying a section drops it from getSections at the index captured for
                        // this listener.
                        if (metrics.size() == 0) {
                            dashboard.getSections().remove(position);
                        }

                        reload();

                    }

                }

                @Override
                public void onMetricAdded(DashboardMetric metric) {
                    boolean isLegacyOrPremiumMember = MembershipAccess.isLegacyOrPremiumMember(ElvalioApplication.get());

                    if (metric.onlySupportsSingleMetric()) {

                        // Single-slot metrics need legacy or premium membership unless the metric
                        // is a map.
                        if (isLegacyOrPremiumMember || metric.getType() == DashboardMetric.Type.Map) {
                            //If the metric can only be added alone and the membership is legacy or premium (or it is a map), remove the existing metric(s) and add the new single metric.
                            metrics.clear();
                            metrics.add(metric);

                        } else {
                            // Without that access the metric is taken back out, the section is
                            // dropped if that empties it, and the upgrade alert is shown.
                            metrics.remove(metric);

                            if (metrics.size() == 0) {
                                dashboard.getSections().remove(position);
                            }

                            showUpgradeFeatureView();
                        }

                    } else {

                        //If we add a metric that doesn't need a single metric, and the dashboard contains a single metric, remove that single metric and proceed.
                        for (DashboardMetric m : metrics) {
                            if (m.onlySupportsSingleMetric()) {
                                metrics.clear();
                                break;
                            }
                        }

                        // Appended whatever the current count; the section view draws at most
                        // four.
                        metrics.add(metric);

                    }

                    reload();

                }

                @Override
                public void onMetricUpdate(DashboardMetric metric) {
                    // A single-slot metric replaces the whole list; a regular metric replaces it
                    // only when the list holds a single-slot metric, otherwise the list is left as
                    // is before the rebuild.
                    if (metric.onlySupportsSingleMetric()) {
                        metrics.clear();
                        metrics.add(metric);
                    } else {
                        for (DashboardMetric m : metrics) {
                            if (m.onlySupportsSingleMetric()) {
                                metrics.clear();
                                metrics.add(metric);
                                break;
                            }
                        }
                    }
                    reload();
                }
            });

            LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
            layoutParams.weight = 1;


            // Prebuilt sections with fewer than three metrics get weight 0.5 against the fixed
            // item's 3, giving the item about 86% of the height.
            if (dashboard.isPrebuilt() && metrics.size() < 3) {
                layoutParams.weight = .5f;
            }

            // In landscape sections sit side by side at equal weight, so the prebuilt halving no
            // longer applies.
            if (landscape) {
                layoutParams = new LayoutParams(0, LayoutParams.MATCH_PARENT);
                layoutParams.weight = 1;
            }

            sectionView.setLayoutParams(layoutParams);

            sectionView.setDashboardSection(section);
            // Section and count are set before the section view's reload, which reads both.
            sectionView.setDashboardSectionCount(sectionCount);
            sectionView.reload();

            addView(sectionView);

            // A divider follows every section, including the last one.
            addDivider(landscape);

            sectionViews.add(sectionView);
        }


        // A prebuilt dashboard in edit mode gets one large fixed item chosen by its temp id; any
        // key not listed falls back to a BPM chart.
        if (dashboard.isPrebuilt() && editMode) {


            DashboardItem dashboardItem;

            switch (Dashboard.Keys.getKeysByValue(dashboard.getTempID())) {

                case Map:
                    dashboardItem = new DashboardMap(getContext(), editMode, 1, 1, sectionCount);
                    break;
                case LiveTracking:
                    dashboardItem = new DashboardMetricView(getContext(), false, 1, 1, sectionCount);
                    break;
                case CadenceChart:
                    dashboardItem = new DashboardChart(getContext(), false, 1, 1, ChartAdapter.WORKOUTCHART_SERIESTYPE_CADENCE, sectionCount);
                    break;
                case SpeedChart:
                    dashboardItem = new DashboardChart(getContext(), false, 1, 1, ChartAdapter.WORKOUTCHART_SERIESTYPE_SPEED, sectionCount);
                    break;
                case PaceChart:
                    dashboardItem = new DashboardChart(getContext(), false, 1, 1, ChartAdapter.WORKOUTCHART_SERIESTYPE_PACE, sectionCount);
                    break;
                case PowerChart:
                    dashboardItem = new DashboardChart(getContext(), false, 1, 1, ChartAdapter.WORKOUTCHART_SERIESTYPE_POWER, sectionCount);
                    break;
                default:
                    dashboardItem = new DashboardChart(getContext(), false, 1, 1, ChartAdapter.WORKOUTCHART_SERIESTYPE_BPM, sectionCount);
                    break;
            }


            LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
            // Weight 3 against each section's weight, along the height in portrait or the width in
            // landscape.
            layoutParams.weight = 3;


            if (landscape) {
                layoutParams = new LayoutParams(0, LayoutParams.MATCH_PARENT);
                layoutParams.weight = 3;
            }

            dashboardItem.setLayoutParams(layoutParams);

            addView(dashboardItem);


        } else if (sectionCount < MAX_SECTIONS_COUNT && editMode) {

            // Add-section button, a 24dp square centered across the layout's direction with a 4dp
            // top margin.
            final ImageView addSectionView = new ImageView(getContext());

            addSectionView.setImageResource(R.drawable.ic_health_add);

            LayoutParams layoutParams = new LayoutParams(
                    DensityTool.dipToPixels(getContext(), 24),
                    DensityTool.dipToPixels(getContext(), 24));

            layoutParams.gravity = (landscape ? Gravity.CENTER_VERTICAL : Gravity.CENTER_HORIZONTAL);
            layoutParams.topMargin = DensityTool.dipToPixels(getContext(), 4);

            addSectionView.setLayoutParams(layoutParams);

            addView(addSectionView);

            addSectionView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The new section starts with BPM and AvgBPM metrics; the rebuild shows it
                    // while the cap allows.
                    dashboard.getSections().add(new DashboardSection(DashboardMetric.Type.BPM, DashboardMetric.Type.AvgBPM));
                    reload();
                }
            });

        }

    }

    /**
     * A one-pixel line spanning the full width in portrait or full height in landscape, colored
     * against the theme at half opacity.
     */
    private void addDivider(boolean isLandscape) {

        View divider = new View(getContext());

        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, 1);

        if (isLandscape) {
            layoutParams = new LayoutParams(1, LayoutParams.MATCH_PARENT);
        }

        divider.setLayoutParams(layoutParams);
        divider.setBackgroundColor(FDTheme.isDarkTheme() ? Color.WHITE : Color.BLACK);
        divider.setAlpha(0.5f);


        addView(divider);

        dividers.add(divider);

    }

    public void subscribe() {
        for (DashboardSectionView sectionView : sectionViews) {
            sectionView.subscribe();
        }
    }

    public void unsubscribe() {
        for (DashboardSectionView sectionView : sectionViews) {
            sectionView.unsubscribe();
        }
    }

    /**
     * Dividers take the color opposite the mode; sections receive the mode only outside edit mode.
     */
    public void setDaylightMode(boolean daylightMode) {

        for (View divider : dividers) {
            divider.setBackgroundColor(daylightMode ? Color.BLACK : Color.WHITE);
        }

        for (DashboardSectionView metricView : sectionViews) {
            if (!editMode) {
                metricView.setDaylightMode(daylightMode);
            }
        }

    }

    /**
     * Shows the upgrade alert styled for the current theme, with the feature's icon, name and help
     * link.
     */
    private void showUpgradeFeatureView() {

        int styleResourceId = FDTheme.isDarkTheme() ? R.style.Notes_Editor_Dialog_Dark : R.style.Notes_Editor_Dialog;

        UpgradeInfoAlert upgradeInfoAlert = UpgradeInfoAlert.newInstance(getContext(), styleResourceId);

        String URL = "https://support.vendor.example/tips-and-how-tos/advanced-charts-zones-analysis";
        String sectionHeaderString = getContext().getString(R.string.advanced_charts_zones_analysis);

        upgradeInfoAlert.setFeatureInfoLink(URL);
        upgradeInfoAlert.setFeatureIcon(R.drawable.heart_zones_settings);
        upgradeInfoAlert.setFeatureName(sectionHeaderString);
        upgradeInfoAlert.show();

    }

}
