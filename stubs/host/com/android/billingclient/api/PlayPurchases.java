/*
 * Stand-in for the Google Play Developer API's purchase lookup, which the app's cloud calls to
 * verify a store receipt. It answers from the purchases the billing stand-in holds (see
 * BillingClient in stubs/java): a receipt is valid only if that store issued it.
 */
package com.android.billingclient.api;

public final class PlayPurchases {

    private PlayPurchases() {
    }

    /** The purchase with this order id or purchase token, or null if the store issued none. */
    public static Purchase find(String receipt) {
        synchronized (BillingClient.ownedPurchases) {
            for (Purchase purchase : BillingClient.ownedPurchases) {
                if (purchase.getOrderId().equals(receipt) || purchase.getPurchaseToken().equals(receipt)) {
                    return purchase;
                }
            }
        }
        return null;
    }
}
