package com.gallavio.client.engine;

/**
 * One entry of the last activity report: how many items of one operation type ("add", "delete"
 * or "update") a source sent to and received from the server during a sync.
 */
public class SyncActivity {

    private final String activityType;
    private final String source;
    private final int sent;
    private final int received;

    /**
     * Every field is final and set only here, so an entry never changes after it is built.
     */
    public SyncActivity(String activityType, String source, int sent, int received) {
        this.activityType = activityType;
        this.source = source;
        this.sent = sent;
        this.received = received;
    }

    public String getActivityType() {
        return activityType;
    }

    public String getSource() {
        return source;
    }

    public int getSent() {
        return sent;
    }

    public int getReceived() {
        return received;
    }
}
