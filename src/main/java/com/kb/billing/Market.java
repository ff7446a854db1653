/*
 * Connects native game code to Google Play Billing: it connects the BillingClient on demand, loads
 * product prices, launches purchases, verifies and consumes them, and reports each outcome to
 * Native by queuing a Runnable on Backgammon.mGLView when that view exists. Every billing request
 * goes through executeServiceRequest, which runs it at once when connected or after a successful
 * startConnection. Fresh purchases and the owned-items query both reach onPurchasesUpdated and
 * handlePurchase, which fill the shared mPurchases list that consumeAsync later searches by token.
 * mPurchasingSku allows one purchase at a time; purchase sets it and onPurchasesUpdated clears it.
 */
package com.kb.billing;

import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.kb.common.Backgammon;
import com.kb.common.Native;
import com.kb.common.NativeManager;
import com.kb.common.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Registered as the BillingClient's PurchasesUpdatedListener in the constructor, so results of the
 * Play purchase flow arrive in onPurchasesUpdated.
 */
public class Market implements PurchasesUpdatedListener {
    private final static String TAG = "MARKET";

    public static Market Instance;

    private final static String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    /**
     * SKU fragments for items that are consumed after purchase; handlePurchase matches them as
     * substrings, so a SKU such as item_140 also counts as consumable because it contains item_14.
     */
    static private final String[] consumableItems = {
            "item_14", "item_15", "item_16", "item_17", "item_18",

            "item_34", "item_35", "item_36", "item_37", "item_38",

            "item_50"
    };

    /**
     * Held in mBillingClientResponseCode until the first setup callback replaces it with a real
     * response code.
     */
    public static final int BILLING_MANAGER_NOT_INITIALIZED = -1;

    private BillingClient mBillingClient;
    /**
     * Set true only by an OK setup callback and false on disconnect; executeServiceRequest reads
     * it to decide whether to connect first.
     */
    private boolean mIsServiceConnected;

    private int mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;

    /**
     * Tokens already passed to consumeAsync, created on first use, so a repeated token is skipped
     * rather than consumed twice.
     */
    private Set<String> mTokensToBeConsumed;
    private HashMap<String, Purchase> mConsumingPurchase;

    /**
     * Purchases that passed the signature check; consumeAsync consumes only tokens found here, and
     * its listener reads the SKU, JSON and order id back from the matching entry.
     */
    private final List<Purchase> mPurchases = new ArrayList<>();

    /**
     * SKU of the purchase in progress, or empty when none; a non-empty value makes purchase ignore
     * new requests and lets onPurchasesUpdated report a failure for that SKU.
     */
    private String mPurchasingSku = "";

    public Market() {
        // The client is only built here; the connection is made later by startServiceConnection.
        mBillingClient = BillingClient.newBuilder(Utils.context)
                .enablePendingPurchases()
                .setListener(this).build();
    }

