package com.elvalio.stubs.host;

/*
 * Stand-in for the part of Android that brings the app's process up: as the system does, it
 * creates the manifest's content providers (Firebase, Picasso, androidx.startup, ...) before the
 * application's onCreate, which Robolectric leaves out, and it names the VM as Android's, so
 * that libraries which look (Retrofit, OkHttp) answer on the main thread as they do on a phone.
 * It also sets the device's clock, names the process, puts the device online and Play services
 * on it (see onCreate).
 * Otherwise it is ElvalioApplication.
 * Named in src/test/resources/robolectric.properties.
 */

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.ContentProvider;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.SystemClock;

import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.app.model.activitybests.ActivityBestsList;
import com.elvalio.app.model.googlefit.GoogleFitClient;
import com.elvalio.app.model.health.HealthEntryList;
import com.elvalio.app.model.health.HealthNotificationManager;
import com.elvalio.app.voice.VoiceFeedback;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.sensors.SensorList;
import com.elvalio.kit.workout.WorkoutHistory;
import com.elvalio.kit.workout.WorkoutManager;
import com.google.android.gms.auth.api.signin.internal.Storage;
import com.google.android.gms.auth.api.signin.internal.zbn;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class HostApplication extends ElvalioApplication {

    private static boolean started;
    private Context processBase;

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
        if (started) {
            dropSingletons();
        }
        started = true;
        processBase = base;
        super.attachBaseContext(base);
    }

    /**
     * A new process of the app (Host.restart): the old one's singletons go, those above and the
     * application's own, the debug log, workout history, bests and voice coach too, and the
     * application is attached and created again.
     */
    void newProcess() {
        dropSingletons(ElvalioApplication.class, DebugLog.class, WorkoutHistory.class, ActivityBestsList.class, VoiceFeedback.class);
        ReflectionHelpers.setField(this, "mBase", null);
        attachBaseContext(processBase);
        unregisterActivityLifecycleCallbacks(this);
        super.onCreate();
    }

    private static void dropSingletons(Class<?>... more) {
        List<Class<?>> types = new ArrayList<>(Arrays.asList(ElvalioAccount.class, Profile.class, DeviceConfig.class,
                SensorList.class, WorkoutManager.class, GoogleFitClient.class, HealthEntryList.class,
                HealthNotificationManager.class, zbn.class, Storage.class));
        types.addAll(Arrays.asList(more));
        for (Class<?> type : types) {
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
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate() {
        // The device's clock shows today's date (Robolectric's starts in 1970, and Android's date
        // checks read it), the app's process is named after its package, and the device is
        // online: WorkManager checks the last two before it runs the app's background work. Play
        // services is installed, so that Firebase Messaging gets the app's push token.
        SystemClock.setCurrentTimeMillis(new Date().getTime());
        ShadowApplication.setProcessName(getPackageName());
        getApplicationInfo().processName = getPackageName();
        ConnectivityManager network = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), online);
        PlayServices.install(this);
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
