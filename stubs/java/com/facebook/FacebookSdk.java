/*
 * Stand-in for the Facebook SDK (com.facebook.android:facebook-core, -login, -share), whose
 * sign-in and Graph API servers can't be reached here. Every class in com.facebook and below is
 * part of it: a log-in signs in the test user of TestUser with a fresh access token, Graph
 * requests are answered from TestUser's graph, and shares are posted to the user's feed there.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
