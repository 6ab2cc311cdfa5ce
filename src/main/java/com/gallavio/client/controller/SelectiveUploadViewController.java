/*
 * Operations the selective-upload screen controller calls on a view's controller: selection state,
 * illicit-item lookup, search filtering and back-press handling.
 */
package com.gallavio.client.controller;

import java.util.Collection;
import java.util.Vector;

/**
 * Defines the abstract behavior of an control for the SelectiveUploadScreen UI.
 * 
 */
public interface SelectiveUploadViewController {
    
    void selectAllItems();
    void unselectAllItems();
    boolean areAllItemsSelected();
    int getSelectedItemsCount();
    Collection<Long> getSelectedItemsIds();
    int getSelectedIllicitItemsCount();
    Vector<Long> getSelectedIllicitItemsIds();

    boolean supportsSearchFilter();
    /**
     * Returns true when the view consumed the press. Returning false makes the screen controller
     * hide the screen.
     */
    boolean onBackPressed();
    boolean onSearchPressed();
    void cancelFilter();
    boolean isFilteredBySearch();

    void setMultiSelectEnabled(boolean enabled);
    
    void notifyScanCompleted();
}
