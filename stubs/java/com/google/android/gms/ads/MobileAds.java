/*
 * Stand-in for the Google Mobile Ads SDK's MobileAds (see AdView in this folder). There is no ad
 * network to start here, so initializing does nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context) {
    }
}
