/*
 * Adapts the chronological controller to a selective-upload screen, where items are read from the
 * plugin's excluded-metadata table. Each selection change compares the selection with illicitItems
 * and tells the screen's controller when new illicit items become selected. A finished scan
 * reloads all data and hides the progress bar. Missing thumbnails are generated on a new
 * background thread. Screen-specific calls happen only when the container is a
 * SelectiveUploadScreen, and are skipped otherwise.
 */
package com.gallavio.android.activities;

import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SelectiveUploadScreenController;
import com.gallavio.client.controller.SelectiveUploadViewController;
import com.gallavio.client.ui.SelectiveUploadScreen;
import com.gallavio.client.ui.view.FullSourceView;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.util.Vector;

/**
 * Android specific Chronological selective upload view implementation
 * 
 *
 */
public class AndroidChronologicalSelectiveUploadViewController extends AndroidChronologicalFullViewController 
                                                               implements SelectiveUploadViewController {
    private static final String TAG_LOG = AndroidChronologicalSelectiveUploadViewController.class.getSimpleName();

    /**
     * illicitItems holds ids of flagged items and is only read in this class; selectedIllicitItems
     * is the subset of them currently selected, rebuilt on each selection change.
     */
    protected final Vector<Long> illicitItems = new Vector<Long>();
    protected final Vector<Long> selectedIllicitItems = new Vector<Long>();
    
    public AndroidChronologicalSelectiveUploadViewController(FullSourceView view, Controller controller) {
        super(view, controller);
        // Turns off the marks layer drawn over thumbnails for this screen.
        setMarksLayerOverThumbnailsEnabled(false);
    }

    @Override
    public int getSelectedIllicitItemsCount() {
        return selectedIllicitItems.size();
    }

    @Override
    public Vector getSelectedIllicitItemsIds() {
        // Returns the live vector, so callers see later rebuilds and any change they make alters
        // this controller's state.
        return selectedIllicitItems;
    }

    @Override
    public Table getDataTable() {
        // This screen lists the plugin's excluded metadata instead of its usual table.
        return sourcePlugin.getExcludedMetadataTable();
    }

    @Override
    public void notifyScanCompleted() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "notifyScanCompleted");
        }

        // Data is reloaded before the progress bar is hidden, so the bar stays up while the reload
        // runs.
        reloadAll();
        
        enableProgressBarVisibility(false);
    }
    
    protected void enableProgressBarVisibility(boolean enabled) {
        if(view.getContainerUiScreen() instanceof SelectiveUploadScreen) {
            SelectiveUploadScreen screen = (SelectiveUploadScreen)this.view.getContainerUiScreen();
            screen.setVisibilityOfProgressBar(enabled);
        }
    }
    
    protected void enableSelectAll() {
        if(view.getContainerUiScreen() instanceof SelectiveUploadScreen) {
            SelectiveUploadScreen screen = (SelectiveUploadScreen)this.view.getContainerUiScreen();
            screen.setSelectAllEnabled(true);
        }
    }
    
    @Override
    public void selectedItemsChanged() {
        super.selectedItemsChanged();
        
        if(this.view.getContainerUiScreen() instanceof SelectiveUploadScreen) {
            SelectiveUploadScreen screen = (SelectiveUploadScreen) this.view.getContainerUiScreen();
            checkAndNotifyNewSelectedIllicitItems(screen.getController());
        }
    }
    
    /**
     * If either list is empty the method returns early and leaves selectedIllicitItems as it was.
     * Otherwise, an empty match clears the set. A match already contained in the old set replaces
     * it silently: old {1,2}, new {2} gives no notification. Any newly selected illicit id
     * replaces the set and notifies the controller: old {1}, new {1,3}.
     */
    protected void checkAndNotifyNewSelectedIllicitItems(SelectiveUploadScreenController controller) {
        Vector newSelectedIllicitItems = new Vector();
        
        if(illicitItems.isEmpty() || selectedItems.isEmpty()) {
            // nothing paritcular to refresh here
            return;
        }
        
        // Vector.contains is a linear scan, so this costs illicitItems size times selectedItems
        // size comparisons.
        for (Long itemId : illicitItems) {
            if(selectedItems.contains(itemId)) {
                newSelectedIllicitItems.add(itemId);
            }
        }
        
        if(newSelectedIllicitItems.isEmpty()) {
            selectedIllicitItems.clear();
        } else if(selectedIllicitItems.containsAll(newSelectedIllicitItems)) {
            selectedIllicitItems.clear();
            selectedIllicitItems.addAll(newSelectedIllicitItems);
        } else {
            selectedIllicitItems.clear();
            selectedIllicitItems.addAll(newSelectedIllicitItems);
            if(controller != null) {
                controller.onNewSelectedIllicitItems();
            }
        }
    }

    @Override
    public void bindThumbnailView(final ThumbnailView view, final Tuple item) {
	    super.bindThumbnailView(view, item);
	    // The handler ignores its tuple argument and uses the item bound here. Each call starts
	    // its own thread, and the cast requires the plugin to be a MediaSourcePlugin.
	    view.setMissingThumbnailHandler(new ThumbnailView.MissingThumbnailHandler() {

            public void handleMissingThumbnailForItem(final Tuple tuple) {
                new Thread(new Runnable() {
                    public void run() {
                        ((MediaSourcePlugin)sourcePlugin).createThumbnail(item, true);
                    }
                }).start();
            }
            
        });
    }

    @Override
    public boolean onBackPressed() {
        // Returns false, so this controller does not report the back press as handled.
        return false;
    }
    
    @Override
    public boolean isLocalItemSelectable() {
        return true;
    }
    
    @Override
    protected String isItemSelectable(Tuple item) {
        // A non-null item is checked against the customization's maximum file size. A null item
        // goes to the inherited check instead.
        return item != null ? getItemNotSelectableErrorMessage(item, customization.getMaxAllowedFileSizeForItems()) : 
            super.isItemSelectable(item);
    }
}
