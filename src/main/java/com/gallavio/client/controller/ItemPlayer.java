package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Log;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;

/**
 * ItemPlayer.java
 *
 * This class implements a generic item player.
 *
 */
public abstract class ItemPlayer {

    static public interface StatusChangeListener {
        void onStatusChange(int status);
    }
    
    /** Broken, means error */
    public static final int STATUS_BROKEN = 0;
    
    /** Idle, no track selected to be played */
    public static final int STATUS_IDLE = -2;

    /** Moving, on the way to another track */
    public static final int STATUS_MOVING = -1;
    
    /** Preparing to play, getting url, open a connection, etc. */
    public static final int STATUS_PREPARING = 1;

    /** Playing, obviously */
    public static final int STATUS_PLAYING = 2;

    private static final String TAG_LOG = ItemPlayer.class.getSimpleName();

    /**
     * Stays true until the first isEndOfPlaylist call after construction or after initPlayback.
     */
    private boolean isFirst = true;

    /** The playback this item player is supposed to handle */
    protected Playback playback;
    
    /** The source plugin this item player belongs to */
    protected SourcePlugin sourcePlugin;

    private Configuration configuration;

    /** The current status (PLAYING, IDLE, etc) */
    private int status;

    /**
     * Create an item player for the given source plugin.
     */
    public ItemPlayer(SourcePlugin sourcePlugin, int status, Configuration configuration) {
        this.sourcePlugin = sourcePlugin;
        this.configuration = configuration;
        this.status = status;
        this.isFirst = true;
    }

    public Playback getPlayback() {
        return playback;
    }

    public void setFirst(boolean isFirst) {
        this.isFirst = isFirst;
    }

    /**
     * A null playback, or the one already held, is ignored. A new playback replaces the current
     * one only if its current item is non-null and either there is no current item or the tuple
     * keys differ.
     */
    public void setPlayback(Playback playback) {
        if(playback != null) {
            if(!playback.equals(getPlayback())) {
                // Check, maybe it's the one we already have.
                ItemLocation currentItem = null;
                ItemLocation itemLocation = playback.getCurrentItemLocation();
                if (getPlayback() != null) {
                    currentItem = getPlayback().getCurrentItemLocation();
                }

                if (itemLocation != null && currentItem != null) {
                    if (itemLocation.getTuple().getKey() != currentItem.getTuple().getKey()) {
                        initPlayback(playback);
                    } else {
                        // We have just the same item, do nothing!!!
                    }
                } else {
                    if(itemLocation != null) {
                        // do not allow to set a playback with null item if I already have a valid one
                        initPlayback(playback);
                    }
                }
            }
        }
    }

