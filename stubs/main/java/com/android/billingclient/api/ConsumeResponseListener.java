package com.android.billingclient.api;

/* STAND-IN for the store's billing library, which no registry serves in the version the shell is
 * written for; billing services are not rebuilt. See BillingClient. */
public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
