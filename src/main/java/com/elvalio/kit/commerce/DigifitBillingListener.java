/*
 * Callbacks through which a billing implementation reports setup, inventory query and purchase
 * outcomes back to its client.
 */
package com.elvalio.kit.commerce;

import com.elvalio.billing.v3.Inventory;

public interface DigifitBillingListener {
    void onSetupBillingComplete(boolean success, String s);

    void onQueryInventoryComplete(Inventory inv);

    void onPurchaseFailed(String sku);

    void onPurchaseCancelled(String sku);

    void onPurchaseComplete(String sku, String token);
}
