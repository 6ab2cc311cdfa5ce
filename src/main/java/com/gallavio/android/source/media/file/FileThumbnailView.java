package com.gallavio.android.source.media.file;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.source.media.MediaThumbnailView;
import com.gallavio.androidsync.R;
import com.gallavio.client.engine.DownloadTaskMessage;
import com.gallavio.client.engine.UploadTaskMessage;
import com.gallavio.client.source.ConnectivityChangeMessage;
import com.gallavio.storage.Tuple;
import com.gallavio.util.bus.Bus;

public class FileThumbnailView extends MediaThumbnailView {

    private static final String TAG_LOG = FileThumbnailView.class.getSimpleName();

    public FileThumbnailView(Activity activity, Boolean summaryView, Boolean useRoundedCornersInDetailedView) {
        super(activity, summaryView, useRoundedCornersInDetailedView);
    }

    /**
     * Return the layout used to visualize the thumbnail
     */
    protected int getLayoutResourceId() {
        return R.layout.vwfilethumbnail;
    }

    /**
     * Return the UI component used to display the thumbnail
     */
    protected int getThumbnailResourceId() {
        return R.id.filethumbnail_laythumb;
    }

    /**
     * Return the UI component used to display the thumbnail image
     */
    protected int getThumbnailImageResourceId() {
        // -1 means this view has no thumbnail image component, since no bitmap is ever shown.
        return -1;
    }

    /**
     * Return the UI component used to display a fixed thumbnail image
     */
    protected int getThumbnailFixedImageResourceId() {
        return R.id.filethumbnail_fixedimgthumb;
    }

    /**
     * Return the UI used to display a placeholder text when no preview is
     * available
     */
    protected int getPlaceHolderResourceId() {
        // -1 means there is no placeholder text component.
        return -1;
    }

    public void setItem(final Tuple item) {
        // Make sure we use the item set here, because the item contained in
        // the Thumbnail view might be way behind
        this.item = item;

        // We don't display the file extension inline with the file name, hence
        // we handle the file name / file extension separately
        String name = item.getStringField(item.getColIndexOrThrow("name"));
        String fileName = name;
        final String fileExtension;
        // Splits at the last dot, so "a.tar.gz" gives name "a.tar" and extension "gz"; ".bashrc"
        // gives an empty name and extension "bashrc"; a name with no dot keeps the whole name and
        // an empty extension.
        int extensionPosition = name.lastIndexOf('.');
        if (extensionPosition >= 0) {
            fileExtension = name.substring(extensionPosition + 1);
            fileName = name.substring(0, extensionPosition);
        } else {
            fileExtension = "";
        }

        // Labels must be updated on the UI thread, because setItem may be called from another
        // thread.
        setDataOnUIThread(fileName, fileExtension);

        // Handlers are registered on every setItem call, so upload, download and connectivity
        // updates reach this view for the new item.
        Bus.getInstance().registerMessageHandler(UploadTaskMessage.class, getUploadMessageListener());
        Bus.getInstance().registerMessageHandler(DownloadTaskMessage.class, getDownloadMessageListener());
        Bus.getInstance().registerMessageHandler(ConnectivityChangeMessage.class, getConnectivityMessageListener());
    }

    private void setDataOnUIThread(final String fileName, final String fileExtension) {
        runOnUiThread(new Runnable() {
            public void run() {
                TextView lblExtension = (TextView) findViewById(R.id.filethumbnail_lblfileextension);
                // The extension is shown upper case, for example "pdf" becomes "PDF".
                lblExtension.setText(fileExtension.toUpperCase());
                TextView lblName = (TextView) findViewById(R.id.filethumbnail_lblfilename);
                lblName.setText(fileName);

                // Add ellipsize string if needed
                addEllipsizeIfNeeded(lblName);
                // Marks are refreshed after the labels so they reflect the item just set.
                updateMarks();

                // Set the thumbnail color, changed with respect to the file
                // extension
                setColor(fileExtension);
            }
        });
    }

    /**
     * Reset thumbnail view content
     */
    public void reset() {
        ((TextView) findViewById(R.id.filethumbnail_lblfileextension)).setText("");
        ((TextView) findViewById(R.id.filethumbnail_lblfilename)).setText("");
        super.reset();
    }

    private void setColor(String fileExtension) {
        AppInitializer initializer = AppInitializer.i(getActivity());
        // The icon color comes from the customization for each extension; an empty extension is
        // passed unchanged.
        int idColor = initializer.getCustomization().getFileThumbnailIconColor(fileExtension);
        int color = getResources().getColor(idColor);
        ImageView thumbFixedImage = (ImageView) findViewById(getThumbnailFixedImageResourceId());
        thumbFixedImage.setBackgroundColor(color);
    }

    /**
     * Return true if the given updated item can be used to refresh the current
     * thumbnail view, false otherwise
     */
    public boolean isThumbnailUpdated(Tuple updatedItem) {

        boolean updated = super.isThumbnailUpdated(updatedItem);

        // Set the refresh flag if the name is changed
        int columnName = item.getColIndexOrThrow("name");
        // An undefined name in the update leaves the refresh decision to the superclass result.
        if (!updatedItem.isUndefined(columnName)) {
            String currentName = item.getStringField(columnName);
            String updatedName = updatedItem.getStringField(columnName);
            updated |= !currentName.equals(updatedName);
        }

        return updated;
    }

    protected Bitmap getThumbnailFromProvider(final long itemId) {
        // No provider thumbnails exist for files, so the fixed colored image is always used.
        return null;
    }

    protected int getSourceId() {
        // Must match the id passed in FileSourcePlugin's constructor.
        return 256;
    }
}
