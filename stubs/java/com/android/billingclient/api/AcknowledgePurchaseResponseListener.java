/*
 * Stand-in for Google Play Billing 4.0.0's AcknowledgePurchaseResponseListener (see BillingClient in this folder).
 */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
