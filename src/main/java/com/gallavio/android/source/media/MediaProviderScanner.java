/*
 * Walks the source's media provider and hands each file that still exists to the base scanner's
 * handleLocalFile. It returns false without scanning if the source has no provider URI, if the
 * device model matches one excluded model, or if the provider query gives no cursor. Otherwise it
 * returns true after visiting every row.
 */
package com.gallavio.android.source.media;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.local.LocalOperationsHandler;
import com.gallavio.client.source.scanner.AbstractMediaScanner;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.platform.util.AndroidMediaUtils;
import com.gallavio.util.Log;
import com.gallavio.util.MediaUtils;

import java.io.File;

public class MediaProviderScanner extends AbstractMediaScanner {

    private static final String TAG_LOG = MediaProviderScanner.class.getSimpleName();

    public MediaProviderScanner(SourcePlugin sourcePlugin, LocalOperationsHandler operationHandler, Controller controller) {
        super(sourcePlugin, operationHandler, controller);
    }

    protected boolean scanFilesInternal() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "scanFilesInternal");
        }

        // The cast requires that this scanner was built for a MediaSourcePlugin.
        MediaSourcePlugin mediaSource = (MediaSourcePlugin) sourcePlugin;
        Uri uri = mediaSource.getProviderUri();
        if (uri == null) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "No media provider found for source: " + sourcePlugin.getTag());
            }
            return false;
        }

        String deviceModel = PlatformFactory.createDeviceInfo().getDeviceModel();
        // The comparison ignores case, so every capitalisation of that model name is excluded.
        if ("ADR6300".equalsIgnoreCase(deviceModel)) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Cannot scan media provider on HTC Incredible");
            }
            return false;
        }

        MediaUtils mediaUtils = PlatformFactory.createMediaUtils();
        // Order by "last modified date", newest entries come first.
        String orderByClause = MediaStore.MediaColumns.DATE_MODIFIED + " DESC";
        Cursor cur = ((AndroidMediaUtils)mediaUtils).getAllMediaItemsFromProvider(uri, orderByClause);
        if (cur == null) {
            return false;
        }
        try {
            // Column 1 of each row is read as a file path, and rows whose file is gone from disk
            // are skipped. An empty cursor skips the loop but still returns true, and the finally
            // block closes the cursor even if handleLocalFile throws.
            if (cur.moveToFirst()) {
                do {
                    String dataPath = cur.getString(1);
                    File f = new File(dataPath);
                    if (f.exists()) {
                        handleLocalFile(f);
                    }
                }
                while (cur.moveToNext());
            }
        } finally {
            cur.close();
        }
        return true;
    }
}
