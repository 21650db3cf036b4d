/*
 * Feeds MainActivity raw host input, namely touch events, key events, accelerometer samples and
 * configuration changes, and checks which native calls the engine records in response, reading
 * flagged values through EngineEventsTest.flagged. Touch events are built by touch, accelerometer
 * samples come from MainActivityTest.tilt, and the clock is moved with tick where the code under
 * test compares times.
 */
package com.mellelin.player;

import static com.mellelin.player.EngineEventsTest.flagged;
import static com.mellelin.player.MainActivityTest.calls;
import static com.mellelin.player.MainActivityTest.fullscreen;
import static com.mellelin.player.MainActivityTest.tick;
import static com.mellelin.player.MainActivityTest.tilt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** Touch, keys, rotation and orientation, as the host delivers them to the running activity. */
@RunWith(RobolectricTestRunner.class)
public class InputTest {
    /**
     * Builds a MotionEvent with one pointer per x, y pair, pointer ids counting up from 0 and down
     * and event time both now; an odd trailing value is dropped by the integer division. The
     * remaining arguments give zero meta and button state, precision 1, and zero device, edge
     * flags, source and flags.
     */
    private static MotionEvent touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchGoesToTheEngineInTheVisibleFrameAndPinchIsScaled() {
        MainActivity activity = Start.launch().get();
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);

        // Down and move return true and up returns false; each is forwarded as nativeSendMsg with
        // action 1, 2 or 3 and the position minus the visible frame's left and top.
        assertTrue(activity.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 150, 200)));
        assertTrue(activity.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 160, 210)));
        assertFalse(activity.onTouchEvent(touch(MotionEvent.ACTION_UP, 170, 220)));
        assertEquals(Arrays.asList(
                Arrays.asList("nativeSendMsg", 1, 150 - frame.left, 200 - frame.top, 0, 0),
                Arrays.asList("nativeSendMsg", 2, 160 - frame.left, 210 - frame.top, 0, 0),
                Arrays.asList("nativeSendMsg", 3, 170 - frame.left, 220 - frame.top, 0, 0)),
                calls(activity, "nativeSendMsg"));

        activity.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 60, 200));
        // The action index bits, shifted by 8, mark pointer 1 as the one going down; the
        // pointer-up below uses the same encoding.
        activity.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 60, 200, 260, 200));
        activity.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 40, 200, 280, 200));
        activity.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 200, 320, 200));
        activity.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << 8), 0, 200, 320, 200));
        // The first nativeOnScale call (0, 0, 0, -1) and the last (0, 0, 0, 1) bracket the pinch.
        // Between the two moves the span grows from 240 (40 to 280) to 320 (0 to 320), so the
        // second-to-last call carries 320/240 and the midpoint (160, 200).
        List<List<Object>> scales = calls(activity, "nativeOnScale");
        assertEquals(Arrays.asList("nativeOnScale", 0f, 0f, 0f, -1), scales.get(0));
        assertEquals(Arrays.asList("nativeOnScale", 160f, 200f, 320f / 240f, 0), scales.get(scales.size() - 2));
        assertEquals(Arrays.asList("nativeOnScale", 0f, 0f, 0f, 1), scales.get(scales.size() - 1));
    }

    @Test
    public void keysGoToTheEngineAndUnconsumedBackIsReported() {
        MainActivity activity = Start.launch().get();
        ShadowMainActivity engine = Start.engine(activity);
        // The host's clock starts near 0; a device's is far past 2 s since the last back press.
        tick(2001);
        // Down and event time 100 and repeat count 2; nativeSendKey receives key code, action,
        // down time as a long, repeat count and 0.
        KeyEvent down = new KeyEvent(100, 100, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 2);
        activity.dispatchKeyEvent(down);
        assertEquals(List.of(List.of("nativeSendKey", KeyEvent.KEYCODE_A, KeyEvent.ACTION_DOWN, 100L, 2, 0)),
                calls(activity, "nativeSendKey"));

        // keyResult 1 means the engine consumed back, so no flag-6 call is made, yet onKeyUp still
        // returns true.
        engine.keyResult = 1;
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertTrue(flagged(activity, 6).isEmpty());

        // With keyResult 0 the engine leaves back unconsumed, and the activity reports each such
        // press under flag 6.
        engine.keyResult = 0;
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        tick(2001);
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        // Both presses are first presses, more than 2 s apart; a second one within 2 s would end the process.
        assertEquals(2, flagged(activity, 6).size());
        assertTrue(calls(activity, "nativeDestory").isEmpty());
    }

    @Test
    public void rotationNeedsTwelveConsistentUprightSamplesAndReachesTheEngineOnlyWhenAutoRotateIsOff() {
        ActivityController<MainActivity> controller = Start.launch();
        // Launch leaves auto-rotate on, so twelve upright samples send nothing to the engine.
        tilt(controller.get(), 9.8f, 0, 0, 12);
        assertTrue(flagged(controller.get(), 4).isEmpty());

        // Auto-rotate is switched off, then the activity is recreated so the new instance starts
        // under that setting.
        Settings.System.putInt(controller.get().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        MainActivity activity = controller.recreate().get();
        tilt(activity, 9.8f, 0, 0, 11);
        // One weaker sample between the runs breaks the streak, so 11 and then 10 upright samples
        // send nothing.
        tilt(activity, 5, 0, 0, 1);
        tilt(activity, 9.8f, 0, 0, 10);
        assertTrue(flagged(activity, 4).isEmpty());
        // By the end of the next runs the engine holds 270, 0 and 90 in that order; the repeated
        // -9.8 run and the run with z at 6 add nothing, and one more upright sample afterwards
        // brings the fourth value, 270.
        tilt(activity, 9.8f, 0, 0, 1);
        tilt(activity, 0, 9.8f, 0, 12);
        tilt(activity, -9.8f, 0, 0, 12);
        tilt(activity, -9.8f, 0, 0, 12);
        tilt(activity, 9.8f, 0, 6, 12);
        assertEquals(3, flagged(activity, 4).size());
        tilt(activity, 9.8f, 0, 0, 1);
        assertEquals(Arrays.asList(270, 0, 90, 270),
                flagged(activity, 4).stream().map(call -> call.get(2)).collect(Collectors.toList()));
    }

    @Test
    public void orientationChangeSetsAndClearsFullscreen() {
        ActivityController<MainActivity> controller = Start.launch();
        // Switching the qualifiers to land and delivering a configuration change sets fullscreen;
        // switching to port clears it again.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertTrue(fullscreen(controller.get()));
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        assertFalse(fullscreen(controller.get()));
    }
}
