/*
 * Displays one dashboard metric as an icon, a value text, a units text and a percentage bar, sized
 * and styled by orientation and by the section's position in the dashboard. The constructor
 * inflates and sizes the views. load then stores the metric, fills static or placeholder text and
 * subscribes to the active workout, whose emissions update the value and the zone colors.
 * setDaylightMode sets background and text colors but skips zone-colored metrics, so it does not
 * overwrite the colors the subscription applies. Shared state is the loaded metric, the
 * subscription handle and the membership flag; load must run before refresh, subscribe or any
 * color setter.
 */
package com.elvalio.app.view.dashboard;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import com.elvalio.app.R;
import com.elvalio.app.app.FDTheme;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.app.model.dashboard.DashboardMetric;
import com.elvalio.app.view.PercentageLinearView;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.commerce.MembershipAccess;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.util.DensityTool;
import com.elvalio.kit.workout.Workout;
import com.elvalio.kit.workout.WorkoutManager;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

public class DashboardMetricView extends DashboardItem {

    private static final String TAG = "DashboardMetricView";

    /**
     * Read once at the end of setupViews and never refreshed afterwards. It decides whether zone
     * colors are applied and whether the max-heart-rate percentage is masked.
     */
    private boolean isUserStarMember = false;


    /**
     * Field initializers, including metricSelectorListener, run after super returns and before
     * this body, so setupViews can attach a non-null listener.
     */
    public DashboardMetricView(Context context, boolean editMode, int sectionIndex, int sectionCount, int position) {
        super(context, editMode, sectionIndex, sectionCount);

        setupViews();
    }

    /**
     * A null value means no subscription is held. subscribe attaches only while this is null, and
     * unsubscribe sets it back to null so a later subscribe can attach again.
     */
    private Disposable disposable;

    // Sets the value text color, except for metrics that are colored by their zone
    public void setMetricValueTextColor(int textColor) {

        // Skips CARDIO and POWER metrics, and PREV_INTERVAL metrics whose display title equals one
        // of six localized strings, because the workout subscription colors those by zone. For
        // example, a POWER metric keeps its zone color when daylight mode would otherwise turn it
        // black. dashboardMetric must already be loaded.
        if (dashboardMetric.getType().getCategory() != DashboardMetric.Category.CARDIO &&
                dashboardMetric.getType().getCategory() != DashboardMetric.Category.POWER &&
                !(dashboardMetric.getType().getCategory() == DashboardMetric.Category.PREV_INTERVAL &&
                        dashboardMetric.getType().getDisplayTitle().equals(getContext().getString(R.string.prev_int_max_watts))) &&
                !(dashboardMetric.getType().getCategory() == DashboardMetric.Category.PREV_INTERVAL &&
                        dashboardMetric.getType().getDisplayTitle().equals(getContext().getString(R.string.prev_int_avg_watts))) &&
                !(dashboardMetric.getType().getCategory() == DashboardMetric.Category.PREV_INTERVAL &&
                        dashboardMetric.getType().getDisplayTitle().equals(getContext().getString(R.string.prev_int_avg_bpm))) &&
                !(dashboardMetric.getType().getCategory() == DashboardMetric.Category.PREV_INTERVAL &&
                        dashboardMetric.getType().getDisplayTitle().equals(getContext().getString(R.string.prev_int_max_bpm))) &&
                !(dashboardMetric.getType().getCategory() == DashboardMetric.Category.PREV_INTERVAL &&
                        dashboardMetric.getType().getDisplayTitle().equals(getContext().getString(R.string.prev_zone_name))) &&
                !(dashboardMetric.getType().getCategory() == DashboardMetric.Category.PREV_INTERVAL &&
                        dashboardMetric.getType().getDisplayTitle().equals(getContext().getString(R.string.prev_zone_number)))) {
            value.setTextColor(textColor);
        }

    }

