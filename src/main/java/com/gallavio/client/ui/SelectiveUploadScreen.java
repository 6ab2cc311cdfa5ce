package com.gallavio.client.ui;

import com.gallavio.client.controller.SelectiveUploadScreenController;

/**
 * Screen that lets the user pick which items to upload. Its controller is reachable through
 * getController, and the progress bar and select all item can be toggled.
 */
public interface SelectiveUploadScreen extends Screen {
    /**
     * Get the controller associated to the screen.
     * @return
     */
    public SelectiveUploadScreenController getController();

    /**
     * Set the visibility of the progress bar.
     * @param vis
     */
    public void setVisibilityOfProgressBar(boolean vis);

    /**
     * Set enabled or disabled the select all item; when it is enabled the
     * select all menu item is shown, when it's disabled it is not shown
     * @param enabled
     */
    public void setSelectAllEnabled(boolean enabled);

}
