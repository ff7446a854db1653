/*
 * Robolectric tests that start the game activity through ShellTestCase and check what the engine
 * receives, as recorded by ShadowNative: its start-up arguments and first frame, lifecycle calls
 * in order, the exit dialog, the reset and its relaunch alarm, touch and keyboard events,
 * accelerometer shakes and an install referrer broadcast. Each test drives the activity or its
 * views directly. It then idles the main looper or waits on ShadowNative's record, because much of
 * the work reaches the engine from other threads. beforeStart adds an accelerometer before the
 * activity is built, so the shake test has a sensor to send events through.
 */
package com.kb.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;

import com.kb.mob.Application;
import com.kb.mob.R;
import com.kb.stubs.ShadowNative;

import exitguard.ExitGuard;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** Start, lifecycle, exit, reset, touch, keyboard, shake, referrer. */
public class GameScreenTest extends ShellTestCase {

    @Override
    protected void beforeStart() {
        // This runs inside startShell before the activity is built, so the accelerometer already
        // exists when the game screen starts; accelerate later reads it back through
        // getDefaultSensor.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    /**
     * Gives the resource id that the splash image's drawable was created from, so tests compare it
     * with R.drawable ids instead of drawable objects.
     */
    private int splashDrawable() {
        ImageView splashImage = app.findViewById(R.id.splashImage);
        return shadowOf(splashImage.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startPutsTheGlViewInTheLayoutInitialisesTheEngineAndDropsTheSplashAfterFourSeconds() throws Exception {
        // Right after setup the GL view already sits in the parent layout, and the default
        // qualifiers give the phone splash.
        assertSame(app.findViewById(R.id.parentLayout), Backgammon.mGLView.getParent());
        assertEquals(R.drawable.default_android, splashDrawable());

        // Calling the renderer by hand with null GL arguments triggers the engine's initialisation
        // on this thread; await then returns that recorded call, whose argument slots 1 and 8 are
        // not checked.
        Backgammon.mGLView.mRenderer.onSurfaceCreated(null, null);
        Object[] init = await("ShellInitApplication").args;
        assertEquals(app.getFilesDir().getPath(), init[0]);
        assertEquals("Backgammon Masters", init[2]);
        assertEquals(app.screenWidth, init[3]);
        assertEquals(app.screenHeight, init[4]);
        assertEquals(app.screenWidthPt, init[5]);
        assertEquals(app.screenHeightPt, init[6]);
        assertEquals("1.7.59 (build 118)", init[7]);
        assertEquals(false, init[9]);
        assertEquals(false, init[10]);
        assertEquals("en", init[11]);
        // The screen size goes to the engine in landscape order, width first and at least as large
        // as height.
        assertTrue(app.screenWidth >= app.screenHeight);

        // One drawn frame must give exactly one scene update and one render.
        Backgammon.mGLView.mRenderer.onDrawFrame(null);
        assertEquals(1, count("ShellUpdateScene"));
        assertEquals(1, count("ShellRenderScene"));

        assertNotNull(app.findViewById(R.id.splash));
        // waitUntil polls in 20 ms slices for about ten seconds, long enough for the delayed
        // removal of the splash.
        waitUntil("the splash to go", () -> app.findViewById(R.id.splash) == null);
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-mdpi")
    public void aTabletGetsTheTabletSplash() {
        // A 1280 by 800 dp screen counts as a tablet.
        assertTrue(app.isTablet);
        assertEquals(R.drawable.default_android_tablet, splashDrawable());
    }

    @Test
    @Config(qualifiers = "w800dp-h360dp-xhdpi")
    public void aWidePhoneGetsTheWideSplash() {
        // At 800 by 360 dp the screen is wide but not a tablet, so the wide splash is chosen.
        assertFalse(app.isTablet);
        assertTrue(app.isWideScreen);
        assertEquals(R.drawable.default_android_wide, splashDrawable());
    }

    @Test
    public void pauseAndSaveStatePauseTheEngineOnceAndResumeAndDestroyFollow() throws Exception {
        // Saving state before pausing must not add a second resign or background call. callsNamed
        // keeps only these five names, in call order, so the sublists below prove order and count.
        controller.saveInstanceState(new Bundle());
        controller.pause();
        await("ShellEnterBackground");
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Pausing schedules exactly one alarm. It is set on another thread, hence the wait.
        waitUntil("the weekly alarm", () -> shadowOf(alarms).getScheduledAlarms().size() == 1);
        List<String> names = Arrays.asList("ShellResignActive", "ShellEnterBackground", "ShellEnterForeground",
                "ShellBecomeActive", "ShellQuitApplication");
        assertEquals(names.subList(0, 2), callsNamed(names));

        controller.resume();
        await("ShellBecomeActive");
        // After resume the record holds the first four names once each, and no quit yet.
        assertEquals(names.subList(0, 4), callsNamed(names));
        waitUntil("the alarms to be cancelled", () -> shadowOf(alarms).getScheduledAlarms().isEmpty());

        // destroy waits for ShellQuitApplication while the window is still attached, before the GL
        // thread goes.
        destroy();
    }

    @Test
    public void backAsksBeforeLeavingNoStaysAndYesFinishes() {
        app.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.exit_game), shadowOf(dialog).getMessage());
        // The positive button keeps the game open and the negative one finishes the activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleMain();
        assertFalse(app.isFinishing());

        app.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idleMain();
        assertTrue(app.isFinishing());
    }

    @Test
    public void resetShowsTheRestartingViewAndSetsTheRelaunchAlarm() throws Exception {
        // A second later the app exits through the main looper; the host's JVM must stay
        ExitGuard.install();
        // Stays null until the delayed exit runs and ExitGuard turns it into a SecurityException
        // whose message is kept here.
        String exit = null;
        try {
            // resetCore posts its work to the main looper, so idleMain must run before the
            // restarting view exists.
            NativeManager.Instance.resetCore();
            idleMain();
            assertNotNull(app.findViewById(R.id.restarting));
            AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            // The relaunch is an RTC alarm whose pending intent starts an activity.
            ShadowAlarmManager.ScheduledAlarm relaunch = shadowOf(alarms).peekNextScheduledAlarm();
            assertEquals(AlarmManager.RTC, relaunch.getType());
            assertTrue(shadowOf(relaunch.operation).isActivityIntent());
            await("ShellQuitApplication");
        } finally {
            // The exit is due a second after the reset; the guard stays until it has come
            for (int waited = 0; exit == null && waited < 10_000; waited += 50) {
                // Sleeping outside the looper lets real time pass. Each idleMain then runs the
                // exit once it is due, with at most 200 polls of 50 ms.
                Thread.sleep(50);
                try {
                    idleMain();
                } catch (SecurityException e) {
                    exit = e.getMessage();
                }
            }
            // Uninstalled in finally, so a failed assertion above does not leave the guard in
            // place for later tests.
            ExitGuard.uninstall();
        }
        // The message must match exactly, so a missing exit or an exit with another status fails
        // here.
        assertEquals("exit 2", exit);
    }

    @Test
    public void aLaunchIntentsOwnFlagsStillLeaveARelaunchIntent() {
        // A launch intent with CLEAR_TOP and SINGLE_TOP flags of its own must still leave the
        // activity a restartIntent; the private field is read by reflection.
        Intent launch = new Intent(Intent.ACTION_MAIN).setClass(app, Application.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Application started = Robolectric.buildActivity(Application.class, launch).setup().get();
        assertNotNull(ReflectionHelpers.getField(started, "restartIntent"));
    }

    /**
     * Builds an event with `pointers` pointers whose ids count from 0, with pointer i at (x + i, y
     * + i). With two pointers at 30, 40, the second one is at 31, 41. Times, meta state, device,
     * source and flags are 0, and precision is 1.
     */
    private static MotionEvent touch(int action, int pointers, float x, float y) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x + i;
            coords[i].y = y + i;
        }
        return MotionEvent.obtain(0, 0, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchesReachTheEngineWithTheirTypeAndPointerIdPlusOne() throws Exception {
        BackgammonSurfaceView view = Backgammon.mGLView;
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 10, 20));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 1, 15, 25));
        // The pointer index 1 shifted into the action makes this down and up concern the second
        // pointer, id 1.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 30, 40));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 30, 40));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1, 16, 26));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 1, 17, 27));
        // Waits up to 5000 ms for six TouchEvent calls, since touches reach the engine
        // asynchronously.
        ShadowNative.await("TouchEvent", 6, 5000);

