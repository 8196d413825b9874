package com.jaldevia.wifi.led.bulb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldevia.bulbstub.StandInBulb;
import com.jaldevia.wifi.led.bulb.database.DeviceDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest extends BulbTestSupport {

    /**
     * Only SSID is filled in, the field that WifiSsidReader.connectTo compares.
     */
    private static ScanResult network(String ssid) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        return result;
    }

    // The phone's part: the networks it sees.
    private static void scanFinds(String... ssids) {
        WifiManager wifiManager = (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
        ScanResult[] results = new ScanResult[ssids.length];
        for (int i = 0; i < ssids.length; i++) {
            results[i] = network(ssids[i]);
        }
        // The WifiManager shadow returns these from getScanResults. The broadcast and the looper
        // run let scan receivers see them at once.
        shadowOf(wifiManager).setScanResults(Arrays.asList(results));
        context().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The phone's part: it joins a network and says so.
    private static void phoneJoins(String ssid) {
        // Beyond connectPhoneTo, this marks Wi-Fi as the active, connected network and broadcasts
        // the change for code that waits on connectivity.
        connectPhoneTo(ssid);
        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pick(String ssid) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).equals(ssid)) {
                // The view argument is null, so only the position and id reach the dialog's click
                // listener.
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(ssid + " not listed");
    }

    @Test
    public void addsTheDefaultRouterAndABulbThenDeletesIt() throws Exception {
        final StandInBulb bulb = startBulb("127.0.0.1");
        // "bulb_ip" points the app at the test bulb on the loopback address.
        setPreference("bulb_ip", "127.0.0.1");
        connectPhoneTo("Office");
        final Adddevice_activity activity = Robolectric.buildActivity(Adddevice_activity.class).setup().get();
        scanFinds("HomeRouter", "JaldeVia_1");

        // Default router: pick it, type its password, OK; the phone joins it.
        activity.findViewById(R.id.default_router_btn).performClick();
        pick("HomeRouter");
        AlertDialog passwordDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        activity.passwordInput.setText("secret");
        passwordDialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        phoneJoins("HomeRouter");
        // The add button is expected to become enabled once the router is joined. Polling gives
        // the activity's threads time to get there.
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.device_add_btn).isEnabled();
            }
        }));
        assertEquals("Default router is HomeRouter", ((TextView) activity.findViewById(R.id.router_tv)).getText().toString());

        // Add device: pick the bulb's network; once the phone is on it, the bulb is told the router.
        activity.findViewById(R.id.device_add_btn).performClick();
        pick("JaldeVia_1");
        phoneJoins("JaldeVia_1");
        final ListView devices = (ListView) activity.findViewById(R.id.device_lv);
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return devices.getAdapter() != null && devices.getAdapter().getCount() == 1;
            }
        }));
        // The text is StandInBulb's record of the router details the app sent it.
        assertEquals("HomeRouter/secret", bulb.getRouter());
        // The bulb's address is saved under its network name, the same key AlarmReceiver reads in
        // router mode.
        assertEquals("127.0.0.1", prefs().getString("JaldeVia_1", ""));
        assertEquals("JaldeVia_1", ((BulbDevice) devices.getAdapter().getItem(0)).getName());

        // Submit returns to the main screen, which holds the stored bulb.
        activity.findViewById(R.id.submit_btn).performClick();
        // The started intent is replayed to build MainActivity, which loads stored bulbs only in
        // onCreate.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, nextStarted(activity)).setup().get();
        assertEquals("JaldeVia_1", main.devices.get(0).getName());

        // Long press and YES deletes it.
        devices.getOnItemLongClickListener().onItemLongClick(devices, null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals(0, devices.getAdapter().getCount());
        // The bulb is removed from the database as well as from the list.
        assertEquals(0, new DeviceDatabase(context()).getDevices().size());
    }

    @Test
    public void addingABulbWithoutADefaultRouterAsksForOne() {
        // Robolectric gives each test a fresh database, so no router is stored here.
        Adddevice_activity activity = Robolectric.buildActivity(Adddevice_activity.class).setup().get();
        activity.findViewById(R.id.device_add_btn).performClick();
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("First set default router", message.getText().toString());
    }
}
