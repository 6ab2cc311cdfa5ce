package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sync.InvalidCredentialsMessage;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

/**
 * This class represent a controller that react against some action like invalid credentials or userDisabled 403 response.
 * In particular we implements here a listener to InvalidCredentialsMessage, fired when an authentication
 * error is received from the server
 */
public class LogoutHandler {

    private static final String TAG_LOG = LogoutHandler.class.getSimpleName();
    private DisplayManager dm;

    // Private listener
    private LogoutMessageHandler logoutMessageHandler;

    // Controller
    private Controller controller;

    public LogoutHandler(Controller controller) {
        this.controller = controller;

        logoutMessageHandler = new LogoutMessageHandler();
        BusService.registerMessageHandler(InvalidCredentialsMessage.class, logoutMessageHandler);
    }

    /**
     * Main logic of logout process
     */
    public void logout() {

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "logout fired");
        }

        Configuration configuration = controller.getConfiguration();
        // Get refresh trigger
        RefreshTrigger refreshTrigger = controller.getRefreshTrigger();
        // dm is only assigned here, so every method using dm must call logout first.
        dm = controller.getDisplayManager();
        // Hide all croutons
        dm.hideAllCroutons();
        // Cancel sync, if a refresh is in progress
        if (refreshTrigger.isRefreshInProgress()) {
            refreshTrigger.cancelSync();
        }
        // Disable all notifications
        controller.getNotificationController().disableNotifications();

        // At last perform some cleaning action after logout
        // Email address must be refreshed
        configuration.setEmailRequestPending(true);

        // Require login screen 
        configuration.setCredentialsCheckPending(true);

        // New account not created
        configuration.setNewAccountCreated(false);

        // If the large item check box is enabled, restore its status
        if (controller.getCustomization().getBandwidthSaverLargeItemCheckBoxEnabled()) {
            configuration.setBandidthSaverLargeItemCheckBoxStatus(true);
        }

        // Save configuration permanently
        configuration.save();
        // Reset credentials on http adapter
        // Since it may need some time release resources, we do it on a different thread, to have a an
        // uncoupled execution like in a true logout.
        Thread t = new Thread() {
            @Override
            public void run() {
                PlatformFactory.createHttpConnectionAdapter().release();
            }
        };
        t.start();

        // Release Wi-Fi
        if (controller.getMainScreenController() != null) {
            controller.getMainScreenController().releaseWifi();

            controller.getMainScreenController().resetBallonStatus();
            controller.getMainScreenController().closeMainScreen();
            Log.debug(TAG_LOG, "Released Wi-Fi, reset balloon status, closed main screen");
        }
    }

    /**
     * logout method called by help dialog of account setting screen
     * @param screen the source screen
     */
    public void logoutAccountSettingScreen(Screen screen) {
        // logout must run first because it sets dm, which is used just below.
        logout();
        dm.clearInitialImportItemsList(controller);
        try {
            // refresh screen to retrieve new "login" button
            int nextScreenId = getScreenToRestartFrom(false);
            dm.showScreen(nextScreenId);
            dm.hideScreen(screen);
            if (controller.getMainScreenController() != null) {
                dm.hideScreen(controller.getMainScreenController().mainScreen);
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Unable to logout", ex);
        }
    }

    /**
     * Get the screen to restart from when the user logs out or is kicked out
     * @param isForceLogout if is forceLogout or not
     * @return screen id
     */
    private int getScreenToRestartFrom(boolean isForceLogout) {
        // currently it can be login screen/follow me screen/webview screen
        int nextScreenId ;
        if (controller.getConfiguration().getAuthType() == 1){
            // follow me screen
            nextScreenId = Controller.OAUTH2_SCREEN_ID;
        } else if (controller.getCustomization().getMobileSignupEnabled() && !isForceLogout){
            // if you are not using follow me screen and you have enabled register feature so you can access to the webview sing-up screen
            nextScreenId = Controller.WELCOME_SCREEN_ID;
        } else {
            // default login
            nextScreenId = Controller.LOGIN_SCREEN_ID;
        }
        return nextScreenId;
    }

    /**
     * Manage status 403 (Disable user), invoked from the receiveMessage method.
     * Is invoked after a logout() phase.
     */
    public void logoutUserDisabled() {

        logout();

        // Some debug logging information.
        try {
            if (dm.getCurrentUiScreen() != null) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Screen is valid, screenStack have an entry");
                }
            } else {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Screen is invalid, screenStack is empty");
                }
            }

            // Check if mainScreen is not null and in foreground
            MainScreenController mainScreenController = controller.getMainScreenController();
            // Hides the main screen only when it is in the foreground; otherwise the current
            // screen is cast and hidden, which can be null when the stack is empty.
            if (mainScreenController != null && mainScreenController.isInForeground() ) {

                // Get mainScreen and hide it
                Screen scr = mainScreenController.getMainScreen();
                dm.hideScreen(scr);
            } else {
                // Otherwise hide the current screen
                dm.hideScreen((Screen) dm.getCurrentUiScreen());
            }
            // Show login screen
            dm.showScreen(getScreenToRestartFrom(false));
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Unable to logout", ex);
        }
    }

    /**
     * Manage invalid credentials, invoked from the receiveMessage method.
     * Is invoked after a logout() phase.
     */
    public void logoutInvalidCredentials() {

        logout();

        // Some debug logging information.
        try {
            if (dm.getCurrentUiScreen() != null) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Screen is valid, screenStack have an entry");
                }
            } else {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Screen is invalid, screenStack is empty");
                }
            }

            // If application is in background mode a notification is shown
            if (!dm.isAppInBackground()) {
                // Check if mainScreen is not null
                MainScreenController mainScreenController = controller.getMainScreenController();
                if (mainScreenController != null) {
                    if (Log.isLoggable(Log.TRACE)) {
                        Log.trace(TAG_LOG, "Show notification force logout because credentials incorrect");
                    }
                    // Get mainScreen and hide it
                    Screen scr = mainScreenController.getMainScreen();
                    dm.hideScreen(scr);
                    // Show login screen
                    dm.showScreen(getScreenToRestartFrom(true));
                }
            } else {
                // Application in background: notify the user
                controller.getNotificationController().showNotificationChangedCredentials();
                if(Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "mainScreen is null or not in foreground.");
                }
                // manage follow-me auth type
                if (controller.getConfiguration().getAuthType() == 1) {
                    dm.hideScreen((Screen) dm.getCurrentUiScreen());
                    // show follow me login screen
                    int nextScreenId = Controller.OAUTH2_SCREEN_ID;
                    dm.showScreen(nextScreenId);
                }
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Unable to logout", ex);
        }
    }


    /**
     * This inner class handles the InvalidCredentialsMessage received on the bus
     */
    private class LogoutMessageHandler implements BusMessageHandler {

        public LogoutMessageHandler() {
        }

        // Invalid credential message or HTTP Status Code 403 FORBIDDEN
        public void receiveMessage(BusMessage message) {

            if (message instanceof InvalidCredentialsMessage) {

                InvalidCredentialsMessage connectionIssue = (InvalidCredentialsMessage) message;

                if(Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Received InvalidCredentialsMessage, HTTP Code: "+connectionIssue.getError());
                }
                Configuration configuration = controller.getConfiguration();
                if(connectionIssue.getError() == 403) {
                    configuration.setUserDisabledDialog(true);
                    logoutUserDisabled();
                } else if (!configuration.getForceLogoutWarning()) {
                    configuration.setForceLogoutWarning(true);
                    logoutInvalidCredentials();
                }
            }
        }

        /**
         * Handled on the posting thread, so the logout and screen changes run there.
         */
        public boolean runOnSeparateThread() {
            return false;
        }
    }

}
