/*
 * Adds nothing to DeviceItem; only its type distinguishes this reading.
 */
package com.elvalio.kit.sensors.dataelement;

public class StepsCountItem extends DeviceItem 
{
}
