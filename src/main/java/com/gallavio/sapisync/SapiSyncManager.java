/*
 * Runs one sync session of a SAPI source, first sending local changes and then applying server
 * changes, and keeps both anchors of the source. The server guids saved while sending are
 * collected in a set, and the receive phase skips them. The cancelled flag, the handler and the
 * current source are shared with cancel, which may run on another thread. beginSync must come
 * before any item call, and endSync runs exactly once after it succeeds. Every failure is turned
 * into a SyncException with a report status, and the report then goes to the listener.
 */
package com.gallavio.sapisync;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.sapisync.source.SapiSyncItem;
import com.gallavio.sapisync.source.SapiSyncSource;
import com.gallavio.sync.BasicSyncListener;
import com.gallavio.sync.InvalidCredentialsMessage;
import com.gallavio.sync.ItemStatus;
import com.gallavio.sync.NonBlockingSyncException;
import com.gallavio.sync.SyncConfig;
import com.gallavio.sync.SyncContext;
import com.gallavio.sync.SyncException;
import com.gallavio.sync.SyncItem;
import com.gallavio.sync.SyncManagerI;
import com.gallavio.sync.SyncReport;
import com.gallavio.sync.SyncSource;
import com.gallavio.sync.TwinDetectionSource;
import com.gallavio.sync.client.BaseSyncSource;
import com.gallavio.syncml.spds.DeviceConfig;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusService;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * Syncs one SAPI source (a BaseSyncSource that is a SapiSyncSource, with a SapiSyncAnchor).
 * <ol>
 * <li>Sending (modes 200, 201, 202, 203): the metadata of every local item to send is saved on
 *     the server, followed by its content when the source exchanges binaries and the item has one;
 *     the local deletes are deleted on the server. Each outcome goes back to the source with
 *     setItemsStatus (a SapiItemStatus with the guid and server time). The upload anchor becomes
 *     the server time.</li>
 * <li>Receiving (modes 200, 201, 204, 205): the changes since the download anchor (since 0 in the
 *     full modes 201 and 205) are read from the server; the added and updated items are fetched
 *     and given to addItem or updateItem, the deleted ones to deleteItem. Items sent in this
 *     session are not received back. The download anchor becomes the end of the change window.</li>
 * </ol>
 * The listener of the source gets the report at the end. A failed session throws a SyncException
 * and sets the report status: 402 payment required (status 157), 403 user disabled (130), 401
 * invalid credentials (149; both 401 and 403 also send an InvalidCredentialsMessage), 6 call not
 * supported (155), 406 network error (131), 5 cancelled (149), 400 anything else (149, or 153 when
 * the server quota is full).
 */
public class SapiSyncManager implements SyncManagerI {

    private static final String TAG_LOG = SapiSyncManager.class.getSimpleName();

    /** The highest number of items fetched with one call */
    private static final int FETCH_SIZE = 100;

    /**
     * Gives each new SapiSyncHandler its sync URL and credentials, and gives each received item
     * the server URL.
     */
    private final Configuration configuration;

    /**
     * These fields are volatile because cancel reads them from another thread while sync runs;
     * cancel copies each one into a local before its null check.
     */
    private volatile boolean cancelled = false;
    private volatile SapiSyncHandler sapiSyncHandler;
    private volatile SyncSource currentSource;

    public SapiSyncManager(SyncConfig syncConfig, DeviceConfig deviceConfig, Configuration configuration) {
        this.configuration = configuration;
    }

