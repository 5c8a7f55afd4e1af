/*
 * Builds a Static Maps request URL that draws a path; the returned URL uses fixed path points and
 * a 512x512 image size.
 */
package com.elvalio.kit.location;

import android.location.Location;

import java.util.ArrayList;

/**
 * Facilitates the building and displaying uniform images from Google Map's Static Maps API.
 */
public class GoogleStaticMapsUtil {
    public static final String GOOGLE_STATIC_MAPS_URL = "https://maps.googleapis.com/maps/api/staticmap";

    public GoogleStaticMapsUtil() {

    }

    public static String getStaticMapWithPath(ArrayList<Location> locations) {
	for (Location l : locations) {
	    String.format("%s,%s", "" + l.getLatitude(), "" + l.getLongitude());
	}

	// %7C is the URL-encoded '|' that separates the path style options and points.
	String staticMapUrl = GOOGLE_STATIC_MAPS_URL + 
		"?path=color:0xff0000ff%7Cweight:5%7C40.737102,-73.990318" +
		"%7C40.749825,-73.987963%7C40.752946,-73.987384%7C40.755823,-73.986397" +
		"&size=512x512";
	
	return staticMapUrl;
    }

}
