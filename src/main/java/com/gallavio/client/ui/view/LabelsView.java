package com.gallavio.client.ui.view;

import com.gallavio.client.source.Label;

import java.util.Vector;

/**
 * Interface for all views displaying a tag or category as part of a list.
 */
public interface LabelsView {

    /**
     * Replaces the labels shown in the list; when the list is empty the text from setEmptyText is
     * displayed.
     */
    public void setLabels(Vector<Label> labels);

    public void setEmptyText(String emptyText);

    public void setTitle(String title);

    /**
     * Returns true when the view is used to pick labels rather than just list them.
     */
    public boolean isLabelPicker();
}
