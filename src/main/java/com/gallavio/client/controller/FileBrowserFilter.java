package com.gallavio.client.controller;

import java.io.File;

/**
 * A file browser filter is used in file browser view controllers to filter
 * the files that are displayed. A filter is applied when displaying folder
 * candidates, whenever a root folder, a parent folder, or an included folder is
 * computed and displayed.
 */
public interface FileBrowserFilter {

    /**
     * Filter a candidate file to be displayed into the browser UI. A filter needs to return
     * the file to be displayed (the returned instance needs not to be the same) or null if
     * the candidate doesn't have to be displayed.
     * @param file the file candidate to be displayed
     * @return a file to display (needs not to be the same) or null if the candidate needs not to be displayed
     */
    public File filterFile(File file);

}
