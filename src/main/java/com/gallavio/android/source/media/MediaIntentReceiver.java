/*
 * Handles media-mount broadcasts by passing the mounted root path to every working source that is
 * a MediaSourcePlugin with a storage handler, once the path passes a read/write check. Only
 * file-scheme data with ACTION_MEDIA_MOUNTED leads to any action; every other action or scheme
 * returns without effect.
 */
package com.gallavio.android.source.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Log;

import java.util.Enumeration;

public class MediaIntentReceiver extends BroadcastReceiver {
    
    private static final String TAG_LOG = MediaIntentReceiver.class.getSimpleName();
    
    public MediaIntentReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        
        String action = intent.getAction();
        Uri data = intent.getData();
        
        if (data.getScheme().equals("file")) {
            
            if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                
                // The path of the file URI is taken as the storage root, and that string is what
                // each handler's mediaMounted receives.
                String mediaRootPath = data.getPath();
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Received MEDIA_MOUNTED Intent for path: " + mediaRootPath);
                }
                
                // Before notifying the media storage handlers it is required
                // to check if this path can actually be read and written
                if (!PlatformFactory.createFileSystemInfo().canReadWrite(mediaRootPath)) {
                    if (Log.isLoggable(Log.INFO)) {
                        Log.info(TAG_LOG, "Path is actually not mounted: " + mediaRootPath);
                    }
                    return;
                }
                
                SourcePluginManager sourcePluginManager = AppInitializer.i(context).getSourcePluginManager();
                Enumeration<SourcePlugin> sources = sourcePluginManager.getWorkingSources();
                // Sources that are not media plugins, or whose getMediaStorageHandler returns
                // null, are skipped; all others are notified in enumeration order.
                while (sources.hasMoreElements()) {
                    SourcePlugin source = sources.nextElement();
                    if (source instanceof MediaSourcePlugin) {
                        MediaSourcePlugin mediaSource = (MediaSourcePlugin)source;
                        MediaStorageHandler storageHandler = mediaSource.getMediaStorageHandler();
                        if (storageHandler != null) {
                            storageHandler.mediaMounted(mediaRootPath);
                        }
                    }
                }
                                                
            }
        }
    }
    
    
}
