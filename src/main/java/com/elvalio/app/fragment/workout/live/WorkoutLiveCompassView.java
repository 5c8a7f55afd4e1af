/*
 * Shows a compass heading computed from the accelerometer and magnetometer, the workout's current
 * position and GPS course, and a heart zone bar. Sensor listeners are registered in onResume and
 * removed in onPause, but readings are only processed while the last onSelected call passed true.
 * Each reading updates the stored gravity or magnetic vector, and updateHeading then builds a
 * rotation matrix, remaps it for the display rotation and turns the azimuth into degrees that
 * drive the image rotation and the heading label. refresh, also reached through setDaylightMode,
 * writes the position and course text and applies day or night colours and the matching compass
 * drawable. setDataModel must be called before the view is created, unless the fragment is being
 * restored, because setupViews and updateLocation both read the workout.
 */
package com.elvalio.app.fragment.workout.live;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elvalio.app.R;
import com.elvalio.app.view.HeartZoneLiveSeekBar;
import com.elvalio.app.view.WorkoutFragment;
import com.elvalio.app.view.WorkoutView;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.sensors.SensorList;
import com.elvalio.kit.workout.WSnapshot;
import com.elvalio.kit.workout.WorkoutManager;
import com.elvalio.kit.workout.WorkoutPresenter;

import java.util.Locale;

public class WorkoutLiveCompassView extends Fragment implements WorkoutFragment, SensorEventListener
{
    private static final String TAG = "WorkoutLiveCompassView";

    private WorkoutPresenter workout;
    private WorkoutView.WorkoutViewListener listener;

    private LinearLayout compassLayout;
    private TextView directionTextView;
    private TextView locationTextView;
    private TextView courseTextView;
    private Button infoButton;
    private ImageView compassImageView;
    private HeartZoneLiveSeekBar heartZoneLiveSeekBar;

    private SensorManager sensorManager;
    /**
     * Stays false until onSelected(true), so no heading is shown until the tab is selected.
     */
    private boolean sensorUpdatesEnabled = false;

    /**
     * Last heading shown, in degrees from -180 to 180 as produced by getOrientation; it starts at
     * 0.
     */
    private double lastDegrees;
    /**
     * A new heading that differs from the last one shown by less than this is replaced with the
     * last one.
     */
    private final static double MINIMUM_DEGREE_CHANGE = 1.5;

