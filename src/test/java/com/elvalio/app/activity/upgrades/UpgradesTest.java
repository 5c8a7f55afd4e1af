/*
 * Tests the upgrades screen, reached from the home hub's More menu. Before signing in, each test
 * seeds cloud paid-account records or store purchases, and the After method empties both stores.
 * The cases are a cancelled purchase, ending a free trial, a lapsed trial told on relaunch,
 * restoring and reconciling a store purchase, and the sync screen's promo, which shows for a paid
 * user but not for an unpaid one.
 */
package com.elvalio.app.activity.upgrades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.android.billingclient.api.OwnedPurchases;
import com.elvalio.app.activity.MainHubTest;
import com.elvalio.kit.commerce.MembershipAccess;
import com.elvalio.stubs.cloud.PaidAccounts;
import com.elvalio.stubs.host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpgradesTest {

    /**
     * Signs in with this email through MainHubTest.home, then opens the upgrades screen from the
     * More menu. Every caller seeds PaidAccounts or OwnedPurchases before calling, so the screen
     * finds them when it loads.
     */
    static Host upgrades(String email) {
        Host host = MainHubTest.home(email);
        host.tap("nav_more");
        host.tap("menu_upgrade");
        return host;
    }

    @After
    public void unpaid() {
        // Cleared after every test, so that accounts and purchases seeded by one test never reach
        // the next.
        PaidAccounts.clear();
        OwnedPurchases.clear();
    }

    @Test
    public void unpaidUserSeesPlansAndACancelledPurchaseStoresNoTier() {
        Host host = upgrades("up1@example.com");
        assertEquals(MyUpgradesActivity.class, host.front().getClass());
        host.tap("my_upgrades_activity_join_star_yearly_button");
        assertEquals("Purchase cancelled", ShadowToast.getTextOfLatestToast());
        assertTrue(MembershipAccess.isNotUpgraded(host.front()));
        host.back();
        host.tap("menu_sync");
        assertFalse(host.find("my_data_sync_ad").isShown());
    }

    @Test
    public void endingAFreeTrialRemovesItInTheCloud() {
        PaidAccounts.trial("up2@example.com", 3);
        Host host = upgrades("up2@example.com");
        // The seeded 3 and the shown 11 add up to 14. The next test seeds 15, one past that, and
        // sees the trial expired.
        assertEquals("11 days left in your free trial", ((TextView) host.find("my_upgrades_pro_legacy_purchase_date")).getText().toString());
        host.tap("my_upgrades_end_trial");
        host.tap("End trial");
        host.waitMs(1000);
        assertFalse(MembershipAccess.isFreeTrialActive(host.front()));
        assertFalse(host.find("my_upgrades_end_trial").isShown());
    }

    @Test
    public void anExpiredTrialIsToldOnTheNextStart() {
        PaidAccounts.trial("up3@example.com", 15);
        Host host = upgrades("up3@example.com");
        // Relaunching puts the app through its start again, which is where the expired trial is
        // reported.
        host.launch();
        assertNotNull(host.find("Trial Expired"));
        host.tap("Upgrade Now");
        assertEquals(MyUpgradesActivity.class, host.front().getClass());
    }

    @Test
    public void aStorePurchaseIsRestoredVerifiedAndReconciled() {
        OwnedPurchases.add("star", "token-up4", "GPA.1234-5678");
        Host host = upgrades("up4@example.com");
        host.tap("my_upgrade_restore_purchases");
        // The restored purchase is listed by the order id it was seeded with. After reconciling
        // and going back, the membership reads Star, matching the purchase's "star" product.
        assertNotNull(host.find("id: GPA.1234-5678"));
        host.tap("Check with Google");
        host.tap("Reconcile");
        host.waitMs(1000);
        assertNotNull(host.find("Subscription updated"));
        host.tap("OK");
        host.back();
        host.waitMs(1000);
        assertEquals("Star", ((TextView) host.find("tv_current_membership")).getText().toString());
    }

    @Test
    public void premiumUsersGetTheHousePromo() {
        PaidAccounts.add("up6@example.com");
        Host host = upgrades("up6@example.com");
        host.back();
        host.tap("menu_sync");
        assertTrue(host.find("my_data_sync_ad").isShown());
    }
}
