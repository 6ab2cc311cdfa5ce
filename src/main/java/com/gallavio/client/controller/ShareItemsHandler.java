package com.gallavio.client.controller;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.services.ExternalServiceCache;
import com.gallavio.client.services.Service;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.Vector;

/**
 * Handles the sending of items to different services. In addition to
 * sending items to the server it checks if the items need to be uploaded to
 * the server before to be shared. Eventually it asks for bandwidth control.
 */
public class ShareItemsHandler {

    /**
     * Tag used for every log line written by this handler.
     */
    private static final String TAG_LOG = ShareItemsHandler.class.getSimpleName();
    private SourcePlugin sourcePlugin;
    private Table metadata;
    private Screen screen;
    private DisplayManager displayManager;
    private Localization localization;
    private Controller controller;

    public ShareItemsHandler(SourcePlugin sourcePlugin, Screen screen, Controller controller) {
        this.sourcePlugin = sourcePlugin;
        this.metadata = sourcePlugin.getMetadataTable();
        this.screen = screen;
        this.displayManager = controller.getDisplayManager();
        this.localization = controller.getLocalization();
        this.controller = controller;
    }

    /**
     * Starts the share operation with the given service
     */
    public void shareItemsWithService(final Vector<Long> itemsIds, final Service service) {

        // The bandwidth saver prompt is only involved when at least one item still lives only on
        // the device; otherwise nothing is transferred.
        if (isUploadNeededBeforeTheShare(itemsIds)) {
            // Calculate the biggest item to transfer to be passed to
            // performTaskUnderBandwidthSaverControl
            long maxSize = 0;
            // Only local-only items count toward the size, since already uploaded items are not
            // transferred again. With sizes 3000 and 5000 local and 9000 remote, maxSize is 5000.
            for (int i = 0; i < itemsIds.size(); ++i) {
                long itemId = itemsIds.elementAt(i);
                
                Tuple itemTuple = MediaMetadataUtils.retrieveItemTuple(itemId, metadata);
                if (MediaMetadataUtils.isLocalOnlyItem(itemTuple)) {
                    long size = itemTuple.getLongField(itemTuple.getColIndexOrThrow("size"));
                    if (size > maxSize) {
                        maxSize = size;
                    }
                }
            }
            // Copied into a final local so the anonymous task below can read it.
            final long finalMaxSize = maxSize;

            BandwidthSaverController.ContinueTask doShareAction = new BandwidthSaverController.ContinueTask() {
                public void run() {
                    shareItemsWithServiceCore(itemsIds, service);
                }

                // Lets the bandwidth saver compare its threshold against the largest pending
                // upload rather than the total.
                public boolean transfersItemsBiggerThan(long size) {
                    return finalMaxSize > size;
                }
            };

            BandwidthSaverController bsc = controller.getBandwidthSaverController();
            bsc.performTaskUnderBandwidthSaverControl(screen, doShareAction,
                    false, true, false);
        } else {
            // No bandwidth saver dialog needed, safely send the items to the
            // server
            shareItemsWithServiceCore(itemsIds, service);
        }
    }

    /**
     * Order matters: connectivity first, then authorization, and only then the send, so no send
     * starts without a network or a usable service.
     */
    private void shareItemsWithServiceCore(final Vector<Long> itemsIds, final Service service) {

        // Check for connectivity first
        NetworkStatus status = PlatformFactory.createNetworkStatus();
        if (!status.isConnected()) {
            String message = localization.getLanguage("share_error_no_network");
            displayManager.showMessage(screen, message);
            return;
        }

        // Now check if the service is authorized.
        if (!service.isAuthorized()) {
            // If the service is not authorized we must first authenticate the
            // service, then refresh the service cache and only at the end
            // proceed with the send.
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Service is not authorized. Starting authentication for service: " + service.getServiceName());
            }

            // Authentication completes asynchronously; the share continues from the callback, not
            // from this method.
            ServiceAuthenticatorScreenController authController = controller.getServiceAuthenticatorScreenController();

            authController.authenticateService(service, new ServiceAuthenticatorScreenController.OnAuthenticationCompleteListener() {
                public void onAuthComplete(boolean success) {
                    if (success) {
                        OnRefreshCompletedListener listener = new OnRefreshCompletedListener(itemsIds, service);
                        ExternalServiceCache cache = controller.getExternalServiceCache();
                        // The send happens only after the refresh completes, in the listener, so
                        // it uses the service info updated by the refresh.
                        cache.refreshServiceCache(listener);
                    } else {
                        // On failed authentication the share is dropped, with only a log entry.
                        Log.error(TAG_LOG, "Authentication failed for service: " + service.getServiceName());
                    }
                }
            });
        } else {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Service is authorized, proceeding with share");
            }
            controller.getSendItemScreenController().sendItemsToService(itemsIds, sourcePlugin, service);
        }
    }

    /**
     * Returns true at the first local-only item. An id with no matching row is skipped, and any
     * failure during the lookup makes this return false.
     */
    private boolean isUploadNeededBeforeTheShare(Vector itemsIds) {

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Checking if items need to be uploaded prior to share them");
        }
        try {
            // The table is opened here and always closed in the finally block, including on the
            // early return.
            metadata.open();
            for (int i = 0; i < itemsIds.size(); ++i) {
                Long id = (Long)itemsIds.elementAt(i);
                QueryFilter filter = metadata.createQueryFilter(id);
                QueryResult result = metadata.query(filter);
                try {
                    if (result.hasMoreElements()) {
                        Tuple tuple = result.nextElement();
                        if (MediaMetadataUtils.isLocalOnlyItem(tuple)) {
                            if (Log.isLoggable(Log.DEBUG)) {
                                Log.debug(TAG_LOG, "At least item id " + id + " needs to be uploaded on server");
                            }
                            return true;
                        }
                    }
                } finally {
                    // Each query result is closed before moving to the next id, even when
                    // returning early.
                    result.close();
                }
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to retrieve thumbnails", ex);
        } finally {
            try {
                // A failure while closing is ignored so it does not hide the computed answer.
                metadata.close();
            } catch(IOException ex) {
            }
        }
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "All items have been already uploaded.");
        }
        return false;

    }

    /**
     * This is a listener that once called performs the real share operation
     * after the service info in the service cache has been updated.
     */
    private class OnRefreshCompletedListener implements ExternalServiceCache.RefreshListener {

        private Vector<Long> itemsIds;
        private Service service;
        /**
         * Once set, a later refresh completion sends nothing.
         */
        private boolean cancelled = false;

        public OnRefreshCompletedListener(Vector<Long> itemsIds, Service service) {
            this.itemsIds = itemsIds;
            this.service = service;
        }
        
        public void cancel() {
            cancelled = true;
        }
        
        public void onRefreshStarted() {
        }

        public void onRefreshCompleted(boolean hadErrors, int lastErrorCode) {
            
            // The send runs even if the refresh reported errors; only cancellation stops it.
            if(!cancelled) {
                // We must get the service from the cache again because the
                // refresh might have updated the information for the
                // service
                ExternalServiceCache cache = controller.getExternalServiceCache();
                // Looked up again by name because the refresh may have replaced the cached entry
                // for this service.
                Service newService = cache.getCachedService(service.getServiceName());
                controller.getSendItemScreenController().sendItemsToService(itemsIds, sourcePlugin, newService);
            }
        }
    }
}
