package com.gallavio.android.widget.statelayer;

import com.gallavio.androidsync.R;

/**
 * Each entry ties an xml attribute name to the R.attr id used in drawable selectors; the default
 * applies when the attribute is missing.
 */
public enum ThumbnailState {


  /**
   * All states start false, so a new thumbnail shows no marker until a setter or xml attribute
   * enables one.
   */
  CLOUD_ITEM("state_cloud_item", false, R.attr.state_cloud_item),
  TO_DOWNLOAD("state_to_download", false, R.attr.state_to_download),
  TO_UPLOAD("state_to_upload", false, R.attr.state_to_upload),
  ONGOING("state_ongoing", false, R.attr.state_ongoing),
  OVERQUOTA("state_overquota", false, R.attr.state_over_quota);

  /** Meant to be used when getting the attribute value from xml (layout)*/
  private String attributeName;

  private boolean defaultValue;

  /** Meant to be used when checking attribute value to construct drawable state,
   * as well as a proper xml selector could be written in a class using names such as R.attr.state_cloud_item
   * the xml list of attributes can be found in res/values/attrs.xml
   */
  private int attributeId;

  /** Argument "attributeId" is the attribute resource id used in the drawable state.
   * Qualifier is the string used in xml drawable selectors
   */
  ThumbnailState(String qualifierName, boolean defaultVaue, int attributeId ) {
    this.attributeName = qualifierName;
    this.defaultValue = defaultVaue;
    this.attributeId = attributeId;
  }


  public String getAttributeName() {
    return attributeName;
  }
  public boolean getDefaultValue() {
    return defaultValue;
  }

  public int getAttributeId() {
    return attributeId;
  }
}
