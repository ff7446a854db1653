package com.kb.stubs;

import android.content.res.AssetManager;

import com.kb.common.Native;
import com.kb.common.NativeManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * STAND-IN for the native game engine (libmob), which is not part of this project and is not
 * rebuilt. A Robolectric shadow of com.kb.common.Native: it records every call the shell makes
 * into the engine (name, arguments but the manager handles, and thread, in order, safe across
 * threads), prints each as it comes, answers ShellInitApplication and ShellQuitApplication with
 * true and the two bonus getters with what a run or test set. It calls nothing by itself: where
 * the engine would call NativeManager, a run or test does.
 */
@Implements(Native.class)
public class ShadowNative {

    /** One call into the engine. */
    public static class Call {
        public final String name;
        public final Object[] args;
        public final String thread = Thread.currentThread().getName();

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        @Override
        public String toString() {
            return name + Arrays.deepToString(args);
        }
    }

    private static final List<Call> calls = new ArrayList<>();
    public static volatile int secondsToGetBonus = 0;
    public static volatile int bonusMoneyForGetting = 0;

    private static void record(String name, Object... args) {
        Call call = new Call(name, args);
        synchronized (calls) {
            calls.add(call);
            calls.notifyAll();
        }
        System.out.println("engine <- " + call);
    }

    /** Forgets every call and the bonus answers; the record outlives a test otherwise. */
    public static void reset() {
        synchronized (calls) {
            calls.clear();
        }
        secondsToGetBonus = 0;
        bonusMoneyForGetting = 0;
    }

    public static List<Call> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    public static List<Call> calls(String name) {
        List<Call> found = new ArrayList<>();
        for (Call call : calls())
            if (call.name.equals(name))
                found.add(call);
        return found;
    }

    /** Waits up to timeoutMs for the count-th call of that name (most come from the GL thread). */
    public static Call await(String name, int count, long timeoutMs) throws InterruptedException {
        // The host's clock stands still in instrumented code, so the wait is counted in slices
        synchronized (calls) {
            for (long waited = 0; ; waited += 10) {
                List<Call> found = calls(name);
                if (found.size() >= count)
                    return found.get(count - 1);
                if (waited >= timeoutMs)
                    throw new AssertionError("the engine did not get " + name + " x" + count + "; it got " + calls);
                calls.wait(10);
            }
        }
    }

    public static Call await(String name) throws InterruptedException {
        return await(name, 1, 5000);
    }

