/*
 * A ViewPager that ignores all touch input, so pages change only through code such as
 * setCurrentItem, and that scrolls between pages over a fixed 350 ms. Both constructors swap in
 * FixedSpeedScroller by reflection.
 */
package com.jaldevia.wifi.led.bulb;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

public class NonSwipeableViewPager extends ViewPager {

    public NonSwipeableViewPager(Context context) {
        super(context);
        initScroller();
    }

    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScroller();
    }

    // Swaps the pager's private scroller for one with a fixed scroll duration.
    private void initScroller() {
        try {
            Field scroller;
            // Reaches the private field mScroller of the support ViewPager. If the field is
            // missing or can't be set, the exception is printed and the default scroller stays in
            // place.
            scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            scroller.set(this, new FixedSpeedScroller(getContext()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Touch events are ignored so the pages cannot be swiped.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        return false;
    }

    /**
     * Every startScroll runs for 350 ms with a decelerating curve, whatever duration it is asked
     * for.
     */
    public class FixedSpeedScroller extends Scroller {

        public FixedSpeedScroller(Context context) {
            super(context, new DecelerateInterpolator());
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, 350);
        }
    }
}
