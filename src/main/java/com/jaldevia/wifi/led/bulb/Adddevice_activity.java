/*
 * Lets the user choose a default router from Wi-Fi scan results and then register bulbs. For each
 * bulb it joins the bulb's own network, sends the default router's SSID and password over UDP,
 * sends a follow-up command, and stores the reply in a database and in shared preferences. When a
 * network change is needed, the click handlers set one of several flags (changingRouter,
 * awaitingConnection, connecting and others), show a progress dialog, start a 20-second timeout
 * and request the change. The connectivity receiver then checks the current SSID against the flag
 * that is set and retries, saves the router or sends credentials. A second receiver caches scan
 * results, and both receivers are active only between onResume and onPause.
 */
package com.jaldevia.wifi.led.bulb;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldevia.wifi.led.bulb.adapter.DeviceAdapter;
import com.jaldevia.wifi.led.bulb.database.DeviceDatabase;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements the EasyPermissions callbacks, so the platform permission result that
 * onRequestPermissionsResult forwards ends up in onPermissionsGranted or onPermissionsDenied.
 */
public class Adddevice_activity extends android.support.v7.app.AppCompatActivity implements EasyPermissions.PermissionCallbacks {
    /**
     * Each connection attempt assigns a new instance to this field. The receiver, the timer task
     * and the UDP worker threads all call isShowing or dismiss on whichever instance is current,
     * and that is how they tell whether an attempt is still running.
     */
    public ProgressDialog progressDialog;
    ImageView addDeviceButton;
    private DeviceDatabase deviceDatabase;
    Button submitButton;
    /**
     * The target SSID of the flow in progress. In the router dialog it is the chosen router, but
     * in the add-device dialog it is the chosen bulb network, so its meaning depends on which
     * button started the flow.
     */
    private String routerSsid = "";
    private String routerPassword = "";
    LocationManager locationManager;
    ListView deviceListView;
    EditText passwordInput;
    android.support.v7.app.AlertDialog.Builder routerDialog;
    WifiSsidReader routerManager;
    ImageView routerButton;
    Timer connectTimer;
    TextView routerLabel;
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;
    /**
     * Reloaded from the database by refreshDefaultRouterLabel and clearDefaultRouter. Entry 0 is
     * treated as the default router, and its credentials are the ones sent to bulbs.
     */
    private List<RouterEntry> defaultRouters;
    /**
     * The list behind the device ListView. After each change a new DeviceAdapter is built over it
     * and set on the view; the old adapter is not notified.
     */
    private List<BulbDevice> deviceEntries;
    private DeviceAdapter deviceAdapter;
    String selectedDeviceName;
    ArrayList<String> deviceNames;
    ArrayList<String> wifiNames;
    WifiManager wifiManager;
    ArrayAdapter<String> wifiAdapter;
    List<ScanResult> scanResults;
    String routerResponse;
    /**
     * True while the add-device flow waits for the phone to reach a bulb network. It is cleared
     * just before credentials are sent, when the timeout fires, or when connectTo fails.
     */
    boolean connecting = false;
    /**
     * Fallback bulb address, used whenever the 'bulb_ip' preference is missing.
     */
    private static final String host = "192.168.4.1";
    /**
     * The same UDP port is used for credential packets and command packets.
     */
    private static final int port = 8888;
    /**
     * Shared by sendWifiCredentials and sendCommand. Each call allocates a new array, and the
     * worker thread then replaces it with the encoded payload bytes.
     */
    byte[] sendBuffer = new byte[1024];
    int sendLength = 0;
    String wifiSsid = "";
    String wifiPassword = "";
    /**
     * Reply buffer of 1024 bytes. The reply is decoded with new String(getData()), which turns the
     * whole buffer into text, unused zero bytes included. Later trim calls strip them, because
     * trim removes every character at or below a space, NUL included.
     */
    byte[] receiveBuffer = new byte[1024];
    Handler handler = new Handler();
    boolean changingRouter = false;
    /**
     * Used together with routerChangePending by the flow that moves bulbs to a new router. The
     * receiver sets routerChangePending once the phone is on the target network. sendCommand then
     * replaces the default router with the credentials saved under the change_router preference
     * keys.
     */
    boolean awaitingRouterSwitch = false;
    boolean awaitingConnection = false;
    boolean routerChangePending = false;
    /**
     * The receiver adds one each time the add-device flow finds the phone on some other quoted
     * SSID. A broadcast that arrives with the count at exactly 2 abandons the attempt and resets
     * the count to 0.
     */
    int retryCount = 0;
    /**
     * Index into deviceEntries for the router-switch flow. The credential thread adds one after
     * each bulb gives an accepted reply.
     */
    int routerIndex = 0;
    boolean awaitingWifiSwitch = false;
    String pendingText = "";
    boolean scanPending = false;
    boolean scanStarted=false;
    int attemptCount=1;
    /**
     * Request code passed to startResolutionForResult when location settings need the user's
     * consent.
     */
    int locationRequestCode=179;
    /**
     * Built with no Looper argument, so it is tied to the thread that constructs the activity,
     * which is the main thread. The UDP worker threads post codes to it so that list reloads and
     * toasts run on the UI thread.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // sendCommand posts 987 after a successful reply. The handler reloads the device list,
            // clears connecting and closes the current dialog.
            if (msg.what == 987) {
                loadDevices();
                connecting = false;
                progressDialog.dismiss();
            }  else if (msg.what==1234)
            {
                // sendWifiCredentials posts 1234 when the bulb's reply matches neither of the
                // accepted answers.
                Toast.makeText(getApplicationContext(),"Problem occured kindly check router password",Toast.LENGTH_SHORT).show();

            }

            else {
                // Any other what value lands here. The two senders in this class post only 987 and
                // 1234.
                Toast.makeText(getApplicationContext(), "password not matched", Toast.LENGTH_SHORT).show();
            }
        }
    };
/**
 * Runs on every connectivity broadcast but acts only when the active network is Wi-Fi and
 * connected. The flag blocks below run in order within one call, so a flag cleared by an earlier
 * block is already false for the later ones. Any exception is caught and printed, so a failing
 * branch does not crash the activity.
 */
private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
    public void onReceive(Context context, Intent intent) {
        try {
            NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected()) {
                // With two retries already counted, the next Wi-Fi broadcast gives up. It cancels
                // the timer, closes the dialog and resets the counter. Because connecting is now
                // false, the connecting block further down is skipped on this same broadcast.
                if (retryCount == 2) {
                    cancelConnectTimeout();
                    connecting = false;
                    progressDialog.dismiss();
                    retryCount = 0;
                }
                // Router-change flow, started from the router dialog while bulbs are stored. If
                // the phone is not yet on routerSsid, connectTo is retried and the timeout
                // restarted. If connectTo returns false, the flow ends and the dialog closes. If
                // the phone is on routerSsid, the user is asked whether to replace the default
                // router.
                if (changingRouter) {
                    String router = routerManager.getConnectedSsid(wifiManager);
                    // Android reports an SSID in double quotes when it decodes as UTF-8, so "Home"
                    // with its quotes becomes Home once the first and last characters are cut. The
                    // else branch compares SSIDs that arrive without quotes as they are.
                    if (router.startsWith("\"") && router.endsWith("\"")) {
                        if (!router.substring(1, router.length() - 1).equals(routerSsid)) {
                            cancelConnectTimeout();
                            if (routerManager.connectTo(wifiManager, routerSsid)) {
                                startConnectTimeout();
                                routerManager.connectWithPassword(routerSsid, routerPassword);
                            } else {
                                cancelConnectTimeout();
                                changingRouter = false;
                                progressDialog.dismiss();
                            }
                        } else {
                            cancelConnectTimeout();
                            changingRouter = false;
                            progressDialog.dismiss();
                            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Adddevice_activity.this);
                            builder.setTitle("WARNING");
                            builder.setMessage("Would you like to change default router");
                            builder.setPositiveButton("Sure", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Accepting replaces the default router. It then deletes each
                                    // stored bulb from the database by name and blanks the
                                    // preference stored under that name, and only then empties the
                                    // list. The loop reads deviceEntries without changing it, so
                                    // each entry is visited once.
                                    clearDefaultRouter();
                                    insertDevice(routerSsid, routerPassword);
                                    refreshDefaultRouterLabel();
                                    for (int i = 0; i < deviceEntries.size(); i++) {
                                        deviceDatabase.deleteDevice(deviceEntries.get(i).getName());
                                        savePreference(deviceEntries.get(i).getName(), "");
                                    }
                                    deviceNames.clear();
                                    deviceEntries.clear();
                                    // A new adapter over the now-empty list is set on the
                                    // ListView, which redraws it with no rows.
                                    deviceAdapter = new DeviceAdapter(Adddevice_activity.this, deviceEntries, deviceListView, deviceAdapter);
                                    deviceListView.setAdapter(deviceAdapter);
                                    showMessageDialog("Now add your Wifi Smart Bulb");
                                }
                            });
                            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Declining passes the stored default router's credentials
                                    // back to connectWithPassword. get(0) needs at least one
                                    // stored router.
                                    if (defaultRouters != null) {
                                        routerManager.connectWithPassword(defaultRouters.get(0).getSsid(), defaultRouters.get(0).getPassword());
                                    }
                                }
                            });
                            builder.show();
                        }
                    } else {
                        // Same decisions as the quoted case, for an SSID that has no quotes and is
                        // compared as it is.
                        if (!router.equals(routerSsid)) {
                            cancelConnectTimeout();
                            if (routerManager.connectTo(wifiManager, routerSsid)) {
                                startConnectTimeout();
                                routerManager.connectWithPassword(routerSsid, routerPassword);
                            } else {
                                cancelConnectTimeout();
                                changingRouter = false;
                                progressDialog.dismiss();
                            }
                        } else {
                            cancelConnectTimeout();
                            changingRouter = false;
                            progressDialog.dismiss();
                            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Adddevice_activity.this);
                            builder.setTitle("WARNING");
                            builder.setMessage("Would you like to change default router");
                            builder.setPositiveButton("Sure", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    clearDefaultRouter();
                                    insertDevice(routerSsid, routerPassword);
                                    refreshDefaultRouterLabel();
                                    for (int ind = 0; ind < deviceEntries.size(); ind++) {
                                        deviceDatabase.deleteDevice(deviceEntries.get(ind).getName());
                                        savePreference(deviceEntries.get(ind).getName(), "");
                                    }
                                    deviceEntries.clear();
                                    deviceAdapter = new DeviceAdapter(Adddevice_activity.this, deviceEntries, deviceListView, deviceAdapter);
                                    deviceListView.setAdapter(deviceAdapter);
                                    showMessageDialog("Now add your Wifi Smart Bulb");
                                }
                            });
                            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (defaultRouters != null) {
                                        routerManager.connectWithPassword(defaultRouters.get(0).getSsid(), defaultRouters.get(0).getPassword());
                                    }
                                }
                            });
                            builder.show();
                        }
                    }
                }
                // First-router flow, used when no bulbs are stored. Landing on routerSsid makes it
                // the only default router and enables the add button. Landing on any other network
                // ends the flow with an error dialog instead of retrying.
                if (awaitingConnection) {
                    String router = routerManager.getConnectedSsid(wifiManager);
                    if (router.startsWith("\"") && router.endsWith("\"")) {
                        if (router.substring(1, router.length() - 1).equals(routerSsid)) {
                            clearDefaultRouter();
                            insertDevice(routerSsid, routerPassword);
                            refreshDefaultRouterLabel();
                            addDeviceButton.setEnabled(true);
                            awaitingConnection = false;
                            cancelConnectTimeout();
                            progressDialog.dismiss();
                        } else {
                            awaitingConnection = false;
                            cancelConnectTimeout();
                            progressDialog.dismiss();
                            showMessageDialog("Router issue try again");
                        }
                    } else {
                        if (router.equals(routerSsid)) {
                            clearDefaultRouter();
                            insertDevice(routerSsid, routerPassword);
                            refreshDefaultRouterLabel();
                            addDeviceButton.setEnabled(true);
                            awaitingConnection = false;
                            cancelConnectTimeout();
                            progressDialog.dismiss();
                        } else {
                            awaitingConnection = false;
                            cancelConnectTimeout();
                            progressDialog.dismiss();
                            showMessageDialog("Router issue try again");
                        }
                    }
                }
                // Wi-Fi switch flow. On each broadcast it retries wifiSsid with wifiPassword until
                // the phone reports that SSID, then clears the flag and closes the dialog. Unlike
                // the blocks above, it reads the SSID straight from WifiInfo rather than through
                // routerManager.
                if (awaitingWifiSwitch) {
                    WifiInfo wf = wifiManager.getConnectionInfo();
                    String router = wf.getSSID();
                    if (router.startsWith("\"") && router.endsWith("\"")) {
                        router = router.substring(1, router.length() - 1);
                        if (!router.equals(wifiSsid)) {
                            cancelConnectTimeout();
                            if (routerManager.connectTo(wifiManager, wifiSsid)) {
                                startConnectTimeout();
                                routerManager.connectWithPassword(wifiSsid, wifiPassword);
                            }
                        } else {
                            cancelConnectTimeout();
                            awaitingWifiSwitch = false;
                            progressDialog.dismiss();
                        }
                    } else {
                        if (!router.equals(wifiSsid)) {
                            cancelConnectTimeout();
                            if (routerManager.connectTo(wifiManager, wifiSsid)) {
                                startConnectTimeout();
                                routerManager.connectWithPassword(wifiSsid, wifiPassword);
                            }
                        } else {
                            cancelConnectTimeout();
                            awaitingWifiSwitch = false;
                            progressDialog.dismiss();
                        }
                    }
                }
                // Router-switch flow. While the phone is off routerSsid, it connects using the
                // name and password of the bulb entry at routerIndex, both trimmed, and makes that
                // name the new target. Once on the target, it sets routerChangePending and sends
                // the new router credentials held in wifiSsid and wifiPassword. The success path
                // of that send advances routerIndex.
                if (awaitingRouterSwitch) {
                    WifiInfo wf = wifiManager.getConnectionInfo();
                    String router = wf.getSSID();
                    if (router.startsWith("\"") && router.endsWith("\"")) {
                        router = router.substring(1, router.length() - 1);
                        if (!router.equals(routerSsid)) {
                            routerChangePending = false;
                            if (routerManager.connectTo(wifiManager, routerSsid)) {
                                routerManager.connectWithPassword(deviceEntries.get(routerIndex).getName().trim(), deviceEntries.get(routerIndex).getPassword().trim());
                                routerSsid = deviceEntries.get(routerIndex).getName();
                            } else {
                                cancelConnectTimeout();
                                awaitingRouterSwitch = false;
                                progressDialog.dismiss();
                            }
                        } else {
                            routerChangePending = true;
                            sendWifiCredentials(wifiSsid, wifiPassword);
                        }
                    } else {
                        if (!router.equals(routerSsid)) {
                            routerChangePending = false;
                            if (routerManager.connectTo(wifiManager, routerSsid)) {
                                routerManager.connectWithPassword(deviceEntries.get(routerIndex).getName().trim(), deviceEntries.get(routerIndex).getPassword().trim());
                                routerSsid = deviceEntries.get(routerIndex).getName();
                            } else {
                                cancelConnectTimeout();
                                awaitingRouterSwitch = false;
                                progressDialog.dismiss();
                            }
                        } else {
                            routerChangePending = true;
                            sendWifiCredentials(wifiSsid, wifiPassword);
                        }
                    }
                }
                // Add-device flow, where routerSsid is the bulb network picked in the device
                // dialog. Off target, it retries connectTo or, if that returns false, reports the
                // SSID as not found. Only the quoted branch counts retries. On target, it sends
                // the default router's trimmed SSID and password to the bulb.
                if (connecting) {
                    WifiInfo wf = wifiManager.getConnectionInfo();
                    String router = wf.getSSID();
                    if (router.startsWith("\"") && router.endsWith("\"")) {
                        router = router.substring(1, router.length() - 1);
                        if (!router.equals(routerSsid)) {
                            retryCount += 1;
                            cancelConnectTimeout();
                            if (routerManager.connectTo(wifiManager, routerSsid)) {
                                startConnectTimeout();
                                routerManager.connectWithPassword(routerSsid, routerPassword);
                            } else {
                                connecting = false;
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                showSnackbar(routerSsid + " not found");
                            }
                        } else {
                            connecting = false;
                            // connecting is cleared before the send starts, so further broadcasts
                            // during the send do not start a second one.
                            sendWifiCredentials(defaultRouters.get(0).getSsid().trim(), defaultRouters.get(0).getPassword().trim());
                        }
                    } else {
                        if (!router.equals(routerSsid)) {
                            cancelConnectTimeout();
                            if (routerManager.connectTo(wifiManager, routerSsid)) {
                                startConnectTimeout();
                                routerManager.connectWithPassword(routerSsid, routerPassword);
                            } else {
                                connecting = false;
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                showSnackbar(routerSsid + " not found");
                            }
                        } else {
                            connecting = false;
                            sendWifiCredentials(defaultRouters.get(0).getSsid().trim(), defaultRouters.get(0).getPassword().trim());
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
};
    /**
     * Caches the latest scan list. Both dialogs build their SSID lists from this cache, and while
     * it is still null the buttons call startLocationUpdates instead of opening a dialog.
     */
    private final BroadcastReceiver scanResultsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                scanResults = wifiManager.getScanResults();
            }
        }
    };
    /**
     * Uses the Play services Settings API to check whether high-accuracy location with a 10-second
     * interval and a 5-second fastest interval can be met. setAlwaysShow(true) asks for the
     * enable-location prompt without a 'never' choice. The client is disconnected inside the
     * callback once the result arrives.
     */
    private void startLocationUpdates(Context context)
    {
        com.google.android.gms.common.api.GoogleApiClient googleApiClient = new com.google.android.gms.common.api.GoogleApiClient.Builder(context).addApi(com.google.android.gms.location.LocationServices.API).
                build();
        googleApiClient.connect();
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval((10 * 1000L));
        locationRequest.setFastestInterval((5 * 1000L));
        com.google.android.gms.location.LocationSettingsRequest.Builder location = new com.google.android.gms.location.LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        location.setAlwaysShow(true);

        com.google.android.gms.location.LocationServices.SettingsApi
                .checkLocationSettings(googleApiClient, location.build())
                .setResultCallback(new com.google.android.gms.common.api.ResultCallback<com.google.android.gms.location.LocationSettingsResult>() {
                    @Override
                    public void onResult(com.google.android.gms.location.LocationSettingsResult locationSettingsResult) {
                        googleApiClient.disconnect();
                        final Status status = locationSettingsResult.getStatus();
                        // SUCCESS only shows a snackbar. RESOLUTION_REQUIRED opens the system
                        // dialog under locationRequestCode. SETTINGS_CHANGE_UNAVAILABLE shows a
                        // snackbar, and any other status code is ignored.
                        switch (status.getStatusCode()) {
                            case LocationSettingsStatusCodes.SUCCESS:
                                showSnackbar("All location settings are satisfied.");
                                break;
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                try {status.startResolutionForResult(Adddevice_activity.this,locationRequestCode);
                                } catch (IntentSender.SendIntentException e) {
                                    showSnackbar("PendingIntent unable to execute request.");
                                }
                                break;
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                showSnackbar("Location settings are inadequate, and cannot be fixed here. Dialog not created.");
                                break;
                        }
                    }
        });

    }



    /**
     * Thin wrapper over storeDevice, used by sendCommand. Unlike insertDevice it shows nothing to
     * the user.
     */
    private void saveDevice(String name, String password) {
        deviceDatabase.storeDevice(name, password);
    }

    /**
     * Shows a single-button message. It builds a dialog, so it must run on the UI thread, which is
     * why the worker threads call it through runOnUiThread.
     */
    private void showMessageDialog(String msg) {
        android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(Adddevice_activity.this);
        dialog.setMessage(msg);
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * In this class every caller passes router credentials right after clearDefaultRouter, and
     * then calls refreshDefaultRouterLabel to read the routers back. The boolean from the database
     * picks the toast.
     */
    private void insertDevice(String name, String password) {
        boolean state = deviceDatabase.insertDevice(name, password);
        if (state) {
            Toast.makeText(getApplicationContext(), "Data insert successfully", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getApplicationContext(), "Insertion failed", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Attaches the message to the activity's root content view, so it needs no particular layout
     * element.
     */
    private void showSnackbar(String msg) {
        Snackbar.make(findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG).show();
    }

    // Sends the router credentials to the bulb's access point over UDP
    private void sendWifiCredentials(final String ssid, final String deviceWifipass) {
        // The payload is the prefix 'aa', then the SSID, a slash and the password. For example,
        // SSID Home and password pw123 give aaHome/pw123.
        final String payload = "aa" + ssid + "/" + deviceWifipass;
        sendBuffer = null;
        sendBuffer = new byte[1024];
        sendLength = 0;
        receiveBuffer = null;
        receiveBuffer = new byte[1024];
        // The socket work runs on a new thread, since Android rejects network I/O on the main
        // thread. This thread is not joined, so the caller returns at once and the result arrives
        // later.
        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    // The target address comes from the 'bulb_ip' preference, falling back to the
                    // fixed access-point host.
                    InetAddress inetAddr = InetAddress.getByName(preferences.getString("bulb_ip", host));
                    // The length is taken from the encoded bytes, so the packet covers the whole
                    // payload even when the SSID or password contains multi-byte characters.
                    sendLength = payload.getBytes().length;
                    sendBuffer = payload.getBytes();
                    DatagramPacket packet = new DatagramPacket(sendBuffer, sendLength, inetAddr, port);
                    DatagramSocket socket = new DatagramSocket(); //throws SocketException
                    // receive waits at most 20 seconds. If no reply arrives,
                    // SocketTimeoutException is thrown, which is an IOException and is handled by
                    // that branch below.
                    socket.setSoTimeout(20000);
                    socket.send(packet);
                    DatagramPacket echoPacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
                    // Reads a single reply datagram into the 1024-byte buffer. Any bytes beyond
                    // the buffer length are discarded.
                    socket.receive(echoPacket);
                    routerResponse = "";
                    routerResponse = new String(echoPacket.getData());
                    socket.close();
                    // Two replies count as success, compared in lower case after trimming. The
                    // credentials are saved under change_routerssid and change_routerpass, the
                    // thread sleeps 5 seconds, and then 'send IP' goes out through sendCommand,
                    // which blocks this thread until its own reply or timeout.
                    if (routerResponse.toLowerCase().trim().equals("already connnected") || routerResponse.toLowerCase().trim().equals("saved")) {
                        connecting = false;
                        savePreference("change_routerssid", ssid);
                        savePreference("change_routerpass", deviceWifipass);
                        Thread.sleep(5000);
                        sendCommand("send IP");
                        awaitingRouterSwitch = false;
                        // Moves to the next bulb entry for the router-switch flow.
                        routerIndex += 1;
                        cancelConnectTimeout();
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } else {
                        // Any other reply stops the timeout and posts 1234, so the failure toast
                        // is shown on the main thread.
                        cancelConnectTimeout();
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        Message msg = messageHandler.obtainMessage();
                        msg.what = 1234;
                        messageHandler.sendMessage(msg);
                    }
                } catch (SocketException ex) {
                    // Each failure shows the exception message in a dialog on the UI thread, then
                    // cancels the timeout and closes the progress dialog if it is still shown.
                    runOnUiThread(new Runnable() {
                        public void run() { showMessageDialog(ex.getMessage());
                        }
                    });
                    cancelConnectTimeout();
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    ex.printStackTrace();
                } catch (UnknownHostException ex) {
                    runOnUiThread(new Runnable() {
                        public void run() { showMessageDialog(ex.getMessage());
                        }
                    });
                    cancelConnectTimeout();
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    ex.printStackTrace();
                } catch (IOException ex) {
                    runOnUiThread(new Runnable() {
                        public void run() { showMessageDialog(ex.getMessage());
                        }
                    });
                    cancelConnectTimeout();
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    ex.printStackTrace();
                } catch (InterruptedException ex) {
                    // Thread.sleep above can be interrupted, and that case is reported like the
                    // network errors.
                    ex.printStackTrace();
                    runOnUiThread(new Runnable() {
                        public void run() { showMessageDialog(ex.getMessage());
                        }
                    });
                    cancelConnectTimeout();
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }
        };
        Thread mythread = new Thread(runnable);
        mythread.start();
    }

    /**
     * Replaces any pending timeout with a new one that fires after 20 seconds. A cancelled Timer
     * cannot schedule again, so both branches create a new Timer. If the dialog is still showing
     * when the task runs, it clears connecting and awaitingConnection, closes the dialog and shows
     * a snackbar. The other flags keep their values.
     */
    private void startConnectTimeout() {
        if (connectTimer != null) {
            connectTimer.purge();
            connectTimer.cancel();
            connectTimer = null;
            connectTimer = new Timer();
            connectTimer.schedule(new TimerTask() {
                public void run() {
                    if (progressDialog.isShowing()) {
                        connecting = false;
                        awaitingConnection = false;
                        progressDialog.dismiss();
                        showSnackbar("Connection problem try again");
                    }
                }
            }, 20000);
        } else {
            connectTimer = new Timer();
            connectTimer.schedule(new TimerTask() {
                public void run() {
                    if (progressDialog.isShowing()) {
                        awaitingConnection = false;
                        connecting = false;
                        progressDialog.dismiss();
                        showSnackbar("Connection problem try again");
                    }
                }
            }, 20000);
        }
    }

    /**
     * Stops the timer and drops it. Repeated calls do nothing once the field is null.
     */
    private void cancelConnectTimeout() {
        if (connectTimer != null) {
            connectTimer.purge();
            connectTimer.cancel();
            connectTimer = null;
        }
    }

    /**
     * Reloads deviceEntries from the database and sets a new DeviceAdapter on the list, passing
     * the previous adapter to its constructor.
     */
    private void loadDevices() {
        deviceEntries = deviceDatabase.getDevices();
        deviceAdapter = new DeviceAdapter(this, deviceEntries, deviceListView, deviceAdapter);
        deviceListView.setAdapter(deviceAdapter);

    }

    /**
     * Reloads the routers and names entry 0 as the default, or shows a placeholder when the list
     * is empty. The text size is set only when a router exists, so it stays at 20 after a router
     * is later cleared.
     */
    private void refreshDefaultRouterLabel() {
        defaultRouters = deviceDatabase.getRouters();
        if (defaultRouters.size() > 0) {
            routerLabel.setTextColor(Color.WHITE);
            routerLabel.setTextSize(20f);
            routerLabel.setText("Default router is " + defaultRouters.get(0).getSsid());
        } else {
            routerLabel.setTextColor(Color.WHITE);
            routerLabel.setText("No Default Router");
        }
    }

    /**
     * clearRouters is called only when at least one router is stored. defaultRouters keeps the
     * list read before clearing until the next refresh reads it again.
     */
    private void clearDefaultRouter() {
        defaultRouters = deviceDatabase.getRouters();
        if (defaultRouters.size() > 0) {
            deviceDatabase.clearRouters();
        }
    }

    /**
     * Only logs the grant. EasyPermissions reruns the method annotated with the same request code
     * once every requested permission is held.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Log.e("permission:", "permission granted");
    }

    // Sends a command to the bulb and waits for the reply thread to finish
    public void sendCommand(final String cmd) {
        // In this class it is called only from the credential worker thread, so join blocks that
        // worker and not the UI thread.
        sendBuffer = null;
        sendBuffer = new byte[1024];
        sendLength = 0;
        receiveBuffer = null;
        receiveBuffer = new byte[1024];
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InetAddress inetAddr = InetAddress.getByName(preferences.getString("bulb_ip", host));
                    // Uses the character count as the byte length. For ASCII commands such as
                    // 'send IP' the two are equal.
                    sendLength = cmd.length();
                    sendBuffer = cmd.getBytes();
                    DatagramPacket packet = new DatagramPacket(sendBuffer, sendLength, inetAddr, port);
                    DatagramSocket socket = new DatagramSocket(); //throws SocketException
                    socket.setSoTimeout(20000);
                    socket.send(packet);
                    DatagramPacket echoPacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
                    socket.receive(echoPacket);
                    routerResponse = "";
                    routerResponse = new String(echoPacket.getData());
                    socket.close();
                    // The current SSID is used as the device name. It is stored with
                    // routerPassword, and the trimmed reply is saved in preferences under that
                    // same name. Quoted and unquoted SSIDs get the same handling, apart from
                    // removing the quotes.
                    final WifiInfo wf = wifiManager.getConnectionInfo();
                    String router = wf.getSSID();
                    if (router.startsWith("\"") && router.endsWith("\"")) {
                        router = router.substring(1, router.length() - 1);
                        saveDevice(router, routerPassword);
                        savePreference(router, routerResponse.trim());
                        // If the router-switch flow marked this bulb, the flag is cleared and the
                        // default router is replaced on the UI thread with the credentials saved
                        // under the change_router keys.
                        if (routerChangePending) {
                            routerChangePending = false;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    clearDefaultRouter();
                                    insertDevice(getPreference("change_routerssid"), getPreference("change_routerpass"));
                                    refreshDefaultRouterLabel();
                                }
                            });
                        }
                    } else {
                        saveDevice(router, routerPassword);
                        savePreference(router, routerResponse.trim());
                        if (routerChangePending) {
                            routerChangePending = false;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    clearDefaultRouter();
                                    insertDevice(getPreference("change_routerssid"), getPreference("change_routerpass"));
                                    refreshDefaultRouterLabel();
                                }
                            });
                        }
                    }
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // Posting 987 makes messageHandler reload the list on the main thread.
                    Message msg = messageHandler.obtainMessage();
                    msg.what = 987;
                    messageHandler.sendMessage(msg);
                } catch (SocketException ex) {
                    runOnUiThread(new Runnable() {
                        public void run()
                        {
                            showMessageDialog(ex.getMessage());

                        }
                    });
                    // On failure, cancel() closes the progress dialog, and the timeout is stopped.
                    progressDialog.cancel();
                    cancelConnectTimeout();
                    ex.printStackTrace();
                } catch (UnknownHostException ex) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showMessageDialog(ex.getMessage());
                        }
                    });
                    progressDialog.cancel();
                    cancelConnectTimeout();
                    ex.printStackTrace();
                } catch (IOException ex) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showMessageDialog(ex.getMessage());

                        }
                    });
                    progressDialog.cancel();
                    cancelConnectTimeout();
                    ex.printStackTrace();
                }
            }
        });
        t.start();
        try {
            // join returns after the worker has received a reply or hit its 20-second socket
            // timeout. If the waiting thread is interrupted, that is reported like a network
            // error.
            t.join();
        } catch (InterruptedException ex) {
            runOnUiThread(new Runnable() {
                public void run() {
                    showMessageDialog(ex.getMessage());
                }
            });
            progressDialog.cancel();
            cancelConnectTimeout();
            ex.printStackTrace();
        }

    }

    /**
     * apply() writes to disk in the background, but the new value is visible to getPreference
     * right away.
     */
    public void savePreference(String key, String value) {
        preferencesEditor = preferences.edit();
        preferencesEditor.putString(key, value);
        preferencesEditor.apply();
    }

    /**
     * A missing key reads as an empty string.
     */
    public String getPreference(String key) {
        return preferences.getString(key, "");
    }

    /**
     * If any permission was denied permanently, opens the dialog that leads to the app's system
     * settings.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.e("permission:", " No permission granted");
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new pub.devrel.easypermissions.AppSettingsDialog.Builder(this).build().show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the platform result to EasyPermissions, which calls the callbacks above and
        // reruns the annotated method when all permissions are granted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Request code 123 links the request to this annotation. After a full grant the method runs
     * again and finds every permission held, so it asks no further.
     */
    @pub.devrel.easypermissions.AfterPermissionGranted(123)
    public void requestLocationPermission() {
        String[] perms = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.CHANGE_NETWORK_STATE,
                Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_MULTICAST_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
        };

        // Asks only when at least one permission is missing, and shows the rationale string if the
        // system calls for it.
        if (!EasyPermissions.hasPermissions(this, perms)) {

            EasyPermissions.requestPermissions(this, getString(R.string.rationale_location),
                    123, perms);
        }
    }

    @Override
    public void onBackPressed() {
        // Back finishes this screen and starts MainActivity.
        finish();
        startActivity(new Intent(Adddevice_activity.this, MainActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The setup order matters. Preferences must exist before any savePreference call, the
        // progress dialog before the helper that receives it, and the database before loadDevices
        // and refreshDefaultRouterLabel, whose result the add-button check reads.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adddevice_activity);
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        addDeviceButton = (ImageView) findViewById(R.id.device_add_btn);
        deviceListView = (ListView) findViewById(R.id.device_lv);
        submitButton = (Button) findViewById(R.id.submit_btn);
        routerButton = (ImageView) findViewById(R.id.default_router_btn);
        routerLabel = (TextView) findViewById(R.id.router_tv);

        requestLocationPermission();
        progressDialog = new ProgressDialog(this);
        connectTimer = new Timer();
        routerManager = new WifiSsidReader(this, progressDialog);

        locationManager=(LocationManager)getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Scan results arrive by broadcast, which scanResultsReceiver sees only after onResume
        // registers it. onResume starts another scan as well.
        wifiManager.startScan();
        deviceNames = new ArrayList<String>();
        wifiNames = new ArrayList<String>();
        wifiManager.startScan();
        retryCount = 0;
        routerIndex = 0;
        deviceDatabase = new DeviceDatabase(this);
        loadDevices();
        refreshDefaultRouterLabel();
        // The add button starts disabled until a default router is saved. The first-router flow
        // enables it again.
        if (defaultRouters.size() <= 0) {
            addDeviceButton.setEnabled(false);
        }
        routerDialog = new android.support.v7.app.AlertDialog.Builder(Adddevice_activity.this);
        routerDialog.setTitle("Select Your default router");


        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores a 'refresh' marker in preferences, then returns to MainActivity.
                savePreference("refresh","refresh");
                finish();
                startActivity(new Intent(Adddevice_activity.this, MainActivity.class));
            }
        });
        // A long press asks for confirmation. The positive listener is replaced after show(),
        // because getButton returns the real button only then. The click deletes the database row
        // by name and the list row by position, then dismisses the dialog itself.
        deviceListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                selectedDeviceName = deviceEntries.get(position).getName();
                android.support.v7.app.AlertDialog.Builder ab = new android.support.v7.app.AlertDialog.Builder(Adddevice_activity.this);
                ab.setTitle("Alert!!");
                ab.setMessage("Are you sure to delete record");
                ab.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                ab.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                final android.support.v7.app.AlertDialog dialog = ab.create();
                dialog.show();
                Button btnPositive = dialog.getButton(android.app.Dialog.BUTTON_POSITIVE);
                btnPositive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deviceDatabase.deleteDevice(selectedDeviceName);
                        deviceEntries.remove(position);
                        deviceAdapter = new DeviceAdapter(Adddevice_activity.this, deviceEntries, deviceListView, deviceAdapter);
                        deviceListView.setAdapter(deviceAdapter);
                        dialog.dismiss();
                    }
                });
                // Returning false leaves the event unconsumed, so a normal item click may also be
                // handled.
                return false;
            }
        });
        // Turns Wi-Fi on if needed, starts a scan, and shows the cached list. The dialog therefore
        // lists results of an earlier scan, not of the one just started.
        routerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!wifiManager.isWifiEnabled()) {
                    wifiManager.setWifiEnabled(true);
                }
                 wifiManager.startScan();
                if (scanResults == null) {
                    startLocationUpdates(getApplicationContext());
                } else {
                    wifiNames.clear();
                    for (int scan = 0; scan < scanResults.size(); scan++) {
                      wifiNames.add(scanResults.get(scan).SSID);
                  }
                    // Overrides getView to make each row's text black.
                    wifiAdapter = new ArrayAdapter<String>(Adddevice_activity.this, android.R.layout.simple_list_item_1, wifiNames) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            View view = super.getView(position, convertView, parent);
                            TextView tv = (TextView) view.findViewById(android.R.id.text1);
                            tv.setTextColor(Color.BLACK);
                            return view;
                        }
                    };
                    // routerDialog is a single builder reused on every click. Setting the adapter
                    // and buttons again replaces the ones set before.
                    routerDialog.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    routerDialog.setAdapter(wifiAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The chosen SSID becomes the target of both the router flow and the
                            // Wi-Fi switch flow.
                            routerSsid = wifiAdapter.getItem(which);
                            wifiSsid = wifiAdapter.getItem(which);
                            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Adddevice_activity.this);
                            builder.setTitle("Enter Password For " + routerSsid);
                            LinearLayout layout = new LinearLayout(Adddevice_activity.this);
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            layout.setOrientation(LinearLayout.VERTICAL);
                            layout.setLayoutParams(params);
                            // passwordInput is a field so that the neutral button's listener can
                            // refill it later.
                            passwordInput =  new EditText(Adddevice_activity.this);
                            passwordInput.setLayoutParams(params);
                            layout.addView(passwordInput);
                            builder.setNeutralButton("Recover Password", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Toast.makeText(getApplicationContext(), "recover password", Toast.LENGTH_LONG).show();
                                }
                            });
                            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The password is saved under 'rtr' plus the SSID; for
                                    // example, the key for network Home is rtrHome. The Recover
                                    // Password button reads that key back.
                                    savePreference("rtr"+routerSsid,passwordInput.getText().toString().trim());
                                    routerPassword = passwordInput.getText().toString().trim();
                                    wifiPassword = passwordInput.getText().toString().trim();
                                    // With bulbs stored, a router change goes through
                                    // changingRouter and the receiver's confirmation prompt, and
                                    // nothing happens if connectTo returns false. With no bulbs,
                                    // awaitingConnection makes the router the default as soon as
                                    // the phone joins it.
                                    routerIndex = 0;
                                    if (deviceEntries.size() > 0) {
                                        if (routerManager.connectTo(wifiManager, routerSsid)) {
                                            String router = routerManager.getConnectedSsid(wifiManager);
                                            if (router.startsWith("\"") && router.endsWith("\"")) {
                                                router = router.substring(1, router.length() - 1);
                                                if (router.equals(routerSsid)) {
                                                    // Already on the chosen router, it becomes the
                                                    // default at once, without the prompt that deletes
                                                    // the stored bulbs.
                                                    showSnackbar("Already connected with " + routerSsid);
                                                    clearDefaultRouter();
                                                    insertDevice(routerSsid, routerPassword);
                                                    refreshDefaultRouterLabel();
                                                } else {
                                                    // The dialog cannot be cancelled by the user, so it
                                                    // stays until the receiver, the timeout or an error
                                                    // closes it.
                                                    progressDialog = new ProgressDialog(Adddevice_activity.this);
                                                    progressDialog.setMessage("Connecting router ...wait");
                                                    progressDialog.setCancelable(false);
                                                    progressDialog.show();
                                                    startConnectTimeout();
                                                    changingRouter = true;
                                                    routerManager.connectWithPassword(routerSsid, routerPassword);
                                                }
                                            } else {
                                                if (router.equals(routerSsid)) {
                                                    showSnackbar("Already connected with " + routerSsid);
                                                    clearDefaultRouter();
                                                    insertDevice(routerSsid, routerPassword);
                                                    refreshDefaultRouterLabel();
                                                } else {
                                                    progressDialog = new ProgressDialog(Adddevice_activity.this);
                                                    progressDialog.setMessage("Connecting router ...wait");
                                                    progressDialog.setCancelable(false);
                                                    progressDialog.show();
                                                    startConnectTimeout();
                                                    changingRouter = true;
                                                    routerManager.connectWithPassword(routerSsid, routerPassword);
                                                }
                                            }
                                        }
                                    } else {
                                        // For the first router, connectTo is called only when no
                                        // SSID is available. Otherwise connectWithPassword is
                                        // called directly.
                                        String router = routerManager.getConnectedSsid(wifiManager);
                                        if (router != null) {
                                            if (router.startsWith("\"") && router.endsWith("\"")) {
                                                router = router.substring(1, router.length() - 1);
                                                if (!router.equals(routerSsid)) {
                                                    awaitingConnection = true;
                                                    progressDialog = new ProgressDialog(Adddevice_activity.this);
                                                    progressDialog.setMessage("Connecting with router...wait");
                                                    progressDialog.show();
                                                    startConnectTimeout();
                                                    routerManager.connectWithPassword(routerSsid, routerPassword);
                                                } else {
                                                    clearDefaultRouter();
                                                    insertDevice(routerSsid, routerPassword);
                                                    refreshDefaultRouterLabel();
                                                    // Already on the router, it is saved as the default
                                                    // at once and bulbs can be added.
                                                    addDeviceButton.setEnabled(true);
                                                }
                                            } else {
                                                if (!router.equals(routerSsid)) {
                                                    awaitingConnection = true;
                                                    progressDialog = new ProgressDialog(Adddevice_activity.this);
                                                    progressDialog.setMessage("Connecting with router...wait");
                                                    progressDialog.show();
                                                    startConnectTimeout();
                                                    routerManager.connectWithPassword(routerSsid, routerPassword);
                                                } else {
                                                    clearDefaultRouter();
                                                    insertDevice(routerSsid, routerPassword);
                                                    refreshDefaultRouterLabel();
                                                    addDeviceButton.setEnabled(true);
                                                }
                                            }
                                        } else {
                                            if (routerManager.connectTo(wifiManager, routerSsid)) {
                                                awaitingConnection = true;
                                                progressDialog = new ProgressDialog(Adddevice_activity.this);
                                                progressDialog.setMessage("Connecting with router...wait");
                                                progressDialog.show();
                                                startConnectTimeout();
                                                routerManager.connectWithPassword(routerSsid, routerPassword);
                                            } else {
                                                showSnackbar(routerSsid + " not found");
                                            }
                                        }

                                    }
                                }
                            });
                            // The layout holding the password field is set on the created dialog
                            // before show, so it appears in the dialog body.
                            final android.support.v7.app.AlertDialog router=builder.create();
                            router.setView(layout);
                            router.show();
                            // The neutral button refills the saved password instead of closing the dialog
                            Button b=router.getButton(android.app.Dialog.BUTTON_NEUTRAL);
                            b.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Reads the password saved under 'rtr' plus the SSID. An SSID
                                    // with no saved entry fills the field with an empty string.
                                    passwordInput.setText(getPreference("rtr"+routerSsid).trim());

                                }
                            });
                        }
                    });
                    routerDialog.show();
                }
            }

        });
        addDeviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!wifiManager.isWifiEnabled()) {
                    wifiManager.setWifiEnabled(true);
                }
                wifiManager.startScan();
                // Reloads the routers first, so defaultRouters is current. With no default router
                // the user is told to set one, and no dialog opens.
                refreshDefaultRouterLabel();
                if (defaultRouters.isEmpty()) {
                    showMessageDialog("First set default router");
                } else {
                    if (scanResults == null) {
                        startLocationUpdates(getApplicationContext());
                    } else {
                        wifiNames.clear();
                        for (int scan = 0; scan < scanResults.size(); scan++) {
                            wifiNames.add(scanResults.get(scan).SSID);
                }
                        wifiAdapter = new ArrayAdapter<String>(Adddevice_activity.this, android.R.layout.simple_list_item_1, wifiNames) {
                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                View view = super.getView(position, convertView, parent);
                                TextView tv = (TextView) view.findViewById(android.R.id.text1);
                                tv.setTextColor(Color.BLACK);
                                return view;
                            }
                        };
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Adddevice_activity.this);
                        // Scanned networks are offered as bulbs, and the chosen one becomes
                        // routerSsid for the add-device flow.
                        builder.setTitle("Select Device To Add In Group");
                        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                connecting = false;
                                dialog.dismiss();
                            }
                        });
                        builder.setAdapter(wifiAdapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                routerSsid = wifiAdapter.getItem(which);
                                // Reloads the stored devices and stops early when the SSID matches
                                // one of them. For example, picking a network already in the list
                                // only shows a snackbar, before any dialog or timeout starts.
                                deviceEntries = deviceDatabase.getDevices();
                                for (int index = 0; index < deviceEntries.size(); index++) {
                                    if (routerSsid.equals(deviceEntries.get(index).getName())) {
                                        showSnackbar("Device already exist");

                                        return;
                                    }
                                }
                                // The progress dialog and the 20-second timeout start before any
                                // connection check.
                                progressDialog = new ProgressDialog(Adddevice_activity.this);
                                progressDialog.setMessage("Adding device so please wait...");
                                progressDialog.setCancelable(false);
                                progressDialog.show();
                                startConnectTimeout();
                                String router = routerManager.getConnectedSsid(wifiManager);
                                if (router != null) {
                                    if (router.startsWith("\"") && router.endsWith("\"")) {
                                        router = router.substring(1, router.length() - 1);
                                        // Already on the bulb's network, the credentials are sent
                                        // right away, untrimmed on this path. startConnectTimeout
                                        // restarts the 20 seconds.
                                        if (router.equals(routerSsid)) {
                                                connecting = false;
                                                startConnectTimeout();
                                                Toast.makeText(getApplicationContext(), "Already connected", Toast.LENGTH_LONG).show();
                                                sendWifiCredentials(defaultRouters.get(0).getSsid(), defaultRouters.get(0).getPassword());
                                        } else {
                                            // Otherwise connecting is set, so the receiver sends
                                            // the credentials once the phone lands on the chosen
                                            // network. connectWithPassword receives a fixed
                                            // password literal rather than one the user typed.
                                            connecting = true;
                                            if (routerManager.connectTo(wifiManager, routerSsid)) {
                                                startConnectTimeout();
                                                routerManager.connectWithPassword(routerSsid, "abczz");
                                            } else {
                                                cancelConnectTimeout();
                                                progressDialog.dismiss();
                                                connecting = false;
                                            }
                                        }
                                    } else {
                                        // Unquoted, non-empty SSIDs get the same handling. A null
                                        // or empty SSID leaves only the progress dialog, which the
                                        // timeout later closes.
                                        if (router != null && !router.isEmpty()) {
                                            if (router.equals(routerSsid)) {
                                                connecting = false;
                                                Toast.makeText(getApplicationContext(), "Already connected", Toast.LENGTH_LONG).show();
                                                startConnectTimeout();
                                                sendWifiCredentials(defaultRouters.get(0).getSsid(), defaultRouters.get(0).getPassword());
                                                } else {
                                                connecting = true;
                                                if (routerManager.connectTo(wifiManager, routerSsid)) {
                                                    startConnectTimeout();
                                                    routerManager.connectWithPassword(routerSsid, "abczz");
                                                } else {
                                                    startConnectTimeout();
                                                    progressDialog.dismiss();
                                                    connecting = false;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        });
                        builder.show();
                    }
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Receivers are removed on pause, so connectivity broadcasts during a pause are missed,
        // and a waiting flow continues only with the next broadcast after onResume.
        unregisterReceiver(scanResultsReceiver);
        unregisterReceiver(networkReceiver);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Starts a new scan and re-registers both receivers, the counterpart of onPause, so the
        // cached list is refreshed when the screen returns.
        wifiManager.startScan();
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(scanResultsReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }
}
