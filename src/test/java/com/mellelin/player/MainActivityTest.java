/*
 * Covers MainActivity's start-up, its surface hand-over and its timed refresh loop, and holds the
 * helpers the other test classes import: calls and last read what the engine shadow recorded, tick
 * runs the main looper, fullscreen and clip read window and clipboard state, and tilt feeds the
 * accelerometer. Each recorded call is a list whose element 0 is the native method name and whose
 * other elements are its arguments, so the helpers filter and compare such lists.
 */
package com.mellelin.player;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Keeps the recorded order; an empty list means the method was never called.
     */
    static List<List<Object>> calls(MainActivity activity, String name) {
        return Start.engine(activity).calls.stream().filter(call -> call.get(0).equals(name)).collect(Collectors.toList());
    }

    static void tick(long millis) {
        // idleFor advances the looper clock by millis and runs each task due by then, so tick(0)
        // runs only what is already due and tick(50) also runs timed work scheduled within 50 ms.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static boolean fullscreen(MainActivity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    static String clip(MainActivity activity) {
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Assumes a primary clip exists and reads its first item as text.
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void launchShowsTheLayoutCopiesTheFontOnceAndSamplesWhileResumed() throws Exception {
        ActivityController<MainActivity> controller = Start.launch();
        MainActivity activity = controller.get();
        Window window = activity.getWindow();
        // The window must have no title and keep the screen on, and the text box starts invisible
        // until an event shows it.
        assertTrue(window.hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.textEdit).getVisibility());

        // The raw hanzi font is copied at launch to files/res/hanzi.ttf with identical bytes.
        File font = new File(activity.getFilesDir(), "res/hanzi.ttf");
        try (InputStream raw = activity.getResources().openRawResource(R.raw.hanzi)) {
            assertArrayEquals(raw.readAllBytes(), Files.readAllBytes(font.toPath()));
        }
        // Overwriting the copy with one byte and calling saveResFile again leaves that byte in
        // place, so an existing file is not copied over.
        Files.write(font.toPath(), new byte[] {1});
        activity.saveResFile(R.raw.hanzi, "hanzi.ttf");
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(font.toPath()));

        ShadowSensorManager sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        // The activity listens to sensors only while resumed: pause removes the listener and
        // resume adds it back.
        assertTrue(sensors.hasListener(activity));
        controller.pause();
        assertFalse(sensors.hasListener(activity));
        controller.resume();
        assertTrue(sensors.hasListener(activity));
    }

    @Test
    public void surfacesAreHandedToTheEngineAndDetached() {
        MainActivity activity = Start.launch().get();
        // The link is set before the surfaces appear so the first refresh has a link to copy to
        // the clipboard.
        Start.engine(activity).link = "http://link/1";
        Start.showSurfaces(activity);

        SurfaceView svVideo = activity.findViewById(R.id.svVideo);
        // The engine's first call is nativeSetParam(5, 100, 0, null), before any view is set.
        assertEquals(Arrays.asList("nativeSetParam", 5, 100, 0L, null), Start.engine(activity).calls.get(0));
        List<List<Object>> views = calls(activity, "nativeSetView");
        // Both nativeSetView calls are equal: a WeakReference to the activity, a non-null value,
        // the SurfaceView's surface, the external storage path with a trailing slash, then the
        // view's width, height and 1.
        assertEquals(2, views.size());
        List<Object> view = views.get(0);
        assertSame(activity, ((WeakReference<?>) view.get(1)).get());
        assertNotNull(view.get(2));
        assertSame(svVideo.getHolder().getSurface(), view.get(3));
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/", view.get(4));
        assertEquals(List.of(svVideo.getWidth(), svVideo.getHeight(), 1), view.subList(5, 8));
        assertEquals(view, views.get(1));
        assertEquals("http://link/1", clip(activity));
        assertFalse(fullscreen(activity));
        // 50 ms of looper time gives exactly one nativeOnFresh call.
        tick(50);
        assertEquals(1, calls(activity, "nativeOnFresh").size());

        TextureView textureView = activity.findViewById(R.id.textureView);
        // A texture size change repeats the same WeakReference object with null surfaces, the new
        // 640 by 480 size and 0; the equality holds because WeakReference compares by identity.
        textureView.getSurfaceTextureListener().onSurfaceTextureSizeChanged(new SurfaceTexture(0), 640, 480);
        assertEquals(Arrays.asList("nativeSetView", view.get(1), null, null, null, 640, 480, 0), last(activity));
        ((SurfaceHolder.Callback) activity).surfaceDestroyed(svVideo.getHolder());
        // surfaceDestroyed clears every argument to null or 0.
        assertEquals(Arrays.asList("nativeSetView", null, null, null, null, 0, 0, 0), last(activity));
    }

    @Test
    public void aViewWiderThanTallGoesFullscreen() {
        // Landscape qualifiers set before launch make the view wider than tall, so showing the
        // surfaces alone sets fullscreen.
        RuntimeEnvironment.setQualifiers("+land");
        MainActivity activity = Start.launch().get();
        Start.showSurfaces(activity);
        assertTrue(fullscreen(activity));
    }

    @Test
    public void refreshLoopCopiesEachNewLinkOnceAndGoesFullscreenWhileRotated() {
        MainActivity activity = Start.launch().get();
        Start.showSurfaces(activity);
        ShadowMainActivity engine = Start.engine(activity);
        tick(200);
        // 200 ms gives four nativeOnFresh calls, one per 50 ms.
        assertEquals(4, calls(activity, "nativeOnFresh").size());

        engine.link = "http://link/2";
        tick(50);
        assertEquals("http://link/2", clip(activity));
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // A clip set by the user survives 100 ms of refreshes while the link stays the same, so a
        // link is copied only when it changes.
        cm.setPrimaryClip(ClipData.newPlainText("label", "mine"));
        tick(100);
        assertEquals("mine", clip(activity));
        engine.link = "http://link/3";
        tick(50);
        assertEquals("http://link/3", clip(activity));

        assertFalse(fullscreen(activity));
        // Twelve upright samples with auto-rotate on, as launch leaves it, followed by one refresh
        // period, switch the window to fullscreen.
        tilt(activity, 9.8f, 0, 0, 12);
        tick(50);
        assertTrue(fullscreen(activity));
    }

    /** The accelerometer reports the same x, y and z count times. */
    static void tilt(MainActivity activity, float x, float y, float z, int count) {
        SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        for (int i = 0; i < count; i++) {
            // Each event goes to every listener registered with the sensor manager, so samples
            // reach the activity only while it is resumed.
            shadowOf(sensorManager).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(accelerometer, new float[] {x, y, z}).build());
        }
    }

    static List<Object> last(MainActivity activity) {
        List<List<Object>> calls = Start.engine(activity).calls;
        // Throws IndexOutOfBoundsException when nothing has been recorded yet.
        return calls.get(calls.size() - 1);
    }
}
