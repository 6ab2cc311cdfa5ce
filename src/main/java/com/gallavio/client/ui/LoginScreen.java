/*
 * Account screen contract that adds two string constants, AUTO_LOGIN_USERNAME and
 * AUTO_LOGIN_PASSWORD, as keys shared with callers.
 */
package com.gallavio.client.ui;

public interface LoginScreen extends AccountScreen {
    public static final String AUTO_LOGIN_USERNAME = "AUTO_LOGIN_USERNAME";
    public static final String AUTO_LOGIN_PASSWORD = "AUTO_LOGIN_PASSWORD";
}
