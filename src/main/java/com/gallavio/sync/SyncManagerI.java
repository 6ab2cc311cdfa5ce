package com.gallavio.sync;

/**
 * Runs the sync sessions of sources.
 */
public interface SyncManagerI {

    /**
     * Syncs the given source with the server and returns when the session is over.
     *
     * @param syncMode 200 two-way, 201 full, 202 from client only, 203 refresh from client,
     *                 204 from server only, 205 refresh from server
     * @throws SyncException if the session fails or is cancelled (code 5)
     */
    public void sync(SyncSource source, int syncMode, boolean askServerCaps, SyncContext context);

    /**
     * Asks the running session to stop as soon as possible; it may be called from another thread.
     */
    public void cancel();
}
