/*
 * Robolectric tests of the home hub that a newly signed-up user reaches: the activity carousel and
 * the More tab, the upgrade prompt that live tracking shows a free user, a paid user's live
 * session being sent, shared and ended, and the reminders scheduled at start. Each test builds its
 * user through SignedUp and drives the screens through a Host by view id or label. CloudServer and
 * PaidAccounts hold the account and session state that the tests set and check.
 */
package com.elvalio.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.elvalio.app.app.Config;
import com.elvalio.stubs.cloud.CloudServer;
import com.elvalio.stubs.cloud.PaidAccounts;
import com.elvalio.stubs.devices.Devices;
import com.elvalio.stubs.host.Host;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainHubTest {

    /** A user who signed up opens the app again and closes the location notice: the home hub. */
    public static Host home(String email) {
        Host host = SignedUp.user(email);
        host.launch();
        return host;
    }

    @Test
    public void homeHubShowsTheCarouselAndOpensTheMoreTab() {
        Host host = home("hub1@example.com");
        assertEquals(MainActivity.class, host.front().getClass());
        assertFalse(((TextView) host.find("activity_selector_title")).getText().toString().isEmpty());
        host.tap("nav_more");
        assertTrue(host.find("menu_upgrade").isShown());
    }

    @Test
    public void liveTrackingAsksAFreeUserToUpgrade() {
        Host host = home("hub3@example.com");
        host.tap("activity_selector_live_tracking");
        assertEquals("Live tracking", ((TextView) host.find("tv_upgrade_feature_name")).getText().toString());
        assertFalse(Config.appConfig().liveTrackingEnabled());
    }

    @Test
    public void aPaidUserSendsAndSharesALiveSessionThenTurnsLiveTrackingOff() {
        // The account is made paid before sign-up; the finally block clears it so that later tests
        // get free accounts.
        PaidAccounts.add("hub4@example.com");
        try {
            Devices.install("gps");
            Host host = home("hub4@example.com");
            // The membership is fetched first, so the app knows the user is paid before live
            // tracking is chosen.
            SignedUp.membershipFetched(host);
            host.tap("nav_hidden_option");
            host.tap("activity_selector_live_tracking");
            SignedUp.quickStartAllowingBackgroundLocation(host);
            // Gives the running workout time to send snapshots, which the next lines expect in the
            // live session.
            host.waitMs(20000);
            JsonObject live = CloudServer.liveSession("hub4@example.com");
            assertFalse(live.getAsJsonArray("snapshots").isEmpty());
            host.tap("workout_controls_gear_button");
            host.tap("Live tracking");
            host.tap("Share Now?");
            // The share goes out as a wrapping intent whose EXTRA_INTENT holds the text; the last
            // outside intent is the one just sent.
            Intent shared = host.outside.get(host.outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("https://tracker.example/livetracking/" + live.get("id").getAsString(), shared.getStringExtra(Intent.EXTRA_TEXT));
            host.back();
            host.slide("workout_controls_slide_to_pause", 100);
            host.tap("btn_pause_end");
            host.tap("Discard");
            host.waitMs(2000);
            // Discarding the workout ends the live session, so none is left on the server.
            assertNull(CloudServer.liveSession("hub4@example.com"));
            host.tap("activity_selector_live_tracking");
            assertFalse(Config.appConfig().liveTrackingEnabled());
        } finally {
            PaidAccounts.clear();
        }
    }

    @Test
    public void summaryRemindersAreSetAtStart() {
        home("hub2@example.com");
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Starting the app schedules three alarms.
        assertEquals(3, shadowOf(alarms).getScheduledAlarms().size());
    }
}
