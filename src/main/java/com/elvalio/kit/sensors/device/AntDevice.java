/*
 * Implements ElvalioDeviceInterface for a device whose only reading is a heart rate item.
 * startForWorkout calls connect for each BPM-type sensor, connect and the retry methods only log,
 * and disconnect clears the connected flag. getBPM builds a new item on each call, every other
 * reading getter returns null, and the GPS, speed-filter and wheel setters do nothing, so callers
 * should consult the doesSupport methods before reading.
 */
package com.elvalio.kit.sensors.device;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.sensors.ActiveSensor;
import com.elvalio.kit.sensors.SensorTypes;
import com.elvalio.kit.sensors.dataelement.BPMItem;
import com.elvalio.kit.sensors.dataelement.CadenceItem;
import com.elvalio.kit.sensors.dataelement.DistanceItem;
import com.elvalio.kit.sensors.dataelement.LocationItem;
import com.elvalio.kit.sensors.dataelement.PowerItem;
import com.elvalio.kit.sensors.dataelement.SpeedItem;
import com.elvalio.kit.sensors.dataelement.StepsCountItem;

import java.util.ArrayList;

/**
 * 
 * ANT+ sensor device; supports only the heart rate (BPM) sensor type.
 *
 */
public class AntDevice implements ElvalioDeviceInterface
{

	private static final String TAG = "AntDevice";
	String errorInfo;
	/**
	 * Each flag is only stored by its setter and returned by the matching getter; none of them
	 * changes what the reading methods return.
	 */
	private boolean	bpmActive,cadenceActive,speedActive,powerActive,pedometerActive,locationActive,distanceActive;
	/**
	 * Starts false and is written only by disconnect, which also sets it false.
	 */
	private boolean connected=false;

	@Override public String getErrorInfo() {
		return errorInfo;
	}

	@Override
	public String getDeviceName() {
		return TAG;
	}
	
	@Override public boolean isConnected() {
		return connected;
	}

	/**
	 * Initialized false and never changed in this class, so hasReceivedSensorData returns false.
	 */
	private boolean hasReceivedSensorData=false;
	@Override public boolean hasReceivedSensorData() 
	{
		return hasReceivedSensorData;
	}
	
	@Override public boolean isDeviceEnabled() {
		return true;
	}

	@Override public void startForWorkout(
						ArrayList<ActiveSensor> sensors, 
						int gpsAccuracyFilterSetting
	) 
	{
		DebugLog.i( TAG, "startForWorkout");
		
		// The log line runs before the null check, so a null list still logs but connects nothing.
		if( sensors == null ) {
			return;
		}
	
		for( int i=0; i<sensors.size(); i++ )
		{
			ActiveSensor sensor = sensors.get( i );

			//Support for BPM
			if( sensor.getType() != SensorTypes.SENSOR_TYPE_BPM ) {
				continue;
			}
			
			// Called once per BPM-type entry; since connect only logs, repeated calls change no
			// state.
			connect();
		}
	}

	@Override
	public void connect()
	{
		DebugLog.i( TAG, "connect()");
	}
	
	@Override
	public void disconnect()
	{
		DebugLog.i( TAG, "disconnect()");
		connected = false;
	}
	
	public void raiseGPSAccuracyFilter() {
	}

	@Override
	public void retryConnection() {
		DebugLog.i( TAG, "retryConnection()" );
	}
	
	@Override
	public void reconnectLostSensor( ActiveSensor sensor ) {
		DebugLog.i( TAG, "reconnectLostSensor" );
	}

	//------------------------------------------------------------------------------------------
	//public interface methods not supported by ANT
	//------------------------------------------------------------------------------------------
	@Override public void setGPSAccuracyFilter(int accuracyInFeet) { }
	@Override public void setGPSSmoothingWindow(int windowQuantity) { }
	@Override public void setReasonableSpeedFilter(float reasonableSpeedFilterInMPH) {	}
	@Override public void setBikeWheelCircumferenceInFeet(float circ) {	}

	//------------------------------------------------------------------------------------------
	//public interface methods supported by ANT
	//------------------------------------------------------------------------------------------
	@Override public void setBPMActive( boolean isActive ) { bpmActive = isActive; }
	@Override public void setCadenceActive( boolean isActive ) { cadenceActive = isActive; }
	@Override public void setSpeedActive( boolean isActive ) { speedActive = isActive; }
	@Override public void setPowerActive( boolean isActive ) { powerActive = isActive; }
	@Override public void setPedometerActive( boolean isActive ) { pedometerActive= isActive; }
	@Override public void setDistanceActive( boolean isActive ) { distanceActive = isActive; }
	@Override public void setLocationActive( boolean isActive ) { locationActive = isActive; }
	
	@Override public boolean isBPMActive() { return bpmActive; }
	@Override public boolean isCadenceActive() { return cadenceActive; }
	@Override public boolean isSpeedActive() { return speedActive; }
	@Override public boolean isPowerActive() { return powerActive; }
	@Override public boolean isPedometerActive() { return pedometerActive; }
	@Override public boolean isDistanceActive() { return distanceActive; }
	@Override public boolean isLocationActive() { return locationActive; }

	@Override
	public BPMItem getBPM() 
	{	
		// A fresh item per call carrying value 0, with its date and sensor id left at their
		// defaults of null and 0.
		BPMItem bpmItem = new BPMItem();
		
		int bpm = 0;

		DebugLog.i( TAG, "BPM: "+bpm );
		bpmItem.setDataValue( bpm );

		return bpmItem;
	}

	/**
	 * Every reading except BPM returns null, in line with doesSupportBPM being the only capability
	 * check that returns true.
	 */
	@Override public CadenceItem getCadence() { return null; }
	@Override public SpeedItem getSpeed() { return null; }
	@Override public PowerItem getPower() { return null; }
	@Override public StepsCountItem getPedometerStepsCount() { return null; }
	@Override public DistanceItem getDistance() { return null; }
	@Override public LocationItem getLocation() { return null; }

	@Override
	public boolean doesSupportBPM() 
	{
		return true;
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
		return false;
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
		return false;
	}

	@Override
	public boolean doesSupportSensorType(int sensorType) 
	{
		switch( sensorType )
		{
			// Only sensor type 1 is accepted; any other value returns false.
			case 1: return true;
			default: return false;
		}
	}

	@Override
	public int getConnectionType() {
		// A fixed value, distinct from the 1 that AndroidDevice returns.
		return 6;
	}
	
	public int getConnectionState()
	{
		// Always 0; no field is consulted.
		return 0;
	}


}
