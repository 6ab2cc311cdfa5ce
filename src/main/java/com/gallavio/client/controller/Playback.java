package com.gallavio.client.controller;

import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.util.Log;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A playback is a script composed of locations of files, together with the
 * current position within it.
 */
public class Playback implements BusMessageHandler {

    private static final String TAG_LOG = Playback.class.getSimpleName();
            
    private PlaybackModeChangeListener playbackChangeListener;
    
    /**
     * Special value indicating an unknown position.
     */
    public final Position UNKNOWN_POSITION = new UnknownPosition();
    /**
     * Represents the clients position within the playback. Composed of the
     * item number and of the position of the media within the item.
     */
    private Position position = new Position(null, null);

    /**
     * The sequence of items the the client is intending to play.
     */
    private List<ItemLocation> script = new ArrayList<ItemLocation>();
    /**
     * Indicates the playback mode used to play the movie
     */
    private PlaybackMode playbackMode = PlaybackMode.UNDEFINED;

    /**
     * Each instance registers itself on the global bus when it is built. Call unregister() when
     * you are done with it, or the bus keeps a reference to it.
     */
    public Playback(){
        // register a bus message handler for the MetadataBusMessage
        // the playback object is interested to some updates of the metadata
        Bus.getInstance().registerMessageHandler(MetadataBusMessage.class, this);
    }

    public Playback(ItemLocation... elements) {
        this();
        for (ItemLocation i : elements) {
            this.script.add(i);
        }
    }

