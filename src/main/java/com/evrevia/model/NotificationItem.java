package com.evrevia.model;

import android.graphics.Bitmap;

/**
 * One new notification or message found by the background check, ready to be posted.
 */
public class NotificationItem {

    public String title;
    public String message;
    public String url;
    /** Compared with the last stored id of its kind, so an item is posted only once. */
    public String id;
    public Bitmap icon;
    /**
     * The id posted under. Posting again with the same id replaces the earlier notification.
     */
    public int notificationId;
    public boolean isMessage;

    public NotificationItem(String title, String message, String url, String id, Bitmap icon, int notificationId, boolean isMessage) {
        this.title = title;
        this.message = message;
        this.url = url;
        this.id = id;
        this.icon = icon;
        this.notificationId = notificationId;
        this.isMessage = isMessage;
    }
}
