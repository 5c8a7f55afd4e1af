package com.elvalio.kit.sensors.dataelement;

//dataValue == beats per minute
public class BPMItem extends DeviceItem 
{
}
