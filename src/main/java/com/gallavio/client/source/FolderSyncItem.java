/*
 * Carries one folder received from the server. It parses the JSON payload into a Folder at
 * construction and serves the name and last-modified time from that Folder, while the content size
 * is always 0.
 */
package com.gallavio.client.source;

import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.source.SapiSyncItem;

public class FolderSyncItem extends SapiSyncItem {

    private Folder folder = null;

    public FolderSyncItem(
        String key, String type, char state, String parent, JSONObject jsonObject, String serverUrl
    ) throws JSONException {
        super(key, type, state, parent);
        folder = new Folder(jsonObject);
    }

    public Folder getFolder() {
        return folder;
    }

    public long getContentSize() {
        return 0;
    }

    public long getLastModified() {
        return folder != null ? folder.getLastUpdate() : -1;
    }

    public String getName() {
        return folder != null ? folder.getName() : "";
    }
}
