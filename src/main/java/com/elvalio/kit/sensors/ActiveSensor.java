/*
 * Wraps one Sensor for a workout session and adds flags for that session: whether it is active, a
 * three-way connection state, a battery-changed flag and error text. Most getters read straight
 * from the wrapped Sensor's package fields, so a sensor must be set first. setSensorBatteryLevel
 * writes into that shared Sensor rather than into a copy held here.
 */
package com.elvalio.kit.sensors;

public class ActiveSensor
{
    private Sensor sensor;
    
	private boolean isActive;

	private static final int SENSOR_STATE_HAS_CONNECTION = 1;
    private static final int SENSOR_STATE_CONNECTION_DROP = 2;
    private static final int SENSOR_STATE_NONE = 3;
	/**
	 * Starts at SENSOR_STATE_NONE and moves to HAS_CONNECTION or CONNECTION_DROP only through
	 * setConnectionDropped or forceConnectionDropped; no method here returns it to NONE.
	 */
	private int connectionState;

    private boolean hasBatteryLevelChanged;

	private int connectionDroppedCount;

    private String sensorErrorInfo;

	/**
	 * Leaves sensor null, so setSensor must be called before any getter that reads the sensor.
	 */
	public ActiveSensor()
	{	
		isActive = true;
		connectionState = SENSOR_STATE_NONE;
        connectionDroppedCount = 0;
	}
    
    public ActiveSensor(Sensor sensor)
    {
        this.sensor = sensor;
        isActive = true;
        connectionState = SENSOR_STATE_NONE;
        connectionDroppedCount = 0;
    }
    
    public void setSensor(Sensor sensor)
    {
        this.sensor = sensor;
    }
    
    public Sensor getSensor()
    {
        return sensor;
    }

    public void setSensorErrorInfo(String sensorErrorInfo)
    {
        this.sensorErrorInfo = sensorErrorInfo;
    }

    public String getSensorErrorInfo()
    {
        return sensorErrorInfo;
    }

	public void setIsActive(boolean in)
	{
		isActive = in;
	}

	public boolean getIsActive()
	{
		return isActive;
	}

	public boolean hasConnectionDropped()
	{
		return (connectionState == SENSOR_STATE_CONNECTION_DROP);
	}

	/**
	 * Passing false records a live connection, which also makes hasConnectionState true from then
	 * on.
	 */
	public void setConnectionDropped(boolean in)
	{
		if( in == true ) { 
            connectionState = SENSOR_STATE_CONNECTION_DROP;
        } else {
            connectionState = SENSOR_STATE_HAS_CONNECTION;
        }
	}

    public void forceConnectionDropped()
    {
        connectionState = SENSOR_STATE_CONNECTION_DROP;
    }

    /**
     * False only before any connection report, which lets callers tell "never reported" apart from
     * a real connection or drop.
     */
    public boolean hasConnectionState()
    {
        return (connectionState != SENSOR_STATE_NONE);
    }

    public void setBatteryLevelChanged(boolean in)
    {
        hasBatteryLevelChanged = in;
    }

    public boolean hasBatteryLevelChanged()
    {
        return hasBatteryLevelChanged;
    }
    
    public String getId()
    {
        return sensor.id;
    }
    
    public String getSensorId()
    {
        return sensor.sensorId;
    }
    
    public String getDescription()
    {
        return sensor.description;
    }
    
    public int getType()
    {
        return sensor.type;
    }
    
    public int getConnectionType()
    {
        return sensor.connectionType;
    }
    
    public boolean getSensorEnabled()
    {
        return sensor.sensorEnabled;
    }
    
    public void setSensorBatteryLevel(int level)
    {
        sensor.batteryLevel = level;
    }
    
    public int getSensorBatteryLevel()
    {
        return sensor.batteryLevel;
    }


}
