package com.gallavio.client.ui;

import com.gallavio.client.source.SourcePlugin;

/**
 * This interface defines a contract for a source item that can be added to the
 * source settings screen.
 * <p>
 * The interface is based on the {@link SettingsUIItem} contract that represents
 * the UI access point for cross source operations (e.g: loading the data from
 * the configuration and update the view accordingly). The extension includes
 * other access methods to support operations only available for sources.
 */
public interface SourceSettingsView extends SettingsUIItem {

    /**
     * Get the source related to this view
     *
     */
    public SourcePlugin getSource();

    /**
     * Initialize the view with a source
     * @param source
     */
    public void setSource(SourcePlugin source);

    /**
     * Set the name of the source used in the view title
     * @param name
     */
    public void setTitle(String name);

    /**
     * Set the source icon
     * @param icon The source icon
     */
    public void setIcon(Box icon);

    /**
     * Set the status to enabled or disabled
     * @param isEnabled Set the status to enabled or disabled.
     */
    public void setEnabled(boolean isEnabled);

    /**
     * Layout the view. Called after dynamic view change.
     */
    public void layout();

    /**
     * Return true if the view has unsaved changes
     *
     * @return true if the view has unsaved changes
     */
    public boolean hasChanges();
}
