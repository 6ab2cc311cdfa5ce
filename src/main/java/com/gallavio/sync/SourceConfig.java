package com.gallavio.sync;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The settings of one sync source: its name, the mime type of its items, the remote URI of its
 * data on the server, the sync mode and the anchor. serialize/deserialize save and restore all of
 * them, the anchor included.
 */
public class SourceConfig {

    private String name;
    private String type;
    private String remoteUri;
    /**
     * Defaults: encoding "none" and mode 200, which is two-way in SyncManagerI.
     */
    private String encoding = "none";
    private int syncMode = 200;
    private SyncAnchor syncAnchor;

    public SourceConfig(String name, String mimeType, String remoteUri) {
        this.name = name;
        this.type = mimeType;
        this.remoteUri = remoteUri;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getRemoteUri() {
        return remoteUri;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public int getSyncMode() {
        return syncMode;
    }

    public void setSyncMode(int syncMode) {
        this.syncMode = syncMode;
    }

    public SyncAnchor getSyncAnchor() {
        return syncAnchor;
    }

    public void setSyncAnchor(SyncAnchor syncAnchor) {
        this.syncAnchor = syncAnchor;
    }

    public void serialize(DataOutputStream out) throws IOException {
        // deserialize reads the fields in this same order, so the two must change together.
        out.writeUTF(name);
        out.writeUTF(type);
        out.writeUTF(remoteUri);
        out.writeUTF(encoding);
        out.writeInt(syncMode);
        // The flag lets deserialize know whether anchor bytes follow.
        out.writeBoolean(syncAnchor != null);
        if (syncAnchor != null) {
            syncAnchor.serialize(out);
        }
    }

    /**
     * Reads what serialize wrote. The anchor values are read into the anchor already set.
     */
    public void deserialize(DataInputStream in) throws IOException {
        name = in.readUTF();
        type = in.readUTF();
        remoteUri = in.readUTF();
        encoding = in.readUTF();
        syncMode = in.readInt();
        if (in.readBoolean()) {
            // The anchor type is not saved, so the bytes can only go into an anchor set
            // beforehand. Without one, they cannot be read and the stream is left mid-record.
            if (syncAnchor == null) {
                throw new IOException("No anchor to restore the saved one into");
            }
            syncAnchor.deserialize(in);
        }
    }
}
