/*
 * Starts uploads for a chosen set of media items and runs a caller-supplied action once every item
 * has reported an outcome. start() registers a bus handler for UploadTaskMessage and adds the
 * action to the shared actions list. For each item it then either completes the item at once
 * (already remote), marks it ignored (another upload already holds the operation-registry entry),
 * or schedules a SelectiveUploadTask on the network executor. Completion messages are routed to
 * every action still waiting on that item and source. When an action's remaining set empties, it
 * posts a notification, may show a dialog, and calls commit() or commitAborted(). The actions
 * vector is the monitor that orders start(), cancel() and message dispatch.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.engine.DefaultRescheduleStrategy;
import com.gallavio.client.engine.ItemUploadTask;
import com.gallavio.client.engine.RefreshChildTaskMessage;
import com.gallavio.client.engine.RescheduleStrategy;
import com.gallavio.client.engine.SelectiveUploadTask;
import com.gallavio.client.engine.UploadTaskMessage;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.Notification;
import com.gallavio.client.notification.NotificationMessage;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.concurrent.OperationsRegistry;
import com.gallavio.concurrent.TaskExecutor;
import com.gallavio.concurrent.TaskType;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class UploadAndNotifyTrigger {

    private final String TAG_LOG = getClass().getSimpleName();

    /**
     * Shared by every instance of this class. Each handler added by start() stays here, and on the
     * bus, until unregisterActionHandler removes it for its action.
     */
    private static final Vector<UploadMessageHandler> messageHandlers = new Vector<UploadMessageHandler>();

    /**
     * Actions whose commit has not run yet. Also used as the lock, so start(), cancel() and the
     * bus handler never touch the list or an action's dispatch at the same time.
     */
    private final Vector<ActionToPerformAfterUpload> actions = new Vector<ActionToPerformAfterUpload>();

    protected Controller controller;
    protected TaskExecutor networkTaskExecutor;
    /**
     * Decides whether tasks built by createSelectiveUploadTask get a DefaultRescheduleStrategy
     * (true) or a null strategy (false).
     */
    protected boolean retryUploadsOnNetworkErrors;

    public UploadAndNotifyTrigger(Controller controller, boolean retryUploadsOnNetworkErrors) {
        this.controller = controller;
        networkTaskExecutor = controller.getNetworkTaskExecutor();
        this.retryUploadsOnNetworkErrors = retryUploadsOnNetworkErrors;
    }

    /**
     * Retrying on network errors is on by default.
     */
    public UploadAndNotifyTrigger(Controller controller) {
        this(controller, true);
    }

    /**
     * Binds a new handler to the action, then walks the action's item ids under the actions lock.
     * Already-remote items complete immediately, items with a registry entry held elsewhere are
     * marked ignored, and the rest are scheduled for upload. The action and its handler are
     * dropped at the end if the commit already ran during the loop.
     */
    public void start(ActionToPerformAfterUpload action) {

        // Register the callback to handle ended uploads
        Class<UploadTaskMessage> messageClass = UploadTaskMessage.class;
        UploadMessageHandler messageHandler = new UploadMessageHandler();

        // Each start() adds its own handler, so several handlers can be live at once. Each one
        // is removed once the action it was registered for is finished or cancelled.
        BusService.registerMessageHandler(messageClass, messageHandler);
        messageHandlers.add(messageHandler);

        synchronized (actions) {
            // Stored on the action so unregisterActionHandler can later remove exactly this
            // handler and not one belonging to another action.
            action.messageHandler = messageHandler;
            actions.addElement(action);

            SourcePlugin sourcePlugin = action.sourcePlugin;

            for (Long itemId : action.itemsIds) {
                Tuple item = MediaMetadataUtils.retrieveItemTuple(itemId, sourcePlugin.getMetadataTable());
                // An id with no row in the metadata table gets no task here and no outcome from
                // this loop.
                if (item != null) {
                    // Register the upload operation to make sure that no other upload
                    // operations are scheduled for the same item.
                    boolean registered = registerItemUploadOperation(sourcePlugin, itemId);
                    // Registration happens before this check, so for a remote item the entry just
                    // taken is released again by itemUploadCompleted, which deregisters the
                    // operation. The item goes into none of the outcome lists, so it adds to no
                    // notification count.
                    if (MediaMetadataUtils.isRemoteItem(item)) {
                        if (Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "Item has been already uploaded");
                        }
                        action.itemUploadCompleted(itemId);
                    } else if (!registered) {
                        // The item upload has been already registered, so this
                        // item is ignored by the current action.
                        if (Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "Upload operation is already registered for item: " + itemId);
                        }
                        // The id stays in remainingItemsIds, so this action still waits for the
                        // completion message of the upload that owns the registration. For
                        // example, if actions A and B both contain item 7, B's completion for 7
                        // also matches A, and A later subtracts 7 from its notification counts.
                        action.ignoreItemUpload(itemId);
                    } else {
                        // create a SelectiveUploadTask and schedule it
                        if (Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "Starting selective upload for item: " + itemId);
                        }
                        SelectiveUploadTask task = createSelectiveUploadTask(itemId, sourcePlugin, controller);
                        // The result arrives later as an UploadTaskMessage, which the handler
                        // registered above matches by source and item id.
                        networkTaskExecutor.scheduleTaskWithPriority(task, 6, TaskType.TYPE_UPLOAD);
                    }
                }
            }
            // True when every item was already remote. For example, with items [5] and item 5
            // remote, itemUploadCompleted emptied remainingItemsIds and ran commit(), so nothing
            // is left to wait for.
            if (!action.pendingCommit()) {
                actions.removeElement(action);
                unregisterActionHandler(action);
            }
        }
    }

    /**
     * Undoes both registrations made in start(): the bus subscription and the entry in the static
     * handler list.
     */
    private void unregisterActionHandler(ActionToPerformAfterUpload action) {
        BusService.unregisterMessageHandler(UploadTaskMessage.class, action.messageHandler);
        messageHandlers.remove(action.messageHandler);
    }

    /**
     * Returns false when an "upload" entry for this sync source name and item id already exists.
     * That is how two actions avoid scheduling the same item twice.
     */
    private boolean registerItemUploadOperation(SourcePlugin source, Long itemId) {
        OperationsRegistry operationsRegistry = OperationsRegistry.getInstance();

        return operationsRegistry.registerOperationIfNotPresent(
                "upload", source.getSyncSource().getName(), itemId);
    }

    private void deregisterItemUploadOperation(SourcePlugin source, Long itemId) {
        OperationsRegistry operationsRegistry = OperationsRegistry.getInstance();

        operationsRegistry.deregisterOperation(
                "upload", source.getSyncSource().getName(), itemId);
    }

    /**
     * Applies the retry flag: a DefaultRescheduleStrategy when retries are on, otherwise null.
     */
    private SelectiveUploadTask createSelectiveUploadTask(Long itemId, SourcePlugin sourcePlugin, Controller controller) {
        return createSelectiveUploadTask(itemId, sourcePlugin, controller,
                retryUploadsOnNetworkErrors ? new DefaultRescheduleStrategy() : null);
    }

    /**
     * Protected so a subclass can build tasks with its own strategy. The task is assembled from
     * the plugin's sync source, metadata and excluded-metadata tables, and tag.
     */
    protected SelectiveUploadTask createSelectiveUploadTask(Long itemId, SourcePlugin sourcePlugin, Controller controller,
                                                            RescheduleStrategy rescheduleStrategy) {
        return new SelectiveUploadTask(itemId,
                sourcePlugin.getSyncSource(),
                sourcePlugin.getMetadataTable(),
                sourcePlugin.getExcludedMetadataTable(), controller,
                sourcePlugin.getTag(),
                rescheduleStrategy);
    }

    /**
     * Returns false if the action had already finished or was never started. Otherwise it drops
     * the handler and cancels every item, without calling commit() or commitAborted().
     */
    public boolean cancel(ActionToPerformAfterUpload action) {
        synchronized (actions) {
            boolean wasThere = actions.removeElement(action);

            if (wasThere) {
                unregisterActionHandler(action);
                SourcePlugin sourcePlugin = action.sourcePlugin;
                Vector<Long> itemsIds = action.itemsIds;
                // Every id is visited, including ones already finished. For those, cancelUpload
                // finds no queued task and only deregisters the operation.
                for (Long itemId : itemsIds) {
                    cancelUpload(itemId, sourcePlugin);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Looks up, in the network executor, any ItemUploadTask and any SelectiveUploadTask for this
     * item and cancels each one found. It then releases the item's upload registration even if no
     * task was found.
     */
    public void cancelUpload(Long itemId, SourcePlugin sourcePlugin) {
        // Built only as a probe for findTask and never scheduled. Whatever the executor returns as
        // a match is the task that gets cancelled.
        ItemUploadTask uploadTask =
                new ItemUploadTask(itemId, sourcePlugin.getMetadataTable(),
                        sourcePlugin.getExcludedMetadataTable(), controller.getConfiguration());
        ItemUploadTask existingUploadTask = (ItemUploadTask)
                controller.getNetworkTaskExecutor()
                        .findTask(uploadTask);
        if (existingUploadTask != null) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "An ItemUploadTask is still there, will be cancelled");
            }
            existingUploadTask.cancel();
        }

        // The probe goes through the same retry-flag choice as the tasks that start() schedules.
        SelectiveUploadTask uploadTaskSelective = createSelectiveUploadTask(itemId, sourcePlugin, controller);
        SelectiveUploadTask existingUploadTaskSelective = (SelectiveUploadTask) controller.getNetworkTaskExecutor()
                .findTask(uploadTaskSelective);
        if (existingUploadTaskSelective != null) {
            Log.debug(TAG_LOG, "A SelectiveUploadTask is still there, will be cancelled");
            existingUploadTaskSelective.cancel();
        }

        // Runs unconditionally, so a later start() for the same item can register it again.
        deregisterItemUploadOperation(sourcePlugin, itemId);
    }

    /**
     * One instance is created per start() call, but each instance scans all actions of this
     * trigger, not only the action it was created for.
     */
    private class UploadMessageHandler implements BusMessageHandler {
        public UploadMessageHandler() {
        }

        public void receiveMessage(BusMessage message) {
            if (message instanceof UploadTaskMessage) {
                UploadTaskMessage um = (UploadTaskMessage)message;
                // Only messages with code MESSAGE_COMPLETED drive the actions. Every other code
                // from the same bus is dropped here.
                if (um.getMessageCode() == RefreshChildTaskMessage.MESSAGE_COMPLETED) {
                    Long itemId = um.getItemId();
                    synchronized (actions) {
                        Iterator<ActionToPerformAfterUpload> iterator = actions.iterator();
                        while (iterator.hasNext()) {
                            ActionToPerformAfterUpload action = iterator.next();
                            // Source match is by reference to the plugin's SyncSource object. The
                            // item match checks only remainingItemsIds, so an item already counted
                            // by this action does not match again.
                            if (action.matchesSource(um.getSyncSource()) && action.matchesItem(itemId)) {
                                if (action.pendingCommit()) {
                                    // An error code of -1 marks a successful upload. Any other
                                    // value, including the cancellation code, goes to
                                    // itemUploadFailed.
                                    if (um.getErrorCode() != -1) {
                                        action.itemUploadFailed(itemId, um.getErrorCode());
                                    } else {
                                        action.itemUploadSucceeded(itemId, um.getUploadStatus());
                                    }
                                }
                                // This is checked again after dispatching because the call above
                                // may have run the commit. The handler registered for the action
                                // is then removed from the bus and from the static list.
                                if (!action.pendingCommit()) {
                                    iterator.remove();
                                    unregisterActionHandler(action);
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Returning false asks the bus not to dispatch this handler on a separate thread.
         */
        public boolean runOnSeparateThread() {
            return false;
        }
    }

    /**
     * Gives an action whose commit does nothing. Passing it to start() only triggers the uploads,
     * the notification and any server-full dialog.
     */
    public ActionToPerformAfterUpload createEmptyAction(SourcePlugin source, Vector<Long> itemsIds) {
        return new ActionToPerformAfterUpload(source, itemsIds) {
            protected void commit() {
            }
        };
    }

    /**
     * This abstract class can be used to specify an action to be performed
     * after the uploads are over. The commit() method will be invoked only
     * when the upload of all items is successfully completed.
     */
    public abstract class ActionToPerformAfterUpload {

        private final String TAG_LOG = ActionToPerformAfterUpload.class.getSimpleName();

        /**
         * An inner class: each action reads the trigger's controller, so it must be created
         * through a trigger instance.
         */
        protected SourcePlugin sourcePlugin;
        protected Vector<Long> itemsIds;
        // keeps track of remaining items to be processed
        protected Vector<Long> remainingItemsIds;
        /**
         * Items another upload already owned when start() ran. They are counted when that upload
         * finishes but are subtracted from the notification counts.
         */
        protected Vector<Long> ignoredItemsIds = new Vector<Long>();
        protected Localization localization;
        protected Configuration configuration;

        /**
         * Guards commitDone together with the removal from remainingItemsIds and the empty check.
         * This ensures only one caller can see the set become empty and run the commit.
         */
        private final Object commitLock = new Object();
        private UploadMessageHandler messageHandler;
        private boolean commitDone = false;
        /**
         * Holds the error code of the most recent failed or cancelled item. It stays 0 if none
         * failed, and it picks the failure detail text and the dialog.
         */
        private int lastErrorCode;

        /**
         * Outcome lists filled from completion messages. The notification counts and the
         * commit-or-abort decision are read from these lists.
         */
        private Vector<Long> succeededItemsIds;
        private Vector<Long> failedItemsIds;
        private Vector<Long> cancelledItemsIds;
        private Vector<Long> pendingItemsIds;
        private Vector<Long> infectedItemsIds;
        private Vector<Long> illicitItemsIds;

        /**
         * The caller's itemsIds vector is kept as given. remainingItemsIds is a separate copy, so
         * removals during completion leave itemsIds intact for cancel().
         */
        public ActionToPerformAfterUpload(SourcePlugin sourcePlugin,
                                          Vector<Long> itemsIds) {

            this.sourcePlugin = sourcePlugin;
            this.itemsIds = itemsIds;
            this.remainingItemsIds = new Vector<Long>(itemsIds);
            localization = controller.getLocalization();
            configuration = controller.getConfiguration();
            succeededItemsIds = new Vector<Long>();
            failedItemsIds = new Vector<Long>();
            cancelledItemsIds = new Vector<Long>();
            pendingItemsIds = new Vector<Long>();

            infectedItemsIds = new Vector<Long>();
            illicitItemsIds = new Vector<Long>();
        }

        /**
         * Read under commitLock, so it sees the commitDone value written by itemUploadCompleted on
         * another thread.
         */
        public boolean pendingCommit() {
            synchronized (commitLock) {
                return !commitDone;
            }
        }

        /**
         * Sorts the item by status: 2 goes to succeeded, 7 to infected, 5 to illicit, and any
         * other value to pending. Then it counts the item as completed. For example, status 3
         * places the item in pendingItemsIds, which later blocks the commit.
         */
        public void itemUploadSucceeded(Long itemId, long uploadStatus) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "itemUploadSucceeded itemId=" + itemId + " uploadStatus=" + uploadStatus );
            }
            if (uploadStatus == 2L) {
                succeededItemsIds.add(itemId);
            } else if (uploadStatus == 7L) {
                infectedItemsIds.add(itemId);
            } else  if (uploadStatus == 5L) {
                illicitItemsIds.add(itemId);
            } else {
                pendingItemsIds.add(itemId);
            }

            itemUploadCompleted(itemId);
        }

        /**
         * Code 1004 puts the item in cancelledItemsIds, which does not block the commit. Every
         * other code goes to failedItemsIds, which does.
         */
        public void itemUploadFailed(Long itemId, int errorCode) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "itemUploadFailed: " + itemId);
            }
            // 1004: upload cancelled
            if (errorCode == 1004) {
                cancelledItemsIds.add(itemId);
            } else {
                failedItemsIds.add(itemId);
            }
            lastErrorCode = errorCode;

            itemUploadCompleted(itemId);
        }

        /**
         * Only records the id. The action keeps waiting for that id, because it is not removed
         * from remainingItemsIds.
         */
        private void ignoreItemUpload(Long itemId) {
            ignoredItemsIds.add(itemId);
        }

        /**
         * Always releases the item's upload registration first. Under commitLock it then removes
         * the id, and once none remain it notifies and decides between commit and abort. For
         * example, items [10, 11] with 10 at status 2 leaves [11]. If 11 then fails with 1001, the
         * set is empty and failedUploads is true, so commitAborted(true, false) runs.
         */
        private void itemUploadCompleted(Long itemId) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "itemUploadCompleted: " + itemId);
            }

            // Deregister upload of the current item.
            deregisterItemUploadOperation(sourcePlugin, itemId);

            synchronized (commitLock) {
                if (!commitDone) {

                    remainingItemsIds.remove(itemId);
                    if (remainingItemsIds.isEmpty()) {
                        // Notify user of new uploads
                        generateUploadNotification();

                        // Infected and illicit items count as failures for this decision even
                        // though they came in through itemUploadSucceeded.
                        boolean failedUploads = !failedItemsIds.isEmpty() ||
                                !infectedItemsIds.isEmpty() || !illicitItemsIds.isEmpty();
                        boolean pendingUploads = !pendingItemsIds.isEmpty();
                        if (!failedUploads && !pendingUploads) {
                            // Ok commit
                            commit();
                        } else {
                            // Abort commit
                            commitAborted(failedUploads, pendingUploads);
                        }

                        // Set after commit() or commitAborted() returns, so a later completion for
                        // this action skips the whole block and pendingCommit() turns false.
                        commitDone = true;
                    }
                }
            }
        }

        /**
         * Starts from the sizes of the outcome lists and subtracts ignored items that landed in
         * them. For example, with succeeded {1, 2}, failed {3} and ignored {2}, successCount is 1
         * and failedCount is 1. A failure notification is posted, followed by an upload-ended
         * notice for 1 item.
         */
        private void generateUploadNotification() {

            int totalSuccessCount = succeededItemsIds.size();
            int totalFailedCount = failedItemsIds.size();
            int totalPendingCount = pendingItemsIds.size();
            int totalCancelledCount = cancelledItemsIds.size();

            // We need to calculate the right notification values to show
            int successCount = totalSuccessCount;
            int failedCount = totalFailedCount;
            int pendingCount = totalPendingCount;
            int cancelledCount = totalCancelledCount;

            // If there are ignored items, we need to adjust these counts
            for (Long ignoredItemId : ignoredItemsIds) {
                if (succeededItemsIds.contains(ignoredItemId)) {
                    successCount--;
                }
                if (failedItemsIds.contains(ignoredItemId)) {
                    failedCount--;
                }
                if (pendingItemsIds.contains(ignoredItemId)) {
                    pendingCount--;
                }
                if (cancelledItemsIds.contains(ignoredItemId)) {
                    pendingCount--;
                }
            }

            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Uploads completed");
                Log.info(TAG_LOG, "Total number of succeeded uploads: " + totalSuccessCount);
                Log.info(TAG_LOG, "Total number of failed uploads: " + totalFailedCount);
                Log.info(TAG_LOG, "Total number of pending uploads: " + totalPendingCount);
                Log.info(TAG_LOG, "Total number of cancelled uploads: " + totalCancelledCount);
                Log.info(TAG_LOG, "Number of succeeded uploads to be notified: " + successCount);
                Log.info(TAG_LOG, "Number of failed uploads to be notified: " + failedCount);
                Log.info(TAG_LOG, "Number of pending uploads to be notified: " + pendingCount);
                Log.info(TAG_LOG, "Number of cancelled uploads to be notified: " + cancelledCount);
            }

            // When only pending or cancelled items remain, no notification is posted. For example,
            // one item at status 3 yields successCount 0 and failedCount 0.
            if (successCount == 0 && failedCount == 0) {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "No items uploaded, no need to track notification");
                }
            } else {
                // Generate a new notification
                fireUploadsNotification(successCount, failedCount, pendingCount);

                // New upload ended Notification
                if (successCount > 0) {
                    // The upload-ended notice takes a map from plugin to count. Here it holds a
                    // single entry for this action's plugin.
                    Map<SourcePlugin, Integer> manualUploaded = new HashMap<SourcePlugin, Integer>(2);
                    manualUploaded.put(sourcePlugin, successCount);
                    controller.getNotificationController().showNotificationUploadEnded(manualUploaded);
                }
            }
        }

        /**
         * Display a upload notification message
         */
        private void fireUploadsNotification(int successCount, int failedCount, int pendingCount) {
            // Pending items do not make the notification an error. They only add a line to the
            // detail text.
            boolean success = (failedCount == 0);

            String shortMessage;
            String detailedMessage;
            if (success) {
                shortMessage = localization.getLanguage("selective_upload_success_notification");
                StringBuffer dm = new StringBuffer();
                if (successCount > 0) {
                    String sm = localization.getLanguageWithNumber("selective_upload_success_notification_details",
                            sourcePlugin.getTag(), successCount);
                    dm.append(sm);
                }
                if (pendingCount > 0) {
                    String pm = localization.getLanguageWithNumber("selective_upload_pending_notification_details",
                            sourcePlugin.getTag(), pendingCount);
                    if (dm.length() > 0) {
                        dm.append("\r\n");
                    }
                    dm.append(pm);

                }
                detailedMessage = dm.toString();
            } else {

                shortMessage = localization.getLanguage("selective_upload_failed_notification");
                // The detail text is chosen by lastErrorCode alone, even when several items failed
                // with different codes.
                String details = getDetailedMessageFromErrorCode(lastErrorCode);
                // When the error maps to the generic status text, a dedicated generic failure
                // message is used instead of inserting the generic text into ${ERROR_DETAIL}.
                if (localization.getLanguage("status_generic_error").equals(details)) {
                    detailedMessage = localization.getLanguage("selective_upload_failed_notification_generic");
                } else {
                    detailedMessage = StringUtil.replaceAll(localization.getLanguage("selective_upload_failed_notification_details"),
                            "${ERROR_DETAIL}", details);
                }
            }

            // Called on both the success and the failure path. A dialog appears only when
            // lastErrorCode is 1002.
            showMessage(lastErrorCode);

            // A PERMANENT notification is sent over the bus, so the notification controller
            // receives it as a NotificationMessage and not through a direct call.
            int notificationType = success ? Notification.SEVERITY_OK : Notification.SEVERITY_ERROR;

            Notification notification = new Notification(
                    notificationType,
                    localization.getLanguage("notification_action_upload"),
                    shortMessage,
                    detailedMessage,
                    Notification.PersistencyType.PERMANENT.getValue(), false);

            // Communicate the notification to the notification controller through the bus
            BusService.sendMessage(new NotificationMessage(notification));
        }

        /**
         * For code 1002 it shows a dialog. The dialog offers an upgrade choice when subscriptions
         * are enabled and the subscription button is available; otherwise it is a plain OK dialog.
         * Any other code shows nothing.
         */
        private void showMessage(final int error) {
            DialogOption[] options = new DialogOption[2];
            DisplayManager display = controller.getDisplayManager();
            Screen mainScreen = controller.getMainScreenController().getMainScreen();

            // 1002: server full
            if (error == 1002) {
                String message = "";
                // Both the configuration and the customization must allow subscriptions before the
                // upgrade choice is offered.
                if (configuration.getSubscriptionsEnabled() &&
                        controller.getCustomization().isSubscriptionButtonAvailable()) {

                    message = localization.getLanguage("dialog_server_full_subscriptions_enabled");
                    options[0] = new DialogOption(display, mainScreen,
                            localization.getLanguage("dialog_server_full_upgrade_option"), 0) {
                        public void onClick() {
                            try {
                                if (controller.getCustomization().isExternalUpgradeLinkUrl()) {
                                    // Which screen opens depends on whether the customization
                                    // reports an external upgrade link.
                                    displayManager.showScreen(Controller.ACCOUNT_SETTINGS_SCREEN_ID);
                                } else {
                                    displayManager.showScreen(Controller.CHOOSE_SUBSCRIPTION_SCREEN_ID, "updatePlan", null);
                                }
                            } catch (Exception e) {
                                Log.error(TAG_LOG, "Cannot show screen", e);
                            }
                        }
                    };

                    options[1] = new DialogOption(display, mainScreen,
                            localization.getLanguage("dialog_cancel"), 1) {
                        public void onClick() {
                        }
                    };

                    options[1].setDark(true);
                    // The options array must be fully filled before this call. Both entries are
                    // set just above.
                    display.promptSelection(mainScreen, message, options, 1);
                } else {
                    try {
                        // If the server supports the trash feature, the message mentions it. If
                        // the capability check throws, the plain server-full text is used.
                        if (ServerCaps.from(controller.getConfiguration()).isSupported(ServerCaps.Feature.TRASH)) {
                            message = localization.getLanguage("dialog_server_full_with_trash_feature");
                        } else {
                            message = localization.getLanguage("dialog_server_full");
                        }
                    } catch (UnknownSapiVersionException e) {
                        message = localization.getLanguage("dialog_server_full");
                        e.printStackTrace();
                    }
                    display.showOkDialog(mainScreen, message,
                            localization.getLanguage("dialog_ok"));
                }
            }
        }

        /**
         * Maps 1001, 1002 and 1003 to their status texts. Every other code, including 0 and 1004,
         * maps to the generic error text that fireUploadsNotification checks for. Code 1002
         * repeats the subscription and trash checks from showMessage.
         */
        private String getDetailedMessageFromErrorCode(int error) {
            String language = "";
            if (error == 1001) {
                language = localization.getLanguage("status_network_error");
            } else if (error == 1002) {
                if (configuration.getSubscriptionsEnabled() &&
                        controller.getCustomization().isSubscriptionButtonAvailable()) {

                    language = localization.getLanguage("status_quota_exceeded_subscriptions_enabled");
                } else {
                    try {
                        if (ServerCaps.from(controller.getConfiguration()).isSupported(ServerCaps.Feature.TRASH)) {
                            language = localization.getLanguage("status_quota_exceeded_trash_feature");
                        } else {
                            language = localization.getLanguage("status_quota_exceeded");
                        }
                    } catch (UnknownSapiVersionException e) {
                        e.printStackTrace();
                        language = localization.getLanguage("status_quota_exceeded");
                    }
                }
            } else if (error == 1003) {
                language = localization.getLanguage("status_payment_required");
            } else {
                language = localization.getLanguage("status_generic_error");
            }
            return language;
        }


        // This method can be used by the UploadMessageHandler to check whether
        // this action must be completed by the current message
        private boolean matchesItem(Long itemId) {
            // An id leaves remainingItemsIds once it is completed, so a second message for the
            // same item no longer matches this action.
            return remainingItemsIds.contains(itemId);
        }

        // This method can be used by the UploadMessageHandler to check whether
        // this action must be completed by the current message
        private boolean matchesSource(SyncSource source) {
            // Compares by reference, so only a message carrying this plugin's own SyncSource
            // object matches.
            return sourcePlugin.getSyncSource() == source;
        }

        /**
         * Runs under commitLock, at most once, and only when no item failed, was infected, was
         * illicit or is pending.
         */
        protected abstract void commit();
        /**
         * Runs under commitLock in place of commit(). The flags report whether failures, pending
         * items, or both prevented the commit.
         */
        protected void commitAborted(boolean uploadsFailed, boolean uploadsPending) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Commit aborted");
            }
        };

   }

}
