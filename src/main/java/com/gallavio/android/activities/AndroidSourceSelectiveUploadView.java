package com.gallavio.android.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.source.scanner.MediaScannerOptions;
import com.gallavio.client.source.scanner.ScanMessage;
import com.gallavio.client.ui.view.SelectiveUploadView;
import com.gallavio.util.bus.BusService;

/**
 * The selective upload list of a chronological media source (pictures, videos): the local items
 * that are not in the cloud yet, found by a scan of the device that runs when the view is first
 * created. A subclass picks the source.
 */
public abstract class AndroidSourceSelectiveUploadView extends AndroidChronologicalSourceView
        implements SelectiveUploadView {

    public AndroidSourceSelectiveUploadView() {
        // Registered at once so that no scan message is missed
        BusService.registerMessageHandler(ScanMessage.class, this);
    }

    /**
     * On a fresh start, scans the device for the items not yet uploaded; new items stay excluded
     * until the user uploads them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            // Starting the scan and setting the scanning flag happen together under lock, as one
            // step for code that holds the same lock.
            synchronized (lock) {
                MediaScannerOptions options = new MediaScannerOptions();
                options.scanFromMediaProvider = true;
                options.fallbackToFileSystem = true;
                options.excludeAllNewItems = true;
                options.checkExcludedMetadataIntegrity = true;
                ((MediaSourcePlugin) sourcePlugin).getMediaScanner().scan(options);
                // While this flag is true, createPlaceHolderView shows the progress view instead
                // of the selective upload texts.
                scanning = true;
            }
        }
    }

    @Override
    public void onDestroy() {
        // Undoes the constructor's registration before the superclass tears down.
        BusService.unregisterMessageHandler(ScanMessage.class, this);
        super.onDestroy();
    }

    @Override
    protected FullSourceViewController createController() {
        // Must stay an AndroidChronologicalSelectiveUploadViewController. Otherwise the cast in
        // getController throws ClassCastException.
        return new AndroidChronologicalSelectiveUploadViewController(this, globalController);
    }

    @Override
    public AndroidChronologicalSelectiveUploadViewController getController() {
        return (AndroidChronologicalSelectiveUploadViewController) controller;
    }

    /**
     * While scanning, a progress indicator; then the selective upload texts of the source.
     */
    @Override
    protected View createPlaceHolderView(Context context, boolean canScroll) {
        if (scanning) {
            LinearLayout placeholderView = new LinearLayout(context);
            View.inflate(getContainerActivity(), R.layout.vwprogress, placeholderView);
            return placeholderView;
        }
        // Both texts are localized with the plugin's source tag, so one key serves every source.
        View placeholderView = super.createPlaceHolderView(context, canScroll);
        ((TextView) placeholderView.findViewById(R.id.sourceviewplaceholder_lblTitle)).setText(
                localization.getLanguageWithSource("source_placeholder_selective_upload_title", sourcePlugin.getTag()));
        ((TextView) placeholderView.findViewById(R.id.sourceviewplaceholder_lblPlaceholder)).setText(
                localization.getLanguageWithSource("source_placeholder_selective_upload_text", sourcePlugin.getTag()));
        return placeholderView;
    }

    @Override
    public void setSyncInProgress(boolean isInprogress) {
        // The selective upload screen shows no sync
    }
}
