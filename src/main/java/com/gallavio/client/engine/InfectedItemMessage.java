package com.gallavio.client.engine;

import com.gallavio.sync.SyncSource;
import com.gallavio.util.bus.BusMessage;

/**
 * A bus message that can be sent by sync sources to indicate that during a sync
 * an infected item has been found
 */
public class InfectedItemMessage extends BusMessage {

    /**
     * The item name may be null or empty, and the source may be null. The handler then uses the
     * generic message.
     */
    protected String itemName;
    protected SyncSource syncSource;

    public InfectedItemMessage(String itemName,  SyncSource syncSource) {
        this.itemName = itemName;
        this.syncSource = syncSource;
    }

    public String getItemName() {
        return itemName;
    }

    public SyncSource getSyncSource() {
        return syncSource;
    }
}
