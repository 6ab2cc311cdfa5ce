/*
 * Plugs a selective-upload controller into the base browser fragment through its factory hook, and
 * returns that same controller through the SelectiveUploadView interface.
 */
package com.gallavio.android.fragments;

import com.gallavio.android.controller.AndroidFileBrowserViewController;
import com.gallavio.android.controller.AndroidFileSelectiveUploadViewController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SelectiveUploadViewController;
import com.gallavio.client.ui.view.SelectiveUploadView;

/**
 * File browser view backed by a selective upload controller.
 */
public class AndroidFileSelectiveUploadView extends AndroidFileBrowserView
        implements SelectiveUploadView {

    /**
     * The base onCreate calls this, and the object it returns becomes the fragment's controller
     * for its whole life.
     */
    @Override
    protected AndroidFileBrowserViewController createFileBrowserViewController(Controller controller) {
        return new AndroidFileSelectiveUploadViewController(this, controller);
    }
    
    /**
     * The cast holds because the override above creates the controller; before onCreate it yields
     * null.
     */
    @Override
    public SelectiveUploadViewController getController() {
        return (AndroidFileSelectiveUploadViewController) getFileBrowserViewController();
    }
}
