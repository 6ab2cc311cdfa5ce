/*
 * Download task that makes the target file name unique before the finished temporary file is moved
 * into place. renameTempFile takes a shared semaphore from SelfUpdatesHandler so that only one
 * such rename checks and claims a name at a time. Under the semaphore, ensureUniqueFullName
 * rewrites the inherited fullName field, and that field is then passed to the parent rename.
 */
package com.gallavio.client.engine;

import com.gallavio.platform.FileAdapter;
import com.gallavio.storage.Table;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.IOException;

/**
 * Implementation of the item download task that supports renaming of items
 * to avoid name conflicts.
 */
public class RenamingItemDownloadTask extends ItemDownloadTask {

    private static final String TAG_LOG = RenamingItemDownloadTask.class.getSimpleName();


    public RenamingItemDownloadTask(String url, String fileName, Long id, String directory,
        String tempDirectory, Table metadata, String remoteUrlColumn, String localPathColumn,
        String remoteDirtyColumn) {
        super(url, fileName, id, directory, tempDirectory, metadata, remoteUrlColumn,
            localPathColumn, remoteDirtyColumn);
    }

    protected boolean renameTempFile(String tempFileName, String fullName) throws IOException {
        // Any exception, including one from the parent rename, is logged and reported as false,
        // and the semaphore is released in finally.
        try {

            // Rename all the files in sequence to avoid conflicts
            SelfUpdatesHandler.getInstance().getRenameSemaphore().acquire();

            // Make sure the full name is unique before renaming the temp file
            ensureUniqueFullName();

            // The field is passed instead of the parameter because ensureUniqueFullName may just
            // have changed it.
            return super.renameTempFile(tempFileName, this.fullName);
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Exception in renaming temp file", ex);
            return false;
        } finally {
            SelfUpdatesHandler.getInstance().getRenameSemaphore().release();
        }
    }

    private void ensureUniqueFullName() {

        try {
            FileAdapter fa = new FileAdapter(fullName);

            // Every candidate is built from the original name, so suffixes do not pile up: if
            // "/pics/a.jpg" exists the candidates are "/pics/a-0.jpg", then "/pics/a-1.jpg", until
            // one is free; a name without a dot gets "-0", "-1" appended.
            String origFullName = fullName;
            int i = 0;
            while (fa.exists()) {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "A file with the same name already exists in the gallery, rename it");
                }
                int lastIdx = StringUtil.lastIndexOf(origFullName, '.');
                if (lastIdx != -1) {
                    fullName = origFullName.substring(0, lastIdx) + "-" + i + origFullName.substring(lastIdx);
                } else {
                    fullName = origFullName + "-" + i;
                }

                fa = new FileAdapter(fullName);
                ++i;
            }

            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Item full name " + fullName);
            }
        } catch (IOException ioe) {
            // If an existence check fails, fullName keeps the last candidate computed, which may
            // still be in use.
            Log.error(TAG_LOG, "Cannot check target file existence, proceed anyway", ioe);
        }
    }
}
