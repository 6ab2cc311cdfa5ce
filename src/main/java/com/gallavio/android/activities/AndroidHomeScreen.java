package com.gallavio.android.activities;

/**
 * The android implementation of the Home screen
 * 
 *
 */
public class AndroidHomeScreen extends AndroidSplashScreen {
}
