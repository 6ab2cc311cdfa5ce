package com.gallavio.client.ui.view;

import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Widget;

/**
 * This views displays a source-specific screen.
 *
 */
public interface SourceView extends Widget {

    /**
     * @return the source related to the view.
     */
    public SourcePlugin getSourcePlugin();

    /**
     * @param active if the sync is in progress.
     */
    public void setSyncInProgress(boolean active);

}
