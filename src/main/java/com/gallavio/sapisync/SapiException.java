package com.gallavio.sapisync;

/**
 * A failed SAPI call. The code is the SAPI error code of the server (e.g. "MED-1007"),
 * "HTTP-<status>" for an HTTP failure, or one of the codes of the shared instances below.
 */
public class SapiException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * These instances are created once, when the class loads, so their stack trace is that of the
     * class initialization, not of the throw.
     */
    public static final SapiException SAPI_EXCEPTION_UNKNOWN =
            new SapiException("UNKNOWN", "Unknown SAPI error");
    public static final SapiException SAPI_EXCEPTION_NO_CONNECTION =
            new SapiException("NO_CONNECTION", "Cannot connect to the server");
    public static final SapiException SAPI_EXCEPTION_CALL_NOT_SUPPORTED =
            new SapiException("NOT_SUPPORTED", "The server does not support the call");
    public static final SapiException SAPI_PAYMENT_REQUIRED =
            new SapiException("HTTP-402", "The server requires a payment");

    private final String code;
    /**
     * A plain string shown by toString. getCause does not return it: the Throwable cause stays
     * null.
     */
    private final String cause;

    public SapiException(String code, String message) {
        this(code, message, null);
    }

    public SapiException(String code, String message, String cause) {
        super(message);
        this.code = code;
        this.cause = cause;
    }

    public String getCode() {
        return code;
    }

    public String toString() {
        // E.g. "SapiException HTTP-402: The server requires a payment".
        return "SapiException " + code + ": " + getMessage() + (cause != null ? " (" + cause + ")" : "");
    }
}
