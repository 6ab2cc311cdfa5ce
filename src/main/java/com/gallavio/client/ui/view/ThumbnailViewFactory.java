package com.gallavio.client.ui.view;

/**
 * Interface used to generate a ThumbnailView
 * to display the information contained in the associated
 * data source.
 */
public interface ThumbnailViewFactory {


    /**
     * Create a ThumbnailView.
     *
     * @return a ThumbnailView. Must be not null
     *
     */
    public ThumbnailView createThumbnailView();
}
