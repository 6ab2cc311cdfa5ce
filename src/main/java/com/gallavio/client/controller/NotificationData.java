package com.gallavio.client.controller;

/**
 * Describes a notification of the operating system's status bar. Ids are the NOTIFICATION_ID_*
 * constants of NotificationController; a notification with an id replaces the earlier one.
 */
public class NotificationData {

    private final int id;
    private final int priority;
    private final String ticker;
    private final String title;
    private final String message;
    private final Object extra;
    /**
     * Defaults to true, so a notification stays until removed unless setPersistent(false) is
     * called; it is the only field set after construction.
     */
    private boolean persistent = true;

    private NotificationData(int id, int priority, String ticker, String title, String message, Object extra) {
        this.id = id;
        this.priority = priority;
        this.ticker = ticker;
        this.title = title;
        this.message = message;
        this.extra = extra;
    }

    public static class Factory {

        /**
         * The only way to build an instance, since the constructor is private; persistence is set
         * afterwards on the returned object.
         */
        public static NotificationData create(int id, int priority, String ticker, String title,
                String message, Object extra) {
            return new NotificationData(id, priority, ticker, title, message, extra);
        }
    }

    /**
     * A persistent notification (the default) stays until the app removes it; another one is
     * cleared when the user taps it.
     *
     * @return this notification
     */
    public NotificationData setPersistent(boolean persistent) {
        this.persistent = persistent;
        // Returns this so the call can be chained onto Factory.create.
        return this;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public int getId() {
        return id;
    }

    public int getPriority() {
        return priority;
    }

    public String getTicker() {
        return ticker;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public Object getExtra() {
        return extra;
    }
}
