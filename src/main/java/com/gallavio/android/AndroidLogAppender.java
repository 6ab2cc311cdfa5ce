package com.gallavio.android;

import com.gallavio.util.Appender;
import com.gallavio.util.Log;

/**
 * Writes the log entries to Android's logcat.
 */
public class AndroidLogAppender implements Appender {

    private final String logcatTag;

    /**
     * @param logcatTag the logcat tag of every entry; the writer's own tag goes before the message
     */
    public AndroidLogAppender(String logcatTag) {
        this.logcatTag = logcatTag;
    }

    public void writeLogMessage(int level, String tag, String msg, Throwable cause) {
        // The writer's tag becomes a prefix, e.g. tag "Sync" and message "started" give "[Sync]
        // started".
        String message = "[" + tag + "] " + msg;
        switch (level) {
            case Log.ERROR:
                android.util.Log.e(logcatTag, message, cause);
                break;
            case Log.INFO:
                android.util.Log.i(logcatTag, message, cause);
                break;
            case Log.DEBUG:
                android.util.Log.d(logcatTag, message, cause);
                break;
            // Any level other than ERROR, INFO and DEBUG goes out as verbose.
            default:
                android.util.Log.v(logcatTag, message, cause);
                break;
        }
    }
}
