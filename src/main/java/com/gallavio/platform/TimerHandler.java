package com.gallavio.platform;

/**
 * Timers are identified by their Runnable, so cancelling needs the same task instance that was
 * passed to setTimer.
 */
public interface TimerHandler {

    /**
     * Sets a new timer to run a task.
     * 
     * @param delay the delay of the timer in milliseconds.
     * @param task the task to execute when the timer expires
     */
    public void setTimer(long delay, Runnable task);

    /**
     * Cancels a running timer.
     * 
     * @param task the task to cancel.
     */
    public void cancelTimer(Runnable task);

    /**
     * Stops the TimerHandler service. Any timer scheduled will be cancelled.
     */
    public void reset();
}
