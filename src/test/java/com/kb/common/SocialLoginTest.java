/*
 * Tests VK and Twitter sign-in with a local HttpServer on the loopback address, which answers the
 * VK users.get method and the Twitter OAuth token endpoints. startServer points both networks'
 * API_URL at that server. Each test calls socialLogin, opens the Browser activity from the started
 * intent, and feeds its WebViewClient the redirect the provider would produce. Results are read
 * from the engine calls SocialSetInfo and SocialNetworkChanged and from socialIsLoggedIn.
 */
package com.kb.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.kb.mob.R;
import com.kb.stubs.ShadowNative;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Social sign-in, against a stand-in server of the test's own on 127.0.0.1. */
public class SocialLoginTest extends ShellTestCase {

    private HttpServer server;
    /**
     * The base address with the port the system chose. It is also part of the signed URL and of
     * the photo URLs that users.get returns.
     */
    private String base;

    /**
     * Turns URLEncoder's form encoding into the percent-encoding OAuth signs with: spaces become
     * %20 and not +, * becomes %2A, and ~ stays literal. For example "a b*~" gives "a%20b%2A~".
     */
    private static String encode(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    /** True when the request carries a valid OAuth 1.0a HMAC-SHA1 signature. */
    private boolean signed(HttpExchange exchange, String tokenSecret) throws Exception {
        // A TreeMap keeps the parameters sorted by key, the order the signature base string needs.
        Map<String, String> params = new TreeMap<>();
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        // The header is split on ", " and each pair on its first '='; quotes are dropped and both
        // sides URL-decoded.
        for (String part : header.substring("OAuth ".length()).split(", ")) {
            String[] pair = part.split("=", 2);
            params.put(URLDecoder.decode(pair[0], "UTF-8"), URLDecoder.decode(pair[1].replace("\"", ""), "UTF-8"));
        }
        // The signature is taken out so it is not part of the text it signs.
        String signature = params.remove("oauth_signature");
        StringBuilder normalized = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet())
            normalized.append(normalized.length() > 0 ? "&" : "").append(encode(param.getKey())).append('=').append(encode(param.getValue()));
        // The base string is the method, the encoded full URL and the encoded parameter string,
        // joined by '&'. Only header parameters take part.
        String text = "POST&" + encode(base + exchange.getRequestURI().getPath()) + "&" + encode(normalized.toString());
        Mac mac = Mac.getInstance("HmacSHA1");
        // The key is the encoded consumer secret, '&', then the encoded token secret. On the
        // request-token step the token secret is empty, so the key ends with '&'.
        mac.init(new SecretKeySpec((encode("YOUR_TWITTER_CONSUMER_SECRET") + "&" + encode(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String expected = Base64.encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        return expected.equals(signature) && params.get("oauth_consumer_key").equals("YOUR_TWITTER_CONSUMER_KEY");
    }

    /**
     * Sends the body with its exact length and closes the exchange, which ends the response.
     */
    private static void answer(HttpExchange exchange, int status, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and binding to loopback keeps the server local.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Answers with a VK-style error unless access_token is "secret". Otherwise the user's last
        // name and photo follow the requested id, so user_ids=5 gives "User 5" and
        // base/photo/5.jpg.
        server.createContext("/method/users.get", exchange -> {
            Uri query = Uri.parse(exchange.getRequestURI().toString());
            String id = query.getQueryParameter("user_ids");
            if (!"secret".equals(query.getQueryParameter("access_token")))
                answer(exchange, 200, "{\"error\":{\"error_code\":5,\"error_msg\":\"User authorization failed\"}}");
            else answer(exchange, 200, "{\"response\":[{\"id\":" + id + ",\"first_name\":\"User\",\"last_name\":\"" + id
                    + "\",\"photo_100\":\"" + base + "/photo/" + id + ".jpg\"}]}");
        });
        server.createContext("/oauth/", exchange -> {
            try {
                // One context serves both steps. The request token must be signed with an empty
                // token secret, and the access step with the "request-secret" that the first
                // answer hands out.
                boolean request = exchange.getRequestURI().getPath().endsWith("request_token");
                if (!signed(exchange, request ? "" : "request-secret"))
                    answer(exchange, 401, "bad signature");
                else if (request)
                    answer(exchange, 200, "oauth_token=request-token&oauth_token_secret=request-secret&oauth_callback_confirmed=true");
                else
                    answer(exchange, 200, "oauth_token=access-token&oauth_token_secret=access-secret&user_id=99&screen_name=ann");
            } catch (Exception e) {
                // Any exception becomes a 500 carrying its text, so the client side fails instead
                // of waiting on an unanswered request.
                answer(exchange, 500, e.toString());
            }
        });
        server.start();
        // Set before any test logs in, so every request of both networks goes to the local server.
        SocialNetworkManager.VKNetwork.API_URL = base + "/method/";
        SocialNetworkManager.TwitterNetwork.API_URL = base + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Takes the next started activity's intent, checks its url extra, with the url as the failure
     * message, and starts Browser with that intent to reach its WebView.
     */
    private WebView openedBrowser(String expectedStart) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertTrue(intent.getStringExtra("url"), intent.getStringExtra("url").startsWith(expectedStart));
        Browser browser = Robolectric.buildActivity(Browser.class, intent).setup().get();
        return browser.findViewById(R.id.webview);
    }

    @Test
    public void vkSignsInFromTheRedirectPageWithTheUsersNameAndPhotoAndSignsOut() throws Exception {
        NativeManager.Instance.socialLogin(2);
        WebView page = openedBrowser("https://oauth.vk.com/authorize?client_id=");
        WebViewClient client = shadowOf(page).getWebViewClient();
        // A redirect carrying an error leaves the user signed out.
        client.onPageFinished(page, "https://oauth.vk.com/blank.html#error=access_denied&error_description=denied");
        assertFalse(NativeManager.Instance.socialIsLoggedIn(2));

        // A token the API refuses signs nobody in
        NativeManager.Instance.socialLogin(2);
        page = openedBrowser("https://oauth.vk.com/authorize?client_id=");
        // users.get refuses this token, so the network reports a change but sends no
        // SocialSetInfo.
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://oauth.vk.com/blank.html#access_token=forged&expires_in=0&user_id=5");
        assertEquals(2, await("SocialNetworkChanged").args[0]);
        assertFalse(NativeManager.Instance.socialIsLoggedIn(2));
        assertEquals(0, count("SocialSetInfo"));

        NativeManager.Instance.socialLogin(2);
        page = openedBrowser("https://oauth.vk.com/authorize?client_id=");
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://oauth.vk.com/blank.html#access_token=secret&expires_in=0&user_id=5");
        // The engine gets network, user id, first and last name joined by a space, and the photo
        // URL.
        assertEquals(Arrays.asList(2, "5", "User 5", base + "/photo/5.jpg"), Arrays.asList(await("SocialSetInfo").args));
        assertEquals(2, ShadowNative.await("SocialNetworkChanged", 2, 5000).args[0]);
        assertTrue(NativeManager.Instance.socialIsLoggedIn(2));
        // No log line may contain the access token.
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            assertFalse(item.msg, item.msg.contains("access_token=secret"));

        NativeManager.Instance.socialLogout(2);
        assertFalse(NativeManager.Instance.socialIsLoggedIn(2));
        // Signing out makes the third SocialNetworkChanged.
        ShadowNative.await("SocialNetworkChanged", 3, 5000);
    }

    @Test
    public void twitterSignsARequestTokenThenTradesTheVerifierForTheUser() throws Exception {
        NativeManager.Instance.socialLogin(3);
        String[] url = new String[1];
        // The request token is fetched off the main thread, so the test waits for the started
        // intent. It uses peek, which leaves the intent for openedBrowser to take.
        waitUntil("the sign-in page", () -> {
            Intent intent = shadowOf(app).peekNextStartedActivity();
            return intent != null && (url[0] = intent.getStringExtra("url")) != null;
        });
        assertEquals(base + "/oauth/authenticate?oauth_token=request-token", url[0]);
        WebView page = openedBrowser(base);
        WebViewClient client = shadowOf(page).getWebViewClient();

        // A denied callback reports a change and leaves the user signed out.
        client.shouldOverrideUrlLoading(page, "backgammonmasters://twitter?denied=request-token");
        assertEquals(3, await("SocialNetworkChanged").args[0]);
        assertFalse(NativeManager.Instance.socialIsLoggedIn(3));

        // The verifier callback makes a signed access-token request. The server answers with
        // user_id 99 and screen_name ann, and the photo argument comes out empty.
        client.shouldOverrideUrlLoading(page, "backgammonmasters://twitter?oauth_token=request-token&oauth_verifier=verifier");
        assertEquals(Arrays.asList(3, "99", "ann", ""), Arrays.asList(await("SocialSetInfo").args));
        ShadowNative.await("SocialNetworkChanged", 2, 5000);
        assertTrue(NativeManager.Instance.socialIsLoggedIn(3));
    }
}
