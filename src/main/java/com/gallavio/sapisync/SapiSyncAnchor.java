package com.gallavio.sapisync;

import com.gallavio.sync.SyncAnchor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The anchor of a SAPI source: server times (ms) up to which the changes have been downloaded
 * from and uploaded to the server. 0 means never.
 */
public class SapiSyncAnchor implements SyncAnchor {

    private long downloadAnchor = 0;
    private long uploadAnchor = 0;

    public SapiSyncAnchor() {
    }

    public long getDownloadAnchor() {
        return downloadAnchor;
    }

    public void setDownloadAnchor(long downloadAnchor) {
        this.downloadAnchor = downloadAnchor;
    }

    public long getUploadAnchor() {
        return uploadAnchor;
    }

    public void setUploadAnchor(long uploadAnchor) {
        this.uploadAnchor = uploadAnchor;
    }

    public void reset() {
        downloadAnchor = 0;
        uploadAnchor = 0;
    }

    public void serialize(DataOutputStream out) throws IOException {
        // The layout is two longs, 16 bytes, download first. deserialize reads them in the same
        // order, so changing either side breaks anchors already stored.
        out.writeLong(downloadAnchor);
        out.writeLong(uploadAnchor);
    }

    public void deserialize(DataInputStream in) throws IOException {
        // readLong throws EOFException when fewer than 8 bytes remain; the download anchor may
        // already be replaced by then.
        downloadAnchor = in.readLong();
        uploadAnchor = in.readLong();
    }

    public String toString() {
        return "SapiSyncAnchor download=" + downloadAnchor + " upload=" + uploadAnchor;
    }
}
