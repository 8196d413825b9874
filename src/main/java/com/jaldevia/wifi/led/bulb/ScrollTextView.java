/*
 * A single-line text view that scrolls its text from right to left with a linear Scroller and
 * starts a new pass each time one ends. startScroll builds a fresh Scroller and moves from startX
 * to the point where the text has fully left the view on the left. stopScroll saves the current
 * position in startX so that a later startScroll resumes from there. computeScroll, which the
 * framework calls while drawing, calls resetScroll once a pass finishes. The view stays invisible
 * until the first scroll starts.
 */
package com.jaldevia.wifi.led.bulb;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;
import android.widget.TextView;

public class ScrollTextView extends TextView {
    private Scroller scroller;

    private int rndDuration = 10000;
    private int startX = 0;
    private boolean stopped = true;

    public ScrollTextView(Context context) {
        this(context, null);
        setSingleLine();
        setEllipsize(null);
        setVisibility(INVISIBLE);
    }

    public ScrollTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
        setSingleLine();
        setEllipsize(null);
        setVisibility(INVISIBLE);
    }

    public ScrollTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setSingleLine();
        setEllipsize(null);
        setVisibility(INVISIBLE);
    }

    private int getScrollRange() {
        TextPaint tp = getPaint();
        Rect rect = new Rect();
        String strTxt = getText().toString();
        tp.getTextBounds(strTxt, 0, strTxt.length(), rect);
        // Text width plus view width is the full travel, from the text's start at the right edge
        // to the text being fully gone on the left; for example, 500 px of text in a 300 px view
        // gives 800.
        int scrollRange = rect.width() + getWidth();
        return scrollRange;
    }

    public void resetScroll() {
        // A negative view width places the start of the text at the right edge, just off screen.
        startX = getWidth() * (-1);
        stopped = true;
        startScroll();
    }

    public void startScroll() {
        if (stopped) {
            setHorizontallyScrolling(true);
            scroller = new Scroller(this.getContext(), new LinearInterpolator());
            super.setScroller(scroller);
            int scrollRange = getScrollRange();
            // For a new pass, startX = -300 gives dx = 800 - 0 = 800; resuming from startX = 100
            // gives 800 - 400 = 400.
            int dx = scrollRange - (getWidth() + startX); // total width movement to do
            int totalDuration = rndDuration;	// total duration taken to move total width.  Default 10 sec, can be updated using setRndDuration
            // Duration scales with the distance left so that the speed stays the same: 10000 * 400
            // / 800 = 5000 ms for the resumed case.
            int duration = new Double(totalDuration * dx * 1.0 / scrollRange).intValue();
            setVisibility(View.VISIBLE);
            scroller.startScroll(startX, 0, dx, 0, duration);
            invalidate();
            stopped = false;
        }
    }

    /** Stop scrolling the text */
    public void stopScroll() {
        if (scroller != null && !stopped) {
            stopped = true;
            // The position is kept so that the next startScroll continues from here and does not
            // restart.
            startX = scroller.getCurrX();
            scroller.abortAnimation();
        }
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (scroller != null && scroller.isFinished() && !stopped) {
            resetScroll();
        }
    }

    /** Gets the duration in milliseconds required to scroll the entire width of the {@link ScrollTextView} */
    public int getRndDuration() {
        return rndDuration;
    }

    /** Sets the duration in milliseconds required to scroll the entire width of the {@link ScrollTextView} */
    public void setRndDuration(int rndDuration) {
        this.rndDuration = rndDuration;
    }

}