    public void sync(SyncSource syncSource, int syncMode, boolean askServerCaps, SyncContext context) {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Sync of " + syncSource.getSourceUri() + " in mode " + syncMode);
        }
        BaseSyncSource source = (BaseSyncSource) syncSource;
        // The source config must hold a SapiSyncAnchor; the anchor is changed in place, and only
        // after a phase finishes.
        SapiSyncAnchor anchor = (SapiSyncAnchor) syncSource.getConfig().getSyncAnchor();
        SyncReport report = new SyncReport(syncSource.getSourceUri());
        // A fresh handler per session, published in the field so that cancel can stop the call in
        // progress.
        sapiSyncHandler = new SapiSyncHandler(configuration);
        currentSource = syncSource;
        // begun means endSync is still owed. It is set only after beginSync returns and cleared
        // just before the normal endSync, so a failing endSync is not called a second time by the
        // finally block.
        boolean begun = false;
        try {
            checkCancelled();
            source.beginSync(syncMode, false);
            begun = true;
            // Holds the guids saved in this session, so the receive phase does not fetch the
            // server copy of an item that was just uploaded and apply it back locally.
            Set<String> sentGuids = new HashSet<String>();
            if (syncMode == 200 || syncMode == 201 || syncMode == 202 || syncMode == 203) {
                sendChanges(source, report, sentGuids);
                // Taken after every send has finished, using the server-corrected clock.
                anchor.setUploadAnchor(serverTime());
            }
            if (syncMode == 200 || syncMode == 201 || syncMode == 204 || syncMode == 205) {
                // For example, mode 205 gives from=0, so the server reports every item as added;
                // mode 204 with a download anchor of 1000 gives from=1000.
                long from = (syncMode == 201 || syncMode == 205) ? 0 : anchor.getDownloadAnchor();
                receiveChanges(source, report, sentGuids, from, anchor);
            }
            begun = false;
            source.endSync();
        } catch (Throwable t) {
            Log.error(TAG_LOG, "Sync of " + syncSource.getSourceUri() + " failed", t);
            // toSyncException sets the report status before the finally block hands the report to
            // the listener.
            throw toSyncException(t, report);
        } finally {
            if (begun) {
                try {
                    source.endSync();
                } catch (Exception e) {
                    Log.error(TAG_LOG, "Cannot end the sync of the source", e);
                }
            }
            // Cleared so that a later cancel does not reach a source that is no longer syncing.
            currentSource = null;
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, report.toString());
            }
            BasicSyncListener listener = syncSource.getListener();
            if (listener != null) {
                listener.endSession(report);
            }
        }
    }

    public void cancel() {
        // The flag is set first, so the checks between items stop the session even when the
        // handler or the source is still null.
        cancelled = true;
        SapiSyncHandler handler = sapiSyncHandler;
        if (handler != null) {
            handler.cancel();
        }
        SyncSource source = currentSource;
        if (source != null) {
            source.cancel();
        }
    }

    private void checkCancelled() {
        if (cancelled) {
            throw new SyncException(5, "Sync cancelled");
        }
    }

    /**
     * The loops run in a fixed order: every item for a full send, then new items, then updated
     * items, then deleted items. A session error thrown here ends the whole sync.
     */
    private void sendChanges(BaseSyncSource source, SyncReport report, Set<String> sentGuids) throws IOException {
        SyncItem item;
        // Full send: the items the server knows are updated, the others created
        while ((item = source.getNextItem()) != null) {
            checkCancelled();
            SapiSyncItem sapiItem = (SapiSyncItem) item;
            sendItem(source, sapiItem, sapiItem.getGuid() == null ? 'N' : 'U', report, sentGuids);
        }
        while ((item = source.getNextNewItem()) != null) {
            checkCancelled();
            sendItem(source, (SapiSyncItem) item, 'N', report, sentGuids);
        }
        while ((item = source.getNextUpdatedItem()) != null) {
            checkCancelled();
            sendItem(source, (SapiSyncItem) item, 'U', report, sentGuids);
        }
        while ((item = source.getNextDeletedItem()) != null) {
            checkCancelled();
            SapiSyncItem sapiItem = (SapiSyncItem) item;
            // An item the server never had is gone for it already
            if (sapiItem.getGuid() != null) {
                JSONArray ids = new JSONArray();
                ids.put(sapiItem.getGuid());
                try {
                    sapiSyncHandler.deleteItems(source.getSourceUri(), ((SapiSyncSource) source).getDataTag(), ids);
                } catch (SapiException se) {
                    // Session errors abort the sync; any other failure marks only this delete as
                    // 500 and moves on to the next item.
                    if (isSessionError(se)) {
                        throw se;
                    }
                    Log.error(TAG_LOG, "Cannot delete item " + sapiItem.getGuid(), se);
                    setItemStatus(source, new SapiItemStatus(sapiItem, 500));
                    report.itemSent('D', false);
                    continue;
                }
            }
            // Also reached for an item without a guid, which counts as a successful delete without
            // any server call.
            setItemStatus(source, new SapiItemStatus(sapiItem, 200));
            report.itemSent('D', true);
        }
    }

    private void sendItem(BaseSyncSource source, SapiSyncItem item, char state, SyncReport report,
                          Set<String> sentGuids) throws IOException {
        String remoteUri = source.getSourceUri();
        SapiSyncSource sapiSource = (SapiSyncSource) source;
        // Starts as the local guid, or null for a new item, and is replaced by the id the server
        // returns from the save.
        String guid = item.getGuid();
        try {
            SapiSyncHandler.SaveMetadataResult res = sapiSyncHandler.saveItemMetadata(item, remoteUri);
            guid = res.remoteKey != null ? res.remoteKey : guid;
            // Recorded right after the metadata save, so an item whose later upload fails is still
            // not fetched back while receiving.
            sentGuids.add(guid);
            String lastUpdate = res.lastUpdate;
            // The upload result replaces the save time as lastUpdate, because the content change
            // is the later change on the server.
            if (sapiSource.exchangesBinaries()) {
                InputStream content = item.getInputStream();
                if (content != null) {
                    try {
                        SapiRemoteItem remoteItem = sapiSyncHandler.uploadItemContent(remoteUri,
                                sapiSource.getDataTag(), guid, content, item.getContentSize(), null);
                        lastUpdate = remoteItem.getLastUpdate();
                    } finally {
                        // Closed here because uploadItemContent leaves the stream open.
                        content.close();
                    }
                }
            }
            setItemStatus(source, new SapiItemStatus(item, 200, new SapiRemoteItem(guid, lastUpdate)));
            report.itemSent(state, true);
        } catch (SapiException se) {
            // The guid of saved metadata goes back even on a failure, so that the next sync updates that item
            setItemStatus(source, new SapiItemStatus(item, 500, new SapiRemoteItem(guid, null)));
            // The 500 status has already gone to the source before a session error is rethrown.
            if (isSessionError(se)) {
                throw se;
            }
            Log.error(TAG_LOG, "Cannot send item " + item.getKey(), se);
            report.itemSent(state, false);
        }
    }

    /**
     * setItemsStatus takes a list, so each single status is wrapped in a one-element Vector.
     */
    private void setItemStatus(BaseSyncSource source, ItemStatus status) {
        Vector<ItemStatus> statuses = new Vector<ItemStatus>();
        statuses.addElement(status);
        source.setItemsStatus(statuses);
    }

    /**
     * @return true if the error stops the session rather than failing one item
     */
    private boolean isSessionError(SapiException se) {
        String code = se.getCode();
        // For example, "HTTP-500" and "NO_CONNECTION" stop the session, while "UNKNOWN" (such as
        // item metadata that cannot be built) fails only that item.
        return code.startsWith("HTTP-") || "NO_CONNECTION".equals(code) || "MED-1007".equals(code);
    }

    private void receiveChanges(BaseSyncSource source, SyncReport report, Set<String> sentGuids, long from,
                                SapiSyncAnchor anchor) throws Exception {
        // getChanges returns empty arrays for missing lists, so the loops below need no null
        // checks.
        SapiSyncHandler.ChangesSet changes = sapiSyncHandler.getChanges(source.getSourceUri(), from);
        receiveItems(source, changes.added, report, sentGuids);
        receiveItems(source, changes.updated, report, sentGuids);
        SapiSyncSource sapiSource = (SapiSyncSource) source;
        for (int i = 0; i < changes.deleted.length(); i++) {
            checkCancelled();
            // A deleted guid with no local item is skipped and not counted in the report.
            String luid = sapiSource.getItemLuid(changes.deleted.getString(i));
            if (luid != null) {
                boolean ok;
                try {
                    // A return value of 0 means success. Any other value, or a
                    // NonBlockingSyncException, fails only this item, while any other exception
                    // ends the session.
                    ok = source.deleteItem(luid) == 0;
                } catch (NonBlockingSyncException e) {
                    Log.error(TAG_LOG, "Cannot delete local item " + luid, e);
                    ok = false;
                }
                report.itemReceived('D', ok);
            }
        }
        // getChanges gives -1 when the response has no "to", so then the server-corrected clock is
        // used instead; for example, to=-1 falls back to serverTime().
        anchor.setDownloadAnchor(changes.to > 0 ? changes.to : serverTime());
    }

    /**
     * Fetches the changed items in batches of at most FETCH_SIZE guids, leaving out sent guids.
     * For example, 250 unsent guids give fetches at i=99, 199 and 249, with 100, 100 and 50 ids.
     * If the last guid is skipped, the remaining batch is still flushed; if every guid is skipped,
     * no call is made.
     */
    private void receiveItems(BaseSyncSource source, JSONArray guids, SyncReport report, Set<String> sentGuids)
            throws Exception {
        SapiSyncSource sapiSource = (SapiSyncSource) source;
        JSONArray batch = new JSONArray();
        for (int i = 0; i < guids.length(); i++) {
            String guid = guids.getString(i);
            if (!sentGuids.contains(guid)) {
                batch.put(guid);
            }
            if (batch.length() == FETCH_SIZE || (i == guids.length() - 1 && batch.length() > 0)) {
                checkCancelled();
                // Only items the server still knows come back, so items may be fewer than the
                // guids in the batch.
                JSONArray items = sapiSyncHandler.getItems(source.getSourceUri(), sapiSource.getDataTag(), batch,
                        null, null, null).items;
                for (int j = 0; j < items.length(); j++) {
                    checkCancelled();
                    receiveItem(source, items.getJSONObject(j), report);
                }
                batch = new JSONArray();
            }
        }
    }

    private void receiveItem(BaseSyncSource source, JSONObject json, SyncReport report) throws Exception {
        SapiSyncSource sapiSource = (SapiSyncSource) source;
        String guid = json.getString("id");
        // A null luid means the server item has no local counterpart yet, so it is created with
        // state 'N'.
        String luid = sapiSource.getItemLuid(guid);
        SapiSyncItem item = sapiSource.createSyncItem(luid, source.getConfig().getType(), luid == null ? 'N' : 'U',
                null, json, configuration.getSyncUrl());
        item.setGuid(guid);
        // A new server item that matches an existing local item takes that item's key, so it
        // updates the local item instead of adding a duplicate.
        if (luid == null && source instanceof TwinDetectionSource) {
            SyncItem twin = ((TwinDetectionSource) source).findTwin(item);
            if (twin != null) {
                luid = twin.getKey();
                item.setKey(luid);
            }
        }
        boolean ok;
        try {
            ok = (luid == null ? source.addItem(item) : source.updateItem(item)) == 0;
        } catch (NonBlockingSyncException e) {
            Log.error(TAG_LOG, "Cannot store item " + guid, e);
            ok = false;
        }
        // The state is read after the twin lookup, so a matched twin is counted as 'U'.
        report.itemReceived(luid == null ? 'N' : 'U', ok);
    }

    /**
     * @return the current time of the server, as far as it is known
     */
    private long serverTime() {
        // Integer.MAX_VALUE is treated as an unknown offset, and the local clock is used
        // unchanged; for a delta of 5000 the result is the local time plus 5000 ms.
        long delta = SapiHandler.getDeltaTime();
        return System.currentTimeMillis() + (delta == Integer.MAX_VALUE ? 0 : delta);
    }

    private SyncException toSyncException(Throwable t, SyncReport report) {
        // Checked first, so any failure after cancel, even a network error, is reported as
        // cancelled.
        if (cancelled) {
            report.setStatusCode(149);
            return new SyncException(5, "Sync cancelled");
        }
        if (t instanceof SapiException) {
            String code = ((SapiException) t).getCode();
            if ("HTTP-401".equals(code)) {
                BusService.sendMessage(new InvalidCredentialsMessage(401));
                report.setStatusCode(149);
                return new SyncException(401, "Invalid credentials");
            } else if ("HTTP-402".equals(code)) {
                report.setStatusCode(157);
                return new SyncException(402, "Payment required");
            } else if ("HTTP-403".equals(code)) {
                BusService.sendMessage(new InvalidCredentialsMessage(403));
                report.setStatusCode(130);
                return new SyncException(403, "User disabled");
            } else if ("HTTP-404".equals(code)) {
                report.setStatusCode(155);
                return new SyncException(6, "Not supported by the server");
            } else if ("NO_CONNECTION".equals(code)) {
                report.setStatusCode(131);
                return new SyncException(406, t.getMessage());
            } else if ("MED-1007".equals(code)) {
                report.setStatusCode(153);
                return new SyncException(400, "Server quota exceeded");
            }
        }
        // Any other SAPI code, such as "UNKNOWN", and any other throwable get status 149. A
        // SyncException passes through unchanged, and anything else becomes code 400 with its
        // toString.
        report.setStatusCode(149);
        if (t instanceof SyncException) {
            return (SyncException) t;
        }
        return new SyncException(400, t.toString());
    }
}
