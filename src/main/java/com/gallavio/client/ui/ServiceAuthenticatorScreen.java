package com.gallavio.client.ui;

import com.gallavio.client.controller.ServiceAuthenticatorScreenController;
import com.gallavio.client.services.Service;

/**
 * API for the ServiceAuthenticatorScreen class.
 */
public interface ServiceAuthenticatorScreen extends Screen {
    
    /**
     * Start the authentication against the given service.
     * @param service
     * @param listener
     */
    public void startAuthentication(Service service, ServiceAuthenticatorScreenController.WebAuthenticationListener listener);

}
