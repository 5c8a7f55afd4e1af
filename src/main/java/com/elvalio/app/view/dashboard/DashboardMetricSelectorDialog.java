/*
 * Lets the user pick a dashboard metric with two NumberPickers, one for the category and one for
 * the metric within it, while a preview shows the chosen type's editor value and units. If
 * metricView is set before the dialog is created, the pickers and preview start at that item's
 * type, and choosing changes that metric in place. Otherwise the pickers start at HeartChart and
 * choosing reports a new metric. Results go out through OnMetricRemovedListener. A metric that
 * needs notification-listener access first sends the user to system settings, and onResume retries
 * the choice once access is on.
 */
package com.elvalio.app.view.dashboard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.elvalio.app.R;
import com.elvalio.app.model.dashboard.DashboardMetric;
import com.elvalio.app.widgets.musicplayer.NotificationListener;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.util.AlertUtil;
import com.elvalio.kit.util.DensityTool;

import java.util.List;

/**
 * Class DashboardMetricSelectorDialog is a dialog by which to select a metric.
 *
 * @see com.elvalio.app.model.dashboard.DashboardMetric
 */
public class DashboardMetricSelectorDialog extends DialogFragment {
    /**
     * Its value is set from a category ordinal and later passed to Category.categoryAt, so
     * ordinals and getCategories positions must line up.
     */
    private NumberPicker categoryPicker;
    /**
     * Its value is an index into the current category's getTypes list, from 0 to size minus 1.
     */
    private NumberPicker metricPicker;
    /**
     * Receives add, update and remove events; while it is null, the choose button adds nothing and
     * does not close the dialog.
     */
    private OnMetricRemovedListener listener;
    private LinearLayout previewLayout;
    private TextView dataTextView;
    private TextView categoryTextView;
    /**
     * The item being edited, or null when adding. It is read in onCreateDialog, so it must be set
     * before the dialog is shown, and its dashboardMetric must be non-null.
     */
    private DashboardItem metricView;

    /**
     * Title at position i belongs to getCategories()[i], so picker value i maps back to that
     * category.
     */
    private static String[] categoryTitles() {
        DashboardMetric.Category[] categories = DashboardMetric.Category.getCategories();
        String[] titles = new String[categories.length];
        for (int index = 0; index < categories.length; index++) {
            titles[index] = categories[index].displayTitle;
        }

        return titles;
    }

    /**
     * Keeps the order of types, so picker value i maps back to types.get(i).
     */
    private static String[] metricTitles(List<DashboardMetric.Type> types) {
        String[] titles = new String[types.size()];
        for (int index = 0; index < types.size(); index++) {
            titles[index] = types.get(index).getDisplayTitle();
        }

        return titles;
    }

