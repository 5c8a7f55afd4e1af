package com.elvalio.app.activity.partners;

import static org.junit.Assert.assertTrue;

import com.elvalio.app.activity.SignedUp;
import com.elvalio.stubs.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class PartnersTest {

    @Test
    public void partnerIsLinkedInTheBrowserAndUnlinked() throws Exception {
        Host host = SignedUp.user("partners-link@test.io");
        SignedUp.open(host, HealthPartnersActivity.class, null);
        host.tap("Fitbit");
        host.tap("Link account");
        host.tap("No");
        // The browser opens the cloud's partner sign-in page.
        new URL(host.outside.get(host.outside.size() - 1).getDataString()).openStream().close();
        host.back();
        assertTrue(host.texts().contains("active"));
        host.tap("Fitbit");
        assertTrue(host.texts().contains("tv_account_link: Unlink"));
        host.menu("Unlink");
        host.waitMs(500);
        assertTrue(host.texts().contains("health_partner_link_activity_link_button: Link account"));
    }
}
