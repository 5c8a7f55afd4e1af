/*
 * Defines integer codes for sensor kinds and connection kinds, and maps a code to a localized
 * name, an icon drawable id or a tint color id. Names are fetched through the application object
 * on each call, so they follow the app's current string resources. Codes without a matching case
 * fall back to the unknown name, or to 0 for icons and tints.
 */
package com.elvalio.kit.sensors;

import com.elvalio.app.R;
import com.elvalio.app.app.ElvalioApplication;

public class SensorTypes
{
	/**
	 * NONE has no name, icon or tint case of its own, so it gets the unknown name and 0 for both
	 * icon and tint.
	 */
	public static final int SENSOR_TYPE_NONE = 0x00;
	public static final int SENSOR_TYPE_BPM = 0x01;
	public static final int SENSOR_TYPE_CADENCE = 0x02;
	public static final int SENSOR_TYPE_SPEED = 0x03;
	public static final int SENSOR_TYPE_POWER = 0x04;
	public static final int SENSOR_TYPE_SPEEDCADENCE = 0x05;
	public static final int SENSOR_TYPE_FOOTPOD = 0x06;
	public static final int SENSOR_TYPE_GPS = 0x07;
	public static final int SENSOR_TYPE_PEDOMETER = 0x08;

	/**
	 * Connection codes skip 0x04, and ANT has no name case, so it shows as unknown.
	 */
	public static final int SENSOR_CONNECTIONTYPE_ANDROID = 0x01;
	public static final int SENSOR_CONNECTIONTYPE_BTCLASSIC = 0x02;
	public static final int SENSOR_CONNECTIONTYPE_BTLE = 0x03;
	public static final int SENSOR_CONNECTIONTYPE_ZEPHYR = 0x05;
	public static final int SENSOR_CONNECTIONTYPE_ANT = 0x06;

	public static String getSensorTypeString(int sensorType)
	{
		String name = "";
		switch(sensorType)
		{
			case SENSOR_TYPE_BPM:
				name = ElvalioApplication.get().getString(R.string.heartrate);
				break;
			case SENSOR_TYPE_CADENCE:
				name = ElvalioApplication.get().getString(R.string.cadence);
				break;
			case SENSOR_TYPE_SPEED:
				name = ElvalioApplication.get().getString(R.string.speed);
				break;
			case SENSOR_TYPE_POWER:
				name = ElvalioApplication.get().getString(R.string.power);
				break;
			case SENSOR_TYPE_SPEEDCADENCE:
				name = ElvalioApplication.get().getString(R.string.cadence_speed);
				break;
			case SENSOR_TYPE_FOOTPOD:
				name = ElvalioApplication.get().getString(R.string.footpod);
				break;
			case SENSOR_TYPE_GPS:
				name = ElvalioApplication.get().getString(R.string.location_services);
				break;
			case SENSOR_TYPE_PEDOMETER:
				name = ElvalioApplication.get().getString(R.string.accelerometer);
				break;
			// Any code outside 1 to 8 ends here, NONE included.
			default:
				name = ElvalioApplication.get().getString(R.string.unknown);
				break;
		}
		return name;
	}


	public static String getSensorConnectionTypeString(int sensorConnectionType)
	{
		String name = "";
		switch(sensorConnectionType)
		{
			case SENSOR_CONNECTIONTYPE_ANDROID:
				name = ElvalioApplication.get().getString(R.string.android_service);
				break;
			case SENSOR_CONNECTIONTYPE_BTCLASSIC:
				name = ElvalioApplication.get().getString(R.string.bluetooth_classic);
				break;
			case SENSOR_CONNECTIONTYPE_BTLE:
				name = ElvalioApplication.get().getString(R.string.bluetooth_low_energy);
				break;
			case SENSOR_CONNECTIONTYPE_ZEPHYR:
				name = ElvalioApplication.get().getString(R.string.zephyr);
				break;
			// This branch also covers ANT.
			default:
				name = ElvalioApplication.get().getString(R.string.unknown);
				break;
		}
		return name;
	}

	public static int getSensorIconId(int sensorType)
	{
		// 0 is returned for NONE and for any unlisted code, so callers must treat 0 as meaning no
		// icon.
		int sensorIconId = 0;
		switch(sensorType)
		{
			case SENSOR_TYPE_BPM:
				sensorIconId = R.drawable.white_icons_heart;
				break;
			case SENSOR_TYPE_CADENCE:
				sensorIconId = R.drawable.white_icons_cadence;
				break;
			case SENSOR_TYPE_SPEED:
				sensorIconId = R.drawable.white_icons_speed;
				break;
			case SENSOR_TYPE_POWER:
				sensorIconId = R.drawable.white_icons_power;
				break;
			case SENSOR_TYPE_SPEEDCADENCE:
				sensorIconId = R.drawable.white_icons_speed_cadence;
				break;
			case SENSOR_TYPE_FOOTPOD:
			// Foot pods and pedometers share the steps icon.
			case SENSOR_TYPE_PEDOMETER:
				sensorIconId = R.drawable.white_icons_steps;
				break;
			case SENSOR_TYPE_GPS:
				sensorIconId = R.drawable.white_icons_location;
				break;
		}
		return sensorIconId;
	}

    public static int getSensorTintColor(int sensorType)
    {
		// As with the icons, 0 means no tint for unlisted codes.
		int tintId = 0;
		switch(sensorType)
		{
			case SENSOR_TYPE_BPM:
				tintId = R.color.elvalio_red;
				break;
			case SENSOR_TYPE_CADENCE:
			// Cadence and speed share green, while speed-cadence gets its own orange.
			case SENSOR_TYPE_SPEED:
				tintId = R.color.elvalio_green;
				break;
			case SENSOR_TYPE_POWER:
				tintId = R.color.elvalio_yellow;
				break;
			case SENSOR_TYPE_SPEEDCADENCE:
				tintId = R.color.elvalio_orange;
				break;
			case SENSOR_TYPE_FOOTPOD:
			case SENSOR_TYPE_PEDOMETER:
				tintId = R.color.elvalio_blue;
				break;
			case SENSOR_TYPE_GPS:
				// GPS reuses the same yellow as power.
				tintId = R.color.elvalio_yellow;
				break;
		}
		return tintId;
    }

}
