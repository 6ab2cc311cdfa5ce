/*
 * Deletes one locally deleted media item on the server and then removes it from the local metadata
 * tables. run calls delete, which first reads the item's guid, name, deleted flag and upload
 * status from the metadata table. It then posts a SAPI delete request, retrying with a doubling
 * sleep when a DeleteException occurs. Only after the server step succeeds does it drop the item
 * from the local tables and set success. run then publishes a success message on the bus, while
 * shallBeRescheduled either asks the reschedule strategy for a retry time or publishes a failure
 * message carrying lastErrorCode.
 */
package com.gallavio.client.engine;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.controller.UnknownSapiVersionException;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.NotAuthorizedCallException;
import com.gallavio.sapisync.NotSupportedCallException;
import com.gallavio.sapisync.PaymentRequiredException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.bus.Bus;

import java.io.IOException;
import java.util.Vector;

/**
 * A task that deletes an item on the server
 */
public class ItemDeleteTask extends BasicTask {

    /**
     * Retries after the first attempt, so a DeleteException can cause at most three server calls
     * before delete gives up.
     */
    private static final int MAX_RETRIES = 2;
    private static final String TAG_LOG = ItemDeleteTask.class.getSimpleName();

    /**
     * Set true only as the last step of delete; run and shallBeRescheduled read it to choose
     * between the success event, a reschedule or the failure event.
     */
    protected boolean success;
    protected Long id;
    protected GallavioMediaSyncSource source;
    protected Table metadata;
    protected Table excludedMetadata;
    protected Controller controller;
    protected Configuration configuration;
    
    private SapiHandler sapiHandler;
    private final RescheduleStrategy rescheduleStrategy;
    protected String thumbSize;

    protected String fileName = null;
    
    /**
     * Error code sent with the failure message; delete resets it to generic and narrows it to
     * payment or network only for matching exceptions.
     */
    private int lastErrorCode = ItemTask.ERROR_CODE_GENERIC;  
    
    public ItemDeleteTask(Long id, GallavioMediaSyncSource source, Table metadata, Table excludedMetadata,
                          Controller controller) {
        this.id = id;
        this.source = source;
        this.metadata = metadata;
        this.excludedMetadata = excludedMetadata;
        this.controller = controller;
        this.configuration = controller.getConfiguration();
        this.rescheduleStrategy = new DefaultRescheduleStrategy();

        // The handler is built from the configured sync URL and credentials provider; subclasses
        // can replace it through setSapiHandler before run.
        setSapiHandler(new SapiHandler(configuration.getSyncUrl(), configuration.getCredentialsProvider()));
    }

    /**
     * run the delete task
     */
    @Override
    public void run() {
        // The finally block sends the success event even if delete throws after setting success,
        // but never when success is false.
        try {
            delete();
        } finally {
            if (success) {
                generateSuccessEvent();
            }
        }
        
    }
    
