/*
 * Stand-in for the SyncML library: the anchor of a SyncML source (time of its last sync, 0 for
 * none). This program has no SyncML source, so none is ever created with a value.
 */
package com.gallavio.syncml.spds;

import com.gallavio.sync.SyncAnchor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SyncMLAnchor implements SyncAnchor {

    private long last = 0;

    public SyncMLAnchor() {
    }

    public long getLast() {
        return last;
    }

    public void reset() {
        last = 0;
    }

    public void serialize(DataOutputStream out) throws IOException {
        out.writeLong(last);
    }

    public void deserialize(DataInputStream in) throws IOException {
        last = in.readLong();
    }
}
