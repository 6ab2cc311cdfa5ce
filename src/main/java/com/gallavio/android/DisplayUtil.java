package com.gallavio.android;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

/**
 * Display measures.
 */
public class DisplayUtil {

    /**
     * @return the width (x) and height (y) of the display in pixels
     */
    public static Point getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The size in the current orientation: width and height swap when the device rotates.
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }
}
