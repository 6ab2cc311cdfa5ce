package com.gallavio.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An appender that passes every log entry to each of its children, in the order they were added.
 */
public class MultipleAppender implements Appender {

    /**
     * Copy-on-write lets writeLogMessage iterate while children are added or removed. Each loop
     * sees the list as it was when the loop began.
     */
    private final List<Appender> appenders = new CopyOnWriteArrayList<Appender>();

    public MultipleAppender() {
    }

    public void addAppender(Appender appender) {
        appenders.add(appender);
    }

    public boolean removeAppender(Appender appender) {
        return appenders.remove(appender);
    }

    /**
     * Returns the children. The list may be iterated while others are added or removed.
     */
    public Iterable<Appender> getAppenders() {
        return appenders;
    }

    public void writeLogMessage(int level, String tag, String message, Throwable cause) {
        // A child that throws ends the loop, so the children after it do not get that entry.
        for (Appender appender : appenders) {
            appender.writeLogMessage(level, tag, message, cause);
        }
    }
}
