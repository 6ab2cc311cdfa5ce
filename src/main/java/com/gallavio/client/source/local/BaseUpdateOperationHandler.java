package com.gallavio.client.source.local;

import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.File;

/**
 * This is the superclass of the operation handlers which handle update.
 */
public class BaseUpdateOperationHandler extends BaseOperationHandler {

    private static final String TAG_LOG = BaseUpdateOperationHandler.class.getSimpleName();

    protected LocalItemMetadataFiller localItemMetadataFiller;
    protected LocalUpdateDetectionPolicy localUpdateDetectionPolicy;
    protected DigitalLifeConstraint digitalLifeConstraint;
    protected ExcludedItemsConstraint excludedItemsConstraint;

    public BaseUpdateOperationHandler(MediaMetadata mediaMetadata,
            LocalItemMetadataFiller localItemMetadataFiller,
            LocalTwinDetectionPolicy localTwinDetectionPolicy,
            LocalUpdateDetectionPolicy localUpdateDetectionPolicy,
            DigitalLifeConstraint digitalLifeConstraint,
            ExcludedItemsConstraint excludedItemsConstraint) {
        super(mediaMetadata, localTwinDetectionPolicy);

        this.localItemMetadataFiller = localItemMetadataFiller;
        this.localUpdateDetectionPolicy = localUpdateDetectionPolicy;
        this.digitalLifeConstraint = digitalLifeConstraint;
        this.excludedItemsConstraint = excludedItemsConstraint;
    }

