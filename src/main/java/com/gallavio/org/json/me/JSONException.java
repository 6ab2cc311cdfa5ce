package com.gallavio.org.json.me;

/**
 * Thrown when JSON text cannot be parsed, or when a value is missing or has the wrong type.
 */
public class JSONException extends Exception {

    /**
     * A checked exception, so every caller of a throwing get, put or parse must catch or declare
     * it.
     */
    public JSONException(String message) {
        super(message);
    }

    public JSONException(String message, Throwable cause) {
        super(message, cause);
    }
}
