/*
 * A file browser fragment that builds a save-to controller and, at creation, gives it the source
 * plugin id read from the fragment arguments.
 */
package com.gallavio.android.fragments;

import android.os.Bundle;

import com.gallavio.android.controller.AndroidFileBrowserViewController;
import com.gallavio.android.controller.AndroidSaveToFileBrowserViewController;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.Log;

public class AndroidSaveToFileBrowserView extends AndroidFileBrowserView {

    private static final String TAG_LOG =
        AndroidSaveToFileBrowserView.class.getSimpleName();

    /**
     * super.onCreate must run first, because it creates the controller that the cast below reads
     * back.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle arguments = getArguments();
        // If the key is missing, the controller gets no id and only an error is logged.
        if(arguments.containsKey("SOURCE_PLUGIN_ID_PARAM")) {
            int sourcePluginId = arguments.getInt("SOURCE_PLUGIN_ID_PARAM");
            AndroidSaveToFileBrowserViewController controller =
                    (AndroidSaveToFileBrowserViewController) getFileBrowserViewController();
            controller.setSourcePluginId(sourcePluginId);
        } else {
            Log.error(TAG_LOG, "Source plugin id param not found");
        }
    }

    /**
     * The base onCreate calls this factory hook, which is why the cast in onCreate succeeds.
     */
    protected AndroidFileBrowserViewController createFileBrowserViewController(Controller controller) {
        return new AndroidSaveToFileBrowserViewController(this, controller);
    }
}
