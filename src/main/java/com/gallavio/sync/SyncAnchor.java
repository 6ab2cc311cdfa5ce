package com.gallavio.sync;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The point a source has reached in its syncs with the server. It is kept in the SourceConfig and
 * saved with it.
 */
public interface SyncAnchor {

    /**
     * Forgets every sync done so far, so that the next sync is a full one.
     */
    public void reset();

    /**
     * These bytes are written inside SourceConfig.serialize, so deserialize must read exactly what
     * this writes.
     */
    public void serialize(DataOutputStream out) throws IOException;

    public void deserialize(DataInputStream in) throws IOException;
}
