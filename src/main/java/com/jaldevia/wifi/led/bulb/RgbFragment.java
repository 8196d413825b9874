/*
 * Drives the color control screen for Wi-Fi bulbs: buttons, a color wheel and a brightness bar
 * produce a color, which becomes a nine-digit decimal RGB string sent by UDP to one bulb or
 * several. applyColor replaces the HSV value with the current brightness step, builds the string
 * for the active mode and calls sendColorCommand; the brightness bar instead rereads the stored
 * color and goes through sendArgb. sendColorCommand works on background threads, addressing either
 * one bulb address (simple mode) or every device whose selection entry is 1, and reports results
 * back to the UI through two Handlers. Colors, passwords, addresses and mode flags live in the
 * default SharedPreferences, and the selection array is exchanged with MainActivity on visibility
 * changes and resume.
 */
package com.jaldevia.wifi.led.bulb;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.jaldevia.wifi.led.bulb.adapter.SpinnerAdapter;
import com.jaldevia.wifi.led.bulb.database.DeviceDatabase;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Must be hosted by MainActivity: onCreateView, setUserVisibleHint and onResume cast getActivity()
 * to it, so any other host throws ClassCastException.
 */
public class RgbFragment extends Fragment {

    /**
     * Device list whose index i lines up with selection[i]; loaded from DeviceDatabase when the
     * view is created and replaced by mainActivity.devices each time a multi-device command is
     * sent.
     */
    List<BulbDevice> devices;
    DeviceDatabase deviceFinder;
    private Spinner deviceSpinner;
    /**
     * Per-device selection flags exchanged with MainActivity; 1 marks a device that receives
     * commands, any other value leaves it out.
     */
    int[] selection;
    /**
     * spinnerItems is rebuilt whenever the spinner is touched or the fragment becomes visible; row
     * 0 is a header or a "No device found" row, so spinner row n+1 shows devices.get(n).
     */
    ArrayList<SpinnerItem> spinnerItems, spinnerItemsBackup;
    SpinnerItem currentItem;
    MainActivity mainActivity;
    ColorPicker colorPicker;
    /**
     * Created on the thread that constructs the fragment, so posted runnables run there; worker
     * threads use it to reset canSend, to show alerts and to tint the bulb preview later.
     */
    Handler handler = new Handler();
    ImageButton redButton, greenButton, blueButton, whiteButton;
    /**
     * pickedColor is the last color read from the wheel, or rebuilt from the stored color by the
     * brightness bar; the four Argb fields hold the fixed full-intensity colors of the buttons.
     */
    int pickedColor, redArgb, greenArgb, blueArgb, whiteArgb;
    /**
     * Scratch HSV array shared by applyColor and the brightness listener; after colorToHSV fills
     * it, only index 2 (value) is replaced by a brightness step.
     */
    float[] hsvValues = new float[3];
    /**
     * Each button and the color wheel set exactly one of these to true; applyColor checks them in
     * the order red, green, blue, white, picker.
     */
    boolean pickerMode, redMode, greenMode, blueMode, whiteMode;
    /**
     * Static, so the channel levels last computed by applyColor are shared by every instance of
     * this fragment.
     */
    private static int redLevel = 0, spareRed = 0, greenLevel = 0, spareGreen = 0, blueLevel = 0, spareBlue = 0;
    String redText, greenText, blueText, commandText;
    /**
     * Message code for the password-missing toast; 9876 and 339 are the other codes handled below.
     */
    public static int MSG_PASSWORD_MISSING = 1234;
    /**
     * True while a preview runnable from the color wheel is queued; the runnable clears it, so at
     * most one preview update waits at a time.
     */
    boolean pickerUpdatePending = false;
    ImageView bulbImage;
    View bulbView;
    WifiManager wifiManager;
    WifiSsidReader wifiSsidReader;
    boolean sessionFlag1, sessionFlag2, sessionFlag3, sessionFlag4, sessionFlag5, sessionFlag6;
    /**
     * Brightness step 1..10 picked by the bar; applyColor maps it to an HSV value of step/10.
     */
    int brightnessLevel;
    String brightnessText;
    String lastText = "";
    int spareCount = 0;
    /**
     * canSend gates waiting for a bulb reply: it is cleared before a receive and set back by a
     * delayed runnable, and is read and written from worker threads as well as the UI thread.
     */
    boolean spareFlag = true, canSend = true;
    SeekBar brightnessBar;
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;

