package com.gallavio.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.gallavio.android.AndroidCustomization;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.BuildInfo;
import com.gallavio.android.controller.AndroidAboutScreenController;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.AboutScreenController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.AboutScreen;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements AboutScreen so the controller can push texts into the screen and identify it by
 * getScreenId.
 */
public class AndroidAboutScreen extends BasicActivity implements AboutScreen {

    private TextView labelAppVersion;
    private TextView labelCopyright;
    private TextView labelTermsAndConditions;
    private AboutScreenController controller;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.actabout);
        labelAppVersion = (TextView)findViewById(R.id.about_appversion);
        labelCopyright = (TextView)findViewById(R.id.about_copyright);
        labelTermsAndConditions = (TextView)findViewById(R.id.about_lbltermsandconditions);
        
        // The labels are looked up before initScreen runs, so any callback from it into the add
        // methods finds them already set.
        AppInitializer initializer= AppInitializer.i(this);
        this.controller = new AndroidAboutScreenController(this,initializer.getController());
        controller.initScreen();
        AndroidCustomization customization = initializer.getCustomization();
        if (!customization.isBranded()) {
            //
            // Click-kit for logo images.
            // Display the memory screen only if a certain number of clicks has
            // occurred.
            //
            View imageLogo = findViewById(R.id.about_imgapplogo);
            imageLogo.setOnClickListener(new ShowEasterEggClickListener());
        }
    }

    @Override
    protected boolean showCrouton() {
        return true;
    }

    public Object getUiScreen() {
        return this;
    }

    public int getScreenId() {
         return Controller.ABOUT_SCREEN_ID;
     }

    public void addApplicationVersion(String value) {
        String s = value;
        // In debug builds a suffix is appended, so a value of "X" is shown as "X (debug)".
        if (BuildInfo.isInDebugMode()) {
            s += " (debug)";
        }
        labelAppVersion.setText(s);
        labelAppVersion.setVisibility(View.VISIBLE);
    }

    public void addCopyright(String value) {
        labelCopyright.setText(value);
        labelCopyright.setVisibility(View.VISIBLE);
    }

    public void addTermsAndCondition(String fullTermsAndPrivatePolicyText,
    		                         final String termsText,
    		                         final String privatePolicyText,
    		                         final String termsLink,
    		                         final String privacyPolicyLink) {
        labelTermsAndConditions.setText(fullTermsAndPrivatePolicyText);
        labelTermsAndConditions.setVisibility(View.VISIBLE);
        // termsText is compiled as a regular expression, so each match becomes a link; the
        // transform filter turns every match into termsLink, and the empty scheme adds no prefix
        // to it.
        Linkify.addLinks(labelTermsAndConditions, Pattern.compile(termsText), "", null,
                new Linkify.TransformFilter() {
                    public final String transformUrl(final Matcher match, String url) {
                        return termsLink;
                    }
                });
        // An empty privacyPolicyLink means no privacy link is added, and the privacy phrase stays
        // plain text.
        if(!privacyPolicyLink.equals("")) {
	        Linkify.addLinks(labelTermsAndConditions, Pattern.compile(privatePolicyText), "", null,
	                new Linkify.TransformFilter() {
	                    public final String transformUrl(final Matcher match, String url) {
	                        return privacyPolicyLink;
	                    }
	                });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean toReturn = false;
        switch (item.getItemId()) {
        // The action bar home item behaves like the back key.
        case android.R.id.home:
            onBackPressed();
            toReturn = true;
            break;
        default:
            toReturn = super.onOptionsItemSelected(item);
        }

        return toReturn;
    }


    //
    // A private implementation of a View.OnClickListener that displays the
    // easter egg.
    //
    private class ShowEasterEggClickListener implements View.OnClickListener {

        /**
         * Counts down from ten: the tenth tap brings it to zero and opens the memory screen, and
         * every tap after that opens it again because the value keeps falling below zero.
         */
        private int clicks = 10;

        public void onClick(View v) {
            if (--clicks <= 0) {
                Intent intent = new Intent(AndroidAboutScreen.this, AndroidMemoryScreen.class);
                AndroidAboutScreen.this.startActivity(intent);
            }
        }
    }
}
