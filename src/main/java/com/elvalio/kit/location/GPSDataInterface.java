package com.elvalio.kit.location;

import android.location.Location;

/**
 * A location source as AndroidDevice reads it: a run is started and stopped, and in between the
 * source reports speed, elevation, the last fix and the distance gathered since it was last
 * cleared.
 */
public interface GPSDataInterface {

	public void		startRun					();
	public void		stopRun						();

	public void		raiseGPSAccuracyFilter		();
	public void		setReasonableSpeedFilter	(float speed);

	public float	getMph						();
	public float	getElevation				();
	public Location	getLastReading				();

	public float	getAccumulatedDistanceInMiles();
	public void		clearAccumulatedDistance	();
}
