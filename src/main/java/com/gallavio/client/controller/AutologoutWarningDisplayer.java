/*
 * Shows the two forced-logout warnings through the display manager of the passed controller: a
 * permanent error crouton when credentials are invalid, and a one-button dialog when the user is
 * disabled. Both methods are static and read their localized text from the controller's
 * localization, and only the disabled-user path touches configuration.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.CroutonContent;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.Log;

public class AutologoutWarningDisplayer {

    private static final String TAG_LOG = AutologoutWarningDisplayer.class.getSimpleName();

    /**
     * Takes no screen, since the crouton is handed to the display manager alone.
     */
    public static void invalidCredentials(Controller controller) {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Show warning force logout because credentials incorrect");
        }
        String text = controller.getLocalization().getLanguage("warning_bar_invalid_credentials");
        CroutonContent croutonContent = new CroutonContent(text, CroutonContent.CroutonCategory.ERROR_NOTIFICATION);
        croutonContent.setImage(CroutonContent.DEFAULT_IMAGE);
        croutonContent.setPermanent(true);
        croutonContent.setOnClick(CroutonContent.NO_SPECIAL_ACTION);

        controller.getDisplayManager().showCrouton(croutonContent);
    }

    public static void userDisabled(Controller controller, final Screen screen) {

        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Show dialog force logout because user disabled");
        }
        // Declared final because the anonymous Runnable below captures it.
        final Configuration configuration = controller.getConfiguration();
        final Localization localization = controller.getLocalization();
        final DisplayManager displayManager = controller.getDisplayManager();
        
        String continueButtonLabel = localization.getLanguage("dialog_continue");
        String message = localization.getLanguage("message_user_disabled");
        // Once confirmed, the dialog flag is cleared
        displayManager.showOkDialog(screen, 
            message, 
            continueButtonLabel, 
            new Runnable() {
                @Override
                public void run() {
                    // Runs only when the continue button is pressed, so the user-disabled dialog
                    // flag stays set until the user confirms.
                    configuration.setUserDisabledDialog(false);
                }
            }, 
            false);        
    }
}
