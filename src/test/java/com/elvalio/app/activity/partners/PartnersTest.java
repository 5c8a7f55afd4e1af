/*
 * Links health partners from HealthPartnersActivity: Fitbit through a browser sign-in that is
 * later unlinked, and Google Fit through SignedUp.googleFitLinkedAndSynced, whose sync and
 * background job import daily activity. The Google Fit test fixes the default time zone first. It
 * then polls HealthEntryList and the notification shadow in bounded loops instead of waiting a
 * fixed time.
 */
package com.elvalio.app.activity.partners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.elvalio.app.activity.SignedUp;
import com.elvalio.app.model.health.HealthEntryList;
import com.elvalio.app.service.GoogleFitBackgroundJob;
import com.elvalio.stubs.host.Host;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class PartnersTest {

    @Test
    public void partnerIsLinkedInTheBrowserAndUnlinked() throws Exception {
        Host host = SignedUp.user("partners-link@test.io");
        SignedUp.open(host, HealthPartnersActivity.class, null);
        host.tap("Fitbit");
        // Before linking, the share switch does not show with this text.
        assertFalse(host.texts().contains("health_partner_link_activity_auto_share_switch: Share [off]"));
        host.tap("Link account");
        host.tap("No");
        // The browser opens the cloud's partner sign-in page.
        host.browse();
        host.back();
        // Back on the partners list, the linked Fitbit row reads active.
        assertTrue(host.texts().contains("active"));
        host.tap("Fitbit");
        assertTrue(host.texts().contains("tv_account_link: Unlink"));
        assertTrue(host.texts().contains("health_partner_link_activity_auto_share_switch: Share [off]"));
        // The Unlink menu action returns the page to its Link account button after a short wait.
        host.menu("Unlink");
        host.waitMs(500);
        assertTrue(host.texts().contains("health_partner_link_activity_link_button: Link account"));
    }

    /**
     * Google Fit is linked through the Google sign-in; a sync imports the day's steps,
     * calories and active minutes that Google Fit holds, and the background job later steps.
     */
    @Test
    public void googleFitDailyActivityIsImportedAlsoInTheBackground() throws Exception {
        // midday where the user is: the background job notifies only between 7am and 10pm
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Etc/GMT names carry a reversed sign. At 03 UTC this gives Etc/GMT-9, which is UTC+9, and
        // at 20 UTC it gives Etc/GMT+8, which is UTC-8, so local time is 12 either way. Hours 0 to
        // 23 give names from Etc/GMT-12 to Etc/GMT+11, all existing zones.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "Etc/GMT%+d", utcHour - 12)));
        Host host = SignedUp.user("partners-fit@test.io");
        SignedUp.open(host, HealthPartnersActivity.class, null);
        host.tap("Notifications");
        host.tap("All activity");
        long now = SignedUp.googleFitLinkedAndSynced(host);
        // Polls for up to 100 rounds, advancing Host and sleeping, until the sync has added an
        // entry.
        for (int i = 0; i < 100 && HealthEntryList.getInstance().getHealthEntries().isEmpty(); i++) {
            host.waitMs(100);
            Thread.sleep(100);
        }
        Map<String, String> day = HealthEntryList.getInstance().getHealthEntries().get(0).getMeasures();
        // The 2700 seconds are the 45 active minutes, given in seconds.
        assertEquals("4321 450 2700", day.get("steps") + " " + day.get("calories") + " " + day.get("secondsFairlyActive"));
        // later steps, taken up by the background job that the app's start schedules while linked
        SignedUp.record(DataType.TYPE_STEP_COUNT_DELTA, now - 3600000, now - 1800000, Field.FIELD_STEPS, 1000);
        GoogleFitBackgroundJob.schedule(host.front());
        NotificationManager notifications = (NotificationManager) host.front().getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 100 && shadowOf(notifications).getAllNotifications().isEmpty(); i++) {
            host.waitMs(100);
            Thread.sleep(100);
        }
        // Exactly one notification must come from the job's run.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertEquals("5321", HealthEntryList.getInstance().getHealthEntries().get(0).getMeasures().get("steps"));
    }
}
