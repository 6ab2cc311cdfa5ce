package com.gallavio.client.ui.view;

/**
 * The FullSourceViewContainer is the UI container of all views that are used to show the full
 * screen of a source. By default it shows the preview, but the controller can
 * change it later (eg. on source selection).
 */
public interface FullSourceViewContainer {

    /**
     * @return the current FullSourceView displayed in the container.
     */
    public FullSourceView getCurrentFullSourceView();
}