    // Sets the units text color, except for metrics that are colored by their zone
    public void setMetricUnitsTextColor(int textColor) {
        // Uses the same exclusion test as setMetricValueTextColor; both must change together, or a
        // metric's value and units could end up in different colors.
        if (dashboardMetric.getType().getCategory() != DashboardMetric.Category.CARDIO &&
                dashboardMetric.getType().getCategory() != DashboardMetric.Category.POWER &&
                !(dashboardMetric.getType().getCategory() == DashboardMetric.Category.PREV_INTERVAL &&
                        dashboardMetric.getType().getDisplayTitle().equals(getContext().getString(R.string.prev_int_max_watts))) &&
                !(dashboardMetric.getType().getCategory() == DashboardMetric.Category.PREV_INTERVAL &&
                        dashboardMetric.getType().getDisplayTitle().equals(getContext().getString(R.string.prev_int_avg_watts))) &&
                !(dashboardMetric.getType().getCategory() == DashboardMetric.Category.PREV_INTERVAL &&
                        dashboardMetric.getType().getDisplayTitle().equals(getContext().getString(R.string.prev_int_avg_bpm))) &&
                !(dashboardMetric.getType().getCategory() == DashboardMetric.Category.PREV_INTERVAL &&
                        dashboardMetric.getType().getDisplayTitle().equals(getContext().getString(R.string.prev_int_max_bpm))) &&
                !(dashboardMetric.getType().getCategory() == DashboardMetric.Category.PREV_INTERVAL &&
                        dashboardMetric.getType().getDisplayTitle().equals(getContext().getString(R.string.prev_zone_name))) &&
                !(dashboardMetric.getType().getCategory() == DashboardMetric.Category.PREV_INTERVAL &&
                        dashboardMetric.getType().getDisplayTitle().equals(getContext().getString(R.string.prev_zone_number)))) {
            units.setTextColor(textColor);
        }
    }

    AppCompatTextView value, units;
    ImageView icon;
    PercentageLinearView percentageLinearView;

    /**
     * Runs from the constructor, so editMode, sectionIndex and sectionCount must already be set by
     * the superclass constructor. It binds the child views, wires taps, then sizes the icon and
     * text.
     */
    public void setupViews(){
        inflate(getContext(), R.layout.dashboard_metric_view, this);

        icon = findViewById(R.id.dashboard_metric_icon);
        percentageLinearView = findViewById(R.id.dashboard_metric_view);

        value = findViewById(R.id.dashboard_metric_value);
        units = findViewById(R.id.dashboard_metric_units);

        // In edit mode, tapping any part opens the metric selector. Otherwise listeners are
        // cleared so a live workout view does not react to taps.
        if(editMode){
            icon.setOnClickListener(metricSelectorListener);
            value.setOnClickListener(metricSelectorListener);
            units.setOnClickListener(metricSelectorListener);
        }
        else{
            icon.setOnClickListener(null);
            value.setOnClickListener(null);
            units.setOnClickListener(null);
        }

        // The value's shadow is scaled by screen density, so it looks the same size across
        // devices.
        int shadowRadius = DensityTool.adjustToDensity(getContext(), .5f);
        int shadowOffset = DensityTool.adjustToDensity(getContext(), 1f);

        value.setShadowLayer(shadowRadius, shadowOffset, shadowOffset, Color.BLACK);

        int currentOrientation = getContext().getResources().getConfiguration().orientation;
        boolean isLandscapeOrientation = currentOrientation == Configuration.ORIENTATION_LANDSCAPE;
        // In the assessment routine the icon is pinned to the top with a 10dp margin. With a
        // single section it is INVISIBLE and keeps its space; in the first of several sections it
        // is GONE and frees its space.
        if(WorkoutManager.getInstance().getActiveWorkout()!=null && WorkoutManager.getInstance().getActiveWorkout().getWorkout().getRoutineDef()!=null &&  WorkoutManager.getInstance().getActiveWorkout().getWorkout().getRoutineDef().getId().equals("PSTAssess")){
            if (sectionCount == 1) {
                icon.setVisibility(View.INVISIBLE);
            } else if (sectionIndex == 0) {
                icon.setVisibility(View.GONE);
            }
            LinearLayout.LayoutParams lp = ((LinearLayout.LayoutParams) icon.getLayoutParams());
            lp.gravity = Gravity.TOP;
            lp.topMargin = DensityTool.dipToPixels(getContext(), 10);
            icon.setLayoutParams(lp);

        }else if(!isLandscapeOrientation && ((sectionIndex > 0 && sectionCount < 4) || sectionIndex == 1 || sectionIndex == 3)){
            resizeIcon(.75f);
        }

        setMetricValueTextSize();

        // Evaluated after layout setup; the subscription reads this cached flag instead of
        // querying membership on every update.
        isUserStarMember = MembershipAccess.isLegacyOrPremiumMember(ElvalioApplication.get());
    }