    /**
     * Latest accelerometer and magnetometer vectors. Until each sensor has reported, its array
     * holds zeros, and both arrays keep their old values while updates are disabled.
     */
    private float gravityData[] = new float[3];
    private float magneticData[] = new float[3];

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Get a reference to the sensor manager
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.workout_live_compass, container, false);

        if (savedInstanceState != null)
            this.workout = WorkoutManager.getInstance().getActiveWorkout().getWorkout();

        setupViews(view);

        return view;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Start sensor event feeds upon resuming
        Sensor accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magneticFieldSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        // Both sensors are registered at UI rate on each resume and paired with the single
        // unregister call in onPause.
        sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(this, magneticFieldSensor, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Stop listening for sensor data on pause
        DebugLog.i(TAG, "unregistering sensor listeners");
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    private void setupViews(View view)
    {
        directionTextView = view.findViewById(R.id.workout_live_compass_current_data);
        compassImageView = view.findViewById(R.id.workout_live_compass_image);
        locationTextView = view.findViewById(R.id.workout_live_compass_location);
        courseTextView = view.findViewById(R.id.workout_live_compass_current_course);
        infoButton = view.findViewById(R.id.workout_live_compass_info_button);

        // Info button is kept hidden
        infoButton.setVisibility(View.INVISIBLE);

        compassLayout = view.findViewById(R.id.workout_live_compass_layout);
        heartZoneLiveSeekBar = view.findViewById(R.id.progress_bar_test);

        SensorList sensorList = SensorList.getInstance(getActivity());

        // setup heart rate zone progress bar
        if (heartZoneLiveSeekBar != null) {
            // Unlike the chart view, visibility here depends only on whether a heart sensor is
            // enabled.
            if (!sensorList.isHeartSensorEnabled()) {
                heartZoneLiveSeekBar.setVisibility(View.GONE);
            } else {
                heartZoneLiveSeekBar.setVisibility(View.VISIBLE);
                heartZoneLiveSeekBar.initData(workout.getTargetHeartZoneSet());
            }
        }
    }

    @Override public void setListener(WorkoutView.WorkoutViewListener listener) {
        this.listener = listener;
    }
    @Override public void setDataModel(WorkoutPresenter workout) {
        this.workout = workout;
    }


    @Override public void setOrientation(int orientation)
    {
        // The orientation argument is unused; updateHeading reads the live display rotation
        // instead. The layout is re-inflated into the root LinearLayout and its views are looked
        // up again.
        LinearLayout compassView = (LinearLayout)getView();

        if (compassView != null) {
            compassView.removeAllViews();
            View.inflate(getActivity(), R.layout.workout_live_compass, compassView);
            setupViews(compassView);
        }
    }

    @Override public void refresh() {

        if (getActivity() == null)
            return;

        // updateLocation returns early when there is no position fix, leaving the previous text in
        // place, and the colours are applied either way.
        updateLocation();
        Profile profile = Profile.getInstance(getActivity());
        boolean isDaylight = profile.isDaylightEnabled();

        if (isDaylight) {
            compassLayout.setBackgroundColor(Color.WHITE);
            directionTextView.setTextColor(Color.BLACK);
            locationTextView.setTextColor(Color.BLACK);
            courseTextView.setTextColor(Color.BLACK);
            compassImageView.setImageResource(R.drawable.workout_compass_day);
        }
        else {
            compassLayout.setBackgroundColor(Color.BLACK);
            directionTextView.setTextColor(Color.WHITE);
            locationTextView.setTextColor(Color.WHITE);
            courseTextView.setTextColor(Color.WHITE);
            compassImageView.setImageResource(R.drawable.workout_compass_night);
        }

    }

    @Override public void onActiveWorkoutSnapshot(WSnapshot snap, boolean isSnapshotFinished, boolean paintGlance) {

        if(heartZoneLiveSeekBar != null)
        {
            heartZoneLiveSeekBar.refresh((int)snap.getCurrBPM());
        }
    }

    @Override public void onPaused(boolean isWorkoutPaused) {
    }


    @Override public void onSelected(boolean isSelected, boolean restored) {
        // Only process sensor updates while the tab is selected

        DebugLog.i(TAG, "Compass View: isSelected = " + isSelected);
        // This gates onSensorChanged, so listeners stay registered but do nothing while the tab is
        // not selected.
        this.sensorUpdatesEnabled = isSelected;
    }

    @Override public void setDaylightMode(boolean daylightGraphicsOn) {
        refresh();
    }

    @Override public void setSeriesType(int seriesType) {
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        // Readings that arrive while deselected are dropped without updating either stored vector.
        if (!sensorUpdatesEnabled)
            return;

        DebugLog.i(TAG, "onSensorChanged(): " + event.sensor.getName());

        int sensorType = event.sensor.getType();

        // Store the latest sensor readings
        if (sensorType == Sensor.TYPE_ACCELEROMETER)
        {
            // Only the first three axis values are copied into the arrays kept between events.
            for (int i = 0; i < 3; ++i) {
                gravityData[i] = event.values[i];
            }
        }
        else if (sensorType == Sensor.TYPE_MAGNETIC_FIELD)
        {
            for (int i = 0; i < 3; ++i) {
                magneticData[i] = event.values[i];
            }
        }

        // Update heading on sensor change
        updateHeading();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }

    private void updateHeading()
    {
        float rotationMatrix[] = new float[9];
        float orientation[] = new float[3];

        // No inclination matrix is requested. On failure the previous heading and label are left
        // unchanged.
        if (!SensorManager.getRotationMatrix(rotationMatrix, null, gravityData, magneticData)) {
            DebugLog.i(TAG, "getRotationMatrix() Failed");
            return;
        }

        // Get rotation orientation from activity
        int axisX;
        int axisY;
        int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();

        // The remap axes follow the display rotation so the azimuth is measured from the top of
        // the screen; for example, ROTATION_90 uses AXIS_Y and AXIS_MINUS_X.
        switch(rotation) {
            case Surface.ROTATION_90 :
                axisX = SensorManager.AXIS_Y;
                axisY = SensorManager.AXIS_MINUS_X;
                break;
            case Surface.ROTATION_180 :
                axisX = SensorManager.AXIS_MINUS_X;
                axisY = SensorManager.AXIS_MINUS_Y;
                break;
            case Surface.ROTATION_270 :
                axisX = SensorManager.AXIS_MINUS_Y;
                axisY = SensorManager.AXIS_X;
                break;
            case Surface.ROTATION_0 :
            default :
                axisX = SensorManager.AXIS_X;
                axisY = SensorManager.AXIS_Y;
        }

        // Remap raw matrix based on rotation state
        float rotatedMatrix[] = new float[9];
        SensorManager.remapCoordinateSystem(rotationMatrix, axisX, axisY, rotatedMatrix);
        SensorManager.getOrientation(rotatedMatrix, orientation);

        // Get azimuth orientation and convert radians to degrees
        float azimuth = orientation[0];
        // 57.29578 is 180/π, so an azimuth in -π to π becomes -180 to 180 degrees.
        double degrees = azimuth * 57.29578f;

        // Limit change to a minimum threshold
        double diff = Math.abs(degrees - lastDegrees);

        if (diff < MINIMUM_DEGREE_CHANGE)
            degrees = lastDegrees;

        // Rotate compass image and text view based on degrees
        updateCompassView(degrees);
        // Negative headings are shifted into 0 to 360 for the label and rounded to whole degrees;
        // for example, -90 shows as 270° W.
        directionTextView.setText(String.format(Locale.getDefault(), "%1.0f\u00B0 %s", degrees >= 0 ? degrees : 360 + degrees, getDirectionFromDegrees(degrees)));

        lastDegrees = degrees;
    }

    private void updateLocation()
    {
        if (workout.getCurrentCoordinate() == null) {
            return;
        }

        Location location = workout.getCurrentCoordinate();
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        // -1 marks the case where the fix has no bearing.
        double course = -1.0;

        if (location.hasBearing())
            course = location.getBearing();

        String dmsLatitude = formatDecimalToDMS(latitude);
        // The comparisons are strict, so a value of exactly 0 is labelled S or W.
        String directionLatitude = latitude > 0 ? "N" : "S";

        String dmsLongitude = formatDecimalToDMS(longitude);
        String directionLongitude = longitude > 0 ? "E" : "W";

        // The position uses the default locale for formatting, while the course below forces
        // Locale.US.
        locationTextView.setText(String.format("%s %s, %s %s", dmsLatitude, directionLatitude, dmsLongitude, directionLongitude));

        String course_string;
        if (course == -1)
            course_string = "N/A";
        else {
            String direction = getDirectionFromDegrees(course);
            course_string = String.format(Locale.US, "%.1f\u00B0 %s", course, direction);
        }
        // The course text, or "N/A", is inserted into the current_course string resource through
        // String.format.
        courseTextView.setText(String.format(getString(R.string.current_course), course_string));

    }

    private String formatDecimalToDMS(double decimal)
    {
        // Convert to absolute value
        decimal = Math.abs(decimal);

        // Get DMS values
        float degrees = (float)Math.floor(decimal);
        // Whole degrees, then the fraction as rounded seconds. For example, 12.5075 gives 12
        // degrees and round(1827.0) = 1827, which splits into 30 minutes and 27 seconds.
        float remainder = (float)Math.round((decimal - degrees) * 3600.0f);
        // Rounding can reach a full degree; for example, 12.99999 gives round(3599.964) = 3600,
        // which carries into 13°0'0''.
        if (remainder >= 3600.0f) {
            degrees += 1.0f;
            remainder -= 3600.0f;
        }
        float minutes = (float)Math.floor(remainder / 60.0f);
        float seconds = Math.round(remainder - (minutes * 60.0f));

        return String.format(Locale.US, "%.0f\u00B0%.0f'%.0f''", degrees, minutes, seconds);
    }

    private void updateCompassView(double degrees)
    {
        float degrees_float = (float)degrees;
        // The image turns opposite to the heading; for example, a heading of 90 rotates it to 270.
        compassImageView.setRotation(360.0f - degrees_float);
    }

    private String getDirectionFromDegrees(double degrees)
    {
        String direction = "";

        // -1 returns an empty label, so a heading of exactly -1 from updateHeading also gets no
        // direction.
        if (degrees == -1)
            return direction;

        if (degrees < 0)
            degrees += 360.0;

        // Offset to help with greater/less logic below
        degrees += 22.0;

        // Values pushed past 360 by the offset wrap around, so 350 becomes 12 and gives N.
        if (degrees >= 360.0)
            degrees -= 360.0;

        if (degrees < 45.0)
            direction = "N";
        else if (degrees < 90.0)
            direction = "NE";
        else if (degrees < 135.0)
            direction = "E";
        else if (degrees < 180.0)
            direction = "SE";
        else if (degrees < 225.0)
            direction = "S";
        else if (degrees < 270.0)
            direction = "SW";
        else if (degrees < 315.0)
            direction = "W";
        else if (degrees < 360.0)
            direction = "NW";

        return direction;
    }
}
