/*
 * Calls every ad entry point of NativeManager when no ad can load. The test requires that only two
 * engine calls come back: an interstitial display answers AdClosed at once, and a rewarded display
 * answers RewardVideoHasBeenWatched with false, in that order.
 */
package com.kb.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** The engine's ad calls, through the ad service's stand-in. */
public class AdsTest extends ShellTestCase {

    @Test
    public void noAdLoadsSoADisplayClosesAtOnceAndNoRewardIsWatched() throws Exception {
        NativeManager.Instance.createAd();
        NativeManager.Instance.showAd();
        NativeManager.Instance.hideAd();
        NativeManager.Instance.timeoutAd(3);
        NativeManager.Instance.preloadInterstitialAd();
        assertFalse(NativeManager.Instance.isInterstitialBannerLoaded());
        NativeManager.Instance.forceCloseRewardedAd();
        NativeManager.Instance.displayInterstitialAd();
        await("AdClosed");
        NativeManager.Instance.displayRewardedAd(1);
        assertEquals(false, await("RewardVideoHasBeenWatched").args[0]);
        List<String> adCalls = Arrays.asList("AdClosed", "RewardVideoHasBeenWatched");
        assertEquals(adCalls, callsNamed(adCalls));
    }
}
