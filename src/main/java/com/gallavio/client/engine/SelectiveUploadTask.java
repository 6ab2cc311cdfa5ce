package com.gallavio.client.engine;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.Folder;
import com.gallavio.client.source.Folders;
import com.gallavio.client.source.MediaSyncItem;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.concurrent.ResumableTask;
import com.gallavio.concurrent.TaskType;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.sapisync.source.MediaJSONObject;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusService;

import java.io.IOException;

/**
 * This task is executed when the user selects an item to be uploaded to the server.
 */
public class SelectiveUploadTask extends BasicTask implements ResumableTask {

    private static final String TAG_LOG = SelectiveUploadTask.class.getSimpleName();

    /**
     * The synchronization handler
     */
    private SapiSyncHandler sapi;

    protected int lastErrorCode = -1;

    private boolean cancelled = false;

    /**
     * The metadata table
     */
    private Table metadata;

    /**
     * The excluded metadata table
     */
    private Table excludedMetadata;

    /**
     * The id of the item to upload
     */
    protected Long itemId;

    /**
     * The source from which the upload has been requested
     */
    private SyncSource source;

    /**
     * Tag of the source for which the upload has been requested
     */
    private String sourceTag;

    /**
     * The controller
     */
    private Controller controller;

    /**
     * The configuration
     */
    private Configuration configuration;

    /**
     * The reschedule strategy
     */
    private final RescheduleStrategy rescheduleStrategy;

    public SelectiveUploadTask(Long itemId, SyncSource source, Table metadata, Table excludedMetadata,
                     Controller controller, String sourceTag, RescheduleStrategy rescheduleStrategy) {
        this.metadata         = metadata;
        this.excludedMetadata = excludedMetadata;
        this.itemId           = itemId;
        this.source           = source;
        this.sourceTag        = sourceTag;
        this.controller       = controller;
        this.configuration    = controller.getConfiguration();

        this.rescheduleStrategy = rescheduleStrategy;
    }

