/*
 * Controls a file browser used to choose a folder to save media into. setSourcePluginId sets the
 * starting folder to the media source's last save location, or to its default store directory when
 * there is none. On KitKat and later, fillSDCardRoots removes any root whose canonical path
 * contains "/extSdCard". isFileSelectable is false for every file.
 */
package com.gallavio.android.controller;

import android.os.Build;

import com.gallavio.android.fragments.AndroidFileBrowserView;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.android.source.media.MediaSourcePluginConfig;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class AndroidSaveToFileBrowserViewController extends AndroidFileBrowserViewController {

    private static final String TAG_LOG = AndroidSaveToFileBrowserViewController.class.getSimpleName();

    public AndroidSaveToFileBrowserViewController(AndroidFileBrowserView view, Controller controller) {
        super(view, controller);
    }

    public void setSourcePluginId(int sourcePluginId) {
        // The id must name a registered source that is a MediaSourcePlugin; the cast and the next
        // line depend on it.
        MediaSourcePlugin sourcePlugin = (MediaSourcePlugin)controller.getSourcePluginManager().getSource(sourcePluginId);

        MediaSourcePluginConfig sourceConfig = (MediaSourcePluginConfig) sourcePlugin.getConfig();
        String saveToLocation = sourceConfig.getLastSaveToLocation();

        // A stored last location takes priority even if it no longer exists. In that case nothing
        // is set and the plugin default is not tried.
        if(saveToLocation != null) {
            setDefaultSavetoLocation(saveToLocation);
        } else {
            setDefaultSavetoLocation(sourcePlugin.getDefaultStoreToDirectory());
        }
    }

    private void setDefaultSavetoLocation(String path) {
        File pathFile = new File(path);
        // Only an existing directory becomes the default folder. Any other path leaves the
        // inherited default unchanged.
        if(pathFile.exists() && pathFile.isDirectory()) {
            setDefaultFolder(pathFile);
        }
    }

    @Override
    protected void fillSDCardRoots(List<File> roots) {
        super.fillSDCardRoots(roots);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            removeSecondaryExternalSdCard(roots);
        }
    }

    private void removeSecondaryExternalSdCard(List<File> roots) {
        File secondaryExternalSdCard = null;

        // If several roots match, the last one wins, and only that one is removed. For example,
        // "/storage/extSdCard" matches, while "/storage/sdcard0" does not.
        for (File externalRoot : roots) {
            try {
                if (externalRoot.getCanonicalPath().contains("/extSdCard")) {
                    secondaryExternalSdCard = externalRoot;
                }
            } catch (IOException e) {
                // A root whose canonical path cannot be read is left in the list.
                Log.error(TAG_LOG, "Failed to check for secondary external storage on Android KITKAT");
            }
        }

        if (secondaryExternalSdCard != null) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Found secondary external sd card on Android KITKAT. Excluding it from save options");
            }

            roots.remove(secondaryExternalSdCard);
        }
    }

    @Override
    protected boolean isFileSelectable(File file) {
        return false;
    }
}
