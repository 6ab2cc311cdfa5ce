package com.gallavio.client.ui.view;

import com.gallavio.storage.Tuple;

/**
 * Presentation information for the thumbnail to display.
 */
public interface ThumbnailView{
        
    /**
     * Sets the item for this view.
     * @param item
     */
    public void setItem(Tuple item);

    /**
     * Returns the tuple last given to setItem, which isThumbnailUpdated compares new tuples
     * against.
     */
    public Tuple getItem();

    /**
     * Identifier of the displayed item. It is tied to the reservation made with reserveItemId,
     * which keeps the id from being given to another item until released, so a recycled view does
     * not show a stale thumbnail.
     */
    public Long getItemId();

    /**
    * Set the placeHolder icon in the view.
    */
   public void showPlaceHolder();
   
    /**
    * Set a real image in the thumbnail view.
    */
   public void showRealImage();

   /*
    * Reserves the itemId for this instance preventing it to be reused for another item
    * until it released.
    */
   public void reserveItemId(Long itemId);

   /**
     * Set the click listener to detect user interaction on the view.
     * @param clickListener
     */
    public void setOnClickListener(OnClickListener clickListener);

    /**
     * Set the LongClick listener
     * @param longClickListener
     */
    public void setOnLongClickListener(OnLongClickListener longClickListener);


    /**
     * Set the handler of missing thumbnail
     * @param missingThumbnailHandler
     */
    public void setMissingThumbnailHandler(MissingThumbnailHandler missingThumbnailHandler);
    
    /**
     * Check if the thumbnails tuple is different from the one
     * set in the thumbnails view
     * @return true if the tuple is different, false otherwise
     */
    public boolean isThumbnailUpdated(Tuple item);

    /**
     * Get the thumbnail platform view
     * @return the thumbnail view.
     */
    public Object getThumbnailView();

    /**
     * Reset the values and the properties of this ThumbnailView.
     * It creates an equivalent status to the one of a just created ThumbnailView.
     */
    public void reset();

    /**
     * This indicates that the thumbnail will start downloading.
     */
    public void setItemDownloading();

    /**
     * If a downloading should show, isHighlighted is true, otherwise it is false.
     * @param isHighlighted
     */
    public void setHighlighted(boolean isHighlighted);

    /**
     * Set the padding of this view.
     * @param left Padding on the left side
     * @param top Padding on the top
     * @param right Padding on the right side
     * @param bottom Padding on the bottom
     */
    public void setPadding(int left, int top, int right, int bottom);

    /**
     * Set viewa as selected or not selected.
     * @param selected
     */
    public void setItemSelected(boolean selected);

    /**
     * Return true if this view item is selected
     * @return true if this view item is selected
     */
    public boolean isItemSelected();

    /**
     * Show or hide the marks.
     * @param marksEnabled
     */
    public void setMarksEnabled(boolean marksEnabled);
    
    /**
     * Handler of missing thumbnail (e.g. wrong path)
     */
    public interface MissingThumbnailHandler {
        
        /**
         * Notify to the controller that a thumbnail is missing.
         * @param item the item which misses a thumbnail
         */
        public void handleMissingThumbnailForItem(Tuple item);
    }
}
