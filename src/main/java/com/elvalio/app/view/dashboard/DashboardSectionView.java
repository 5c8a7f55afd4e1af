/*
 * Renders one dashboard section's metrics as DashboardItem views, stacked vertically in landscape
 * or placed on a ConstraintLayout grid in portrait. The constructors run setupViews, which
 * inflates the layout and caches its containers and guidelines. Callers then set the section, the
 * listener and the section count before calling reload. reload clears the old item views, builds
 * up to four new ones and positions them by count and index. The built items are kept in
 * metricViewList, so subscribe, unsubscribe and setDaylightMode reach only the items from the
 * latest reload.
 */
package com.elvalio.app.view.dashboard;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Guideline;

import com.elvalio.app.R;
import com.elvalio.app.model.dashboard.DashboardMetric;
import com.elvalio.app.model.dashboard.DashboardSection;
import com.elvalio.kit.util.DensityTool;
import com.elvalio.kit.workout.WorkoutManager;

import java.util.ArrayList;
import java.util.List;

public class DashboardSectionView extends LinearLayout {

    private static final String TAG = "DashboardSectionView";

    /**
     * Source of the metrics drawn; reload calls getMetrics on it, so it must be set before the
     * first reload.
     */
    private DashboardSection dashboardSection;

    private LinearLayout mainContainer;
    private LinearLayout landscapeLayout;
    private ConstraintLayout portraitLayout;
    private ImageView addMetricView;

    /**
     * The vertical guideline splits the portrait grid into left and right columns; the two margin
     * guidelines bound a lone centered metric vertically.
     */
    private Guideline dashboard_section_view_center_vertical_guideline;
    private Guideline dashboard_section_view_top_margin_horizontal_guideline;
    private Guideline dashboard_section_view_bottom_margin_horizontal_guideline;

    /**
     * Passed to every DashboardItem built in reload, and together with the metric count decides
     * whether the add button is shown.
     */
    private boolean editMode;
    private boolean isPreBuiltDashboard = false;

    /**
     * Items built by the most recent reload; cleared at the start of each reload so forwarding
     * calls never reach discarded views.
     */
    private List<DashboardItem> metricViewList = new ArrayList<>();

    /**
     * Handed to each item and to the selector dialog, so metric changes made there flow back to
     * whoever owns this section view.
     */
    private DashboardMetricSelectorDialog.OnMetricRemovedListener listener;

    /**
     * Total number of sections on the dashboard, forwarded to each DashboardItem; stays 0 until
     * setDashboardSectionCount is called.
     */
    private int dashboardSectionCount;

    public DashboardSectionView(Context context, boolean editMode) {
        super(context);
        this.editMode = editMode;
        setupViews();
    }

    public DashboardSectionView(Context context, boolean editMode, boolean isPreBuiltDashboard) {
        super(context);
        this.editMode = editMode;
        this.isPreBuiltDashboard = isPreBuiltDashboard;
        setupViews();
    }

    /**
     * Inflates the layout into this view and caches its children by id; reload depends on these
     * references being set.
     */
    private void setupViews() {
        inflate(getContext(), R.layout.dashboard_section_view, this);
        mainContainer = (LinearLayout) findViewById(R.id.dashboard_section_view_main_container);
        landscapeLayout = (LinearLayout) findViewById(R.id.dashboard_section_view_landscape_container);
        portraitLayout = (ConstraintLayout) findViewById(R.id.dashboard_section_view_portrait_container);
        addMetricView = (ImageView) findViewById(R.id.dashboard_section_view_edit_button);
        dashboard_section_view_center_vertical_guideline = (Guideline) findViewById(R.id.dashboard_section_view_center_vertical_guideline);
        dashboard_section_view_top_margin_horizontal_guideline = (Guideline) findViewById(R.id.dashboard_section_view_top_margin_horizontal_guideline);
        dashboard_section_view_bottom_margin_horizontal_guideline = (Guideline) findViewById(R.id.dashboard_section_view_bottom_margin_horizontal_guideline);

        //PST_ASSESS
        if(WorkoutManager.getInstance().getActiveWorkout() != null && WorkoutManager.getInstance().getActiveWorkout().getWorkout().getRoutineDef() != null && WorkoutManager.getInstance().getActiveWorkout().getWorkout().getRoutineDef().getId().equals("PSTAssess") )
        {
            // When the active workout's routine id is "PSTAssess", the column split moves to 45%
            // of the width. Each earlier test in the chain stops a null dereference when no
            // workout or routine is active.
            dashboard_section_view_center_vertical_guideline.setGuidelinePercent(.45F);
        }
    }

