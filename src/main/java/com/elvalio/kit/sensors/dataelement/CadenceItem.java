package com.elvalio.kit.sensors.dataelement;

//dataValue == revolutions per minute
public class CadenceItem extends DeviceItem 
{
}
