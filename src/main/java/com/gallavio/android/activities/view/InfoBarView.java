/*
 * Shows a status strip for an open item: a message, an optional icon and a progress bar, inflated
 * from a layout into this RelativeLayout. setState turns an OpenItemScreen state into display
 * settings through the private enum's lookup table, then shows or hides each part to match.
 * setProgress only changes the progress bar's value and mode. Every constructor inflates the
 * children first, so both setters can rely on the child views being found.
 */
package com.gallavio.android.activities.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallavio.androidsync.R;
import com.gallavio.client.engine.Progress;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.client.ui.OpenItemScreen.OpenItemState;

public class InfoBarView extends RelativeLayout {
    
    private TextView infoBarMessage;

    private ImageView infoBarImage;

    private ProgressBar infoBarProgress;
    
    private LinearLayout infoBarLayout;

    public InfoBarView(Context context) {
        super(context);
        init();
    }

    public InfoBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InfoBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Inflating with attachToRoot true makes the layout's views children of this view, so the
     * findViewById calls below search this view's own children.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.info_bar_view, this, true);

        infoBarMessage = (TextView) findViewById(R.id.info_bar_message);
        infoBarImage = (ImageView) findViewById(R.id.info_bar_image);
        infoBarProgress = (ProgressBar) findViewById(R.id.info_bar_progress);
        infoBarLayout = (LinearLayout) findViewById(R.id.openitem_info_layout);
    }

    /**
     * The bar is fixed at a range of 0 to 100 so the percentage maps straight onto it. A
     * percentage of 0 switches to indeterminate mode, an animated bar with no value, while 40
     * shows a determinate bar filled to 40 of 100.
     */
    public void setProgress(Progress progress) {
        // Update infobar view (only the progress bar)
        int percentage = progress.getPercentage();
        infoBarProgress.setMax(100);
        infoBarProgress.setProgress(percentage);
        boolean indeterminate = percentage == 0 ? true : false;
        infoBarProgress.setIndeterminate(indeterminate);
    }

    public void setState(OpenItemScreen.OpenItemState state) {
        AndroidInfoBarState infoBarState = AndroidInfoBarState.getInfoBarState(state);
        // A messageId of -1 is the table's marker for showing nothing. Only DEFAULT_STATE carries
        // it, and then the layout and the progress bar are both hidden.
        if (infoBarState.messageId == -1) {
            // no infobar is shown (state = DEFAULT)
            infoBarLayout.setVisibility(View.GONE);
            infoBarProgress.setVisibility(View.GONE);
        } else {
            infoBarLayout.setVisibility(View.VISIBLE);

            String message = getContext().getString(infoBarState.messageId);
            infoBarMessage.setText(message);

            // Only UPLOADING and DOWNLOADING have showProgress set. The bar starts indeterminate
            // on each state change and becomes determinate only when setProgress later passes a
            // nonzero percentage.
            infoBarProgress.setVisibility(infoBarState.showProgress ? View.VISIBLE : View.GONE);
            infoBarProgress.setIndeterminate(true);

            // A drawableId of -1 means no icon; the two space states and REMOTE_ITEM are the only
            // rows that carry one.
            if (infoBarState.drawableId != -1) {
                infoBarImage.setVisibility(View.VISIBLE);
                infoBarImage.setImageResource(infoBarState.drawableId);
            } else {
                infoBarImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each constant pairs one OpenItemState with a message string resource, an icon drawable
     * resource and whether to show progress, with -1 standing for no message or no icon.
     */
    private static enum AndroidInfoBarState {
        UPLOADING(OpenItemState.UPLOADING, R.string.open_item_infobar_uploading, -1, true),
        DOWNLOADING(OpenItemState.DOWNLOADING, R.string.open_item_infobar_downloading, -1, true),
        NEED_WIFI_TO_UPLOAD(OpenItemState.NEED_WIFI_TO_UPLOAD, R.string.open_item_infobar_notuploaded_pendingwifi, -1, false),
        NEED_NETWORK_TO_UPLOAD(OpenItemState.NEED_NETWORK_TO_UPLOAD, R.string.open_item_infobar_notuploaded_pendingnetwork, -1, false),
        NOT_ENOUGH_SPACE(OpenItemState.NOT_ENOUGH_SPACE, R.string.open_item_infobar_quota_exceeded, R.drawable.ic_visual_indicator_cloud_with_cross_infobar, false),
        NOT_ENOUGH_SPACE_SUBS_ENABLED(OpenItemState.NOT_ENOUGH_SPACE_SUBS_ENABLED, R.string.open_item_infobar_quota_exceeded_subscriptions_enabled, R.drawable.ic_visual_indicator_cloud_with_cross_infobar, false),
        REMOTE_ITEM(OpenItemState.REMOTE_ITEM, R.string.open_item_infobar_not_saved_on_device, R.drawable.ic_visual_indicator_device_with_cross, false),
        DEFAULT_STATE(OpenItemState.DEFAULT_STATE, -1, -1, false);

        private OpenItemState infoBarState;

        private int messageId;

        private int drawableId;

        private boolean showProgress;

        AndroidInfoBarState(OpenItemState infoBarState, int messageId, int drawableId, boolean showProgress) {
            this.infoBarState = infoBarState;
            this.messageId = messageId;
            this.drawableId = drawableId;
            this.showProgress = showProgress;
        }

        /**
         * Scans the constants in declaration order and returns the one whose OpenItemState is the
         * same instance as state, or null when none is.
         */
        public static AndroidInfoBarState getInfoBarState(OpenItemState state) {

            for (AndroidInfoBarState infoBarState : AndroidInfoBarState.values()) {
                if (infoBarState.infoBarState == state) {
                    return infoBarState;
                }
            }
            return null;
        }
    }
}
