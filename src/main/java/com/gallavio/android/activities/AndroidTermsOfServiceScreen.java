/*
 * Builds the terms prompt from two localized strings: the localized terms title is substituted
 * into the accept_terms message, and each occurrence of that title becomes a link to the
 * customized terms URL. The optional plan extra decides where both buttons lead. With a plan,
 * accept and decline both return to the subscription screen, and accept also passes the plan back.
 * Without a plan, accept moves to the next screen in the flow and decline only hides this screen.
 * Back behaves like decline.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.androidsync.R;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.ChooseSubscriptionScreenController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.TermsAndConditionsHandler;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.TermsOfServiceScreen;
import com.gallavio.util.StringUtil;

import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks the user to accept the terms and conditions, whose page the message links to. Acceptance
 * is saved on the server through TermsAndConditionsHandler and in the configuration. Opened by
 * the subscription screen with a plan, it goes back there to go on with that plan; otherwise,
 * once accepted, it moves on in the flow. Declining closes the screen.
 */
public class AndroidTermsOfServiceScreen extends BasicActivity implements TermsOfServiceScreen {

    private Controller controller;
    private DisplayManager displayManager;
    /**
     * Null unless the subscription screen opened this one with a plan; both accept and decline
     * branch on it.
     */
    private String plan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppInitializer appInitializer = AppInitializer.i(this);
        controller = appInitializer.getController();
        displayManager = appInitializer.getDisplayManager();
        Localization localization = appInitializer.getLocalization();
        plan = getIntent().getStringExtra(ChooseSubscriptionScreenController.BUNDLE_PLAN);

        setContentView(R.layout.acttermsofservice);
        String termsText = localization.getLanguage("common_lblTermsAndConditions");
        setTitle(termsText);
        // The message names the terms, which link to their page
        TextView message = (TextView) findViewById(R.id.termsofservice_lblmessage);
        message.setText(StringUtil.replaceAll(localization.getLanguage("accept_terms"),
                "${TERMS_AND_CONDITIONS}", termsText));
        final String termsUrl = appInitializer.getCustomization().getTermsAndConditionsUrl();
        // The title is quoted so any special characters in it match literally; the empty scheme
        // together with the transform filter makes every match link to termsUrl, whatever text it
        // matched.
        Linkify.addLinks(message, Pattern.compile(Pattern.quote(termsText)), "", null,
                new Linkify.TransformFilter() {
                    public String transformUrl(Matcher match, String url) {
                        return termsUrl;
                    }
                });

        findViewById(R.id.termsofservice_btnaccept).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                accept();
            }
        });
        findViewById(R.id.termsofservice_btndecline).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                decline();
            }
        });
    }

    @Override
    public void onBackPressed() {
        decline();
    }

    private void accept() {
        // Acceptance is recorded both through the handler and in the local configuration, which is
        // saved at once.
        new TermsAndConditionsHandler(controller).saveAcceptanceStatus(true);
        Configuration configuration = controller.getConfiguration();
        configuration.setTermsAndConditionsAccepted(true);
        configuration.save();
        // This screen is hidden before the next one is shown, in the same order as decline.
        displayManager.hideScreen(this);
        if (plan != null) {
            Hashtable<String, String> params = new Hashtable<String, String>();
            // The plan is sent back under the same BUNDLE_PLAN key it arrived with.
            params.put(ChooseSubscriptionScreenController.BUNDLE_PLAN, plan);
            displayManager.showScreen(Controller.CHOOSE_SUBSCRIPTION_SCREEN_ID, params);
        } else {
            displayManager.showScreen(controller.getAppFlowNavigator().getNextScreenInFlow(this));
        }
    }

    private void decline() {
        displayManager.hideScreen(this);
        // Without a plan, hiding this screen is the whole of declining, and the configuration is
        // left untouched.
        if (plan != null) {
            displayManager.showScreen(Controller.CHOOSE_SUBSCRIPTION_SCREEN_ID);
        }
    }

    public Object getUiScreen() {
        return this;
    }

    public int getScreenId() {
        return Controller.TERMS_OF_SERVICE_SCREEN_ID;
    }
}
