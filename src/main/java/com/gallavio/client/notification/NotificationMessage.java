package com.gallavio.client.notification;

import com.gallavio.util.bus.BusMessage;

/**
 * Bus message containing a notification to be added to platform notifications.
 */
public class NotificationMessage extends BusMessage {

    /**
     * May be null; the handler passes it on to storage unchanged.
     */
    private Notification notification;

    public NotificationMessage(Notification notification) {
        this.notification = notification;
    }

    public Notification getNotification() {
        return notification;
    }
}
