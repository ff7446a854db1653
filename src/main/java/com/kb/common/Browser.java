/*
 * Hosts a WebView that loads the URL from the launching intent's "url" extra and watches for two
 * login callbacks. When the VK blank page finishes loading, the access token and user id are read
 * from its URL and passed to the VK network object. A link whose scheme contains backgammonmasters
 * passes oauth_token and oauth_verifier to the Twitter network. Every other link loads in the same
 * view. The static Instance lets the callbacks close the activity, and the "delegate" extra makes
 * onStop() notify native code.
 */
package com.kb.common;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.kb.mob.R;

import java.net.URI;
import java.net.URISyntaxException;

public class Browser extends Activity {
    private static final String TAG = "Browser";

    WebView mWebView;
    /**
     * Read from the intent's "delegate" extra, which defaults to false when absent.
     */
    public boolean delegate = false;

    /**
     * Points at the most recently created activity; it is set in onCreate() and never cleared.
     */
    public static Browser Instance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser);

        Instance = this;
        String startUrl = getIntent().getStringExtra("url");

        delegate = getIntent().getBooleanExtra("delegate", false);

        mWebView = findViewById(R.id.webview);

        WebSettings webSettings = mWebView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);

        mWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {

            public void onPageFinished(WebView view, String url) {
                // Logged without its query and fragment, which carry the access token.
                Log.e(TAG, url.split("[#?]")[0]);
                if (url.startsWith("https://oauth.vk.com/blank.html")) {
                    // A URL ending blank.html#access_token=T&expires_in=0&user_id=7 splits into
                    // the page, "access_token", "T", "expires_in", "0", "user_id" and "7", so
                    // parts[2] is the token and userId becomes "7".
                    String[] parts = url.split("[#?=&]");
                    if (parts.length > 1) {
                        String userId = "";
                        for (int i = 0; i < parts.length; i++) {
                            // A key at the last position has no value and is skipped, so userId
                            // stays "" when user_id is missing.
                            if ((parts[i].equals("user_id")) && (i + 1 != parts.length)) {
                                userId = parts[i + 1];
                                break;
                            }
                        }

                        // Success needs access_token to be the very first key. Any other first key
                        // is logged and closes the browser without a login.
                        if (parts[1].equals("access_token")) {
                            String accessToken = parts[2];
                            SocialNetworkManager.BaseSocialNetwork network = SocialNetworkManager.Instance.GetNetwork(SocialNetworkManager.VKNetwork.ID);
                            if (network != null)
                                ((SocialNetworkManager.VKNetwork) network).loginSuccessfully(accessToken, userId);
                            Browser.Instance.close();
                        } else {
                            Log.e(TAG, "VK login failed: " + url.split("[#?]")[0]);
                            Browser.Instance.close();
                        }
                    }
                } else if (url.startsWith("https://oauth.vk.com/authorize")) {
                    return;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                URI moduleUri = null;
                try {
                    moduleUri = new URI(url);
                }
                catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                if (moduleUri != null) {
                    String scheme = moduleUri.getScheme();
                    if (scheme.contains("backgammonmasters")) {
                        String oauth_verifier = null;
                        String oauth_token = null;

                        if (moduleUri.getQuery() != null && !moduleUri.getQuery().contains("denied")) {
                            // A query of oauth_token=A&oauth_verifier=B gives "oauth_token", "A",
                            // "oauth_verifier", "B", and a key with no value after it is skipped.
                            // If the query contains "denied", both values stay null and are still
                            // passed on.
                            String[] params = moduleUri.getQuery().split("=|\\&");
                            if (params != null) {
                                //determine if the query has the credentials we need or just an error message
                                for (int i = 0; i < params.length; i++) {
                                    if (params[i].contentEquals("oauth_token") && params.length > i + 1) {
                                        oauth_token = params[i + 1];
                                        continue;
                                    }
                                    if (params[i].contentEquals("oauth_verifier") && params.length > i + 1) {
                                        oauth_verifier = params[i + 1];
                                        continue;
                                    }
                                }
                            }
                        }

                        ((SocialNetworkManager.TwitterNetwork)SocialNetworkManager.Instance.GetNetwork(SocialNetworkManager.TwitterNetwork.ID))
                        .authenticatedSuccessful(oauth_token, oauth_verifier);
                        return true;
                    }
                }
                view.loadUrl(url);
                return true;
            }

        });

        mWebView.loadUrl(startUrl);
    }

    public void close() {
        finish();
    }

    @Override
    public void onStop() {
        if (delegate) {
            // This runs on every stop, not only when the activity finishes.
            Native.SocialNetworkChanged(NativeManager.Instance, 67);
            Native.SocialNetworkChanged(NativeManager.Instance, 66);
        }
        super.onStop();
    }
}
