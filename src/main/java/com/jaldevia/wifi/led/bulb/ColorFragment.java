/*
 * Android fragment that sets the color of networked LED bulbs in two ways: by tapping one of
 * fifteen preset swatches, or by turning on one of seven scene and effect switches. Each color
 * becomes a nine-digit RRRGGGBBB code from toColorCode. sendColor and sendToBulb put "dd" in front
 * of that code and a per-network or per-bulb password after it, then send it as a UDP datagram
 * from a new worker thread. Shared preferences hold the state the pieces share: current color,
 * power, brightness, mode ("simple" for the bulb of the joined network, otherwise the bulbs
 * flagged in selectedBulbs), addresses and passwords. The effect threads loop while their running
 * flag is set; turning one switch on unchecks the other six, and turning a switch off restores the
 * saved color through applyCurrentColor.
 */
package com.jaldevia.wifi.led.bulb;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;

/**
 * The class is its own RadioGroup listener, so the segmented control can swap the swatch panel and
 * the effects panel in onCheckedChanged without a separate listener object.
 */
public class ColorFragment extends Fragment implements RadioGroup.OnCheckedChangeListener {

    /**
     * Of these switches, the ones wired in onCreateView form a mutually exclusive set together
     * with partyNightSwitch: checking one unchecks the other six, and that runs their off branches
     * synchronously.
     */
    SwitchCompat studyRoomSwitch, candleNightSwitch, weddingNightSwitch,
            romanticBedroomSwitch, sleepingTimeSwitch,
            streetLightsSwitch, cookingTimeSwitch,
            policeSirenSwitch, glowingInSwitch, glowingOutSwitch, smoothSwitch;

    /**
     * Segmented control with two choices, flat_colors and effect; onCheckedChanged maps each
     * choice to one visible panel, colorLayout or modesLayout.
     */
    SegmentedGroup modeRadioGroup;
    LinearLayout colorLayout;
    RelativeLayout modesLayout;
    /**
     * Loop conditions of the party, siren, glow-in and glow-out threads. They are written on the
     * UI thread and read by the workers, so clearing a flag stops its thread at the next loop
     * check, which comes after the current sleep or fade.
     */
    boolean partyRunning, policeRunning, glowInRunning, glowOutRunning;   //effects
    /**
     * Current HSV value of a glow effect, stepped by 0.01 between about 0.1 and 1.0. The glow
     * switches' off branches set it to 2 as a stop marker: that value fails the glow-out inner
     * test (<= 1.0), and the glow-in inner loop compares against it after each step.
     */
    float brightness;
    /**
     * Cleared by the glow switches' off branches. A glow thread whose outer loop finds it false
     * clears its own running flag and exits. The glow setup runnables set it back to true before
     * the thread starts.
     */
    boolean fadeActive;
    /**
     * Packed color that a glow thread rebuilds from hsv at each step and passes through
     * toColorCode before sending.
     */
    int currentColor;

    /**
     * Reads the SSID of the joined network. In simple mode that name forms the preference keys
     * (name + "color", name + "rgbpaswd"), and a missing name means nothing is sent.
     */
    WifiSsidReader bulbFinder;
    WifiManager wifiManager;
    /**
     * Results of the last toColorCode call: the three zero-padded channel strings and the
     * nine-digit code made by joining them.
     */
    String redText, greenText, blueText, colorHex;
    /**
     * Shared with the runnables posted to master. A runnable that tints with pickedColor or
     * sirenColor reads the field when it runs on the UI thread, not when it was posted.
     */
    int pickedColor, sirenColor;
    /**
     * Looked up in the host activity's layout, not in this fragment's view. bulbImage is assigned
     * only when that view is an ImageView, and every tint update dereferences bulbImage.
     */
    View bulbView;
    ImageView bulbImage;
    /**
     * Default shared preferences, the single store the handlers and senders read through
     * getPreference and write through savePreference.
     */
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;

    /**
     * The fifteen color swatches. Each click handler builds a color, applies the saved brightness,
     * sends and saves the result when power is on, then tints the bulb icon.
     */
    ImageView colorImage, mustardImage, yellowImage, pinkImage,
            cyanImage, redishImage, yellowishImage, lightPinkImage,
            lightPinkishImage, bluishImage,cyanTypeImage,
            purpleImage, lightGreenImage,orangeImage,offWhiteImage;

    SwitchCompat partyNightSwitch;


    boolean effectReady, listReady;
    boolean bulbReady;
    boolean sceneReady;
    boolean lightReady;



    /**
     * Host activity, cast once in onCreateView. Its devices list supplies the bulb names used in
     * multi-bulb mode.
     */
    MainActivity mainActivity;
    /**
     * Refreshed from mainActivity.devices before use. Index i refers to the same bulb as
     * selectedBulbs[i].
     */
    List<BulbDevice> bulbList;
    /**
     * Per-device flags from MainActivity.getDeviceStates(): a 1 at index i means bulb i receives
     * colors in multi-bulb mode. While this is null, multi-bulb sends do nothing.
     */
    int[] selectedBulbs;

    Handler mainHandler = new Handler();
    /**
     * Schedules the switch actions on the UI thread a few milliseconds later. The delays set the
     * order: restores at 2–5 ms, effect setup at 30 ms, effect threads at 30–60 ms, scene colors
     * at 100 ms.
     */
    Handler delayHandler;
    /**
     * HSV triple of the glow effects. A setup runnable fills it from the saved color; the thread
     * then rewrites only index 2, the value.
     */
    float[] hsv = new float[3];
    /**
     * HSV triple shared by the swatch handlers, the party thread and street lights. Each of them
     * first overwrites all three entries with Color.colorToHSV and then changes saturation or
     * value.
     */
    float[] hsvv;
    /**
     * Channel values of the color last passed to toColorCode.
     */
    int red, green, blue;

    /**
     * Position in the party cycle (1 to 6) or the siren cycle (1 to 2). Turning either effect on
     * resets it to 1.
     */
    int modeStep = 0; //current mode step
    boolean pendingUpdate = false;
    /**
     * Handler on the UI thread's looper. Worker threads post icon tints and the canSend re-arm
     * through it, and the visibility and radio handlers post switch changes through it.
     */
    Handler master;
    Handler masterSender;


    /**
     * SSID read by a swatch click in simple mode, with any surrounding quotes removed. It is reset
     * to empty after the send.
     */
    String lastSsid = "";  // current ssid
    /**
     * Gate for waiting on a reply. The first send that finds it true waits for the bulb's answer,
     * sets it false and re-arms it through master 3 s later. Sends made during that window go out
     * without waiting.
     */
    boolean canSend = true;
    boolean resendFlag = true;

