package com.gallavio.sync;

/**
 * A failure of a single item: the manager records it for that item and goes on with the session.
 */
public class NonBlockingSyncException extends SyncException {

    private static final long serialVersionUID = 1L;

    /**
     * The code has the meaning listed in SyncException. A catch of SyncException also catches
     * this.
     */
    public NonBlockingSyncException(int code, String msg) {
        super(code, msg);
    }
}
