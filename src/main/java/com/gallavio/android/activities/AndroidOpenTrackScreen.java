package com.gallavio.android.activities;

/**
 * The open item screen of a music track (screen OPEN_ITEM_SCREEN_ID for the music source): the
 * track's colour, its details and the play / pause control of the background music player. It is
 * also opened from the player's notification, for the track being played.
 */
public class AndroidOpenTrackScreen extends AndroidOpenFileScreen {
}
