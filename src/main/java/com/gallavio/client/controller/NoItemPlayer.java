package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.util.Log;

/**
 * Empty ItemPlayer that is used to handle the case when an attempt to play
 * a not existing item is done
 *
 */
public class NoItemPlayer extends ItemPlayer {

    protected static final String TAG_LOG = NoItemPlayer.class.getSimpleName();

    public NoItemPlayer(SourcePlugin sourcePlugin, Configuration configuration) {
        // Built with status STATUS_IDLE and always drops back to it, except play, which reports
        // STATUS_BROKEN.
        super(sourcePlugin, ItemPlayer.STATUS_IDLE, configuration);
    }

    public void seek(Playback.Position position, int deviation) {
        super.seek(position, deviation);
        setStatus(ItemPlayer.STATUS_IDLE, deviation);
    }

    public boolean play(OpenItemScreen viewerScreen) {
        Log.error(TAG_LOG, "This dummy player cannot play");
        
        // there is not way to play an item, therefore the player moves to
        // the reproduction status right away
        setStatus(ItemPlayer.STATUS_BROKEN);

        // for the same reason, we return true here
        return true;
    }

    public boolean pause() {
        setStatus(ItemPlayer.STATUS_IDLE);
        return false;
    }

    public void replay() {
        setStatus(ItemPlayer.STATUS_IDLE);
    }

}
