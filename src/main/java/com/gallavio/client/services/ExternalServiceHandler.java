/*
 * Client-side bridge to the server's external-service API: it lists the services a user can send
 * to and their albums, saves service authorization data on the server, and exports local media
 * items to a chosen service. Every server call goes through handleSapiQuery, which builds a new
 * SapiHandler from the current configuration. An export runs asynchronously: sendToService wraps
 * the request in a SendTask and schedules it on the TaskExecutor. The task's run sends the items
 * and, on failure, refreshes the service cache and sends again, while shallBeRescheduled decides
 * on later retries. Results reach a SendToServiceListener and a permanent notification posted on
 * the bus.
 */
package com.gallavio.client.services;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.engine.BasicTask;
import com.gallavio.client.engine.DefaultRescheduleStrategy;
import com.gallavio.client.engine.RescheduleStrategy;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.Notification;
import com.gallavio.client.notification.NotificationMessage;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.concurrent.TaskExecutor;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.NotSupportedCallException;
import com.gallavio.sapisync.PaymentRequiredException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.sapisync.source.util.HttpDownloader;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Stateless between calls apart from the collaborators and task settings fixed in the constructor,
 * so one instance can serve several concurrent exports, each carrying its own state in a SendTask.
 */
public class ExternalServiceHandler {

    private static final String TAG_LOG = ExternalServiceHandler.class.getSimpleName();

    private Controller controller;
    private Configuration configuration;
    private Localization localization;
    private TaskExecutor taskExecutor;
    /**
     * Priority and type handed unchanged to the TaskExecutor for every SendTask this handler
     * schedules.
     */
    private int sendToTaskPriority;
    private final int sendToTaskType;

    private static final String JSON_OBJECT_DATA = "data";
    /**
     * Presence of this key in a server response is what SapiResultError treats as an error.
     */
    private static final String JSON_OBJECT_ERROR = "error";
    private static final String JSON_OBJECT_ERROR_FIELD_CODE = "code";
    private static final String JSON_OBJECT_ERROR_FIELD_MESSAGE = "message";
    private static final String JSON_OBJECT_ERROR_FIELD_CAUSE = "cause";

    /**
     * ERROR_CODE_NONE means no failure was recorded. The other codes are what a SendTask reports
     * to its listener, and they pick the detail text of the failure notification. Only NETWORK and
     * SERVICE_NOT_AVAILABLE can trigger an automatic retry.
     */
    public static final int ERROR_CODE_NONE = -1;
    public static final int ERROR_CODE_GENERIC = 1000;
    public static final int ERROR_CODE_NETWORK = 1001;
    public static final int ERROR_CODE_SERVICE_NOT_AVAILABLE = 1002;
    public static final int ERROR_CODE_NOT_AUTHORIZED = 1003;
    public static final int ERROR_CODE_UPLOAD_LIMIT_REACHED = 1004;

    public ExternalServiceHandler(Controller controller, TaskExecutor taskExecutor,
            int sendToTaskPriority, int sendToTaskType) {
        this.controller = controller;
        // Configuration and localization are read from the controller once, here, and reused by
        // every later call and task.
        this.configuration = controller.getConfiguration();
        this.localization = controller.getLocalization();
        this.taskExecutor = taskExecutor;
        this.sendToTaskPriority = sendToTaskPriority;
        this.sendToTaskType = sendToTaskType;
    }

    public void sendToService(Vector<Long> ids, Vector<String> guids, Service service, Album album,
                              Vector itemattributes, String privacy, Vector recipients,
                              boolean retryOnNetworkErrors, SourcePlugin sourcePlugin,
                              SendToServiceListener listener) {

        // Without retryOnNetworkErrors no strategy is attached, so shallBeRescheduled returns -1
        // and notifies any failure right after the first run.
        RescheduleStrategy rescheduleStrategy = retryOnNetworkErrors ? new DefaultRescheduleStrategy() : null;

        SendTask task = new SendTask(ids, guids, service, album, itemattributes, privacy,
                                     recipients, rescheduleStrategy, sourcePlugin, listener);

        // Returns at once. The outcome is reported only through the listener and the bus
        // notification, from the executor's thread.
        taskExecutor.scheduleTaskWithPriority(task, sendToTaskPriority, sendToTaskType);
    }

