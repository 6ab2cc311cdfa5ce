package com.gallavio.client.ui.view;

import com.gallavio.client.controller.SelectiveUploadViewController;
import com.gallavio.client.ui.Widget;

/**
 * This views displays a source-specific selective upload
 */
public interface SelectiveUploadView extends Widget {

    /**
     * @return the SelectiveUploadViewController of the view.
     */
    public SelectiveUploadViewController getController();

}