    public void setDashboardSection(DashboardSection dashboardSection) {
        this.dashboardSection = dashboardSection;
    }

    public void setOnMetricAddRemovedListener(DashboardMetricSelectorDialog.OnMetricRemovedListener listener) {
        this.listener = listener;
    }

    /**
     * Cap on item views per section: extra metrics in the section are ignored, and reaching the
     * cap hides the add button.
     */
    private static final int MAX_METRIC_COUNT = 4;

    /**
     * Rebuilds every item view from the current section and orientation; call it again after
     * rotation or any change to the metric list, since nothing here watches the section.
     */
    public void reload() {
        boolean landscape = getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        landscapeLayout.removeAllViews();

        // Walks backward so removing a child never shifts an index still to be visited; Guideline
        // children stay because every portrait placement anchors to them.
        for (int i = portraitLayout.getChildCount() - 1; i >= 0 ; i--) {
            if (!(portraitLayout.getChildAt(i) instanceof Guideline)) {
                portraitLayout.removeViewAt(i);
            }
        }

        metricViewList.clear();
        List<DashboardMetric> metrics = dashboardSection.getMetrics();

        // For example a section with six metrics yields four item views, while an empty one yields
        // none and leaves only the add button in edit mode.
        int metricCount = Math.min(metrics.size(), MAX_METRIC_COUNT);

        // In landscape the container is vertical, so the add button sits below the metrics at 24dp
        // wide with one weight unit of height.
        if (landscape) {
            mainContainer.setOrientation(VERTICAL);
            landscapeLayout.setVisibility(View.VISIBLE);
            portraitLayout.setVisibility(View.GONE);
            //add button layout
            LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
            // Weight 9 against the add button's weight 1 gives the metrics 90% of the container's
            // length along its orientation.
            layoutParams.weight = 9;
            landscapeLayout.setLayoutParams(layoutParams);

            layoutParams = (LayoutParams) addMetricView.getLayoutParams();
            layoutParams.width = DensityTool.dipToPixels(getContext(), 24);
            layoutParams.height = 0;
            layoutParams.weight = 1;
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            addMetricView.setLayoutParams(layoutParams);

        } else {
            // In portrait the container is horizontal; the add button takes one weight unit of
            // width at the end, 24dp tall, while metrics go into the constraint grid.
            mainContainer.setOrientation(HORIZONTAL);
            landscapeLayout.setVisibility(View.GONE);
            portraitLayout.setVisibility(View.VISIBLE);
            //add button layout
            LayoutParams layoutParams = new LayoutParams(0, LayoutParams.MATCH_PARENT);
            layoutParams.weight = 9;
            landscapeLayout.setLayoutParams(layoutParams);
            layoutParams = (LayoutParams) addMetricView.getLayoutParams();
            layoutParams.width = 0;
            layoutParams.height = DensityTool.dipToPixels(getContext(), 24);
            layoutParams.weight = 1;
            layoutParams.gravity = Gravity.CENTER_VERTICAL;

            addMetricView.setLayoutParams(layoutParams);
        }


        for (int i = 0;i < metricCount; i++) {
            DashboardMetric metric = metrics.get(i);
            DashboardItem metricView;

            // Index i, metricCount and dashboardSectionCount let the item size itself for its
            // slot.
            metricView = DashboardItem.initWithMetric(getContext(), metric, editMode, i, metricCount, dashboardSectionCount);
            metricView.setOnMetricRemovedListener(listener);
            LayoutParams layoutParams = new LayoutParams(0, LayoutParams.MATCH_PARENT);
            layoutParams.weight = 1;

            metricView.setLayoutParams(layoutParams);
            metricView.load(metric);

            metricViewList.add(metricView);

            if(landscape) {
                // The params object already attached to the item is switched to full width and
                // weighted height, so items share the landscape column evenly.
                layoutParams.width = LayoutParams.MATCH_PARENT;
                layoutParams.height = 0;
                landscapeLayout.setOrientation(VERTICAL);
                landscapeLayout.addView(metricView);
            } else {

                // A lone metric spans the area between the margin guidelines: edge to edge when it
                // only supports a single slot, otherwise inset 2% at top and bottom.
                if (metricCount == 1) {
                    if (metricView.dashboardMetric.onlySupportsSingleMetric()) {
                        dashboard_section_view_top_margin_horizontal_guideline.setGuidelinePercent(0f);
                        dashboard_section_view_bottom_margin_horizontal_guideline.setGuidelinePercent(1.0f);
                    } else {
                        dashboard_section_view_top_margin_horizontal_guideline.setGuidelinePercent(.02f);
                        dashboard_section_view_bottom_margin_horizontal_guideline.setGuidelinePercent(.98f);
                    }
                    layoutMetricCenterLarge(metricView);

                } else if (metricCount == 2) {

                    // With two metrics the first fills the left column at full height; the second
                    // fills the right column at full height for "PSTAssess", otherwise between the
                    // large-margin guidelines.
                    if (i == 0) {
                        layoutMetricLeftLarge(metricView);
                    }
                    else
                    {
                        if(WorkoutManager.getInstance().getActiveWorkout() != null && WorkoutManager.getInstance().getActiveWorkout().getWorkout().getRoutineDef() != null && WorkoutManager.getInstance().getActiveWorkout().getWorkout().getRoutineDef().getId().equals("PSTAssess") )
                        {
                            layoutMetricRightLarge(metricView);
                        }
                        else
                        {
                            layoutMetricRightSingle(metricView);
                        }
                    }
                }else if(metricCount == 3) {

                    // With three metrics the first fills the left column and the next two split
                    // the right column at the horizontal center guideline.
                    if (i == 0) {
                        layoutMetricLeftLarge(metricView);
                    }
                    else if (i == 1) {
                        layoutMetricRightTop(metricView);
                    }
                    else {
                        layoutMetricRightBottom(metricView);
                    }
                }
                else {
                    // Four metrics fill a two-by-two grid in reading order: left top, right top,
                    // left bottom, right bottom.
                    if (i == 0) {
                        layoutMetricLeftTop(metricView);
                    } else if (i == 1) {
                        layoutMetricRightTop(metricView);
                    } else if (i == 2) {
                        layoutMetricLeftBottom(metricView);
                    } else {
                        layoutMetricRightBottom(metricView);
                    }
                }

            }
        }


        // The add button shows only in edit mode while another metric fits; its click rebuilds the
        // section and opens the metric selector.
        if (metricCount < MAX_METRIC_COUNT && editMode) {

            addMetricView.setVisibility(View.VISIBLE);

            addMetricView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    DashboardMetric newMetric = new DashboardMetric(DashboardMetric.Type.HeartChart);
                    reloadAndPrompt();
                }
            });

        } else {

            addMetricView.setVisibility(View.GONE);

        }

    }


    /**
     * Every layout helper follows the same steps: generate an id so the ConstraintSet can refer to
     * the view, add the view to the portrait layout, connect its four sides, then apply the set.
     */
    private void layoutMetricCenterLarge(View view) {

        view.setId(View.generateViewId());

        portraitLayout.addView(view);

        ConstraintSet constraints = new ConstraintSet();


        // Horizontal sides go to the parent and vertical sides to the margin guidelines, so the
        // item spans the full width between those guidelines.
        constraints.connect(view.getId(),
                ConstraintSet.LEFT,
                ConstraintSet.PARENT_ID,
                ConstraintSet.LEFT);

        constraints.connect(view.getId(),
                ConstraintSet.RIGHT,
                ConstraintSet.PARENT_ID,
                ConstraintSet.RIGHT);

        constraints.connect(view.getId(),
                ConstraintSet.TOP,
                dashboard_section_view_top_margin_horizontal_guideline.getId(),
                ConstraintSet.TOP);

        constraints.connect(view.getId(),
                ConstraintSet.BOTTOM,
                dashboard_section_view_bottom_margin_horizontal_guideline.getId(),
                ConstraintSet.BOTTOM);

        constraints.applyTo(portraitLayout);

    }

    /**
     * Left column at full height: from the parent's left edge to the center vertical guideline,
     * top to bottom of the parent.
     */
    private void layoutMetricLeftLarge(View view) {

        view.setId(View.generateViewId());

        portraitLayout.addView(view);

        ConstraintSet constraints = new ConstraintSet();

        constraints.connect(view.getId(),
                ConstraintSet.LEFT,
                ConstraintSet.PARENT_ID,
                ConstraintSet.LEFT);

        constraints.connect(view.getId(),
                ConstraintSet.RIGHT,
                dashboard_section_view_center_vertical_guideline.getId(),
                ConstraintSet.RIGHT);

        constraints.connect(view.getId(),
                ConstraintSet.TOP,
                ConstraintSet.PARENT_ID,
                ConstraintSet.TOP);

        constraints.connect(view.getId(),
                ConstraintSet.BOTTOM,
                ConstraintSet.PARENT_ID,
                ConstraintSet.BOTTOM);

        constraints.applyTo(portraitLayout);

    }

    /**
     * Right column bounded vertically by the large-margin guidelines, which are looked up by
     * resource id rather than through cached fields.
     */
    private void layoutMetricRightSingle(View view) {

        view.setId(View.generateViewId());

        portraitLayout.addView(view);

        ConstraintSet constraints = new ConstraintSet();

        constraints.connect(view.getId(),
                ConstraintSet.LEFT,
                dashboard_section_view_center_vertical_guideline.getId(),
                ConstraintSet.LEFT);

        constraints.connect(view.getId(),
                ConstraintSet.RIGHT,
                ConstraintSet.PARENT_ID,
                ConstraintSet.RIGHT);

        constraints.connect(view.getId(),
                ConstraintSet.TOP,
                R.id.dashboard_section_view_top_large_margin_horizontal_guideline,
                ConstraintSet.TOP);

        constraints.connect(view.getId(),
                ConstraintSet.BOTTOM,
                R.id.dashboard_section_view_bottom_large_margin_horizontal_guideline,
                ConstraintSet.BOTTOM);

        constraints.applyTo(portraitLayout);

    }


    /**
     * Right column at full height; reload uses it only for the second of two metrics under the
     * "PSTAssess" routine.
     */
    private void layoutMetricRightLarge(View view) {

        view.setId(View.generateViewId());

        portraitLayout.addView(view);

        ConstraintSet constraints = new ConstraintSet();

        constraints.connect(view.getId(),
                ConstraintSet.LEFT,
                dashboard_section_view_center_vertical_guideline.getId(),
                ConstraintSet.LEFT);

        constraints.connect(view.getId(),
                ConstraintSet.RIGHT,
                ConstraintSet.PARENT_ID,
                ConstraintSet.RIGHT);

        constraints.connect(view.getId(),
                ConstraintSet.TOP,
                ConstraintSet.PARENT_ID,
                ConstraintSet.TOP);

        constraints.connect(view.getId(),
                ConstraintSet.BOTTOM,
                ConstraintSet.PARENT_ID,
                ConstraintSet.BOTTOM);

        constraints.applyTo(portraitLayout);

    }

    /**
     * Top-left quadrant: parent left to the center vertical guideline, parent top to the center
     * horizontal guideline.
     */
    private void layoutMetricLeftTop(View view) {

        view.setId(View.generateViewId());

        portraitLayout.addView(view);

        ConstraintSet constraints = new ConstraintSet();

        constraints.connect(view.getId(),
                ConstraintSet.LEFT,
                ConstraintSet.PARENT_ID,
                ConstraintSet.LEFT);

        constraints.connect(view.getId(),
                ConstraintSet.RIGHT,
                dashboard_section_view_center_vertical_guideline.getId(),
                ConstraintSet.RIGHT);

        constraints.connect(view.getId(),
                ConstraintSet.TOP,
                ConstraintSet.PARENT_ID,
                ConstraintSet.TOP);

        constraints.connect(view.getId(),
                ConstraintSet.BOTTOM,
                R.id.dashboard_section_view_center_horizontal_guideline,
                ConstraintSet.BOTTOM);

        constraints.applyTo(portraitLayout);

    }

    /**
     * Bottom-left quadrant: parent left to the center vertical guideline, center horizontal
     * guideline to parent bottom.
     */
    private void layoutMetricLeftBottom(View view) {

        view.setId(View.generateViewId());

        portraitLayout.addView(view);

        ConstraintSet constraints = new ConstraintSet();

        constraints.connect(view.getId(),
                ConstraintSet.LEFT,
                ConstraintSet.PARENT_ID,
                ConstraintSet.LEFT);

        constraints.connect(view.getId(),
                ConstraintSet.RIGHT,
                dashboard_section_view_center_vertical_guideline.getId(),
                ConstraintSet.RIGHT);

        constraints.connect(view.getId(),
                ConstraintSet.TOP,
                R.id.dashboard_section_view_center_horizontal_guideline,
                ConstraintSet.TOP);

        constraints.connect(view.getId(),
                ConstraintSet.BOTTOM,
                ConstraintSet.PARENT_ID,
                ConstraintSet.BOTTOM);

        constraints.applyTo(portraitLayout);

    }

    /**
     * Top-right quadrant; in the three-metric layout it is also the upper half of the right
     * column.
     */
    private void layoutMetricRightTop(View view) {

        view.setId(View.generateViewId());

        portraitLayout.addView(view);

        ConstraintSet constraints = new ConstraintSet();

        constraints.connect(view.getId(),
                ConstraintSet.LEFT,
                dashboard_section_view_center_vertical_guideline.getId(),
                ConstraintSet.LEFT);

        constraints.connect(view.getId(),
                ConstraintSet.RIGHT,
                ConstraintSet.PARENT_ID,
                ConstraintSet.RIGHT);

        constraints.connect(view.getId(),
                ConstraintSet.TOP,
                ConstraintSet.PARENT_ID,
                ConstraintSet.TOP);

        constraints.connect(view.getId(),
                ConstraintSet.BOTTOM,
                R.id.dashboard_section_view_center_horizontal_guideline,
                ConstraintSet.BOTTOM);

        constraints.applyTo(portraitLayout);

    }

    /**
     * Bottom-right quadrant; also the lower half of the right column when three metrics are shown.
     */
    private void layoutMetricRightBottom(View view) {

        view.setId(View.generateViewId());

        portraitLayout.addView(view);

        ConstraintSet constraints = new ConstraintSet();

        constraints.connect(view.getId(),
                ConstraintSet.LEFT,
                dashboard_section_view_center_vertical_guideline.getId(),
                ConstraintSet.LEFT);

        constraints.connect(view.getId(),
                ConstraintSet.RIGHT,
                ConstraintSet.PARENT_ID,
                ConstraintSet.RIGHT);

        constraints.connect(view.getId(),
                ConstraintSet.TOP,
                R.id.dashboard_section_view_center_horizontal_guideline,
                ConstraintSet.TOP);

        constraints.connect(view.getId(),
                ConstraintSet.BOTTOM,
                ConstraintSet.PARENT_ID,
                ConstraintSet.BOTTOM);

        constraints.applyTo(portraitLayout);

    }

    /**
     * Rebuilds first, then shows the metric selector with no metric view and the same listener, so
     * a choice there reaches the section's owner. The context must be an AppCompatActivity for the
     * cast to succeed.
     */
    private void reloadAndPrompt()
    {
        reload();
        final DashboardMetricSelectorDialog dialog = new DashboardMetricSelectorDialog();
        dialog.show(((AppCompatActivity)getContext()).getSupportFragmentManager(), "metricSelectorDialog");

        dialog.setMetricView(null);
        dialog.setOnMetricRemovedListener(listener);
    }

    /**
     * Maps positions 0 to 3 to four color resources in the order listed and resolves the color
     * through the view's resources.
     */
    private int colorForPosition(int i) {

        int colorId = 0;

        switch (i) {
            case 0:
                colorId = R.color.elvalio_red;
                break;
            case 1:
                colorId = R.color.elvalio_blue;
                break;
            case 2:
                colorId = R.color.elvalio_yellow;
                break;
            case 3:
                colorId = R.color.elvalio_green;
                break;
        }

        return getResources().getColor(colorId);

    }

    /**
     * Forwards to every item from the last reload; items made by a later reload need a fresh
     * subscribe call.
     */
    public void subscribe() {
        for (DashboardItem metricView : metricViewList) {
            metricView.subscribe();
        }
    }

    public void unsubscribe() {
        for (DashboardItem metricView : metricViewList) {
            metricView.unsubscribe();
        }
    }

    /**
     * White background in daylight mode and black otherwise, then each current item gets the same
     * mode.
     */
    public void setDaylightMode(boolean daylightMode) {
        setBackgroundColor(daylightMode ? Color.WHITE : Color.BLACK);
        for (int i = 0; i < metricViewList.size();i++) {
            metricViewList.get(i).setDaylightMode(daylightMode);
        }

    }

    /**
     * Must be called before reload for the built items to receive the count.
     */
    public void setDashboardSectionCount(int dashboardSectionCount) {
        this.dashboardSectionCount = dashboardSectionCount;
    }

    public int getDashboardSectionCount() {
        return dashboardSectionCount;
    }
}
