/*
 * Logs one debug message listing each attribute of an AttributeSet as "name: value" on its own
 * tab-indented line, or a note when the set is null.
 */
package com.gallavio.android.widget.statelayer;

import android.util.AttributeSet;
import android.util.Log;

public class Utils {

  private static final String TAG_LOG = Utils.class.getCanonicalName();

  public static void logAttributes(AttributeSet attrs) {
    StringBuffer b = new StringBuffer("Attributes: \n\t");
    if (attrs != null) {
      for ( int i = 0; i < attrs.getAttributeCount(); i++) {

        b.append(attrs.getAttributeName(i)
            +": "+attrs.getAttributeValue(i))
            ;
        // The separator goes only between entries, so nothing trails the last one.
        if (i != attrs.getAttributeCount() -1) {
          b.append("\n\t");
        }
      }

    } else {
      b.append("null attribute set");
    }

    Log.d(TAG_LOG, b.toString());

  }


}
