/*
 * Asks the user for an e-mail address and hands it to EmailRequestScreenController when Continue
 * is pressed. The controller reads and writes the field through getEmail and setEmail, and it
 * decides what the back key does.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.gallavio.android.AppInitializer;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.EmailRequestScreenController;
import com.gallavio.client.ui.EmailRequestScreen;

/**
 * Asks the user for an e-mail address, pre-filled with the device's one, and gives it to
 * EmailRequestScreenController, which saves it in the profile and moves on.
 */
public class AndroidEmailRequestScreen extends BasicActivity implements EmailRequestScreen {

    private EditText emailField;

    private EmailRequestScreenController emailRequestScreenController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actemailrequest);
        emailField = (EditText) findViewById(R.id.emailrequest_txtemail);

        emailRequestScreenController = new EmailRequestScreenController(this,
                AppInitializer.i(this).getController());
        // The controller initializes the screen only on first creation. When the activity is
        // recreated, the field keeps the text the user had typed.
        if (savedInstanceState == null) {
            emailRequestScreenController.initScreen();
        }

        findViewById(R.id.emailrequest_btncontinue).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                emailRequestScreenController.updateEmail();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The default back action runs only when the controller does not handle the key itself.
        if (!emailRequestScreenController.backPressed()) {
            super.onBackPressed();
        }
    }

    public String getEmail() {
        // Surrounding spaces are removed, so an entry of only spaces comes back as an empty
        // string.
        return emailField.getText().toString().trim();
    }

    public void setEmail(String email) {
        emailField.setText(email);
    }

    public Object getUiScreen() {
        return this;
    }

    public int getScreenId() {
        return Controller.EMAIL_REQUEST_SCREEN_ID;
    }
}
