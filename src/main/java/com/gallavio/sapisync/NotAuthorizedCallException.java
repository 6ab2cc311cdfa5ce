package com.gallavio.sapisync;

import java.io.IOException;

/**
 * The exception that is thrown when the user credentials or the session info
 * are not valid.
 *
 */
public class NotAuthorizedCallException extends IOException{
    
    /** This is used just to avoid warnings in compilation*/
    private static final long serialVersionUID = 1L;
    
    public enum NotAuthorizedReason {
        INVALID_USERNAME_AND_PASSWORD,
        INVALID_SESSION,
        DISABLED_USER,
        UNKNOWN
    }
    
    private NotAuthorizedReason reason = null;    
    
    /**
     * No message is passed to the superclass, so getMessage gives null. Reason may be null and is
     * returned as given.
     */
    public NotAuthorizedCallException(NotAuthorizedReason reason) {
        this.reason = reason;
    }
    
    public NotAuthorizedReason getReason() {
        return reason;
    }
}
