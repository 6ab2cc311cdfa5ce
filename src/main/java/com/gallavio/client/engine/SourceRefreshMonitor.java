package com.gallavio.client.engine;

import com.gallavio.client.source.SourcePlugin;
import com.gallavio.sync.BasicSyncListener;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import java.util.Vector;

/**
 * The goal of this class is to monitor the progress of a source refresh, 
 * which can be composed by a metadata sync and/or one or more media downloads.
 * The refresh starts as soon as the first task (which can be the metadata sync 
 * or a media download) is started and ends when all the scheduled tasks are completed.
 */
public class SourceRefreshMonitor extends BasicSyncListener implements BusMessageHandler {

    private static final String TAG_LOG = SourceRefreshMonitor.class.getSimpleName();
    
    private SourcePlugin mSourcePlugin;
    
    private final Vector<String> mPendingTasks;
    
    private SourceRefreshStatus mCurrentRefreshStatus;
    
    /**
     * Registers itself on the bus for RefreshChildTaskMessage in the constructor, so messages can
     * arrive before init() is ever called.
     */
    public SourceRefreshMonitor(SourcePlugin sourcePlugin) {
        mSourcePlugin = sourcePlugin;
        mCurrentRefreshStatus = new SourceRefreshStatus(mSourcePlugin);
        mPendingTasks = new Vector<String>();
        BusService.registerMessageHandler(RefreshChildTaskMessage.class, this);
    }

    /**
     * Return true if a refresh has been started since the last init
     */
    public boolean hasStarted() {
        return !mCurrentRefreshStatus.isRefreshIdle();
    }
    
    /**
     * @return true if there is a refresh still running and false otherwise
     */
    public boolean isRunning() {
        return mCurrentRefreshStatus.isRefreshRunning();
    }
    
