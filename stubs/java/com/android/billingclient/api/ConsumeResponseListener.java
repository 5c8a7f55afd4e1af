/*
 * Stand-in for Google Play Billing 4.0.0's ConsumeResponseListener (see BillingClient in this folder).
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
