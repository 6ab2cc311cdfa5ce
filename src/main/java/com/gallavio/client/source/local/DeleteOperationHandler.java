package com.gallavio.client.source.local;

import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.File;

/**
 * This class handles the delete operation of an item.
 * 
 * Delete operations are received by an item when an item has been deleted from
 * memory by the user, so this case needs to be handled as the file was just
 * deleted.
 */
public class DeleteOperationHandler extends BaseOperationHandler {

    private static final String TAG_LOG = DeleteOperationHandler.class.getSimpleName();

    public DeleteOperationHandler(MediaMetadata mediaMetadata,
            LocalTwinDetectionPolicy localTwinDetectionPolicy) {
        super(mediaMetadata, localTwinDetectionPolicy);
    }

    /**
     * Handles a delete operation for the given file.
     * 
     * @param file the file for which the delete operation has to be performed
     */
    public int handleOperation(File file) {
        
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Handling delete operation for file: " + file.getPath());
        }

        int result;

        // Deletion matches exact entries only and never twins, so a deleted file cannot remove
        // another file's row.
        Tuple item = findItemFromMetadata(file);
        if (item != null) {
            result = handleDeleteOperationFromMetadata(item);
        } else {
            item = findItemFromExcludedMetadata(file);
            if (item != null) {
                result = handleDeleteOperationFromExcludedMetadata(item);
            } else {
                result = itemNotFound();
            }
        }
        return result;
    }

    /* ---------- private methods ---------- */

    /**
     * Handle delete operation when the item to delete has been found in the 
     * digital life table.
     *
     * @param item the item
     * @return the operation result
     */
    private int handleDeleteOperationFromMetadata(Tuple item) {

        int res;
        // An item that is also present remotely is turned back into a remote item rather than
        // removed, so it stays in digital life; only local-only items are fully dropped.
        if(MediaMetadataUtils.isSynchronized(item)) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "The item is remote, need a soft delete");
            }
            softDeleteFromTable(item, getMetadataTable());
            res = itemSoftlyRemovedFromDigitalLife();
        } else {
            fullDeleteFromTable(item, getMetadataTable());
            res = itemRemovedFromDigitalLife();
        }
        return res;
    }

    private int handleDeleteOperationFromExcludedMetadata(Tuple item) {
        // Excluded items are always removed completely, whatever their sync state.
        fullDeleteFromTable(item, getExcludedMetadataTable());
        return itemRemovedFromExcludedItems();
    }

    /**
     * Performs a soft delete of the item, restoring it to a remote item.
     * 
     * @param item the item to delete
     * @param table the table from which to delete the item
     */
    private void softDeleteFromTable(Tuple item, Table table) {
        
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Softly deleting item");
        }

        MediaMetadataUtils.restoreItemToRemote(item, table);
    }

    /**
     * Perform a full delete of the item.
     * 
     * @param item the item to delete
     * @param table the table from which to delete the item
     */
    private void fullDeleteFromTable(Tuple item, Table table) {
        
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Fully deleting item");
        }
        MediaMetadataUtils.removeItem(item.getKey(), table);
    }

    private int itemRemovedFromDigitalLife() {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Item removed from digital life");
        }
        return 3;
    }

    private int itemRemovedFromExcludedItems() {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Item removed from excluded items");
        }
        return 8;
    }

    private int itemSoftlyRemovedFromDigitalLife() {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Item softly removed from digital life");
        }
        return 4;
    }
}
