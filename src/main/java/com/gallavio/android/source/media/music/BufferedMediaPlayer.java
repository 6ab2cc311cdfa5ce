package com.gallavio.android.source.media.music;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Handler;

import com.gallavio.android.controller.AndroidItemPlayer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Plays a remote track while it downloads: bytes go to a cache file, and once enough has arrived a
 * copy of that file is handed to a fresh MediaPlayer, which is swapped for a larger copy as
 * playback nears the end of what it holds.
 */
public class BufferedMediaPlayer extends AndroidItemPlayer {

    private volatile boolean isInterrupted;
    private long mediaLengthInKb, mediaLengthInSeconds;
    private int totalKbRead = 0;

    private static final String TAG_LOG = BufferedMediaPlayer.class.getSimpleName();

    private int counter = 0;
    protected static final String DOWNLOADED_MUSIC_DIRECTORY = "/mnt/sdcard/MediaHub-Music/";

    private Handler handler;

    // Kb of data that must be downloaded before the playback starts
    private static final int INTIAL_KB_BUFFER = 120;

    private Activity context;

    static {

        // This is to ensure that the directory exists
        File musicDirectory = new File(DOWNLOADED_MUSIC_DIRECTORY);
        if (!musicDirectory.exists()) {
            if (musicDirectory.mkdirs()) {
                Log.debug(TAG_LOG, "Created " + DOWNLOADED_MUSIC_DIRECTORY);
            } else {
                Log.error(TAG_LOG, "Cannot create " + DOWNLOADED_MUSIC_DIRECTORY);
            }
        } else {
            Log.debug(TAG_LOG, DOWNLOADED_MUSIC_DIRECTORY + " exists");
        }

    }

    private MediaPlayerListener listener = new NoMediaPlayerListener();

    private class NoMediaPlayerListener implements MediaPlayerListener {

        public void setPlayProgress(int progress) {
        }

        public void setMessage(String diplayString) {
        }

        public void setDownloadProgress(int downloadProgress) {
        }

        public void setPlaying(boolean playing) {
        }
    }

    public interface MediaPlayerListener {

        void setPlaying(boolean playing);

        void setMessage(String diplayString);

        void setDownloadProgress(int downloadProgress);

        void setPlayProgress(int playProgress);
    }

    private MediaPlayer mediaPlayer;

    private File downloadingMediaFile;

    public BufferedMediaPlayer(Controller controller, SourcePlugin plugin) {
        super(controller, plugin, ItemPlayer.STATUS_IDLE); 
    }

    public void setListener(MediaPlayerListener listener) {
        this.listener = listener;
    }

    protected boolean play(String urlOrPath, String mimeType, OpenItemScreen screen) {
        context = (Activity) screen.getUiScreen();

        boolean result;
        try {
            // The 500 and 100 become mediaLengthInKb and mediaLengthInSeconds, the denominators of
            // both progress percentages; the size is replaced by the real one when the server
            // gives it, e.g. 250 Kb read of 500 gives 250/500*100 = 50% downloaded.
            startStreaming(urlOrPath, 500L, 100L);

            result = true;

        } catch (Throwable throwable) {
            Log.error(TAG_LOG, "Unable to play " + urlOrPath, throwable);

            result = false;
        }

        return result;
    }

    /** Progressively download the media to a temporary location and update the MediaPlayer as new content becomes available. */
    public void startStreaming(
            final String mediaUrl,
            long mediaLengthInKb, long mediaLengthInSeconds)
    throws IOException {

        String urlToPlay = mediaUrl;
        
        this.mediaLengthInKb = mediaLengthInKb;
        this.mediaLengthInSeconds = mediaLengthInSeconds;
        isInterrupted = false;

        final String fileUrl = urlToPlay;
        // The download is started on a background thread
        Runnable updater = new Runnable() {

            public void run() {

                handler = new Handler(context.getMainLooper());
                try {

                    // A second call while playing acts as a stop toggle and starts no new
                    // download.
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {

                        Log.info(TAG_LOG, "Stopping MediaPlayer");
                        isInterrupted = true;
                        mediaPlayer.stop();
                        mediaPlayer.release();
                        mediaPlayer = null;

                    } else {

                        Log.info(TAG_LOG, "Streaming " + fileUrl);
                        downloadAudioIncrement(fileUrl);
                    }

                } catch (IOException e) {
                    Log.error(TAG_LOG, "Unable to initialize the MediaPlayer for fileUrl=" + mediaUrl, e);
                }

            }
        };
        // The Handler created inside is bound to the main looper, so all posted buffer checks and
        // progress updates run on the UI thread while the download loop runs on its own thread.
        new Thread(updater).start();
    }

