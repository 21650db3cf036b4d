/*
 * Runs an Android service that is both started and bound, promotes itself to the foreground with
 * an ongoing low-priority notification, and keeps a worker thread alive that logs once per second.
 * onCreate registers the notification channel first, because on Android O and later the channel
 * must exist before startForeground posts to it. Each onStartCommand calls startServer, whose
 * isRunning guard lets only the first call launch the worker. onDestroy clears isRunning and sets
 * the volatile exit flag that the worker polls. Bound clients reach the instance through
 * LocalBinder to read the running state and the port.
 */
package com.mellelin.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class ulookHttpServer extends Service {
    private static final String TAG = "HttpServerService";
    private static final String CHANNEL_ID = "http_server_channel";
    private static final int NOTIFICATION_ID = 1001;
    /**
     * Volatile because onDestroy writes it on the main thread while the worker loop reads it;
     * without it the loop might never see the change.
     */
    private volatile boolean m_bExit = false;
    private final IBinder binder = new LocalBinder();
    private int serverPort = 8080;
    private boolean isRunning = false;

    public class LocalBinder extends Binder {
        ulookHttpServer getService() {
            return ulookHttpServer.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startServer();
        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again, possibly with a null intent, which this method ignores.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "HTTP Server Service Channel",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Channel for HTTP Server service");
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
    }

    private void startServer() {
        // Later start commands return here: the server is marked running before its thread starts.
        if (isRunning) {
            return;
        }

        isRunning = true;
        new Thread(() -> {
            // Runs on the worker thread, so the foreground promotion happens after onStartCommand
            // has already returned.
            startForegroundService();

            // 模拟服务器运行
            Log.d(TAG, "HTTP Server started on port " + serverPort);

            while (!m_bExit) {
                try {
                    Thread.sleep(1000);
                    Log.i("KVLOG", "It is rnnning......");
                } catch (InterruptedException e) {
                    // Restores the interrupt flag; the loop keeps running until m_bExit is set.
                    Thread.currentThread().interrupt();
                }
            }
        }).start();
    }

    private void startForegroundService() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // FLAG_IMMUTABLE is only available from API 23 (M). FLAG_UPDATE_CURRENT replaces the
        // extras of an existing matching PendingIntent with request code 0.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                : PendingIntent.FLAG_UPDATE_CURRENT;

        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, notificationIntent, flags);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("HTTP Server运行中")
                .setContentText("服务器地址: http://localhost:" + serverPort)
                .setSmallIcon(R.drawable.ulook256)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build();

        startForeground(NOTIFICATION_ID, notification);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopServer();
        // The worker sees this within about one 1000 ms sleep, leaves its loop, and its thread
        // ends.
        m_bExit = true;
    }

    private void stopServer() {
        isRunning = false;
    }

    public boolean isServerRunning() {
        return isRunning;
    }

    public int getServerPort() {
        return serverPort;
    }

    /**
     * The log line and the notification read the port once, when the worker starts, so a later
     * change does not show in either.
     */
    public void setServerPort(int port) {
        this.serverPort = port;
    }
}
