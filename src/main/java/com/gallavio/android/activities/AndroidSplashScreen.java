/*
 * Serves as the entry activity and has no layout: onCreate gets the controller from
 * AppInitializer, asks the flow navigator for the screen after this one and has the display
 * manager show it. It then finishes at once, so the splash never stays on the back stack.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.os.Bundle;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.SplashScreen;

/**
 * The launcher entry: it initializes the application and then leads to the next screen in the flow.
 */
public class AndroidSplashScreen extends Activity implements SplashScreen {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Controller controller = AppInitializer.i(this).getController();
        controller.getDisplayManager().showScreen(controller.getAppFlowNavigator().getNextScreenInFlow(this));
        finish();
    }

    public int getScreenId() {
        return Controller.SPLASH_SCREEN_ID;
    }

    public Object getUiScreen() {
        return this;
    }
}
