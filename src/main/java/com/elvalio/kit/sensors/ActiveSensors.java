/*
 * Picks out the paired sensors from SensorList that count for one workout type and answers lookups
 * about them. build reads every activated sensor and keeps those that are enabled, have a type
 * other than SENSOR_TYPE_NONE and pass pairedSensorMattersForWorkout; the get and uses methods
 * then scan that list. build must run before those methods, because until then the list is null:
 * hasAnySensors returns false and getActiveSensors returns null, but the lookups dereference the
 * list. The kept ActiveSensor objects are returned by reference, so connection changes made by
 * callers or by setAllSensorsToDropped show up in areAllSensorsConnected.
 */
package com.elvalio.kit.sensors;

import android.content.Context;

import com.elvalio.kit.development.DebugLog;

import java.util.ArrayList;

public class ActiveSensors
{
	private static final String TAG = "ActiveSensors";
	private ArrayList<ActiveSensor> sensors;
	
	private Context context;
	
	private int workoutType;

	public ActiveSensors(Context context,int workoutType)
	{
		// Keeps the application context, which outlives any activity passed in, because build
		// hands it to SensorList.getInstance each time it runs.
		this.context = context.getApplicationContext();
		this.workoutType = workoutType;
	}
	
	public void build()
	{
		// Replaces the list on every call, so a list obtained earlier from getActiveSensors is not
		// updated by a rebuild.
		sensors = new ArrayList<ActiveSensor>();
		ActiveSensor sensor;
		boolean sensorEnabled;
		boolean workoutNeedsSensor;
		SensorList sensorList = SensorList.getInstance( context );
		int sensorCount = sensorList.getNum();
        
        DebugLog.i(TAG, "build(): SensorList sensorCount: "+sensorCount);
		
        for(int i=0;i<sensorCount;i++)
		{
			sensor = sensorList.getActivatedSensor(i);
			sensorEnabled = sensor.getSensorEnabled();
            // workoutType is fixed at construction, so the uses methods later re-check each kept
            // sensor with the same value used here.
            workoutNeedsSensor = pairedSensorMattersForWorkout(sensor.getSensor(), workoutType);
			if(sensorEnabled && workoutNeedsSensor && sensor.getType() != SensorTypes.SENSOR_TYPE_NONE)
			{
				sensors.add(sensor);
			}
		}
		DebugLog.i(TAG, "build(): num active sensors: "+sensors.size());
	}
	
	public ArrayList<ActiveSensor> getActiveSensors()
	{
		return sensors;
	}
	
	public boolean hasAnySensors()
	{
		if (sensors != null && sensors.size() > 0 ) return true;
		else return false;
	}
	
    /**
     * Decides on the sensor's type alone; sensor must not be null.
     */
    public static boolean pairedSensorMattersForWorkout(Sensor sensor,int workoutType)
    {
        return pairedSensorMattersForWorkout(sensor.getType(), workoutType);
    }

