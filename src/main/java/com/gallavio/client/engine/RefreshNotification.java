package com.gallavio.client.engine;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.controller.UnknownSapiVersionException;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.Notification;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.sync.SyncReport;
import com.gallavio.util.StringUtil;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Represents a notification related to a sync refresh.
 */
public class RefreshNotification extends Notification {

    private static final String TAG_LOG = RefreshNotification.class.getSimpleName();
    
    private final Localization localization;   
    private final Customization customization;
    private final Configuration configuration;
    
    // Contains all the sources involved in the refresh, with the corresponding
    // reports.
    private final Hashtable sourceReports;    // Source->Vector(GallavioSourceReport instances)
    
    private final int foldersSyncErrorCode;
    
    private final boolean cancelledByUser;
    
    /**
     * This is set only when no detailed text was produced. A user cancel forces it back to false
     * so the cancel notice is still shown.
     */
    private boolean isEmpty = false;   // True when there is nothing to report
    
    /**
     * Constructor
     *
     * @param sourceReports a Hashtable containing one or more reports for
     *                      each SourcePlugin item. The key is the SourcePlugin
     *                      item and the value is a vector
     *                      of GallavioSourceReport items. Each item corresponds
     *                      to either a complete refresh or an upload or download.
     * @param foldersSyncErrorCode the folders sync error code, -1 if none
     * @param cancelledByUser true when the refresh has been cancelled by the user
     * @param controller the Controller instance
     */
    public RefreshNotification(Hashtable sourceReports, int foldersSyncErrorCode,
                               boolean cancelledByUser, Controller controller) {
        
        super();
        
        this.sourceReports = sourceReports;
        this.foldersSyncErrorCode = foldersSyncErrorCode;
        this.cancelledByUser = cancelledByUser;

        localization = controller.getLocalization();
        customization = controller.getCustomization();
        configuration= controller.getConfiguration();
        
        // This must run after the fields and the localization are assigned, since building the
        // messages reads all of them.
        createNotificationFromReports();
        
        persistency = Notification.PersistencyType.TEMPORARY;
        actionName = localization.getLanguage("notification_action_refresh");
        showCrouton = true;
    }
    
    public boolean isEmpty() {
        return isEmpty;
    }

    private void createNotificationFromReports() {
        
        StringBuffer dm = new StringBuffer();
        boolean hadErrors = populateNotificationMessage(dm);
        
        if (dm.length() == 0) {
            isEmpty = true;
            detailedMessage = localization.getLanguage("refresh_notification_no_items");
        } else {
            detailedMessage = dm.toString();
        }
        
        // Cancellation overrides the error outcome: the short message becomes the cancel notice
        // and severity is SEVERITY_OK, even when errors were counted.
        if( cancelledByUser ) {
            isEmpty = false;
            // In this case we don't care about the detailed message
            shortMessage = localization.getLanguage("refresh_cancelled_notification");
            severity = Notification.SEVERITY_OK;
        } else {
            shortMessage = 
                (hadErrors ? localization.getLanguage("refresh_failed_notification") : localization.getLanguage("refresh_success_notification"));
            severity =
                (hadErrors ? Notification.SEVERITY_ERROR : Notification.SEVERITY_OK);
        }
    }
    
    /**
     * The output is the per-source lines in customization order, then a CRLF, then at most one
     * error line. An error line written earlier is never overwritten, so the first error found
     * wins. The return value is true if any error was seen.
     */
    private boolean populateNotificationMessage(StringBuffer detailedMessage) {
        int i;
        boolean hadErrors = false;
        StringBuffer errorMessage = new StringBuffer();

        // Get general and folder sync errors
        hadErrors |= updateErrorMessageFromFoldersSync(errorMessage);  
        
        int[] sourcesOrder = customization.getSourcesOrder();
        
        // Loop through the ordered list of sources, find by id the corresponding
        // sourcePlugin and process its vector of source reports
        for (i = 0; i < sourcesOrder.length; ++i) {
            int sourceId = sourcesOrder[i];
            
            Enumeration sources = sourceReports.keys();
            while (sources.hasMoreElements()) {
                SourcePlugin source = (SourcePlugin)sources.nextElement();
                if (source.getId() == sourceId) {
                    Vector reports = (Vector)sourceReports.get(source);
                    hadErrors |= updateDetailedMessageFromSource(source, reports, detailedMessage, errorMessage);
                    break;
                }
            }
        }
        
        // If the sourceReports hashtable is empty it is possible that the destination host was
        // not reachable. However, the case where the cancel is activated by the user must be
        // handled in a different way.
        if (sourceReports.isEmpty() && !this.cancelledByUser) {
            hadErrors = true;
            if (errorMessage.length() == 0) {
                errorMessage.append(localization.getLanguage("status_network_error"));
            }
        }

        if (detailedMessage.length() > 0 && errorMessage.length() > 0) {
            detailedMessage.append("\r\n");
        }
        detailedMessage.append(errorMessage);
        
        return hadErrors;
    }

