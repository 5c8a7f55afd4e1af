/*
 * Stand-in for the Facebook SDK's AppEventsLogger (see com/facebook/FacebookSdk). There is no
 * Facebook analytics server here to tell of app launches, so activating does nothing.
 */
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {
    public static void activateApp(Application application) {
    }
}
