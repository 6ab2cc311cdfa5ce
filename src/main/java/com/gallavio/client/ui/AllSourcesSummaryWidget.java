package com.gallavio.client.ui;

import com.gallavio.client.ui.view.SourceBarView;

/**
 * Widget listing one bar view per source; resetList empties it before sources are added again.
 */
public interface AllSourcesSummaryWidget extends Widget {

    /**
     * Reset the list of sources
     */
    public void resetList();
    /**
     * Adds a view for a source to this widget. The view itself is the
     * representation of the source in the widget.
     *
     * @param ssv A view represeting a source.
     */
    public void addSourceBarView(SourceBarView ssv);
}
