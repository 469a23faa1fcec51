package com.quanofen.Models;

/**
 * A message in the player's notification list, waiting to be accepted or accepted.
 */
public class Notification {
    public enum NotificationStatus {
        Waiting, Accept
    }

    private int type;
    private String senderPhone;
    /**
     * No setter; read keeps the value it was created with.
     */
    private boolean read;
    /**
     * New instances start Waiting; only setStatus changes this.
     */
    private NotificationStatus status = NotificationStatus.Waiting;

    public int getType() {
        return type;
    }

    public String getSenderPhone() {
        return senderPhone;
    }

    public boolean isRead() {
        return read;
    }

    public NotificationStatus getStatus() {
        return status;
    }

    public void setStatus(NotificationStatus status) {
        this.status = status;
    }
}
