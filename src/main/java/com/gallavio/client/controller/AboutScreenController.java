package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.AboutScreen;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.util.StringUtil;

public class AboutScreenController {

    /**
     * Action bar item ids; CLOSE is 1.
     */
    protected static class ActionBarIds {
        public static final int CLOSE = 1;
    }

    private Customization customization;
    private Configuration configuration;
    
    protected Localization localization;
    protected AboutScreen aboutScreen;
    private DisplayManager displayManager;
    
    public AboutScreenController(AboutScreen aboutScreen, Controller controller) {
        this.aboutScreen = aboutScreen;

        customization = controller.getCustomization();
        configuration = controller.getConfiguration();
        localization = controller.getLocalization();

        displayManager = controller.getDisplayManager();
        
    }

    public void initScreen() {

        String version = localization.getLanguage("aboutscreen_version");
        // Example: a template "${APP_NAME} ${VERSION}" with app name X and version 2.1 becomes "X
        // 2.1".
        version = StringUtil.replaceAll(version, "${APP_NAME}", localization.getLanguage("app_name"));
        version = StringUtil.replaceAll(version, "${VERSION}", customization.getVersion());
        aboutScreen.addApplicationVersion(version);

        String copyright = localization.getLanguage("aboutscreen_copy_right");
        copyright = StringUtil.replaceAll(copyright, "${COPY_RIGHT}", customization.getCopyright());
        aboutScreen.addCopyright(copyright);

        // Without this customization flag, no terms or privacy text is added at all.
        if (customization.showTermsAndPrivacyPolicyInAboutScreen()) {
            
            String termsText = localization.getLanguage("aboutscreen_lblterms");
            String termsAndConditions = localization.getLanguage("common_lblTermsAndConditions");
            String privacyPolicy = localization.getLanguage("common_lblPrivacyPolicy");
            
            termsText = StringUtil.replaceAll(termsText, "${TERMS_AND_CONDITIONS}", termsAndConditions);
            termsText = StringUtil.replaceAll(termsText, "${PRIVACY_POLICY}", privacyPolicy);
            
            // The labels go to the screen both inside the full sentence and on their own, along
            // with the two URLs, so the screen can link each label.
            aboutScreen.addTermsAndCondition(termsText, termsAndConditions, privacyPolicy, customization.getTermsAndConditionsUrl(), customization.getPrivacyPolicyUrl());
            
        }
    }
}
