/*
 * Shows a lap split summary as a dialog: lap number, duration, distance, and average and maximum
 * rows for heart rate, power, cadence and speed. onCreateDialog inflates the layout, binds every
 * view into fields and starts an auto-dismiss timer. setUpSplitAlert and setUpSplitAlertDemo then
 * fill those fields, so they can run only after the dialog has been created. showNow forces that
 * creation synchronously, which makes the call order showNow and then setUpSplitAlert.
 */
package com.elvalio.app.widgets;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.elvalio.app.R;
import com.elvalio.app.app.FDTheme;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.util.ColorUtil;
import com.elvalio.kit.workout.ActiveWorkout;
import com.elvalio.kit.workout.WorkoutPresenter;

import java.util.Locale;

public class WorkoutAlert extends DialogFragment {

    /**
     * Holds the pending auto-dismiss runnable. It is created in onCreateDialog and is null before
     * then, which the null checks cover.
     */
    private Handler handler;

    /**
     * Auto-dismiss delays in milliseconds: 10 s normally and 60 s for the spin build.
     */
    private static final int DEFAULT_TIMEOUT = 10 * 1000;
    private static final int SPINNING_TIMEOUT = 60 * 1000;

    // split alert
    private TextView lap;
    private TextView time;
    private LinearLayout hrmLayout, wattsLayout, speedLayout, cadenceLayout;
    private TextView hrmAvg, hrmMax;
    private TextView wattsAvg, wattsMax;
    private TextView speedAvg, speedMax;
    private TextView cadenceAvg, cadenceMax;
    private ImageView hrmImage, wattsImage, speedImage, cadenceImage;
    private TextView distance;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent because the dialog builder attaches it through setView.
        View alertView = inflater.inflate(R.layout.workout_alert_split, null);

        lap = (TextView) alertView.findViewById(R.id.workout_alert_split_lap);
        time = (TextView) alertView.findViewById(R.id.workout_alert_split_time);
        hrmLayout = (LinearLayout) alertView.findViewById(R.id.workout_alert_split_hrm_layout);
        wattsLayout = (LinearLayout) alertView.findViewById(R.id.workout_alert_split_watts_layout);
        speedLayout = (LinearLayout) alertView.findViewById(R.id.workout_alert_split_speed_layout);
        cadenceLayout = (LinearLayout) alertView.findViewById(R.id.workout_alert_split_cadence_layout);
        hrmAvg = (TextView) alertView.findViewById(R.id.workout_alert_split_hrm_avg_text);
        hrmImage = (ImageView) alertView.findViewById(R.id.workout_alert_split_hrm_image);
        hrmMax = (TextView) alertView.findViewById(R.id.workout_alert_split_hrm_max_text);
        wattsAvg = (TextView) alertView.findViewById(R.id.workout_alert_split_watts_avg_text);
        wattsImage = (ImageView) alertView.findViewById(R.id.workout_alert_split_watts_image);
        wattsMax = (TextView) alertView.findViewById(R.id.workout_alert_split_watts_max_text);
        speedAvg = (TextView) alertView.findViewById(R.id.workout_alert_split_speed_avg_text);
        speedImage = (ImageView) alertView.findViewById(R.id.workout_alert_split_speed_image);
        speedMax = (TextView) alertView.findViewById(R.id.workout_alert_split_speed_max_text);
        cadenceAvg = (TextView) alertView.findViewById(R.id.workout_alert_split_cadence_avg_text);
        cadenceImage = (ImageView) alertView.findViewById(R.id.workout_alert_split_cadence_image);
        cadenceMax = (TextView) alertView.findViewById(R.id.workout_alert_split_cadence_max_text);
        this.distance = (TextView) alertView.findViewById(R.id.workout_alert_split_distance);

