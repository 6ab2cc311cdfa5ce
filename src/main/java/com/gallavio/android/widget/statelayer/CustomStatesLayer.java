package com.gallavio.android.widget.statelayer;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import com.gallavio.androidsync.R;
import com.gallavio.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/** The View containing a thumbnail with its state indicator.
 */
public class CustomStatesLayer extends ImageView {

  private static final String TAG_LOG = CustomStatesLayer.class.getCanonicalName();


  private Map<ThumbnailState, Boolean> statesToValue = null;

  private ObjectAnimator fadeAnimator;


  public CustomStatesLayer(Context context) {
    super(context);
    init(null);
  }

  public CustomStatesLayer(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(attrs);
  }

  public CustomStatesLayer(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(attrs);
  }

  /**
   * With null attrs (code construction) all states keep their defaults.
   */
  protected void init(AttributeSet attrs) {
    Log.debug(TAG_LOG, "init called with attrs: " + attrs);
    Utils.logAttributes(attrs);
    if (attrs != null) {

      ThumbnailStateAttributeSet attributeSet = ThumbnailStateAttributeSet.from(attrs);

      // analyze attrs, based on them set the internal state
      setCloudItem(attributeSet.is(ThumbnailState.CLOUD_ITEM));
      setOngoing(attributeSet.is(ThumbnailState.ONGOING));
      setOverQuota(attributeSet.is(ThumbnailState.OVERQUOTA));
      setToDownload(attributeSet.is(ThumbnailState.TO_DOWNLOAD));
      setToUpload(attributeSet.is(ThumbnailState.TO_UPLOAD));

    }
  }

  /** Based on the internal state, establish the drawable state to be passed to drawing methods.
   * To make the new drawablestate take effect on display (ui) then refreshDrawableState should be called on the element.
   * The graphical library handles then the rendering of drawables based on the automatically created drawable state.
   */
  @Override
  public int[] onCreateDrawableState(int extraSpace) {

    // Collects the attribute id of every state currently set to true; states set to false add
    // nothing to the drawable state.
    Vector<Integer> states = new Vector<Integer>();
    // globally the states are defined in R.attr.<something>; this corresponds to the attribute rappresented by a ThumbailState instance
    for (ThumbnailState s : getStatesToValue().keySet()) {
      if (getStatesToValue().get(s)) {
        states.add(s.getAttributeId());
      }
    }

    // Extra slots are reserved so the custom state ids fit alongside the inherited ones; e.g. two
    // active states means extraSpace + 2.
    final int[] drawableState = super.onCreateDrawableState(extraSpace + states.size() );

    int[] stateArray = new int[states.size()];
    int pos = 0;
    for (Integer s : states) {
      stateArray[pos++] = s;
    }


    // mergeDrawableStates writes into the free slots of drawableState, so the reserved count must
    // cover stateArray's length.
    mergeDrawableStates(drawableState, stateArray);
    return drawableState;
  }

  /**
   * This will update the drawable state to display the proper picture.
   * @param isCloudItem
   */
  public void setCloudItem(boolean isCloudItem) {
    setStateValue(ThumbnailState.CLOUD_ITEM, isCloudItem);
  }

  public void setStateValue(ThumbnailState state, boolean enabled) {
    // Only a real change touches the map and calls refreshDrawableState, so repeated setters with
    // the same value cost nothing.
    if (getStateValue(state) != enabled) {    // such a rule avoid expensive function call to refreshDrawableState()
      getStatesToValue().put(state, enabled);


      // Only switching ONGOING on starts the pulse animation; switching it off just refreshes the
      // state.
      if (state.equals(ThumbnailState.ONGOING) && enabled
          ) {

        // it's an animation!
        StateListDrawable f = (StateListDrawable) ((LayerDrawable)this.getDrawable()).findDrawableByLayerId(R.id.progressLayer);

          // in order to not conflict with the state based alpha, the alpha has to be reset (if the states are are same as the previous state)
        Drawable dr = f.mutate();
        // Starting from alpha 0 makes every pulse begin fully transparent.
        dr.setAlpha(0);

        // ObjectAnimator needs API 11 or later; older devices keep the layer at alpha 0 with no
        // animation.
        if (android.os.Build.VERSION.SDK_INT > 10) {
          fadeAnimator = ObjectAnimator.ofInt(dr, "alpha", 0, 255);
          fadeAnimator.setDuration(1000);
          fadeAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
          // Fades 0 to 255 and back every second, forever, until something stops it.
          fadeAnimator.setRepeatCount(ValueAnimator.INFINITE);
          fadeAnimator.setRepeatMode(ValueAnimator.REVERSE);
          fadeAnimator.start();
        }
      } else if (state.equals(ThumbnailState.ONGOING) && fadeAnimator != null) {
        fadeAnimator.cancel();
        ((Drawable) fadeAnimator.getTarget()).setAlpha(255);
        fadeAnimator = null;
      }

      refreshDrawableState();
    }
  }

  public boolean getStateValue( ThumbnailState state ) {
    // Auto-unboxing is safe here because the map is filled with every enum value on first access.
    return getStatesToValue().get(state);
  }

  public boolean isCloudItem() {
    return getStateValue(ThumbnailState.CLOUD_ITEM);
  }

  public void setToDownload(boolean toDownload) {
    setStateValue(ThumbnailState.TO_DOWNLOAD, toDownload);
  }

  public void setToUpload(boolean toUpload) {
    setStateValue(ThumbnailState.TO_UPLOAD, toUpload);
  }

  public boolean isToDownload() {
    return getStateValue(ThumbnailState.TO_DOWNLOAD);
  }

  public boolean isToUpload() {
    return getStateValue(ThumbnailState.TO_UPLOAD);
  }

  /**
   * Built lazily because the superclass constructor may call onCreateDrawableState before field
   * initialisers run; each state starts at its default.
   */
  private Map<ThumbnailState, Boolean> getStatesToValue() {
    if (statesToValue == null) {
      statesToValue = new HashMap<ThumbnailState, Boolean>();
      for (ThumbnailState s : ThumbnailState.values()) {
        statesToValue.put(s, s.getDefaultValue());
      }
    }
    return statesToValue;
  }

  public void setOngoing(boolean ongoing) {
    setStateValue(ThumbnailState.ONGOING, ongoing);
  }

  public boolean isOngoing() {
    return getStateValue(ThumbnailState.ONGOING);
  }

  public void setOverQuota(boolean overQuota) {
    setStateValue(ThumbnailState.OVERQUOTA, overQuota);
  }

  public boolean isOverQuota() {
    return getStateValue(ThumbnailState.OVERQUOTA);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (fadeAnimator != null && isOngoing() && !fadeAnimator.isStarted()) {
      fadeAnimator.start();
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    if (fadeAnimator != null) {
      fadeAnimator.cancel();
    }
    super.onDetachedFromWindow();
  }

}
