package com.gallavio.client.source.local;

import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.File;

/**
 * This class handles the add or update operation of an item.
 * 
 * Add or update operations are received by an item when a new item has been
 * added to memory or an existing item has been modified so they need to be
 * handled as the file was just added or changed somehow.
 */
public class AddOrUpdateOperationHandler extends BaseUpdateOperationHandler {

    private static final String TAG_LOG = AddOrUpdateOperationHandler.class.getSimpleName();

    public AddOrUpdateOperationHandler(MediaMetadata mediaMetadata,
            LocalItemMetadataFiller localItemMetadataFiller,
            LocalTwinDetectionPolicy localTwinDetectionPolicy,
            LocalUpdateDetectionPolicy localUpdateDetectionPolicy,
            DigitalLifeConstraint digitalLifeConstraint,
            ExcludedItemsConstraint excludedItemsConstraint) {
        super(mediaMetadata, localItemMetadataFiller, localTwinDetectionPolicy,
                localUpdateDetectionPolicy,
                digitalLifeConstraint, excludedItemsConstraint);
    }

    /**
     * Handles an add or update operation for the given file.
     * 
     * @param file the file for which the add or update has to be performed
     */
    public int handleOperation(File file) {
        
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Handling add or update operation for file: " + file.getPath());
        }

        // Both arguments are the same file, so the lookup and the update both use it; only an
        // update that finds no existing entry or twin gets the -4 result.
        int result = handleUpdateOperation(file, file);

        // -4 is the "not found" result of itemNotFound(); every other result of the update path is
        // returned unchanged, including -3 when a found item is filtered.
        if (result == -4) {
            
            // File not found, so add it as a new file, if permitted
            try {
                // Digital life is tried first, and the excluded items table only receives the file
                // when the digital life constraint rejects it, so a file ends up in at most one
                // table.
                addToDigitalLife(file);
                result = itemAddedToDigitalLife();
            } catch (ItemNotAllowedException infe) {
                // Filtering failed for digital life, try with excluded items
                try {
                    addToExcludedItems(file);
                    result = itemAddedToExcludedItems();
                } catch (ItemNotAllowedException e) {
                    // Both constraints rejected the file; nothing was written to either table and
                    // -3 is returned.
                    result = itemNotAllowed();
                }
            }
        }
        return result;
    }

    /**
     * Add the specified file to the digital life table.
     *
     * Filtering, if exists, is considered.
     * 
     * @param file the file to add to the digital life table
     * @throws ItemNotAllowedException if the item is filtered by the system
     */
    protected final void addToDigitalLife(File file)
            throws ItemNotAllowedException {
        
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Adding item to digital life");
        }
        addItem(file, getMetadataTable(), true);
    }

    /**
     * Add the specified file to the excluded items table.
     *
     * Filtering, if exists, is considered.
     * 
     * @param file the file to add to the excluded items table
     * @throws ItemNotAllowedException if the item is filtered by the system
     */
    protected final void addToExcludedItems(File file)
            throws ItemNotAllowedException {

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Adding item to excluded items");
        }
        addItem(file, getExcludedMetadataTable(), false);
    }

    /**
     * Add the specified file to the given table
     *
     * Filtering, if exists, is considered.
     * 
     * @param file the file to add to the table
     * @param table the table to add the item to
     * @param digitalLife true if the table is the digital life table
     * @throws ItemNotAllowedException if the item is filtered by the system
     */
    private void addItem(File file, Table table, boolean digitalLife)
            throws ItemNotAllowedException {
        
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Adding item");
        }

        if (!isItemAllowed(file, false, digitalLife)) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Item not allowed");
            }
            throw new ItemNotAllowedException();
        }

        // The row is filled and stored before the callback runs, because the callback is only
        // meant to see metadata that is already committed to the table.
        Tuple newItem = table.createNewRow();
        LocalItemMetadataFiller.MetadataCommittedCallback callback =
                localItemMetadataFiller.fillItemWithMetadata(newItem, file, true, true);
        MediaMetadataUtils.addItem(newItem, table);
        if (callback != null) {
            callback.metadataCommitted(newItem, table, digitalLife, true);
        }
    }

    /* ---------- private methods ---------- */

    private int itemAddedToDigitalLife() {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Item added to digital life");
        }
        // Result codes are plain ints shared across handlers: 1 added to digital life, 6 added to
        // excluded items, 2 and 7 updated, 3, 4 and 8 deleted, 5 imported, and negatives for
        // untouched, not allowed or not found.
        return 1;
    }

    private int itemAddedToExcludedItems() {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Item added to excluded items");
        }
        return 6;
    }
}
