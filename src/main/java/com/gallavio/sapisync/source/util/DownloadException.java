package com.gallavio.sapisync.source.util;

/**
 * A failed download. Codes: 0 transfer failure, 1 cancelled, 2 the local stream cannot be
 * written, otherwise the HTTP status of the server (403: the URL is forbidden or expired).
 */
public class DownloadException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int code;

    /**
     * @param partialLength the number of bytes written before the failure
     */
    public DownloadException(String msg, long partialLength, int code) {
        // The byte count only goes into the message. No getter keeps it.
        super(msg + " (" + partialLength + " bytes written)");
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
