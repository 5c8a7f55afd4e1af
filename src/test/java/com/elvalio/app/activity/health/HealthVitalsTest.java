/*
 * Checks the health vitals page of a signed-up user. It covers editing the fitness level, and
 * values changed elsewhere (a blood pressure added in CloudServer, the units changed on My
 * Profile) that must show once the page resumes.
 */
package com.elvalio.app.activity.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvalio.app.activity.SignedUp;
import com.elvalio.app.activity.profile.MyProfileActivity;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.profile.Profile;
import com.elvalio.stubs.cloud.CloudServer;
import com.elvalio.stubs.host.Host;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HealthVitalsTest {

    @Test
    public void fitnessLevelIsEditedAndRecomputesVo2Max() {
        Host host = SignedUp.user("vitals@test.io");
        SignedUp.open(host, HealthVitalsActivity.class, null);
        host.tap("Fitness level");
        // The chosen label has a dash, while the shown and stored level drop it, as the assertions
        // below expect.
        host.tap("7 - Very Active");
        host.waitMs(1000);
        assertTrue(host.texts().contains("tv_health_average: 7 Very Active"));
        // The VO2 max shown follows from the new level together with the other profile values of
        // the SignedUp.user account.
        assertTrue(host.texts().contains("tv_health_vo_2_max: 35"));
        assertEquals("7 Very Active", Profile.getInstance(host.front()).getFitnessLevel());
    }

    /** A blood pressure recorded on its web page shows on the vitals page when it resumes. */
    @Test
    public void bloodPressureRecordedOnItsPageShowsOnResume() {
        Host host = SignedUp.user("pressure@test.io");
        SignedUp.open(host, HealthVitalsActivity.class, null);
        host.tap("health_blood_pressure");
        JsonObject measures = new JsonObject();
        measures.addProperty("systolic", "122");
        measures.addProperty("diastolic", "78");
        // The entry is added while the blood pressure page is in front, so only the return to
        // vitals can bring it onto the page.
        CloudServer.addHealthEntry(ElvalioAccount.getInstance(host.front()).getDeviceId(), "BP", measures, "2026-12-01T08:00:00");
        host.back();
        host.waitMs(1000);
        assertTrue(host.texts().contains("tv_health_blood_pressure: 122/78"));
    }

    /** Units changed on My Profile show in the weight card when the vitals page resumes. */
    @Test
    public void unitsChangedOnTheProfileShowOnResume() {
        Host host = SignedUp.user("units@test.io");
        SignedUp.open(host, HealthVitalsActivity.class, null);
        SignedUp.open(host, MyProfileActivity.class, null);
        host.tap("Units of measure");
        host.tap("Metric");
        host.back();
        // Only the unit is checked, with its space before Kg, because the weight value depends on
        // the account.
        assertTrue(host.texts().stream().anyMatch(t -> t.startsWith("tv_health_weight: ") && t.endsWith(" Kg")));
    }
}
