package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the store's billing client, which no registry serves in the version the shell is
 * written for; billing services are not rebuilt. It answers from its own state: connecting
 * succeeds unless a test made the service unavailable; details come for the ids in its catalogue,
 * which starts empty; the purchases list starts empty; a billing flow always ends unpaid
 * (USER_CANCELED, after launchBillingFlow has returned); a consume of a token it does not hold
 * fails. Only a test's own call (addProduct, addOwnedPurchase, setServiceAvailable) changes that.
 */
public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    private static final Map<String, String> catalogue = new LinkedHashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static boolean serviceAvailable = true;

    /** For tests only: the store lists this product at this price. */
    public static synchronized void addProduct(String sku, String price) {
        catalogue.put(sku, price);
    }

    /** For tests only: the store holds this purchase as owned. */
    public static synchronized void addOwnedPurchase(Purchase purchase) {
        owned.add(purchase);
    }

    /** For tests only: whether a connection to the store can be made. */
    public static synchronized void setServiceAvailable(boolean available) {
        serviceAvailable = available;
    }

    /** For tests only: back to the first state (empty catalogue, nothing owned, available). */
    public static synchronized void reset() {
        catalogue.clear();
        owned.clear();
        serviceAvailable = true;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds even with no listener set. The library's build throws then.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        synchronized (BillingClient.class) {
            ready = serviceAvailable;
        }
        if (ready)
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
        else
            stateListener.onBillingServiceDisconnected();
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * Answers before returning, on the caller's thread. The library answers later.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> details = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (String sku : params.getSkusList())
                if (catalogue.containsKey(sku))
                    details.add(new SkuDetails(sku, catalogue.get(sku)));
        }
        detailsListener.onSkuDetailsResponse(result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_UNAVAILABLE), details);
    }

    /**
     * skuType is ignored, so every owned purchase is listed whatever its type.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        synchronized (BillingClient.class) {
            return new Purchase.PurchasesResult(result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_UNAVAILABLE),
                    new ArrayList<>(owned));
        }
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The store's own screen would answer later; nobody pays here.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
            }
        });
        return result(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        boolean held = false;
        synchronized (BillingClient.class) {
            for (Purchase purchase : owned) {
                if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                    owned.remove(purchase);
                    held = true;
                    break;
                }
            }
        }
        consumeListener.onConsumeResponse(result(held ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED),
                params.getPurchaseToken());
    }
}
