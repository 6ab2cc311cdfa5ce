package com.gallavio.android.controller;

import android.app.Activity;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.NotificationScreenController;
import com.gallavio.client.ui.NotificationScreen;

/**
 * Reloads notifications on the UI thread so callers can trigger it from any thread.
 */
public class AndroidNotificationScreenController extends NotificationScreenController {

    private static final String TAG_LOG = AndroidNotificationScreenController.class.getSimpleName();


    public AndroidNotificationScreenController(NotificationScreen screen, Controller controller) {
        super(screen, controller);
    }

    @Override
    protected void reloadNotifications() {
        Activity activity = (Activity) screen.getUiScreen();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // The qualified super call runs the shared reload itself rather than this
                // override, which would post again.
                AndroidNotificationScreenController.super.reloadNotifications();
            }
        });
    }
}
