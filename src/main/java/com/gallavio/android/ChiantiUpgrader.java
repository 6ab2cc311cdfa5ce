/*
 * Runs a one-time upgrade step gated by a pending flag in the configuration. When the flag is set,
 * it deletes the customization's default files folder on external storage if that folder exists
 * and is empty, then clears the flag and saves the configuration. The flag is cleared only after
 * upgrade returns, so an exception during the upgrade leaves it pending for a later run.
 */
package com.gallavio.android;

import android.os.Environment;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.util.Log;

import java.io.File;

public class ChiantiUpgrader {

    private static final String TAG_LOG = ChiantiUpgrader.class.getSimpleName();

    private final Configuration configuration;
    private final Customization customization;

    public ChiantiUpgrader(Configuration configuration,
            Customization customization) {
        this.configuration = configuration;
        this.customization = customization;
    }

    /**
     * A second call after a completed run does nothing, because the flag was set to false and
     * saved.
     */
    public void upgradeIfNeeded() {
        if (configuration.isChiantiUpgradePending()) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Performing upgrade to Chianti version 14");
            }
            upgrade();
            configuration.setChiantiUpgradePending(false);
            configuration.save();
        }
    }

    private void upgrade() {
        removeDefaultFilesFolderIfEmpty();
    }

    /**
     * The path is the customization's directory name resolved under the external storage root.
     */
    private void removeDefaultFilesFolderIfEmpty() {
        File folder = new File(Environment.getExternalStorageDirectory(),
                customization.getDefaultFilesSDCardDir());
        if (folder.exists() && folder.isDirectory()) {
            File[] files = folder.listFiles();
            // listFiles returns null when the directory can't be listed; in that case, or when any
            // entry exists, the folder is kept.
            if (files != null && files.length == 0) {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Removing deprecated files directory ("
                            + folder.getName() + ") since it is empty");
                }
                folder.delete();
            }
        }
    }
    
}
