package com.gallavio.client.source.local;

import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;

import java.io.File;

/**
 * Interface for classes filling in the metadata item with properties extracted
 * from the file content.
 */
public interface LocalItemMetadataFiller {

    /**
     * This callback is registered when the file metadata and content are
     * processed, and called once the information associated to the file
     * is reflected in the database.
     */
    public static interface MetadataCommittedCallback {
        /**
         * Method called when the operation of filling the metadata into the
         * item has been committed.
         */
        void metadataCommitted(Tuple item, Table table, boolean digitalLife, boolean contentUpdated);
    }

    /**
     * This method is used to fill a new tuple with metadata extracted from the
     * file itself.
     *
     * If the method returns a callback, this is called once all the metadata and content
     * are extracted from the file and copied into the item stored into the database.
     *
     * @param item the item to fill
     * @param file the file to read the metadata from
     * @param newItem true if is a new item
     * @param contentChanged true if the content changed
     */
    MetadataCommittedCallback fillItemWithMetadata(Tuple item, File file, boolean newItem,
            boolean contentChanged);
}
