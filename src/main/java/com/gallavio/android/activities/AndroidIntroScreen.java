/*
 * Shows the app's introduction as numbered phases, held in currentPhase and saved across
 * recreation. Only phase 1 has content; moving to any other phase, including 0, hands control to
 * the intro controller's exit. The back and next buttons step the phase down or up and redraw. A
 * PIM-only customization forces phase 0, so the intro is skipped at once.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.IntroScreenController;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.IntroScreen;
import com.gallavio.util.Log;

/**
 * The android implementation of the Intro screen
 *
 */
public class AndroidIntroScreen extends BasicActivity implements IntroScreen {

    private static final String TAG_LOG = AndroidIntroScreen.class.getSimpleName();

    private static final String KEY_PHASE = "CurrentPhase";

    private Button btnBack;
    private Button btnNext;

    private TextView lblTitle;
    private TextView lblDesc;
    private ImageView imgGraphic;

    private IntroScreenController introScreenController;

    private Localization localization;

    private int currentPhase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Starting screen " + getClass().getSimpleName());
        }
        final AppInitializer appInitializer = AppInitializer.i(getApplicationContext());
        localization = appInitializer.getLocalization();
        setContentView(R.layout.actintro);

        btnBack = (Button)findViewById(R.id.intro_btnback);
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The back button is hidden in phase 1, the only phase with content, so this path
                // is not reachable from the shown screen.
                currentPhase--;
                moveToPhase(currentPhase);
            }
        });

        btnNext = (Button)findViewById(R.id.intro_btnnext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // From phase 1 this moves to phase 2, which falls into the default branch and
                // exits.
                currentPhase++;
                moveToPhase(currentPhase);
            }
        });

        lblTitle = (TextView)findViewById(R.id.intro_lbltitle);
        lblDesc = (TextView)findViewById(R.id.intro_lbldesc);
        imgGraphic = (ImageView)findViewById(R.id.intro_imggraphic);


        // A fresh start begins at phase 1. A recreated activity restores the saved phase,
        // defaulting to 1 if the key is absent.
        if (savedInstanceState == null) {
            currentPhase = 1;
        } else {
            currentPhase = savedInstanceState.getInt(KEY_PHASE, 1);
        }

        // With PIM only available the intro pages are skipped
        if (appInitializer.getController().getCustomization().isPIMOnlyAvailable()) {
            // Phase 0 matches no case, so the moveToPhase call below goes straight to exit.
            currentPhase = 0;
        }
        // The controller must exist before moveToPhase runs, because the default branch calls its
        // exit.
        introScreenController = new IntroScreenController(appInitializer.getController());
        introScreenController.initScreen(this);

        moveToPhase(currentPhase);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the phase lets a recreated activity, such as one after a rotation, reopen on the
        // same step.
        outState.putInt(KEY_PHASE, currentPhase);
    }

    private void moveToPhase(int newPhase) {
        switch (newPhase) {
            case 1: {
                btnBack.setVisibility(View.GONE);
                btnNext.setVisibility(View.VISIBLE);
                btnNext.setText(localization.getLanguage("introscreen_securesyncshare_enter"));
                lblTitle.setText(localization.getLanguage("introscreen_securesyncshare_title"));
                imgGraphic.setImageResource(R.drawable.intro_imgslide1);

                String desc1 = localization.getLanguage("introscreen_securesyncshare_desc");
                // The description string is rendered as HTML, so markup in the localized text is
                // shown formatted.
                lblDesc.setText(Html.fromHtml(desc1));
                break;
            }
            default: {
                // Every phase other than 1 leaves the intro, whether reached by stepping past the
                // last page or by the PIM-only skip.
                introScreenController.exit();
                break;
            }
        }
    }

    public Object getUiScreen() {
        return this;
    }

    public int getScreenId() {
        return Controller.INTRO_SCREEN_ID;
    }
}
