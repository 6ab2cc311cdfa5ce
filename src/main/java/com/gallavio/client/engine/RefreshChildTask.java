package com.gallavio.client.engine;

import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusService;

/**
 * Base class for refresh child tasks that publish each lifecycle step on the BusService as a
 * RefreshChildTaskMessage.
 */
public abstract class RefreshChildTask extends BasicTask {

    private static final String TAG_LOG = RefreshChildTask.class.getSimpleName();

    public RefreshChildTask() {
    }

    /**
     * Overrides the class method and generates a scheduled event
     */
    @Override
    public void onTaskScheduled() {
        // The base class runs first, so the bus event is sent after BasicTask has done its own
        // handling.
        super.onTaskScheduled();

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onTaskScheduled");
        }

        generateScheduledEvent();
    }

    /**
     * Overrides the class method and generates a started event
     */
    @Override
    public void onTaskStarted() {
        super.onTaskStarted();

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onTaskStarted");
        }

        generateStartedEvent();
    }

    /**
     * Overrides the class method and generates a restarted event
     */
    @Override
    public void onTaskRestarted() {
        super.onTaskRestarted();

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onTaskRestarted");
        }

        generateRestartedEvent();
    }

    /**
     * Overrides the class method and generates a completed event
     */
    @Override
    public void onTaskCompleted() {
        super.onTaskCompleted();

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onTaskCompleted");
        }

        generateCompletedEvent();
    }

    /**
     * Generates a scheduled task message
     */
    private void generateScheduledEvent() {
        // If a subclass override returns a message with the wrong code, the default message is
        // sent instead, so subscribers always get the code matching the event.
        RefreshChildTaskMessage message = createScheduledMessage();
        // A null message from an override causes a NullPointerException here.
        if (message.getMessageCode() != RefreshChildTaskMessage.MESSAGE_SCHEDULED) {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Invalid scheduled event message code ["
                        + message.getMessageCode() + "] using default message");
            }
            message = createDefaultScheduledMessage();
        }
        // Exactly one message is sent for each lifecycle event.
        BusService.sendMessage(message);
    }

    /**
     * Generates a started task message
     */
    private void generateStartedEvent() {
        RefreshChildTaskMessage message = createStartedMessage();
        if (message.getMessageCode() != RefreshChildTaskMessage.MESSAGE_STARTED) {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Invalid started event message code ["
                        + message.getMessageCode() + "] using default message");
            }
            message = createDefaultStartedMessage();
        }
        BusService.sendMessage(message);
    }

    /**
     * Generates a restarted task message
     */
    private void generateRestartedEvent() {
        RefreshChildTaskMessage message = createRestartedMessage();
        if (message.getMessageCode() != RefreshChildTaskMessage.MESSAGE_RESTARTED) {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Invalid restarted event message code ["
                        + message.getMessageCode() + "] using default message");
            }
            message = createDefaultRestartedMessage();
        }
        BusService.sendMessage(message);
    }

    /**
     * Generates a completed task message
     */
    private void generateCompletedEvent() {
        RefreshChildTaskMessage message = createCompletedMessage();
        if (message.getMessageCode() != RefreshChildTaskMessage.MESSAGE_COMPLETED) {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Invalid completed event message code ["
                        + message.getMessageCode() + "] using default message");
            }
            message = createDefaultCompletedMessage();
        }
        BusService.sendMessage(message);
    }

    /**
     * Creates a {@link RefreshChildTaskMessage} object representing the scheduled
     * event message. This object will be sent on the message bus and all
     * subscribers will be notified.
     *
     * This default implementation returns a message that wraps this
     * task and the code MESSAGE_SCHEDULED.
     * Subclasses may choose to overrides this method and send extended messages.
     *
     * @return the scheduled message to be sent
     */
    protected RefreshChildTaskMessage createScheduledMessage() {
        // Overrides must return a message with code MESSAGE_SCHEDULED, otherwise it is replaced by
        // the default message.
        return createDefaultScheduledMessage();
    }

    /**
     * Creates a {@link RefreshChildTaskMessage} object representing the started
     * event message. This object will be sent to the message bus and all
     * subscribers will be notified.
     *
     * This default implementation returns a message that wraps this
     * task and the code MESSAGE_STARTED.
     * Subclasses may choose to overrides this method and send extended messages.
     *
     * @return the started message to be sent
     */
    protected RefreshChildTaskMessage createStartedMessage() {
        // Overrides must return a message with code MESSAGE_STARTED, otherwise it is replaced by
        // the default message.
        return createDefaultStartedMessage();
    }

    /**
     * Creates a {@link RefreshChildTaskMessage} object representing the restarted
     * event message. This object will be sent to the message bus and all
     * subscribers will be notified.
     *
     * This default implementation returns a message that wraps this
     * task and the code MESSAGE_RESTARTED.
     * Subclasses may choose to overrides this method and send extended messages.
     *
     * @return the restarted message to be sent
     */
    protected RefreshChildTaskMessage createRestartedMessage() {
        // Overrides must return a message with code MESSAGE_RESTARTED, otherwise it is replaced by
        // the default message.
        return createDefaultRestartedMessage();
    }

    /**
     * Creates a {@link RefreshChildTaskMessage} object representing the completed
     * event message. This object will be sent to the message bus and all
     * subscribers will be notified.
     *
     * This default implementation returns a message that wraps this
     * task and the code MESSAGE_COMPLETED.
     * Subclasses may choose to overrides this method and send extended messages.
     *
     * @return the completed message to be sent
     */
    protected RefreshChildTaskMessage createCompletedMessage() {
        // Overrides must return a message with code MESSAGE_COMPLETED, otherwise it is replaced by
        // the default message.
        return createDefaultCompletedMessage();
    }

    /**
     * Creates a {@link RefreshChildTaskMessage} object representing the scheduled
     * message. This default implementation returns a message that wraps this
     * task and the code MESSAGE_SCHEDULED.
     *
     * @return the scheduled message to be sent
     */
    private RefreshChildTaskMessage createDefaultScheduledMessage() {
        return new RefreshChildTaskMessage(RefreshChildTaskMessage.MESSAGE_SCHEDULED, this);
    }

    /**
     * Creates a {@link RefreshChildTaskMessage} object representing the started
     * message. This default implementation returns a message that wraps this
     * task and the code MESSAGE_STARTED.
     *
     * @return the started message to be sent
     */
    private RefreshChildTaskMessage createDefaultStartedMessage() {
        return new RefreshChildTaskMessage(RefreshChildTaskMessage.MESSAGE_STARTED, this);
    }

    /**
     * Creates a {@link RefreshChildTaskMessage} object representing the restart
     * message. This default implementation returns a message that wraps this
     * task and the code MESSAGE_RESTARTED.
     *
     * @return the restarted message to be sent
     */
    private RefreshChildTaskMessage createDefaultRestartedMessage() {
        return new RefreshChildTaskMessage(RefreshChildTaskMessage.MESSAGE_RESTARTED, this);
    }

    /**
     * Creates a {@link RefreshChildTaskMessage} object representing the completed
     * message. This default implementation returns a message that wraps this
     * task and the code MESSAGE_COMPLETED.
     *
     * @return the completed message to be sent
     */
    private RefreshChildTaskMessage createDefaultCompletedMessage() {
        return new RefreshChildTaskMessage(RefreshChildTaskMessage.MESSAGE_COMPLETED, this);
    }

    /**
     * Returns the boolean value of the belong to sync field
     * @return true if this task belongs to a user sync
     */
    public abstract boolean getBelongToSync();

    /**
     * Returns the {@link SyncSource} of the task
     * @return the {@link SyncSource} of the task
     */
    public abstract SyncSource getSyncSource();

    /**
     * Updates the given {@link GallavioSourceReport} using the task report
     * @param aggregatedReport the {@link GallavioSourceReport} containing the
     *                         aggregated report to update
     */
    public abstract void updateSourceReport(GallavioSourceReport aggregatedReport);

    /**
     *
     * @return true if the task is failed, false otherwise
     */
    public abstract boolean isFailed();

    /**
     *
     * @return true if the task is cancelled, false otherwise
     */
    public abstract boolean isCancelled();

    /**
     *
     * @return  true if the task is failed due to a temporary problem, so it is worth retrying.
     */
    public abstract boolean isFailedForceRetry();
}
