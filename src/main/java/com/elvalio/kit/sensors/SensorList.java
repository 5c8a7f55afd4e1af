/*
 * Keeps the app's saved sensors as one shared list and stores it as JSON in a private file through
 * Gson and FileUtil. On first use, getInstance loads that file. If the file yields nothing, it
 * starts a fresh list holding only the phone's GPS sensor. The create and delete methods change
 * the list and then save it, and addSensor leaves only the newest sensor of each type enabled. The
 * lookup, has and isEnabled methods scan the same list in insertion order, so "first" means the
 * earliest-added match.
 */
package com.elvalio.kit.sensors;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.location.LocationManager;

import com.elvalio.app.R;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.kit.bluetooth.BluetoothClassicHelper;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.filestorage.FileUtil;
import com.elvalio.kit.profile.Profile;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;

/**
 * This class is used to store and access the saved sensors.
 */
public class SensorList
{
	private static final String TAG = SensorList.class.getSimpleName();

	/**
	 * Name of the file holding the JSON array of sensors; save and load must use the same name.
	 */
	private static final String FILE_NAME = "sensor_list_file";
	private static final String SENSOR_ID_PREFIX = "SID";

	/**
	 * Shared list set by getInstance and cleared by clearInstance; save reads this field rather
	 * than its caller's object, so it must be set before any save runs.
	 */
	private static SensorList instance;
	private ArrayList<Sensor> sensors;
	/**
	 * Used by save calls made from instance methods and for the location service lookup.
	 */
	private Context context;

	/**
	 * Get singleton instance.
	 */
    public static SensorList getInstance(Context context)
    {
        if(instance == null)
        {
            // Load returns null both when the file content parses to nothing and when it holds an
            // empty list, so either case ends in a fresh list.
            instance = SensorList.load(context);
            // If Load returned instance value as null, means there wasn't a previously saved file, create a new list
            if (instance == null)
            {
                DebugLog.i(TAG, "creating new instance of sensor list");
                // The field is assigned before loadLocationSensor runs, because addSensor saves
                // through the static field and needs it to be non-null.
                instance = new SensorList(context);

                // Load the location sensor
                instance.loadLocationSensor();
            }
        }
        return instance;
    }

	/**
	 * Writes the static instance's list, not a list passed in, so it only makes sense once
	 * getInstance has run.
	 */
	public static void save(Context context)
	{
        Gson gson = new Gson();
        // Only the sensor array is written, as a JSON array such as [{...},{...}]; the context is
        // not part of the file.
        String json = gson.toJson(instance.sensors);
		DebugLog.i(TAG, "Saving Sensor List: " + json);

		FileUtil.writeToFile(context, FILE_NAME, json);
	}

	public static SensorList load(Context context)
	{
        Gson gson = new Gson();
        // The TypeToken keeps the generic element type so that Gson builds Sensor objects rather
        // than plain maps.
        Type sensorsCollection = new TypeToken<Collection<Sensor>>(){}.getType();

        String json = FileUtil.readFromFile(context, FILE_NAME);
		DebugLog.i(TAG, "Loaded Sensor List: " +  json);

        SensorList sensorList = new SensorList(context);
		// If the read content is null or empty, Gson returns null, and the check below turns that
		// into a null result.
		sensorList.sensors = gson.fromJson(json, sensorsCollection);

        if(sensorList.sensors != null && !sensorList.sensors.isEmpty())
        {
            for(Sensor sensor : sensorList.sensors)
            {
                // Simulated and GPS sensors get their description rebuilt from the localized type
                // string on every load; all other sensors keep the text that was stored.
                if(sensor.isSimulated)
                {
                    sensor.setDescription(SensorTypes.getSensorTypeString(sensor.getType()));
                }
				else if(sensor.getType() == SensorTypes.SENSOR_TYPE_GPS)
				{
					sensor.setDescription(SensorTypes.getSensorTypeString(sensor.getType()));
				}
            }
            return sensorList;
        }

        // Returning null instead of an empty list tells getInstance to seed the default GPS
        // sensor.
        return null;
	}

	public static void clearInstance()
	{
		// The next getInstance call reloads from the file, so any in-memory edits that were not
		// saved are lost.
		instance = null;
	}

	private SensorList(Context context)
	{
		// The application context is kept because this object lives as long as the static field,
		// beyond any single caller.
		this.context = context.getApplicationContext();
		// Starts empty; load replaces this list with the parsed one.
		sensors = new ArrayList<Sensor>();
	}

