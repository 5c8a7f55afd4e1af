package com.elvalio.kit.sensors.dataelement;

//dataValue == speed, in miles per hour when isSpeedInMph is set
public class SpeedItem extends DeviceItem 
{
	public boolean isSpeedInMph;
}
