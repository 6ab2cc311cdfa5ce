package com.gallavio.android.controller;

import android.app.Activity;
import android.content.Context;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.NotificationScreenController;
import com.gallavio.client.ui.NotificationScreen;

/**
 * Reloads notifications on the UI thread so callers can trigger it from any thread. Opening the
 * history also resets the side menu's History counter (ExpandableMenuAdapter) to the errors
 * that come after it.
 */
public class AndroidNotificationScreenController extends NotificationScreenController {

    private static final String TAG_LOG = AndroidNotificationScreenController.class.getSimpleName();


    public AndroidNotificationScreenController(NotificationScreen screen, Controller controller) {
        super(screen, controller);
    }

    @Override
    public void initScreen(boolean firstStartOfScreen) {
        ((Activity) screen.getUiScreen()).getSharedPreferences("fnblPref", Context.MODE_PRIVATE).edit()
                .putLong("reset_history_counter_time_stamp", System.currentTimeMillis()).commit();
        super.initScreen(firstStartOfScreen);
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