    @Override
    public void onPurchasesUpdated(final BillingResult resultCode, List<Purchase> purchases) {
        Log.i(TAG, "Purchases updated. Count: " + ((purchases != null) ? purchases.size() : 0) + " ResultCode: " +
                resultCode);
        // On OK every purchase goes to handlePurchase; on any other code a failure is reported
        // only while a purchase started by purchase() is pending, with the cancel flag true only
        // for USER_CANCELED.
        if (resultCode.getResponseCode() == BillingResponseCode.OK) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (Backgammon.mGLView != null && mPurchasingSku.length() > 0) {
            // Captured now because mPurchasingSku is reset before the event runs
            final String failedSku = mPurchasingSku;
            Backgammon.mGLView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    Native.ItemFailed(NativeManager.Instance, failedSku, resultCode.getResponseCode() == BillingResponseCode.USER_CANCELED);
                }
            });
        }
        // Cleared for every result, including the OK replay from onQueryPurchasesFinished, so a
        // new purchase can start.
        mPurchasingSku = "";
    }

    /**
     * Once connected, issues an asynchronous price query for skuList and then a synchronous query
     * of owned in-app purchases; the owned-items query does not wait for the price callback.
     */
    private void setupBillingAsync(final List<String> skuList) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                final SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(SkuType.INAPP);
                mBillingClient.querySkuDetailsAsync(params.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult responseCode, List<SkuDetails> skuDetailsList) {
                                // A non-OK price response sends one unavailable message to native
                                // code and skips the product list.
                                if (responseCode.getResponseCode() != BillingResponseCode.OK) {
                                    if (Backgammon.mGLView != null) {
                                        Backgammon.mGLView.queueEvent(new Runnable() {
                                            @Override
                                            public void run() {
                                                Native.UnavailablePurchases(NativeManager.Instance, "Oops! The Market is unavailable. What is the matter?");
                                            }
                                        });
                                    }
                                    return;
                                }

                                // Builds sku;price# records with a trailing #, e.g. item_14 at
                                // 0.99 and item_15 at 1.99 give item_14;0.99#item_15;1.99#.
                                String productDetails = "";
                                for(SkuDetails details : skuDetailsList) {
                                    Log.d(TAG, "Sku: " + details.getSku() + " price: " + details.getPrice());
                                    productDetails = productDetails + details.getSku() + ";" + details.getPrice().replace(' ', ' ') + "#";
                                }
                                if (Backgammon.mGLView != null) {
                                    // Copied into an effectively final local so the Runnable can
                                    // capture it.
                                    String finalProductDetails = productDetails;
                                    Backgammon.mGLView.queueEvent(new Runnable() {
                                        @Override
                                        public void run() {
                                            Native.LoadedProducts(NativeManager.Instance, finalProductDetails);
                                        }
                                    });
                                }
                            }
                        });

                Log.d(TAG, "Setup successful. Querying inventory.");
                final long time = System.currentTimeMillis();
                // Runs on the current thread; its result goes to onQueryPurchasesFinished, which
                // replays owned purchases through onPurchasesUpdated.
                Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(SkuType.INAPP);
                final long delta = System.currentTimeMillis() - time;
                Log.i(TAG, "Querying purchases elapsed time: " + delta + "ms");
                onQueryPurchasesFinished(purchasesResult);
            }
        });
    }

    /**
     * Looks up the details of one SKU and launches the Play purchase flow with them; the outcome
     * arrives later in onPurchasesUpdated.
     */
    public void initiatePurchaseFlow(final String skuId) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Launching in-app purchase flow." + skuId);
                List<String> skuList = new ArrayList<> ();
                skuList.add(skuId);
                final SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(SkuType.INAPP);
                mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult responseCode, List<SkuDetails> skuDetailsList) {
                        // An empty list or a non-OK response ends the flow without any callback to
                        // native code.
                        if (skuDetailsList.size() == 0) {
                            return;
                        }

                        if (responseCode.getResponseCode() != BillingResponseCode.OK) {
                            return;
                        }

                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetailsList.get(0))
                                .build();

                        mBillingClient.launchBillingFlow(Utils.context, flowParams);

                        // ItemPurchasing is queued right after the launch call, before the user
                        // has finished the flow.
                        if (Backgammon.mGLView != null) {
                            Backgammon.mGLView.queueEvent(new Runnable() {
                                @Override
                                public void run() {
                                    Native.ItemPurchasing(NativeManager.Instance);
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Consumes a purchase token at most once, then reports the consumed item to native code as
     * GoldPurchased.
     */
    public void consumeAsync(final String purchaseToken) {
        if (mTokensToBeConsumed == null) {
            mTokensToBeConsumed = new HashSet<>();
        } else if (mTokensToBeConsumed.contains(purchaseToken)) {
            Log.i(TAG, "Token was already scheduled to be consumed - skipping...");
            return;
        }
        mTokensToBeConsumed.add(purchaseToken);

        // Generating Consume Response listener
        final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult responseCode, String purchaseToken) {
                // A failed consume shows a toast with the token and reports nothing to native
                // code.
                if (responseCode.getResponseCode() != BillingResponseCode.OK) {
                    String message = "Unavailable consume the purchase with a token " + purchaseToken;
                    Toast.makeText(Utils.context, message, Toast.LENGTH_LONG).show();
                    return;
                }
                Purchase purchase = null;
                // The listener finds the purchase again by token in mPurchases; if no entry
                // matches, nothing is reported.
                for (Purchase item : mPurchases) {
                    if (item.getPurchaseToken().equals(purchaseToken)) {
                        purchase = item;
                        break;
                    }
                }
                if (purchase == null) {
                    return;
                }
                final String purchasedItem = purchase.getSku();
                // Original JSON and signature are joined with | so native code receives both in
                // one string.
                final String purchaseJSON = purchase.getOriginalJson() + "|" + purchase.getSignature();
                final String purchaseOrderId = purchase.getOrderId();
                if (Backgammon.mGLView != null) {
                    Backgammon.mGLView.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            Native.GoldPurchased(NativeManager.Instance, purchasedItem, purchaseJSON, purchaseOrderId);
                        }
                    });
                }
            }
        };

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // Only tokens of purchases still held in mPurchases, and so already
                // signature-checked, are sent to the billing client.
                boolean ok = false;
                for (Purchase item : mPurchases) {
                    if (item.getPurchaseToken().equals(purchaseToken)) {
                        ok = true;
                        break;
                    }
                }
                if (ok) {
                    ConsumeParams params =
                            ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
                    mBillingClient.consumeAsync(params, onConsumeListener);
                }
            }
        });
    }

    /**
     * Rebuilds mPurchases from the owned-items query by clearing it and replaying the list as an
     * OK update; a null client, as after Destroy, or a bad code leaves the list untouched.
     */
    private void onQueryPurchasesFinished(Purchase.PurchasesResult result) {
        // Have we been disposed of in the meantime? If so, or bad result code, then quit
        if (mBillingClient == null || result.getResponseCode() != BillingResponseCode.OK) {
            Log.w(TAG, "Billing client was null or result code (" + result.getResponseCode()
                    + ") was bad - quitting");
            return;
        }

        Log.d(TAG, "Query inventory was successful.");

        mPurchases.clear();
        // Owned purchases take the same path as fresh ones, so owned non-consumables are reported
        // via ItemPurchased again and owned consumables are consumed.
        onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(), result.getPurchasesList());
    }

    /**
     * Drops purchases whose signature fails, records the rest in mPurchases, then either consumes
     * them or reports them as purchased.
     */
    private void handlePurchase(final Purchase purchase) {
        if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
            Log.i(TAG, "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
            return;
        }

        Log.d(TAG, "Got a verified purchase: " + purchase);

        // Added before consumeAsync because the consume step looks the token up in mPurchases.
        mPurchases.add(purchase);
        final String loadedSku = purchase.getSku();

        boolean consumables = false;
        for (String sku : consumableItems) {
            if (loadedSku.contains(sku)) {
                consumables = true;
                break;
            }
        }
        // Consumables return here; native code hears of them later from the consume listener as
        // GoldPurchased rather than ItemPurchased.
        if (consumables) {
            consumeAsync(purchase.getPurchaseToken());
            return;
        }

        if (Backgammon.mGLView != null) {
            Backgammon.mGLView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    Native.ItemPurchased(NativeManager.Instance, purchase.getSku());
                }
            });
        }
    }

    /**
     * Verifies that the purchase was signed correctly for this developer's public key.
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        // An IOException from Security counts as an invalid signature, so handlePurchase skips the
        // purchase.
        try {
            return Security.verifyPurchase(base64EncodedPublicKey, signedData, signature);
        } catch (IOException e) {
            Log.e(TAG, "Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }

    /**
     * Connects the client and runs executeOnSuccess only on an OK setup; for any other code the
     * request is dropped and only the response code is stored.
     */
    private void startServiceConnection(final Runnable executeOnSuccess) {
        Log.d(TAG, "start connection");

        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "Setup finished. Response code: " + billingResult.getResponseCode());

                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
                // Stored after executeOnSuccess has run, so that request still sees the previous
                // value.
                mBillingClientResponseCode = billingResult.getResponseCode();
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A lost connection clears the flag so the next executeServiceRequest reconnects,
                // and native code is told the market is unavailable.
                mIsServiceConnected = false;
                Log.d(TAG, "Setup failed.");

                if (Backgammon.mGLView != null) {
                    Backgammon.mGLView.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            Native.UnavailablePurchases(NativeManager.Instance, "Oops! The Market is unavailable. What is the matter?");
                        }
                    });
                }
            }
        });
    }

    /**
     * Gate for every billing call in this class: when connected the request runs on the caller's
     * thread, otherwise it runs later inside the setup callback.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            startServiceConnection(runnable);
        }
    }

    public void Start() {
    }
    public void Stop() {
    }
    /**
     * Ends the connection and nulls the client only when it is ready; once null,
     * onQueryPurchasesFinished quits on its null check.
     */
    public void Destroy() {

        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }
    /**
     * Takes SKUs joined by ';', e.g. item_14;item_15 becomes [item_14, item_15], and starts the
     * connection, the price load and the owned-items query.
     */
    public void loadSkus(String skuList) {
        Log.d(TAG, "Starting setup.");
        setupBillingAsync(Arrays.asList(skuList.split(";")));
    }

    public void purchase(String sku)
    {
        // Ignores the call while another purchase is pending; onPurchasesUpdated releases this
        // guard.
        if (mPurchasingSku.length() > 0)
            return;

        mPurchasingSku = sku;
        initiatePurchaseFlow(sku);
    }
}
