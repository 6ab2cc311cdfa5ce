package com.gallavio.client.engine;

/**
 * Interface for a generic repeat schedule strategy for repeatable tasks
 */
public interface RescheduleStrategy {

    // Constant indicating that the task has not to be rescheduled
    public static final long NO_RESCHEDULE = -1;

    /**
     * Delay until the next attempt for the given attempt number.
     */
    public long computeNextRescheduleDelay(int attemptNumber);
    //If return -1 the task shall not be repeated
    public long computeNextRescheduleTime(int attemptNumber);

}
