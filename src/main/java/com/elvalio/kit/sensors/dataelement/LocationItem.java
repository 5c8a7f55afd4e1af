/*
 * Extends the basic reading with an Android Location, altitude, accuracy, course and a distance
 * flag, plus sentinel constants lying outside the valid latitude and longitude ranges that mark an
 * unusable coordinate.
 */
package com.elvalio.kit.sensors.dataelement;

import android.location.Location;

public class LocationItem extends DeviceItem 
{
	public static final float LATITUDE_INVALIDVALUE = -91;
	public static final float LONGITUDE_INVALIDVALUE = -181;
	public static final float ALTITUDE_INVALIDVALUE = -999999;
	
	public Location	currentCoordinate;
	public boolean	distanceActive;
	public float	altitudeInFeetAboveSeaLevel;
	float	altitudeAccuracyInFeet;
	float	courseDirection;
		
	public boolean isValidCoordinate( )
	{
		// True unless both latitude and longitude equal their sentinels, so latitude -91 with
		// longitude 10 still counts as valid; currentCoordinate is dereferenced directly and must
		// not be null.
		if( 
				( currentCoordinate.getLatitude() != LATITUDE_INVALIDVALUE ) ||
				( currentCoordinate.getLongitude() != LONGITUDE_INVALIDVALUE )  
		)
		{
			return true;
		}
		return false;
	}
	
	public void setCurrentCoordinate( Location coordinate ) {
		currentCoordinate = coordinate;
	}

	public Location getCurrentCoordinate() 
	{
		return currentCoordinate;
	}

	public boolean isDistanceActive() {
		return distanceActive;
	}

	public void setDistanceActive(boolean value) {
		distanceActive = value;
	}
	
}