    /**
     * This method is used to make the GPS the default app sensor.
	 */
    private void loadLocationSensor()
    {
        Sensor locationSensor = new Sensor();
        locationSensor.setId(getNextId());
        locationSensor.setName(ElvalioApplication.get().getString(R.string.gps_location));
        // A fixed sensorId is used because the phone's own GPS has no device address.
        locationSensor.setSensorId("local-gps-sensor");
        locationSensor.setType(SensorTypes.SENSOR_TYPE_GPS);
        locationSensor.setConnectionType(SensorTypes.SENSOR_CONNECTIONTYPE_ANDROID);
        locationSensor.setDescription(ElvalioApplication.get().getString(R.string.location_gps));
        locationSensor.setSensorEnabled(true);
        // Through addSensor, this also disables any other GPS-type sensor and saves the list.
        addSensor(locationSensor);
    }

	public void createAndAddBluetoothClassicDevice(BluetoothDevice device)
	{
        // The duplicate check looks for this address with the type the helper assigns below.
        Sensor checkSensor = getSensorForSensorIdAndType(device.getAddress(), BluetoothClassicHelper.getSensorType(device));
        // Null means no entry has this address with this type; an address already stored under
        // another type is still added as a new entry.
        if(checkSensor == null)
        {
            // Create a new Sensor
            Sensor newSensor = new Sensor();
            newSensor.setId(getNextId());
            newSensor.setName(device.getName());
            newSensor.setSensorId(device.getAddress());
            newSensor.setType(BluetoothClassicHelper.getSensorType(device));
            newSensor.setConnectionType(BluetoothClassicHelper.getSensorConnectionType(device));
            newSensor.setDescription(BluetoothClassicHelper.getSensorDescription(device));
            newSensor.setSensorEnabled(true);

            // Add to the list
            addSensor(newSensor);
        }
        else
        {
            DebugLog.e(TAG, "Sensor Already Exists");
        }
	}

    /**
     * BLE sensors take their type from the caller, so one device address can be registered once
     * per type, for example as both heart rate and power.
     */
    public void createAndAddBluetoothLeDevice(BluetoothDevice device, int sensorType)
    {
        // Check if Sensor Already Exists?
        Sensor checkSensor = getSensorForSensorIdAndType(device.getAddress(), sensorType);
        if(checkSensor == null)
        {
            // Create a new Sensor
            Sensor newSensor = new Sensor();
            newSensor.setId(getNextId());
            newSensor.setName(device.getName());
            newSensor.setSensorId(device.getAddress());
            newSensor.setType(sensorType);
            newSensor.setConnectionType(SensorTypes.SENSOR_CONNECTIONTYPE_BTLE);
            // The device name doubles as the description, unlike classic devices, whose
            // description comes from the helper.
            newSensor.setDescription(device.getName());
            newSensor.setSensorEnabled(true);

            if (sensorType == SensorTypes.SENSOR_TYPE_POWER)
            {
                // Adding a power sensor turns on the profile setting that takes cadence from
                // power; deleting the sensor later does not turn that setting off here.
                Profile.getInstance().setShouldUsePowerForCadence(true);
            }

            // Add to the list
            addSensor(newSensor);
        }
        else
        {
            DebugLog.e(TAG, "Sensor Already Exists");
        }
    }

    public void createAndAddSimulatedSensor(int sensorType)
    {
        // Check if Sensor Already Exists?
        Sensor checkSensor = getSensorForType(sensorType);
        // The duplicate check is by type only, so any existing sensor of that type, real or
        // simulated, blocks adding a simulated one.
        if(checkSensor == null)
        {
            // Create a new Sensor
            Sensor newSensor = new Sensor();
            newSensor.setId(getNextId());
            newSensor.setName("Sim Sensor");
            // The sensorId also comes from getNextId because there is no device address.
            newSensor.setSensorId(getNextId());
            newSensor.setType(sensorType);
            newSensor.setConnectionType(SensorTypes.SENSOR_CONNECTIONTYPE_BTLE);
            newSensor.setDescription(SensorTypes.getSensorTypeString(sensorType));
            newSensor.setSensorEnabled(true);
            // This flag makes load rebuild the description from the type on the next start.
            newSensor.setIsSimulated(true);

            // Add to the list
            addSensor(newSensor);
        }
        else
        {
            DebugLog.e(TAG, "Sensor Already Exists");
        }
    }

