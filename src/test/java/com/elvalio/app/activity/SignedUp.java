package com.elvalio.app.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.elvalio.app.activity.sync.SyncLogActivity;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.profile.Profile;
import com.elvalio.stubs.devices.Devices;
import com.elvalio.stubs.host.Host;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

/** A user who signed up through the app's own screens, the screens the menu opens, and the steps that tests of several screens share. */
public final class SignedUp {

    private SignedUp() {
    }

    public static Host user(String email) {
        // The app's account and profile singletons outlive a test's application: make them anew
        // on this one, as a new process would.
        Application app = RuntimeEnvironment.getApplication();
        ElvalioAccount.getInstance(app).clear();
        ElvalioAccount.getInstance(app);
        Profile.getInstance(app).clear();
        Profile.getInstance(app);
        Host host = new Host();
        host.launch();
        host.tap("Sign up");
        host.type("registration_new_user_email_text", email);
        host.type("registration_new_user_password_text", "secret123");
        host.type("registration_new_user_confirm_password_text", "secret123");
        host.menu("login_register_next");
        return host;
    }

    /** Opens a screen as the app's menu does; the int extra "ViewType" is the activity type. */
    public static Activity open(Host host, Class<? extends Activity> screen, Integer viewType) {
        Intent intent = new Intent(host.front(), screen);
        if (viewType != null) {
            intent.putExtra("ViewType", viewType);
        }
        host.front().startActivity(intent);
        return host.settle();
    }

    /** With the strap and GPS in range, a new user pairs the strap in the onboarding and skips the rest, to the home hub. */
    public static Host strapPairedInOnboarding(String email) {
        Devices.install("hr,gps");
        Host host = user(email);
        host.tap("onboarding_yes_button");
        for (int i = 0; i < 3; i++) {
            host.tap("onboarding_skip_button");
        }
        host.tap("onboarding_yes_button");
        host.waitMs(15000);
        host.tap("thank_you_next");
        host.tap("Skip");
        host.tap("onboarding_skip_button");
        host.waitMs(3000);
        return host;
    }

    /** The upgrades screen fetches the membership status; then back to the More tab. */
    public static void membershipFetched(Host host) {
        host.tap("nav_more");
        host.tap("menu_upgrade");
        host.waitMs(2000);
        host.back();
    }

    /**
     * A quick start whose dialog sends the user to the system settings to allow location all the
     * time; allowed there, the user starts again.
     */
    public static void quickStartAllowingBackgroundLocation(Host host) {
        host.tap("nav_hidden_option");
        host.tap("location_permission_settings");
        host.allow("");
        host.tap("nav_hidden_option");
    }

    /**
     * On the partners screen, links Google Fit through the Google sign-in, writes an hour of steps,
     * calories and walking that ended an hour ago, and syncs it; returns the time of the readings.
     */
    public static long googleFitLinkedAndSynced(Host host) {
        host.tap("Google Fit");
        host.tap("Link account");
        host.tap("Yes");
        long now = System.currentTimeMillis();
        record(DataType.TYPE_STEP_COUNT_DELTA, now - 7200000, now - 3600000, Field.FIELD_STEPS, 4321);
        record(DataType.TYPE_CALORIES_EXPENDED, now - 7200000, now - 3600000, Field.FIELD_CALORIES, 450f);
        record(DataType.TYPE_ACTIVITY_SEGMENT, now - 7200000, now - 4500000, Field.FIELD_ACTIVITY, "walking");
        open(host, SyncLogActivity.class, null);
        host.tap("Google Fit sync");
        host.tap("Let's do it!");
        return now;
    }

    /** A reading that the phone's step counter writes to Google Fit. */
    public static void record(DataType type, long from, long to, Field field, Object value) {
        Context app = RuntimeEnvironment.getApplication();
        DataSource counter = new DataSource.Builder().setDataType(type).setType(DataSource.TYPE_RAW)
                .setAppPackageName("com.example.stepcounter").build();
        DataPoint.Builder point = DataPoint.builder(counter).setTimeInterval(from, to, TimeUnit.MILLISECONDS);
        if (value instanceof String) {
            point.setActivityField(field, (String) value);
        } else if (value instanceof Integer) {
            point.setField(field, (Integer) value);
        } else {
            point.setField(field, (Float) value);
        }
        Fitness.getHistoryClient(app, GoogleSignIn.getLastSignedInAccount(app)).insertData(DataSet.builder(counter).add(point.build()).build()).getResult();
    }
}
