package com.elvalio.kit.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.elvalio.app.BuildConfig;
import com.elvalio.app.activity.MainActivity;

/**
 * Which app this build is. The flavour is read from the package name that the application hands
 * to setAppBuild; until then it is the one this build was made for (BuildConfig).
 */
public class AppBuild {

    private static String appBuild = BuildConfig.APPLICATION_ID;
    private static String appVersion = BuildConfig.VERSION_NAME;

    public static void setAppBuild(String packageName) {
        appBuild = packageName;
    }

    public static void setAppVersion(String version) {
        appVersion = version;
    }

    public static String getAppVersion() {
        return appVersion;
    }

    public static boolean isISpinBuild() {
        return appBuild.contains("spinning");
    }

    public static boolean isBeColoradoBuild() {
        return appBuild.contains("becolorado");
    }

    public static boolean isICardioBuild() {
        return appBuild.contains("icardio");
    }

    public static boolean isIRunnerBuild() {
        return appBuild.contains("irunner");
    }

    public static boolean isIBikerBuild() {
        return appBuild.contains("ibiker");
    }

    public static boolean isRevUpCardioBuild() {
        return appBuild.contains("revupcardio");
    }

    public static boolean isFreeBuild() {
        return appBuild.contains(".free");
    }

    public static String getAppName() {
        if (isISpinBuild()) return "iSpin";
        if (isBeColoradoBuild()) return "BeColorado";
        if (isICardioBuild()) return "iCardio";
        if (isIRunnerBuild()) return "iRunner";
        if (isIBikerBuild()) return "iBiker";
        if (isRevUpCardioBuild()) return "RevUpCardio";
        return "Elvalio";
    }

    public static String appDisplayName() {
        if (isISpinBuild()) return "Spinning";
        if (isBeColoradoBuild()) return "BeColorado Move";
        return getAppName();
    }

    /**
     * Accounts made by the Android apps carry "Droid" in their app name (see the iCardio check
     * in ExistingUserActivity).
     */
    public static String getAppNameForAccountCreation() {
        return getAppName() + "Droid";
    }

    public static String getDeviceName() {
        return "android";
    }

    public static Class<?> getMainActivityClass() {
        return MainActivity.class;
    }

    public static boolean supportsFreeTrial() {
        return !isBeColoradoBuild();
    }

    /**
     * A locally started trial counts as one only below 16 days, or 32 on iSpin
     * (PurchasingStatus.isFreeTrial).
     */
    public static int freeTrialDays() {
        return isISpinBuild() ? 30 : 14;
    }

    /**
     * The legacy v3 app answers ACTION_VIEW for this type and returns its login to the new app.
     */
    public static String getMigrationMimeType() {
        return "application/vnd." + getAppName().toLowerCase(java.util.Locale.US) + ".migration";
    }

    /**
     * Asks the system to uninstall the legacy app, found as the one that answers the migration
     * type.
     */
    public static void uninstallLegacyBuild(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setType(getMigrationMimeType());
        ResolveInfo legacyApp = activity.getPackageManager().resolveActivity(intent, 0);
        if (legacyApp != null) {
            activity.startActivity(new Intent(Intent.ACTION_DELETE,
                    Uri.parse("package:" + legacyApp.activityInfo.packageName)));
        }
    }
}
