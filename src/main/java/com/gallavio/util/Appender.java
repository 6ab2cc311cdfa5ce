package com.gallavio.util;

/**
 * A destination of the log entries written through {@link Log}.
 */
public interface Appender {

    /**
     * Writes one log entry.
     *
     * @param level one of Log.ERROR, Log.INFO, Log.DEBUG, Log.TRACE
     * @param tag the tag of the writer
     * @param message the message
     * @param cause the throwable to report with the message, or null
     */
    public void writeLogMessage(int level, String tag, String message, Throwable cause);
}
