/*
 * Runs one synchronization of a single source plugin and records how it ended. Callers set the
 * source, context, reset mode and transport options, then call run. Run creates an inner
 * SyncThread that picks a manager for the source: a SAPI manager for media sources, or a SyncML
 * manager otherwise. The thread then performs a label scan when the source asks for one, fires the
 * sync, and stores the server's last sync end time in the source config. Failures are kept in
 * syncException, which isFailed and isCancelled read afterwards, and a compression failure
 * triggers one retry with compression off. cancelSync and suspend reach the running manager
 * through the syncThread field, and syncEnded saves the configuration after every attempt.
 */
package com.gallavio.client.engine;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.concurrent.ResumableTask;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiSyncAnchor;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.sapisync.SapiSyncManager;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.sync.SyncConfig;
import com.gallavio.sync.SyncContext;
import com.gallavio.sync.SyncException;
import com.gallavio.sync.SyncManagerI;
import com.gallavio.sync.SyncSource;
import com.gallavio.syncml.protocol.DevInf;
import com.gallavio.syncml.spds.CompressedSyncException;
import com.gallavio.syncml.spds.DeviceConfig;
import com.gallavio.syncml.spds.SyncMLAnchor;
import com.gallavio.syncml.spds.SyncManager;
import com.gallavio.util.Log;
import com.gallavio.util.TransportAgent;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Implements ResumableTask by treating suspend as a cancel and resume as a fresh run; the same
 * instance can be run several times, and each run clears the error stored by the previous one.
 */
public class SyncTask extends RefreshSyncChildTask implements ResumableTask {

    private static final String TAG_LOG = "SyncTask";

    public static final int REFRESH_FROM_SERVER = 0;
    public static final int REFRESH_TO_SERVER = 1;

    /**
     * Used only for sources that are not media: createManager passes these to the SyncML manager,
     * and leaves them out while they are null.
     */
    private TransportAgent customTransportAgent = null;
    private Hashtable customHeaders = null;
    
    private String syncType;

    public static final String SCHEDULED = "scheduled";
    public static final String PUSH = "push";
    public static final String MANUAL = "manual";


    /**
     * Set by cancelSync and checked by synchronize before the manager is created and again before
     * the sync is fired; syncEnded and resume set it back to false, so after a finished run it no
     * longer reflects an earlier cancel.
     */
    private boolean isCancelled = false;

    private SourcePlugin sourcePlugin = null;
    
    private boolean reset;
    /**
     * Only read when reset is true, where it is passed to the plugin's prepareRefresh, which
     * returns the sync mode to use.
     */
    private int  resetDirection;
    
    /**
     * Null means the last run succeeded or did not get far enough to fail; run clears it and
     * synchronize fills it on any failure other than a compression failure.
     */
    private SyncException syncException = null;
    private SyncContext syncContext;

    private final Customization customization;

    private final Configuration configuration;
    /**
     * Set by run and cleared by syncEnded, so cancelSync can only reach a live manager while a run
     * is in progress.
     */
    private SyncThread syncThread;

    public SyncTask(Customization customization, Configuration configuration) {
        this.customization = customization;
        this.configuration = configuration;
        isCancelled = false;
    }

    public SyncSource getSyncSource() {
        return sourcePlugin != null ? sourcePlugin.getSyncSource() : null;
    }


