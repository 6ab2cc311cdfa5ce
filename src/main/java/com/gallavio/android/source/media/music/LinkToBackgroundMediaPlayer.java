package com.gallavio.android.source.media.music;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.gallavio.android.services.BackgroundMusicPlayerService;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FilterableItemPlayer;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.controller.Playback;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.util.Log;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

/**
 * This ItemPlayer implementation launches playback on the 
 * BackgroundMusicPlayerService.
 */
public class LinkToBackgroundMediaPlayer extends FilterableItemPlayer implements BusMessageHandler {
    private static final String TAG_LOG = LinkToBackgroundMediaPlayer.class.getSimpleName();
    
    /** The activity the player is attached to */
    private Activity activity;
    /** The service where the music is actually played */
    private BackgroundMusicPlayerService backgroundPlayer;
    /** True if the own status messages are silenced and the backgroundPlayer's are relayed instead */
    private boolean silenced = false;
    /** Remember if we started binding to the backgroundPlayer while the user wanted playback */
    private boolean playOnConnect = false;
    /**
     * Set only from the result of bindService, and cleared only after a successful unbindService,
     * so unbind never releases a connection that was not made.
     */
    private boolean bound = false;
    private Controller controller;
    
    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection connection = new ServiceConnection() {

        // Runs on the main thread once the binder is ready; from then on backgroundPlayer is
        // non-null, which the other methods use as "bound and usable". It holds this connection's
        // lock, as play() does, so a play() from another thread waits until the setup is done.
        @Override
        public synchronized void onServiceConnected(ComponentName className,
                IBinder service) {
            Log.debug(TAG_LOG, "Background service connected");
            BackgroundMusicPlayerService.LocalBinder binder = (BackgroundMusicPlayerService.LocalBinder) service;
            backgroundPlayer = binder.getBackgroundMusicPlayerService();
        
            // A service that is already playing keeps its own playback and is not set up again, so
            // reopening the screen does not restart or replace the running track.
            if (backgroundPlayer.getStatus() == 2) {
                // keep the running playback, only follow its status
                Log.debug(TAG_LOG, "Just connected to the background service and it is playing");
                trackBackgroundPlayerStatus();
                playOnConnect = false;
            } else {
                // attach new playback to the player
                Log.debug(TAG_LOG, "The background service is not playing and needs to be set up");
                // A NullPointerException here means the setup could not complete; the connection
                // is released and tracking undone so that no half-initialised link keeps relaying
                // messages.
                try {
                    backgroundPlayer.setUp(controller, sourcePlugin, playback);
    
                    // Tracking starts before playMusic so the status changes raised by starting
                    // playback are already relayed through this player.
                    trackBackgroundPlayerStatus();
                    if (playOnConnect) {
                        backgroundPlayer.playMusic();
                        // Cleared after one use so a later reconnection does not start playback
                        // that the user did not ask for.
                        playOnConnect = false;
                    }
                } catch (NullPointerException e) {
                    Log.error(TAG_LOG, "Background player not properly initialized");
                    unbind(activity);
                    untrackBackgroundPlayerStatus();
                }
            }
        }

        // Called only when the service process goes away without an unbind; the local status falls
        // back to the same value passed to the constructor.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.error(TAG_LOG, "Unexpected disconnection");
            untrackBackgroundPlayerStatus();
            setStatus(ItemPlayer.STATUS_IDLE);
        }
    };


    public LinkToBackgroundMediaPlayer(Controller controller, SourcePlugin sourcePlugin) {
        super(sourcePlugin, ItemPlayer.STATUS_IDLE, controller.getConfiguration());
        this.controller = controller;
        Log.trace(TAG_LOG, "Created LinkToBackgroundMediaPlayer");
    }
    

    /**
     * startService comes before bindService so the service keeps running after unbind and music
     * can go on playing in the background once the screen is gone.
     */
    private boolean bind(Context context) {
        Log.trace(TAG_LOG, "Binding to background player with playOnConnect=" + playOnConnect);
        context.startService(new Intent(context, BackgroundMusicPlayerService.class));
        bound = context.bindService(new Intent(context, BackgroundMusicPlayerService.class), connection, Context.BIND_AUTO_CREATE);

        return bound;
    }

    /**
     * unbindService throws IllegalArgumentException for a connection that is not registered; in
     * that case playback is at least paused so the music does not keep running without a link.
     */
    private void unbind(Context context) {
        try {
            Log.trace(TAG_LOG, "Unbinding from background player");
            if (bound) {
                context.unbindService(connection);
                bound = false;
            }
        } catch (IllegalArgumentException ise) {
            Log.error(TAG_LOG, "Error while unbinding, stopping the music at least", ise);
            if (backgroundPlayer != null) {
                backgroundPlayer.pauseMusic();
            }
        }
    }
    
    @Override
    public boolean attach(OpenItemScreen screen) {
        Log.trace(TAG_LOG, "attach");
        activity = (Activity) screen.getUiScreen();
        // The activity is kept so the connection can be released from the connection callback with
        // the same context it was bound with.
        return bind(activity);
    }

    @Override
    public void quit(OpenItemScreen screen) {
        Log.trace(TAG_LOG, "quit");

        // With no screen there is no context to unbind with, so the binding is left as it is.
        if (screen == null) {
            Log.info(TAG_LOG, "No screen specified at quitting");
        } else {
            activity = (Activity) screen.getUiScreen();
            unbind(activity);
            untrackBackgroundPlayerStatus();
        } 
    }

    @Override
    protected boolean playbackNeededInBackground() {
        // will play the track in the background 
        return true;
    }

    @Override
    public boolean play(OpenItemScreen screen) {
        synchronized (connection) {
            return playOnBackgroundPlayer(screen);
        }
    }

    private boolean playOnBackgroundPlayer(OpenItemScreen screen) {
        Log.trace(TAG_LOG, "play");
        boolean ret = true;

        if (screen == null) {
            Log.info(TAG_LOG, "Screen has been closed, cancelling start of playback");
            ret = false;

        } else if (backgroundPlayer == null) {
            Log.debug(TAG_LOG, "No background player bound, must bind to it");
            playOnConnect = true;
            ret = attach(screen);

        } else {
            Log.debug(TAG_LOG, "Launching playback on bound background player");
            // If setPlayback throws a NullPointerException, a full setUp is done instead and
            // playback is started anyway.
            try {
                backgroundPlayer.setPlayback(playback);
            } catch (NullPointerException e) {
                Log.error(TAG_LOG, "Background player not properly initialized, setting it up and trying again");
                backgroundPlayer.setUp(controller, sourcePlugin, playback);
            }
            ret = backgroundPlayer.playMusic();
        }

        return ret;
    }

    @Override
    public boolean pause() {
        Log.trace(TAG_LOG, "pause");
        boolean ret = false;

        if (backgroundPlayer != null) {
        	// Audio focus is released on a user pause, so later focus changes do not resume the
        	// music.
        	backgroundPlayer.unregisterAudioFocusChangeListener();
            ret = backgroundPlayer.pauseMusic();
        }
        return ret;
    }
    
    /**
     * {@link BackgroundMusicPlayerService} can't give us its status at all times due to
     * the fact that the connection to it is asynchronous, so we are forced to give out
     * a fake status when we have no way to know the real one.
     */
    @Override
    public int getStatus() {
        int status;
        
        // Before the connection is made, the status kept locally by the superclass is used
        // instead.
        if (backgroundPlayer == null) {
            Log.debug(TAG_LOG, "No background player bound, using fallback status");
            status = super.getStatus();
        } else {
            status = backgroundPlayer.getStatus();
        }
        return status;
    }

    @Override
    public void seek(Playback.Position position, int direction) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "seek " + position);
        }
        // The background player can be bound before it has an embedded player; until it does,
        // seeking is left to the superclass.
        if (backgroundPlayer != null && backgroundPlayer.getEmbeddedPlayer() != null) {
            // the player was properly initialized
            backgroundPlayer.seekMusic(position);
        } else {
            // player not properly initialized, rely on the superclass
            super.seek(position, direction);
        }
    }

    @Override
    public void prepareToPlay() {
        // While silenced, backgroundPlayer has been set, because trackBackgroundPlayerStatus
        // dereferences it before setting the flag.
        if (silenced) {
            // we rely on backgroundPlayer only
            backgroundPlayer.prepareToPlayMusic(controller, sourcePlugin, playback);
        } else {
            super.prepareToPlay();
        }
    }
    
    /**
     * Replays on the backgroundPlayer, if one is bound.
     */
    @Override
    public void replay() {
    	if (backgroundPlayer != null) {
    		backgroundPlayer.replay();
    	}
    }
    
    /**
     * Mirrors the backgroundPlayer's status, silences the own messages and listens to its state changes.
     */
    public void trackBackgroundPlayerStatus() {
        // Requires backgroundPlayer to be non-null. The status is copied before silencing, so the
        // last own message matches the service's state.
        setStatus(backgroundPlayer.getStatus());
        silenced = true;
        Bus.getInstance().registerMessageHandler(ItemPlayer.ItemPlayerStatusChangeMessage.class, this);    
    }

    /**
     * Stops listening to the backgroundPlayer's state changes and sends the own messages again.
     */
    public void untrackBackgroundPlayerStatus() {
        // Safe to call without an earlier track call and with no bound player; only the status
        // sync is skipped.
        Bus.getInstance().unregisterMessageHandler(ItemPlayer.ItemPlayerStatusChangeMessage.class, this);
        if (backgroundPlayer != null) {
            setStatus(backgroundPlayer.getStatus());
        }
        silenced = false;
    }
    
    @Override
    protected void sendMessage(ItemPlayerStatusChangeMessage um) {
        // While silenced, status messages come only from relaying the service's messages in
        // receiveMessage, so listeners never get two competing states.
        if (silenced) {
            Log.debug(TAG_LOG, "Silenced message " + um);
        } else {
            super.sendMessage(um);
        }
    }

    /**
     * Filter messages from the backgroundPlayer and bounce back those of our source.
     */
    @Override
    public void receiveMessage(BusMessage message) {
        if (silenced && (message instanceof ItemPlayerStatusChangeMessage)) {
            ItemPlayerStatusChangeMessage ipscm = (ItemPlayerStatusChangeMessage) message;
            
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Received ItemPlayerStatusChangeMessage, status: " + ipscm.getStatus());
            }
            // The bus also carries messages from other players and sources; only those for this
            // source plugin are relayed.
            if (sourcePlugin.equals(ipscm.getSourcePlugin())) {
                // throw to the upper layer only messages matching the source
                setStatus(ipscm.getStatus());
                // Status 0 from the service hides its notification.
                if (ipscm.getStatus() == 0) {
                    backgroundPlayer.hideNotification();
                }
            }
        }
    }

    @Override
    public boolean runOnSeparateThread() {
        // The background service does the playing, so these calls need no worker thread of their
        // own.
        return false;
    } 

    @Override
    public void next() {
        Log.trace(TAG_LOG, "next");
        // When every other track would be skipped, next and previous do nothing rather than moving
        // on.
        if (!isPlaybackLocked()) {
            super.next();
        }
    }
    
    @Override
    public void previous() {
        Log.trace(TAG_LOG, "previous");
        if (!isPlaybackLocked()) {
            super.previous();
        }
    }
    
    /**
     * Check whether the embedded player's playback, if any,
     * leaves no other tracks to be played.
    **/
    private boolean isPlaybackLocked() {
        boolean ret = false;
        
        // With no embedded playback there is nothing to check, so the call goes ahead unlocked.
        if (backgroundPlayer != null
                && backgroundPlayer.getEmbeddedPlayer() != null 
                && backgroundPlayer.getEmbeddedPlayer().getPlayback() != null) {
            if (isAllToBeSkipped()) {
            	Log.info(TAG_LOG, "Next/previous called, but no other tracks can be played. Doing nothing");
                ret = true;
            }
        } else {
            Log.info(TAG_LOG, "Next/previous called, but no background player linked. Carrying on anyway");
        }
        return ret;
    }

    @Override
    protected Playback.PlaybackMode getPlaybackMode() {
    	// Both the embedded player and its playback are checked for null before the mode is read.
    	return backgroundPlayer != null && backgroundPlayer.getEmbeddedPlayer() != null
                && backgroundPlayer.getEmbeddedPlayer().getPlayback() != null
        ? backgroundPlayer.getEmbeddedPlayer().getPlayback().getPlaybackMode()
        : Playback.PlaybackMode.UNDEFINED;
    }

}
