package com.gallavio.android.controller;

import android.content.Context;

import com.gallavio.client.controller.AuthenticationController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.OAuth2ScreenController;
import com.gallavio.client.ui.OAuth2Screen;

/**
 * OAuth2 screen controller that authenticates through the Android specific controller so the
 * device account is created after login.
 */
public class AndroidOAuth2ScreenController extends OAuth2ScreenController {

    private static final String TAG_LOG = AndroidOAuth2ScreenController.class.getSimpleName();
    private Context appContext;

    public AndroidOAuth2ScreenController(OAuth2Screen screen, Controller controller, Context appContext) {
        super(screen, controller);
        this.appContext = appContext;
    }

    /**
     * Creates the Android specific authentication controller. It is responsible for 
     * authenticating the user and to create a new account
     * on the device in such a case.
     */
    @Override
    protected AuthenticationController createAuthenticationController() {
        // The application context is passed on, for the account handling done by the
        // authentication controller.
        return new AndroidAuthenticationController(oauth2Screen, controller, appContext);
    }

}
