/*
 * Stand-in for the SyncML library: the failure of a compressed SyncML session, after which the
 * app retries without compression. The stand-in SyncManager never throws it.
 */
package com.gallavio.syncml.spds;

import com.gallavio.sync.SyncException;

public class CompressedSyncException extends SyncException {

    private static final long serialVersionUID = 1L;

    public CompressedSyncException(String msg) {
        super(400, msg);
    }
}
