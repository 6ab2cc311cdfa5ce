/*
 * Replacement for subsampling-scale-image-view, written from its callers (no served version has
 * the protected members the app's subclass uses). A View that decodes a picture file with
 * BitmapFactory, keeps the source size, the scale and the source point at the view's centre,
 * fits the picture to the view at first and draws it at that scale and centre. One finger pans,
 * two fingers pinch; subclasses add their own gestures from initialize().
 */
package com.davemorrissey.labs.subscaleview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.media.ExifInterface;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SubsamplingScaleImageView extends View {

    /** Rotation read from the file's EXIF data. Other orientations are 0, 90, 180 or 270 degrees. */
    public static final int ORIENTATION_USE_EXIF = -1;

    /** Longest bitmap side decoded; larger pictures are subsampled by powers of two. */
    private static final int MAX_BITMAP_SIDE = 4096;

    /** Scale and source centre that the next draw applies, or null. */
    protected Float pendingScale;
    protected PointF sPendingCenter;

    /** Size of the picture in the file, before any rotation. */
    protected int sWidth;
    protected int sHeight;

    private String file;
    private Bitmap bitmap;
    private int orientation = 0;
    private int exifOrientation = 0;
    private float maxScale = 2f;
    private float scale;
    /** Source point drawn at the view's centre; null until the picture is first fitted. */
    private PointF sCenter;

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Matrix matrix = new Matrix();
    private final GestureDetector panDetector;
    private final ScaleGestureDetector pinchDetector;

    public SubsamplingScaleImageView(Context context, AttributeSet attr) {
        super(context, attr);
        panDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (sCenter == null) {
                    return false;
                }
                sCenter.offset(distanceX / scale, distanceY / scale);
                fitToBounds();
                invalidate();
                return true;
            }
        });
        pinchDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (sCenter == null) {
                    return false;
                }
                // The source point under the fingers stays under them.
                float vFocusX = detector.getFocusX() - getWidth() / 2f;
                float vFocusY = detector.getFocusY() - getHeight() / 2f;
                float sFocusX = sCenter.x + vFocusX / scale;
                float sFocusY = sCenter.y + vFocusY / scale;
                scale *= detector.getScaleFactor();
                fitToBounds();
                sCenter.set(sFocusX - vFocusX / scale, sFocusY - vFocusY / scale);
                fitToBounds();
                invalidate();
                return true;
            }
        });
    }

    public SubsamplingScaleImageView(Context context) {
        this(context, null);
    }

    /**
     * Shows the picture in the given file, fitted to the view.
     *
     * @throws IOException if the file can't be decoded; the view then shows nothing
     */
    public void setImageFile(String path) throws IOException {
        // Decodes synchronously on the calling thread and throws on failure. The library instead
        // loads images in a background task and reports failures to an OnImageEventListener.
        reset(true);
        file = path;
        initialize();
        invalidate();
    }

    /**
     * Forgets the scale and centre, so the next draw fits the picture again; with newImage, forgets
     * the picture as well.
     */
    protected void reset(boolean newImage) {
        scale = 0f;
        sCenter = null;
        pendingScale = null;
        sPendingCenter = null;
        if (newImage) {
            file = null;
            bitmap = null;
            sWidth = 0;
            sHeight = 0;
            exifOrientation = 0;
        }
        invalidate();
    }

    /**
     * Decodes the file set by setImageFile and takes its size and EXIF rotation.
     */
    protected void initialize() throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(options);
        int width = options.outWidth;
        int height = options.outHeight;
        if (width <= 0 || height <= 0) {
            throw new IOException("Cannot decode picture " + file);
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Decodes one subsampled bitmap, e.g. a 10000 px side gives inSampleSize 4 (2500 px). The
        // library instead loads full-resolution tiles for the visible area as the user zooms in.
        while (Math.max(width, height) / options.inSampleSize > MAX_BITMAP_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap decoded = decode(options);
        if (decoded == null) {
            throw new IOException("Cannot decode picture " + file);
        }
        bitmap = decoded;
        sWidth = width;
        sHeight = height;
        exifOrientation = readExifOrientation();
    }

    private Bitmap decode(BitmapFactory.Options options) throws IOException {
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    /** Source width as shown, after rotation. */
    protected int sWidth() {
        return orientationDegrees() % 180 == 0 ? sWidth : sHeight;
    }

    /** Source height as shown, after rotation. */
    protected int sHeight() {
        return orientationDegrees() % 180 == 0 ? sHeight : sWidth;
    }

    /**
     * Shows the given source point at the view's centre at the given scale, from the next draw on.
     * A null centre keeps the current one.
     */
    public void setScaleAndCenter(float scale, PointF sCenter) {
        pendingScale = scale;
        sPendingCenter = sCenter;
        invalidate();
    }

    /** @return the source point at the view's centre, or null before the picture is first drawn */
    public PointF getCenter() {
        return sCenter == null ? null : new PointF(sCenter.x, sCenter.y);
    }

    public float getScale() {
        return scale;
    }

    public void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
    }

    /** @param orientation 0, 90, 180 or 270 degrees, or ORIENTATION_USE_EXIF */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        if (sCenter == null) {
            scale = minScale();
            sCenter = new PointF(sWidth() / 2f, sHeight() / 2f);
        }
        if (pendingScale != null) {
            scale = pendingScale;
            pendingScale = null;
        }
        if (sPendingCenter != null) {
            sCenter = new PointF(sPendingCenter.x, sPendingCenter.y);
            sPendingCenter = null;
        }
        fitToBounds();

        // bitmap -> file pixels -> rotated source -> view
        int degrees = orientationDegrees();
        matrix.setScale((float) sWidth / bitmap.getWidth(), (float) sHeight / bitmap.getHeight());
        matrix.postRotate(degrees);
        if (degrees == 90) {
            matrix.postTranslate(sHeight, 0);
        } else if (degrees == 180) {
            matrix.postTranslate(sWidth, sHeight);
        } else if (degrees == 270) {
            matrix.postTranslate(0, sWidth);
        }
        matrix.postScale(scale, scale);
        matrix.postTranslate(getWidth() / 2f - sCenter.x * scale, getHeight() / 2f - sCenter.y * scale);
        canvas.drawBitmap(bitmap, matrix, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (sCenter == null) {
            return super.onTouchEvent(event);
        }
        // Only pinch and one-finger pan are handled. The library also zooms on double tap and
        // flings.
        pinchDetector.onTouchEvent(event);
        if (!pinchDetector.isInProgress()) {
            panDetector.onTouchEvent(event);
        }
        return true;
    }

    /** The scale at which the whole picture fits the view. */
    private float minScale() {
        return Math.min((float) getWidth() / sWidth(), (float) getHeight() / sHeight());
    }

    /**
     * Keeps the scale between fitting the view and maxScale, centres a side that fits the view and
     * otherwise keeps the picture's edges at or beyond the view's edges.
     */
    private void fitToBounds() {
        scale = Math.max(minScale(), Math.min(maxScale, scale));
        sCenter.set(fitCenter(sCenter.x, getWidth(), sWidth()), fitCenter(sCenter.y, getHeight(), sHeight()));
    }

    private float fitCenter(float sCenter, int vSize, int sSize) {
        float sHalfView = vSize / 2f / scale;
        if (sHalfView * 2 >= sSize) {
            return sSize / 2f;
        }
        return Math.max(sHalfView, Math.min(sSize - sHalfView, sCenter));
    }

    private int orientationDegrees() {
        return orientation == ORIENTATION_USE_EXIF ? exifOrientation : orientation;
    }

    private int readExifOrientation() {
        try {
            InputStream in = new BufferedInputStream(new FileInputStream(file));
            try {
                switch (new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL)) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        return 90;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        return 180;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        return 270;
                    default:
                        return 0;
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // A picture without readable EXIF data is shown as stored.
            return 0;
        }
    }
}
