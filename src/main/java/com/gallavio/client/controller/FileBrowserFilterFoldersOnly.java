package com.gallavio.client.controller;

import java.io.File;

/** 
 * Filter to display folders only 
 */
public class FileBrowserFilterFoldersOnly implements FileBrowserFilter {

    /**
     * Only folders are returned. All other files are not displayed.
     * @param file the file candidate to be displayed
     * @return the file directory (if exists) null otherwise
     */
    public File filterFile(File file) {
        // A null file or anything that is not a directory, including a path that does not exist,
        // is hidden.
        if (file == null || file.isDirectory() == false)
            return null;
        return file;
    }

}
