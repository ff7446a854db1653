/*
 * Drives the native core on the GL thread: it starts the core when the surface is created, then
 * has it update and draw every frame. Touches arrive from the surface view on the UI thread and
 * are queued onto the GL thread as TouchEvent calls, with phase 0 for down, 1 for move and 2 for
 * up. The disposed flag, cleared by StartApplication and set by QuitApplication, stops frames and
 * touches from reaching the core after it quits. Pause and resume move the core between background
 * and foreground, registering local notifications on pause and clearing them on resume.
 */
package com.kb.common;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.kb.mob.Application;
import com.kb.notifications.FCMService;
import com.kb.notifications.LocalNotification;

import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class BackgammonRenderer implements GLSurfaceView.Renderer {

    private static final String TAG = "BackgammonRenderer";

    public boolean disposed;

    public BackgammonRenderer() {
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.i(TAG, "The surface is created. Start the game core...");
        StartApplication();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // After QuitApplication, frames draw nothing.
        if (disposed) {
            return;
        }
        Native.ShellUpdateScene(NativeManager.Instance);
        Native.ShellRenderScene();
    }

    public void onTouchDown(final int touchID, final float mouseX, final float mouseY) {
        // The disposed check runs on the caller's thread before queuing, so a touch queued just
        // before a quit can still reach the core.
        if (disposed) {
            return;
        }
        if (Backgammon.mGLView != null) {
            Backgammon.mGLView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    Native.TouchEvent(NativeManager.Instance, 0, touchID, mouseX, mouseY);
                }
            });
        }
    }

    public void onTouchUp(final int touchID, final float mouseX, final float mouseY) {
        if (disposed) {
            return;
        }
        if (Backgammon.mGLView != null) {
            Backgammon.mGLView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    Native.TouchEvent(NativeManager.Instance, 2, touchID, mouseX, mouseY);
                }
            });
        }
    }

    public void onTouchMove(final int touchID, final float mouseX, final float mouseY) {
        if (disposed) {
            return;
        }
        if (Backgammon.mGLView != null) {
            Backgammon.mGLView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    Native.TouchEvent(NativeManager.Instance, 1, touchID, mouseX, mouseY);
                }
            });
        }
    }

    /**
     * NetClient is created and notifications cleared before the package lookup, so a failed lookup
     * returns with those done but the core never initialised.
     */
    public void StartApplication() {
        disposed = false;

        NetClient.Instance = new NetClient();
        LocalNotification.clearNotifications();

        PackageInfo packageInfo  = null;
        try {
            packageInfo = Utils.context.getPackageManager().getPackageInfo(
                    Utils.context.getPackageName(), 0);

        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.toString());
            return;
        }

        // A stored push token is given to the core before ShellInitApplication runs.
        String token = FCMService.getToken();
        if (token != null && token.length() > 0) {
            Native.NewNotificationToken(NativeManager.Instance, token);
        }

        // Passes only the language code of the default locale, such as "en" for an English locale.
        String language = Locale.getDefault().getLanguage();
        Native.ShellInitApplication(NativeManager.Instance,
                Utils.context.getAssets(),
                Utils.GetAppPath(Utils.context),
                Utils.GetCachePath(Utils.context),
                Utils.GetAppName(Utils.context),
                Application.application.screenWidth,
                Application.application.screenHeight,
                Application.application.screenWidthPt,
                Application.application.screenHeightPt,
                Utils.GetVersion(Utils.context),
                packageInfo.applicationInfo.sourceDir,
                Application.application.isTablet,
                Application.application.isWideScreen,
                language);
    }

    public void QuitApplication() {
        Log.e(TAG, "Quit Application");

        disposed = true;
        Native.ShellQuitApplication(NativeManager.Instance);
    }

    public void PauseApplication() {
        Log.e(TAG, "Pause Application");

        // The core resigns active before entering the background; resume runs these steps in
        // reverse order.
        Native.ShellResignActive(NativeManager.Instance);
        Native.ShellEnterBackground(NativeManager.Instance);
        LocalNotification.registerNotifications();
    }

    public void ResumeApplication() {
        Log.e(TAG, "Resume Application");

        Native.ShellEnterForeground(NativeManager.Instance);
        Native.ShellBecomeActive(NativeManager.Instance);
        LocalNotification.clearNotifications();
    }
}
