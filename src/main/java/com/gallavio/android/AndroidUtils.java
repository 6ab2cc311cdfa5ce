package com.gallavio.android;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import com.gallavio.platform.PlatformEnvironment;
import com.gallavio.platform.PlatformEnvironmentImpl;

/**
 * Small Android helpers. The ones without a Context argument use the application context of the
 * PlatformEnvironment, so they work only after AppInitializer has set it up.
 */
public class AndroidUtils {

    /**
     * @return the absolute path of the app's private data directory
     */
    public static String getPrivateDataDirectory() {
        return getAppContext().getFilesDir().getAbsolutePath();
    }

    /**
     * @return the pixels that dip density-independent pixels take on this display
     */
    public static int dipToPx(int dip, Context context) {
        // Rounded to the nearest pixel. For example, 16 dip at density 1.5 gives 24 px, and 1 dip
        // gives 1.5, which rounds to 2.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * Tints an action bar icon with the accent colour.
     */
    public static void setIconColorFilter(Drawable icon) {
        icon.setColorFilter(ColorFilters.getInstance(getAppContext()).getAccentColorFilter());
    }

    public static void clearIconColorFilter(Drawable icon) {
        icon.clearColorFilter();
    }

    private static Context getAppContext() {
        // The cast holds only for PlatformEnvironmentImpl, the environment that AppInitializer
        // initializes with the application context.
        return ((PlatformEnvironmentImpl) PlatformEnvironment.getInstance()).getAppContext();
    }
}