        // Started when the dialog is built, so the timeout counts from creation, not from when
        // setUpSplitAlert fills the views.
        handler = new Handler();
        // The close button and onDestroy clear this timer. It may fire while the screen is stopped,
        // after its state was saved.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissAllowingStateLoss();
            }
        }, AppBuild.isISpinBuild() ? SPINNING_TIMEOUT : DEFAULT_TIMEOUT);

        View mButton = alertView.findViewById(R.id.workout_alert_split_close_button);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (handler != null)
                    handler.removeCallbacksAndMessages(null);
                dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(alertView);

        AlertDialog dialog = builder.create();
        // Touches outside the dialog do not close it, so it ends through the close button, the
        // timeout or back navigation.
        dialog.setCanceledOnTouchOutside(false);
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void showNow(FragmentManager manager, String tag) {
        // Running executePendingTransactions right after show commits the fragment now.
        // onCreateDialog has therefore bound the view fields before this returns, and the setUp
        // methods can be called straight after.
        this.show(manager, tag);
        manager.executePendingTransactions();
    }

    /**
     * splitNumber is 1-based while the presenter's lap accessors are 0-based, so every lookup uses
     * splitNumber - 1; split 3 reads lap index 2. Each metric row is made visible only when the
     * presenter reports data for it; the others keep their inflated visibility.
     */
    public void setUpSplitAlert(int splitNumber, WorkoutPresenter workoutPresenter) {

        lap.setText(String.format(getActivity().getString(R.string.lap_d), splitNumber));
        time.setText(workoutPresenter.getDurationStringForLap(splitNumber - 1));
        // Distance is filled only for outdoor workouts with GPS data; otherwise the text keeps its
        // layout value.
        if (workoutPresenter.hasGPSData() && !workoutPresenter.isLocationIndoors())
            distance.setText(String.format("%s %s", workoutPresenter.getDistanceStringForLap(splitNumber - 1), workoutPresenter.getTotalDistanceTitle()));

        if (workoutPresenter.hasHeartData()) {
            hrmLayout.setVisibility(View.VISIBLE);
            final String hrmAvgText = String.format(Locale.US, "%s %s", workoutPresenter.getAvgBPMStringForLap(splitNumber - 1), ElvalioApplication.get().getString(R.string.avg));
            final String hrmMaxText = String.format(Locale.US, "%d %s", workoutPresenter.getMaxBPMForLap(splitNumber - 1), ElvalioApplication.get().getString(R.string.max));

            hrmAvg.setText(hrmAvgText);
            hrmMax.setText(hrmMaxText);

            // The average BPM is truncated to an int before the zone lookup, e.g. 142.8 gives 142.
            int zoneNumber = workoutPresenter.getZoneNumberForBPM((int) workoutPresenter.getAvgBPMValueForLap(splitNumber - 1));
            // Fallback tint for zone numbers 6 and above; zones below 6 take their chart fill
            // color instead.
            int zoneColor = AppBuild.isISpinBuild() ? FDTheme.getColor(R.color.elvalio_white) : FDTheme.getColor(R.color.elvalio_red);
            if (zoneNumber < 6)
                zoneColor = ColorUtil.getChartZoneFillColor(zoneNumber);
            hrmImage.setImageResource(R.drawable.white_icon_heart);
            // MULTIPLY tints the white icon with the chosen color.
            hrmImage.setColorFilter(zoneColor, PorterDuff.Mode.MULTIPLY);
        }

        if (workoutPresenter.hasPowerData()) {
            wattsLayout.setVisibility(View.VISIBLE);
            // The average is rounded up, e.g. 212.3 W shows as "213".
            final String wattsAvgText = String.format(Locale.US, "%.0f %s", Math.ceil(workoutPresenter.getAvgWattValueForLap(splitNumber - 1)), ElvalioApplication.get().getString(R.string.avg));
            final String wattsMaxText = String.format(Locale.US, "%d %s", workoutPresenter.getMaxWattsForLap(splitNumber - 1), ElvalioApplication.get().getString(R.string.max));

            wattsAvg.setText(wattsAvgText);
            wattsMax.setText(wattsMaxText);

            // The zone color comes from the lap's maximum watts, not the average; a result of 0
            // falls back to the build's default color.
            int zoneColor = workoutPresenter.getWattsZoneColorFor(workoutPresenter.getMaxWattsForLap(splitNumber - 1));
            if (zoneColor == 0)
                zoneColor = AppBuild.isISpinBuild() ? FDTheme.getColor(R.color.elvalio_white) : FDTheme.getColor(R.color.elvalio_yellow);
            wattsImage.setImageResource(R.drawable.white_watts_icon);
            wattsImage.setColorFilter(zoneColor, PorterDuff.Mode.MULTIPLY);
        }

        if (workoutPresenter.hasCadenceData()) {
            cadenceLayout.setVisibility(View.VISIBLE);
            final String cadenceAvgText = String.format(Locale.US, "%.0f %s", Math.ceil(workoutPresenter.getAvgRPMForLap(splitNumber - 1)), ElvalioApplication.get().getString(R.string.avg));
            final String cadenceMaxText = String.format(Locale.US, "%d %s", workoutPresenter.getMaxRPMForLap(splitNumber - 1), ElvalioApplication.get().getString(R.string.max));

            cadenceAvg.setText(cadenceAvgText);
            cadenceMax.setText(cadenceMaxText);

            // Cadence has no zone lookup, so its tint depends only on the build.
            int zoneColor = AppBuild.isISpinBuild() ? FDTheme.getColor(R.color.elvalio_white) : FDTheme.getColor(R.color.elvalio_blue);
            cadenceImage.setImageResource(R.drawable.white_cadence_icon);
            cadenceImage.setColorFilter(zoneColor, PorterDuff.Mode.MULTIPLY);
        }
        if (workoutPresenter.hasSpeedData())
        {
            // speed is speed or pace if the workout is WorkoutTypeDefinitionRunWalkHike
            speedLayout.setVisibility(View.VISIBLE);
            // Run, walk and hike workouts show pace strings for both average and maximum. Other
            // types show speed, with the maximum to one decimal place, e.g. 23.46 becomes "23.5".
            final String speedAvgText = (workoutPresenter.getWorkoutTypeDef().isWorkoutTypeDefinitionRunWalkHike())
                    ? String.format("%s %s", workoutPresenter.getAvgPaceStringForLap(splitNumber - 1), ElvalioApplication.get().getString(R.string.avg))
                    : String.format("%s %s", workoutPresenter.getAvgSpeedStringForLap(splitNumber - 1), ElvalioApplication.get().getString(R.string.avg));
            final String speedMaxText = (workoutPresenter.getWorkoutTypeDef().isWorkoutTypeDefinitionRunWalkHike())
                    ? String.format(Locale.US, "%s %s", workoutPresenter.getMaxPaceStringForLap(splitNumber - 1), ElvalioApplication.get().getString(R.string.max))
                    : String.format(Locale.US, "%1.1f %s", workoutPresenter.getMaxSpeedForLap(splitNumber - 1), ElvalioApplication.get().getString(R.string.max));

            speedAvg.setText(speedAvgText);
            speedMax.setText(speedMaxText);

            int zoneColor = AppBuild.isISpinBuild() ? FDTheme.getColor(R.color.elvalio_white) : FDTheme.getColor(R.color.elvalio_green);
            speedImage.setImageResource(R.drawable.white_speed_icon);
            speedImage.setColorFilter(zoneColor, PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Fills only lap, time and distance with fixed sample text and leaves the metric rows
     * untouched.
     */
    public void setUpSplitAlertDemo() {
        lap.setText("LAP DEMO");
        time.setText("0:07:30");
        distance.setText(String.format(Locale.US, "1.00 mi"));
    }

    public void setUpZoneChangeAlert(ActiveWorkout activeWorkout) {
    }
}