    /**
     * Cancels this task without notifications.
     */
    public void cancel() {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Cancelling selective upload");
        }
        cancelled = true;
    }

    /**
     * Returns true if the task has been cancelled, false otherwise
     */
    private boolean isCancelled() {
        return cancelled;
    }

    /**
     * Schedules the item to be uploaded and then starts the task to upload it.
     */
    public void run() {
        if(Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Starting selective upload for item " + itemId);
        }

        try {

            // The error is reset because resume() calls run() again on the same instance.
            lastErrorCode = -1;
            Tuple item = MediaMetadataUtils.retrieveItemTuple(itemId, metadata);

            /*
             * If the item is still under validation, the prepare phase is skipped and the
             * upload is started. Otherwise we need to send the info to the server to let
             * it prepare for the upload and then start.
             */
            if (MediaMetadataUtils.isNotYetValidated(item)) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Item is under validation, skipping prepare phase " + itemId);
                }
            } else {

                // A task cancelled while it was queued sends nothing to the server
                String guid = isCancelled() ? null : prepareItemUpload();

                if (isCancelled() || guid == null) {
                    // 1004 covers both a cancel and a missing guid; onTaskCompleted treats it like
                    // any other failure.
                    lastErrorCode = 1004;
                    return;
                } else {
                    applyItemStatus(0, guid);
                }
            }

            if(!isCancelled()) {
                startItemUpload();
            }
        } catch (Exception ex) {

            Log.error(TAG_LOG, "Item upload failed", ex);
            if(ex instanceof IOException) {
                lastErrorCode = 1001;
            } else if(ex instanceof SapiException) {
                SapiException se = (SapiException)ex;
                // A missing connection and HTTP 400 are both mapped to 1001, the only code that
                // shallBeRescheduled retries.
                if("NO_CONNECTION".equals(se.getCode()) ||
                        "HTTP-400".equals(se.getCode()) ) {
                    lastErrorCode = 1001;
                } else if("MED-1007".equals(se.getCode())) {
                    lastErrorCode = 1002;
                    try {
                        // For MED-1007 the item is marked with status 2 so that it is not prepared
                        // again.
                        applyItemStatus(2, null);
                    } catch (IOException e) {
                        Log.error(TAG_LOG, "Failed to apply item status");
                    }
                } else if ("HTTP-402".equals(se.getCode())) {
                    lastErrorCode = 1003;
                } else {
                    lastErrorCode = 1000;
                }
            } else {
                lastErrorCode = 1000;
            }
            if(Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "lastErrorCode=" + lastErrorCode);
            }
        }
    }

    public long shallBeRescheduled(int attempt, Throwable t) {
        long res = RescheduleStrategy.NO_RESCHEDULE;

        // Any other error, or no error, means no reschedule.
        if(rescheduleStrategy != null && lastErrorCode == 1001) {
            res = rescheduleStrategy.computeNextRescheduleTime(attempt);
        } else if (lastErrorCode != -1) {
            res = RescheduleStrategy.NO_RESCHEDULE;
        }

        return res;
    }

    public void onTaskCompleted() {
        /*
         * Send the retry message only if the upload failed
         */
        super.onTaskCompleted();
        // Any non -1 code sends a message carrying a fresh ItemUploadTask, so the receiver can
        // offer a retry.
        if (lastErrorCode != -1) {

            ItemUploadTask uploadTask = createItemUploadTask(itemId, metadata,
                                                             excludedMetadata, configuration);
            uploadTask.setSyncSource(source);

            // Let's send a message with the settings
            UploadTaskMessage message = new UploadTaskMessage(RefreshChildTaskMessage.MESSAGE_COMPLETED,
                                                              uploadTask);
            message.setItemId(itemId);
            message.setItemSource(source);
            message.setErrorCode(lastErrorCode);
            BusService.sendMessage(message);
        }
    }

    /**
     * Provide to the server the prepare item upload metadata and return the item guid
     * @return the item guid or null if it fails
     * @throws SapiException
     */
    protected String prepareItemUpload() throws SapiException {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "prepareItemUpload");
        }

        String remoteKey = null;

        Tuple item = MediaMetadataUtils.retrieveItemTuple(itemId, metadata);

        // A null item means the row was deleted before the task ran; returning null ends run with
        // code 1004.
        if (item == null) {
            Log.info(TAG_LOG, "Item upload cancelled, item deleted before upload started");
            return null;
        }

        // Recover the values to be stored remotely
        String name = item.getStringField(metadata.getColIndexOrThrow("name"));

        String mime;
        int mimeIdx = metadata.getColIndexOrThrow("mime");
        if (!item.isUndefined(mimeIdx)) {
            mime = item.getStringField(mimeIdx);
        } else {
            // Use an unspecified mime when none is defined
            mime = "application/octet-stream";
        }

        long creationDate = item.getLongField(metadata.getColIndexOrThrow("creation_date"));
        long modificationDate = item.getLongField(metadata.getColIndexOrThrow("modification_date"));
        long lastMod = item.getLongField(metadata.getColIndexOrThrow("last_modified"));
        long size = item.getLongField(metadata.getColIndexOrThrow("size"));

        MediaJSONObject jsonFileObject = new MediaJSONObject();
        jsonFileObject.setName(name);
        jsonFileObject.setSize(size);
        jsonFileObject.setCreationdate(creationDate);
        jsonFileObject.setModificationDate(modificationDate);
        jsonFileObject.setLastModifiedDate(lastMod);
        jsonFileObject.setMimetype(mime);

        Folder offlineFolder = getFolders().retrieveOfflineFolder();

        Long parentId =  item.getLongField(metadata.getColIndexOrThrow("parent_folder_id"));

        // Keeps the item's parent in step with the offline folder. With the folder present the
        // item is moved there; with it gone, a parent that is set and not -1 is reset to -1.
        if (offlineFolder != null) {
            // There is an offline folder
            if (parentId != null && parentId == offlineFolder.getId()) {
                // Item is already associated to the offline folder
            } else {
                // Let's update it
                MediaMetadataUtils.updateItemParent(metadata, item, offlineFolder.getId());
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Item " + name + " has been associated to the offline folder");
                }
            }
            jsonFileObject.setFolder(offlineFolder.getGuid());
        } else {
            // There is no offline folder, see if we can reset the parent item
            if (parentId != null && parentId != -1) {
                // We have to update it
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Offline folder is no more there, reset item parent");
                }
                MediaMetadataUtils.updateItemParent(metadata, item, -1);
            }
        }

        MediaSyncItem syncItem = new MediaSyncItem(String.valueOf(itemId), mime, 'N', null, jsonFileObject);
        sapi = new SapiSyncHandler(configuration);
        String remoteUri = source.getConfig().getRemoteUri();
        SapiSyncHandler.SaveMetadataResult res = sapi.saveItemMetadata(syncItem, remoteUri);
        remoteKey = res.remoteKey;

        return remoteKey;
    }

    protected void applyItemStatus(int status, String guid) throws IOException {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "applyItemStatus: " + status);
        }

        Tuple updatedTuple = metadata.createNewRow(itemId);

        // Set the synch status
        updatedTuple.setField(metadata.getColIndexOrThrow("sync_status"), status);

        // Set the metadata as clean
        if (status == 0) {
            updatedTuple.setField(metadata.getColIndexOrThrow("guid"), guid);
            updatedTuple.setField(metadata.getColIndexOrThrow("dirty"), 0L);
            updatedTuple.setField(metadata.getColIndexOrThrow("synchronized"), 1L);
            updatedTuple.setField(metadata.getColIndexOrThrow("upload_content_status"),
                                  3L);
        }

        // Open the metadata table and update the row
        metadata.open();
        try {
            metadata.update(updatedTuple);
        } catch (Table.ConstraintViolationException cv) {
            // This path leaves the table open, because close is skipped when the update throws.
            throw new IOException("Constraint violation on field " + cv.getFieldIdx());
        }
        metadata.close();
    }

    /**
     * Start the task to upload the item.
     */
    private void startItemUpload() {

        if(Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Starting task to upload item " + itemId);
        }

        ItemUploadTask uploadTask = createItemUploadTask(itemId, metadata, excludedMetadata, configuration);
        uploadTask.setSyncSource(source);
        // The upload runs as its own task; this task ends once it has been scheduled.
        controller.getNetworkTaskExecutor().scheduleTaskWithPriority(uploadTask, 6, TaskType.TYPE_UPLOAD);
    }

    protected ItemUploadTask createItemUploadTask(Long itemId, Table metadata,
                                                 Table excludedMetadata, Configuration configuration) {
        ItemUploadTask task = new ItemUploadTask(itemId, metadata, excludedMetadata, configuration);
        return task;
    }

    private Folders getFolders() {
        return controller.getSourcePluginManager().getFoldersSource().getFolders();
    }

    /**
     * Suspending only sets the cancel flag, which run checks between steps; a step already running
     * is not interrupted.
     */
    public boolean suspend() {
        cancel();
        return true;
    }

    public void resume() {
        // Only a resume clears the flag that suspend() set: a task cancelled while queued stays so
        cancelled = false;
        run();
    }

    @Override
    public String toString() {
        return getId();
    }

    public String getId() {
        return "SelectiveUploadTask" + sourceTag + itemId;
    }
}
