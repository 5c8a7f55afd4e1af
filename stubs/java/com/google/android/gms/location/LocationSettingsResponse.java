/*
 * Part of the stand-in for Google Play services' fused location provider (see LocationServices in
 * this folder): the answer of a settings check that passed.
 */
package com.google.android.gms.location;

public class LocationSettingsResponse {
}
