/*
 * Removes a set of local items from a label, first on the server and then in the local tables. run
 * sends a "label"/"remove-item" POST with the label guid and the guids looked up for the given
 * local ids. Only when the reply has no "error" key does it delete the matching label-membership
 * rows and stamp each item's last_modified. Failures are kept in hadErrors and lastErrorCode.
 * shallBeRescheduled reads them afterwards: a network error asks the reschedule strategy for a
 * retry time, and anything else posts a success or failure notification on the bus. run must
 * therefore have completed before shallBeRescheduled is called on the same instance.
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
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusService;

import java.io.IOException;
import java.util.Vector;

/**
 * This task removes items from the label both in the client and the server.
 */
public class RemoveFromLabelTask extends BasicTask {

    private static final String TAG_LOG = RemoveFromLabelTask.class.getSimpleName();

    /**
     * NONE only means no error was classified: hadErrors can be true while lastErrorCode stays
     * NONE when run catches an exception that is not an IOException.
     */
    public static final int ERROR_CODE_NONE = -1;
    public static final int ERROR_CODE_GENERIC = 1000;
    public static final int ERROR_CODE_NETWORK = 1001;

    /**
     * Local ids of the items; the same vector drives the request guids, the local deletions, the
     * count shown in the success notification and getId.
     */
    private final Vector<Long> itemsIds;
    private final Label label;

    private SourcePlugin sourcePlugin;
    private Configuration configuration;
    private Localization localization;

    // Error flag
    private boolean hadErrors;

    /**
     * Only ERROR_CODE_NETWORK lets shallBeRescheduled consult the strategy; every other value ends
     * the task with a notification.
     */
    private int lastErrorCode;

    private final RescheduleStrategy rescheduleStrategy;

    /**
     * Fetched once in the constructor and shared by removeItemsToLocalLabel and getMembershipId,
     * whose query runs while removeItemsToLocalLabel holds the table open.
     */
    private final Table labelMembership;

    public RemoveFromLabelTask(Vector itemsIds, Label label, SourcePlugin sourcePlugin,
                               Controller controller) {
        this.itemsIds = itemsIds;
        this.label = label;
        this.sourcePlugin = sourcePlugin;
        this.configuration = controller.getConfiguration();
        this.localization = controller.getLocalization();

        rescheduleStrategy = new DefaultRescheduleStrategy();
        labelMembership = sourcePlugin.getLabelMembership().getTable();
    }

    public void run() {
        // Both error fields are reset so values from an earlier call of run on this instance do
        // not decide this call's outcome.
        hadErrors = false;
        lastErrorCode = ERROR_CODE_NONE;
        try {

            // Build request
            JSONObject request = new JSONObject();

            JSONObject dataObj = new JSONObject();
            dataObj.put("labelid", label.getGuid());

            JSONArray items = new JSONArray();
            // Any exception during the guid lookup aborts before the request is sent and is
            // handled by the catch below.
            Vector<String> guids = getGuidsFromLuids(itemsIds);
            for(String guid : guids) {
                items.put(guid);
            }

            dataObj.put("items", items);

            request.put("data", dataObj);

            // Execute request
            SapiHandler sapiHandler = new SapiHandler(configuration.getSyncUrl(),
                                        configuration.getCredentialsProvider());
            JSONObject resp = sapiHandler.query("label", "remove-item", null, null,
                                                request, "POST");
            // A null response counts as success and the local label is updated; a response with an
            // "error" key sets the generic code, which rules out a retry.
            if (resp != null && resp.has("error")) {
                // If there were issues report the problem
                removeFromLabelFailed(null);
            } else {
                // All ok, update local label
                removeItemsToLocalLabel();
            }
        } catch (Exception ex) {
            hadErrors = true;
            // Only an IOException gets the network code; any other exception leaves NONE, so
            // shallBeRescheduled gives up at once and the failure text comes from the default
            // branch of getDetailedMessageFromErrorCode.
            if (ex instanceof IOException) {
                lastErrorCode = ERROR_CODE_NETWORK;
            }
        }
    }

    /**
     * run passes null here, so from that caller the result is always ERROR_CODE_GENERIC with
     * hadErrors set.
     */
    private void removeFromLabelFailed(Exception ex) {
        if (ex != null) {
            Log.error(TAG_LOG, "Failed to remove items from label: " + label.getName(), ex);
        } else {
            Log.error(TAG_LOG, "Failed to remove items from label: " + label.getName());
        }
        hadErrors = true;
        if (ex instanceof IOException) {
            lastErrorCode = ERROR_CODE_NETWORK;
        } else {
            lastErrorCode = ERROR_CODE_GENERIC;
        }
    }

