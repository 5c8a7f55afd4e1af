/*
 * Declares the operations a billing implementation provides: setup and shutdown, item availability
 * queries, purchases launched from a fragment or an activity, and forwarding of activity results.
 */
package com.elvalio.kit.commerce;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

public interface DigifitBillingManager {

    /**
     * Item type values passed to makePurchase to tell one-time purchases from subscriptions.
     */
    String ITEM_TYPE_INAPP = "inapp";
    String ITEM_TYPE_SUBSCRIPTION = "subs";

    void setup();
    void queryPurchasableItems();
    void shutdown();
    boolean handleActivityResult(int requestCode, int resultCode, Intent data);
    boolean isItemAvailable(String sku);
    void makePurchase(final Fragment fragment, final String sku, final String itemType, final String userIDsha256);
    void makePurchase(final Activity activity, final String sku, final String itemType, final String userIDsha256);
    void setBillingListener(DigifitBillingListener listener);
    void setBillingActivity(Activity activity);
}
