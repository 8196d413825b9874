/*
 * Robolectric tests of the Colors tab, checking that a swatch tap or an effect switch reaches the
 * right StandInBulb servers with the right colours. In simple mode the colour goes to the single
 * bulb at "bulb_ip". In router mode it goes only to the bulbs selected in MainActivity's array. A
 * silent address must produce a snackbar naming the phone's network. The effect tests check the
 * sequence of colours a bulb records, and that switching the effect off leaves the saved colour.
 */
package com.jaldevia.wifi.led.bulb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.SwitchCompat;

import com.jaldevia.bulbstub.StandInBulb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ColorTabTest extends BulbTestSupport {

    @Test
    public void swatchInSimpleModeReachesTheBulbAtTheSavedBrightness() throws Exception {
        StandInBulb bulb = startSimpleModeBulb();
        // At brightness 0.5, yellow's 255 and 220 (seen at full brightness in the router-mode
        // test) become 128, from 127.5 rounded up, and 110.
        setPreference("brightness", "0.5");
        MainActivity main = startMainScreen();

        main.findViewById(R.id.color_yellow).performClick();
        assertTrue(waitFor(shows(bulb, "128110000")));
        // The scaled colour is the one that gets saved.
        assertEquals("128110000", prefs().getString("color", ""));

        main.findViewById(R.id.color_purple).performClick();
        assertTrue(waitFor(shows(bulb, "064000128")));
    }

    @Test
    public void bulbThatDoesNotAnswerIsReportedAsAConnectionIssue() throws Exception {
        setPreference("bulb_ip", "127.0.0.9");
        setPreference("selected_mode", "simple");
        connectPhoneTo("JaldeVia_1");
        MainActivity main = startMainScreen();

        main.findViewById(R.id.color_yellow).performClick();
        assertTrue(waitFor(snackbarShows(main, "JaldeVia_1 has connection issue")));
    }

    @Test
    public void swatchInRouterModeReachesOnlyTheSelectedBulbs() throws Exception {
        StandInBulb[] bulbs = startRouterModeBulbs();
        StandInBulb selected = bulbs[0], other = bulbs[1];
        MainActivity main = startMainScreen();
        // Selects JaldeVia_A, which was stored first, by writing into the array MainActivity hands
        // out.
        main.getDeviceStates()[0] = 1;

        main.findViewById(R.id.color_yellow).performClick();
        assertTrue(waitFor(shows(selected, "255220000")));
        // Gives a stray packet time to reach the unselected bulb before checking that it got
        // nothing.
        Thread.sleep(300);
        assertNull(other.getColor());
    }

    @Test
    public void policeSirenFlashesUntilSwitchedOff() throws Exception {
        final StandInBulb bulb = startSimpleModeBulb();
        setPreference("color", "000128255");
        MainActivity main = startMainScreen();
        main.findViewById(R.id.effect).performClick();
        SwitchCompat siren = (SwitchCompat) main.findViewById(R.id.police_siren);

        siren.setChecked(true);
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return bulb.getColors().size() == 3;
            }
        }));
        siren.setChecked(false);
        assertTrue(waitFor(shows(bulb, "000128255")));
        Thread.sleep(1500);
        List<String> colors = bulb.getColors();
        // The siren's first three colours alternate between 026000000 and 255000000. After
        // switching off, only the saved colour follows.
        assertEquals("026000000", colors.get(0));
        assertEquals("255000000", colors.get(1));
        assertEquals("026000000", colors.get(2));
        for (String after : colors.subList(3, colors.size())) {
            assertEquals("000128255", after);
        }
    }

    @Test
    public void glowingOutSwitchedOffLeavesTheSavedColour() throws Exception {
        final StandInBulb bulb = startSimpleModeBulb();
        setPreference("color", "000128255");
        MainActivity main = startMainScreen();
        main.findViewById(R.id.effect).performClick();
        SwitchCompat glowingOut = (SwitchCompat) main.findViewById(R.id.glowing_out);

        glowingOut.setChecked(true);
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return bulb.getColors().size() >= 3;
            }
        }));
        glowingOut.setChecked(false);
        assertTrue(waitFor(shows(bulb, "000128255")));
        // Waits long enough for any effect step still running to have overwritten the saved
        // colour.
        Thread.sleep(1000);
        assertEquals("000128255", bulb.getColor());
    }
}
