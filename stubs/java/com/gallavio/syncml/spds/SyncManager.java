/*
 * Stand-in for the SyncML library's sync manager, used by the app only for sources that are not
 * media sources (contacts and calendar). This program has no such source plugin, and the SAPI
 * server replacement has no SyncML endpoint, so a sync fails at once as not supported (code 6).
 * Nothing is sent.
 */
package com.gallavio.syncml.spds;

import com.gallavio.sync.SyncConfig;
import com.gallavio.sync.SyncContext;
import com.gallavio.sync.SyncException;
import com.gallavio.sync.SyncManagerI;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.TransportAgent;

import java.util.Hashtable;

public class SyncManager implements SyncManagerI {

    public SyncManager(SyncConfig syncConfig, DeviceConfig deviceConfig) {
    }

    public void setTransportAgent(TransportAgent transportAgent) {
    }

    public void addTranportAgentHeaders(Hashtable headers) {
    }

    public void sync(SyncSource source, int syncMode, boolean askServerCaps, SyncContext context) {
        throw new SyncException(6, "SyncML is not supported: no SyncML source in this program");
    }

    public void cancel() {
    }
}
