package com.gallavio.client.controller;

import com.gallavio.client.source.SourcePlugin;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

/**
 * The possible paths to a file are called locations. A
 * file can be available in a local or remote location.
 * A location is specified by
 *    - a local path, name to access it in the file system
 *    - a remote URL to access it from another device
 */
public class FileLocation {

    /**
     * Shared instance with no local or remote location. The with* methods change the object they
     * are called on, so calling them on this constant changes it for every user.
     */
    public static final FileLocation NO_LOCATION = new FileLocation(null, null);

    private static final String TAG_LOG = FileLocation.class.getSimpleName();

    //
    // General attributes
    //

    private SourcePlugin sourcePlugin = null;

    // DON'T TOUCH IT !!
    private String localPath = null;

    // This variable could be touched by the SourcePlugin in the
    // same package in order to set a not final value
    protected String remoteUrl = null;

    //
    // Attributes used to play streaming
    //

    // DON'T TOUCH IT !!
    protected String mimeType = null;

    // This variable could be touched only by the SourcePlugin in the
    // same package.
    protected TranscodedVersion xcoded = TranscodedVersion.N_A;

    /**
     * Build a location object specifying the local and remote path
     * to an item.
     * Setting an empty local/remote path means that the item does not
     * have this path.
     * @param localPath the local path, could be null
     * @param remoteUrl the remote URL, could be null
     */
    public FileLocation(String localPath, String remoteUrl) {
        // We accept a string in the file URL format or a simple file path
        // A missing path is represented by null and not by an empty string.
        if(StringUtil.isNotNullNorEmpty(localPath)) {
            if(localPath.startsWith("file://") && localPath.length() > 7) {
                // Extract the absolute path
                this.localPath = localPath.substring(7);
            } else if (localPath.startsWith("/")) {
                // We assume it is the absolute path
                this.localPath = localPath;
            }
            // We don't accept relative paths. Otherwise is is useless since the current directory is not
            // clearly definid
        } else {
            this.localPath = null;
        }

        // An empty URL is stored as null, so that isRemote() only needs a null check.
        if(StringUtil.isNotNullNorEmpty(remoteUrl)) {
            this.remoteUrl = remoteUrl;
        } else {
            this.remoteUrl = null;
        }
    }

    /**
     * Check the existence of a valid location.
     * @return true if and only if exists at least one valid location
     * between the local and remote path
     */
    public boolean exists() {
        // A remote URL can be written as string. For this reason we cannot verify it's
        // correctness by an existence check and we assume it is valid.
        return isLocal() || isRemote();
    }

    /**
     * Get the local path.
     * Please use the method isLocal in order to verify its availability.
     * @return the local path and null if it is not
     * available.
     */
    public String getLocalPath(){
        return localPath;
    }

    /**
     * Check if the file has a local path
     * @return true if and only if the local path
     * is not empty
     */
    public boolean isLocal(){
        return localPath != null;
    }

    /**
     * Check if the file has only a local path
     * @return true if and only if the local path
     * is not empty and the remote path is empty
     */
    public boolean isLocalOnly(){
        return isLocal() && !isRemote();
    }

    /**
     * Get the remote URL.
     * Please use the method isRemote in order to verify its availability.
     * @return the remote URL and null if it is not
     * available.
     */
    public String getRemoteUrl(){
        return remoteUrl;
    }

    /**
     * Check if the file has a remote URL
     * @return true if and only if the remote URL
     * is not empty
     */
    public boolean isRemote(){
        return remoteUrl != null;
    }

    /**
     * Check if the file has only a remote URL
     * @return true if and only if the remote URL
     * is not empty and the local path is empty
     */
    public boolean isRemoteOnly(){
        return isRemote() && !isLocal();
    }

    /**
     * The SourcePlugin indicates the plugin that provides this location. This means that issuing a local
     * method call on it will retrieve the data for the location
     * @param sourcePlugin
     * @return
     */
    public FileLocation withSourcePlugin(SourcePlugin sourcePlugin) {
        this.sourcePlugin = sourcePlugin;
        return this;
    }

