/*
 * Shows a video item as a thumbnail. It gives MediaThumbnailView the video layout, view ids and
 * placeholder, and in detailed views it makes the duration container visible. setItem lets the
 * superclass bind the item, then posts setItemInternal to the UI thread to write the formatted
 * duration, and reset clears both the image and that label. Provider thumbnails are MediaStore
 * micro thumbnails, and isThumbnailUpdated adds checks on the thumbnail path, duration, size and
 * name to the superclass test.
 */
package com.gallavio.android.source.media.video;

import android.app.Activity;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.android.source.media.MediaThumbnailView;
import com.gallavio.androidsync.R;
import com.gallavio.storage.Tuple;
import com.gallavio.util.StringUtil;

/**
 * Thumbnail view for the video source.
 */
public class VideoThumbnailView extends MediaThumbnailView {

    private static final String TAG_LOG = VideoThumbnailView.class.getSimpleName();

    /**
     * Public constructor for the thumbnail view. 
     */
    public VideoThumbnailView(Activity activity, Boolean summaryView, Boolean useRoundedCornersInDetailedView) {
        super(activity, summaryView, useRoundedCornersInDetailedView);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.vwvideothumbnail;
    }

    @Override
    protected int getThumbnailResourceId() {
        return R.id.videothumbnail_laythumb;
    }

    @Override
    protected int getThumbnailImageResourceId() {
        return R.id.videothumbnail_imgthumb;
    }

    @Override
    protected int getThumbnailFixedImageResourceId() {
        return -1;
    }

    @Override
    protected int getPlaceHolderResourceId() {
        // The video placeholder drawable is shown until a thumbnail is available.
        return R.drawable.common_imgvideo;
    }

    @Override
    protected ImageView buildView(Activity containerActivity) {
        ImageView v = super.buildView(containerActivity);
        // Only detailed views make the duration container visible.
        if (!isSummaryView()) {
            findViewById(R.id.videothumbnail_layduration).setVisibility(View.VISIBLE);
        }
        return v;
    }

    @Override
    public void setItem(final Tuple item) {
        // Superclass binding runs on the calling thread, and only the label update is posted,
        // because Android views must be changed on the UI thread.
        super.setItem(item);

        // Update the view in the UI thread
        runOnUiThread(new Runnable() {
            public void run() {
                setItemInternal(item);
            }
        });
    }

    /**
     * Set the Video Duration
     */
    public void setItemInternal(Tuple item) {
        // Set duration
        if (!item.isUndefined(item.getColIndexOrThrow("duration"))) {
            Long d = item.getLongField(item.getColIndexOrThrow("duration"));
            // The value is unboxed so it can be compared numerically.
            long dur = d.longValue();
            // Durations of zero or below leave the label untouched, so it keeps the empty text set
            // by reset.
            if (dur > 0) {
                String duration = StringUtil.getStringDuration(dur);
                TextView lengthView = (TextView) findViewById(R.id.videothumbnail_lblduration);
                lengthView.setText(duration);
            }
        }
    }

    @Override
    public void reset() {
        // Clearing the image and the duration before the superclass reset keeps a reused view from
        // showing the previous video's values.
        setThumbImageDrawable(null, false);
        ((TextView) findViewById(R.id.videothumbnail_lblduration)).setText("");

        super.reset();
    }

    @Override
    protected Bitmap getThumbnailFromProvider(long itemId) {
        // MICRO_KIND requests the smallest MediaStore thumbnail, looked up by the video's provider
        // id.
        Bitmap bitmap = MediaStore.Video.Thumbnails.getThumbnail(getContext().getContentResolver(),
                itemId, MediaStore.Video.Thumbnails.MICRO_KIND, null);
        return bitmap;
    }

    /**
     * Compared to a general image, video can have updated with different 
     * fields like the video size and the thumbnail path. This code checks
     * these fields.
     */
    @Override
    public boolean isThumbnailUpdated(Tuple updatedItem) {
        // Every check below is OR-ed into the result, so a change in any single field marks the
        // thumbnail as updated.
        boolean result = super.isThumbnailUpdated(updatedItem);
        
        // Check all the fields that for a video are not updated by superclass
        int thumbIdx = item.getColIndexOrThrow("thumbnail_path");
        int durationIdx = item.getColIndexOrThrow("duration");
        int sizeIdx = item.getColIndexOrThrow("size");
        int nameIdx = item.getColIndexOrThrow("name");
        
        if (!updatedItem.isUndefined(thumbIdx)) {
            // The current path may be null, and then equals returns false. For example, an
            // undefined current path and an updated path of "/t.jpg" count as an update.
            String currentThumb = item.getStringFieldOrNullIfUndefined(thumbIdx);
            String updatedThumb = updatedItem.getStringField(thumbIdx);
            result |= !updatedThumb.equals(currentThumb);
        }

        if (!updatedItem.isUndefined(durationIdx)) {
            Long currentDuration = item.getLongField(durationIdx);
            Long updatedDuration = updatedItem.getLongField(durationIdx);
            // Long.equals compares the boxed values, not the references.
            result |= !currentDuration.equals(updatedDuration);
        }

        if (!updatedItem.isUndefined(sizeIdx)) {
            long currentSize = item.getLongField(sizeIdx);
            long updatedSize = updatedItem.getLongField(sizeIdx);
            // Sizes are compared as primitive longs.
            result |= currentSize != updatedSize;
        }
        
        if (!updatedItem.isUndefined(nameIdx)) {
            String currentName = item.getStringField(nameIdx);
            String updatedName = updatedItem.getStringField(nameIdx);
            result |= !currentName.equals(updatedName);
        }
        
        return result;
    }
    
    @Override
    protected int getSourceId() {
        // Returns 128, matching the id passed by VideoSourcePlugin and the views bound to it.
        return 128;
    }
}