    /**
     * Returns the service's albums as Album objects, or null when the response carries no data
     * object, which the code reads as the service having no albums.
     */
    public Vector getServiceAlbums(Service service) throws IOException {
        Vector result = new Vector();
        JSONObject resp = null;
        try {
            Vector params = new Vector();
            params.addElement("servicename=" + service.getServiceName());

            resp = handleSapiQuery("externalservice/album", "get-albums", params, null, null, "GET");
            // The check looks for the substring in the whole serialized response, not for a key,
            // so a "data" text anywhere in the response passes it.
            if (resp.toString().contains(JSON_OBJECT_DATA)) {
                JSONObject data = resp.getJSONObject(JSON_OBJECT_DATA);

                if (data != null) {
                    JSONArray albums = data.getJSONArray("albums");

                    for (int i = 0; i < albums.length(); i++) {
                        JSONObject albumData = albums.getJSONObject(i);
                        String albumId = null;
                        String albumName = null;
                        String albumPrivacy = null;
                        // Each album field is optional: a missing key leaves that Album field null
                        // rather than failing the whole list.
                        if (albumData.has("albumid")) {
                            albumId = albumData.getString("albumid");
                        }
                        if (albumData.has("name")) {
                            albumName = albumData.getString("name");
                        }
                        if (albumData.has("privacy")) {
                            albumPrivacy = albumData.getString("privacy");
                        }
                        Log.debug(TAG_LOG, "Found album: " + albumName + " with provacy: " + albumPrivacy);
                        Album album = new Album(albumId, albumName, albumPrivacy);
                        result.addElement(album);
                    }
                } else {
                    Log.debug(TAG_LOG, "Service doesn't suppport albums: " + service.getServiceName());
                    // Callers must tell null (no album support) apart from an empty Vector
                    // (supported, but no albums).
                    result = null;        
                }
            } else {
                Log.debug(TAG_LOG, "Service doesn't suppport albums: " + service.getServiceName());
                result = null;
            }

        } catch (Throwable t) {
            String message = "Failed to get albums for service: " + service.getServiceName();
            Log.error(TAG_LOG, message, t);
            // Any failure, including JSON errors and runtime exceptions, surfaces as an
            // IOException carrying only this message. The original cause is only logged.
            throw new IOException(message);
        }

        return result;
    }

