package com.gallavio.android.source.media.music;

import com.gallavio.android.activities.AndroidMusicFullViewController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SelectiveUploadViewController;
import com.gallavio.client.ui.SelectiveUploadScreen;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.util.Vector;

/**
 * This class extends the AndroidMusicFullViewController class to make it
 * implement the SelectiveUploadViewController.
 */
public class AndroidMusicSelectiveUploadViewController extends AndroidMusicFullViewController 
implements SelectiveUploadViewController {

    private static final String TAG_LOG = AndroidMusicSelectiveUploadViewController.class.getSimpleName();

    public AndroidMusicSelectiveUploadViewController(MusicSelectiveUploadView view, Controller controller) {
        super(view, controller);
        // Marks are not drawn over the thumbnails in the selection list.
        setMarksLayerOverThumbnailsEnabled(false);
    }

    /**
     * Get the selected illicit items ids.
     */
    public Vector getSelectedIllicitItemsIds() {
        // Not supported
        return null;
    }

    /**
     * Get the number of selected illicit items
     */
    public int getSelectedIllicitItemsCount() {
        return 0;
    }

    public Table getDataTable() {
        // The selection list lists excluded metadata, meaning items not yet uploaded, instead of
        // the main table.
        return sourcePlugin.getExcludedMetadataTable();
    }

    public void notifyScanCompleted() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "notifyScanCompleted");
        }
        // Reloads the data first, then hides the progress bar once the scan is done.
        reloadAll();
        enableProgressBarVisibility(false);
    }

    /**
     * Show/hide the progress bar
     *
     * @param visible
     */
    protected void enableProgressBarVisibility(final boolean visible) {

        // The progress bar is only toggled when hosted in a selective upload screen; otherwise
        // nothing happens.
        if (view.getContainerUiScreen() instanceof SelectiveUploadScreen) {
            SelectiveUploadScreen screen = (SelectiveUploadScreen) view.getContainerUiScreen();
            screen.setVisibilityOfProgressBar(visible);
        }
    }

    /**
     * Back presses are not handled by this controller
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Checks if the local item is selectable (not if an item on the server is
     * selectable)
     */
    public boolean isLocalItemSelectable() {
        return true;
    }

    // ------------------------------------------------- Protected interface

    /**
     * isItemSelectable
     * Return null if the item is selectable, otherwise a string describing the
     * reason if not.
     *
     * @param item the item to be checked.
     * @return null if the item is selectable.
     */
    protected String isItemSelectable(Tuple item) {
        String result = null;
        if (item != null) {
            // A non-null item is checked only against the configured maximum item size; the
            // superclass check is used only for null.
            result = getItemNotSelectableErrorMessage(item, sourcePlugin.getConfig().getMaxItemSize());
        } else {
            result = super.isItemSelectable(item);
        }
        return result;
    }
}
