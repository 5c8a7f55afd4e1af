/*
 * Tracks whether the heart-rate and GPS sensors have a problem and turns that state into a title
 * and a message for the user. Each troubleshoot call sets one flag from the given sensor's
 * connection state. The flags keep their last value until that sensor type is checked again. The
 * title and message methods read the flags in the same order: both, then heart, then GPS, with an
 * empty string when neither flag is set.
 */
package com.elvalio.kit.sensors;

import com.elvalio.kit.development.DebugLog;

public class SensorTroubleshooter
{
	private static final String TAG = SensorTroubleshooter.class.getSimpleName();

	public static final int SENSOR_TIMEOUT = 40;

	boolean heartSensorError;
	boolean locationSensorError;

	/**
	 * Checks the active sensor's connection state and updates the matching error flag.
	 */
	public void troubleshoot(ActiveSensor sensor)
	{
		// Sensors of any other type leave both flags unchanged.
		if(sensor.getType() == SensorTypes.SENSOR_TYPE_BPM)
		{
			heartSensorError = !sensor.hasConnectionState() || sensor.hasConnectionDropped();
		}
		else if(sensor.getType() == SensorTypes.SENSOR_TYPE_GPS)
		{
			locationSensorError = !sensor.hasConnectionState() || sensor.hasConnectionDropped();
		}

		DebugLog.i(TAG, "checkSensorState(): Location error = " + locationSensorError + " & heart error = " + heartSensorError);
	}

	public boolean isBPMError()
	{
		return heartSensorError;
	}

	public boolean isLocationError()
	{
		return locationSensorError;
	}

	public boolean isBothSensorsError()
	{
		return heartSensorError && locationSensorError;
	}

	public String getSensorErrorTitle()
	{
		if(isBothSensorsError())
		{
			return "No Sensors Detected";
		}
		else if(isBPMError())
		{
			return "No Heart Rate Detected";
		}
		else if(isLocationError())
		{
			return "No GPS Detected";
		}
		return "";
	}

	public String getSensorErrorMessage()
	{
		if(isBothSensorsError())
		{
			return "Problem with one or more sensors";
		}
		else if(isBPMError())
		{
			return "Please make sure your HRM electrodes are moist and the belt is properly positioned on your body.";
		}
		else if(isLocationError())
		{
			return "GPS location in this area is poor. Please make sure you have direct line of sight to the sky.";
		}
		return "";
	}
}
