package com.gallavio.sapisync;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.sapisync.source.SapiSyncItem;
import com.gallavio.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The SAPI calls of the sync: login, the items of a source and their changes, the item metadata
 * and content, the labels. Every failure becomes a SapiException: the SAPI error code of the
 * server, "HTTP-<status>" for an HTTP failure, "NO_CONNECTION" for a network failure.
 */
public class SapiSyncHandler {

    private static final String TAG_LOG = SapiSyncHandler.class.getSimpleName();

    /**
     * Items of a source as the server lists them.
     */
    public static class FullSet {
        public JSONArray items;
    }

    /**
     * The outcome of a metadata save.
     */
    public static class SaveMetadataResult {
        /** The server id of the item, null if the server gave none */
        public String remoteKey;
        /** The server time of the change of the item */
        public String lastUpdate;
    }

    /**
     * The server ids of the items of a source added, updated and deleted in a time window.
     */
    public static class ChangesSet {
        public JSONArray added;
        public JSONArray updated;
        public JSONArray deleted;
        /** The server time at the end of the window */
        public long to;
    }

    private final SapiHandler sapiHandler;

    public SapiSyncHandler(Configuration configuration) {
        // The URL and the credentials provider are read once, here.
        sapiHandler = new SapiHandler(configuration.getSyncUrl(), configuration.getCredentialsProvider());
    }

    /**
     * Checks the credentials with the server.
     */
    public void login() throws SapiException {
        // The response is ignored. A failure arrives as a SapiException from call.
        call("login", "login", null, null, "GET");
    }

    /**
     * @return an object whose "labels" array holds the labels of the given source, each with
     * "labelid", "name" and "items" (item ids as numbers)
     */
    public JSONObject getAllLabelsForType(String sourceUri) throws SapiException, JSONException {
        Vector<String> params = new Vector<String>();
        params.addElement("type=" + sourceUri);
        // getJSONObject throws JSONException if the response has no "data".
        return call("label", "get", params, null, "GET").getJSONObject("data");
    }

    /**
     * Reads items of a source.
     *
     * @param ids the ids of the items to read (the ones the server does not know are left out);
     *            null for all the items
     * @param limit the highest number of items to return, null for no limit
     * @param offset the number of items to skip, null for none
     * @param listener follows the call, null for none
     */
    public FullSet getItems(String remoteUri, String dataTag, JSONArray ids, Long limit, Long offset,
                            SapiHandler.SapiQueryListener listener) throws SapiException {
        FullSet res = new FullSet();
        Vector<String> params = new Vector<String>();
        if (ids != null) {
            // An empty id list returns no items without calling the server.
            if (ids.length() == 0) {
                res.items = new JSONArray();
                return res;
            }
            StringBuffer idList = new StringBuffer();
            for (int i = 0; i < ids.length(); i++) {
                if (i > 0) {
                    idList.append(',');
                }
                // E.g. ids [12, 15] give "id=12,15".
                idList.append(ids.optString(i));
            }
            params.addElement("id=" + idList);
        }
        if (limit != null) {
            params.addElement("limit=" + limit);
        }
        if (offset != null) {
            params.addElement("offset=" + offset);
        }
        // The listener is set on the SapiHandler for this call only and cleared in finally, so it
        // does not follow later calls.
        sapiHandler.setSapiRequestListener(listener);
        try {
            JSONObject data = call("media/" + remoteUri, "get", params, null, "GET").optJSONObject("data");
            // A missing "data" or tag gives an empty array; items is never null.
            res.items = data != null ? data.optJSONArray(dataTag) : null;
            if (res.items == null) {
                res.items = new JSONArray();
            }
            return res;
        } finally {
            sapiHandler.setSapiRequestListener(null);
        }
    }