    /** Download the url stream to a temporary location and then call the setDataSource for that local file. */
    public void downloadAudioIncrement(String mediaUrl)
    throws IOException {

        URLConnection cn = new URL(mediaUrl).openConnection();
        cn.connect();
        if (cn.getContentLength() > 0) {
            mediaLengthInKb = cn.getContentLength() / 1024;
        }
        InputStream stream = cn.getInputStream();
        if (stream == null) {
            Log.error(TAG_LOG, "Unable to create InputStream for mediaUrl:" + mediaUrl);
        }

        // Create a temporary file.
        downloadingMediaFile = new File(context.getCacheDir(), "downloadingMedia.dat");

        if (downloadingMediaFile.exists()) {
            downloadingMediaFile.delete();
        }

        FileOutputStream out = new FileOutputStream(downloadingMediaFile);
        byte buf[] = new byte[16384];
        int totalBytesRead = 0, incrementalBytesRead = 0;

        // Listen for some interrupter that indicates playback should stop.
        do {
            int numread = stream.read(buf);
            if (numread <= 0) {
                break;
            }

            out.write(buf, 0, numread);
            totalBytesRead += numread;
            incrementalBytesRead += numread;
            // Integer division: 1023 bytes still count as 0 Kb, so the initial buffer test needs
            // 120 * 1024 = 122880 bytes.
            totalKbRead = totalBytesRead / 1024;

            // Each chunk posts a check and a progress update to the handler; they run later on the
            // handler thread and read the counters as they stand then.
            testMediaBuffer();
            fireDataLoadUpdate();

        } while (validateNotInterrupted());

        Log.info(TAG_LOG, "End of stream");
        stream.close();
        out.close();
        // Skipped when the loop stopped through interruption, so only a download that ran to the
        // end of the stream is kept as a stored file.
        if (validateNotInterrupted()) {
            fireDataFullyLoaded();
        }
    }

