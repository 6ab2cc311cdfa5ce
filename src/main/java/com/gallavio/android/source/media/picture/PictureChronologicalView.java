/*
 * Chronological source view bound to source plugin 16, the same id PictureThumbnailView returns.
 */
package com.gallavio.android.source.media.picture;

import com.gallavio.android.activities.AndroidChronologicalSourceView;

public class PictureChronologicalView extends AndroidChronologicalSourceView {

    public PictureChronologicalView() {
        setSourcePlugin(16);
    }
}
