/*
 * Plays one track at a time through a single native MediaPlayer kept in mPlayer, recreating that
 * player whenever a new track replaces one that was loaded, or when it throws
 * IllegalStateException while a source is being set or a track resumed. play either resumes or
 * seeks the track already loaded or sets a new data source and starts an asynchronous prepare,
 * after which onPrepared starts playback if play is still requested. pause writes the stopped
 * position into the playback object, stopForGood tears the player down and clears the current URL,
 * and callbacks coming from an older player instance are ignored by comparing it with mPlayer.
 */
package com.gallavio.android.source.media.music;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;

import com.gallavio.android.controller.AndroidItemPlayer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.util.Log;

import java.io.IOException;

/**
 * This class plays sound files with the native media player.
 */
public class EmbeddedMediaPlayer extends AndroidItemPlayer 
                                 implements OnPreparedListener, OnCompletionListener, OnErrorListener {

    private static final String TAG_LOG = EmbeddedMediaPlayer.class.getSimpleName();

    /**
     * The current native player; each replacement comes from getNewPlayer so that the prepared,
     * completion and error listeners are attached to it.
     */
    private MediaPlayer mPlayer;
    /**
     * URL or path of the loaded track, as it was passed in. Null means no track is loaded, which
     * makes the next play take the new-track branch without releasing anything.
     */
    private String playingUrlOrPath = null;
    /**
     * Receives completion events; it is this object unless the second constructor supplies another
     * listener.
     */
    private OnCompletionListener onCompletionListener;

    private static final boolean TREAT_NATIVE_ERRORS_AS_TRACK_COMPLETION = false;

    public EmbeddedMediaPlayer(Controller c, SourcePlugin plugin) {
        super(c, plugin, ItemPlayer.STATUS_IDLE); 
        // Must be assigned before getNewPlayer runs, since getNewPlayer registers this field as
        // the completion listener.
        onCompletionListener = this;
        // initialization
        mPlayer = getNewPlayer();
    }

    public EmbeddedMediaPlayer(Controller c, SourcePlugin plugin, OnCompletionListener onCompletionListener) {
        super(c, plugin, ItemPlayer.STATUS_IDLE); 
        this.onCompletionListener = onCompletionListener;
        // initialization
        mPlayer = getNewPlayer();
    }

    /**
     * Returns true once a same-track resume succeeds or a new prepare has started, false for a
     * null context or path or when setting the source fails.
     */
    protected boolean play(String urlOrPath, String type, Context c, Runnable onUnableToPlay, boolean local) {

        if (c == null ||
            urlOrPath == null) {
            // No context, cannot play
            Log.error(TAG_LOG, "No context, or null urlOrPath, unable to play");
            return false;
        }

        boolean result;

        String newUrl = urlOrPath;
        String currentUrl = playingUrlOrPath;
        // The Expires param is removed from the URLs before comparing them
        if (!local) {
            if (newUrl != null && newUrl.contains("?Expires")) {
                newUrl = newUrl.substring(0, newUrl.indexOf("?Expires"));
            }
            if (currentUrl != null && currentUrl.contains("?Expires")) {
                currentUrl = currentUrl.substring(0, currentUrl.indexOf("?Expires"));
            }
        }

        if (currentUrl != null && newUrl != null && newUrl.equals(currentUrl)) {

            Log.debug(TAG_LOG, "It's still the same track as before");

            try {
                if (mPlayer.isPlaying()) {
                    Log.debug(TAG_LOG, "The native player is playing, nothing to do");
                    setStatus(ItemPlayer.STATUS_PLAYING);
                } else {
                    if (Log.isLoggable(Log.INFO))Log.info(TAG_LOG, "Resuming play from position " + mPlayer.getCurrentPosition());
                    if (Log.isLoggable(Log.INFO))Log.info(TAG_LOG, "Position requested: " + getPlayback().getPosition());
                    // If the player already sits at the requested position it is started where it
                    // is; a position of 0 is taken as not yet prepared and left to onPrepared.
                    // Otherwise it seeks to the requested milliseconds first.
                    if (mPlayer.getCurrentPosition() == getPlayback().getPosition().getMilliseconds().longValue()) {
                        if (mPlayer.getCurrentPosition() == 0) {
                            // not yet prepared, don't start
                            Log.debug(TAG_LOG, "Not starting");
                            // the call to onPrepared() will take care of calling start
                        } else {
                            // player prepared, start
                            mPlayer.start();
                            setStatus(ItemPlayer.STATUS_PLAYING);
                        }
                    } else {
                        mPlayer.seekTo(getPlayback().getPosition().getMilliseconds().intValue());
                        mPlayer.start();
                        setStatus(ItemPlayer.STATUS_PLAYING);
                    }
                }
                return true;
            } catch (IllegalStateException ise) {
                Log.error(TAG_LOG, "The native player was broken and it is not ready to play yet", ise);
                // After the player is rebuilt, control falls through to the new-track path below
                // with playingUrlOrPath unchanged.
                resetAndRelease(mPlayer);
                // reinitialize
                mPlayer = getNewPlayer();
                // fall-back: play as if it's a new track
            }

        } else {

            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "It's a new track, the previous one was " + playingUrlOrPath);
            }
            // stop and release
            if (playingUrlOrPath != null) {
                Log.debug(TAG_LOG, "Stopping play of the previous track");
                // The old player is released and a fresh one created so that setDataSource is
                // called on a player in its idle state.
                resetAndRelease(mPlayer);
                // reinitialize
                mPlayer = getNewPlayer();
            }
            // The raw string is stored, including any Expires part, and the comparison above
            // strips it again on the next call.
            playingUrlOrPath = urlOrPath;

        }

        // the file name of a local path is encoded
        String encodedUrlOrPath =
                urlOrPath.substring(0, urlOrPath.lastIndexOf("/") + 1) +
                Uri.encode(urlOrPath.substring(urlOrPath.lastIndexOf("/") + 1));

        // For local files only the segment after the last '/' is Uri-encoded, so "/sdcard/My
        // Song.mp3" becomes "/sdcard/My%20Song.mp3"; remote URLs are passed unchanged.
        Uri uri = preparePlay(local? encodedUrlOrPath: urlOrPath, type);

        try {
            Log.debug(TAG_LOG, "Picking the track");
            try {
                // A failed setDataSource is retried once on a new player; a second failure reaches
                // the outer catch blocks.
                mPlayer.setDataSource(c, uri);
            } catch (IllegalStateException ise) {
                Log.error(TAG_LOG, "Cannot set data source, trying to stop and recreate the media player", ise);
                resetAndRelease(mPlayer);
                // reinitialize
                mPlayer = getNewPlayer();
                mPlayer.setDataSource(c, uri);
            }
            Log.debug(TAG_LOG, "Preparing the player");

            // Status STATUS_PREPARING stays until onPrepared starts the player and sets
            // STATUS_PLAYING.
            setStatus(ItemPlayer.STATUS_PREPARING);
            // Returns at once; onPrepared or onError is called later on the player's callback
            // thread.
            mPlayer.prepareAsync();

            result = true;

        } catch (IOException ioe) {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "I/O error while playing file: " + ioe.getMessage());
            }
            playingUrlOrPath = null;
            setStatus(ItemPlayer.STATUS_BROKEN);

            // Only an I/O failure runs the caller's fallback; the other failures just mark the
            // player broken.
            if (onUnableToPlay != null) {
                onUnableToPlay.run();
            }

            result = false;

        } catch (IllegalStateException ise) {

            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Illegal state exception from player " + ise.getMessage());
            }
            playingUrlOrPath = null;
            setStatus(ItemPlayer.STATUS_BROKEN);

            result = false;

        } catch (IllegalArgumentException iae) {

            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Illegal argument exception from player" + iae.toString());
            }
            playingUrlOrPath = null;
            setStatus(ItemPlayer.STATUS_BROKEN);

            result = false;
        }   

        return result;
    }

    /**
     * Reset and release each have their own try, so a failed reset still lets release run, and the
     * listeners are cleared in every case.
     */
    private static void resetAndRelease(MediaPlayer player) {
        Log.trace(TAG_LOG, "resetAndRelease");
        // reset
        try {
            Log.debug(TAG_LOG, "Resetting the native player");
            player.reset();
        } catch (IllegalStateException e) {
            Log.error(TAG_LOG, "Unable to reset player", e);
        }
        // release
        try {
            Log.debug(TAG_LOG, "Releasing the native player");
            player.release();
        } catch (IllegalStateException e) {
            Log.error(TAG_LOG, "Unable to release player", e);
        } finally {
            Log.debug(TAG_LOG, "Nullifying all listeners of the native player");
            player.setOnPreparedListener(null);
            player.setOnCompletionListener(null);
            player.setOnErrorListener(null);
            player.setOnBufferingUpdateListener(null);
            player.setOnVideoSizeChangedListener(null);
        }
    }

    public boolean pause() {
        boolean success = false;
        try {
            if (mPlayer.isPlaying()) {
                Log.debug(TAG_LOG, "Pausing play");
                mPlayer.pause();
                
                // The track index is read before moving, so the new Position keeps the same track
                // with the paused milliseconds, e.g. track 3 paused at 42000 ms gives Position(3,
                // 42000), which a later play of the same track compares with getCurrentPosition.
                Integer ti = getPlayback().getPosition().getTrack();

                //Here is stored the position of the song at the pause event
                if (getPlayback().size() > 0) {
                    try {
                        getPlayback().moveTo(getPlayback().new Position(ti,
                            Long.valueOf(mPlayer.getCurrentPosition())));
                    } catch (IllegalArgumentException iae) {
                        Log.error(TAG_LOG, "Error while trying to pause the track", iae);
                    }
                }           
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Playback position set to " + getPlayback().getPosition());
                }
                success = true;
                setFirst(true);                
            } else {
                Log.debug(TAG_LOG, "Native media player is already in pause");
            }
        } catch (IllegalStateException ise) {
            Log.error(TAG_LOG, "Native media player in dirty status", ise);
            resetAndRelease(mPlayer);
        } finally {
            // A status of STATUS_BROKEN is kept; any other becomes STATUS_IDLE.
            if (getStatus() == ItemPlayer.STATUS_BROKEN) {
                setStatus(ItemPlayer.STATUS_BROKEN);
            } else {
                setStatus(ItemPlayer.STATUS_IDLE);
            }
        }
        return success;
    }

    /**
     * Returns false if stop throws, but the finally block still clears the URL, unregisters the
     * playback and sets the status idle in both cases.
     */
    public boolean stopForGood() {
        Log.trace(TAG_LOG, "stopForGood");
        try {
            Log.debug(TAG_LOG, "Stopping player " + mPlayer + " @ " + mPlayer.getCurrentPosition());
            mPlayer.stop();
            resetAndRelease(mPlayer);
            return true;
        } catch (IllegalStateException ise) {
            Log.error(TAG_LOG, "Unable to stop player", ise);
            resetAndRelease(mPlayer);
            return false;
        } finally {
            playingUrlOrPath = null;
            getPlayback().unregister();
            setStatus(ItemPlayer.STATUS_IDLE);            
        }
    }

    public void onCompletion(MediaPlayer mp) {
        // Events from players that have already been replaced fail this identity test and are
        // ignored.
        if (mp == mPlayer) {
            Log.debug(TAG_LOG, "Completion of track by native media player");
            resetAndRelease(mp);
        } else {
            // this event was triggered by a previous instance
            Log.debug(TAG_LOG, "Completion of track by another instance of the native media player");
            // nothing to do but just ignore it
        }
    }

    /**
     * Prepared and error events always come to this object, while completion goes to the
     * configured onCompletionListener.
     */
    private MediaPlayer getNewPlayer() {
        Log.debug(TAG_LOG, "Recreating player");
        MediaPlayer player = new MediaPlayer();
        Log.debug(TAG_LOG, "setting completion listener");
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(onCompletionListener);
        player.setOnErrorListener(this);

        return player;
    }

    /**
     * When an error occurs, we reset and release the native media player. 
     */
    public boolean onError(MediaPlayer mp, int what, int extra) {

        // Returning true tells MediaPlayer the error was handled, so it does not follow up with an
        // onCompletion call.
        Log.error(TAG_LOG, "Error " + what + ", " + extra + " in native media player, resetting it!");
        setStatus(ItemPlayer.STATUS_BROKEN);

        resetAndRelease(mp);

        // the error has been handled here
        return true;
    }

    // Called when the media file is ready for playback.
    public void onPrepared(MediaPlayer mp) {
        Log.trace(TAG_LOG, "onPrepared");

        // If play is no longer requested, the prepared player is left as it is and never started.
        if (!isPlayRequested()) {
            // Stop was called while we were preparing, abort
            Log.info(TAG_LOG, "Playback was aborted during preparation");
            return;
        }

        if (mp == mPlayer) {
            // The status stays PREPARING until start returns, then becomes PLAYING.
            setStatus(ItemPlayer.STATUS_PREPARING);

            // Start playing the audio when it's ready
            if (Log.isLoggable(Log.INFO)) Log.info(TAG_LOG,
                    "Starting playback of " + playingUrlOrPath);
            mPlayer.start();
            setStatus(ItemPlayer.STATUS_PLAYING);
        } else {
            Log.debug(TAG_LOG, "Native media player in use has changed");
            // this event was triggered by a previous instance, ignore it
        }
    }

    public void replay() {
        if (mPlayer != null) {
            try {
                // Only rewinds the current player to the start and does not call start; a player
                // in the wrong state just logs the error.
                mPlayer.seekTo(0);
            } catch (IllegalStateException ise) {
                Log.error(TAG_LOG, "Native media player not ready to replay", ise);
            }
        }
    }
}
