package com.mellelin.player;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;
import java.util.List;

/**
 * The start: runs the app under Robolectric as Android would start it, doing the host's part and
 * no more, then prints the app's log and what the engine stand-in received. Run it with
 * {@code mvn -q test -Dtest=Start}; surefire leaves it out of the test suite, which the tests'
 * names make up, and the tests start the app through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /** The service that the activity started and bound, as Android brings it up. */
    static ServiceController<ulookHttpServer> server;

    @Test
    public void run() throws InterruptedException {
        MainActivity activity = launch().get();
        showSurfaces(activity);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        // The service's thread logs once it runs.
        Thread.sleep(100);
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println(item.tag + ": " + item.msg);
        }
        System.out.println("The engine received:");
        for (List<Object> call : engine(activity).calls) {
            System.out.println("  " + call);
        }
        server.destroy();
    }

    /**
     * A device with external storage, its media provider, an accelerometer and auto-rotate on starts the
     * launcher activity.
     */
    static ActivityController<MainActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // Android hands this service's binder to whoever binds it.
        Intent service = new Intent(app, ulookHttpServer.class);
        server = Robolectric.buildService(ulookHttpServer.class, service).create();
        shadowOf(app).setComponentNameAndServiceForBindService(service.getComponent(), server.get().onBind(service));

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller;
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            @SuppressWarnings("unchecked")
            ActivityController<MainActivity> activity =
                    (ActivityController<MainActivity>) Robolectric.buildActivity(type, intent);
            controller = activity.setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // The service gets the start command that the activity sent.
        if (service.filterEquals(shadowOf(app).getNextStartedService())) {
            server.startCommand(0, 1);
        }
        return controller;
    }

    /** The display hands the TextureView its surface, then creates the SurfaceView's. */
    static void showSurfaces(MainActivity activity) {
        TextureView textureView = activity.findViewById(R.id.textureView);
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0),
                textureView.getWidth(), textureView.getHeight());
        SurfaceView svVideo = activity.findViewById(R.id.svVideo);
        ShadowSurfaceView display = Shadow.extract(svVideo);
        for (SurfaceHolder.Callback callback : display.getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(svVideo.getHolder());
        }
    }

    static ShadowMainActivity engine(MainActivity activity) {
        return Shadow.extract(activity);
    }
}
