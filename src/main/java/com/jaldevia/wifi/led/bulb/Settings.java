/*
 * A screen that sends recovery details (birth date, city, security question and answer) to every
 * stored bulb over UDP. Submit reads the fields and then asks for a password. Confirming starts a
 * worker thread that sends "password" to each device's stored IP on port 8888. If the reply
 * matches the typed password, the worker sends an "sr/..." request and waits for "Saved". Each
 * device's result is written to the preference "<name>recordsaved" as "OK" or "NO". When the loop
 * ends, a message to resultHandler shows a summary dialog. The worker and the nested save thread
 * share bulbs and currentIndex, which is why the save thread is joined before the index advances.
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
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldevia.wifi.led.bulb.database.DeviceDatabase;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.List;

public class Settings extends android.support.v7.app.AppCompatActivity{
    EditText dayInput;
    EditText monthInput;
    EditText yearInput;
    TextView backLink;
    EditText answerInput;
    EditText cityInput;
    Spinner questionSpinner;
    ImageView submitButton;
    ImageView backButton;
    RelativeLayout backLayout;
    String birthDate;
    String city;
    String securityQuestion;
    String answer;

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    WifiManager wifiManager;
    String lastResponse = "";
    List<BulbDevice> bulbs;
    /**
     * Index into bulbs of the device being handled; both the worker loop and the thread in
     * saveRecoveryRecord read it.
     */
    int currentIndex = 0;
    DeviceDatabase bulbStore ;

    /**
     * Runs on the thread that created the activity and shows msg.obj as a long toast when what is
     * 2; other codes are only passed on.
     */
    Handler toastHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 2)
            {
                showToast(""+msg.obj);

            }
            super.handleMessage(msg);
        }
    };

    /**
     * Background threads may not touch the UI, so they post here and the summary dialog is built
     * on the main thread.
     */
    Handler resultHandler = new Handler() {


        @Override
        public void handleMessage(Message msg) {

            // Handle message from the worker thread here.
            if (msg.what == 1) {
                currentIndex = 0;
                String message = "";
                for (int i =0 ; i < bulbs.size(); i ++)
                {
                    // A device with no stored status reads as "" from getPreference and is
                    // therefore reported as "not saved".
                    String status = getPreference(bulbs.get(i).getName() +"recordsaved").trim();
                    if (status.equals("OK"))
                    {
                        message += bulbs.get(i).getName() + " record saved\n";

                    }
                    else
                    {
                        message += bulbs.get(i).getName() + " record not saved\n";
                    }

                }


                // The dialog lists one line per device, for example "A record saved\nB record not
                // saved\n".
                android.support.v7.app.AlertDialog.Builder popDialog = new android.support.v7.app.AlertDialog.Builder(Settings.this);
                popDialog.setMessage(message);
                popDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                popDialog.show();
            }
            super.handleMessage(msg);
        }
    };

    private void submitRecovery(){
        // Produces "dd-mm-yyyy" from the three fields with no validation; empty fields give "--".
        birthDate = dayInput.getText().toString().trim() + "-" + monthInput.getText().toString().trim() + "-" +yearInput.getText().toString().trim();
        city = cityInput.getText().toString().trim();
        securityQuestion = questionSpinner.getSelectedItem().toString().trim();
        answer = answerInput.getText().toString().trim();

        showPasswordDialog(birthDate,city,securityQuestion,answer);
    }

    public String getPreference(String key)
    {
       // Returns "" for a missing key, so callers can trim without a null check.
       return prefs.getString(key,"");
    }

    public void savePreference(String key , String value)
    {
        prefsEditor =  prefs.edit();
        prefsEditor.putString(key,value);
        // apply updates the in-memory preferences at once, so a getPreference right after this
        // call sees the new value, while the disk write happens later.
        prefsEditor.apply();
    }

    public void authenticateAndSave(String password, String birthDate, String city, String securityQuestion , String answer) {
        // If the store returns null, no thread starts and no result dialog appears.
        bulbs = bulbStore.getDevices();

        if( bulbs != null){
            Thread rootThread =  new Thread(new Runnable() {

                // after exiting the run() method the thread will die.
                @Override
                public void run() {
                    currentIndex = 0;

                    while (currentIndex < bulbs.size())
                    {
                        // "NO" until this bulb answers that its record is saved
                        savePreference(bulbs.get(currentIndex).getName() +"recordsaved" , "NO");
                        try {
                            // The device's IP address is kept in preferences under the device's
                            // name.
                            String bulbIp = getPreference(bulbs.get(currentIndex).getName()).trim();

                            InetAddress destinationAddress = InetAddress.getByName(bulbIp);
                            String message = "password";
                            int msg_length = message.length();
                            byte[] messageBytes = message.getBytes();

                            DatagramPacket datagramPacket =
                                    new DatagramPacket(messageBytes, msg_length,destinationAddress, 8888);

                            DatagramSocket datagramSocket = new DatagramSocket();
                            // receive waits at most 3000 ms. A timeout throws an IOException that
                            // is caught below, so the status stays "NO" and the loop moves to the
                            // next device.
                            datagramSocket.setSoTimeout(3000);
                            datagramSocket.send(datagramPacket);
                            byte[] receiveData = new byte[1024];
                            DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
                            datagramSocket.receive(receivePacket);
                            datagramSocket.close();

                            // getData returns the whole 1024-byte buffer, so the string ends in
                            // zero characters; trim removes them before the comparison.
                            lastResponse =  new String(receivePacket.getData());

                            // The comparison ignores case on both sides. On a match,
                            // saveRecoveryRecord blocks until its own exchange ends, so
                            // currentIndex still points at this device.
                            if(lastResponse.trim().toLowerCase().equals(password.toLowerCase())){
                                saveRecoveryRecord(birthDate,city,securityQuestion,answer);
                            }
                            else
                            {
                                savePreference(bulbs.get(currentIndex).getName() +"recordsaved" , "NO");
                            }
                            lastResponse = "";

                        } catch (SocketException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // The index only advances after any save for this device has finished.
                        currentIndex ++;
                    }
                    Message msg = resultHandler.obtainMessage();
                    msg.what = 1;
                    resultHandler.sendMessage(msg);
                }

            });

            rootThread.start();

        }
    }

    String response = "";

    private void saveRecoveryRecord(final String birthDate,final String city,final String securityQuestion,final String answer) throws InterruptedException {

        // The request has the form "sr/<birthDate>/<city>/<answer>/<securityQuestion>"; a '/'
        // inside any field adds an extra separator.
        final String request = "sr/"+birthDate + "/" +city + "/" +answer +"/" +securityQuestion ;
        response = "";
        // The exchange runs on its own thread, and the join below makes the caller wait for it.
        Thread t1 =  new Thread(new Runnable() {

            // after exiting the run() method the thread will die.
            @Override
            public void run() {
                try {

                    String bulbIp = getPreference(bulbs.get(currentIndex).getName()).trim();

                    InetAddress destinationAddress = InetAddress.getByName(bulbIp);
                    String message = request;
                    // The length is taken in bytes rather than characters, so non-ASCII input is
                    // sent in full.
                    int msg_length = message.getBytes().length;
                    byte[] messageBytes = message.getBytes();

                    DatagramPacket datagramPacket =
                            new DatagramPacket(messageBytes, msg_length,destinationAddress, 8888);

                    DatagramSocket datagramSocket = new DatagramSocket();
                    datagramSocket.setSoTimeout(3000);
                    datagramSocket.send(datagramPacket);
                    byte[] receiveData = new byte[1024];
                    DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
                    datagramSocket.receive(receivePacket);
                    // response is cleared before the thread starts and after use, so only this
                    // reply is compared.
                    response += new String(receivePacket.getData());

                    datagramSocket.close();

                    // Only a trimmed reply of exactly "Saved" counts as success. On an exception,
                    // the "NO" written by the worker loop stays in place.
                    if(response.trim().equals("Saved"))
                    {
                        savePreference(bulbs.get(currentIndex).getName() +"recordsaved" , "OK");
                    }
                    else
                    {
                        savePreference(bulbs.get(currentIndex).getName() +"recordsaved" , "NO");
                    }
                    response = "";
                } catch (SocketException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

        });
        t1.start();
        t1.join();
    }

    private void showToast(String text)
    {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }

    /**
     * Builds a dialog that holds a single text field. OK passes the trimmed password and the
     * recovery fields to authenticateAndSave, and Cancel closes the dialog.
     */
    private void showPasswordDialog(String birthDate,String city,String securityQuestion,String answer) {


        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle("Password Authentication");

        final LinearLayout.LayoutParams lp0 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        LinearLayout linearLayout = new LinearLayout(Settings.this);

        linearLayout.setLayoutParams(lp0);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        lp0.setMargins(5, 5, 5, 5);

        final EditText passwordInput = new EditText(this);
        passwordInput.setHint("Enter password");

        passwordInput.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.edittext_border, null));
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lparams.setMargins(10, 10, 10, 10);
        passwordInput.setLayoutParams(lparams);
        passwordInput.setPadding(10,10,10,10);
        linearLayout.addView(passwordInput);
        builder.setView(linearLayout);
        // Add the buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                authenticateAndSave(passwordInput.getText().toString().trim(), birthDate, city, securityQuestion, answer);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        // Show the dialog
        builder.show();
    }

    @Override
    public void onBackPressed() {
        Intent i = new Intent(getApplicationContext(),MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        dayInput = (EditText) findViewById(R.id.dd_et);
        monthInput = (EditText) findViewById(R.id.mm_et);
        yearInput = (EditText) findViewById(R.id.yyyy_et);
        answerInput = (EditText) findViewById(R.id.securityquestion_et);
        cityInput = (EditText) findViewById(R.id.city_et);
        backLink = (TextView) findViewById(R.id.backto_mainactivitytv);
        questionSpinner = (Spinner) findViewById(R.id.security_qspinner);
        submitButton = (ImageView) findViewById(R.id.recoverysubmit_btn);
        backButton = (ImageView) findViewById(R.id.backto_mainactivity);
        backLayout  = (RelativeLayout)findViewById(R.id.back_layout);
        // Tints the back arrow white.
        backButton.setColorFilter(Color.WHITE);


        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // prefs must be set before any getPreference or savePreference call, because they use it
        // without a null check.
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        bulbStore = new DeviceDatabase(Settings.this);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                   submitRecovery();
            }
        });

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(),MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });


    }
}
