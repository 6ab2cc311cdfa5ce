package com.gallavio.client.engine;

import com.gallavio.client.source.SourcePlugin;
import com.gallavio.sync.SyncContext;
import com.gallavio.util.bus.BusMessage;

/**
 * This message has two functions:
 * 
 * 1) If cancelSync is true, it is used to cancel any running sync
 * 2) Otherwise it is used to queue a new sync for an input source plugin
 * 
 * A limitation of the class is that it can only add one source to the queue
 * If more than one source needs to be added to the queue, the messages have to
 * be sent twice. In addition each message with its own source, can optionally
 * specify the sync parameteres to adopt at sync time.
 */
public class SyncMessage extends BusMessage {

    private static final String TAG_LOG = SyncMessage.class.getSimpleName();

    private final SourcePlugin sourcePlugin;
    private final boolean reset;
    private final int resetDirection;
    private final boolean cancelSync;
    private final SyncContext syncContext;
    private final String syncType;

    /**
     * This constructor always queues a sync and never cancels; sourcePlugin and syncContext are
     * stored as given.
     */
    public SyncMessage(String syncType, SourcePlugin sourcePlugin, boolean reset, int resetDirection, SyncContext syncContext) {
        this.sourcePlugin = sourcePlugin;
        this.reset = reset;
        this.resetDirection = resetDirection;
        this.cancelSync = false;
        this.syncContext = syncContext;
        this.syncType = syncType;
    }

    /**
     * With false this builds a message that neither cancels nor names a source, since sourcePlugin
     * stays null.
     */
    public SyncMessage(boolean cancelSync) {
        this.cancelSync = cancelSync;
        this.sourcePlugin = null;
        this.reset = false;
        this.resetDirection = 0;
        this.syncContext = null;
        this.syncType = null;
    }

    public SourcePlugin getSourcePlugin() {
        return sourcePlugin;
    }
    
    public boolean isCancelSync() {
        return cancelSync;
    }

    public boolean getReset() {
        return reset;
    }

    public int getResetDirection() {
        return resetDirection;
    }

    public SyncContext getSyncContext() {
        return syncContext;
    }

    public String getSyncType() {
        return syncType;
    }

    /**
     * Implements toString() for debug
     */
    @Override
    public String toString() {
        // syncType and sourcePlugin are not part of the output.
        return super.toString() + 
                "(cancelSync:" + cancelSync + 
                ", reset:" + reset + 
                ", resetDirection:" + resetDirection +                 
                ", syncContext:" + syncContext + 
                ")";
    }
}
