/*
 * Signs in to social networks and reports the result to the core. One object per network is kept,
 * keyed by id (VK 2, Twitter 3); Login, Logout and IsLoggedIn look one up, and do nothing or give
 * false for any other id. login() opens a page through NativeManager.openURL, and
 * loginSuccessfully or authenticatedSuccessful is then called with what the page returned; that
 * call fetches the rest through NetProcessor, sets token, and reports through signedIn. Every
 * failure path calls changed() so the core re-reads the state. For Twitter, login() must run
 * before authenticatedSuccessful, because it stores the request secret used to sign the second
 * request.
 */
package com.kb.common;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

/**
 * Signs in to the social networks through the Browser screen and tells the core who signed in.
 * VK (2) uses the OAuth token flow; Twitter (3) uses OAuth 1.0a.
 */
public class SocialNetworkManager {
    private static final String TAG = "SocialNetworkManager";

    /**
     * Starts null; this class never assigns it.
     */
    public static SocialNetworkManager Instance;

    private final Map<Integer, BaseSocialNetwork> mNetworks = new HashMap<>();

    public SocialNetworkManager() {
        mNetworks.put(VKNetwork.ID, new VKNetwork());
        mNetworks.put(TwitterNetwork.ID, new TwitterNetwork());
    }

    /**
     * True when a network handled the result; neither sign-in flow uses one.
     */
    public boolean activityResult(int requestCode, int resultCode, Intent data) {
        // Always false, so the caller must handle the result on its own.
        return false;
    }

    public void Login(int id) {
        BaseSocialNetwork network = GetNetwork(id);
        if (network != null)
            network.login();
    }

    public void Logout(int id) {
        BaseSocialNetwork network = GetNetwork(id);
        if (network != null)
            network.logout();
    }

    public boolean IsLoggedIn(int id) {
        BaseSocialNetwork network = GetNetwork(id);
        // Signed in means only that token is set; for VK that happens only after the user's
        // details have been read.
        return network != null && network.token != null;
    }

    public BaseSocialNetwork GetNetwork(int id) {
        return mNetworks.get(id);
    }

    public abstract static class BaseSocialNetwork {
        private final int mId;
        /** Set while signed in. */
        volatile String token = null;

        BaseSocialNetwork(int id) {
            mId = id;
        }

        abstract void login();

        void logout() {
            // Sign-out is local: the token is dropped and the core is told, and no request goes to
            // the network.
            token = null;
            changed();
        }

