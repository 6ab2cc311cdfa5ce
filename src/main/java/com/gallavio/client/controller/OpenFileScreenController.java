/*
 * Shared logic for opening a non-picture file item. It fills the details panel with file size,
 * last-modified time and any publication info, and it draws an icon box for the item on its track.
 * It also decides how the item is played: doPlay uses local playback, streams remote audio, or
 * downloads and opens other remote files, and onPlay switches between doPlay and pausing. The
 * playAfterPrepare flag, guarded by playAfterPrepareLock, links a pause request to the worker
 * thread started by playRemotely, so a pause that arrives while the item is being prepared cancels
 * the pending start.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.Box;
import com.gallavio.client.ui.OpenItemRepresentation;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.util.Vector;

/**
 *
 * Abstract class that base the controller for a file item.
 *
 * It contains the common logic for file preview.
 *
 */
public abstract class OpenFileScreenController extends OpenItemScreenController {
    
    private static final String TAG_LOG = OpenFileScreenController.class.getSimpleName();

    /**
     * True only between playRemotely preparing the player and its worker thread deciding whether
     * to start playback. togglePlayOrPause clears it to cancel that start, and the worker always
     * resets it to false when it is done.
     */
    private Boolean playAfterPrepare = Boolean.FALSE;

    /**
     * Both togglePlayOrPause and the playRemotely tasks take this lock, so changing or checking
     * playAfterPrepare and the player call that goes with it happen as one step.
     */
    private final Object playAfterPrepareLock = new Object();
    
    public OpenFileScreenController() {
        previewsPreloading = false;
    }
    
    @Override
    protected void setDetails(Tuple item) {        
        Vector<String> labels = new Vector<String> ();
        Vector<String> values = new Vector<String> ();

        // The two vectors are filled by the inherited helpers and then passed, together with the
        // item name and size, to screen.setDetails.
        addFileSizeToDetails(labels, values);
        addLastModToDetails(labels, values);

        String servicesLabel = null;
        String[] servicesValues = getExportsInfoForDetails(item);
        // The published-to label is set only when export info exists; otherwise the screen gets
        // null for both the services label and its values.
        if (servicesValues != null) {
            servicesLabel = localization.getLanguage("open_item_published_to");
        }
        
        // With no screen yet, the details are computed but not shown.
        if (screen != null) {
            screen.setDetails(name, getSize(item), labels, values, servicesLabel, servicesValues, MediaMetadataUtils.isCopyrighted(item));
        }
    }    
    
    @Override
    protected void pasteItemOnto(Playback.Position position) {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "pasteItemOnto " + position);
        }

        // Without a screen there is nothing to draw on, so the method returns before it looks up
        // the item.
        if (screen == null) {
            Log.info(TAG_LOG, "No screen, no pasting");
            return;
        }

        ItemLocation toBePasted = player.getPlayback().getItemAt(position);
        String imageContent = toBePasted.getFullItem().getPlayablePath();
        // Only an item with a playable path gets a box drawn; otherwise the screen is left
        // unchanged for that track.
        if(imageContent != null) {
            PlatformFactory.createMimeTypeMap();
            Box b = new Box(player.getPlayback().getItemAt(position).getTuple());
            
            screen.setImage(new OpenItemRepresentation(b), position.getTrack());
        }
    }

    /**
     * Returns the image representing the given extension.
     *
     * @param extension The extension of the file type of interest
     * @return The image representing the extension.
     */
    protected Box getImageForExtension(String extension) {
        return controller.getCustomization().getFilePreviewIcon(extension);
    }

    /**
     * Plays this item or asks the player to play it
     * @return true if playing could be started, false otherwise
     */
    public boolean doPlay() {

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Playing " + getCurrentItemLocation().getFullItem().toString());
        }

        boolean success;

        // Local items go straight to the player, and remote items first need a connection. An item
        // that is neither is logged and reported as a failure.
        if (getCurrentItemLocation().getFullItem().isLocal()) {
            success = player.play(screen);            
        } else if (getCurrentItemLocation().getFullItem().isRemote()) {
            // Check if the internet connection is available.
            if (displayManager.isConnectionAvailableOrDisplayMessage(screen, localization.getLanguage("no_connection_toast"))) {
                // With a connection, audio is streamed through playRemotely and any other type is
                // downloaded and then opened. Both cases report success at once because the work
                // goes on asynchronously.
                if (this.isAudio()) {
                    playRemotely();
                    success = true;
                } else {
                    // Download the file and open it
                    downloadAndOpen();
                    success = true;
                }
            } else {
                // The connection check is given the no-connection toast text. In this branch
                // attach() is called and the play reports failure.
                attach();
                success = false;                
            }
        } else {
            Log.error(TAG_LOG, "Cannot open file " + getCurrentItemLocation().getFullItem().getPlayablePath());
            success = false;
        }
        return success;
    }
    
    @Override
    public void onPlay() {
        boolean success = togglePlayOrPause();
        if (!success) {
            Log.error(TAG_LOG, "This item cannot be played");
        }
    }

    /**
     * If the player already has a play request, this pauses it and clears playAfterPrepare under
     * the lock, so a remote start still pending in playRemotely's worker will not begin. Otherwise
     * it starts playing through doPlay.
     */
    private boolean togglePlayOrPause() {
        boolean success;
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "PLAY or PAUSE");
        }
        if (player.isPlayRequested()) {
            synchronized (playAfterPrepareLock) {
                playAfterPrepare = Boolean.FALSE;
                player.pause();
                success = true;
            }
        } else {
            success = doPlay();
        }
        return success;
    }
    
    protected void downloadAndOpen() {
        // Hides the play control and hands the item to saveCurrentItem with both flags set; this
        // is the path doPlay uses for remote files that are not audio.
        hidePlayControl();
        saveCurrentItem(true, true);
    }

    protected void playRemotely() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.debug(TAG_LOG, "Starting remote play");
        }

        // Prepares the player and sets playAfterPrepare under the lock. A new thread then
        // refreshes the item's server locations and, under the lock again, plays only if no pause
        // has cleared the flag in the meantime.
        final Runnable taskForContinue = new Runnable() {
            public void run() {
                synchronized (playAfterPrepareLock) {
                    player.prepareToPlay();
                    playAfterPrepare = Boolean.TRUE;
                }

                // The refresh runs outside the lock, so a pause can take the lock and cancel the
                // start while the refresh is still in progress.
                Thread t = new Thread() {
                            @Override
                            public void run() {
                                // refresh item locations before playing
                                getCurrentItemLocation().refreshLocationsFromServer();
                                synchronized (playAfterPrepareLock) {
                                    if (playAfterPrepare) {
                                        player.play(screen);
                                    } else {
                                        Log.info(TAG_LOG, "Playback was interrupted before starting");
                                    }
                                    // reset play request status
                                    playAfterPrepare = Boolean.FALSE;
                                }
                            }
                        };
                t.start();
            }
        };
        // Skips restarting when the player is already in status STATUS_PLAYING on this same item;
        // any other status, or a different item, starts a new remote play.
        if (player.getStatus() != ItemPlayer.STATUS_PLAYING ||
                !player.getCurrentItem().getFullItem().equals(
                    getCurrentItemLocation().getFullItem())) {
            // The task itself runs on the calling thread; only its inner worker thread is
            // asynchronous.
            taskForContinue.run();
        }
    }

    @Override
    protected boolean isPreviewImageZoomable() {
        // File previews cannot be zoomed, unlike picture previews.
        return false;
    }
}