    /**
     * Specify the MIME type of the file. This should refer to the local file.
     * The MIME type should be specified when it can be known from the data source (e.g. a database query).
     * When the MIME type is not available a SourcePlugin specific method should be used to detect the MIME type
     * from a file system path or URL.
     *
     * @param mimeType
     * @return
     */
    public FileLocation withMimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    /**
     * Attach the transcoded version to the file location. A null value is ignored.
     * @param xcoded
     */
    public FileLocation withTranscodedVersion(TranscodedVersion xcoded) {
        if(xcoded != null) {
            this.xcoded = xcoded;
        }
        return this;
    }

    /**
     * Gets the playable path. If the local part contains a path
     * it is returned, otherwise the remote URL is returned.
     * If the remote URL refers to a transcoded version, that one is used.
     * @return the playable path, it is null if the full data
     * structure is not available
     */
    public String getPlayablePath(){
        if (isLocal()) {
            return "file://" + getLocalPath();
        } else if (isRemote()) {
            Log.debug(TAG_LOG, "No local path available");

            // A ready transcoded version is preferred over the original remote URL.
            if (xcoded.isAvailable()) {
                Log.debug(TAG_LOG, "Using URL of transcoded version: "
                        + xcoded.getPlaybackUrl());
                return xcoded.getPlaybackUrl();
            } else {
                return getRemoteUrl();
            }
        } else {
            Log.error(TAG_LOG, "No local or remote address available");
            return null;
        }
    }

    /**
     * Returns true when transcoding is in progress.  False is returned for locations pointing to local resources
     * because since they exist it cannot logically be "in progress".
     * @return
     */
    public boolean isTranscodingInProgress() {
        if (isLocal()) {
            return false;
        } else {
            return xcoded.isInProgress();
        }
    }

    /**
     * Priority order: the transcoded version's type (when there is no local path), then the
     * explicit type, then a guess from the playable path. The result is null when no source
     * plugin is set.
     */
    public String getOrInferMimeType() {
        String mimeType;

        // A ready transcoded version overrides any explicit mimeType, unless the file is local.
        if (!isLocal() && xcoded.isAvailable()) {
            if (xcoded.isMimeTypeKnown()) {
                Log.debug(TAG_LOG, "Using MIME type of transcoded version");
                mimeType = xcoded.getMimeType();
            } else {
                Log.debug(TAG_LOG, "MIME type of transcoded version is unknown");
                mimeType = inferMimeType();
            }
        } else if (StringUtil.isNullOrEmpty(this.mimeType)) {
            mimeType = inferMimeType();
        } else {
            mimeType = this.mimeType;
        }

        return mimeType;
    }

    private String inferMimeType() {
        String mimeType;

        if (getSourcePlugin() != null) {
            Log.debug(TAG_LOG, "Inferring MIME type from playable path/URL");
            mimeType = getSourcePlugin().inferMimeType(getPlayablePath());
        } else {
            mimeType = null;
        }

        return mimeType;
    }

    /**
     *
     * @return The source plugin
     */
    public SourcePlugin getSourcePlugin() {
        return sourcePlugin;
    }

    public String toString() {
        return "local=" + localPath + " remote=" + remoteUrl + " xcoded=" + xcoded.getPlaybackUrl();
    }

    /**
     * Create an item location from a tuple
     */
    public static FileLocation createItemLocationFromTuple(Tuple item) {
        String localPath = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("item_path"));
        String remoteUrl = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("item_remote_url"));
        String mimetype = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("mime"));

        return new FileLocation(localPath, remoteUrl).withMimeType(mimetype);
    }

    /**
     * Create a thumbnail location from a tuple
     */
    public static FileLocation createThumbnailLocationFromTuple(Tuple item) {
        String localPath = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("thumbnail_path"));
        String remoteUrl = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("thumbnail_remote_url"));

        return new FileLocation(localPath, remoteUrl);
    }

    /**
     * Create a preview location from a tuple
     */
    public static FileLocation createPreviewLocationFromTuple(Tuple item) {
        String localPath = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("preview_path"));
        String remoteUrl = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("preview_remote_url"));

        return new FileLocation(localPath, remoteUrl);
    }
}
