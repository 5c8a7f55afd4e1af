/*
 * Adapts a GPSDataInterface, built as LocationServices in the constructor, to
 * ElvalioDeviceInterface so that location, speed and distance readings come from GPS.
 * startForWorkout calls connect for each GPS-type sensor in the list, which starts the run and
 * marks the device connected; disconnect stops the run and drops the GPS interface. While
 * connected, callers poll getSpeed, getDistance and getLocation, each wrapping the latest GPS
 * value in a new item, while the heart rate, cadence, power and step getters return null.
 * isDeviceEnabled checks the system GPS provider and records a localized error message when it is
 * off.
 */
package com.elvalio.kit.sensors.device;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.elvalio.app.R;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.location.GPSDataInterface;
import com.elvalio.kit.sensors.ActiveSensor;
import com.elvalio.kit.sensors.SensorTypes;
import com.elvalio.kit.sensors.dataelement.BPMItem;
import com.elvalio.kit.sensors.dataelement.CadenceItem;
import com.elvalio.kit.sensors.dataelement.DistanceItem;
import com.elvalio.kit.sensors.dataelement.LocationItem;
import com.elvalio.kit.sensors.dataelement.PowerItem;
import com.elvalio.kit.sensors.dataelement.SpeedItem;
import com.elvalio.kit.sensors.dataelement.StepsCountItem;
import com.elvalio.kit.sensors.googleplay.LocationServices;
import com.elvalio.kit.util.UnitsUtil;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 
 * This Sensor interface is a wrapper around the GPS interface.
 *
 */
public class AndroidDevice implements ElvalioDeviceInterface
{

	private static final String TAG = "AndroidDevice";
	Context context;
	String errorInfo;
	
	float speed,speedPrevious;
	float distanceInMilesSinceLastReading;
	Location previousReading;
	boolean hasNotifiedOfFirstReading;
	/**
	 * Created in the constructor and set to null by disconnect; raiseGPSAccuracyFilter and
	 * setReasonableSpeedFilter check for null, but connect and the three reading getters
	 * dereference it directly, so they must not run after disconnect.
	 */
	private GPSDataInterface gpsDataInterface;
	boolean	bpmActive,cadenceActive,speedActive,powerActive,footPodActive,locationActive,distanceActive;
	/**
	 * Set true only by connect and false only by disconnect.
	 */
	boolean	connected = false;
	public void raiseGPSAccuracyFilter() 
	{
		if( this.gpsDataInterface != null  ) {
			this.gpsDataInterface.raiseGPSAccuracyFilter();
		}
	}

	@Override
	public void retryConnection() {
		DebugLog.i( TAG, "retryConnection()" );
	}
	
	@Override
	public void reconnectLostSensor( ActiveSensor sensor ) {
		DebugLog.i( TAG, "reconnectLostSensor()" );
	}
	
	@Override
	public void setBikeWheelCircumferenceInFeet( float circumference )
	{
		//not used by GPS
	}
	
	AndroidDevice( Context context ) 
	{
		super();
		// The application context lives as long as the process, so storing it does not keep the
		// caller's context alive; LocationServices still receives the original argument.
		this.context = context.getApplicationContext();
		this.gpsDataInterface = new LocationServices(context);
	}
	
	@Override public String getDeviceName() {
		return TAG;
	}
	
	@Override public boolean isConnected() {
		return connected;
	}

	public boolean isDeviceEnabled() 
	{
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		if( locationManager.isProviderEnabled ( LocationManager.GPS_PROVIDER ) ) 
		{
			return true;
		}
		else
		{
			// errorInfo is written only on this branch and is not cleared when the provider is on,
			// so getErrorInfo can still return an earlier message.
			this.errorInfo = context.getString( R.string.gps_disabled );
			return false;
		}
	}

	public String getErrorInfo() 
	{
		return errorInfo;
	}

	@Override public void startForWorkout(
						ArrayList<ActiveSensor> sensors, 
						int gpsAccuracyFilterSetting
	) 
	{
		// A null list returns without connecting, leaving connected as it was.
		if( sensors == null ) {
			return;
		}

		DebugLog.i( TAG, "startForWorkout() called: ");
		DebugLog.i( TAG, "startForWorkout() num sensors: "+sensors.size() );
	
		for( int i=0; i<sensors.size(); i++ )
		{
			ActiveSensor sensor = sensors.get( i );
			DebugLog.i( TAG, "startForWorkout() sensor type: "+sensor.getType() );
			
			//Support for Location
			if( sensor.getType() != SensorTypes.SENSOR_TYPE_GPS ) {
				continue;
			}
			
			// Runs once per GPS-type entry, so a list holding two GPS sensors calls startRun
			// twice.
			connect();
		}
	}

	@Override
	public void connect() 
	{
		this.gpsDataInterface.startRun();
		connected = true;
	}
	
	@Override
	public void disconnect()
	{
		DebugLog.i( TAG, "disconnect() called: ");
		
		if( this.gpsDataInterface == null ) 
		{
			DebugLog.i( TAG, "gpsDataInterface already null");
		}
		else
		{
			this.gpsDataInterface.stopRun(); 
			// With the interface gone, a second disconnect only logs, while a later connect would
			// dereference null.
			this.gpsDataInterface = null;
		}
		connected = false;
		
	}
	

