/*
 * Chronological source view for videos, bound to source plugin 128, the same value
 * VideoSourcePlugin passes to its superclass.
 */
package com.gallavio.android.source.media.video;

import com.gallavio.android.activities.AndroidChronologicalSourceView;

/**
 * The chronological view for videos
 */
public class VideoChronologicalView extends AndroidChronologicalSourceView {

    public VideoChronologicalView() {
        setSourcePlugin(128);
    }

}
