package com.gallavio.sapisync.source.util;

/**
 * The server refused to resume a download; the HTTP status says why (403: the URL expired).
 */
public class ResumeException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The status of the refusal, for example 200 when the server ignored the range.
     */
    private final int httpError;

    public ResumeException(String msg, int httpError) {
        super(msg);
        this.httpError = httpError;
    }

    public int getHttpError() {
        return httpError;
    }
}