    /**
     * Runs only after the server accepted the removal. Membership rows are deleted first, then the
     * metadata rows are bulk-updated. Exceptions here are only logged and do not set hadErrors, so
     * the user still receives the success notification.
     */
    private void removeItemsToLocalLabel() {
        if(Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Removing items from local label: " + label);
        }
        Vector<Table.BulkOperation> membershipOperations =
            new Vector<Table.BulkOperation>();

        Vector<Table.BulkOperation> operations =
            new Vector<Table.BulkOperation>();

        Table metadata = sourcePlugin.getMetadataTable();
        try {
            // Delete the label membership relations
            labelMembership.open();
            for (Long itemId : itemsIds) {
                // Items with no membership row for this label add no operation, so ids already
                // removed or repeated in the vector are skipped rather than failing the bulk call.
                createDeleteMembershipOperation(itemId, label.getId(),
                                                membershipOperations);
            }
            labelMembership.bulkOperations(membershipOperations);

            // Now update the metadata table
            metadata.open();
            Tuple tuple = null;
            long now = System.currentTimeMillis();

            // Update the items metadata
            int lastModifiedIdx = metadata.getColIndexOrThrow("last_modified");
            for (Long id : itemsIds) {
                // The new row is keyed by the existing item id and carries only last_modified, to
                // be applied as an update of that row.
                tuple = metadata.createNewRow(id);
                // The post-increment gives each item a distinct last_modified: three items with
                // now = 5000 get 5000, 5001 and 5002.
                tuple.setField(lastModifiedIdx, now++);
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Updating unlabelled item #" + id +
                              " with last modified time = " + now);
                }
                Table.BulkOperation update =
                    metadata.new BulkOperation(1, tuple);
                operations.addElement(update);
            }

