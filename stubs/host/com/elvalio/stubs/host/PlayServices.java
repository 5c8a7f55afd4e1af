package com.elvalio.stubs.host;

/*
 * Stand-in for Google Play services being installed and up to date on the device (a host program
 * that can't run here): the app's check of its availability answers SUCCESS, and its registration
 * service gives Firebase Messaging the app's push token (install). The services the app calls are
 * the stand-ins in stubs/java. Named in src/test/resources/robolectric.properties.
 */

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

@Implements(GoogleApiAvailability.class)
public class PlayServices {

    private static final String PACKAGE = "com.google.android.gms";

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * Puts Play services on the device with its registration service (c2dm REGISTER), which
     * Firebase Messaging binds to ask for the app's push token: each request gets the token of the
     * asking installation (its appid) for the sender, the same each time it asks.
     */
    static void install(Application app) {
        PackageInfo services = new PackageInfo();
        services.packageName = PACKAGE;
        services.setLongVersionCode(241517000);
        services.applicationInfo = new ApplicationInfo();
        services.applicationInfo.packageName = PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(services);
        Messenger registration = new Messenger(new Handler(Looper.getMainLooper(), request -> {
            Bundle asked = request.getData().getBundle("data");
            String installation = asked.getString("appid");
            Bundle token = new Bundle();
            token.putString("registration_id", installation + ":" + UUID.nameUUIDFromBytes(
                    (installation + "/" + asked.getString("sender")).getBytes(StandardCharsets.UTF_8)));
            Message answer = Message.obtain(null, request.what, request.arg1, 0);
            answer.getData().putBundle("data", token);
            try {
                request.replyTo.send(answer);
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
            return true;
        }));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.c2dm.intent.REGISTER").setPackage(PACKAGE),
                new ComponentName(PACKAGE, PACKAGE + ".RegistrationService"), registration.getBinder());
    }
}