	public ArrayList<Sensor> getSensors()
    {
        // Returns the backing list itself; edits made through it reach the file only when a later
        // call saves.
        return sensors;
    }

    public ActiveSensor getActivatedSensor(int index)
    {
        // getSensor throws IndexOutOfBoundsException for any index outside 0 to getNum() - 1.
        return new ActiveSensor(getSensor(index));
    }

	public static ActiveSensor getActivatedSensor(Sensor sensor)
    {
        return new ActiveSensor(sensor);
    }

	public void addSensor(Sensor sensor)
	{
		DebugLog.i(TAG, "Adding Sensor: " + sensor);
		sensors.add(sensor);

        // Disabling runs after the add, so the new sensor is the only enabled one of its type; for
        // example, adding a second heart monitor turns the first one off.
        disableSensorsOtherThan(sensor);

		// If a sensor exists we should always be replacing the save file.
		save(this.context);
	}

	public int getNum()
	{
		return sensors.size();
	}

	public Sensor getSensor(int index)
	{
		return sensors.get(index);
	}

	/**
	 * Matches on the internal id from getId, not on the device sensorId; returns null when nothing
	 * matches.
	 */
	public Sensor getSensor(String id)
	{
		Sensor sensor = null;

		for (int scan = 0, numSensors = getNum(); scan < numSensors; scan++)
		{
			Sensor tempSensor = getSensor(scan);
			if (tempSensor.getId().equals(id))
			{
				sensor = tempSensor;
				break;
			}
		}
		return sensor;
	}

	public Sensor getSensor(String id, int type)
	{
		Sensor sensor = null;

		for (int scan = 0, numSensors = getNum(); scan < numSensors; scan++)
		{
			Sensor tempSensor = getSensor(scan);
			if(tempSensor.getType() == type)
            {
                // For any type other than -1, the first sensor of that type is returned without
                // comparing ids; only type -1 goes on to check the id.
                if(type != -1)
                {
                    sensor = tempSensor;
                    break;
                }
                else if(tempSensor.getId().equals(id))
                {
                    sensor = tempSensor;
                    break;
                }
            }
		}
		return sensor;
	}

    public Sensor getSensorForType(int type)
    {
        Sensor sensor = null;

        for (int scan = 0, numSensors = getNum(); scan < numSensors; scan++)
        {
            Sensor tempSensor = getSensor(scan);
            if(tempSensor.getType() == type)
            {
                sensor = tempSensor;
                break;
            }
        }
        return sensor;
    }

    public ArrayList<Sensor> getSensorsForType(int type)
    {
        // Returns an empty list, never null, when no sensor has the type, so callers can loop
        // without a null check.
        ArrayList<Sensor> sensorsForType = new ArrayList<Sensor>();

        for (int scan = 0, numSensors = getNum(); scan < numSensors; scan++)
        {
            Sensor tempSensor = getSensor(scan);
            if(tempSensor.getType() == type)
            {
                sensorsForType.add(tempSensor);
            }
        }
        return sensorsForType;
    }

	public Sensor getSensorForSensorIdAndType(String sensorId, int type)
	{
		Sensor sensor = null;

		for (int scan = 0, numSensors = getNum(); scan < numSensors; scan++)
		{
			Sensor tempSensor = getSensor(scan);
			// Both address and type must match; for example, an address stored as heart rate is
			// not found when the query asks for power.
			if(tempSensor.getSensorId().equals(sensorId) && tempSensor.getType() == type)
			{
                sensor = tempSensor;
				break;
			}
		}
		return sensor;
	}

	private void deleteSensor(int index)
    {
        // Each removal writes the file at once, so bulk deletes save once per removed sensor.
        sensors.remove(index);
	    save(this.context);
    }

	public void deleteSensorById(String id)
	{
		// Scanning from the end means that if several sensors share this id, only the last one is
		// removed.
		for (int scan = getNum() - 1; scan >= 0; scan--)
		{
			Sensor sensor = getSensor(scan);
			if (sensor.getId().equals(id))
			{
                deleteSensor(scan);
				break;
			}
		}
		save(this.context);
	}

	public void deleteAllSensors()
	{
		for (int scan = getNum() - 1; scan >= 0; scan--)
		{
            // Removing from the end never shifts a sensor the loop has still to visit.
            deleteSensor(scan);
		}

        // Re-adds the default GPS sensor, so after this call the list holds exactly that one
        // sensor.
        loadLocationSensor();

		save(this.context);
	}

