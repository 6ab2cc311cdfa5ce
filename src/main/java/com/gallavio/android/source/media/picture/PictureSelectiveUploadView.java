/*
 * Selective upload view bound to source plugin 16, the same id PictureThumbnailView returns.
 */
package com.gallavio.android.source.media.picture;

import com.gallavio.android.activities.AndroidSourceSelectiveUploadView;

public class PictureSelectiveUploadView extends AndroidSourceSelectiveUploadView {

    public PictureSelectiveUploadView() {
        setSourcePlugin(16);
    }
    
}
