package com.gallavio.client.source.local;

import com.gallavio.client.source.metadata.MediaMetadata;

import java.io.File;

/**
 * This object handles generic operations from the local storage.
 * This is the base class to detect operations on a specific type of 
 * local items including all the relative business logic.
 */
public class LocalOperationsHandler {
    
    /**
     * The possible results of the handle operation methods.
     */
    public static final int OPERATION_RESULT_EXCLUDED_ITEM_UNTOUCHED              = -1;
    /**
     * Negative results mean nothing was stored or changed; positive results mean the digital life
     * database or the excluded items list was modified.
     */
    public static final int OPERATION_RESULT_DIGITAL_LIFE_ITEM_UNTOUCHED          = -2;
    public static final int OPERATION_RESULT_FAILED_NOT_ALLOWED                   = -3;
    public static final int OPERATION_RESULT_FAILED_ITEM_NOT_FOUND                = -4;
    public static final int OPERATION_RESULT_ADDED_TO_DIGITAL_LIFE                = 1;
    public static final int OPERATION_RESULT_UPDATED_TO_DIGITAL_LIFE              = 2;
    public static final int OPERATION_RESULT_REMOVED_FROM_DIGITAL_LIFE            = 3;
    public static final int OPERATION_RESULT_SOFT_REMOVED_FROM_DIGITAL_LIFE       = 4;
    public static final int OPERATION_RESULT_IMPORTED_TO_DIGITAL_LIFE             = 5;
    public static final int OPERATION_RESULT_ADDED_TO_EXCLUDED_ITEMS              = 6;
    public static final int OPERATION_RESULT_UPDATED_TO_EXCLUDED_ITEMS            = 7;
    public static final int OPERATION_RESULT_REMOVED_FROM_EXCLUDED_ITEMS          = 8;
    
    /**
     * The collaborators are set once by the constructors and never reassigned here, so every
     * handler created by this object shares the same policy and constraint instances.
     */
    private MediaMetadata mediaMetadata = null;
    private LocalItemMetadataFiller localItemMetadataFiller = null;
    private LocalTwinDetectionPolicy localTwinDetectionPolicy = null;
    private LocalUpdateDetectionPolicy localUpdateDetectionPolicy = null;
    private DigitalLifeConstraint digitalLifeConstraint = null;
    private ExcludedItemsConstraint excludedItemsConstraint = null;
    
    /**
     * Creates the object with the given parameters.
     * 
     * @param mediaMetadata the MediaMetadata object to handle various media
     * properties.
     * @param localItemMetadataFiller the LocalItemMetadataFiller to fill 
     * local item's metadata.
     * @param localTwinDetectionPolicy the LocalTwinDetectionPolicy object to
     * detect twin items.
     * @param localUpdateDetectionPolicy the LocalUpdateDetectionPolicy object
     * to detect if an item has been updated.
     * @param digitalLifeConstraint the DigitalLifeConstraint object to verify
     * whether an item should be stored on digital life.
     * @param excludedItemsConstraint the ExcludedItemsConstraint object to
     * verify whether an item should be added to the excluded items list.
     */
    public LocalOperationsHandler(MediaMetadata mediaMetadata,
            LocalItemMetadataFiller localItemMetadataFiller,
            LocalTwinDetectionPolicy localTwinDetectionPolicy,
            LocalUpdateDetectionPolicy localUpdateDetectionPolicy,
            DigitalLifeConstraint digitalLifeConstraint, 
            ExcludedItemsConstraint excludedItemsConstraint) {
        this.mediaMetadata = mediaMetadata;
        this.localItemMetadataFiller = localItemMetadataFiller;
        this.localTwinDetectionPolicy = localTwinDetectionPolicy;
        this.localUpdateDetectionPolicy = localUpdateDetectionPolicy;
        this.digitalLifeConstraint = digitalLifeConstraint;
        this.excludedItemsConstraint = excludedItemsConstraint;
    }

    /**
     * Creates the object with the given parameters. This constructor
     * will use default implementations for LocalTwinDetectionPolicy and
     * LocalUpdateDetectionPolicy
     * 
     * @param mediaMetadata the MediaMetadata object to handle various media
     * properties.
     * @param localItemMetadataFiller the LocalItemMetadataFiller to fill 
     * local item's metadata.
     * @param digitalLifeConstraint the DigitalLifeConstraint object to verify
     * whether an item should be stored on digital life.
     * @param excludedItemsConstraint the ExcludedItemsConstraint object to
     * verify whether an item should be added to the excluded items list.
     */
    public LocalOperationsHandler(MediaMetadata mediaMetadata,
            LocalItemMetadataFiller localItemMetadataFiller,
            DigitalLifeConstraint digitalLifeConstraint,
            ExcludedItemsConstraint excludedItemsConstraint) {
        // Each call creates new default policy instances, so two handlers built with this
        // constructor never share twin or update detection state.
        this(mediaMetadata, localItemMetadataFiller,
                new DefaultLocalTwinDetectionPolicy(),
                new DefaultLocalUpdateDetectionPolicy(),
                digitalLifeConstraint, 
                excludedItemsConstraint);
    }

