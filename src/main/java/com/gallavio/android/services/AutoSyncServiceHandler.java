/*
 * Turns each auto-sync request into an explicit Intent for AutoSyncService, with that class's
 * canonical name as the action, an "OPERATION" extra naming the command and any arguments as
 * further extras, then passes it to the stored Context. Context.startService returns without
 * waiting, so every method is fire-and-forget and learns nothing of the outcome. The Context given
 * at construction is the only state and is used by every call. stopService is the one method that
 * calls Context.stopService, and startService is the one start call that sends no OPERATION extra.
 */
package com.gallavio.android.services;

import android.content.Context;
import android.content.Intent;

import com.gallavio.client.source.SourcePlugin;
import com.gallavio.util.Log;

import java.util.Vector;

public class AutoSyncServiceHandler {


    /**
     * Used to build and dispatch every intent, so it must be non-null before any method is called.
     */
    private Context context;

    private static final String TAG_LOG = AutoSyncServiceHandler.class.getSimpleName();

    public AutoSyncServiceHandler(Context context) {
        this.context = context;
    }

    /**
     * Differs from cancelScheduledSync only in the OPERATION value; neither sends any other
     * argument.
     */
    public void programScheduledSync() {
        Intent servicesIntent = new Intent(context, AutoSyncService.class);
        servicesIntent.setAction(AutoSyncService.class.getCanonicalName());
        servicesIntent.putExtra("OPERATION", "com.gallavio.android.PROGRAM_SCHEDULED_SYNC");
        context.startService(servicesIntent);
    }

    public void cancelScheduledSync() {
        Intent servicesIntent = new Intent(context, AutoSyncService.class);
        servicesIntent.setAction(AutoSyncService.class.getCanonicalName());
        servicesIntent.putExtra("OPERATION", "com.gallavio.android.CANCEL_SCHEDULED_SYNC");
        context.startService(servicesIntent);
    }

    /**
     * Same as the three-argument form with a delay of 0.
     */
    public void startSync(String syncMode, Vector sources) {
        startSync(syncMode, sources, 0);
    }

    /**
     * Intent extras cannot carry the plugin objects, so only their ids are sent. A null Vector
     * fails with NullPointerException, and any element that is not a SourcePlugin fails with
     * ClassCastException. The delay goes through unchanged, with no unit applied here.
     */
    public void startSync(String syncMode, Vector sources, int delay) {
        Intent servicesIntent = new Intent(context, AutoSyncService.class);
        servicesIntent.setAction(AutoSyncService.class.getCanonicalName());
        servicesIntent.putExtra("OPERATION", "com.gallavio.android.START_SYNC");

        // 3 is the trace log level
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "startSync " + sources.size());
        }
        // Ids keep the Vector's order, so sources with ids 4 and 7, in that order, give SOURCES_ID
        // = [4, 7]; an empty Vector sends an empty array.
        int[] sourcesId = new int[sources.size()];
        for (int i = 0; i < sources.size(); i++) {
            SourcePlugin s = (SourcePlugin) sources.elementAt(i);
            sourcesId[i] = s.getId();
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "sourcesId[" + i + "]=" + s.getId());
            }
        }
        // SOURCES_ID, SYNC_MODE and DELAY are sent together in the same intent as the START_SYNC
        // operation.
        servicesIntent.putExtra("SOURCES_ID", sourcesId);
        servicesIntent.putExtra("SYNC_MODE", syncMode);
        servicesIntent.putExtra("DELAY", delay);
        context.startService(servicesIntent);
    }

    /**
     * The profile id travels under the SOURCE_ID key, the same key the directory and subfolder
     * calls use.
     */
    public void startMonitoringUri(String uriStr, int profileId) {
        Intent servicesIntent = new Intent(context, AutoSyncService.class);
        servicesIntent.setAction(AutoSyncService.class.getCanonicalName());
        servicesIntent.putExtra("OPERATION", "com.gallavio.android.START_MONITORING_URI");
        servicesIntent.putExtra("URI", uriStr);
        servicesIntent.putExtra("SOURCE_ID", profileId);
        context.startService(servicesIntent);
    }

    /**
     * The directories array is attached as given, so a null array becomes a null extra.
     */
    public void startMonitoringDirectories(String[] directories, int profileId) {
        Intent servicesIntent = new Intent(context, AutoSyncService.class);
        servicesIntent.setAction(AutoSyncService.class.getCanonicalName());
        servicesIntent.putExtra("OPERATION", "com.gallavio.android.START_MONITORING_DIRECTORIES");
        servicesIntent.putExtra("DIRECTORIES", directories);
        servicesIntent.putExtra("SOURCE_ID", profileId);
        context.startService(servicesIntent);
    }

    /**
     * Unlike the start call, no profile id is sent; only the directory paths are passed.
     */
    public void stopMonitoringDirectories(String[] directories) {
        Intent servicesIntent = new Intent(context, AutoSyncService.class);
        servicesIntent.setAction(AutoSyncService.class.getCanonicalName());
        servicesIntent.putExtra("OPERATION", "com.gallavio.android.STOP_MONITORING_DIRECTORIES");
        servicesIntent.putExtra("DIRECTORIES", directories);
        context.startService(servicesIntent);
    }

    /**
     * Works on a single directory under the DIRECTORY key, not the DIRECTORIES array key used by
     * the directory calls.
     */
    public void startMonitoringSubfolders(String directory, int profileId) {
        Intent servicesIntent = new Intent(context, AutoSyncService.class);
        servicesIntent.setAction(AutoSyncService.class.getCanonicalName());
        servicesIntent.putExtra("OPERATION", "com.gallavio.android.START_MONITORING_SUBFOLDERS");
        servicesIntent.putExtra("DIRECTORY", directory);
        servicesIntent.putExtra("SOURCE_ID", profileId);
        context.startService(servicesIntent);
    }

    public void stopMonitoringSubfolders(String directory) {
        Intent servicesIntent = new Intent(context, AutoSyncService.class);
        servicesIntent.setAction(AutoSyncService.class.getCanonicalName());
        servicesIntent.putExtra("OPERATION", "com.gallavio.android.STOP_MONITORING_SUBFOLDERS");
        servicesIntent.putExtra("DIRECTORY", directory);
        context.startService(servicesIntent);
    }

    /**
     * Any output is produced by the service, and nothing comes back to the caller.
     */
    public void logMonitoredDirectories() {
        Intent servicesIntent = new Intent(context, AutoSyncService.class);
        servicesIntent.setAction(AutoSyncService.class.getCanonicalName());
        servicesIntent.putExtra("OPERATION", "com.gallavio.android.LOG_MONITORED_DIRECTORIES");
        context.startService(servicesIntent);
    }

    public void logMonitoredUris() {
        Intent servicesIntent = new Intent(context, AutoSyncService.class);
        servicesIntent.setAction(AutoSyncService.class.getCanonicalName());
        servicesIntent.putExtra("OPERATION", "com.gallavio.android.LOG_MONITORED_URIS");
        context.startService(servicesIntent);
    }

    /**
     * Built with the same component and action as the start intents, with no extras.
     */
    public void stopService() {
        Intent servicesIntent = new Intent(context, AutoSyncService.class);
        servicesIntent.setAction(AutoSyncService.class.getCanonicalName());
        context.stopService(servicesIntent);
    }

    /**
     * Sends no OPERATION extra, so the service receives a start request that names no command.
     */
    public void startService() {
        Intent servicesIntent = new Intent(context, AutoSyncService.class);
        servicesIntent.setAction(AutoSyncService.class.getCanonicalName());
        context.startService(servicesIntent);
    }

}
