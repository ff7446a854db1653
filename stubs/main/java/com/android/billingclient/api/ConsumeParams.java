package com.android.billingclient.api;

/* STAND-IN for the store's billing library, which no registry serves in the version the shell is
 * written for; billing services are not rebuilt. See BillingClient. */
public class ConsumeParams {
    /**
     * A missing token gives null here, while the library's build() throws.
     */
    private final String purchaseToken;

    private ConsumeParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String purchaseToken;

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public ConsumeParams build() {
            return new ConsumeParams(purchaseToken);
        }
    }
}
