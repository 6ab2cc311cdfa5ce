package com.gallavio.client.source;

import com.gallavio.storage.Tuple;

/**
 * Creates the thumbnail and preview of a local item and stores their paths in the item.
 */
public interface ThumbnailsFactory {

    /**
     * Creates the thumbnail of the item and sets its path in the item when created.
     */
    public void createThumbnail(Tuple item, boolean isDigitalLife);

    /**
     * Creates the preview of the item and sets its path in the item when created.
     */
    public void createPreview(Tuple item, boolean isDigitalLife);

    /**
     * Uses the thumbnail the platform media provider keeps for the item.
     * @return true if the item got the provider thumbnail, false otherwise
     */
    public boolean createThumbnailFromMediaProvider(Tuple item);
}
