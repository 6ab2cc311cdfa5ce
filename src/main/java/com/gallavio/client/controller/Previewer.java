package com.gallavio.client.controller;

import com.gallavio.client.source.Label;
import com.gallavio.client.source.MediaSetView;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.util.Log;

/**
 * Work as GUI facade to open items in the open item screen
 */
public class Previewer {

    private static final String TAG_LOG = Previewer.class.getSimpleName();
    private SourcePlugin sourcePlugin;
    private Controller controller;
    private DisplayManager displayManager;

    /**
     * The display manager is fetched once, here, from the controller.
     */
    public Previewer(SourcePlugin sp, Controller c) {
        this.sourcePlugin = sp;
        this.controller = c;
        this.displayManager = controller.getDisplayManager();
    }

    /**
     * Show or switch to an item located within a list
     * @param itemId is the id of the item to be open within the open item
     *               screen.
     * @param mediaSetView the list of items to which the selected item belongs
     */
    public void open(Long itemId, MediaSetView mediaSetView) {
        open(itemId, mediaSetView, null);
    }

    /**
     * Show or switch to an item located within a list
     * @param itemId is the id of the item to be open within the open item
     *               screen.
     * @param mediaSetView the list of items to which the selected item belongs
     * @param labelFilter use only items belonging to this label
     */
    public void open(Long itemId, MediaSetView mediaSetView, Label labelFilter) {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG , "Opening item with id: " + itemId);
        }

        // create an item list wrapping the media set
        int mediaSetSize = mediaSetView.getCount();
        Long [] mediaSet = new Long[mediaSetSize];
        for(int i=0; i<mediaSetSize; i++){
            mediaSet[i] = mediaSetView.getItemAt(i);
        }

        // Any failure to open the screen is logged and swallowed. setChildShown runs only when
        // showing the screen succeeds.
        try {
            displayManager.showOpenItemScreen(sourcePlugin, itemId, mediaSet, labelFilter);
            controller.getMainScreenController().setChildShown();
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot show open item screen", e);
        }
    }

}
