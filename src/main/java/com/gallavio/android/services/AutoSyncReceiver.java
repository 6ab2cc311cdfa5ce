package com.gallavio.android.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.engine.SyncTask;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.util.Log;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Receives the alarm of the scheduled sync (AutoSyncService.AUTO_SYNC_ACTION) and asks
 * AutoSyncService for a scheduled sync of the enabled sources; the service then sets the next
 * alarm.
 */
public class AutoSyncReceiver extends BroadcastReceiver {

    private static final String TAG_LOG = AutoSyncReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Scheduled sync alarm");
        }
        // Only enabled and working sources are included. The vector may be empty.
        Vector<SourcePlugin> sources = new Vector<SourcePlugin>();
        Enumeration<SourcePlugin> e = AppInitializer.i(context).getSourcePluginManager().getEnabledAndWorkingSources();
        while (e.hasMoreElements()) {
            sources.addElement(e.nextElement());
        }
        // The application context, because a receiver's own context is only valid during
        // onReceive.
        new AutoSyncServiceHandler(context.getApplicationContext()).startSync(SyncTask.SCHEDULED, sources);
    }
}