    /**
     * Fetches the service list and builds one Service per entry. Optional keys are copied only
     * when present, and each icon is downloaded synchronously while parsing, so the call blocks
     * for every icon.
     */
    public Vector getAllServices() throws IOException {

        Vector result = new Vector();

        JSONObject resp = null;

        try {

            Vector params = new Vector();
            // Tablets ask the server for the desktop variant of the service list. Every other
            // device asks for mobile.
            String deviceType = "mobile";
            if (configuration.getDeviceInfo().isTablet()) {
                deviceType = "desktop";
            }

            params.addElement("devicetype=" + deviceType);
            resp = handleSapiQuery("externalservice", "get", params, null, null, "GET");

            JSONObject data  = resp.getJSONObject(JSON_OBJECT_DATA);

            if (data != null) {
                JSONArray services = data.getJSONArray("services");

                for (int i = 0; i < services.length(); ++i) {
                    JSONObject serviceInfo = services.getJSONObject(i);
                    Service service = new Service();

                    // servicename and displayname are read without a has() check. Because the loop
                    // runs inside the catch below, any exception while parsing one entry aborts
                    // the whole list with an IOException.
                    service.setServiceName(serviceInfo.getString("servicename"));
                    service.setDisplayName(serviceInfo.getString("displayname"));

                    if (serviceInfo.has("accountname")) {
                        service.setAccountName(serviceInfo.getString("accountname"));
                    }
                    if (serviceInfo.has("authurl")) {
                        service.setAuthUrl(serviceInfo.getString("authurl"));
                    }
                     if (serviceInfo.has("authtype")) {
                        service.setAuthType(serviceInfo.getString("authtype"));
                    }
                    if (serviceInfo.has("lastusedalbum")) {
                        Album album = new Album(serviceInfo.getString("lastusedalbum"), null, null);
                        service.setLastUsedAlbum(album);
                    }
                    if (serviceInfo.has("hasalbums")) {
                        service.setHasAlbums(serviceInfo.getBoolean("hasalbums"));
                    }

                    // The privacy flag is taken only when the privacy type list is also present,
                    // so a service never claims privacy support without types to offer.
                    if (serviceInfo.has("hasprivacy") && serviceInfo.has("itemprivacy")) {
                        service.setHasPrivacy(serviceInfo.getBoolean("hasprivacy"));
                    }
                    if (serviceInfo.has("supportrecipients")) {
                        service.setSupportsRecipients(serviceInfo.getBoolean("supportrecipients"));
                    }

                    if (serviceInfo.has("lastuseditemprivacy")) {
                        service.setLastUsedItemPrivacyType(serviceInfo.getString("lastuseditemprivacy"));
                    }

                    if (serviceInfo.has("authorized")) {
                        service.setIsAuthorized(serviceInfo.getBoolean("authorized"));
                    }

                    // The order of this array matters: SendTask.sendItems pairs user attribute
                    // values with these names by index.
                    if (serviceInfo.has("itemattributes")) {
                        JSONArray attributes = serviceInfo.getJSONArray("itemattributes");

                        for (int j=0; j < attributes.length(); ++j) {
                            service.addSupportedItemAttribute(attributes.getString(j));
                        }
                    }

                    if (serviceInfo.has("sources")) {
                        JSONArray sources = serviceInfo.getJSONArray("sources");

                        for (int j=0; j < sources.length(); ++j) {
                            service.addSupportedSource(sources.getString(j));
                        }
                    }

                    if (serviceInfo.has("itemprivacy")) {
                        JSONArray privacyTypes = serviceInfo.getJSONArray("itemprivacy");

                        for (int j=0; j < privacyTypes.length(); ++j) {
                            service.addItemPrivacyType(privacyTypes.getString(j));
                        }
                    }
                    // An icon download failure is logged and swallowed, leaving the service
                    // without an icon but still added to the result.
                    if (serviceInfo.has("icon")) {
                        String iconUrl = serviceInfo.getString("icon");
                        ByteArrayOutputStream ba = new ByteArrayOutputStream();
                        try {
                            HttpDownloader downloader = new HttpDownloader();
                            downloader.download(iconUrl, ba, null);
                            service.setIcon(ba.toByteArray());
                        } catch (Exception ex) {
                            Log.error(TAG_LOG, "Failed to download service icon", ex);
                        }
                    }

                    if(serviceInfo.has("exportmultiple")){
                        boolean exportMultiple = serviceInfo.getBoolean("exportmultiple");
                        service.setSupportExportMultiple(exportMultiple);
                    }

                    if(serviceInfo.has("apikey")){
                        service.setApikey(serviceInfo.getString("apikey"));
                    }


                    result.addElement(service);
                }
            }
        } catch (Throwable t) {
            String message = "Failed to retrieve services";
            Log.error(TAG_LOG, message, t);
            throw new IOException(message);
        }

        return result;
    }

    protected JSONObject handleSapiQuery(String name, String action, Vector params, Hashtable headers, JSONObject request,
            String requestMethod) throws NotSupportedCallException, JSONException, IOException {
        // A new handler is created per call, so changes to the sync URL or credentials take effect
        // on the next query. Being protected, this method can be overridden to change how queries
        // are issued.
        SapiHandler sapiHandler = new SapiHandler(configuration.getSyncUrl(),
                                                  configuration.getCredentialsProvider());
        JSONObject resp = sapiHandler.query(name, action, params, headers, request, requestMethod);
        return resp;
    }

    /**
     * Saves the authorization data of a service on the server.
     * @param item the item
     * @throws SapiException
     */
    public void updateServiceToken(JSONObject item) throws SapiException {
        Log.info(TAG_LOG, "Updating service token");
        JSONObject resp = null;
        try {
            JSONObject request = new JSONObject();
            // The server expects the authorization item wrapped under a top-level data key.
            request.put("data", item);
            // The request carries the service token, so its content is not logged
            Log.trace(TAG_LOG, "Sending update request");
            resp = handleSapiQuery("externalservice/authorization", "save", null, null, request, "POST");
            // A response that is well formed but carries an error object becomes a SapiException
            // holding the server's code, message and cause, any of which may be null.
            if (SapiResultError.hasError(resp)) {
                SapiResultError sapiResultError = SapiResultError.extractFromSapiResponse(resp);
                throw new SapiException(sapiResultError.code,
                                        sapiResultError.message,
                                        sapiResultError.cause);
            }
        } catch (NotSupportedCallException e) {
            Log.error(TAG_LOG, "Server doesn't support the SAPI call", e);
            // Transport and parsing failures map to shared SapiException constants, so callers can
            // tell unsupported call, payment required, no connection and unknown error apart
            // without inspecting causes.
            throw SapiException.SAPI_EXCEPTION_CALL_NOT_SUPPORTED;
        } catch (PaymentRequiredException e) {
            throw SapiException.SAPI_PAYMENT_REQUIRED;
        } catch (IOException ioe) {
            Log.error(TAG_LOG, "Failed update item name", ioe);
            throw SapiException.SAPI_EXCEPTION_NO_CONNECTION;
        } catch (JSONException ex) {
            Log.error(TAG_LOG, "Failed update item name", ex);
            throw SapiException.SAPI_EXCEPTION_UNKNOWN;
        }
    }

