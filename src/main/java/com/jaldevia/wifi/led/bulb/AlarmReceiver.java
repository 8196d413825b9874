/*
 * Reads the saved reminder colour and sends it to one or more bulbs as UDP datagrams. In "simple"
 * mode the only target is the address in "bulb_ip", named after the phone's current Wi-Fi network.
 * In any other mode it is every stored bulb, at the address saved under its name. Names and
 * addresses are built as parallel lists before a background thread sends one datagram per entry.
 */
package com.jaldevia.wifi.led.bulb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import com.jaldevia.wifi.led.bulb.database.DeviceDatabase;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

// Sends the reminder colour that Color_activity saved to the bulbs when its alarm fires.
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // This comes from its own preferences file, apart from the default one, and is "" when no
        // reminder colour was saved.
        final String color = context.getSharedPreferences("color info", Context.MODE_PRIVATE).getString("reminder_color", "");
        final List<String> names = new ArrayList<String>();
        final List<String> addresses = new ArrayList<String>();

        if (prefs.getString("selected_mode", "").equals("simple")) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            String connectedWifi = new WifiSsidReader(context).getConnectedSsid(wifiManager);
            // WifiInfo wraps plain network names in quotes. Stripping them makes the name match
            // the "<name>rgbpaswd" key read below.
            if (connectedWifi != null && connectedWifi.startsWith("\"") && connectedWifi.endsWith("\"")) {
                connectedWifi = connectedWifi.substring(1, connectedWifi.length() - 1);
            }
            names.add(connectedWifi);
            addresses.add(prefs.getString("bulb_ip", "192.168.4.1"));
        } else {
            List<BulbDevice> devices = new DeviceDatabase(context).getDevices();
            for (int i = 0; i < devices.size(); i++) {
                names.add(devices.get(i).getName());
                // The address is trimmed, so stray spaces around a saved address do not reach
                // host-name lookup.
                addresses.add(prefs.getString(devices.get(i).getName(), "").trim());
            }
        }

        // Android forbids network I/O on the main thread, so sending happens here, and onReceive
        // returns before the datagrams go out.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < addresses.size(); i++) {
                    String password = prefs.getString(names.get(i) + "rgbpaswd", "");
                    if (password.equals("")) {
                        password = "smartbulb";
                    }
                    // With reminder colour C and no stored password, the payload is "dd" + C +
                    // "smartbulb", sent to port 8888.
                    byte[] message = ("dd" + color + password).getBytes();
                    try (DatagramSocket socket = new DatagramSocket()) {
                        socket.send(new DatagramPacket(message, message.length, InetAddress.getByName(addresses.get(i)), 8888));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }
}
