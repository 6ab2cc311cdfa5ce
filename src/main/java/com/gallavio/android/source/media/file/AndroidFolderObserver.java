package com.gallavio.android.source.media.file;

import android.os.FileObserver;

import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.File;
import java.util.Vector;

public class AndroidFolderObserver extends FileObserver {

    private final static String TAG_LOG = AndroidFolderObserver.class.getSimpleName();

    private final String mBaseDirectory;

    /**
     * Creates a new instance of AndroidFolderObserver.
     *
     * @param baseDirectory - a String object representing
     * the directory to be monitored.
     */
    public AndroidFolderObserver(final String baseDirectory) {
        // Only events that can add or remove a subfolder are watched.
        super(baseDirectory, FileObserver.DELETE | FileObserver.MOVED_FROM | FileObserver.MOVED_TO | FileObserver.CREATE);
        mBaseDirectory = baseDirectory;
    }

    public interface FolderCreationListener {
        /**
         * Folder deletions go to the same listeners as creations.
         */
        abstract void onFolderCreated(String path);
        abstract void onFolderDeleted(String path);
    }
    private final Vector<FolderCreationListener> mListeners = new Vector<FolderCreationListener>();

    public void addListener(FolderCreationListener l) {
        // Listeners are added at most once; the lock guards against notifications that are in
        // progress.
        synchronized(mListeners) {
            if (!mListeners.contains(l)) {
                mListeners.add(l);
            }
        }
    }

    /**
     * The onEvent() callback implemented to monitor the modification on the file system.
     *
     * @param event - it is an integer that describe the event (e.g. file deleted, access, CloseNoWrite...)
     * @param fileName - the name of the file (short version with no path).
     *
     */
    @Override
    public void onEvent(int event, String fileName) {

        if (StringUtil.isNullOrEmpty(fileName)) {
            return;
        }
        // Hidden entries are never reported to listeners.
        if (fileName.startsWith(".")) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Ignoring change on hidden file: " + fileName);
            }
            return;
        }

        if ((event & FileObserver.CREATE) == FileObserver.CREATE ||
            (event & FileObserver.MOVED_TO) == FileObserver.MOVED_TO) {
            try {
                String fullFileName = getFileFullName(fileName);
                File file = new File(fullFileName);
                // The entry is checked on disk because the event does not say whether it is a
                // folder; one removed again before this check is not reported.
                if (file.exists() && file.isDirectory()) {
                    folderCreated(fullFileName);
                }
            } catch (Exception ex) {
                Log.error(TAG_LOG, "Failed to creation event: " + event, ex);
            }
        } else if ((event & FileObserver.DELETE) == FileObserver.DELETE ||
                   (event & FileObserver.MOVED_FROM) == FileObserver.MOVED_FROM) {
            try {
                String fullFileName = getFileFullName(fileName);
                File file = new File(fullFileName);
                // Deletions are reported only if the path is gone, and a deleted file is reported
                // the same way as a folder, since it can no longer be told apart.
                if (!file.exists()) {
                    folderDeleted(fullFileName);
                }
            } catch (Exception ex) {
                Log.error(TAG_LOG, "Failed to delete event: " + event, ex);
            }
        }
    }

    private void folderCreated(String fullFileName) {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Folder created: " + fullFileName);
        }
        synchronized(mListeners) {
            for (FolderCreationListener l : mListeners) {
                l.onFolderCreated(fullFileName);
            }
        }
    }

    private void folderDeleted(String fullFileName) {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Folder deleted: " + fullFileName);
        }
        synchronized(mListeners) {
            for (FolderCreationListener l : mListeners) {
                l.onFolderDeleted(fullFileName);
            }
        }
    }

    /**
     * Retrieve the file with he all path by appending the fileName with the path of the base directory.
     *
     * @param fileName a <code>String</code> object representing the name of the
     * file (with he extension but no inside any path).
     *
     * @return a <code>String</code> object representing the file with the corresponding
     * path.
     */
    private String getFileFullName(String fileName) {
        StringBuffer fullName = new StringBuffer();
        fullName.append(mBaseDirectory);
        fullName.append("/");
        fullName.append(fileName);
        return fullName.toString();
    }

    public void logDebugInformation() {
        Log.info(TAG_LOG, "*********** Android Folders Observer ***********");
        Log.info(TAG_LOG, "Base directory: " + mBaseDirectory);
        // This loop reads the list without the lock, unlike the notify methods.
        for (FolderCreationListener l : mListeners) {
            Log.info(TAG_LOG, "Listener: " + l);
        }
    }

}
