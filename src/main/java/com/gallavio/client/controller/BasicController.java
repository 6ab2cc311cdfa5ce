package com.gallavio.client.controller;

/**
 * This class stores the controllers that can be reused by more than one class.
 */
public class BasicController {

    protected NotificationController notificationController;

    public NotificationController getNotificationController() {
        return notificationController;
    }
}