    public void deleteAllSensorsForType(int type)
    {
        // The backward walk lets removals happen mid-loop without skipping the neighbour of a
        // removed entry.
        for (int scan = getNum() - 1; scan >= 0; scan--)
        {
            Sensor sensor = getSensor(scan);
            if (sensor.getType() == type)
            {
                deleteSensor(scan);
            }
        }
        save(this.context);
    }

    public boolean hasHeartSensor()
    {
        boolean hasHeartSensor = false;
        if(getSensorForType(SensorTypes.SENSOR_TYPE_BPM) != null)
        {
            hasHeartSensor = true;
        }
        return hasHeartSensor;
    }

    public boolean hasPowerSensor()
    {
        boolean hasPowerSensor = false;
        if(getSensorForType(SensorTypes.SENSOR_TYPE_POWER) != null)
        {
            hasPowerSensor = true;
        }
        return hasPowerSensor;
    }

    public boolean hasCadenceSensor()
    {
        boolean hasCadenceSensor = false;
        // Speed-cadence sensors count as cadence here, while hasCadenceOnlySensor below ignores
        // them.
        if(getSensorForType(SensorTypes.SENSOR_TYPE_CADENCE) != null || getSensorForType(SensorTypes.SENSOR_TYPE_SPEEDCADENCE) != null)
        {
            hasCadenceSensor = true;
        }
        return hasCadenceSensor;
    }

	public boolean hasCadenceOnlySensor()
	{
		boolean hasCadenceOnlySensor = false;
		if(getSensorForType(SensorTypes.SENSOR_TYPE_CADENCE) != null)
		{
			hasCadenceOnlySensor = true;
		}
		return hasCadenceOnlySensor;
	}

    public boolean hasSpeedSensor()
    {
        boolean hasSpeedSensor = false;
        // A speed-cadence sensor also counts as a speed sensor.
        if(getSensorForType(SensorTypes.SENSOR_TYPE_SPEED) != null || getSensorForType(SensorTypes.SENSOR_TYPE_SPEEDCADENCE) != null)
        {
            hasSpeedSensor = true;
        }
        return hasSpeedSensor;
    }

	public boolean hasFootPodSensor()
	{
        boolean hasFootPodSensor = false;
        if(getSensorForType(SensorTypes.SENSOR_TYPE_FOOTPOD) != null)
        {
            hasFootPodSensor = true;
        }
        return hasFootPodSensor;
	}

    public boolean hasGPSSensor()
    {
        boolean hasGPSSensor = false;
        if(getSensorForType(SensorTypes.SENSOR_TYPE_GPS) != null)
        {
            hasGPSSensor = true;
        }
        return hasGPSSensor;
    }

    public boolean areAnySensorsEnabled()
    {
	    boolean anySensorsEnabled = false;
        for(Sensor sensor : sensors)
        {
            // Null entries are skipped, and the loop stops at the first enabled sensor.
            if(sensor != null && sensor.getSensorEnabled())
            {
                anySensorsEnabled = true;
                break;
            }
        }
        return anySensorsEnabled;
    }

	public boolean isHeartSensorEnabled()
	{
		boolean sensorEnabled = false;
		ArrayList<Sensor> sensors = getSensorsForType(SensorTypes.SENSOR_TYPE_BPM);
		for(Sensor sensor : sensors)
		{
			if(sensor != null && sensor.getSensorEnabled())
			{
				sensorEnabled = true;
				break;
			}
		}
		return sensorEnabled;
	}

	public boolean isPowerSensorEnabled()
	{
		boolean sensorEnabled = false;
		ArrayList<Sensor> sensors = getSensorsForType(SensorTypes.SENSOR_TYPE_POWER);
		for(Sensor sensor : sensors)
		{
			if(sensor != null && sensor.getSensorEnabled())
			{
				sensorEnabled = true;
				break;
			}
		}
		return sensorEnabled;
	}

