/*
 * Part of the stand-in for Google Play services' fused location provider (see LocationServices in
 * this folder): receives the fixes of a location request.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
