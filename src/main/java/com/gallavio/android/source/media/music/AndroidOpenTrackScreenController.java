/*
 * Controls opening a music track on Android. It names AndroidOpenTrackScreen as the screen class
 * and gives every file extension the same generic track icon. As a BusMessageHandler, each
 * instance is registered for connectivity change messages when it is built.
 */
package com.gallavio.android.source.media.music;

import com.gallavio.android.activities.AndroidOpenTrackScreen;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.OpenTrackScreenController;
import com.gallavio.client.source.ConnectivityChangeMessage;
import com.gallavio.client.ui.Box;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessageHandler;

public class AndroidOpenTrackScreenController extends OpenTrackScreenController implements BusMessageHandler {

    /**
     * A single Box for the drawable is created for the class and is shared by all instances and by
     * every call to getImageForExtension.
     */
    private static final Box GENERIC_TRACK_ICON = new Box(R.drawable.common_imgmusic_thumb_notext);

    public AndroidOpenTrackScreenController() {
    	// Registers this instance for connectivity messages as soon as it is constructed.
    	Bus.getInstance().registerMessageHandler(ConnectivityChangeMessage.class, this);
    }
    
    @Override
    public Class<? extends OpenItemScreen> getOpenItemScreenClass() {
        return AndroidOpenTrackScreen.class;
    }

    protected Box getImageForExtension(String extension) {
        // All tracks use the same generic icon
        return GENERIC_TRACK_ICON;
    }
}