	public boolean isCadenceSensorEnabled()
	{
		boolean sensorEnabled = false;
		ArrayList<Sensor> sensors = getSensorsForType(SensorTypes.SENSOR_TYPE_CADENCE);
        // Power-type sensors are added to the candidates, so an enabled power sensor on its own
        // makes this return true; speed-cadence sensors are added after them.
        ArrayList<Sensor> btleSpeedCadenceSensors = getSensorsForType(SensorTypes.SENSOR_TYPE_POWER);
        if(btleSpeedCadenceSensors != null)
        {
            sensors.addAll(btleSpeedCadenceSensors);
        }
        ArrayList<Sensor> btClassicSpeedCadenceSensors = getSensorsForType(SensorTypes.SENSOR_TYPE_SPEEDCADENCE);
        if(btClassicSpeedCadenceSensors != null)
        {
            sensors.addAll(btClassicSpeedCadenceSensors);
        }

		for(Sensor sensor : sensors)
		{
			if(sensor != null && sensor.getSensorEnabled())
			{
				sensorEnabled = true;
				break;
			}
		}
		return sensorEnabled;
	}

    public boolean isSpeedSensorEnabled()
    {
        boolean sensorEnabled = false;
        ArrayList<Sensor> sensors = getSensorsForType(SensorTypes.SENSOR_TYPE_SPEED);

        // The speed-cadence list is used only when no speed-type sensor exists at all; for
        // example, a disabled speed sensor plus an enabled speed-cadence sensor gives false.
        if(sensors == null || sensors.size() <= 0)
        {
            sensors = getSensorsForType(SensorTypes.SENSOR_TYPE_SPEEDCADENCE);
        }

        for(Sensor sensor : sensors)
        {
            if(sensor != null && sensor.getSensorEnabled())
            {
                sensorEnabled = true;
                break;
            }
        }
        return sensorEnabled;
    }

    public boolean isFootPodSensorEnabled()
    {
        boolean sensorEnabled = false;
        ArrayList<Sensor> sensors = getSensorsForType(SensorTypes.SENSOR_TYPE_FOOTPOD);
        for(Sensor sensor : sensors)
        {
            if(sensor != null && sensor.getSensorEnabled())
            {
                sensorEnabled = true;
                break;
            }
        }
        return sensorEnabled;
    }

    public boolean isGPSSensorEnabled()
    {
        boolean sensorEnabled = false;
        ArrayList<Sensor> sensors = getSensorsForType(SensorTypes.SENSOR_TYPE_GPS);
        for(Sensor sensor : sensors)
        {
            if(sensor != null && sensor.getSensorEnabled())
            {
                sensorEnabled = true;
                break;
            }
        }
        return sensorEnabled;
    }

	/**
	 * @return If a GPS sensor is enabled in the app and the GPS provider is enabled on the phone
	 */
    public boolean isGPSSensorEnabledInSettingsAndPhone()
    {
        //get whether GPS sensor is enabled in our app settings
        boolean isGPSSensorEnabledViaSettings = isGPSSensorEnabled();

        //if it is indeed enabled, then we should also see if GPS location
        //is enabled on the phone
        if (isGPSSensorEnabledViaSettings)
        {
            // The phone's GPS provider is queried only after an app GPS sensor is found to be
            // enabled.
            LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
            boolean isGPSLocationServicesEnabledOnPhone = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            return isGPSLocationServicesEnabledOnPhone;
        }
        else
        {
            return false;
        }
    }

    public Sensor getEnabledHeartSensor()
    {
        ArrayList<Sensor> heartSensors = getSensorsForType(SensorTypes.SENSOR_TYPE_BPM);
	    Sensor enabledHeartSensor = null;
	    // Returns the earliest-added enabled heart sensor, or null when none is enabled.
	    for(Sensor sensor : heartSensors)
		{
	        if(sensor != null)
			{
	            if(sensor.getSensorEnabled() == true)
				{
	                enabledHeartSensor = sensor;
                    break;
                }
            }
        }
        return enabledHeartSensor;
    }

	private String getNextId()
	{
		// Ids come from the millisecond clock; for example, a clock value of 1234 gives "SID1234",
		// so ids are distinct only when made in different milliseconds.
		String id = SENSOR_ID_PREFIX + System.currentTimeMillis();
		return id;
	}

    public void disableSensorsOtherThan(Sensor mainSensor)
    {
        DebugLog.i(TAG, "disabling sensors other than: " + mainSensor.getName());
        // Only sensors of the same type are touched, and the change is made in memory; it reaches
        // the file only when the caller saves, as addSensor does.
        ArrayList<Sensor> sensors = getSensorsForType(mainSensor.getType());
        for(Sensor sensor : sensors)
        {
            if(!sensor.equals(mainSensor))
            {
                sensor.setSensorEnabled(false);
            }
        }
    }
}
