package com.android.billingclient.api;

import java.util.List;

/* STAND-IN for the store's billing library, which no registry serves in the version the shell is
 * written for; billing services are not rebuilt. See BillingClient. */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
