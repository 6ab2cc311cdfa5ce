/*
 * Base class for the screen where a user picks media items to upload. It hands selection, search
 * and back-press handling to the view's own controller. On upload it reads the largest size among
 * the chosen items and passes two tasks to the bandwidth saver controller. Both tasks start an
 * ImportItemsThread. That thread moves each item from the excluded-items table into the metadata
 * table and queues one thumbnail task per item on a single-thread executor. When asked, it then
 * starts the upload and, for media sources, starts storage monitoring of the uploaded items.
 * Subclasses supply the platform widget and the thumbnail task.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.Folder;
import com.gallavio.client.source.Folders;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.SelectiveUploadScreen;
import com.gallavio.client.ui.Widget;
import com.gallavio.client.ui.view.SelectiveUploadView;
import com.gallavio.concurrent.TaskExecutor;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;

/**
 * A base class providing most of the logic for implementing the
 * SelectiveUploadScreen controller for all the supported platforms.
 */
public abstract class SelectiveUploadScreenController implements ScreenController {

    /**
     * The current screen instance, used as the target of messages and of hideScreen. onResume
     * replaces it and onDestroy sets it to null.
     */
    protected SelectiveUploadScreen screen;
    private static final String TAG_LOG = SelectiveUploadScreenController.class.getSimpleName();

    /**
     * Stays null until initScreen runs. The pause, resume, destroy and search methods check for
     * null, but most other methods assume it is set.
     */
    protected SelectiveUploadView selectiveUploadView;
    protected SourcePlugin sourcePlugin;
    protected Controller controller;
    protected TaskExecutor networkTaskExecutor;
    protected Localization localization;
    protected Configuration configuration;
    protected DisplayManager displayManager;
    /**
     * Kept apart from networkTaskExecutor so that thumbnail creation never competes with network
     * work for threads.
     */
    private TaskExecutor taskExecutor;

    public SelectiveUploadScreenController(SelectiveUploadScreen screen, Controller controller, SourcePlugin sourcePlugin) {
        this.screen = screen;
        this.sourcePlugin = sourcePlugin;
        this.controller = controller;
        networkTaskExecutor = controller.getNetworkTaskExecutor();
        localization = controller.getLocalization();
        configuration = controller.getConfiguration();
        displayManager = controller.getDisplayManager();

        // Each SelectiveUploadScreenController require access to a single thumbnail creation thread
        taskExecutor = new TaskExecutor();
        taskExecutor.setMaxThreads(1);
    }

    public void initScreen(boolean firstStartOfScreen) {
        // The widget from the subclass must be a SelectiveUploadView, otherwise this cast throws
        // ClassCastException.
        selectiveUploadView = (SelectiveUploadView) showWidgetPlatform();
    }

    public SelectiveUploadScreen getSelectiveUploadScreen() {
        return screen;
    }

    protected void setSelectiveUploadScreen(SelectiveUploadScreen screen) {
        this.screen = screen;
    }

    public void onPause() {
        if (selectiveUploadView != null) {
            selectiveUploadView.pause();
        }
    }

    public void onResume(Screen screen) {
        // The reference is swapped before the view resumes, so later messages and hideScreen calls
        // reach the resumed screen rather than an older one.
        setSelectiveUploadScreen((SelectiveUploadScreen) screen);
        if (selectiveUploadView != null) {
            selectiveUploadView.resume();
        }
        controller.getDisplayManager().showLastCrouton();
    }

    public void onDestroy() {
        // The screen reference is cleared before the view is destroyed, so an import thread that
        // is still running sees a null screen after this.
        setSelectiveUploadScreen(null);
        if (selectiveUploadView != null) {
            selectiveUploadView.destroy();
        }
    }

    public boolean onSearchPressed() {
        // Returns false if the view was never created, so the platform's default search handling
        // applies.
        return (selectiveUploadView != null) ? selectiveUploadView.getController().onSearchPressed() : false;
    }

    public boolean supportsSearchFilter() {
        // Both the view and its controller may be null here, and either case reports no search
        // filter support.
        return  (selectiveUploadView != null && selectiveUploadView.getController() != null)
                ? selectiveUploadView.getController().supportsSearchFilter()
                : false;
    }

    public void selectAllItems() {
        // initScreen must have run first, because this method, like the delegating methods below,
        // does not check the view for null.
        selectiveUploadView.getController().selectAllItems();
    }

    public void unselectAllItems() {
        selectiveUploadView.getController().unselectAllItems();
    }

    public int countSelectedItems() {
        return selectiveUploadView.getController().getSelectedItemsCount();
    }

    public void cancelFilter() {
        selectiveUploadView.getController().cancelFilter();
    }

    public boolean isFilteredBySearch() {
        return selectiveUploadView.getController().isFilteredBySearch();
    }