    /**
     * Handles a delete operation. If the given file is stored in the digital
     * life database, then its status is changed to "deleted" so that it can be
     * deleted at the next sync.
     * 
     * @param localFile the file that is being deleted. Note that this file doesn't
     * exist anymore, so it can't be used to detect whether it was a file, or 
     * a folder or any other property that requires the existence of the 
     * file on the local storage.
     *
     * @return the operation result which is one of:
     * {@link LocalOperationsHandler#OPERATION_RESULT_EXCLUDED_ITEM_UNTOUCHED}
     * {@link LocalOperationsHandler#OPERATION_RESULT_DIGITAL_LIFE_ITEM_UNTOUCHED}
     * {@link LocalOperationsHandler#OPERATION_RESULT_REMOVED_FROM_DIGITAL_LIFE}
     * {@link LocalOperationsHandler#OPERATION_RESULT_SOFT_REMOVED_FROM_DIGITAL_LIFE}
     */
    public int handleDeleteOperation(File localFile) {
        // A fresh operation handler is built per call, so no state carries over from one operation
        // to the next.
        DeleteOperationHandler operationHandler = new DeleteOperationHandler(
                mediaMetadata,
                localTwinDetectionPolicy);
        return operationHandler.handleOperation(localFile);        
    }
    
    /**
     * Handles an add or update operation. If the given file is not in the
     * digital life database, then it is added to the db and a new entry for
     * the outgoing message is added to the outgoing queue. If the item is
     * already in the db, then it is updated (if its local metadata has been
     * updated), but the operation is ignored.
     * 
     * @param localFile the file that is being added or updated. Note that this file
     * exists
     *
     * @return the operation result which is one of:
     * {@link LocalOperationsHandler#OPERATION_RESULT_EXCLUDED_ITEM_UNTOUCHED}
     * {@link LocalOperationsHandler#OPERATION_RESULT_FAILED_ITEM_NOT_FOUND}     
     * {@link LocalOperationsHandler#OPERATION_RESULT_ADDED_TO_DIGITAL_LIFE}
     * {@link LocalOperationsHandler#OPERATION_RESULT_UPDATED_TO_DIGITAL_LIFE}
     * {@link LocalOperationsHandler#OPERATION_RESULT_ADDED_TO_EXCLUDED_ITEMS}
     * {@link LocalOperationsHandler#OPERATION_RESULT_UPDATED_TO_EXCLUDED_ITEMS}
     */
    public int handleAddOrUpdateOperation(File localFile) {
        // This handler gets every collaborator, because a new or changed file may go to digital
        // life, go to the excluded items list, or be rejected by both.
        AddOrUpdateOperationHandler operationHandler = 
                new AddOrUpdateOperationHandler(
                        mediaMetadata, localItemMetadataFiller,
                        localTwinDetectionPolicy,
                        localUpdateDetectionPolicy,
                        digitalLifeConstraint,
                        excludedItemsConstraint);
        
        return operationHandler.handleOperation(localFile);       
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
    public int handleRenameOperation(File from, File to) {
        // A rename is handled as an update from the old path to the new one, so the rename handler
        // gets the same collaborators as an add or update.
        RenameOperationHandler operationHandler = new RenameOperationHandler(
                mediaMetadata, localItemMetadataFiller,
                localTwinDetectionPolicy,
                localUpdateDetectionPolicy,
                digitalLifeConstraint,
                excludedItemsConstraint);
                
        return operationHandler.handleOperation(from, to);
    }

    /**
     * Handles an import operation. If the given file is not in the
     * digital life database, then it is added to the db and a new entry for
     * the outgoing message is added to the outgoing queue.
     *
     * @return the operation result
     */
    public int handleImportOperation(File localFile) {
        // Import checks only the digital life constraint: there is no metadata filler, no update
        // detection and no excluded items constraint on this path.
        ImportOperationHandler operationHandler = 
                new ImportOperationHandler(
                        mediaMetadata, localTwinDetectionPolicy,
                        digitalLifeConstraint);
        
        return operationHandler.handleOperation(localFile);        
    }
}