    // Sensor types: 1 heart, 2 cadence, 3 speed, 4 power, 5 speed/cadence, 6 foot pod, 7 GPS
    public static boolean pairedSensorMattersForWorkout(int sensorType,int workoutType)
    {
        // Heart and power types return true for any workout. Cadence, speed and speed/cadence
        // return true only when the workout type is one of the same eight listed values. Foot pod
        // and GPS invert that pattern and return true unless the workout type is in their own
        // lists. For example, with workout type 2 cadence gives true, foot pod false and GPS true;
        // with 128 cadence gives false, foot pod true and GPS true. Any other sensor type falls
        // through to false.
        switch(sensorType)
        {
            case 1:
            case 4:
                return true;
                
            case 2:
                if( (workoutType != 4) 
                    && (workoutType != -2) 
                    && (workoutType != -3) 
                    && (workoutType != 2) 
                    && (workoutType != 8) 
                    && (workoutType != 21) 
                    && (workoutType != 1024) 
                    && (workoutType != 81) 
                    ) {
                    return false;
                }
                
                return true;
                
            case 3:
                if( (workoutType != 2)
                    && (workoutType != 8) 
                    && (workoutType != 4) 
                    && (workoutType != -2) 
                    && (workoutType != -3) 
                    && (workoutType != 1024) 
                    && (workoutType != 21) 
                    && (workoutType != 81) 
                    ) {
                    return false;
                }
                return true;
                
            case 5:
                if( (workoutType != 4) 
                    && (workoutType != -2) 
                    && (workoutType != -3) 
                    && (workoutType != 1024) 
                    && (workoutType != 2) 
                    && (workoutType != 8) 
                    && (workoutType != 21) 
                    && (workoutType != 81) 
                    ) {
                    return false;
                }
                return true;
                
            case 6:
                if( (workoutType != 4) 
                    && (workoutType != -2) 
                    && (workoutType != -3) 
                    && (workoutType != 2) 
                    && (workoutType != 8) 
                    && (workoutType != 21) 
                    && (workoutType != 81) 
                    ) {
                    return true;
                }
                return false;
                
            case 7:
                if( (workoutType != 4) 
                    && (workoutType != -2) 
                    && (workoutType != -3) 
                    && (workoutType != 11) 
                    && (workoutType != 12) 
                    && (workoutType != 18) 
                    && (workoutType != 21) 
                    && (workoutType != 26) 
                    && (workoutType != 31) 
                    && (workoutType != 32) 
                    && (workoutType != 36) 
                    && (workoutType != 40) 
                    && (workoutType != 43) 
                    && (workoutType != 54) 
                    && (workoutType != 58) 
                    && (workoutType != 60) 
                    && (workoutType != 61) 
                    && (workoutType != 62) 
                    && (workoutType != 63) 
                    && (workoutType != 65) 
                    && (workoutType != 66) 
                    && (workoutType != 67) 
                    && (workoutType != 71) 
                    && (workoutType != 74) 
                    && (workoutType != 76) 
                    && (workoutType != 77) 
                    && (workoutType != 78) 
                    && (workoutType != 80) 
                    && (workoutType != 83) 
                    ) 
                {
                    return true;
                }
                return false;
        }
        return false;
    }

	/**
	 * Returns the first matching sensor in build order, or null when none matches; every type
	 * lookup below uses the same scan and needs build to have run.
	 */
	public ActiveSensor getHeartSensor()
	{
		ActiveSensor sensor = null;
		for(int i=0;i<sensors.size();i++) {
			sensor = sensors.get(i);
			if (sensor != null ) {
				if(sensor.getType() == SensorTypes.SENSOR_TYPE_BPM ) {
					return sensor;
				}
			}
		}
		return null;
	}

	public ActiveSensor getSpeedSensor()
	{
		ActiveSensor sensor = null;
		for(int i=0;i<sensors.size();i++) {
			sensor = sensors.get(i);
			if (sensor != null ) {
				// A combined speed/cadence sensor satisfies this lookup and also getCadenceSensor,
				// so one device can serve both.
				if(sensor.getType() == SensorTypes.SENSOR_TYPE_SPEEDCADENCE || sensor.getType() == SensorTypes.SENSOR_TYPE_SPEED) {
					return sensor;
				}
			}
		}
		return null;
	}

	public ActiveSensor getCadenceSensor()
	{
        ActiveSensor sensor = null;
		for(int i=0;i<sensors.size();i++) {
			sensor = sensors.get(i);
			if (sensor != null ) {
				if(sensor.getType() == SensorTypes.SENSOR_TYPE_SPEEDCADENCE || sensor.getType() == SensorTypes.SENSOR_TYPE_CADENCE) {
					return sensor;
				}
			}
		}
		return null;
	}

	public ActiveSensor getSpeedCadenceSensor()
	{
		ActiveSensor sensor = null;
		for(int i=0;i<sensors.size();i++) {
			sensor = sensors.get(i);
			if (sensor != null ) {
				if(sensor.getType() == SensorTypes.SENSOR_TYPE_SPEEDCADENCE) {
					return sensor;
				}
			}
		}
		return null;
	}

	public ActiveSensor getPowerSensor()
	{
        ActiveSensor sensor = null;
		for(int i=0;i<sensors.size();i++) {
			sensor = sensors.get(i);
			if (sensor != null ) {
				if(sensor.getType() == SensorTypes.SENSOR_TYPE_POWER ) {
					return sensor;
				}
			}
		}
		return null;
	}

	public ActiveSensor getFootPodSensor()
	{
		ActiveSensor sensor = null;
		for(int i=0;i<sensors.size();i++) {
			sensor = sensors.get(i);
			if (sensor != null ) {
				if(sensor.getType() == SensorTypes.SENSOR_TYPE_FOOTPOD ) {
					return sensor;
				}
			}
		}
		return null;
	}
    
