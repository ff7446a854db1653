package com.android.billingclient.api;

/* STAND-IN for the store's billing library, which no registry serves in the version the shell is
 * written for; billing services are not rebuilt. See BillingClient. */
public class BillingFlowParams {

    public static Builder newBuilder() {
        return new Builder();
    }

    /** The store's flow never completes here, so what is bought is not kept. */
    public static class Builder {
        public Builder setSkuDetails(SkuDetails skuDetails) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }
}
