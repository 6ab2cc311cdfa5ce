package com.gallavio.sapisync.source;

import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sync.SyncItem;

import java.io.IOException;
import java.io.InputStream;

/**
 * An item of a SapiSyncSource. The guid is the server id of the item, null until the server
 * knows it: the SapiSyncManager sets it on the items it receives, and a source sets it on the
 * updated and deleted items it sends.
 */
public abstract class SapiSyncItem extends SyncItem {

    /**
     * Null until the server has given the item an id. Updated and deleted items need it set before
     * they are sent.
     */
    private String guid = null;

    public SapiSyncItem(String key, String type, char state, String parent) {
        super(key, type, state, parent);
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    /**
     * @return the size of the content of the item in bytes
     */
    public abstract long getContentSize();

    /**
     * @return the time of the last change of the item (ms)
     */
    public abstract long getLastModified();

    public abstract String getName();

    /**
     * @return the fields to save on the server for this item (without its id), or null if the
     * item is never sent. This base returns null.
     */
    public JSONObject getMetadataJSON() throws JSONException {
        // Sources whose items are sent override this. The returned object must not contain the id.
        return null;
    }

    /**
     * @return the content to upload after the metadata, or null if there is none to upload in
     * the sync session. This base returns null.
     */
    public InputStream getInputStream() throws IOException {
        return null;
    }
}
