/*
 * Adds Android behaviour to the shared login screen controller. Login may first ask the user to
 * confirm or cancel before the shared login runs. The authentication controller it creates is the
 * Android one, built with the application context passed to the constructor. Two extra methods
 * show the disabled-user warning and the forced-logout warning plus notification.
 */
package com.gallavio.android.controller;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;

import com.gallavio.android.AndroidAccountManager;
import com.gallavio.client.controller.AuthenticationController;
import com.gallavio.client.controller.AutologoutWarningDisplayer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.DialogOption;
import com.gallavio.client.controller.LoginScreenController;
import com.gallavio.client.controller.NotificationController;
import com.gallavio.client.ui.LoginScreen;
import com.gallavio.platform.NetworkStatus;

/** Android specific controller. It prompts the user for confirmation before logging in
 * when an account already exists on the device and the login data changed.
 */
public class AndroidLoginScreenController extends LoginScreenController {

    private static final String TAG_LOG = AndroidLoginScreenController.class.getSimpleName();
    /**
     * Held only so createAuthenticationController can give it to AndroidAuthenticationController.
     */
    private Context appContext;

    public AndroidLoginScreenController(Controller controller, LoginScreen screen, NetworkStatus networkStatus, Context appContext) {
        super(controller, screen, networkStatus);
        this.appContext = appContext;
    }

    /**
     * Creates the Android specific authentication controller. It is responsible for 
     * authenticating the user and to create a new account
     * on the device in such a case.
     */
    @Override
    protected AuthenticationController createAuthenticationController() {
        return new AndroidAuthenticationController(screen, controller, appContext);
    }

    @Override
    public void login() {
        // The screen's UI object must be an Activity. A null account skips the confirmation
        // prompt.
        Account existingAccount = AndroidAccountManager.getNativeAccount((Activity)screen.getUiScreen());

        // The check succeeds when either source id 1 or id 2 is available.
        boolean pimSourcesAvailable = sourcePluginManager.isSourceAvailable(1) ||
                                      sourcePluginManager.isSourceAvailable(2);

        // The prompt appears only when all three conditions hold; otherwise the shared login runs
        // at once.
        if(pimSourcesAvailable && hasChanges() && existingAccount != null) {
            String yesString = localization.getLanguage("dialog_continue");
            String noString = localization.getLanguage("dialog_cancel");
            DialogOption yes = new DialogOption(displayManager, screen, yesString,
                    0) {
                @Override
                public void onClick() {
                    // The qualified super call goes straight to the parent's login and bypasses
                    // this override, so confirming does not open the prompt again.
                    AndroidLoginScreenController.super.login();
                }
            };
            // The cancel option has no onClick override, so choosing it never starts a login.
            DialogOption no = new DialogOption(displayManager, screen, noString,
                    0);
            yes.setDark(false);
            no.setDark(true);
            
            String question = localization.getLanguage("alert_contacts_reset");
            displayManager.promptSelection(screen, question, new DialogOption[]{yes,no},
                0);
        } else {
            super.login();
        }
    }

    /**
     * Shows the warning for a disabled user.
     */
    public void checkUserDisabled() {
        AutologoutWarningDisplayer.userDisabled(controller,  screen);
    }
    
    /**
     * The invalid-credentials warning comes first, then a fresh NotificationController posts the
     * changed-credentials notification.
     */
    public void checkForceLogout() {
        AutologoutWarningDisplayer.invalidCredentials(controller);
        NotificationController notificationController = new NotificationController(controller.getDisplayManager(), controller);
        notificationController.showNotificationChangedCredentials();
    }

}
