/*
 * Adds a set of local items to a label on the server, then records the membership in local tables
 * and reports the outcome as a bus notification. run chooses between two server calls. When the
 * label already has a guid, it calls label add-item. Otherwise it calls label save to create the
 * label together with its items, stores the returned labelid and inserts a local label row. Both
 * paths turn item local ids into server guids through the metadata table, and on success insert
 * membership rows and bump each item's last_modified. hadErrors and lastErrorCode record the
 * result, and shallBeRescheduled reads them to choose between a backoff retry (network errors
 * only) and a final success or failure notification.
 */
package com.gallavio.client.engine;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.Notification;
import com.gallavio.client.notification.NotificationMessage;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusService;

import java.io.IOException;
import java.util.Vector;

public class AddToLabelTask extends BasicTask {
    //
    // Error codes
    //
    public final static int ERROR_CODE_NONE = -1;
    /**
     * Set by addToLabelFailed for failures not tied to an IOException; shallBeRescheduled never
     * retries it.
     */
    public final static int ERROR_CODE_GENERIC = 1000;
    /**
     * Only this code makes shallBeRescheduled ask the reschedule strategy for a retry time.
     */
    public final static int ERROR_CODE_NETWORK = 1001;

    private static final String TAG_LOG = AddToLabelTask.class.getSimpleName();

    /**
     * Local ids (keys of the source's metadata table) of the items to label; each is mapped to a
     * server guid for the request and used as item_id in membership rows.
     */
    private final Vector<Long> itemsIds;
    private final Label label;
    private SourcePlugin sourcePlugin;
    private Configuration configuration;
    private Localization localization;
    private final RescheduleStrategy rescheduleStrategy;
    /**
     * Both are reset at the start of every run and read afterwards by shallBeRescheduled and the
     * notification methods, so they describe only the latest attempt.
     */
    private boolean hadErrors;
    private int lastErrorCode;
    private final Table labelMembership;
    private final Table labels;

    /**
     * Fetches the configuration, localization and both tables once, so every run uses the same
     * instances.
     */
    public AddToLabelTask(Vector itemsIds, Label label, SourcePlugin sourcePlugin, Controller controller) {
        this.itemsIds = itemsIds;
        this.label = label;
        this.sourcePlugin = sourcePlugin;
        this.configuration = controller.getConfiguration();
        this.localization = controller.getLocalization();
        this.rescheduleStrategy = new DefaultRescheduleStrategy();
        this.labelMembership = sourcePlugin.getLabelMembership().getTable();
        this.labels = controller.getLabels().getTable();
    }

    public void run() {
        hadErrors = false;
        lastErrorCode = ERROR_CODE_NONE;
        try {
            // A label without a guid exists only locally and must be created on the server
            // together with its items; one with a guid only needs the items appended.
            if (label.getGuid() != null) {
                addItemsToRemoteLabel();
            } else {
                addItemsToNewRemoteLabel();
            }
        } catch (Exception ex) {
            hadErrors = true;
            // Any other exception leaves lastErrorCode at ERROR_CODE_NONE, so shallBeRescheduled
            // does not retry and, since hadErrors is true, reports a failure with the generic
            // detail text.
            if (ex instanceof IOException) {
                lastErrorCode = ERROR_CODE_NETWORK;
            }
        }

        if (!hadErrors) {
        }
    }

    /**
     * Sends {"data": {"labelid": guid, "items": [guids]}} to the add-item endpoint and records the
     * membership locally only when the reply has no error member.
     */
    private void addItemsToRemoteLabel() throws Exception {
        JSONObject request = new JSONObject();
        JSONObject dataObj = new JSONObject();
        dataObj.put("labelid", label.getGuid());
        JSONArray items = new JSONArray();

        Vector<String> guids = getGuidsFromLuids(itemsIds);
        for (String guid : guids) {
            items.put(guid);
        }

        dataObj.put("items", items);
        request.put("data", dataObj);

        SapiHandler sapiHandler = new SapiHandler(configuration.getSyncUrl(),
                configuration.getCredentialsProvider());
        JSONObject resp = sapiHandler.query("label", "add-item", null, null, request, "POST");

        // A null reply is treated like a reply without error, so the local tables are updated as
        // well.
        if ((resp != null) && (resp.has("error"))) {
            addToLabelFailed(null);
        } else {
            addItemsToLocalLabel();
        }
    }


