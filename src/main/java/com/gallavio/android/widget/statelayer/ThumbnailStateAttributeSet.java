package com.gallavio.android.widget.statelayer;

import android.util.AttributeSet;

/** Utility class to tap into a more user friendly api about thumb attribute set.
 */
public class ThumbnailStateAttributeSet {

  private AttributeSet attrs;

  private ThumbnailStateAttributeSet(AttributeSet set) {
    this.attrs = set;
  }

  public static ThumbnailStateAttributeSet from ( AttributeSet attrs ) {
    return new ThumbnailStateAttributeSet(attrs);
  }

  /**
   * Reads the boolean from the res-auto namespace, falling back to the state's default when
   * absent; attrs must be non-null.
   */
  public boolean is(ThumbnailState s) {
    String namespace = "http://schemas.android.com/apk/res-auto";
    return attrs.getAttributeBooleanValue(namespace, s.getAttributeName(), s.getDefaultValue());
  }


}
