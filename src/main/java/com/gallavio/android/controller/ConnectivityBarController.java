package com.gallavio.android.controller;

import com.gallavio.android.AppInitializer;
import com.gallavio.androidsync.R;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.source.ConnectivityChangeMessage;
import com.gallavio.client.ui.Box;
import com.gallavio.client.ui.CroutonContent;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Log;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;

/**
 * Shows a permanent banner in the connectivity warning category while roaming or disconnected, and
 * hides it when the connection is normal.
 */
public class ConnectivityBarController extends NotificationBarController {

    private static final String TAG_LOG = ConnectivityBarController.class.getSimpleName();
   
    /**
     * Reference to null, compared with != in refresh, meaning that no banner should be shown.
     */
    private static final String DONT_SHOW = null;

    private enum ConnectivityCondition {
        ROAMING_ALLOWED,
        ROAMING_BLOCKED,
        NO_CONNECTION,
        CONNECTION_OK,
        UNDEFINED
    };

    // Specifies what the current state of the roaming bar is. By default it is not shown.
    private ConnectivityCondition lastConnectivityCondition = ConnectivityCondition.UNDEFINED;
    
    /**
     * Initialize and start the controller.
     */
    public ConnectivityBarController(AndroidMainScreenController mainScreenController) {
        super(mainScreenController);
        Log.trace(TAG_LOG, "initialized roaming bar controller, registering on bus");
        // Registered before the first refresh so that changes arriving after it still trigger an
        // update.
        Bus.getInstance().registerMessageHandler(ConnectivityChangeMessage.class, this);
        Bus.getInstance().registerMessageHandler(Configuration.ConfigurationChangeMessage.class, this);
        refresh();
    }

