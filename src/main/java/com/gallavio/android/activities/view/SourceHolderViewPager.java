package com.gallavio.android.activities.view;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.gallavio.android.activities.AndroidOpenItemScreen.SourceHolderFragmentStatePagerAdapter;
import com.gallavio.util.Log;

/**
 * Pager for full-screen items. It takes every touch, and double taps zoom the current page.
 */
public class SourceHolderViewPager extends ViewPager implements ViewPager.OnPageChangeListener {

    private static final String TAG_LOG = SourceHolderViewPager.class.getSimpleName();

    private float offset = 0;
    private int state;
    private boolean inPageScrolled = false;
    /* initialized to 0 since this will be the first event, 
     * important, otherwise it has the same value as currentTime and 
     * always returns true for zoom */
    private long lastUpEvent = 0;

    public SourceHolderViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // add page margin to avoid viewing left and right pages partially (see
        // comment at onSizeChanged)
        setPageMargin(50);
        // intercept page events
        setOnPageChangeListener(this);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // don't allow image scroll in the viewpager if zoomed
        return !((SourceHolderFragmentStatePagerAdapter) getAdapter()).isImageZoomed() ? super.canScroll(v, checkV, dx, x, y)
                : false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        boolean zoomed = ((SourceHolderFragmentStatePagerAdapter) getAdapter()).isImageZoomed();
        // subtract the page width since we have an extra margin for the pages
        super.onSizeChanged(w - getPageMargin(), h, oldw - getPageMargin(), oldh);
        if (!zoomed) {
            // after rotation the zoom disappears so we have to set to fit
            // screen again the image which is shown by post the execution
            // since with post it's possible to understand if size change
            // is causing horizontal or vertical scrolls
            Handler handler = new Handler();
            // Posted so fitScreen runs after the new layout is in place.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    //TODO: check if we need the exception handling
                    SourceHolderFragmentStatePagerAdapter adapter = ((SourceHolderFragmentStatePagerAdapter) getAdapter());
                    adapter.getCurrentSourceHolderFragment().fitScreen();
                }
            });
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // An offset strictly between 0.01 and 0.99 means the pager is part-way between pages, so
        // the touch is a swipe, not a tap or zoom gesture.
        boolean pageDragging = offset > 0.01f && offset < 0.99f;
        boolean probableResult = true;
        if (state == ViewPager.SCROLL_STATE_IDLE && !pageDragging) {
            if (((SourceHolderFragmentStatePagerAdapter) getAdapter()).canInterceptTouch(ev)) {
                // Reset so a tap handled by the adapter cannot pair with a later tap as a double
                // tap.
                lastUpEvent = 0L;
                ((SourceHolderFragmentStatePagerAdapter) getAdapter()).interceptTouch(ev);
                return true;
            }
        }
        if (!((SourceHolderFragmentStatePagerAdapter) getAdapter()).isImageZoomed()) {
            Log.debug(TAG_LOG, "image is not zoomed");
            //TODO: check if ACTION_DOWN should be added also
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                long elapsedTimeFromLastUp = ev.getEventTime() - lastUpEvent;
                lastUpEvent = ev.getEventTime();
                // Two ACTION_UP events within 500 ms form a double tap and zoom at the second
                // tap's point. A reset lastUpEvent of 0 makes the gap the full event time, so no
                // zoom follows.
                if (elapsedTimeFromLastUp < 500 && !pageDragging) {
                    ((SourceHolderFragmentStatePagerAdapter) getAdapter()).getCurrentSourceHolderFragment().zoom(ev.getX(), ev.getY());
                    // Reset so a third quick tap starts a new pair instead of zooming again.
                    lastUpEvent = 0L;
                    return true;
                }
            }
            
            if (ev != null){
                try {
                    Log.debug(TAG_LOG, "calling super ontouchevent");
                    // Exceptions from the pager's own touch handling are logged and dropped; the
                    // method then returns true.
                    probableResult = super.onTouchEvent(ev);
                } catch(IllegalArgumentException e) {
                    Log.error(TAG_LOG, "Illegal argument: " + e.getMessage());
                } catch(ArrayIndexOutOfBoundsException e) {
                    Log.error(TAG_LOG, "Out of bounds: " + e.getMessage());
                } catch(Exception e) {
                    Log.error(TAG_LOG, "This exception should not happen: " + e.getMessage());
                }
            }
        }else{
            Log.debug(TAG_LOG, "returngin true");
        }
        return probableResult;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        /*
         * it's normal to have state = 1 (i.e.
         * SCROLL_STATE_DRAGGING!!!!) on touch events like ACTION_UP
         * since this state is changed after the one we need for zoom
         * so we can't rely on it
         * 
         * in our case we intercept all the touch event since
         * onInterceptTouchEvent is called at a great speed so
         * identifying a double tap is not possible
         */
        return true;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        this.state = state;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Stored for the page-dragging test in onTouchEvent.
        offset = positionOffset;
        if (inPageScrolled) {
            return;
        }
        inPageScrolled = true;
        try {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        } finally {
            inPageScrolled = false;
        }

    }

    @Override
    public void onPageSelected(int arg0) {}

}
