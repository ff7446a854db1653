package com.kb.common;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewTreeObserver;

import com.android.billingclient.api.BillingClient;
import com.kb.mob.Application;
import com.kb.stubs.ShadowNative;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the app in the host as Android would, with a clean record of the engine's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ShellTestCase {
    protected ActivityController<Application> controller;
    protected Application app;

    /** What the system holds before the app starts. */
    protected void beforeStart() throws Exception {
    }

    @Before
    public void startShell() throws Exception {
        // Records are cleared first so calls from an earlier test are not counted, and beforeStart
        // runs before the activity exists.
        ShadowNative.reset();
        BillingClient.reset();
        beforeStart();
        controller = Robolectric.buildActivity(Application.class).setup();
        app = controller.get();
    }

    /**
     * Pauses, stops and destroys the game screen as the system would. The host ends the GL thread
     * as the window goes, dropping what is still queued there, so the engine's quit is awaited
     * while the window stands.
     */
    protected void destroy() {
        // Blocking in onWindowDetached holds the teardown until ShellQuitApplication is recorded,
        // while the window still stands.
        app.getWindow().getDecorView().getViewTreeObserver().addOnWindowAttachListener(new ViewTreeObserver.OnWindowAttachListener() {
            @Override
            public void onWindowAttached() {
            }

            @Override
            public void onWindowDetached() {
                try {
                    await("ShellQuitApplication");
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        });
        controller.pause().stop().destroy();
    }

    protected static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (work often arrives from other threads). */
    protected static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // The host's clock stands still in instrumented code, so the wait is counted in slices
        for (int waited = 0; ; waited += 20) {
            // The looper is idled before each check, so a condition already true returns without
            // sleeping.
            idleMain();
            if (condition.getAsBoolean())
                return;
            // 20 ms slices give about 500 tries before the ten-second limit.
            if (waited > 10_000)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    protected static ShadowNative.Call await(String name) throws InterruptedException {
        return ShadowNative.await(name);
    }

    protected static int count(String name) {
        return ShadowNative.calls(name).size();
    }

    /** The engine's calls of these names, in their order. */
    protected static List<String> callsNamed(List<String> names) {
        // Repeated calls show up once per call, so a duplicate breaks an equality check on the
        // list.
        List<String> found = new ArrayList<>();
        for (ShadowNative.Call call : ShadowNative.calls())
            if (names.contains(call.name))
                found.add(call.name);
        return found;
    }
}
