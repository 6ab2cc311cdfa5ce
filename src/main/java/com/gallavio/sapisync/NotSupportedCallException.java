package com.gallavio.sapisync;

import java.io.IOException;

/**
 * Thrown when the server does not support a SAPI call (it answers 404).
 */
public class NotSupportedCallException extends IOException {

    private static final long serialVersionUID = 1L;

    /**
     * Carries no message; the type alone tells that the call is unsupported. toSapiException turns
     * it into code "HTTP-404".
     */
    public NotSupportedCallException() {
    }
}
