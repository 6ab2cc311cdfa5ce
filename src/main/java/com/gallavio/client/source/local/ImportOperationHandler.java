package com.gallavio.client.source.local;

import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.File;

/**
 * This class handles the import operation from excluded items to digital life.
 * 
 * Import operations are received when a file is explicitly included from the
 * device to the digital life, so it must be included, filtering constraints
 * permitting.
 */
public class ImportOperationHandler extends BaseOperationHandler {

    private static final String TAG_LOG = ImportOperationHandler.class.getSimpleName();

    private DigitalLifeConstraint digitalLifeConstraint;

    public ImportOperationHandler(MediaMetadata mediaMetadata,
            LocalTwinDetectionPolicy localTwinDetectionPolicy,
            DigitalLifeConstraint digitalLifeConstraint) {
        super(mediaMetadata, localTwinDetectionPolicy);
        this.digitalLifeConstraint = digitalLifeConstraint;
    }

    /**
     * Handles an import operation for the given file.
     * 
     * @param file the file for which the import operation has to be performed
     */
    public int handleOperation(File file) {
        
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Handling import operation for file: " + file.getPath());
        }

        int result;

        // The exact match is preferred and a twin is only used when there is none; digital life is
        // never searched, so a file already there returns -4.
        Tuple excludedItem = findItemFromExcludedMetadata(file);
        if (excludedItem == null) {
            excludedItem = findTwinFromExcludedMetadata(file);
        }
        
        if (excludedItem != null) {
            try {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Importing item to digital life");
                }
                importToDigitalLife(file, excludedItem);
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Item imported to digital life");
                }
                result = 5;
            } catch (ItemNotAllowedException infe) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Item not allowed");
                }
                result = -3;
            }
        } else {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Item not found");
            }
            result = -4;
        }
        
        return result;
    }
    
    /* ---------- private methods ---------- */

    private boolean isItemAllowedOnDigitalLife(File file, boolean updated) {
        // Like the base update handler, a missing constraint allows every file.
        boolean ret = true;
        if (digitalLifeConstraint != null) {
            ret = digitalLifeConstraint.allowsItem(file, updated);
        }
        return ret;
    }

    private void importToDigitalLife(File file, Tuple excludedItem)
            throws ItemNotAllowedException {

        // The file is checked as new (updated false) because it is entering digital life for the
        // first time.
        if (!isItemAllowedOnDigitalLife(file, false)) {
            // The file is filtered
            throw new ItemNotAllowedException();
        }

        // The existing row is moved as it is without re-reading the file, so its stored metadata
        // is kept; a twin's row therefore carries the twin's name and size.
        MediaMetadataUtils.moveItem(excludedItem, getExcludedMetadataTable(),
                getMetadataTable());
    }

}
