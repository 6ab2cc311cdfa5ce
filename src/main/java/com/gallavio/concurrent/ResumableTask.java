package com.gallavio.concurrent;

/**
 * This interface represents a task that can be suspended and then resumed. The
 * role of the resumable tasks is to give the chance to the caller to suspend
 * and resume the task. How such operations are implemented is left to the
 * implementation.
 */
public interface ResumableTask extends Task {

    /**
     * Suspend the task.
     * @return true if the task was suspended correctly, false if not
     */
    public boolean suspend();

    /**
     * Resume the task that was suspended
     */
    public void resume();

}