    /**
     * @param from the server time (ms) from which the changes are wanted; 0 for every item, all
     *             reported as added
     */
    public ChangesSet getChanges(String remoteUri, long from) throws SapiException {
        Vector<String> params = new Vector<String>();
        params.addElement("type=" + remoteUri);
        params.addElement("from=" + from);
        JSONObject response = call("profile/changes", "get", params, null, "GET");
        ChangesSet res = new ChangesSet();
        JSONObject data = response.optJSONObject("data");
        JSONObject changes = data != null ? data.optJSONObject(remoteUri) : null;
        // "N", "U" and "D" are the added, updated and deleted ids. A missing array gives an empty
        // one.
        res.added = optArray(changes, "N");
        res.updated = optArray(changes, "U");
        res.deleted = optArray(changes, "D");
        // "to" is read from the top of the response, not from "data". It is -1 when absent.
        res.to = response.optLong("to", -1);
        return res;
    }

    private JSONArray optArray(JSONObject obj, String key) {
        JSONArray res = obj != null ? obj.optJSONArray(key) : null;
        return res != null ? res : new JSONArray();
    }

    /**
     * Saves the metadata of an item: creates it on the server if it has no guid, otherwise
     * updates it.
     */
    public SaveMetadataResult saveItemMetadata(SapiSyncItem item, String remoteUri) throws SapiException {
        try {
            JSONObject json = item.getMetadataJSON();
            if (json == null) {
                throw new SapiException("UNKNOWN", "Item " + item.getKey() + " has no metadata to save");
            }
            if (item.getGuid() != null) {
                // With a guid the server updates the item; without one it creates it.
                json.put("id", item.getGuid());
            }
            JSONObject request = new JSONObject();
            request.put("data", json);
            JSONObject data = call("media/" + remoteUri, "save", null, request, "POST").getJSONObject("data");
            SaveMetadataResult res = new SaveMetadataResult();
            res.remoteKey = data.has("id") ? data.getString("id") : null;
            res.lastUpdate = data.has("date") ? data.getString("date") : null;
            return res;
        } catch (JSONException e) {
            Log.error(TAG_LOG, "Invalid item metadata", e);
            throw new SapiException("UNKNOWN", e.toString());
        }
    }

