/*
 * Extends the base handler's storage monitoring so that every path returned by
 * MediaUtils.getDCIMDirectoriesPath is also watched together with its subfolders, registered under
 * the plugin's id. Starting the monitor runs the base start and then the DCIM start. A restart
 * runs the base restart, then stops and re-registers the DCIM watchers, so subfolder watching
 * follows the directory list as it stands at that moment.
 */
package com.gallavio.android.source.media;

import android.content.Context;

import com.gallavio.util.Log;
import com.gallavio.util.MediaUtils;

public class CameraMediaStorageHandler extends MediaStorageHandler {
    
    private static final String TAG_LOG = CameraMediaStorageHandler.class.getSimpleName();
                                 
    /**
     * The DCIM directory list is fetched anew on every start and stop, so the watched paths are
     * whatever this returns at call time.
     */
    private MediaUtils mediaUtils;

    public CameraMediaStorageHandler(Context context, MediaSourcePlugin plugin, MediaUtils mediaUtils) {
        super(context, plugin);
        this.mediaUtils = mediaUtils;
    }

    public void startFileStorageMonitor() {
        super.startFileStorageMonitor();
        startDCIMSubfoldersMonitor();
    }
    
    @Override
    public void onFolderCreated(String fullPath) {
        super.onFolderCreated(fullPath);
        // In addition of starting the observer for the folder and its subfolders
        // also all the DCIM subfolders need to be checked.
        startFileStorageMonitor();
    }
    
    @Override
    protected void restartFileStorageMonitor() {
        super.restartFileStorageMonitor();
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "restartFileStorageMonitor");
        }
        stopDCIMSubfoldersMonitor();
        startDCIMSubfoldersMonitor();
    }
    
    /**
     * One subfolder watcher is registered per DCIM path, keyed by the source plugin's id; an empty
     * list registers nothing.
     */
    private void startDCIMSubfoldersMonitor() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "startDCIMSubfoldersMonitor");
        }
        
        java.util.Vector<String> folders = mediaUtils.getDCIMDirectoriesPath();
        for (String path : folders) {
            autoSyncServiceHandler.startMonitoringSubfolders(path, getSourcePlugin().getId());
        }
    }
    
    private void stopDCIMSubfoldersMonitor() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "stopDCIMSubfoldersMonitor");
        }
        
        java.util.Vector<String> folders = mediaUtils.getDCIMDirectoriesPath();
        for (String path : folders) {
            autoSyncServiceHandler.stopMonitoringSubfolders(path);
        }
    }
    
    public String toString() {
        return "CameraMediaStorageHandler for source " + getSourcePlugin().getTag();
    }
}