    // shows toasts (9876) and connection problems (339) on the UI thread
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            // A 9876 message needs a non-null obj, because toString is called on it. A 339 message
            // builds its text by concatenation, which shows a null obj as "null".
            if (message.what == 9876) {
                Toast.makeText(getActivity(), message.obj.toString(), Toast.LENGTH_SHORT).show();
            } else if (message.what == 339) {
                showSnackbar("" + message.obj);
            }
        }
    };

    /**
     * Handler() binds to the looper of the constructing thread, so these three handlers deliver on
     * the thread that creates the fragment, normally the UI thread.
     */
    public ColorFragment(){
        this.delayHandler = new Handler();
        this.master = new Handler();
        this.masterSender = new Handler();


    }

    /**
     * Called from messageHandler, so it runs on the UI thread. A duration of 0 is the support
     * library's LENGTH_LONG.
     */
    private void showSnackbar(String text) {
        Snackbar.make(getActivity().findViewById(android.R.id.content), text, 0).show();
    }

    /**
     * Builds the view, resets the effect state and wires every switch and swatch. The listeners
     * reach the bulbs only through sendColor, sendToBulb, applyCurrentColor and the preferences.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // The fragment is not resumed at this point, so the override below only stores the hint
        // and skips its mode reset.
        setUserVisibleHint(false);
        hsvv = new float[]{1.0f, 1.0f, 0.1f}; // hue/saturation/value - default value

        View rootView = inflater.inflate(R.layout.colorfragment_layout, null);

        // Effect flags start cleared and fadeActive starts true. A glow thread therefore keeps
        // running unless an off branch clears fadeActive first.
        partyRunning = false;
        policeRunning = false;
        glowInRunning = false;
        glowOutRunning = false;
        brightness = 1.0f;
        fadeActive = true;
        bulbReady = true;
        listReady = true;
        sceneReady = true;
        lightReady = true;
        effectReady = true;

        bulbFinder = new WifiSsidReader(getActivity());
        // Reached through getActivity(), so the host layout must already contain bulb_imageview
        // when this fragment's view is created.
        bulbView = getActivity().findViewById(R.id.bulb_imageview);
        if (bulbView instanceof ImageView) {
            bulbImage = (ImageView) bulbView;
        }

        // Throws ClassCastException unless the host is a MainActivity.
        mainActivity = (MainActivity) getActivity();

        // Every switch is looked up before any listener is attached, because each listener
        // unchecks the other switches through these fields.
        partyNightSwitch = (SwitchCompat) rootView.findViewById(R.id.party_night);
        studyRoomSwitch = (SwitchCompat) rootView.findViewById(R.id.study_room);
        candleNightSwitch = (SwitchCompat) rootView.findViewById(R.id.candle_night_dinner);
        weddingNightSwitch = (SwitchCompat) rootView.findViewById(R.id.wedding_night);
        romanticBedroomSwitch = (SwitchCompat) rootView.findViewById(R.id.romantic_bedroom);
        sleepingTimeSwitch = (SwitchCompat) rootView.findViewById(R.id.sleeping_time);
        streetLightsSwitch = (SwitchCompat) rootView.findViewById(R.id.street_lights);
        cookingTimeSwitch = (SwitchCompat) rootView.findViewById(R.id.cooking_time);
        policeSirenSwitch = (SwitchCompat) rootView.findViewById(R.id.police_siren);
        glowingInSwitch = (SwitchCompat) rootView.findViewById(R.id.glowing_in);
        glowingOutSwitch = (SwitchCompat) rootView.findViewById(R.id.glowing_out);
        smoothSwitch = (SwitchCompat) rootView.findViewById(R.id.smooth);

        //party night event listener
        partyNightSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // The running flags are set before the other switches are unchecked. Unchecking
                // runs their off branches at once; those clear only their own flags and queue a
                // restore of the saved color at 2–5 ms.
                if (isChecked) {
                    policeRunning = false;
                    partyRunning = true;
                    //turn all other modes off
                    glowInRunning = false;
                    glowOutRunning = false;
                    studyRoomSwitch.setChecked(false);
                    romanticBedroomSwitch.setChecked(false);
                    streetLightsSwitch.setChecked(false);
                    policeSirenSwitch.setChecked(false);
                    glowingInSwitch.setChecked(false);
                    glowingOutSwitch.setChecked(false);


                    // The cycle starts on pure red and steps through six colors, wrapping from 6
                    // back to 1, one step per second, so a full cycle takes about six seconds.
                    modeStep = 1;
                    // Runs off the UI thread because it sleeps between steps. It sends colors
                    // directly, but posts icon changes to master because views may only be touched
                    // on the UI thread.
                    final Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked once per step, after the one-second sleep, so switching
                            // party off stops the loop within about a second.
                            while (partyRunning) {

                                if (modeStep == 1) {
                                    // Codes use three decimal digits per channel, the format
                                    // toColorCode produces: this one is red 255, green 0, blue 0,
                                    // matching the icon tint posted below.
                                    sendColor("255000000");
                                    master.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            int stepColor = Color.rgb(255, 0, 0);
                                            bulbImage.setColorFilter(stepColor);
                                        }
                                    });
                                    modeStep++;
                                } else if (modeStep == 2) {
                                    sendColor("000255000");
                                    master.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            int stepColor = Color.rgb(0, 255, 0);
                                            bulbImage.setColorFilter(stepColor);
                                        }
                                    });
                                    modeStep++;
                                } else if (modeStep == 3) {
                                    sendColor("000000255");
                                    master.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            int stepColor = Color.rgb(0, 0, 255);
                                            bulbImage.setColorFilter(stepColor);
                                        }
                                    });
                                    modeStep++;
                                } else if (modeStep == 4) {
                                    // Steps 4 to 6 force saturation to 1 but keep each color's hue
                                    // and value. rgb(255, 2, 42) has hue about 350.5 and value 1,
                                    // so this step sends about rgb(255, 0, 40).
                                    pickedColor=Color.rgb(255, 2, 42);  //pink
                                    Color.colorToHSV(pickedColor, hsvv);
                                    hsvv[1] = 1.0f;
                                    pickedColor = Color.HSVToColor(hsvv);

                                    // hsvv is the shared field, so a swatch click on the UI thread
                                    // can overwrite it between the lines of this step.
                                    sendColor(toColorCode(pickedColor));

                                    master.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            bulbImage.setColorFilter(pickedColor);
                                        }
                                    });

                                    modeStep++;
                                } else if (modeStep == 5) {
                                    // rgb(175, 69, 44) has hue about 11.5 and value about 0.69. At
                                    // full saturation blue falls to 0 and green to about 33,
                                    // giving roughly rgb(175, 33, 0).
                                    pickedColor=Color.rgb(175, 69, 44);
                                    Color.colorToHSV(pickedColor, hsvv);
                                    hsvv[1] = 1.0f;
                                    pickedColor = Color.HSVToColor(hsvv);

                                    sendColor(toColorCode(pickedColor));

                                    master.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            bulbImage.setColorFilter(pickedColor);
                                        }
                                    });

                                    modeStep++;
                                }else if (modeStep == 6) {
                                    // rgb(216, 166, 69) keeps hue about 39.6 and value about 0.85.
                                    // Full saturation gives roughly rgb(216, 143, 0), the same
                                    // color the street-lights mode sends.
                                    pickedColor=Color.rgb(216, 166, 69);
                                    Color.colorToHSV(pickedColor, hsvv);
                                    hsvv[1] = 1.0f;
                                    pickedColor = Color.HSVToColor(hsvv);

                                    sendColor(toColorCode(pickedColor));

                                    master.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            bulbImage.setColorFilter(pickedColor);
                                        }
                                    });

                                    // Wraps to step 1 here instead of incrementing, which closes
                                    // the six-step loop.
                                    modeStep =1 ;
                                }

                                // delay for a while
                                try {
                                    // Each color stays for one second. An interrupt only prints
                                    // the trace; the loop carries on while partyRunning is set.
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });

                    // The thread starts 50 ms later, after the 2–5 ms restores queued by any
                    // switch just unchecked. Their saved-color sends therefore go out before the
                    // first party color.
                    delayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            thread.start();
                        }
                    }, 50);
                } else {
                    // Clearing the flag lets the thread finish the step it is in. The saved color
                    // is sent and shown 2 ms later.
                    partyRunning = false;
                    delayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // sendColor sends the saved code, and applyCurrentColor sends it once
                            // more and tints the icon, so the bulb receives the code twice.
                            sendColor(getPreference("color"));
                            //ccurrent color is ready to be shown now

                            applyCurrentColor();
                        }
                    }, 2);
                }

            }
        });

//study room event listener
        studyRoomSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener

                () {

                    @Override
                    public void onCheckedChanged (CompoundButton buttonView,boolean isChecked){

                        // Study room starts no thread. It clears the effect flags so any running
                        // effect thread ends, then sends plain white.
                        if (isChecked) {
                            partyRunning = false;
                            policeRunning = false;
                            //turn all other modes off
                            glowInRunning = false;
                            glowOutRunning = false;
                            partyNightSwitch.setChecked(false);
                            romanticBedroomSwitch.setChecked(false);
                            streetLightsSwitch.setChecked(false);
                            policeSirenSwitch.setChecked(false);
                            glowingOutSwitch.setChecked(false);
                            glowingInSwitch.setChecked(false);

                            // At 100 ms this runs after the 2–5 ms restores of the switches just
                            // unchecked, so white is the last color sent. It runs on the UI
                            // thread, so it tints the icon directly.
                            delayHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sendColor("255255255");
                                    bulbImage.setColorFilter(Color.rgb(255, 255, 255));
                                }
                            }, 100);
                        } else {


                            // Restores after 5 ms. This switch has no running flag to clear.
                            delayHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sendColor(getPreference("color"));
                                    //ccurrent color is ready to be shown now

                                    applyCurrentColor();
                                }
                            }, 5);
                        }

                    }
                });

//  romantic bedroom event listener
        romanticBedroomSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Like study room, this mode only clears the effect flags and sends one fixed
                // color, with no thread.
                if (isChecked) {

                    partyRunning = false;
                    policeRunning = false;
                    //turn all other modes off
                    glowInRunning = false;
                    glowOutRunning = false;
                    partyNightSwitch.setChecked(false);
                    studyRoomSwitch.setChecked(false);
                    streetLightsSwitch.setChecked(false);
                    policeSirenSwitch.setChecked(false);
                    glowingInSwitch.setChecked(false);
                    glowingOutSwitch.setChecked(false);


                    delayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            // The code sent to the bulb and the icon tint are two separate
                            // literals here; neither is run through toColorCode.
                            sendColor("200020020");
                            bulbImage.setColorFilter(Color.rgb(200, 16, 16));  // red
                        }
                    }, 100);
                } else {

                    // The 2 ms restore also runs when another switch unchecks this one, which is
                    // why each mode's own color is scheduled later.
                    delayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendColor(getPreference("color"));
                            //ccurrent color is ready to be shown now

                            applyCurrentColor();
                        }
                    }, 2);
                }

            }
        });

//street lights event listener
        streetLightsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Street lights derives its color through hsvv instead of sending a literal code.
                if (isChecked) {
                    partyRunning = false;
                    glowInRunning = false;
                    glowOutRunning = false;
                    policeRunning = false;

                    //turn off all other modes
                    partyNightSwitch.setChecked(false);
                    studyRoomSwitch.setChecked(false);
                    romanticBedroomSwitch.setChecked(false);
                    policeSirenSwitch.setChecked(false);
                    glowingInSwitch.setChecked(false);
                    glowingOutSwitch.setChecked(false);

                    // The 100 ms delay puts this send after the 2–5 ms restores of the switches
                    // just unchecked.
                    delayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Same derivation as party step 6: saturation 1 on rgb(216, 166, 69)
                            // gives roughly rgb(216, 143, 0), sent as a code near 216143000.
                            pickedColor = Color.rgb(216, 166, 69);  // street light color

                            Color.colorToHSV(pickedColor, hsvv);
                            hsvv[1] = 1.0f;
                            pickedColor = Color.HSVToColor(hsvv);

                            sendColor(toColorCode(pickedColor));

                            bulbImage.setColorFilter(pickedColor);
                        }
                    }, 100);
                } else {


                    // Runs 5 ms later on the UI thread, where applyCurrentColor can tint the icon.
                    delayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendColor(getPreference("color"));
                            //ccurrent color is ready to be shown now

                            applyCurrentColor();
                        }
                    }, 5);
                }

            }

        });

// police siren event listener
        policeSirenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // policeRunning is set before the party switch is unchecked; the party off branch
                // clears only partyRunning, so it leaves the siren flag alone.
                if (isChecked) {
                    partyRunning = false;
                    policeRunning = true;
                    glowInRunning = false;
                    glowOutRunning = false;

                    //turn off all other modes
                    partyNightSwitch.setChecked(false);
                    studyRoomSwitch.setChecked(false);
                    romanticBedroomSwitch.setChecked(false);
                    streetLightsSwitch.setChecked(false);
                    glowingOutSwitch.setChecked(false);
                    glowingInSwitch.setChecked(false);


                    //start police siren
                    modeStep = 1;
                    // Two-step cycle, dim red then full red, one second each. The loop checks
                    // policeRunning after every sleep.
                    final Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            while (policeRunning) {

                                if (modeStep == 1) {
                                    // Color.RED is hue 0, saturation 1, value 1. Lowering the
                                    // value to 0.1 gives roughly one tenth of full red, about
                                    // rgb(25, 0, 0).
                                    sirenColor = Color.RED;

                                    float colorValue = 0.1f;
                                    // This local array shadows the shared hsvv field, so the siren
                                    // thread never changes the array that the swatch handlers and
                                    // the party thread use.
                                    float[] hsvv = new float[3];

                                    Color.colorToHSV(sirenColor, hsvv);
                                    hsvv[2] = colorValue;   //dim red
                                    sirenColor = Color.HSVToColor(hsvv);

                                    sendColor(toColorCode(sirenColor));

                                    // The posted tint reads sirenColor when it runs; the
                                    // one-second sleep keeps the next step from replacing the
                                    // value first.
                                    master.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            bulbImage.setColorFilter(sirenColor);
                                        }
                                    });
                                    modeStep++;
                                } else if (modeStep == 2) {
                                    // Value 1.0 turns pure red back into itself, so this step
                                    // sends 255000000.
                                    sirenColor = Color.RED;

                                    float colorValue = 1.0f;
                                    float[] hsvv = new float[3];

                                    Color.colorToHSV(sirenColor, hsvv);
                                    hsvv[2] = colorValue;
                                    sirenColor = Color.HSVToColor(hsvv);

                                    sendColor(toColorCode(sirenColor));

                                    master.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            bulbImage.setColorFilter(sirenColor);
                                        }
                                    });

                                    // Back to the dim step, which closes the two-color loop.
                                    modeStep = 1;
                                }

                                // delay for a while
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }


                            }

                        }
                    });

                    // Started 30 ms later, after the restores queued by the switches just
                    // unchecked.
                    delayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            thread.start();
                        }
                    }, 30);
                } else {
                    // The thread exits after its current one-second sleep; the saved color is
                    // restored 5 ms after the switch goes off.
                    policeRunning = false;
                    delayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendColor(getPreference("color"));
                            //ccurrent color is ready to be shown now

                            applyCurrentColor();
                        }
                    }, 5);
                }

            }

        });



        // glowing In
        glowingInSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Unchecking glowing out below runs its off branch, which sets brightness to 2 and
                // clears fadeActive. The setup runnable at 30 ms restores both before the thread
                // starts at 60 ms.
                if (isChecked) {
                    // turn off all effects
                    partyRunning = false;
                    policeRunning = false;
                    // turn on working  effect
                    glowInRunning = true;
                    glowOutRunning = false;


                    //turn off all other modes
                    partyNightSwitch.setChecked(false);
                    studyRoomSwitch.setChecked(false);
                    romanticBedroomSwitch.setChecked(false);
                    streetLightsSwitch.setChecked(false);
                    policeSirenSwitch.setChecked(false);
                    glowingOutSwitch.setChecked(false);
                    //start this effect
                    glowInRunning = true;

                    delayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Brightness starts at full and the saved color's hue and saturation
                            // go into hsv. Example: a saved 200100050 splits into 200, 100 and 50,
                            // giving rgb(200, 100, 50).
                            brightness = 1.0f;
                            // Expects a nine-digit code. If no color has been saved, getPreference
                            // returns an empty string and substring throws on the UI thread.
                            String color = getPreference("color");
                            //get rgb values from color string
                            String redString = color.substring(0, 3);
                            String greenString = color.substring(3, 6);
                            String blueString = color.substring(6, 9);
                            int red, green, blue;
                            // parseInt accepts the zero padding, so "050" reads as 50.
                            red = Integer.parseInt(redString);
                            green = Integer.parseInt(greenString);
                            blue = Integer.parseInt(blueString);
                            currentColor = Color.rgb(red, green, blue);
                            Color.colorToHSV(currentColor, hsv);
                            // Set last, so the thread started 30 ms later finds hsv and brightness
                            // ready.
                            fadeActive = true;
                        }
                    }, 30);

                    // The fade runs in its own thread so that its many 100 ms sleeps do not block
                    // the UI thread.
                    final Thread thread = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            // Each pass of the outer loop fades from 1.0 down below 0.1, pauses,
                            // jumps back to the saved full color and begins again, for as long as
                            // the flag stays set.
                            while (glowInRunning) {
                                // A stop before the thread starts leaves fadeActive false; the
                                // thread then clears its flag and exits without fading.
                                if (!fadeActive) {
                                    glowInRunning = false;
                                } else {
                                    // Each step lowers the value by 0.01 and waits 100 ms, so
                                    // fading from 1.0 to 0.1 takes about 90 steps, roughly 9
                                    // seconds; hue and saturation stay those of the saved color.
                                    while (brightness >= 0.1f) {
                                        brightness -= 0.01f;
                                        // Only the value changes, so every channel shrinks by the
                                        // same factor: at 0.5 the example rgb(200, 100, 50) sends
                                        // about rgb(128, 64, 32).
                                        hsv[2] = brightness;
                                        currentColor = Color.HSVToColor(hsv);

                                        sendColor(toColorCode(currentColor));

                                        try {
                                            Thread.sleep(100);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        // set to 2 when the switch is turned off
                                        if (brightness == 2) {
                                            // Even after this break the pass still makes the 200
                                            // ms pause and the saved-color send below; the outer
                                            // loop then finds the cleared flag.
                                            break;
                                        }
                                    }
                                    try {
                                        Thread.sleep(200);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                    // Each pass ends by restoring the saved full color, so every
                                    // fade starts again from full brightness.
                                    sendColor(getPreference("color"));

                                    // Resets the value for the next pass; the next fade starts
                                    // from 1.0.
                                    brightness = 1.0f;
                                }
                            }
                        }


                    });


                    // Started at 60 ms, after the 30 ms setup has filled hsv and set fadeActive.
                    delayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            thread.start();
                        }
                    }, 60);
                } else {
                    //flags off immediately

                    brightness = 2;
                    // brightness 2 lets the thread notice the stop inside its inner loop;
                    // fadeActive and glowInRunning end the outer loop.
                    fadeActive = false;
                    glowInRunning = false;
                    // The saved color is restored and shown 5 ms later, on the UI thread.
                    delayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendColor(getPreference("color"));
                            //ccurrent color is ready to be shown now

                            applyCurrentColor();

                        }
                    }, 5);
                }

            }
        });


        //glow out effect

        glowingOutSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Mirror of glowing in: the effect fades up from a dim start instead of down from
                // full.
                if (isChecked) {
                    // turn off all effects
                    partyRunning = false;
                    policeRunning = false;
                    // turn on working  effect
                    glowInRunning = false;
                    // Unchecking glowing in below runs its off branch, which sets brightness to 2
                    // and clears fadeActive; the setup at 30 ms puts back brightness 0.1 and
                    // fadeActive true.
                    glowOutRunning = true;

                    partyNightSwitch.setChecked(false);
                    studyRoomSwitch.setChecked(false);
                    romanticBedroomSwitch.setChecked(false);
                    streetLightsSwitch.setChecked(false);
                    policeSirenSwitch.setChecked(false);
                    glowingInSwitch.setChecked(false);
                    // Parses the saved color, sets its value to 0.1 and stores that dim version
                    // under lowbrightcolor. Each later pass jumps back to it. Example: a saved
                    // 200100050 dims to about rgb(26, 13, 6).
                    delayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //start this effect
                            glowOutRunning = true;
                            // Like glowing in, this needs a saved nine-digit color; an empty
                            // preference makes substring throw.
                            String color = getPreference("color");
                            //get rgb values from color string
                            String redString = color.substring(0, 3);
                            String greenString = color.substring(3, 6);
                            String blueString = color.substring(6, 9);
                            int red, green, blue;
                            red = Integer.parseInt(redString);
                            green = Integer.parseInt(greenString);
                            blue = Integer.parseInt(blueString);
                            currentColor = Color.rgb(red, green, blue);
                            Color.colorToHSV(currentColor, hsv);
                            // hsv keeps this dim value, which is the starting point the thread
                            // raises from.
                            hsv[2] = 0.1f;
                            currentColor = Color.HSVToColor(hsv);
                            //save current color with glow out settings
                            savePreference("lowbrightcolor", toColorCode(currentColor));

                            //now start glowing out effect
                            sendColor(toColorCode(currentColor));
                            // Matches the value already in hsv, so the thread's first step goes to
                            // about 0.11.
                            brightness = 0.1f;
                            fadeActive = true;
                        }
                    }, 30);

                    // Runs off the UI thread because each step sleeps 100 ms.
                    final Thread thread = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            // Repeats the rise from dim to full for as long as the flag stays set.
                            while (glowOutRunning) {
                                if (!fadeActive) {
                                    glowOutRunning = false;
                                } else {
                                    // Raises the value by 0.01 every 100 ms until it passes 1.0,
                                    // about 90 steps or 9 seconds. Brightness 2, set by the off
                                    // branch, fails this test and ends the loop at once.
                                    while (brightness <= 1.0f) {
                                        brightness += 0.01f;
                                        hsv[2] = brightness;
                                        currentColor = Color.HSVToColor(hsv);

                                        sendColor(toColorCode(currentColor));

                                        try {
                                            Thread.sleep(100);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    try {
                                        Thread.sleep(200);

                                        // Skips the dim send when the switch went off during the
                                        // pause, so the bulb is not dimmed after the restore.
                                        if (glowOutRunning) {
                                            sendColor(getPreference("lowbrightcolor"));
                                        }

                                        // The next pass starts again from the dim value.
                                        brightness = 0.1f;


                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }


                    });

                    // Started at 60 ms, after the 30 ms setup has sent the dim start color and
                    // filled hsv.
                    delayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            thread.start();
                        }
                    }, 60);
                } else {
                    //flags off imediately
                    brightness = 2;
                    // brightness 2 ends the rising loop at its next test; the two flags end the
                    // outer loop.
                    fadeActive = false;
                    glowOutRunning = false;
                    delayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Posts again to master, so the tint and both sends run on the UI
                            // thread, applyCurrentColor first and the extra sendColor after it.
                            master.post(new Runnable() {
                                @Override
                                public void run() {
                                    applyCurrentColor();

                                    sendColor(getPreference("color"));
                                }
                            });

                        }
                    }, 5);

                }
            }
        });


        // Swatch views are looked up after the switch listeners; nothing above uses them.
        colorImage = (ImageView) rootView.findViewById(R.id.color_imageview);
        mustardImage = (ImageView) rootView.findViewById(R.id.color_mustard);
        yellowImage = (ImageView) rootView.findViewById(R.id.color_yellow);
        pinkImage = (ImageView) rootView.findViewById(R.id.color_pink);
        cyanImage = (ImageView) rootView.findViewById(R.id.color_cyan);
        redishImage = (ImageView) rootView.findViewById(R.id.color_redish);
        yellowishImage = (ImageView) rootView.findViewById(R.id.color_yellowish);
        lightPinkImage = (ImageView) rootView.findViewById(R.id.color_lightpink);
        lightPinkishImage = (ImageView) rootView.findViewById(R.id.color_lightpinkish);
        bluishImage = (ImageView) rootView.findViewById(R.id.color_bluish);
        cyanTypeImage = (ImageView) rootView.findViewById(R.id.color_cyantype);
        purpleImage = (ImageView) rootView.findViewById(R.id.color_purple);
        lightGreenImage = (ImageView) rootView.findViewById(R.id.color_lightgreen);
        orangeImage = (ImageView) rootView.findViewById(R.id.color_orange);
        offWhiteImage = (ImageView) rootView.findViewById(R.id.color_offwhite);

        modeRadioGroup = (SegmentedGroup) rootView.findViewById(R.id.radiogroup);
        // The listener is attached before the check below, so the initial check already runs
        // onCheckedChanged: the swatch panel shows and the uncheck posts are queued.
        modeRadioGroup.setOnCheckedChangeListener(this);
        colorLayout = (LinearLayout) rootView.findViewById(R.id.color_layout);
        modesLayout = (RelativeLayout) rootView.findViewById(R.id.modes_layout);
        modeRadioGroup.check(R.id.flat_colors);

        // Preferences and wifiManager are assigned after the listeners are attached; the listeners
        // read them only when the user acts, after onCreateView has returned.
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Taken from the application context, so the WifiManager does not hold a reference to the
        // activity.
        wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        colorImage.setImageResource(R.drawable.roundshape);
        colorImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Bright green rgb(97, 255, 68) has hue about 110.7. Forcing saturation to 1 drops
                // blue to 0 and red to about 40, giving roughly rgb(40, 255, 0) at value 1.
                pickedColor = Color.rgb(97, 255, 68);  // Bright Green

                Color.colorToHSV(pickedColor, hsvv);
                hsvv[1] = 1.0f;

                // Maps the saved brightness text to a value through substring tests in this order.
                // "0.15" matches "0.1" first; "1.0" matches none of 0.1 to 0.9 and falls to "1";
                // an empty or unmatched text keeps the value colorToHSV gave, here 1.
                String brightnessString = getPreference("brightness");
                if (brightnessString.contains("0.1")) {
                    hsvv[2] = 0.1f;
                } else if (brightnessString.contains("0.2")) {
                    hsvv[2] = 0.2f;
                } else if (brightnessString.contains("0.3")) {
                    hsvv[2] = 0.3f;
                } else if (brightnessString.contains("0.4")) {
                    hsvv[2] = 0.4f;
                } else if (brightnessString.contains("0.5")) {
                    hsvv[2] = 0.5f;
                } else if (brightnessString.contains("0.6")) {
                    hsvv[2] = 0.6f;
                } else if (brightnessString.contains("0.7")) {
                    hsvv[2] = 0.7f;
                } else if (brightnessString.contains("0.8")) {
                    hsvv[2] = 0.8f;
                } else if (brightnessString.contains("0.9")) {
                    hsvv[2] = 0.9f;
                } else if (brightnessString.contains("1")) {
                    hsvv[2] = 1.0f;
                }


                // Example: brightness "0.5" turns the saturated green into about rgb(20, 128, 0).
                pickedColor = Color.HSVToColor(hsvv);

                //send the picked color to the bulb, and save it to memory :
                if (getPreference("power").trim().equals("on")) {


                    // Runs only when power is exactly "on" after trimming; sendColor sends unless
                    // power is "off", so an empty power value blocks swatch taps but not effect
                    // sends. Simple mode targets the joined network's bulb; otherwise each flagged
                    // bulb.
                    if (getPreference("selected_mode").equals("simple")) {
                        // The SSID is read fresh on every tap, so changing networks changes which
                        // key and which bulb receive the color.
                        lastSsid = bulbFinder.getConnectedSsid(wifiManager);

                        // With no SSID the tap returns here, which also skips saving "color" and
                        // the icon tint.
                        if (lastSsid == null || lastSsid.equals("")) {
                            return;
                        }else if (lastSsid.startsWith("\"") && lastSsid.endsWith("\"")){
                            // Removes one pair of surrounding double quotes so quoted and plain
                            // forms give the same key: a quoted Home gives the key Homecolor.
                            lastSsid = lastSsid.substring(1, lastSsid.length()-1);
                        }

                        //we have a name:
                        //store it to memory
                        savePreference(lastSsid + "color", toColorCode(pickedColor));

                        // Simple mode ignores the index: sendToBulb then uses the bulb_ip address
                        // and the joined network's password, not bulbList.
                        sendToBulb(toColorCode(pickedColor), 0);
                        // Clears the field so the next tap reads the SSID again.
                        lastSsid = "";

                    } else {
                        // bulbList is refreshed before the loop because the worker thread inside
                        // sendToBulb reads bulbList.get(i) later. selectedBulbs must be no longer
                        // than devices.
                        if (selectedBulbs != null) {
                            //get some info from MainActivity
                            bulbList = mainActivity.devices;

                            for (int i = 0; i < selectedBulbs.length; i++) {
                                // Each flagged bulb gets its own key, bulb name + "color", and its
                                // own send thread.
                                if (selectedBulbs[i] == 1) {
                                    //we found one
                                    //store it to memory
                                    savePreference(bulbList.get(i).getName() + "color", toColorCode(pickedColor));

                                    sendToBulb(toColorCode(pickedColor), i);

                                }
                            }

                        }

                    }

                    //also store it as the current color
                    savePreference("color", toColorCode(pickedColor));

                }

                //update icon color
                master.postDelayed(new Runnable() {
                    // The icon takes the resource color mylimegreen after 10 ms, not pickedColor,
                    // so its shade does not follow the brightness setting. getColor with a Theme
                    // argument exists from API 23; older versions use the one-argument form.
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT < 23) {
                            bulbImage.setColorFilter(getResources().getColor(R.color.mylimegreen));
                        } else {
                            bulbImage.setColorFilter(getResources().getColor(R.color.mylimegreen, null));
                        }
                    }
                }, 10);


            }

        });
// second color
        mustardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // No saturation override here, so only the value changes and every channel scales
                // by the same factor. rgb(255, 110, 28) has value 1, so brightness "0.8" gives
                // about rgb(204, 88, 22).
                pickedColor = Color.rgb(255, 110, 28);  // mustard color

                Color.colorToHSV(pickedColor, hsvv);

                String brightnessString = getPreference("brightness");
                if (brightnessString.contains("0.1")) {
                    hsvv[2] = 0.1f;
                } else if (brightnessString.contains("0.2")) {
                    hsvv[2] = 0.2f;
                } else if (brightnessString.contains("0.3")) {
                    hsvv[2] = 0.3f;
                } else if (brightnessString.contains("0.4")) {
                    hsvv[2] = 0.4f;
                } else if (brightnessString.contains("0.5")) {
                    hsvv[2] = 0.5f;
                } else if (brightnessString.contains("0.6")) {
                    hsvv[2] = 0.6f;
                } else if (brightnessString.contains("0.7")) {
                    hsvv[2] = 0.7f;
                } else if (brightnessString.contains("0.8")) {
                    hsvv[2] = 0.8f;
                } else if (brightnessString.contains("0.9")) {
                    hsvv[2] = 0.9f;
                } else if (brightnessString.contains("1")) {
                    hsvv[2] = 1.0f;
                }


                pickedColor = Color.HSVToColor(hsvv);

                //send the picked color to the bulb, and save it to memory :
                if (getPreference("power").trim().equals("on")) {


                    // Simple mode writes the color under the SSID key; multi-bulb mode writes it
                    // under the name of each selected bulb, so one tap can update several keys.
                    if (getPreference("selected_mode").equals("simple")) {
                        lastSsid = bulbFinder.getConnectedSsid(wifiManager);

                        if (lastSsid == null || lastSsid.equals("")) {
                            return;
                        }else if (lastSsid.startsWith("\"") && lastSsid.endsWith("\"")){
                            lastSsid = lastSsid.substring(1, lastSsid.length()-1);
                        }

                        //we have a name:
                        //store it to memory
                        savePreference(lastSsid + "color", toColorCode(pickedColor));

                        sendToBulb(toColorCode(pickedColor), 0);
                        lastSsid = "";

                    } else {
                        if (selectedBulbs != null) {
                            //get some info from MainActivity
                            bulbList = mainActivity.devices;

                            // selectedBulbs and devices must have matching order; bulbList.get(i)
                            // is both the key source and the send target.
                            for (int i = 0; i < selectedBulbs.length; i++) {
                                if (selectedBulbs[i] == 1) {
                                    //we found one
                                    //store it to memory
                                    savePreference(bulbList.get(i).getName() + "color", toColorCode(pickedColor));

                                    sendToBulb(toColorCode(pickedColor), i);

                                }
                            }

                        }

                    }

                    //also store it as the current color
                    savePreference("color", toColorCode(pickedColor));

                }

                //update icon color
                master.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT < 23) {
                            bulbImage.setColorFilter(getResources().getColor(R.color.mymustard1));
                        } else {
                            bulbImage.setColorFilter(getResources().getColor(R.color.mymustard1, null));
                        }
                    }
                }, 10);


            }

        });
// third Yellow
        yellowImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Saturation stays as it is. Yellow has value 1, so brightness "0.5" gives about
                // rgb(128, 110, 0).
                pickedColor = Color.rgb(255, 220, 0);  // Yellow color

                Color.colorToHSV(pickedColor, hsvv);

                String brightnessString = getPreference("brightness");
                if (brightnessString.contains("0.1")) {
                    hsvv[2] = 0.1f;
                } else if (brightnessString.contains("0.2")) {
                    hsvv[2] = 0.2f;
                } else if (brightnessString.contains("0.3")) {
                    hsvv[2] = 0.3f;
                } else if (brightnessString.contains("0.4")) {
                    hsvv[2] = 0.4f;
                } else if (brightnessString.contains("0.5")) {
                    hsvv[2] = 0.5f;
                } else if (brightnessString.contains("0.6")) {
                    hsvv[2] = 0.6f;
                } else if (brightnessString.contains("0.7")) {
                    hsvv[2] = 0.7f;
                } else if (brightnessString.contains("0.8")) {
                    hsvv[2] = 0.8f;
                } else if (brightnessString.contains("0.9")) {
                    hsvv[2] = 0.9f;
                } else if (brightnessString.contains("1")) {
                    hsvv[2] = 1.0f;
                }


                pickedColor = Color.HSVToColor(hsvv);

                //send the picked color to the bulb, and save it to memory :
                if (getPreference("power").trim().equals("on")) {


                    if (getPreference("selected_mode").equals("simple")) {
                        lastSsid = bulbFinder.getConnectedSsid(wifiManager);

                        // A null or empty SSID means no joined network, so nothing is saved or
                        // sent and the icon keeps its old tint.
                        if (lastSsid == null || lastSsid.equals("")) {
                            return;
                        }else if (lastSsid.startsWith("\"") && lastSsid.endsWith("\"")){
                            lastSsid = lastSsid.substring(1, lastSsid.length()-1);
                        }

                        //we have a name:
                        //store it to memory
                        savePreference(lastSsid + "color", toColorCode(pickedColor));

                        sendToBulb(toColorCode(pickedColor), 0);
                        lastSsid = "";

                    } else {
                        if (selectedBulbs != null) {
                            //get some info from MainActivity
                            bulbList = mainActivity.devices;

                            // The loop saves and sends only; the shared "color" key is written
                            // once, after the loop.
                            for (int i = 0; i < selectedBulbs.length; i++) {
                                if (selectedBulbs[i] == 1) {
                                    //we found one
                                    //store it to memory
                                    savePreference(bulbList.get(i).getName() + "color", toColorCode(pickedColor));

                                    sendToBulb(toColorCode(pickedColor), i);

                                }
                            }

                        }

                    }

                    //also store it as the current color
                    savePreference("color", toColorCode(pickedColor));

                }

                //update icon color
                master.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT < 23) {
                            bulbImage.setColorFilter(getResources().getColor(R.color.myyellow));
                        } else {
                            bulbImage.setColorFilter(getResources().getColor(R.color.myyellow, null));
                        }
                    }
                }, 10);


            }

        });
// Pink
        pinkImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Saturation 1 moves rgb(255, 2, 42), hue about 350.5, to about rgb(255, 0, 40) at
                // value 1. Party step 4 derives its color the same way.
                pickedColor = Color.rgb(255, 2, 42);  // Pink

                Color.colorToHSV(pickedColor, hsvv);
                hsvv[1] = 1.0f;

                String brightnessString = getPreference("brightness");
                if (brightnessString.contains("0.1")) {
                    hsvv[2] = 0.1f;
                } else if (brightnessString.contains("0.2")) {
                    hsvv[2] = 0.2f;
                } else if (brightnessString.contains("0.3")) {
                    hsvv[2] = 0.3f;
                } else if (brightnessString.contains("0.4")) {
                    hsvv[2] = 0.4f;
                } else if (brightnessString.contains("0.5")) {
                    hsvv[2] = 0.5f;
                } else if (brightnessString.contains("0.6")) {
                    hsvv[2] = 0.6f;
                } else if (brightnessString.contains("0.7")) {
                    hsvv[2] = 0.7f;
                } else if (brightnessString.contains("0.8")) {
                    hsvv[2] = 0.8f;
                } else if (brightnessString.contains("0.9")) {
                    hsvv[2] = 0.9f;
                } else if (brightnessString.contains("1")) {
                    hsvv[2] = 1.0f;
                }


                pickedColor = Color.HSVToColor(hsvv);

                //send the picked color to the bulb, and save it to memory :
                if (getPreference("power").trim().equals("on")) {


                    if (getPreference("selected_mode").equals("simple")) {
                        lastSsid = bulbFinder.getConnectedSsid(wifiManager);

                        if (lastSsid == null || lastSsid.equals("")) {
                            return;
                        }else if (lastSsid.startsWith("\"") && lastSsid.endsWith("\"")){
                            lastSsid = lastSsid.substring(1, lastSsid.length()-1);
                        }

                        //we have a name:
                        //store it to memory
                        savePreference(lastSsid + "color", toColorCode(pickedColor));

                        // The code is computed by toColorCode on this click's pickedColor, so the
                        // saved key and the sent payload carry the same digits.
                        sendToBulb(toColorCode(pickedColor), 0);
                        lastSsid = "";

                    } else {
                        if (selectedBulbs != null) {
                            //get some info from MainActivity
                            bulbList = mainActivity.devices;

                            for (int i = 0; i < selectedBulbs.length; i++) {
                                if (selectedBulbs[i] == 1) {
                                    //we found one
                                    //store it to memory
                                    savePreference(bulbList.get(i).getName() + "color", toColorCode(pickedColor));

                                    sendToBulb(toColorCode(pickedColor), i);

                                }
                            }

                        }

                    }

                    //also store it as the current color
                    savePreference("color", toColorCode(pickedColor));

                }

                //update icon color
                master.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT < 23) {
                            bulbImage.setColorFilter(getResources().getColor(R.color.mypink));
                        } else {
                            bulbImage.setColorFilter(getResources().getColor(R.color.mypink, null));
                        }
                    }
                }, 10);


            }

        });

        // Cyan
        cyanImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // rgb(41, 200, 100) has value about 0.78 and hue about 142. Full saturation zeroes
                // red; with no brightness saved the value stays 0.78, giving about rgb(0, 200,
                // 74).
                pickedColor = Color.rgb(41, 200, 100);  // Cyan color

                Color.colorToHSV(pickedColor, hsvv);
                // Setting saturation to 1 always leaves the smallest channel at 0, whatever the
                // brightness.
                hsvv[1] = 1.0f;

                String brightnessString = getPreference("brightness");
                if (brightnessString.contains("0.1")) {
                    hsvv[2] = 0.1f;
                } else if (brightnessString.contains("0.2")) {
                    hsvv[2] = 0.2f;
                } else if (brightnessString.contains("0.3")) {
                    hsvv[2] = 0.3f;
                } else if (brightnessString.contains("0.4")) {
                    hsvv[2] = 0.4f;
                } else if (brightnessString.contains("0.5")) {
                    hsvv[2] = 0.5f;
                } else if (brightnessString.contains("0.6")) {
                    hsvv[2] = 0.6f;
                } else if (brightnessString.contains("0.7")) {
                    hsvv[2] = 0.7f;
                } else if (brightnessString.contains("0.8")) {
                    hsvv[2] = 0.8f;
                } else if (brightnessString.contains("0.9")) {
                    hsvv[2] = 0.9f;
                } else if (brightnessString.contains("1")) {
                    hsvv[2] = 1.0f;
                }

                pickedColor = Color.HSVToColor(hsvv);

                //send the picked color to the bulb, and save it to memory :
                if (getPreference("power").trim().equals("on")) {


                    // In simple mode the preference key depends on the SSID, so the same swatch
                    // can be remembered differently on different networks.
                    if (getPreference("selected_mode").equals("simple")) {
                        lastSsid = bulbFinder.getConnectedSsid(wifiManager);

                        if (lastSsid == null || lastSsid.equals("")) {
                            return;
                        }else if (lastSsid.startsWith("\"") && lastSsid.endsWith("\"")){
                            lastSsid = lastSsid.substring(1, lastSsid.length()-1);
                        }

                        //we have a name:
                        //store it to memory
                        savePreference(lastSsid + "color", toColorCode(pickedColor));

                        sendToBulb(toColorCode(pickedColor), 0);
                        lastSsid = "";

                    } else {
                        if (selectedBulbs != null) {
                            //get some info from MainActivity
                            bulbList = mainActivity.devices;

                            for (int i = 0; i < selectedBulbs.length; i++) {
                                if (selectedBulbs[i] == 1) {
                                    //we found one
                                    //store it to memory
                                    savePreference(bulbList.get(i).getName() + "color", toColorCode(pickedColor));

                                    sendToBulb(toColorCode(pickedColor), i);
                                }
                            }

                        }

                    }

                    //also store it as the current color
                    savePreference("color", toColorCode(pickedColor));

                }

                //update icon color
                master.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT < 23) {
                            bulbImage.setColorFilter(getResources().getColor(R.color.mycyan));
                        } else {
                            bulbImage.setColorFilter(getResources().getColor(R.color.mycyan, null));
                        }
                    }
                }, 10);


            }

        });


// Redish
        redishImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Same base color as party step 5. Full saturation gives about rgb(175, 33, 0) at
                // the color's own value 0.69; brightness "1" lifts it to about rgb(255, 48, 0).
                pickedColor = Color.rgb(175, 69, 44);  // Redish color

                Color.colorToHSV(pickedColor, hsvv);
                hsvv[1] = 1.0f;

                String brightnessString = getPreference("brightness");
                if (brightnessString.contains("0.1")) {
                    hsvv[2] = 0.1f;
                } else if (brightnessString.contains("0.2")) {
                    hsvv[2] = 0.2f;
                } else if (brightnessString.contains("0.3")) {
                    hsvv[2] = 0.3f;
                } else if (brightnessString.contains("0.4")) {
                    hsvv[2] = 0.4f;
                } else if (brightnessString.contains("0.5")) {
                    hsvv[2] = 0.5f;
                } else if (brightnessString.contains("0.6")) {
                    hsvv[2] = 0.6f;
                } else if (brightnessString.contains("0.7")) {
                    hsvv[2] = 0.7f;
                } else if (brightnessString.contains("0.8")) {
                    hsvv[2] = 0.8f;
                } else if (brightnessString.contains("0.9")) {
                    hsvv[2] = 0.9f;
                } else if (brightnessString.contains("1")) {
                    hsvv[2] = 1.0f;
                }

                pickedColor = Color.HSVToColor(hsvv);

                //send the picked color to the bulb, and save it to memory :
                if (getPreference("power").trim().equals("on")) {


                    if (getPreference("selected_mode").equals("simple")) {
                        lastSsid = bulbFinder.getConnectedSsid(wifiManager);

                        if (lastSsid == null || lastSsid.equals("")) {
                            return;
                        }else if (lastSsid.startsWith("\"") && lastSsid.endsWith("\"")){
                            lastSsid = lastSsid.substring(1, lastSsid.length()-1);
                        }

                        //we have a name:
                        //store it to memory
                        savePreference(lastSsid + "color", toColorCode(pickedColor));

                        sendToBulb(toColorCode(pickedColor), 0);
                        lastSsid = "";

                    } else {
                        // With selectedBulbs null, the tap still saves "color" below but sends
                        // nothing.
                        if (selectedBulbs != null) {
                            //get some info from MainActivity
                            bulbList = mainActivity.devices;

                            for (int i = 0; i < selectedBulbs.length; i++) {
                                if (selectedBulbs[i] == 1) {
                                    //we found one
                                    //store it to memory
                                    savePreference(bulbList.get(i).getName() + "color", toColorCode(pickedColor));

                                    sendToBulb(toColorCode(pickedColor), i);
                                }
                            }

                        }

                    }

                    //also store it as the current color
                    savePreference("color", toColorCode(pickedColor));

                }

                //update icon color
                master.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT < 23) {
                            bulbImage.setColorFilter(getResources().getColor(R.color.myredish));
                        } else {
                            bulbImage.setColorFilter(getResources().getColor(R.color.myredish, null));
                        }
                    }
                }, 10);


            }

        });

// Cyan type
        cyanTypeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // rgb(49, 255, 152) sits at hue 150, halfway between green and cyan. Saturation 1
                // drops red to 0, giving about rgb(0, 255, 128) at value 1.
                pickedColor = Color.rgb(49, 255, 152);  // Cyan Type color

                Color.colorToHSV(pickedColor, hsvv);
                hsvv[1] = hsvv[1] + hsvv[1] * hsvv[1];
                hsvv[1] = 1.0f;

                String brightnessString = getPreference("brightness");
                if (brightnessString.contains("0.1")) {
                    hsvv[2] = 0.1f;
                } else if (brightnessString.contains("0.2")) {
                    hsvv[2] = 0.2f;
                } else if (brightnessString.contains("0.3")) {
                    hsvv[2] = 0.3f;
                } else if (brightnessString.contains("0.4")) {
                    hsvv[2] = 0.4f;
                } else if (brightnessString.contains("0.5")) {
                    hsvv[2] = 0.5f;
                } else if (brightnessString.contains("0.6")) {
                    hsvv[2] = 0.6f;
                } else if (brightnessString.contains("0.7")) {
                    hsvv[2] = 0.7f;
                } else if (brightnessString.contains("0.8")) {
                    hsvv[2] = 0.8f;
                } else if (brightnessString.contains("0.9")) {
                    hsvv[2] = 0.9f;
                } else if (brightnessString.contains("1")) {
                    hsvv[2] = 1.0f;
                }

                pickedColor = Color.HSVToColor(hsvv);

                //send the picked color to the bulb, and save it to memory :
                if (getPreference("power").trim().equals("on")) {


                    // The mode text is compared exactly; any value other than "simple", including
                    // an empty one, selects the multi-bulb branch.
                    if (getPreference("selected_mode").equals("simple")) {
                        lastSsid = bulbFinder.getConnectedSsid(wifiManager);

                        if (lastSsid == null || lastSsid.equals("")) {
                            return;
                        }else if (lastSsid.startsWith("\"") && lastSsid.endsWith("\"")){
                            lastSsid = lastSsid.substring(1, lastSsid.length()-1);
                        }

                        //we have a name:
                        //store it to memory
                        savePreference(lastSsid + "color", toColorCode(pickedColor));

                        sendToBulb(toColorCode(pickedColor), 0);
                        lastSsid = "";

                    } else {
                        if (selectedBulbs != null) {
                            //get some info from MainActivity
                            bulbList = mainActivity.devices;

                            for (int i = 0; i < selectedBulbs.length; i++) {
                                if (selectedBulbs[i] == 1) {
                                    //we found one
                                    //store it to memory
                                    savePreference(bulbList.get(i).getName() + "color", toColorCode(pickedColor));

                                    sendToBulb(toColorCode(pickedColor), i);
                                }
                            }

                        }

                    }

                    //also store it as the current color
                    savePreference("color", toColorCode(pickedColor));

                }

                //update icon color
                master.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT < 23) {
                            bulbImage.setColorFilter(getResources().getColor(R.color.mycyantype));
                        } else {
                            bulbImage.setColorFilter(getResources().getColor(R.color.mycyantype, null));
                        }
                    }
                }, 10);


            }

        });


// light pink ish
        lightPinkishImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // rgb(204, 84, 183) has hue about 310.5. With saturation 1 green goes to 0, and at
                // value 1 the result is about rgb(255, 0, 210).
                pickedColor = Color.rgb(204, 84, 183);  // Light Pinkish color

                Color.colorToHSV(pickedColor, hsvv);
                hsvv[1] = hsvv[1] + hsvv[1] * hsvv[1];
                hsvv[1] = 1.0f;

                String brightnessString = getPreference("brightness");
                if (brightnessString.contains("0.1")) {
                    hsvv[2] = 0.1f;
                } else if (brightnessString.contains("0.2")) {
                    hsvv[2] = 0.2f;
                } else if (brightnessString.contains("0.3")) {
                    hsvv[2] = 0.3f;
                } else if (brightnessString.contains("0.4")) {
                    hsvv[2] = 0.4f;
                } else if (brightnessString.contains("0.5")) {
                    hsvv[2] = 0.5f;
                } else if (brightnessString.contains("0.6")) {
                    hsvv[2] = 0.6f;
                } else if (brightnessString.contains("0.7")) {
                    hsvv[2] = 0.7f;
                } else if (brightnessString.contains("0.8")) {
                    hsvv[2] = 0.8f;
                } else if (brightnessString.contains("0.9")) {
                    hsvv[2] = 0.9f;
                } else if (brightnessString.contains("1")) {
                    hsvv[2] = 1.0f;
                }

                pickedColor = Color.HSVToColor(hsvv);

                //send the picked color to the bulb, and save it to memory :
                if (getPreference("power").trim().equals("on")) {


                    if (getPreference("selected_mode").equals("simple")) {
                        lastSsid = bulbFinder.getConnectedSsid(wifiManager);

                        if (lastSsid == null || lastSsid.equals("")) {
                            return;
                        }else if (lastSsid.startsWith("\"") && lastSsid.endsWith("\"")){
                            lastSsid = lastSsid.substring(1, lastSsid.length()-1);
                        }

                        //we have a name:
                        //store it to memory
                        savePreference(lastSsid + "color", toColorCode(pickedColor));

                        sendToBulb(toColorCode(pickedColor), 0);
                        lastSsid = "";

                    } else {
                        // Each selected bulb is sent to on its own thread, so these sends can
                        // overlap.
                        if (selectedBulbs != null) {
                            //get some info from MainActivity
                            bulbList = mainActivity.devices;

                            for (int i = 0; i < selectedBulbs.length; i++) {
                                if (selectedBulbs[i] == 1) {
                                    //we found one
                                    //store it to memory
                                    savePreference(bulbList.get(i).getName() + "color", toColorCode(pickedColor));

                                    sendToBulb(toColorCode(pickedColor), i);
                                }
                            }

                        }

                    }

                    //also store it as the current color
                    savePreference("color", toColorCode(pickedColor));

                }

                //update icon color
                master.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT < 23) {
                            bulbImage.setColorFilter(getResources().getColor(R.color.mylightpinkish));
                        } else {
                            bulbImage.setColorFilter(getResources().getColor(R.color.mylightpinkish, null));
                        }
                    }
                }, 10);


            }

        });

// yellow ish
        yellowishImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Same base as street lights and party step 6: saturation 1 gives about rgb(216,
                // 143, 0) at the color's own value 0.85, or about rgb(255, 168, 0) at brightness
                // "1".
                pickedColor = Color.rgb(216, 166, 69);  // Yellowish color

                Color.colorToHSV(pickedColor, hsvv);
                hsvv[1] = hsvv[1] + hsvv[1] * hsvv[1];
                hsvv[1] = 1.0f;

                String brightnessString = getPreference("brightness");
                if (brightnessString.contains("0.1")) {
                    hsvv[2] = 0.1f;
                } else if (brightnessString.contains("0.2")) {
                    hsvv[2] = 0.2f;
                } else if (brightnessString.contains("0.3")) {
                    hsvv[2] = 0.3f;
                } else if (brightnessString.contains("0.4")) {
                    hsvv[2] = 0.4f;
                } else if (brightnessString.contains("0.5")) {
                    hsvv[2] = 0.5f;
                } else if (brightnessString.contains("0.6")) {
                    hsvv[2] = 0.6f;
                } else if (brightnessString.contains("0.7")) {
                    hsvv[2] = 0.7f;
                } else if (brightnessString.contains("0.8")) {
                    hsvv[2] = 0.8f;
                } else if (brightnessString.contains("0.9")) {
                    hsvv[2] = 0.9f;
                } else if (brightnessString.contains("1")) {
                    hsvv[2] = 1.0f;
                }

                pickedColor = Color.HSVToColor(hsvv);

                //send the picked color to the bulb, and save it to memory :
                if (getPreference("power").trim().equals("on")) {


                    // The power test just above this is done once per tap, and sendToBulb tests
                    // power again before it sends.
                    if (getPreference("selected_mode").equals("simple")) {
                        lastSsid = bulbFinder.getConnectedSsid(wifiManager);

                        if (lastSsid == null || lastSsid.equals("")) {
                            return;
                        }else if (lastSsid.startsWith("\"") && lastSsid.endsWith("\"")){
                            lastSsid = lastSsid.substring(1, lastSsid.length()-1);
                        }

                        //we have a name:
                        //store it to memory
                        savePreference(lastSsid + "color", toColorCode(pickedColor));

                        sendToBulb(toColorCode(pickedColor), 0);
                        lastSsid = "";

                    } else {
                        if (selectedBulbs != null) {
                            //get some info from MainActivity
                            bulbList = mainActivity.devices;

                            for (int i = 0; i < selectedBulbs.length; i++) {
                                if (selectedBulbs[i] == 1) {
                                    //we found one
                                    //store it to memory
                                    savePreference(bulbList.get(i).getName() + "color", toColorCode(pickedColor));

                                    sendToBulb(toColorCode(pickedColor), i);
                                }
                            }

                        }

                    }

                    //also store it as the current color
                    savePreference("color", toColorCode(pickedColor));

                }

                //update icon color
                master.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT < 23) {
                            bulbImage.setColorFilter(getResources().getColor(R.color.myyellowish));
                        } else {
                            bulbImage.setColorFilter(getResources().getColor(R.color.myyellowish, null));
                        }
                    }
                }, 10);


            }

        });

// blue ish
        bluishImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // rgb(39, 146, 181) has hue about 194.8. Saturation 1 zeroes red, giving about
                // rgb(0, 136, 181) at its own value or about rgb(0, 192, 255) at brightness "1".
                pickedColor = Color.rgb(39, 146, 181);  // Blueish color

                Color.colorToHSV(pickedColor, hsvv);
                hsvv[1] = 1.0f;

                String brightnessString = getPreference("brightness");
                if (brightnessString.contains("0.1")) {
                    hsvv[2] = 0.1f;
                } else if (brightnessString.contains("0.2")) {
                    hsvv[2] = 0.2f;
                } else if (brightnessString.contains("0.3")) {
                    hsvv[2] = 0.3f;
                } else if (brightnessString.contains("0.4")) {
                    hsvv[2] = 0.4f;
                } else if (brightnessString.contains("0.5")) {
                    hsvv[2] = 0.5f;
                } else if (brightnessString.contains("0.6")) {
                    hsvv[2] = 0.6f;
                } else if (brightnessString.contains("0.7")) {
                    hsvv[2] = 0.7f;
                } else if (brightnessString.contains("0.8")) {
                    hsvv[2] = 0.8f;
                } else if (brightnessString.contains("0.9")) {
                    hsvv[2] = 0.9f;
                } else if (brightnessString.contains("1")) {
                    hsvv[2] = 1.0f;
                }

                pickedColor = Color.HSVToColor(hsvv);

                //send the picked color to the bulb, and save it to memory :
                if (getPreference("power").trim().equals("on")) {


                    if (getPreference("selected_mode").equals("simple")) {
                        lastSsid = bulbFinder.getConnectedSsid(wifiManager);

                        if (lastSsid == null || lastSsid.equals("")) {
                            return;
                        }else if (lastSsid.startsWith("\"") && lastSsid.endsWith("\"")){
                            lastSsid = lastSsid.substring(1, lastSsid.length()-1);
                        }

                        //we have a name:
                        //store it to memory
                        savePreference(lastSsid + "color", toColorCode(pickedColor));

                        sendToBulb(toColorCode(pickedColor), 0);
                        lastSsid = "";

                    } else {
                        if (selectedBulbs != null) {
                            //get some info from MainActivity
                            bulbList = mainActivity.devices;

                            for (int i = 0; i < selectedBulbs.length; i++) {
                                if (selectedBulbs[i] == 1) {
                                    //we found one
                                    //store it to memory
                                    savePreference(bulbList.get(i).getName() + "color", toColorCode(pickedColor));

                                    sendToBulb(toColorCode(pickedColor), i);
                                }
                            }

                        }

                    }

                    //also store it as the current color
                    savePreference("color", toColorCode(pickedColor));

                }

                //update icon color
                master.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT < 23) {
                            bulbImage.setColorFilter(getResources().getColor(R.color.mybluish));
                        } else {
                            bulbImage.setColorFilter(getResources().getColor(R.color.mybluish, null));
                        }
                    }
                }, 10);


            }

        });
    // Pink light
        lightPinkImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Saturation stays as it is and value is 1, so brightness "0.3" gives about
                // rgb(77, 46, 23).
                pickedColor = Color.rgb(255, 154, 76);  // Pink light

                Color.colorToHSV(pickedColor, hsvv);

                String brightnessString = getPreference("brightness");
                if (brightnessString.contains("0.1")) {
                    hsvv[2] = 0.1f;
                } else if (brightnessString.contains("0.2")) {
                    hsvv[2] = 0.2f;
                } else if (brightnessString.contains("0.3")) {
                    hsvv[2] = 0.3f;
                } else if (brightnessString.contains("0.4")) {
                    hsvv[2] = 0.4f;
                } else if (brightnessString.contains("0.5")) {
                    hsvv[2] = 0.5f;
                } else if (brightnessString.contains("0.6")) {
                    hsvv[2] = 0.6f;
                } else if (brightnessString.contains("0.7")) {
                    hsvv[2] = 0.7f;
                } else if (brightnessString.contains("0.8")) {
                    hsvv[2] = 0.8f;
                } else if (brightnessString.contains("0.9")) {
                    hsvv[2] = 0.9f;
                } else if (brightnessString.contains("1")) {
                    hsvv[2] = 1.0f;
                }

                pickedColor = Color.HSVToColor(hsvv);

                //send the picked color to the bulb, and save it to memory :
                if (getPreference("power").trim().equals("on")) {


                    // Simple mode depends on the joined network; multi-bulb mode depends on
                    // selectedBulbs as set by the host.
                    if (getPreference("selected_mode").equals("simple")) {
                        lastSsid = bulbFinder.getConnectedSsid(wifiManager);

                        if (lastSsid == null || lastSsid.equals("")) {
                            return;
                        }else if (lastSsid.startsWith("\"") && lastSsid.endsWith("\"")){
                            lastSsid = lastSsid.substring(1, lastSsid.length()-1);
                        }

                        //we have a name:
                        //store it to memory
                        savePreference(lastSsid + "color", toColorCode(pickedColor));

                        sendToBulb(toColorCode(pickedColor), 0);
                        lastSsid = "";

                    } else {
                        if (selectedBulbs != null) {
                            //get some info from MainActivity
                            bulbList = mainActivity.devices;

                            for (int i = 0; i < selectedBulbs.length; i++) {
                                if (selectedBulbs[i] == 1) {
                                    //we found one
                                    //store it to memory
                                    savePreference(bulbList.get(i).getName() + "color", toColorCode(pickedColor));

                                    sendToBulb(toColorCode(pickedColor), i);
                                }
                            }

                        }

                    }

                    //also store it as the current color
                    savePreference("color", toColorCode(pickedColor));

                }

                //update icon color
                master.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT < 23) {
                            bulbImage.setColorFilter(getResources().getColor(R.color.mylightpink));
                        } else {
                            bulbImage.setColorFilter(getResources().getColor(R.color.mylightpink, null));
                        }
                    }
                }, 10);


            }

        });
    // purple
        purpleImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // rgb(152, 49, 255) has hue 270. Saturation 1 zeroes green, giving about rgb(128,
                // 0, 255) at value 1.
                pickedColor = Color.rgb(152, 49, 255);  // purple color

                Color.colorToHSV(pickedColor, hsvv);
                hsvv[1] = 1.0f;

                String brightnessString = getPreference("brightness");
                if (brightnessString.contains("0.1")) {
                    hsvv[2] = 0.1f;
                } else if (brightnessString.contains("0.2")) {
                    hsvv[2] = 0.2f;
                } else if (brightnessString.contains("0.3")) {
                    hsvv[2] = 0.3f;
                } else if (brightnessString.contains("0.4")) {
                    hsvv[2] = 0.4f;
                } else if (brightnessString.contains("0.5")) {
                    hsvv[2] = 0.5f;
                } else if (brightnessString.contains("0.6")) {
                    hsvv[2] = 0.6f;
                } else if (brightnessString.contains("0.7")) {
                    hsvv[2] = 0.7f;
                } else if (brightnessString.contains("0.8")) {
                    hsvv[2] = 0.8f;
                } else if (brightnessString.contains("0.9")) {
                    hsvv[2] = 0.9f;
                } else if (brightnessString.contains("1")) {
                    hsvv[2] = 1.0f;
                }

                pickedColor = Color.HSVToColor(hsvv);

                //send the picked color to the bulb, and save it to memory :
                if (getPreference("power").trim().equals("on")) {


                    if (getPreference("selected_mode").equals("simple")) {
                        lastSsid = bulbFinder.getConnectedSsid(wifiManager);

                        if (lastSsid == null || lastSsid.equals("")) {
                            return;
                        }else if (lastSsid.startsWith("\"") && lastSsid.endsWith("\"")){
                            lastSsid = lastSsid.substring(1, lastSsid.length()-1);
                        }

                        //we have a name:
                        //store it to memory
                        savePreference(lastSsid + "color", toColorCode(pickedColor));

                        sendToBulb(toColorCode(pickedColor), 0);
                        lastSsid = "";

                    } else {
                        if (selectedBulbs != null) {
                            //get some info from MainActivity
                            bulbList = mainActivity.devices;

                            for (int i = 0; i < selectedBulbs.length; i++) {
                                if (selectedBulbs[i] == 1) {
                                    //we found one
                                    //store it to memory
                                    savePreference(bulbList.get(i).getName() + "color", toColorCode(pickedColor));

                                    sendToBulb(toColorCode(pickedColor), i);
                                }
                            }

                        }

                    }

                    //also store it as the current color
                    savePreference("color", toColorCode(pickedColor));

                }

                //update icon color
                master.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT < 23) {
                            bulbImage.setColorFilter(getResources().getColor(R.color.mypurple));
                        } else {
                            bulbImage.setColorFilter(getResources().getColor(R.color.mypurple, null));
                        }
                    }
                }, 10);


            }

        });

//light green
        lightGreenImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Saturation stays as it is and value is 1, so brightness "0.4" gives about
                // rgb(43, 102, 0).
                pickedColor = Color.rgb(107, 255, 1);  // Light green color

                Color.colorToHSV(pickedColor, hsvv);

                String brightnessString = getPreference("brightness");
                if (brightnessString.contains("0.1")) {
                    hsvv[2] = 0.1f;
                } else if (brightnessString.contains("0.2")) {
                    hsvv[2] = 0.2f;
                } else if (brightnessString.contains("0.3")) {
                    hsvv[2] = 0.3f;
                } else if (brightnessString.contains("0.4")) {
                    hsvv[2] = 0.4f;
                } else if (brightnessString.contains("0.5")) {
                    hsvv[2] = 0.5f;
                } else if (brightnessString.contains("0.6")) {
                    hsvv[2] = 0.6f;
                } else if (brightnessString.contains("0.7")) {
                    hsvv[2] = 0.7f;
                } else if (brightnessString.contains("0.8")) {
                    hsvv[2] = 0.8f;
                } else if (brightnessString.contains("0.9")) {
                    hsvv[2] = 0.9f;
                } else if (brightnessString.contains("1")) {
                    hsvv[2] = 1.0f;
                }

                pickedColor = Color.HSVToColor(hsvv);

                //send the picked color to the bulb, and save it to memory :
                if (getPreference("power").trim().equals("on")) {


                    if (getPreference("selected_mode").equals("simple")) {
                        lastSsid = bulbFinder.getConnectedSsid(wifiManager);

                        if (lastSsid == null || lastSsid.equals("")) {
                            return;
                        }else if (lastSsid.startsWith("\"") && lastSsid.endsWith("\"")){
                            lastSsid = lastSsid.substring(1, lastSsid.length()-1);
                        }

                        //we have a name:
                        //store it to memory
                        savePreference(lastSsid + "color", toColorCode(pickedColor));

                        sendToBulb(toColorCode(pickedColor), 0);
                        lastSsid = "";

                    } else {
                        if (selectedBulbs != null) {
                            //get some info from MainActivity
                            bulbList = mainActivity.devices;

                            for (int i = 0; i < selectedBulbs.length; i++) {
                                if (selectedBulbs[i] == 1) {
                                    //we found one
                                    //store it to memory
                                    savePreference(bulbList.get(i).getName() + "color", toColorCode(pickedColor));

                                    sendToBulb(toColorCode(pickedColor), i);
                                }
                            }

                        }

                    }

                    //also store it as the current color
                    savePreference("color", toColorCode(pickedColor));

                }


                // This swatch also calls sendColor after the per-bulb sends, so the target bulbs
                // receive the color twice; when power is not "on", sendColor may still send it.
                sendColor(toColorCode(pickedColor));

                //update icon color
                master.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT < 23) {
                            bulbImage.setColorFilter(getResources().getColor(R.color.mylightgreen));
                        } else {
                            bulbImage.setColorFilter(getResources().getColor(R.color.mylightgreen, null));
                        }
                    }
                }, 10);


            }

        });

//orange
        orangeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Saturation stays as it is and value is 1, so brightness "0.6" gives about
                // rgb(153, 83, 4).
                pickedColor = Color.rgb(255, 138, 6);  // Orange color

                Color.colorToHSV(pickedColor, hsvv);

                String brightnessString = getPreference("brightness");
                if (brightnessString.contains("0.1")) {
                    hsvv[2] = 0.1f;
                } else if (brightnessString.contains("0.2")) {
                    hsvv[2] = 0.2f;
                } else if (brightnessString.contains("0.3")) {
                    hsvv[2] = 0.3f;
                } else if (brightnessString.contains("0.4")) {
                    hsvv[2] = 0.4f;
                } else if (brightnessString.contains("0.5")) {
                    hsvv[2] = 0.5f;
                } else if (brightnessString.contains("0.6")) {
                    hsvv[2] = 0.6f;
                } else if (brightnessString.contains("0.7")) {
                    hsvv[2] = 0.7f;
                } else if (brightnessString.contains("0.8")) {
                    hsvv[2] = 0.8f;
                } else if (brightnessString.contains("0.9")) {
                    hsvv[2] = 0.9f;
                } else if (brightnessString.contains("1")) {
                    hsvv[2] = 1.0f;
                }

                pickedColor = Color.HSVToColor(hsvv);

                //send the picked color to the bulb, and save it to memory :
                if (getPreference("power").trim().equals("on")) {


                    if (getPreference("selected_mode").equals("simple")) {
                        lastSsid = bulbFinder.getConnectedSsid(wifiManager);

                        if (lastSsid == null || lastSsid.equals("")) {
                            return;
                        }else if (lastSsid.startsWith("\"") && lastSsid.endsWith("\"")){
                            lastSsid = lastSsid.substring(1, lastSsid.length()-1);
                        }

                        //we have a name:
                        //store it to memory
                        savePreference(lastSsid + "color", toColorCode(pickedColor));

                        sendToBulb(toColorCode(pickedColor), 0);
                        lastSsid = "";

                    } else {
                        if (selectedBulbs != null) {
                            //get some info from MainActivity
                            bulbList = mainActivity.devices;

                            for (int i = 0; i < selectedBulbs.length; i++) {
                                if (selectedBulbs[i] == 1) {
                                    //we found one
                                    //store it to memory
                                    savePreference(bulbList.get(i).getName() + "color", toColorCode(pickedColor));

                                    sendToBulb(toColorCode(pickedColor), i);
                                }
                            }

                        }

                    }

                    //also store it as the current color
                    savePreference("color", toColorCode(pickedColor));

                }

                //update icon color
                master.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT < 23) {
                            bulbImage.setColorFilter(getResources().getColor(R.color.myorange));
                        } else {
                            bulbImage.setColorFilter(getResources().getColor(R.color.myorange, null));
                        }
                    }
                }, 10);


            }

        });

        //off white
        offWhiteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Saturation stays as it is and value is 1, so brightness "0.9" gives about
                // rgb(202, 230, 40).
                pickedColor = Color.rgb(225, 255, 44);  // Off white color

                Color.colorToHSV(pickedColor, hsvv);

                String brightnessString = getPreference("brightness");
                if (brightnessString.contains("0.1")) {
                    hsvv[2] = 0.1f;
                } else if (brightnessString.contains("0.2")) {
                    hsvv[2] = 0.2f;
                } else if (brightnessString.contains("0.3")) {
                    hsvv[2] = 0.3f;
                } else if (brightnessString.contains("0.4")) {
                    hsvv[2] = 0.4f;
                } else if (brightnessString.contains("0.5")) {
                    hsvv[2] = 0.5f;
                } else if (brightnessString.contains("0.6")) {
                    hsvv[2] = 0.6f;
                } else if (brightnessString.contains("0.7")) {
                    hsvv[2] = 0.7f;
                } else if (brightnessString.contains("0.8")) {
                    hsvv[2] = 0.8f;
                } else if (brightnessString.contains("0.9")) {
                    hsvv[2] = 0.9f;
                } else if (brightnessString.contains("1")) {
                    hsvv[2] = 1.0f;
                }

                pickedColor = Color.HSVToColor(hsvv);

                //send the picked color to the bulb, and save it to memory :
                if (getPreference("power").trim().equals("on")) {


                    // Same save-and-send path as the other swatches: per-target key first, then
                    // the shared "color" key.
                    if (getPreference("selected_mode").equals("simple")) {
                        lastSsid = bulbFinder.getConnectedSsid(wifiManager);

                        if (lastSsid == null || lastSsid.equals("")) {
                            return;
                        }else if (lastSsid.startsWith("\"") && lastSsid.endsWith("\"")){
                            lastSsid = lastSsid.substring(1, lastSsid.length()-1);
                        }

                        //we have a name:
                        //store it to memory
                        savePreference(lastSsid + "color", toColorCode(pickedColor));

                        sendToBulb(toColorCode(pickedColor), 0);
                        lastSsid = "";

                    } else {
                        if (selectedBulbs != null) {
                            //get some info from MainActivity
                            bulbList = mainActivity.devices;

                            for (int i = 0; i < selectedBulbs.length; i++) {
                                if (selectedBulbs[i] == 1) {
                                    //we found one
                                    //store it to memory
                                    savePreference(bulbList.get(i).getName() + "color", toColorCode(pickedColor));

                                    sendToBulb(toColorCode(pickedColor), i);
                                }
                            }

                        }

                    }

                    //also store it as the current color
                    savePreference("color", toColorCode(pickedColor));

                }


                //update icon color
                master.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT < 23) {
                            bulbImage.setColorFilter(getResources().getColor(R.color.myoffwhite));
                        } else {
                            bulbImage.setColorFilter(getResources().getColor(R.color.myoffwhite, null));
                        }
                    }
                }, 10);


            }

        });


        return rootView;
    }



    /* =====================================================
    METHODS
     *  =======================================================*/



    //apply the current color by restoring settings saved in preferences
    public void applyCurrentColor() {
        // Needs a nine-digit code in "color". Sends it and tints the icon with the same color, so
        // bulb and icon agree after a mode ends. Touches bulbImage, so it must run on the UI
        // thread.
        String colorCode = getPreference("color"); //get saved color

        // The send goes out on sendColor's worker thread, so parsing and tinting below do not wait
        // for the network.
        sendColor(colorCode);  //send it to bulb

        // The first two fields are fixed at three digits; substring(6) takes the rest of the text
        // as blue. A text shorter than nine characters throws here.
        String redstring = colorCode.substring(0, 3);
        String greenstring = colorCode.substring(3, 6);
        String bluestring = colorCode.substring(6);
        // parseInt accepts leading zeros, so "045" gives 45 and "000" gives 0.
        int red = Integer.parseInt(redstring);
        int green = Integer.parseInt(greenstring);
        int blue = Integer.parseInt(bluestring);

        if (red > 0 && red < 100) {
            redstring.replaceFirst("^0+(?!$)", "");
            red = Integer.parseInt(redstring);
        } else if (red == 0) {
            red = 0;
        }

        if (green > 0 && green < 100) {
            greenstring.replaceFirst("^0+(?!$)", "");
            green = Integer.parseInt(greenstring);
        } else if (green == 0) {
            green = 0;
        }

        if (blue > 0 && blue < 100) {
            bluestring.replaceFirst("^0+(?!$)", "");
            blue = Integer.parseInt(bluestring);
        } else if (blue == 0) {
            blue = 0;
        }

        // Example: 200100050 gives rgb(200, 100, 50) as the tint.
        int finalColor = Color.rgb(red, green, blue);
        bulbImage.setColorFilter(finalColor);


    }



    //sends a given color value to one bulb
    public void sendToBulb(final String color, final int index) {
        // Sends one code to one target on a new thread and returns at once. Nothing is sent when
        // power is "off"; any other value, even empty, lets the send through.
        if (!getPreference("power").trim().equals("off")) {
            final String fulldata;
            String cmd = "dd";
            // Payload example: color 255128000 becomes "dd255128000", followed by the target's
            // stored password or, when none is stored, a fixed default suffix.
            fulldata = cmd + color;     // now ready to be send to bulb


            // Simple mode sends to the bulb_ip address with the joined network's password;
            // otherwise to the address stored under bulbList.get(index)'s name with that bulb's
            // password.
            if (getPreference("selected_mode").equals("simple")) {
                final Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String packetPayload;  // this thread's own packet text

                        try {

                            // The address comes from the bulb_ip preference, falling back to a
                            // fixed default. Resolving it here, on the worker thread, keeps any
                            // lookup off the UI thread.
                            InetAddress serverAddress = InetAddress.getByName(preferences.getString("bulb_ip", "192.168.4.1"));
                            DatagramSocket socket;
                            DatagramPacket dp;
                            String connectedWifi = bulbFinder.getConnectedSsid(wifiManager);
                            // With no joined network, this thread sends nothing.
                            if (connectedWifi != null) {
                                if (connectedWifi.startsWith("\"") && connectedWifi.endsWith("\"")){
                                    connectedWifi = connectedWifi.substring(1, connectedWifi.length()-1);
                                }

                                // The password is looked up under the unquoted SSID + "rgbpaswd";
                                // an empty entry means no password has been stored.
                                if (getPreference(connectedWifi + "rgbpaswd").equals("")) {
                                    packetPayload = fulldata + "smartbulb";
                                } else {
                                    packetPayload = fulldata + getPreference(connectedWifi + "rgbpaswd");
                                }


                                int server_port = 8888;
                                // getBytes uses the platform default charset, and len equals the
                                // array length, so the whole payload goes out as one datagram to
                                // UDP port 8888.
                                int len = packetPayload.getBytes().length;
                                byte[] message = packetPayload.getBytes();

                                dp = new DatagramPacket(message, len, serverAddress, server_port);
                                // A new socket bound to any free local port; a reply from the bulb
                                // comes back to that port.
                                socket = new DatagramSocket();
                                socket.setSoTimeout(3000);  // a bulb that does not answer counts as one with a connection issue
                                socket.send(dp);

                                //feedback
                                if (canSend) {

                                    // Only the send that finds canSend true waits for the reply;
                                    // it closes the gate at once so that concurrent sends skip the
                                    // wait.
                                    canSend = false;
                                    byte[] message2 = new byte[1024];
                                    DatagramPacket dp2 = new DatagramPacket(message2, message2.length);
                                    try {
                                        // Blocks for up to the 3 s timeout. On timeout the buffer
                                        // keeps its zeros.
                                        socket.receive(dp2);
                                    } catch (SocketTimeoutException e) {
                                        e.printStackTrace();
                                    }

                                    // The 1024-byte buffer decodes with trailing NUL characters,
                                    // which trim removes, so a reply of r counts as success. A
                                    // timeout leaves only NULs, trims to an empty string and
                                    // raises a 339 message.
                                    String rr = new String(dp2.getData());
                                    if (!rr.trim().equals("r")) {
                                        Message msg = messageHandler.obtainMessage();
                                        msg.what = 339;  //failed messages
                                        msg.obj = connectedWifi + " has connection issue";
                                        messageHandler.sendMessage(msg);
                                    }

                                    // canSend is re-armed 3 s later on the UI thread, so at most
                                    // one reply wait starts in any 3 s window.
                                    master.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            canSend = true;
                                        }
                                    }, 3000);
                                }

                                socket.close();
                            }

                        } catch (UnknownHostException e) {
                            e.printStackTrace();
                        } catch (SocketException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }
                });
                th.start();
            } else {
                // Multi-bulb branch: bulbList must already hold the devices list, since this
                // method does not refresh it.
                final Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String packetPayload;  // this thread's own packet text

                        try {
                            // The preference keyed by the bulb's name holds its address as text;
                            // trim removes whitespace before resolving.
                            InetAddress serverAddress = InetAddress.getByName(getPreference(bulbList.get(index).getName()).trim());

                            DatagramSocket socket;
                            DatagramPacket dp;

                            // Per-bulb password key: bulb name + "rgbpaswd".
                            if (getPreference(bulbList.get(index).getName()+"rgbpaswd").equals("")){
                                packetPayload = fulldata + "smartbulb";
                            }else {
                                packetPayload = fulldata + getPreference(bulbList.get(index).getName()+"rgbpaswd");
                            }


                            int server_port = 8888;
                            int len = packetPayload.getBytes().length;
                            byte[] message = packetPayload.getBytes();
                            dp = new DatagramPacket(message, len, serverAddress, server_port);
                            socket = new DatagramSocket();
                            socket.setSoTimeout(3000);  // a bulb that does not answer counts as one with a connection issue
                            socket.send(dp);

                            //feedback
                            if (canSend) {
                                // The reply check here works as in the simple branch, but names
                                // the bulb instead of the network in the message.
                                canSend = false;
                                byte[] message2 = new byte[1024];
                                DatagramPacket dp2 = new DatagramPacket(message2, message2.length);
                                try {
                                    socket.receive(dp2);
                                } catch (SocketTimeoutException e) {
                                    e.printStackTrace();
                                }

                                String rr = new String(dp2.getData());
                                if (!rr.trim().equals("r")) {
                                    Message msg = messageHandler.obtainMessage();
                                    msg.what = 339;  //failed messages
                                    msg.obj = bulbList.get(index).getName() + " has connection issue";
                                    messageHandler.sendMessage(msg);
                                }

                                master.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        canSend = true;
                                    }
                                }, 3000);
                            }
                            socket.close();
                            packetPayload = "";


                        } catch (SocketException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }
                });
                th.start();
            }

        }


    }

    //Save keyword and value in preferences
    public void savePreference(String key, String value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // getPreference right after already sees the new value.
        preferencesEditor = preferences.edit();
        preferencesEditor.putString(key, value);
        preferencesEditor.apply();
    }


    //set selected bulb
    public void setSelectedBulbs(int[] selectedBulbs) {
        // Stored as given. onResume and setUserVisibleHint also replace it with the flags from
        // MainActivity.
        this.selectedBulbs = selectedBulbs;
    }

    //sends a color to the connected or selected bulbs
    public void sendColor(final String color) {
        // Same payload and reply check as sendToBulb, but it picks the targets itself: the bulb of
        // the joined network in simple mode, otherwise every bulb flagged in selectedBulbs.
        if (!getPreference("power").trim().equals("off")) {
            final String fulldata;

            // Example: "255000000" becomes "dd255000000", with the password added on the worker
            // thread.
            fulldata = "dd" + color;     // send just color data

            if (getPreference("selected_mode").equals("simple")) {
                final Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String packetPayload;  // this thread's own packet text

                        try {
                            // Simple mode resolves bulb_ip on the worker thread, with the same
                            // fixed default address as sendToBulb.
                            InetAddress serverAddress = InetAddress.getByName(preferences.getString("bulb_ip", "192.168.4.1"));

                            DatagramSocket socket;
                            DatagramPacket dp;


                            // A null SSID means nothing is sent; a quoted name is unwrapped before
                            // the password lookup.
                            String connectedWifi = bulbFinder.getConnectedSsid(wifiManager);
                            if (connectedWifi != null) {
                                if (connectedWifi.startsWith("\"") && connectedWifi.endsWith("\"")){
                                    connectedWifi = connectedWifi.substring(1, connectedWifi.length()-1);
                                }

                                if (getPreference(connectedWifi + "rgbpaswd").equals("")) {
                                    packetPayload = fulldata + "smartbulb";
                                } else {
                                    packetPayload = fulldata + getPreference(connectedWifi + "rgbpaswd");
                                }


                                int server_port = 8888;
                                int len = packetPayload.getBytes().length;
                                byte[] message = packetPayload.getBytes();
                                dp = new DatagramPacket(message, len, serverAddress, server_port);
                                socket = new DatagramSocket();
                                socket.setSoTimeout(3000);  // a bulb that does not answer counts as one with a connection issue
                                socket.send(dp);

                                //feedback
                                if (canSend) {
                                    canSend = false;
                                    byte[] message2 = new byte[1024];
                                    DatagramPacket dp2 = new DatagramPacket(message2, message2.length);
                                    try {
                                        socket.receive(dp2);
                                    } catch (SocketTimeoutException e) {
                                        e.printStackTrace();
                                    }

                                    String rr = new String(dp2.getData());
                                    if (!rr.trim().equals("r")) {
                                        Message msg = messageHandler.obtainMessage();
                                        msg.what = 339;  //failed messages
                                        msg.obj = connectedWifi + " has connection issue";
                                        messageHandler.sendMessage(msg);
                                    }

                                    master.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            canSend = true;
                                        }
                                    }, 3000);
                                }
                                socket.close();
                            }

                        } catch (UnknownHostException e) {
                            e.printStackTrace();
                        } catch (SocketException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }
                });
                th.start();
            } else {

                // Read on the calling thread. If devices or selectedBulbs is null, nothing is
                // sent.
                bulbList = mainActivity.devices;


                //we have some info
                if (bulbList != null) {

                    if (selectedBulbs == null) {
                        //do nothing
                    } else {
                        // One thread visits the flagged bulbs in index order instead of one thread
                        // per bulb.
                        final Thread th = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String packetPayload;  // this thread's own packet text

                                // The sends are sequential: if this thread wins canSend, its reply
                                // wait can hold back the bulbs after it by up to 3 s.
                                for (int i = 0; i < selectedBulbs.length; i++) {
                                    if (selectedBulbs[i] == 1) {
                                        try {
                                            // A failure for one bulb is caught inside the loop, so
                                            // the remaining flagged bulbs are still tried.
                                            InetAddress serverAddress = InetAddress.getByName(getPreference(bulbList.get(i).getName()).trim());

                                            DatagramSocket socket;
                                            DatagramPacket dp;

                                            if (getPreference(bulbList.get(i).getName() + "rgbpaswd").equals("")) {
                                                packetPayload = fulldata + "smartbulb";
                                            } else {
                                                packetPayload = fulldata + getPreference(bulbList.get(i).getName() + "rgbpaswd");
                                            }


                                            int server_port = 8888;
                                            int len = packetPayload.getBytes().length;
                                            byte[] message = packetPayload.getBytes();
                                            dp = new DatagramPacket(message, len, serverAddress, server_port);
                                            socket = new DatagramSocket();
                                            socket.setSoTimeout(3000);  // a bulb that does not answer counts as one with a connection issue
                                            socket.send(dp);

                                            //feedback
                                            if (canSend) {
                                                // The 3 s window applies across all callers: effect
                                                // threads sending every 100 ms or every second wait
                                                // for a reply at most once in any 3 s.
                                                canSend = false;
                                                byte[] message2 = new byte[1024];
                                                DatagramPacket dp2 = new DatagramPacket(message2, message2.length);
                                                try {
                                                    socket.receive(dp2);
                                                } catch (SocketTimeoutException e) {
                                                    e.printStackTrace();
                                                }

                                                // A reply other than r, or no reply at all, names
                                                // this bulb in the snackbar.
                                                String rr = new String(dp2.getData());
                                                if (!rr.trim().equals("r")) {
                                                    Message msg = messageHandler.obtainMessage();
                                                    msg.what = 339;  //failed messages
                                                    msg.obj = bulbList.get(i).getName() + " has connection issue";
                                                    messageHandler.sendMessage(msg);
                                                }

                                                master.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        canSend = true;
                                                    }
                                                }, 3000);
                                            }
                                            socket.close();


                                        } catch (SocketException e) {
                                            e.printStackTrace();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        });
                        th.start();

                    }


                }

            }
        }

    }

    //converts rgb value to color code
    public String toColorCode(int color) {
        // Packs a color's three 8-bit channels into nine decimal digits, three per channel with
        // zero padding; alpha is dropped. Example: rgb(7, 45, 200) gives "007", "045", "200" and
        // returns 007045200.
        red = Color.red(color);
        green = Color.green(color);
        blue = Color.blue(color);
        // Channels are 0 to 255, so at most three digits; the branches below pad one- and
        // two-digit values.
        redText = Integer.toString(red);
        greenText = Integer.toString(green);
        blueText = Integer.toString(blue);

        // Fit values to be three digits long
        if (red < 10) {
            redText = "00" + red;
        } else if (red < 100) {
            redText = "0" + red;
        }
        if (green < 10) {
            greenText = "00" + green;
        } else if (green < 100) {
            greenText = "0" + green;
        }
        if (blue < 10) {
            blueText = "00" + blue;
        } else if (blue < 100) {
            blueText = "0" + blue;
        }

        // The result is always nine digits, the format the substring parsing in applyCurrentColor
        // and the glow setups expects.
        colorHex = redText + greenText + blueText;
        return colorHex;
    }

    //get a saved value from preferences
    public String getPreference(String key) {
        // A missing key reads as an empty string; callers test for it (passwords, SSID keys) or
        // parse it as a color code.
        return preferences.getString(key, "");
    }


    /**
     * Runs only when the fragment is resumed. It refreshes the bulb flags and, when the page is
     * hidden, turns every mode off and goes back to the swatch panel.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isResumed()) {
            // The cast needs a MainActivity host, as in onCreateView.
            selectedBulbs = ((MainActivity) getActivity()).getDeviceStates();
            // The switches are unchecked through master posts, not inline. Each uncheck of a
            // checked switch runs its off branch, which stops its effect and restores the saved
            // color.
            if (!isVisibleToUser) {
                //turn modes off
                master.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        glowingInSwitch.setChecked(false);
                    }
                }, 5);
                master.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        policeSirenSwitch.setChecked(false);
                    }
                }, 5);
                master.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        streetLightsSwitch.setChecked(false);
                    }
                }, 5);
                master.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        romanticBedroomSwitch.setChecked(false);
                    }
                }, 5);
                master.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        studyRoomSwitch.setChecked(false);
                    }
                }, 5);
                master.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        partyNightSwitch.setChecked(false);
                    }
                }, 5);
                master.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        glowingOutSwitch.setChecked(false);
                    }
                }, 5);

                // RadioGroup.check does nothing when flat_colors is already checked, so the posts
                // above stop the modes even in that case.
                modeRadioGroup.check(R.id.flat_colors);
            }
        }
    }

    /**
     * Shows one panel and hides the other. Going back to the swatches also turns every mode off,
     * so no effect keeps sending while only the swatches are visible.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            // The effects panel only changes visibility; no mode starts until a switch is checked.
            case R.id.effect:
                modesLayout.setVisibility(View.VISIBLE);
                colorLayout.setVisibility(View.GONE);
                break;
            // The posts below uncheck the seven listened switches after 5 ms; the off branches of
            // any switch that was on then restore the saved color.
            case R.id.flat_colors:
                colorLayout.setVisibility(View.VISIBLE);
                modesLayout.setVisibility(View.GONE);
                //turn modes off
                master.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        glowingInSwitch.setChecked(false);
                    }
                }, 5);
                master.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        policeSirenSwitch.setChecked(false);
                    }
                }, 5);
                master.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        streetLightsSwitch.setChecked(false);
                    }
                }, 5);
                master.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        romanticBedroomSwitch.setChecked(false);
                    }
                }, 5);
                master.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        studyRoomSwitch.setChecked(false);
                    }
                }, 5);
                master.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        partyNightSwitch.setChecked(false);
                    }
                }, 5);
                master.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        glowingOutSwitch.setChecked(false);
                    }
                }, 5);
                break;
            default:
                break;
        }
    }

    /**
     * Refreshes selectedBulbs from the host on each resume, so multi-bulb sends use the current
     * selection.
     */
    @Override
    public void onResume() {
        super.onResume();
        selectedBulbs = ((MainActivity) getActivity()).getDeviceStates();

    }

    /**
     * Removes pending posts first, so queued restores, effect thread starts and tints do not run
     * after destruction. Then it clears the flags so running effect threads exit after their
     * current sleep.
     */
    @Override
    public void onDestroy() {
        master.removeCallbacksAndMessages(null);
        delayHandler.removeCallbacksAndMessages(null);

        // The threads are not joined; each one stops at its next loop check, which can come up to
        // a second later, or after a glow fade finishes.
        glowInRunning = false; //shutdown all ongoing effects
        glowOutRunning = false;
        policeRunning = false;
        partyRunning = false;

        //reset "no_selected"
        savePreference("is_no_selected", "no");
        super.onDestroy();
    }
}
