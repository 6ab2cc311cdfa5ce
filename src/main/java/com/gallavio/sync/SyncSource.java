package com.gallavio.sync;

import java.util.List;
import java.util.Map;

/**
 * The local side of the sync of one data type. The sync managers drive it; the implementations
 * extend com.gallavio.sync.client.BaseSyncSource.
 */
public interface SyncSource {

    public String getName();

    /**
     * @return the remote URI of the data on the server (the SAPI type, e.g. "picture")
     */
    public String getSourceUri();

    /**
     * The config also holds the anchor and the mode, so saving the config saves them.
     */
    public SourceConfig getConfig();

    public SyncAnchor getSyncAnchor();

    /**
     * This is the configured mode. The manager's sync call takes its own mode, which may differ.
     */
    public int getSyncMode();

    /**
     * @param listener receives the session events; null for none
     */
    public void setListener(BasicSyncListener listener);

    public BasicSyncListener getListener();

    /**
     * Stores the labels found on the server and the items each one holds.
     *
     * @param labelsWithNames label id to label name
     * @param labelsToItems label id to the guids of its items
     */
    public void initializeLabels(Map<Long, String> labelsWithNames, Map<Long, List<Long>> labelsToItems);

    /**
     * Asks the running session to stop.
     */
    public void cancel();
}
