/*
 * Lists the files directly inside each configured directory and hands every entry to
 * handleLocalFile. That method drops unsupported or excluded files and passes the rest to the
 * local operations handler as additions or updates. The class plugs into the base class's scan(),
 * which fills the excluded-directory table before scanFilesInternal runs and clears it afterwards,
 * even if it throws. Subdirectories are not descended into; a subdirectory entry is passed on like
 * any other file.
 */
package com.gallavio.client.source.scanner;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.local.LocalOperationsHandler;
import com.gallavio.util.Log;

import java.io.File;
import java.util.Vector;

public class MediaFileSystemScanner extends AbstractMediaScanner {

    private static final String TAG_LOG = MediaFileSystemScanner.class.getSimpleName();

    private final Vector<String> directoriesToScan;

    public MediaFileSystemScanner(
            SourcePlugin sourcePlugin,
            Vector<String> directoriesToScan,
            LocalOperationsHandler localOperationsHandler,
            Controller controller) {

        super(sourcePlugin, localOperationsHandler, controller);
        this.directoriesToScan = directoriesToScan;
    }

    /**
     * Scan for files to be transferred
     * @return true if the scan was successfull, false otherwise
     */
    @Override
    protected boolean scanFilesInternal() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "scanFilesInternal");
        }
        // Directories are visited in vector order. A name that does not exist, or that names a
        // plain file, is skipped without any log entry.
        for (String directoryName : this.directoriesToScan) {
            File scanDirectory = new File(directoryName);
            if (scanDirectory.isDirectory()) {
                // listFiles returns null if the directory cannot be read
                File[] files = scanDirectory.listFiles();
                if (files != null) {
                    for (File file : files) {
                        handleLocalFile(file);
                    }
                }
            }
        }
        // The result is true in every case, including when no directory could be listed.
        return true;
    }
}
