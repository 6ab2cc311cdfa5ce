/*
 * Regenerates thumbnails for an item whose metadata has just been committed, then writes the item
 * back to its table. The factory is given once at construction and may be null, in which case
 * every call returns at once.
 */
package com.gallavio.client.source;

import com.gallavio.client.source.local.LocalItemMetadataFiller;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;

public class CreateThumbnailsCallback implements LocalItemMetadataFiller.MetadataCommittedCallback {

    private ThumbnailsFactory thumbnailsFactory;

    public CreateThumbnailsCallback(ThumbnailsFactory thumbnailsFactory) {
        this.thumbnailsFactory = thumbnailsFactory;
    }

    public void metadataCommitted(Tuple item, Table table, boolean isDigitalLife, boolean fileContentUpdated) {

        // No need to update thumbnails when the file content was not updated
        // or there is no thumbnails factory
        if (!fileContentUpdated || thumbnailsFactory == null) {
            return;
        }

        // Digital-life items always get both a thumbnail and a preview; other items try the
        // media-provider thumbnail first and fall back to the factory's own thumbnail only when
        // that call returns false.
        if (isDigitalLife) {
            thumbnailsFactory.createThumbnail(item, isDigitalLife);
            thumbnailsFactory.createPreview(item, isDigitalLife);
        } else if (!thumbnailsFactory.createThumbnailFromMediaProvider(item)) {
            thumbnailsFactory.createThumbnail(item, isDigitalLife);
        }
        // Runs after either branch, so the table is updated only once the thumbnail calls have
        // finished.
        MediaMetadataUtils.updateItem(item, table);
    }
}
