package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.IntroScreen;
import com.gallavio.client.ui.Screen;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;

/**
 * Controller of the Intro screen.
 */
public class IntroScreenController implements ScreenController {

    private static final String TAG_LOG = IntroScreenController.class.getSimpleName();

    /**
     * Static, so the progress dialog id is shared by all instances; -1 means no dialog is open.
     */
    private static int pDialogId = -1;

    private CheckAuthTypeThread checkAuthTypeThread;

    private IntroScreen introScreen;

    private final Controller controller;
    private final Configuration configuration;
    private final Customization customization;
    private final Localization localization;
    private final DisplayManager displayManager;

    public IntroScreenController(Controller controller) {
        this.controller = controller;
        this.configuration = controller.getConfiguration();
        this.customization = controller.getCustomization();
        this.localization = controller.getLocalization();
        this.displayManager = controller.getDisplayManager();
    }

    public void initScreen(IntroScreen introScreen) {
        this.introScreen = introScreen;

        // Check whether the application has been configured to use a particular
        // authentication type
        if(configuration.getAuthType() == -1) {
            // If the server needs to be checked we start a new thread and wait
            // for it to complete before to allows showing the next screen
            if(customization.getCheckServerAuthType()) {
                checkAuthTypeThread = new CheckAuthTypeThread();
                checkAuthTypeThread.start();
            } else {
                // Without a server check, the customized default is stored but not saved here.
                int defaultAuthType = customization.getAuthTypeDefault();
                configuration.setAuthType(defaultAuthType);
            }
        }
    }

    /**
     * Exit the screen. If the server auth type check is still running, a wait
     * dialog is shown and the screen exits once the check completes.
     */
    public void exit() {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "exit");
        }
        boolean exit = true;
        if(checkAuthTypeThread != null) {
            // Check if we need to wait for the thread to complete
            boolean joined = checkAuthTypeThread.joinIfNotCompleted();
            if(!joined) {
                // The thread completed, proceed with the next screen
                exit = true;
            } else {
                // The wait dialog is open, the thread exits when it completes
                exit = false;
            }
        }
        if(exit) {
            finallyExit();
        }
    }

    /**
     * Shows the next screen in the flow, hides the intro screen and marks the
     * intro as already shown.
     */
    private void finallyExit() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "finallyExit");
        }
        // INTRO_SCREEN_ID is the id passed as the current screen when asking the flow navigator for
        // the next screen.
        int nextScreenId = controller.getAppFlowNavigator().getNextScreenInFlow(Controller.INTRO_SCREEN_ID);
        try {
            // Finally display the appropriate screen
            displayManager.showScreen(nextScreenId);
            displayManager.hideScreen(introScreen);
        } catch(Exception ex) {
            Log.error(TAG_LOG, "Cannot instantiate next screen", ex);
            // The finally block still marks the intro as shown and saves, even though the next
            // screen failed to open.
            return;
        } finally {
            // The intro screen has been shown
            configuration.setIntroAlreadyShown(true);
            configuration.save();
        }
    }

    /**
     * Hides the intro screen without showing the next screen.
     */
    private void forceExit() {
        displayManager.hideScreen(introScreen);
    }

    private void showMessage(String msg, Runnable onClick, boolean cancelable) {
        controller.getDisplayManager().showOkDialog(introScreen, msg, localization.getLanguage("dialog_ok"), onClick, cancelable);
    }

    private void showPleaseWaitDialog() {
        pDialogId = displayManager.showProgressDialog(introScreen, localization.getLanguage("message_please_wait"));
    }

    private void hidePleaseWaitDialog() {
        if(pDialogId != -1) {
            displayManager.dismissProgressDialog(introScreen, pDialogId);
            pDialogId = -1;
        }
    }

    private class CheckAuthTypeThread extends Thread {

        private boolean completed = false;
        private boolean joined = false;

        private final Object completionLock = new Object();

        @Override
        public void run() {

            boolean success = false;

            try {
                success = checkServerAuthType();
            } finally {
                // Now that we have completed the work check if we have to show
                // something to the user
                synchronized (completionLock) {
                    completed = true;
                    if(joined) {
                        // The wait dialog is showing, close it
                        hidePleaseWaitDialog();
                    }
                    // On failure the user must confirm a non-cancelable message, then the intro is
                    // hidden without going to the next screen.
                    if(success) {
                        if(joined) {
                            // The user already asked to exit, proceed with the next screen
                            finallyExit();
                        }
                    } else {
                        // This message text is a fixed string, not a localized one.
                        showMessage("cannot check auth type", new Runnable() {
                            public void run() {
                                forceExit();
                            }
                        }, false);
                    }
                }
            }
        }

        private boolean checkServerAuthType() {
            boolean result;
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Checking server authentication type");
            }
            // 0 is stored when the server reports no login info or a type other than "oauth"; 1
            // means OAuth.
            int serverAuthType = 0;
            try {
                SapiHandler apiHandler = new SapiHandler(configuration.getSyncUrl());
                JSONObject response = apiHandler.query("system/information", "get", null, null, null, "GET");
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Response is: " + response);
                }
                if(response != null && response.has("logininfo")) {
                    JSONObject logininfo = response.getJSONObject("logininfo");
                    String supportedtypes = logininfo.optString("supportedtypes");
                    // Only an exact "oauth" value selects OAuth; a list of several types falls to
                    // 0.
                    if(supportedtypes != null && "oauth".equals(supportedtypes)) {
                        if (Log.isLoggable(Log.INFO)) {
                            Log.info(TAG_LOG, "Server authentication type is: " + supportedtypes);
                        }
                        serverAuthType = 1;
                        JSONObject oauthinfo = logininfo.optJSONObject("oauthinfo");
                        if(oauthinfo != null) {
                            String authTokenUri = oauthinfo.optString("authorizationcodeurl");
                            String accessTokenUri = oauthinfo.optString("accesstokenurl");
                            configuration.setOAuth2AuthTokenUri(authTokenUri);
                            configuration.setOAuth2AccessTokenUri(accessTokenUri);
                        }
                    } else {
                        serverAuthType = 0;
                    }
                }
                result = true;
            } catch(Exception ex) {
                Log.error(TAG_LOG, "Failed to read server auth type",ex);
                // -1 is saved on failure, so the next initScreen runs the check again.
                serverAuthType = -1;
                result = false;
            } finally {
                // Saved in every case, including failure, so the stored auth type always matches
                // the last outcome.
                configuration.setAuthType(serverAuthType);
                configuration.save();
            }
            return result;
        }

        /**
         * When the thread has not completed its work the joined flag is set
         * and a wait dialog is displayed.<br/>
         * In case the thread has completed its work the joined flag is not set
         * and this method returns false. In this case the dialog is not open.
         *
         * @return
         *   true if the thread has not completed its work and the wait dialog is
         *   open.
         */
        public boolean joinIfNotCompleted() {
            synchronized (completionLock) {
                if(!completed) {
                    // The thread is still running, show the dialog
                    showPleaseWaitDialog();
                    joined = true;
                }
            }
            // Read outside the lock. It is true only if this call, or an earlier one, opened the
            // dialog.
            return joined;
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume(Screen screen) {
    }

    @Override
    public void onDestroy() {
    }
}
