/*
 * Full-screen list of music tracks: the constructor picks source plugin 512, createController
 * supplies an AndroidMusicFullViewController, and onCreateView lets the superclass build the
 * layout first.
 */
package com.gallavio.android.source.media.music;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gallavio.android.activities.AndroidFullSourceView;
import com.gallavio.android.activities.AndroidMusicFullViewController;
import com.gallavio.client.controller.FullSourceViewController;

public class MusicFullView extends AndroidFullSourceView {

    public MusicFullView() {
        setSourcePlugin(512);
    }

    @Override
    protected FullSourceViewController createController() {
        return new AndroidMusicFullViewController(this, globalController); 
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle outState) {
        View v = super.onCreateView(inflater, container, outState);
        // The grid exists only after super.onCreateView, and a single column gives each track a
        // full-width row.
        gridView.setNumColumns(1);
        return v;
    }
 
}
