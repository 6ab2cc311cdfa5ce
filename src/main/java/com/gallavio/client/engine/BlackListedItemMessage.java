/*
 * Bus message carrying a blacklisted item's metadata tuple and its sync source, so handlers can
 * check the source before reacting.
 */
package com.gallavio.client.engine;

import com.gallavio.storage.Tuple;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.bus.BusMessage;

public class BlackListedItemMessage extends BusMessage {

    private Tuple mItem;
    private SyncSource mSyncSource;
    
    public BlackListedItemMessage(Tuple item, SyncSource syncSource) {
        mItem = item;
        mSyncSource = syncSource;
    }
    
    public Tuple getItem() {
        return mItem;
    }
    
    public SyncSource getSyncSource() {
        return mSyncSource;
    }
}
