/*
 * Turns fused-provider location fixes and accelerometer readings into a smoothed speed, a running
 * distance and auto-pause and auto-resume broadcasts for an active workout. startRun sets
 * per-workout limits, asks for high-accuracy location updates and registers this object as a
 * sensor listener. stopRun removes both. Each fix updates a four-frame GPS speed average that
 * drives currentSpeedInMph. Each sensor frame feeds fast and slow acceleration averages, sized
 * from a measured frame rate, and these decide pause and resume. The two paths share
 * currentSpeedInMph and accelerometerUserIsNotMoving: GPS speed above 1.5 mph silences the
 * accelerometer, and an accelerometer pause freezes GPS distance until GPS or the accelerometer
 * resumes.
 */
package com.elvalio.kit.sensors.googleplay;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.location.GPSDataInterface;
import com.elvalio.kit.profile.WorkoutProfile;
import com.elvalio.kit.util.UnitsUtil;
import com.elvalio.kit.workout.ActiveWorkout;
import com.elvalio.kit.workout.WorkoutManager;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;

public class LocationServices implements GPSDataInterface, SensorEventListener {

    private static final String TAG = "LocationServices";

    /**
     * Only Origin is used in the code shown: it travels as the "eventOrigin" extra on both
     * broadcasts and tells receivers whether location or the accelerometer produced the event.
     */
    public enum AutoPauseEvent {
        Pause, Resume;
        public enum Origin {Location, Accelerometer}
    }

    private static final String USER_DID_STOP_MOVING_BROADCAST = "LocationServicesUserDidStopMoving";
    private static final String USER_DID_START_MOVING_BROADCAST = "LocationServicesUserDidStartMoving";

    /**
     * Callers supply one receiver per broadcast action. removeListener unregisters whatever these
     * methods return, so they must hand back the same instances given to addListener.
     */
    public interface LocationServicesBroadcastInterface {
        BroadcastReceiver locationServicesUserDidStopMoving();
        BroadcastReceiver locationServicesUserDidStartMoving();
    }

    // Minimum GPS speed (mph) above which accelerometer events are ignored
    private static final float MINIMUM_GPS_SPEED_IGNORE_ACCELEROMETER_EVENTS = 1.5f;

    /**
     * Number of inter-frame rate samples averaged. The sum is always divided by this full count,
     * so the rate ramps up from zero over the first 20 sensor frames.
     */
    private static final int fpsWindow = 20;

    private static LocationServices locationServices;
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback mLocationCallback;
    private LocationRequest locationRequest;

    /**
     * Zero intervals and zero displacement ask the fused provider for updates as often as it can
     * deliver them.
     */
    private static final int FASTEST_INTERVAL = 0;
    private static final int UPDATE_INTERVAL = 0;
    private static final int MINIMUM_MOVEMENT_THRESHOLD_METERS = 0;

    private float currentSpeedInMph = 0.f;
    private Location lastLocation;
    private float accumulatedDistanceInMeters;
    /**
     * Cap on the averaged GPS speed. startRun resets it to 80, or to 20 for run/walk/hike
     * workouts, and fixes whose average exceeds it are not counted.
     */
    private float reasonableSpeedMaxInMPH = 80.f;
    private long lastLocationMillis;
    /**
     * Set when the accelerometer triggers a pause. While it is true, fixes do not advance
     * lastLocation or the distance, and only a GPS average above 1.5 mph or an accelerometer
     * resume clears it.
     */
    private boolean accelerometerUserIsNotMoving = false;
    /**
     * Seconds of continuous stillness or motion needed before a pause or resume fires. They are
     * multiplied by the measured frame rate to give a frame count.
     */
    private float pauseEventWindowSeconds = 5.f;
    private float resumeEventWindowSeconds = 5.f;


