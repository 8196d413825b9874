package com.jaldevia.wifi.led.bulb;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

// Reads the network the phone is on, and joins the bulbs' and the router's networks.
public class WifiSsidReader {
    Context context;

    public WifiSsidReader(Context context) {
        this.context = context;
    }

    // Adddevice_activity hands in its progress dialog; nothing here needs it.
    public WifiSsidReader(Context context, ProgressDialog progressDialog) {
        this(context);
    }

    // The SSID as WifiInfo gives it, in quotes where it is a plain name; null when not connected.
    public String getConnectedSsid(WifiManager wifiManager) {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            return null;
        }
        return wifiInfo.getSSID();
    }

    // Whether the network is among the scanned ones.
    public boolean connectTo(WifiManager wifiManager, String ssid) {
        // Only the last scan's results are read; no new scan is started. The SSID must match
        // exactly, unquoted and with the same case.
        List<ScanResult> scanResults = wifiManager.getScanResults();
        if (scanResults != null) {
            for (int i = 0; i < scanResults.size(); i++) {
                if (scanResults.get(i).SSID.equals(ssid)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Joins a WPA network.
    public void connectWithPassword(String ssid, String password) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration configuration = new WifiConfiguration();
        // WifiConfiguration takes a plain SSID and a WPA passphrase in double quotes. Without the
        // quotes they are read as hex.
        configuration.SSID = "\"" + ssid + "\"";
        configuration.preSharedKey = "\"" + password + "\"";
        int networkId = wifiManager.addNetwork(configuration);
        // Disconnect first, then enable the new network; true disables the other networks. The
        // reconnect then moves the phone onto the new one.
        wifiManager.disconnect();
        wifiManager.enableNetwork(networkId, true);
        wifiManager.reconnect();
    }
}
