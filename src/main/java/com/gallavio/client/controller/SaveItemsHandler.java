package com.gallavio.client.controller;

import com.gallavio.client.engine.DefaultRescheduleStrategy;
import com.gallavio.client.engine.DownloadTaskMessage;
import com.gallavio.client.engine.ItemDownloadTask;
import com.gallavio.client.engine.RefreshChildTaskMessage;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.Notification;
import com.gallavio.client.notification.NotificationMessage;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.SaveToResultReceiver;
import com.gallavio.client.ui.Screen;
import com.gallavio.concurrent.TaskExecutor;
import com.gallavio.concurrent.TaskType;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.MediaUtils;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

/**
 * Collects ids of items to save, asks the bandwidth saver for permission, resolves a target
 * directory (preference or SaveTo screen), schedules one download task per item and counts their
 * outcomes from bus messages. One set of counters and one saveToInfo are shared, so a second
 * saveItems call before the first finishes resets the counts of the first.
 */
public class SaveItemsHandler implements SaveToResultReceiver {

    private final static String TAG_LOG = SaveItemsHandler.class.getSimpleName();

    // Keeps references to the registered SaveMessageHandlers until all their
    // pending saves are processed.
    private static final Vector busMessageHandlers = new Vector();

    private final SourcePlugin sourcePlugin;
    private final Table metadata;

    private final Localization localization;
    private final DisplayManager displayManager;

    private final Controller controller;

    private final TaskExecutor taskExecutor;

    // This contains the Id of all the item (in the DB) that must be downloaded.
    // Each item is removed once its download has been processed.
    private final Vector pendingSaves = new Vector();
    private int successCount;
    private int failedCount;
    private int totalItemToProcess = 0;
    /**
     * Counts only items whose file is missing locally; each success or failure decrements it and
     * zero triggers the completion notification.
     */
    private int pendingItemsCount = 0;
    private boolean deviceFull = false;
    private int lastErrorCode; // the code of the last failed download task
    private SaveToInfo saveToInfo;

    public SaveItemsHandler(SourcePlugin sourcePlugin, Controller controller) {
        this.sourcePlugin = sourcePlugin;
        this.metadata = sourcePlugin.getMetadataTable();
        this.localization = controller.getLocalization();
        this.displayManager = controller.getDisplayManager();
        this.controller = controller;
        this.taskExecutor = controller.getNetworkTaskExecutor();
    }

    /**
     * Starts the saving of the selected items (in the CTP) in background. The transfer is
     * subject to the bandwidth saver control.
     * @param items Contains the Long id of all the items that should be saved
     * @param saveToSourceDefaultDirectory true when the items should be saved to the default location (directory specified in preference
     * for this source, or asking the SaveTo screen if no directory has been specified in the preferences), otherwise use the screen
     * to prompt for the location.
     * @param screen The screen where this action has been triggered. Is eventually used for showing a warning message dialog if necessary.
     */
    public void saveItems(Vector<Long> items, boolean saveToSourceDefaultDirectory, Screen screen) {
        saveItems(items, saveToSourceDefaultDirectory, screen, null, null);
    }

