/*
 * Shows the service's playback notification under one fixed id on a low-importance channel,
 * switching the service between foreground and background. init must run before stop or any post,
 * since both use the service and manager it stores. Posting while playing makes the service
 * foreground with the notification; otherwise the service leaves the foreground and the same id is
 * re-notified in place.
 */
package com.quanofen.Notifications.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.quanofen.Helpers.MusicService;

/**
 * The playback notification of MusicService. Subclasses build the notification in update() and
 * post it through updateNotifyModeAndPostNotification: the service is in the foreground while it
 * plays and in the background otherwise.
 */
public abstract class PlayingNotification {
    static final int NOTIFICATION_ID = 1;
    static final String NOTIFICATION_CHANNEL_ID = "playing_notification";

    MusicService service;
    boolean stopped;
    private NotificationManager notificationManager;

    public synchronized void init(MusicService service) {
        this.service = service;
        notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; below that the notification is posted without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    "Playing notification", NotificationManager.IMPORTANCE_LOW));
        }
    }

    public abstract void update();

    public synchronized void stop() {
        stopped = true;
        // Passing true removes the foreground notification; the cancel that follows also clears
        // one posted with notify while paused.
        service.stopForeground(true);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    void updateNotifyModeAndPostNotification(Notification notification) {
        if (service.isPlaying()) {
            service.startForeground(NOTIFICATION_ID, notification);
        } else {
            // False keeps the current notification shown, and notify then replaces it under the
            // same id instead of adding a second one.
            service.stopForeground(false);
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }
}
