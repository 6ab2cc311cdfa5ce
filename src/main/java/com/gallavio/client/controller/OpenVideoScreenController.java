/*
 * Controls the screen that shows a video's preview, details and play control. setDetails builds
 * matching label and value lists, and pasteItemOnto shows the best local image for a track. onPlay
 * plays a local item through the player at once. A remote item goes through playRemotely, which
 * checks the connection and runs a refresh under bandwidth-saver control; it then plays the video
 * or, while transcoding is still in progress, offers retry, download-and-play or cancel. Every
 * screen update is skipped when the inherited screen reference is null.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.OpenItemRepresentation;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.Vector;

/**
 * This class mediates between the OpenVideoScreen and the player. That is the
 * screen that allows to show the video preview and the controls to play the
 * video.
 */
public abstract class OpenVideoScreenController extends OpenFileScreenController {

    private static final String TAG_LOG = OpenVideoScreenController.class.getSimpleName();

    public OpenVideoScreenController() {
        // Turns on the inherited preview-preloading flag for every video controller.
        previewsPreloading = true;
    }

    protected String createScreenTitle() {
        return createScreenTitleWithCounter();
    }

    public String createScreenTitle(int key) {
        return createScreenTitleWithCounter(key);
    }

    /**
     * Labels and values are parallel vectors, so each row must add one entry to both. The duration
     * row comes first, then the inherited size and last-modified rows.
     */
    protected void setDetails(Tuple item) {

        Vector labels = new Vector();
        Vector values = new Vector();

        // duration
        if (!item.isUndefined(item.getColIndexOrThrow("duration"))) {
            Long duration = item.getLongField(item.getColIndexOrThrow("duration"));
            // A zero or negative duration adds no row to either vector, so the two lists stay the
            // same length.
            if (duration > 0) {
                values.add(StringUtil.getStringDuration(duration));
                labels.add(localization.getLanguage("open_video_duration"));
            }
        }
        addFileSizeToDetails(labels, values);
        addLastModToDetails(labels, values);
        String servicesLabel = null;
        String[] servicesValues = getExportsInfoForDetails(item);
        // The services label is only set when export info exists, so the screen gets both as null
        // or both as non-null.
        if (servicesValues != null) {
            servicesLabel = localization.getLanguage("open_item_published_to");
        }
        if (screen != null) {
            screen.setDetails(name, getSize(item), labels, values, servicesLabel, servicesValues, MediaMetadataUtils.isCopyrighted(item));
        }
    }

    protected boolean isPreviewImageZoomable() {
        return false;
    }

    @Override
    public boolean isActionBarHidable() {
        return true;
    }

