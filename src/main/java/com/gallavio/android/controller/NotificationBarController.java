package com.gallavio.android.controller;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.client.localization.Localization;
import com.gallavio.util.bus.BusMessageHandler;

/**
 * The base class for all controller managing a notification bar. Each subclass has exactly two 
 * responsibilities:
 * <ll>
 * <li>Watch and listen for messages on the bus, those that serve as cues and triggers for the
 * notification, e.g. ConnectivityChangeMessage, ConfigurationChangeMessage, etc.</li>
 * <li>react with a refresh that, depending on the current status, can (and does) a) replace the
 * message in the bar, and/or b) show/hide the bar itself.</li> 
 * </ll> 
 *
 */
public abstract class NotificationBarController implements BusMessageHandler {
    
    protected Localization localization;
   
    protected AndroidMainScreenController mainScreenController;

    protected AndroidMainScreen mainScreen;
    
    /**
     * Refreshes the bar with the latest status from sources, it will determine which contents to
     * show and whether the bar needs to be shown or hidden.
     */
    abstract public void refresh();

    /**
     * The main screen must be an AndroidMainScreen, and localization is looked up once here, so a
     * later language change is not picked up.
     */
    public NotificationBarController(AndroidMainScreenController mainScreenController) {
        this.mainScreenController = mainScreenController;
        this.mainScreen = (AndroidMainScreen) mainScreenController.getMainScreen();
        localization = AppInitializer.i(mainScreen.getApplicationContext()).getLocalization();
    }
    
    /**
     * false means bus messages are handled on the sending thread and not on a separate one.
     */
    public boolean runOnSeparateThread() {
        return false;
    }
}
