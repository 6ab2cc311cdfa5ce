package com.gallavio.client.ui;

/**
 * This is the interface implemented by the splash screen.
 */
public interface SplashScreen extends Screen {
}
