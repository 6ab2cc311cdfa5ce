package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.localization.LocalizationUtils;
import com.gallavio.client.notification.NotificationStorage;
import com.gallavio.client.services.ExternalServiceCache;
import com.gallavio.client.source.FoldersPlugin;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.ui.AppFlowNavigator;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.OAuth2Screen;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.sapisync.sapi.SapiStore;
import com.gallavio.sync.InvalidCredentialsMessage;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.Bus;

import java.net.HttpURLConnection;
import java.util.Date;
import java.util.Enumeration;

public class AuthenticationController {

    private static final String TAG_LOG = AuthenticationController.class.getSimpleName();

    protected Screen screen;

    protected Controller controller;

    protected Configuration configuration;

    protected Customization customization;

    protected Localization localization;

    protected DisplayManager displayManager;

    protected SourcePluginManager sourcePluginManager;

    /**
     * This class is used to check if the Internet connection is present or not
     */
    protected NetworkStatus networkStatus;

    /**
     * Shared by every instance because it is static; -1 means no progress dialog is showing, so a
     * second controller can dismiss a dialog opened by another.
     */
    private static int pDialogId = -1;

    /**
     * The network status object is created once here, so the login thread checks the connection at
     * the moment it runs, not when the controller was built.
     */
    public AuthenticationController(Screen screen, Controller controller) {
        this.screen = screen;
        this.controller = controller;
        this.configuration = controller.getConfiguration();
        this.customization = controller.getCustomization();
        this.localization = controller.getLocalization();
        this.displayManager = controller.getDisplayManager();
        this.sourcePluginManager = controller.getSourcePluginManager();
        this.networkStatus = PlatformFactory.createNetworkStatus();
    }

    /**
     * Returns at once and the login runs on its own thread; results show up later as a screen
     * change, a message or a dialog.
     */
    public void login(boolean accountChanged) {
        SapiLoginThread sapiLoginThread = new SapiLoginThread(accountChanged);
        sapiLoginThread.start();
    }

