package com.elvalio.kit.sensors;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.sensors.dataelement.DeviceItem;
import com.elvalio.kit.sensors.dataelement.LocationItem;
import com.elvalio.kit.sensors.device.DeviceList;
import com.elvalio.kit.sensors.device.ElvalioDeviceInterface;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns the active sensors into running devices and hands their readings to the listeners. Each
 * sensor is served by the device of its connection type that supports its sensor type. Every
 * reading interval each running device is read for what its sensors supply, each item is tagged
 * with the sensor it stands for, and the batch goes to the listeners on the main thread between
 * onBeginDataReceived and onEndDataReceived.
 */
public class SensorService
{
	private static final String TAG = "SensorService";

	private static final int READING_INTERVAL_IN_SECONDS = 3;

	/**
	 * The sensor types that can supply each reading, the preferred one first, in the order
	 * ActiveWorkout picks its speed and distance sensor.
	 */
	private static final int[] BPM_TYPES = { 1 };
	private static final int[] LOCATION_TYPES = { 7 };
	private static final int[] SPEED_DISTANCE_TYPES = { 7, 5, 3, 6, 2, 4 };
	private static final int[] CADENCE_TYPES = { 5, 2, 4 };
	private static final int[] POWER_TYPES = { 4 };
	private static final int[] STEPS_TYPES = { 6 };

	public interface SensorServiceListener
	{
		public void onBeginDataReceived();
		public void onDataReceived(DeviceItem item);
		public void onEndDataReceived();
	}

	private Context context;
	private Handler handler = new Handler(Looper.getMainLooper());
	private ArrayList<SensorServiceListener> listeners = new ArrayList<SensorServiceListener>();
	private ArrayList<ActiveSensor> activeSensors = new ArrayList<ActiveSensor>();
	private LinkedHashMap<ElvalioDeviceInterface, ArrayList<ActiveSensor>> runningDevices = new LinkedHashMap<ElvalioDeviceInterface, ArrayList<ActiveSensor>>();

	private float bikeWheelCircumferenceInFeet;
	private float reasonableSpeed;

