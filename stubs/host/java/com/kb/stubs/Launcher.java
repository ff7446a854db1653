package com.kb.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.kb.common.Backgammon;
import com.kb.common.BackgammonRenderer;
import com.kb.mob.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * LAUNCHER, the host's part of a start: Robolectric creates, starts and resumes
 * com.kb.mob.Application as Android would, plays the GPU's part (the surface is created, a few
 * frames drawn), pauses, resumes and destroys it, then prints what the engine's stand-in received.
 * Run it with: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        ShadowNative.reset();
        ActivityController<Application> app = Robolectric.buildActivity(Application.class).setup();

        // The host makes no GL surface, so nothing calls the renderer: do what the GPU would
        BackgammonRenderer renderer = Backgammon.mGLView.mRenderer;
        renderer.onSurfaceCreated(null, null);
        for (int frame = 0; frame < 3; frame++)
            renderer.onDrawFrame(null);
        // What the main thread was handed meanwhile (the push token, ...) runs as Android would
        shadowOf(Looper.getMainLooper()).idle();

        app.pause();
        ShadowNative.await("ShellEnterBackground");
        app.resume();
        ShadowNative.await("ShellEnterForeground");
        app.pause().stop().destroy();
        ShadowNative.await("ShellQuitApplication");

        System.out.println("== what the engine received ==");
        for (ShadowNative.Call call : ShadowNative.calls())
            System.out.println(call);
    }
}
