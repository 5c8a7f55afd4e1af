/*
 * Part of the stand-in for Google Play services' fused location provider (see LocationServices in
 * this folder): the status of a settings check that failed.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.CommonStatusCodes;

public final class LocationSettingsStatusCodes extends CommonStatusCodes {

    /** The location settings are not met and can't be fixed from a dialog. */
    public static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;
}
