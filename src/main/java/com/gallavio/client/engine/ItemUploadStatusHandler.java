/*
 * Base for reactions to a particular item upload status. The caller fills in the metadata table,
 * the excluded-metadata table and the sync source, as ItemUploadStatusManager does before each
 * call, and subclasses read them back through the getters inside handleItemUploadStatus.
 */
package com.gallavio.client.engine;

import com.gallavio.storage.Table;
import com.gallavio.sync.SyncSource;

public abstract class ItemUploadStatusHandler {

    private Table mMetadata;
    private Table mExcludedMetadata;
    private SyncSource mSyncSource;

    public void setMetadata(Table metadata) {
        mMetadata = metadata;
    }

    public Table getMetadata() {
        return mMetadata;
    }

    public void setExcludedMetadata(Table excludedMetadata) {
        mExcludedMetadata = excludedMetadata;
    }

    public Table getExcludedMetadata() {
        return mExcludedMetadata;
    }

    public void setSyncSource(SyncSource syncSource) {
        mSyncSource = syncSource;
    }

    public SyncSource getSyncSource() {
        return mSyncSource;
    }

    /**
     * Called after the setters. Implementations look the item up in getMetadata and act on the
     * given status.
     */
    public abstract void handleItemUploadStatus(Long itemId, long uploadStatus);
}
