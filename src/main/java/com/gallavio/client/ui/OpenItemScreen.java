package com.gallavio.client.ui;

import com.gallavio.client.controller.OpenItemScreenController;
import com.gallavio.client.engine.Progress;

import java.util.Vector;

/**
 * A screen that allows to display a single item, either retrieved from the
 * server or locally.
 */
public interface OpenItemScreen extends Screen, Widget {

    /**
     * PLAY icon
     */
    public static final int PLAY = 1;

    /**
     * OPEN icon
     */
    public static final int OPEN = 2;

    /**
     * DOWNLOAD icon
     */
    public static final int DOWNLOAD = 3;

    /**
     * PAUSE icon
     */
    public static final int PAUSE = 4;

    /**
     * PREPARE icon
     */
    public static final int PREPARE = 5;

    /**
     * RESUME icon
     */
    public static final int RESUME = 6;

    /**
     * Display the image.
     */
    public void setImage(OpenItemRepresentation itemRepresentation, int icon);

    /*
     * Display a color in place of the image
     */
    public void setColorAsImage(String color);

    /**
     * Set whether the image is zoomable or not.
     */
    public void setImageZoomable(boolean zoomable);

    /**
     * Close the screen.
     */
    public void close();

    /**
     * Called when the file attached is deleted.
     */
    public void onFileDeleted();

    /**
     * Display media info.
     *
     * @param title the item title.
     * @param size the item size.
     */
    public void setDetails(String title, Long size, Vector detailLabels, Vector detailValues, String thumbnailUrl, String[] allowedOperation, boolean navigable);

    /**
     * Set the download icon visibility in the header.
     * 
     * @param visible if the download icon should be visible.
     */
    public void setDownloadIconVisibile(boolean visible);

    /**
     * Show download progress.
     *
     * @param progress the progress info.
     */
    public void setOpenItemProgress(Progress progress);

    /**
     * Shows or hides the progress bar that setOpenItemProgress fills; the flag only controls
     * visibility and leaves the last progress value in place.
     */
    public void setProgressBarVisible(boolean active);

    /**
     * Set the media item title.
     *
     * @param title the item title.
     */
    public void setTitle(String title);

    /**
     * Toggle (hide/show) the details view.
     */
    public void toggleDetails();

    /**
     * Set the state of the displayed item.
     */
    public void setOpenItemState(OpenItemState openItemState);

    /**
     * States the screen can be put in through setOpenItemState. The two NOT_ENOUGH_SPACE values
     * are kept apart so the screen can react differently when a subscription is enabled.
     * DEFAULT_STATE is the state with no pending transfer or blocking condition.
     */
    public enum OpenItemState {
        UPLOADING,
        DOWNLOADING,
        NEED_WIFI_TO_UPLOAD,
        NEED_NETWORK_TO_UPLOAD,
        NOT_ENOUGH_SPACE,
        NOT_ENOUGH_SPACE_SUBS_ENABLED,
        REMOTE_ITEM,
        DEFAULT_STATE,
    }

    /**
     * Displays an action bar
     */
    public void showActionBar(OpenItemScreenController.ActionBarListener listener);
    /**
     * Hides an action bar
     */
    public void hideActionBar(OpenItemScreenController.ActionBarListener listener);

    /**
     * Shows the play control and calls the listener when the user taps it. The state is expected
     * to be one of the icon constants declared above, such as PLAY, PAUSE, PREPARE or RESUME.
     */
    public void showPlayControl(OnPlayListener listener, int state);
    /**
     * Hides the play control
     */
    public void hidePlayControl(String packageName);

    /**
     * Listener for the play control
     */
    public interface OnPlayListener {
        /**
         * Called when the user presses the play control shown by showPlayControl.
         */
        public void onPlay();
    }
}