    /**
     * Starts the saving of the  selected items (in the CTP) in background. The transfer is
     * subject to the bandwidth saver control.
     * @param itemsIds Contains the Long id of all the items that should be saved
     * @param saveToSourceDefaultDirectory true when the items should be saved to the default location (directory specified in preference
     * for this source, or asking the SaveTo screen if no directory has been specified in the preferences), otherwise use the screen
     * to prompt for the location.
     * @param screen The screen where this action has been triggered. Is eventually used for showing a warning message dialog if necessary.
     * @param saveActionTriggeredCallback When non-null, this is invoked when the save action is triggered
     * @param saveActionCompletedCallback When non-null, this is invoked when the whole saving is finished
     */
    public void saveItems(final Vector<Long> itemsIds, final boolean saveToSourceDefaultDirectory, final Screen screen,
            final Runnable saveActionTriggeredCallback, final Runnable saveActionCompletedCallback) {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "saveItems");
        }

        final Vector<Long> itemsNotAlreadyOnFileSystem = new Vector<>();
        for (Long itemId : itemsIds) {
            // Every item is looked up here, so an id with no metadata row fails before any counter
            // is reset.
            Tuple item = MediaMetadataUtils.retrieveItemTuple(itemId, metadata);

            // Check the item existence on file
            String itemPath = item.getStringField(metadata.getColIndexOrThrow("item_path"));
            MediaUtils mediaUtils = controller.getMediaUtils();
            if (!mediaUtils.itemExists(itemPath)) {
                itemsNotAlreadyOnFileSystem.add(itemId);
            }
        }
        // The total includes items already on the file system; the success notification counts
        // them as saved, e.g. 5 selected, 2 already present, 1 failed gives no success text
        // because failures switch to the failure message.
        this.totalItemToProcess = itemsIds.size();
        pendingItemsCount = itemsNotAlreadyOnFileSystem.size();
        successCount = 0;
        failedCount = 0;
        deviceFull = false;
        lastErrorCode = -1;

        // Everything is already on disk: completion runs at once with zero successes and zero
        // failures, which shows no notification and does not run the completed callback.
        if (itemsNotAlreadyOnFileSystem.isEmpty()) {
            savesCompleted();
            return;
        }
        
        // Computes the maximal size of the items to download
        long maxSize = 0;
        for (Long itemId : itemsNotAlreadyOnFileSystem) {
            Tuple itemTuple = MediaMetadataUtils.retrieveItemTuple(itemId, metadata);
            // The largest size lets the bandwidth saver decide whether any item crosses its size
            // threshold, e.g. sizes 3 MB and 12 MB against a 10 MB threshold answer true.
            long size = itemTuple.getLongField(itemTuple.getColIndexOrThrow("size"));
            if (size > maxSize) {
                maxSize = size;
            }
        }
        final long finalMaxSize = maxSize;
        // Prepare a task to pass to the BandwidthSaverController
        BandwidthSaverController.ContinueTask continueAction = new BandwidthSaverController.ContinueTask() {
            @Override
            public void run() {                
                // Stored in a field because the SaveTo screen path returns later through
                // receiveSaveToResult, which needs the ids and callbacks.
                saveToInfo = new SaveToInfo(itemsNotAlreadyOnFileSystem, saveActionTriggeredCallback, saveActionCompletedCallback);

                String targetDirectory;
                if (saveToSourceDefaultDirectory) {
                    targetDirectory = getDefaultTargetDirectory();
                } else {
                    targetDirectory = null;
                }
                if (targetDirectory == null) {
                    // We ask the user comfirmation for the target destination only if no one was provided
                    promptSaveToScreen(screen);
                } else {
                    triggerSaveAction(targetDirectory, screen);
                }
            }

            @Override
            public boolean transfersItemsBiggerThan(long itemSize) {
                return finalMaxSize > itemSize;
            }
        };

        // Requests authorization for transfering the item. In case of success it will call the continue action.
        BandwidthSaverController bsc = controller.getBandwidthSaverController();
        bsc.performTaskUnderBandwidthSaverControl(screen, continueAction, true, false, false);
    }

    private void promptSaveToScreen(Screen parentScreen) {
        // The SaveTo screen is expected to report back through receiveSaveToResult on this object.
        displayManager.showScreenFromParent(Controller.SAVE_TO_SCREEN_ID, sourcePlugin, parentScreen);
    }

    /**
     * Callback when the user takes a choice in the SaveTo screen to trigger the save action
     */
    @Override
    public void receiveSaveToResult(File saveToDirectory, Screen screen) {
        // A null directory means the user dismissed the screen; saveToInfo is kept and nothing is
        // scheduled, so pending counts stay unchanged.
        if (saveToDirectory != null) {
            triggerSaveAction(saveToDirectory.getPath(), screen);
        }
    }

    private void triggerSaveAction(String targetDirectory, Screen screen) {
        // Guards against a SaveTo result arriving when no save was started or the last one already
        // completed.
        if (saveToInfo == null) {
            Log.error(TAG_LOG, "No information to trigger download");
            return;
        }

        // Shows a message, warns the user about the started downloads
        showSavingMessage(screen, targetDirectory);

        if (saveToInfo.saveActionTriggeredCallback != null) {
            saveToInfo.saveActionTriggeredCallback.run();
        }

        // Registered before any download is scheduled so no download message is missed.
        final SaveMessageHandler messageHandler = new SaveMessageHandler();
        busMessageHandlers.addElement(messageHandler);
        BusService.registerMessageHandler(DownloadTaskMessage.class, messageHandler);

        // Iterates the requested ids missing on disk; those already scheduled are
        // skipped by createDownloadTaskIfNotAlreadyScheduled, and each new task is recorded as
        // pending.
        for (Long itemId : saveToInfo.itemsIds) {
            Tuple itemTuple = MediaMetadataUtils.retrieveItemTuple(itemId, metadata);
            saveSingleItem(itemTuple, targetDirectory);
        }

        // Starts monitoring the file system
        sourcePlugin.startFileStorageMonitorForDirectory(targetDirectory);
    }

    private void showSavingMessage(Screen screen, String targetDirectory) {
        if (screen != null) { // no message is shown without a screen
            String msg = localization.getLanguage("save_to_device_toast");
            msg = StringUtil.replaceAll(msg, "${FOLDER}", new File(targetDirectory).getName());
            displayManager.showMessage(screen, msg);
        }
    }

    private void saveSingleItem(Tuple item, String targetDirectory) {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "saveSingleItemCore");
        }

        ItemDownloadTask downloadTask = createDownloadTaskIfNotAlreadyScheduled(item, targetDirectory);
        if (downloadTask != null) {
            Long itemId = item.getLongField(item.getColIndexOrThrow("id"));
            String itemName = item.getStringField(item.getColIndexOrThrow("name"));
            // The task can be scheduled
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Scheduling a new task to download item content: " + itemName);
            }
            pendingSaves.addElement(itemId);
            taskExecutor.scheduleTaskWithPriority(downloadTask, Thread.MAX_PRIORITY - 1, TaskType.TYPE_DOWNLOAD);
        } else {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Download already in progress");
            }
        }
    }

    private ItemDownloadTask createDownloadTaskIfNotAlreadyScheduled(Tuple item, String targetDirectory) {
        ItemDownloadTask task = createDownloadTask(item, targetDirectory);
        TaskExecutor networkTaskExecutor = controller.getNetworkTaskExecutor();
        // The executor is searched with a fresh task, so duplicates are detected by the task's own
        // equality rather than by identity.
        if (networkTaskExecutor.findTask(task) != null) {
            return null;
        }
        return task;
    }

    private ItemDownloadTask createDownloadTask(Tuple item, String targetDirectory) {
        Long id = item.getLongField(item.getColIndexOrThrow("id"));
        String itemName = item.getStringField(item.getColIndexOrThrow("name"));
        String remoteUrl = item.getStringField(item.getColIndexOrThrow("item_remote_url"));

        return sourcePlugin.createDownloadItemToGalleryTask(remoteUrl, itemName, id, targetDirectory,
                getTempDirectory(), metadata, localization, new DefaultRescheduleStrategy());
    }

    private void singleSaveSucceeded() {
        pendingItemsCount--;
        successCount++;
        checkSavesCompleted();
    }

    private void singleSaveFailed() {
        pendingItemsCount--;
        failedCount++;
        checkSavesCompleted();
    }

    private void checkSavesCompleted() {
        if (pendingItemsCount == 0) {
            savesCompleted();
            // Reset after the notification so the device-full warning is raised once per batch.
            deviceFull = false;
        }
    }

    private void savesCompleted() {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Saves completed");
            Log.debug(TAG_LOG, "Number of success saves: " + successCount);
            Log.debug(TAG_LOG, "Number of failed saves: " + failedCount);
        }

        boolean success = (failedCount == 0);

        // Notifies only when something failed or something succeeded; a batch with nothing
        // downloaded stays silent and keeps saveToInfo.
        if (!success || successCount != 0) {
            // show suitable notification
            sendNotificationMessage(success);
            if (deviceFull) {
                controller.notifyClientFull();
            }
            // Launch last callback if provided and clean up
            if (saveToInfo != null) {
                if (saveToInfo.saveActionCompletedCallback != null) {
                    saveToInfo.saveActionCompletedCallback.run();
                }
                saveToInfo = null;
            }
        }
    }

    private void sendNotificationMessage(boolean success) {

        String summary = null;
        String description = null;

        if (success) {
            summary = localization.getLanguage("save_to_gallery_success_notification");
            // Counts already-present items as saved together with the successful downloads.
            int itemToSaveCount = totalItemToProcess - failedCount;
            description = localization.getLanguageWithNumber("save_to_gallery_success_notification_details",
                    sourcePlugin.getTag(), itemToSaveCount);
        } else {
            summary = localization.getLanguage("save_to_gallery_failed_notification");
            if (lastErrorCode == 1009) { // Local storage error
                description = localization.getLanguage("save_to_gallery_failed_notification_details");
                String detail = localization.getLanguage("status_local_storage_error");
                description = StringUtil.replaceAll(description, "${ERROR_DETAIL}", detail);
            } else {
                description = localization.getLanguage("save_to_gallery_failed_notification_generic");
            }
        }

        // send the notification
        int priority = (success ? Notification.SEVERITY_OK : Notification.SEVERITY_ERROR);
        Notification n = new Notification(
                priority,
                localization.getLanguage("notification_action_save_items"),
                summary,
                description,
                Notification.PersistencyType.PERMANENT.getValue());
        BusService.sendMessage(new NotificationMessage(n));
    }

    private String getTempDirectory() {
        GallavioMediaSyncSource syncSource = getGallavioMediaSyncSource();
        return syncSource.getTempDataDirectory();
    }

    private String getDefaultTargetDirectory() {
        GallavioMediaSyncSource syncSource = getGallavioMediaSyncSource();
        return syncSource.getDefaultStoreToDirectory();
    }

    private GallavioMediaSyncSource getGallavioMediaSyncSource() {
        // Both directory lookups depend on this source type; any other sync source is a
        // programming error here.
        if (!(sourcePlugin.getSyncSource() instanceof GallavioMediaSyncSource)) {
            throw new IllegalStateException("Invalid source type: " + sourcePlugin.getSyncSource());
        }
        return (GallavioMediaSyncSource) sourcePlugin.getSyncSource();
    }

    private static class SaveToInfo {

        public Vector<Long> itemsIds = new Vector<>();
        public Runnable saveActionTriggeredCallback;
        public Runnable saveActionCompletedCallback;

        public SaveToInfo(Vector<Long> itemsIds, Runnable saveActionTriggeredCallback, Runnable saveActionCompletedCallback) {
            this.itemsIds = itemsIds;
            this.saveActionTriggeredCallback = saveActionTriggeredCallback;
            this.saveActionCompletedCallback = saveActionCompletedCallback;
        }
    }

    private class SaveMessageHandler implements BusMessageHandler {

        @Override
        public void receiveMessage(BusMessage message) {
            if (message instanceof DownloadTaskMessage) {

                DownloadTaskMessage dm = (DownloadTaskMessage) message;
                Long itemId = dm.getItemId();

                // Messages for downloads not started by this handler are ignored, including items
                // another handler scheduled and the other downloads (preview, thumbnail) of a
                // pending item: a save downloads the item's own file, column item_path.
                if (pendingSaves.contains(itemId) && "item_path".equals(dm.getColumnName())) {

                    // 3: item download completed
                    if (dm.getMessageCode() == RefreshChildTaskMessage.MESSAGE_COMPLETED) {
                        if (dm.isFailed()) {
                            lastErrorCode = dm.getErrorCode();
                            singleSaveFailed();
                        } else {
                            singleSaveSucceeded();
                        }
                        // Removed only on the completion code, so progress messages leave the item
                        // pending.
                        pendingSaves.remove(itemId);
                    }
                    // Checked on every message for a pending item, not only on completion, so an
                    // earlier device-full report still reaches savesCompleted.
                    if (dm.isDeviceFull()) {
                        deviceFull = true;

                    }

                    if (pendingSaves.isEmpty()) {
                        busMessageHandlers.removeElement(this);
                        BusService.unregisterMessageHandler(DownloadTaskMessage.class, this);
                    }
                }
            }
        }

        @Override
        public boolean runOnSeparateThread() {
            // Runs on the sending thread, so counter updates follow the order in which messages
            // are sent.
            return false;
        }
    }
}
