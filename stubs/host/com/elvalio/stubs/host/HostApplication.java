package com.elvalio.stubs.host;

/*
 * Stand-in for the part of Android that brings the app's process up: as the system does, it
 * creates the manifest's content providers (Firebase, Picasso, androidx.startup, ...) before the
 * application's onCreate, which Robolectric leaves out, and it names the VM as Android's, so
 * that libraries which look (Retrofit, OkHttp) answer on the main thread as they do on a phone.
 * Otherwise it is ElvalioApplication.
 * Named in src/test/resources/robolectric.properties.
 */

import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.ContentProvider;

import com.elvalio.app.app.ElvalioApplication;

import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Comparator;

public class HostApplication extends ElvalioApplication {

    static {
        System.setProperty("java.vm.name", "Dalvik");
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
