/*
 * Drives the account settings screen: it shows the user's name and quota, and handles logout, plan
 * change and unsubscribe. Quota and unsubscribe requests run on background threads, while logout
 * and unsubscribe first ask a yes/no question through the DisplayManager. The unsubscribe call is
 * shown with a progress dialog, whose id is kept in a static field and cleared when the dialog is
 * dismissed.
 */
package com.gallavio.client.controller;

import com.gallavio.client.account.AccountQuota;
import com.gallavio.client.account.AccountQuotaHandler;
import com.gallavio.client.account.SubscriptionHandler;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.AccountSettingsScreen;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.sapisync.PaymentRequiredException;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.IOException;

/**
 * This is the base class for the accounts settings screen controller.
 */
public class AccountSettingsScreenController {

    private static final String TAG_LOG = AccountSettingsScreenController.class.getSimpleName();

    /**
     * Static, so every instance shares one dialog id; -1 means none is open.
     */
    private static int pDialogId = -1;

    /**
     * Passed to the choose subscription screen as its argument.
     */
    private static String UPDATE_PLAN = "updatePlan";

    private AccountSettingsScreen screen = null;

    private Controller controller = null;
    private Localization localization = null;
    private Configuration configuration = null;
    private DisplayManager displayManager = null;

    private SubscriptionHandler subscriptionHandler;
    private AccountQuotaHandler accountQuotaHandler;

    public AccountSettingsScreenController(Controller controller, AccountSettingsScreen screen) {
        this.controller = controller;
        this.localization = controller.getLocalization();
        this.configuration = controller.getConfiguration();
        this.displayManager = controller.getDisplayManager();
        this.screen = screen;
        this.subscriptionHandler = new SubscriptionHandler(configuration);
        this.accountQuotaHandler = new AccountQuotaHandler(configuration);
    }

    
    /**
     * Initializes the screen when quota have to be retrieved from the server.
     */
    public void initScreen() {
        initScreen(null);
    }
    
    /**
     * Initializes the screen with the given quota, or retrieves it from the
     * server if the quota is null.
     *
     * @param quota a string representing the user quota.
     */
    public void initScreen(String quota) {
        // The customization decides between the login username and the account owner's name, and
        // promptLogout makes the same choice.
        if(controller.getCustomization().showUsernameInsteadOfFirstnameAndSecondname()) {
            screen.setUsername(configuration.getUsername());
        } else {
            screen.changeUsernameWithAccountOwner(configuration.getAccountOwner());
        }

        // In PIM-only setups the quota is disabled and never fetched, even when a value was passed
        // in.
        if (controller.getCustomization().isPIMOnlyAvailable() == true) {
            screen.disableQuota();
        } else {
            if (quota != null) {
                screen.setQuota(quota);
            } else {
                // The fetch runs off the calling thread, and the screen is put in a loading state
                // until it ends.
                new InitQuotaThread().start();
            }
        }
    }

    public void promptLogout() {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "logout");
        }

        String message = localization.getLanguage("dialog_logout");
        String username;
        if(controller.getCustomization().showUsernameInsteadOfFirstnameAndSecondname()) {
            username = configuration.getUsername();
        } else {
            username = configuration.getAccountOwner();
        }
        // Every ${USER_NAME} occurrence in the localized question is replaced.
        message = message.replace("${USER_NAME}", username);

        Runnable yesAction = new Runnable() {
            public void run() {
                // On yes, the logout runs before the screen is told that the account changed; no
                // does nothing.
                controller.getLogoutHandler().logoutAccountSettingScreen(screen);
                screen.notifyAccountChange();
            }
        };
        Runnable noAction = new Runnable() {
            public void run() {
                //Nothing to do
            }
        };
        displayManager.askYesNoQuestion(screen, message, yesAction, noAction, 0L);
    }

    public void chooseSubscription() {

        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "chooseSubscription");
        }

        try {
            // The screen opens only when this check returns true, and the no-connection text is
            // handed to it for the other case. Any exception is logged, not rethrown.
            if(displayManager.isConnectionAvailableOrDisplayMessage(screen, localization.getLanguage("no_connection_toast"))) {
                displayManager.showScreen(Controller.CHOOSE_SUBSCRIPTION_SCREEN_ID, UPDATE_PLAN, null);
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Cannot show choose subscription screen", ex);
        }
    }

    public void unsubscribe() {

        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "unsubscribe");
        }

        String message = localization.getLanguage("dialog_unsubscribe");
        Runnable yesAction = new Runnable() {
            public void run() {
                // The server call runs only after the user confirms, and it runs on its own
                // thread.
                new UnsubscribeThread().start();
            }
        };
        Runnable noAction = new Runnable() {
            public void run() {
                //Nothing to do
            }
        };
        displayManager.askYesNoQuestion(screen, message, yesAction, noAction, 0L);
    }

    private void showProgressDialog(Runnable onCancelAction) {
        String msg = localization.getLanguage("message_please_wait");
        // The cancel action is passed through to the dialog; the unsubscribe thread passes null.
        pDialogId = displayManager.showProgressDialog(screen, msg, onCancelAction);
    }

    private void hideProgressDialog() {
        if (pDialogId != -1) {
            displayManager.dismissProgressDialog(screen, pDialogId);
            pDialogId = -1;
        }
    }

    private class InitQuotaThread extends Thread {
        
        @Override
        public void run() {
            AccountQuota q = null;
            try {
                startLoading();
                q = accountQuotaHandler.getAccountQuota();
            } catch (Exception ex) {
                Log.error(TAG_LOG, "Failed to retrieve account quota", ex);
            } finally {
                // In finally, so endLoading is reached whether or not the fetch succeeds; on
                // failure the screen receives null.
                endLoading(q);
            }
        }

        private void startLoading() {
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Start loading quota");
            }
            screen.startLoadingQuota();
        }

        private void endLoading(AccountQuota quota) {
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "End loading quota: " + quota);
            }
            screen.endLoadingQuota(quota);
        }
    }

    private class UnsubscribeThread extends Thread {

        @Override
        public void run() {
            try {
                // The dialog is shown before the request and hidden in finally, after the success
                // or failure dialog has been shown.
                showProgressDialog(null);
                subscriptionHandler.unsubscribe();
                unsubscribeSucceeded();
            } catch (Exception ex) {
                Log.error(TAG_LOG, "Failed to unsubscribe", ex);
                unsubscribeFailed(ex);
            } finally {
                hideProgressDialog();
            }
        }

        private void unsubscribeSucceeded() {
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Unsubscribe succeeded");
            }
            String message = localization.getLanguage("accountsettings_msgUnsubscribeSucceeded");
            displayManager.showOkDialog(screen, message, localization.getLanguage("dialog_ok"));
        }

        private void unsubscribeFailed(Exception ex) {
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Unsubscribe failed");
            }
            String message = localization.getLanguage("accountsettings_msgUnsubscribeFailed");
            // Example: a payment-required failure puts the localized payment message into
            // ${MESSAGE}.
            message = StringUtil.replaceAll(message, "${MESSAGE}", getMessageFromException(ex));
            displayManager.showOkDialog(screen, message, localization.getLanguage("dialog_ok"));
        }

        private String getMessageFromException(Exception ex) {
            // Checked in this order: payment required, then I/O, then a generic error for anything
            // else.
            if(ex instanceof PaymentRequiredException) {
                return localization.getLanguage("status_payment_required");
            } else if(ex instanceof IOException) {
                return localization.getLanguage("status_network_error");
            } else {
                return localization.getLanguage("status_generic_error");
            }
        }
    }
}
