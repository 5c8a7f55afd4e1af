/*
 * Sets an activity's orientation lock from a name. "Landscape" gives sensor-driven landscape,
 * "Portrait" gives sensor-driven portrait, and any other value clears the lock.
 */
package com.elvalio.app.util;

import android.app.Activity;
import android.content.pm.ActivityInfo;

public class LockOrientation {

    private static final String LANDSCAPE = "Landscape";
    private static final String PORTRAIT = "Portrait";

    public static void setRequestedOrientation(String mRequestedOrientation, Activity activity){
        // Calling equals on the constant means null never throws; null and names in another case,
        // such as "portrait", clear the lock.
        if (LANDSCAPE.equals(mRequestedOrientation)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else if (PORTRAIT.equals(mRequestedOrientation)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            removeRequestedOrientation(activity);
        }
    }

    public static void removeRequestedOrientation(Activity activity){
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