    /**
     * Does not wait for the sync to stop: it asks the current manager, if any, to cancel and
     * raises the flag that synchronize checks at its next checkpoint.
     */
    public void cancelSync() {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Cancelling sync");
        }
        if (syncThread != null) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Cancelling sync on sync thread");
            }
            syncThread.cancelSync();
        }
        isCancelled = true;
    }

    public void setTransportAgent(TransportAgent ta) {
        this.customTransportAgent = ta;
    }

    public void addTranportAgentHeaders(Hashtable headers) {
        customHeaders = headers;
    }

    public void setSyncType(String syncType) {
        this.syncType = syncType;
    }

    public String getSyncType() {
        return syncType;
    }

    public void setSourceToSync(SourcePlugin source) {
        this.sourcePlugin = source;
    }
    
    public void setSyncContext(SyncContext ctx) {
        this.syncContext = ctx;
    }
    
    public void setResetMode(boolean reset, int resetDirection) {
    	this.reset = reset;
    	this.resetDirection = resetDirection;
    }

    /**
     * A plugin must be set first, because createManager and getId both dereference it. The whole
     * sync runs on the calling thread, and a new SyncThread is made each time, so the compression
     * retry state always starts unused.
     */
    public void run() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "runChildTaskInternal: " + sourcePlugin.getTag());
        }

        syncException = null;
        syncThread = new SyncThread(sourcePlugin);
        syncThread.sync();
    }

    public boolean isCancelled() {
        // A stored error with either of these two codes counts as a cancellation even when
        // cancelSync was never called; such an error also makes isFailed true, so both can hold at
        // once.
        if ((syncException != null) && ((syncException.getCode() == 5) || (syncException.getCode() == 418))) {
            return true;
        } else {
            return isCancelled;
        }
    }

    public boolean isFailed() {
        return (syncException != null);
    }

    /**
     * Never asks the caller for a forced retry; the only retry, for compression, happens inside
     * the run.
     */
    public boolean isFailedForceRetry() {
        return false;
    }
    
    /**
     * Only media sources fill the report; for any other source, or with no plugin set, the report
     * is left as it is.
     */
    public void updateSourceReport(GallavioSourceReport sourceReport) {
        if (getSyncSource() instanceof GallavioMediaSyncSource) {
            ((GallavioMediaSyncSource) getSyncSource()).updateSourceReport(sourceReport);
        }
    }
    
    /**
     * Suspension is a plain cancel; this class keeps nothing of the interrupted run, and resume
     * starts a brand new one.
     */
    public boolean suspend() {
        cancelSync();
        return true;
    }

    public void resume() {
        isCancelled = false;
        run();
    }

    public String toString() {
        return getId();
    }

    /**
     * Also used by toString, so both fail if no source plugin has been set.
     */
    public String getId() {
        return "SyncTask [" + sourcePlugin.getTag() + "]";
    }

    /**
     * Runs in the finally block of every SyncThread.sync call, including the nested retry, so it
     * can run twice for one run. It copies the client nonce from the sync config into the
     * configuration before saving, then resets the cancel flag and the thread reference.
     */
    private void syncEnded() {
        if(configuration != null) {
            if (configuration.getSyncConfig() != null) {
                configuration.setClientNonce(configuration.getSyncConfig().clientNonce);
            }
            configuration.save();
        }
        isCancelled = false;
        syncThread = null;
    }

    /**
     * Media sources get a SAPI manager built from the whole configuration. Other sources first
     * have WBXML set on the device config, then get a SyncML manager with any custom transport
     * agent and headers.
     */
    protected SyncManagerI createManager(SourcePlugin source, SyncConfig config, DeviceConfig dc) {

        SyncManagerI syncManager;
        if (source.isMedia()) {
            syncManager = new SapiSyncManager(config, dc, configuration);
        } else {

            DevInf serverDevInf = configuration.getServerDevInf();
            adaptSyncConfig(config, dc, serverDevInf);

            SyncManager mgr = new SyncManager(config, dc);
            if (customTransportAgent != null) {
                mgr.setTransportAgent(customTransportAgent);
            }
            if (customHeaders != null) {
                mgr.addTranportAgentHeaders(customHeaders);
            }
            syncManager = mgr;
        }
        return syncManager;
    }

    private void fireSync(SyncManagerI manager, SyncSource source, int syncMode, boolean askServerCaps, SyncContext ctx) {
        manager.sync(source, syncMode, askServerCaps, ctx);
    }

    /**
     * Asks the server's profile service for its list of last syncs and returns the endsync of the
     * first entry whose deviceid matches this device and whose syncsource matches the source's
     * remote URI. For example, with entries (deviceid X, ...) and (deviceid D, syncsource card,
     * endsync 1700), for device D and remote URI card the result is 1700. A missing match, a
     * missing key or any error gives -1.
     */
    protected long getPIMSourceServerLastSyncEndTimestamp(SourcePlugin sourcePlugin) {
        long lastSyncEnd = -1;
        SapiHandler sapiHandler = new SapiHandler(configuration.getSyncUrl(), configuration.getCredentialsProvider());
        try {
            JSONObject response = sapiHandler.query("profile", "get-last-sync", null, null, null, "GET");
            if (response.has("data")) {
                JSONObject data = response.getJSONObject("data");
                if (data.has("lastsynchronizations")) {
                    JSONArray lastSyncs = data.getJSONArray("lastsynchronizations");
                    for (int i = 0; i < lastSyncs.length(); ++i) {
                        JSONObject lastSync = lastSyncs.getJSONObject(i);
                        String deviceid = lastSync.getString("deviceid");
                        if (configuration.getDeviceConfig().getDevID().equals(deviceid)) {
                            String syncsource = lastSync.getString("syncsource");
                            if (sourcePlugin.getSyncSource().getConfig().getRemoteUri().equals(syncsource)) {
                                lastSyncEnd = lastSync.getLong("endsync");
                                if (Log.isLoggable(Log.DEBUG)) {
                                    Log.debug(TAG_LOG, "Found PIM source last sync end time " + lastSyncEnd);
                                }
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot get PIM source last sync timestamp", e);
            lastSyncEnd = -1;
        }
        return lastSyncEnd;
    }

    /**
     * WBXML is on when the customization forces it, or otherwise when the configured server type
     * is 0 or 1; any other server type turns it off. Only the device config is changed.
     */
    protected void adaptSyncConfig(SyncConfig syncConfig, DeviceConfig deviceConfig, DevInf serverDevInf) {
        if (customization.getUseWbxml()) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "WBXML usage is forced by Customization");
            }
            deviceConfig.setWBXML(true);
        } else {
            if (configuration.getServerType() == 1
                    || configuration.getServerType() == 0) {
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "WBXML enabled on Gallavio server");
                }
                deviceConfig.setWBXML(true);
            } else {
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "WBXML disabled");
                }
                deviceConfig.setWBXML(false);
            }
        }
    }


    /**
     * Holds the state of one run: the configs read at the start of sync, the manager created for
     * it, and whether the compression retry has already been used.
     */
    private class SyncThread {
        private DeviceConfig deviceConfig;
        private SyncConfig syncConfig;
        private final SourcePlugin sourcePlugin;

        /**
         * Becomes true after the first compression failure; the retried sync then switches
         * compression off in the sync config, and a second compression failure is not retried.
         */
        private boolean compressionRetry;
        private SyncManagerI manager;

        public SyncThread(SourcePlugin sourcePlugin) {
            this.sourcePlugin = sourcePlugin;
            compressionRetry = false;
        }

        /**
         * Only sources whose config asks for it are scanned. The server's labels for the source
         * URI become two maps keyed by label id: one maps to the name, the other to the item ids.
         * Both maps go to the source, then the scan is marked done and committed so it is skipped
         * next time. A duplicate label id keeps the last entry. Returns true when no scan is
         * needed, on success, or when the reply has no labels key (without marking it done), and
         * false on a SAPI or JSON error.
         */
        private boolean addLabelScanFor(SourcePlugin sourcePlugin) {
            if (sourcePlugin.getConfig().needsLabelScan()) {
                SapiSyncHandler sapiSyncHandler = new SapiSyncHandler(configuration);
                try {
                    JSONObject allLabelsForType = sapiSyncHandler.getAllLabelsForType(sourcePlugin.getSyncSource().getSourceUri());
                    if (allLabelsForType.has("labels")) {
                        Log.debug(TAG_LOG, allLabelsForType.toString(2));
                        Map<Long, String> labelsWithNames = new Hashtable<Long, String>();
                        Map<Long, List<Long>> labelsToItems = new Hashtable<Long, List<Long>>();                        

                        JSONArray labelsArray = allLabelsForType.getJSONArray("labels");
                        for (int i = 0; i < labelsArray.length(); ++i) {
                            JSONObject label = labelsArray.getJSONObject(i);
                            long labelId = label.getLong("labelid");
                            String labelName = label.getString("name");
                            labelsWithNames.put(labelId, labelName);
                            JSONArray labelItems = label.getJSONArray("items");
                            List<Long> guids = new ArrayList<Long>();
                            for(int j=0; j<labelItems.length(); ++j) {
                                // Item ids may be read as Integer or Long and are widened to Long.
                                Long labelItem = new Long(((Number)labelItems.get(j)).longValue());
                                guids.add(labelItem);
                            }
                            labelsToItems.put(labelId, guids);
                        }
                        sourcePlugin.getSyncSource().initializeLabels(labelsWithNames, labelsToItems);
                        sourcePlugin.getConfig().setLabelScanDone(true);
                        sourcePlugin.getConfig().commit();
                        if (Log.isLoggable(Log.DEBUG))
                            Log.debug(TAG_LOG, "The labels scan will not be done again for source " + sourcePlugin.getLabel());
                    }
                    return true;
                } catch (SapiException e) {
                } catch (JSONException e) {
                }
                return false;
            }
            if (Log.isLoggable(Log.DEBUG))
                Log.debug(TAG_LOG, "Labels scan not needed for source " + sourcePlugin.getLabel());
            return true;
        }

        public SyncConfig getSyncConfig() {
            return syncConfig;
        }

        /**
         * Only reaches a manager once synchronize has created one; before that, the outer cancel
         * flag alone stops the run.
         */
        public void cancelSync() {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Cancelling sync");
            }

            if (manager != null) {
                manager.cancel();
            }
        }

        /**
         * On the retry call, compress is switched off on the sync config taken from the
         * configuration before synchronize runs again. Other errors that escape synchronize are
         * only logged here; errors caught inside synchronize are kept in syncException instead.
         */
        public synchronized void sync() {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "SyncThread.run " + sourcePlugin.getTag());
            }

            syncConfig = configuration.getSyncConfig();
            deviceConfig = configuration.getDeviceConfig();
            if (compressionRetry) {
                syncConfig.compress = false;
            }

            try {
                synchronize();
            } catch (CompressedSyncException e) {
                if (!compressionRetry) {
                    if (Log.isLoggable(Log.INFO)) {
                        Log.info(TAG_LOG, "Sync failed because compression failed - Retrying");
                    }
                    compressionRetry = true;
                    sync();
                }
            } catch (Throwable t) {
                Log.error(TAG_LOG, "Exception caught during synchronization", t);
            } finally {
                syncEnded();
            }
        }

        /**
         * Every step sits behind the cancel flag: nothing runs if the task is cancelled on entry.
         * A cancel raised during the label scan skips firing the sync, but the server's last sync
         * end time is still looked up and saved.
         */
        private void synchronize() throws SyncException {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "synchronize");
            }
            if (!isCancelled) {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Firing sync for source " + sourcePlugin.getLabel());
                }
                manager = createManager(sourcePlugin, syncConfig, deviceConfig);
                SyncSource source = sourcePlugin.getSyncSource();
                try {
                    addLabelScanFor(sourcePlugin);

                    if (!isCancelled) {
                        // Server capabilities are requested when a credentials check is pending,
                        // when a request is forced, or when no server device info is stored yet.
                        boolean askServerCaps = configuration.getCredentialsCheckPending()
                                || configuration.getForceServerCapsRequest()
                                || configuration.getServerDevInf() == null;
                        if (Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "Asking for server caps: "+askServerCaps);
                        }
                        int syncMode;
                        // A reset lets the plugin prepare the refresh in the given direction and
                        // return the mode to use; otherwise the mode configured for the source is
                        // used.
                        if (reset) {
                        	syncMode = sourcePlugin.prepareRefresh(resetDirection);
                        } else {
                        	syncMode = source.getConfig().getSyncMode();
                        }

                        // force a full sync if the anchor is 0
                        if (!sourcePlugin.isMedia()) {
                            // Only sources that are not media hold this anchor type; media sources
                            // hold a SAPI anchor, read further down.
                            SyncMLAnchor anchor = (SyncMLAnchor)source.getConfig().getSyncAnchor();
                            if (anchor.getLast() == 0) {
                                if (Log.isLoggable(Log.INFO)) {
                                    Log.info(TAG_LOG, "Forcing a full sync because the anchor is zero");
                                }
                                syncMode = 201;
                            }
                        }

                        fireSync(manager, source, syncMode, askServerCaps, syncContext);
                    }

                    long serverLastSyncEndTime;
                    if (sourcePlugin.isMedia()) {
                        // use the earliest between download and upload
                        SapiSyncAnchor sapiSyncAnchor = (SapiSyncAnchor) sourcePlugin.getSyncSource().getConfig().getSyncAnchor();
                        // For example, a download anchor of 500 and an upload anchor of 300 give
                        // 300; when the two are equal the upload anchor is taken, which is the
                        // same value.
                        if (sapiSyncAnchor.getDownloadAnchor() < sapiSyncAnchor.getUploadAnchor()) {
                            serverLastSyncEndTime = sapiSyncAnchor.getDownloadAnchor();
                        } else {
                            serverLastSyncEndTime = sapiSyncAnchor.getUploadAnchor();
                        }
                    } else {
                        serverLastSyncEndTime = getPIMSourceServerLastSyncEndTimestamp(sourcePlugin);
                    }
                    // An exception from the sync jumps to the catch and skips this save, leaving
                    // the stored value unchanged.
                    sourcePlugin.getConfig().setServerLastSyncEndTime(serverLastSyncEndTime);
                    sourcePlugin.getConfig().save();
                } catch (Exception exception) {

                    // A compression failure is rethrown so that SyncThread.sync decides on the
                    // retry, whether or not the retry was already used. Any other failure is
                    // stored, and errors that are not a SyncException are wrapped under code 400
                    // with their toString as the message.
                    boolean compressError = exception instanceof CompressedSyncException;
                    if (compressError) {
                        if (!compressionRetry) {
                            if (Log.isLoggable(Log.INFO)) {
                                Log.info(TAG_LOG, "Retrying without compression");
                            }
                        }
                        throw new CompressedSyncException(exception.getMessage());
                    } else {
                        if (exception instanceof SyncException) {
                            syncException = (SyncException)exception;
                        } else {
                            syncException = new SyncException(400, exception.toString());
                        }
                    }
                }
            }
        }
    }
}
