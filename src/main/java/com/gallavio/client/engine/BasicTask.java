package com.gallavio.client.engine;

import com.gallavio.concurrent.Task;

/**
 * Base task that never retries and ignores all lifecycle callbacks; subclasses override what they
 * need.
 */
public abstract class BasicTask implements Task {

    /**
     * By default a task fails (is not rescheduled) if an error occurred.
     */
    public long shallBeRescheduled(int attempt, Throwable t) {
        // A negative value tells the scheduler not to retry.
        return -1;
    }

    public void onTaskScheduled() {
        // By default do nothing
    }

    public void onTaskStarted() {
        // By default do nothing
    }

    public void onTaskRestarted() {
        // By default do nothing
    }

    public void onTaskRescheduled() {
        // By default do nothing
    }

    public void onTaskCompleted() {
        // By default do nothing
    }
}
