/*
 * Tracks headset connection from the "state" extra and pauses playback when audio is becoming
 * noisy. The flag lives on this receiver instance and starts as disconnected, so it reflects only
 * broadcasts this instance has seen.
 */
package com.gallavio.android.source.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.util.Log;

public class MediaAudioBecomeNoisyIntentReceiver extends BroadcastReceiver {

    private static final String TAG_LOG = MediaAudioBecomeNoisyIntentReceiver.class.getSimpleName();

    private boolean headsetConnected;

    public MediaAudioBecomeNoisyIntentReceiver() {
        headsetConnected=false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        if(Log.isLoggable(Log.TRACE)) {
            Log.debug(TAG_LOG, "Received action intent: "+action);
        }

        // Update headset connected-disconnected status
        if(intent.hasExtra("state")) {
            if(headsetConnected && intent.getIntExtra("state", 0)==0){
                headsetConnected=false;
                if(Log.isLoggable(Log.TRACE)) {
                    Log.debug(TAG_LOG, "Received action intent headset disconnected");
                }
            }else if (!headsetConnected && intent.getIntExtra("state", 0)==1){
                headsetConnected=true;
                if(Log.isLoggable(Log.TRACE)) {
                    Log.debug(TAG_LOG, "Received action intent headset connected");
                }
            }
        }

        // On ACTION_AUDIO_BECOMING_NOISY, the item player of source 512 from the source plugin
        // manager is paused whatever the headset flag says.
        if(action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)){
            SourcePlugin source = AppInitializer.i(context).getSourcePluginManager().getSource(512);
            source.getItemPlayer().pause();
        }
    }

    public boolean isHeadsetConnected() {
        return headsetConnected;
    }
}
