/*
 * Drives purchases through NativeManager and BillingClient, then checks what reaches the engine by
 * waiting on and counting the native calls ShellTestCase records. Loaded products come back as one
 * string, a second purchase request during the first one launches nothing, and an owned purchase
 * whose signature fails is refused with a log line. Security.verifyPurchase is tested directly
 * against an RSA key pair generated in the test.
 */
package com.kb.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.kb.common.NativeManager;
import com.kb.common.ShellTestCase;
import com.kb.stubs.ShadowNative;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;

/** Purchases, through the billing service's stand-in. */
public class PurchasesTest extends ShellTestCase {

    @Test
    public void productsLoadWithTheirPricesOrTheMarketIsUnavailable() throws Exception {
        BillingClient.addProduct("item_14", "$0.99");
        BillingClient.addProduct("item_15", "$1.99");
        NativeManager.Instance.loadProducts("item_14;item_15");
        // Each product becomes id;price followed by #, in the order requested, so two products
        // give exactly this string.
        assertEquals("item_14;$0.99#item_15;$1.99#", await("LoadedProducts").args[0]);

        Market.Instance = new Market();
        BillingClient.setServiceAvailable(false);
        // With the service unavailable, this load must report UnavailablePurchases and add no
        // second LoadedProducts.
        NativeManager.Instance.loadProducts("item_14");
        await("UnavailablePurchases");
        assertEquals(1, count("LoadedProducts"));
    }

    @Test
    public void aPurchaseIsLaunchedOnceAndEndsUnpaid() throws Exception {
        BillingClient.addProduct("item_50", "$4.99");
        NativeManager.Instance.addPurchase("item_50");
        // The second request comes while the first is still under way, and the counts below allow
        // only one launch and one failure.
        NativeManager.Instance.addPurchase("item_50");
        await("ItemPurchasing");
        // Idling the main looper lets the launched purchase end. It must report ItemFailed with
        // the product id and true.
        idleMain();
        ShadowNative.Call failed = await("ItemFailed");
        assertEquals(Arrays.asList("item_50", true), Arrays.asList(failed.args));
        assertEquals(1, count("ItemPurchasing"));
        assertEquals(1, count("ItemFailed"));
    }

    @Test
    public void anOwnedPurchaseIsRefusedByTheSignatureCheck() throws Exception {
        BillingClient.addProduct("item_14", "$0.99");
        BillingClient.addOwnedPurchase(new Purchase("item_14", "token-1", "order-1",
                "{\"productId\":\"item_14\"}", Base64.encodeToString(new byte[256], Base64.NO_WRAP)));
        NativeManager.Instance.loadProducts("item_14");
        await("LoadedProducts");
        idleMain();
        // The pause gives the owned purchase's check time to log. Once the signature is refused,
        // neither ItemPurchased nor GoldPurchased may follow.
        Thread.sleep(200);
        assertTrue(ShadowLog.getLogsForTag("MARKET").stream().anyMatch(log -> log.msg.contains("signature is bad")));
        assertEquals(0, count("ItemPurchased"));
        assertEquals(0, count("GoldPurchased"));
    }

    @Test
    public void securityAcceptsOnlyTheKeysOwnSignatureOfTheText() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        String publicKey = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP);
        String json = "{\"orderId\":\"1\",\"productId\":\"item_14\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(json.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);

        // verifyPurchase takes a Base64 X.509 public key, the purchase JSON and a Base64
        // SHA1withRSA signature. Only the exact signed text verifies; a changed product id or an
        // empty signature gives false.
        assertTrue(Security.verifyPurchase(publicKey, json, signature));
        assertFalse(Security.verifyPurchase(publicKey, json.replace("14", "15"), signature));
        assertFalse(Security.verifyPurchase(publicKey, json, ""));
        try {
            // A key string that is not Base64 must throw IOException instead of returning false.
            Security.verifyPurchase("YOUR_BASE64_ENCODED_PUBLIC_KEY", json, signature);
            fail("a key that is not Base64 was accepted");
        } catch (IOException expected) {
        }
    }
}
