package com.gallavio.client.controller;

/**
 * Thrown when the server's SAPI version is not known, or cannot be read, so a feature cannot be
 * checked.
 */
public class UnknownSapiVersionException extends Exception {

    /**
     * Carries only a message; no cause is chained.
     */
    public UnknownSapiVersionException(String message) {
        super(message);
    }
}