    /**
     * The GPS average is the sum of at most four queued speeds divided by four, even when fewer
     * are queued. A first frame of 4 mph therefore gives an average of 1.0.
     */
    private static final int gpsSpeedWindow = 4;
    private final Queue<Float> gpsSpeedMovingAverage = new LinkedList<>();
    private float gpsSpeedSum = 0;

    /**
     * The fast and slow acceleration windows hold roughly 3 and 12 seconds of frames, measured in
     * frames as seconds times the average frame rate.
     */
    private static final int fastWindowSeconds = 3;
    private final Queue<Float> fastMovingAverage = new LinkedList<>();
    private final Queue<Float> slowMovingAverage = new LinkedList<>();

    private final Queue<Float> fpsMovingAverage = new LinkedList<>();
    private static final int slowWindowSeconds = 12;
    private float fastSum = 0;
    private float slowSum = 0;
    private float fpsSum = 0;

    private int consecutivePauseEventCount = 0;
    private int consecutiveResumeEventCount = 0;

    private long lastEventMillis;
    /**
     * Used in two ways: as a ±20% band between the fast and slow acceleration averages, and as a
     * 0.2 mph floor below which GPS speed counts as idle.
     */
    private static final float hysteresis = 0.2f; // fractional increase or decrease

    /**
     * Low-pass estimate of gravity, used only with the raw accelerometer. It starts at zero, so
     * the first frames keep most of gravity in their magnitude.
     */
    private float[] gravity = new float[3];
    private SensorManager sensorManager;

    private boolean isGPSFixLost;

