/*
 * Picks the SKU list for a billing query by item type, using BillingManager's static product
 * lists.
 */
package com.elvalio.billing;

import com.android.billingclient.api.BillingClient;

import java.util.List;

public final class BillingConstants {
    private BillingConstants() {
    }

    static List<String> getSkuList(String itemType) {
        // Any type other than INAPP, SUBS included, gets the subscription list.
        if (itemType.equals(BillingClient.SkuType.INAPP)) {
            return BillingManager.getInAppLegacyItemList();
        } else {
            return BillingManager.getSubscriptionItemList();
        }
    }
}