    /**
     * Lets the UDP worker threads surface results as toasts or snackbars: they send it messages,
     * and it handles them on the thread that built the fragment.
     */
    Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == MSG_PASSWORD_MISSING) {

                Toast.makeText(getActivity(), "Rgb password missing", Toast.LENGTH_SHORT).show();

            } else if (msg.what == 9876) {

                // Code 9876 shows the text of the message object; obj must be non-null because
                // toString() is called on it.
                Toast.makeText(getActivity(), msg.obj.toString(), Toast.LENGTH_SHORT).show();

            } else if (msg.what == 339) {

                // Code 339 is what the send threads use for the password warning; concatenating
                // with an empty string turns any obj, null included, into text.
                showSnackbar("" + msg.obj);
            }
        }
    };

    /**
     * Shows a dialog titled with the message and a single OK button that only dismisses it; it
     * needs getActivity(), so the send thread posts it to the UI thread.
     */
    private void showAlert(String msg) {

        android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        alertBuilder.setTitle(msg);
        alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
            }
        });
        alertBuilder.show();
    }

    private void showSnackbar(String msg){

        // Duration 0 is Snackbar.LENGTH_LONG; the bar is anchored to the activity's content root.
        Snackbar.make(getActivity().findViewById(android.R.id.content), msg, 0).show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // At this point isResumed() is false, so only the framework hint is reset and the
        // selection handling in the override is skipped.
        setUserVisibleHint(false);

        deviceFinder = new DeviceDatabase(getActivity());
        // Full brightness until the user moves the bar, even though the bar is drawn at 50 below.
        brightnessLevel = 10;
        sessionFlag6 = true;
        sessionFlag5 = true;
        sessionFlag4 = true;
        sessionFlag3 = true;
        sessionFlag2 = true;
        sessionFlag1 = false;
        wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        whiteMode = false;
        blueMode = false;
        greenMode = false;
        redMode = false;
        pickerMode = true;

        View v = inflater.inflate(R.layout.rgbfragment_layout, null);
        // Looked up in the activity's layout, not in v; bulbImage stays unset when that view is
        // absent or not an ImageView, and the button and wheel previews write their color filter
        // to it.
        bulbView = getActivity().findViewById(R.id.bulb_imageview);

        if (bulbView instanceof ImageView) {

            bulbImage = (ImageView) bulbView;
        }

        mainActivity = (MainActivity) getActivity();

        redButton = (ImageButton) v.findViewById(R.id.red_btn);
        greenButton = (ImageButton) v.findViewById(R.id.green_btn);
        blueButton = (ImageButton) v.findViewById(R.id.blue_btn);
        whiteButton = (ImageButton) v.findViewById(R.id.white_btn);
        brightnessBar = (SeekBar) v.findViewById(R.id.brightness_skbr);

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        wifiSsidReader = new WifiSsidReader(getActivity());

        devices = deviceFinder.getDevices();
        // selection is indexed in parallel with devices, so both must describe the same device
        // order.
        selection = ((MainActivity) getActivity()).getDeviceStates();

        // One-time setup: the first time "firstdevice" reads ok (any case, trimmed), it is flipped
        // to no and, when at least one device exists, the first device (spinner row 1) is
        // preselected.
        if (getPreference("firstdevice").trim().toLowerCase().equals("ok")) {

            savePreference("firstdevice", "no");

            if (devices != null) {

                if (!devices.isEmpty()) {

                    selection[0] = 1;
                }
            }
        }

        deviceSpinner = (Spinner) v.findViewById(R.id.spinner);

        // In simple mode commands go to one bulb address, so the device picker is hidden but still
        // takes its space in the layout.
        if (getPreference("selected_mode").equals("simple")) {

            deviceSpinner.setVisibility(View.INVISIBLE);
        }

        spinnerItems = new ArrayList<SpinnerItem>();

        spinnerItemsBackup = new ArrayList<SpinnerItem>();

        // Rows are rebuilt on each touch so they reflect the current devices and selection;
        // returning false lets the Spinner go on handling the touch and open its dropdown.
        deviceSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                spinnerItems.clear();

                if (devices != null) {

                    // An empty list and a null list both yield a single "No device found" row.
                    if (devices.isEmpty()) {

                        currentItem = null;
                        currentItem = new SpinnerItem();
                        currentItem.setTitle("No device found");
                        currentItem.setChecked(false);
                        spinnerItems.add(currentItem);

                    } else {

                        currentItem = null;
                        currentItem = new SpinnerItem();
                        currentItem.setTitle("Select Device");
                        currentItem.setChecked(false);
                        spinnerItems.add(currentItem);

                        for (int i = 0; i < devices.size(); i++) {

                            currentItem = null;
                            currentItem = new SpinnerItem();
                            currentItem.setTitle(devices.get(i).getName());

                            // selection must have at least devices.size() entries, since it is
                            // read by device position.
                            if (selection[i] == 1) {

                                currentItem.setChecked(true);

                            } else {

                                currentItem.setChecked(false);
                            }

                            spinnerItems.add(currentItem);
                        }
                    }

                } else {

                    SpinnerItem item = new SpinnerItem();
                    item.setTitle("No device found");
                    item.setChecked(false);
                    spinnerItems.add(item);
                }

                SpinnerAdapter adapter = new SpinnerAdapter(getActivity(), 0, spinnerItems, selection);
                deviceSpinner.setAdapter(adapter);

                return false;
            }
        });

        // Set before the listener is attached, so this initial position sends nothing and leaves
        // brightnessLevel at 10.
        brightnessBar.setProgress(50);

        brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Runs for user drags and programmatic changes alike, since fromUser is not checked.
            // Each call rebuilds the color from the stored "color" preference, replaces its HSV
            // value with the step for this progress and sends it through sendArgb; only
            // "brightness" is saved, so the stored color keeps its full intensity.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Stored color is nine digits: three each for red, green and blue
                String color = getPreference("color");
                // The stored value must hold at least nine digit characters; a shorter one makes
                // substring throw and a non-digit one makes parseInt throw.
                String r = color.substring(0, 3);
                String g = color.substring(3, 6);
                String b = color.substring(6, 9);
                // Color.rgb fixes alpha at 255, which sendArgb ignores anyway.
                pickedColor = Color.rgb(Integer.parseInt(r), Integer.parseInt(g), Integer.parseInt(b));
                Color.colorToHSV(pickedColor, hsvValues);

                // Progress is bucketed in tens, with 0 sharing the first bucket: e.g. 35 falls in
                // (30, 40], giving level 4, HSV value 0.40 and brightness text 0.4. With stored
                // 255000000 and progress 95 the value becomes 1.0 and 255000000 is sent.
                if (progress >= 0 && progress <= 10) {

                    // brightnessLevel is read later by applyColor, so button and wheel colors use
                    // the same step.
                    brightnessLevel = 1;
                    hsvValues[2] = 0.10f;
                    int hsvColor = Color.HSVToColor(hsvValues);
                    sendArgb(hsvColor);
                    brightnessText = "0.1";
                    savePreference("brightness", brightnessText);

                } else if (progress > 10 && progress <= 20) {

                    brightnessLevel = 2;
                    hsvValues[2] = 0.20f;
                    int hsvColor = Color.HSVToColor(hsvValues);
                    sendArgb(hsvColor);
                    brightnessText = "0.2";
                    savePreference("brightness", brightnessText);

                } else if (progress > 20 && progress <= 30) {

                    brightnessLevel = 3;
                    hsvValues[2] = 0.30f;
                    int hsvColor = Color.HSVToColor(hsvValues);
                    sendArgb(hsvColor);
                    brightnessText = "0.3";
                    savePreference("brightness", brightnessText);

                } else if (progress > 30 && progress <= 40) {

                    brightnessLevel = 4;
                    hsvValues[2] = 0.40f;
                    int hsvColor = Color.HSVToColor(hsvValues);
                    sendArgb(hsvColor);
                    brightnessText = "0.4";
                    savePreference("brightness", brightnessText);

                } else if (progress > 40 && progress <= 50) {

                    brightnessLevel = 5;
                    hsvValues[2] = 0.50f;
                    int hsvColor = Color.HSVToColor(hsvValues);
                    sendArgb(hsvColor);
                    brightnessText = "0.5";
                    savePreference("brightness", brightnessText);

                } else if (progress > 50 && progress <= 60) {

                    brightnessLevel = 6;
                    hsvValues[2] = 0.60f;
                    int hsvColor = Color.HSVToColor(hsvValues);
                    sendArgb(hsvColor);
                    brightnessText = "0.6";
                    savePreference("brightness", brightnessText);

                } else if (progress > 60 && progress <= 70) {

                    brightnessLevel = 7;
                    hsvValues[2] = 0.70f;
                    int hsvColor = Color.HSVToColor(hsvValues);
                    sendArgb(hsvColor);
                    brightnessText = "0.7";
                    savePreference("brightness", brightnessText);

                } else if (progress > 70 && progress <= 80) {

                    brightnessLevel = 8;
                    hsvValues[2] = 0.80f;
                    int hsvColor = Color.HSVToColor(hsvValues);
                    sendArgb(hsvColor);
                    brightnessText = "0.8";
                    savePreference("brightness", brightnessText);

                } else if (progress > 80 && progress <= 90) {

                    brightnessLevel = 9;
                    hsvValues[2] = 0.90f;
                    int hsvColor = Color.HSVToColor(hsvValues);
                    sendArgb(hsvColor);
                    brightnessText = "0.9";
                    savePreference("brightness", brightnessText);

                } else if (progress > 90 && progress <= 100) {

                    brightnessLevel = 10;
                    hsvValues[2] = 1.0f;
                    int hsvColor = Color.HSVToColor(hsvValues);
                    sendArgb(hsvColor);
                    brightnessText = "1";
                    savePreference("brightness", brightnessText);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        colorPicker = (ColorPicker) v.findViewById(R.id.colorPicker);

        // Every color button follows one pattern: set its own mode flag alone, send the dimmed
        // channel through applyColor, then, if power is on, overwrite the stored colors with the
        // full-intensity string so the brightness bar later rescales from the pure color.
        redButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                redMode = true;
                greenMode = blueMode = whiteMode = pickerMode = false;

                redArgb = Color.argb(255, 255, 0, 0);
                applyColor(redArgb);

                if (getPreference("power").trim().equals("on")) {

                    if (selection != null) {

                        for (int i = 0; i < selection.length; i++) {

                            if (selection[i] == 1) {

                                // Per-device key is the device name followed by "color"; relies on
                                // selection and devices sharing indices.
                                savePreference(devices.get(i).getName() + "color", "255000000");
                            }
                        }
                    }

                    // Written after applyColor, replacing the dimmed string it saved; e.g. at
                    // brightness level 5 the stored color is still 255000000.
                    savePreference("color", "255000000");
                }

                // The bulb preview is tinted 10 ms later on the fragment's Handler rather than at
                // once.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        bulbImage.setColorFilter(0xffff0000);
                    }
                }, 10);

                getPreference("color");
            }
        });

        // Same flow as the red button on the green channel: applyColor sends 000ggg000, and the
        // stored color becomes 000255000 when power is on.
        greenButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                greenMode = true;
                redMode = blueMode = whiteMode = pickerMode = false;

                greenArgb = Color.argb(255, 0, 255, 0);
                applyColor(greenArgb);

                if (getPreference("power").trim().equals("on")) {

                    if (selection != null) {

                        for (int i = 0; i < selection.length; i++) {

                            if (selection[i] == 1) {

                                savePreference(devices.get(i).getName() + "color", "000255000");
                            }
                        }
                    }

                    savePreference("color", "000255000");
                }

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        bulbImage.setColorFilter(0xff00ff00);
                    }
                }, 10);

                getPreference("color");
            }
        });

        // Same flow on the blue channel: applyColor sends 000000bbb, and the stored color becomes
        // 000000255 when power is on.
        blueButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                blueMode = true;
                redMode = greenMode = whiteMode = pickerMode = false;

                blueArgb = Color.argb(255, 0, 0, 255);
                applyColor(blueArgb);

                if (getPreference("power").trim().equals("on")) {

                    if (selection != null) {

                        for (int i = 0; i < selection.length; i++) {

                            if (selection[i] == 1) {

                                savePreference(devices.get(i).getName() + "color", "000000255");
                            }
                        }
                    }

                    savePreference("color", "000000255");
                }

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        bulbImage.setColorFilter(0xff0000ff);
                    }
                }, 10);

                getPreference("color");
            }
        });

        // White sets all three channels, so in white mode applyColor sends a gray dimmed by the
        // brightness step, e.g. 255255255 at level 10.
        whiteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                whiteMode = true;
                redMode = greenMode = blueMode = pickerMode = false;

                whiteArgb = Color.argb(255, 255, 255, 255);
                applyColor(whiteArgb);

                if (getPreference("power").trim().equals("on")) {

                    if (selection != null) {

                        for (int i = 0; i < selection.length; i++) {

                            if (selection[i] == 1) {

                                savePreference(devices.get(i).getName() + "color", "255255255");
                            }
                        }
                    }

                    savePreference("color", "255255255");
                }

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        bulbImage.setColorFilter(0xffffffff);
                    }
                }, 10);

                getPreference("color");
            }
        });

        // Any touch switches to picker mode, but only MOVE and UP send colors; DOWN just changes
        // the flags. Returning false lets the ColorPicker view handle the touch itself.
        colorPicker.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                pickerMode = true;
                redMode = greenMode = blueMode = whiteMode = false;

                switch (event.getAction()) {

                    case MotionEvent.ACTION_MOVE:

                        // Every move event sends a packet through applyColor; only the preview
                        // tint is throttled.
                        pickedColor = colorPicker.getColor();
                        applyColor(pickedColor);

                        // Throttle bulb preview updates while dragging
                        if (!pickerUpdatePending) {

                            pickerUpdatePending = true;
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    bulbImage.setColorFilter(pickedColor);
                                    pickerUpdatePending = false;
                                }
                            }, 5);
                        }

                        break;

                    // On release the color is applied at once and, when no preview is queued,
                    // applied again 5 ms later along with the tint, so the final color can be sent
                    // twice.
                    case MotionEvent.ACTION_UP:

                        pickedColor = colorPicker.getColor();
                        applyColor(pickedColor);

                        if (!pickerUpdatePending) {

                            pickerUpdatePending = true;
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    applyColor(pickedColor);
                                    bulbImage.setColorFilter(pickedColor);
                                    pickerUpdatePending = false;
                                }
                            }, 5);
                        }

                        break;
                }

                return false;
            }
        });

        return v;
    }

    /**
     * synchronized because the simple-mode worker thread also writes "color"; apply() updates the
     * in-memory value at once and writes to disk in the background.
     */
    public synchronized void savePreference(String key, String value) {

        preferencesEditor = preferences.edit();
        preferencesEditor.putString(key, value);
        preferencesEditor.apply();
    }

    /**
     * Expects command to be the nine-digit RGB string. Nothing is sent when power is "off"; any
     * other value, including unset, allows sending. Each call starts a new thread, so rapid calls
     * such as wheel drags run many sends concurrently.
     */
    public void sendColorCommand(String command) {

        if (!getPreference("power").trim().equals("off")) {

            // UDP payload: "dd" + nine-digit RGB + bulb password
            final String finalCommand = "dd" + command;

            // Simple mode targets one bulb from the "bulb_ip" preference, with a fixed default
            // address, and picks its password by the name of the connected Wi-Fi network.
            if (getPreference("selected_mode").equals("simple")) {

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String packetPayload;  // this thread's own packet

                        try {

                            // Written from this worker thread, which is why savePreference is
                            // synchronized.
                            savePreference("color", command);
                            InetAddress serverAddress = InetAddress.getByName(preferences.getString("bulb_ip", "192.168.4.1"));
                            // A null SSID skips the send entirely, with nothing shown to the user.
                            String connectedWifi = wifiSsidReader.getConnectedSsid(wifiManager);

                            if (connectedWifi != null) {

                                // Strips the quotes Android puts around a UTF-8 SSID: "Home" with
                                // quotes becomes Home, so the password key is Homergbpaswd.
                                if (connectedWifi.startsWith("\"") && connectedWifi.endsWith("\"")) {

                                    connectedWifi = connectedWifi.substring(1, connectedWifi.length() - 1);
                                }

                                // An unset password falls back to a fixed default suffix.
                                if (getPreference(connectedWifi + "rgbpaswd").equals("")) {

                                    packetPayload = finalCommand + "smartbulb";

                                } else {

                                    packetPayload = finalCommand + getPreference(connectedWifi + "rgbpaswd");
                                }

                                final int payloadSize = packetPayload.getBytes().length;

                                byte[] payloadByte = packetPayload.getBytes();
                                // Both modes send to port 8888.
                                DatagramPacket sendPacket = new DatagramPacket(payloadByte, payloadSize, serverAddress, 8888);
                                DatagramSocket socket = new DatagramSocket();
                                socket.setSoTimeout(3000);  // a bulb that does not answer is reported like a wrong answer

                                socket.send(sendPacket);

                                // Wait for the bulb's acknowledgement at most once per 3 seconds
                                if (canSend) {

                                    // Cleared before receiving and set back on the UI-thread
                                    // Handler 3000 ms later; sends made in between go out without
                                    // reading a reply.
                                    canSend = false;

                                    byte[] receiveByteData = new byte[1024];
                                    DatagramPacket receivePacket = new DatagramPacket(receiveByteData, receiveByteData.length);
                                    try {
                                        socket.receive(receivePacket);
                                    } catch (SocketTimeoutException e) {
                                        e.printStackTrace();
                                    }
                                    // getData() returns the whole 1024-byte buffer; trim() drops
                                    // the trailing zero bytes, so a reply of exactly r compares
                                    // equal, while a timeout leaves only zeros, which trim to an
                                    // empty string.
                                    byte[] receiveData = receivePacket.getData();
                                    final String receiveText = new String(receiveData);

                                    if (!receiveText.trim().equals("r")) {

                                        final Message message = messageHandler.obtainMessage();
                                        message.what = 339;
                                        // The warning names the Wi-Fi network, since simple mode
                                        // keys the password by SSID.
                                        message.obj = connectedWifi + " password maybe incorrect";
                                        messageHandler.sendMessage(message);
                                    }

                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {

                                            canSend = true;
                                        }
                                    }, 3000);
                                }

                                socket.close();
                            }

                        } catch (UnknownHostException e) {

                            // Failures in simple mode are only logged; the user sees nothing.
                            e.printStackTrace();
                        } catch (SocketException e) {

                            e.printStackTrace();
                        } catch (IOException e) {

                            e.printStackTrace();
                        }
                    }
                }).start();

            } else {

                // Replaces the field with the activity's list, which the loop below indexes in
                // parallel with selection.
                devices = mainActivity.devices;

                if (devices != null) {

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String packetPayload;  // this thread's own packet

                            // Selected devices are contacted one after another on this single
                            // thread, each through its own socket.
                            for (int i = 0; i < selection.length; i++) {

                                try {

                                    if (selection[i] == 1) {

                                        // Each device's address is stored in a preference whose
                                        // key is the device name itself.
                                        InetAddress serverAddress = InetAddress.getByName(getPreference(devices.get(i).getName()).trim());

                                        if (getPreference(devices.get(i).getName() + "rgbpaswd").equals("")) {

                                            packetPayload = finalCommand + "smartbulb";

                                        } else {

                                            packetPayload = finalCommand + getPreference(devices.get(i).getName() + "rgbpaswd");
                                        }

                                        final int payloadSize = packetPayload.getBytes().length;
                                        byte[] payloadByte = packetPayload.getBytes();
                                        DatagramPacket sendPacket = new DatagramPacket(payloadByte, payloadSize, serverAddress, 8888);
                                        DatagramSocket socket = new DatagramSocket();
                                        socket.setSoTimeout(3000);  // a bulb that does not answer is reported like a wrong answer
                                        socket.send(sendPacket);

                                        // Only the first selected device in a burst waits for a
                                        // reply; canSend stays false until the runnable posted
                                        // below runs 1000 ms later, so later devices in the same
                                        // loop get no check.
                                        if (canSend) {

                                            canSend = false;

                                            byte[] receiveByteData = new byte[1024];
                                            DatagramPacket receivePacket = new DatagramPacket(receiveByteData, receiveByteData.length);
                                            try {
                                                socket.receive(receivePacket);
                                            } catch (SocketTimeoutException e) {
                                                e.printStackTrace();
                                            }
                                            byte[] receiveData = receivePacket.getData();
                                            final String receiveText = new String(receiveData);

                                            if (!receiveText.trim().equals("r")) {

                                                final Message message = messageHandler.obtainMessage();
                                                message.what = 339;
                                                // Names the device whose reply was missing or not r.
                                                message.obj = devices.get(i).getName() + " password maybe incorrect ";
                                                messageHandler.sendMessage(message);
                                            }

                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {

                                                    canSend = true;
                                                }
                                            }, 1000);
                                        }

                                        socket.close();
                                        packetPayload = "";
                                    }

                                } catch (final SocketException e) {

                                    // Errors are shown as an alert posted to the UI thread, and
                                    // the loop goes on to the next device; the receive timeout is
                                    // caught earlier and never reaches here.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showAlert(e.getMessage());
                                        }
                                    });
                                    e.printStackTrace();
                                } catch (final IOException e) {

                                    // Also catches UnknownHostException from the address lookup,
                                    // since it is a subclass of IOException.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showAlert(e.getMessage());
                                        }
                                    });
                                    e.printStackTrace();
                                }
                            }
                        }
                    }).start();
                }
            }
        }
    }

    /**
     * Unset keys read as an empty string, which the password checks treat as no password set.
     */
    public String getPreference(String key) {

        return preferences.getString(key, "");
    }

    /**
     * Splits argb into channels and pads each to three digits, dropping alpha. Example: r=5, g=45,
     * b=200 gives 005 + 045 + 200 = 005045200. Channels are 0..255, so no value needs more than
     * three digits.
     */
    public void sendArgb(int argb) {

        int r = Color.red(argb);
        int g = Color.green(argb);
        int b = Color.blue(argb);

        redText = Integer.toString(r);
        greenText = Integer.toString(g);
        blueText = Integer.toString(b);

        if (r < 10) {

            redText = "00" + r;

        } else if (r >= 10 && r < 100) {

            redText = "0" + r;
        }

        if (g < 10) {

            greenText = "00" + g;

        } else if (g >= 10 && g < 100) {

            greenText = "0" + g;
        }

        if (b < 10) {

            blueText = "00" + b;

        } else if (b >= 10 && b < 100) {

            blueText = "0" + b;
        }

        sendColorCommand(redText + greenText + blueText);
    }

    /**
     * Sends a color at the current brightness and, when power is on, saves the result. The color's
     * HSV value becomes brightnessLevel/10, with levels outside 1..10 falling to 0.10; hue and
     * saturation are kept, and the active mode decides which channels go into the nine-digit
     * command.
     */
    public void applyColor(int color) {

        Color.colorToHSV(color, hsvValues);

        switch (brightnessLevel) {

            case 1:
                hsvValues[2] = 0.10f;
                break;

            case 2:
                hsvValues[2] = 0.20f;
                break;

            case 3:
                hsvValues[2] = 0.30f;
                break;

            case 4:
                hsvValues[2] = 0.40f;
                break;

            case 5:
                hsvValues[2] = 0.50f;
                break;

            case 6:
                hsvValues[2] = 0.60f;
                break;

            case 7:
                hsvValues[2] = 0.70f;
                break;

            case 8:
                hsvValues[2] = 0.80f;
                break;

            case 9:
                hsvValues[2] = 0.90f;
                break;

            case 10:
                hsvValues[2] = 1.0f;
                break;

            default:
                hsvValues[2] = 0.10f;
                break;
        }

        // Example: pure red at level 10 keeps value 1.0, so red mode yields 255 and the command
        // 255000000.
        int newColor = Color.HSVToColor(hsvValues);

        // Red, green and blue modes each emit a single channel and force the other two to 000.
        if (redMode) {

            int r = Color.red(newColor);

            if (r < 10) {

                redText = "00" + r;

            } else if (r >= 10 && r < 100) {

                redText = "0" + r;

            } else {

                redText = r + "";
            }

            commandText = redText + "000000";

        } else if (greenMode) {

            int g = Color.green(newColor);

            if (g < 10) {

                greenText = "00" + g;

            } else if (g >= 10 && g < 100) {

                greenText = "0" + g;

            } else {

                greenText = g + "";
            }

            commandText = "000" + greenText + "000";

        } else if (blueMode) {

            int b = Color.blue(newColor);

            if (b < 10) {

                blueText = "00" + b;

            } else if (b >= 10 && b < 100) {

                blueText = "0" + b;

            } else {

                blueText = b + "";
            }

            commandText = "000000" + blueText;

        } else if (whiteMode) {

            // White and picker modes pad and send all three channels of the dimmed color.
            redLevel = Color.red(newColor);
            greenLevel = Color.green(newColor);
            blueLevel = Color.blue(newColor);

            if (redLevel < 10) {

                redText = "00" + redLevel;

            } else if (redLevel >= 10 && redLevel < 100) {

                redText = "0" + redLevel;

            } else {

                redText = redLevel + "";
            }

            if (greenLevel < 10) {

                greenText = "00" + greenLevel;

            } else if (greenLevel >= 10 && greenLevel < 100) {

                greenText = "0" + greenLevel;

            } else {

                greenText = greenLevel + "";
            }

            if (blueLevel < 10) {

                blueText = "00" + blueLevel;

            } else if (blueLevel >= 10 && blueLevel < 100) {

                blueText = "0" + blueLevel;

            } else {

                blueText = blueLevel + "";
            }

            commandText = redText + greenText + blueText;

        } else if (pickerMode) {

            redLevel = Color.red(newColor);
            greenLevel = Color.green(newColor);
            blueLevel = Color.blue(newColor);

            if (redLevel < 10) {

                redText = "00" + redLevel;

            } else if (redLevel >= 10 && redLevel < 100) {

                redText = "0" + redLevel;

            } else {

                redText = redLevel + "";
            }

            if (greenLevel < 10) {

                greenText = "00" + greenLevel;

            } else if (greenLevel >= 10 && greenLevel < 100) {

                greenText = "0" + greenLevel;

            } else {

                greenText = greenLevel + "";
            }

            if (blueLevel < 10) {

                blueText = "00" + blueLevel;

            } else if (blueLevel >= 10 && blueLevel < 100) {

                blueText = "0" + blueLevel;

            } else {

                blueText = blueLevel + "";
            }

            commandText = redText + greenText + blueText;
        }

        // If no mode flag is set, commandText keeps its previous value and that string is sent
        // again.
        sendColorCommand(commandText);

        // Stored colors change only when power is exactly "on" after trimming, whereas
        // sendColorCommand sends unless power is "off".
        if (getPreference("power").trim().equals("on")) {

            if (selection != null) {

                for (int i = 0; i < selection.length; i++) {

                    if (selection[i] == 1) {

                        savePreference(devices.get(i).getName() + "color", commandText);
                    }
                }
            }

            savePreference("color", commandText);
        }
    }

    /**
     * Keeps selection in step with MainActivity as the fragment leaves or enters view, but only
     * once resumed. Leaving stores the array back; arriving reloads it and rebuilds the spinner
     * rows the same way the touch listener does.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);

        if (this.isResumed()) {

            if (!isVisibleToUser) {

                if (selection != null) {

                    ((MainActivity) getActivity()).storeDeviceStates(selection);
                }

            } else {

                // devices is not reloaded here, so the rows show the list this fragment last held.
                selection = ((MainActivity) getActivity()).getDeviceStates();

                if (selection != null) {

                    // A null selection from the activity leaves the spinner as it was.
                    spinnerItems.clear();

                    if (devices != null) {

                        if (devices.isEmpty()) {

                            currentItem = null;
                            currentItem = new SpinnerItem();
                            currentItem.setTitle("No device found");
                            currentItem.setChecked(false);
                            spinnerItems.add(currentItem);

                        } else {

                            currentItem = null;
                            currentItem = new SpinnerItem();
                            currentItem.setTitle("Select Device");
                            currentItem.setChecked(false);
                            spinnerItems.add(currentItem);

                            for (int i = 0; i < devices.size(); i++) {

                                currentItem = null;
                                currentItem = new SpinnerItem();
                                currentItem.setTitle(devices.get(i).getName());

                                if (selection[i] == 1) {

                                    currentItem.setChecked(true);

                                } else {

                                    currentItem.setChecked(false);
                                }

                                spinnerItems.add(currentItem);
                            }
                        }

                    } else {

                        SpinnerItem item = new SpinnerItem();
                        item.setTitle("No device found");
                        item.setChecked(false);
                        spinnerItems.add(item);
                    }

                    SpinnerAdapter adapter = new SpinnerAdapter(getActivity(), 0, spinnerItems, selection);
                    deviceSpinner.setAdapter(adapter);
                }
            }
        }
    }

    /**
     * Picks up selections made elsewhere while this fragment was not resumed.
     */
    @Override
    public void onResume() {

        super.onResume();

        selection = ((MainActivity) getActivity()).getDeviceStates();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Resets the "is_no_selected" preference to no whenever the fragment is destroyed.
        savePreference("is_no_selected", "no");
    }
}
