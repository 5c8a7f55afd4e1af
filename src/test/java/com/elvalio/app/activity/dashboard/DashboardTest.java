/*
 * Drives the custom dashboard screens through Host: creating, naming and deleting one, and
 * building a heart rate dashboard that is then checked during a workout and after a sync.
 * cardioDashboard is the setup the last two tests share. It clears the DashboardList singleton
 * first, so each test starts without dashboards left by an earlier one, and it leaves the hub in
 * front.
 */
package com.elvalio.app.activity.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elvalio.app.activity.MainHubTest;
import com.elvalio.app.activity.SignedUp;
import com.elvalio.app.activity.sync.SyncLogActivity;
import com.elvalio.app.activity.workout.WorkoutsTest;
import com.elvalio.app.model.dashboard.Dashboard;
import com.elvalio.app.model.dashboard.DashboardList;
import com.elvalio.stubs.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @Test
    public void customDashboardIsCreatedNamedAndDeleted() {
        Host host = MainHubTest.home("dash1@example.com");
        host.tap("activity_selector_gear");
        host.tap("Custom dashboard");
        // This menu action opens the editor for a new dashboard, as the next assertion checks.
        host.menu("1");
        assertEquals(DashboardEditorActivity.class, host.front().getClass());
        // Leaving the editor brings up the naming prompt that the next step types into.
        host.front().onBackPressed();
        host.type("Dashboard name", "Climb");
        host.tap("OK");
        assertEquals(DashboardListActivity.class, host.front().getClass());
        host.tap("Climb");
        // With the dashboard open, this menu action and the OK that confirms it remove the
        // dashboard, leaving only the default one.
        host.menu("2");
        host.tap("OK");
        assertNotNull(host.find("Default dashboard"));
        assertNull(host.find("Climb"));
    }

    /** A new dashboard "Cardio" whose first metric the selector turns to heart rate, back on the hub. */
    static Host cardioDashboard(String email) {
        // As a new process would, starts without the dashboards of the test before.
        ReflectionHelpers.setStaticField(DashboardList.class, "instance", null);
        Host host = MainHubTest.home(email);
        host.tap("activity_selector_gear");
        host.tap("Custom dashboard");
        host.menu("1");
        host.tap("dashboard_metric_value");
        // The entry at index 4 is the one whose metric the workout test later expects to show in
        // BPM.
        host.pick("dashboard_metric_selector_dialog_category_picker", 4);
        host.tap("dashboard_metric_selector_dialog_choose_button");
        host.front().onBackPressed();
        host.type("Dashboard name", "Cardio");
        host.tap("OK");
        // Two back steps return from the dashboard screens to the hub that callers start from.
        host.back();
        host.back();
        return host;
    }

    @Test
    public void customDashboardShowsItsChosenMetricDuringTheWorkout() {
        Host host = cardioDashboard("dash2@example.com");
        WorkoutsTest.quickStartWithoutGps(host);
        host.tap("workout_countdown_start_now");
        host.waitMs(3000);
        List<String> texts = host.texts();
        assertTrue(texts.contains("Cardio"));
        // Exactly two units labels must read BPM, so one more or one fewer fails.
        assertEquals(2, Collections.frequency(texts, "dashboard_metric_units: BPM"));
    }

    @Test
    public void customDashboardIsSyncedToTheCloud() {
        Host host = cardioDashboard("dash3@example.com");
        SignedUp.open(host, SyncLogActivity.class, null);
        host.tap("Custom dashboard");
        host.waitMs(1000);
        // get() throws if no dashboard is named Cardio, so the test fails here before the status
        // checks.
        Dashboard cardio = DashboardList.getAllDashboards().stream().filter(d -> d.getName().equals("Cardio")).findFirst().get();
        assertNull(cardio.getStatus());
        assertFalse(cardio.getId().startsWith("TID"));
    }
}
