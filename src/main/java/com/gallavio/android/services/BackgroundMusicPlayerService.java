/*
 * Runs music playback as an Android service that keeps going after the player screen closes,
 * around one static EmbeddedMediaPlayer shared by every instance of the service. Bound clients get
 * the service through LocalBinder, call setUp or prepareToPlayMusic to create the player and load
 * a Playback, then call playMusic. playMusic asks for audio focus and then either plays the
 * current item, posting a status bar notification, or first asks the track playback question
 * through a PENDING playback mode that onPlaybackModeChange answers. A phone call listener and an
 * audio focus listener pause playback and share wasPlaying to decide whether to resume. stop()
 * sets a static flag that onDestroy reads to stop the player and clear the notification.
 */
package com.gallavio.android.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.android.activities.AndroidOpenTrackScreen;
import com.gallavio.android.source.media.MediaAudioBecomeNoisyIntentReceiver;
import com.gallavio.android.source.media.music.EmbeddedMediaPlayer;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemLocation;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.controller.Playback;
import com.gallavio.client.controller.PlaybackModeChangeListener;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.platform.util.AndroidMediaUtils;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

/**
 * Plays music in background as a service, also if the player screen is
 * closed.
 *
 */
public class BackgroundMusicPlayerService extends Service
    implements MediaPlayer.OnCompletionListener, PlaybackModeChangeListener {

    private static final String TAG_LOG = BackgroundMusicPlayerService.class.getSimpleName();

    // The embedded media player instance
    private static EmbeddedMediaPlayer embeddedPlayer = null;
    
    /**
     * Set by every setUp call and read by isTrackPlaybackQuestionNeeded for configuration and
     * customization values, so setUp must run before playMusic can reach that check.
     */
    private static Controller controller = null;
    
    // The local binder for this service
    private final LocalBinder binder = new LocalBinder();

    /**
     * Registered twice in onCreate, once per intent action; the single unregisterReceiver call in
     * onDestroy removes both registrations. The call handler also reads its headset state.
     */
    private MediaAudioBecomeNoisyIntentReceiver audioBecomingNoisyReceiver;
    private AudioManager audioManager;
    private PhoneStateListener phoneStateListener;
    /**
     * Last call state seen by the phone listener; the initial 0 equals
     * TelephonyManager.CALL_STATE_IDLE.
     */
    private int previousState = 0;
    /**
     * Set to true only by the call handler when it pauses playback; read and cleared when the call
     * ends or when audio focus comes back.
     */
    private boolean wasPlaying = false;
    /**
     * Headset state saved at each call state change, so the idle branch can tell whether the
     * headset was plugged or unplugged during the call.
     */
    private boolean lastStateOfHeadset = false;
    
 
    // Id of the music player notification shown in the status bar.
    private static final int NOTIFICATION_ID = 6987552;


    /**
     * Guards stopPending. A stop requested through stop() marks the stop as
     * pending; the player is then stopped for good and the notification
     * removed when the service gets destroyed.
     */
    private static final Object stopLock = new Object();
    /**
     * Static so that the static stop() can set it before the service instance is destroyed; it is
     * read and reset only under stopLock.
     */
    private static boolean stopPending = false;
    
    /**
     * Every loss of focus pauses playback; only a full loss also abandons focus, after which this
     * listener gets no further focus callbacks until playMusic asks for focus again.
     */
    private AudioManager.OnAudioFocusChangeListener focusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
        	if (Log.isLoggable(Log.TRACE)) {
        		Log.trace(TAG_LOG, "Audio focus change: " + focusChange);
        	}
            // Ducking is not used: a loss that allows ducking pauses playback in the same way as a
            // transient loss.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                pauseMusic();    
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                pauseMusic();
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                audioManager.abandonAudioFocus(focusChangeListener);
                pauseMusic();                                
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            	// wasPlaying is cleared once used, so a later focus gain does not resume playback.
            	if (wasPlaying) {
            		wasPlaying = false;
            		playMusic();
            	}
            }
        }
      };    
    
    /**
     * Sets up the audio manager, the noisy/headset receiver and the call listener; playMusic later
     * depends on audioManager being set here.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.trace(TAG_LOG, "onCreate");
              
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioBecomingNoisyReceiver = new MediaAudioBecomeNoisyIntentReceiver();
        
        // The same receiver is registered under two filters so it gets both the becoming-noisy
        // broadcast and headset plug changes.
        registerReceiver(audioBecomingNoisyReceiver,
                new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        
        registerReceiver(audioBecomingNoisyReceiver,
                new IntentFilter(Intent.ACTION_HEADSET_PLUG));
                
        registerCallHandler();
        
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	Log.trace(TAG_LOG, "onDestroy");
    	// Releases everything registered in onCreate or by playMusic; audio focus is given up even
    	// when no stop is pending.
    	unregisterReceiver(audioBecomingNoisyReceiver);
    	unregisterCallHandler();
    	unregisterAudioFocusChangeListener();
    	
        // Shares stopLock with stop(), so a stop requested just before destruction is seen here.
        synchronized (stopLock) {
            if (stopPending) {
                if (embeddedPlayer != null) {
                    // The player is stopped for good only on a requested stop; otherwise the
                    // static player outlives this service instance and a later instance reuses it.
                    embeddedPlayer.stopForGood();
                }
                // Removes the foreground state together with its notification, then cancels the
                // player notification by id in case it was posted outside the foreground state.
                stopForeground(true);
                hideNotification();
                stopPending = false;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.trace(TAG_LOG, "onBind");
        return binder;
    }

    /**
     * The listener reacts only to call state changes and remembers in wasPlaying whether playback
     * was paused because of the call.
     */
    private void registerCallHandler() {
    	phoneStateListener = new PhoneStateListener() {
    	    @Override
    	    public void onCallStateChanged(int state, String incomingNumber) {
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "onCallStateChanged: ");
                }
    	        switch (state) {
    	        case TelephonyManager.CALL_STATE_IDLE:
                    if (Log.isLoggable(Log.TRACE)) {
                        Log.trace(TAG_LOG, "isIdle");
                    }
                    /*
                     * Resume after a call ended, but only if the headset
                     * state did not change in the meantime
                     */
                    if ((previousState == TelephonyManager.CALL_STATE_OFFHOOK) &&
                    		(lastStateOfHeadset == audioBecomingNoisyReceiver.isHeadsetConnected())) {
                    	// wasPlaying becomes the inverse of playMusic's result, so it stays true
                    	// if playback could not restart, for example because audio focus was
                    	// denied, and a later focus gain can still resume. For example: playing, a
                    	// call rings, so status is 2, playback pauses and wasPlaying=true; the
                    	// call is answered (OFFHOOK keeps wasPlaying because the previous state
                    	// was RINGING); the call ends with the same headset state, so playMusic
                    	// runs.
                    	if (wasPlaying) {
                    		wasPlaying = !playMusic();
                    	}
                    }
                    /*
                     * Resume after a call that rang but was not answered
                     */
                    if (previousState == TelephonyManager.CALL_STATE_RINGING) {
	                   	// A ringing call that ends without being answered resumes playback
	                   	// whatever the headset state, because the headset check only applies after
	                   	// OFFHOOK.
	                   	if (wasPlaying) {
	                    	wasPlaying = !playMusic();
 	                	}
                    }
                    // Recorded after the resume checks above, so those checks compare against the
                    // state saved at the previous transition.
                    lastStateOfHeadset = audioBecomingNoisyReceiver.isHeadsetConnected();
                    previousState = state;
                    break;
    	        case TelephonyManager.CALL_STATE_RINGING:
                    if (Log.isLoggable(Log.TRACE)) {
                        Log.trace(TAG_LOG, "isRinging");
                    }
                    // Only a player status of 2 counts as something to resume; for any other
                    // status, including -2 when no player exists, wasPlaying is cleared.
                    if (getStatus() == 2) {
                    	pauseMusic();
                    	wasPlaying = true;
                    } else {
                    	wasPlaying = false;
                    }
                    lastStateOfHeadset = audioBecomingNoisyReceiver.isHeadsetConnected();
                    previousState = state;
                    break;
    	        case TelephonyManager.CALL_STATE_OFFHOOK:
                    if (Log.isLoggable(Log.TRACE)) {
                        Log.trace(TAG_LOG, "isOffhook");
                    }
                    // An outgoing call goes straight from IDLE to OFFHOOK, so this is where
                    // playback is paused when no ringing came first.
                    if (getStatus() == 2) {
                    	pauseMusic();
                    	wasPlaying = true;
                     } else {
                      // when coming from ringing, keep what was recorded there
                      if (previousState != TelephonyManager.CALL_STATE_RINGING) {
                        	wasPlaying = false;
                           }
                        }
                    lastStateOfHeadset = audioBecomingNoisyReceiver.isHeadsetConnected();
                    previousState = state;
                    break;
    	        }
                // Passes the event to the base class after local handling.
                super.onCallStateChanged(state, incomingNumber);
    	    }
    	};  
    		
    	    // Listening is skipped when no telephony service is available; the listener object is
    	    // still created.
    	    TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    	    if (mgr != null) {
    	        mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    	    }		
    }
    
    private void unregisterCallHandler() {
	    TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
	    if (mgr != null) {
	        // LISTEN_NONE stops call state callbacks to the listener registered in onCreate.
	        mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
	    }	   	
    }
    
    /**
     * Public so that callers can give up audio focus without destroying the service; it does
     * nothing if onCreate has not set audioManager.
     */
    public void unregisterAudioFocusChangeListener() {
    	if (Log.isLoggable(Log.TRACE)) {
    		Log.trace(TAG_LOG, "Abandon audio focus");
    	}
    	if (audioManager != null) {
    		audioManager.abandonAudioFocus(focusChangeListener);
    	}
    }
        
    /**
     * Sets playback in embedded player.
     */
    public void setPlayback(Playback playback) {
    	if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Setting playback with " + playback.size()
                    + " tracks");
    	}
        // Needs embeddedPlayer to exist, so setUp must have run at least once.
        embeddedPlayer.setPlayback(playback);
    }

    /**
     * Setups embedded player, according to provided playback.
     *
     * @param controller
     * @param sourcePlugin
     * @param playback
     */
    public void setUp(Controller controller, SourcePlugin sourcePlugin,
            Playback playback) {
        Log.trace(TAG_LOG, "setUp");
        // The player is created only on the first call; later calls keep the first player with its
        // original controller and source plugin, but still replace the static controller and the
        // playback.
        if (embeddedPlayer == null) {
            embeddedPlayer =
                    new EmbeddedMediaPlayer(controller, sourcePlugin, this);
        }
        
        BackgroundMusicPlayerService.controller = controller;
	
        setPlayback(playback);
    }

    /**
     * Prepare music to playback. This stage is usefull for entities that
     * can pause before the playback.
     */
    public void prepareToPlayMusic(Controller controller,
            SourcePlugin sourcePlugin, Playback playback) {
        Log.trace(TAG_LOG, "prepareToPlayMusic");
    	setUp(controller, sourcePlugin, playback);

    	// Prepares the current item without starting it, so the player is ready when playMusic is
    	// called later.
    	embeddedPlayer.prepareToPlay();    	    	
    }

    /**
     * Starts playing music from the current playback location, once the
     * audio focus is granted.
     */
    public boolean playMusic() {
    	// Stays false when focus is denied, when there is no current item, or when the question is
    	// asked; it is true only when playback started or a remote refresh was launched.
    	boolean result = false;
        Log.trace(TAG_LOG, "playMusic");
        
        // Passing focusChangeListener here is what later sends focus losses and gains to that
        // listener.
        int ret = audioManager.requestAudioFocus(focusChangeListener, AudioManager.STREAM_MUSIC,
	    AudioManager.AUDIOFOCUS_GAIN);
        if (ret == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
        	if (Log.isLoggable(Log.TRACE)) {
        		Log.debug(TAG_LOG, "Audiofocus granted, start playback");	
        	}
        	// A playback with no current item location is logged and reported as not played.
        	if (embeddedPlayer.getCurrentItem() == ItemLocation.NO_ITEM_LOCATION) {
                Log.error(TAG_LOG,
                	"No current item location within embedded player's " +
                	"playback");        		
        	} else {
	            // Asking the question prepares the item but pauses it (which also hides the
	            // notification), sets the mode to PENDING and registers this service for mode
	            // changes, so onPlaybackModeChange starts playback once the user answers.
	            if (isTrackPlaybackQuestionNeeded()) {
	                embeddedPlayer.prepareToPlay();    	    	
	                pauseMusic();
	                // show question using playback mode change mechanism
	                embeddedPlayer.getPlayback().setPlaybackMode(
                        Playback.PlaybackMode.PENDING);
	                embeddedPlayer.getPlayback()
	                    .setOnPlaybackModeChangeListener(this);
                    // With a screen in the foreground the question is shown directly; otherwise a
                    // notification with the warning icon is posted so the user can open the app
                    // from it.
                    if (embeddedPlayer.getDisplayManager().isInForeground()) {
                        embeddedPlayer.getDisplayManager().showScreen(
                            Controller.TRACK_PLAYBACK_QUESTION_SCREEN_ID,
                            embeddedPlayer.getCurrentItem().getSourcePlugin());
                    } else {
                        showNotification(true);
                    }
	            } else {
	                final Context context = getApplicationContext();
	                // Passed to play as the action to run if the item cannot be played; here it
	                // does nothing.
	                final Runnable actionToTakeIfUnableToPlay = new Runnable() {
	                    public void run() {
	                        // no action needed
	                    }
	                };
	                // The notification is posted before play is called, and only when the item can
	                // be reached locally or over a connected network.
	                if (isItemPlayable()) {
	                    showNotification();
	                } else {
	                    hideNotification();                 
	                }
	                if (embeddedPlayer.getCurrentItem().getFullItem()
	                        .isRemoteOnly()) {
	                    Log.trace(TAG_LOG, "current item is remote, need to " +
	                            "refresh locations from server");
	                    // A remote-only item first refreshes its locations from the server, which
	                    // is network work, so it runs with play on a new thread and the caller is
	                    // not blocked.
	                    Thread t = new Thread() {
	                        @Override
	                        public void run() {
	                            embeddedPlayer.getCurrentItem()
	                                .refreshLocationsFromServer();
	                            embeddedPlayer.play(context, actionToTakeIfUnableToPlay);
	                        }
	                    };
	                    t.start();
	                    // return true optimistically, without waiting for
	                    // refresh to complete
	                    result = true;
	                } else {
	                	result = embeddedPlayer.play(context, actionToTakeIfUnableToPlay);
	                }
	            }
            }
        } else {
        	if (Log.isLoggable(Log.TRACE)) {
        		Log.debug(TAG_LOG, "Audiofocus not granted, deny playback");
        	}
        }
        return result;
    }

    /**
     * Remote items are skipped when the playback mode is local only.
     */
    public boolean shouldSkipTrack(ItemLocation itemLocation) {
        // True only for an item with no local copy while the playback mode is LOCAL_ONLY; under
        // any other mode nothing is skipped here.
        return !itemLocation.getFullItem().isLocal() && 
            (embeddedPlayer.getPlayback().getPlaybackMode()
                == Playback.PlaybackMode.LOCAL_ONLY);
    }
    
    /**
     * Determines if a track playback question needs to be asked or
     * not.
     */
    private boolean isTrackPlaybackQuestionNeeded() {
        // False without a network connection. Example: on mobile data, mode UNDEFINED, bandwidth
        // saver on and the playback holds a remote-only item, so the question is needed.
        boolean result = false;
        NetworkStatus networkStatus =
            PlatformFactory.createNetworkStatus();
        if (networkStatus.isConnected()) {
            boolean isWifiAvailable = networkStatus.isWiFiConnected();
            boolean isPlaybackModeDefined =
                !(embeddedPlayer.getPlayback().getPlaybackMode()
                    == Playback.PlaybackMode.UNDEFINED
                    || embeddedPlayer.getPlayback().getPlaybackMode()
                    == Playback.PlaybackMode.PENDING);
            boolean isBandwidthSaverEnabled = 
                controller.getConfiguration().isBandwidthSaverEnabled();
            // This option only matters when the bandwidth saver is off; it can turn the saver on
            // for this check alone when the current item is large.
            boolean isCheckBoxForLargeItemChecked =
                controller.getConfiguration().getBandidthSaverLargeItemCheckBoxStatus();
            
            if(!isBandwidthSaverEnabled) {
            	if(isCheckBoxForLargeItemChecked) {
		            Long itemId = embeddedPlayer.getCurrentItem().getId();
		            SourcePlugin sourcePlugin =
		                embeddedPlayer.getCurrentItem().getSourcePlugin();
		            Tuple currentItem = MediaMetadataUtils
		                    .retrieveItemTuple(itemId,
	                        sourcePlugin.getMetadataTable());
		            // Without a metadata row the size is unknown and the bandwidth saver stays off
		            // for this check.
		            if (currentItem != null) {
		            long currentItemSize = currentItem
		                .getLongField(currentItem.getColIndexOrThrow("size"));
		            long maxThreshold = controller.getCustomization().getMaxAllowedFileSizeThresholdForBWS();
		            // For example, size 50000000 against a threshold of 20000000 treats the saver
		            // as enabled, so a large item can still trigger the question while the saver
		            // setting is off.
		            if(currentItemSize > maxThreshold)
		            	isBandwidthSaverEnabled = true;
		            }
            	} 
            }
            
            // By De Morgan this is true only when all four hold: no Wi-Fi, the mode is UNDEFINED
            // or PENDING, the saver is (effectively) enabled, and at least one item is
            // remote-only.
            if (!(isWifiAvailable
                    || isPlaybackModeDefined
                    || !isBandwidthSaverEnabled
                    || !embeddedPlayer.getPlayback().hasAtLeastOneRemoteOnlyItem())) {
                result = true;
            }
        }
        return result;
    }    
    
    /**
     * Show the notification of music player, used for controlling music player
     * even when the app is closed or in background.
     *
     */
    public void showNotification() {
    	showNotification(false);
    }
    
    /**
     * Builds the notification from the current item's metadata row and posts it under
     * NOTIFICATION_ID, which replaces any earlier player notification; nothing is posted when the
     * row cannot be found.
     */
    public void showNotification(boolean questionNeeded) {

    	if (Log.isLoggable(Log.TRACE)) {
    		Log.debug(TAG_LOG, "Show the notification");
    	}

		Long id = embeddedPlayer.getCurrentItem().getId();
		SourcePlugin sourcePlugin =
		    embeddedPlayer.getCurrentItem().getSourcePlugin();
		Tuple 	tuple	=
				MediaMetadataUtils.retrieveItemTuple(
					id,
					sourcePlugin.getMetadataTable()
			    	);
		if(null!=tuple) {
			Notification notification = getNotification(id, sourcePlugin, tuple, questionNeeded);
			
			NotificationManager mNM =
			    (NotificationManager) this
			        .getSystemService(Context.NOTIFICATION_SERVICE);
			mNM.notify(NOTIFICATION_ID, notification);
		}        
    }

    /**
     * Same as the four-argument version with questionNeeded set to false.
     */
    protected Notification getNotification(Long itemId, SourcePlugin sourcePlugin,
            Tuple item) {
        return getNotification(itemId, sourcePlugin,
                item, false);
    }
    
    /**
     * Builds the back stack that the notification opens. Before API 11 only the main screen is
     * opened, carrying the item id and plugin id as extras; from API 11 the main screen is placed
     * under the single track screen, which gets the extras.
     */
    protected Notification getNotification(Long itemId, SourcePlugin sourcePlugin,
            Tuple item, boolean questionNeeded) {

        
        TaskStackBuilder stackBuilder = TaskStackBuilder.from(getApplicationContext());

        Intent mainScreenIntent = new Intent(getApplicationContext(),
                AndroidMainScreen.class);
        Intent singleTrackIntent = new Intent(getApplicationContext(),
                AndroidOpenTrackScreen.class);
        
        // Build.VERSION.SDK is the API level as a string, so it is parsed before comparing it with
        // 11.
        if (Integer.parseInt(Build.VERSION.SDK) < 11) {
            Log.info(TAG_LOG, "found pre-honeycomb os, notification will use main screen to jump to single track screen");
            mainScreenIntent.putExtra("id", itemId);
            mainScreenIntent.putExtra(
                    "SOURCE_PLUGIN_ID_PARAM", sourcePlugin
                    .getId());
            // Clear the current activities and make the main one top
            mainScreenIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            stackBuilder.addNextIntent(mainScreenIntent);

        } else {
            Log.info(TAG_LOG, "found honeycomb os or later, notification will build fake backstack to include main screen and single track screen");
            singleTrackIntent = new Intent(getApplicationContext(),
                    AndroidOpenTrackScreen.class);

            singleTrackIntent.putExtra("id", itemId);
            singleTrackIntent.putExtra(
                    "SOURCE_PLUGIN_ID_PARAM", sourcePlugin
                    .getId());
            // Clear the current activities and make the single track one top
            singleTrackIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            stackBuilder.addNextIntent(mainScreenIntent);
            stackBuilder.addNextIntent(singleTrackIntent);
        }

        String songTitle = getSongTitle(item);
        String trackDetails = getTrackDetails(item);
                
        AndroidMediaUtils mediaUtils =
        	(AndroidMediaUtils) PlatformFactory.createMediaUtils();
		// The cover is read from the current item's local path; the builders add it only when it
		// is not null.
		Bitmap audioCover = mediaUtils.getAudioCover(embeddedPlayer.getCurrentItem().getFullItem().getLocalPath());
		
		// The warning icon marks a notification that asks the playback question instead of showing
		// a playing track.
		int icon = questionNeeded ? R.drawable.notification_warning : R.drawable.opentrack_notification;
		
            // Request code 0 with FLAG_CANCEL_CURRENT cancels the previous PendingIntent, so the
            // extras always point to the current track; FLAG_IMMUTABLE keeps receivers from
            // filling in the intent.
            PendingIntent contentIntent = stackBuilder.getPendingIntent(0,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Notification notification =
            		buildNotificationWithNotificationBuilder(songTitle, trackDetails, 
							icon,
                            audioCover,
                            contentIntent);
            
            // This request cancels the PendingIntent made just above, so only the one created here
            // is still valid; it is the one passed to the returned notification.
            contentIntent = stackBuilder.getPendingIntent(0,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            notification =
            		buildNotificationWithBasicConstructor(songTitle, trackDetails, 
            				icon,
                 		    audioCover,
            				contentIntent);
            
            // This last assignment is what gets returned. It is built by NotificationCompat with
            // the PendingIntent from the back stack built above.
            notification =
        		buildNotificationWithNotificationBuilder(songTitle, trackDetails, 
        				icon,
        				audioCover,
        				contentIntent);
            return notification;
    }

/**
 * When the title is null the track details become the title; the notification is marked ongoing
 * and its ticker repeats the title, which may be null.
 */
protected Notification buildNotificationWithNotificationBuilder(String songTitle, String trackDetails, int smallIcon,
			Bitmap audioCover, 
			PendingIntent contentIntent) {
	NotificationCompat.Builder		mBuilder	= new NotificationCompat.Builder(this)
					.setSmallIcon(smallIcon);
			if(null!=songTitle) {
				mBuilder.setContentTitle(songTitle).setContentText(trackDetails);
			} else {
				mBuilder.setContentTitle(trackDetails);
			}
					if(null!=audioCover) {
						mBuilder.setLargeIcon(audioCover);
					}
					
					mBuilder.setOngoing(true);
					mBuilder.setContentIntent(contentIntent);
					mBuilder.setTicker(songTitle);	// Ticker is the tiny text after the small icon. Here I repeat the song title.
					
					Notification	notificationFromBuilder = mBuilder.getNotification();
	return notificationFromBuilder;
}

/**
 * Unlike the builder version, this sets the timestamp to now and always uses the title and details
 * as given; it adds the ongoing and no-clear flags on the raw flags field.
 */
protected Notification buildNotificationWithBasicConstructor(String songTitle, String trackDetails, int smallIcon,
		Bitmap audioCover, PendingIntent contentIntent) {
	Notification notification = new NotificationCompat.Builder(this).setSmallIcon(smallIcon)
			.setTicker(songTitle).setWhen(System.currentTimeMillis())
			.setContentTitle(songTitle).setContentText(trackDetails)
			.setContentIntent(contentIntent).getNotification();
	
	/*
	 * FLAG_NO_CLEAR keeps the user from clearing the notification that is
	 * needed for the music playback, also when all notifications are cleared.
	 */
	notification.flags |= Notification.FLAG_ONGOING_EVENT;
	notification.flags |= Notification.FLAG_NO_CLEAR;
	
	// The large icon field is set directly only from Honeycomb on.
	if(null!=audioCover && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		addLargeIcon(audioCover, notification);						
	}
	return notification;
}

	private void addLargeIcon(Bitmap audioCover, Notification notification) {
		notification.largeIcon = audioCover;
	}

    /**
     * Uses the track title, or the file name with its extension removed when the title is null or
     * empty. getColIndexOrThrow throws if the row has no such column.
     */
    protected String getSongTitle(Tuple item) {
            String songTitle = item.getStringFieldOrNullIfUndefined(item
                .getColIndexOrThrow("trackTitle"));
            if (StringUtil.isNullOrEmpty(songTitle)) {
                songTitle = StringUtil.removeExtensionFromFilename(
                    item.getStringFieldOrNullIfUndefined(item
                        .getColIndexOrThrow("name")));
            }
        return songTitle;
    }
    
    /**
     * Joins artist and album: artist "A" and album "B" give "A (B)", only album "B" gives "(B)",
     * and both missing give an empty string.
     */
    private String getTrackDetails(Tuple item) {
            String artistValue =
                item.getStringFieldOrNullIfUndefined(
                    item.getColIndexOrThrow(
                        "trackArtist"));
            if (artistValue == null) {
                artistValue = "";
            }
            String albumValue = item.getStringFieldOrNullIfUndefined(item
                    .getColIndexOrThrow("trackAlbum"));
            if (albumValue == null) {
                albumValue = "";
            }

        String trackDetails = albumValue;
            if (trackDetails.trim().length() > 0) {
                trackDetails = "(" + trackDetails + ")";
            }
            if (artistValue.trim().length() > 0) {
                trackDetails = artistValue.trim() + " " + trackDetails.trim();
            } else {
                trackDetails = trackDetails.trim();
            }
            return trackDetails;
    }

    /**
     * Hide the notification shown in status bar.
     */
    public void hideNotification() {

    	if (Log.isLoggable(Log.TRACE)) {
    		Log.debug(TAG_LOG, "Hide the notification");
    	}

        NotificationManager mNM =
            (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels by the same id used in showNotification, so it removes the player notification
        // whatever icon it had.
        mNM.cancel(NOTIFICATION_ID);
    }

    /**
     * Pauses the music currently playing.
     */
    public boolean pauseMusic() {
    	// The notification is hidden before the player check, so it is removed even when no player
    	// exists.
    	Log.trace(TAG_LOG, "pauseMusic");
        hideNotification();
        if (embeddedPlayer != null) {
            return embeddedPlayer.pause();
        }
        return false;
    }

    /**
     * Test if the current item is available:
     * in case it is remote only the test involves also network status.
     *
     * @return true if the item is accessible locally (in the local cache) or
     *  remotely (if the network is available).
     */
    public boolean isItemPlayable() {
        // Starts as true; it becomes false only when there is no player, or when the current item
        // is remote-only and the network is not connected.
        boolean result = true;
	if (Log.isLoggable(Log.TRACE)) {
		 Log.debug(TAG_LOG, "Checking if the item is avaiable to play."+
	        	"The critical aspect is the working network for remote items playback");	
	}

        if (this.embeddedPlayer != null) {
            if (embeddedPlayer.getCurrentItem().getFullItem().isRemoteOnly()) {
                NetworkStatus networkStatus = PlatformFactory.createNetworkStatus();
                if (networkStatus.isConnected()) {
                    // Remote item and network is available
                	if (Log.isLoggable(Log.TRACE)) {
                		Log.debug(TAG_LOG, "Playable from remote");		
                	}
                } else {
                    // remote item and network is not available
                	if (Log.isLoggable(Log.TRACE)) {
                		Log.debug(TAG_LOG, "Not playable from remote");		
                	}
                    result = false;
                }
            } else {
            	if (Log.isLoggable(Log.TRACE)) {
            		 Log.debug(TAG_LOG, "Playable from local");		
            	}
            }
        } else {
        	if (Log.isLoggable(Log.TRACE)) {
        		Log.debug(TAG_LOG, "Not Playable at all");	
        	}

            // no items in embedded player -> not playable
            result = false;
        }

        return result;
    }

    public int getStatus() {
        // Returns -2 when setUp has not run yet; otherwise it returns the player's own status.
        if (embeddedPlayer == null) {
            //no error to notify user, audio is just not playable
            return -2;
        }
        return embeddedPlayer.getStatus();
    }

    /**
     * Handle playback completion.
     */
    public void onCompletion(MediaPlayer mPlayer) {
        // Advances to the next item and calls playMusic, which asks for focus again and can ask
        // the playback question again for the new item.
        Log.trace(TAG_LOG, "onCompletion");
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Embedded player status before moving to next"+
            	" track = " + embeddedPlayer.getStatus());
        }
        embeddedPlayer.next();
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Embedded player status after moving to next"+
            	" track = " + embeddedPlayer.getStatus());
        }
        playMusic();
    }

    /**
     * Seeks the music in the player.
     */
    public void seekMusic(Playback.Position position) {
        // Seeks with a second argument of 0; a null position skips the seek and pauses, and
        // playback resumes only when the player still has a play request.
        if (embeddedPlayer != null) {
            if (position != null) {
                embeddedPlayer.seek(position, 0);
            }
            if (position != null && embeddedPlayer.isPlayRequested()) {
                playMusic();
            } else {
                pauseMusic();
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.trace(TAG_LOG, "onUnbind");
        return super.onUnbind(intent);
    }

    /**
     * Receives forwarded callback events when the playback mode changes.
     */
    public void onPlaybackModeChange(Playback playback) {
        // Only LOCAL_AND_REMOTE and LOCAL_ONLY count as answers; any other mode apart from
        // UNDEFINED, such as PENDING, is ignored here.
        Log.trace(TAG_LOG, "onPlaybackModeChange start");
        if (playback.getPlaybackMode()
                == Playback.PlaybackMode.LOCAL_AND_REMOTE
                || playback.getPlaybackMode()
                == Playback.PlaybackMode.LOCAL_ONLY) {
            Log.trace(TAG_LOG, "onPlaybackModeChange changed with a valid " +
                    "answer, stopping listening to it");
            // Unregisters first so later mode changes do not start playback again through this
            // listener.
            embeddedPlayer.getPlayback().setOnPlaybackModeChangeListener(null);
            // When every item would be skipped, nothing is played and the player stays paused.
            if (!embeddedPlayer.isAllToBeSkipped()) {
                Log.trace(TAG_LOG, "onPlaybackModeChange we have something " +
                        "in the playback that we can play");
                if (embeddedPlayer.isToBeSkipped(
                        embeddedPlayer.getCurrentItem())) {
                    Log.trace(TAG_LOG, "onPlaybackModeChange we need to skip " +
                            "current item, calling next");
                    // Moves past the current item once before playing if the chosen mode excludes
                    // it.
                    embeddedPlayer.next();
                }
                Log.trace(TAG_LOG, "onPlaybackModeChange playing music");
                playMusic();                
            }
        } else if (playback.getPlaybackMode()
                == Playback.PlaybackMode.UNDEFINED) {
            // meaning that the question has been canceled.
            // for safety reasons, let's pause the music.
            pauseMusic();
        }
    }

    /**
     * Returns the embeddedPlayer instance used for playing music
     */
    public ItemPlayer getEmbeddedPlayer() {
        // Null until setUp has created the player.
        return embeddedPlayer;
    }
    
    /**
     * Resumes the playback of the current item from the last known 
     * position
     */
    public void replay() {    	
        // Does nothing when no player has been created.
        if (embeddedPlayer != null) {
        	 embeddedPlayer.replay();
        }
    }
    
    

    /**
     * Marks a stop as pending and stops the service. The pending stop is
     * completed when the service gets destroyed.
     *      
     * @param context the context to associate with
     */
    public static void stop(final Context context) {
    	Log.trace(TAG_LOG, "stop");
        synchronized (stopLock) {
            // The flag is set before stopService under the same lock that onDestroy uses, so the
            // destroy path sees the stop as requested.
            stopPending = true;
                    context.stopService(new Intent(context,
                        BackgroundMusicPlayerService.class));
        }
    }
    
    /**
     * Class for clients to access. Because we know this service always
     * runs in the same process as its clients, we don't need to deal with
     * IPC.
     */
    public class LocalBinder extends Binder {
        /**
         * Returns the running service itself, so bound clients call its public methods directly.
         */
        public BackgroundMusicPlayerService getBackgroundMusicPlayerService() {
            return BackgroundMusicPlayerService.this;
        }
    }
}
