/*
 * Switches a music thumbnail between three states: idle, preparing and playing. It does this by
 * toggling the visibility of child views found by tag under the given root view. Each mark posts
 * its work to the activity's UI thread and looks the views up again on every call, so nothing has
 * to be found at construction time. Playing starts the frame animation of the playing image, and
 * preparing attaches a spinning animation to the preparing image. The views tagged
 * "imageViewForNonPlaying", "imageViewForPlaying", "frameLayoutForPreparing" and
 * "imageViewForPreparing" are used without null checks, while the preparing background view is
 * optional.
 */
package com.gallavio.android.source.media.music;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.gallavio.androidsync.R;
import com.gallavio.client.ui.view.MarkableAsPlaying;

class PluginToMarkAsPlaying implements MarkableAsPlaying {

    /**
     * INVISIBLE rather than GONE, so hidden indicators keep their layout space and the visible one
     * stays in place.
     */
    private static final int OFF = View.INVISIBLE;
    private static final int ON  = View.VISIBLE;

    private final Activity activity;
    private final View view;
    
    private ImageView imageViewForNonPlaying;
    private ImageView imageViewForPlaying;
    
    private FrameLayout frameLayoutForPreparing;
    private ImageView imageViewForPreparing;
    private ImageView imageViewForPreparingBackground;
    
    public PluginToMarkAsPlaying(Activity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    private View findViewWithTag(String viewName) {
        return view.findViewWithTag(viewName);
    }

    /**
     * Refreshes every cached view reference from the root. The playing image gets the idle image's
     * background so the tile looks the same in both states.
     */
    private void findViewsForDynamicMarks() {
        imageViewForNonPlaying = (ImageView)findViewWithTag("imageViewForNonPlaying");
        imageViewForPlaying = (ImageView)findViewWithTag("imageViewForPlaying");
        imageViewForPlaying.setBackgroundDrawable(imageViewForNonPlaying.getBackground());

        frameLayoutForPreparing = (FrameLayout)findViewWithTag("frameLayoutForPreparing");
        imageViewForPreparing = (ImageView)findViewWithTag("imageViewForPreparing");
        imageViewForPreparingBackground = (ImageView)findViewWithTag("imageViewBackgroundForPreparing");

        // Simulate the same background image in the preparing view
        if(imageViewForPreparingBackground != null) {
            imageViewForPreparingBackground.setBackgroundDrawable(imageViewForNonPlaying.getBackground());
        }
    }

    @Override
    public void markAsPlaying() {

        activity.runOnUiThread(new Runnable() {
            public void run() {
                findViewsForDynamicMarks();

                // All three marks set every indicator explicitly, so each state is correct
                // whatever state came before.
                frameLayoutForPreparing.setVisibility(OFF);

                // Change the visuals
                imageViewForNonPlaying.setVisibility(OFF); 
                imageViewForPlaying.setVisibility(ON); 

                // Start the animation to show the rolling sound
                AnimationDrawable anim = (AnimationDrawable)imageViewForPlaying.getDrawable();
                if (anim != null) {
                    anim.start();
                }
            }
        });
    }

    @Override
    public void markAsPreparing() {
        activity.runOnUiThread(new Runnable() {
            public void run() {

                findViewsForDynamicMarks();

                // Change the visuals
                imageViewForNonPlaying.setVisibility(OFF);
                imageViewForPlaying.setVisibility(OFF);
                frameLayoutForPreparing.setVisibility(ON);

                // The spinning animation is loaded anew on each call and replaces any animation
                // already set on the view.
                Animation anim = AnimationUtils.loadAnimation(view.getContext(), R.anim.spinning);
                imageViewForPreparing.setAnimation(anim);
            }
        });        
    }

    @Override
    public void markAsNonPlaying() {
        activity.runOnUiThread(new Runnable() {
            public void run() {

                findViewsForDynamicMarks();

                // The playing frame animation is not stopped here; the view is only hidden.
                imageViewForPlaying.setVisibility(OFF);
                frameLayoutForPreparing.setVisibility(OFF);
                imageViewForNonPlaying.setVisibility(ON); 
            }
        });        
    }

}
