package com.gallavio.client.controller;

import com.gallavio.client.ui.Widget;

/**
 * Lifecycle hooks a widget forwards to its controller.
 */
public interface WidgetController {

    /**
     * The widget is shown again (or for the first time).
     *
     * @param widget the widget being resumed
     */
    public void onResume(Widget widget);

    /**
     * The widget is put in background.
     */
    public void onPause();

    /**
     * The widget is destroyed: the controller releases what it holds.
     */
    public void onDestroy();
}
