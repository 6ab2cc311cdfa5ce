package com.gallavio.client.ui;

import com.gallavio.client.configuration.Configuration;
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
     * and then screen 4.
     */
    public int getNextScreenInFlow(int currentScreen) {

        int nextScreen = NO_SCREEN;

        switch (currentScreen) {
            case 0:
                nextScreen = checkForOldClient();
                break;

            case 1:
            case 2:
            case 23:
                nextScreen = checkEmailRequest();
                break;

            case 3:
            case 25:
                nextScreen = checkSubscripionScreenAlreadyShown();
                break;

            case 14:
                nextScreen = checkCredentialAndGetNextScreen();
                break;

            case 18:
                nextScreen = checkSetupAlreadyShown();
                break;

            case 19:
                nextScreen = 4;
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
     * Only screens 1 and 2 can have a previous screen.
     */
    public int getPreviousScreenInFlow(int currentScreenId) {
        switch (currentScreenId) {
            case 1:
            case 2:
                //
                // A previous screen exists only
                // if the mobile signup customization is enabled
                //
                if (customization.getMobileSignupEnabled()) {
                    return 15;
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
            return 16;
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
            return 14;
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
            return 19;
        } else {
            return 4;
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
            return 18;
        } else if (!configuration.getTermsAndConditionsAccepted()
                && customization.isTermsAndConditionsShownAtLogin()) {
            return 25;
        } else {
            return checkSetupAlreadyShown();
        }
    }

    /**
     * Defaults to 1 when the credentials check is pending and neither branch below applies.
     */
    protected int checkCredentialAndGetNextScreen() {
        // If the credentials must be checked, pick the screen that asks for them.
        // Otherwise continue with the rest of the flow.
        int nextScreen = 1;
        if (configuration.getCredentialsCheckPending()) {
           // Auth type 1 always goes to 23, whatever the mobile signup settings are.
           if (configuration.getAuthType() == 1) {
                nextScreen = 23;
            } else {
                if (customization.getMobileSignupEnabled()
                        && !configuration.getForceLogoutWarning()) {
                    nextScreen = 15;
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
            return 3;
        } else {
            return checkSubscripionScreenAlreadyShown();
        }
    }

}
