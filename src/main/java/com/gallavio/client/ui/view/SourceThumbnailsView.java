package com.gallavio.client.ui.view;

/**
 * The SourceThumbnailsView internal interface defines the data to display in a
 * SourceMiniContent view.
 * <p>
 */
public interface SourceThumbnailsView extends SourceBarView {

    /**
     * Creates a ThumbnailView for the source.
     * The ThumbnailView has to be added to the source view calling
     * {@link addThumbnail()} or {@link replaceThumbnail()}
     *
     * @return the newly created view.
     */
    public ThumbnailView createThumbnailView();

    /**
     * Add a thumbnail at the end of the list of items.
     *
     * @param thumbnailView to be shown
     *
     */
    public void addThumbnail(ThumbnailView thumbnailView, String thumbnailText1, String thumbnailText2);

    /**
     * Add a thumbnail at a given position
     *
     * @param thumbnailView to be shown
     *
     * @param index at which the new thumbnail should be added. Must be in range
     * [0, numberOfThumbnails]
     */
    public void addThumbnail(ThumbnailView thumbnailView, int index, String thumbnailText1, String thumbnailText2);

    /**
     * Replace the thumbnail existing at the given position with a new one.
     *
     * @param thumbnailView to be shown
     *
     * @param index at which the new thumbnail should added. Must be in range
     * [0, numberOfThumbnails]
     */
    public void replaceThumbnail(ThumbnailView thumbnailView, int index);

    /**
     * Remove the view from the given position.
     * @param index
     */
    public void removeThumbnail(int index, String sourceLabel, String elementLabel);

    /**
     * Display the Link to More View
     */
    public void showLinkToMore(OnMoreListener listener);

    /**
     * Hide the Link to More view
     */
    public void hideLinkToMore();


    /**
     * Receives the tap on the link to more shown by showLinkToMore, so the caller can open the
     * rest of the items. It is only reachable while the link is visible.
     */
    public interface OnMoreListener {
        /**
         * Called when the user taps the link to more.
         */
        public void onMore();
    }
}
