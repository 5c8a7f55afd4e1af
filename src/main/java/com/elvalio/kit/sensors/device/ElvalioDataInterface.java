/*
 * Declares the measurement side of a sensor source: for each of seven measurements, a setter and
 * getter for an active flag, a support query, and a getter for the latest reading. In BTDevice the
 * flags are only stored, support answers are fixed, and unsupported getters return null, so
 * callers should check support before using a reading.
 */
package com.elvalio.kit.sensors.device;

import com.elvalio.kit.sensors.dataelement.BPMItem;
import com.elvalio.kit.sensors.dataelement.CadenceItem;
import com.elvalio.kit.sensors.dataelement.DistanceItem;
import com.elvalio.kit.sensors.dataelement.LocationItem;
import com.elvalio.kit.sensors.dataelement.PowerItem;
import com.elvalio.kit.sensors.dataelement.SpeedItem;
import com.elvalio.kit.sensors.dataelement.StepsCountItem;

public interface ElvalioDataInterface {
	
	/**
	 * Active flags record which measurements the caller wants; BTDevice does not gate its readings
	 * on them.
	 */
	public void	setBPMActive			(boolean	active);
	public void	setCadenceActive		(boolean	active);
	public void	setSpeedActive			(boolean	active);
	public void	setPowerActive			(boolean	active);
	public void	setPedometerActive		(boolean	active);
	public void	setDistanceActive		(boolean	active);
	public void	setLocationActive		(boolean	active);
	
	public boolean	isBPMActive			();
	public boolean	isCadenceActive		();
	public boolean	isSpeedActive		(); 
	public boolean	isPowerActive		();	
	public boolean	isPedometerActive	();
	public boolean	isDistanceActive	();
	public boolean	isLocationActive	();
		
	public boolean	doesSupportBPM				();
	public boolean	doesSupportCadence			();
	public boolean	doesSupportSpeed			();
	public boolean	doesSupportPower			();
	public boolean	doesSupportPedometerStepsCount();
	public boolean	doesSupportDistance			();	
	public boolean	doesSupportLocation			();

	//Getters for Activity Information
	public BPMItem			getBPM				();	
	public CadenceItem		getCadence			();
	public SpeedItem		getSpeed			();
	public PowerItem		getPower			();
	public StepsCountItem	getPedometerStepsCount();
	public DistanceItem		getDistance			();	
	public LocationItem		getLocation			();
	
}