    private boolean updateErrorMessageFromFoldersSync(StringBuffer errorMessage) {
        
        boolean hadErrors;
        
        // -1, 1003 and 1004 produce no text and no error flag. Any other unlisted code falls back
        // to the generic failure text.
        if (foldersSyncErrorCode == -1 || foldersSyncErrorCode == 1003
                || foldersSyncErrorCode == 1004) {
            // Nothing to report for these codes
            hadErrors = false;
        } else {
            String message;
            if (foldersSyncErrorCode == 1001) {
                message = localization.getLanguage("refresh_failed_notification_details");
                message = StringUtil.replaceAll(message, "${ERROR_DETAIL}", localization.getLanguage("status_network_error"));
            } else if (foldersSyncErrorCode == 1002) {
                message = localization.getLanguage("refresh_failed_notification_details");
                message = StringUtil.replaceAll(message, "${ERROR_DETAIL}", localization.getLanguage("status_payment_required"));
            } else if (foldersSyncErrorCode == 1005) {
                message = localization.getLanguage("refresh_failed_notification_details");
                message = StringUtil.replaceAll(message, "${ERROR_DETAIL}", localization.getLanguage("status_user_disabled"));
            } else {
                message = localization.getLanguage("refresh_failed_generic_error");
            }

            if (errorMessage.length() == 0) {
                errorMessage.append(message);
            }
            hadErrors = true;
        }
        
        return hadErrors;
    }
    
    /**
     * Counts are summed across every report of the source. For example, two reports with 3 and 2
     * received adds give "5 added" locally. Success, status and item-error counts come only from
     * the last report. reports must hold at least one element, or lastElement() throws.
     */
    private boolean updateDetailedMessageFromSource(SourcePlugin sourcePlugin, Vector reports, 
            StringBuffer detailedMessage, StringBuffer errorMessage) {
        int i;
        boolean hadErrors = false;
        boolean deviceStorageError = false;

        int uploaded = 0, pendingUploads = 0;
        int addsSent = 0, addsReceived = 0;
        int updatesSent = 0, updatesReceived = 0;
        int deletesSent = 0, deletesReceived = 0;
        GallavioSourceReport report;
        SyncReport metadataReport;

        for (i = 0; i < reports.size(); ++i) {
            report = (GallavioSourceReport)reports.elementAt(i);
            metadataReport = report.getMetadataReport();
            if ( metadataReport != null) {
                addsSent += metadataReport.getSentAddNumber();
                addsReceived += metadataReport.getReceivedAddNumber();
                updatesSent += metadataReport.getSentReplaceNumber();
                updatesReceived += metadataReport.getReceivedReplaceNumber();
                deletesSent += metadataReport.getSentDeleteNumber();
                deletesReceived += metadataReport.getReceivedDeleteNumber();
            }
            uploaded += report.getUploadedItemsCount();
            pendingUploads += report.getPendingUploadsCount();
            deviceStorageError |= report.isDeviceStorageError();
        }

        // Check errors at the metadata level: don't know if we have to show this
        // at the detailed level, in case the overall refresh is a success
        report = (GallavioSourceReport)reports.lastElement();
        metadataReport = report.getMetadataReport();
        hadErrors |= !report.getSuccess();
        // 128 is the status treated as OK. It is also the default when the last report has no
        // metadata, so a missing metadata report does not count as an error.
        int sourceStatus = 128;
        int receivedErrors = 0, sentErrors = 0;

        if(metadataReport != null) {
            sourceStatus = metadataReport.getStatusCode();
            receivedErrors = metadataReport.getNumberOfReceivedItemsWithError();
            sentErrors = metadataReport.getNumberOfSentItemsWithError();
        }
        
        hadErrors |= (sourceStatus != 128);

        // Update the detailed message with info regarding uploads/downloads (for media sources)
        // or add/replace/delete (for other sources)
        if (sourcePlugin.isMedia()) {
            updateMessageReport(detailedMessage, uploaded, "added", localization.getLanguage("refresh_notification_where_remote"), sourcePlugin);
            updateMessageReport(detailedMessage, pendingUploads, "pending", null, sourcePlugin);
        } else {
            updateMessageReport(detailedMessage, addsSent, "added", localization.getLanguage("refresh_notification_where_remote"), sourcePlugin);
        }

        updateMessageReport(detailedMessage, addsReceived, "added", localization.getLanguage("refresh_notification_where_local"), sourcePlugin);
        updateMessageReport(detailedMessage, updatesSent, "updated", localization.getLanguage("refresh_notification_where_remote"), sourcePlugin);
        updateMessageReport(detailedMessage, updatesReceived, "updated", localization.getLanguage("refresh_notification_where_local"), sourcePlugin);
        updateMessageReport(detailedMessage, deletesSent, "deleted", localization.getLanguage("refresh_notification_where_remote"), sourcePlugin);
        updateMessageReport(detailedMessage, deletesReceived, "deleted", localization.getLanguage("refresh_notification_where_local"), sourcePlugin);
        
        if (sourcePlugin.isMedia()) {
            // The media download error count is added to the received errors. It then contributes
            // to hadErrors, but it is not passed back into the status check.
            int itemsWithError = report.getDownloadedActualsCount(false);
            int uploadedWithError = report.getFailedUploadsCount();

            updateDownloadErrorMessage(detailedMessage, itemsWithError, "refresh_notification_items_with_error", sourcePlugin);

            receivedErrors += itemsWithError;
            sentErrors += uploadedWithError;
        }

        // Check if any individual item went in error
        hadErrors |= (receivedErrors > 0 | sentErrors > 0);
        
        // A cancelled refresh adds no error text. hadErrors is still returned so the detail flags
        // stay accurate.
        if (!cancelledByUser) {
            // Also add any error message reported to the status update. Some of these errors
            // will not prevent the refresh from completing. In any case, if the refresh has
            // not actually terminated we have already signaled it.
            //
            // If detailed message was not modified so far let's put this error message
            // at the beginning of the message.
            updateErrorMessage(errorMessage, sourceStatus, receivedErrors, sentErrors, deviceStorageError);
        }

        return hadErrors;
    }

