package com.elvalio.kit.location;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.util.UnitsUtil;

public class GPSTester implements LocationListener, GPSDataInterface, GpsStatus.Listener {

    private static final String TAG = "GPSTester";

    // System Service Components (GPS)
    LocationManager gpsLocManager;
    Location lastLocation;
    /**
     * This is elapsedRealtime, so wall-clock changes do not affect the lost-fix check in
     * onGpsStatusChanged.
     */
    long lastLocationMillis;
    float accumulatedDistanceInMeters;
    boolean isGPSFixLost;

    public GPSTester(Context context) {
	gpsLocManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void startRun() {
	DebugLog.i(TAG, "start()");
	requestUpdates();
    }

    @Override
    public void stopRun() {
	DebugLog.i(TAG, "stop()");
	removeUpdates();
    }

    private void requestUpdates() {
	try {
	    DebugLog.i(TAG, "requesting location updates");
	    // Zero minimum time and distance request every GPS update. Registration errors are only
	    // logged, so startRun can end with no updates registered.
	    gpsLocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0F, this);
	    gpsLocManager.addGpsStatusListener(this);
	} catch (IllegalArgumentException iae) {
	    DebugLog.i(TAG, "IllegalArgumentException: " + iae);
	} catch (SecurityException se) {
	    DebugLog.i(TAG, "SecurityException: " + se);
	} catch (RuntimeException re) {
	    DebugLog.i(TAG, "RuntimeException: " + re);
	}
    }

    private void refreshUpdates() {
	isGPSFixLost = false;
	lastLocation = null;
	removeUpdates();
	requestUpdates();
    }

    private void removeUpdates() {
	DebugLog.i(TAG, "removing location updates");
	gpsLocManager.removeGpsStatusListener(this);
	try {
	    gpsLocManager.removeUpdates(this);
	} catch (IllegalArgumentException iae) {
	    DebugLog.i(TAG, "IllegalArgumentException: " + iae);
	}
    }

    @Override
    public float getElevation() {
	if (lastLocation != null) {
	    return (float) lastLocation.getAltitude();
	} else {
	    // Sentinel meaning no reading yet. Callers must check for it before treating the value as
	    // an altitude.
	    return -999999.0F;
	}
    }

    @Override
    public float getMph() {
	if (lastLocation != null) {
	    return UnitsUtil.metersPerSecondToMPH(lastLocation.getSpeed());
	} else {
	    // -1 marks that no reading has been received yet.
	    return -1.0F;
	}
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
	// Only the distance is reset. lastLocation is kept, so the next reading still adds its delta
	// from it.
	accumulatedDistanceInMeters = 0;
    }

    /**
     * 
     * ############################ System Service Methods (GPS) ############################
     * 
     */

    @Override
    public void onLocationChanged(Location location) {
	if (location == null) {
	    DebugLog.e(TAG, "onLocationChanged(): location null. returning");
	    return;
	}
	DebugLog.i(TAG, "onLocationChanged(): Provider = " + location.getProvider());

	// Reset GPS Fix information
	isGPSFixLost = false;

	// Set the distance to be the delta between the newest and previous locations.
	if (lastLocation != null) {
	    // Each reading adds the straight-line distance from the previous one. The first reading
	    // after start or a refresh adds nothing.
	    float metersTraveled = lastLocation.distanceTo(location);
	    accumulatedDistanceInMeters += metersTraveled;
	}

	// Update the current location
	lastLocation = location;

	// Set the SystemClock elapsedRealtime timestamp
	lastLocationMillis = SystemClock.elapsedRealtime();
    }

    @Override
    public void onProviderDisabled(String provider) {
	DebugLog.i(TAG, "LOCATIONLISTENER: onProviderDisabled(): " + provider);
    }

    @Override
    public void onProviderEnabled(String provider) {
	DebugLog.i(TAG, "LOCATIONLISTENER: onProviderEnabled(): " + provider);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
	DebugLog.i(TAG,
		"LOCATIONLISTENER: onStatusChanged(): provider = " + provider + " status = " + status
			+ " Extras: " + extras);
    }

    /**
     * Handles the GpsStatus Listener requests from the onGpsStatusChanged() method. This method
     * clears the isGPSFixLost variable when the first fix is obtained, and detects when a GPS_FIX
     * has been lost for 10 seconds or more.
     * 
     * <p>
     * Implementation Note: Users are recommended to use onLocationChanged(Location) for providing
     * Location objects, but can use this method for alerting an activity or notification to stop
     * requesting updates.
     * 
     * @param event
     *            int representing the event, either GPS_EVENT_FIRST_FIX, GPS_EVENT_SATELLITE_STATUS
     *            , GPS_EVENT_STARTED, GPS_EVENT_STOPPED.
     **/
    @Override
    public void onGpsStatusChanged(int event) {

	switch (event) {
	case GpsStatus.GPS_EVENT_FIRST_FIX:
	    isGPSFixLost = false;
	    break;
	case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
	    if (lastLocation != null) {
		long currentTimestamp = SystemClock.elapsedRealtime();
		long timeDiffTimestamp = currentTimestamp - lastLocationMillis;
		// A fix counts as lost once no location has arrived for 10000 ms of elapsedRealtime.
		// Satellite status events keep arriving after locations stop, so they drive this check.
		// For example, a last location at 50000 ms and a status event at 60500 ms give 10500 ms,
		// which counts as lost.
		isGPSFixLost = timeDiffTimestamp >= 10000;
	    }
	    if (isGPSFixLost) {
		DebugLog.e(TAG, "GPS FIX HAS BEEN LOST!!");
		DebugLog.e(TAG, "ONLOCATIONCHANGED() HAS STOPPED REPORTING");
		// Refreshing clears lastLocation, so this check is skipped until a new location arrives.
		// The next distance delta also starts fresh instead of spanning the gap.
		refreshUpdates();
	    }
	    break;
	default:
	    break;
	}
    }

    @Override
    public void setReasonableSpeedFilter(float f) {
    }

    @Override
    public void raiseGPSAccuracyFilter() {
    }

}
