/*
 * Runs as a foreground service with an ongoing notification while TreeLink needs to keep working
 * away from the home screen. start uses startForegroundService from Android O onward and
 * startService before. onCreate posts the notification through startForeground and then marks
 * TreeLink's service as running; onDestroy clears that mark. No binding is offered.
 */
package com.telritor.christmascountdown;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/**
 * Keeps the tree link's worker alive while the home is not on screen, so the tree goes on hearing
 * the TV while another app plays.
 */
public class TreeService extends Service {

    private static final String CHANNEL = "tree";
    private static final int NOTIFICATION = 1;

    static void start(Context context) {
        Intent intent = new Intent(context, TreeService.class);
        // startForegroundService obliges the service to call startForeground shortly after
        // starting, which onCreate does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent);
        else context.startService(intent);
    }

    static void stop(Context context) {
        context.stopService(new Intent(context, TreeService.class));
    }

    @Override public void onCreate() {
        super.onCreate();
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does nothing, so repeating this on each
            // creation is harmless.
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    CHANNEL, "Light tree", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        startForeground(NOTIFICATION, builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("The tree is following the TV's sound").build());
        // The link is told only after the service is in the foreground.
        TreeLink.get(this).setServiceRunning(true);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override public void onDestroy() {
        TreeLink.get(this).setServiceRunning(false);
        super.onDestroy();
    }

    /**
     * Returning null means clients cannot bind; the service is only started and stopped.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
