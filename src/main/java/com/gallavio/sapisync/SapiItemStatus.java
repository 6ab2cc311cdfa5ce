package com.gallavio.sapisync;

import com.gallavio.sync.ItemStatus;
import com.gallavio.sync.SyncItem;

/**
 *
 * @ingroup SapiSync
 */
public class SapiItemStatus extends ItemStatus {
    
    private SyncItem syncItem;
    private SapiRemoteItem remoteItem;
    
    public SapiItemStatus(SyncItem item, int statusCode) {
        // Without a remote item, both remote getters return null.
        this(item, statusCode, null);
    }
    
    public SapiItemStatus(SyncItem item, int statusCode, SapiRemoteItem remoteItem) {
        // The status key is taken from the item, so item must not be null.
        super(item.getKey(), statusCode);
        syncItem = item;
        this.remoteItem = remoteItem;
    }
    
    public SyncItem getSyncItem() {
        return syncItem;
    }
    
    /**
     * @return the last update of the remote item, or null if there is no
     * remote item
     */
    public String getRemoteItemLastUpdate() {
        return (remoteItem != null) ?
            remoteItem.getLastUpdate() : null;
    }
    
    /**
     * @return the guid of the remote item, or null if there is no remote item
     */
    public String getRemoteItemKey() {
        return (remoteItem != null) ?
            remoteItem.getGuid() : null;
    }
    
}
