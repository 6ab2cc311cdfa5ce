/*
 * Takes the files or text another app shares through an Intent and adds them to a media source's
 * local tracking on a background thread. A shared uri is matched to a source plugin by its file
 * extension and resolved to a file system path through the ContentResolver. The file then goes to
 * a LocalOperationsHandler whose excluded-items constraint never excludes anything. Shared text is
 * first written into a new .txt file in the file source's default directory and then shared the
 * same way. Failures are shown to the user as localized messages through the AndroidDisplayManager
 * instead of being thrown, and "-1" marks a path that could not be found.
 */
package com.gallavio.android.source.media;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;

import com.gallavio.android.activities.AndroidDisplayManager;
import com.gallavio.android.source.AndroidSourcePlugin;
import com.gallavio.android.source.media.file.FileSourcePlugin;
import com.gallavio.android.source.media.music.MusicSourcePlugin;
import com.gallavio.android.source.media.picture.PictureSourcePlugin;
import com.gallavio.android.source.media.video.VideoSourcePlugin;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.source.local.ExcludedItemsConstraint;
import com.gallavio.client.source.local.LocalOperationsHandler;
import com.gallavio.client.source.local.SourceDigitalLifeConstraint;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.platform.util.AndroidMediaUtils;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

/**
 * Handle the share of media files from other apps
 */
public class MediaShare extends AsyncTask<Void, Void, Void> {

    private static final String TAG_LOG = MediaShare.class.getSimpleName();

    /**
     * Matched against the uri text in getFilePathFromUri to send file uris through the files
     * branch.
     */
    private final String FILE_PROTOCOL = "file://";
    /**
     * Extension given to the file created from shared text.
     */
    private final String FILE_SAVED_FORMAT = ".txt";

    private Activity activity = null;
    private Controller controller = null;
    private Intent intent = null;
    private Screen screen = null;
    private Localization localization = null;
    /**
     * Base name for the text file. When empty, the shared text itself replaces it.
     */
    private String filename = null;
    private AndroidDisplayManager manager = null;
    private Customization customization = null;

    public MediaShare(Activity activity, Controller controller,
            Intent incomingIntent, Screen screen, String filename) {
        this.activity = activity;
        this.controller = controller;
        this.intent = incomingIntent;
        this.screen = screen;
        this.localization = controller.getLocalization();
        this.filename = filename;
        this.manager = new AndroidDisplayManager(activity.getApplicationContext());
        this.customization = controller.getCustomization();
    }

    @Override
    protected Void doInBackground(Void... params) {

        // Only one branch runs: a multiple-item send first, then a single stream, then text. The
        // later two expect the intent to carry extras.
        if(Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            ArrayList<Parcelable> uriList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

            // Each uri is handled on its own. An error for one shows a message and the loop goes
            // on with the rest.
            for(Parcelable parcel: uriList) {
                Uri uri = (Uri) parcel;
                share(uri);
            }
        } else if(intent.getExtras().containsKey(Intent.EXTRA_STREAM)) {
            Uri uri = (Uri) intent.getExtras().getParcelable(Intent.EXTRA_STREAM);
            share(uri);
        } else if (intent.getExtras().containsKey(Intent.EXTRA_TEXT)) {

            String eventSummary;
            // The text extra may be a String or a SpannableString. The spannable form is flattened
            // to plain text through a builder.
            if (intent.getExtras().get(Intent.EXTRA_TEXT) instanceof String) {
                eventSummary = (String) intent.getExtras().get(Intent.EXTRA_TEXT);
                // Example: text "Meeting notes" shared with an empty filename is saved as "Meeting
                // notes.txt", unless that name already exists.
                if (filename.equals("")) {
                    filename = (String) intent.getExtras().get(Intent.EXTRA_TEXT);
                }

            } else if (intent.getExtras().get(Intent.EXTRA_TEXT) instanceof SpannableString) {
                SpannableStringBuilder builder =
                        new SpannableStringBuilder((SpannableString) intent.getExtras().get(Intent.EXTRA_TEXT));
                eventSummary = builder.toString();
                if (filename.equals("")) {
                    filename = builder.toString();
                }
            } else {
                // Any other extra type is refused with the generic error, and no file is created.
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "EXTRA_TEXT shared not supported");
                }

                String message = localization.getLanguage("share_error_generic_error");
                manager.showMessage(screen, message);

                return null;
            }

