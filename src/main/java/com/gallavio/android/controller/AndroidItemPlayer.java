/*
 * Plays the current item of the inherited playback by handing it to an external Android app
 * through an ACTION_VIEW intent. play(OpenItemScreen) builds a callback that shows a localized "no
 * player" dialog and passes it to play(Context, Runnable). That method resets an unknown position
 * to 0 and rejects items that isToBeSkipped marks. Otherwise it reads the path, MIME type and
 * locality of the current item and calls the protected play. The protected play turns the path
 * into a Uri through preparePlay and starts the activity. The player only tracks status, since the
 * external app does the actual playback.
 */
package com.gallavio.android.controller;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FilterableItemPlayer;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.File;

public class AndroidItemPlayer extends FilterableItemPlayer {

    private static final String TAG_LOG = AndroidItemPlayer.class.getSimpleName();

    protected Customization customization;
    protected Localization localization;
    protected DisplayManager displayManager;

    public AndroidItemPlayer(Controller controller,
                          SourcePlugin sourcePlugin,
                          int initialStatus) {

        // The customization, localization and display manager are taken from the controller once
        // here and kept for the player's lifetime.
        super(sourcePlugin, initialStatus, controller.getConfiguration());

        this.customization = controller.getCustomization();
        this.localization = controller.getLocalization();
        this.displayManager = controller.getDisplayManager();

    }
    
    
    /**
     * Initialize internal data and perform various checks before attempting to 
     * play the file.
     *
     * @return the Uri valid to start the activity to play the item
     */
    protected Uri preparePlay(String playablePath, String mime) {

        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Playing " + mime + " at " + playablePath);
        }

        Uri ret;

        // Switch to HTTP when streaming over HTTPS is not supported
        if ( playablePath.startsWith("https:") && customization.isStreamingOverHttpOnly()) {
            Log.info(TAG_LOG, "Cannot stream over HTTPS, switching to HTTP");
            ret = Uri.parse(playablePath.replaceFirst("https:", "http:"));
        } else {

            if (playablePath.matches("[a-z]+:.*")) {
                ret = Uri.parse(playablePath);
            } else {
                ret = Uri.fromFile(new File(playablePath));
            }
        }
        return ret;
    }
    
   
    /**
     * Only updates the status; the playback itself is handled by the external player.
     */
    @Override
    public boolean pause() {
        setStatus(ItemPlayer.STATUS_IDLE);
        return false;
    }

    /**
     * Play the item 
     */
    @Override
    public boolean play(final OpenItemScreen screen) {
        if (screen != null) {
            // The screen's UI object must be an Android Context (an Activity) for this cast to
            // succeed.
            Context context = (Context) screen.getUiScreen();
            Runnable itemNotPlayable = new Runnable() {
                           public void run() {
                               String message;
                               // The callback reads the current item when it runs, not when it is
                               // created. Any path beginning with "http", https included, gets the
                               // remote message.
                               if (playback.getCurrentItemLocation().getFullItem().getPlayablePath().startsWith("http")) {
                                   message = localization.getLanguageWithNumber("open_item_no_player_remote", sourcePlugin.getTag(), 1);
                               } else {
                                   message = localization.getLanguageWithNumber("open_item_no_player_local", sourcePlugin.getTag(), 1);
                               }
                               displayManager.showOkDialog(screen, message, localization.getLanguage("dialog_ok"));
                           }
                       };
            return play(context, itemNotPlayable);
        } else {
            Log.error(TAG_LOG, "No screen, no play");
            return false;
        }
    }

    /**
     * Play the item 
     */
    public boolean play(Context context, Runnable itemNotPlayable) {

        // Stays false for a skipped item, so callers can tell that nothing was launched.
        boolean ret = false;
                
        // If the position is not known we have to start from the beginning 
        if (playback.getPosition().isUnknown()) {
            playback.moveTo(playback.new Position(0));
        }

        // A skipped item reports itself as unplayable, is paused and then gets status
        // STATUS_BROKEN, and the method returns false.
        if (isToBeSkipped(getCurrentItem())) {
            Log.error(TAG_LOG, "This item cannot be played according to the current configuration");
            if(itemNotPlayable!=null) {
                itemNotPlayable.run();
            }
            // The order matters here: pause sets STATUS_IDLE, and the next line then overwrites
            // it, so STATUS_BROKEN is the final status.
            pause();
            setStatus(ItemPlayer.STATUS_BROKEN);
        } else {
            String playablePath = playback.getCurrentItemLocation().getFullItem().getPlayablePath();
            String mime = playback.getCurrentItemLocation().getFullItem().getOrInferMimeType();
            boolean isLocal = playback.getCurrentItemLocation().getFullItem().isLocal();
            ret = play(playablePath, mime, context, itemNotPlayable, isLocal);
        }
        return ret;
    }

    protected boolean play(String playablePath,
                           String mime,
                           Context context,
                           Runnable itemNotPlayable,
                           boolean isLocal) {
        boolean ret = true;

        // preparePlay also logs the request and may switch an https path to http, depending on
        // customization.
        Uri uri = preparePlay(playablePath, mime);

        Intent intent = new Intent(Intent.ACTION_VIEW);

        // When no MIME type is known, only the data Uri is set, and Android picks the app from the
        // Uri alone.
        if (StringUtil.isNotNullNorEmpty(mime)) {
            intent.setDataAndType(uri, mime);
        } else {
            intent.setData(uri);
        }
        // Grant the player a temporary read permission on the Uri
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Fails if no player is available on the phone
        try{
            // Catching Throwable covers a missing player as well as any other launch failure. A
            // true result only means the activity was started, not that playback worked.
            context.startActivity(intent);
        }catch (Throwable t) {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Not able to play item", t);
            }
            if (itemNotPlayable != null) {
                itemNotPlayable.run();
            }
            ret = false;
        }
        return ret;
    }

    public DisplayManager getDisplayManager() {
        return this.displayManager;
    }
    
    /**
     * Left empty on purpose: replaying is up to the external player.
     */
    @Override
    public void replay() {
        
    }
}