    /**
     * Holder for the code, message and cause of an error object in a server response. Any field
     * may stay null when the server omits it.
     */
    static class SapiResultError {
        public String code;
        public String message;
        public String cause;

        public SapiResultError() {}

        public SapiResultError(String code, String message, String cause) {
            this.code = code;
            this.message = message;
            this.cause = cause;
        }

        public static boolean hasError(JSONObject sapiResponse) {
            // Null-safe: a null response counts as no error.
            return (sapiResponse == null) ? false : sapiResponse.has(JSON_OBJECT_ERROR);
        }

        public static SapiResultError extractFromSapiResponse(JSONObject sapiResponse) {
            if (sapiResponse == null) {
                throw new IllegalArgumentException("SAPI response cannot be null");
            }

            SapiResultError sapiResultError = new SapiResultError();
            JSONObject error = null;

            // Each field is read in its own try, so a missing code does not prevent reading
            // message or cause. A response without an error object yields an instance with all
            // fields null.
            if (sapiResponse.has(JSON_OBJECT_ERROR)) {

                try {
                    error = sapiResponse.getJSONObject(JSON_OBJECT_ERROR);
                } catch (JSONException e) {
                }

                if (error != null) {
                    try {
                        sapiResultError.code = error.getString(JSON_OBJECT_ERROR_FIELD_CODE);
                    } catch (JSONException e) {
                    }
                    try {
                        sapiResultError.message = error.getString(JSON_OBJECT_ERROR_FIELD_MESSAGE);
                    } catch (JSONException e) {
                    }
                    try {
                        sapiResultError.cause = error.getString(JSON_OBJECT_ERROR_FIELD_CAUSE);
                    } catch (JSONException e) {
                    }
                }
            }

            StringBuffer logMsg = new StringBuffer();
            logMsg.append("Error in SAPI response").append("\r\n");
            logMsg.append("code: ").append(sapiResultError.code).append("\r\n");
            logMsg.append("cause: ").append(sapiResultError.cause).append("\r\n");
            logMsg.append("message: ").append(sapiResultError.message).append("\r\n");

            // The error is logged here on every extraction, so callers need not log it again.
            Log.error(TAG_LOG, logMsg.toString());

            return sapiResultError;
        }

    }

    /**
     * One export request. It holds the items to send, the accumulated outcome (sent ids, error
     * flag, last error code) and the retry strategy. The executor calls run and then
     * shallBeRescheduled, and the outcome fields carry state from the first call to the second.
     */
    private class SendTask extends BasicTask {

        /**
         * ids and guids are parallel: position i of each describes the same item. The per-item
         * send path removes entries from both at the same index.
         */
        private Vector<Long> ids;
        private Vector<String> guids;
        private Service service;
        private Album album;
        private Vector itemattributes;
        private String privacy;
        private Vector recipients;
        private SendToServiceListener listener;
        private SourcePlugin sourcePlugin;
        private final RescheduleStrategy rescheduleStrategy;

        /**
         * Rebuilt at the start of each run, so after a reschedule it lists only the items sent in
         * that run.
         */
        private Vector<Long> sentItemsIds;
        private boolean hadErrors;
        /**
         * Holds the mapped code of the most recent failure. A later failure whose code cannot be
         * mapped does not clear it.
         */
        private int lastErrorCode;

