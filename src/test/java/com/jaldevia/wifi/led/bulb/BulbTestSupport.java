/*
 * Base class for the Robolectric tests. It starts StandInBulb servers on loopback addresses and
 * closes them after each test. It writes preferences and database rows to set up simple or router
 * mode, fakes the phone's Wi-Fi network, starts MainActivity by way of the splash screen, and
 * polls for conditions while running the main looper. The setup helpers must run before the
 * activity under test is built, since MainActivity reads the stored bulbs in onCreate.
 */
package com.jaldevia.wifi.led.bulb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.jaldevia.bulbstub.StandInBulb;
import com.jaldevia.wifi.led.bulb.database.DeviceDatabase;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

// Shared by the tests: stand-in bulbs on 127.0.0.x, the preferences, and waiting on the app's threads.
public abstract class BulbTestSupport {
    /**
     * Every bulb a test starts, kept so closeBulbs can release them afterwards.
     */
    private final List<StandInBulb> bulbs = new ArrayList<StandInBulb>();

    protected StandInBulb startBulb(String address) throws Exception {
        // "smartbulb" is the password AlarmReceiver falls back to when none is stored for a bulb.
        StandInBulb bulb = new StandInBulb(address, "smartbulb").start();
        bulbs.add(bulb);
        return bulb;
    }

    // Simple mode: one bulb at its access point, "bulb_ip" pointing at it.
    protected StandInBulb startSimpleModeBulb() throws Exception {
        setPreference("bulb_ip", "127.0.0.1");
        setPreference("selected_mode", "simple");
        return startBulb("127.0.0.1");
    }

    // Router mode: two stored bulbs, JaldeVia_A at 127.0.0.2 and JaldeVia_B at 127.0.0.3.
    protected StandInBulb[] startRouterModeBulbs() throws Exception {
        // JaldeVia_A is stored first, so it is index 0 in rowid order and in MainActivity's
        // selection array. Both passwords are empty.
        DeviceDatabase database = new DeviceDatabase(context());
        database.storeDevice("JaldeVia_A", "");
        database.storeDevice("JaldeVia_B", "");
        setPreference("JaldeVia_A", "127.0.0.2");
        setPreference("JaldeVia_B", "127.0.0.3");
        setPreference("selected_mode", "router");
        return new StandInBulb[]{startBulb("127.0.0.2"), startBulb("127.0.0.3")};
    }

    /**
     * Stays false while the bulb has received no colour, because equals(null) is false.
     */
    protected static Callable<Boolean> shows(final StandInBulb bulb, final String color) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return color.equals(bulb.getColor());
            }
        };
    }

    // A snackbar with this text is on the screen.
    protected static Callable<Boolean> snackbarShows(final Activity activity, final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // This is null until a snackbar has been shown.
                TextView shown = (TextView) activity.findViewById(android.support.design.R.id.snackbar_text);
                return shown != null && text.equals(shown.getText().toString());
            }
        };
    }

    @After
    public void closeBulbs() {
        for (StandInBulb bulb : bulbs) {
            bulb.close();
        }
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context());
    }

    protected static void setPreference(String key, String value) {
        // commit writes synchronously, so an activity built right afterwards reads the value.
        prefs().edit().putString(key, value).commit();
    }

    // The phone is on this Wi-Fi network.
    protected static void connectPhoneTo(String ssid) {
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID(ssid);
        WifiManager wifiManager = (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
        // Only the connection info changes here and no broadcast is sent. AddDeviceTest's
        // phoneJoins adds the broadcast.
        shadowOf(wifiManager).setConnectionInfo(wifiInfo);
    }

    // Runs the main looper, time moving on, until the condition holds or some twenty seconds have passed.
    protected static boolean waitFor(Callable<Boolean> condition) throws Exception {
        // Each round advances Robolectric's clock by 20 ms so delayed main-thread work runs, then
        // sleeps 20 ms of real time so the app's own threads progress. 500 rounds give about ten
        // seconds of each.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    // Starts the main screen the way the app does: Splash_activity, then Skip.
    protected static MainActivity startMainScreen() {
        Splash_activity splash = Robolectric.buildActivity(Splash_activity.class).setup().get();
        splash.findViewById(R.id.skip_btn).performClick();
        // Skip is expected to start MainActivity. Its intent is taken from the shadow and
        // replayed.
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // A second of looper time lets start-up work that was posted with a delay run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return main;
    }

    protected static Intent nextStarted(Activity activity) {
        // Takes the intent off the activity's queue of started activities, so a second call
        // returns the one after it.
        return shadowOf(activity).getNextStartedActivity();
    }
}
