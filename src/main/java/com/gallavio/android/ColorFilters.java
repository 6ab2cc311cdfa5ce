/*
 * Supplies color filters for tinting drawables and view backgrounds. A lazily created singleton
 * holds the application context and caches a SRC_ATOP filter for the app's accent color. Static
 * helpers build a fresh SRC_ATOP filter per color, share one desaturating filter, and apply
 * filters to a drawable or to a view's existing background.
 */
package com.gallavio.android;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.gallavio.androidsync.R;

public class ColorFilters {

    /**
     * Created on the first getInstance call; later calls return it unchanged and ignore their
     * context argument.
     */
    private static ColorFilters instance;

    private Context context;

    private ColorFilter accentColorFilter;

    
    private static final ColorMatrix desaturateMatrix = new ColorMatrix();
    /**
     * Saturation 0 maps every color to its gray level; the filter is built once in the static
     * block and shared by all callers.
     */
    private static final ColorMatrixColorFilter desaturateFilter;
    static {
        desaturateMatrix.setSaturation(0);
        desaturateFilter = new ColorMatrixColorFilter(desaturateMatrix);
    }


    private ColorFilters() {
        super();
    }

    public static ColorFilters getInstance(Context applicationContext) {

        if (instance == null) {
            instance = new ColorFilters();
            instance.setContext(applicationContext.getApplicationContext());
        }

        return instance;
    }

    private void setContext(Context context) {
        this.context = context;
    }


    /**
     * SRC_ATOP paints the color only over the drawable's non-transparent pixels, so its shape is
     * kept.
     */
    public static ColorFilter getColorFilter(int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    public ColorFilter getAccentColorFilter() {
        // Resolved from the accent color resource on first use and reused by every later call.
        if (accentColorFilter == null) {

            int accentColor = context.getResources().getColor(R.color.accent);
            accentColorFilter = new PorterDuffColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
        }
        return accentColorFilter;
    }

    public static ColorFilter getDesaturateColorFilter() {
        return desaturateFilter;
    }

    public static Drawable tintDrawable(Drawable drawable, int color) {
        ColorFilter filter = getColorFilter(color);
        // The filter is set on the passed drawable itself, which is also the returned object.
        drawable.setColorFilter(filter);

        return drawable;
    }

    public static View getViewWithDrawableAndTint(View view, Drawable drawable, int color) {
        // setBackground exists only from Jelly Bean (API 16), so older versions use
        // setBackgroundDrawable.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(tintDrawable(drawable, color));
        } else {
            view.setBackground(tintDrawable(drawable, color));
        }

        return view;
    }

    public static View setViewBackgroundTint(View view, int color) {
        ColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        // Requires the view to already have a background, since the filter is applied to that
        // existing drawable.
        view.getBackground().setColorFilter(filter);
        return view;
    }

}
