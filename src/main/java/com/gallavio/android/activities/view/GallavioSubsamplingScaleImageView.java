/*
 * Adds a second drawing path to the subsampling image view: after setImageResource, onDraw draws
 * the decoded resource scaled to fit and centred instead of the parent's image, and any reset
 * clears it. When zoomable is false, each draw forces the parent's pending scale back to the
 * fit-screen scale around the current centre. A gesture detector built in initialize sees touches
 * before the parent and toggles between fit-screen and 1:1 scale on double tap.
 */
package com.gallavio.android.activities.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.IOException;

/**
 * SubsamplingScaleImageView that can also draw a plain resource image scaled to fit,
 * toggles the zoom on double tap and can keep the image fitted to the screen.
 */
public class GallavioSubsamplingScaleImageView extends SubsamplingScaleImageView {

    private static final String TAG = GallavioSubsamplingScaleImageView.class.getSimpleName();

    private Bitmap decodedResource;    
    private Paint mPaint = new Paint();    
    private GestureDetector doubleTapDetector;
    private boolean zoomable = true;
    
    public GallavioSubsamplingScaleImageView(Context context, AttributeSet attr) {
        super(context, attr);
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);
        mPaint.setDither(true);
        mPaint.setTextSize(20);
        // Zoom is capped at 4, and orientation is taken from the image's EXIF data.
        setMaxScale(4);
        setOrientation(SubsamplingScaleImageView.ORIENTATION_USE_EXIF);
    }

    public GallavioSubsamplingScaleImageView(Context context) {
        this(context, null);
    }
    
    @Override
    protected void reset(boolean newImage) {
        super.reset(newImage);
        // Every reset drops the resource bitmap, so loading an image through the parent's setters
        // returns to the parent's drawing; setImageResource resets first, so its bitmap survives.
        decodedResource = null;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        if (decodedResource != null) {            
            // The smaller ratio makes the whole bitmap fit: view 1000x800 and bitmap 500x500 give
            // 2 and 1.6, so it is drawn 800x800 at left 100, top 0. A scaled copy is made on every
            // draw.
            float scalex = (float)getWidth() / (float)decodedResource.getWidth();
            float scaley = (float)getHeight() / (float)decodedResource.getHeight();
            float scale = Math.min(scalex, scaley);
            int x = (int)(decodedResource.getWidth() * scale);
            int y = (int)(decodedResource.getHeight() * scale);
            
            Bitmap img = Bitmap.createScaledBitmap(decodedResource, x, y, true);
            int left = (canvas.getWidth()-x)/2;
            int top = (canvas.getHeight()-y)/2;
            canvas.drawBitmap(img, left, top, mPaint);
        } else {   
            if (!zoomable) {
                // Overwrites the parent's pending scale and centre before each draw, undoing any
                // pinch zoom.
                pendingScale = getFitScreenScale();
                sPendingCenter = getCenter();
            }
            super.onDraw(canvas);
        }
    }
    
    public boolean isZoomed() {
        // Scale equal to or below the fit-screen scale counts as not zoomed.
        return getScale() > getFitScreenScale();
    }

    @Override
    public void setScaleAndCenter(float scale, PointF sCenter) {
        super.setScaleAndCenter(scale, sCenter);
    }
    
    public void setZoomable(boolean zoomable) {
        this.zoomable = zoomable;
    }
    
    public boolean isZoomable() {
        return this.zoomable;
    }

    public float getFitScreenScale() {
        // View 1080x1920 with a 4000x3000 source gives 0.27 and 0.64, so 0.27.
        return Math.min((float)getWidth()/sWidth(), (float)getHeight()/sHeight());
    }
    
    public void resetImageScaleAndPosition() {
        setScaleAndCenter(getFitScreenScale(), getCenter());
    }
    
    public void setImageResource(Integer resourceId) {
        this.reset(true);
        decodedResource = BitmapFactory.decodeResource(getResources(), resourceId);
    }
    
    @Override
    protected void initialize() throws IOException {
        super.initialize();
        doubleTapDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float x = e.getX();
                float y = e.getY();
                if (isZoomed()) {
                    resetImageScaleAndPosition();
                } else {
                    // Maps the tap to source coordinates by plain proportion of the view size,
                    // ignoring the current offset: x 540 on a 1080-wide view with a 4000-wide
                    // source gives 2000, shown at one source pixel per screen pixel.
                    setScaleAndCenter(1f, new PointF(GallavioSubsamplingScaleImageView.this.sWidth * e.getX()/getWidth(), GallavioSubsamplingScaleImageView.this.sHeight * e.getY()/getHeight()));
                }
                return true;
            }
        });
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A double tap is consumed here and never reaches the parent; other events pass through.
        if (doubleTapDetector.onTouchEvent(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

}
