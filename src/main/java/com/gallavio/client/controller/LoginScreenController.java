package com.gallavio.client.controller;

import com.gallavio.client.ui.AppFlowNavigator;
import com.gallavio.client.ui.LoginScreen;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.util.Log;

/**
 * Account screen controller for the login screen, identified by screen id LOGIN_SCREEN_ID.
 */
public class LoginScreenController extends AccountScreenController {

    private static final String TAG_LOG = LoginScreenController.class.getSimpleName();

    public LoginScreenController(Controller controller, LoginScreen screen, NetworkStatus networkStatus) {
        super(controller, screen, networkStatus);
    }

    /**
     * Initializes the content of the LoginScreen screen
     */
    public void initScreen() {
        super.initScreen();
    }

    protected int getScreenId() {
        // login screen id
        return Controller.LOGIN_SCREEN_ID;
    }

    public LoginScreen getLoginScreen() {
        return (LoginScreen)screen;
    }

    /**
     * Returns false only when hiding this screen or showing the previous one throws.
     */
    public boolean backPressed() {
        boolean success = true;
        // if the user exit from forced logout disable it
        configuration.setForceLogoutWarning(false);
        AppFlowNavigator appFlowNavigator  = controller.appFlowNavigator;
        // Asks for the screen that came before id LOGIN_SCREEN_ID, the login screen's own id.
        int previousScreen = appFlowNavigator.getPreviousScreenInFlow(Controller.LOGIN_SCREEN_ID);
        try {
            displayManager.hideScreen(getLoginScreen());
            // -1 means there is no previous screen
            if (previousScreen != AppFlowNavigator.NO_SCREEN) {
                displayManager.showScreen(previousScreen);
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot show previous screen: " + previousScreen);
            success = false;
        }
        return success;
    }
}
