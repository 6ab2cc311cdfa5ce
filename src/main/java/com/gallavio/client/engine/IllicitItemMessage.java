/*
 * Bus message that carries an illicit item's name and the sync source it came from;
 * IllicitItemMessageHandler reads the name to build a user warning.
 */
package com.gallavio.client.engine;

import com.gallavio.sync.SyncSource;
import com.gallavio.util.bus.BusMessage;

public class IllicitItemMessage extends BusMessage {

    protected String itemName;
    protected SyncSource syncSource;

    public IllicitItemMessage(String itemName,  SyncSource syncSource) {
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
