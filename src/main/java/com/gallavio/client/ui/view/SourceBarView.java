package com.gallavio.client.ui.view;

import com.gallavio.client.ui.Widget;

/**
 * Interface used by the views that display a source with name and eventually
 * some counts.
 */
public interface SourceBarView extends Widget{

    /**
     *
     * @param sourceOpener the source opener. Must be not null
     */
    public void setSourceOpener(SourceOpener sourceOpener);

    /**
     * @param title the title of the source. Must be not null
     */
    public void setTitle(String title);

     /**
     * @param counter the string to display. Must be not null.
     */
    public void setCounter(String counter);

     /**
     * @param enabled if the view is actually enabled.
     */
    public void setEnabled(boolean enabled);

     /**
     * @param active if the sync is in progress.
     */
    public void setSyncInProgress(boolean active);
}
