/*
 * Shows one music track as a list row. buildView inflates the row layout, keeps its child views in
 * fields and attaches the view plus the cloud, arrow, access-denied and states overlays on the UI
 * thread; setItem, reset and the UI runnables then use those fields, so they depend on buildView
 * having run first. setItem fills title and artist from the Tuple, with fallbacks, and colours the
 * cover from the item's size. The Boolean playing field holds three states (playing, preparing,
 * not playing), set by the mark methods, which also forward each change to PluginToMarkAsPlaying.
 */
package com.gallavio.android.source.media.music;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.view.RoundedImageView;
import com.gallavio.android.source.media.MediaBaseThumbnailView;
import com.gallavio.android.widget.statelayer.CustomStatesLayer;
import com.gallavio.androidsync.R;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.view.MarkableAsPlaying;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

public class MusicRowThumbnailView extends MediaBaseThumbnailView
implements MarkableAsPlaying {
    private static final String TAG_LOG = MusicRowThumbnailView.class.getSimpleName();

    /**
     * Child views found in buildView; they stay null until it has run.
     */
    private TextView lblArtist;
    private TextView lblTitle;
    private View vwSelected;
    private View vwHighlighted;
    private View vwCheckmark;
    private ImageView imgCoverImage;
    private FrameLayout imgPreparingContainer;
    private ImageView equalizerImageView;
    /** TRUE if playing, null if preparing, FALSE if not playing (default) */
    private Boolean playing = Boolean.FALSE;
    // Forwards the marks of this view
    private final PluginToMarkAsPlaying pluginToMarkAsPlaying;

    public MusicRowThumbnailView(Activity containerActivity, Boolean summaryView, Boolean useRoundedCornersInDetailedView) {
        super(containerActivity, summaryView, useRoundedCornersInDetailedView);

        // The forwarder gets the activity and this view, and every mark method below passes its
        // change on to it.
        this.pluginToMarkAsPlaying = new PluginToMarkAsPlaying(getActivity(), this);
    }

    @Override
    public void setItem(Tuple item) {
        super.setItem(item);
        String artist = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("trackArtist"));
        String title = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("trackTitle"));
        String album = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("trackAlbum"));
        // The file name without its extension is used as the title when the track has no title.
        String fileName = StringUtil.removeExtensionFromFilename(item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("name")));

        AppInitializer appInitializer = AppInitializer.i(getContext());
        Localization localization = appInitializer.getLocalization();
        Customization customization = appInitializer.getCustomization();
        // The colour comes from the item's size field, and Color.parseColor below throws
        // IllegalArgumentException if the returned string can't be parsed.
        String color = customization.pickColorForTrackIcon(item.getLongField(item.getColIndexOrThrow("size")));

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Adding track information for file " + fileName);
        }

        // Fallback example: with artist empty and album "Blue", the artist line becomes the
        // localized unknown-artist text followed by " (Blue)". With artist "X" and album "Y" it
        // becomes "X (Y)".
        if (StringUtil.isNullOrEmpty(title)) {
            title = fileName;
        }
        if (StringUtil.isNullOrEmpty(artist)) {
            artist = localization.getLanguage("musicview_unknown_artist");
        }
        // The album is added even when the artist came from the fallback, and nothing is added
        // when the album is null or empty.
        if (StringUtil.isNotNullNorEmpty(album)) {
            artist += " (" + album + ")";
        }

        // Labels and colours are set inside runOnUiThread, so the views are changed on the UI
        // thread whatever thread calls setItem.
        setDataOnUIThread(title, artist, Color.parseColor(color));

        // Marks are refreshed after the new data has been queued, so the row shows the mark state
        // of the new item.
        updateMarks();
    }


    private void setDataOnUIThread(final String title, final String artist, final int color) {
        runOnUiThread (new Runnable() {
            public void run () {
                lblTitle.setText(title);
                lblArtist.setText(artist);
                imgCoverImage.setBackgroundColor(color);
                imgPreparingContainer.setBackgroundColor(color);
        }});
    }

    /**
     * The superclass selection state, the overlay and the checkmark change in the same UI
     * runnable, so they can't fall out of step.
     */
    public void setItemSelected(final boolean selected) {
        runOnUiThread (new Runnable() {
            public void run () {
                MusicRowThumbnailView.super.setItemSelected(selected);

                vwSelected.setVisibility(selected ? View.VISIBLE : View.GONE);
                vwCheckmark.setVisibility(selected ? View.VISIBLE : View.GONE);
        }});
    }

    public void setItemDownloading() {
        markItemDownloading();
    }

    /**
     * Highlighting toggles only its own overlay and does not change the selection views.
     */
    @Override
    public void setHighlighted(final boolean highlighted) {
        runOnUiThread (new Runnable() {
            public void run () {
                vwHighlighted.setVisibility(highlighted ? View.VISIBLE : View.GONE);
        }});
    }

    @Override
    public void reset() {
        // Unlike setItem, reset sets the labels directly and not through runOnUiThread.
        lblTitle.setText("");
        lblArtist.setText("");

        super.reset();
    }

    protected int getPlaceHolderResourceId() {
        return R.drawable.common_imgmusic;
    }

    @Override
    public boolean isThumbnailUpdated (Tuple updatedItem) {
        boolean result = super.isThumbnailUpdated(updatedItem);
        return result;
    }

    /**
     * Music rows never load a bitmap; the cover is only the coloured tile set in setItem.
     */
    @Override
    protected Bitmap getThumbnailFromProvider(long itemId) {
        return null; // No thumbnail to retrieve
    }

    /**
     * Returns imgCoverImage as the row's image view. The layout is inflated with no parent, so
     * findViewById works on the detached tree before it is added.
     */
    protected ImageView buildView(Activity containerActivity) {
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.vwmusictrack, null);

        final ViewGroup squarecontainer = (ViewGroup) view.findViewById(R.id.musicsquarethumbnailcontainer);
        // The marks must exist before the runnable below adds them to the container.
        createMarksImages();

        lblArtist = (TextView) view.findViewById(R.id.musictrack_lblartist);
        lblTitle = (TextView) view.findViewById(R.id.musictrack_lbltitle);
        vwSelected = view.findViewById(R.id.musictrack_laySelectedOverlay);
        vwHighlighted = view.findViewById(R.id.musictrack_layHighlightedOverlay);
        vwCheckmark = view.findViewById(R.id.musictrack_imgSelectedCheckmark);
        imgCoverImage = (ImageView) view.findViewById(R.id.musictrack_imgcover);
        equalizerImageView = (ImageView) view.findViewById(R.id.musictrack_imgequalizer);
        imgPreparingContainer = (FrameLayout) view.findViewById(R.id.musictrack_imgpreparing);

        // Attaching to the hierarchy happens on the UI thread. statesLayer is added last, so it is
        // drawn above the three marks.
        containerActivity.runOnUiThread(new Runnable() {
            public void run() {
                addView(view);
                squarecontainer.addView(localOnlyMark);
                squarecontainer.addView(upArrowMark);
                squarecontainer.addView(accessDeniedMark);
                squarecontainer.addView(statesLayer);

            }
        });

        setOnTouchListener(new ThumbnailTouchListener());

        return imgCoverImage;
    }

    /**
     * Each mark is centred, fills only its wrap_content size and starts hidden. The states layer
     * keeps its default visibility.
     */
    private void createMarksImages() {
        //accessdenied marks
        accessDeniedMark = new RoundedImageView(getContext());
        accessDeniedMark.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        accessDeniedMark.setImageResource(R.drawable.ic_visual_indicator_cloud_with_cross);
        accessDeniedMark.setVisibility(View.GONE);

        //cloud
        localOnlyMark = new RoundedImageView(getContext());
        localOnlyMark.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        localOnlyMark.setImageResource(R.drawable.ic_visual_indicator_cloud_with_arrow_up);
        localOnlyMark.setVisibility(View.GONE);

        //arrow
        upArrowMark = new RoundedImageView(getContext());
        upArrowMark.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        upArrowMark.setImageResource(R.drawable.ic_visual_indicator_arrow_up);
        upArrowMark.setVisibility(View.GONE);

        //States combination
        statesLayer = new CustomStatesLayer(getContext());
        statesLayer.setImageResource(R.drawable.all_layers);
    }

    @Override
    public void showRealImage () {
        // Same logic used with the MediaThumbnailView subclasses
        // however there is nothing to be displayed on the screen for the music
    }

    /**
     * @return false if the view is neither marked as playing nor as preparing
     */
    private boolean mark () {
        Log.trace(TAG_LOG, "mark");
        boolean result;
        if (Boolean.FALSE.equals(playing)) {
            // not marked as playing
            result = false;
        } else {
            result = true;
         if (Boolean.TRUE.equals(playing)) {
            markAsPlaying();
         } else {
            markAsPreparing();
         }
        }
        return result;
     }

    /**
     * Mark the plugin as playing.
     */
    @Override
    public void markAsPlaying () {
        Log.trace(TAG_LOG, "markAsPlaying");
        pluginToMarkAsPlaying.markAsPlaying();

        // An equalizer drawable that is already set is reused. Otherwise the equalizer_animation
        // resource is loaded, and the cast assumes both are AnimationDrawable.
        if (equalizerImageView != null) {
            AnimationDrawable animation = (AnimationDrawable) equalizerImageView.getDrawable();
            if (animation == null) {
                // not animated yet
                animation = (AnimationDrawable) getResources().getDrawable(R.drawable.equalizer_animation);
            }
            equalizerImageView.setImageDrawable(animation);
            animation.start();
        }
        playing = Boolean.TRUE;
    }

    /**
     * Mark the plugin as preparing for playing.
     */
    @Override
    public void markAsPreparing () {
        Log.trace(TAG_LOG, "markAsPreparing");
        pluginToMarkAsPlaying.markAsPreparing();
        // null is the preparing state, which mark() tells apart from TRUE and FALSE.
        playing = null;
    }

    /**
     * Mark the plugin as non playing.
     */
    @Override
    public void markAsNonPlaying () {
        Log.trace(TAG_LOG, "markAsNonPlaying");
        pluginToMarkAsPlaying.markAsNonPlaying();
        playing = Boolean.FALSE;
        // showRealImage does nothing here, so only the forwarder and the field change.
        showRealImage();
    }

    @Override
    protected int getSourceId() {
        // The same source id, 512, is passed to setSourcePlugin by the music views.
        return 512;
    }

}
