/*
 * Draws a GallavioSubsamplingScaleImageView showing a plain red picture into a bitmap and checks
 * its fitted scale, the pixels inside and outside the picture, and the zoom that a double tap
 * toggles. The view is measured and laid out by hand at 200x200, as it has no window.
 */
package com.gallavio.android.activities.view;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Native graphics mode makes drawing produce real pixels, which the getPixel checks need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GallavioSubsamplingScaleImageViewTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void showsPictureFittedAndDoubleTapTogglesOneToOne() throws Exception {
        // An 800x400 picture in a 200x200 view fits at 1/4: a band from y=50 to y=150.
        Bitmap picture = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        File file = folder.newFile("picture.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        GallavioSubsamplingScaleImageView view = new GallavioSubsamplingScaleImageView(RuntimeEnvironment.getApplication());
        view.setImageFile(file.getPath());
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 200);

        Bitmap screen = draw(view);
        assertEquals(0.25f, view.getScale(), 1e-4f);
        // y=20 lies above the band from 50 to 150, so nothing is drawn there.
        assertEquals(Color.TRANSPARENT, screen.getPixel(100, 20));
        assertEquals(Color.RED, screen.getPixel(100, 100));

        // Double tap at (50, 100): 1:1 around the source point (200, 200); the picture fills the view.
        doubleTap(view, 50, 100);
        screen = draw(view);
        assertEquals(1f, view.getScale(), 1e-4f);
        // At scale 1/4 the band starts at y=50, so view (50, 100) maps to source ((50 - 0) / 0.25,
        // (100 - 50) / 0.25) = (200, 200), which becomes the center.
        assertEquals(200f, view.getCenter().x, 1e-3f);
        assertEquals(200f, view.getCenter().y, 1e-3f);
        // At 1:1 the 200x200 view shows source 100 to 300 on both axes, inside the 800x400
        // picture, so even y=20 is red.
        assertEquals(Color.RED, screen.getPixel(100, 20));

        // A second double tap fits it again.
        doubleTap(view, 50, 100);
        screen = draw(view);
        assertEquals(0.25f, view.getScale(), 1e-4f);
        assertEquals(Color.TRANSPARENT, screen.getPixel(100, 20));
    }

    private static Bitmap draw(View view) {
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        return screen;
    }

    private static void doubleTap(View view, float x, float y) {
        // Two taps 100 ms apart at the same point, each lifted 50 ms after going down, are what
        // the view receives as one double tap.
        long time = SystemClock.uptimeMillis();
        for (long down : new long[] {time, time + 100}) {
            view.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
            view.onTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
    }
}
