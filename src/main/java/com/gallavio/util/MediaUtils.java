package com.gallavio.util;

import java.util.Vector;

/**
 * Platform-neutral contract for media-store access; every method takes plain paths, URIs or IDs,
 * so callers never touch the underlying media provider types.
 */
public interface MediaUtils {

    /**
     * Negative sentinel for an item lookup that found nothing; real item IDs are expected to be
     * non-negative.
     */
    public static final long ITEMID_NOT_FOUND = -1;
    /**
     * Scheme prefix that marks a path as pointing into the media provider rather than the file
     * system.
     */
    public static final String MEDIA_PROVIDER_PATH = "provider://";

    /**
     * Delete a given photo or video/audio from the Media Content Provider.
     *
     * @param uri the URI of the item to delete
     * @param imgId the media ID of the image to delete
     */
    void deleteMediaItemFromProvider(String uri, String imgId);

    /**
     * Returns true 'itemUri' exists in the Media Content Provider. False otherwise
     * 
     * @param itemUri the URI of the item to look for
     * @return true if the item exists, false otherwise
     */
    boolean itemExists(String itemUri);

    /**
     * Returns the list of DCIM directories path available in the device
     *
     * @return the list of DCIM directories; null if there is no DCIM directory
     */

    Vector<String> getDCIMDirectoriesPath();

    /**
     * Returns the list of DCIM bucket names available in the device.
     * The names are convenient to be shown to the user as
     * the directories available in the device.
     *
     * @return the list of DCIM buckets; null if there is no DCIM directory
     */
    Vector<String> getDCIMBuckets();


    /**
     * Returns the list of DCIM directories path available in the device
     * that are not in excludedBuckets list.
     *
     * @param excludedBuckets vector of buckets to exclude
     *
     * @return the list of DCIM directories; null if there is no DCIM directory
     */
    Vector<String> getDCIMDirectoriesPath(Vector<String> excludedBuckets);

    /**
     * Returns the name of the bucket with most recent items
     *
     * @return the bucket name
     */
    String getDCIMBucketWithMostRecentItems();


	/**
     * Find all mount point possible.
     * @return vector (may be zero size) of String full path to these cards.
     */
	Vector<String> getAllStorageCardsAvailable();

    /**
     * Return the dcim directory path (e.g.: /sdcard/DCIM/100MEDIA) of the
     * provided bucket name (e.g.: 100MEDIA);
     *
     * @param bucketName the bucket name
     *
     * @return the full path
     */
    String getDCIMDirectoryPath(String bucketName);

	/**
	 * The overloads differ only in the extra quality and autofix arguments; each returns false
	 * when the resized image could not be written.
	 */
	boolean resizeImage(String filePath, String realFilePath, int newWidth, int newHeight);
	boolean resizeImage(String filePath,
                String realPath,
                int newWidth,
                int newHeight,
                int quality);
	boolean resizeImage(String imageFilePath,
	                    String outFilePath,
	                    int targetWidth,
	                    int targetHeight,
	                    int quality,
	                    boolean autofix);

    /**
     * Writes a thumbnail of the given size for the video to outputPath; the boolean reports
     * whether it succeeded.
     */
    boolean createVideoThumbnail(String videoPath,
                             String outputPath,
                             int width,
                             int height);
    /**
     * Get the metadata of a music file
     *
     * @param filename the file to get the metadata from
     *
     * @return the music metadata
     */
    MusicContentMetadata getMusicMetadata(String filename);
    /**
     * Returns the length in ms of the content id.
     * -1 is returned if the video length can't be obtained
     *
     * @param itemId the media item id
     *
     * @return the duration in msec (-1 if not found)
     */
    long getVideoDuration(long itemId);

    /**
     * Tells the media provider to rescan realPath, so files added or changed outside it appear in
     * later queries.
     */
    void refreshMediaProvider(String realPath);

    /**
     * Every field is a String, duration and trackNumber included, so callers parse them and must
     * allow for null when a tag is missing.
     */
    class MusicContentMetadata {
        public String title;
        public String album;
        public String artist;
        public String genre;
        public String duration;
        public String trackNumber;
    }
}