            createFileAndShare(eventSummary, filename);
        }

        return null;
    }

    /** 
     * Shares an item
     * @param uri
     */
    private void share(Uri uri) {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG,"Found a share with the uri " + uri.toString());
        }

        SourcePluginManager sourcePluginManager = controller.getSourcePluginManager();

        // Retrieves source plugin
        MediaSourcePlugin sourcePlugin = retrieveSourcePlugin(uri, sourcePluginManager);

        if(sourcePlugin != null) {
            // retrieves file path and file instance
            String filePath = getFilePathFromUri(uri, sourcePlugin);
            // "-1" means the query failed or returned no row. A null path from the cursor is
            // passed over with no message.
            if("-1".equals(filePath)){
                if(Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG,"Not possible to share because of filepath not found");
                }

                String message = localization.getLanguage("share_error_generic_error");
                manager.showMessage(screen, message);

            } else if(filePath != null) {
                File file = new File(filePath);

                // an empty file: resolve the path again through a file uri
                if (file.length() == 0) {
                    // Uri.fromFile gives a file-scheme uri, which getFilePathFromUri answers with
                    // its path directly and no query.
                    filePath = getFilePathFromUri(Uri.fromFile(file), sourcePlugin);
                    if (filePath.equals("-1")) {
                        if (Log.isLoggable(Log.TRACE)) {
                            Log.trace(TAG_LOG, "Not possible to share because of filepath not found");
                        }

                        String message = localization.getLanguage("share_error_generic_error");
                        manager.showMessage(screen, message);

                        return;
                    } else {
                        file = new File(filePath);
                    }
                }

                share(file, sourcePlugin);
            }
        }
    }

    /**
     * Call operations handler to import the file to digitallife
     * @param file
     */
    private void share(File file, MediaSourcePlugin sourcePlugin) {
        LocalOperationsHandler localOperationsHandler =  new LocalOperationsHandler(sourcePlugin.getMediaMetadata(),
                sourcePlugin, new SourceDigitalLifeConstraint(sourcePlugin, controller.getConfiguration(), false),
                new ExcludedItemsConstraint() {
                    @Override
                    public boolean allowsItem(File file, boolean itemDeleted) {
                        return false; // shared items are never considered excluded
                    }
                }
                );
        // Call operations handler

        int result = localOperationsHandler.handleAddOrUpdateOperation(file);
        // The handler's -2 result is treated as the file already being tracked. The message is
        // shown, but the parent directory is still registered below.
        if (result == -2) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "File is already part of the digital life");
            }

            String message = localization.getLanguage("share_error_file_already_added");
            manager.showMessage(screen, message);
        }

        // Runs for every result, so the folder of any shared file becomes monitored by the plugin.
        sourcePlugin.addParentToMonitoredDrectory(file);

        // Only -1 leads to a forced import. Every other result, including -2, stops here.
        if (result == -1) {
            //item was excluded, import and add to keep it added to digitallife
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "File item was excluded, importing to digital life");
            }
            localOperationsHandler.handleImportOperation(file);
        }
    }

    /**
     * Creates a file with an string and then share it
     * @param extraText
     */
    private void createFileAndShare(String extraText, String filename) {
        try {
            if(Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG,"Creating a file with the shared text");
            }

            SourcePluginManager sourcePluginManager = controller.getSourcePluginManager();
            // The source is looked up with 256 and cast to FileSourcePlugin. When it is null,
            // nothing is written and no message is shown.
            FileSourcePlugin sourcePlugin = (FileSourcePlugin) sourcePluginManager.getSource(256);

            if(sourcePlugin != null) {
                File directory = new File(sourcePlugin.getDefaultStoreToDirectory());
                String auxFilename = "";

                // Example: the trimmed name is "notes" and the directory holds "notes.txt" and
                // "notes(1).txt". The count is 2, so the first candidate is "notes(2).txt". Any
                // file starting with "notes" adds to the count, so numbers can skip.
                int fileNumber = getFileNumber(directory.getPath(), filename.trim());
                if (fileNumber == 0) {
                    auxFilename = filename.trim() + FILE_SAVED_FORMAT;
                } else {
                    auxFilename = filename.trim() + "("+String.valueOf(fileNumber)+")"  + FILE_SAVED_FORMAT;
                }
                // Raises the number until the candidate does not exist. This covers a count that
                // lands on a taken name, such as a count of 0 while "notes.txt" exists, which
                // moves to "notes(1).txt".
                while (new File(directory.getPath(), auxFilename).exists()) {
                    fileNumber++;
                    auxFilename = filename.trim() + "("+String.valueOf(fileNumber)+")"  + FILE_SAVED_FORMAT;
                }

                File outputFile = new File(directory.getPath(), auxFilename);
                // Since the name comes from shared text, it may contain path parts. A name like
                // "../x" resolves outside the directory, fails this check and ends in the generic
                // error message.
                if (!isInsideDirectory(directory.getPath(), outputFile)) {
                    throw new IOException("File name not valid: " + auxFilename);
                }
                // FileWriter writes the text using the platform default charset.
                BufferedWriter writer = new BufferedWriter(new FileWriter(outputFile));
                writer.write(extraText);
                writer.close();

                share(outputFile, sourcePlugin);
            }

        } catch (IOException e) {
            if(Log.isLoggable(Log.TRACE)) {
                Log.error(TAG_LOG,"An error occur when creating a file", e);
            }

            String message = localization.getLanguage("share_error_generic_error");
            manager.showMessage(screen, message);
        }
    }

    /**
     * Returns true if the given file lies inside the given directory
     */
    private boolean isInsideDirectory(String dirPath, File file) throws IOException {
        // Resolving "." through the canonical form gives the directory itself. The appended
        // separator keeps a sibling such as "/store2/a.txt" from matching a base of "/store".
        String base = new File(dirPath, ".").getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Returns the number of files whose name starts with the given name in the given directory
     * @param dirPath the directory to look in
     * @param filename the name of the file to be created
     * @return the number of files whose name starts with the given name
     */
    private int getFileNumber(String dirPath, String filename){
        File directory = new File(dirPath);
        FilterByName filter = new FilterByName(filename);
        // list returns null when the path is not a readable directory, and the count is then 0.
        String[] myFiles = directory.list(filter);

        int num =  0;
        if (myFiles != null) {
            num = myFiles.length;
        }
        return num;
    }

    /**
     * Finds the media source plugin supporting the extension of the shared item,
     * falling back to the file source
     * @param uri
     * @param sourcePluginManager
     * @return the source plugin, or null if the file path can't be found
     */
    private MediaSourcePlugin retrieveSourcePlugin(Uri uri, SourcePluginManager sourcePluginManager) {
        // This path only serves the emptiness check and the extension lookup. share() resolves the
        // real path later through getFilePathFromUri.
        AndroidMediaUtils mediaUtils = (AndroidMediaUtils) PlatformFactory.createMediaUtils();
        Enumeration<SourcePlugin> sourcesEnum = sourcePluginManager.getRegisteredSources();
        MediaSourcePlugin result = null;

        String filePath = mediaUtils.getFilePathFromUri(uri);

        if (StringUtil.isNotNullNorEmpty(filePath)) {
            while (sourcesEnum.hasMoreElements()) {
                // Every registered source is cast to AndroidSourcePlugin before the
                // MediaSourcePlugin test.
                AndroidSourcePlugin sourcePlugin = (AndroidSourcePlugin) sourcesEnum.nextElement();

                if (!(sourcePlugin instanceof MediaSourcePlugin)) {
                    continue;
                }

                GallavioMediaSyncSource fmss = (GallavioMediaSyncSource) sourcePlugin.getSyncSource();

                if( fmss.getSupportedExtensions() == null){
                    continue;
                }

                List<String> supportedExtensions = Arrays.asList(fmss.getSupportedExtensions());
                // The extension is lowercased with the English locale, so "JPG" matches "jpg"
                // whatever the device locale is. The supported extensions are compared as given,
                // so only lowercase entries can match.
                String extension = StringUtil.getFileExtension(filePath).toLowerCase(Locale.ENGLISH);

                if (supportedExtensions.contains(extension)) {
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Source " + sourcePlugin.getTag() + " supports extension " + extension);
                    }

                    result = (MediaSourcePlugin)sourcePlugin;
                    // The first matching source in registration order wins.
                    break;
                }
                // if no source supports the extension, the file source is used below
            }

            if (result == null) {
                // The source looked up with 256 is used when no extension matches. It may be null,
                // in which case share() does nothing more.
                result = (MediaSourcePlugin)sourcePluginManager.getSource(256);
                if (Log.isLoggable(Log.DEBUG) && result != null) {
                    Log.debug(TAG_LOG, "Using fallback source " + result.getTag());
                }
            }

            return result;

        } else {
            // The error is shown here and null is returned, so share() does nothing further for
            // this uri.
            if(Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG,"Not possible to share because filepath is null");
            }

            String message = localization.getLanguage("share_error_generic_error");
            manager.showMessage(screen, message);

            return null;
        }
    }

    /**
     * Returns the path from the data column of the first row. On any failure or an empty result it
     * returns "-1", and it returns null when the column itself holds null.
     */
    private String getFilePathFromUri(Uri uri, AndroidSourcePlugin sourcePlugin) {
        String[] projection = null;
        String cursorIdentifier = "";

        // For file sources or uris containing the file prefix: a file-scheme uri returns its path
        // with no query. Otherwise the generic files data column is chosen.
        if (sourcePlugin instanceof FileSourcePlugin || uri.toString().contains(FILE_PROTOCOL)) {
            if ("file".equals(uri.getScheme())) {
                return uri.getPath();
            }

            projection = new String[] {MediaStore.Files.FileColumns.DATA};
            cursorIdentifier = MediaStore.Files.FileColumns.DATA;
        }
        // This is not chained to the check above, so a picture, video or music source replaces the
        // files column with its own type's column.
        if (sourcePlugin instanceof PictureSourcePlugin) {
            projection = new String[] {MediaStore.Images.ImageColumns.DATA};
            cursorIdentifier = MediaStore.Images.ImageColumns.DATA;

        } else if (sourcePlugin instanceof VideoSourcePlugin) {
            projection = new String[] {MediaStore.Video.VideoColumns.DATA};
            cursorIdentifier = MediaStore.Video.VideoColumns.DATA;

        } else if (sourcePlugin instanceof MusicSourcePlugin) {
            projection = new String[] {MediaStore.Audio.AudioColumns.DATA};
            cursorIdentifier = MediaStore.Audio.AudioColumns.DATA;
        }

        Cursor cursor = null;

        try {
            // Every exception, including a missing column from getColumnIndexOrThrow, becomes
            // "-1".
            cursor = activity.getContentResolver().query(uri, projection, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(cursorIdentifier);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(column_index);
            } else {
                return String.valueOf(-1);
            }
        } catch (Exception e) {
            return String.valueOf(-1);
        } finally {
            // The cursor is closed on every path, including the early returns inside try.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    /**
     * Case-sensitive prefix match on entry names, used by getFileNumber to count the names that
     * share the new file's base.
     */
    public class FilterByName implements FilenameFilter {
        private String filename;

        public FilterByName(String filename) {
            this.filename = filename;
        }

        @Override
        public boolean accept(File dir, String name) {
            if (name.startsWith(filename)) {
                return true;
            } else {
                return false;
            }
        }
    }
}
