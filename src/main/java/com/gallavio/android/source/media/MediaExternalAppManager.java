package com.gallavio.android.source.media;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.gallavio.android.source.AndroidSourcePlugin;
import com.gallavio.client.source.ExternalAppManager;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.util.Log;

/**
 * Opens the system application (gallery, player) showing the items of a media source, through
 * the content provider URI of the source.
 */
public class MediaExternalAppManager implements ExternalAppManager {

    private static final String TAG_LOG = MediaExternalAppManager.class.getSimpleName();

    private final Context context;
    private final AndroidSourcePlugin sourcePlugin;

    public MediaExternalAppManager(Context context, AndroidSourcePlugin sourcePlugin) {
        this.context = context;
        this.sourcePlugin = sourcePlugin;
    }

    /**
     * The parameters are not used. Throws if the source has no content provider or no
     * application can show it.
     */
    public void launch(SourcePlugin plugin, Object[] params) throws Exception {
        // The source is the one given at construction, whatever plugin is passed in.
        Uri uri = sourcePlugin.getProviderUri();
        if (uri == null) {
            throw new Exception("No external application for source " + sourcePlugin.getTag());
        }
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Launching external application for " + uri);
        }
        // The system picks the application from the URI and the type the provider reports for it.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // The context is the application one, so the activity needs a task of its own
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With no matching application this throws ActivityNotFoundException to the caller.
        context.startActivity(intent);
    }
}
