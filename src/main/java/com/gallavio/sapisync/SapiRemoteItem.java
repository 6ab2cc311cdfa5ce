/*
 * Holds a remote item's guid and last-update string, which SapiItemStatus reads back as its remote
 * key and last update.
 */
package com.gallavio.sapisync;

/**
 *
 * @ingroup SapiSync
 */
public class SapiRemoteItem {
    
    private String guid;
    private String lastUpdate;
    
    /**
     * Stores both values as given without checks, so a null argument comes back unchanged from its
     * getter.
     */
    public SapiRemoteItem(String guid, String lastUpdate) {
        this.guid = guid;
        this.lastUpdate = lastUpdate;
    }
    
    public String getGuid() {
        return guid;
    }
    
    public String getLastUpdate() {
        return lastUpdate;
    }
    
}
