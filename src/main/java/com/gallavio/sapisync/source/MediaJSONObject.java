package com.gallavio.sapisync.source;

import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;

import java.util.Hashtable;

/**
 * The JSON form of a media item on the server:
 * {"id","name","size","creationdate","modificationdate","lastmodifieddate","mimetype","folder",
 * "date","uploadedsize","uploaded","url","thumbnailurl","previewurl","metadata":{...}}.
 * The client sets the descriptive fields; the server adds id, date, the upload state and the URLs.
 */
public class MediaJSONObject {

    /** The keys of the "metadata" object of audio items */
    private static final String[] METADATA_KEYS = {
        "title", "artist", "album", "genre", "track_number", "duration", "codecname"
    };

    private String guid;
    private String name;
    /**
     * -1 marks an unknown size or date. toJSONObject leaves such fields out, so 0 is still sent.
     */
    private long size = -1;
    private long creationDate = -1;
    private long modificationDate = -1;
    private long lastModifiedDate = -1;
    private String mimetype;
    private String folder;
    private long date = -1;
    private boolean uploaded = false;
    private String url;
    private String thumbnailUrl;
    private String previewUrl;
    private Hashtable<String, String> metadata;

    public MediaJSONObject() {
    }

    /**
     * Reads an item as the server lists it.
     */
    public MediaJSONObject(JSONObject json) throws JSONException {
        // A missing id leaves guid null instead of throwing.
        guid = json.has("id") ? json.getString("id") : null;
        name = json.optString("name", null);
        size = json.optLong("size", -1);
        creationDate = json.optLong("creationdate", -1);
        modificationDate = json.optLong("modificationdate", -1);
        lastModifiedDate = json.optLong("lastmodifieddate", -1);
        mimetype = json.optString("mimetype", null);
        folder = json.optString("folder", null);
        date = json.optLong("date", -1);
        uploaded = json.optBoolean("uploaded", false);
        url = json.optString("url", null);
        thumbnailUrl = json.optString("thumbnailurl", null);
        previewUrl = json.optString("previewurl", null);
        // Only the METADATA_KEYS are kept and other keys are dropped. An item without a metadata
        // object keeps metadata null, not an empty table.
        JSONObject md = json.optJSONObject("metadata");
        if (md != null) {
            metadata = new Hashtable<String, String>();
            for (int i = 0; i < METADATA_KEYS.length; i++) {
                String value = md.optString(METADATA_KEYS[i], null);
                if (value != null) {
                    metadata.put(METADATA_KEYS[i], value);
                }
            }
        }
    }

    /**
     * @return the fields set by the client, to save on the server
     */
    public JSONObject toJSONObject() throws JSONException {
        // Only the client fields are written. The id, date, upload state and URLs set by the
        // server are never sent back.
        JSONObject json = new JSONObject();
        // Unlike the numeric fields, name, mimetype and folder are put without any check.
        json.put("name", name);
        if (size >= 0) {
            json.put("size", size);
        }
        if (creationDate >= 0) {
            json.put("creationdate", creationDate);
        }
        if (modificationDate >= 0) {
            json.put("modificationdate", modificationDate);
        }
        if (lastModifiedDate >= 0) {
            json.put("lastmodifieddate", lastModifiedDate);
        }
        json.put("mimetype", mimetype);
        json.put("folder", folder);
        if (metadata != null) {
            JSONObject md = new JSONObject();
            // The keys come out in Hashtable order, not in METADATA_KEYS order. Every value is a
            // String.
            for (String key : metadata.keySet()) {
                md.put(key, metadata.get(key));
            }
            json.put("metadata", md);
        }
        return json;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setCreationdate(long creationDate) {
        this.creationDate = creationDate;
    }

    public void setModificationDate(long modificationDate) {
        this.modificationDate = modificationDate;
    }

    public void setLastModifiedDate(long lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }

    public void setMimetype(String mimetype) {
        this.mimetype = mimetype;
    }

    /**
     * @param folderGuid the server id of the folder holding the item
     */
    public void setFolder(String folderGuid) {
        this.folder = folderGuid;
    }

    /**
     * @return the server id of the item, null if the server has not given one
     */
    public String getGuid() {
        return guid;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public long getCreationdate() {
        return creationDate;
    }

    public long getModificationDate() {
        return modificationDate;
    }

    public long getLastModifiedDate() {
        return lastModifiedDate;
    }

    public String getMimetype() {
        return mimetype;
    }

    public String getFolder() {
        return folder;
    }

    /**
     * @return the server time of the last change of the item, -1 if unknown
     */
    public long getDate() {
        return date;
    }

    /**
     * @return true if the server holds the whole content
     */
    public boolean isUploaded() {
        return uploaded;
    }

    public String getUrl() {
        return url;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    /**
     * @return the track metadata of an audio item (title, artist, album, genre, track_number,
     * duration in ms, codecname; String values), or null if the item has none
     */
    public Hashtable getMetadata() {
        return metadata;
    }
}
