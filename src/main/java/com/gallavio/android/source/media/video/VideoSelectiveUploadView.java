package com.gallavio.android.source.media.video;

import com.gallavio.android.activities.AndroidSourceSelectiveUploadView;

/**
 * Source widget that show selective upload view on Videos
 */
public class VideoSelectiveUploadView extends AndroidSourceSelectiveUploadView {

    /**
     * Selective upload widget for videos; 128 must match the id passed to the plugin's superclass
     * constructor.
     */
    public VideoSelectiveUploadView() {
        super();
        setSourcePlugin(128);
    }
}
