package com.gallavio.client.ui.view;

/**
 * Implemented by view that playback can mark accordingly to a series of
 * states.<br>
 * Non Playing is the initial state and it mean that no playback operations
 * are performed on the current media item.<br>
 * Preparing is a state where a ThumbnailView is notified that the media item
 * it's displaying is about to become playing.<br>
 * Playing is a state where the player is actually performing the rendering
 * of the media item.
 */
public interface MarkableAsPlaying {

    /**
     * The current media item is about to become playing.
     */
    public void markAsPreparing();

    /**
     * The current media item is playing.
     */
    public void markAsPlaying();

    /**
     * The current media item is no longer into the playing states.
     */
    public void markAsNonPlaying();
}
