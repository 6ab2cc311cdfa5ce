/*
 * Playback calls this from setPlaybackMode, passing itself, whenever a listener is set.
 */
package com.gallavio.client.controller;

public interface PlaybackModeChangeListener {
    public void onPlaybackModeChange(Playback p);
}
