package com.android.billingclient.api;

/** Test code only: lets the billing stand-in own a purchased subscription, or none again. */
public final class OwnedPurchases {

    private OwnedPurchases() {
    }

    public static void add(String sku, String purchaseToken, String orderId) {
        BillingClient.ownedPurchases.add(new Purchase(BillingClient.SkuType.SUBS, sku, purchaseToken, orderId, Purchase.PurchaseState.PURCHASED));
    }

    public static void clear() {
        BillingClient.ownedPurchases.clear();
    }
}
