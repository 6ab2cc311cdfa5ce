/*
 * Drives the mobile sign-up screen, whose three step layouts (captcha, credentials and SMS wait)
 * the controller switches through promptCaptcha, promptCredentials and promptSmsWait, keeping only
 * one visible at a time. onCreate assigns the fields inherited from BasicAccountActivity (server
 * URL, user name and password) plus the captcha widgets, and forwards the two buttons to
 * captchaEntered and signup. Every method that changes a view posts the change with runOnUiThread,
 * so it can be called from any thread; the getters read the views directly on the caller's thread.
 */
package com.gallavio.android.activities;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.controller.AndroidSignupScreenController;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.AppFlowNavigator;
import com.gallavio.client.ui.SignupScreen;
import com.gallavio.platform.PlatformFactory;

/**
 * The mobile sign-up screen, driven by AndroidSignupScreenController. It shows one step at a
 * time: the captcha, the credentials of the new account, or the wait for the SMS confirmation.
 * The controller may call it from its own threads.
 */
public class AndroidSignupScreen extends BasicAccountActivity implements SignupScreen {

    private View captchaLayout;
    private View credentialsLayout;
    private View smsWaitLayout;

    private ImageView captchaImage;
    private EditText captchaField;
    private CheckBox showPasswordField;

    /**
     * Kept for onBackPressed, which needs its flow navigator and display manager.
     */
    private Controller controller;
    private AndroidSignupScreenController signupScreenController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        controller = AppInitializer.i(this).getController();
        setContentView(R.layout.actsignup);

        captchaLayout = findViewById(R.id.signup_laycaptcha);
        credentialsLayout = findViewById(R.id.signup_laycredentials);
        smsWaitLayout = findViewById(R.id.signup_laysmswait);
        captchaImage = (ImageView) findViewById(R.id.signup_imgcaptcha);
        captchaField = (EditText) findViewById(R.id.signup_txtcaptcha);
        // serverUrlField, usernameField and passwordField are inherited fields; they are bound
        // here to this layout's views.
        serverUrlField = (EditText) findViewById(R.id.signup_txtserverurl);
        usernameField = (EditText) findViewById(R.id.signup_txtusername);
        passwordField = (EditText) findViewById(R.id.signup_txtpassword);
        showPasswordField = (CheckBox) findViewById(R.id.signup_chkshowpassword);
        // Toggling the check box shows or hides the password at once through setPasswordShown.
        showPasswordField.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setPasswordShown(isChecked);
            }
        });

        findViewById(R.id.signup_btncaptchacontinue).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                signupScreenController.captchaEntered();
            }
        });
        findViewById(R.id.signup_btnsignup).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                signupScreenController.signup();
            }
        });

        // Created last, after every view field is assigned, so that initScreen and the
        // controller's later calls find the views set.
        signupScreenController = new AndroidSignupScreenController(controller, this,
                PlatformFactory.createNetworkStatus(), getApplicationContext());
        signupScreenController.initScreen();
    }

    /**
     * Back leads to the screen before this one in the flow (the welcome screen), if any.
     */
    @Override
    public void onBackPressed() {
        // NO_SCREEN means nothing precedes this screen in the flow, so Back falls through to the
        // default behavior and closes the activity.
        int previousScreen = controller.getAppFlowNavigator().getPreviousScreenInFlow(this);
        if (previousScreen == AppFlowNavigator.NO_SCREEN) {
            super.onBackPressed();
        } else {
            // Otherwise this screen is hidden first and the previous screen is shown in its place.
            controller.getDisplayManager().hideScreen(this);
            controller.getDisplayManager().showScreen(previousScreen);
        }
    }

    /**
     * Shows only the given step.
     */
    private void showStep(final View step) {
        runOnUiThread(new Runnable() {
            public void run() {
                // Each layout is compared with step by identity, so passing any view other than
                // these three hides all of them.
                captchaLayout.setVisibility(step == captchaLayout ? View.VISIBLE : View.GONE);
                credentialsLayout.setVisibility(step == credentialsLayout ? View.VISIBLE : View.GONE);
                smsWaitLayout.setVisibility(step == smsWaitLayout ? View.VISIBLE : View.GONE);
            }
        });
    }

    public String getCaptchaToken() {
        // Surrounding spaces in the typed captcha are trimmed away.
        return captchaField.getText().toString().trim();
    }

    public void setCaptchaToken(final String token) {
        runOnUiThread(new Runnable() {
            public void run() {
                captchaField.setText(token);
            }
        });
    }

    public void setCaptchaImage(final byte[] bytes) {
        runOnUiThread(new Runnable() {
            public void run() {
                // decodeByteArray yields null for data it cannot decode, and a null bitmap leaves
                // the image view empty.
                captchaImage.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
            }
        });
    }

    public void promptCaptcha() {
        showStep(captchaLayout);
    }

    public void promptSmsWait() {
        showStep(smsWaitLayout);
    }

    public void promptCredentials() {
        showStep(credentialsLayout);
    }

    public void addShowPasswordField(final boolean showPassword) {
        runOnUiThread(new Runnable() {
            public void run() {
                // The check box is made visible only here; until this call it keeps the visibility
                // the layout gives it.
                showPasswordField.setVisibility(View.VISIBLE);
                showPasswordField.setChecked(showPassword);
                setPasswordShown(showPassword);
            }
        });
    }

    public boolean isPasswordShowed() {
        // Reports the check box state whether or not the box has been made visible.
        return showPasswordField.isChecked();
    }

    public int getScreenId() {
        return Controller.SIGNUP_SCREEN_ID;
    }
}
