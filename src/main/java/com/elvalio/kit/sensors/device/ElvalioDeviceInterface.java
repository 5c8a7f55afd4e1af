/*
 * Extends the data interface with the lifecycle of a sensor source: capability checks, an enabled
 * check whose failure text comes from getErrorInfo, startForWorkout, and connect and disconnect
 * calls. DeviceList holds and iterates instances through this type.
 */
package com.elvalio.kit.sensors.device;

import com.elvalio.kit.sensors.ActiveSensor;

import java.util.ArrayList;

public interface ElvalioDeviceInterface extends ElvalioDataInterface {

	public boolean	doesSupportSensorType		(int activityType);
	public boolean	doesSupportGPS				();

	/**
	 * BTDevice writes the error text only when this check fails, so read getErrorInfo after a
	 * false result.
	 */
	public boolean	isDeviceEnabled		();
	public boolean	isConnected			();
	public boolean 	hasReceivedSensorData();
	public String	getErrorInfo		();

	public int	  	getConnectionType	();
	public String	getDeviceName		();
	
	public void	startForWorkout		(ArrayList<ActiveSensor> activeSensors, int activityType);
	
	//To make/break the connection
	public void		connect					();
	public void		reconnectLostSensor		(ActiveSensor activeSensor);
	public void		retryConnection			();
	public void		disconnect				();

	public void setBikeWheelCircumferenceInFeet(float circumfrence);
	public void	setGPSAccuracyFilter(int meters);
	public void setGPSSmoothingWindow(int seconds);
	public void setReasonableSpeedFilter(float speed);
}