    public void setMultiSelectEnabled(boolean enabled) {
        selectiveUploadView.getController().setMultiSelectEnabled(enabled);
    }

    public void onNewSelectedIllicitItems() {
        // Zero illicit items shows nothing. One item shows the singular message, but only if the
        // item is still found in the excluded table. Two or more show the plural message without
        // any lookup.
        int illicitItemsCount = selectiveUploadView.getController().getSelectedIllicitItemsCount();
        if (illicitItemsCount == 1) {
            Vector<Long> items = selectiveUploadView.getController().getSelectedIllicitItemsIds();
            if (!items.isEmpty()) {
                Long itemId = items.firstElement();
                Table excludedMetadata = sourcePlugin.getExcludedMetadataTable();
                Tuple item = MediaMetadataUtils.retrieveItemTuple(itemId, excludedMetadata);
                if (item != null) {
                    String message = localization.getLanguageWithSource("illicit_item_share_error_long", sourcePlugin.getTag());
                    controller.getDisplayManager().showMessage(screen, message);
                }
            }
        } else if (illicitItemsCount > 1) {
            String message = localization.getLanguageWithSource("illicit_items_share_error_long", sourcePlugin.getTag());
            controller.getDisplayManager().showMessage(screen, message);
        }
    }

    /**
     * Runs on the caller's thread. It reads the selection and the sizes synchronously, and the
     * import itself happens later on an ImportItemsThread started by whichever task runs.
     */
    public void uploadSelectedItems() {

        BandwidthSaverController bandwidthSaverController = controller.getBandwidthSaverController();

        // Get the list of selected items
        Collection<Long> originalVector = selectiveUploadView.getController().getSelectedItemsIds();
        final Vector<Long> itemsIds = new Vector<Long>(originalVector.size());
        // Reverse the order of the original vector
        itemsIds.setSize(originalVector.size());
        // Fills the vector from the end backward. For example, selected ids [a, b, c] give index
        // 3, then a goes to slot 2, b to slot 1 and c to slot 0, which yields [c, b, a].
        int index = itemsIds.size();
        for (Long itemId : originalVector) {
            itemsIds.set(--index, itemId);
        }

        // Stays 0 if no item is found or the read fails. In that case transfersItemsBiggerThan
        // returns false for any non-negative size.
        long maxSize = 0;
        // Compute the size of the biggest file
        Table metadata = sourcePlugin.getMetadataTable();
        Table excludedmetadata = sourcePlugin.getExcludedMetadataTable();
        try {
            excludedmetadata.open();

            for (Long itemId : itemsIds) {
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "itemId: " + itemId);
                }

                // Retrieve the properties of the item
                Tuple item = MediaMetadataUtils.retrieveItemTuple(itemId, excludedmetadata);
                // An item may already have moved to the metadata table, so the excluded table is
                // checked first and the metadata table is the fallback.
                if (item == null) {
                    item = MediaMetadataUtils.retrieveItemTuple(itemId, metadata);
                }

                if (item != null) {
                    // Throws if the tuple has no size column. That exception is not an
                    // IOException, so it is not caught here.
                    long size = item.getLongField(item.getColIndexOrThrow("size"));
                    if (size > maxSize) {
                        maxSize = size;
                    }
                }
            }
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Failed to import items", ex);
        } finally {
            try {
                // Errors while closing are swallowed, so a failure here does not stop the
                // bandwidth saver step that follows.
                excludedmetadata.close();
            } catch (IOException ex) {
            }
        }

        // A final copy lets the anonymous task capture the value.
        final long finalMaxSize = maxSize;

        // Starts the upload on a new thread and hides the screen at once, without waiting for the
        // import to finish.
        BandwidthSaverController.ContinueTask startTask = new BandwidthSaverController.ContinueTask() {

            @Override
            public void run() {
                new ImportItemsThread(true, itemsIds).start();

                controller.getDisplayManager().hideScreen(screen);
            }

            @Override
            public boolean transfersItemsBiggerThan(long size) {
                // If size is less than finalMaxSize then return true
                return finalMaxSize > size;
            }
        };

        // Imports the items without uploading them. It reads the current selection again in its
        // original order, not the reversed order used by the start task.
        BandwidthSaverController.CancelTask cancelTask = new BandwidthSaverController.CancelTask() {

            @Override
            public void run() {
                // Retrieve again the items
                Vector<Long> itemsIds = new Vector<Long>(selectiveUploadView.getController().getSelectedItemsIds());

                // Import these items in the background thread (no upload),
                new ImportItemsThread(false, itemsIds).start();

                controller.getDisplayManager().showMessage(screen, localization.getLanguage("upload_will_take_place_upon_next_wifi"));

                controller.getDisplayManager().hideScreen(screen);
            }
        };

        // The bandwidth saver controller receives both tasks, and the choice of which one runs
        // rests with it.
        bandwidthSaverController.performTaskUnderBandwidthSaverControl(screen, startTask,
                cancelTask, false, true, false);
    }

    public boolean onBackPressed() {

        // Let the view controller handle the back press first
        if (!selectiveUploadView.getController().onBackPressed()) {
            displayManager.hideScreen(screen);
        }

        // The back press is always consumed
        return true;
    }

    public boolean areAllItemsFromScreenSelected() {
        // Checks the view controller for null but not the view itself.
        return (selectiveUploadView.getController() == null)? false: selectiveUploadView.getController().areAllItemsSelected();
    }

    public boolean areSomeItemsFromScreenSelected() {
        return (selectiveUploadView.getController() != null)? selectiveUploadView.getController().getSelectedItemsCount() > 0: false;
    }

    /**
     * Creates the task to generate thumbnails to be executed right after the
     * items to add are imported into the specific metadata table.
     *
     * @param metadata the metadata table
     * @param itemToAdd the item to add
     * @param sourcePlugin the source plugin
     * @return the thumnails creation task
     */
    protected abstract CreateThumbnailsTask createThumbnailsTask(Table metadata, Tuple itemToAdd,
                                                                 SourcePlugin sourcePlugin);

    // Generate the widget
    protected abstract Widget showWidgetPlatform();

    /**
     * Each instance imports one batch of ids. Upload and monitor setup follow only when
     * performUpload is true.
     */
    private class ImportItemsThread extends Thread {

        private boolean performUpload;
        private Vector<Long> itemsIds;
        /**
         * Collects the id, name, size and path tuples of uploaded media items, across all query
         * batches, for storage monitoring after the upload.
         */
        private Set<Tuple> itemsToAddMonitor;

        public boolean runOnSeparateThread() {
            return false;
        }

        public ImportItemsThread(boolean performUpload, Vector<Long> itemsIds) {
            this.performUpload = performUpload;
            this.itemsIds = itemsIds;
            itemsToAddMonitor = new HashSet<Tuple>();
        }

        /**
         * If nothing was imported, the original ids are still uploaded. For example, 3 requested
         * ids with 0 imported still upload those 3, as long as performUpload is true.
         */
        @Override
        public void run() {

            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Starting selective upload");
            }

            // Move items to the metadata table
            Vector<Long> itemsIdsToUpload = importItemsToDigitalLife(itemsIds);

            // Upload only if requested
            if (performUpload && (itemsIdsToUpload.size() > 0 || itemsIds.size() > 0)) {

                // Prefer the ids of the imported items, fall back to the
                // original ones if none was imported
                if (itemsIdsToUpload.size() <= 0) {
                    itemsIdsToUpload = itemsIds;
                }
                startItemsUpload(itemsIdsToUpload);
            }
        }

        /**
         * Moves the items IDs from the excluded items metadata table into the
         * metadata table
         *
         * @param itemsIds the items IDs to move store into the metadata table
         */
        private Vector<Long> importItemsToDigitalLife(Vector<Long> itemsIds) {

            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "startItemSelectiveUpload");
            }

            // Holds only the ids that imported successfully, so it can be shorter than the input
            // vector.
            Vector<Long> importedItemsIds = new Vector<Long>();

            Table metadata = sourcePlugin.getMetadataTable();
            Table excludedMetadata = sourcePlugin.getExcludedMetadataTable();
            try {
                metadata.open();
                excludedMetadata.open();

                // An IOException for one item skips only that item. Any other exception goes to
                // the outer catch and stops the remaining items.
                for (Long itemId : itemsIds) {
                    try {
                        Long importedItemId = importItemToDigitalLife(itemId, excludedMetadata, metadata);
                        importedItemsIds.add(importedItemId);
                    } catch (IOException ex) {
                        Log.error(TAG_LOG, "Failed to import item: " + itemId, ex);
                    }
                }
            } catch (Exception ex) {
                Log.error(TAG_LOG, "Failed to import items", ex);
            } finally {
                try {
                    // Each table is closed in its own try block, so a failure closing one still
                    // lets the other close.
                    metadata.close();
                } catch (IOException ex) {
                }
                try {
                    excludedMetadata.close();
                } catch (IOException ex) {
                }
            }
            return importedItemsIds;
        }

        /**
         * Move the item with the given itemId from the excluded items metadata
         * table into the metadata table.
         *
         * @param itemId the item Id of the item to import
         * @return the id of the item imported into the metadata table.
         */
        private Long importItemToDigitalLife(Long itemId, Table excludedMetadata, Table metadata) throws Exception {

            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Importing item into digital life: " + itemId);
            }

            // A missing item raises an IOException, which the caller logs while it moves on to the
            // next id.
            Tuple item = MediaMetadataUtils.retrieveItemTuple(itemId, excludedMetadata);
            if (item == null) {
                throw new IOException("Item not found in excluded metadata table: " + itemId);
            }
            // The row leaves the excluded table before it is inserted into the metadata table, in
            // the same pass.
            excludedMetadata.delete(itemId);

            long now = System.currentTimeMillis();
            // The time of import is stamped as last_modified, using the column index from the
            // metadata table.
            item.setField(metadata.getColIndexOrThrow("last_modified"), now);

            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Item #" + itemId + " entered the user's digital "
                        + "life @ millisecond " + now);
            }

            // If an Offline Folder is configured, associate the item with it
            Folder offlineFolder = getFolders().retrieveOfflineFolder();
            // With no offline folder configured, the item keeps whatever parent folder value it
            // already had.
            if (offlineFolder != null) {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Item " + item.getKey()
                            + " has been associated to the offline folder");
                }
                item.setField(metadata.getColIndexOrThrow("parent_folder_id"),
                        offlineFolder.getId());
            }

            metadata.insert(item);

            // Create the thumbnail for this item
            CreateThumbnailsTask task = createThumbnailsTask(metadata, item, sourcePlugin);
            // The thumbnail task is queued only after the insert, so it can find the row in the
            // metadata table. The executor allows one thread, so these tasks do not run in
            // parallel.
            taskExecutor.scheduleTask(task);

            // The key of the tuple after insertion is what the upload step receives.
            return (Long) item.getKey();
        }

        private Folders getFolders() {
            return controller.getSourcePluginManager().getFoldersSource().getFolders();
        }

        /**
         * Upload all the items with the given itemIds
         *
         * @param itemsIds the items IDs
         */
        private void startItemsUpload(Vector<Long> itemsIds) {

            // Only media sources collect tuples for monitoring, which matches the isMedia check in
            // commit.
            if (sourcePlugin.isMedia()) {
                // Collect the items to monitor once the upload is done
                createParentFoldersForUploadingItems(itemsIds);
            }

            UploadAndNotifyTrigger uploadTrigger = new UploadAndNotifyTrigger(controller);

            UploadAndNotifyTrigger.ActionToPerformAfterUpload action =
                    Objects.requireNonNull(uploadTrigger).new ActionToPerformAfterUpload(sourcePlugin, itemsIds) {
                @Override
                protected void commit() {
                    //add items to monitor
                    if (sourcePlugin.isMedia()) {
                        sourcePlugin.startFileStorageMonitorForItems(itemsToAddMonitor);
                    }
                }
            };

            uploadTrigger.start(action);
        }

        private void createParentFoldersForUploadingItems(Vector<Long> itemsIds) {
            // Queries in batches of at most 100 ids. For example, 250 ids make calls with 100, 100
            // and then 50 ids, where the last call flushes the remainder.
            if (itemsIds.size() > 100) {
                Vector subkeys = new Vector(100);
                Enumeration elements = itemsIds.elements();
                while (elements.hasMoreElements()) {
                    subkeys.add(elements.nextElement());

                    if (subkeys.size() >= 100) {
                        createParentFoldersForUploadingItemsLimited(subkeys);
                        subkeys = new Vector(100);
                    }
                }
                createParentFoldersForUploadingItemsLimited(subkeys);
            } else {
                createParentFoldersForUploadingItemsLimited(itemsIds);
            }
        }

        private void createParentFoldersForUploadingItemsLimited(Vector<Long> itemsIds) {
            Table metadata = sourcePlugin.getMetadataTable();
            QueryResult qr = null;
            try {
                metadata.open();
                // The filter selects rows by the given ids, and the projection limits each row to
                // the four columns that the monitor uses.
                QueryFilter qf = metadata.createQueryFilter(itemsIds);
                qf.setProjection(new String[] {"id", "name", "size", "item_path"});

                qr = metadata.query(qf);
                while (qr.hasMoreElements()) {
                    Tuple tuple = qr.nextElement();
                    itemsToAddMonitor.add(tuple);
                }

            } catch (IOException ex) {
                Log.error(TAG_LOG, "Failed to compute parent folders for uploading items", ex);
            } finally {
                if (qr != null) {
                    // The query result is closed before the table, and both are released even when
                    // the query fails.
                    qr.close();
                }
                try {
                    metadata.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Option menu item IDs (if option menu is supported by the platform)
     */
    public static class ActionBarIds {
        /**
         * Menu item identifiers. Platform code matches on these values, so they must stay
         * distinct.
         */
        public static final int SELECT_ALL = 1;
        public static final int UNSELECT_ALL = 2;
        public static final int CANCEL_ALL = 3;
    }
}
