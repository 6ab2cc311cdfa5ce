/*
 * Draws an ImageView with rounded corners by clipping the canvas to a rounded rectangle of the
 * view's full size before the normal image drawing runs. The corner radius comes from the platform
 * radius attribute in the layout or from setRadius, and a radius of 0 draws the plain image.
 */
package com.gallavio.android.activities.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.gallavio.util.Log;

public class RoundedImageView extends ImageView {

	private static final String TAG_LOG = RoundedImageView.class.getSimpleName();
	private float              radius = 0f;
	/**
	 * Static, so one clipping failure in any instance turns rounding off for every
	 * RoundedImageView in the process.
	 */
	private static boolean     skipOnDraw = false;

	public RoundedImageView(Context context) {
		super(context);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		parseAttrs(attrs);
	}

	public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		parseAttrs(attrs);
	}

	public void setRadius(float radius) {
		this.radius = radius;
	}

	public float getRadius() {
		return radius;
	}

	private void parseAttrs(AttributeSet attrs) {
		// The array holds just the one attribute, hence index 0; when the attribute is absent the
		// default of 0 leaves the corners square.
		TypedArray a = getContext().obtainStyledAttributes(attrs, new int[] { android.R.attr.radius });
		radius = a.getDimension( 0, 0f );
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if ( radius > 0 && !skipOnDraw ) {
			try {

				Path clipPath = new Path();
				RectF rect = new RectF(0, 0, this.getWidth(), this.getHeight());
				clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
				canvas.clipPath(clipPath);
			} catch (Exception e) {
				Log.error(TAG_LOG, "unable to clip path and prepare rounded rect, from now on we'll skip drawing rounded rects", e);
				skipOnDraw = true;
			}
		}
		super.onDraw(canvas);
	}

}