    /**
     * Set the view to query for the metric.
     *
     * @param metricView the DashboardItem that should initialize the dialog.
     */
    public void setMetricView(DashboardItem metricView) {
        this.metricView = metricView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //the inflater that generates the layout.
        LayoutInflater inflater = getActivity().getLayoutInflater();

        //the view that is shown in the alert builder.
        final View view = inflater.inflate(R.layout.dashboard_metric_selector_dialog, null);

        previewLayout = view.findViewById(R.id.dashboard_metric_selector_dialog_preview_layout);
        dataTextView = view.findViewById(R.id.dashboard_metric_selector_dialog_data_text_view);
        categoryTextView = view.findViewById(R.id.dashboard_metric_selector_dialog_category_text_view);
        // Runs after the three views are found because handleOrientationChange skips any view that
        // is still null; orientation is read only once, at creation.
        handleOrientationChange(getResources().getConfiguration().orientation);

        //preview view that displays data.
        final TextView metricValueTextView = view.findViewById(R.id.dashboard_metric_value);
        final TextView metricUnitsTextView = view.findViewById(R.id.dashboard_metric_units);
        // Needs metricView already set to prefill the preview; without it the text views keep
        // their layout text.
        initDashboardMetricPreview(metricValueTextView, metricUnitsTextView);


        //the categories for data.
        String[] categories = categoryTitles();
        categoryPicker = view.findViewById(R.id.dashboard_metric_selector_dialog_category_picker);
        // The picker range is 0 to length minus 1, one value per title.
        categoryPicker.setMaxValue(categories.length - 1);
        categoryPicker.setMinValue(0);
        categoryPicker.setWrapSelectorWheel(false);
        categoryPicker.setDisplayedValues(categories);
        // With no item being edited, HeartChart is the starting type, and its category sets the
        // first picker.
        DashboardMetric.Type type = metricView != null ? metricView.dashboardMetric.getType() : new DashboardMetric(DashboardMetric.Type.HeartChart).getType();
        categoryPicker.setValue(type.getCategory().ordinal());

        //the metrics in their categories.
        String[] metrics = metricTitles(type.getCategory().getTypes());
        metricPicker = view.findViewById(R.id.dashboard_metric_selector_dialog_metric_picker);
        metricPicker.setMaxValue(metrics.length - 1);
        metricPicker.setMinValue(0);
        metricPicker.setWrapSelectorWheel(false);
        metricPicker.setDisplayedValues(metrics);
        // Linear search by display title; for titles [A, B, C] and a type titled B, index ends at
        // 1. With no match, index ends equal to metrics.length.
        int index = 0;
        for (String metric : metrics) {
            if (metric.equals(type.getDisplayTitle())) {
                break;
            }
            index++;
        }
        metricPicker.setValue(index);

        categoryPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                String[] metrics = metricTitles(DashboardMetric.Category.categoryAt(newVal).getTypes());

                // Old titles are cleared before the range changes so the previous array is never
                // paired with the new range; the new titles are set only once min and max fit
                // them.
                metricPicker.setDisplayedValues(null);
                // Switching category always resets the metric picker to the first metric of the
                // new category.
                metricPicker.setValue(0);
                metricPicker.setMaxValue(metrics.length - 1);
                metricPicker.setMinValue(0);
                metricPicker.setWrapSelectorWheel(false);
                metricPicker.setDisplayedValues(metrics);

                // Both pickers are read back after the reset so the preview shows the type now
                // selected.
                int category = categoryPicker.getValue();
                int metric = metricPicker.getValue();
                DashboardMetric.Type type = DashboardMetric.Category.categoryAt(category).getTypes().get(metric);
                metricValueTextView.setText(type.getEditorValue());
                metricUnitsTextView.setText(type.getUnits());
            }
        });

        metricPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                int category = categoryPicker.getValue();
                int metric = metricPicker.getValue();
                DashboardMetric.Type type = DashboardMetric.Category.categoryAt(category).getTypes().get(metric);
                metricValueTextView.setText(type.getEditorValue());
                metricUnitsTextView.setText(type.getUnits());
            }
        });

        //the choose button.
        Button chooseButton = view.findViewById(R.id.dashboard_metric_selector_dialog_choose_button);
        chooseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addMetric();

            }
        });

        //the remove button.
        Button removeButton = view.findViewById(R.id.dashboard_metric_selector_dialog_remove_button);
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses first. A removal is reported only when an existing item is being
                // edited; with no metricView the button just closes the dialog.
                dismiss();
                if (listener != null && metricView != null) listener.onMetricRemoved(metricView.dashboardMetric);
            }
        });

        //the alert with custom view
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);


        //returns the alert.
        return builder.create();
    }

    /**
     * <p>
     * Request for Notification Access Permission.
     * </p>
     */
    private boolean requestForNotificationPermission = false;

    /**
     * Resolves the picked type from the two picker values, the same way the preview does, then
     * either asks for permission or reports the result.
     */
    private void addMetric() {
        int category = categoryPicker.getValue();
        int metric = metricPicker.getValue();
        DashboardMetric.Type type = DashboardMetric.Category.categoryAt(category).getTypes().get(metric);
        DashboardMetric dashboardMetric = new DashboardMetric(type);
        // Only metrics that need notification-listener access are gated, and only while that
        // access is off; the user can open settings or cancel.
        if (dashboardMetric.isRequiredNotificationListenerPermission() && !NotificationListener.isEnabled(getContext())) {
            AlertUtil.showWithCancel(getContext(),
                    getContext().getString(R.string.notification_listener_permission_required),
                    getContext().getString(R.string.notification_listener_permission_required_message),
                    getContext().getString(R.string.settings), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The flag is set before the settings screen starts so onResume knows
                            // to retry addMetric when the user returns.
                            requestForNotificationPermission = true;
                            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                            startActivity(intent);
                        }
                    }, getContext().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }
                    });
        } else if (listener != null) {
            // When editing, the type is changed on the existing metric object and the item
            // refreshed before onMetricUpdate; otherwise the new DashboardMetric goes to
            // onMetricAdded.
            dismiss();
            if(metricView!=null){
                metricView.dashboardMetric.setType(type);
                metricView.refresh();
                listener.onMetricUpdate(metricView.dashboardMetric);
            }else{
                listener.onMetricAdded(dashboardMetric);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared first so the retry happens once per settings visit; if access is
        // still off, nothing is added and the dialog stays open.
        if (requestForNotificationPermission) {
            requestForNotificationPermission = false;
            if (NotificationListener.isEnabled(getContext())) {
                addMetric();
            }
        }
        DebugLog.e("DevLog", "onResume On");
    }

    /*
     * Hides the preview and labels in landscape on small screens.
     */
    private void handleOrientationChange(int orientation) {
        // Applies only on small screens: landscape hides the preview and both labels, and any
        // other orientation shows them.
        if (DensityTool.isSmallScreen()) {
            if (previewLayout != null)
                previewLayout.setVisibility(orientation == Configuration.ORIENTATION_LANDSCAPE ? View.GONE : View.VISIBLE);
            if (dataTextView != null)
                dataTextView.setVisibility(orientation == Configuration.ORIENTATION_LANDSCAPE ? View.GONE : View.VISIBLE);
            if (categoryTextView != null)
                categoryTextView.setVisibility(orientation == Configuration.ORIENTATION_LANDSCAPE ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * <p>
     * Set up the dashboard metric preview shadow and text.
     * </p>
     *
     * @param valueTextView Reference to metric value text view.
     * @param unitTextView  Reference to metric units text view.
     */
    public void initDashboardMetricPreview(final TextView valueTextView, final TextView unitTextView) {
        // Shadow radius 0.5 and offset 1 are scaled by DensityTool.adjustToDensity and held as
        // ints; both text views get the same black shadow.
        final int shadowRadius = DensityTool.adjustToDensity(getActivity(), 0.5f);
        final int shadowOffset = DensityTool.adjustToDensity(getActivity(), 1f);
        valueTextView.setShadowLayer(shadowRadius, shadowOffset, shadowOffset, Color.BLACK);
        unitTextView.setShadowLayer(shadowRadius, shadowOffset, shadowOffset, Color.BLACK);

        // Without an item being edited, only the shadow is applied here.
        if (metricView != null) {
            valueTextView.setText(metricView.dashboardMetric.getType().getEditorValue());
            unitTextView.setText(metricView.dashboardMetric.getType().getUnits());
        }
    }

    /**
     * Set the OnMetricRemovedListener to listen for a metric being removed.
     *
     * @param listener the listener to receive the notification.
     */
    public void setOnMetricRemovedListener(OnMetricRemovedListener listener) {
        // Holds one listener; a later call replaces the earlier one.
        this.listener = listener;
    }

    /**
     * Interface OnMetricRemovedListener.
     * <p>
     * A class can implement this interface if it wants to be notified when a metric is removed from a dashboard.
     */
    public interface OnMetricRemovedListener {
        /**
         * triggered when a metric was removed.
         *
         * @param dashboardMetric the metric that was removed.
         */
        void onMetricRemoved(DashboardMetric dashboardMetric);

        /**
         * Triggered when a new metric was added.
         *
         * @param dashboardMetric the metric that was added.
         */
        void onMetricAdded(DashboardMetric dashboardMetric);

        /**
         * Triggered when a metric was updated.
         *
         * @param dashboardMetric the metric that was updated.
         */
        void onMetricUpdate(DashboardMetric dashboardMetric);
    }
}
