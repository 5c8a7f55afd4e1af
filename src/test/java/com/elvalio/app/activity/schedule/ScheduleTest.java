/*
 * Checks workout scheduling reached from the settings menu and the reminders it sets, reading
 * alarms and notifications from Robolectric shadows. scheduled signs a user in through
 * MainHubTest.home, opens Schedule, saves an entry with a description and returns the Host.
 * reminder finds the pending intent of the schedule reminder among the alarms the shadow
 * AlarmManager holds. Tests list, edit, delete or fire that entry and inspect the notification it
 * posts.
 */
package com.elvalio.app.activity.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import com.elvalio.app.activity.MainHubTest;
import com.elvalio.stubs.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    /**
     * Each test passes its own e-mail, so every run signs up a separate account.
     */
    static Host scheduled(String email, String description) {
        Host host = MainHubTest.home(email);
        host.tap("nav_more");
        host.tap("menu_settings");
        host.tap("Schedule");
        host.menu("1");
        host.tap("btn_next");
        host.type("scheduling_description", description);
        host.menu("1");
        return host;
    }

    /** The alarm set for a scheduled workout (flag 5), or null. */
    static PendingIntent reminder() {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Returns the first match; an alarm whose intent lacks the extra reads as 0 and is
        // skipped.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("notification_flag", 0) == 5) {
                return alarm.operation;
            }
        }
        return null;
    }

    @Test
    public void scheduledWorkoutIsListedAndItsReminderSet() {
        Host host = scheduled("sched1@example.com", "Hill repeats");
        assertEquals(ScheduleActivity.class, host.front().getClass());
        assertNotNull(host.find("Hill repeats"));
        assertNotNull(reminder());
    }

    @Test
    public void scheduleReminderPostsItsNotification() throws Exception {
        Host host = scheduled("sched3@example.com", "Intervals");
        // send fires the pending intent as the alarm would, and settle lets its handler post the
        // notification.
        reminder().send();
        host.settle();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the first posted notification, expected to be the schedule reminder.
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Intervals", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** The quarterly reminder opens the quarter's page, though the monthly one is posted with it. */
    @Test
    public void summaryReminderOpensItsOwnPage() throws Exception {
        Host host = MainHubTest.home("summary1@example.com");
        // Advances 93 days, 93 × 24 × 3600 × 1000 = 8,035,200,000 ms; the long 93L keeps this
        // product from overflowing int, whose limit is about 2.1 billion.
        host.waitMs(93L * 24 * 3600 * 1000);
        host.tapNotification("Quarterly");
        // The texts are passed as the failure message, so a failure shows what was on screen
        // instead of the expected page ending in /quarter.
        assertTrue(host.texts().toString(), host.texts().stream().anyMatch(t -> t.matches("web page: .*/quarter")));
    }

    @Test
    public void editedScheduleIsUpdatedInPlace() {
        Host host = scheduled("sched4@example.com", "Hill repeats");
        // Tapping the entry opens it for editing, and saving must replace it rather than add a
        // second entry, so the old description must be gone.
        host.tap("Hill repeats");
        host.type("scheduling_description", "Hill sprints");
        host.menu("1");
        assertNotNull(host.find("Hill sprints"));
        assertNull(host.find("Hill repeats"));
    }

    @Test
    public void deletedScheduleLeavesTheList() {
        Host host = scheduled("sched2@example.com", "Tempo ride");
        // A long press asks to confirm the deletion, which OK accepts.
        host.longPress("Tempo ride");
        host.tap("OK");
        assertNull(host.find("Tempo ride"));
    }
}