            // Update the metadata table
            metadata.bulkOperations(operations);
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to remove labels membership", ex);
        } finally {
            // Each close has its own try so a failure closing one table does not stop the other
            // from being closed; close errors are dropped.
            try {
                labelMembership.close();
            } catch (IOException e) {}
            try {
                metadata.close();
            } catch (IOException e) {}
        }
    }

    /**
     * Create the operation to remove the item from the label and add it to the operations vector.
     * @param itemId the local id of the item to be removed
     * @param labelId the local id of the label
     * @param membershipOperations The operations vector
     */
    private void createDeleteMembershipOperation(Long itemId, Long labelId,
            Vector<Table.BulkOperation> membershipOperations) {

        Long membershipId = getMembershipId(itemId, labelId);
        if (membershipId != null) {
            // Operation delete
            Table.BulkOperation op = labelMembership.new BulkOperation(2,
                membershipId);
            membershipOperations.add(op);
        }
    }

    /**
     * Returns the membership if it exists, null otherwise
     * @param itemId the item id
     * @param labelId the label id
     * @return the label membership id if it exists, null otherwise
     */
    private Long getMembershipId(Long itemId, Long labelId) {
        QueryResult qr = null;
        Long key = null;
        try {
            QueryFilter qf = labelMembership.createQueryFilter();
            qf.setValueFilter(labelMembership.getColIndexOrThrow("item_id"),
                              true, 0, itemId);
            qf.setValueFilter(labelMembership.getColIndexOrThrow("label_id"),
                              true, 0, labelId);
            qr = labelMembership.query(qf);
            // Only the first matching row is taken, so if several rows link the same item and
            // label, one of them is deleted per call.
            if (qr != null && qr.hasMoreElements()) {
                Tuple membership = qr.nextElement();
                key = (Long) membership.getKey();
            }
        } catch (Exception ex) {
            // On any query failure the error is logged and null is returned, which makes the
            // caller silently skip that item.
            Log.error(TAG_LOG, "Failed to retrieve membership id", ex);
        } finally {
            try {
                qr.close();
            } catch (Exception ex) {}
        }
        return key;
    }

    private void sendNotificationMessage() {
        if (!hadErrors) {
            sendSuccessNotification();
        } else {
            sendFailureNotification();
        }
    }

    private void sendSuccessNotification() {

        String shortMessage = localization.getLanguageWithSource("remove_from_label_success_notification_title",
                                                                 sourcePlugin.getTag());
        // The count is the number of ids requested, not the number of membership rows actually
        // deleted; the ${LABEL_NAME} placeholder is then filled with the label name.
        String detailedMessage = localization.getLanguageWithNumber("remove_from_label_success_notification_detailed_message",
                sourcePlugin.getTag(), itemsIds.size());
        detailedMessage = StringUtil.replaceAll(detailedMessage, "${LABEL_NAME}",
            label.getName());
        String action = localization.getLanguageWithSource("notification_action_remove_from_label",
                                                                 sourcePlugin.getTag());
        Notification notification = new Notification(Notification.SEVERITY_OK,
            action, shortMessage, detailedMessage, Notification.PersistencyType.PERMANENT.getValue());
        BusService.sendMessage(new NotificationMessage(notification));
    }

    private void sendFailureNotification() {
        String shortMessage = localization.getLanguageWithSource("remove_from_label_failed_notification_title",
                                                                 sourcePlugin.getTag());
        String detailedMessage = localization.getLanguageWithSource("remove_from_label_failed_notification_details",
                sourcePlugin.getTag());
        // ${ERROR_DETAIL} is filled from lastErrorCode: the network text for ERROR_CODE_NETWORK,
        // the generic text for any other value including NONE.
        detailedMessage = StringUtil.replaceAll(detailedMessage, "${ERROR_DETAIL}", getDetailedMessageFromErrorCode(lastErrorCode));

        String action = localization.getLanguageWithSource("notification_action_remove_from_label",
                                                                 sourcePlugin.getTag());
        Notification notification = new Notification(Notification.SEVERITY_ERROR,
            action, shortMessage, detailedMessage, Notification.PersistencyType.PERMANENT.getValue());
        BusService.sendMessage(new NotificationMessage(notification));
    }

    public String getId() {
        StringBuffer res = new StringBuffer();
        // The id is the class name, the label name, a space and each item id followed by a comma:
        // label "Trips" with ids 4 and 7 gives "RemoveFromLabelTaskTrips 4,7,".
        res.append(RemoveFromLabelTask.class.getSimpleName())
        .append(label.getName())
        .append(' ');
        int i = 0;
        for(i = 0; i < itemsIds.size(); ++i) {
            res.append(itemsIds.elementAt(i)).append(',');
        }
        return res.toString();
    }

    public long shallBeRescheduled(int attempt, Throwable t) {
        long res = -1;
        // A network error is retried silently while the strategy returns a time; once it returns
        // NO_RESCHEDULE the failure notification is sent. Every other outcome notifies at once, so
        // the user gets exactly one notification per task.
        if(rescheduleStrategy != null && lastErrorCode == ERROR_CODE_NETWORK) {
            res = rescheduleStrategy.computeNextRescheduleTime(attempt);
            if(res == RescheduleStrategy.NO_RESCHEDULE) {
                sendNotificationMessage();
            }
        } else {
            res = RescheduleStrategy.NO_RESCHEDULE;
            sendNotificationMessage();
        }

        return res;
    }

    /**
     * Map the error code to a message.
     * @param error The error code.
     * @return A localized human readable message for the error code.
     */
    private String getDetailedMessageFromErrorCode(int error) {
        String res = null;
        switch(error) {
            case ERROR_CODE_NETWORK:
                res = localization.getLanguage("add_to_label_failed_notification_detail_network_error");
                break;
            default:
                res = localization.getLanguage("add_to_label_failed_notification_detail_generic_error");
                break;
        }
        return res;
    }

    /**
     * Returns the guids in the same order as luids, each read from its item's row in the metadata
     * table by a separate lookup.
     */
    private Vector<String> getGuidsFromLuids(Vector<Long> luids) {

        int itemsCount = luids.size();

        Vector<String> guids = new Vector<String>(itemsCount);

        // Get the index in order to retrieve the item guids
        Table t = sourcePlugin.getMetadataTable();
        int guidIndex = t.getColIndexOrThrow("guid");

        Tuple item = null;
        String guid = null;

        for(Long luid : luids) {
            item = MediaMetadataUtils.retrieveItemTuple(luid, sourcePlugin.getMetadataTable());
            guid = item.getStringField(guidIndex);

            if (guids != null) {
                guids.add(guid);
            }
        }
        return guids;
    }
}
