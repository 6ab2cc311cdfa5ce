package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.util.Log;

/**
 * This extension of the ItemPlayer skips the items that must not be played
 * when computing relative positions.
 */
public abstract class FilterableItemPlayer extends ItemPlayer {

    private static final String TAG_LOG = FilterableItemPlayer.class.getSimpleName();
    
    public FilterableItemPlayer(SourcePlugin sourcePlugin, int initialStatus, Configuration configuration) {
        super(sourcePlugin, initialStatus, configuration);
    }

    /**
     * Computes the position relative to the currently selected position.
     * This is used to determine the position of the item to be played when user presses "Play previous"
     * or "Play next" of the player.
     * @param p
     * @param offset
     * @return
     */
    protected Playback.Position computePosition(Playback.Position p, int offset) {
        // An unknown position is returned unchanged, with no stepping.
        if(p.isUnknown()) {
            return p;
        }
        // Only the sign of offset is used as the step; its absolute value is how many playable
        // items must be passed.
        int step = (offset < 0) ? -1 : 1;
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Compute position: start position is " + p.getTrack() + ", offset is "
                    + offset + ", step is " + step);
        }
        int found = 0;
        // Start from the current position
        Playback.Position current = playback.new Position(p.getTrack().intValue());
        // Step to the correct position. Skipped items are not counted,
        // every other item counts as one step of the offset
        while(found != Math.abs(offset)) {
            current = super.computePosition(current, step);
            if(Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Compute position for " + sourcePlugin.getLabel() + ": after step new position is "
                        + current.getTrack());
            }
            // If the retrieved item must be skipped, let's go to the next one
            if(!isToBeSkipped(playback.getItemAt(current))) {
                // We found a new not skipped item.
                found++;
            }
            
            // This item has to be skipped and we are in the original position:
            // step one more time and stop
            if(current.getTrack().equals(p.getTrack()) && found == 0) {
                // let's step one more position
                current = super.computePosition(current, step);
                // Furthermore, there's no item that can be considered as candidate
                // so we can't even think for a new tuple.
                break;
            }
        }
        Log.trace(TAG_LOG, "Compute position: returning " + current.getTrack());
        return current;
    }

}
