/*
 * Stand-in for Google Play services' fused location provider (play-services-location 20.x), which
 * can't run on this machine: its clients hand requests on to Android's LocationManager (the GPS
 * provider) and answer settings checks from whether that provider is enabled.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context);
    }
}
