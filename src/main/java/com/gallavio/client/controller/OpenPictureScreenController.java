/*
 * Controller for viewing pictures. It builds the details panel from EXIF dimensions, file size,
 * capture date and camera model, and it shows on each track the best image that is available
 * locally. pasteItemOnto prefers the full-sized local file, then the local preview, then the local
 * thumbnail, then a default image; any fallback also carries the full item's local path as a
 * neater version. Each paste also starts a background thread that restores locally missing files.
 * Downloads are skipped once the current item is local, and play requests are only logged as
 * errors.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.OpenItemRepresentation;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.Vector;

/**
 * Class connecting OpenItemScreen and media player
 */
public abstract class OpenPictureScreenController extends OpenItemScreenController {

    private static final String TAG_LOG = OpenPictureScreenController.class.getSimpleName();

    @Override
    protected void setDetails(Tuple item) {

        Vector<String> labels = new Vector<String> ();
        Vector<String> values = new Vector<String> ();

        // Details were required, so we go ahead and add the details: first the image dimensions
        if (    !item.isUndefined(item.getColIndexOrThrow("exif_width")) &&
                !item.isUndefined(item.getColIndexOrThrow("exif_height"))) {
            // Both EXIF columns must be defined before they are read, and the size line is added
            // only when both are positive. For example, 4000 and 3000 fill the ${W} and ${H}
            // placeholders, while a width of 0 adds nothing.
            Long width = item.getLongField(item.getColIndexOrThrow("exif_width"));
            Long height = item.getLongField(item.getColIndexOrThrow("exif_height"));
            if((width > 0) && (height > 0)) {
                String actualSizeValue = localization.getLanguage("open_picture_actual_size_value");
                // replace width and height placeholders in the actualSizeValue
                actualSizeValue = StringUtil.replaceAll(actualSizeValue, "${W}", width.toString());
                actualSizeValue = StringUtil.replaceAll(actualSizeValue, "${H}", height.toString());
                values.add(actualSizeValue);
                labels.add(localization.getLanguage("open_picture_actual_size"));
            }
        }
        // File size comes after the dimensions, so the panel shows resolution, size, date taken
        // and device, in that order.
        addFileSizeToDetails(labels, values);

        try {
            // The catch is for items that lack a creation_date column, which simply get no date. A
            // stored value of 0 is treated as unset and is skipped too.
            Long creationDate = item.getLongField(item.getColIndexOrThrow("creation_date"));
            if(creationDate != 0) {                
                values.add(localization.getDateFloating(creationDate.longValue()));
                labels.add(localization.getLanguage("open_picture_date_taken"));
            }
        } catch(java.lang.IllegalArgumentException ex) {
            //The column CREATION_DATE not supported; do nothing at this point
        }

        if (!item.isUndefined(item.getColIndexOrThrow("exif_device_model"))) {
            String model = item.getStringField(item.getColIndexOrThrow("exif_device_model"));
            // The device model is shown only when its column is defined and the string is neither
            // null nor empty.
            if (model != null && model.length() != 0) {
                values.add(model);
                labels.add(localization.getLanguage("open_picture_device"));
            }
        }

        String servicesLabel = null;
        String[] servicesValues = getExportsInfoForDetails(item);
        // As in the other controllers, the published-to label is set only when there is export
        // info to list.
        if (servicesValues != null) {
            servicesLabel = localization.getLanguage("open_item_published_to");
        }
        
        if (screen != null) {
            screen.setDetails( name,
                    getSize(item),
                    labels,
                    values,
                    servicesLabel,
                    servicesValues,
                    MediaMetadataUtils.isCopyrighted(item));
        }
    }

    @Override
    protected void pasteItemOnto(Playback.Position position) {
        // This override always asks for the full-sized item when a local copy exists.
        pasteItemOnto(position, true);
    }


    private void pasteItemOnto(Playback.Position position, boolean pasteFullItem) {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "pasteItemOnto " + position + (pasteFullItem ? " using full item" : " using preview"));
        }

        if (screen == null) {
            Log.info(TAG_LOG, "No screen, no pasting");
            return;
        }

        // Each paste starts its own thread to restore missing files. The image below is chosen
        // from whatever is local at this moment, without waiting for that restore.
        new Thread(new Runnable() {
            public void run() {
                restoreLocallyMissingFiles();
            }
        }).start();

        OpenItemRepresentation imageRepresentation;
        ItemLocation toBePasted = player.getPlayback().getItemAt(position);

        Log.debug(TAG_LOG, "toBePasted = " + toBePasted.toString());

        // local path of the full-sized item, if any
        String fullItemLocalPath = toBePasted.getFullItem().getLocalPath();

        // Fallback order: full-sized local file, local preview, local thumbnail, then the default
        // image. For the three fallbacks the full item's local path, which may be null, is
        // attached as the neater version.
        if (pasteFullItem && fullItemLocalPath != null) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Pasting full-sized item " + toBePasted.getFullItem());
            }
            imageRepresentation = new OpenItemRepresentation(fullItemLocalPath);
        } else if (toBePasted.getPreview().isLocal()) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Pasting preview " + toBePasted.getPreview());
            }
            imageRepresentation = new OpenItemRepresentation(toBePasted.getPreview().getLocalPath())
                    .withNeaterVersion(fullItemLocalPath);
        } else if (toBePasted.getThumbnail().isLocal()) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Pasting thumbnail " + toBePasted.getThumbnail());
            }
            imageRepresentation = new OpenItemRepresentation(toBePasted.getThumbnail().getLocalPath())
                    .withNeaterVersion(fullItemLocalPath);
        } else {
            Log.debug(TAG_LOG, "Pasting placeholder");
            imageRepresentation = new OpenItemRepresentation(getDefaultImage())
                    .withNeaterVersion(fullItemLocalPath);
        }
        if (screen != null) {
            screen.setImage(imageRepresentation, position.getTrack());
        }
    }

    @Override
    protected void startDownloadIfRequired(Tuple item, int priority, int taskType) {
        // don't call startDownloadIfRequired if the item is already local
        // don't call startDownloadIfRequired if there is no current item
        if (!ItemLocation.NO_ITEM_LOCATION.equals(getCurrentItemLocation()) &&
                !getCurrentItemLocation().getFullItem().isLocal()) {
            // Forwards to the inherited download only when there is a current item whose full file
            // is not yet local; in every other case the request does nothing.
            super.startDownloadIfRequired(item, priority, taskType);
        }
    }

    /**
     * Playing is not supported for pictures
     */
    @Override
    public void onPlay() {
        // Pictures have no playback, so reaching this is logged as an error and nothing else
        // happens.
        Log.error(TAG_LOG, "PLAY should not be available for this controller");
    }

    @Override
    protected boolean isPreviewImageZoomable() {
        // Unlike file previews, picture previews can be zoomed.
        return true;
    }

    @Override
    protected void showPlayControl(int playbackStatus) {
        // do nothing
    }

    @Override
    public boolean isActionBarHidable() {
        // Picture screens allow the action bar to hide, whereas track screens keep it visible.
        return true;
    }
}
