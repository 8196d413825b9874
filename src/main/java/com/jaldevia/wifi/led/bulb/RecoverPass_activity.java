/*
 * Recovers bulb passwords. The user enters a birth date, birth place, security question and
 * answer, and on submit a background thread sends one UDP request per stored device to port 8888.
 * Each reply is saved in the default shared preferences under a key ending in "pass", then a
 * message to the handler builds a dialog from those saved values. The "selected_mode" preference
 * decides whether requests go to a single stored bulb address or to each device's own address. The
 * devices list, loaded once in onCreate, the prefs and the response field are shared by both
 * threads.
 */
package com.jaldevia.wifi.led.bulb;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.jaldevia.wifi.led.bulb.database.DeviceDatabase;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.List;

public class RecoverPass_activity extends AppCompatActivity {

    EditText dayField, monthField, yearField, birthPlaceField, answerField;
    ImageView submitButton, backButton;
    Spinner securityQuestionSpinner;
    RelativeLayout backLayout;
    String response = "";
    WifiSsidReader wifiHelper;
    WifiManager wifiManager;
    DeviceDatabase deviceStore;
    List<BulbDevice> devices;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    String dayText = "";
    String monthText = "";
    String yearText = "";

    /**
     * The what value that marks the "requests done" message; the handler ignores every other
     * value.
     */
    int passwordReadyCode = 1;

    // Shows the recovered passwords once the background requests are done.
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The handler is created without a Looper during construction on the main thread, so
            // this code runs there, where toasts and dialogs can be shown.
            if (msg.what == passwordReadyCode) {
                String passwordsText = "";

                // With no stored devices it toasts and returns early, skipping
                // super.handleMessage.
                if (devices.size() < 1) {
                    Toast.makeText(getApplicationContext(), "no device found", Toast.LENGTH_LONG).show();
                    return;
                }

                for (int i = 0; i < devices.size(); i++) {
                    // Reads the password saved under the device name plus "pass". A missing key
                    // yields an empty string, so the line still appears with no password.
                    String password = getPreference(devices.get(i).getName() + "pass") + "\n";
                    passwordsText = passwordsText + devices.get(i).getName() + " password: " + password + "\n";
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(RecoverPass_activity.this);
                builder.setMessage(passwordsText);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
            super.handleMessage(msg);
        }

    };

