package com.gallavio.client.ui;

import java.util.Vector;

public interface NotificationScreen extends Screen {
    /**
     * Set the notifications to be shown in the screen
     * @param notifications
     */
    void setNotifications(Vector notifications);

    /**
     * Shows or hides the option to clear the notification history.
     */
    void setClearHistoryVisibility(Boolean visibility);

    /**
     * Calls to this method must be dispatched to the UI thread
     */
    void invalidateOptionsMenu();

}