    /**
     * Images are tried in this order: a local preview, then a local thumbnail, then the default
     * image. For example, a remote preview with a local thumbnail shows the thumbnail's path. The
     * image is tied to position.getTrack(), and the track index is wrapped by Playback.getItemAt.
     */
    protected void pasteItemOnto(Playback.Position position) {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "pasteItemOnto " + position);
        }

        // Restore any missing files
        new Thread(new Runnable() {
            public void run() {
                restoreLocallyMissingFiles();
            }
        }).start();

        OpenItemRepresentation r = null;
        ItemLocation toBePasted = player.getPlayback().getItemAt(position);
        if (toBePasted.getPreview().isLocal()) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Pasting preview " + toBePasted.getPreview());
            }
            r = new OpenItemRepresentation(toBePasted.getPreview().getLocalPath());
        } else if (toBePasted.getThumbnail().isLocal()) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Pasting thumbnail " + toBePasted.getThumbnail());
            }
            r = new OpenItemRepresentation(toBePasted.getThumbnail().getLocalPath());
        } else {
            Log.debug(TAG_LOG, "Pasting placeholder");
            r = new OpenItemRepresentation(getDefaultImage());
        }
        if (screen != null) {
            screen.setImage(r, position.getTrack());
            screen.setImageZoomable(isPreviewImageZoomable());
        }
    }

    protected void startDownloadIfRequired(Tuple item, int priority, int taskType) {

        // If the item_path column is undefined, nothing happens at all: the full item is not set
        // and no download is started.
        if (!item.isUndefined(item.getColIndexOrThrow("item_path"))) {
            getCurrentItemLocation().setFullItem(FileLocation.createItemLocationFromTuple(item));
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Found item path " + getCurrentItemLocation().getFullItem());
            }
            // A download is requested only for a full item that is not already local.
            if (!getCurrentItemLocation().getFullItem().isLocal()) {
                super.startDownloadIfRequired(item, priority, taskType);
            }

        }

    }

    protected void showPlayControl(int itemType) {
        if (screen != null) {
            // The itemType argument is ignored, and the play control is always shown with the
            // value PLAY.
            screen.showPlayControl(this, OpenItemScreen.PLAY);
        }
    }

    protected void hidePlayControl() {
        hidePlayControlWithMessage();
    }

    /**
     * If there is no player, the error is only logged and the play control stays visible.
     */
    public void onPlay() {

        Log.debug(TAG_LOG, "PLAY pressed");

        if (player == null) {
            Log.error(TAG_LOG, "Player not found for source: " + sourcePlugin.getLabel());
        } else {
            boolean success;
            if (getCurrentItemLocation().getFullItem().isLocal()) {
                success = player.play(screen);
            } else if (getCurrentItemLocation().getFullItem().isRemote()) {
                playRemotely();
                // The remote path counts as success right away, because playRemotely returns
                // before any refresh or playback happens on its own thread.
                success = true;
            } else {
                // The item is neither local nor remote
                Log.error(TAG_LOG, "Cannot play the video");
                success = false;
            }
            // Both the "neither local nor remote" case and a failed local play hide the play
            // control with a message.
            if (!success) {
                Log.info(TAG_LOG, "This item cannot be played: hide the play control");
                hidePlayControlWithMessage();
            }
        }

    }

    protected void playRemotely() {
        // When there is no connection, the message is shown and nothing else happens.
        if (displayManager.isConnectionAvailableOrDisplayMessage(screen, localization.getLanguage("no_connection_toast"))) {
            Tuple currentItemTuple = getCurrentItemLocation().getTuple();
            // The size is read once from the current tuple and captured as final, so the task
            // compares against this value even if the item changes later.
            final long fileSize = currentItemTuple.getLongField(currentItemTuple.getColIndexOrThrow("size"));
            BandwidthSaverController.ContinueTask taskForContinue = new BandwidthSaverController.ContinueTask() {

                public void run() {
                    // The refresh runs on a new thread rather than on the thread that calls the
                    // continue task.
                    Thread t = new Thread() {

                        @Override
                        public void run() {
                            refreshAndPlayOrAskForRetry();
                        }
                    };
                    t.start();
                }

                public boolean transfersItemsBiggerThan(long maxItemSize) {
                    // The comparison is strict, so an item exactly equal to the limit (for example
                    // 10 MB against a 10 MB maximum) does not count as bigger.
                    return fileSize > maxItemSize;
                }
            };
            BandwidthSaverController bwsc = controller.getBandwidthSaverController();
            bwsc.performTaskUnderBandwidthSaverControl(getOpenItemScreen(), taskForContinue, false, false, false);
        }
    }

    private void refreshAndPlayOrAskForRetry() {
        displayManager.showMessage(screen, localization.getLanguage("open_video_play_getting_xcoded"));
        // The full item's transcoding state is only checked after this refresh from the server.
        getCurrentItemLocation().refreshLocationsFromServer();
        if (getCurrentItemLocation().getFullItem().isTranscodingInProgress()) {

            // Each option's index matches its position in the array. Retry calls this method
            // again, so each retry refreshes once more and may prompt again. Cancel only logs.
            DialogOption options[] = new DialogOption[3];
            options[0] = new DialogOption(displayManager, screen, localization.getLanguage("open_video_play_retry"), 0) {

                public void onClick() {
                    Log.debug(TAG_LOG, "RETRY selected");
                    refreshAndPlayOrAskForRetry();
                }
            };
            options[1] = new DialogOption(displayManager, screen, localization.getLanguage("open_video_play_after_download"), 1) {

                public void onClick() {
                    Log.debug(TAG_LOG, "DOWNLOAD & PLAY selected");
                    downloadAndOpen();
                }
            };
            options[2] = new DialogOption(displayManager, screen, localization.getLanguage("open_video_play_cancel"), 2) {

                public void onClick() {
                    Log.debug(TAG_LOG, "Cancelled");
                }
            };
            options[2].setDark(true);
            String question = localization.getLanguage("open_video_play_xcoding");

            displayManager.promptSelection(screen, question, options, 2);
        } else {
            playVideo();
        }
    }

    private void playVideo() {
        // Play runs on a new thread after the external-viewer message is shown.
        Thread t = new Thread() {

            @Override
            public void run() {
                // inform the user the video will be opened in the external viewer
                displayManager.showMessage(screen, localization.getLanguage("open_item_open_external_viewer"));
                player.play(screen);
            }
        };
        t.start();
    }
}