    /**
     * Uploads the content of an item whose metadata is saved. If the server already holds the
     * first part of it (an earlier upload was interrupted), only the rest is sent.
     *
     * @param content the whole content; it is not closed
     * @param size the number of bytes of content
     * @param listener follows the sending of the bytes, null for none
     * @return the item on the server, with the time of its change
     */
    public SapiRemoteItem uploadItemContent(String remoteUri, String dataTag, String guid, InputStream content,
                                            long size, SapiHandler.SapiQueryListener listener) throws SapiException {
        try {
            JSONArray ids = new JSONArray();
            ids.put(guid);
            // Asks what the server already holds of the item. An unknown guid gives an empty
            // array, so stored is null and the whole content is sent.
            JSONArray items = getItems(remoteUri, dataTag, ids, null, null, null).items;
            long first = 0;
            JSONObject stored = items.optJSONObject(0);
            if (stored != null) {
                first = stored.optLong("uploadedsize", 0);
                // Already complete: nothing is sent.
                if (stored.optBoolean("uploaded", false) && first == size) {
                    return new SapiRemoteItem(guid, stored.optString("date", null));
                }
                // The server claims all the bytes or more without marking the item uploaded, so
                // the upload restarts from 0. E.g. size 1000 with uploadedsize 1000 and uploaded
                // false.
                if (first >= size) {
                    first = 0;
                }
            }
            Hashtable<String, String> headers = new Hashtable<String, String>();
            if (first > 0) {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Resuming the upload of item " + guid + " from byte " + first);
                }
                // Moves the stream past the bytes the server has, assuming content starts at its
                // first byte.
                skipFully(content, first);
                // E.g. size 1000 with first 400 gives "bytes 400-999/1000", and 600 bytes are
                // sent.
                headers.put("Content-Range", "bytes " + first + "-" + (size - 1) + "/" + size);
            }
            Vector<String> params = new Vector<String>();
            params.addElement("id=" + guid);
            sapiHandler.setSapiRequestListener(listener);
            JSONObject response;
            try {
                response = check(sapiHandler.queryWithStream("media/" + remoteUri, "upload", params, headers,
                        content, size - first));
            } finally {
                sapiHandler.setSapiRequestListener(null);
            }
            JSONObject data = response.getJSONObject("data");
            // Without "uploaded" true, the upload counts as a failure with code NO_CONNECTION. A
            // later call resumes from what the server holds.
            if (!data.optBoolean("uploaded", false)) {
                throw new SapiException("NO_CONNECTION", "The content of item " + guid + " is incomplete");
            }
            return new SapiRemoteItem(guid, data.optString("date", null));
        } catch (Exception e) {
            // Every failure, JSON and I/O included, leaves as a SapiException.
            throw toSapiException(e);
        }
    }

    private void skipFully(InputStream is, long n) throws IOException {
        byte[] buffer = new byte[4096];
        while (n > 0) {
            // read may return fewer bytes than asked, hence the loop. The cast is exact, as the
            // value is at most 4096.
            int read = is.read(buffer, 0, (int) Math.min(buffer.length, n));
            // The stream ended before n bytes.
            if (read < 0) {
                throw new IOException("The content is shorter than the part already uploaded");
            }
            n -= read;
        }
    }

    /**
     * Deletes items on the server; ids it does not know are ignored.
     */
    public void deleteItems(String remoteUri, String dataTag, JSONArray ids) throws SapiException {
        try {
            JSONObject data = new JSONObject();
            // The body is {"data": {<dataTag>: ids}}.
            data.put(dataTag, ids);
            JSONObject request = new JSONObject();
            request.put("data", data);
            call("media/" + remoteUri, "delete", null, request, "POST");
        } catch (JSONException e) {
            throw new SapiException("UNKNOWN", e.toString());
        }
    }

    /**
     * Stops the call in progress. May be called from another thread.
     */
    public void cancel() {
        sapiHandler.cancel();
    }

    private JSONObject call(String name, String action, Vector params, JSONObject request, String method)
            throws SapiException {
        try {
            return check(sapiHandler.query(name, action, params, null, request, method));
        } catch (Exception e) {
            throw toSapiException(e);
        }
    }

    /**
     * @return the response if it is a success
     * @throws SapiException carrying the SAPI error of the response
     */
    private JSONObject check(JSONObject response) throws JSONException {
        if (response == null) {
            throw new SapiException("UNKNOWN", "Empty response");
        }
        if (response.has("error")) {
            // An "error" object makes the call fail even on an HTTP success. A missing code
            // becomes "UNKNOWN".
            JSONObject error = response.getJSONObject("error");
            throw new SapiException(error.optString("code", "UNKNOWN"), error.optString("message", null),
                    error.optString("cause", null));
        }
        return response;
    }

    private SapiException toSapiException(Exception e) {
        if (e instanceof SapiException) {
            // Already converted, so it is neither logged again nor wrapped.
            return (SapiException) e;
        }
        Log.error(TAG_LOG, "SAPI call failed", e);
        if (e instanceof NotAuthorizedCallException) {
            // A disabled user gives HTTP-403; any other reason gives HTTP-401.
            boolean disabled = ((NotAuthorizedCallException) e).getReason()
                    == NotAuthorizedCallException.NotAuthorizedReason.DISABLED_USER;
            return new SapiException(disabled ? "HTTP-403" : "HTTP-401", "Not authorized");
        } else if (e instanceof PaymentRequiredException) {
            return new SapiException("HTTP-402", "Payment required");
        } else if (e instanceof NotSupportedCallException) {
            // A new instance with code "HTTP-404", not the shared
            // SAPI_EXCEPTION_CALL_NOT_SUPPORTED with code "NOT_SUPPORTED".
            return new SapiException("HTTP-404", "Call not supported");
        } else if (e instanceof HttpErrorException) {
            return new SapiException("HTTP-" + ((HttpErrorException) e).getCode(), e.getMessage());
        } else if (e instanceof IOException) {
            return new SapiException("NO_CONNECTION", e.toString());
        } else {
            return new SapiException("UNKNOWN", e.toString());
        }
    }
}
