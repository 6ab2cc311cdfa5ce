/*
 * Asks the user, before playback starts, whether to play every track of the current playback or
 * only the ones stored on the device, and stores the answer as the playback's mode. onCreate gets
 * the source plugin, its item player and that player's Playback, fills the ${N} placeholders in
 * the button labels with counts from the Playback, and hides the local-only button when no item is
 * local. onClick and onBackPressed then write a PlaybackMode onto the same Playback that onCreate
 * read. Every button click closes the activity, and the Screen methods identify this activity to
 * the display side.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.gallavio.android.AppInitializer;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.controller.Playback;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;

/**
 * Displays a question to the user asking if the she wants to listen
 * the remote track or the local one (if there is one)
 */
public class TrackPlaybackQuestion extends BasicActivity implements Screen, View.OnClickListener {
    
    private static final String TAG_LOG = TrackPlaybackQuestion.class.getSimpleName();
    
    /**
     * These three fields are set once in onCreate and read later by the click and back handlers,
     * so those handlers rely on onCreate having run.
     */
    private SourcePlugin sourcePlugin;
    private ItemPlayer player;
    private DisplayManager dm;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        AppInitializer ai = AppInitializer.i(this);
        this.dm = ai.getDisplayManager();
        this.sourcePlugin = ai.getSourcePluginManager().getSource(512);
        this.player = sourcePlugin.getItemPlayer();
        Playback playback = player.getPlayback();
        // The returned size fills the play-all label below.
        String totalTracksCount = String.valueOf(playback.size());
        
        // The layout has to be set before the findViewById calls below, or they return null.
        setContentView(R.layout.acttrackplaybackquestion);
        
        Button btnPlayAll = (Button)findViewById(R.id.btnPlayAll);
        Button btnPlayLocalOnly = (Button)findViewById(R.id.btnPlayLocalOnly);
        
        // Each label is read from the layout and its ${N} placeholder is replaced, so with 12
        // items in the playback ${N} becomes 12.
        String message = btnPlayAll.getText().toString().replace("${N}", totalTracksCount);
        btnPlayAll.setText(message);
        
        // countLocalItems is only called when the local-only label holds the placeholder;
        // otherwise that label keeps its layout text.
        if (btnPlayLocalOnly.getText().toString().contains("${N}")) {
            int localTracksCount = playback.countLocalItems();
            String btnPlayLocalOnlyMessage = btnPlayLocalOnly.getText().toString();
            btnPlayLocalOnlyMessage = btnPlayLocalOnlyMessage.replace("${N}", String.valueOf(localTracksCount));
            btnPlayLocalOnly.setText(btnPlayLocalOnlyMessage);
        }
        
        // The local-only choice is offered only when at least one item is local, and both branches
        // set visibility explicitly.
        if (!playback.hasAtLeastOneLocalItem()) {
            findViewById(R.id.btnPlayLocalOnly).setVisibility(View.GONE);
        } else {
            findViewById(R.id.btnPlayLocalOnly).setVisibility(View.VISIBLE);
        }
        
        ((Button)findViewById(R.id.btnPlayAll)).setOnClickListener(this);
        ((Button)findViewById(R.id.btnPlayLocalOnly)).setOnClickListener(this);
        ((Button)findViewById(R.id.btnPlayNothing)).setOnClickListener(this);
    }
    
    /**
     * Returns the activity itself as the screen object.
     */
    public Object getUiScreen() {
        return this;
    }

    /**
     * The Controller identifies this screen by this id.
     */
    public int getScreenId() {
        return Controller.TRACK_PLAYBACK_QUESTION_SCREEN_ID;
    }

    // -------------------------------------------- Activity's listeners methods
    
    public void onClick(View theButton) {
        
        // Only the three buttons registered in onCreate send clicks here, and each case sets a
        // mode on the player's current Playback.
        switch (theButton.getId()) {
            case R.id.btnPlayAll: {
                player.getPlayback().setPlaybackMode(Playback.PlaybackMode.LOCAL_AND_REMOTE);
                break;
            }
            case R.id.btnPlayLocalOnly: {
                player.getPlayback().setPlaybackMode(Playback.PlaybackMode.LOCAL_ONLY);
                break;
            }
            // Declining leaves the mode UNDEFINED and opens screen OPEN_ITEM_SCREEN_ID for the
            // source instead of starting playback.
            case R.id.btnPlayNothing: {
                player.getPlayback().setPlaybackMode(Playback.PlaybackMode.UNDEFINED);
                openCorrectTrack();
                break;
            }
        }
                
        // Runs after every case, including after openCorrectTrack when the user declines, so the
        // question closes whichever way the user answers.
        finish();
    }
    
    /**
     * Shows the open-item screen for this source only if the source still has a player and that
     * player has a playback; otherwise it does nothing.
     */
    private void openCorrectTrack() {
        ItemPlayer musicPlayer = sourcePlugin.getItemPlayer();
        if(musicPlayer == null || musicPlayer.getPlayback() == null){
            return;
        }
        dm.showScreen(Controller.OPEN_ITEM_SCREEN_ID, sourcePlugin);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Let's set the mode as uninitialized since we didn't get what the user
        // wants to do
        player.getPlayback().setPlaybackMode(Playback.PlaybackMode.UNDEFINED);
    }
}