	//------------------------------------------------------------------------------------------
	//public interface methods not supported by GPS
	@Override public void setGPSAccuracyFilter(int accuracyInFeet) { }
	@Override public void setGPSSmoothingWindow(int gpsSmoothingWindow) { }

	@Override public void setReasonableSpeedFilter(float reasonableSpeed) 
	{
		if( this.gpsDataInterface != null  ) {
			this.gpsDataInterface.setReasonableSpeedFilter( reasonableSpeed );
		}
	}


	@Override public void setBPMActive( boolean isActive ) { bpmActive = isActive; }

	@Override public void setCadenceActive( boolean isActive ) { cadenceActive = isActive; }

	@Override public void setSpeedActive( boolean isActive ) { speedActive = isActive; }

	@Override public void setPowerActive( boolean isActive ) { powerActive = isActive; }

	@Override public void setPedometerActive( boolean isActive ) { footPodActive = isActive; }

	@Override public void setDistanceActive( boolean isActive ) { distanceActive = isActive; }

	@Override public void setLocationActive( boolean isActive ) { locationActive = isActive; }
	@Override public boolean isBPMActive() { return bpmActive; }
	@Override public boolean isCadenceActive() { return cadenceActive; }
	@Override public boolean isSpeedActive() 
	{ 
		return this.speedActive; 
	}
	@Override public boolean isPowerActive() { return powerActive; }
	@Override public boolean isPedometerActive() {  return footPodActive; }
	@Override public boolean isDistanceActive() {  return distanceActive; }
	@Override public boolean isLocationActive() {  return locationActive; }

	@Override public BPMItem getBPM() { return null; }
	@Override public CadenceItem getCadence() { return null; }
	@Override public SpeedItem getSpeed() {
		speed = this.gpsDataInterface.getMph();
		
		DebugLog.i( TAG, String.format(Locale.US, "GPS: getSpeed : speed value (smoothing): %f", speed ) );
		SpeedItem item = new SpeedItem();
		item.setDataValue( speed );
		item.isSpeedInMph = true;
		// The same number that doesSupportSensorType accepts.
		item.setSensorId( 7 );
		
		// speed holds the value only while the item is built; afterwards it is copied to
		// speedPrevious and reset to -1.
		speedPrevious = speed;
		speed = -1; //invalidate previous value
		return item;
		
	}
	@Override public PowerItem getPower() { return null; }
	@Override
	public StepsCountItem getPedometerStepsCount()
	{
		return null;
	}

	@Override
	public DistanceItem getDistance() 
	{
		// Reads the distance gathered since the last clearAccumulatedDistance call; clearing it
		// right after makes each call report only new distance, so 0.25 accumulated is returned
		// once and a second call returns only what was added since.
		distanceInMilesSinceLastReading = gpsDataInterface.getAccumulatedDistanceInMiles();
		
		// A negative accumulated value is reported as 0 miles.
		if( distanceInMilesSinceLastReading < 0 ) {
			distanceInMilesSinceLastReading = 0;
		}
		this.gpsDataInterface.clearAccumulatedDistance();
			
		DebugLog.i( TAG, String.format(Locale.US, "GPS: getDistance : miles value since last reading: %f", distanceInMilesSinceLastReading ) );
		DistanceItem item = new DistanceItem();
		item.setDataValue( distanceInMilesSinceLastReading );
		item.setSensorId( 7 );
		distanceInMilesSinceLastReading = -1; //invalidate previous value
		return item;
	}
	
	@Override
	public LocationItem getLocation()
	{
		DebugLog.i( TAG, "getLocation()" );
		LocationItem lItem = new LocationItem();
		lItem.setSensorId( 7 );

		Location reading = gpsDataInterface.getLastReading();
		// With no reading yet the item keeps a null currentCoordinate and zero altitude, so
		// callers must check getCurrentCoordinate before calling isValidCoordinate.
		if( reading == null ) {
			return lItem;
		}
		lItem.currentCoordinate=reading;
		// getElevation is taken as meters and converted to feet for the item's field.
		lItem.altitudeInFeetAboveSeaLevel = UnitsUtil.metersToFeet( this.gpsDataInterface.getElevation() );
		previousReading = reading;
		return lItem;
	}

	@Override
	public boolean doesSupportBPM() 
	{
		return false;
	}

	@Override
	public boolean doesSupportCadence() 
	{
		return false;
	}

	@Override
	public boolean doesSupportSpeed() 
	{
		return false;
	}

	@Override
	public boolean doesSupportPower() 
	{
		return false;
	}

	@Override
	public boolean doesSupportGPS() 
	{
		return true;
	}

	@Override
	public boolean doesSupportPedometerStepsCount() 
	{
		return false;
	}

	@Override
	public boolean doesSupportDistance() 
	{
		return false;
	}

	@Override
	public boolean doesSupportLocation() 
	{
		return true;
	}
	
	@Override
	public boolean doesSupportSensorType(int sensorType) 
	{
		switch( sensorType )
		{
			// Only sensor type 7 is accepted; every other value returns false.
			case 7:
				return true;
			default: 
				return false;
		}

	}


	@Override
	public int getConnectionType() {
		return 1;
	}

	@Override
	public boolean hasReceivedSensorData() 
	{
		return false;
		
	}
}
