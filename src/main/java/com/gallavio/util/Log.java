package com.gallavio.util;

/**
 * The application log. It has one global level and one appender; an entry is written only when
 * its level is not above the global one. Logging never throws.
 */
public class Log {

    /**
     * A lower value is more severe. An entry passes when its level is at or below the global one,
     * so TRACE (3) lets every entry through.
     */
    public static final int ERROR = 0;
    public static final int INFO  = 1;
    public static final int DEBUG = 2;
    public static final int TRACE = 3;

    private static volatile Appender appender;
    /**
     * Until initLog is called only ERROR entries pass, and with no appender nothing is written.
     */
    private static volatile int level = ERROR;

    private Log() {
    }

    /**
     * Installs the appender that receives every entry, and the global level.
     */
    public static void initLog(Appender newAppender, int newLevel) {
        appender = newAppender;
        level = newLevel;
    }

    public static Appender getAppender() {
        return appender;
    }

    public static int getLogLevel() {
        return level;
    }

    public static boolean isLoggable(int l) {
        return l <= level;
    }

    public static void error(String tag, String msg) {
        write(ERROR, tag, msg, null);
    }

    public static void error(String tag, String msg, Throwable t) {
        write(ERROR, tag, msg, t);
    }

    public static void info(String tag, String msg) {
        write(INFO, tag, msg, null);
    }

    public static void info(String tag, String msg, Throwable t) {
        write(INFO, tag, msg, t);
    }

    public static void debug(String tag, String msg) {
        write(DEBUG, tag, msg, null);
    }

    public static void trace(String tag, String msg) {
        write(TRACE, tag, msg, null);
    }

    private static void write(int l, String tag, String msg, Throwable t) {
        // Read once, so a concurrent initLog cannot make it null between the check and the call.
        Appender a = appender;
        if (a == null || !isLoggable(l)) {
            return;
        }
        try {
            a.writeLogMessage(l, tag, msg, t);
        } catch (Throwable ignored) {
            // Logging must never break the caller
        }
    }
}
