package com.gallavio.client.engine;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.notification.NotificationMessage;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import java.util.Hashtable;
import java.util.Vector;

/**
 * This message handler collect information related to source refresh messages. 
 * Report messages are collected, and notifications are created and displayed when
 * the refresh completes.
 */

public class RefreshMessageHandler implements BusMessageHandler {

    private static final String TAG_LOG = RefreshMessageHandler.class.getSimpleName();

    /**
     * This interface provides a callback for listeners interested to receive events
     * related to source refresh operations, i.e. start and ending of the refresh, 
     * and final results.
     */
    public interface RefreshListener {

        public void refreshStarted(String syncType);

        public void refreshCompleted(String syncType, Hashtable sourceReports,
                                     boolean cancelledByUser, boolean willBeRetried);

    }

    private Controller controller;

    // Contains all the reports from a source refresh. The key is the SourcePlugin info,
    // while the value is a Vector of GallavioSourceReport instances. A new GallavioSourceReport
    // is added to the Vector identified by the key whenever a source has completed
    // its refresh. The key is used to maintains the correspondence between a refresh report
    // and the source that has created it.
    private Hashtable cachedSourceReports;
    
    private LastActivityReport activityReport;
    
    private int folderSyncErrorCode;

    private boolean cancelledByUser;

    private RefreshListener listener;

    /**
     * Builds a new instance of the message handler.
     *
     * @param controller the application controller
     */
    public RefreshMessageHandler(Controller controller) {
        this.controller = controller;
        cachedSourceReports = new Hashtable();
        // -1 means no folder sync error has been recorded; RefreshNotification treats -1 as
        // nothing to report.
        folderSyncErrorCode = -1;
    }

    // ------------------------------------------------ BusMessageHandler implementation

    /**
     * Asynchronous method called from threads to communicate to the handler that a message
     * carrying a source refresh report must be processed
     *
     * @param message the message to be processed
     */
    public void receiveMessage(BusMessage message) {
        
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "receiveMessage " + message);
        }
        
        if (message instanceof RefreshMessage) {
            RefreshMessage refreshMsg = (RefreshMessage)message;
            
            // Codes SOURCE_SUCCESS and SOURCE_FAILURE both store the report. Only code
            // SOURCE_SUCCESS also feeds the last activity report, so the fall-through from case
            // SOURCE_SUCCESS into case SOURCE_FAILURE must stay in place.
            switch(refreshMsg.getCode()) {
                
                case RefreshMessage.SOURCE_SUCCESS:
                    if (activityReport != null) {
                        // Update the last activity report with a new report message which 
                        // is part of a refresh activity
                        activityReport.processSyncReport(refreshMsg.getReport());
                    }
                    // Note: no break here
                case RefreshMessage.SOURCE_FAILURE:
                    sourceRefreshCompleted(refreshMsg.getReport());
                    break;
                    
                // This handles the end of the refresh. The listener and notification run first,
                // and the activity report is closed and dropped after them. A completion that
                // arrives without a start only skips the activity report.
                case RefreshMessage.END:
                    refreshCompleted(refreshMsg.getSyncType(),
                                     refreshMsg.getWillBeRetried());
                    
                    if(activityReport != null) {
                        activityReport.activityCompleted();
                        activityReport = null;
                    }
                    break;
                    
                // Each start replaces any activity report still open, so a start with no matching
                // completion leaves the earlier report unclosed.
                case RefreshMessage.START:
                    refreshStarted(refreshMsg.getSyncType());
                    
                    activityReport = new LastActivityReport(controller);
                    activityReport.activityStarted();
                    break;
                    
                case RefreshMessage.USER_CANCEL:
                    refreshCancelled();
                    break;
                    
                // No break is needed because this is the last case. Any case added after it would
                // inherit the fall-through.
                case RefreshMessage.FOLDERS_FAILURE:
                    folderRefreshFailed(refreshMsg.getErrorCode());
            }
        }
    }

    /**
     * Returns true when the message must be processed in a dynamically allocated thread other than
     * the one calling receiveMessage() or false otherwise. A message instance may require a
     * dynamically allocated thread even if this method returns false, e.g. when the message handler
     * is in busy state.
     */
    public boolean runOnSeparateThread() {
        // All state changes happen on the calling thread. Listeners therefore run on whatever
        // thread posted the message.
        return false; // can be executed in the calling thread
    }

    /**
     * Registers the listener to be notified when the refresh process starts and ends
     * 
     * @param listener a RefreshListener instance
     */
    public void setRefreshListener(RefreshListener listener) {
        this.listener = listener;
    }

    // ----------------------------------------------- Private methods

    private void refreshStarted(String syncType) {
        //
        // The refresh has been started.
        // Return to the calling thread as soon as possible
        //
        cancelledByUser = false;
        if (listener != null) {
            listener.refreshStarted(syncType);
        }
    }

    /**
     * The listener receives the live report table, not a copy. When no retry follows, the table is
     * cleared right after the call, so a listener that needs the reports later must copy them
     * during the callback.
     */
    private void refreshCompleted(String syncType, boolean willBeRetried) {
        if (listener != null) {
            listener.refreshCompleted(syncType, cachedSourceReports, cancelledByUser, willBeRetried);
        }
        
        // A pending retry keeps the collected reports and the folder error. The next attempt
        // therefore adds to them, and one notification covers every attempt. A user cancel always
        // ends the cycle, even when a retry was planned.
        if (willBeRetried && !cancelledByUser) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "The refresh will be retried, do not show any notification");
            }
        } else {
            sendNotificationMessage(syncType);
            cachedSourceReports.clear();
            folderSyncErrorCode = -1;
            PlatformFactory.createHttpConnectionAdapter().release();
        }

        // Reset the self update handler after 3 seconds
        new DelayedSelfUpdatesReset().start();
    }

    private void refreshCancelled() {
        cancelledByUser = true;
    }

    private void sourceRefreshCompleted(GallavioSourceReport report) {
        addSourceReport(report);
    }

    /**
     * Reports are grouped per SourcePlugin in arrival order. A null report, or one without a
     * plugin, is dropped without a trace and never appears in the notification.
     */
    private void addSourceReport(GallavioSourceReport report) {
        if(report != null) {
            
            SourcePlugin sp = report.getSourcePlugin();
            
            if (sp != null) {

                Vector reports;

                //
                // Add the new report to the list of source reports identified by the same
                // key.
                //
                if(cachedSourceReports.containsKey(sp)) {
                    reports = (Vector)cachedSourceReports.get(sp);
                } else {
                    reports = new Vector();
                    cachedSourceReports.put(sp, reports);
                }

                reports.addElement(report);
            }
        }
    }

    private void folderRefreshFailed(int errorCode) {
        folderSyncErrorCode = errorCode;
    }
    
    /**
     * An empty notification is normally suppressed. Manual refreshes still post the "no items"
     * message.
     */
    private void sendNotificationMessage(String syncType) {
        RefreshNotification notification = new RefreshNotification(cachedSourceReports, 
                folderSyncErrorCode, cancelledByUser, controller);

        // Notifications for manual synchronizations must always be displayed
        if (!notification.isEmpty() || "manual".equals(syncType)) {
            BusService.sendMessage(new NotificationMessage(notification));
        }
    }

    /**
     * This runs on its own thread so the bus thread is not blocked for 3000 ms. An interrupt only
     * makes the reset happen sooner.
     */
    private class DelayedSelfUpdatesReset extends Thread {
        public void run() {
            try {
                sleep(3000);
            } catch (InterruptedException ex) {}
            SelfUpdatesHandler.getInstance().reset();
        }
    }

}