    /**
     * Reset the refresh status and all the information gathered on any previous
     * refresh.
     */
    public void init() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "init");
        }
        // Only the status is replaced; the pending task ids are kept, so tasks still in flight
        // from an earlier refresh still count toward the next completion.
        mCurrentRefreshStatus = new SourceRefreshStatus(mSourcePlugin);        
    }
    
    private boolean isThereAnyPendingTask() {
        synchronized (mPendingTasks) {
            return !mPendingTasks.isEmpty();
        }
    }
    
    private boolean isPendingTask(RefreshChildTask task) {
        synchronized (mPendingTasks) {
            return mPendingTasks.contains(task.getId());
        }
    }
    
    private boolean addPendingTask(RefreshChildTask task) {
        synchronized (mPendingTasks) {
            return mPendingTasks.add(task.getId());
        }
    }

    private boolean removePendingTask(RefreshChildTask task) {
        synchronized (mPendingTasks) {
            return mPendingTasks.remove(task.getId());
        }
    }
    
    /**
     * Handle different kind of messages like:
     * - ScheduledRefreshMessage
     * - StartRefreshMessage
     * - CompletedRefreshMessage
     * 
     * coming from the bus.
     */
    @Override
    synchronized public void receiveMessage(BusMessage message) {
        // Runs synchronized on the monitor and, with runOnSeparateThread() returning false, its
        // handling of pending tasks and status follows the order in which messages are delivered.
        if(message instanceof RefreshChildTaskMessage) {
            RefreshChildTaskMessage refreshMessage = 
                (RefreshChildTaskMessage) message;
            // Check that this message is for this source
            if (isMessageForThisSource(refreshMessage)) {
                // Check that the task in the message is related to a sync
                if (refreshMessage.getBelongToSync()) {
                    RefreshChildTask refreshTask = refreshMessage.getRefreshChildTask();
                    
                    // A task id already pending ignores further scheduled or start messages, so a
                    // task that is first scheduled and then started is counted once; an id not
                    // pending ignores completed messages, so a stray completion cannot end a
                    // refresh.
                    if (!isPendingTask(refreshTask)) {
                        if (refreshMessage.isScheduledMessage() ||
                                refreshMessage.isStartMessage()) 
                        {
                            refreshChildTaskStarted(refreshTask);
                        }
                    }
                    else {
                        if (refreshMessage.isCompletedMessage()) {
                            refreshChildTaskCompleted(refreshTask);
                        }
                    }
                }
            }            
        }
    }

    public boolean runOnSeparateThread() {
        return false;
    }
    
    /**
     * This method is called when a ScheduledRefreshMessage or a 
     * StartRefreshMessage is received.
     * 
     * @param task the refresh task that is started
     */
    private void refreshChildTaskStarted(RefreshChildTask task) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "refreshChildTaskStarted: " + task);
        }
        
        boolean added = addPendingTask(task);
        
        if (added) {
            mCurrentRefreshStatus.refreshChildTaskStarted(task);
            
            // Only a sync task moves the status to running and sends the started message; media
            // download tasks are tracked but never start the refresh themselves.
            if (task instanceof RefreshSyncChildTask) {                
                String syncType = ((RefreshSyncChildTask)task).getSyncType();
                refreshStarted(syncType);
            }
        }
    }
    
    /**
     * This method is called when a CompletedRefreshMessage is received.
     * 
     * @param task the refresh task that is finished
     */
    private void refreshChildTaskCompleted(RefreshChildTask task) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "refreshChildTaskCompleted: " + task);
        }
        
        boolean removed = removePendingTask(task);
        
        if (removed) {
            mCurrentRefreshStatus.refreshChildTaskCompleted(task);
            //If the queue is empty, the refresh is completed
            if (!isThereAnyPendingTask()) {
                refreshCompleted();
            }
        }    
    }    
    
    private void refreshStarted(String syncType) {        
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "refreshStarted: " + syncType);
        }
        
        // A sync task started, the refresh started
        mCurrentRefreshStatus.refreshStarted(syncType);
                
        // Message type 0: refresh started
        RefreshMessage rm = new RefreshMessage(syncType, mSourcePlugin, RefreshMessage.SOURCE_START);
        BusService.sendMessage(rm);        
    }
    
    private void refreshCompleted() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "refreshCompleted");
        }

        mCurrentRefreshStatus.refreshCompleted();

        // If no source report was stored during the refresh, create an empty one.
        GallavioSourceReport report = mCurrentRefreshStatus.getAndConsumeReport();
        // A report is null when no sync task started this refresh, or when it was already
        // consumed.
        if (report == null) {
            report = new GallavioSourceReport(null);
        }
        report.setSuccess(!mCurrentRefreshStatus.isRefreshFailed());
        
        int syncStatus;
        if (mCurrentRefreshStatus.isRefreshFailed()) {
            syncStatus = 149;
        }
        else {
            syncStatus = 128;
        }
        // A metadata report status code, when present, replaces the 149 or 128 chosen from the
        // failure flag, even if a media task failed.
        if (report.getMetadataReport() != null) {
            syncStatus = report.getMetadataReport().getStatusCode();
        }
        // Save the status of the refresh
        mSourcePlugin.getConfig().setLastSyncStatus(syncStatus);
        mSourcePlugin.getConfig().save();
        
        int messageType;
        
        // Message type 2: refresh failed, 1: refresh completed
        if(mCurrentRefreshStatus.isRefreshFailed()) {
            messageType = RefreshMessage.SOURCE_FAILURE;
        } else {
            messageType = RefreshMessage.SOURCE_SUCCESS;                
        }            

        RefreshMessage rm = new RefreshMessage(mCurrentRefreshStatus.getSyncType(), 
                mSourcePlugin, messageType);
        // Cancelled and force-retry are set independently of the message type, so a failed message
        // can also carry either flag.
        rm.setCancelled(mCurrentRefreshStatus.isRefreshCancelled());
        rm.setForceRetry(mCurrentRefreshStatus.isRefreshFailedForceRetry());
        rm.setReport(report);
        BusService.sendMessage(rm);
        
    }
    
    private boolean isMessageForThisSource(RefreshChildTaskMessage refreshMessage) {
        // False when either side has no sync source; otherwise the sources are compared with
        // equals.
        return (mSourcePlugin.getSyncSource() != null && refreshMessage.getSyncSource() != null)? 
                    mSourcePlugin.getSyncSource().equals(refreshMessage.getSyncSource()):false;
    }
}
