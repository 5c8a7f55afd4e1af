/*
 * Shows the paired sensors that matter for one workout type as a row of icons inside a preference,
 * and lets the user toggle or inspect each one. init loads the sensor list from the shared
 * SensorList. setWorkoutType must be called before the row is bound, and
 * setRefreshSensorListResultLauncher before any icon is long-clicked. onBindViewHolder rebuilds
 * the icons on every bind. A click flips the sensor's enabled flag, saves the list and calls
 * refreshSensorList, whose notifyChanged triggers a fresh bind; a long click opens
 * SensorDetailActivity through the launcher.
 */
package com.elvalio.app.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.elvalio.app.R;
import com.elvalio.app.activity.sensors.SensorDetailActivity;
import com.elvalio.kit.sensors.ActiveSensors;
import com.elvalio.kit.sensors.Sensor;
import com.elvalio.kit.sensors.SensorList;
import com.elvalio.kit.sensors.SensorTypes;
import com.elvalio.kit.util.DensityTool;
import com.elvalio.kit.workout.WorkoutTypeDef;

import java.util.ArrayList;

public class CustomWorkoutSensorPreference extends Preference {
    /**
     * Stays null until setWorkoutType is called, and while null onBindViewHolder adds no icons.
     */
    private WorkoutTypeDef mWorkoutType;
    /**
     * Reloaded from SensorList after each toggle so the next bind shows the new enabled states.
     */
    private ArrayList<Sensor> sensorList;
    private ActivityResultLauncher<Intent> refreshSensorListResultLauncher;

    public CustomWorkoutSensorPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public CustomWorkoutSensorPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public CustomWorkoutSensorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomWorkoutSensorPreference(Context context) {
        super(context);
        init();
    }

    /**
     * All four constructors call this, so every instance uses the manage_sensor_view layout and
     * starts with the current sensor list.
     */
    private void init() {
        setLayoutResource(R.layout.manage_sensor_view);
        sensorList = SensorList.getInstance(getContext()).getSensors();
    }

    public void setWorkoutType(WorkoutTypeDef workoutType) {
        this.mWorkoutType = workoutType;
    }

    @Override
    protected void onClick() {
        // Clicks are handled by the individual sensor icons
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        LinearLayout sensorListLayout = (LinearLayout) holder.findViewById(R.id.ll_sensor_list);
        // Bind can run many times on the same layout and each run adds new icons, so the old ones
        // are cleared first to avoid duplicates.
        sensorListLayout.removeAllViews();

        if (sensorList != null && mWorkoutType != null) {
            for (final Sensor sensor : sensorList) {
                // Only sensors that pairedSensorMattersForWorkout accepts for the current workout
                // type get an icon.
                if (ActiveSensors.pairedSensorMattersForWorkout(sensor, mWorkoutType.getWorkoutType())) {
                    ImageView sensorImage = new ImageView(getContext());
                    sensorImage.setLayoutParams(new LinearLayout.LayoutParams(
                            DensityTool.dipToPixels(getContext(), 42),
                            DensityTool.dipToPixels(getContext(), 42)));

                    // setPadding takes raw pixels, unlike the 42 dp size converted above.
                    sensorImage.setPadding(8, 4, 8, 4);

                    sensorImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // If the user clicked a sensor, toggle its enabled value and refresh the list
                            Boolean enabled = sensor.getSensorEnabled();
                            sensor.setSensorEnabled(!enabled);

                            // Runs only when the sensor has just been turned on and is not the
                            // standard GPS sensor; turning a sensor off never calls
                            // disableSensorsOtherThan.
                            if (sensor.getSensorEnabled() && !sensor.isThisStandardGPSSensor()) {
                                SensorList.getInstance(getContext()).disableSensorsOtherThan(sensor);
                            }

                            SensorList.save(getContext());

                            refreshSensorList();
                        }
                    });

                    sensorImage.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            // If the user longclicked a sensor, no matter if its enabled or disabled, show the details view
                            Intent showDetailsViewIntent = new Intent(getContext(), SensorDetailActivity.class);
                            Bundle extras = new Bundle();
                            extras.putString("sensor_id_bundle_key", sensor.getId());
                            extras.putString("sensor_name_bundle_key", sensor.getDescription());
                            extras.putInt("workout_type_bundle_key", mWorkoutType.getWorkoutType());
                            showDetailsViewIntent.putExtras(extras);
                            // Uses the launcher passed to setRefreshSensorListResultLauncher. The
                            // extras carry the sensor id, its description and the numeric workout
                            // type.
                            refreshSensorListResultLauncher.launch(showDetailsViewIntent);

                            // Returning true consumes the long press, so the click listener above
                            // does not also toggle the sensor.
                            return true;
                        }
                    });

                    sensorImage.setImageResource(SensorTypes.getSensorIconId(sensor.getType()));

                    // Disabled sensors are drawn in dark gray, and enabled ones get their sensor
                    // type's tint colour.
                    if (!sensor.getSensorEnabled()) {
                        sensorImage.setColorFilter(ContextCompat.getColor(getContext(), R.color.elvalio_dark_gray));
                    } else {
                        sensorImage.setColorFilter(ContextCompat.getColor(getContext(), SensorTypes.getSensorTintColor(sensor.getType())));
                    }

                    sensorListLayout.addView(sensorImage);
                }
            }
        }
    }

    /**
     * notifyChanged asks the preference framework to rebind, which reruns onBindViewHolder with
     * the reloaded list.
     */
    private void refreshSensorList() {
        sensorList = SensorList.getInstance(getContext()).getSensors();
        notifyChanged();
    }

    public void setRefreshSensorListResultLauncher(ActivityResultLauncher<Intent> refreshSensorListResultLauncher) {
        this.refreshSensorListResultLauncher = refreshSensorListResultLauncher;
    }
}