	private Runnable readDevicesRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			readDevices();
			handler.postDelayed(this, READING_INTERVAL_IN_SECONDS * 1000);
		}
	};

	public SensorService(Context context)
	{
		this.context = context.getApplicationContext();
	}

	public static int getReadingIntervalInSeconds()
	{
		return READING_INTERVAL_IN_SECONDS;
	}

	public void addListener(SensorServiceListener listener)
	{
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public void removeListener(SensorServiceListener listener)
	{
		listeners.remove(listener);
	}

	/**
	 * The sensors of the last start, kept after stop so their error info can still be read.
	 */
	public List<ActiveSensor> getActiveSensors()
	{
		return activeSensors;
	}

	public void setBikeWheelCircumferenceInFeet(float circumference)
	{
		bikeWheelCircumferenceInFeet = circumference;
	}

	public void setReasonableSpeedFilter(float speed)
	{
		reasonableSpeed = speed;
	}

	/**
	 * Returns 0 once the devices are started, -1 when a device that a sensor needs is not ready
	 * (the sensor is then marked inactive with the device's error info, and nothing is started),
	 * and -2 when there is no sensor: the reading interval then runs with no items, so that the
	 * listeners still take a reading's begin and end.
	 */
	public int start(List<ActiveSensor> sensors)
	{
		stop();
		activeSensors = (sensors == null) ? new ArrayList<ActiveSensor>() : new ArrayList<ActiveSensor>(sensors);
		if (activeSensors.isEmpty())
		{
			handler.postDelayed(readDevicesRunnable, READING_INTERVAL_IN_SECONDS * 1000);
			return -2;
		}

		boolean devicesReady = true;
		DeviceList deviceList = new DeviceList(context);
		for (ElvalioDeviceInterface device = deviceList.getFirstDevice(); device != null; device = deviceList.getNextDevice())
		{
			ArrayList<ActiveSensor> deviceSensors = new ArrayList<ActiveSensor>();
			for (ActiveSensor sensor : activeSensors)
			{
				if (sensor.getConnectionType() == device.getConnectionType() && device.doesSupportSensorType(sensor.getType()))
					deviceSensors.add(sensor);
			}
			if (deviceSensors.isEmpty())
				continue;

			if (!device.isDeviceEnabled())
			{
				DebugLog.i(TAG, "start(): device not ready: " + device.getDeviceName());
				for (ActiveSensor sensor : deviceSensors)
				{
					sensor.setIsActive(false);
					sensor.setSensorErrorInfo(device.getErrorInfo());
				}
				devicesReady = false;
			}
			else
				runningDevices.put(device, deviceSensors);
		}

		if (!devicesReady)
		{
			runningDevices.clear();
			return -1;
		}

		for (Map.Entry<ElvalioDeviceInterface, ArrayList<ActiveSensor>> entry : runningDevices.entrySet())
		{
			ElvalioDeviceInterface device = entry.getKey();
			DebugLog.i(TAG, "start(): starting " + device.getDeviceName() + " for " + entry.getValue().size() + " sensor(s)");
			device.setBikeWheelCircumferenceInFeet(bikeWheelCircumferenceInFeet);
			device.setReasonableSpeedFilter(reasonableSpeed);
			device.startForWorkout(entry.getValue(), 0);
		}
		handler.postDelayed(readDevicesRunnable, READING_INTERVAL_IN_SECONDS * 1000);
		return 0;
	}

	/**
	 * Reads the running devices now and starts the next reading interval from here, so that the
	 * readings after it hold only what came after this moment.
	 */
	public void readNow()
	{
		if (runningDevices.isEmpty())
			return;
		handler.removeCallbacks(readDevicesRunnable);
		readDevicesRunnable.run();
	}

	public void stop()
	{
		handler.removeCallbacks(readDevicesRunnable);
		for (ElvalioDeviceInterface device : runningDevices.keySet())
			device.disconnect();
		runningDevices.clear();
	}

	public void reconnectLostSensor(ActiveSensor sensor)
	{
		ElvalioDeviceInterface device = deviceFor(sensor);
		if (device != null)
			device.reconnectLostSensor(sensor);
	}

	/**
	 * Retries the connection of each device that serves one of the sensors. Returns -2 when there
	 * is no sensor to retry.
	 */
	public int retrySensors(List<ActiveSensor> sensors)
	{
		if (sensors == null || sensors.isEmpty())
			return -2;

		ArrayList<ElvalioDeviceInterface> retried = new ArrayList<ElvalioDeviceInterface>();
		for (ActiveSensor sensor : sensors)
		{
			ElvalioDeviceInterface device = deviceFor(sensor);
			if (device != null && !retried.contains(device))
			{
				retried.add(device);
				device.retryConnection();
			}
		}
		return 0;
	}

	private ElvalioDeviceInterface deviceFor(ActiveSensor sensor)
	{
		for (Map.Entry<ElvalioDeviceInterface, ArrayList<ActiveSensor>> entry : runningDevices.entrySet())
		{
			if (entry.getValue().contains(sensor))
				return entry.getKey();
		}
		return null;
	}

	private void readDevices()
	{
		for (SensorServiceListener listener : new ArrayList<SensorServiceListener>(listeners))
			listener.onBeginDataReceived();

		for (Map.Entry<ElvalioDeviceInterface, ArrayList<ActiveSensor>> entry : runningDevices.entrySet())
		{
			ElvalioDeviceInterface device = entry.getKey();
			ArrayList<ActiveSensor> sensors = entry.getValue();
			ActiveSensor sensor;

			if ((sensor = sensorOfType(sensors, BPM_TYPES)) != null)
				deliver(device.getBPM(), sensor);
			if ((sensor = sensorOfType(sensors, LOCATION_TYPES)) != null)
				deliver(device.getLocation(), sensor);
			if ((sensor = sensorOfType(sensors, SPEED_DISTANCE_TYPES)) != null)
			{
				deliver(device.getSpeed(), sensor);
				deliver(device.getDistance(), sensor);
			}
			if ((sensor = sensorOfType(sensors, CADENCE_TYPES)) != null)
				deliver(device.getCadence(), sensor);
			if ((sensor = sensorOfType(sensors, POWER_TYPES)) != null)
				deliver(device.getPower(), sensor);
			if ((sensor = sensorOfType(sensors, STEPS_TYPES)) != null)
				deliver(device.getPedometerStepsCount(), sensor);
		}

		for (SensorServiceListener listener : new ArrayList<SensorServiceListener>(listeners))
			listener.onEndDataReceived();
	}

	private static ActiveSensor sensorOfType(List<ActiveSensor> sensors, int[] types)
	{
		for (int type : types)
		{
			for (ActiveSensor sensor : sensors)
			{
				if (sensor.getType() == type)
					return sensor;
			}
		}
		return null;
	}

	/**
	 * A location item without a fix gets the invalid coordinate, which readers test with
	 * isValidCoordinate.
	 */
	private void deliver(DeviceItem item, ActiveSensor sensor)
	{
		if (item == null)
			return;

		item.setSensor(sensor);
		if (item instanceof LocationItem && ((LocationItem) item).getCurrentCoordinate() == null)
		{
			Location noFix = new Location(LocationManager.GPS_PROVIDER);
			noFix.setLatitude(LocationItem.LATITUDE_INVALIDVALUE);
			noFix.setLongitude(LocationItem.LONGITUDE_INVALIDVALUE);
			((LocationItem) item).setCurrentCoordinate(noFix);
		}
		for (SensorServiceListener listener : new ArrayList<SensorServiceListener>(listeners))
			listener.onDataReceived(item);
	}
}
