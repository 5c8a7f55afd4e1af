package com.elvalio.stubs.host;

/*
 * Stand-in for Google Play services being installed and up to date on the device (a host program
 * that can't run here): the app's check of its availability answers SUCCESS. The services the app
 * calls are the stand-ins in stubs/java. Named in src/test/resources/robolectric.properties.
 */

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleApiAvailability.class)
public class PlayServices {

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
