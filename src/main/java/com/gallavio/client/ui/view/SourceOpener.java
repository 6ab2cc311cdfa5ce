package com.gallavio.client.ui.view;

import com.gallavio.client.source.SourcePlugin;

/**
 * Interface for views the can start other screens to display a source-specific
 * screen.
 */
public interface SourceOpener {

    /**
     * Open a source
     * @param source
     */
    public void openSource(SourcePlugin source);
}
