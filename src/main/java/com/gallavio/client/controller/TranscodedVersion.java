package com.gallavio.client.controller;

/**
 * The server's transcoded (streamable) version of an item: its playback URL and MIME type, or
 * the fact that transcoding is still running.
 */
public class TranscodedVersion {

    /**
     * No transcoded version: not available and not in progress.
     */
    public static final TranscodedVersion N_A = new TranscodedVersion(false, null, null);

    private final boolean inProgress;
    private final String playbackUrl;
    private final String mimeType;

    /**
     * @param inProgress true while the server is still transcoding
     * @param playbackUrl the URL of the transcoded version, null if there is none yet
     * @param mimeType its MIME type, null if unknown
     */
    public TranscodedVersion(boolean inProgress, String playbackUrl, String mimeType) {
        this.inProgress = inProgress;
        this.playbackUrl = playbackUrl;
        this.mimeType = mimeType;
    }

    /**
     * @return true when the transcoded version is ready to be played
     */
    public boolean isAvailable() {
        // While in progress, a version is not available even if it already has a URL. N_A is
        // neither available nor in progress.
        return !inProgress && playbackUrl != null;
    }

    public boolean isInProgress() {
        return inProgress;
    }

    public String getPlaybackUrl() {
        return playbackUrl;
    }

    public boolean isMimeTypeKnown() {
        // A null MIME type is treated as unknown.
        return mimeType != null;
    }

    public String getMimeType() {
        return mimeType;
    }
}
