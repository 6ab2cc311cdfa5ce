package com.gallavio.client.ui;

/**
 * This is the interface implemented by the setup screen.
 * The setup screen is the first screen displayed in case of not initialized
 * accounts or sources.<br>
 * The setup screen is implemented as a screen containing a wizard. From
 * the application logic point of view there is no difference between a
 * wizard and a screen.
 * <p>
 * The implementation of a wizard is user interface specific because the
 * layout of the wizard changes in the different user interface libraries
 * available.
 */
public interface SetupScreen extends Screen {
}
