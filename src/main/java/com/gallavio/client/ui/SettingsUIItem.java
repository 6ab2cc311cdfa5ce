package com.gallavio.client.ui;

import com.gallavio.client.configuration.Configuration;

/**
 * This interface defines a generic view that can be plugged into a
 * settings screen.<br>
 * The interface requires the implementation of two core operations; one to
 * load the data from the configuration and update the view accordingly, the
 * other one to retrieve from the view the configuration changed.
 */
public interface SettingsUIItem {

    /**
     * This method is called by the container screen when the view has to
     * be populated with data from the configuration.
     *
     * @param configuration The client configuration
     */
    void loadSettings(Configuration configuration, boolean isCustomization);

    /**
     * This method is called by the container screen when the configuration
     * has to be updated with the data from the view.
     *
     * @param configuration The client configuration
     */
    void saveSettings(Configuration configuration);

    /**
     * Return true if the view has unsaved changes
     *
     * @return true if the view has unsaved changes
     */
    boolean hasChanges();
}
