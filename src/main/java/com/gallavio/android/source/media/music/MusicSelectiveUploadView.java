/*
 * Music track list used to pick tracks for selective upload. It reuses the single-column music
 * view and registers for ScanMessage on the bus in its constructor. On first creation it starts a
 * media scan and sets scanning under lock. While scanning is true the placeholder is a progress
 * layout; otherwise it shows localized selective-upload title and text. The options menu drops the
 * enter-multiselect entry and shows either select-all or select-none depending on the metadata
 * count, and sync-progress updates are ignored.
 */
package com.gallavio.android.source.media.music;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.gallavio.android.source.media.MediaScanner;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.source.scanner.MediaScannerOptions;
import com.gallavio.client.source.scanner.ScanMessage;
import com.gallavio.client.ui.view.SelectiveUploadView;
import com.gallavio.util.bus.BusService;

public class MusicSelectiveUploadView extends MusicFullView implements SelectiveUploadView {

    public MusicSelectiveUploadView() {
        // Without this call, onCreateOptionsMenu below would not be called for this fragment.
        setHasOptionsMenu(true);
        setSourcePlugin(512);
        
        // Receive the scan messages
        BusService.registerMessageHandler(ScanMessage.class, this);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Fails fast before the cast to MediaSourcePlugin.
        if (sourcePlugin == null) {
            throw new IllegalStateException("sourcePlugin is null");
        }
        // A restored instance passes a non-null bundle, so only the first creation starts a scan.
        if (savedInstanceState == null) {
            MediaSourcePlugin mediaPlugin = (MediaSourcePlugin) sourcePlugin;
            MediaScanner mediaScanner = mediaPlugin.getMediaScanner();
            
            // The scan is started and the scanning flag set while holding lock, so code that takes
            // the same lock sees both steps together.
            synchronized (lock) {
                MediaScannerOptions options = new MediaScannerOptions();
                options.scanFromMediaProvider = true;
                options.fallbackToFileSystem = true;
                options.excludeAllNewItems = true;
                options.checkExcludedMetadataIntegrity = true;
    
                mediaScanner.scan(options);
                scanning = true;
            }
        }
    }

    @Override
    protected FullSourceViewController createController() {
        return new AndroidMusicSelectiveUploadViewController(this, globalController);
    }

    @Override
    public AndroidMusicSelectiveUploadViewController getController() {
        return (AndroidMusicSelectiveUploadViewController)controller;
    }

    @Override
    protected View createPlaceHolderView(Context context, boolean canScroll) {
        View placeholderView;
        // Picks the placeholder from the scanning flag as it is when the placeholder is built.
        if (!scanning) {
            placeholderView = super.createPlaceHolderView(context, canScroll);
            TextView lblTitle = (TextView) placeholderView.findViewById(R.id.sourceviewplaceholder_lblTitle);
            TextView lblPlaceholder = (TextView) placeholderView.findViewById(R.id.sourceviewplaceholder_lblPlaceholder);

            String title = localization.getLanguageWithSource("source_placeholder_selective_upload_title", sourcePlugin.getTag());
            lblTitle.setText(title);

            String text = localization.getLanguageWithSource("source_placeholder_selective_upload_text", sourcePlugin.getTag());
            lblPlaceholder.setText(text);
        } else {
            LinearLayout l = new LinearLayout(context);
            placeholderView = l;
            
            // Fills the plain LinearLayout with the progress layout, which is shown until scanning
            // turns false.
            View.inflate(getContainerActivity(), R.layout.vwprogress, l);
        }
        return placeholderView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_selectiveupload_source, menu);
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem enterMultiselectMenuItem = menu.findItem(R.id.menuid_enter_multiselect);
        if (enterMultiselectMenuItem != null) {
            // Multiselect is not entered through this menu, so the entry is removed.
            menu.removeItem(enterMultiselectMenuItem.getItemId());
        }

        // Selection control
        MenuItem selectAllMenuItem = menu.findItem(R.id.menuid_multiselect_selectall);
        MenuItem selectNoneMenuItem = menu.findItem(R.id.menuid_multiselect_selectnone);
        // Example: with 5 metadata items select-all is shown and select-none hidden; with 0 it is
        // the other way round. Nothing changes if either item or the controller is null.
        if ((selectAllMenuItem != null) && (selectNoneMenuItem != null) && (controller != null)) {
            if (controller.getMetadataSize() > 0) {
                selectAllMenuItem.setVisible(true);
                selectNoneMenuItem.setVisible(false);
            } else {
                selectAllMenuItem.setVisible(false);
                selectNoneMenuItem.setVisible(true);
            }
        }
    }

    @Override
    public void setSyncInProgress(boolean isInprogress) {
        // Do nothing
    }
}