    /**
     * Creates the label on the server with its name, the source's media type and the item guids in
     * one save call; the reply's data.labelid becomes the label's guid.
     */
    private void addItemsToNewRemoteLabel() throws Exception {
        JSONObject request = new JSONObject();
        JSONObject dataObj = new JSONObject();
        dataObj.put("name", label.getName());
        dataObj.put("type", getMediaType());
        JSONArray items = new JSONArray();

        Vector<String> guids = getGuidsFromLuids(itemsIds);
        for (String guid : guids) {
            items.put(guid);
        }

        dataObj.put("items", items);
        request.put("data", dataObj);

        SapiHandler sapiHandler = new SapiHandler(configuration.getSyncUrl(),
                configuration.getCredentialsProvider());
        JSONObject resp = sapiHandler.query("label", "save", null, null, request, "POST");

        // Success needs a data object in the reply; a null reply or one without data marks the
        // task failed with the generic code.
        if ((resp != null) && (resp.has("data"))) {

            String labelGuid = resp.getJSONObject("data").optString("labelid");

            if (labelGuid != null) {
                // Update in memory label
                label.setGuid(labelGuid);

                // now add label to local DB
                addNewLocalLabel();
                // addNewLocalLabel must run first because it sets the label's local id from the
                // inserted row, and addItemsToLocalLabel writes that id into every membership row.
                addItemsToLocalLabel();
            } else {
                addToLabelFailed(null);
            }

        } else {
            addToLabelFailed(null);
        }
    }

    /**
     * Every caller in this class passes null, so this logs without a stack trace and sets
     * ERROR_CODE_GENERIC; only an IOException argument would select ERROR_CODE_NETWORK.
     */
    private void addToLabelFailed(Exception ex) {
        if (ex != null) {
            Log.error(TAG_LOG, "Failed to add items to label: " + label.getName(), ex);
        } else {
            Log.error(TAG_LOG, "Failed to add items to label: " + label.getName());
        }
        hadErrors = true;
        if (ex instanceof IOException) {
            lastErrorCode = ERROR_CODE_NETWORK;
        } else {
            lastErrorCode = ERROR_CODE_GENERIC;
        }
    }

    /**
     * Sent as the new label's type: the remote URI configured on the plugin's sync source.
     */
    private String getMediaType() {
        return sourcePlugin.getSyncSource().getConfig().getRemoteUri();
    }

