package com.jaldevia.wifi.led.bulb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.jaldevia.bulbstub.StandInBulb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class RgbTabTest extends BulbTestSupport {

    private static MainActivity openRgbTab() {
        MainActivity main = startMainScreen();
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1);
        // Idling lets the pager create the second page's views before they are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Down time and event time are the same, so each event stands alone; tests send down, move and
     * up at one point to make a tap.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void buttonAndBrightnessBarReachTheBulb() throws Exception {
        StandInBulb bulb = startSimpleModeBulb();
        MainActivity main = openRgbTab();

        main.findViewById(R.id.red_btn).performClick();
        assertTrue(waitFor(shows(bulb, "255000000")));

        ((SeekBar) main.findViewById(R.id.brightness_skbr)).setProgress(30);
        // Progress 30 scales red 255 by 0.3 to 76.5, which is expected as 077, so the value is
        // rounded rather than cut down to 076.
        assertTrue(waitFor(shows(bulb, "077000000")));
        assertEquals("0.3", prefs().getString("brightness", ""));
    }

    @Test
    public void touchOnTheWheelSendsTheTouchedColour() throws Exception {
        StandInBulb bulb = startSimpleModeBulb();
        MainActivity main = openRgbTab();
        View wheel = main.findViewById(R.id.colorPicker);
        // Half the smaller side is the wheel's radius, so the touch lands on the rim even if the
        // wheel is not square.
        float radius = Math.min(wheel.getWidth(), wheel.getHeight()) / 2f;

        // Left of the centre, at the rim: hue 180, full saturation.
        float x = wheel.getWidth() / 2f - radius, y = wheel.getHeight() / 2f;
        touch(wheel, MotionEvent.ACTION_DOWN, x, y);
        touch(wheel, MotionEvent.ACTION_MOVE, x, y);
        touch(wheel, MotionEvent.ACTION_UP, x, y);
        assertTrue(waitFor(shows(bulb, "000255255")));
    }

    @Test
    public void tickedBulbAloneReceivesTheColourInRouterMode() throws Exception {
        StandInBulb[] bulbs = startRouterModeBulbs();
        StandInBulb first = bulbs[0], ticked = bulbs[1];
        MainActivity main = openRgbTab();

        Spinner spinner = (Spinner) main.findViewById(R.id.spinner);
        touch(spinner, MotionEvent.ACTION_DOWN, 1, 1);
        // The spinner is touched first so its drop-down views exist; row 2 is expected to be the
        // second device.
        CheckBox row = (CheckBox) spinner.getAdapter().getDropDownView(2, null, spinner);
        assertEquals("JaldeVia_B", row.getText().toString());
        row.setChecked(true);

        main.findViewById(R.id.green_btn).performClick();
        assertTrue(waitFor(shows(ticked, "000255000")));
        // The pause gives any send to the unticked bulb time to arrive before checking that it got
        // none.
        Thread.sleep(300);
        assertNull(first.getColor());
    }

    @Test
    public void bulbThatDoesNotAnswerDoesNotHoldUpTheNextTickedBulb() throws Exception {
        StandInBulb[] bulbs = startRouterModeBulbs();
        StandInBulb silent = bulbs[0], next = bulbs[1];
        // Closing the first bulb's socket stops its answering loop, so requests to it get no
        // answer.
        silent.close();
        MainActivity main = openRgbTab();

        Spinner spinner = (Spinner) main.findViewById(R.id.spinner);
        touch(spinner, MotionEvent.ACTION_DOWN, 1, 1);
        ((CheckBox) spinner.getAdapter().getDropDownView(1, null, spinner)).setChecked(true);
        ((CheckBox) spinner.getAdapter().getDropDownView(2, null, spinner)).setChecked(true);

        main.findViewById(R.id.green_btn).performClick();
        // Both rows are ticked; the second bulb must still receive green within waitFor's time
        // despite the silent first one.
        assertTrue(waitFor(shows(next, "000255000")));
    }
}
