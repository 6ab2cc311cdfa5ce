package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.controller.AndroidLoginScreenController;
import com.gallavio.androidsync.R;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.ui.LoginScreen;
import com.gallavio.platform.PlatformFactory;

/**
 * The login screen: server URL, username and password, checked by AndroidLoginScreenController.
 * The show-password check box and the credentials-recovery link are there when the customization
 * asks for them. Username and password given as AUTO_LOGIN_* extras are logged in at once.
 */
public class AndroidLoginScreen extends BasicAccountActivity implements LoginScreen {

    private AndroidLoginScreenController loginScreenController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppInitializer appInitializer = AppInitializer.i(this);
        final Customization customization = appInitializer.getCustomization();
        Configuration configuration = appInitializer.getConfiguration();
        setContentView(R.layout.actlogin);

        serverUrlField = (EditText) findViewById(R.id.login_txtserverurl);
        usernameField = (EditText) findViewById(R.id.login_txtusername);
        passwordField = (EditText) findViewById(R.id.login_txtpassword);

        CheckBox showPassword = (CheckBox) findViewById(R.id.login_chkshowpassword);
        if (customization.getAddShowPasswordField()) {
            showPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setPasswordShown(isChecked);
                }
            });
        } else {
            showPassword.setVisibility(View.GONE);
        }

        View recoveryLink = findViewById(R.id.login_lblrecovery);
        if (customization.isCredentialsRecoveryFromUrlAvailable()) {
            recoveryLink.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AndroidWebViewScreen.show(AppInitializer.i(AndroidLoginScreen.this).getDisplayManager(),
                            customization.getCredentialsRecoveryUrl(), getString(R.string.login_lblrecovery));
                }
            });
        } else {
            recoveryLink.setVisibility(View.GONE);
        }

        findViewById(R.id.login_btnlogin).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loginScreenController.login();
            }
        });

        loginScreenController = new AndroidLoginScreenController(appInitializer.getController(), this,
                PlatformFactory.createNetworkStatus(), getApplicationContext());
        if (savedInstanceState == null) {
            loginScreenController.initScreen();
        }

        // Tell why the user was logged out
        if (configuration.getUserDisabledDialog()) {
            loginScreenController.checkUserDisabled();
        } else if (configuration.getForceLogoutWarning()) {
            loginScreenController.checkForceLogout();
        }

        String autoUsername = getIntent().getStringExtra(AUTO_LOGIN_USERNAME);
        String autoPassword = getIntent().getStringExtra(AUTO_LOGIN_PASSWORD);
        if (savedInstanceState == null && autoUsername != null && autoPassword != null) {
            setUsername(autoUsername);
            setPassword(autoPassword);
            loginScreenController.login();
        }
    }

    @Override
    public void onBackPressed() {
        if (!loginScreenController.backPressed()) {
            super.onBackPressed();
        }
    }

    public int getScreenId() {
        return Controller.LOGIN_SCREEN_ID;
    }
}
