/*
 * Drives the info bar of an OpenItemScreen from an item's transfer state and receives progress
 * updates as a ProgressListener. attachToItem decides the bar state for an item. It first checks
 * for a running download task in the network executor, then for a running upload task on the sync
 * source. If neither runs, it reads the item's stored upload and sync status columns together with
 * connectivity and bandwidth-saver settings. When a task is found, this object registers as
 * listener on that task's ProgressNotifier and detaches from the previous one. All screen updates
 * go through infoBarLock and are dropped while no screen is set. The onDownload and onUpload
 * callbacks set the final state after a transfer ends.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.ItemDownloadTask;
import com.gallavio.client.engine.ItemDownloadToGalleryTask;
import com.gallavio.client.engine.ItemUploadTask;
import com.gallavio.client.engine.Progress;
import com.gallavio.client.engine.ProgressListener;
import com.gallavio.client.engine.ProgressNotifier;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.concurrent.Task;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;
import com.gallavio.util.MediaUtils;

/**
 * The InfoBar is displayed in the OpenItemScreen and shows information related
 * to the state of the item. The IntoBar controller handles behaviour of the
 * InfoBar.
 */
public class InfoBarController implements ProgressListener {

    private static final String TAG_LOG = InfoBarController.class.getSimpleName();

    /** OpenItemScreen reference */
    private OpenItemScreen screen;

    /** Object locking entering a section of code synchronized on the infoBarLock */
    private final Object infoBarLock = new Object();

    /** Current progress notifier, if any */
    private ProgressNotifier currentProgressNotifier;

    /**
     * Its sync source is cast to GallavioMediaSyncSource in attachToItem, so it must be of that
     * type.
     */
    private SourcePlugin sourcePlugin;

    /**
     * Cached from the controller at construction and used by attachToItem to choose between the
     * no-space, wifi and network states.
     */
    private Controller controller;
    private Configuration configuration;
    private Customization customization;
    private Localization localization;

    public InfoBarController(SourcePlugin sourcePlugin, Controller controller) {
        this.sourcePlugin = sourcePlugin;
        this.controller = controller;
        this.configuration = controller.getConfiguration();
        this.customization = controller.getCustomization();
        this.localization = controller.getLocalization();
    }
    /**
     * Initializes the item info bar
     */
    public void setInfoScreen(OpenItemScreen screen) {
        // Until a screen is set, and whenever it is set to null, every progress, visibility and
        // state update is silently dropped; the lock orders swapping the screen against those
        // updates.
        synchronized (infoBarLock) {
            this.screen = screen;
        }
    }

