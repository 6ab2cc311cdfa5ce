/*
 * Shows one picture thumbnail by giving MediaThumbnailView its layout, view and placeholder
 * resource ids, and by loading the MediaStore thumbnail for an item id. It also decides whether an
 * updated tuple needs a redraw. It does this by combining the base class check with changes in
 * thumbnail path or file size against the current item.
 */
package com.gallavio.android.source.media.picture;

import android.app.Activity;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.gallavio.android.source.media.MediaThumbnailView;
import com.gallavio.androidsync.R;
import com.gallavio.storage.Tuple;

public class PictureThumbnailView extends MediaThumbnailView {

    private static final String TAG_LOG = PictureThumbnailView.class.getSimpleName();
    
    public PictureThumbnailView(Activity act, Boolean isSummary, Boolean rounded) {
        super(act, isSummary, rounded);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.vwpicturethumbnail;
    }

    @Override
    protected int getThumbnailResourceId() {
        return R.id.picturethumbnail_laythumb;
    }

    @Override
    protected int getThumbnailImageResourceId() {
        return R.id.picturethumbnail_imgthumb;
    }
    
    @Override
    protected int getThumbnailFixedImageResourceId() {
        return -1;
    }


    @Override
    protected int getPlaceHolderResourceId() {
        return R.drawable.common_imgpicture;
    }
    
    @Override
    protected Bitmap getThumbnailFromProvider(long itemId) {
        // Asks for the small MICRO_KIND image with no decode options; the bitmap may be null when
        // the provider has none.
        Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(getContext().getContentResolver(), itemId,
                MediaStore.Images.Thumbnails.MICRO_KIND, null);

        return bitmap;
    }
    
    
    @Override
    public boolean isThumbnailUpdated(Tuple updatedItem) {
        // Any change the base class already found stays reported, since the checks below only OR
        // more reasons into the result.
        boolean result = super.isThumbnailUpdated(updatedItem);
        
        // Both columns must exist in the item schema, otherwise the lookup throws.
        int thumbIdx = item.getColIndexOrThrow("thumbnail_path");
        int sizeIdx = item.getColIndexOrThrow("size");
        
        // Fields left undefined in the update are treated as unchanged.
        if (!updatedItem.isUndefined(thumbIdx)) {
            String currentThumb = item.getStringFieldOrNullIfUndefined(thumbIdx);
            String updatedThumb = updatedItem.getStringField(thumbIdx);
            // A missing current thumbnail path counts as a change when the updated one is set.
            result |= !updatedThumb.equals(currentThumb);
        }
        if (!updatedItem.isUndefined(sizeIdx)) {
            long currentSize = item.getLongField(sizeIdx);
            long updatedSize = updatedItem.getLongField(sizeIdx);
            
            // A size going from 1024 to 2048 marks the thumbnail as updated; equal sizes add
            // nothing.
            result |= currentSize == updatedSize ? false : true;
        }
        
        return result;
    }
    
    public void reset() {
        // Clears the shown bitmap before the base reset, so a reused view does not briefly show
        // the previous picture.
        setThumbImageDrawable(null, false);
        super.reset();
    }
    
    protected int getSourceId() {
        return 16;
    }
}
