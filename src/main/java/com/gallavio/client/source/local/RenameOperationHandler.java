package com.gallavio.client.source.local;

import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.util.Log;

import java.io.File;

/**
 *
 * This class handles the rename operation as an update from the old file
 * to the new one.
 */
public class RenameOperationHandler extends BaseUpdateOperationHandler 
{
    private static final String TAG_LOG = RenameOperationHandler.class.getSimpleName();
    
    /**
     * Creates the object.
     * 
     * @param mediaMetadata the MediaMetadata object to handle various media
     * properties
     * @param localItemMetadataFiller the LocalItemMetadataFiller to fill
     * local item's metadata
     * @param localTwinDetectionPolicy the LocalTwinDetectionPolicy object to
     * detect twin items
     * @param localUpdateDetectionPolicy the LocalUpdateDetectionPolicy object
     * to detect if an item has been updated
     * @param digitalLifeConstraint the DigitalLifeConstraint object to verify
     * whether an item should be stored on digital life
     * @param excludedItemsConstraint the ExcludedItemsConstraint object to
     * verify whether an item should be added to the excluded items list.
     */
    public RenameOperationHandler(
            MediaMetadata mediaMetadata, 
            LocalItemMetadataFiller localItemMetadataFiller, 
            LocalTwinDetectionPolicy localTwinDetectionPolicy, 
            LocalUpdateDetectionPolicy localUpdateDetectionPolicy, 
            DigitalLifeConstraint digitalLifeConstraint,
            ExcludedItemsConstraint excludedItemsConstraint) {
        super(
                mediaMetadata, localItemMetadataFiller, localTwinDetectionPolicy,
                localUpdateDetectionPolicy, digitalLifeConstraint, excludedItemsConstraint);

    }
    
    /**
     * Handles a rename operation. This method is mostly equivalent to a delete
     * on the old file and an add or update on the new file.
     * 
     * @param from the old file that is being renamed. Note that this file
     * doesn't exist
     * @param to the new file that is being added or updated. Note that this
     * file exists
     *
     * @return the operation result 
     */    
    public int handleOperation(File from, File to) {
        // The concatenation is guarded so that the paths are only built when debug logging is
        // enabled; a null from or to would throw here before any handling happens.
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Handling rename operation" +
                " fromFile=" + from.getPath() + 
                " toFile=" + to.getPath());             
        }
        // The old file no longer exists, so the base update logic has to find the stored record
        // from the old path while reading content and metadata from the new file.
        return handleUpdateOperation(from, to);
    }
}
