/*
 * Fills in thumbnail and preview data for one stored item in the background and writes the item
 * back to its table; subclasses supply how thumbnails and previews are actually built. run opens
 * the table, uses the item's thumbnail_path to decide whether a thumbnail is needed, always builds
 * the preview, then updates the row, and closes the table whether or not any step failed.
 */
package com.gallavio.client.controller;

import com.gallavio.client.engine.BasicTask;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

/**
 * Task used to create thumbnails and preview in background
 *
 */
public abstract class CreateThumbnailsTask extends BasicTask {

    private static final String TAG_LOG = CreateThumbnailsTask.class.getSimpleName();

    private Tuple item;
    private Table table;

    public CreateThumbnailsTask(final Table table, final Tuple item) {
        this.table = table;
        this.item = item;
    }

    @Override
    public void run() {
        try {
            //
            // Update the metadata
            //
            table.open();

            int thumbnailPathColIndex = item.getColIndexOrThrow("thumbnail_path");
            String thumbnailPath = null;
            if (!item.isUndefined(thumbnailPathColIndex)) {
                thumbnailPath = item.getStringField(thumbnailPathColIndex);
            }
            // Always try to create the thumbnail if the thumbnailPath is
            // missing or points to a provider
            if (StringUtil.isNullOrEmpty(thumbnailPath) || thumbnailPath.startsWith("provider://")) {
                this.createThumbnail(item);
            }
            this.createPreview(item);

            table.update(item);
        } catch (Exception e) {
            // Exceptions from opening the table, the column lookup, either create call or the
            // update are all logged here, and a failure before the update leaves the stored row
            // unchanged.
            Log.error(TAG_LOG, "Failed to update media metadata", e);
        } finally {
            try {
                // Close runs even after a failure so the table opened above is not left open, and
                // a close error is swallowed so it cannot replace the logged one.
                table.close();
            } catch (Exception ex) {
                // ignored
            }
        }
    }

    @Override
    public String getId() {
        // The task id is the item's string form, so two tasks whose tuples print the same share an
        // id.
        return item.toString();
    }

    protected abstract void createThumbnail(Tuple item);

    protected abstract void createPreview(Tuple item);

}
