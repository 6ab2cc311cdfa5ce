package com.gallavio.client.controller;

import com.gallavio.client.engine.DeleteTaskMessage;
import com.gallavio.client.engine.ItemDeleteTask;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.Notification;
import com.gallavio.client.notification.NotificationMessage;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.concurrent.Task;
import com.gallavio.concurrent.TaskExecutor;
import com.gallavio.concurrent.TaskType;
import com.gallavio.platform.FileAdapter;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import java.io.IOException;
import java.util.Vector;

/**
 * This class is responsible to handle the deletion requests each time
 * a request comes from a view.
 * In order to perform the delete operation it:
 * -mark the item tuple as deleted, in order to avoid its re-downloading
 * -if the item is already on the cloud (i.e.: it has a guid), schedule a
 *   deletion task.
 * The item tuple update is carried out immediately in order to avoid the
 * item will be re-downloaded by eventually running refresh and download tasks.
 */
public class DeleteItemsHandler {

    private static final String FILE_PROTOCOL = "file://";
    private static final String TAG_LOG = DeleteItemsHandler.class.getSimpleName();
    
    private final SourcePlugin sourcePlugin;
    private final Controller controller;
    private final Localization localization;
    private final TaskExecutor taskExecutor;
    
    /**
     * In case of deletion of multiple items, there will be only one notification
     * that reports the result... It will occur when all the deletions are
     * completed.
     * In order to report to the user the error occurred we use this simple
     * member (only the last error is reported).
     */
    private int lastErrorCode;
    private int successCount;
    private int failedCount;
    
    private final Table metadata;
    private final Table excludedMetadata;
    
    private int pendingItemsCount = 0;
    
    /**
     * The list keeps every registered handler reachable; an entry is removed only when its own
     * pending cloud deletes drain, so a handler that never scheduled a cloud delete stays here for
     * the life of the process.
     */
    private static final Vector busMessageHandlers = new Vector();
    /**
     * Ids of items whose cloud deletion was scheduled by this instance; bus messages for any other
     * id are ignored, which keeps several handler instances from counting each other's results.
     */
    private final Vector pendingDeletes = new Vector();
    
    public DeleteItemsHandler(SourcePlugin sp, Controller c) {
        sourcePlugin = sp;
        metadata = sp.getMetadataTable();
        excludedMetadata = sp.getExcludedMetadataTable();
        controller = c;
        localization = c.getLocalization();
        taskExecutor = c.getNetworkTaskExecutor();
        
        // Register the message handler
        DeleteMessageHandler deleteMessageHandler = new DeleteMessageHandler();
        busMessageHandlers.addElement(deleteMessageHandler);
        // The handler is registered on the bus as soon as the object exists, so results of cloud
        // deletes can arrive before deleteItems returns.
        BusService.registerMessageHandler(DeleteTaskMessage.class, deleteMessageHandler);
    }

