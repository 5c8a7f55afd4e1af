package com.elvalio.app.activity.daily_activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elvalio.app.R;
import com.elvalio.app.activity.MainHubTest;
import com.elvalio.app.activity.SignedUp;
import com.elvalio.app.activity.partners.HealthPartnersActivity;
import com.elvalio.app.api.Weblocker;
import com.elvalio.app.model.goal.CreateGoal;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.stubs.cloud.CloudServer;
import com.elvalio.stubs.host.Host;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DailyActivityTest {

    /**
     * Google Fit's steps, calories and active time of today show on the daily page, the weekly
     * step goal's progress on the weekly page, and the cloud's bests of the synced days on the
     * best page.
     */
    @Test
    public void dailyActivityShowsItsPeriodsAndBests() throws Exception {
        // midday where the user is, so the hour of readings lies within today
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "Etc/GMT%+d", utcHour - 12)));
        Host host = MainHubTest.home("daily1@example.com");
        SignedUp.open(host, HealthPartnersActivity.class, null);
        SignedUp.googleFitLinkedAndSynced(host);
        host.waitMs(3000);
        host.launch();
        host.tap("nav_goals");
        host.tap("70,000 steps per week");
        host.tap("nav_more");
        host.tap("menu_daily_activity");
        for (int i = 0; i < 50 && !host.texts().contains("tv_daily_activity_calories: 450"); i++) {
            Thread.sleep(100);
            host.waitMs(100);
        }
        List<String> texts = host.texts();
        assertEquals(2, texts.stream().filter("tv_step_count_from_google_fit: 4,321"::equals).count());
        assertTrue(texts.contains("tv_daily_activity_active_time: 0h 45m active"));
        assertTrue(texts.contains("tv_daily_activity_goal_steps: 70K"));
        assertTrue(texts.contains("tv_daily_activity_goal_percentage: 7 %"));
        assertEquals(4, texts.stream().filter("tv_value: 4,321"::equals).count());
        assertEquals(4, texts.stream().filter("tv_value: 45"::equals).count());
    }

    /**
     * The week's steps meet a weekly goal set on the web site, then a larger one is set there: on
     * coming back the weekly page shows the new target and the walker again, not the old completion.
     */
    @Test
    public void metGoalGivesWayToALargerOne() throws Exception {
        Host host = MainHubTest.home("daily2@example.com");
        JsonObject steps = new JsonObject();
        steps.addProperty("steps", 4321);
        CloudServer.addHealthEntry(ElvalioAccount.getInstance(host.front()).getDeviceId(), "STEPS", steps, LocalDate.now(ZoneOffset.UTC) + "T08:00:00");
        Weblocker.api().createGoal(new CreateGoal.CreateGoalRequest("SIMPLE_STEPS_GOAL", "en", "WEEKLY", "Simple Steps Goal", "steps", 4000)).execute();
        SignedUp.open(host, HealthPartnersActivity.class, null);
        host.tap("Google Fit");
        host.tap("Link account");
        host.tap("Yes");
        host.launch();
        host.tap("nav_more");
        host.tap("menu_daily_activity");
        // the goal is met: its percentage shows, its target does not
        assertTrue(host.texts().stream().anyMatch(text -> text.startsWith("tv_daily_activity_goal_percentage: ")));
        assertFalse(host.texts().contains("tv_daily_activity_goal_steps: 4K"));
        Weblocker.api().createGoal(new CreateGoal.CreateGoalRequest("SIMPLE_STEPS_GOAL", "en", "WEEKLY", "Simple Steps Goal", "steps", 70000)).execute();
        host.returnToApp();
        assertTrue(host.texts().contains("tv_daily_activity_goal_steps: 70K"));
        ImageView walker = ((ViewGroup) host.find("daily_activity_view_pager")).getChildAt(1).findViewById(R.id.iv_daily_goal_andy_walking);
        assertNotEquals(R.drawable.goal_progress_andy_complete, shadowOf(walker.getDrawable()).getCreatedFromResId());
    }

    /** With the cloud out of reach, the progress gives way to the tabs and pages. */
    @Test
    public void dailyActivityShowsItsTabsWhenTheCloudIsOutOfReach() throws Exception {
        Host host = MainHubTest.home("daily3@example.com");
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        DeviceConfig.getInstance(host.front()).setBaseAPIUrl("127.0.0.1:" + closedPort);
        Weblocker.reset();
        host.tap("nav_more");
        host.tap("menu_daily_activity");
        assertEquals(View.GONE, host.find("daily_activity_progress").getVisibility());
        assertTrue(host.find("daily_activity_view_tabs").isShown());
    }
}
