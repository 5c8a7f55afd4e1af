/*
 * Holds one sensor reading as a float value, a Date, an int sensor id and the ActiveSensor it came
 * from, each written and read through plain accessors that subclasses inherit.
 */
package com.elvalio.kit.sensors.dataelement;

import com.elvalio.kit.sensors.ActiveSensor;

import java.util.Date;

public class DeviceItem
{
	private int sensorId;
	private float dataValue;
	/**
	 * Stays null until setDate is called.
	 */
	private Date date;

	private ActiveSensor	sensor;
	
	public void setDataValue( float value )
	{
		dataValue = value;
	}

	public float getDataValue()
	{
		return dataValue;
	}

	public void setDate( Date value )
	{
		date = value;
	}

	public Date getDate()
	{
		return date;
	}

	public int getSensorId() 
	{

		return sensorId;
	}

	public void setSensorId( int sensorId ) 
	{
		this.sensorId = sensorId;
	}

	public ActiveSensor getSensor() {
		return sensor;
	}

	public void setSensor(ActiveSensor sensor) {
		this.sensor = sensor;
	}
}