        void changed() {
            // Nothing reaches the core while mGLView is null; otherwise the call is queued on
            // mGLView's event queue instead of being made directly.
            if (Backgammon.mGLView != null) {
                Backgammon.mGLView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        Native.SocialNetworkChanged(NativeManager.Instance, mId);
                    }
                });
            }
        }

        void signedIn(final String userId, final String name, final String avatar) {
            if (Backgammon.mGLView != null) {
                // SocialSetInfo is queued before the change notice in changed(), so the details
                // arrive before the core is told something changed.
                Backgammon.mGLView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        Native.SocialSetInfo(NativeManager.Instance, mId, userId, name, avatar);
                    }
                });
            }
            changed();
        }
    }

    public static class VKNetwork extends BaseSocialNetwork {
        static final int ID = 2;
        private static final String APP_ID = "YOUR_VK_APP_ID";
        private static final String API_VERSION = "5.131";
        /** Where the sign-in page and the API are; a run or test may point them elsewhere. */
        public static String AUTHORIZE_URL = "https://oauth.vk.com/authorize";
        public static String API_URL = "https://api.vk.com/method/";

        VKNetwork() {
            super(ID);
        }

        @Override
        void login() {
            // Browser watches for the blank page that carries the token
            NativeManager.Instance.openURL(AUTHORIZE_URL + "?client_id=" + APP_ID + "&display=mobile&scope=offline&response_type=token"
                    + "&redirect_uri=" + Uri.encode("https://oauth.vk.com/blank.html") + "&v=" + API_VERSION);
        }

        /**
         * Asks the API for the user's name and photo; the token is kept once the user is read.
         */
        public void loginSuccessfully(final String accessToken, final String userId) {
            // Both values are URL-encoded, because they travel as query parameters.
            NetProcessor.Instance.sendUrlWithDelegate(API_URL + "users.get?fields=photo_100&user_ids=" + Uri.encode(userId)
                            + "&access_token=" + Uri.encode(accessToken) + "&v=" + API_VERSION, null, null,
                    new NetProcessor.INetProcessorDelegate() {
                        @Override
                        public void requestComplete(NetProcessor.NetRequest request) {
                            try {
                                // Reads response[0]; a missing key or a body that is not JSON
                                // throws, and is caught below as a failure.
                                JSONObject user = new JSONObject(new String(request.responseData, "UTF-8"))
                                        .getJSONArray("response").getJSONObject(0);
                                // The token is stored only once the user has been read, so a
                                // failed lookup leaves IsLoggedIn false.
                                token = accessToken;
                                // trim removes the joining space when a name part is empty.
                                // Example: "Ann" and "" give "Ann", not "Ann ".
                                signedIn(userId, (user.optString("first_name") + " " + user.optString("last_name")).trim(),
                                        user.optString("photo_100"));
                            } catch (Exception e) {
                                Log.e(TAG, "VK user not read", e);
                                changed();
                            }
                        }

                        @Override
                        public void requestFailed(NetProcessor.NetRequest request, int statusCode) {
                            Log.e(TAG, "VK user request failed: " + statusCode);
                            changed();
                        }
                    });
        }
    }

    public static class TwitterNetwork extends BaseSocialNetwork {
        static final int ID = 3;
        private static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
        private static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
        private static final String CALLBACK = "backgammonmasters://twitter";
        /** Where the API is; a run or test may point it elsewhere. */
        public static String API_URL = "https://api.twitter.com/";

        /**
         * Set by the request-token reply in login() and used to sign the access-token request;
         * until then it is "".
         */
        private String mRequestSecret = "";

        TwitterNetwork() {
            super(ID);
        }

        @Override
        void login() {
            // A TreeMap keeps the parameters sorted by key, the order the OAuth 1.0a signature
            // base needs, and post() builds both the signature and the header by walking it.
            Map<String, String> params = new TreeMap<>();
            params.put("oauth_callback", CALLBACK);
            post("oauth/request_token", params, null, new Reply() {
                @Override
                void received(Map<String, String> answer) {
                    // The request secret is kept, because it becomes half of the signing key for
                    // the access-token request.
                    mRequestSecret = answer.get("oauth_token_secret");
                    NativeManager.Instance.openURL(API_URL + "oauth/authenticate?oauth_token=" + Uri.encode(answer.get("oauth_token")));
                }
            });
        }

        /**
         * The end of the browser flow: with a token and verifier, they are traded for the access
         * token; without (refused), nobody is signed in.
         */
        public void authenticatedSuccessful(String oauthToken, String oauthVerifier) {
            // The browser is closed first, whether or not sign-in succeeded.
            if (Browser.Instance != null)
                Browser.Instance.close();
            if (oauthToken == null || oauthVerifier == null) {
                changed();
                return;
            }
            Map<String, String> params = new TreeMap<>();
            params.put("oauth_token", oauthToken);
            params.put("oauth_verifier", oauthVerifier);
            // Signed with the request secret that login() kept.
            post("oauth/access_token", params, mRequestSecret, new Reply() {
                @Override
                void received(Map<String, String> answer) {
                    token = answer.get("oauth_token");
                    // This reply carries no avatar, so "" is passed.
                    signedIn(answer.get("user_id"), answer.get("screen_name"), "");
                }
            });
        }

        abstract class Reply implements NetProcessor.INetProcessorDelegate {
            abstract void received(Map<String, String> answer);

            @Override
            public void requestComplete(NetProcessor.NetRequest request) {
                Map<String, String> answer = new HashMap<>();
                // The body is form-encoded. Example: "oauth_token=a&user_id=7" gives two entries;
                // a pair without '=', or with an empty key, is skipped.
                for (String pair : new String(request.responseData).split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0)
                        answer.put(pair.substring(0, eq), Uri.decode(pair.substring(eq + 1)));
                }
                // Both Twitter steps must return oauth_token, so an answer without one counts as a
                // failure.
                if (answer.get("oauth_token") == null) {
                    Log.e(TAG, "Twitter answered without a token");
                    changed();
                    return;
                }
                received(answer);
            }

            @Override
            public void requestFailed(NetProcessor.NetRequest request, int statusCode) {
                Log.e(TAG, "Twitter request failed: " + statusCode);
                changed();
            }
        }

        /**
         * POSTs to the API with the OAuth 1.0a Authorization header, signed HMAC-SHA1 with the
         * consumer secret and tokenSecret.
         */
        private void post(String path, Map<String, String> params, String tokenSecret, Reply reply) {
            String url = API_URL + path;
            // The OAuth fields are added to the caller's map, so they are both signed and sent in
            // the header.
            params.put("oauth_consumer_key", CONSUMER_KEY);
            params.put("oauth_nonce", Utils.getRandomString(32));
            params.put("oauth_signature_method", "HMAC-SHA1");
            params.put("oauth_timestamp", Utils.getTimestamp());
            params.put("oauth_version", "1.0");
            try {
                StringBuilder signed = new StringBuilder();
                for (Map.Entry<String, String> param : params.entrySet())
                    signed.append(signed.length() > 0 ? "&" : "").append(encode(param.getKey())).append('=').append(encode(param.getValue()));
                // The signature base is the method, the encoded URL and the encoded parameter
                // string, joined by '&'; the parameter string is therefore encoded twice.
                String base = "POST&" + encode(url) + "&" + encode(signed.toString());
                // With no token secret the key ends in '&', as in the request-token step.
                String key = encode(CONSUMER_SECRET) + "&" + (tokenSecret == null ? "" : encode(tokenSecret));
                // hmacSha1 ends its Base64 with a line break, which a header cannot carry
                params.put("oauth_signature", Utils.hmacSha1(base, key).trim());

                StringBuilder header = new StringBuilder("OAuth ");
                // "OAuth " is six characters long, so the first entry gets no leading comma. The
                // map now also holds oauth_signature, so the header carries every parameter.
                for (Map.Entry<String, String> param : params.entrySet())
                    header.append(header.length() > 6 ? ", " : "").append(encode(param.getKey())).append("=\"").append(encode(param.getValue())).append('"');
                // The body is empty, and every parameter travels in the Authorization header.
                NetProcessor.Instance.postUrlWithDelegate(url, new Header[]{new BasicHeader("Authorization", header.toString())},
                        new byte[0], null, reply);
            } catch (Exception e) {
                Log.e(TAG, "Twitter request not signed", e);
                changed();
            }
        }

        /** Percent-encoding as OAuth 1.0a asks (RFC 3986). */
        private static String encode(String value) throws UnsupportedEncodingException {
            // URLEncoder uses form encoding, so its output is adjusted. Example: "a b*~" becomes
            // "a+b*%7E" and then "a%20b%2A~".
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        }
    }
}