    /**
     * Receives progress notifications.
     */
    @Override
    public synchronized void notifyProgress(Progress progress) {
        // Invoked by whichever ProgressNotifier last registered this object in
        // attachToProgressNotifier; it forwards the progress to the screen under infoBarLock.
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Progress notified: " + progress);
        }
        setOpenItemProgress(progress);
    }

    /**
     * Attachs the info bar to the given item. This method checks whether an
     * upload or download operation is ongoing and sets the bar accordingly.
     */
    public void attachToItem(Tuple item, boolean isDownloading) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "attachToItem");
        }
        // When isDownloading is true, the bar keeps its current visibility until a notifier
        // attaches or a later call hides it.
        if(!isDownloading) {
            // Reset the progress bar immediately to avoid showing the last
            // progress saved for the previous item
            setProgressBarVisible(false);
        }
        // Connectivity is sampled once per call; a running task is attached only while connected,
        // otherwise the decision falls through to the stored status columns.
        NetworkStatus networkStatus = PlatformFactory.createNetworkStatus();
        boolean isConnected = networkStatus.isConnected();
        GallavioMediaSyncSource ssource = (GallavioMediaSyncSource)sourcePlugin.getSyncSource();
        // Check whether a download is in progress
        ItemDownloadTask dt = findItemDownloadTask((Long)item.getKey(), ssource);
        if (dt != null && isConnected) {
            //
            // We are downloading the item
            //
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Item download pending, attaching to it");
            }
            // Attaching first makes the progress bar visible before the DOWNLOADING state is
            // shown.
            attachToProgressNotifier(dt);
            setOpenItemState(OpenItemScreen.OpenItemState.DOWNLOADING);
        } else {
            // Check whether an upload is in progress
            ItemUploadTask ut = ssource.getRunningUploadTaskForItem(item);
            if (ut != null && isConnected)  {
                //
                // Upload pending for the item, handle it
                //
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Item upload pending, attaching to it");
                }
                attachToProgressNotifier(ut);
                setOpenItemState(OpenItemScreen.OpenItemState.UPLOADING);
            } else {
                // getColIndexOrThrow throws if the column is absent. A null status, like the
                // values 2 and 6, takes the uploaded branch further down.
                Long uploadStatus = item.getLongFieldOrNullIfUndefined(
                    item.getColIndexOrThrow("upload_content_status"));
                if(uploadStatus != null &&
                        uploadStatus.longValue() != 2L &&
                        uploadStatus.longValue() != 6L) {
                    //
                    // The item is not uploaded
                    //
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Item is not uploaded");
                    }
                    Long syncStatus = item.getLongFieldOrNullIfUndefined(
                        item.getColIndexOrThrow("sync_status"));
                    // The sync status is tested before connectivity, so the no-space state wins
                    // even when offline.
                    if(syncStatus != null && syncStatus.longValue() == 2L) {
                        //
                        // Upload failed because of no space on server. Show that
                        //
                        if (configuration.getSubscriptionsEnabled() &&
                                customization.isSubscriptionButtonAvailable()) {
                            // The subscription variant is chosen only when subscriptions are
                            // enabled in the configuration and the customization offers the
                            // button.
                            setOpenItemState(OpenItemScreen.OpenItemState
                                    .NOT_ENOUGH_SPACE_SUBS_ENABLED);
                        } else {
                            setOpenItemState(OpenItemScreen.OpenItemState
                                    .NOT_ENOUGH_SPACE);
                        }
                    } else {
                        boolean wifiConnected = networkStatus.isWiFiConnected();
                        if(!wifiConnected) {
                            //
                            // There is no wifi connection
                            //
                            int bwsStatus = configuration.getBandwidthSaverStatus();
                            long bwsMaxSize = customization.getMaxAllowedFileSizeThresholdForBWS();
                            boolean bwsLargeItems = configuration.getBandidthSaverLargeItemCheckBoxStatus();
                            long itemSize = item.getLongField(item.getColIndexOrThrow("size"));

                            // Only a bandwidth-saver status of 1 counts as wifi-only.
                            boolean isWifiOnly = bwsStatus == 1 ? true : false;
                            boolean isLargeItem = itemSize > bwsMaxSize;
                            // Because && binds tighter, this reads isWifiOnly || (bwsLargeItems &&
                            // isLargeItem). With status 0, the checkbox on, and size 30000000
                            // against a threshold of 20000000, it is true. With the checkbox off
                            // it is false, and the network check follows.
                            boolean cannotUploadDueToPendingWifi =
                                    isWifiOnly || bwsLargeItems && isLargeItem ? true : false;
                            if(cannotUploadDueToPendingWifi) {
                                setOpenItemState(OpenItemScreen.OpenItemState.NEED_WIFI_TO_UPLOAD);
                            } else if(!isConnected) {
                                setOpenItemState(OpenItemScreen.OpenItemState.NEED_NETWORK_TO_UPLOAD);
                            }
                        } else {
                            //
                            // Wifi connected, item waiting to be uploaded showed as being uploaded
                            //
                            setOpenItemState(OpenItemScreen.OpenItemState.UPLOADING);
                        }
                    }
                } else {
                    //
                    // The item is uploaded
                    //

                    String itemPath = item.getStringField(item.getColIndexOrThrow("item_path"));
                    // The uploaded branch shows progress if the display manager reports a
                    // download, REMOTE_ITEM if the local file is missing, and DEFAULT_STATE
                    // otherwise.
                    MediaUtils mediaUtils = controller.getMediaUtils();
                    OpenItemScreen.OpenItemState state = OpenItemScreen.OpenItemState.DEFAULT_STATE;
                    // Check whether a download is in progress
                    if (controller.getDisplayManager().isItemDownloading(sourcePlugin.getSyncSource().getSourceUri(), (Long)item.getKey())) {
                        // The item is downloading, show the progress now
                        state = OpenItemScreen.OpenItemState.DOWNLOADING;
                        // The previous notifier stops calling this listener, but
                        // currentProgressNotifier still refers to it, so a later attach compares
                        // against it.
                        if(currentProgressNotifier != null) {
                            currentProgressNotifier.setProgressListener(null);
                        }
                    } else if (!mediaUtils.itemExists(itemPath)) {
                        state = OpenItemScreen.OpenItemState.REMOTE_ITEM;
                    }
                    setOpenItemState(state);
                }
            }
        }
    }

    /**
     * Scans every executor task, considers only ItemDownloadToGalleryTask, and returns the first
     * match. The item id is compared with equals, but the sync source is compared by reference, so
     * an equal but distinct source instance does not match. Returns null when nothing matches.
     */
    private ItemDownloadTask findItemDownloadTask(Long itemId, SyncSource syncSource) {
        for (Task t: controller.getNetworkTaskExecutor().getTasks()) {
            if (t instanceof ItemDownloadToGalleryTask) {
                ItemDownloadToGalleryTask task = (ItemDownloadToGalleryTask)t;
                if (itemId.equals(task.getItemId()) && task.getSyncSource() == syncSource) {
                    return task;
                }
            }
        }
        return null;
    }

    private void attachToProgressNotifier(ProgressNotifier pn) {
        // Re-attaching the same notifier keeps its listener; a different previous notifier is
        // detached so its progress no longer reaches this bar.
        if(currentProgressNotifier != null && currentProgressNotifier != pn) {
            currentProgressNotifier.setProgressListener(null);
        }
        setProgressBarVisible(true);
        // The listener is registered last, after the bar is made visible, so the first forwarded
        // progress lands on a visible bar.
        currentProgressNotifier = pn;
        currentProgressNotifier.setProgressListener(this);
    }

    /**
     * Public so callers outside attachToItem can toggle the bar; it does nothing when no screen is
     * set.
     */
    public void setProgressBarVisible(boolean visible) {
        synchronized (infoBarLock) {
            if (screen != null) {
                screen.setProgressBarVisible(visible);
            }
        }
    }

    private void setOpenItemProgress(Progress progress) {
        synchronized (infoBarLock) {
            if (screen != null) {
                screen.setOpenItemProgress(progress);
            }
        }
    }

    public void onDownloadSuccess(boolean removeMessage) {
        // With removeMessage false, the current state message stays and only the progress bar is
        // hidden.
        if (removeMessage) {
            setOpenItemState(OpenItemScreen.OpenItemState.DEFAULT_STATE);
        }
        setProgressBarVisible(false);
    }

    public void onDownloadError() {
        setOpenItemState(OpenItemScreen.OpenItemState.REMOTE_ITEM);
    }

    public void onUploadSuccess() {
        setOpenItemState(OpenItemScreen.OpenItemState.DEFAULT_STATE);
    }

    public void onUploadError() {
        // An upload error resets the bar to DEFAULT_STATE exactly as success does, so no error
        // state is shown here.
        setOpenItemState(OpenItemScreen.OpenItemState.DEFAULT_STATE);
    }

    private void setOpenItemState(OpenItemScreen.OpenItemState barState) {
        synchronized (infoBarLock) {
            if (screen != null) {
                screen.setOpenItemState(barState);
            }
        }
    }
}
