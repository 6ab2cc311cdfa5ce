package com.gallavio.client.engine;

import com.gallavio.sync.SyncSource;
import com.gallavio.util.bus.BusMessage;

/**
 * Bus message carrying a lifecycle code and the task that produced it; queries are delegated to
 * that live task.
 */
public class RefreshChildTaskMessage extends BusMessage {

    public static final int MESSAGE_SCHEDULED = 0;
    public static final int MESSAGE_STARTED = 1;
    public static final int MESSAGE_RESTARTED = 2;
    public static final int MESSAGE_COMPLETED = 3;

    private RefreshChildTask refreshChildTask;
    private int messageCode;

    /**
     * The code is not checked here; RefreshChildTask checks it before sending.
     */
    public RefreshChildTaskMessage(int code, RefreshChildTask refreshChildTask) {
        this.refreshChildTask = refreshChildTask;
        messageCode = code;
    }

    public RefreshChildTask getRefreshChildTask() {
        return refreshChildTask;
    }

    /**
     * Returns whether the refresh child task belongs to a user sync
     * @return true if the refresh child task belongs to a user sync
     */
    public boolean getBelongToSync() {
        // The value is read from the task at call time, not captured when the message was created.
        return getRefreshChildTask().getBelongToSync();
    }

    /**
     * Returns the {@link SyncSource} of the refresh child task
     * @return the {@link SyncSource} of the refresh child task
     */
    public SyncSource getSyncSource() {
        return getRefreshChildTask().getSyncSource();
    }

    /**
     * Returns the boolean value describing if the task is in a failed state
     * or not.
     * @return true if the task is in a failed state, false otherwise
     */
    public boolean isFailed() {
        // Reflects the task's state when this is called, which may differ from its state when the
        // message was sent.
        return getRefreshChildTask().isFailed();
    }

    /**
     * Returns the boolean value describing if the task was cancelled or not.
     * @return true if the task was cancelled, false otherwise
     */
    public boolean isCancelled() {
        return getRefreshChildTask().isCancelled();
    }

    public int getMessageCode() {
        return messageCode;
    }

    public boolean isScheduledMessage() {
        return getMessageCode() == MESSAGE_SCHEDULED;
    }

    public boolean isStartMessage() {
        return getMessageCode() == MESSAGE_STARTED;
    }

    public boolean isRestartMessage() {
        return getMessageCode() == MESSAGE_RESTARTED;
    }

    public boolean isCompletedMessage() {
        return getMessageCode() == MESSAGE_COMPLETED;
    }
}