    /**
     * Chooses an auto-size range of min and max in sp (unit 2), with a 2sp step. Example: three
     * sections at index 1 give 24–36sp, while index 0 gets the larger 44–68sp. Only the landscape
     * branch also sets the units range.
     */
    private void setMetricValueTextSize() {
        int currentOrientation = getContext().getResources().getConfiguration().orientation;
        boolean isLandscapeOrientation = currentOrientation == Configuration.ORIENTATION_LANDSCAPE;
        if (isLandscapeOrientation) {
            resizeIcon(.75f);
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(value, 6, 68, 2, 2);
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(units, 6, 14, 2, 2);
        } else if (sectionCount == 1) {
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(value, 6, 144, 2, 2);
        } else if (sectionCount == 2) {
            if (sectionIndex == 0) {
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(value, 44, 68, 2, 2);
            } else if (WorkoutManager.getInstance().getActiveWorkout() != null && WorkoutManager.getInstance().getActiveWorkout().getWorkout().getRoutineDef() != null && WorkoutManager.getInstance().getActiveWorkout().getWorkout().getRoutineDef().getId().equals("PSTAssess")) {
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(value, 44, 68, 2, 2);
            } else {
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(value, 24, 36, 2, 2);
            }

        } else if (sectionCount == 3) {
            if (sectionIndex == 0) {
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(value, 44, 68, 2, 2);
            } else {
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(value, 24, 36, 2, 2);
            }
        } else {
            if (sectionIndex == 0 || sectionIndex == 2) {
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(value, 36, 68, 2, 2);
            } else {
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(value, 24, 36, 2, 2);
            }
        }
    }


    /**
     * Scales the icon's LayoutParams in place. The compound assignment truncates the float product
     * to int, so a 48px width becomes 36. Calls compound, so two calls give 56.25% of the
     * original. It expects the layout to give the icon fixed pixel sizes, and it does not call
     * setLayoutParams itself.
     */
    private void resizeIcon(float resizePercent){
        ViewGroup.LayoutParams iconParams = icon.getLayoutParams();
        iconParams.width *= resizePercent;
        iconParams = icon.getLayoutParams();
        iconParams.height *= resizePercent;
    }

    @Override
    public void selectMetric() {
        DashboardMetricSelectorDialog selectorDialog = new DashboardMetricSelectorDialog();
        selectorDialog.show(((AppCompatActivity) getContext()).getSupportFragmentManager(), "metricSelectorDialog");
        selectorDialog.setMetricView(this);
        // Passes whatever listener is stored at this moment, so setOnMetricRemovedListener must be
        // called before the user can open the selector.
        selectorDialog.setOnMetricRemovedListener(listener);
    }

