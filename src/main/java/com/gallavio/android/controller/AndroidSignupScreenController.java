/*
 * Makes the signup flow use the Android authentication controller. When the superclass asks for
 * one, it builds an AndroidAuthenticationController from the signup screen, the main controller
 * and the context given to this constructor.
 */
package com.gallavio.android.controller;

import android.content.Context;

import com.gallavio.client.controller.AuthenticationController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SignupScreenController;
import com.gallavio.client.ui.SignupScreen;
import com.gallavio.platform.NetworkStatus;

/**
 * Android version of the SignupScreenController.
 * Overrides the authentication controller creation in order to provide the android
 * specific controller.
 * @see com.gallavio.client.controller.SignupScreenController
 *      com.gallavio.client.controller.AuthenticationController
 *      com.gallavio.android.controller.AndroidAuthenticationController
 */
public class AndroidSignupScreenController extends SignupScreenController {

    private static final String TAG_LOG = AndroidSignupScreenController.class.getSimpleName();
    /**
     * Stored only so it can be handed to each authentication controller created below.
     */
    private Context appContext;

    public AndroidSignupScreenController(Controller controller, SignupScreen signupScreen,
            NetworkStatus networkStatus, Context appContext) {
        super(controller, signupScreen, networkStatus);
        this.appContext = appContext;
    }

    @Override
    protected AuthenticationController createAuthenticationController() {
        // A new controller is built on every call, sharing the same screen, controller and
        // context.
        return new AndroidAuthenticationController(screen, controller, appContext);
    }
}
