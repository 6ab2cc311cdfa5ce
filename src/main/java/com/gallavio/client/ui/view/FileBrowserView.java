package com.gallavio.client.ui.view;

import java.io.File;

/**
 * Interface for the file browser view.
 */
public interface FileBrowserView {

    /**
     * Set the path of the current folder.
     * @param path
     */
    public void setPath(String path);

    /**
     * Set the text to be displayed if the current folder is empty. Must be
     * not null.
     * @param text
     */
    public void setEmptyViewText(String text);

    /**
     * @return The current folder.
     */
    public File getCurrentFolder();
}
