package com.gallavio.client.source.local;

import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.File;

/**
 * This is the superclass for operation handlers.
 */
public class BaseOperationHandler {

    private static final String TAG_LOG = BaseOperationHandler.class.getSimpleName();

    /**
     * Exception thrown when an item is not allowed by the filter
     */
    protected static class ItemNotAllowedException extends Exception {
    }

    /**
     * Every table lookup goes through this object, so both table getters return whatever tables it
     * currently exposes.
     */
    private MediaMetadata mediaMetadata;
    /**
     * May be null; twin lookups then always return null.
     */
    private LocalTwinDetectionPolicy localTwinDetectionPolicy;

    public BaseOperationHandler(MediaMetadata mediaMetadata,
            LocalTwinDetectionPolicy localTwinDetectionPolicy) {
        this.mediaMetadata = mediaMetadata;
        this.localTwinDetectionPolicy = localTwinDetectionPolicy;
    }

    /**
     * Returns the table containing the digital life items stored in the source.
     */
    protected Table getMetadataTable() {
        return mediaMetadata.getMetadataTable();
    }

    /**
     * Returns the table containing the excluded items from the digital life 
     * of the source.
     */
    protected Table getExcludedMetadataTable() {
        return mediaMetadata.getExcludedMetadataTable();
    }

    /**
     * Searches the item which corresponds to the specified file from the 
     * digital life table of the source.
     *
     * @param file the file to check
     */
    protected final Tuple findItemFromMetadata(File file) {
        // Only an exact match for this file is looked up here; twin matching is kept in separate
        // methods so callers can try exact matches in both tables first.
        Tuple ret = findItemFromTable(file, getMetadataTable());
        if (ret != null) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Item found from digital life");
            }
        }
        return ret;
    }

    /**
     * Searches the item which corresponds to the specified file from the 
     * table of the source which stores the excluded items.
     *
     * @param file the file to check
     */
    protected final Tuple findItemFromExcludedMetadata(File file) {
        Tuple ret = findItemFromTable(file, getExcludedMetadataTable());
        if (ret != null) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Item found from excluded items");
            }
        }
        return ret;
    }

    /**
     * Searches the item which corresponds to the specified file from the 
     * given table.
     *
     * @param file the file to check
     * @param table the table where to search for the item
     */
    protected final Tuple findItemFromTable(File file, Table table) {
        return MediaMetadataUtils.findItemForLocalFile(file, table);
    }

    /**
     * Searches the twin item which corresponds to the specified file from the 
     * digital life table.
     *
     * @param file the file to check
     */
    protected Tuple findTwinFromMetadata(File file) {
        Tuple ret = findTwinFromTable(file, getMetadataTable());
        if (ret != null) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Twin found from digital life");
            }
        }
        return ret;
    }

    /**
     * Searches the twin item which corresponds to the specified file from the 
     * table which stores the excluded items.
     *
     * @param file the file to check
     */
    protected Tuple findTwinFromExcludedMetadata(File file) {
        Tuple ret = findTwinFromTable(file, getExcludedMetadataTable());
        if (ret != null) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Twin found from excluded items");
            }
        }
        return ret;
    }

    /**
     * Searches the twin item which corresponds to the specified file from the 
     * given table.
     *
     * @param file the file to check
     * @param table the table where to search for the twin item
     */
    protected Tuple findTwinFromTable(File file, Table table) {
        Tuple ret = null;
        // Without a policy, twin detection is off and callers fall through to the next lookup or
        // to not found.
        if (localTwinDetectionPolicy != null) {
            ret = localTwinDetectionPolicy.findTwinForFile(file, table);
        }
        return ret;
    }

    protected int itemNotAllowed() {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Item not allowed");
        }
        // -3 is shared with ImportOperationHandler, which returns the same value directly.
        return -3;
    }

    protected int itemNotFound() {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Item not found");
        }
        // -4 is also tested for directly by AddOrUpdateOperationHandler to decide to add the file
        // as new.
        return -4;
    }
}