        public SendTask(Vector<Long> ids, Vector<String> itemsIds, Service service, Album album,
                Vector itemattributes, String privacy, Vector recipients, RescheduleStrategy rescheduleStrategy, SourcePlugin sourcePlugin,
                SendToServiceListener listener) {

            this.ids = ids;
            this.guids = itemsIds;
            this.service = service;
            this.album = album;
            this.itemattributes = itemattributes;
            this.privacy = privacy;
            this.recipients = recipients;
            this.sourcePlugin = sourcePlugin;
            this.listener = listener;
            this.rescheduleStrategy = rescheduleStrategy;
        }

        /**
         * We go in run if and only if
         * - not authenticated in this case we already sent an alert
         * - everything was ok
         * - error due to authentication => Refresh cache and try again
         * - network error or service not available
         */
        public void run() {

            //
            // Flag recording if we had any errors and the last error code we
            // had.
            //
            hadErrors = false;
            // Reset at the start of each run so a rescheduled attempt is judged only on its own
            // failures. In the per-item path, guids and ids keep only the items that failed
            // before.
            lastErrorCode = ExternalServiceHandler.ERROR_CODE_NONE;
            sentItemsIds = new Vector<Long>();
            Log.debug(TAG_LOG, "Reset list of sent items");

            boolean isRefreshing = false;

            // If the credentials are missing (and the check is pending)
            // do not do anything. The credentials will be provided
            // by the user and at that point we will try again.
            if (configuration.getCredentialsCheckPending()) {
                // No notification is sent here, and lastErrorCode stays NONE, so
                // shallBeRescheduled neither retries nor notifies.
                Log.info(TAG_LOG, "User is not logged in, giving up");
                return;
            }

            // The first attempt uses the cached service data. Any failure, whatever its cause,
            // leads to a cache refresh and a second attempt.
            sendItems();
            if (hadErrors) {
                // TO-DO: check if the error has something to do with
                // authentication, if not, don't waste the time to
                // refresh the list of services.
                isRefreshing = true;
                //
                // We have some errors, probably due to token expired. Try
                // to refresh token and send again.
                //
                ExternalServiceCache.RefreshListener refreshListener =
                        new ExternalServiceCache.RefreshListener() {

                    // Nothing to do when the refresh starts. The resend waits for completion.
                    public void onRefreshStarted() {
                    }

                    // Resends whatever is still pending once the refresh finishes, ignoring the
                    // refresh's own error flags. Only a success is notified from here. A failure
                    // is left for shallBeRescheduled to notify or retry.
                    public void onRefreshCompleted(boolean errors, int errorCode) {
                        hadErrors = false;
                        lastErrorCode = ERROR_CODE_NONE;
                        sendItems();
                        if (hadErrors) {
                            //
                            // Even after the refresh we still have error.
                            // Signal the error and notify results.
                            //
                            if (lastErrorCode == ERROR_CODE_NONE) {
                                // A failure whose cause could not be mapped is reported as
                                // generic, so that shallBeRescheduled sees a code other than NONE
                                // and notifies it.
                                lastErrorCode = ERROR_CODE_GENERIC;
                            }
                            // Showing the completion alert will be done
                            // after _all_ the retries failed
                        } else {
                            Log.debug(TAG_LOG, "Notifying good completion after refresh of service cache");
                            notifyCompletion();
                        }
                    }
                };
                ExternalServiceCache services = controller.getExternalServiceCache();
                // The listener resends the items once the refresh completes.
                services.refreshServiceCache(refreshListener);
            }

            // Only the path without a refresh settles the outcome here. On the refresh path, the
            // listener settles it.
            if (!isRefreshing) {
                if (hadErrors) {
                    // Same rule as in the refresh listener: failures without a mapped code become
                    // generic so they are notified later.
                    if (lastErrorCode == ERROR_CODE_NONE) {
                        lastErrorCode = ERROR_CODE_GENERIC;
                    }
                } else {
                    Log.debug(TAG_LOG, "Notifying good completion");
                    notifyCompletion();
                }
            }
        }

