package com.gallavio.platform.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.gallavio.util.Log;
import com.gallavio.util.MediaUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * MediaUtils over the Android media provider, bitmap and media retriever APIs. Paths may carry
 * a "file://" prefix. A DCIM directory is the DCIM folder of a storage; its subfolders are the
 * buckets (e.g. /sdcard/DCIM/Camera).
 */
public class AndroidMediaUtils implements MediaUtils {

    private static final String TAG_LOG = AndroidMediaUtils.class.getSimpleName();

    private static final String FILE_PREFIX = "file://";
    private static final int JPEG_QUALITY = 85;

    private final Context context;

    public AndroidMediaUtils(Context context) {
        this.context = context;
    }

    public int dipToPx(int dip) {
        // With density 1.5, 10 dip gives 15 px. Rounding in both directions means a round trip may
        // not give back the same value.
        return Math.round(dip * context.getResources().getDisplayMetrics().density);
    }

    public int pxToDip(int px) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    public static boolean isRecyclable(BitmapDrawable drawable) {
        return drawable.getBitmap() != null && !drawable.getBitmap().isRecycled();
    }

    /**
     * Decodes the image subsampled to about width x height.
     *
     * @return the bitmap, null if it cannot be decoded
     */
    public Bitmap getScaledImageBitmap(int width, int height, String path) {
        try {
            // OutOfMemoryError is an Error, not an Exception, so it has to be caught by name.
            return decodeSampled(stripFilePrefix(path), width, height);
        } catch (OutOfMemoryError e) {
            Log.error(TAG_LOG, "Not enough memory to decode " + path, e);
            return null;
        }
    }

    /**
     * @return a cursor over the _id and file path columns of the items of the provider, null on
     * failure
     */
    public Cursor getAllMediaItemsFromProvider(Uri providerUri, String orderBy) {
        try {
            // DATA is the file path column. The caller must close the returned cursor.
            return getResolver().query(providerUri,
                    new String[] { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA },
                    null, null, orderBy);
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot query " + providerUri, e);
            return null;
        }
    }