        // Each row is type, pointer id plus one, x, y. Down and pointer down map to 0, move to 1,
        // and up, pointer up and cancel to 2. The pointer rows carry id 1 + 1 = 2 and that
        // pointer's 31, 41.
        Object[][] expected = {{0, 1, 10f, 20f}, {1, 1, 15f, 25f}, {0, 2, 31f, 41f}, {2, 2, 31f, 41f}, {2, 1, 16f, 26f}, {2, 1, 17f, 27f}};
        for (int i = 0; i < expected.length; i++)
            assertEquals(java.util.Arrays.asList(expected[i]), java.util.Arrays.asList(ShadowNative.calls("TouchEvent").get(i).args));
    }

    @Test
    public void theKeyboardShowsTheFieldAndReportsTypingEnterBackAndItsHeight() throws Exception {
        // The 8 becomes both the field's length filter and its text limit, so "hello world" shows
        // as "hello wo"; the field also gets the number input type and the focus.
        NativeManager.Instance.showKeyboard(8, "hello world", 2, InputType.TYPE_CLASS_NUMBER);
        idleMain();
        EditTextBackEvent field = app.findViewById(R.id.editText1);
        assertEquals("hello wo", field.getText().toString());
        assertEquals(6, field.getSelectionStart());
        assertEquals(InputType.TYPE_CLASS_NUMBER, field.getInputType());
        assertEquals(8, ((InputFilter.LengthFilter) field.getFilters()[0]).getMax());
        assertTrue(field.hasFocus());

        field.setText("42");
        // Typed text reaches the engine asynchronously as TextEntered, so the test waits for its
        // latest argument.
        waitUntil("the typed text", () -> "42".equals(lastArgument("TextEntered")));

        // The Done action gives one KeyEntered, and the Enter down and up pair gives one more, two
        // in all as checked at the end.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        await("KeyEntered");
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        ShadowNative.await("KeyEntered", 2, 5000);

        // A back press before the IME, down then up, closes the keyboard once.
        field.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        field.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        await("KeyClosed");

        // Cleaning and then hiding the keyboard leaves the field empty.
        NativeManager.Instance.cleanKeyboard();
        NativeManager.Instance.hideKeyboard();
        idleMain();
        assertEquals("", field.getText().toString());

        // The keyboard takes 300 pixels of the visible frame
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        display.setHeight(ShadowDisplay.getDefaultDisplay().getHeight() - 300);
        // Shrinking the display and firing a global layout lets the parent layout's listener
        // measure the lost 300 pixels as keyboard height.
        app.findViewById(R.id.parentLayout).getViewTreeObserver().dispatchOnGlobalLayout();
        await("KeyboardShowed");
        assertEquals(300, NativeManager.Instance.getKeyboardHeight());
        assertEquals(2, count("KeyEntered"));
        assertEquals(1, count("KeyClosed"));
    }

    /**
     * Gives the first argument of the latest call of that name, or null while there has been none.
     */
    private static Object lastArgument(String name) {
        java.util.List<ShadowNative.Call> calls = ShadowNative.calls(name);
        return calls.isEmpty() ? null : calls.get(calls.size() - 1).args[0];
    }

    /**
     * Sends one accelerometer reading with acceleration on x only, through the sensor added in
     * beforeStart.
     */
    private void accelerate(float x) {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{x, 0, 0}).build());
    }

    @Test
    public void threeSpikesWithinHalfASecondShakeAndSpikesFurtherApartDoNot() throws Exception {
        // Each round is a jump from 0 to 30 on x, a spike, and the clock moves 100 ms, so three
        // spikes fall within half a second and make one shake.
        for (int i = 0; i < 3; i++) {
            accelerate(0);
            accelerate(30);
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        }
        await("MotionShake");

        // Four spikes 600 ms apart never have three within half a second, so no second shake may
        // come.
        for (int i = 0; i < 4; i++) {
            accelerate(0);
            accelerate(30);
            ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        }
        // The real sleep gives asynchronous delivery time to show any extra shake before the
        // count.
        Thread.sleep(200);
        assertEquals(1, count("MotionShake"));
    }

    @Test
    public void aReferrerBroadcastReachesTheEngineOnceWhenTheGameStarts() throws Exception {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=friend"));
        // Idling lets the receiver handle the broadcast before more game screens start.
        idleMain();
        Robolectric.buildActivity(Application.class).setup();
        // Two more starts after the one in startShell check that the referrer is not sent again.
        Robolectric.buildActivity(Application.class).setup();
        ShadowNative.Call referrer = await("Referrer");
        assertEquals(1, count("Referrer"));
        assertEquals("utm_source=friend", referrer.args[0]);
        // The stored referrer is cleared once delivered, so a later start has nothing to send.
        assertNull(InstallReferrer.ReffererUrl);
    }
}
