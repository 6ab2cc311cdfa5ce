package com.gallavio.sync;

import com.gallavio.util.bus.BusMessage;

/**
 * Sent on the bus when the server refuses the credentials (401) or the user (403), so that the
 * app can log the user out.
 */
public class InvalidCredentialsMessage extends BusMessage {

    /**
     * The HTTP status, expected to be 401 or 403. Nothing here checks the value.
     */
    private final int error;

    /**
     * @param httpError the HTTP status the server answered with
     */
    public InvalidCredentialsMessage(int httpError) {
        this.error = httpError;
    }

    public int getError() {
        return error;
    }
}
