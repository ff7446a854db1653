/*
 * Declares the entry points into the game's native code. Each method is static and native with no
 * Java body, so every call goes straight through JNI. Most methods take the NativeManager instance
 * as their first argument. In the shown callers, BluetoothReceivePacket, CloseGame and FinishGame
 * are queued onto the GL view's thread, BluetoothNewGame is called from a Timer thread, and
 * SocialNetworkChanged is called from an activity's onStop().
 */
package com.kb.common;

import android.content.res.AssetManager;

public class Native {
    /**
     * Renaming any method here or changing its parameter types changes its JNI signature. The
     * native side must change to match, or the call fails at runtime with UnsatisfiedLinkError.
     */
    public static native boolean ShellInitApplication(
            NativeManager manager,
            AssetManager amanager,
            String obbPath,
            String patchPath,
            String apkPath,
            int width,
            int height,
            float scale,
            float textScale,
            String language,
            String country,
            boolean has_on_screen_buttons,
            boolean lowRenderer,
            String packageVersionName
    );
    public static native boolean ShellQuitApplication(NativeManager manager);
    public static native void ShellResignActive(NativeManager manager);
    public static native void ShellBecomeActive(NativeManager manager);
    public static native void ShellEnterBackground(NativeManager manager);
    public static native void ShellEnterForeground(NativeManager manager);
    public static native void ShellUpdateScene(NativeManager manager);
    /**
     * One of three declarations without a NativeManager argument; the other two are
     * GetSecondsToGetBonus and GetBonusMoneyForGetting.
     */
    public static native void ShellRenderScene();
    public static native void TouchEvent(NativeManager manager, int type, int id, float x, float y);
    public static native void TextEntered(NativeManager manager, String text);
    public static native void NetConnected(NativeManager manager);
    public static native void NetReceivePacket(NativeManager manager, byte[] buffer, int size);
    public static native void NetConnectFailed(NativeManager manager);
    public static native void ProgressData(NativeManager manager, long chunk_id, int progress, int total);
    public static native void NewNotificationToken(NativeManager manager, String token);
    public static native void ProcessNotification(NativeManager manager, boolean inBackground, int appId, String[] args);
    public static native void LoadedProducts(NativeManager manager, String list);
    public static native void UnavailablePurchases(NativeManager manager, String pids);
    public static native void ItemPurchasing(NativeManager manager);
    public static native void GoldPurchased(NativeManager manager, String pid, String cost, String currency);
    public static native void ItemPurchased(NativeManager manager, String pid);
    public static native void ItemFailed(NativeManager manager, String pid, boolean canceled);
    public static native void RewardVideoHasBeenWatched(NativeManager manager, boolean result);
    public static native void OfflineBannerClicked(NativeManager manager);
    public static native void NetServerUnavailable(NativeManager manager);
    public static native void RecieveData(NativeManager manager, byte[] buffer, int size, long chunk_id);
    public static native void RecieveError(NativeManager manager, long chunk_id);

    public static native void CloseGame(NativeManager manager);
    /**
     * The browser calls this with ids 67 and then 66 when its delegate flag is set.
     */
    public static native void SocialNetworkChanged(NativeManager manager, int network_id);
    public static native void SocialSetInfo(NativeManager manager, int network_id, String userId, String name, String avatar);
    public static native void SetImageDataToProfile(NativeManager manager, byte[] buffer, int size);
    public static native void FinishGame(NativeManager manager);
    public static native void DisableAd(NativeManager manager);
    public static native void SkipAd(NativeManager manager);
    public static native void Referrer(NativeManager manager, String url);
    /**
     * After onConnected(), the session number here is the connection's elapsed milliseconds cast
     * to int, the same value that BluetoothNewGame received for the match.
     */
    public static native void BluetoothReceivePacket(NativeManager manager, int bluetoothSessionNumber, byte[] buffer);
    /**
     * Called 500 ms after a connection, with the elapsed milliseconds from session start to
     * connection.
     */
    public static native void BluetoothNewGame(NativeManager manager, int bluetoothSessionNumber);
    public static native void OpenShareLink(NativeManager manager, String link);
    public static native void BluetoothExit(NativeManager manager);
    public static native void MotionShake(NativeManager manager);
    public static native int GetSecondsToGetBonus();
    public static native int GetBonusMoneyForGetting();
    public static native void KeyboardShowed(NativeManager manager);
    public static native void KeyEntered(NativeManager manager);
    public static native void KeyClosed(NativeManager manager);
    public static native void AdClosed(NativeManager manager);
}