    /**
     * After a successful login, this method shows the next screen in the app flow.
     * Subclasses may override this method.
     */
    protected void performPostLoginTasks(String username, boolean accountChanged) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "performPostLoginTasks");
        }
        // A logout disabled the status bar notifications
        controller.getNotificationController().enableNotifications();
        ExternalServiceCache cache = controller.getExternalServiceCache();
        cache.refreshServiceCache();
        AppFlowNavigator appFlowNavigator = controller.getAppFlowNavigator();
        int nextScreen = appFlowNavigator.getNextScreenInFlow(screen);
        try {
            displayManager.hideScreen(screen);
            displayManager.showScreen(nextScreen);

            // reset the force logout warning flag
            controller.getConfiguration().setForceLogoutWarning(false);    
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Cannot show next screen", ex);
        }
        hideProgressDialog();
    }

    private void showProgressDialog(String msg) {
        pDialogId = displayManager.showProgressDialog(screen, msg);
    }

    /**
     * Safe to call more than once: after the first dismissal the id is -1 and later calls do
     * nothing.
     */
    private void hideProgressDialog() {
        if (pDialogId != -1) {
            displayManager.dismissProgressDialog(screen, pDialogId);
            pDialogId = -1;
        }
    }
    
    private void showMessage(String msg) {
        displayManager.showMessage(screen, msg);
    }

    private void showPlanSelectionScreen(String action) {
        displayManager.hideScreen(screen);
        displayManager.showScreen(Controller.CHOOSE_SUBSCRIPTION_SCREEN_ID, action, null);
    }

    /**
     * True only for a SapiException whose code is the string "HTTP-402"; any other exception type
     * gives false.
     */
    private boolean isPaymentRequired(Exception ex) {
        Log.info(TAG_LOG,"ispaymentrequired checking " +ex.toString());
        if(ex instanceof SapiException) {
            SapiException sex = (SapiException) ex;
            if(sex.getCode().equals("HTTP-" + HttpURLConnection.HTTP_PAYMENT_REQUIRED)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Resets the local application data. This must be called when another user sets
     * up the account on this device, so that data pertaining previous users is
     * removed.
     */
    protected void resetUserData() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "resetUserData");
        }
        
        // Reset the first run timestamp
        configuration.setFirstRunTimestamp(new Date().getTime());
        configuration.setSetupAlreadyShown(false);
        configuration.setSubscriptionScreenAlreadyShown(false);
        configuration.save();

        // Reset the folders source
        FoldersPlugin foldersPlugin = sourcePluginManager.getFoldersSource();
        foldersPlugin.reset();

        Enumeration<SourcePlugin> sources = sourcePluginManager.getRegisteredSources();
        while (sources.hasMoreElements()) {
            SourcePlugin source = sources.nextElement();
            // The registered sources may hold null entries, and those are skipped.
            if (source != null) {
                // Resets content and configuration
                source.reset();
                // -1 clears the last server sync end time, so the next sync does not rely on the
                // previous user's state.
                source.getConfig().setServerLastSyncEndTime(-1);
            }
        }

        // Clears notifications
        NotificationStorage.getInstance().reset();
        
        // Clears external services cache
        controller.getExternalServiceCache().reset();
    }
    
    /**
     * Login on the Sapi Server triggered by login button on Screen.
     */
    private class SapiLoginThread extends Thread {

        private boolean accountChanged;

        private SapiLoginThread(boolean accountChanged) {
            this.accountChanged = accountChanged;
        }

        @Override
        public void run() {
            //
            // Check again in case network changes
            //
            if (networkStatus != null && !networkStatus.isConnected()) {
                showMessage(localization.getLanguage("message_no_connection"));
                return;
            }
            try {
                // Raise the log level to show more logging info during the login
                configuration.setTempLogLevel(Log.TRACE);
                loginStarted();
                SapiSyncHandler sapiHandler = new SapiSyncHandler(configuration);

                // The shared SapiStore is reset before logging in, so nothing cached from an
                // earlier session is carried over.
                SapiStore.getInstance().reset();
                sapiHandler.login();
                configuration.setServerType(1);

                ProfileHelper profileHelper = new ProfileHelper(controller, configuration);
                ProfileHelper.Profile profile = profileHelper.getUserProfile();

                // An empty or null email in the profile marks the email request as pending; this
                // is only stored if the email request screen is enabled.
                boolean isEmailRequestPending = StringUtil.isNullOrEmpty(profile.useremail);

                String profileUsername = configuration.getUsername();
                // if the username is empty use the userid of the profile
                if (StringUtil.isNullOrEmpty(configuration.getUsername())) {
                    profileUsername = profile.userid;
                }

                String profileFirstname = profile.firstname;
                String profileLastname = profile.lastname;
                String profileUseremail = profile.useremail;

                if (configuration.getCredentialsProvider().isOAuth2Credentials()) {
                    // Check if the freshly logged in user is different from the
                    // old
                    // one
                    String currentAccountOwner = configuration.getAccountOwner();
                    // For OAuth2 the owner is "firstname lastname" as built here; for example
                    // "Ann" and "Lee" give "Ann Lee". A null name part is added as the text
                    // "null".
                    String newAccountOwner = profileFirstname + ' ' + profileLastname ;
                    if (Log.isLoggable(Log.TRACE)) {
                        Log.trace(TAG_LOG, "current account owner is: " + currentAccountOwner);
                    }

                    // For OAuth2 this replaces the flag passed to login(). If no account owner
                    // was stored before, the account counts as changed.
                    accountChanged = !newAccountOwner.equals(currentAccountOwner);

                    configuration.setAccountOwner(newAccountOwner);
                }
                // We can consider final the status of the credential
                // check at this point
                configuration.setCredentialsCheckPending(false);
                configuration.setUsername(profileUsername);
                if (customization.isEmailRequestScreenEnabled()){
                    configuration.setEmailRequestPending(isEmailRequestPending);
                    configuration.setEmail(profileUseremail);
                }

                // Override configuration parameters with very first sync values received at first login
                profileHelper.updateVeryFirstSyncConfiguration();

                ServerCapsHandler serverCapsHandler = new ServerCapsHandler(controller);
                serverCapsHandler.startServerCapsCheck(false, false);

                TermsAndConditionsHandler termsHandler = new TermsAndConditionsHandler(controller);
                termsHandler.checkAcceptanceStatus(false);

                performPostLoginTasks(profileUsername, accountChanged);
            } catch (SapiException sex) {
                loginFailed(sex);
                // Only a 403 is also sent on the Bus as an InvalidCredentialsMessage; every
                // failure still goes through loginFailed first.
                if ("HTTP-403".equals(sex.getCode())) {
                    Log.debug(TAG_LOG, "Sending message after 403 error");
                    InvalidCredentialsMessage um =
                        new InvalidCredentialsMessage(
                                HttpURLConnection.HTTP_FORBIDDEN);
                    Bus.getInstance().sendMessage(um);
                }
            } catch (Exception ex) {
                loginFailed(ex);
            } finally {
                // Restore the default log level
                configuration.restoreLogLevel();
                // Save the data from the configuration
                configuration.save();
            }
        }

        /**
         * Show progress dialog
         */
        private void loginStarted() {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Login started");
            }
            String msg = localization.getLanguage("logging_in_message");
            showProgressDialog(msg);
        }

        /**
         * a dialog is showned with error details (from exception)
         * 
         * @param ex exception occured
         */
        private void loginFailed(Exception ex) {
            Log.error(TAG_LOG, "Login failed: ", ex);
            hideProgressDialog();
            configuration.setCredentialsCheckPending(true);
            configuration.save();
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG,   "paymentrequired = " + isPaymentRequired(ex)
                        + " forceplanselectionscreen= " + 
                        customization.isForcePlanSelectionScreenOnPaymentRequiredLoginResponse());
            }
            // A 402 leads to the plan selection screen only if the customization asks for it;
            // otherwise the error is shown like any other failure.
            if(isPaymentRequired(ex) && customization.isForcePlanSelectionScreenOnPaymentRequiredLoginResponse()) {     
                // Fetch the service capabilities, and give the user the plan
                // selection screen
                ServerCapsHandler serverCapsHandler = new ServerCapsHandler(controller);
                serverCapsHandler.startServerCapsCheck(false, false);
                Log.info(TAG_LOG, "Payment required: showing plan selection screen");
                showPlanSelectionScreen("paymentRequired");
            } else {
                String msg = LocalizationUtils.getMessageFromException(ex, localization);
                // On an OAuth2 screen the user is offered a retry dialog instead of a plain
                // message.
                if (screen instanceof OAuth2Screen) {
                    if (Log.isLoggable(Log.TRACE)) {
                        Log.trace(TAG_LOG, "destroy and recreate the login process");
                    }
                    // if the problem is on the OAuth2 dialog, try again
                    OAuth2Screen oauth2Screen = (OAuth2Screen) screen;
                    oauth2Screen.tryAgainDialog(msg);
                } else {
                    showMessage(msg);
                }
            }
        }
    }
}
