package com.quanofen.Helpers;

import com.quanofen.Models.WhatsappNotification;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's queue of incoming messages (WhatsApp, email, SMS), filled by the notification
 * listener and the SMS receiver and announced by MusicService. Not android.app.NotificationManager.
 */
public class NotificationManager {
    private static NotificationManager instance;
    private final List<WhatsappNotification> notifications = new ArrayList<>();

    /**
     * Created on first call. The queue lives only in memory, so it starts empty again after the
     * process restarts.
     */
    public static NotificationManager getInstance() {
        if (instance == null) {
            instance = new NotificationManager();
        }
        return instance;
    }

    public void addNotification(WhatsappNotification notification) {
        notifications.add(notification);
    }

    /**
     * The live list; callers mark its entries read in place.
     */
    public List<WhatsappNotification> getNotifications() {
        return notifications;
    }

    /**
     * True for an empty queue; one unread entry makes it false.
     */
    public boolean isAllNotificationsRead() {
        for (WhatsappNotification notification : notifications) {
            if (!notification.getIsRead()) return false;
        }
        return true;
    }
}
