package com.gallavio.client.source;

import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.source.MediaJSONObject;
import com.gallavio.sapisync.source.SapiSyncItem;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A media item exchanged with the server, described by its MediaJSONObject. An item sent by the
 * client may also carry the local file whose content is uploaded after its metadata.
 */
public class MediaSyncItem extends SapiSyncItem {

    private MediaJSONObject mediaJSONObject;

    /**
     * The local file with the content to upload, null if there is none.
     */
    private String contentPath = null;

    public MediaSyncItem(String key, String mimeType, char state, String parent, MediaJSONObject json) {
        super(key, mimeType, state, parent);
        this.mediaJSONObject = json;
    }

    public MediaJSONObject getMediaJSONObject() {
        return mediaJSONObject;
    }

    void setContentPath(String contentPath) {
        this.contentPath = contentPath;
    }

    /**
     * @return true if the item carries a content to upload
     */
    boolean hasContent() {
        return contentPath != null;
    }

    public long getContentSize() {
        // A negative size is reported as 0, so callers never see a negative content length.
        return Math.max(mediaJSONObject.getSize(), 0);
    }

    /**
     * @return the last modification date of the item, or the server time of its last change when
     * the item has none
     */
    public long getLastModified() {
        long lastModified = mediaJSONObject.getLastModifiedDate();
        // Any negative value counts as no modification date; for example -1 falls back to the
        // server date.
        return lastModified >= 0 ? lastModified : mediaJSONObject.getDate();
    }

    public String getName() {
        return mediaJSONObject.getName();
    }

    public JSONObject getMetadataJSON() throws JSONException {
        return mediaJSONObject.toJSONObject();
    }

    public InputStream getInputStream() throws IOException {
        // Each call opens a new stream that the caller must close; null when the item has no
        // content.
        return contentPath != null ? new FileInputStream(contentPath) : null;
    }
}
