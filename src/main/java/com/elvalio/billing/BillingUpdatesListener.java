/*
 * Receives BillingManager's results. Most calls are posted to the main looper, but onBillingError
 * for billing-unavailable or developer errors, and onRestoreError for codes other than OK or
 * ERROR, arrive directly on the billing callback thread.
 */
package com.elvalio.billing;

import com.android.billingclient.api.Purchase;
import com.elvalio.billing.v3.Inventory;

import java.util.List;

/**
 * Callbacks sent to the user of the Billing Manager
 */

public interface BillingUpdatesListener {
    void onQueryInventoryComplete(Inventory inventory);

    void subscriptionSupported(boolean isSubscriptionSupported);

    void onBillingError(String errorMessage, int responseCode);

    void onPurchaseCancelled();

    void onPurchaseComplete(String sku, String purchaseToken, String orderId);

    void onSetupBillingComplete();

    void onRestoreCompleted(List<Purchase> purchases);

    void onRestoreError(String errorMessage, int responseCode);
}
