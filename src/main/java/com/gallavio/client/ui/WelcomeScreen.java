package com.gallavio.client.ui;

/**
 * This is the interface implemented by the welcome screen.
 * <p> 
 * The welcome screen is a simple screen that allows the user to begin 
 * or continue the tutorial.
 * Normally this screen is displayed just before the login screen to listen 
 * to the user if it's the first access. <br>
 * After the welcome screen the SetupScreen is displayed and the signup process start.
 */
public interface WelcomeScreen extends Screen {

}
