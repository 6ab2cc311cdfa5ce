/*
 * Marks the source view as chronological by turning on the timeline. The timeline's metadata
 * column comes from the ordering criterion of the controller's media-ordered view. The view's
 * controller is a fresh AndroidChronologicalFullViewController bound to this view and the global
 * controller.
 */
package com.gallavio.android.activities;

import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.source.order.MediaOrderedView;

/**
 * Android specific chronological source view implementation
 * 
 *
 */
public abstract class AndroidChronologicalSourceView extends AndroidFullSourceView {
    
    @Override
    public boolean showTimeLine() {
        return true;
    }

    @Override
    protected String getTimelineMetadataColumn() {
        // A new ordered view is created on every call only to read the column name of its ordering
        // criterion.
        MediaOrderedView orderedView = controller.createMediaOrderedView();
        return orderedView.getMediaOrderingCriterion().orderColumn;
    }

    @Override
    protected FullSourceViewController createController() {
        AndroidChronologicalFullViewController controller = new AndroidChronologicalFullViewController(this, globalController);
        
        return controller;
    }
}
