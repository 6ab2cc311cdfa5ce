/*
 * Supplies the per-item views and action-bar state for a chronological, full-source screen, and
 * turns on the label, folder and search filters. Thumbnail views come from the source plugin and
 * pass their taps to the inherited click handlers. Long-press is wired only when the plugin
 * supports multi-select. Folder and device views are built on the container screen cast to
 * Activity, so that screen must be an Activity.
 */
package com.gallavio.android.activities;

import android.app.Activity;

import com.gallavio.android.controller.AndroidFullSourceViewController;
import com.gallavio.android.source.media.DeviceThumbnailView;
import com.gallavio.android.source.media.FolderThumbnailView;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.DeviceView;
import com.gallavio.client.ui.view.FolderView;
import com.gallavio.client.ui.view.FullSourceView;
import com.gallavio.client.ui.view.OnClickListener;
import com.gallavio.client.ui.view.OnLongClickListener;
import com.gallavio.client.ui.view.ThumbnailView;

/**
 * Android specific Chronological view implementation
 * 
 *
 */
public class AndroidChronologicalFullViewController extends AndroidFullSourceViewController {
    
    public AndroidChronologicalFullViewController(FullSourceView view, Controller controller) {
        super(view, controller);
    }

    @Override
    public ThumbnailView createThumbnailView() {
        final ThumbnailView tv = sourcePlugin.createDetailedThumbnailView((Screen)view.getContainerUiScreen());
        tv.setOnClickListener(new OnClickListener() {
            public void onClick() {
                onThumbnailClicked(tv);
            }
        
        });
        // Without multi-select support no long-click listener is set, so a long press does nothing
        // through this controller.
        if (sourcePlugin.supportsMultiSelect()) {
            tv.setOnLongClickListener(new OnLongClickListener() {
                public void onLongClick() {
                    onThumbnailLongClicked(tv);
                }
            });
        }
        return tv;
    }
    
    @Override
    public FolderView createFolderView() {
        // The cast throws ClassCastException if the container UI screen is not an Android
        // Activity.
        FolderView fv = new FolderThumbnailView((Activity)view.getContainerUiScreen());
        return fv;
    }
    
   @Override
    public DeviceView createDeviceView() {
        DeviceView fv = new DeviceThumbnailView((Activity)view.getContainerUiScreen());
        return fv;
    }

    /**
     * Returns false only when the inherited update returns false; in that case the share item is
     * left untouched.
     */
    @Override
	protected boolean updateActionBarActions() {
    	boolean result = true;
		// hasSelection never changes from false, so the share item ends up visible exactly when
		// selectedItems holds at least one entry: 0 selected hides it, 3 selected shows it.
		boolean hasSelection = false;
		// update action bar with menu
		if(super.updateActionBarActions()) {
		    // update BAs (remove the ones that are not valid anymore)
		    if (menu.findItem(R.id.menuid_share) != null) {
		        
                // The menu lookup is repeated after the null check, so a menu without a share item
                // is skipped rather than failing.
                menu.findItem(R.id.menuid_share).setVisible(selectedItems.size() > 0 ? true : hasSelection);            
            }
		} else {
			result = false;
		}
		
	    return result;
	} 
	
    @Override
    public boolean supportsLabelFilter() {
        return true;
    }
    
    @Override
    public boolean supportsFolderFilter() {
        return true;
    }

    @Override
    public boolean supportsSearchFilter() {
        return true;
    }
}