    /**
     * Returns at once; the dialog appears later, when the thread posts its message.
     */
    private void sendRecoveryRequest(String recoveryDob, String birthPlace, String securityQuestion, String securityAnswer) {
        // The answer comes before the question: rr/dob/place/answer/question, separated by
        // slashes.
        final String request = "rr/" + recoveryDob + "/" + birthPlace + "/" + securityAnswer + "/" + securityQuestion;
        response = "";

        new Thread(new Runnable() {
            @Override
            public void run() {
                // An unset mode reads as an empty string and takes the router branch.
                if (getPreference("selected_mode").equals("simple")) {

                    // In simple mode the bulb is reached at its own access point address.
                    for (int i = 0; i < devices.size(); i++) {
                        try {
                            // Every pass of this loop targets the "bulb_ip" preference, or a fixed
                            // default address when that is unset.
                            InetAddress target = InetAddress.getByName(prefs.getString("bulb_ip", "192.168.4.1"));
                            // The request text is encoded with the platform's default charset.
                            int msgLength = request.getBytes().length;
                            byte[] message = request.getBytes();
                            final DatagramPacket p = new DatagramPacket(message, msgLength, target, 8888);
                            DatagramSocket s = new DatagramSocket();
                            // receive waits at most 3000 ms. A timeout throws
                            // SocketTimeoutException, which is an IOException and is caught below,
                            // and nothing is saved for that pass.
                            s.setSoTimeout(3000);
                            s.send(p);

                            // Replies longer than 1024 bytes are cut to the buffer size, and
                            // getLength below keeps only the bytes actually received.
                            byte[] buf = new byte[1024];
                            DatagramPacket packet = new DatagramPacket(buf, buf.length);
                            s.receive(packet);
                            response = new String(packet.getData(), 0, packet.getLength());

                            s.close();
                            // The reply is stored under the connected network's SSID plus "pass",
                            // so the dialog shows it only for a device whose name matches that
                            // SSID.
                            String curSsid = wifiHelper.getConnectedSsid(wifiManager);
                            if (curSsid != null && !curSsid.equals("")) {
                                // A surrounding pair of double quotes is stripped, so the key uses
                                // the bare name.
                                if (curSsid.startsWith("\"") && curSsid.endsWith("\"")) {
                                    curSsid = curSsid.substring(1, curSsid.length() - 1);
                                }
                                savePreference(curSsid + "pass", response);
                            }
                            // Cleared after each save, because the shared field carries over
                            // between passes.
                            response = "";
                        } catch (SocketException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                } else {
                    // In router mode each device's address is stored under its name.
                    for (int i = 0; i < devices.size(); i++) {
                        try {
                            // Looks up the address stored under the device's name. A host that
                            // cannot be resolved throws UnknownHostException, an IOException, and
                            // the loop moves on to the next device.
                            InetAddress target = InetAddress.getByName(getPreference(devices.get(i).getName()).trim());
                            int msgLength = request.getBytes().length;
                            byte[] message = request.getBytes();
                            final DatagramPacket p = new DatagramPacket(message, msgLength, target, 8888);
                            DatagramSocket s = new DatagramSocket();
                            s.setSoTimeout(3000);
                            s.send(p);

                            byte[] buf = new byte[1024];
                            DatagramPacket packet = new DatagramPacket(buf, buf.length);
                            s.receive(packet);
                            response = new String(packet.getData(), 0, packet.getLength());

                            s.close();
                            // The key is the device name plus "pass", the same key the handler
                            // reads.
                            savePreference(devices.get(i).getName() + "pass",response);
                            response = "";
                        } catch (SocketException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Posted after the loop whatever the outcome, so the dialog appears even when
                // every request failed.
                Message m = handler.obtainMessage();
                m.what = passwordReadyCode;
                handler.sendMessage(m);
            }
        }).start();
    }

    private void showToast(String toastMessage) {
        Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * A missing key gives an empty string rather than null, so callers can call equals or trim on
     * the result.
     */
    public String getPreference(String key) {
        return prefs.getString(key, "");
    }

    /**
     * Also called from the request thread; apply() changes memory at once, so the handler sees
     * values saved just before the message is posted.
     */
    public void savePreference(String key, String value) {
        prefsEditor = prefs.edit();
        prefsEditor.putString(key, value);
        prefsEditor.apply();
    }

    @Override
    public void onBackPressed() {
        // FLAG_ACTIVITY_CLEAR_TOP closes the activities above MainActivity, this one included,
        // when MainActivity is already in the task.
        Intent in = new Intent(getApplicationContext(), MainActivity.class);
        in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(in);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_recover_pass_activity);

        dayField=(EditText)findViewById(R.id.dd_ret);
        monthField=(EditText)findViewById(R.id.mm_ret);
        yearField=(EditText)findViewById(R.id.yyyy_ret);
        birthPlaceField=(EditText)findViewById(R.id.city_ret);
        answerField=(EditText)findViewById(R.id.securityquestion_ret);
        backButton=(ImageView)findViewById(R.id.backto_mainactivityis);
        securityQuestionSpinner=(Spinner)findViewById(R.id.security_rqspinner);
        submitButton=(ImageView)findViewById(R.id.recoverysubmit_rbtn);
        backLayout=(RelativeLayout)findViewById(R.id.back_layouttt);

        wifiHelper = new WifiSsidReader(this);
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        prefs= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        backButton.setColorFilter(Color.WHITE);

        deviceStore = new DeviceDatabase(this);
        // Loaded once here, so devices added later are not seen until the screen is created again.
        devices = deviceStore.getDevices();

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks the fields top to bottom; the first empty one gets a toast and focus, and
                // nothing is sent.
                if (dayField.getText().toString().trim().equals("")) {
                    showToast("Enter day");
                    dayField.requestFocus();
                } else if (monthField.getText().toString().trim().equals("")) {
                    showToast("Enter month");
                    monthField.requestFocus();
                } else if (yearField.getText().toString().trim().equals("")) {
                    showToast("Enter year");
                    yearField.requestFocus();
                } else if (birthPlaceField.getText().toString().trim().equals("")) {
                    showToast("Enter birth place");
                    birthPlaceField.requestFocus();
                } else if (answerField.getText().toString().trim().equals("")) {
                    showToast("Enter answer");
                    answerField.requestFocus();
                } else {
                    int day = Integer.parseInt(dayField.getText().toString().trim());
                    int month = Integer.parseInt(monthField.getText().toString().trim());
                    int year = Integer.parseInt(yearField.getText().toString().trim());

                    // Pads day and month to two digits and year to four: day 5, month 3 and year
                    // 987 become 05, 03 and 0987.
                    if (day < 10) {
                        dayText = "0" + day;
                    } else {
                        dayText = day + "";
                    }
                    if (month < 10) {
                        monthText = "0" + month;
                    } else {
                        monthText = month + "";
                    }

                    if (year < 10) {
                        yearText = "000" + year;
                    } else if (year < 100) {
                        yearText = "00" + year;
                    } else if (year < 1000) {
                        yearText = "0" + year;
                    } else {
                        yearText = year + "";
                    }

                    String recoveryDob = dayText.trim() + monthText.trim() + yearText.trim();
                    // Birth place and answer are trimmed and lowercased; the question is sent as
                    // the spinner shows it, only trimmed.
                    String rBirthPlace = birthPlaceField.getText().toString().trim().toLowerCase();
                    String rSecurityQuestion = securityQuestionSpinner.getSelectedItem().toString().trim();
                    String rSecurityAnswer = answerField.getText().toString().trim().toLowerCase();

                    sendRecoveryRequest(recoveryDob, rBirthPlace, rSecurityQuestion, rSecurityAnswer);
                }
            }
        });

        // The back area does the same as the back key: it returns to MainActivity with CLEAR_TOP.
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent in=new Intent(getApplicationContext(),MainActivity.class);
                in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(in);

            }
        });

    }
}
