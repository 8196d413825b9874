package com.jaldevia.wifi.led.bulb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.jaldevia.bulbstub.StandInBulb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;


@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest extends BulbTestSupport {

    @Test
    public void skipOpensTheMainScreenWithBothPages() {
        MainActivity main = startMainScreen();
        ViewPager pager = (ViewPager) main.findViewById(R.id.view_pager);
        // The pager is expected to hold two pages, the Colors and RGB tabs, with the first shown.
        assertEquals(2, pager.getAdapter().getCount());
        assertNotNull(main.colorFragment.getView());
        assertNotNull(main.findViewById(R.id.bulb_imageview));
        // A fresh start is expected to leave the bulb marked on and the colour white, 255 on each
        // channel.
        assertEquals("on", prefs().getString("power", ""));
        assertEquals("255255255", prefs().getString("color", ""));
    }

    @Test
    public void powerButtonTurnsTheBulbOffAndOn() throws Exception {
        StandInBulb bulb = startSimpleModeBulb();
        // The colour is saved before the screen starts, so the second power click has a known
        // non-white colour to restore.
        setPreference("color", "200100050");
        MainActivity main = startMainScreen();

        main.findViewById(R.id.power_btn).performClick();
        // The first click should send all-zero channels, the bulb's "off" colour, and store power
        // "off".
        assertTrue(waitFor(shows(bulb, "000000000")));
        assertEquals("off", prefs().getString("power", ""));

        main.findViewById(R.id.power_btn).performClick();
        // The second click turns the bulb back on with the colour saved earlier, not with white.
        assertTrue(waitFor(shows(bulb, "200100050")));
        assertEquals("on", prefs().getString("power", ""));
    }

    @Test
    public void menuItemOpensItsScreen() {
        MainActivity main = startMainScreen();
        shadowOf(main).clickMenuItem(R.id.recover_password);
        // nextStarted returns the intent the activity started, so only the target class is
        // compared; the recovery screen itself is never created here.
        assertEquals(RecoverPass_activity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void modeSelectionSavesTheModeAndReturns() {
        // setup() takes the activity through create, start and resume, so its buttons are laid out
        // and clickable.
        Mode_Selection_activity mode = Robolectric.buildActivity(Mode_Selection_activity.class).setup().get();
        mode.findViewById(R.id.router_btn).performClick();
        assertEquals("router", prefs().getString("selected_mode", ""));
        assertEquals(MainActivity.class.getName(), nextStarted(mode).getComponent().getClassName());
        // isFinishing being true shows the selection screen closed itself after starting the main
        // screen.
        assertTrue(mode.isFinishing());
    }

    @Test
    public void pagerIgnoresSwipes() {
        MainActivity main = startMainScreen();
        ViewPager pager = (ViewPager) main.findViewById(R.id.view_pager);
        // A left swipe: down at x=300, then 15 moves from x=280 to x=0 in steps of 20, each 20 ms
        // later (x=280 at t+20, x=0 at t+300), then up at t+320, all on row y=100.
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
        for (int x = 280; x >= 0; x -= 20) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 300 - x, MotionEvent.ACTION_MOVE, x, 100, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 320, MotionEvent.ACTION_UP, 0, 100, 0));
        // One second of main-looper time lets any page-settling animation finish before the page
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void scrollTextScrollsUntilStopped() {
        ScrollTextView text = new ScrollTextView(context());
        text.setText("JaldeVia smart bulb, sixteen million colours");
        // A fixed 100 by 30 pixel size, far narrower than the text, is given before scrolling
        // starts.
        text.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(30, View.MeasureSpec.EXACTLY));
        text.layout(0, 0, 100, 30);
        text.startScroll();
        assertEquals(View.VISIBLE, text.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // computeScroll is called by hand because nothing draws the view in this test, so the
        // scroll position would not otherwise be updated.
        text.computeScroll();
        int scrolled = text.getScrollX();
        assertTrue(scrolled > 0);

        text.stopScroll();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        text.computeScroll();
        // Two more seconds after stopScroll must leave the offset exactly where it was.
        assertEquals(scrolled, text.getScrollX());
    }

    @Test
    public void wavesAreDrawnOnlyWhilePlaying() {
        WaveFormView wave = new WaveFormView(context());
        // The same amplitude is drawn twice; only the playing flag differs, so any red away from
        // the middle comes from that flag.
        wave.setAmplitude(1f, false);
        assertEquals(0, redPixelsAwayFromTheMiddle(wave));
        wave.setAmplitude(1f, true);
        assertTrue(redPixelsAwayFromTheMiddle(wave) > 0);
    }

    /**
     * Draws the view onto a 200 by 100 bitmap and counts strongly red pixels (red above 200, green
     * below 100). Rows within 5 of the middle row 50 are skipped, so row 44 counts and row 45 does
     * not, and only drawing away from the centre band is counted.
     */
    private static int redPixelsAwayFromTheMiddle(WaveFormView wave) {
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        wave.draw(new Canvas(bitmap));
        int red = 0;
        for (int y = 0; y < 100; y++) {
            for (int x = 0; x < 200; x++) {
                if (Math.abs(y - 50) > 5 && Color.red(bitmap.getPixel(x, y)) > 200 && Color.green(bitmap.getPixel(x, y)) < 100) {
                    red++;
                }
            }
        }
        return red;
    }
}
