/*
 * Square thumbnail for a music item: it shows the track title and artist over a colored tile and
 * forwards the play-state marks to a PluginToMarkAsPlaying bound to this view. setItem stores the
 * tuple, registers this view's upload, download and connectivity handlers on the bus, and then
 * fills the labels and tile color on the UI thread. The title falls back to the item name without
 * its extension, and the tile color comes from the customization, chosen by file size.
 * isThumbnailUpdated also reports a redraw when the item name changes.
 */
package com.gallavio.android.source.media.music;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.source.media.MediaThumbnailView;
import com.gallavio.androidsync.R;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.DownloadTaskMessage;
import com.gallavio.client.engine.UploadTaskMessage;
import com.gallavio.client.source.ConnectivityChangeMessage;
import com.gallavio.client.ui.view.MarkableAsPlaying;
import com.gallavio.storage.Tuple;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.Bus;

public class MusicSquareThumbnailView extends MediaThumbnailView implements MarkableAsPlaying {

    private static final String TAG_LOG = MusicSquareThumbnailView.class.getSimpleName();

    /**
     * Created with this view as its root, so the helper finds its tagged indicator views only
     * inside this thumbnail.
     */
    private final PluginToMarkAsPlaying pluginToMarkAsPlaying; 
    
    public MusicSquareThumbnailView(Activity activity,
            Boolean summaryView, Boolean useRoundedCorners)
    {
        super(activity, summaryView, useRoundedCorners);
        pluginToMarkAsPlaying = new PluginToMarkAsPlaying(activity, this);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.vwmusicthumbnail;
    }

    @Override
    protected int getThumbnailResourceId() {
        return R.id.musicthumbnail_laythumb;
    }

    @Override
    protected int getThumbnailImageResourceId() {
        return -1;
    }

    @Override
    protected ImageView buildView(Activity containerActivity) {
        ImageView v =  super.buildView(containerActivity);
        adjustVisualIndicators();
        return v;
    }

    @Override
    protected int getSourceId() {
        // Must match the id that MusicSourcePlugin passes to its superclass (512).
        return 512;
    }

    @Override
    protected int getThumbnailFixedImageResourceId() {
        return R.id.musicthumbnail_fixedimgthumb;
    }

    @Override
    protected int getPlaceHolderResourceId() {
        return -1;
    }

    @Override
    public void setItem(final Tuple item) {
        // Stored before anything else, because isThumbnailUpdated compares incoming updates
        // against this field.
        this.item = item;
        
        Bus.getInstance().registerMessageHandler(UploadTaskMessage.class,
                          getUploadMessageListener());

        Bus.getInstance().registerMessageHandler(DownloadTaskMessage.class,
                          getDownloadMessageListener());

        Bus.getInstance().registerMessageHandler(ConnectivityChangeMessage.class,
                          getConnectivityMessageListener());

        // View changes are posted through runOnUiThread, using the item passed in rather than the
        // field.
        runOnUiThread(new Runnable() {
            public void run() {
                setItemInternal(item);
            }
        });

        updateMarks();
    }

    private void adjustVisualIndicators() {

        runOnUiThread(new Runnable() {
            public void run() {
            }
        });
    }

    public void setItemInternal(Tuple item) {

        // The trackTitle column must exist in the tuple, though its value may be undefined.
        int cidx = item.getColIndexOrThrow("trackTitle");
        String title = item.getStringFieldOrNullIfUndefined(cidx);

        // Use the item name when title has no value
        if (StringUtil.isNullOrEmpty(title)) {
            cidx = item.getColIndexOrThrow("name");
            title = item.getStringFieldOrNullIfUndefined(cidx);
            // Same fallback as the plugin's title: e.g. "intro.mp3" is shown as "intro".
            title = StringUtil.removeExtensionFromFilename(title);
        }

        cidx = item.getColIndexOrThrow("trackArtist");
        String artist = item.getStringFieldOrNullIfUndefined(cidx);

        TextView lblTitle = (TextView)findViewById(R.id.musicthumbnail_lbltitle);
        if (StringUtil.isNullOrEmpty(title)) {
            lblTitle.setVisibility(View.GONE);
        } else {
            lblTitle.setVisibility(View.VISIBLE);
            lblTitle.setText(title.trim());
            // Only the title label gets the ellipsis treatment; the artist label below is just
            // trimmed.
            addEllipsizeIfNeeded(lblTitle);
        }

        TextView lblArtist = (TextView)findViewById(R.id.musicthumbnail_lblartist);
        if (StringUtil.isNullOrEmpty(artist)) {
            lblArtist.setVisibility(View.GONE);
        } else {
            lblArtist.setVisibility(View.VISIBLE);
            lblArtist.setText(artist.trim());
        }

        ImageView thumbFixedImage =
                (ImageView)findViewById(getThumbnailFixedImageResourceId());

        AppInitializer i = AppInitializer.i(getContext());
        Customization customization = i.getCustomization();
        // The size column is required. Color.parseColor throws IllegalArgumentException if the
        // customization returns a string it cannot parse.
        long fileSize = item.getLongField(item.getColIndexOrThrow("size"));
        String itemColor = customization.pickColorForTrackIcon(fileSize);
        
        // The layout may lack the fixed image view; in that case no color is applied.
        if (thumbFixedImage != null) {
            thumbFixedImage.setBackgroundColor(Color.parseColor(itemColor));
        }
    }

    @Override
    public boolean isThumbnailUpdated(Tuple updatedItem) {
        // An updated tuple may carry only some columns, so the name is compared only when it is
        // defined there. The comparison reads this.item, so setItem must have run first.
        boolean result = super.isThumbnailUpdated(updatedItem);

        int trackNameColIndex = item.getColIndexOrThrow("name");
        if (!updatedItem.isUndefined(trackNameColIndex)) {
            String originalTitle = item.getStringField(trackNameColIndex);
            String updatedTitle = updatedItem.getStringField(trackNameColIndex);
            result |= !originalTitle.equals(updatedTitle);
        }

        return result;
    }

    @Override
    protected Bitmap getThumbnailFromProvider(long fileId) {
        // No thumbnails are provided for music
        return null;
    }

    @Override
    public void markAsPlaying() {
        // Each mark is delegated; the helper does its own UI-thread switch.
        pluginToMarkAsPlaying.markAsPlaying();
    }

    @Override
    public void markAsPreparing() {
        pluginToMarkAsPlaying.markAsPreparing();
    }

    @Override
    public void markAsNonPlaying() {
        pluginToMarkAsPlaying.markAsNonPlaying();
    }

}