    private StringBuffer updateMessageReport(StringBuffer message, int count, 
            String action, String where, SourcePlugin sourcePlugin) {
        String commandMessage;
        if (count > 0) {
            commandMessage = localization.getLanguageWithNumber("refresh_notification_" + action + "_item", 
                                                            sourcePlugin.getTag(), count);
            if (where != null) {
                commandMessage = StringUtil.replaceAll(commandMessage, "${WHERE}", where);
            }
            if (message.length() > 0) {
                message.append("\r\n");
            }                
            message.append(commandMessage);
        }

        return message;
    }

    private StringBuffer updateDownloadErrorMessage(StringBuffer message, int count, 
            String locKey, SourcePlugin sourcePlugin) {
        String commandMessage;
        if (count > 0) {
            commandMessage = localization.getLanguageWithNumber(locKey,
                                                            sourcePlugin.getTag(), count);
            if (message.length() > 0) {
                message.append("\r\n");
            }                
            message.append(commandMessage);
        }

        return message;
    }

    /**
     * A storage error always appends its text, even when a message already exists. Otherwise a
     * message is built only when none exists yet and the status is not 128. The nested else branch
     * is never reached, because its condition was already checked as true.
     */
    private StringBuffer updateErrorMessage(StringBuffer message, int statusCode, 
            int receivedErrors, int sentErrors, boolean deviceStorageError) {
        String errorMessage = "";

        if (deviceStorageError) {
            errorMessage = localization.getLanguage("refresh_failed_notification_details");
            errorMessage = StringUtil.replaceAll(errorMessage, "${ERROR_DETAIL}", localization.getLanguage("status_local_storage_error"));
        } else if( (message.length() == 0) && (statusCode != 128) ) {
            // The source status code is not OK and there is no error message
            // yet, so build one from the status code

            if( statusCode != 128) {

                // Get a generic message matching the status code
                String details = getDetailedMessageFromStatusCode(statusCode);
                // If the message is the generic one, use the generic refresh
                // error message instead of the detailed one.
                if(localization.getLanguage("status_generic_error").equals(details)) {
                    errorMessage = localization.getLanguage("refresh_failed_generic_error");
                } else {
                    // This is a known case, so let's build up a proper error message.
                    errorMessage = StringUtil.replaceAll(localization.getLanguage("refresh_failed_notification_details"), "${ERROR_DETAIL}", details);
                }       
            } else {
                errorMessage = "Individual items failed " + receivedErrors + ","+sentErrors;
            }
        }
        message.append(errorMessage);
        
        return message;
    }

    private String getDetailedMessageFromStatusCode(int statusCode) {
        String msg;

        switch(statusCode) {
            case 131:
            case 136:
            case 143:
            case 144:
            case 145:
                msg = localization.getLanguage("status_network_error");
                break;
            case 154:
                msg = localization.getLanguage("status_no_space_on_device");
                break;
            case 153:
                // Quota text depends on the configuration. If the server capabilities cannot be
                // resolved, the plain quota message is used.
                try {
                    if (configuration.getSubscriptionsEnabled() && customization.isSubscriptionButtonAvailable()) {
                        msg = localization.getLanguage("status_quota_exceeded_subscriptions_enabled");
                    } else if (ServerCaps.from(configuration).isSupported(ServerCaps.Feature.TRASH)) {
                        msg = localization.getLanguage("status_quota_exceeded_trash_feature");
                    } else {
                        msg = localization.getLanguage("status_quota_exceeded");
                    }
                } catch (UnknownSapiVersionException e) {
                    msg = localization.getLanguage("status_quota_exceeded");
                    e.printStackTrace();
                }
                break;
            case 146:
                msg = localization.getLanguage("status_connection_blocked");
                break;
            case 130:
                msg = localization.getLanguage("status_user_disabled");
                break;
            case 157:
                msg = localization.getLanguage("status_payment_required");
                break;
            case 156:
                msg = localization.getLanguage("status_sd_card_unavailable");
                break;
            case 155:
                msg = localization.getLanguage("status_not_supported");
                break;
            case 158:
                msg = localization.getLanguage("status_local_storage_error");
                break;
            default:
                msg = localization.getLanguage("status_generic_error");
        }

        return msg;
    }
}
