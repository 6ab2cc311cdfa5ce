/*
 * Builds a square thumbnail cell for a media item: a FrameLayout container whose background draws
 * the border, with the subclass layout inflated inside it and status marks, a states layer, a
 * selection overlay and a check mark stacked on top. Subclasses supply the layout and the ids of
 * the thumbnail views through the abstract getters. buildView must run before the selection and
 * highlight methods, because they change the container background and the overlay visibility that
 * buildView sets up. Both methods post their changes through runOnUiThread. Turning a highlight
 * off restores the selected or the plain border according to the current selection.
 */
package com.gallavio.android.source.media;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.android.AndroidUtils;
import com.gallavio.android.activities.view.RoundedImageView;
import com.gallavio.android.widget.statelayer.CustomStatesLayer;
import com.gallavio.androidsync.R;
import com.gallavio.storage.Tuple;

/**
 * Base class for media item view
 * 
 */
public abstract class MediaThumbnailView extends MediaBaseThumbnailView {

    private static final String TAG_LOG = MediaThumbnailView.class.getSimpleName();

    protected static final int RESOURCE_UNDEFINED = -1;

    /**
     * Outer thumbnail view, found by getThumbnailResourceId once the container has been added to
     * this view.
     */
    protected View thumbView;
    /**
     * Its background resource encodes the state: a plain, selected or highlighted border, each
     * with a summary and a detailed variant.
     */
    protected FrameLayout thumbContainer;

    /**
     * The overlay and the check mark are set VISIBLE only while the item is selected.
     */
    private View selectedOverlay;
    private ImageView selectedCheckMark;

    public MediaThumbnailView(Activity activity,  Boolean summaryView, Boolean useRoundedCornersInDetailedView) {
        super(activity, summaryView, useRoundedCornersInDetailedView);
    }

    /**
     * Builds the view for the media item.
     * 
     * @param containerActivity
     * @return the image view showing the thumbnail for the media item
     */
    @Override
    protected ImageView buildView(Activity containerActivity) {
        // We build a container for the thumbnail. This container is the view that
        // will be selected/highlighted.
        thumbContainer = (FrameLayout) View.inflate(getContext(), R.layout.vwthumbnailcontainer,
                null);
        
        // Summary views use the summary border with no extra padding; detailed views get 2 dip of
        // padding on every side, converted to pixels, so the border shows around the content.
        if(isSummaryView()) {
            thumbContainer.setBackgroundResource(R.drawable.common_summarythumbborder);
        } else {
            thumbContainer.setBackgroundResource(R.drawable.common_thumbborder);
            thumbContainer.setPadding(AndroidUtils.dipToPx(2, getContext()), 
                                        AndroidUtils.dipToPx(2, getContext()),
                                        AndroidUtils.dipToPx(2, getContext()), 
                                        AndroidUtils.dipToPx(2, getContext()));
        }
        
        // Inflating with the container as root attaches the subclass layout as its first child, so
        // every view added later draws above it.
        View.inflate(getContext(), getLayoutResourceId(), thumbContainer);
        // attachToRoot is false so the container's layout params are applied while the check mark
        // is still added explicitly, and last, further down.
        selectedCheckMark = (ImageView) LayoutInflater.from(getContext()).inflate(R.layout.vwthumbnailselectedcheckmark,
                thumbContainer, false);
        selectedOverlay = View.inflate(getContext(), R.layout.vwthumbnailselectedoverlay, null);
        
        // Each status mark is centred in the container and starts GONE.
        accessDeniedMark = new RoundedImageView(getContext());
        accessDeniedMark.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        accessDeniedMark.setImageResource(R.drawable.ic_visual_indicator_cloud_with_cross);
        accessDeniedMark.setVisibility(View.GONE);
        
        localOnlyMark = new RoundedImageView(getContext());
        localOnlyMark.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        localOnlyMark.setImageResource(R.drawable.ic_visual_indicator_cloud_with_arrow_up);
        localOnlyMark.setVisibility(View.GONE);
        
        upArrowMark = new RoundedImageView(getContext());
        upArrowMark.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        upArrowMark.setImageResource(R.drawable.ic_visual_indicator_arrow_up);
        upArrowMark.setVisibility(View.GONE);
        
        statesLayer = new CustomStatesLayer(getContext());
        statesLayer.setImageResource(R.drawable.all_layers);
        
        // Children draw in the order they are added: the three marks over the item layout, then
        // the states layer, the selection overlay and, topmost, the check mark.
        thumbContainer.addView(accessDeniedMark);
        thumbContainer.addView(localOnlyMark);
        thumbContainer.addView(upArrowMark);
        thumbContainer.addView(statesLayer);
        thumbContainer.addView(selectedOverlay);
        thumbContainer.addView(selectedCheckMark);
        
        addView(thumbContainer);
        setClickable(true);
        
        // Looked up only after the container is added to this view, since findViewById searches
        // this view's descendants.
        thumbView = findViewById(getThumbnailResourceId());
        
        setOnTouchListener(new ThumbnailTouchListener());
        
        ImageView thumbImage = (ImageView) findViewById(getThumbnailImageResourceId());
        ImageView thumbFixedImage = (ImageView) findViewById(getThumbnailFixedImageResourceId());
        
        // The rounded image is taken from the thumbnail image first and, failing that, from the
        // fixed image; its radius is the one the marks copy.
        RoundedImageView roundedThumbImage = null;
        if(thumbImage != null && thumbImage instanceof RoundedImageView) {
            roundedThumbImage = (RoundedImageView) thumbImage;
        } else if (thumbFixedImage != null && thumbFixedImage instanceof RoundedImageView) {
            roundedThumbImage = (RoundedImageView) thumbFixedImage;
        }
        
        // Detailed views without rounded corners get radius 0, and the marks below then copy that
        // 0, so all corners stay square.
        if(!isSummaryView() && !useRoundedCornersInDetailedView) {
            roundedThumbImage.setRadius(0);
        }
        
        // The marks take the image's radius so their corners match the thumbnail they cover.
        float radius = roundedThumbImage.getRadius();
        accessDeniedMark.setRadius(radius);
        localOnlyMark.setRadius(radius);
        upArrowMark.setRadius(radius);

        // The plain thumbnail image is returned even when the radius was taken from the fixed
        // image.
        return thumbImage;
    }