    /**
     * Deletes the item
     */
    public void delete() {
        boolean done = false;

        // 1 => 1 sec retry time. Retry time is increased exponentially
        int delay = 1;
        // Reset at the start so that a repeated call to delete does not report a previous run's
        // outcome.
        success = false;
        lastErrorCode = ItemTask.ERROR_CODE_GENERIC;
        QueryResult res = null;
        Long uploadStatus = Long.valueOf(-1);
        String guid = null;
        String sourceRemoteUri = null;
        // If the credentials check is marked as pending, we cannot proceed.
        if (configuration.getCredentialsCheckPending()) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "User is not logged in, giving up");
            }
            return;
        }
    
        try {
            // The table is opened only for this lookup and closed in the finally block, before any
            // network work starts.
            metadata.open();

            // Retrieve the id
            QueryFilter qf = metadata.createQueryFilter(this.id);
            res = metadata.query(qf);
            if (res.hasMoreElements()) {
                Tuple row = res.nextElement();
                try {
                    // A missing guid column makes getColIndexOrThrow throw, and without the guid
                    // there is no id to send, so the task ends.
                    guid = row.getStringField(metadata.getColIndexOrThrow("guid"));
                } catch (IllegalArgumentException iae) {
                    Log.error(TAG_LOG, "No GUID defined, deletion is impossible:" + iae.getMessage());
                    return;
                }

                fileName = row.getStringField(metadata.getColIndexOrThrow("name"));

                // Check if the item is marked as deleted
                Long deleted = row.getLongField(metadata.getColIndexOrThrow("deleted"));
                uploadStatus = row.getLongField(metadata.getColIndexOrThrow("upload_content_status"));

                // The row must have deleted == 1. Any other value is treated as an invalid task
                // and nothing is sent to the server.
                if (deleted != 1) {
                    throw new DeleteException("Item " + id + " is not marked as deleted on the DB");
                }

                sourceRemoteUri = source.getSourceUri();
            } else {
                Log.error(TAG_LOG, "Cannot find item to delete " +  id);
                return;
            }
        } catch (DeleteException de) {
            Log.error(TAG_LOG, "Invalid delete task", de);
            return;
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot query metadata table", e);
            return;
        } finally {
            // Runs on every exit from the lookup, including the early returns, so the result and
            // the table are always released.
            if (res != null) {
                res.close();
            }
            try {
                metadata.close();
            } catch (IOException e) {
            }
        }

        // Cycle on the operations until we get a positive feedback and the operation
        // is flagged as done.
        int retryCount = 0;
        // The loop ends when done is set, or it returns on an error. For example, two
        // DeleteExceptions followed by a success give waits of 1 s and 2 s and then a local
        // removal.
        do {
            try {
                // An upload status of 0 skips the server call, and the item is only removed
                // locally.
                if (uploadStatus != 0) {
                    // Delete the item
                    deleteItem(guid, sourceRemoteUri, sapiHandler);
                }

                done = true;
            } catch (DeleteException ue) {
                Log.error(TAG_LOG, "Cannot delete item", ue);
                if (retryCount >= MAX_RETRIES) {
                    Log.error(TAG_LOG, "Cannot delete item, giving up", ue);
                    return;
                }
                // Backoff doubles on each retry: the first wait is 1000 ms and the second is 2000
                // ms, after which retryCount reaches MAX_RETRIES.
                long waitMillis = delay * 1000;
                try {
                    Thread.sleep(waitMillis);
                } catch (Exception e) {
                }
                // Increase the sleep time for next cycle
                delay *= 2;
            } catch (Exception ex) {
                Log.error(TAG_LOG, "Cannot delete item, giving up", ex);
                // Any exception other than DeleteException is not retried. Payment-required is
                // checked first, then IOException, then SAPI codes. Anything else keeps the
                // generic code.
                if (ex instanceof PaymentRequiredException) {
                    lastErrorCode = ItemTask.ERROR_CODE_PAYMENT_REQUIRED;
                } else if (ex instanceof IOException) {
                    lastErrorCode = ItemTask.ERROR_CODE_NETWORK;
                } else if (ex instanceof SapiException) {
                    // If for some reason the delete item operation was marked as a sapi error,
                    // check if there were any network errors to proper report it to the user.
                    SapiException se = ((SapiException)ex);
                    // A SAPI error whose code is NO_CONNECTION or HTTP-400 is reported as a
                    // network error.
                    if ("NO_CONNECTION".equals(se.getCode()) || "HTTP-400".equals(se.getCode())) {
                        lastErrorCode = ItemTask.ERROR_CODE_NETWORK;
                    }
                }
                
                return;
            }
            retryCount++;
        } while (done == false);
        
        // Remove the item from the digital life
        MediaMetadataUtils.removeFromDigitalLife(id, metadata, excludedMetadata);
        
        // Reached only after the server step and the local removal both complete without
        // exception.
        success = true;
    }

    protected void setSapiHandler(SapiHandler sapiHandler) {
        this.sapiHandler = sapiHandler;
    }
    
    /**
     * Get the id of the task
     */
    @Override
    public String getId() {
        StringBuffer res = new StringBuffer("ItemDeleteTask for id ");
        res.append(id).append(" in ").append(metadata.getName());
        return res.toString();
    }

    /**
     * @inheritDoc
     */
    @Override
    public long shallBeRescheduled(int retryCount, Throwable exception) {

        long res;
        
        // Any unsuccessful run is handed to the strategy with the caller's retryCount, regardless
        // of which error occurred.
        if (rescheduleStrategy != null && success == false) {
            res = rescheduleStrategy.computeNextRescheduleTime(retryCount);
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "The delete task completed with a network error, "
                                    + "reschedule it at " + res);
            }
        } else {
            res = -1L;
        }

        // The failure event is sent only when the task neither succeeded nor got a reschedule
        // time, so the listener gets one final failure.
        if (res == -1L && success == false) {
            // If the performances of the task does not have a success
            // and the task does not have to be rescheduled we generate a failure.
            generateFailureEvent();
        }

        return res;
    }

    // Executes the delete
    private void deleteItem(String guid, String remoteUri, SapiHandler sapiHandler)
            throws DeleteException, IOException {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Deleting item " + guid);
        }

        // The listener's callbacks are empty, so progress reported by the handler is ignored.
        SapiDeleteSyncListener sapiListener = new SapiDeleteSyncListener();
        
        sapiHandler.setSapiRequestListener(sapiListener);

        try {
            // Build the list of parameters that will be sent to the SAPI
            Vector<String> params = new Vector<String>();
            // If the server reports trash support, softdelete=true is added so the item is moved
            // to the trash rather than removed.
            if (ServerCaps.from(configuration).isSupported(ServerCaps.Feature.TRASH)) {
                params.addElement("softdelete=true");
            }
            // Posts to media/<sourceUri> with action delete and a body built by
            // createDeleteRequest.
            JSONObject deleteResponse = sapiHandler.query("media/" + remoteUri, "delete",
                params, null, createDeleteRequest(guid), "POST");
            // A null response or one with an error key becomes a DeleteException, so the loop in
            // delete retries it.
            if (deleteResponse == null || deleteResponse.has("error")) {
                throw new DeleteException("SAPI error while deleting item");
            }
            sapiHandler.setSapiRequestListener(null);
        } catch (NotSupportedCallException e) {
            Log.error(TAG_LOG, "Server doesn't support the SAPI call", e);
            throw new DeleteException("Unsupported SAPI call");
        } catch (NotAuthorizedCallException nae) {
            Log.error(TAG_LOG, "Server authentication failure, try to login again", nae);
            // Authorization failures are rethrown unchanged, so delete treats them as
            // non-retryable and gives up.
            throw nae;
        } catch (JSONException ex) {
            Log.error(TAG_LOG, "JSON error", ex);
            throw new DeleteException("JSON error");
        } catch (UnknownSapiVersionException e) {
            Log.error(TAG_LOG, "Cannot determine server version", e);
            throw new DeleteException("Unknown SAPI version");
        }
    }

    /**
     * Builds a body of the form {"data": {<source data tag>: [guid]}}, which deletes a single item
     * per request.
     */
    private JSONObject createDeleteRequest(String guid) throws JSONException {
        JSONObject request = new JSONObject();
        JSONObject data = new JSONObject();
        JSONArray ids = new JSONArray();
        ids.put(guid);
        data.put(source.getDataTag(), ids);
        request.put("data", data);
        return request;
    }


    /**
     * Generates a task failure event 
     */
    protected void generateFailureEvent() {
        // Message id MESSAGE_FAILURE is used for failure here, and generateSuccessEvent uses
        // MESSAGE_SUCCESS.
        DeleteTaskMessage um = new DeleteTaskMessage(DeleteTaskMessage.MESSAGE_FAILURE);
        um.setId(id);
        // Carries the code set by the last delete run, generic unless a payment or network error
        // was recognized.
        um.setErrorCode(lastErrorCode);

        Bus bus = Bus.getInstance();
        bus.sendMessage(um);
            
    }

    /**
     * Generates a task succeeded event 
     */
    protected void generateSuccessEvent() {
        // The success message carries only the item id and no error code.
        DeleteTaskMessage um = new DeleteTaskMessage(DeleteTaskMessage.MESSAGE_SUCCESS);
        um.setId(id);

        Bus bus = Bus.getInstance();
        bus.sendMessage(um);
    }

    /**
     * Marks failures that the retry loop in delete may retry, or that make the lookup phase stop
     * quietly.
     */
    private class DeleteException extends Exception {
        public DeleteException(String msg) {
            super(msg);
        }
    }

    /**
     * A no-op listener that is attached for the duration of the delete call.
     */
    private class SapiDeleteSyncListener implements SapiHandler.SapiQueryListener {

        public SapiDeleteSyncListener() {
        }

        @Override
        public void queryStarted(long totalSize) {
        }

        @Override
        public void queryProgress(long size) {
        }

        @Override
        public void queryEnded() {
        }
    }
}