    /**
     * Inserts the label row with dirty, synchronized and deleted set to 0 and copies the generated
     * key into the label's id. Errors are only logged, so the task still counts as successful.
     */
    private void addNewLocalLabel() {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Adding new local label: " + label);
        }
        try {
        	labels.open();
            Tuple newLabelTuple = labels.createNewRow();
            newLabelTuple.setField(newLabelTuple.getColIndexOrThrow("name"),
                    label.getName());
            newLabelTuple.setField(newLabelTuple.getColIndexOrThrow("guid"),
                    label.getGuid());
            newLabelTuple.setField(newLabelTuple.getColIndexOrThrow("dirty"),
                    0L);
            newLabelTuple.setField(newLabelTuple.getColIndexOrThrow("synchronized"),
                    0L);
            newLabelTuple.setField(newLabelTuple.getColIndexOrThrow("deleted"),
                    0L);
            labels.insert(newLabelTuple);
            label.setId((Long)newLabelTuple.getKey());
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed add new label", ex);
        } finally {
        	try {
        		labels.close();
        	} catch (IOException ex) {}
        }
    }

    /**
     * Runs two bulk passes: one membership insert per item, then one last_modified update per item
     * in the metadata table. Exceptions are logged and swallowed without touching hadErrors, and
     * both tables are closed in finally with close errors ignored.
     */
    private void addItemsToLocalLabel() {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Adding items to local label: " + label);
        }
        Vector<Table.BulkOperation> membershipOperations = new Vector<Table.BulkOperation>();
        Vector<Table.BulkOperation> operations = new Vector<Table.BulkOperation>();

        Table metadata = sourcePlugin.getMetadataTable();
        
        try {
        	labelMembership.open();
            for (Long itemId : itemsIds) {
                createNewMembershipOperation(itemId, label.getId(), labelMembership, membershipOperations);
            }
            // All membership inserts go through one bulk call; if it throws, the last_modified
            // updates below are skipped.
            labelMembership.bulkOperations(membershipOperations);
            
            // Update lastModifiedTime of the items to be added to the label
            metadata.open();
            // Each item gets a time one millisecond after the previous one: with now = 1000 and
            // three ids they receive 1000, 1001 and 1002.
            long now = System.currentTimeMillis();
            int lastModifiedIdx = metadata.getColIndexOrThrow("last_modified");
            for (Long id :itemsIds) {
            	// Builds a tuple keyed by the item's existing id; only last_modified is set on it
            	// before the update.
            	Tuple tuple = metadata.createNewRow(id);
            	long now1 = now + 1;
            	tuple.setField(lastModifiedIdx, now);
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Updating labelled item #" + id + " with last modified time = " + now1);
                }
                // 1 = update operation
                Table.BulkOperation update = metadata.new BulkOperation(1, tuple);
                operations.addElement(update);
                now = now1;
            }
            metadata.bulkOperations(operations);
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to update labels membership", ex);
        } finally {
        	try {
        		labelMembership.close();
        	} catch (IOException e) {}
        	try {
        		metadata.close();
        	} catch (IOException e) {}
        }
    }

    /**
     * Appends one insert linking itemId to labelId with dirty, synchronized and deleted at 0;
     * nothing is written until the caller runs the bulk list.
     */
    private void createNewMembershipOperation(Long itemId, Long labelId, Table table,
                                              Vector<Table.BulkOperation> membershipOperations) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Creating new membership operation: " + itemId + "," + labelId);
        }
        Tuple newMember = table.createNewRow();
        newMember.setField(newMember.getColIndexOrThrow("label_id"), labelId);
        newMember.setField(newMember.getColIndexOrThrow("item_id"), itemId);
        newMember.setField(newMember.getColIndexOrThrow("dirty"), 0L);
        newMember.setField(newMember.getColIndexOrThrow("synchronized"),
                0L);
        newMember.setField(newMember.getColIndexOrThrow("deleted"), 0L);
        // 0 = insert operation
        Table.BulkOperation op = table.new BulkOperation(0, newMember);
        membershipOperations.add(op);
    }

    /**
     * Picks the message from hadErrors alone; called only from shallBeRescheduled once no further
     * retry will happen.
     */
    private void sendNotificationMessage() {
        if (!hadErrors) {
            sendSuccessNotification();
        } else {
            sendFailureNotification();
        }
    }

    private void sendSuccessNotification() {
        String shortMessage = localization.getLanguageWithSource("add_to_label_success_notification_title",
                sourcePlugin.getTag());
        String detailedMessage = localization.getLanguageWithNumber("add_to_label_success_notification_detailed_message",
                sourcePlugin.getTag(), itemsIds.size());
        // The text is localized for the item count first, then ${LABEL_NAME} is replaced with the
        // label's name.
        detailedMessage = StringUtil.replaceAll(detailedMessage, "${LABEL_NAME}", label.getName());
        String action = localization.getLanguageWithSource("notification_action_add_to_label",
                sourcePlugin.getTag());
        Notification notification = new Notification(Notification.SEVERITY_OK,
                action, shortMessage,
                detailedMessage,
                Notification.PersistencyType.PERMANENT.getValue());
        BusService.sendMessage(new NotificationMessage(notification));
    }

    private void sendFailureNotification() {
        String shortMessage = localization.getLanguageWithSource("add_to_label_failed_notification_title",
                sourcePlugin.getTag());
        String detailedMessage = localization.getLanguageWithSource("add_to_label_failed_notification_details",
                sourcePlugin.getTag());
        // ${ERROR_DETAIL} becomes the network or generic detail text chosen from lastErrorCode.
        detailedMessage = StringUtil.replaceAll(detailedMessage,"${ERROR_DETAIL}",
                getDetailedMessageFromErrorCode(lastErrorCode));
        String action = localization.getLanguageWithSource("notification_action_add_to_label",
                sourcePlugin.getTag());
        Notification notification = new Notification(Notification.SEVERITY_ERROR,
                action, shortMessage,
                detailedMessage,
                Notification.PersistencyType.PERMANENT.getValue());
        BusService.sendMessage(new NotificationMessage(notification));
    }

    /**
     * Concatenates class name, label name, a space and each item id followed by a comma: label
     * "Trip" with ids 5 and 9 gives "AddToLabelTaskTrip 5,9,".
     */
    public String getId() {
        StringBuffer res = new StringBuffer();
        res.append(AddToLabelTask.class.getSimpleName()).append(label.getName()).append(' ');

        for (int i = 0; i < itemsIds.size(); ++i) {
            res.append(itemsIds.elementAt(i)).append(',');
        }
        return res.toString();
    }

    /**
     * The shallBeRescheduled implementation of AddToLabelTask will reschedule a failed task only if the failure
     * was tied to network. To know if the failure was for network or not it looks to the last error
     * code and if it is ERROR_CODE_NETWORK then the task will be rescheduled
     * If the task is not rescheduled anymore, then send a notification to the client
     *
     * @param attempt the id of the attempt that was just failed
     * @param t the failure Throwable
     * @return the time (in milliseconds) at which the task shall be rescheduled
     *         if the task is to be rescheduled or a value <0 if the task should not be
     *         rescheduled anymore (i.e. a fatal error occurred).
     */
    @Override
    public long shallBeRescheduled(int attempt, Throwable t) {
        // If the rescheduleStrategy is not set, fail
        long res = -1;
        // Non-network failures, and runs that set no error code, end here with -1 and the final
        // notification.
        if ((rescheduleStrategy == null) || (lastErrorCode != ERROR_CODE_NETWORK)) {
            res = -1;
            sendNotificationMessage();
        } else {
            // With DefaultRescheduleStrategy, attempt 2 gives now + 22 * (1 << 2) * 1000 = now +
            // 88000 ms; attempts from 4 on give -1, which ends retries and sends the notification.
            res = rescheduleStrategy.computeNextRescheduleTime(attempt);
            if (res == -1) {
                sendNotificationMessage();
            }
        }

        return res;
    }

    private String getDetailedMessageFromErrorCode(int error) {
        return (error == ERROR_CODE_NETWORK)?
                localization.getLanguage("add_to_label_failed_notification_detail_network_error")
                : localization.getLanguage("add_to_label_failed_notification_detail_generic_error");
    }

    /**
     * Reads the guid column of each local id's metadata row, keeping input order so the guid list
     * lines up with itemsIds.
     */
    private Vector<String> getGuidsFromLuids(Vector<Long> luids) {
        Vector<String> guids;
        int itemsCount = luids.size();
        guids = new Vector<String>(itemsCount);
        Tuple item;
        int guidIndex = sourcePlugin.getMetadataTable().getColIndexOrThrow("guid");

        for (Long luid : luids) {
            item = MediaMetadataUtils.retrieveItemTuple(luid,
                    sourcePlugin.getMetadataTable());
            String guid = item.getStringField(guidIndex);
            if (guids != null) {
                guids.add(guid);
            }
        }
        return guids;
    }
}
