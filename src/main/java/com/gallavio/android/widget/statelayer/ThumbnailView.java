/*
 * Builds a thumbnail with a state overlay: init inflates a layout that holds a CustomStatesLayer
 * and a FrameLayout container, then copies every ThumbnailState flag from the XML attributes into
 * the overlay. The setters forward to the overlay. The upload and download setters keep the two
 * directions exclusive and use the ongoing flag to tell an active transfer from a queued one.
 */
package com.gallavio.android.widget.statelayer;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.gallavio.androidsync.R;

public class ThumbnailView extends RelativeLayout {

  private static final String TAG_LOG = ThumbnailView.class.getName();

  CustomStatesLayer layers = null;

  /** Holds the actual thumbnail view.*/
  FrameLayout thumbailContainer = null;

  public ThumbnailView(Context context) {
    super(context);
    init(null);
  }

  public ThumbnailView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(attrs);
  }

  public ThumbnailView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(attrs);
  }

  public void init(AttributeSet attrs) {
    // The cast requires the view's context to be an Activity; any other context throws
    // ClassCastException.
    LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();

    // the inflated layout is attached under this root (because of the third param)
    inflater.inflate(R.layout.thumbnailview, this, true);

    layers = (CustomStatesLayer) findViewById(R.id.customstatelayer);
    thumbailContainer = (FrameLayout) findViewById(R.id.thumbnail_container);

    Log.d(TAG_LOG, "at init time, logging attributes:");
    Utils.logAttributes(attrs);

    if (attrs != null) {

      // analyze attrs, based on them set the internal state
      ThumbnailStateAttributeSet attributeSet = ThumbnailStateAttributeSet.from(attrs);
      // Every state is set explicitly, so a missing attribute takes the state's default through
      // ThumbnailStateAttributeSet.is.
      for (ThumbnailState s : ThumbnailState.values()) {
        layers.setStateValue(s, attributeSet.is(s));
      }
    }
  }

  /**
   * Clearing first keeps at most one child, which getThumbnailView relies on; it returns null
   * unless the count is exactly one.
   */
  public void setThumbnailView ( View v ) {
    thumbailContainer.removeAllViews();
    thumbailContainer.addView(v);
  }

  public View getThumbnailView() {
    return thumbailContainer.getChildCount() == 1 ?
        thumbailContainer.getChildAt(0)
        : null ;
  }


  public void setCloudItem(boolean enabled) {
    Log.d(TAG_LOG, "thumbnailview: setting cloud mark of layerstates to " + enabled);
    layers.setCloudItem(enabled);
  }

  public void setOverQuota(boolean enabled) {
    layers.setOverQuota(enabled);
  }

  public boolean isCloudItem() {
    return layers.isCloudItem();
  }

  public boolean isOverQuota() {
    return layers.isOverQuota();
  }

  /**
   * Enabling sets TO_UPLOAD and ONGOING and clears TO_DOWNLOAD; the call to setDownloading(false)
   * does not recurse back because it only calls setUploading when enabled. Disabling clears
   * TO_UPLOAD alone and leaves ONGOING unchanged.
   */
  public void setUploading ( boolean enabled) {

    layers.setToUpload(enabled);
    if (enabled) {
      setDownloading(false);
      layers.setOngoing(enabled);
    }
  }

  public boolean isUploading() {
    return layers.isToUpload()
        &&
        layers.isOngoing();
  }


  public void setDownloading(boolean enabled) {
    layers.setToDownload(enabled);
    if (enabled) {
      setUploading(false);
      layers.setOngoing(enabled);
    }
  }

  public boolean isDownloading() {
    return layers.isToDownload()
           &&
           layers.isOngoing();
  }

  /**
   * After setUploading(true) then setUploadQueue(true), ONGOING turns off, so isUploadQueue
   * becomes true and isUploading false.
   */
  public void setUploadQueue( boolean enabled ) {
    layers.setToUpload(enabled);
    if (enabled) {
      setDownloading(false);
      layers.setOngoing(false);
    }
  }

  public boolean isUploadQueue() {
    return !layers.isOngoing() && layers.isToUpload();
  }

  public void setDownloadQueue( boolean enabled ) {
    layers.setToDownload(enabled);
    if (enabled) {
      setUploading(false);
      layers.setOngoing(false);
    }
  }

  public boolean isDownloadQueue() {
    return !layers.isOngoing() && layers.isToDownload();
  }

}
