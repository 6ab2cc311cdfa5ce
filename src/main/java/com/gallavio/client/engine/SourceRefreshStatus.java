package com.gallavio.client.engine;

import com.gallavio.client.source.SourcePlugin;
import com.gallavio.sync.BasicSyncListener;
import com.gallavio.sync.SyncReport;
import com.gallavio.util.Log;

/**
 * This class contains the current status of the refresh of a source. The tasks
 * that can be part of a refresh can be a metadata sync and/or one or more media 
 * downloads.
 */
public class SourceRefreshStatus extends BasicSyncListener {

    private static final String TAG_LOG = SourceRefreshStatus.class.getSimpleName();

    /**
     * A status leaves IDLE only in refreshStarted and never returns to it; a fresh instance is
     * needed for that.
     */
    private enum Status {IDLE, RUNNING, COMPLETED};
    
    private Status mRefreshStatus = Status.IDLE;;

    private String mSyncType;
    
    private boolean mRefreshCancelled = false;
    
    private boolean mRefreshFailed = false;
    
    private boolean mRefreshFailedForceRetry = false;
    
    private SourcePlugin mSourcePlugin;
    
    private GallavioSourceReport mReport;
    
    public SourceRefreshStatus(SourcePlugin sourcePlugin) {
        mSourcePlugin = sourcePlugin;
        if (mSourcePlugin.getSyncSource() != null) {
            // Becomes the listener of the sync source so endSession can attach the metadata
            // report; each new status takes over from the previous one.
            mSourcePlugin.getSyncSource().setListener(this);
        }
    }
    
    public void endSession(SyncReport report) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "endSession");
        }
        
        // The metadata report is dropped when no refresh has started or the report was already
        // consumed.
        if (mReport != null) {
            mReport.setMetadataReport(report);
        }
    }
    
    public void refreshChildTaskStarted(RefreshChildTask task) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "refreshChildTaskStarted: " + task);
        }

    }
    
    public void refreshChildTaskCompleted(RefreshChildTask task) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "refreshChildTaskCompleted: " + task);
        }
        // Flags are sticky with OR: one cancelled, failed or force-retry child task marks the
        // whole refresh, and nothing clears them in this instance.
        mRefreshCancelled |= task.isCancelled();
        mRefreshFailed |= task.isFailed();
        mRefreshFailedForceRetry |= task.isFailedForceRetry();
        
        // mReport may be null here when no sync task has started, so updateSourceReport can
        // receive null.
        task.updateSourceReport(mReport);
    }
    
    public void refreshStarted(String syncType) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "refreshStarted: " + syncType);
        }

        mRefreshStatus = Status.RUNNING;
        mSyncType = syncType;
        // Each sync task start replaces the report and sync type, discarding what earlier child
        // tasks wrote into the previous report.
        mReport = new GallavioSourceReport(mSourcePlugin);
    }
    
    public void refreshCompleted() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "refreshCompleted");
        }

        mRefreshStatus = Status.COMPLETED;
    }
    
    public boolean isRefreshIdle() {
        return mRefreshStatus == Status.IDLE;
    }
    
    public boolean isRefreshRunning() {
        return mRefreshStatus == Status.RUNNING;
    }
    
    public boolean isRefreshCompleted() {
        return mRefreshStatus == Status.COMPLETED;
    }  
    
    /**
     * @return true if the refresh was cancelled by the user and false otherwise
     */
    public boolean isRefreshCancelled() {
        return mRefreshCancelled;
    }
    
    /**
     * @return true if the refresh has failed and false otherwise
     */
    public boolean isRefreshFailed() {
        return mRefreshFailed;
    }
    
    /**
     * @return true if the refresh has failed but it can be retried and false otherwise
     */
    public boolean isRefreshFailedForceRetry() {
        return mRefreshFailedForceRetry;
    }
    
    /**
     * @return the sync type the refresh was started with
     */
    public String getSyncType() {
        return mSyncType;
    }
    
    /**
     * @return the source report with a summary of the refresh result if there are
     * any pending reports and null otherwise. Once the report is returned it will
     * be consumed (i.e. reset to null)
     */    
    public GallavioSourceReport getAndConsumeReport() {
        // The finally block clears the field after the return value is read, so the caller gets
        // the report and a second call returns null.
        try {
            return mReport;
        }
        finally {
            mReport = null;
        }
    }
}
