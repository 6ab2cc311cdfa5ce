/*
 * Downloads a remote item into a gallery directory by reusing the renaming download task. It
 * passes that task the metadata column names for remote URL, local path and dirty flag. The sync
 * source comes from the given plugin. It is rescheduled only after a network error, and it ignores
 * the user storage limit, stopping only when device storage is full.
 */
package com.gallavio.client.engine;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.storage.Table;
import com.gallavio.util.Log;

/**
 * This class overrides RenamingItemDownloadTask to handle the saving of the 
 * downloaded file to a gallery dir.
 */
public class ItemDownloadToGalleryTask extends RenamingItemDownloadTask {

    private static final String TAG_LOG = ItemDownloadToGalleryTask.class.getSimpleName();

    protected final Localization localization;
    protected final SourcePlugin sourcePlugin;
    private final RescheduleStrategy rescheduleStrategy;

    public ItemDownloadToGalleryTask(String sourceUri, String cuid, Long id,
            String targetDir, String tmpDir, Table metadata,
            Localization localization, SourcePlugin sourcePlugin, 
            RescheduleStrategy rescheduleStrategy) {
        // The three strings name the metadata columns that the parent task reads and writes for
        // this item.
        super(sourceUri, cuid, id, targetDir, tmpDir, metadata, 
                "item_remote_url",
                "item_path",
                "item_remote_dirty");
        
        this.localization = localization;
        this.sourcePlugin = sourcePlugin;
        this.rescheduleStrategy = rescheduleStrategy;

        setSyncSource(sourcePlugin.getSyncSource());

    }

    /**
     * @inheritDoc
     */
    @Override
    public long shallBeRescheduled(int retryCount, Throwable exception) {

        long res = -1L;

        // Only a network error leads to a retry. Any other error, or no strategy, returns -1,
        // meaning no reschedule.
        if (rescheduleStrategy != null && lastErrorCode == ItemTask.ERROR_CODE_NETWORK) {
            res = rescheduleStrategy.computeNextRescheduleTime(retryCount);
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "The download task completed with a network error, "
                                    + "reschedule it at " + res);
            }
        }

        return res;
    }


    /**
     * When downloading to gallery the process stops only if the device storage
     * is full. No constraints by user provided limit.
     */
    @Override
    protected boolean stopsDownloadAtStorageLimit() {
        // Returning false disables the user-configured limit, so only a full device stops the
        // download.
        return false;
    }
}