    /**
     * Sets the listener notified of playback mode changes
     */
    public void setOnPlaybackModeChangeListener(PlaybackModeChangeListener l){
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG , "setting playbackmodechangelistener to "+l);
        }
        this.playbackChangeListener = l;
    }
    
    /**
     * Returns the currently selected item.
     *
     * @return the currently selected item or NO_ITEM_LOCATION if currentItem
     *         is UNKNOWN_POSITION or the script is empty.
     */
    public ItemLocation getCurrentItemLocation() {
        ItemLocation res = null;
        if (position.isUnknown()) {
            res = ItemLocation.NO_ITEM_LOCATION;
        } else {
            if (script.isEmpty()) {
                res = ItemLocation.NO_ITEM_LOCATION;
            } else {
                // check if the current position is over the end of the playback
                if(position.getTrack() >= script.size()){
                    // reset to the first track
                    position = new Position(0);
                }
                res = script.get(position.getTrack());
            }
        }
        return res;
    }

    public Long getCurrentPositionWithinItem() {
        return position.getMilliseconds();
    }

    /**
     * Add an item location into the playback 
     * @param elements elements to be added
     */
    public void add(ItemLocation... elements) {
        for (ItemLocation i : elements) {
            this.script.add(i);
        }
    }

    public Position getPosition() {
        return position;
    }

    public void add(Collection<ItemLocation> itemLocations) {
        this.script.addAll(itemLocations);
    }

    /**
     * Only the upper bound is checked. Negative tracks and a null track are not rejected here.
     */
    public void moveTo(Position newPosition) {
        if(newPosition.getTrack() >= script.size())
            throw new IllegalArgumentException("Invalid position: "+newPosition+" script size is "+script.size() );
        this.position = newPosition;
    }

    /**
     * @return PlaybackMode used by the current playback object
     */
    public PlaybackMode getPlaybackMode() {
        return playbackMode;
    }

    /**
     * Set the playback mode for this playback object
     */
    public void setPlaybackMode(PlaybackMode mode) {
        this.playbackMode = mode;
        if(this.playbackChangeListener != null){
            this.playbackChangeListener.onPlaybackModeChange(this);
        }
    }

    /**
     * Its track is always null and setTrack is a no-op, so isUnknown() amounts to a null-track
     * check.
     */
    private class UnknownPosition extends Position {

        public UnknownPosition() {
           super(null, null);
        }

        @Override
        public Integer setTrack(int v) {
            // doesn't allow to set a track to the UNKNOWN_POSITION
            return null;
        }


    }

    /**
     * Find an item within the playback list. If the position is unknown or
     * the list is empty NO_ITEM_LOCATION is returned
     * @param p an object representing the position of the item to be retrived
     */
    public ItemLocation getItemAt(Position p) {
        // Out-of-range tracks wrap around. For example, with 3 items, track 4 becomes 1 and track
        // -1 becomes -1 % 3 = -1, then +3 = 2.
        int track;
        if (p.isUnknown()) {
            return ItemLocation.NO_ITEM_LOCATION;
        }

        if (script.size() == 0) {
            return ItemLocation.NO_ITEM_LOCATION;
        }
        track = p.getTrack();

        // the track may be out of range: wrap it around the list size
        track = track % script.size();

        if (track < 0) {
            track += script.size();
        }


        ItemLocation result = script.get(track);
        return result;
    }

    public class Position {

        /**
         * A null track marks the unknown position. The position field also starts with a null
         * track and null milliseconds.
         */
        private Integer track;
        private Long milliseconds;

        public Position(Integer track, Long milliseconds) {
            this.track = track;
            this.milliseconds = milliseconds;
        }

        public Position(int track) {
            this.track = track;
            this.milliseconds = 0L;
        }

        public Integer getTrack() {
            return track;
        }

        public Integer setTrack(int v) {
            this.track = v;
            return this.track;
        }

        public Long getMilliseconds() {
            return milliseconds;
        }

        public boolean isUnknown() {
            // Compares against null by reference, so any Position with a null track counts as
            // unknown, not only UNKNOWN_POSITION.
            return getTrack() == UNKNOWN_POSITION.getTrack();
        }

        @Override
        public String toString() {
            return "#" + track + " @ " + milliseconds + "ms";
        }

        /**
         * Get a position object which represent the next track
         * @return position object for the next track
         */
        public Position getNext(){
            // Wraps forward from the last track to 0, and backward from track 0 to size-1. isLast
            // uses >=, so a stale track past the end also wraps to 0.
            if(isUnknown()){
                return UNKNOWN_POSITION;
            }else if(isLast()){
                return new Position(0);
            }else{
                return new Position(track+1);
            }
        }

        /**
         * Get a position object which represent the previous track
         * @return position object for the previous track
         */
        public Position getPrevious(){
            if(isUnknown()){
                return UNKNOWN_POSITION;
            }else if(isFirst()){
                return new Position(script.size()-1);
            }else{
                return new Position(track-1);
            }

        }

        /**
         * Is this the first positiong within the playback
         * @return conditional value true/false
         */
        private boolean isFirst(){
            return track == 0;
        }

        /**
         * Is this the latest position withing the playback
         * @return conditional value true/false
         */
        private boolean isLast(){
            return track>=script.size()-1;
        }

        @Override
        public boolean equals(Object obj) {

            boolean result = true;
            // Two unknown positions are equal whatever their milliseconds. Otherwise both the
            // track and the milliseconds must match, with null equal only to null. hashCode is not
            // overridden to match.
            if(!(obj instanceof Position)){
                result = false;
            }else{
                Position that = (Position)obj;

                // first check if both of them are two UNKNOWN_POSITION
                boolean doBothRepresentUnknownPositions = (this.isUnknown() && that.isUnknown());
                if(!doBothRepresentUnknownPositions){

                    boolean sameTrack = false;
                    if(that.getTrack() != null) sameTrack = that.getTrack().equals(this.getTrack());
                    else sameTrack = (this.getTrack() == null);

                    boolean sameMilliseconds;
                    if(that.getMilliseconds() != null) sameMilliseconds = that.getMilliseconds().equals(this.getMilliseconds());
                    else sameMilliseconds = (this.getMilliseconds() == null);

                    if(!sameTrack || !sameMilliseconds) result = false;
                }
            }
            return result;
        }


    }

    /**
     * Return the position of the given item, or UNKNOWN_POSITION if the item
     * is not within the playback
     * @param id the id of the item
     * @param sourcePlugin the source the item belongs to
     */
    public Position getPositionOfItem(Long id, SourcePlugin sourcePlugin) {

        // Returns the first match by id and source. If the same item appears more than once, later
        // duplicates are never found.
        for (int track = 0; track < script.size(); track++) {
            ItemLocation il = script.get(track);
            if (id.equals(il.getId()) && sourcePlugin.equals(il.getSourcePlugin())) {
                return new Position(track);
            }
        }
        return UNKNOWN_POSITION;
    }

    public enum PlaybackMode {

        UNDEFINED,
        PENDING,
        LOCAL_ONLY,
        LOCAL_AND_REMOTE;
    };

    /**
     * @return number of items within the playback
     */
    public int size() {
        return script.size();
    }

    /**
     * Removes by index, using intValue so that List.remove(int) is called rather than
     * remove(Object). The current position is not adjusted; getCurrentItemLocation handles
     * overflow later.
     */
    public boolean removeItem(Long id, SourcePlugin sourcePlugin) {
        boolean result = false;
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG , "removeItem " + id + " in " + sourcePlugin.getTag());
        }
        Position itemPosition = getPositionOfItem(id, sourcePlugin);
        Integer track = itemPosition.getTrack();

        if (Log.isLoggable(Log.DEBUG)) {
            if (track == null) {
                Log.debug(TAG_LOG , "Item not found in this playback object");
            } else {
                Log.debug(TAG_LOG , "It's track #" + track);
            }
        }

        // remove the item only if it is listed within the playback
        if ( !itemPosition.isUnknown()) {
            if (track == null) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG , "Item cannot be removed form the list of item location");
                }
            } else {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG , "Removing item " + id);
                }
                if (script.remove(track.intValue()) != null) {
                    result = true;
                }
            }
        }
        return result;
    }

    public void unregister(){
        Bus.getInstance().unregisterMessageHandler(MetadataBusMessage.class, this);
    }
    
    public void receiveMessage(BusMessage message) {
        if(message instanceof MetadataBusMessage){
            MetadataBusMessage mbm = (MetadataBusMessage)message;
            
            // react to locations updates
            if (mbm.getAction() == MetadataBusMessage.ACTION_UPDATED) {
                Position itemPosition = getPositionOfItem((Long)mbm.getKey(), mbm.getSource());
                ItemLocation item = getItemAt(itemPosition);
                if (item != ItemLocation.NO_ITEM_LOCATION) {
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG , "Refreshing from DB the position of item " + item.getId());
                    }
                    item.refreshLocationsFromDB();
                }
            } else if (mbm.getAction() == MetadataBusMessage.ACTION_DELETED) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG , "Removing the deleted item " + mbm.getKey());
                }
                this.removeItem((Long)mbm.getKey(), mbm.getSource());
            }
        }
    }

    /**
     * Returns wheter or not this handler must be executed on a separate thread.
     * 
     * @return true if this handler must be executed on a separate thread otherwise false
     *         if run on the same thread of the bus.
     */
    public boolean runOnSeparateThread() {
        // Messages are handled on the bus thread, so script changes in this handler run on the
        // same thread as the bus.
        return false;
    }

    public ItemLocation [] getItemLocations(){
        return script.toArray(new ItemLocation[script.size()]);
    }

    /**
     * Count how many item are in a local state
     * @return number of locally available items
     */
    public int countLocalItems() {
        int res = 0;
        for (ItemLocation i: script) {
            if (i.getFullItem().isLocal()) {
                res++;
            }
        }
        return res;
    }

    public boolean hasAtLeastOneRemoteOnlyItem() {
        for (ItemLocation i: script) {
            if (i.getFullItem().isRemoteOnly()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasAtLeastOneLocalItem() {
        for (ItemLocation i: script) {
            if (i.getFullItem().isLocal()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares the sizes, the current item (by reference), the position within the item, and
        // each item's track. Long and Integer values are compared by value. Calling
        // getCurrentItemLocation may reset either object's position.
        boolean result = true;
        if(!super.equals(obj)){
            if(obj instanceof Playback){
                Playback that = (Playback)obj;
                if(this.size() != that.size())
                    result = false;
                else{
                    ItemLocation itemA = this.getCurrentItemLocation();
                    ItemLocation itemB = that.getCurrentItemLocation();
                    Long itemPositionA = this.getCurrentPositionWithinItem();
                    Long itemPositionB = that.getCurrentPositionWithinItem();
                    if(itemA != itemB || (itemPositionA == null ? itemPositionB != null : !itemPositionA.equals(itemPositionB))){
                        result = false;
                    }else{
                        for(ItemLocation item : this.script){
                            Position thisPosition = this.getPositionOfItem(item.getId(), item.getSourcePlugin());
                            Position thatPosition = that.getPositionOfItem(item.getId(), item.getSourcePlugin());
                            if( !thisPosition.getTrack().equals(thatPosition.getTrack()) ){
                                result = false;
                                break;
                            }
                        }
                    }
                }

            }else{
                result = false;
            }
        }
        return result;
    }

    

}
