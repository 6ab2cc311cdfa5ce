package com.gallavio.client.ui;

/**
 * Screen constitutes the starting point for any UI access from the core
 * of the client. From a Screen it is possible to obtain the corresponding
 * platform-specific UI component.<br>
 * The typical usage pattern is the following:
 * <p>
 * <code>
 * UISettingsScreen uiSettingsScreen = (UISettingsScreen)screen;
 * SettingsScreen settingsScreen=(SettingsScreen)uiSettingsScreen.getUiScreen()
 * settingsScreen.show();
 * </code>
 */
public interface Screen {

    /**
     * Gets the screen identifier.
     *
     * @return the screen.
     */
    public int getScreenId();

    /**
     * Gets the user interface peer of the screen. It must be casted to the
     * proper screen class.
     *
     * @return the user interface screen. It must be cast to a proper type.
     */
    public Object getUiScreen();
}
