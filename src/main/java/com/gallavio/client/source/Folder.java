/*
 * Holds one folder's data, set field by field or read from a server JSON object. The JSON
 * constructor maps keys to fields and folds the "magic" and "offline" flags into the numeric type
 * that isMagicFolder and isOfflineFolder test. It never sets the numeric id or parentId, so both
 * stay 0 until their setters are called. Equality compares only id and name.
 */
package com.gallavio.client.source;

import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;

public class Folder {

    private String name;
    private String guid;
    private String parentGuid;
    /**
     * The numeric id is set only by the first constructor or setId. The JSON "id" value goes into
     * guid instead.
     */
    private long id;
    private long parentId;
    private String deviceName;
    private String status;
    private long lastUpdate;
    private String[] mediaTypes;
    private long type;

    public Folder(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Folder(JSONObject json) {
        name = json.optString("name");
        // A missing key gives an empty string from optString. parentid is the exception, because
        // it is read with an explicit null default.
        guid = json.optString("id");
        deviceName = json.optString("devicename");
        status = json.optString("status");
        // 1 = magic folder, 2 = offline folder, 0 = regular folder
        if(json.optBoolean("magic", false)) {
            type = 1L;
        } else if(json.optBoolean("offline", false)) {
            type = 2L;
        } else {
            type = 0L;
        }
        parentGuid = json.optString("parentid", null);
        // A missing date leaves lastUpdate at 0.
        lastUpdate = json.optLong("date", 0);
        JSONArray mediaTypesArray = json.optJSONArray("mediatypes");
        // When "mediatypes" is absent, mediaTypes stays null rather than becoming an empty array.
        if(mediaTypesArray != null) {
            mediaTypes = new String[mediaTypesArray.length()];
            for(int i = 0; i < mediaTypesArray.length(); ++i) {
                mediaTypes[i] = mediaTypesArray.optString(i);
            }
        }
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getParentGuid() {
        return parentGuid;
    }

    public void setParentGuid(String parentGuid) {
        this.parentGuid = parentGuid;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String[] getMediaTypes() {
        return mediaTypes;
    }

    public void setMediaTypes(String[] mediaTypes) {
        this.mediaTypes = mediaTypes;
    }

    public long getType() {
        return type;
    }

    public void setType(long type) {
        this.type = type;
    }

    public boolean isMagicFolder() {
        return type == 1L;
    }

    public boolean isOfflineFolder() {
        return type == 2L;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    @Override
    public String toString() {
        return "Folder [id=" + id + ", name=" + name + " device= " + deviceName + " ]";
    }

    /**
     * Guid, device and type are ignored, so two folders with id 3 and name "Pics" are equal even
     * if their guids differ. A null name on this folder makes the name comparison throw
     * NullPointerException.
     */
    @Override
    public boolean equals(Object o) {
        boolean r;
        if (o == this) {
            r = true;
        } else if (!(o instanceof Folder)) {
            r = false;
        } else {
            Folder that = (Folder) o;
            if (that.getId() == this.getId() && this.getName().equals(that.getName())) {
                r = true;
            } else {
                r = false;
            }
        }
        return r;
    }
}
