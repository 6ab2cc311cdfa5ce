/*
 * Each call builds a new ConnectivityBarController, which registers itself on the bus and
 * refreshes at once.
 */
package com.gallavio.android.controller;

import com.gallavio.util.Log;

/**
 * Returns the right notification bar for the job.
 *
 */
public class NotificationBarControllerFactory {

    private static final String TAG_LOG = NotificationBarControllerFactory.class.toString();
    
    private NotificationBarControllerFactory() {
    }
    
    public static NotificationBarController getNotificationBarController(AndroidMainScreenController mainScreenController) {
        Log.trace(TAG_LOG, "getNotificationBarController");
        return new ConnectivityBarController(mainScreenController);
    }
}