    @Override
    public void setOnMetricRemovedListener(DashboardMetricSelectorDialog.OnMetricRemovedListener listener) {
        this.listener = listener;
    }
    private OnClickListener metricSelectorListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            selectMetric();
        }
    };


    @Override
    public void load(DashboardMetric dashboardMetric) {
        this.dashboardMetric = dashboardMetric;
        setCentered();

        refresh();

        subscribe();
    }

    @Override
    public void refresh(float heightPercentage) throws RuntimeException {

    }

    @Override
    public void refresh() {

        icon.setImageResource(dashboardMetric.getType().getCategory().getIcon());
        icon.setColorFilter(dashboardMetric.getType().getCategory().getIconColor(), PorterDuff.Mode.MULTIPLY);

        if(editMode){
            value.setText(dashboardMetric.getType().getEditorValue());
        } else {
            value.setText(dashboardMetric.getType().getPlaceholderValue());
        }
        units.setText(dashboardMetric.getType().getUnits());

        if(dashboardMetric.isSupportsMultilineText()){
            value.setMaxLines(Integer.MAX_VALUE);
            units.setVisibility(View.GONE);

        } else {
            value.setMaxLines(1);
            units.setVisibility(View.VISIBLE);

        }
    }

    @Override
    public void setDaylightMode(boolean daylightMode) throws RuntimeException {
        setMetricViewBackgroundColor(daylightMode ? Color.WHITE : Color.BLACK);
        setMetricValueTextColor(daylightMode ? Color.BLACK : Color.WHITE);
        setMetricUnitsTextColor(daylightMode ? Color.BLACK : Color.WHITE);
        refreshIconColor();
    }

    void refreshIconColor(){
        icon.setImageResource(dashboardMetric.getType().getCategory().getIcon());
        icon.setColorFilter(dashboardMetric.getType().getCategory().getIconColor(), PorterDuff.Mode.MULTIPLY);
    }

    @Override
    public void subscribe() {

        if(disposable == null && WorkoutManager.getInstance().getActiveWorkout() != null &&  !editMode) {
            final Workout workout = WorkoutManager.getInstance().getActiveWorkout().getWorkout();
            disposable = workout.getObservable().subscribe(new Consumer<Workout>() {
                @Override
                public void accept(com.elvalio.kit.workout.Workout updatedWorkout) throws Exception {

                    // Each emission rewrites the value first; the later color and progress steps
                    // work on this fresh text.
                    String dataStr = getType().getData(updatedWorkout);
                    setValueText(dataStr);
                    // Non-members see a dash string in place of the max-heart-rate percentage,
                    // even though the value was computed.
                    if (dashboardMetric.getType() == DashboardMetric.Type.MhrPercentage && !isUserStarMember) {
                        value.setText(getContext().getString(R.string.dash_double));
                    }
                    // Time-of-day units can change between emissions. The text is reset only when
                    // it differs, to avoid redundant updates.
                    if (dashboardMetric.getType() == DashboardMetric.Type.TimeOfDay) {
                        if (!units.getText().toString().equals(dashboardMetric.getType().getUnits())) {
                            units.setText(dashboardMetric.getType().getUnits());
                        }
                    }

                    // Starts from the theme text color. Members get a zone color: five heart types
                    // use the current zone, and the rest parse the displayed value as BPM.
                    // Example: "142" gives getZoneColor(142). A non-numeric value such as a
                    // placeholder throws, and the code falls back to the current zone.
                    if (dashboardMetric.getType().getCategory() == DashboardMetric.Category.CARDIO) {
                        int color = FDTheme.getTextColor();
                        if (isUserStarMember) {
                            if (dashboardMetric.getType() == DashboardMetric.Type.HeartZoneNumber ||
                                    dashboardMetric.getType() == DashboardMetric.Type.HeartZoneName ||
                                    dashboardMetric.getType() == DashboardMetric.Type.HeartZoneBPMRange ||
                                    dashboardMetric.getType() == DashboardMetric.Type.MhrPercentage ||
                                    dashboardMetric.getType() == DashboardMetric.Type.BPM) {
                                color = workout.getCurrentZoneColor();
                            } else {
                                try {
                                    color = workout.getZoneColor(Integer.parseInt(dataStr));
                                } catch (Exception e) {
                                    DebugLog.e(TAG, "Heart rate value not parsed to integer. Value: " + dataStr);
                                    color = workout.getCurrentZoneColor();
                                }
                            }
                        }

                        // A color of -1 is taken to mean no zone color, and the text keeps its
                        // previous color. In iSpin builds, sections after the first always use
                        // plain white or black by theme.
                        if (color != -1) {
                            if (AppBuild.isISpinBuild() && sectionIndex > 0) {
                                color = FDTheme.isDarkTheme() ? ContextCompat.getColor(ElvalioApplication.get(), R.color.elvalio_white) : ContextCompat.getColor(ElvalioApplication.get(), R.color.elvalio_black);
                            }
                            value.setTextColor(color);
                            units.setTextColor(color);
                        } else {
                            DebugLog.i(TAG, "no zone color");
                        }


                    }
                    else if(dashboardMetric.getType().getCategory() == DashboardMetric.Category.POWER) {
                        // Same scheme for power: average and max watts map their own parsed value
                        // to a zone, and other power metrics use the current power zone.
                        int color = FDTheme.getTextColor();
                        if (isUserStarMember) {
                            if(dashboardMetric.getType() == DashboardMetric.Type.AvgWatts ||dashboardMetric.getType() == DashboardMetric.Type.MaxWatts) {
                                try {
                                    color = workout.getPowerZoneColor(Integer.parseInt(dataStr));
                                } catch (Exception e) {
                                    DebugLog.e(TAG, "Power value not parsed to integer. Value: " + dataStr);
                                    color = workout.getCurrentPowerZoneColor();
                                }
                            } else {
                                color = workout.getCurrentPowerZoneColor();
                            }
                        }

                        if (color != -1) {
                            if (AppBuild.isISpinBuild() && sectionIndex > 0) {
                                color = FDTheme.isDarkTheme() ? ContextCompat.getColor(ElvalioApplication.get(), R.color.elvalio_white) : ContextCompat.getColor(ElvalioApplication.get(), R.color.elvalio_black);
                            }
                            value.setTextColor(color);
                            units.setTextColor(color);
                        } else {
                            DebugLog.i(TAG, "no zone color");
                        }
                    }
                    else if(dashboardMetric.getType().getCategory() == DashboardMetric.Category.PREV_INTERVAL){
                        if(dashboardMetric.getType() == DashboardMetric.Type.PrevIntervalAvgWatts){
                            if(workout.getAvgWattForPrevLap() >0){
                                int color = FDTheme.getTextColor();
                                if (isUserStarMember) {
                                    color = workout.getPowerZoneColor(workout.getAvgWattForPrevLap());
                                }
                                value.setTextColor(color);
                                units.setTextColor(color);
                            } else {
                                DebugLog.i(TAG, "no zone color");
                            }
                        }else if(dashboardMetric.getType() == DashboardMetric.Type.PrevIntervalMaxWatts){
                            if(workout.getMaxWattForPrevLap() >0){
                                int color = FDTheme.getTextColor();
                                if (isUserStarMember) {
                                    color = workout.getPowerZoneColor(workout.getMaxWattForPrevLap());
                                }
                                units.setTextColor(color);
                                value.setTextColor(color);
                            } else {
                                DebugLog.i(TAG, "no zone color");
                            }
                        }else if(dashboardMetric.getType() == DashboardMetric.Type.PrevIntervalAvgBPM || dashboardMetric.getType() == DashboardMetric.Type.PrevIntervalZoneNumber|| dashboardMetric.getType() == DashboardMetric.Type.PrevIntervalZoneName){
                            if(workout.getAvgBPMForPrevLap() >0){
                                int color = FDTheme.getTextColor();
                                if (isUserStarMember) {
                                    color = workout.getZoneColor(workout.getAvgBPMForPrevLap());
                                }
                                units.setTextColor(color);
                                value.setTextColor(color);
                            } else {
                                DebugLog.i(TAG, "no zone color");
                            }
                        }else if(dashboardMetric.getType() == DashboardMetric.Type.PrevIntervalMaxBPM){
                            if(workout.getMaxBPMForPrevLap() >0){
                                int color = FDTheme.getTextColor();
                                if (isUserStarMember) {
                                    color = workout.getZoneColor(workout.getMaxBPMForPrevLap());
                                }
                                value.setTextColor(color);
                                units.setTextColor(color);
                            } else {
                                DebugLog.i(TAG, "no zone color");
                            }
                        }

                    }
                    // Progress bar for the assessment: percentage of the current interval already elapsed
                    if (WorkoutManager.getInstance().getActiveWorkout() != null && WorkoutManager.getInstance().getActiveWorkout().getWorkout().getRoutineDef() != null && WorkoutManager.getInstance().getActiveWorkout().getWorkout().getRoutineDef().getId().equals("PSTAssess")) {
                        if (sectionCount == 1 && dashboardMetric.getType() == DashboardMetric.Type.PSTRemainingTime) {
                            // Elapsed share of the interval as a percentage. Example: a 60s
                            // interval with 15s left gives (60-15)/60*100 = 75. When nothing
                            // remains, the bar resets to 0.
                            float value = (((float) workout.currentIntervalTotalTime - (float) workout.getRemainingIntervalSeconds()) / (float) workout.currentIntervalTotalTime) * 100;
                            if(workout.getRemainingIntervalSeconds() <= 0){
                                value = 0f;
                            }
                            percentageLinearView.setPercentageValue(value);
                        } else if (sectionCount == 2) {
                            // With two sections the interval is split between the bars. The ramp
                            // bar fills at double rate over the first half (30% elapsed shows 60).
                            // The remaining-time bar stays at 0 until halfway, then fills at
                            // double rate (75% elapsed shows 50).
                            if (dashboardMetric.getType() == DashboardMetric.Type.PSTCurRamp) {
                                float value = (((float) workout.currentIntervalTotalTime - (float) workout.getRemainingIntervalSeconds()) / (float) workout.currentIntervalTotalTime) * 100;
                                if(workout.getRemainingIntervalSeconds() <= 0){
                                    value = 0f;
                                }
                                percentageLinearView.setPercentageValue(value * 2);

                            } else if (dashboardMetric.getType() == DashboardMetric.Type.PSTRemainingTime) {
                                float value = (((float) workout.currentIntervalTotalTime - (float) workout.getRemainingIntervalSeconds()) / (float) workout.currentIntervalTotalTime) * 100;
                                if(workout.getRemainingIntervalSeconds() <= 0){
                                    value = 0f;
                                }
                                if (value > 50) {
                                    percentageLinearView.setPercentageValue((value - 50) * 2);
                                } else {
                                    percentageLinearView.setPercentageValue(0);
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public void unsubscribe() {
        DebugLog.i(TAG, "unsubscribe()");
        if(disposable != null && !disposable.isDisposed()){
            disposable.dispose();
            disposable = null;
        }
    }

    public void setValueText(String text){
        value.setText(text);
    }

    /**
     * Throws if called before load, because dashboardMetric is still unset.
     */
    public DashboardMetric.Type getType(){
        return dashboardMetric.getType();
    }

    /**
     * The centering shim is made visible only for a single-section view and is never hidden again
     * here.
     */
    public void setCentered(){
        value.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        units.setTextAlignment(TEXT_ALIGNMENT_CENTER);

        boolean isSingleMetricView = sectionCount == 1;

        if(isSingleMetricView) {
            findViewById(R.id.dashboard_metric_centering_shim).setVisibility(VISIBLE);
        }
    }

    /**
     * Shrinks the icon on top of any earlier resize, pins it to the top with a 15dp margin, and
     * caps the value at 46sp instead of the 68sp used in setMetricValueTextSize.
     */
    public void setupForLandscapeMetrics(){
        resizeIcon(.75f);
        LinearLayout.LayoutParams lp = ((LinearLayout.LayoutParams)icon.getLayoutParams());
        lp.gravity = Gravity.TOP;
        lp.topMargin = DensityTool.dipToPixels(getContext(), 15);
        icon.setLayoutParams(lp);

        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                value, 6, 46, 2, 2);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                units, 6, 14, 2, 2);
    }

    /**
     * The three assessment cases skipped here are exactly the views whose percentage bar the
     * subscription drives. Leaving them untouched keeps the bar from being reset by init or
     * covered by a solid background. Every other view resets its bar before taking the new color.
     */
    public void setMetricViewBackgroundColor(int color) {

        if (WorkoutManager.getInstance().getActiveWorkout() != null && WorkoutManager.getInstance().getActiveWorkout().getWorkout().getRoutineDef() != null &&  WorkoutManager.getInstance().getActiveWorkout().getWorkout().getRoutineDef().getId().equals("PSTAssess") && sectionCount == 1  && dashboardMetric.getType() == DashboardMetric.Type.PSTRemainingTime){
            return;
        }
        else if (WorkoutManager.getInstance().getActiveWorkout() != null && WorkoutManager.getInstance().getActiveWorkout().getWorkout().getRoutineDef() != null && WorkoutManager.getInstance().getActiveWorkout().getWorkout().getRoutineDef().getId().equals("PSTAssess") && sectionCount == 2 && dashboardMetric.getType() == DashboardMetric.Type.PSTCurRamp) {
            return;
        }
        else if (WorkoutManager.getInstance().getActiveWorkout() != null && WorkoutManager.getInstance().getActiveWorkout().getWorkout().getRoutineDef() != null && WorkoutManager.getInstance().getActiveWorkout().getWorkout().getRoutineDef().getId().equals("PSTAssess") && sectionCount == 2 && dashboardMetric.getType() == DashboardMetric.Type.PSTRemainingTime) {
            return;
        }
        else {
            percentageLinearView.init();
            setBackgroundColor(color);
        }
    }

}
