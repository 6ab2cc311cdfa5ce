/*
 * Chronological source view that, on construction, passes 256 to setSourcePlugin.
 */
package com.gallavio.android.source.media.file;

import com.gallavio.android.activities.AndroidChronologicalSourceView;

public class FileChronologicalView extends AndroidChronologicalSourceView {

    public FileChronologicalView() {
        setSourcePlugin(256);
    }

}