        /**
         * Sends either all items in one request or one request per item, depending on the service.
         * The listener is told that sending has started on every call, including the resend after
         * a refresh.
         */
        private void sendItems() {
            // Notify the listener that we are starting the sending
            // of the media files
            notifyStart();

            // In the single-request path, success marks every id as sent, while failure sends all
            // of them again on the next attempt, since guids is not trimmed.
            if(service.getSupportExportMultiple()) {
                sendItems(guids);
                if (!hadErrors) {
                    sentItemsIds.addAll(ids);
                }

            }else {
                // Walks backwards so removing index i-1 does not shift the items still to visit.
                // Example: guids [a,b,c] with ids [1,2,3] sends c first; on success both vectors
                // drop index 2 and c's id 3 joins sentItemsIds, then b is sent at index 1.
                for(int i = guids.size(); i > 0; --i) {
                    String itemId = guids.get(i-1);
                    Vector<String> list = new Vector<String>();
                    list.addElement(itemId);
                    // hadErrors is cleared before each item so the check below reflects that item
                    // alone. The saved value is restored by OR afterwards, so one failure anywhere
                    // keeps the flag set for the whole pass.
                    boolean previousErrors = hadErrors;
                    hadErrors = false;
                    sendItems(list);
                    // If there is no error for the item, we remove the identifier
                    // in order to avoid to send it again in case of a re-run
                    // n.b. will be re-run only the items that failed (if there
                    // is at least one failed item in the Vector).
                    if (!hadErrors) {
                        guids.remove(i-1);
                        sentItemsIds.add(ids.remove(i-1));
                    }
                    hadErrors = hadErrors || previousErrors;
                }
            }
        }

