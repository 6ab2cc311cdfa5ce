/*
 * Declares a full-screen source view that adds to SourceView a controller, an initialize step,
 * search-bar and back handling, and separate update and activation methods for metadata, devices
 * and folders.
 */
package com.gallavio.client.ui.view;

import com.gallavio.client.controller.FullSourceViewController;

/**
 *
 * This views displays a source-specific full screen UI.
 *
 */
public interface FullSourceView extends SourceView {

    /**
     * @return the FullSourceViewController of the view.
     */
    public FullSourceViewController getController();

    public void initialize();

    public boolean searchPressed();

    public void setEnabled(boolean enabled);

    public boolean onBackPressed();

    public void setSearchBarActive(boolean active);

    public String getSearchBarConstraint();

    /**
     * The three update methods take a plain Object, so the caller and the implementation must
     * agree on its concrete type.
     */
    public void updateMetadata(Object metadata);
    public void updateDevices(Object metadata);
    public void updateFolders(Object metadata);
    public void setMetadataActive(boolean active);
    public void setDeviceActive(boolean active);
    public void setFoldersActive(boolean active);

    public void runOnUIThread(Runnable r);
}
