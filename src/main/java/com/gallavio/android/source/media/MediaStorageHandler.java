package com.gallavio.android.source.media;

import android.content.Context;

import com.gallavio.android.services.AutoSyncServiceHandler;
import com.gallavio.android.source.media.file.AndroidFolderObserver;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.scanner.MediaScannerOptions;
import com.gallavio.util.Log;

import java.util.Vector;

/**
 * Android storage handler. It reacts to storage mount events and manages
 * the monitoring of the directories of a media source plugin.<br/>
 * 
 */
public class MediaStorageHandler implements AndroidFolderObserver.FolderCreationListener {

    private static final String TAG_LOG = MediaStorageHandler.class
            .getSimpleName();

    protected MediaSourcePlugin sourcePlugin;
    protected AutoSyncServiceHandler autoSyncServiceHandler;

    public MediaStorageHandler(Context context, MediaSourcePlugin sourcePlugin) {
        this.sourcePlugin = sourcePlugin;
        this.autoSyncServiceHandler = new AutoSyncServiceHandler(context);
    }

    public MediaSourcePlugin getSourcePlugin() {
        return sourcePlugin;
    }

    /**
     * This is called when a storage is mounted. The mounted storage may be
     * any storage, not necessarily the current storage.
     * @param storagePath the directory of the storage that was mounted
     */
    public void mediaMounted(String storagePath) {
        // First of all we make sure we create the private folder
        sourcePlugin.initPrivateDataDirectory();

        // The mounted storage is not necessarily one of the monitored storages.
        // Make sure we need to reset the sync source configuration.
        Vector<String> directories = sourcePlugin.getStoragesToMonitor();
        // Only a mount of a storage the plugin monitors triggers the reset, monitor restart and
        // full scan; other mounts only create the private folder.
        for (String storage : directories) {
            if (storagePath.equals(storage)) {
                // If the default store to directory was null it is set again
                // to the right value using the new current storage.
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "The current media storage is now mounted: " + storage);
                }
                // The configuration is reset before the monitor restarts and the scan starts, so
                // both see the directories of the newly mounted storage.
                resetSourceConfiguration();

                // Also the directory to monitor for incremental sync must be
                // updated using the current storage
                restartFileStorageMonitor();

                // Now we can run a full scan on file system
                MediaScanner scanner = sourcePlugin.getMediaScanner();
                // The scan reads the file system directly and checks metadata integrity, since
                // files may have changed while the storage was unmounted.
                MediaScannerOptions options = new MediaScannerOptions();
                options.scanFromFileSystem = true;
                options.checkMetadataIntegrity = true;
                scanner.scan(options);
            }
        }
    }

    /**
     * Start the file storage monitor for the directories of the source plugin.
     */
    public void startFileStorageMonitor() {
        // With a null or empty directory list nothing is started; the call only logs.
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "startFileStorageMonitor");
        }
        Vector<String> directories = sourcePlugin.getDirectoriesToMonitor();
        startFileStorageMonitorInternal(directories);
    }

    // ------------------------------------ Implementation of
    // FolderCreationListener
    @Override
    public void onFolderCreated(String storagePath) {
    }

    // ------------------------------------ Implementation of
    // FolderCreationListener
    @Override
    public void onFolderDeleted(String storagePath) {
    }

    /**
     * Restart the monitoring of the directories of the source plugin.
     */
    protected void restartFileStorageMonitor() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "restartFileStorageMonitor");
        }
        Vector<String> directories = sourcePlugin.getDirectoriesToMonitor();
        // The same list is stopped and then started again, so no directory ends up registered
        // twice.
        stopFileStorageMonitorInternal(directories);
        startFileStorageMonitorInternal(directories);
    }

    private void startFileStorageMonitorInternal(Vector<String> directories) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "startFileStorageMonitorInternal: " + directories);
        }
        // Null and empty lists are both skipped, so the service is never called with an empty
        // array.
        if ((directories != null && !directories.isEmpty())) {
            String[] monitoredDirectories = new String[directories.size()];
            directories.toArray(monitoredDirectories);
    
            // Directories are registered under the plugin id.
            autoSyncServiceHandler.startMonitoringDirectories(monitoredDirectories,
                                                              sourcePlugin.getId());
        } else {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Ignoring start monitor for empty directory collection");
            }
        }
    }

    private void stopFileStorageMonitorInternal(Vector<String> directories) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "stopFileStorageMonitorInternal: " + directories);
        }
        if ((directories != null && !directories.isEmpty())) {
            String[] monitoredDirectories = new String[directories.size()];
            directories.toArray(monitoredDirectories);
    
            autoSyncServiceHandler.stopMonitoringDirectories(monitoredDirectories);
        } else {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Ignoring start monitor for empty directory collection");
            }
        }
    }

    /**
     * Reset the sync source configuration.
     */
    private void resetSourceConfiguration() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "resetSourceConfiguration");
        }
        // Update filter info:
        // The default store to directory may have changed
        // We update the sync source configuration.
        GallavioMediaSyncSource syncSource = (GallavioMediaSyncSource)sourcePlugin.getSyncSource();
        String defaultStoreToDirectory = sourcePlugin.getDefaultStoreToDirectory();
        // A null directory is logged and the sync source keeps its previous value rather than
        // being cleared.
        if (defaultStoreToDirectory == null) {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Media gallery directory is null");
            }
        } else {
            syncSource.setDefaultStoreToDirectory(defaultStoreToDirectory);
        }

        // The directory monitored for incremental sync may have changed
        Vector<String> directories = sourcePlugin.getDirectoriesToMonitor();
        // A null or empty list leaves the sync source's monitored directories unchanged.
        if (directories == null || directories.size() == 0) {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Monitored directories collection is empty");
            }
        } else {
            syncSource.setMonitoredDirectories(directories);
        }
    }
}
