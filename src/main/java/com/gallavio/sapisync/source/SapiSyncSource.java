package com.gallavio.sapisync.source;

import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sync.SyncSource;

/**
 * A source synced by the SapiSyncManager. Implementations extend
 * com.gallavio.sync.client.BaseSyncSource (or TrackableSyncSource).
 */
public interface SapiSyncSource extends SyncSource {

    /**
     * Builds the item for a JSON item received from the server.
     *
     * @param key the local key of the item, null if it is not stored locally
     * @param type the mime type of the source
     * @param state 'N' new or 'U' updated
     * @param parent the parent key, null if none
     * @param json the item as the server lists it
     * @param serverUrl the configured server URL
     */
    public SapiSyncItem createSyncItem(String key, String type, char state, String parent,
                                       JSONObject json, String serverUrl) throws JSONException;

    /**
     * @return the local key of the item with the given server id (guid), or null if there is none
     */
    public String getItemLuid(String guid);

    /**
     * @return the key under which the server lists the items of this source (e.g. "pictures")
     */
    public String getDataTag();

    /**
     * @return true if the items have a content that is uploaded after their metadata
     */
    public boolean exchangesBinaries();
}
