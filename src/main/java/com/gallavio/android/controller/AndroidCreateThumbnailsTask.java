/*
 * Creates thumbnails and previews for one stored item through the source plugin it was built with,
 * filling in the shared thumbnail task's createThumbnail and createPreview steps.
 */
package com.gallavio.android.controller;

import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.client.controller.CreateThumbnailsTask;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;

public class AndroidCreateThumbnailsTask extends CreateThumbnailsTask {


    private SourcePlugin sourcePlugin;

    public AndroidCreateThumbnailsTask(Table table, Tuple item, SourcePlugin sourcePlugin) {
        super(table, item);
        this.sourcePlugin = sourcePlugin;
    }
    
    @Override
    protected void createThumbnail(Tuple item) {
        // Only a MediaSourcePlugin can make the images; for any other plugin type this step, like
        // createPreview below, does nothing.
        if (sourcePlugin instanceof MediaSourcePlugin) {
            ((MediaSourcePlugin)sourcePlugin).createThumbnail(item, false);
        }
    }

    @Override
    protected void createPreview(Tuple item) {
        if (sourcePlugin instanceof MediaSourcePlugin) {
            ((MediaSourcePlugin)sourcePlugin).createPreview(item, false);
        }
    }

}
