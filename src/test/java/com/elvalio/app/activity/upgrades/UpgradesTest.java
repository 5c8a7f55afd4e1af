package com.elvalio.app.activity.upgrades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvalio.app.activity.MainHubTest;
import com.elvalio.kit.commerce.MembershipAccess;
import com.elvalio.stubs.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpgradesTest {

    static Host upgrades(String email) {
        Host host = MainHubTest.home(email);
        host.tap("nav_more");
        host.tap("menu_upgrade");
        return host;
    }

    @Test
    public void unpaidUserSeesPlansAndACancelledPurchaseStoresNoTier() {
        Host host = upgrades("up1@example.com");
        assertEquals(MyUpgradesActivity.class, host.front().getClass());
        host.tap("my_upgrades_activity_join_star_yearly_button");
        assertEquals("Purchase cancelled", ShadowToast.getTextOfLatestToast());
        assertTrue(MembershipAccess.isNotUpgraded(host.front()));
    }
}