        /**
         * Builds one export request for the given item ids and posts it. It never throws: every
         * failure only sets hadErrors and, where it can be mapped, lastErrorCode.
         */
        private void sendItems(Vector<String> items) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Sending " + items + " items to service: " +
                        service.getServiceName());
            }
            try {
                JSONObject request = new JSONObject();
                JSONObject dataObj = new JSONObject();
                dataObj.put("servicename", service.getServiceName());
                // The album id is sent only when the caller chose an album.
                if (album != null) {
                    dataObj.put("albumid", album.getId());
                }
                JSONArray itemsArr = new JSONArray();
                // Ids are sent as JSON integers. An id that does not parse is logged and left out
                // of the request, but the request is still sent for the other items.
                for (String itemId : items ) {
                    try {
                        // If the identifier is corrupted, it can contain a leading
                        // and trailing character, so we handle the exception.
                        itemsArr.put(Integer.parseInt(itemId));
                    } catch (Exception e) {
                        Log.error(TAG_LOG, "Invalid item id during sharing " + itemId, e);
                    }
                }
                dataObj.put("items", itemsArr);
                // Privacy is included only for services flagged as supporting it, even if the
                // caller passed a value.
                if (service.hasPrivacy()) {
                    dataObj.put("itemprivacy", privacy);
                }

                JSONArray itemAttributes = new JSONArray();
                JSONObject attObj = new JSONObject();
                // User values are matched by index with the service's supported attribute names,
                // so itemattributes must follow the order of getSupportedItemAttributes. An empty
                // value means the attribute is not set and is skipped.
                for (int i = 0; i < itemattributes.size(); i++) {
                    String itemAttribute = (String) itemattributes.get(i);
                    if (!"".equals(itemAttribute)) {
                        String serviceSupportedItemAttribute = (String) service.getSupportedItemAttributes().get(i);
                        // For the mail service's description attribute, the user's text is not
                        // used: the body is generated from the items being sent.
                        if (service.getServiceName().equals("mail")
                            && service.getSupportedItemAttributes().get(i).equals("description")) {

                            MessageBody body = new MessageBody(sourcePlugin, controller);
                            body.makeMessageForItems(items);
                            String bodyText = body.getBody();

                            attObj.put(serviceSupportedItemAttribute, bodyText);
                        } else if (service.getSupportedItemAttributes().get(i).equals("tags")) {

                            // Tags are split on single spaces or commas, so "sea, sun" yields
                            // "sea", an empty string and "sun". All pieces are sent as given.
                            String[] tags = itemAttribute.split("[ ,]");
                            JSONArray tagsArr = new JSONArray();
                            if(tags != null) {
                                for(int j = 0; j < tags.length; j++) {
                                    String tag = tags[j];
                                    tagsArr.put(tag);
                                }
                            }
                            if(tagsArr.length() > 0) {
                                attObj.put("tags", tagsArr);
                            }
                        } else {
                            attObj.put(serviceSupportedItemAttribute, itemAttribute);
                        }
                    }
                }
                // The attributes object is always appended, so the request carries an
                // itemattributes array of one object, which is empty when no value was set.
                itemAttributes.put(attObj);
                if(itemAttributes.length() > 0) {
                    dataObj.put("itemattributes", itemAttributes);
                }

                JSONArray recipientsArr = new JSONArray();
                if (recipients != null) {
                    for (int i = 0; i < recipients.size(); i++) {
                        String recipient = (String) recipients.get(i);
                        recipientsArr.put(recipient);
                    }
                }
                if(recipientsArr.length() > 0) {
                    dataObj.put("recipients", recipientsArr);
                }

                request.put("data", dataObj);
                // The endpoint path depends on the source's remote URI, so each media source
                // exports through its own path.
                JSONObject resp = handleSapiQuery("media/" + sourcePlugin.getSyncSource().getConfig().getRemoteUri(), "export", null, null, request, "POST");

                // Success requires a success key in the response. Anything else counts as a
                // failure, even without an error object.
                if (!resp.has("success")) {
                    Log.error(TAG_LOG, "Failed to send items to service: " +
                            service.getServiceName());
                    hadErrors = true;
                    if (resp.has("error")) {
                        JSONObject error = resp.getJSONObject("error");
                        String code = error.getString("code");
                        if (code != null) {
                            // Only these three server codes are mapped. Any other code leaves
                            // lastErrorCode as it was, which run later turns into generic if it is
                            // still NONE.
                            if (code.equals("EXT-SRV-1009")) {
                                lastErrorCode = ERROR_CODE_UPLOAD_LIMIT_REACHED;
                            } else if (code.equals("EXT-SRV-1004")) {
                                lastErrorCode = ERROR_CODE_NOT_AUTHORIZED;
                            } else if (code.equals("EXT-SRV-1003")) {
                                lastErrorCode = ERROR_CODE_SERVICE_NOT_AVAILABLE;
                            }
                        }
                    }
                } else {
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Items " + items + " successfully sent to service: " +
                        service.getServiceName());
                    }
                }
            } catch (Exception ex) {
                Log.error(TAG_LOG, "Failed to send items " + items + " to social service: " +
                        service.getServiceName(), ex);
                hadErrors = true;
                // Only I/O failures count as network errors, which makes them eligible for a
                // retry. JSON or runtime exceptions leave the code unchanged.
                if (ex instanceof IOException) {
                    lastErrorCode = ERROR_CODE_NETWORK;
                }
            }
        }

        private void notifyStart() {
            if (listener != null) {
                // The listener receives the task's own ids vector, which the per-item path later
                // shrinks as items succeed.
                listener.sendToServiceStarted(sourcePlugin, ids);
            }
        }

        /**
         * Reports the final outcome: the listener gets the sent ids and the error state, and a
         * permanent notification is posted on the bus. It can be reached from run, from the
         * refresh listener, or from shallBeRescheduled.
         */
        private void notifyCompletion() {
            if (listener != null) {
                listener.sendToServiceCompleted(sourcePlugin, sentItemsIds,
                                                hadErrors, lastErrorCode, false, false);
            }

            String sentOrShare;

            // The key prefix depends on the service: for example, a failed mail send reads the key
            // share_via_failed_notification_message, while other services use send_item_ keys.
            if (service.getServiceName().equals("mail")){
                sentOrShare = "share_via_";
            } else {
                sentOrShare = "send_item_";
            }

            String shortMessage = localization.getLanguage(hadErrors ?
                                            sentOrShare + "failed_notification_message" :
                                            sentOrShare + "success_notification_message");

            shortMessage = StringUtil.replaceAll(shortMessage, "${SERVICE_NAME}", service.getDisplayName());

            String detailedMessage;
            if (hadErrors) {
                detailedMessage = localization.getLanguage(sentOrShare + "failed_notification_detailed_message");
                // Failure detail texts always use send_item_ keys, whatever the prefix chosen
                // above.
                detailedMessage = StringUtil.replaceAll(detailedMessage, "${ERROR_DETAIL}", getDetailedMessageFromErrorCode(lastErrorCode));
            } else {
                // On success the count of sent items goes into a number-aware text, so the wording
                // can follow the count and the source's tag.
                detailedMessage = localization.getLanguageWithNumber(sentOrShare + "success_notification_detailed_message",
                                                                      sourcePlugin.getTag(), sentItemsIds.size());
            }
            detailedMessage = StringUtil.replaceAll(detailedMessage, "${SERVICE_NAME}", service.getDisplayName());

            // Notification severity: 2 on errors, 0 otherwise
            int i = hadErrors ? Notification.SEVERITY_ERROR : Notification.SEVERITY_OK;

            String notificationAction = localization.getLanguage("notification_action_external_service");
            notificationAction = StringUtil.replaceAll(notificationAction,
                                                       "${SERVICE_NAME}",
                                                       service.getDisplayName());

            Notification notification = new Notification(i,
                                                         notificationAction,
                                                         shortMessage,
                                                         detailedMessage,
                                                         Notification.PersistencyType.PERMANENT.getValue());
            // Posting on the bus decouples the notification from its display. This method does not
            // wait for it to be shown.
            BusService.sendMessage(new NotificationMessage(notification));

        }

        /**
         * Returns an identifier for the task
         *
         * @return a String related to the path to upload
         */
        public String getId() {
            // The id is built from the service name, the current guids and the album id. Because
            // successful items are removed from guids, the id of a task can change between runs.
            StringBuffer res = new StringBuffer();
            res.append("ExternalServiceHandler.SendTask ").append(service.getServiceName()).append(' ');
            for (int i=0; i<guids.size(); ++i) {
                res.append(guids.elementAt(i)).append(',');
            }
            if (album != null) {
                res.append(' ').append(album.getId());
            }
            return res.toString();
        }

        /**
         * Checks whether a task shall be rescheduled for execution.
         *
         * Rescheduling for external services:
         * - network errors or service not available: retry following the
         *   reschedule strategy, if any
         * - any other error: no retry, the failure is notified
         * @param attemptNumber the number of attempts for this task so far
         * @param t the exception thrown by the last run or null if everything
         *          went well
         * @return the number of ms after we can start run the task again,
         *         or -1 if the task shall not be run again
         */
        public long shallBeRescheduled(int attemptNumber, Throwable t) {

            // -1 tells the executor not to run the task again.
            long res = -1;
            // Retries happen only when a strategy exists and the last failure was a network or
            // service-availability error. Authorization, upload-limit and generic failures are
            // notified at once.
            if (rescheduleStrategy != null &&
               (lastErrorCode == ERROR_CODE_NETWORK ||
                lastErrorCode == ERROR_CODE_SERVICE_NOT_AVAILABLE)) {
                // Try to reschedule following the rescheduleStrategy
                res = rescheduleStrategy.computeNextRescheduleTime(attemptNumber);
                // Once the strategy refuses further attempts, the last failure is reported, so
                // every retried task ends with a notification.
                if (res == -1) {
                    // The strategy didn't allow (any more) rescheduling: notify
                    notifyCompletion();
                }
            } else {
                // No automatic retry here: notify the failure, if any
                if (lastErrorCode != ERROR_CODE_NONE) {
                    // A run that succeeded has already notified, and leaves lastErrorCode at NONE,
                    // so nothing is sent twice here.
                    notifyCompletion();
                }
            }
            return res;
        }

        private String getDetailedMessageFromErrorCode(int error) {
            // GENERIC, NONE and any other unmapped value fall through to the generic detail text.
            return error == ERROR_CODE_NETWORK ? localization.getLanguage("send_item_failed_notification_detail_network_error") :
                   error == ERROR_CODE_SERVICE_NOT_AVAILABLE ? localization.getLanguage("send_item_failed_notification_detail_service_not_available") :
                   error == ERROR_CODE_NOT_AUTHORIZED ? localization.getLanguage("send_item_failed_notification_detail_not_authorized") :
                   error == ERROR_CODE_UPLOAD_LIMIT_REACHED ? localization.getLanguage("send_item_failed_notification_detail_limit_reached") :
                   localization.getLanguage("send_item_failed_notification_detail_generic_error");
        }

    }

    /**
     * Callback for export progress, called from the task's thread.
     */
    public interface SendToServiceListener {

        public void sendToServiceStarted(SourcePlugin source, Vector<Long> ids);

        /**
         * Called with the ids that were actually sent. This class always passes false for
         * networkBound and quotaReached, and reports failures through hadError and errorCode.
         */
        public void sendToServiceCompleted(SourcePlugin source, Vector<Long> ids,
                                           boolean hadError, int errorCode,
                                           boolean networkBound, boolean quotaReached);
    }

}
