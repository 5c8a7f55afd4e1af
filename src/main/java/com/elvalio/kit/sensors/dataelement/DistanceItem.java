package com.elvalio.kit.sensors.dataelement;

//dataValue == miles
public class DistanceItem extends DeviceItem 
{
}