    public LocationServices(Context context) {
        buildLocationClient(context);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * The callback forwards only the newest location in each batch to onLocationChanged. The null
     * check keeps a second call from replacing the client and callback.
     */
    private void buildLocationClient(Context context) {
        if (mFusedLocationClient == null) {
            mFusedLocationClient = com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(context);
            mLocationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    super.onLocationResult(locationResult);
                    onLocationChanged(locationResult.getLastLocation());
                }
            };
        }
    }

    // GPSDataInterface Methods

    @Override
    public void raiseGPSAccuracyFilter() {
    }

    @Override
    public void setReasonableSpeedFilter(float inMph) {
    }

    @Override
    public void startRun() {
        DebugLog.i(TAG, "start()");
        // Clearing lastLocation makes the next fix go through the first-reading accuracy check
        // again, so distance never spans two runs.
        lastLocation = null;
        accelerometerUserIsNotMoving = false;
        ActiveWorkout activeWorkout = WorkoutManager.getInstance(mFusedLocationClient.getApplicationContext()).getActiveWorkout();
        if (activeWorkout != null) {
            reasonableSpeedMaxInMPH = 80.f;
            if (activeWorkout.getWorkout() != null && activeWorkout.getWorkout().isRunWalkHike()) {
                reasonableSpeedMaxInMPH = 20.f;
            }

            if (activeWorkout.getWorkout() != null) {
                // Both windows are read from the same auto-pause setting of the workout's profile.
                pauseEventWindowSeconds = WorkoutProfile.getInstance(mFusedLocationClient.getApplicationContext(),activeWorkout.getWorkout().getWorkoutType()).getAutoPauseSetting();
                resumeEventWindowSeconds = WorkoutProfile.getInstance(mFusedLocationClient.getApplicationContext(),activeWorkout.getWorkout().getWorkoutType()).getAutoPauseSetting();
            }
        }

        requestUpdates();

        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);

        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        } else {
            // Fallback when there is no linear-acceleration sensor. onSensorChanged then strips
            // gravity itself with a low-pass filter.
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public void stopRun() {
        DebugLog.i(TAG, "stop()");
        removeUpdates();
        sensorManager.unregisterListener(this);
    }

    /**
     * Location updates start only after the settings check succeeds and fine or coarse permission
     * is granted. On failure the status is only logged and no updates are requested.
     */
    private void requestUpdates() {
        DebugLog.i(TAG, "requesting location updates");
        locationRequest = LocationRequest.create();
        locationRequest.setInterval(UPDATE_INTERVAL);
        locationRequest.setFastestInterval(FASTEST_INTERVAL);
        locationRequest.setSmallestDisplacement(MINIMUM_MOVEMENT_THRESHOLD_METERS);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        Task<LocationSettingsResponse> task = com.google.android.gms.location.LocationServices.getSettingsClient(mFusedLocationClient.getApplicationContext()).checkLocationSettings(builder.build());
        builder.setAlwaysShow(true);
        task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                DebugLog.i(TAG, "All location settings are satisfied.");
                if (ActivityCompat.checkSelfPermission(mFusedLocationClient.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(mFusedLocationClient.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Looper.myLooper() is evaluated inside the success listener, so callbacks
                    // arrive on the looper of the thread running that listener.
                    mFusedLocationClient.requestLocationUpdates(locationRequest, mLocationCallback, Looper.myLooper());
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                int statusCode = ((ApiException) e).getStatusCode();
                switch (statusCode) {
                    case CommonStatusCodes.RESOLUTION_REQUIRED:
                        DebugLog.i(TAG, "Location settings are not satisfied. Attempting to upgrade location settings ");
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        DebugLog.e(TAG, "Location settings are inadequate, and cannot be fixed here. Fix in Settings.");

                }
            }
        });
    }

    private void removeUpdates() {
        DebugLog.i(TAG, "removing location updates");
        if (mFusedLocationClient != null){
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }
    }

    @Override
    public float getElevation() {
        if (lastLocation != null) {
            return (float) lastLocation.getAltitude();
        }
        // Sentinel returned before any fix has been accepted. getMph uses -1 the same way.
        return -999999.f;
    }

    @Override
    public float getMph() {
        if (lastLocation != null) {
            return currentSpeedInMph;
        }
        return -1.f;
    }

    @Override
    public Location getLastReading() {
        return lastLocation;
    }

    @Override
    public float getAccumulatedDistanceInMiles() {
        return UnitsUtil.metersToMiles(accumulatedDistanceInMeters);
    }

    @Override
    public void clearAccumulatedDistance() {
        accumulatedDistanceInMeters = 0;
    }

    /**
     * Adds the new speed to the running sum and drops the oldest values once more than four are
     * queued, so the sum always matches the queue contents.
     */
    private void acceptGPSSpeedFrame(float value){

        gpsSpeedSum += value;
        gpsSpeedMovingAverage.add(value);
        while(gpsSpeedMovingAverage.size() > gpsSpeedWindow){
            gpsSpeedSum -= gpsSpeedMovingAverage.remove();
        }

    }

    private float gpsSpeedMovingAverage(){

        return gpsSpeedSum / (float)(gpsSpeedWindow);

    }

    private void processLocation(Location location){
    }

    /**
     * Speed is worked out from the distance between accepted fixes divided by the wall time
     * between their arrivals, not from the fix's own speed field. Example: 10 m over 2000 ms is 5
     * m/s, which is converted to mph and pushed into the four-frame average.
     */
    private void onLocationChanged(Location location) {
        DebugLog.i(TAG, "Location retrieved: "+location);
        if (location == null) {
            DebugLog.e(TAG, "onLocationChanged(): location null. returning");
            return;
        }

        final long now = SystemClock.elapsedRealtimeNanos() / 1000000;
        final long reportTime = location.getElapsedRealtimeNanos() / 1000000;
        // Fixes whose report time is more than 10 seconds before now are dropped before any state
        // changes.
        final long age = now - reportTime;
        if (age > 10000) {
            DebugLog.e(TAG, "onLocationChanged(): location too old");
            return;
        }

        DebugLog.i(TAG, "onLocationChanged(): Provider = "+location.getProvider());

        isGPSFixLost = false;

        if (lastLocation == null) {
            // The first fix only seeds lastLocation and the timer. It needs a reported accuracy of
            // 100 m or better, and it adds no distance or speed.
            if (location.hasAccuracy() && location.getAccuracy() <= 100.f) {
                lastLocation = location;
                lastLocationMillis = SystemClock.elapsedRealtime();
            } else {
                DebugLog.e(TAG, String.format(Locale.US, "discarded reading, first reading, and accuracy was invalid: %1.3f", location.getAccuracy()));
            }
        } else {
            boolean isValidSpeed = location.hasSpeed();
            boolean isValidCourse = location.hasBearing();
            // A fix with no speed or bearing sets the displayed speed to 0 but leaves lastLocation
            // alone, so the next distance is measured from the older fix.
            if ((!isValidSpeed) || (!isValidCourse)) {
                DebugLog.i(TAG, "discarded reading, speed/course -1 / invalid");
                currentSpeedInMph = 0;
                return;
            }

            final float distanceInMeters = lastLocation.distanceTo(location);
            final long millisElapsedSinceLastLocation = SystemClock.elapsedRealtime() - lastLocationMillis;
            DebugLog.i(TAG, String.format(Locale.US, "distanceInMeters between locations: %f    :: time since last location received: %d", distanceInMeters, millisElapsedSinceLastLocation));

            final float secondsElapsedSinceLastLocation = millisElapsedSinceLastLocation / 1000.f;
            float instantaneousSpeedInMph = UnitsUtil.metersPerSecondToMPH(distanceInMeters / secondsElapsedSinceLastLocation);
            DebugLog.i(TAG, String.format(Locale.US, "speed recorded: %f and max allowed: %f",instantaneousSpeedInMph, reasonableSpeedMaxInMPH));

            // Zero elapsed milliseconds gives infinity, or NaN when the distance is also zero.
            // Such frames are dropped before they enter the average.
            if (Float.isInfinite(instantaneousSpeedInMph) || Float.isNaN(instantaneousSpeedInMph)) {
                return;
            }

            acceptGPSSpeedFrame(instantaneousSpeedInMph);
            float currentGPSSpeedAverage = gpsSpeedMovingAverage();

            // While paused by the accelerometer, lastLocation stays fixed, so the distance keeps
            // growing from the pause point. Clearing the GPS average after a resume stops old
            // frames from holding the speed up.
            if (accelerometerUserIsNotMoving) {
                DebugLog.e(TAG, "onLocationChanged(): accelerometer says user is not moving. ignoring reading");

                DebugLog.i(TAG, String.format(Locale.US, "checking minimum speed requirement for GPS auto resume: moving average is %1.2f", gpsSpeedMovingAverage()));

                if (currentGPSSpeedAverage > MINIMUM_GPS_SPEED_IGNORE_ACCELEROMETER_EVENTS) {
                    DebugLog.d(TAG, "Process GPS Event: Triggered Auto Resume Accelerometer Override");
                    sendBroadcastUserStartedMoving(AutoPauseEvent.Origin.Accelerometer);
                    currentSpeedInMph = currentGPSSpeedAverage;
                    accelerometerUserIsNotMoving = false;
                    gpsSpeedSum = 0;
                    gpsSpeedMovingAverage.clear();
                } else {
                    currentSpeedInMph = 0;
                }


                return;
            }

            // lastLocation advances before the sanity checks, so a fix rejected as too fast or
            // idle still becomes the base for the next distance, but its distance is not added.
            lastLocation = location;
            lastLocationMillis = SystemClock.elapsedRealtime();

            // sanity check
            if (currentGPSSpeedAverage > reasonableSpeedMaxInMPH) {
                DebugLog.e(TAG, String.format(Locale.US, "onLocationChanged(): location speed not humanly possible: %f", instantaneousSpeedInMph));
                return;
            } else if (currentGPSSpeedAverage < hysteresis) {
                DebugLog.e(TAG, String.format(Locale.US, "onLocationChanged(): location speed not reasonable, user likely idling: %f", instantaneousSpeedInMph));
                currentSpeedInMph = 0;
                return;
            } else if (currentGPSSpeedAverage > MINIMUM_GPS_SPEED_IGNORE_ACCELEROMETER_EVENTS){
                DebugLog.d(TAG, "Process GPS Event: Triggered Auto Resume");
                sendBroadcastUserStartedMoving(AutoPauseEvent.Origin.Location);
            }

            currentSpeedInMph = currentGPSSpeedAverage;
            accumulatedDistanceInMeters += distanceInMeters;

        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        return;
    }


    /**
     * The window length is fps average times 12, recomputed on each frame. While the frame rate is
     * still zero the limit is 0, so the new value is added and removed at once and slowSum returns
     * to 0.
     */
    private void acceptSlowFrame(float value){

        try {
            slowSum += value;
            slowMovingAverage.add(value);
            while (slowMovingAverage.size() > fpsMovingAverage() * slowWindowSeconds) {
                slowSum -= slowMovingAverage.remove();
            }
        } catch (Exception e) {
            return;
        }

    }

    /**
     * Divides by the target window size, not the queued count. With a zero frame rate this is 0/0,
     * which is NaN.
     */
    private float slowMovingAverage(){

        return slowSum / (fpsMovingAverage() * slowWindowSeconds);

    }

    private void acceptFastFrame(float value){

        try {
            fastSum += value;
            fastMovingAverage.add(value);
            while (fastMovingAverage.size() > fpsMovingAverage() * fastWindowSeconds) {
                fastSum -= fastMovingAverage.remove();
            }
        } catch (Exception e) {
            return;
        }

    }

    private float fastMovingAverage(){
        return fastSum / (fpsMovingAverage() * fastWindowSeconds);
    }

    /**
     * Rates above 60 are discarded. This includes the infinity produced when two frames share the
     * same millisecond.
     */
    private void acceptFPSReading(float value){
        if (value > 60) return;
        try {
            fpsSum += value;
            fpsMovingAverage.add(value);
            if (fpsMovingAverage.size() > fpsWindow) {
                fpsSum -= fpsMovingAverage.remove();
            }
        } catch (Exception e) {
            return;
        }
    }

    private float fpsMovingAverage(){
        return fpsSum / fpsWindow;
    }

    /**
     * Each frame first updates the rate estimate. Example: frames 200 ms apart give 1000 / 200 =
     * 5, and after 20 such readings the average is 5, so the fast window holds 15 frames and the
     * slow one 60.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (lastEventMillis != 0) {
            acceptFPSReading(1000.f / (System.currentTimeMillis() - lastEventMillis));
        }
        lastEventMillis = System.currentTimeMillis();

        // Above 1.5 mph GPS decides, so both streak counters are zeroed. An accelerometer streak
        // therefore always starts fresh once GPS speed drops.
        if (currentSpeedInMph > MINIMUM_GPS_SPEED_IGNORE_ACCELEROMETER_EVENTS) {
            /// gps confident user is moving. ignore accelerometer
            consecutivePauseEventCount = 0;
            consecutiveResumeEventCount = 0;
            return;
        }

        if (event.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION) {
            handleAccelerometerFrame(event.values[0],
                    event.values[1],
                    event.values[2]);
        } else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Isolate the force of gravity with the low-pass filter.
            final float alpha = 0.8f;
            // Exponential smoothing with alpha 0.8. For a steady 9.8 on one axis, the first frame
            // gives gravity 1.96 and a residual of 7.84, and the residual shrinks on later frames.
            gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
            gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
            gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];

            handleAccelerometerFrame(event.values[0] - gravity[0],
                    event.values[1] - gravity[1],
                    event.values[2] - gravity[2]);
        }
    }

    /**
     * Compares short-term and long-term mean acceleration magnitude. If fast is more than 20%
     * above slow, that builds a resume streak. If fast is more than 20% below slow, or below 0.05,
     * that builds a pause streak. Anything in between resets both. NaN averages fail both tests
     * and reset the counters.
     */
    private void handleAccelerometerFrame(float xAxisValue, float yAxisValue, float zAxisValue) {
        float m = (float) Math.sqrt(xAxisValue * xAxisValue + yAxisValue * yAxisValue + zAxisValue * zAxisValue);
        acceptFastFrame(m);
        acceptSlowFrame(m);

        float fast = fastMovingAverage();
        float slow = slowMovingAverage();

        if (fast > slow * (1 + hysteresis)) {
            // The count is checked before it is incremented. With 5 seconds at 5 fps the threshold
            // is 25, so the first resume fires on the 26th consecutive frame, then again every 25
            // frames while motion continues.
            if (consecutiveResumeEventCount >= resumeEventWindowSeconds * fpsMovingAverage()) {
                DebugLog.d(TAG, "Process Accelerometer Event: Triggered Auto Resume");
                sendBroadcastUserStartedMoving(AutoPauseEvent.Origin.Accelerometer);
                accelerometerUserIsNotMoving = false;
                consecutiveResumeEventCount = 0;
            }

            consecutiveResumeEventCount++;
            consecutivePauseEventCount = 0;
        } else if (fast < Math.max(slow * (1 - hysteresis), 0.05)) {
            if (consecutivePauseEventCount >= pauseEventWindowSeconds * fpsMovingAverage()) {
                DebugLog.d(TAG, "Process Accelerometer Event: Triggered Auto Pause");
                sendBroadcastUserStoppedMoving(AutoPauseEvent.Origin.Accelerometer);
                accelerometerUserIsNotMoving = true;
                consecutivePauseEventCount = 0;
            }

            consecutivePauseEventCount++;
            consecutiveResumeEventCount = 0;
        } else {
            consecutivePauseEventCount = 0;
            consecutiveResumeEventCount = 0;
        }
    }

    /**
     * Sends the broadcast through LocalBroadcastManager using the application context, so it
     * reaches only receivers registered through addListener in this process.
     */
    private void sendBroadcastUserStartedMoving(AutoPauseEvent.Origin eventOrigin) {
        Intent intent = new Intent(USER_DID_START_MOVING_BROADCAST);
        intent.putExtra("eventOrigin", eventOrigin);

        LocalBroadcastManager.getInstance(
                ElvalioApplication.get()).sendBroadcast(intent);
    }

    private void sendBroadcastUserStoppedMoving(AutoPauseEvent.Origin eventOrigin) {
        Intent intent = new Intent(USER_DID_STOP_MOVING_BROADCAST);
        intent.putExtra("eventOrigin", eventOrigin);

        LocalBroadcastManager.getInstance(
                ElvalioApplication.get()).sendBroadcast(intent);
    }

    /**
     * Lazily creates the single shared instance. Only the first caller's context is used to build
     * the location client and the sensor manager.
     */
    public static LocationServices getInstance(Context context) {
        if (locationServices == null) {
            locationServices = new LocationServices(context);
        }
        return locationServices;
    }

    /**
     * Registers the two receivers under separate actions, so a receiver gets only the stop or only
     * the start events.
     */
    public static void addListener(LocationServicesBroadcastInterface lsbi) {
        LocalBroadcastManager.getInstance(ElvalioApplication.get())
                .registerReceiver(lsbi.locationServicesUserDidStopMoving(),
                        new IntentFilter(USER_DID_STOP_MOVING_BROADCAST));
        LocalBroadcastManager.getInstance(ElvalioApplication.get())
                .registerReceiver(lsbi.locationServicesUserDidStartMoving(),
                        new IntentFilter(USER_DID_START_MOVING_BROADCAST));
    }

    public static void removeListener(LocationServicesBroadcastInterface lsbi) {
        LocalBroadcastManager.getInstance(ElvalioApplication.get())
                .unregisterReceiver(lsbi.locationServicesUserDidStopMoving());
        LocalBroadcastManager.getInstance(ElvalioApplication.get())
                .unregisterReceiver(lsbi.locationServicesUserDidStartMoving());
    }
}
