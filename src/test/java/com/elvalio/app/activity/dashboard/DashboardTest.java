package com.elvalio.app.activity.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.elvalio.app.activity.MainHubTest;
import com.elvalio.stubs.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @Test
    public void customDashboardIsCreatedNamedAndDeleted() {
        Host host = MainHubTest.home("dash1@example.com");
        host.tap("activity_selector_gear");
        host.tap("Custom dashboard");
        host.menu("1");
        assertEquals(DashboardEditorActivity.class, host.front().getClass());
        host.front().onBackPressed();
        host.type("Dashboard name", "Climb");
        host.tap("OK");
        assertEquals(DashboardListActivity.class, host.front().getClass());
        host.tap("Climb");
        host.menu("2");
        host.tap("OK");
        assertNotNull(host.find("Default dashboard"));
        assertNull(host.find("Climb"));
    }
}