    /**
     * Besides reporting, this pauses any current player as a side effect when interruption is set.
     */
    private boolean validateNotInterrupted() {

        if (isInterrupted) {
            if (mediaPlayer != null) {
                mediaPlayer.pause();
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Before a player exists, one is made only after INTIAL_KB_BUFFER Kb; afterwards the player is
     * rebuilt from a fresh copy when 1000 ms or less of buffered audio remains.
     */
    private void testMediaBuffer() {

        Runnable updater = new Runnable() {
            public void run() {
                if (mediaPlayer == null) {
                    // Only create the MediaPlayer if we have at least enough data to
                    // start
                    if (totalKbRead >= INTIAL_KB_BUFFER) {
                        try {
                            startMediaPlayer();

                        } catch (Exception e) {
                            Log.error(TAG_LOG, "Error copying buffered content", e);
                        }
                    }
                } else if (mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition() <= 1000) {
                    transferBufferToMediaPlayer();
                }
            }
        };

        handler.post(updater);
    }

    private void startMediaPlayer() {

        try {

            // Each copy gets a new counter suffix so the player never reads a file the download is
            // still writing.
            File bufferedFile = new File(
                    context.getCacheDir(),
                    "playingMedia" + (counter++) + ".dat");


            // Copy the uncompleted file to a new file and test playback of the partial download
            moveFile(downloadingMediaFile, bufferedFile);
            
            Log.info(TAG_LOG, "Buffered File path: " + bufferedFile.getAbsolutePath());
            Log.info(TAG_LOG, "Buffered File length: " + bufferedFile.length()+"");

            mediaPlayer = createMediaPlayer(bufferedFile);

            // We have pre-loaded enough content and started the MediaPlayer so update the UI.
            mediaPlayer.start();
            startPlayProgressUpdater();

            listener.setPlaying(true);

        } catch (IOException e) {

            Log.error(TAG_LOG, "Error initializing the MediaPlayer.", e);
        }

    }

    /**
     * Errors are only logged; returning false lets the platform go on to call any completion
     * listener.
     */
    private MediaPlayer createMediaPlayer(File bufferedFile)
    throws IOException {

        MediaPlayer mPlayer = new MediaPlayer();
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            public boolean onError(MediaPlayer mp, int what, int extra) {

                Log.error(TAG_LOG,
                        "Error in MediaPlayer: (" + what + ") with extra (" + extra + ")");
                return false;
            }
        });

        // The data source is set with a FileDescriptor rather than a path to the File.
        FileInputStream fis = new FileInputStream(bufferedFile);
        // The player reads through the descriptor; the stream is not closed here, so the
        // descriptor stays open.
        mPlayer.setDataSource(fis.getFD());
        mPlayer.prepare();

        return mPlayer;
    }

    private void transferBufferToMediaPlayer() {

        try {

            // First determine if we need to restart the player after transferring data...e.g. perhaps the user pressed pause
            boolean wasPlaying = mediaPlayer.isPlaying();
            // Position is captured before the swap so the new player can resume at the same
            // millisecond.
            int curPosition = mediaPlayer.getCurrentPosition();

            // counter - 1 names the copy the current player is reading, removed once the new
            // player is in place.
            File oldBufferedFile = new File(
                    context.getCacheDir(),
                    "playingMedia" + (counter - 1) + ".dat");

            File bufferedFile = new File(
                    context.getCacheDir(),
                    "playingMedia" + (counter++) + ".dat");

            bufferedFile.deleteOnExit();
            moveFile(downloadingMediaFile, bufferedFile);

            // The old player is paused, then released once the reference is replaced.
            MediaPlayer oldPlayer = mediaPlayer;
            oldPlayer.pause();
            mediaPlayer = createMediaPlayer(bufferedFile);
            oldPlayer.release();
            mediaPlayer.seekTo(curPosition);

            // Restart if at end of prior buffered content or mediaPlayer was previously playing. NOTE: We test for < 1second of data because the media player can stop when there is still
            // a few milliseconds of data left to play
            boolean atEndOfFile = mediaPlayer.getDuration()
            - mediaPlayer.getCurrentPosition() <= 1000;

            if (wasPlaying || atEndOfFile) {

                mediaPlayer.start();
            }

            // delete previous buffer file    
            oldBufferedFile.delete();
        } catch (Exception e) {
            Log.error(TAG_LOG, "Error updating to newly loaded content.", e);
        }
    }

    private void fireDataLoadUpdate() {

        Runnable updater = new Runnable() {
            public void run() {

                listener.setMessage(totalKbRead + " Kb read");
                // Float division avoids the integer result of 0 for any fraction below one.
                int loadProgress = (int) (((float) totalKbRead / mediaLengthInKb) * 100);
                listener.setDownloadProgress(loadProgress);

                // Reaching exactly 100% is only logged, as the download runs on while it posts
                // these updates; the value can skip 100 and exceed it when the real size is
                // larger than mediaLengthInKb.
                if (loadProgress == 100) {
                    Log.debug(TAG_LOG, "100% loaded");
                }
            }
        };

        handler.post(updater);
    }

    private void fireDataFullyLoaded() {

        Runnable updater = new Runnable() {
            public void run() {

                // The player is switched to a copy of the whole file before the file is moved away
                // below.
                if (mediaPlayer == null) {
                    startMediaPlayer();
                } else {
                    transferBufferToMediaPlayer();
                }

                Log.info(TAG_LOG, "Audio fully loaded");

                listener.setMessage("Audio fully loaded: " + totalKbRead + " Kb read");
                // save the fully downloaded content
                // in a different directory
                int progressiveNumber = 1;
                // Numbers 1, 2, 3... are prepended to the file name until an unused name in the
                // music directory is found, so earlier downloads are never overwritten.
                while (true) {
                    File storedMusicFile = new File(DOWNLOADED_MUSIC_DIRECTORY + progressiveNumber + downloadingMediaFile.getName());
                    if (!storedMusicFile.exists()) {
                        // Moves the downloaded media from the cache folder to the DOWNLOADED_MUSIC_DIRECTORY folder
                        if (!downloadingMediaFile.renameTo(storedMusicFile)) {
                            try {
                                moveFile(downloadingMediaFile, storedMusicFile);
                                downloadingMediaFile.delete();
                            } catch (IOException e) {
                                Log.error(TAG_LOG, "Unable to store " + storedMusicFile.getPath(), e);
                            }
                        }
                        break;
                    }
                    progressiveNumber++;
                }
            }
        };

        handler.post(updater);
    }

    public MediaPlayer getMediaPlayer() {

        return mediaPlayer;

    }

    /**
     * Reschedules itself every second for as long as the player is playing; the chain ends at the
     * first check that finds the player stopped or absent.
     */
    public void startPlayProgressUpdater() {

        if (mediaPlayer != null && mediaPlayer.isPlaying()) {

            Log.debug(TAG_LOG, "Current position=" + mediaPlayer.getCurrentPosition());

            // Position in seconds over the assumed length; e.g. 25000 ms of 100 s gives 25%.
            float progress = (((float) mediaPlayer.getCurrentPosition() / 1000) / ((float) mediaLengthInSeconds));

            listener.setPlayProgress((int) (progress * 100));

            Runnable notification = new Runnable() {

                public void run() {
                    startPlayProgressUpdater();
                }
            };

            handler.postDelayed(notification, 1000);
        }
    }

    public void interrupt() {

        listener.setPlaying(false);
        
        isInterrupted = true;
        validateNotInterrupted();
    }

    // Copies the content of oldLocation into newLocation
    public void moveFile(File oldLocation, File newLocation) throws IOException {

        if (oldLocation.exists()) {
            BufferedInputStream reader = new BufferedInputStream(new FileInputStream(oldLocation));
            BufferedOutputStream writer = new BufferedOutputStream(new FileOutputStream(newLocation,
                    false));
            try {
                byte[] buff = new byte[8192];
                int numChars;
                while ((numChars = reader.read(buff, 0, buff.length)) != -1) {
                    writer.write(buff, 0, numChars);
                }
            }
            catch (IOException ex) {
                // The original cause is dropped; only the paths reach the caller.
                throw new IOException("IOException when transferring "
                        + oldLocation.getPath() + " to " + newLocation.getPath());
            }
            finally {
                if (reader != null) {
                    try {
                        writer.close();
                        reader.close();
                    }
                    catch (IOException ex) {
                        Log.error(TAG_LOG, "Error closing files when transferring "
                                + oldLocation.getPath() + " to " + newLocation.getPath());
                    }
                }
            }
        }
        else {
            // The copy target is never created when the source is absent.
            throw new IOException("Old location does not exist when transferring "
                    + oldLocation.getPath() + " to " + newLocation.getPath());
        }
    }
}
