/*
 * A clickable tile inflated from its layout that calls the current listener's onMore on each tap.
 */
package com.gallavio.android.activities.view;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.gallavio.androidsync.R;
import com.gallavio.client.ui.view.SourceThumbnailsView.OnMoreListener;

/**
 * The "more" tile at the end of a source bar: a tap calls the listener's onMore.
 */
public class LinkToMoreView extends FrameLayout {

    private OnMoreListener listener;

    public LinkToMoreView(Context context, OnMoreListener listener) {
        super(context);
        this.listener = listener;
        inflate(context, R.layout.vwlinktomore, this);
        setClickable(true);
        setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The field is read at tap time, so a listener set later takes effect, and a null
                // one makes the tap do nothing.
                if (LinkToMoreView.this.listener != null) {
                    LinkToMoreView.this.listener.onMore();
                }
            }
        });
    }

    public void setOnMoreListener(OnMoreListener listener) {
        this.listener = listener;
    }
}
