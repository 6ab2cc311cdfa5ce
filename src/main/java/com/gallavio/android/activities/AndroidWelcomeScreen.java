/*
 * Turns the layout's two buttons into moves through the display manager, always hiding the welcome
 * screen first. Login opens the login screen. Sign-up opens either the customization's sign-up
 * page in AndroidWebViewScreen, titled with the button's text, or the in-app sign-up screen.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.View;

import com.gallavio.android.AppInitializer;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.WelcomeScreen;

/**
 * The welcome screen, shown to a new user before the login when mobile sign-up is available: it
 * offers to log in with an existing account or to sign up for a new one.
 */
public class AndroidWelcomeScreen extends BasicActivity implements WelcomeScreen {

    /**
     * Both are fetched once in onCreate and then used by the click handlers.
     */
    private DisplayManager displayManager;
    private Customization customization;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppInitializer appInitializer = AppInitializer.i(this);
        displayManager = appInitializer.getDisplayManager();
        customization = appInitializer.getCustomization();
        setContentView(R.layout.actwelcome);

        findViewById(R.id.welcome_btnlogin).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                displayManager.hideScreen(AndroidWelcomeScreen.this);
                displayManager.showScreen(Controller.LOGIN_SCREEN_ID);
            }
        });
        findViewById(R.id.welcome_btnsignup).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                displayManager.hideScreen(AndroidWelcomeScreen.this);
                // The customization alone chooses between the web sign-up and the in-app one; when
                // the web page is offered, AndroidSignupScreen is never opened.
                if (customization.isSignupFromExternalUrlAvailable()) {
                    // The sign-up takes place on the customized web page
                    AndroidWebViewScreen.show(displayManager, customization.getSignupUrl(),
                            getString(R.string.welcome_btnsignup));
                } else {
                    displayManager.showScreen(Controller.SIGNUP_SCREEN_ID);
                }
            }
        });
    }

    public Object getUiScreen() {
        return this;
    }

    public int getScreenId() {
        return Controller.WELCOME_SCREEN_ID;
    }
}
