/*
 * Base for bus messages about a single item task. It carries an error code, the item id and the
 * sync source alongside the message id and parent task given to the parent class.
 */
package com.gallavio.client.engine;

import com.gallavio.sync.SyncSource;

public abstract class ItemTaskMessage extends RefreshChildTaskMessage {
    /**
     * Stays 0 unless setErrorCode is called.
     */
    protected int errorCode;

    protected Long itemId;

    protected SyncSource syncSource;

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setItemId(Long itemId) {
        this.itemId = itemId;
    }

    public void setItemSource(SyncSource syncSource) {
        this.syncSource = syncSource;
    }

    public Long getItemId() {
        return itemId;
    }
    
    public ItemTaskMessage(int id, RefreshChildTask parentTask) {
        super(id, parentTask);
    }
}
