/*
 * Drives the email request screen: it fills the field with the device's email address, checks what
 * the user typed, and sends it to the server on a background UpdateEmailThread. While that thread
 * runs, a progress dialog is shown. On success the configuration records the email and clears the
 * pending request, then the screen is swapped for the next one in the app flow. On a SapiException
 * a localized error message is shown instead. The controller, configuration, localization and
 * display manager are captured once in the constructor and shared by the screen methods and the
 * worker thread.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.localization.LocalizationUtils;
import com.gallavio.client.ui.AppFlowNavigator;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.EmailRequestScreen;
import com.gallavio.platform.DeviceInfo;
import com.gallavio.sapisync.SapiException;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

public class EmailRequestScreenController {
    
    private static final String TAG_LOG = EmailRequestScreenController.class.getSimpleName();    
    /**
     * Static, so one dialog id is shared by every instance of this controller; -1 means no
     * progress dialog is open, and showProgressDialog does nothing while an id is held, so a
     * second show before a hide opens no second dialog.
     */
    private static int pDialogId = -1;
    
    private EmailRequestScreen screen;
    private Controller controller;
    private Configuration configuration;    
    private Localization localization;
    private DisplayManager displayManager;
    
    public EmailRequestScreenController(EmailRequestScreen screen, Controller controller) {
        this.screen = screen;
        this.controller = controller;
        this.configuration = controller.getConfiguration();
        this.localization = controller.getLocalization();
        this.displayManager = controller.getDisplayManager();
    }

    public void initScreen() {
        DeviceInfo devInfo = configuration.getDeviceInfo();

        String defaultEmail = devInfo.getEmailAddress();
        // The device address is only a default: with a null or empty value the screen's field is
        // left as it was.
        if (StringUtil.isNotNullNorEmpty(defaultEmail)) {
            if(Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Found default email address: " + defaultEmail);
            }
            screen.setEmail(defaultEmail);
        }
    }

    public void updateEmail() {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "updateEmail");
        }
        String email = screen.getEmail();
        // Validation happens before any network work; an invalid address only shows the localized
        // error and starts no thread, so the user can correct it and retry.
        if (isValidEmail(email)) {
            new UpdateEmailThread(email).start();
        } else {
            String msg = localization.getLanguage("emailrequestscreen_msgInvalidEmail");
            showMessage(msg);
        }
    }

    protected void emailUpdated(String email) {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "emailUpdated");
        }
        // Set email on configuration
        configuration.setEmailRequestPending(false);
        // The pending flag is cleared, the email stored and the new-account flag set before
        // save(), so all three values are persisted together.
        configuration.setEmail(email);
        configuration.setNewAccountCreated(true);
        configuration.save();

        // Show the next screen
        AppFlowNavigator appFlowNavigator = controller.getAppFlowNavigator();
        int nextScreen = appFlowNavigator.getNextScreenInFlow(Controller.EMAIL_REQUEST_SCREEN_ID);
        // The configuration is already saved at this point, so a failure to change screens is only
        // logged and does not undo the update.
        try {
            displayManager.hideScreen(screen);
            displayManager.showScreen(nextScreen);
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Cannot show next screen", ex);
        }
    }
    
    private boolean isValidEmail(String email) {
        return StringUtil.isValidEmail(email);
    }

    public boolean backPressed() {
        return true;
    }

    /**
     * Shows a progress dialog with the given message to the user
     */
    protected void showProgressDialog(String msg) {
        if (pDialogId==-1) {
            pDialogId = displayManager.showProgressDialog(screen, msg);
        }
    }

    /**
     * Hides the progress dialog to the user
     */
    protected void hideProgressDialog() {
        if (pDialogId!=-1) {
            displayManager.dismissProgressDialog(screen, pDialogId);
            pDialogId = -1;
        }
    }
    
    protected void showMessage(final String msg) {
        displayManager.showMessage(screen, msg);
    }

    private class UpdateEmailThread extends Thread {
        
        private String email;
        
        public UpdateEmailThread(String email) {
            this.email = email;
        }

        @Override
        public void run() {
            // Only SapiException is caught; on it the dialog is hidden and an error message is
            // shown in place of the screen change.
            try {
                updateStarted();

                ProfileHelper profileHelper = new ProfileHelper(controller, configuration);
                profileHelper.updateUserEmail(email);

                updateSuccess(email);

            } catch (SapiException ex) {
                updateFailed(ex);
            }
        }

        private void updateStarted() {
            if(Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Email update started");
            }            
            showProgressDialog(localization.getLanguage("message_please_wait"));
        }

        private void updateSuccess(String email) {
            if(Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Email update succeeded");
            }            
            hideProgressDialog();
            emailUpdated(email);
        }
        
        private void updateFailed(SapiException ex) {
            Log.error(TAG_LOG, "Email update failed", ex);
            hideProgressDialog();
            String msg = LocalizationUtils.getMessageFromException(ex, localization);
            showMessage(msg);
        }        
    }
    
}
