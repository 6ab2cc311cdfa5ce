/*
 * Watches a directory for deletions and calls the registered listener when the deleted entry's
 * name matches the log file name, ignoring case.
 */
package com.gallavio.android;

import android.os.FileObserver;

import com.gallavio.util.StringUtil;

public class LogFileObserver extends FileObserver {

    private final String logFileName;
    public interface LogFileRemovalListener{
        public void onLogFileRemoved();
    }

    private LogFileRemovalListener mListener;

    public LogFileObserver(String path, String fileName) {
        // Only DELETE events are requested; onEvent checks the mask again anyway.
        super(path, FileObserver.DELETE);
        logFileName = fileName;
    }

    public void setListener(LogFileRemovalListener listener){
        mListener = listener;
    }

    @Override
    public void onEvent(int event, String path) {
        // path is relative to the watched directory; a null or empty path never counts as a match.
        boolean isFileRemoved = !StringUtil.isNullOrEmpty(path) &&
                (logFileName.equalsIgnoreCase(path) && (event & FileObserver.DELETE) == FileObserver.DELETE);
        if (isFileRemoved){
            if (mListener != null){
                mListener.onLogFileRemoved();
            }
        }
    }
}