    public ActiveSensor getGPSSensor()
    {
        ActiveSensor sensor = null;
        for(int i=0;i<sensors.size();i++) {
            sensor = sensors.get(i);
            if (sensor != null ) {
                if(sensor.getType() == SensorTypes.SENSOR_TYPE_GPS ) {
                    return sensor;
                }
            }
        }
        return null;
    }

	public boolean usesHeartSensor()
	{
		ActiveSensor sensor = getHeartSensor();
		return(sensor != null ? pairedSensorMattersForWorkout(sensor.getSensor(), workoutType) : false );
	}

	public boolean usesCadenceSensor()
	{
		ActiveSensor sensor = getCadenceSensor();
		return(sensor != null ? pairedSensorMattersForWorkout(sensor.getSensor(), workoutType) : false );
	}

	public boolean usesSpeedSensor()
	{
		ActiveSensor sensor = getSpeedSensor();
		if (sensor != null ) return pairedSensorMattersForWorkout(sensor.getSensor(), workoutType);
		else if (getGPSSensor() != null ) {
			if (workoutType == 2) return true;
			else return false;
		}
		else return false;
	}

	public boolean usesSpeedCadenceSensor()
	{
		ActiveSensor sensor = getSpeedCadenceSensor();
		return(sensor != null ? pairedSensorMattersForWorkout(sensor.getSensor(), workoutType) : false );
	}

	public boolean usesGPSSensorForBikeSpeed()
	{
		if (getGPSSensor() != null ) {
			if (workoutType == 2) return true;
			else return false;
		}
		else return false;
	}

	/**
	 * Same GPS fallback as usesGPSSensorForBikeSpeed but keyed on workout type 128;
	 * usesFootPodSensor applies it as well when no foot pod is present.
	 */
	public boolean usesGPSSensorForRunPace()
	{
		if (getGPSSensor() != null ) {
			if (workoutType == 128) return true;
			else return false;
		}
		else return false;
	}

	public boolean usesPowerSensor()
	{
		ActiveSensor sensor = getPowerSensor();
		return(sensor != null ? pairedSensorMattersForWorkout(sensor.getSensor(), workoutType) : false );
	}

	public boolean usesFootPodSensor()
	{
		ActiveSensor sensor = getFootPodSensor();
		// A foot pod that is present but fails pairedSensorMattersForWorkout returns that false
		// result without trying the GPS fallback.
		if (sensor != null && sensor.getType() == SensorTypes.SENSOR_TYPE_FOOTPOD ) {
			return( pairedSensorMattersForWorkout(sensor.getSensor(), workoutType) );
		} else {
            // using gps for footpod info for runs
            return (getGPSSensor() != null ? (workoutType == 128) : false );
        }
	}
    
    public boolean usesGPSSensor()
    {
        ActiveSensor sensor = getGPSSensor();
        if (sensor != null && sensor.getType() == SensorTypes.SENSOR_TYPE_GPS ) {
            return( pairedSensorMattersForWorkout(sensor.getSensor(), workoutType) );
        } else {
            return false;
        }
    }

	/**
	 * Forces every kept sensor into the dropped state, overwriting both the NONE and the connected
	 * states; if the list holds any non-GPS sensor, areAllSensorsConnected then returns false.
	 */
	public void setAllSensorsToDropped() {
		ActiveSensor sensor;
		int sensorCount = sensors.size();
		for(int i=0;i<sensorCount;i++) {
			sensor = sensors.get(i);
			sensor.forceConnectionDropped();
		}
	}

    // Note: this means that either a sensor does have a connection value, and doesn't have a drop
    // Or that we have no sensor state for sensors
    public boolean areAllSensorsConnected() {
		// Stops at the first non-GPS sensor whose state is dropped, and an empty list gives true.
		// For example, a dropped heart sensor with a connected GPS gives false, while a dropped
		// GPS alone gives true.
		ActiveSensor sensor;
		boolean allConnected = true;
		int sensorCount = sensors.size();
		for(int i=0;i<sensorCount;i++) {
			sensor = sensors.get(i);
			if( sensor.hasConnectionDropped() ) { 
                if (sensor.getType() != SensorTypes.SENSOR_TYPE_GPS ) {
                    // GPS drops are excluded here
                    allConnected = false;
                    break;
                }
			}
		}
		return allConnected;
	}

}
