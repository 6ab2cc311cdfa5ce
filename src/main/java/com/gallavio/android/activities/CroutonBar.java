/*
 * Keeps a vertical strip of banner views at the top of an activity's content in step with a list
 * of croutons. show() first drops the banners whose crouton id is no longer wanted, then adds a
 * banner for each new id, so a crouton that stays keeps its view and its place. croutonViews maps
 * each id to its banner inside the strip, which is made on first use and added once to the
 * activity.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallavio.androidsync.R;
import com.gallavio.client.ui.CroutonContent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The croutons (notice banners) of the display manager shown at the top of a screen's content:
 * BasicActivity's and the sign-in screens'.
 */
class CroutonBar {

    /** A screen that shows the croutons of the display manager */
    interface Host {
        void showCroutons(List<CroutonContent> croutons);
    }

    private final Activity activity;
    /** The banners shown on the screen, by crouton id */
    private final Map<Long, View> croutonViews = new HashMap<Long, View>();
    private LinearLayout croutonBar;

    CroutonBar(Activity activity) {
        this.activity = activity;
    }

    /**
     * Makes the banners match the given croutons. Must run on the UI thread.
     */
    void show(List<CroutonContent> croutons) {
        // Keyed by id, so croutons that share an id count as one; the adding loop below also makes
        // a banner for only the first of them.
        Map<Long, CroutonContent> wanted = new HashMap<Long, CroutonContent>();
        for (CroutonContent content : croutons) {
            wanted.put(content.getId(), content);
        }
        // Removing through the iterator avoids a ConcurrentModificationException. The field is
        // used directly because banners are only ever added through getCroutonBar(), so a
        // non-empty map means the strip exists.
        Iterator<Map.Entry<Long, View>> it = croutonViews.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, View> entry = it.next();
            if (!wanted.containsKey(entry.getKey())) {
                croutonBar.removeView(entry.getValue());
                it.remove();
            }
        }
        // Walks the list, not the map, so new banners are appended in list order after the kept
        // ones; a kept banner is not refreshed even if its text or colours changed.
        for (CroutonContent content : croutons) {
            if (!croutonViews.containsKey(content.getId())) {
                View banner = createCroutonView(content);
                getCroutonBar().addView(banner);
                croutonViews.put(content.getId(), banner);
            }
        }
    }

    private LinearLayout getCroutonBar() {
        if (croutonBar == null) {
            croutonBar = new LinearLayout(activity);
            croutonBar.setOrientation(LinearLayout.VERTICAL);
            activity.addContentView(croutonBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        }
        return croutonBar;
    }

    private View createCroutonView(final CroutonContent content) {
        TextView banner = new TextView(activity);
        // 8 dp in pixels, e.g. density 1.5 gives (int) 12.0 = 12 px, used for the padding and the
        // gap before the icon.
        int padding = (int) (8 * activity.getResources().getDisplayMetrics().density);
        banner.setPadding(padding, padding, padding, padding);
        banner.setGravity(Gravity.CENTER_VERTICAL);
        banner.setText(content.getText());
        boolean error = content.getCategory() == CroutonContent.CroutonCategory.ERROR_NOTIFICATION;
        // DEFAULT_COLOR means no colour was given: the background falls back to red for error
        // croutons and dark grey otherwise, the text to white.
        banner.setBackgroundColor(content.getBackgroundColor() != CroutonContent.DEFAULT_COLOR
                ? content.getBackgroundColor() : (error ? Color.rgb(204, 0, 0) : Color.DKGRAY));
        banner.setTextColor(content.getForegroundColor() != CroutonContent.DEFAULT_COLOR
                ? content.getForegroundColor() : Color.WHITE);
        if (content.getImage() != CroutonContent.NO_IMAGE) {
            Object image = content.getImage().getContent();
            // Only an Integer content is taken as a drawable id; any other image shows the warning
            // drawable.
            int imageId = image instanceof Integer ? (Integer) image : R.drawable.notification_warning;
            banner.setCompoundDrawablesWithIntrinsicBounds(imageId, 0, 0, 0);
            banner.setCompoundDrawablePadding(padding);
        }
        banner.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                content.onClick();
            }
        });
        return banner;
    }
}
