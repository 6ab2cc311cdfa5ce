package com.gallavio.android.activities;

import android.text.InputType;
import android.widget.EditText;

import com.gallavio.client.ui.AccountScreen;

/**
 * Base of the sign-in screens where the user types the server URL, username and password (login,
 * sign-up). A subclass sets the three fields from its layout.
 */
abstract class BasicAccountActivity extends BasicAuthenticatorActivity implements AccountScreen {

    EditText serverUrlField;
    EditText usernameField;
    EditText passwordField;

    /**
     * TYPE_CLASS_TEXT stays in the type because the password variations only apply to text input.
     * Changing the input type can move the cursor, so it is put back at the end of the text.
     */
    void setPasswordShown(boolean shown) {
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | (shown
                ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
        passwordField.setSelection(passwordField.getText().length());
    }

    public String getServerUrl() {
        return serverUrlField.getText().toString();
    }

    public void setServerUrl(String serverUrl) {
        serverUrlField.setText(serverUrl);
    }

    public String getUsername() {
        return usernameField.getText().toString();
    }

    public void setUsername(String username) {
        usernameField.setText(username);
    }

    public String getPassword() {
        return passwordField.getText().toString();
    }

    public void setPassword(String password) {
        passwordField.setText(password);
    }

    /**
     * The activity itself is the UI screen object that the shared client code is given.
     */
    public Object getUiScreen() {
        return this;
    }
}