    /**
     * @return the picture embedded in the audio file, null if it has none
     */
    public Bitmap getAudioCover(String localPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(stripFilePrefix(localPath));
            // getEmbeddedPicture returns null when the file has no picture.
            byte[] picture = retriever.getEmbeddedPicture();
            return picture != null ? BitmapFactory.decodeByteArray(picture, 0, picture.length) : null;
        } catch (RuntimeException e) {
            Log.error(TAG_LOG, "Cannot read the cover of " + localPath, e);
            return null;
        } finally {
            // Released on every path to free the retriever's native resources. A failing release
            // is ignored.
            release(retriever);
        }
    }

    /**
     * @return the file path of a file: or media provider uri, null if it has none
     */
    public String getFilePathFromUri(Uri uri) {
        // file: uris give their path directly; any other uri is looked up in the provider.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        return queryString(uri, MediaStore.MediaColumns.DATA, null, null);
    }

    /**
     * @return the provider id of the item with the given path, ITEMID_NOT_FOUND if there is none
     */
    public long getMediaItemIdFromProvider(Uri providerUri, String itemPath) {
        String id = queryString(providerUri, MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DATA + " = ?", new String[] { stripFilePrefix(itemPath) });
        return id != null ? Long.parseLong(id) : ITEMID_NOT_FOUND;
    }

    /**
     * @return the path of the provider's thumbnail of the item, null if there is none
     */
    public String getMediaProviderThumbnailPath(long itemId, Uri thumbsUri, String idColumn, String dataColumn) {
        return queryString(thumbsUri, dataColumn, idColumn + " = ?", new String[] { String.valueOf(itemId) });
    }

    public void deleteMediaItemFromProvider(String uri, String imgId) {
        getResolver().delete(Uri.parse(uri), MediaStore.MediaColumns._ID + " = ?", new String[] { imgId });
    }

    /**
     * @return true if the file at itemUri exists
     */
    public boolean itemExists(String itemUri) {
        // A null uri gives false instead of failing.
        return itemUri != null && new File(stripFilePrefix(itemUri)).exists();
    }

    /**
     * @return the DCIM directories of the storages; empty if there is none
     */
    public Vector<String> getDCIMDirectoriesPath() {
        Vector<String> result = new Vector<String>();
        for (String storage : getAllStorageCardsAvailable()) {
            File dcim = new File(storage, Environment.DIRECTORY_DCIM);
            if (dcim.isDirectory()) {
                result.addElement(dcim.getAbsolutePath());
            }
        }
        return result;
    }

    /**
     * @return the paths of the buckets of all the DCIM directories
     */
    public Vector<String> getDCIMBuckets() {
        return getDCIMDirectoriesPath(new Vector<String>());
    }

    /**
     * @return the paths of the buckets whose names are not in excludedBuckets
     */
    public Vector<String> getDCIMDirectoriesPath(Vector<String> excludedBuckets) {
        Vector<String> result = new Vector<String>();
        for (String dcim : getDCIMDirectoriesPath()) {
            File[] buckets = new File(dcim).listFiles();
            // listFiles returns null when the directory cannot be read, so that case adds no
            // bucket.
            for (int i = 0; buckets != null && i < buckets.length; ++i) {
                if (buckets[i].isDirectory() && !excludedBuckets.contains(buckets[i].getName())) {
                    result.addElement(buckets[i].getAbsolutePath());
                }
            }
        }
        return result;
    }

    /**
     * @return the name of the bucket holding the most recently modified file, null if no bucket
     * holds a file
     */
    public String getDCIMBucketWithMostRecentItems() {
        String result = null;
        // Starting at 0 means files with an unknown time (0) are never chosen. On a tie, the
        // bucket found first wins.
        long newest = 0;
        for (String bucket : getDCIMBuckets()) {
            File[] files = new File(bucket).listFiles();
            for (int i = 0; files != null && i < files.length; ++i) {
                if (files[i].isFile() && files[i].lastModified() > newest) {
                    newest = files[i].lastModified();
                    // Only the name is kept. getDCIMDirectoryPath maps it back to the first DCIM
                    // directory that has a bucket with that name.
                    result = new File(bucket).getName();
                }
            }
        }
        return result;
    }

    /**
     * @return the root paths of the mounted storages, the primary one first
     */
    public Vector<String> getAllStorageCardsAvailable() {
        Vector<String> result = new Vector<String>();
        // The primary storage is listed only while it is mounted.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            result.addElement(Environment.getExternalStorageDirectory().getAbsolutePath());
        }
        // getExternalFilesDirs exists from API 19 only.
        if (Build.VERSION.SDK_INT >= 19) {
            // The app directories on the other storages lie in <root>/Android/data/<package>
            for (File dir : context.getExternalFilesDirs(null)) {
                // The entry is null for a storage that is not currently available.
                if (dir == null) {
                    continue;
                }
                String path = dir.getAbsolutePath();
                int idx = path.indexOf("/Android/data/");
                // E.g. /storage/sdcard1/Android/data/<package>/files gives /storage/sdcard1. A
                // path without the marker is kept whole.
                String root = idx > 0 ? path.substring(0, idx) : path;
                // The primary storage also appears here, so duplicates are skipped.
                if (!result.contains(root)) {
                    result.addElement(root);
                }
            }
        }
        return result;
    }

    /**
     * @return the path of the bucket with the given name, null if no DCIM directory has it
     */
    public String getDCIMDirectoryPath(String bucketName) {
        for (String dcim : getDCIMDirectoriesPath()) {
            File bucket = new File(dcim, bucketName);
            if (bucket.isDirectory()) {
                return bucket.getAbsolutePath();
            }
        }
        return null;
    }

    public boolean resizeImage(String filePath, String realFilePath, int newWidth, int newHeight) {
        return resizeImage(filePath, realFilePath, newWidth, newHeight, 0, false);
    }

    public boolean resizeImage(String filePath, String realPath, int newWidth, int newHeight, int counterRotate) {
        return resizeImage(filePath, realPath, newWidth, newHeight, counterRotate, false);
    }

    /**
     * Writes a JPEG copy of the image that fits in targetWidth x targetHeight.
     * The int and boolean parameters are used as PictureSourcePlugin passes them.
     *
     * @param counterRotate the clockwise rotation in degrees that straightens the image
     * @param squareCrop true to cut the centre square of the image first
     * @return false if the image could not be read or written
     */
    public boolean resizeImage(String imageFilePath, String outFilePath, int targetWidth, int targetHeight,
            int counterRotate, boolean squareCrop) {
        try {
            // Power-of-two subsampling keeps the bitmap at least as big as the target. The matrix
            // scale below does the exact fit.
            Bitmap bitmap = decodeSampled(stripFilePrefix(imageFilePath), targetWidth, targetHeight);
            if (bitmap == null) {
                return false;
            }
            int x = 0, y = 0, w = bitmap.getWidth(), h = bitmap.getHeight();
            if (squareCrop) {
                int side = Math.min(w, h);
                // E.g. 400x300 gives side 300, x 50, y 0.
                x = (w - side) / 2;
                y = (h - side) / 2;
                w = side;
                h = side;
            }
            // A rotation of 90 or 270 swaps width and height, so the fit is checked against the
            // rotated sides. Any other angle is treated as unswapped.
            boolean swapped = counterRotate == 90 || counterRotate == 270;
            // Capped at 1, so the image is never enlarged. E.g. 1000x500 rotated by 90 into
            // 400x400: min(400/500, 400/1000) = 0.4, which gives 400x200 and then 200x400 once
            // rotated.
            float scale = Math.min(1f, Math.min((float)targetWidth / (swapped ? h : w),
                                                (float)targetHeight / (swapped ? w : h)));
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            matrix.postRotate(counterRotate);
            // filter=true smooths the scaled pixels.
            Bitmap result = Bitmap.createBitmap(bitmap, x, y, w, h, matrix, true);
            return writeJpeg(result, stripFilePrefix(outFilePath));
        } catch (OutOfMemoryError e) {
            Log.error(TAG_LOG, "Not enough memory to resize " + imageFilePath, e);
            return false;
        }
    }

    /**
     * Writes a JPEG frame of the video that fits in width x height.
     */
    public boolean createVideoThumbnail(String videoPath, String outputPath, int width, int height) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(stripFilePrefix(videoPath));
            // Without a time, the retriever picks a representative frame of its own choice.
            Bitmap frame = retriever.getFrameAtTime();
            if (frame == null) {
                return false;
            }
            float scale = Math.min(1f, Math.min((float)width / frame.getWidth(), (float)height / frame.getHeight()));
            // Each side is kept at least 1 px, as createScaledBitmap rejects a size of 0.
            Bitmap thumb = Bitmap.createScaledBitmap(frame, Math.max(1, Math.round(frame.getWidth() * scale)),
                    Math.max(1, Math.round(frame.getHeight() * scale)), true);
            return writeJpeg(thumb, stripFilePrefix(outputPath));
        } catch (RuntimeException e) {
            Log.error(TAG_LOG, "Cannot create the thumbnail of " + videoPath, e);
            return false;
        } finally {
            release(retriever);
        }
    }

    /**
     * @return the tags of the music file, null if it cannot be read
     */
    public MusicContentMetadata getMusicMetadata(String filename) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(stripFilePrefix(filename));
            MusicContentMetadata metadata = new MusicContentMetadata();
            // extractMetadata returns null for a missing tag, so any of these fields may be null.
            metadata.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            metadata.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            metadata.duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            metadata.trackNumber = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
            return metadata;
        } catch (RuntimeException e) {
            Log.error(TAG_LOG, "Cannot read the metadata of " + filename, e);
            return null;
        } finally {
            release(retriever);
        }
    }

    public long getVideoDuration(long itemId) {
        String duration = queryString(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.VideoColumns.DURATION,
                MediaStore.MediaColumns._ID + " = ?", new String[] { String.valueOf(itemId) });
        // -1 when the provider has no such item. The duration is in ms.
        return duration != null ? Long.parseLong(duration) : -1;
    }

    public void refreshMediaProvider(String realPath) {
        // The scan is asynchronous and has no callback, so the provider may not be updated yet
        // when this returns.
        MediaScannerConnection.scanFile(context, new String[] { stripFilePrefix(realPath) }, null, null);
    }

    private ContentResolver getResolver() {
        return context.getContentResolver();
    }

    /**
     * @return the column of the first row that the query finds, null if none or on failure
     */
    private String queryString(Uri uri, String column, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = getResolver().query(uri, new String[] { column }, selection, selectionArgs, null);
            // moveToFirst is false on an empty cursor. Only the first row counts.
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot query " + uri, e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static String stripFilePrefix(String path) {
        return path.startsWith(FILE_PREFIX) ? path.substring(FILE_PREFIX.length()) : path;
    }

    /**
     * Decodes the image with the largest power of two subsampling that keeps it at least
     * width x height.
     */
    private static Bitmap decodeSampled(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the size and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // The sizes stay non-positive when the file cannot be decoded.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sampleSize = 1;
        // E.g. 4000x3000 for 1000x700: 2 gives 2000x1500 and 4 gives 1000x750, but 8 would give
        // 500x375, so the sample size is 4.
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    private static boolean writeJpeg(Bitmap bitmap, String path) {
        OutputStream os = null;
        try {
            os = new FileOutputStream(path);
            // compress returns false when encoding fails. The file is created or overwritten.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, os);
        } catch (IOException e) {
            Log.error(TAG_LOG, "Cannot write " + path, e);
            return false;
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
            }
        }
    }

    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
        }
    }
}
