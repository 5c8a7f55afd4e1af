package com.elvalio.kit.sensors.dataelement;

//dataValue == watts
public class PowerItem extends DeviceItem 
{
}
