package com.kb.mob;

import android.app.Activity;

import com.kb.common.Backgammon;
import com.kb.common.Native;
import com.kb.common.NativeManager;

/**
 * STAND-IN for the ad service, which is not rebuilt here: no ad network answers, so no
 * interstitial ever loads, a display with nothing loaded closes at once (AdClosed), a rewarded
 * display reports that no video was watched, and a force-close with nothing open does nothing.
 */
public class Ad {

    public static void initialize(Activity activity) {
    }

    public static boolean isInterstitialBannerLoaded() {
        return false;
    }

    public static void preloadInterstitialAd() {
    }

    public static void displayInterstitialAd() {
        tellEngine(new Runnable() {
            @Override
            public void run() {
                Native.AdClosed(NativeManager.Instance);
            }
        });
    }

    public static void displayRewardedAd(int slot_id) {
        tellEngine(new Runnable() {
            @Override
            public void run() {
                Native.RewardVideoHasBeenWatched(NativeManager.Instance, false);
            }
        });
    }

    public static void forceCloseRewardedAd() {
    }

    private static void tellEngine(Runnable call) {
        if (Backgammon.mGLView != null)
            Backgammon.mGLView.queueEvent(call);
    }
}