    /**
     * Return the resource id for the layout of the media item
     * 
     * @return
     */
    protected abstract int getLayoutResourceId();

    /**
     * Return the resource id for the thumbnail image
     * 
     * @return
     */
    protected abstract int getThumbnailImageResourceId();

    /**
     * Return the resource id for the fixed thumbnail image
     * 
     * @return
     */
    protected abstract int getThumbnailFixedImageResourceId();
    
    /**
     * Return the resource id for the outer thumbnail view.
     * @return
     */
    protected abstract int getThumbnailResourceId();
    
    /**
     * Passing the width spec as the height spec makes the view square; for example, an exact width
     * of 120 px yields a 120 × 120 cell.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both width and height will be set to the original width, so that
        // the views are square
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
    
    /**
     * The marks are refreshed right after the base class stores the new item, so they never show
     * the previous item's state.
     */
    @Override
    public void setItem(Tuple item) {
        super.setItem(item);
        updateMarks();
    }

    // ------------------------------------------------------------- Public methods
    /**
     * Set the item as selected or not
     * 
     * @param selected true if the item view should indicate that the view
     *            is selected.
     */
    @Override
    public void setItemSelected(boolean selected) {
        // Copied into a final local so the anonymous Runnable can read it.
        final boolean _selected = selected;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // MediaThumbnailView.super reaches the base implementation from inside the
                // anonymous class; the base state is updated before the border and overlay change.
                MediaThumbnailView.super.setItemSelected(_selected);
                if (_selected) {
                    if (isSummaryView()) {
                        thumbContainer.setBackgroundResource(R.drawable.common_summarythumbborder_selected);
                    } else {
                        thumbContainer.setBackgroundResource(R.drawable.common_thumbborder_selected);
                    }
                    selectedOverlay.setVisibility(View.VISIBLE);
                    selectedCheckMark.setVisibility(View.VISIBLE);
                } else {
                    if (isSummaryView()) {
                        thumbContainer.setBackgroundResource(R.drawable.common_summarythumbborder);
                    } else {
                        thumbContainer.setBackgroundResource(R.drawable.common_thumbborder);
                    }
                    selectedOverlay.setVisibility(View.GONE);
                    selectedCheckMark.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Only the base class's downloading mark is set; the container and overlays are left
     * unchanged.
     */
    @Override
    public void setItemDownloading() {
        // Only mark the item, so that the downloading state can be drawn
        markItemDownloading();
    }
    
    @Override
    public void setHighlighted(boolean highlighted) {
        final boolean _highlighted = highlighted;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_highlighted) {
                    if (isSummaryView()) {
                        thumbContainer.setBackgroundResource(R.drawable.common_summarythumbborder_highlighted);
                    } else {
                        thumbContainer.setBackgroundResource(R.drawable.common_thumbborder_highlighted);
                    }
                } else {
                    // With the highlight removed, a selected item goes back to the selected border
                    // rather than the plain one, so selection survives a highlight.
                    if (isItemSelected()) {
                        if (isSummaryView()) {
                            thumbContainer.setBackgroundResource(R.drawable.common_summarythumbborder_selected);
                        } else {
                            thumbContainer.setBackgroundResource(R.drawable.common_thumbborder_selected);
                        }
                    } else {
                        if (isSummaryView()) {
                            thumbContainer.setBackgroundResource(R.drawable.common_summarythumbborder);
                        } else {
                            thumbContainer.setBackgroundResource(R.drawable.common_thumbborder);
                        }
                    }
                }
            }
        });
    }

    /**
     * Add the ellipsize property to a text view,
     * regardless the running android version.
     * 
     * Below ICE_CREAM_SANDWICH the text is cut by hand after three lines,
     * otherwise the ellipsize property is set on the text view.
     */
    protected void addEllipsizeIfNeeded(TextView textView) {
        // Before ICE_CREAM_SANDWICH the text is truncated by hand once layout has produced line
        // information; later versions use the built-in end ellipsis.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            final TextView tv = textView;
            ViewTreeObserver vto = tv.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ViewTreeObserver obs = tv.getViewTreeObserver();
                    // The listener removes itself first, so the relayout caused by setText does
                    // not run the truncation again.
                    obs.removeGlobalOnLayoutListener(this);
                    if (tv.getLineCount() > 3) {
                        // getLineEnd(2) is the end offset of the third line; three characters are
                        // dropped to make room for "...", so a third line ending at offset 90
                        // keeps characters 0 to 86 plus the dots, 90 in all.
                        int lineEndIndex = tv.getLayout().getLineEnd(2);
                        String text = tv.getText().subSequence(0, lineEndIndex-3) + "...";
                        tv.setText(text);
                    }
                }
            });
        } else {
            textView.setEllipsize(TextUtils.TruncateAt.END);
        }
    }
}
