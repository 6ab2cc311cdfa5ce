/*
 * Row-style tile for a Folder that shows its name and a folder icon, with a distinct icon when
 * isMagicFolder is true. It loads no provider bitmap and reports source id -1. setHighlighted
 * toggles a highlight frame unless the item is selected. setViewEnabled dims the icon, switches
 * the label colour and swaps the touch listener.
 */
package com.gallavio.android.source.media;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.androidsync.R;
import com.gallavio.client.source.Folder;
import com.gallavio.client.ui.view.FolderView;

public class FolderRowThumbnailView
        extends MediaBaseThumbnailView
        implements FolderView {

    private static final String TAG_LOG = FolderRowThumbnailView.class.getSimpleName();

    // UI fields
    private TextView lblName;
    private ImageView vwIcon;
    private FrameLayout vwHighlighted;
    
    private Folder folder;

    public FolderRowThumbnailView(Activity activity) {
        super(activity, false, true);
    }
    
    @Override
    protected ImageView buildView(Activity cxt) {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.vwfolderrowthumbnail, null);

        lblName = (TextView)v.findViewById(R.id.folderrowthumbnail_name);
        vwIcon = (ImageView) v.findViewById(R.id.folderrowthumbnail_icon);
        vwHighlighted = (FrameLayout) v.findViewById(R.id.folderrowthumbnail_highlight);

        addView(v);
        setOnTouchListener(new ThumbnailTouchListener());
        return vwIcon;
    }

    protected Bitmap getThumbnailFromProvider(long itemId) {
        return null;
    }

    // An item has changed status
    public void setItemDownloading() {
        // Ignore 
    }

    /**
     * Nothing happens while the item is selected, so a selected row keeps its current highlight;
     * otherwise the visibility change is posted through runOnUiThread.
     */
    @Override
    public void setHighlighted(boolean highlighted) {
        if (!isItemSelected()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    vwHighlighted.setVisibility(highlighted ? View.VISIBLE : View.GONE);
                } 
            });
        }
    }

    protected int getPlaceHolderResourceId() {
        return R.drawable.folder_icon;
    }

    @Override
    protected int getSourceId() {
        return -1;
    }
    
    /**
     * An alpha of 127 is about half the 255 used when enabled; a disabled row gets
     * DisabledTouchListener in place of ThumbnailTouchListener.
     */
    public void setViewEnabled(boolean isEnabled) {
        vwIcon.setAlpha(isEnabled ? 255 : 127);
        lblName.setTextColor(getResources().getColor(isEnabled ? R.color.folder_rowthumb_text : R.color.folder_rowthumb_text_disabled));
        setOnTouchListener(isEnabled ? new ThumbnailTouchListener() : new DisabledTouchListener());
    }

    /**
     * A null folder is accepted and yields an empty label with the plain folder icon.
     */
    public void setFolder(Folder folder) {
        this.folder = folder;
        String name = "";
        if (folder != null) {
            name = folder.getName();
        }
        lblName.setText(name);
        vwIcon.setImageResource(folder != null && folder.isMagicFolder() ? R.drawable.omh_folder_icon : R.drawable.folder_icon);
    }
    
    public Folder getFolder() {
        return folder;
    }    
}