    /**
     * The playback is moved first. Then the status is walked through its steps so that listeners
     * see each change.
     */
    public void seek(Playback.Position position, int direction) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "seek to " + position);
        }
        playback.moveTo(position);
        switch (getStatus()) {
        // Passing through MOVING gives listeners a MOVING notification even when starting from
        // IDLE. From MOVING only the final change to IDLE is sent, because equal statuses send
        // nothing.
        case STATUS_IDLE:
        case STATUS_MOVING:
            setStatus(STATUS_MOVING, direction);
            setStatus(STATUS_IDLE, direction);
            break;
        case STATUS_PREPARING:
            // Dropping to IDLE first makes a restart of preparation visible as two changes, rather
            // than a silent PREPARING to PREPARING.
            setStatus(STATUS_IDLE, direction);
            // falls through to prepare again
        case STATUS_BROKEN:
        case STATUS_PLAYING:
            setStatus(STATUS_PREPARING, direction);
            break;
        }
    }

    // Tells if the item player is in a status in which play is requested after pause
    public boolean isPlayRequested() {
    	return getStatus() == STATUS_PLAYING ||
    	       getStatus() == STATUS_PREPARING ;
    }
    
    public void previous() {
        move(-1);
    }

    public void next() {
        move(1);
    }

    public void jump(int step) {
        move(step);
    }

    /**
     * Jump to a specific item (including first item)
     * 
     * @param position
     */
    public void moveTo(int position) {
        // The target position is also passed as the direction.
        seek(playback.new Position(position), position);
    }

    public void reload(Playback.Position p) {
        // An out-of-range track restarts from track 0. The resulting track number is used as the
        // direction.
        if (p.getTrack() >= playback.size()) {
            p = playback.new Position(0);
        }
        seek(p, p.getTrack());
    }

    /**
     * Returns true only when id is 0 and at least one earlier call was made since the last reset.
     * The first call only clears isFirst. Example: ids 0, 1, 2, 0 give false, false, false, true.
     */
    public boolean isEndOfPlaylist(Integer id) {
        boolean isEnd = false;
        if (isFirst == true || id.intValue() != 0) {
            isFirst = false;
        } else if (id.intValue() == 0) {
            isEnd = true;
        }
        return isEnd;
    }
    
    protected void move(int value) {
        Playback.Position p = playback.getPosition();
        // An unknown position is treated as track 0 before the offset is applied.
        if (p.isUnknown()) {
            p = playback.new Position(0);
        }
        Playback.Position pn = computePosition(p, value);
        seek(pn, value);
        // NOTE: the superclass has no concept of autoplay, it's in the child
        // class that we'll execute the autoplay, if it's requested...
    }

    /**
     * Wraps in both directions. With 5 tracks, track 0 with offset -1 gives -1 % 5 = -1, corrected
     * to 4. Track 4 with offset 1 gives 0, and offset -7 from track 0 gives 3. Unknown positions
     * and empty playbacks are returned unchanged.
     */
    protected Playback.Position computePosition(Playback.Position position, int offset) {
        if (!position.isUnknown() && playback.size() != 0) {
            int track = (position.getTrack() + offset) % playback.size();
            if (track < 0) {
                track += playback.size();
            }
            position = playback.new Position(track);
        }
        return position;
    }

    /**
     * Switch to preparing status, should be called by external classes
     */
    public void prepareToPlay()
    {
        setStatus(STATUS_PREPARING);
    }

    /**
     * @return the actual status
     */
    public int getStatus() {
        return status;
    }

    /**
     * @return the current item location of the associated playback
     */
    public ItemLocation getCurrentItem() {
        return getPlayback() == null ? ItemLocation.NO_ITEM_LOCATION : getPlayback().getCurrentItemLocation();
    }

    /**
     * Set the status FROM the actual playing class. This is called by the child
     * class when the status changes (someone started playing, stopped, etc)
     * Here, if the status changed, a message is sent on the bus.
     *
     * @param newStatus
     * @param direction 
     */
    protected void setStatus(int newStatus, int direction) {
        String tagLog = this.getClass().getSimpleName();
        int oldStatus = getStatus();

        if (newStatus == STATUS_BROKEN) {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(tagLog, "setStatus " + newStatus + " (entering BROKEN status)");
            }
        } else if (oldStatus == STATUS_BROKEN) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(tagLog, "setStatus " + newStatus + " (recovering from BROKEN status)");
            }
        } else {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(tagLog, "setStatus " + newStatus);
            }
        }

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(tagLog,"Status: internal=" + status + ", tracked=" + oldStatus + ", new=" + newStatus);
        }

        // The status is stored before the message goes out, so handlers that call getStatus see
        // the new value.
        status = newStatus;
        
        //Compare status with old, in order to send notification only when it's changed
        if (oldStatus != newStatus) {
            // Notify the listeners
            ItemPlayerStatusChangeMessage message = new ItemPlayerStatusChangeMessage(sourcePlugin, oldStatus, newStatus, direction);
            
            sendMessage(message); 
        }
    }
    
    protected void setStatus(int newStatus) {
        this.setStatus(newStatus, 0);
    }

    protected void sendMessage(ItemPlayerStatusChangeMessage um) {
        Bus.getInstance().sendMessage(um);
    }
 
    /**
     * This is a non-static inner class, so each message keeps a reference to the player that
     * created it.
     */
    public class ItemPlayerStatusChangeMessage extends BusMessage {
        private SourcePlugin sourcePlugin;
        private int status = STATUS_BROKEN;
        private int previousStatus = STATUS_BROKEN;    
        private int direction;
        
        public ItemPlayerStatusChangeMessage(SourcePlugin sourcePlugin, int oldStatus, int newStatus, int direction) {
            setPreviousStatus(oldStatus);
            setStatus(newStatus);
            setDirection(direction);
            // A null plugin is logged and stays null in the message.
            if (sourcePlugin == null) {
                Log.error(ItemPlayer.TAG_LOG, "Creating generic ItemPlayerStatusChangeMessage without a reference to any sourcePlugin");
            } else {
                setSourcePlugin(sourcePlugin);
            }
        }

        private void setPreviousStatus(int status) {
            this.previousStatus = status;
        }

        public int getPreviousStatus() {
            return previousStatus;
        }
        
        private void setStatus(int status) {
            this.status = status; 
        }
        
        public int getStatus() {
            return status;
        }

        public void setSourcePlugin(SourcePlugin sourcePlugin) {
            this.sourcePlugin = sourcePlugin;
        }
        
        public SourcePlugin getSourcePlugin() {
            return sourcePlugin;
        }
        
        public int getDirection() {
            return direction;
        }
        
        public void setDirection(int direction) {
            this.direction = direction;
        }
        
        public String toString() {
            return getPreviousStatus() + " --> " + getStatus() + " for " + sourcePlugin.getTag() + " & direction: " + direction;
        }
    }
    
    ///////////////// BEGIN INTERFACE    
    public abstract void replay(); 
    public abstract boolean play(OpenItemScreen screen);
    public abstract boolean pause();
    /**
     * Pauses only if play was requested. The playback is dropped unless a subclass keeps it for
     * background use.
     */
    public void quit(OpenItemScreen screen) {
        if (isPlayRequested()) {
            pause();
        }
        if (!playbackNeededInBackground()) {
            playback = null;
        }
    };
    /**
     * Returns true if playback must be still valid when ItemPlayer is in background.
     * For example this is true when background audio player is active.
     */
    protected boolean playbackNeededInBackground() {
        return false;
    }
    public boolean attach(OpenItemScreen screen) {
        return false;
    }
    
    //////////////// END INTERFACE

    public boolean isAllToBeSkipped() {
        // Requires a playback to be set.
        return isToBeSkipped(getPlayback().getItemLocations());
    }

    /**
     * Returns true only if every item must be skipped. The first item that is not skipped returns
     * false. An empty argument list returns true.
     */
    public boolean isToBeSkipped(ItemLocation... items) {

        NetworkStatus networkStatus = PlatformFactory.createNetworkStatus();

        for (ItemLocation item: items) {
            // Skip item if all these conditions are true:
            //    - the file is remote only (not present in local)
            //    - the playback mode is local only
            //      or
            //      play is requested and no connection is available
            //      or
            //      play is requested, connection is on roaming and option is on
            //
            if (!item.getFullItem().isRemoteOnly()
                  || ( getPlaybackMode() != Playback.PlaybackMode.LOCAL_ONLY &&
                       ( !isPlayRequested() ||
                          (networkStatus.isConnected() && 
                          ( 2 != configuration.getRoamingSaverStatus() ||
                               !networkStatus.isDataConnectionOverNetworkRoaming()))))) {
                return false;
            }
        }
        return true;
    }
    
    protected Playback.PlaybackMode getPlaybackMode() {
        return getPlayback().getPlaybackMode();
    }
    
    /**
     * Initialize the playback.
     *
     * @param playback
     */
    private void initPlayback(Playback playback) {
    	// The old playback is unregistered, and pause runs before the field is replaced, so pause
    	// still acts on the old playback.
    	if(getPlayback() != null) {
    		getPlayback().unregister();
    	}
    	isFirst = true;
    	pause();
        this.playback = playback;
    }
}
