package com.gallavio.client.ui;

/**
 * Widget constitutes the starting point for any UI access from the core
 * of the client. From a Widget it is possible to obtain the corresponding
 * platform-specific UI component.<br>
 * The typical usage pattern is the following:
 * <p>
 * <code>
 * UISettingsScreen uiSettingsScreen = (UISettingsScreen)screen;
 * SettingsWidget settingsWidget=(SettingsWidget)uiSettingsScreen.getContainerUiScreen()
 * settingsWidget.show();
 * </code>
 */
public interface Widget {

    /**
     * Gets the user interface peer of the parent container screen.
     * It must be casted to the proper screen class.
     *
     * @return the user interface screen. It must be cast to a proper type.
     */
    public Object getContainerUiScreen();

    /**
     * Destroy the widget; this is done on purpose not in the object
     * finalize() in order to free the resources as soon as possible.
     * If not all resources are cleared when this function is called,
     * they will be cleared by GC.
     */
    public void destroy();
    
    /**
     * Perform any resources releasing operation required when the widget is
     * put in background.
     * This method is called by the screen (hosting this widget) after it calls
     * onPause() on itself. 
     */
    public void pause();
    
    /**
     * Reinitialize the widget after it has been stopped and paused.
     * This method is called by the screen (hosting this widget) after it calls
     * onResume() on itself. 
     */
    public void resume();
    
}
