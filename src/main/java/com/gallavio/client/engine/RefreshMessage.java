/*
 * Bus message describing one refresh event: an integer code, plus whatever context the sender
 * attaches, such as a source or folders plugin, a source report, an error code, details of one
 * item, and retry or cancel flags. The constructor picks the context: a folders plugin, or a sync
 * type with an optional source plugin. The public setters return the message itself, so a sender
 * can build and fill it in one chained expression before posting it.
 */
package com.gallavio.client.engine;

import com.gallavio.client.source.FoldersPlugin;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.util.bus.BusMessage;

/**
 * This class represent a message to be sent on the MessageBus by a task
 * executing the refresh of data or folders list.
 *
 */
public class RefreshMessage extends BusMessage {

    private static final String TAG_LOG = RefreshMessage.class.getSimpleName();

    /**
     * Values for code; the constructors store whatever int they are given without checking it
     * against these.
     */
    public static final int SOURCE_START      = 0;
    public static final int SOURCE_SUCCESS    = 1;
    public static final int SOURCE_FAILURE    = 2;
    public static final int START             = 3;
    public static final int END               = 4;
    public static final int USER_CANCEL       = 5;
    public static final int FOLDERS_START     = 6;
    public static final int FOLDERS_SUCCESS   = 7;
    public static final int FOLDERS_FAILURE   = 8;

    private int code;
    private SourcePlugin sourcePlugin;
    private FoldersPlugin foldersPlugin;
    private GallavioSourceReport report;
    /**
     * Stays 0 unless setErrorCode is called.
     */
    private int errorCode;
    private String key;
    private String parent;
    private long size;
    /**
     * Defaults to the char value zero until setItemInfo supplies a state.
     */
    private char state;
    private String syncType;
    private boolean willBeRetried;
    private boolean cancelled = false;

    // Tells whether a retry of the refresh is forced
    private boolean forceRetry = false;

    /**
     * Leaves syncType and sourcePlugin null, so getSyncType returns null for folder messages.
     */
    public RefreshMessage(FoldersPlugin foldersPlugin,
                          int code) {
        this.code = code;
        this.foldersPlugin = foldersPlugin;
    }

    public RefreshMessage(String syncType,
                          SourcePlugin sourcePlugin,
                          int code) {
        this.code = code;
        this.sourcePlugin = sourcePlugin;
        setSyncType(syncType);
    }

    /**
     * Builds a message with a sync type but no source plugin, so getSourcePlugin returns null.
     */
    public RefreshMessage(String syncType, int code) {
        this(syncType, null, code);
        setSyncType(syncType);
    }

    /**
     * Returns this so calls can be chained, for example new RefreshMessage(type, plugin,
     * SOURCE_SUCCESS).setReport(r).setErrorCode(0).
     */
    public RefreshMessage setReport(GallavioSourceReport report) {
        this.report = report;
        return this;
    }

    public int getCode() {
        return code;
    }

    public SourcePlugin getSourcePlugin() {
        return sourcePlugin;
    }

    public GallavioSourceReport getReport() {
        return report;
    }

    public RefreshMessage setErrorCode(int code) {
        errorCode = code;
        return this;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public RefreshMessage setWillBeRetried(boolean value) {
        willBeRetried = value;
        return this;
    }

    public boolean getWillBeRetried() {
        return willBeRetried;
    }

    /**
     * Sets all four item fields at once; if it is never called, key and parent stay null and size
     * stays 0.
     */
    public RefreshMessage setItemInfo(String key, String parent, long size, char state) {
        this.key = key;
        this.parent = parent;
        this.size = size;
        this.state = state;
        return this;
    }

    public String getItemKey() {
        return key;
    }

    public String getItemParent() {
        return parent;
    }

    public long getItemSize() {
        return size;
    }

    public char getItemState() {
        return state;
    }

    /**
     * Private, so a message's sync type can only be set when it is constructed.
     */
    private RefreshMessage setSyncType(String syncType) {
        this.syncType = syncType;
        return this;
    }

    public String getSyncType() {
        return syncType;
    }

    public RefreshMessage setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
        return this;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public RefreshMessage setForceRetry(boolean value) {
        forceRetry = value;
        return this;
    }

    public boolean getForceRetry() {
        return forceRetry;
    }
}
