package com.gallavio.client.ui.view;

import com.gallavio.storage.Tuple;

/**
 * Interface used to provide custom binding between data and a ThumbnailView
 * when using a {@link ThumbnailViewAdapter}.
 */
public interface ThumbnailViewBinder {


    /**
     * Bind the data available in item with the specified thumbbnail view.
     *
     * @param thumbbnailView the thumbbnail view to bind with the data. Must be not null
     *
     * @param item the data source associated to the thumbnailsView. Must be not null
     *
     */
    public void bindThumbnailView(ThumbnailView thumbbnailView, Tuple item);
}