    /**
     * Handles the update of a file.
     * 
     * @param fromFile the old representation of the file content and metadata
     * @param toFile the new file
     */
    protected int handleUpdateOperation(File fromFile, File toFile) {
        
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Handling update operation fromFile=" + fromFile.getPath() +
                    " toFile=" + toFile.getPath());
        }

        int result;
        Tuple originalItem = findItemFromMetadata(fromFile);
        if (originalItem != null) {
            // The items is already in the digital life table
            try {
                // The twin flag is false because the row already belongs to this file.
                if (updateToDigitalLife(toFile, originalItem, false)) {
                    result = itemUpdatedToDigitalLife();
                } else {
                    result = digitalLifeItemUntouched();
                }
            } catch (ItemNotAllowedException infe) {
                // Filtering failed for digital life
                result = itemNotAllowed();
            }
        } else {
            originalItem = findItemFromExcludedMetadata(fromFile);
            if (originalItem != null) {
                // The item was already excluded from the digital life
                try {
                    if (updateToExcludedItems(toFile, originalItem, false)) {
                        result = itemUpdatedToExcludedItems();
                    } else {
                        result = excludedItemUntouched();
                    }
                } catch (ItemNotAllowedException infe) {
                    // Filtering failed for excluded items
                    result = itemNotAllowed();
                }
            } else {
                originalItem = findTwinFromMetadata(fromFile);
                if (originalItem != null) {
                    // A twin item already exists in the digital life table
                    try {
                        // The twin flag is true, which forces a metadata rewrite so the row takes
                        // on this file's values.
                        if (updateToDigitalLife(toFile, originalItem, true)) {
                            result = itemUpdatedToDigitalLife();
                        } else {
                            result = digitalLifeItemUntouched();
                        }
                    } catch (ItemNotAllowedException infe) {
                        // Filtering failed for digital life
                        result = itemNotAllowed();
                    }
                } else {
                    originalItem = findTwinFromExcludedMetadata(fromFile);
                    if (originalItem != null) {
                        // A twin item already exists in the excluded items table
                        try {
                            if (updateToExcludedItems(toFile, originalItem, true)) {
                                result = itemUpdatedToExcludedItems();
                            } else {
                                result = excludedItemUntouched();
                            }
                        } catch (ItemNotAllowedException infe) {
                            // Filtering failed for excluded items
                            result = itemNotAllowed();
                        }
                    } else {
                        // None of the four lookups matched, so no table is changed and -4 is
                        // returned.
                        result = itemNotFound();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Update the item representing the file into the digital life table.
     * 
     * @param file the file to update
     * @param originalItem the original item the file referred to
     * @param twin if the files are twins of each other
     * @throws ItemNotAllowedException if the item is filtered by the system
     */
    protected final boolean updateToDigitalLife(File file,
            Tuple originalItem, boolean twin) throws ItemNotAllowedException {
        
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Updating item to digital life");
        }
        return updateItem(file, originalItem, getMetadataTable(), true, twin);
    }

    /**
     * Update the item representing the file into the excluded items table.
     * 
     * @param file the file to update
     * @param originalItem the original item the file referred to
     * @param twin if the files are twins of each other
     * @throws ItemNotAllowedException if the item is filtered by the system
     */
    protected final boolean updateToExcludedItems(File file,
            Tuple originalItem, boolean twin) throws ItemNotAllowedException {
        
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Updating item to excluded items");
        }
        return updateItem(file, originalItem, getExcludedMetadataTable(), false, twin);
    }

    /**
     * Checks if the file is allowed to be synced.
     * 
     * Checks are done both on digital life and excluded items depending on
     * the digitalLife parameter.
     * 
     * @param file the file to check
     * @param updated is true if the file has been updated
     * @param digitalLife if the checks go for digital life or excluded items
     * @return if the file can be synced or not
     */
    protected boolean isItemAllowed(File file, boolean updated, boolean digitalLife) {
        // The updated flag is passed on unchanged so a constraint can treat new files and changed
        // files differently.
        if (digitalLife) {
            return isItemAllowedOnDigitalLife(file, updated);
        } else {
            return isItemAllowedOnExcludedItems(file, updated);
        }
    }

    /**
     * Checks if the file is allowed to be synced.
     * 
     * Checks is done on digital life.
     * 
     * @param file the file to check
     * @param updated is true if the file has been updated
     * @return if the file can be synced or not
     */
    protected boolean isItemAllowedOnDigitalLife(File file, boolean updated) {
        boolean ret = true;
        // A missing constraint allows every file.
        if (digitalLifeConstraint != null) {
            ret = digitalLifeConstraint.allowsItem(file, updated);
        }
        return ret;
    }

    /**
     * Checks if the file is allowed to be synced.
     * 
     * Checks is done on excluded items.
     * 
     * @param file the file to check
     * @param updated is true if the file has been updated
     * @return if the file can be synced or not
     */
    protected boolean isItemAllowedOnExcludedItems(File file, boolean updated) {
        boolean ret = true;
        if (excludedItemsConstraint != null) {
            ret = excludedItemsConstraint.allowsItem(file, updated);
        }
        return ret;
    }

    /**
     * Check if the file content was updated.
     *
     * @param file the file to test
     * @param originalItem the media metadata item of the file
     * @return true if the content has changed
     */
    protected boolean isFileContentUpdated(File file, Tuple originalItem) {
        boolean ret = false;
        // With no policy, content never counts as changed, so only metadata or twin changes can
        // trigger a rewrite.
        if (localUpdateDetectionPolicy != null) {
            ret = localUpdateDetectionPolicy.isFileContentUpdated(file, originalItem);
        }
        return ret;
    }

    /**
     * Check if the file metadata was updated.
     *
     * @param file the file to test
     * @param originalItem the media metadata item of the file
     * @return true if the metadata has changed
     */
    protected boolean isFileMetadataUpdated(File file, Tuple originalItem) {
        boolean ret = false;
        if (localUpdateDetectionPolicy != null) {
            ret = localUpdateDetectionPolicy.isFileMetadataUpdated(file, originalItem);
        }
        return ret;
    }

    /**
     * Updates the item representing the file into the given table.
     *
     * Filtering, if exists, is considered.
     * 
     * @param file the file to update
     * @param originalItem the original item the file referred to
     * @param table the table where to put the updated item
     * @param digitalLife true if the table is the digital life table
     * @param twin if the files are twins of each other
     * @throws ItemNotAllowedException if the item is filtered by the system
     * @return true if the item has been updated
     */
    private boolean updateItem(File file, Tuple originalItem, Table table,
            boolean digitalLife, boolean twin) throws ItemNotAllowedException {
        
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Updating item");
        }
        boolean updated = true;
        // Content change is computed before the check is skipped because it also decides whether
        // the filler and callback treat the content as changed.
        boolean isFileContentUpdated = isFileContentUpdated(file, originalItem);

        // Twin must have metadata updated as they are two different files
        boolean isFileMetadataUpdated = isFileMetadataUpdated(file, originalItem) || twin;
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "File content updated: " + isFileContentUpdated);
            Log.debug(TAG_LOG, "File metadata updated: " + isFileMetadataUpdated);
        }
        // The constraint is only checked when something changed, so an unchanged file that a
        // constraint would now reject is left as it is and reported as untouched rather than not
        // allowed.
        if (!isFileContentUpdated && !isFileMetadataUpdated) {
            // File is not updated so nothing has to be done
            updated = false;
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "The item is not actually updated");
            }
        } else {

            if (!isItemAllowed(file, true, digitalLife)) {
                // The file is filtered
                throw new ItemNotAllowedException();
            }
            // The new row reuses the original key, so the stored update replaces the existing
            // entry instead of adding a second one.
            Tuple updatedItem = table.createNewRow(originalItem.getKey());
            LocalItemMetadataFiller.MetadataCommittedCallback callback =
                    localItemMetadataFiller.fillItemWithMetadata(updatedItem, file, false, isFileContentUpdated);

            MediaMetadataUtils.updateItem(updatedItem, table);

            if (callback != null) {
                callback.metadataCommitted(updatedItem, table, digitalLife, isFileContentUpdated);
            }
        }
        return updated;
    }

    /* ---------- private methods ---------- */

    private int itemUpdatedToDigitalLife() {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Item updated to digital life");
        }
        return 2;
    }

    private int itemUpdatedToExcludedItems() {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Item updated to excluded items");
        }
        return 7;
    }

    private int digitalLifeItemUntouched() {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Digital life item untouched");
        }
        // -2 and -1 mean a match was found but nothing changed, for digital life and excluded
        // items respectively.
        return -2;
    }

    private int excludedItemUntouched() {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Excluded item untouched");
        }
        return -1;
    }
}
