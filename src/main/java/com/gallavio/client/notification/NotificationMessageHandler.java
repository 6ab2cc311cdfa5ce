package com.gallavio.client.notification;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

/**
 * Class designed to handle the NotificationMessage by adding a notification
 * to the internal storage of notifications.
 */
public class NotificationMessageHandler implements BusMessageHandler {

    private final static String TAG_LOG = NotificationMessageHandler.class.getSimpleName();
    
    private NotificationStorage storage = NotificationStorage.getInstance();

    private final Configuration configuration;

    public NotificationMessageHandler(Configuration configuration) {
        this.configuration = configuration;
    }

    /**
     * Receives the message and adds the notification inside to the storage; an error leaves the
     * pending errors flag set until the history is opened.
     * @param message the notification message.
     */
    public void receiveMessage(BusMessage message) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "receiveMessage");
        }
        // The cast assumes this handler is registered only for NotificationMessage; any other
        // message type throws ClassCastException here.
        NotificationMessage nm = (NotificationMessage) message;
        storage.addNotification(nm.getNotification());
        if (nm.getNotification() != null
                && nm.getNotification().getSeverity() == Notification.SEVERITY_ERROR) {
            configuration.setPendingErrorNotifications(true);
            configuration.save();
        }
    }

    /**
     * Returns false to specify to process the message on the same thread of the
     * bus.
     * @return always false.
     */
    public boolean runOnSeparateThread() {
        // Storage insertion and observer callbacks therefore run on the bus thread and block it
        // until they finish.
        return false;
    }
}
