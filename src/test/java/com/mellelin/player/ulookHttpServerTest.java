/*
 * Launches the app and checks the HTTP server service it starts and binds. The activity holds the
 * same service instance, the service runs in the foreground with an ongoing notification that
 * opens MainActivity, and exactly one new thread runs server code until destroy ends it within 3
 * s.
 */
package com.mellelin.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ulookHttpServerTest {
    @Test
    public void serviceStartedByTheActivityRunsInTheForegroundUntilDestroyed() throws Exception {
        // Threads alive before launch are recorded so only threads started by the server are
        // counted later.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        MainActivity activity = Start.launch().get();
        ulookHttpServer server = Start.server.get();
        assertSame(server, ReflectionHelpers.getField(activity, "httpServerService"));

        ShadowService shadow = shadowOf(server);
        // The notification can appear after launch returns, so it is polled every 10 ms for up to
        // 200 tries, about 2 s.
        for (int i = 0; i < 200 && shadow.getLastForegroundNotification() == null; i++) {
            Thread.sleep(10);
        }
        Notification notification = shadow.getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("HTTP Server运行中", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("服务器地址: http://localhost:8080",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ulook256, notification.getSmallIcon().getResId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(server.isServerRunning());

        Set<Thread> loops = new HashSet<>();
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            // A thread counts only if its stack holds a frame whose class is exactly
            // ulookHttpServer, not a nested class.
            if (!before.contains(thread) && Arrays.stream(stack)
                    .anyMatch(frame -> frame.getClassName().equals(ulookHttpServer.class.getName()))) {
                loops.add(thread);
            }
        });
        assertEquals(1, loops.size());
        Start.server.destroy();
        Thread loop = loops.iterator().next();
        // join waits up to 3 s, and the loop thread must have ended by then.
        loop.join(3000);
        assertFalse(loop.isAlive());
        assertFalse(server.isServerRunning());
    }
}
