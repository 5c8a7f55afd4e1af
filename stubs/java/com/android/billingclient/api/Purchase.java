/*
 * Stand-in for Google Play Billing 4.0.0's Purchase (see BillingClient in this folder). Only test
 * code in this package creates one.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Purchase {

    public interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    final String type;
    private final String sku;
    private final String purchaseToken;
    private final String orderId;
    private final int purchaseState;

    Purchase(String type, String sku, String purchaseToken, String orderId, int purchaseState) {
        this.type = type;
        this.sku = sku;
        this.purchaseToken = purchaseToken;
        this.orderId = orderId;
        this.purchaseState = purchaseState;
    }

    /**
     * The list always holds this one SKU, where Play Billing's lists every SKU in the purchase.
     */
    public ArrayList<String> getSkus() {
        return new ArrayList<>(Collections.singletonList(sku));
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOrderId() {
        return orderId;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    @Override
    public String toString() {
        // Shows SKU, order and state here, where Play Billing's shows the purchase JSON.
        return "Purchase " + sku + " order " + orderId + " state " + purchaseState;
    }

    public static class PurchasesResult {
        private final List<Purchase> purchasesList;

        PurchasesResult(List<Purchase> purchasesList) {
            this.purchasesList = purchasesList;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
