package com.gallavio.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gallavio.android.services.AutoSyncServiceHandler;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.NotificationController;
import com.gallavio.client.source.ConnectivityChangeMessage;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.net.AndroidNetworkStatus;
import com.gallavio.sync.SyncSource;
import com.gallavio.sync.client.ChangesTracker;
import com.gallavio.sync.client.TrackableSyncSource;
import com.gallavio.util.Log;
import com.gallavio.util.bus.Bus;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Reacts to connectivity changes: starts the sync of the sources with local
 * changes or resumable pending syncs, refreshes the roaming notification and
 * broadcasts the new network status.
 */
public class ConnectivityChangedReceiver extends BroadcastReceiver {
    
	private static final String TAG_LOG = "ConnectivityChangedReceiver";
    
    public static final String ACCOUNT_CHANGE_LISTENER = "com.gallavio.android.ACCOUNT_CHANGE_LISTENER";
	private final Object lock = new Object();

    /**
     * The work runs on the broadcast thread. The sync start and the roaming notification both
     * depend on the network status read once below, so every step sees the same snapshot.
     */
    public void onReceive(Context context, Intent intent) {
        if(Log.isLoggable(Log.TRACE)) {
            Log.debug(TAG_LOG, "onReceive "+intent.getAction());
        }
        
        AppInitializer appInitializer = AppInitializer.i(context);
        Controller controller = appInitializer.getController();
        SourcePluginManager sourcePluginManager = appInitializer.getSourcePluginManager();
        Configuration configuration = appInitializer.getConfiguration();
        
        NetworkStatus networkStatus = new AndroidNetworkStatus();
        if(Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Network status changed to " + networkStatus);
        }
        boolean canSafelyUseConnection = canSafelyUseConnection(configuration, networkStatus);

        // Collecting and starting the sources happens under one lock, so overlapping broadcasts on
        // this receiver cannot interleave their scans and start calls.
        synchronized (lock) {
			// If the connectivity allows it, collect the sources with local changes or resumable pending syncs
			boolean localChangesDetected = false;
			Enumeration<SourcePlugin> sourceList = sourcePluginManager.getEnabledAndWorkingSources();
			Vector<SourcePlugin> startList = new Vector<SourcePlugin>();

			// Here check that the connectivity is adequate for the auto-upload
			if (canSafelyUseConnection) {
				SourcePlugin sourceToCheck = null;
				while (sourceList.hasMoreElements()) {
					sourceToCheck = sourceList.nextElement();

					// Local changes take priority. The pending-sync check runs only when no new
					// items are found, so a source is added to the start list at most once.
					localChangesDetected = localChangesDetected(sourceToCheck);
					if (localChangesDetected) {
						if(Log.isLoggable(Log.DEBUG)) {
							Log.debug(TAG_LOG, "Local changes detected for " + sourceToCheck.getLabel() + ", autoupload (+ refresh) can be started");
						}
						startList.addElement(sourceToCheck);
					} else if (resumablePendingSyncDetected(sourceToCheck)) {
						if(Log.isLoggable(Log.DEBUG)) {
							Log.debug(TAG_LOG, "Pending sync detected for " + sourceToCheck.getLabel() + ", refresh can be started");
						}
						startList.addElement(sourceToCheck);
					}
				}
			}
			
			// No sync is started when the connection is unsuitable or no source qualifies. The
			// list stays empty in both cases.
			if (!startList.isEmpty()){
				AutoSyncServiceHandler autoSyncServiceHandler = new AutoSyncServiceHandler (context);
				if(Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Starting refresh for " + startList.size() + " source(s), triggered by connectivity change");
                }
				autoSyncServiceHandler.startSync("push", startList);
			}
		} //synch block end

        // Refresh the roaming notification
        NotificationController notificationController = new NotificationController(controller.getDisplayManager(), controller);
        // The roaming notification is shown only when data is both roaming and enabled, and no
        // credentials check is pending. Any other saver status leaves the current notification
        // untouched, while the else branch always hides it.
        if (networkStatus.isDataConnectionOverNetworkRoaming() && networkStatus.isDataRoamingEnable() && !configuration.getCredentialsCheckPending()) {
            switch(configuration.getRoamingSaverStatus()) {
                case 1:
                case 2:
                    notificationController.showNotificationRoamingSaver(configuration.getRoamingSaverStatus());
                    break;
                default:
                    break;
            }
        } else {
            notificationController.hideNotification(14);
        }

		//Broadcast connectivity changed since some components may want to react to it
		ConnectivityChangeMessage message = new ConnectivityChangeMessage(networkStatus);
		// The message is sent on every broadcast, whether or not a sync was started.
		Bus.getInstance().sendMessage(message);
    }
    
    /**
     * This check is specific for the auto upload triggered by the network status
     * change
     * @param configuration - the configuration object
     * @param networkStatus - the current network status
     * @return true if the bandwidth check was successful, false otherwise
     */
    private boolean canSafelyUseConnection(Configuration configuration, NetworkStatus networkStatus) {
        boolean canSafelyUseConnection;
        switch(configuration.getBandwidthSaverStatus()) {
            case 0:
                // Bandwidth saver is disabled, any connection is fine
                canSafelyUseConnection = networkStatus.isConnected();
                break;
            case 1:
                // Bandwidth saver is active, only WiFi is fine
                canSafelyUseConnection = networkStatus.isWiFiConnected();
                break;
            default:
                canSafelyUseConnection = false;
                break;
        }
        return canSafelyUseConnection;
    }

	/**
	 * Check for local change occurred
	 * @param sourcePlugin the source to check
	 * @return true if the source has new local items
	 */
	private boolean localChangesDetected(SourcePlugin sourcePlugin) {
		boolean localChangesDetected = false;

		SyncSource syncSource = sourcePlugin.getSyncSource();
		if (syncSource instanceof TrackableSyncSource) {
			TrackableSyncSource trackableSyncSource = (TrackableSyncSource)syncSource;

			ChangesTracker tracker = trackableSyncSource.getTracker();
			if (tracker != null) {
				// Every begin is paired with the end call below, so the tracker is not left open
				// after counting.
				tracker.begin(202, false);
				boolean moreItems = (tracker.getNewItemsCount() > 0);

				if(moreItems) {
					localChangesDetected = true;
				}

				tracker.end();
			}
		}

		return localChangesDetected;
	}

	/**
	 * Check if a pending sync is resumable
	 * @param sourceToCheck the source to check
	 * @return true if the source uses the bandwidth saver and has a pending sync
	 */
	private boolean resumablePendingSyncDetected(SourcePlugin sourceToCheck) {
		// A pending sync counts only for sources that use the bandwidth saver. Others are never
		// resumed from here.
		return sourceToCheck.getUseBandwidthSaver() && sourceToCheck.getConfig().getPendingSyncType() != null;
	}

}
