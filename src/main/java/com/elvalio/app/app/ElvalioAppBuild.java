/*
 * Build-dependent helpers. They choose the registration screen and logo by build flavor, read the
 * package's version name and code, format a fixed build timestamp, decide whether to show an ad,
 * and construct a banner ad view. The ad decision reads the "show_ads_count" percentage that
 * ElvalioApplication stores from remote config, so its outcome depends on that having been
 * written.
 */
package com.elvalio.app.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;

import com.elvalio.app.R;
import com.elvalio.app.activity.registration.LaunchActivity;
import com.elvalio.app.activity.registration.becolorado.LaunchBeColoradoActivity;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.commerce.MembershipAccess;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.profile.PrefUtil;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class ElvalioAppBuild {

    /**
     * Both branches start an activity with an empty extras bundle; only the target screen differs
     * by build.
     */
    public static void launchRegistration(Activity activity) {
        if (AppBuild.isBeColoradoBuild()) {
            Intent i = new Intent(activity, LaunchBeColoradoActivity.class);
            Bundle bundle = new Bundle();
            i.putExtras(bundle);
            activity.startActivity(i);
        } else {
            Intent i = new Intent(activity, LaunchActivity.class);
            Bundle bundle = new Bundle();
            i.putExtras(bundle);
            activity.startActivity(i);
        }
    }



    /**
     * Reads this app's own package info and returns an empty string if the package lookup throws
     * NameNotFoundException.
     */
    public static String getAppVersion(Context context) {
        String appVersion = "";
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return appVersion;
    }

    /**
     * Same lookup as getAppVersion, returning 0 if the lookup fails.
     */
    public static int getAppVersionCode(Context context) {
        int appVersionCode = 0;
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return appVersionCode;
    }

    /**
     * Produces "<name>_<version>_app_store" or "<name>_<version>_non_app_store". Because
     * isDebugBuild returns false, the suffix here is app_store.
     */
    public static String getAppNameVersion(Context context) {
        return AppBuild.getAppName() + "_" + getAppVersion(context) + "_" + ((!isDebugBuild())? "app_store" : "non_app_store");
    }

    /**
     * Formats a fixed millisecond timestamp in the device's default locale and time zone, so the
     * same build shows different text on different devices. The result is an empty string if
     * formatting throws.
     */
    public static String getAppBuildTime() {
        String buildTime = "";
        try {
            Date dateCompiled = new Date(1680787405231L);
            SimpleDateFormat sdf = new SimpleDateFormat("MMM d yyyy HH:mm:ss", Locale.getDefault());
            buildTime = sdf.format(dateCompiled);
        } catch (Exception e) {
            DebugLog.e("ElvalioAppBuild", "error pulling build time.. ");
        }
        return buildTime;
    }

    /**
     * Returns a constant false and logs on every call. Callers such as getAppNameVersion and the
     * DebugLog and DeviceConfig setup in ElvalioApplication depend on it.
     */
    public static boolean isDebugBuild() {
        DebugLog.i("ElvalioAppBuild", "BuildConfig.DEBUG: false");
        return false;
    }

    public static int getSplashScreenResource() {
        return R.drawable.elvalio_splash;
    }

    /**
     * ISpin builds switch logos by theme; every other build uses brand_logo.
     */
    public static int getLogoResource() {
        if (AppBuild.isISpinBuild()) {
            return FDTheme.isDarkTheme() ? R.drawable.spinning_logo_white : R.drawable.spinning_logo_black;
        }
        return R.drawable.brand_logo;
    }

    /**
     * nextInt(100) yields 0 to 99, and an ad is allowed when the draw is <= the stored percentage.
     * A stored 30 passes for 31 of the 100 values, 99 or more always passes, and -1 never does.
     * Even a passing draw is vetoed for a landscape non-tablet device, a BeColorado build or a
     * premium member.
     */
    public static boolean shouldShowAd(Context context) {
        int showAdsCount = PrefUtil.getInt(context, "show_ads_count");
        Random rand = new Random();
        boolean showAd = rand.nextInt(100) <= showAdsCount;
        boolean shouldShowAd = true;
        Configuration config = context.getResources().getConfiguration();
        boolean isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
        if ((isLandscape && !context.getResources().getBoolean(R.bool.isTablet))
                || AppBuild.isBeColoradoBuild()
                || MembershipAccess.isPremiumMember(context)
                || !showAd) {
            shouldShowAd = false;
        }
        return shouldShowAd;
    }

    /**
     * Builds a full-width LARGE_BANNER whose background follows the theme and starts loading it
     * immediately. The caller still has to add the view to a layout. The listener overrides only
     * forward to AdListener's defaults.
     */
    public static AdView getBannerGoogleAdView(Context context, String adUnitId) {
        AdView adView = new AdView(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        adView.setLayoutParams(params);
        adView.setBackgroundColor(FDTheme.isDarkTheme() ? Color.BLACK : Color.WHITE);
        adView.setAdSize(AdSize.LARGE_BANNER);
        adView.setAdUnitId(adUnitId);
        AdRequest adRequest = new AdRequest.Builder().build();
        DebugLog.i("ElvalioAppBuild", String.format("initializing ad with unit id: %s", adUnitId));
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }
        });
        return adView;
    }
}
