package com.gallavio.client.controller;

import com.gallavio.client.services.ExternalServiceHandler;
import com.gallavio.client.services.Service;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.ServiceAuthenticatorScreen;
import com.gallavio.concurrent.TaskType;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.SapiException;
import com.gallavio.util.Log;

/**
 * Authorizes an external service: the service authenticator screen (12) lets the user grant the
 * access on the service's own page, the token it gets is saved on the server, then the caller is
 * told whether the service is now authorized.
 */
public class ServiceAuthenticatorScreenController {

    private static final String TAG_LOG = ServiceAuthenticatorScreenController.class.getSimpleName();

    /**
     * Told when the authorization of a service is over.
     */
    public interface OnAuthenticationCompleteListener {
        public void onAuthComplete(boolean success);
    }

    /**
     * Told by the screen how the authentication on the service's page ended.
     */
    public interface WebAuthenticationListener {
        /**
         * @param tokenData the authorization to save on the server: "servicename" and the token
         *                  fields the service gave
         */
        public void onAuthenticationSucceeded(JSONObject tokenData);

        public void onAuthenticationFailed(boolean userCanceled);
    }

    private final Controller controller;
    private final DisplayManager displayManager;
    private final ExternalServiceHandler serviceHandler;

    private Service service;
    private OnAuthenticationCompleteListener listener;
    private ServiceAuthenticatorScreen screen;

    public ServiceAuthenticatorScreenController(Controller controller) {
        this.controller = controller;
        this.displayManager = controller.getDisplayManager();
        this.serviceHandler = new ExternalServiceHandler(controller, controller.getNetworkTaskExecutor(), -1, TaskType.TYPE_REFRESH_SERVICES);
    }

    /**
     * Opens the service authenticator screen for the given service.
     */
    public void authenticateService(Service service, OnAuthenticationCompleteListener listener) {
        this.service = service;
        this.listener = listener;
        try {
            displayManager.showScreen(Controller.SERVICE_AUTHENTICATOR_SCREEN_ID);
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot show the service authenticator screen", e);
            authenticationCompleted(false);
        }
    }

    /**
     * Called by the service authenticator screen once it is shown: starts the authentication of
     * the service asked for.
     */
    public void initScreen(ServiceAuthenticatorScreen screen) {
        this.screen = screen;
        if (service == null) {
            Log.error(TAG_LOG, "No service to authenticate");
            displayManager.hideScreen(screen);
            return;
        }
        screen.startAuthentication(service, new WebAuthenticationListener() {
            public void onAuthenticationSucceeded(final JSONObject tokenData) {
                new Thread(new Runnable() {
                    public void run() {
                        boolean saved = false;
                        try {
                            serviceHandler.updateServiceToken(tokenData);
                            saved = true;
                        } catch (SapiException e) {
                            Log.error(TAG_LOG, "Cannot save the service authorization", e);
                        }
                        authenticationCompleted(saved);
                    }
                }).start();
            }

            public void onAuthenticationFailed(boolean userCanceled) {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Service authentication failed, canceled by the user: " + userCanceled);
                }
                authenticationCompleted(false);
            }
        });
    }

    /**
     * Called by a service authenticator screen recreated while the authentication runs: it is
     * hidden in place of the one it replaces.
     */
    public void setScreen(ServiceAuthenticatorScreen screen) {
        this.screen = screen;
    }

    private void authenticationCompleted(boolean success) {
        OnAuthenticationCompleteListener l = listener;
        service = null;
        listener = null;
        if (screen != null) {
            displayManager.hideScreen(screen);
            screen = null;
        }
        if (l != null) {
            l.onAuthComplete(success);
        }
    }
}
