/*
 * Sets up the about screen's action bar: after the shared setup in the superclass, it builds the
 * title from a localized template and enables the up arrow. The screen passed in must be an
 * AndroidAboutScreen, since both action bar calls cast to it.
 */
package com.gallavio.android.controller;

import com.gallavio.android.activities.AndroidAboutScreen;
import com.gallavio.client.controller.AboutScreenController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.AboutScreen;
import com.gallavio.util.StringUtil;

public class AndroidAboutScreenController extends AboutScreenController {
    
    public AndroidAboutScreenController(AboutScreen aboutScreen, Controller controller) {
        super(aboutScreen, controller);
    }
    
    @Override
    public void initScreen() {
        super.initScreen();
        String title = localization.getLanguage("aboutscreen_title");
        // Replaces the ${APP_NAME} placeholder with the localized app name, so a template "About
        // ${APP_NAME}" with app name "Photos" becomes "About Photos".
        title = StringUtil.replaceAll(title, "${APP_NAME}", localization.getLanguage("app_name"));
        ((AndroidAboutScreen)aboutScreen).getSupportActionBar().setTitle(title);
        
        ((AndroidAboutScreen) aboutScreen).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
