package com.elvalio.app.activity.daily_activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.elvalio.app.activity.MainHubTest;
import com.elvalio.stubs.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DailyActivityTest {

    @Test
    public void dailyActivityShowsItsPeriodsAndBests() {
        Host host = MainHubTest.home("daily1@example.com");
        host.tap("nav_more");
        host.tap("menu_daily_activity");
        assertEquals(DailyActivity.class, host.front().getClass());
        assertNotNull(host.find("Weekly"));
        assertNotNull(host.find("Active minutes"));
    }
}
