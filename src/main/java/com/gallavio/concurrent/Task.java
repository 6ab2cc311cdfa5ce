package com.gallavio.concurrent;

/**
 * A task is identified by getId and driven through the lifecycle callbacks; after a run,
 * shallBeRescheduled decides between onTaskRescheduled and onTaskCompleted.
 */
public interface Task {

    /**
     * Returns the unique id of this task. It's a responsibility of the
     * implementation to generate it.
     */
    public String getId();
    
    /**
     * The job the task has to do
     */
    public void run();

    /**
     * Called when the task is scheduled and before it runs.
     * The task can be not-yet started or could have been stopped
     */
    public void onTaskScheduled();

    /**
     * Called when the task starts
     */
    public void onTaskStarted();

    /**
     * Called when the task is completed. This method is called also if the
     * task throws an exception. If the task is rescheduled (because shallBeRescheduled())
     * returns a value > 0 onTaskCompleted will never be called.
     */
    public void onTaskCompleted();

    /**
     * Called right before the task is rescheduled for re-execution
     */
    public void onTaskRescheduled();

    /**
     * Called when the task is restarted after being rescheduled
     */
    public void onTaskRestarted();


    /**
     * Called to establish if the task shall be rescheduled or not. This method
     * allows the task to decide whether it should be rerun or not. This can be
     * useful for cases where the task can generate an exception under specific
     * circumstances for which the job shall be rescheduled.
     *
     * @param executionCount the number of times the task has been executed
     * @param t the throwable thrown by the task. null if no throwable was
     *        thrown
     *
     * @return a value greater than 0 if the task must be rescheduled, 0 (zero)
     *         if the task shall not be rescheduled.
     */
    public long shallBeRescheduled(int executionCount, Throwable t);

}
