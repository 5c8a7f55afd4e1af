package com.elvalio.stubs.host;

/*
 * Stand-in for the part of Android that brings the app's process up: as the system does, it
 * creates the manifest's content providers (Firebase, Picasso, androidx.startup, ...) before the
 * application's onCreate, which Robolectric leaves out, and it names the VM as Android's, so
 * that libraries which look (Retrofit, OkHttp) answer on the main thread as they do on a phone.
 * Otherwise it is ElvalioApplication.
 * Named in src/test/resources/robolectric.properties.
 */

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.ContentProvider;

import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.app.model.googlefit.GoogleFitClient;
import com.elvalio.app.model.health.HealthEntryList;
import com.elvalio.app.model.health.HealthNotificationManager;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.sensors.SensorList;
import com.elvalio.kit.workout.WorkoutManager;
import com.google.android.gms.auth.api.signin.internal.Storage;
import com.google.android.gms.auth.api.signin.internal.zbn;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Comparator;

public class HostApplication extends ElvalioApplication {

    private static boolean started;

    static {
        System.setProperty("java.vm.name", "Dalvik");
    }

    /**
     * A process starts with no singletons, but Robolectric keeps static fields from test to test
     * while each test has a new Application: drop the app's singletons that hold the last one's
     * preferences, before the app makes its own (the first test has none yet): account, profile,
     * settings, paired sensors, the running workout, Google Fit's link and daily activity, and the
     * Google account signed in.
     */
    @Override
    protected void attachBaseContext(Context base) {
        for (Class<?> type : started ? new Class<?>[] {ElvalioAccount.class, Profile.class, DeviceConfig.class,
                SensorList.class, WorkoutManager.class, GoogleFitClient.class, HealthEntryList.class,
                HealthNotificationManager.class, zbn.class, Storage.class} : new Class<?>[0]) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == type && Modifier.isStatic(field.getModifiers())) {
                    try {
                        field.setAccessible(true);
                        field.set(null, null);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        started = true;
        super.attachBaseContext(base);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate() {
        try {
            ProviderInfo[] providers = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers;
            if (providers != null) {
                Arrays.sort(providers, Comparator.comparingInt((ProviderInfo p) -> -p.initOrder));
                for (ProviderInfo info : providers) {
                    Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(info.name)).create(info);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not create the manifest's providers", e);
        }
        super.onCreate();
    }
}
