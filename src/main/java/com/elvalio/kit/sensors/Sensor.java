/*
 * Plain data holder for one paired sensor: identity strings, type, connection type, enabled flag,
 * simulation flag and a battery level coded by the BATTERY_LEVEL constants. Its fields are
 * package-private, so ActiveSensor reads and writes them directly as well as through the
 * accessors. It also maps the battery level to a drawable and a sensor type to a short text tag.
 */
package com.elvalio.kit.sensors;

import com.elvalio.app.R;

public class Sensor {
    
    /**
     * isThisStandardGPSSensor compares this with sensorId, not with id.
     */
    static final String STANDARD_GPS_SENSOR_ID = "local-gps-sensor";
   
    boolean sensorEnabled;
    
    int type;
    String id;
    String sensorId;
    String name;
    String description;
    int connectionType;
    
    boolean isSimulated;
    
    int batteryLevel;
    
    /**
     * getBatteryLevelDescription treats any other stored value, such as 5 or -1, like UNKNOWN.
     */
    static final int BATTERY_LEVEL_UNKNOWN = 0;
    static final int BATTERY_LEVEL_VERY_LOW = 1;
    static final int BATTERY_LEVEL_LOW = 2;
    static final int BATTERY_LEVEL_GOOD = 3;
    static final int BATTERY_LEVEL_VERY_GOOD = 4;
    
    public Sensor()
    {
    }
    
    public void setId(String id)
    {
        this.id = id;
    }
    
    public String getId()
    {
        return this.id;
    }

    public void setSensorId(String sensorId)
    {
        this.sensorId = sensorId;
    }
    
    public String getSensorId()
    {
        return this.sensorId;
    }

    public void setName(String name)
    {
        this.name = name;
    }
    
    public String getName()
    {
        return this.name;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }
    
    public String getDescription()
    {
        return this.description;
    }

    public void setType(int type)
    {
        this.type = type;
    }
    
    public int getType()
    {
        return this.type;
    }
    
    public void setConnectionType(int connectionType)
    {
        this.connectionType = connectionType;
    }
    
    public int getConnectionType()
    {
        return this.connectionType;
    }

    public void setSensorEnabled(boolean sensorEnabled)
    {
        this.sensorEnabled = sensorEnabled;
    }
    
    public boolean getSensorEnabled()
    {
        return this.sensorEnabled;
    }
    
    public void setBatteryLevel(int batteryLevel)
    {
        this.batteryLevel = batteryLevel;
    }
    
    public int getBatteryLevel()
    {
        return this.batteryLevel;
    }
    
    /**
     * Returns a drawable resource id rather than text: levels 1 to 4 pick the 25, 50, 75 and 100
     * images, and unknown or out-of-range levels keep the gray image.
     */
    public int getBatteryLevelDescription()
    {
        int batteryImageId = R.drawable.battery_gray;
        switch(batteryLevel)
        {
            case BATTERY_LEVEL_VERY_LOW:
                batteryImageId = R.drawable.battery_level_25;
                break;
                
            case BATTERY_LEVEL_LOW:
                batteryImageId = R.drawable.battery_level_50;
                break;
                
            case BATTERY_LEVEL_GOOD:
                batteryImageId = R.drawable.battery_level_75;
                break;
                
            case BATTERY_LEVEL_VERY_GOOD:
                batteryImageId = R.drawable.battery_level_100;
                break;
                
            case BATTERY_LEVEL_UNKNOWN:
            default:
                break;
        }
        
        return batteryImageId;
    }
    
    @Override
    public String toString()
    {
        // Debug text covering every field except isSimulated; null strings print as "null", and
        // the leading space before Name is part of the output.
        return " Name: "+name+"\n"+
        "Description: "+description+"\n"+
        "Type: "+type+"\n"+
        "ConnectionType: "+connectionType+"\n"+
        "Enabled: "+sensorEnabled+"\n"+
        "Battery Level: "+batteryLevel+"\n"+
        "ID: "+id+ "\n"+
        "Sensor Id: "+sensorId;
        
    }
    
    public boolean isThisStandardGPSSensor()
    {
    	// A sensor with no sensorId is never the standard GPS sensor, and no exception is thrown.
    	return( (sensorId != null) ? sensorId.equals(STANDARD_GPS_SENSOR_ID) : false );
    }
    
    public void setIsSimulated(boolean isSimulated)
    {
        this.isSimulated = isSimulated;
    }
    
    public static String getSensorInfoForSensorType(int sensorType)
    {
    	// Unknown sensor types, including 0, return the empty string; the type numbers are the
    	// same ones pairedSensorMattersForWorkout switches on.
    	String sensorInfoTag = "";
    	switch(sensorType) {
    	case 1:
    		sensorInfoTag = "heart-rate-monitors";
    		break;
    	case 6:
    		sensorInfoTag = "footpods";
    		break;
    	case 2:
    		sensorInfoTag = "cadence";
    		break;
    	case 3:
    		sensorInfoTag = "speed";
    		break;
    	case 5:
    		sensorInfoTag = "speed-and-cadence";
    		break;
    	case 4:
    		sensorInfoTag = "power-meters";
    		break;
    	case 7:
    		sensorInfoTag = "location-and-gps";
    		break;
    	default:
    		sensorInfoTag = "";
    		break;    			
    	}
    	return sensorInfoTag;
    }
    
}