    /**
     * Delete the items identified by the given list of ids
     * @param itemsIds the items ids
     */
    public void deleteItems(Vector itemsIds) {
        
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "deleteItems");
        }

        // Generic error code
        lastErrorCode = 1000;
        successCount = 0;
        failedCount = 0;
        // Set before the loop because each item either finishes at once (local only or failed) or
        // later through the bus; the summary notification fires only when this count reaches zero.
        // An empty list sets it to zero and no notification is ever sent.
        pendingItemsCount = itemsIds.size();

        for(int i=0; i<itemsIds.size(); ++i) {
            
            Long itemId = (Long)itemsIds.elementAt(i);
            Tuple item = MediaMetadataUtils.retrieveItemTuple(itemId, metadata);
            // Items are processed in order on the calling thread; only the cloud part completes
            // asynchronously.
            deleteSingleItem(item);
            
            controller.getDisplayManager()
                    .removeFromDownloadingList(sourcePlugin.getSyncSource().getSourceUri(), itemId);
        }
    }

    /**
     * Delete the given item from the local configuration and, if it is on the
     * cloud, from cloud as well.
     * The deletion is carried out both asynchronously both synchronously:
     * in order to prevent the item has to be re-downloaded, the item is
     * immediately soft deleted in the db (by marking it as deleted).
     * For that reason we don't need to actually carry out the deletion in a
     * specific thread, but we can simply execute it in the main UI thread.
     * @param item the item tuple
     */
    private void deleteSingleItem(Tuple item) {

        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "deleteSingleItem");
        }

        if(item == null) {
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Item tuple not found");
            }
            singleDeleteFailed(1000);
        } else {

            // It's important to carry out the deletion on the database
            // immediately in order to avoid the item has to be re-downloaded.
            boolean taskEndedCorrectly = softDeleteOnDataBase(item);

            if(taskEndedCorrectly == false) {
                if(Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Interruption during DB deletion");
                }
                singleDeleteFailed(1000);
            } else {
                // If the item is under upload, stop the upload immediately
                stopUploadIfNeeded(item);
                boolean cloudDeletionFired = deleteOnCloud(item);

                if(!cloudDeletionFired) {
                    // The deletion was not required at all on the cloud,
                    // since the item is not on the cloud. In that case we can
                    // inform the user that the item deletion succeeded and no
                    // server request is actually required.
                    deleteFile(item.getStringFieldOrNullIfUndefined(metadata.getColIndexOrThrow("item_path")));
                    singleDeleteSucceeded(item.getLongField(metadata.getColIndexOrThrow("id")));
                } else {
                    if(Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Cloud deletion fired");
                    }
                }
            }
        }
    }

    private void stopUploadIfNeeded(Tuple item) {
        Long itemId = item.getLongField(metadata.getColIndexOrThrow("id"));
        UploadAndNotifyTrigger uploadAndNotifyTrigger = new UploadAndNotifyTrigger(controller);
        uploadAndNotifyTrigger.cancelUpload(itemId, sourcePlugin);
    }

    /**
     * Delete the item on the database: this is done by a simple soft delete
     * where we simply mark it as deleted.
     * This method is essentially required in two different cases:
     *  - the item is not yet on the cloud
     *  - the item IS on the cloud and its deletion is required to the server,
     *    but with a simple "soft" phase we don't need to actually wait for
     *    the server reply, since once the item is marked as deleted it cannot
     *    be seen by the UI.
     * @param item the item tuple
     * @return true if the task was carried out correctly, false otherwise
     */
    private boolean softDeleteOnDataBase(Tuple item) {
        
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "deleteOnDataBase");
        }
                
        // Mark the item as deleted, so that the next time the refresh is
        // carried out doesn't reschedule a download.
        // Also, set the 'dirty' flag.
        item.setField(metadata.getColIndexOrThrow("deleted"), 1L);
        item.setField(metadata.getColIndexOrThrow("dirty"), 1L);

        boolean ok = true;
        try {
            metadata.open();
            metadata.update(item);
        } catch (IOException ioe) {
            if(Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Unable to mark item as deleted in the metadata table: " + ioe.getMessage());
            }
            ok = false;
        } catch (Table.ConstraintViolationException cve) {
            Log.error(TAG_LOG, "Unable to mark item as deleted in the metadata table: " + cve.getMessage());
            ok = false;
        } finally {
            // Close runs on success and failure alike; a close error is dropped and does not
            // change the returned result.
            try { metadata.close(); } catch (IOException e) {}
        }
        return ok;
    }

    /**
     * Carry out the deletion on the cloud: this is not required in case the
     * item is not on the cloud (i.e. it doesn't have a guid).
     * @return true if the deletion was actually scheduled, false otherwise
     */
    private boolean deleteOnCloud(final Tuple item) {

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Propagating deletion on the cloud");
        }

        if(!isOnCloud(item)) {
            if(Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Item is not on the cloud, skipping cloud deletion");
            }
            return false;
        } else {
            Long itemId = item.getLongField(metadata.getColIndexOrThrow("id"));
            Task syncAgentTask = new ItemDeleteTask(itemId,
                                                    (GallavioMediaSyncSource)sourcePlugin.getSyncSource(),
                                                    metadata,
                                                    excludedMetadata,
                                                    controller);
            // The id must be recorded before the task is scheduled, otherwise a result message
            // arriving quickly would be dropped as belonging to another handler.
            pendingDeletes.addElement(itemId);
            taskExecutor.scheduleTaskWithPriority(syncAgentTask, 3, TaskType.TYPE_DELETE);
            return true;
        }
    }

    /**
     * Check if the given item is on the cloud.
     * Just check that the item is already synced with the server by checking
     * if it has a guid defined, without checking its actual presence on the
     * server)
     * @param item the item to check
     * @return true if the item is on the cloud, false otherwise
     */
    private boolean isOnCloud(Tuple item) {
        // An undefined guid means the item was never synced, whether or not the server still holds
        // it.
        return !item.isUndefined(metadata.getColIndexOrThrow("guid"));
    }

    /**
     * Delete the given file
     * @param path the file path
     * @return true if the file is deleted successfully, false otherwise
     */
    private boolean deleteFile(String path) {
        boolean ok = true;
        if(Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "deleteFile " + path);
        }
        if(path != null) {
            if(path.startsWith(FILE_PROTOCOL)) {
                // Accepts either a file URL or a plain path; the prefix is stripped so FileAdapter
                // always gets a plain path.
                path = path.substring(FILE_PROTOCOL.length());
            }
            FileAdapter file = null;
            try {
                file = new FileAdapter(path);
                if(file != null && file.exists()) {
                    if(Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Deleting local file");
                    }
                    // A missing file is not an error: the method still returns true.
                    file.delete();
                } else {
                    if(Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Local file does not exist, no need to delete it");
                    }
                }
            } catch (IOException e) {
                if(Log.isLoggable(Log.ERROR)) {
                    Log.error(TAG_LOG, "Unable to delete local file: " + e.getMessage());
                }
                ok = false;
            }
            finally {
                if(file != null) {
                    try { file.close(); } catch (IOException e) {}
                }
            }
        } else {
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "File path is not defined, no local file to delete");
            }
        }
        return ok;
    }

    private void singleDeleteSucceeded(Long id) {
        // Success and failure both decrement the pending count, so every item must reach exactly
        // one of these two methods or the summary notification never fires.
        pendingItemsCount--;
        successCount ++;
        checkDeletesCompleted(id);
    }

    private void singleDeleteFailed(int errorCode) {
        pendingItemsCount--;
        failedCount ++;
        // Only the last failure's code survives; earlier codes are overwritten.
        lastErrorCode = errorCode;
        checkDeletesCompleted(null);
    }
    
    /**
     * Check if the delete operations are completed: if so, notify the results
     * to the UI by using the notification mechanism.
     */
    private void checkDeletesCompleted(Long id) {
        if(pendingItemsCount == 0) {
            // The id of the item that finished last is passed on; with a failure it is null, and
            // it is only used when all deletes succeeded.
            deletesCompleted(id);
        }
    }

    /**
     * Delete operations completed: report the delete result to the UI by
     * using the notification mechanism.
     * In the case of multiple items deletion, the result report is summarized
     * in a single notification.
     */
    private void deletesCompleted(Long id) {
        
        if(Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Deletes completed");
            Log.debug(TAG_LOG, "Number of success deletes: " + successCount);
            Log.debug(TAG_LOG, "Number of failed deletes: " + failedCount);
        }

        boolean success = failedCount == 0;

        String shortMessage = null;
        String detailedMessage = null;

        if (success) {
            shortMessage = localization.getLanguage("delete_success_notification_message");
            detailedMessage = localization.getLanguageWithNumber("delete_success_notification_detailed_message",
                                                                 sourcePlugin.getTag(),
                                                                 successCount);
            itemRemoved(id);
        } else {
            shortMessage = localization.getLanguage("delete_failed_notification_message");
            String errorDetailedMessage = getDetailedMessageFromErrorCode(lastErrorCode);
            // Generic errors get a dedicated message instead of a detail inserted into the
            // template.
            if(localization.getLanguage("status_generic_error").equals(errorDetailedMessage)) {
                // In this case we simply use the detailed generic error message
                detailedMessage = localization.getLanguage("delete_failed_notification_generic_message");                                                 
            } else {
                // We append to the basic delete error message the detailed
                // error reason
                detailedMessage = localization.getLanguage("delete_failed_notification_detailed_message");
                // For example, code 1001 puts the localized network error text into the template.
                detailedMessage = StringUtil.replaceAll(detailedMessage, "${ERROR_DETAIL}", errorDetailedMessage);
            }
        }

        // send a notification through the bus.
        int notType = !success ? Notification.SEVERITY_ERROR : Notification.SEVERITY_OK;
        Notification not = new Notification(notType,
                                            localization.getLanguage("notification_action_delete_items"),
                                            shortMessage,
                                            detailedMessage,
                                            Notification.PersistencyType.PERMANENT.getValue());
        
        NotificationMessage applicationMessage = new NotificationMessage(not);
        BusService.sendMessage(applicationMessage);
    }

    private void itemRemoved(Long id) {
        ItemPlayer player = sourcePlugin.getItemPlayer();  // the ItemPlayer could be null
        // Pause the player if it is playing (status STATUS_PLAYING) with an empty playback
        if(player != null && player.getStatus() == ItemPlayer.STATUS_PLAYING && player.getPlayback().size() == 0) {
            player.pause();
        }
    }

    /**
     * Get a detailed error message from the given error code.
     * @param errorCode the error code
     * @return the localized error message
     */
    private String getDetailedMessageFromErrorCode(int errorCode) {
        if(errorCode == 1001) {
            return localization.getLanguage("status_network_error");
        } else if(errorCode == 1003) {
            return localization.getLanguage("status_payment_required");
        } else {
            return localization.getLanguage("status_generic_error");
        }
    }


    /**
    * Handle the messages received on the bus from the delete tasks
    */
    private class DeleteMessageHandler implements BusMessageHandler {

        public boolean runOnSeparateThread() {
            // Runs on the sending thread, so the counters are updated on the same thread that
            // posts the result.
            return false;
        }

        public void receiveMessage(BusMessage message) {

            if ((message instanceof DeleteTaskMessage) == false) {
                return;
            }

            DeleteTaskMessage msg = (DeleteTaskMessage)message;
            Long itemId = msg.getId();

            // Without this check every live handler would count every delete result.
            if (pendingDeletes.contains(itemId) == false) {
                // It means that this message does not belong to this handler
                return;
            }
            pendingDeletes.remove(itemId);

            switch(msg.getMessageCode()) {
                case DeleteTaskMessage.MESSAGE_SUCCESS:
                    singleDeleteSucceeded(itemId);
                    break;
                case DeleteTaskMessage.MESSAGE_FAILURE:
                    int errorCode = msg.getErrorCode();
                    Tuple item = MediaMetadataUtils.retrieveItemTuple(itemId, metadata);
                    // A failed result whose tuple is gone counts as a success, since the item no
                    // longer exists locally.
                    if (item == null) {
                        singleDeleteSucceeded(itemId);
                    } else {
                        singleDeleteFailed(errorCode);
                    }
                    break;
                // Any other code removes the id but never updates the counters, so the summary
                // notification for that batch is not sent.
                default:
                    break;
            }

            if (pendingDeletes.isEmpty()) {
                // Removing this handler from the static list once all its cloud deletes have
                // reported lets it be released; it is not unregistered from the bus.
                busMessageHandlers.removeElement(this);
            }
        }
    }
}