    /**
     * Specifically watch for two type of messages:
     * <ll>
     * <li>ConnectivityChangeMessage for changes in connectivity, to which we react to re assess the
     * roaming status</li>
     * <li>ConfigurationChangeMessage for changes int the configuration, but we specifically check
     * for changes to the roaming saver traffic light status, in case it changes.</li>
     * </ll>
     * @see com.gallavio.util.bus.BusMessageHandler#receiveMessage(BusMessage)
     */
    public void receiveMessage(BusMessage message) {

        // refresh dereferences mainScreen to colour the banner, so messages are ignored while it
        // is null.
        if (mainScreen == null) {
            Log.debug(TAG_LOG, "Message received but main screen is null, ignoring it");
            return;
        }

        boolean refreshRequired;

        if (message instanceof ConnectivityChangeMessage) {
            refreshRequired = processConnectivityChangeMessage((ConnectivityChangeMessage) message);
        } else if (message instanceof Configuration.ConfigurationChangeMessage) {
            refreshRequired = processConfigurationChangeMessage((Configuration.ConfigurationChangeMessage) message);
        } else {
            refreshRequired = false;
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Message received belongs to the wrong class: " +
                        message.getClass().getSimpleName());
            }
        }
        
        if (refreshRequired) {
            refresh();
        }
    }

    private boolean processConnectivityChangeMessage(ConnectivityChangeMessage message) {
        Log.debug(TAG_LOG, "Message received, it is a ConnectivityChangeMessage, we can use it " +
                "to update status");
        return true;
    }

    private boolean processConfigurationChangeMessage(Configuration.ConfigurationChangeMessage message) {
        boolean refreshRequired;
        
        // type 5 is the roaming saver status change
        if (message.getType() == 5) {
            Log.debug(TAG_LOG, "Message received, it is a ConfigurationChangeMessage due " +
            "to a change in roaming server status, we can use it to update status");
            refreshRequired = true;
        } else {
            Log.debug(TAG_LOG, "Message received, it is a ConfigurationChangeMessage but " +
            "unrelated to roaming server status, ignoring it");
            refreshRequired = false;
        }
        return refreshRequired;
    }

    /**
     * Called to check whether a warning about data roaming needs to be raised to the user.
     */
    public void refresh() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "refresh");
        }

        String text = DONT_SHOW;
        // -1 is the placeholder colour when nothing is shown; it is never passed to show.
        int bgcolor = -1;
        int fgcolor = -1;
        Box image = CroutonContent.NO_IMAGE;
        Runnable onClick = CroutonContent.NO_SPECIAL_ACTION;
        ConnectivityCondition connectivityCondition;
        boolean hide = false;

        NetworkStatus networkStatus = PlatformFactory.createNetworkStatus();

        // Analyze the real state of this
        if (networkStatus.isDataConnectionOverNetworkRoaming()) {

            if (networkStatus.isDataRoamingEnable()) {
                // connection over network roaming is enabled
                if (isRoamingSaverTrafficLightRed()) {
                    connectivityCondition = ConnectivityCondition.ROAMING_BLOCKED;
                    text = localization.getLanguage("roaming_bar_roaming_connections_blocked");
                    bgcolor = mainScreen.getApplicationContext().getResources().getColor(R.color.notificationbar_background_block_connections);
                    fgcolor = mainScreen.getApplicationContext().getResources().getColor(R.color.notificationbar_foreground_block_connections);
                    image = new Box(R.drawable.notification_warning);
                    onClick = openRoamingSettings;
                } else {
                    connectivityCondition = ConnectivityCondition.ROAMING_ALLOWED;
                    text = localization.getLanguage("roaming_bar_roaming_connections_allowed");
                    bgcolor = mainScreen.getApplicationContext().getResources().getColor(R.color.notificationbar_background_allow_connections);
                    fgcolor = mainScreen.getApplicationContext().getResources().getColor(R.color.notificationbar_foreground_allow_connections);
                    image = new Box(R.drawable.notification_warning_inverse);
                    onClick = openRoamingSettings;
                }
            } else {
                // connection over network roaming is blocked
                connectivityCondition = ConnectivityCondition.CONNECTION_OK;
                text = DONT_SHOW;
                hide = true;
            }
        } else {
            if (networkStatus.isDisconnected()) {
                connectivityCondition = ConnectivityCondition.NO_CONNECTION;
                text = localization.getLanguage("roaming_bar_no_connection");
                bgcolor = mainScreen.getApplicationContext().getResources().getColor(R.color.notificationbar_background_no_connection);
                fgcolor = mainScreen.getApplicationContext().getResources().getColor(R.color.notificationbar_foreground_no_connection);
                image = CroutonContent.NO_IMAGE;
                onClick = CroutonContent.NO_SPECIAL_ACTION;
            } else {
                connectivityCondition = ConnectivityCondition.CONNECTION_OK;
                text = DONT_SHOW;
                hide = true;
            }
        }
        
        // check whether the banner is currently shown for the same condition. If not we want to hide before
        // showing a new message
        if (connectivityCondition != lastConnectivityCondition) {
            lastConnectivityCondition = connectivityCondition;
            hide = true;
        } else {
            text = DONT_SHOW;
        }

        if (hide) {
            hide();
        }
        // Reference comparison with the null sentinel; this is the same as checking that text is
        // not null.
        if (text != DONT_SHOW) {
            show(text, bgcolor, fgcolor, image, onClick);
        }
    }

    /**
     * Called to display the given message on the roaming bar.
     *
     * @param text with the message to show
     */
    protected void show(String text, int bgcolor, int fgcolor, Box image, Runnable onClick) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "show " + text);
        }

        DisplayManager displayManager = mainScreenController.getController().getDisplayManager();
        CroutonContent croutonContent = new CroutonContent(text, CroutonContent.CroutonCategory.CONNECTIVITY_WARNING);
        croutonContent.setBackgroundColor(bgcolor);
        croutonContent.setForegroundColor(fgcolor);
        croutonContent.setImage(image);
        croutonContent.setOnClick(onClick);
        // Permanent, so it stays until hide() removes the connectivity warning category.
        croutonContent.setPermanent(true);
        displayManager.showCrouton(croutonContent);
    }

    /**
     * Called to remove anything that is shown
     */
    private void hide() {
        Log.trace(TAG_LOG, "hide");
        DisplayManager displayManager = mainScreenController.getController().getDisplayManager();
        // Removes every banner in the connectivity warning category, not only the most recent one.
        displayManager.hideAllCroutons(CroutonContent.CroutonCategory.CONNECTIVITY_WARNING);
    }

    // status 2 means the roaming saver traffic light is red
    private boolean isRoamingSaverTrafficLightRed() {
        // Roaming saver status 2 is red; any other value lets roaming connections through.
        return AppInitializer.i(mainScreen.getApplicationContext()).getConfiguration().getRoamingSaverStatus() == 2;
    }

    /**
     * Listener fired when the user clicks on the "allow/block connections" icon in the connectivity
     * bar. The listener opens the setting activity on the roaming panel.
     */
    private final Runnable openRoamingSettings = new Runnable() {
        public void run() {
            // Runs later on click, so it checks that the controller reference is still set.
            if (mainScreenController != null) {
                mainScreenController.showSpecificSettingLayout(R.id.settingsadvanced_layroaming);
            }
        }
    };
}
