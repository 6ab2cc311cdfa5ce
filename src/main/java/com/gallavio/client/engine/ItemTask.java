package com.gallavio.client.engine;

import com.gallavio.storage.Table;
import com.gallavio.sync.SyncSource;

public abstract class ItemTask extends RefreshChildTask implements ProgressNotifier {
    
    /**
     * -1 stands for no error and sits apart from the 1000-based failure codes.
     */
    public static final int ERROR_CODE_NONE             = -1;
    public static final int ERROR_CODE_GENERIC          = 1000;
    public static final int ERROR_CODE_NETWORK          = 1001;
    public static final int ERROR_CODE_SERVER_FULL      = 1002;
    public static final int ERROR_CODE_PAYMENT_REQUIRED = 1003;
    public static final int ERROR_CODE_CANCELLED        = 1004;
    public static final int ERROR_CODE_INVALID_ID       = 1005;
    public static final int ERROR_CODE_NOT_FOUND        = 1006;
    public static final int ERROR_CODE_EXPIRED          = 1007;
    public static final int ERROR_CODE_DEVICE_FULL      = 1008;
    public static final int ERROR_CODE_DEVICE_STORAGE_ERROR = 1009;

    // This is set by the synchronization if the item has been provided during
    // sync as a virtual folder item
    protected boolean belongToSync = false;
    protected ProgressListener progressListener;

    protected Long id;
    protected Table metadata;
    protected SyncSource syncSource;
    /**
     * Volatile so that a cancel set from another thread is seen without taking the lock.
     */
    protected volatile boolean cancelled = false;
    protected final Object lock = new Object();

    // Last notified progress percentage and the total size of the item
    protected int lastPercentageCompleted = -1;
    protected long targetSize = -1;
    
    public ItemTask(Long id, Table metadata) {
        this.id = id;
        this.metadata = metadata;
    }
    
    public void setSyncSource(SyncSource ss) {
        syncSource = ss;
    }

    /**
     * get the sync source for this task
     * @return SyncSource
     */
    @Override
    public SyncSource getSyncSource() {
        return syncSource;
    }
    
    /**
     * Set the fact that this task was really part of a sync operation
     */
    public void setBelongToSync() {
        belongToSync = true;
    }

    @Override
    public boolean getBelongToSync() {
        return belongToSync;
    }

    /**
     * Return the id of the item associated with this task, if any
     *
     * @return the item id
     */
    public Long getItemId() {
        return id;
    }

    /**
     * @inheritDoc
     */
    @Override
    public void setProgressListener(ProgressListener listener) {
        // A null listener is accepted and simply gets no initial notification.
        this.progressListener = listener;

        /**
         * There could be cases in which there has been already progress before
         * this listener is set. In order to notify some consistent state to the
         * new listener, we notify it of the current progress state (i.e. of the
         * last progress notified)
         */
        if (progressListener != null) {

            // Rebuilds the byte count from the last percentage, e.g. 40% of 5000 gives 2000.
            // Before any progress, (-1 * -1) / 100 gives 0, so a new listener gets Progress(0,
            // -1).
            long lastWrittenBlock = (lastPercentageCompleted * targetSize) / 100;
            Progress initProgress = new Progress(lastWrittenBlock, targetSize);

            progressListener.notifyProgress(initProgress);
        }
    }
}
