package com.gallavio.client.ui;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.customization.Customization;

/**
 * Hold the logic to manage the application flow. The controller uses the methods of this class to
 * understand where to move between the different screens during the application flow.<br/>
 * 
 *
 */
public class AppFlowNavigator {

    public static final int NO_SCREEN = -1;

    private final Configuration configuration;
    private final Customization customization;

    /**
     * AppFlowNavigator constructor
     * 
     * @param configuration the configuration
     * @param customization the customization
     */
    public AppFlowNavigator(Configuration configuration, Customization customization) {
        this.configuration = configuration;
        this.customization = customization;
    }

    /**
     * Verify if there is a screen to show after the current one.<br/>
     * <br/>
     * @param screen the current screen
     * @return the next screen, if any, NO_SCREEN otherwise
     */
    public int getNextScreenInFlow(Screen screen) {

        int currentScreen = screen.getScreenId();
        return getNextScreenInFlow(currentScreen);
    }

    /**
     * Maps a screen id to the next one in the flow; ids without a case return NO_SCREEN. The
     * checks chain: old client, intro, credentials, email request, subscription or terms, setup,
     * and then screen HOME_SCREEN_ID.
     */
    public int getNextScreenInFlow(int currentScreen) {

        int nextScreen = NO_SCREEN;

        switch (currentScreen) {
            case Controller.SPLASH_SCREEN_ID:
                nextScreen = checkForOldClient();
                break;

            case Controller.LOGIN_SCREEN_ID:
            case Controller.SIGNUP_SCREEN_ID:
            case Controller.OAUTH2_SCREEN_ID:
                nextScreen = checkEmailRequest();
                break;

            case Controller.EMAIL_REQUEST_SCREEN_ID:
            case Controller.TERMS_OF_SERVICE_SCREEN_ID:
                nextScreen = checkSubscripionScreenAlreadyShown();
                break;

            case Controller.INTRO_SCREEN_ID:
                nextScreen = checkCredentialAndGetNextScreen();
                break;

            case Controller.CHOOSE_SUBSCRIPTION_SCREEN_ID:
                nextScreen = checkSetupAlreadyShown();
                break;

            case Controller.SETUP_SCREEN_ID:
                nextScreen = Controller.HOME_SCREEN_ID;
                break;

            default:
                break;
        }

        return nextScreen;
    }

    /**
     * Verify if there is a screen to show before the current one.<br/>
     * <br/>
     * @param screen the current screen
     * @return the previous screen, if any, another value otherwise
     *         (the implementation should return {@code AppFlowNavigator.NO_SCREEN})
     */
    public int getPreviousScreenInFlow(Screen screen) {
        int currentScreenId = screen.getScreenId();
        return getPreviousScreenInFlow(currentScreenId);
    }

    /**
     * Only screens LOGIN_SCREEN_ID and SIGNUP_SCREEN_ID can have a previous screen.
     */
    public int getPreviousScreenInFlow(int currentScreenId) {
        switch (currentScreenId) {
            case Controller.LOGIN_SCREEN_ID:
            case Controller.SIGNUP_SCREEN_ID:
                //
                // A previous screen exists only
                // if the mobile signup customization is enabled
                //
                if (customization.getMobileSignupEnabled()) {
                    return Controller.WELCOME_SCREEN_ID;
                } else {
                    return NO_SCREEN;
                }

            default:
                return NO_SCREEN;
        }
    }

    /**
     * Control if the exit application screen should be shown
     * @return the next screen in the application flow
     */
    protected int checkForOldClient() {
        // If the client must be upgraded then don't start the login process.
        if (configuration.getExitAppBecauseOfOldClient()) {
            return Controller.EXIT_FROM_OLD_CLIENT_SCREEN_ID;
        } else {
            return checkIntroScreen();
        }
    }

    /**
     * Check if the intro screen must be shown
     * @return the next screen in the application flow
     */
    protected int checkIntroScreen() {
        // The intro is shown only when no intro URL is customized and it has not been shown
        // before.
        if (customization.getIntroFromUrl() == null && !configuration.isIntroAlreadyShown()) {
            return Controller.INTRO_SCREEN_ID;
        } else {
            return checkCredentialAndGetNextScreen();
        }
    }

    /**
     * Check if the setup screen must be shown.
     * @return the next screen in the application flow
     */
    protected int checkSetupAlreadyShown() {
        // We have to ask the user to perform a setup.
        if (customization.isInteractiveSetupEnabled() && !configuration.isSetupAlreadyShown()
                && !customization.isPIMOnlyAvailable()) {
            return Controller.SETUP_SCREEN_ID;
        } else {
            return Controller.HOME_SCREEN_ID;
        }
    }

    /**
     * Check if the subscription screen must be shown.
     * @return the next screen in the application flow
     */
    protected int checkSubscripionScreenAlreadyShown() {
        // Subscription is checked before terms and conditions, so at most one of them is returned
        // per call.
        if (customization.isSubscriptionShownAtLogin()
                && configuration.getSubscriptionsEnabled()
                && !configuration.isSubscriptionScreenAlreadyShown()) {
            return Controller.CHOOSE_SUBSCRIPTION_SCREEN_ID;
        } else if (!configuration.getTermsAndConditionsAccepted()
                && customization.isTermsAndConditionsShownAtLogin()) {
            return Controller.TERMS_OF_SERVICE_SCREEN_ID;
        } else {
            return checkSetupAlreadyShown();
        }
    }

    /**
     * Defaults to LOGIN_SCREEN_ID when the credentials check is pending and neither branch below
     * applies.
     */
    protected int checkCredentialAndGetNextScreen() {
        // If the credentials must be checked, pick the screen that asks for them.
        // Otherwise continue with the rest of the flow.
        int nextScreen = Controller.LOGIN_SCREEN_ID;
        if (configuration.getCredentialsCheckPending()) {
           // Auth type 1 always goes to OAUTH2_SCREEN_ID, whatever the mobile signup settings are.
           if (configuration.getAuthType() == 1) {
                nextScreen = Controller.OAUTH2_SCREEN_ID;
            } else {
                if (customization.getMobileSignupEnabled()
                        && !configuration.getForceLogoutWarning()) {
                    nextScreen = Controller.WELCOME_SCREEN_ID;
                }
            }
        } else { // Check if we have to request a user email address
            // Check if the email request must be shown.
            nextScreen = checkEmailRequest();
        }

        return nextScreen;
    }

    protected int checkEmailRequest() { // Check if the email request must be shown.
        if (customization.isEmailRequestScreenEnabled()
                && configuration.getEmailRequestPending()) {
            return Controller.EMAIL_REQUEST_SCREEN_ID;
        } else {
            return checkSubscripionScreenAlreadyShown();
        }
    }

}