    @Implementation public static boolean ShellInitApplication(NativeManager manager, AssetManager amanager, String obbPath, String patchPath, String apkPath, int width, int height, float scale, float textScale, String language, String country, boolean has_on_screen_buttons, boolean lowRenderer, String packageVersionName) { record("ShellInitApplication", obbPath, patchPath, apkPath, width, height, scale, textScale, language, country, has_on_screen_buttons, lowRenderer, packageVersionName); return true; }
    @Implementation public static boolean ShellQuitApplication(NativeManager manager) { record("ShellQuitApplication"); return true; }
    @Implementation public static void ShellResignActive(NativeManager manager) { record("ShellResignActive"); }
    @Implementation public static void ShellBecomeActive(NativeManager manager) { record("ShellBecomeActive"); }
    @Implementation public static void ShellEnterBackground(NativeManager manager) { record("ShellEnterBackground"); }
    @Implementation public static void ShellEnterForeground(NativeManager manager) { record("ShellEnterForeground"); }
    @Implementation public static void ShellUpdateScene(NativeManager manager) { record("ShellUpdateScene"); }
    @Implementation public static void ShellRenderScene() { record("ShellRenderScene"); }
    @Implementation public static void TouchEvent(NativeManager manager, int type, int id, float x, float y) { record("TouchEvent", type, id, x, y); }
    @Implementation public static void TextEntered(NativeManager manager, String text) { record("TextEntered", text); }
    @Implementation public static void NetConnected(NativeManager manager) { record("NetConnected"); }
    @Implementation public static void NetReceivePacket(NativeManager manager, byte[] buffer, int size) { record("NetReceivePacket", buffer, size); }
    @Implementation public static void NetConnectFailed(NativeManager manager) { record("NetConnectFailed"); }
    @Implementation public static void ProgressData(NativeManager manager, long chunk_id, int progress, int total) { record("ProgressData", chunk_id, progress, total); }
    @Implementation public static void NewNotificationToken(NativeManager manager, String token) { record("NewNotificationToken", token); }
    @Implementation public static void ProcessNotification(NativeManager manager, boolean inBackground, int appId, String[] args) { record("ProcessNotification", inBackground, appId, args); }
    @Implementation public static void LoadedProducts(NativeManager manager, String list) { record("LoadedProducts", list); }
    @Implementation public static void UnavailablePurchases(NativeManager manager, String pids) { record("UnavailablePurchases", pids); }
    @Implementation public static void ItemPurchasing(NativeManager manager) { record("ItemPurchasing"); }
    @Implementation public static void GoldPurchased(NativeManager manager, String pid, String cost, String currency) { record("GoldPurchased", pid, cost, currency); }
    @Implementation public static void ItemPurchased(NativeManager manager, String pid) { record("ItemPurchased", pid); }
    @Implementation public static void ItemFailed(NativeManager manager, String pid, boolean canceled) { record("ItemFailed", pid, canceled); }
    @Implementation public static void RewardVideoHasBeenWatched(NativeManager manager, boolean result) { record("RewardVideoHasBeenWatched", result); }
    @Implementation public static void OfflineBannerClicked(NativeManager manager) { record("OfflineBannerClicked"); }
    @Implementation public static void NetServerUnavailable(NativeManager manager) { record("NetServerUnavailable"); }
    @Implementation public static void RecieveData(NativeManager manager, byte[] buffer, int size, long chunk_id) { record("RecieveData", buffer, size, chunk_id); }
    @Implementation public static void RecieveError(NativeManager manager, long chunk_id) { record("RecieveError", chunk_id); }
    @Implementation public static void CloseGame(NativeManager manager) { record("CloseGame"); }
    @Implementation public static void SocialNetworkChanged(NativeManager manager, int network_id) { record("SocialNetworkChanged", network_id); }
    @Implementation public static void SocialSetInfo(NativeManager manager, int network_id, String userId, String name, String avatar) { record("SocialSetInfo", network_id, userId, name, avatar); }
    @Implementation public static void SetImageDataToProfile(NativeManager manager, byte[] buffer, int size) { record("SetImageDataToProfile", buffer, size); }
    @Implementation public static void FinishGame(NativeManager manager) { record("FinishGame"); }
    @Implementation public static void DisableAd(NativeManager manager) { record("DisableAd"); }
    @Implementation public static void SkipAd(NativeManager manager) { record("SkipAd"); }
    @Implementation public static void Referrer(NativeManager manager, String url) { record("Referrer", url); }
    @Implementation public static void BluetoothReceivePacket(NativeManager manager, int bluetoothSessionNumber, byte[] buffer) { record("BluetoothReceivePacket", bluetoothSessionNumber, buffer); }
    @Implementation public static void BluetoothNewGame(NativeManager manager, int bluetoothSessionNumber) { record("BluetoothNewGame", bluetoothSessionNumber); }
    @Implementation public static void OpenShareLink(NativeManager manager, String link) { record("OpenShareLink", link); }
    @Implementation public static void BluetoothExit(NativeManager manager) { record("BluetoothExit"); }
    @Implementation public static void MotionShake(NativeManager manager) { record("MotionShake"); }
    @Implementation public static int GetSecondsToGetBonus() { record("GetSecondsToGetBonus"); return secondsToGetBonus; }
    @Implementation public static int GetBonusMoneyForGetting() { record("GetBonusMoneyForGetting"); return bonusMoneyForGetting; }
    @Implementation public static void KeyboardShowed(NativeManager manager) { record("KeyboardShowed"); }
    @Implementation public static void KeyEntered(NativeManager manager) { record("KeyEntered"); }
    @Implementation public static void KeyClosed(NativeManager manager) { record("KeyClosed"); }
    @Implementation public static void AdClosed(NativeManager manager) { record("AdClosed"); }
}
