package com.gallavio.sync;

/**
 * A failure of a sync session. Unchecked, so that a manager can throw it through the task code.
 * The code tells the callers how to react, for example 5 cancelled, 6 not supported, 402 payment
 * required, 403 forbidden, 406 network error, 400 any other failure.
 */
public class SyncException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Callers choose how to react from this code, so the values listed above must keep their
     * meaning.
     */
    private final int code;

    public SyncException(int code, String msg) {
        super(msg);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Includes the code, which getMessage alone does not carry.
     */
    public String toString() {
        return "SyncException " + code + ": " + getMessage();
    }
}
