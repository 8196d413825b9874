/*
 * Lets the user pick one of fifteen colour swatches for a reminder. Each click stores the colour
 * in the private "color info" preferences under "reminder_color" as a nine-digit string, sets a
 * one-shot alarm for the time passed in the launching intent's "datetime" extra, and closes the
 * screen. Most swatches start from an RGB value, push it to full saturation through HSV and format
 * it with rgbToPaddedString; the rest store a fixed nine-digit string directly. scheduleReminder
 * parses the extra into the shared calendar field and then calls scheduleAlarm, which reads that
 * calendar, so the parse has to come first.
 */
package com.jaldevia.wifi.led.bulb;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Color_activity extends Activity {

    /**
     * The fifteen swatch views, each wired to its own click listener in onCreate.
     */
    ImageView imageOne,imageTwo,imageThree,imageFour,imageFive;
    ImageView imageSix,imageSeven,imageEight,imageNine,imageTen;
    ImageView imageEleven,imageTwelve,imageThirteen,imageFourteen,imageFifteen;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * The last chosen colour string; each click handler writes it and saves it at once.
     */
    String selectedColor;

    /**
     * Scratch values for rgbToPaddedString; being fields, they keep the last converted colour's
     * channels between calls.
     */
    int red,green,blue;

    String redText,greenText,blueText;
    String colorText;

    /**
     * Shared by scheduleReminder, which sets it from the intent, and scheduleAlarm, which reads
     * its time; it is created in onCreate, so neither method may run before that.
     */
    Calendar calendar;

    /**
     * Overwritten by each scheduleAlarm call, so only the most recent alarm is held here.
     */
    AlarmManager alarmManager;
    PendingIntent alarmIntent;


    /**
     * Parses the "datetime" extra: month, day, four-digit year, a 12-hour clock time and an AM/PM
     * marker, separated by spaces, with the marker read in the device's default locale; text in
     * any other shape fails with ParseException.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM dd yyyy hh:mm aa");

    // Builds a nine-digit "RRRGGGBBB" string with each channel zero-padded to three digits.
    public String rgbToPaddedString(int palletteColor) {
        colorText = "";
        red = Color.red(palletteColor);
        green = Color.green(palletteColor);
        blue = Color.blue(palletteColor);

        redText = Integer.toString(red);
        greenText = Integer.toString(green);
        blueText = Integer.toString(blue);

        // Pads by hand: values below 10 get two zeros and values below 100 get one, so red 7,
        // green 45 and blue 200 give "007", "045" and "200", joined as "007045200". Channels run
        // from 0 to 255, so three digits are always enough.
        if (red < 10) {
            redText = "00" + red;
        }
        else if (red < 100) {
            redText = "0" + red;
        }

        if (green < 10) {
            greenText = "00" + green;
        }
        else if (green < 100) {
            greenText = "0" + green;
        }

        if (blue < 10) {
            blueText = "00" + blue;
        }
        else if (blue < 100) {
            blueText = "0" + blue;
        }

        colorText = redText + greenText + blueText;

        return colorText;
    }

    /**
     * Sets a one-shot alarm at the calendar's time that broadcasts to AlarmReceiver with an
     * "alert" extra; the calendar must already hold the target time.
     */
    public void scheduleAlarm() {

        // Casting the clock in milliseconds to int keeps only its low 32 bits, so the code can be
        // negative. A fresh code on each call keeps each PendingIntent distinct, so a new reminder
        // does not replace an earlier one.
        int requestCode = (int) System.currentTimeMillis();

        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        final Intent intent = new Intent(this, AlarmReceiver.class);
        intent.putExtra("alert", "setting alarm");

        alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), requestCode, intent, 0);

        // RTC uses wall-clock time and does not wake a sleeping device; a time that has already
        // passed fires straight away.
        alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(),
                alarmIntent);
    }

    // Sets the alarm at the date and time that the main screen handed in.
    public void scheduleReminder() {
        try {
            // The raw extra is parsed, and setTime moves the shared calendar to that moment before
            // scheduleAlarm reads it.
            calendar.setTime(dateFormat.parse(getIntent().getStringExtra("datetime")));
            scheduleAlarm();
            Toast.makeText(getApplicationContext(), "Alarm Set", Toast.LENGTH_LONG).show();
        } catch (ParseException e) {
            // A ParseException skips both the alarm and the toast, but the click handler still
            // saves the colour and finishes.
            e.printStackTrace();
        }
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so
     * the value can be read right after finish().
     */
    public void savePreference(String key, String value) {
        prefsEditor = prefs.edit();
        prefsEditor.putString(key, value);
        prefsEditor.apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color_activity);

        // A private file named "color info", separate from the default preferences that the other
        // screens use.
        prefs = getSharedPreferences("color info", MODE_PRIVATE);

        // The calendar has to exist before any click, because every handler reaches scheduleAlarm
        // through it.
        calendar = Calendar.getInstance();
        imageOne = (ImageView) findViewById(R.id.one_imageview);
        imageOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This swatch schedules before saving, while the others save first; either way
                // both steps run before finish().
                scheduleReminder();

                int color = Color.rgb(97, 255, 68);
                float[] hsv = new float[3];

                // Forcing saturation to 1 keeps hue and brightness but drives the smallest channel
                // to 0. Here green stays 255, blue drops from 68 to 0 and red falls to roughly 40.
                Color.colorToHSV(color, hsv);

                // force full saturation
                hsv[1] = 1.0f;

                int newColor = Color.HSVToColor(hsv);

                selectedColor = rgbToPaddedString(newColor);
                savePreference("reminder_color", selectedColor);

                // The picker closes only after the colour is saved and the alarm is set, and it
                // returns no result to its caller.
                finish();
            }
        });

        imageTwo = (ImageView) findViewById(R.id.two_mustard);
        imageTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A fixed nine-digit string is stored as is, skipping the HSV step.
                selectedColor = "255110028";
                savePreference("reminder_color", selectedColor);
                scheduleReminder();

                finish();
            }
        });

        imageThree = (ImageView) findViewById(R.id.three_yellow);
        imageThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedColor = "255255000";
                savePreference("reminder_color", selectedColor);
                scheduleReminder();

                finish();
            }
        });

        imageFour = (ImageView) findViewById(R.id.four_pink);
        imageFour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same saturation step: red, the largest channel, stays 255, and green, the
                // smallest, becomes 0.
                int color = Color.rgb(255, 2, 42);
                float[] hsv = new float[3];

                Color.colorToHSV(color, hsv);

                hsv[1] = 1.0f;

                int newColor = Color.HSVToColor(hsv);

                selectedColor = rgbToPaddedString(newColor);
                savePreference("reminder_color", selectedColor);
                scheduleReminder();

                finish();
            }
        });

        imageFive = (ImageView) findViewById(R.id.five_cyan);
        imageFive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int color = Color.rgb(41, 200, 100);
                float[] hsv = new float[3];

                Color.colorToHSV(color, hsv);

                hsv[1] = 1.0f;

                int newColor = Color.HSVToColor(hsv);

                selectedColor = rgbToPaddedString(newColor);
                savePreference("reminder_color", selectedColor);
                scheduleReminder();

                finish();
            }
        });

        imageSix = (ImageView) findViewById(R.id.six_redish);
        imageSix.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Here red stays 175, blue falls from 44 to 0, and green is rescaled to about 33
                // to keep the hue.
                int color = Color.rgb(175, 69, 44);
                float[] hsv = new float[3];

                Color.colorToHSV(color, hsv);

                hsv[1] = 1.0f;

                int newColor = Color.HSVToColor(hsv);

                selectedColor = rgbToPaddedString(newColor);
                savePreference("reminder_color", selectedColor);
                scheduleReminder();

                finish();
            }
        });

        imageSeven = (ImageView) findViewById(R.id.seven_cyantype);
        imageSeven.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Green stays 255 and red drops to 0, while blue, which sat halfway between them,
                // lands at about 128.
                int color = Color.rgb(49, 255, 152);
                float[] hsv = new float[3];

                Color.colorToHSV(color, hsv);

                hsv[1] = 1.0f;

                int newColor = Color.HSVToColor(hsv);

                selectedColor = rgbToPaddedString(newColor);
                savePreference("reminder_color", selectedColor);
                scheduleReminder();

                finish();
            }
        });

        imageEight = (ImageView) findViewById(R.id.eight_lightpinkish);
        imageEight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int color = Color.rgb(204, 84, 183);
                float[] hsv = new float[3];

                Color.colorToHSV(color, hsv);

                hsv[1] = 1.0f;

                int newColor = Color.HSVToColor(hsv);

                selectedColor = rgbToPaddedString(newColor);
                savePreference("reminder_color", selectedColor);
                scheduleReminder();

                finish();
            }
        });

        imageNine = (ImageView) findViewById(R.id.nine_yellowish);
        imageNine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int color = Color.rgb(216, 166, 69);
                float[] hsv = new float[3];

                Color.colorToHSV(color, hsv);

                hsv[1] = 1.0f;

                int newColor = Color.HSVToColor(hsv);

                selectedColor = rgbToPaddedString(newColor);
                savePreference("reminder_color", selectedColor);
                scheduleReminder();

                finish();
            }
        });

        imageTen = (ImageView) findViewById(R.id.ten_bluish);
        imageTen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int color = Color.rgb(39, 146, 181);
                float[] hsv = new float[3];

                Color.colorToHSV(color, hsv);

                hsv[1] = 1.0f;

                int newColor = Color.HSVToColor(hsv);

                selectedColor = rgbToPaddedString(newColor);
                savePreference("reminder_color", selectedColor);
                scheduleReminder();

                finish();
            }
        });

        imageEleven = (ImageView) findViewById(R.id.eleven_lightpink);
        imageEleven.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                selectedColor = "255154076";
                savePreference("reminder_color", selectedColor);
                scheduleReminder();

                finish();
            }
        });

        imageTwelve = (ImageView) findViewById(R.id.twelve_purple);
        imageTwelve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int color = Color.rgb(152, 49, 255);
                float[] hsv = new float[3];

                Color.colorToHSV(color, hsv);

                hsv[1] = 1.0f;

                int newColor = Color.HSVToColor(hsv);

                selectedColor = rgbToPaddedString(newColor);
                savePreference("reminder_color", selectedColor);
                scheduleReminder();

                finish();
            }
        });

        imageThirteen = (ImageView) findViewById(R.id.thirteen_lightgreen);
        imageThirteen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedColor = "107255001";
                savePreference("reminder_color", selectedColor);
                scheduleReminder();

                finish();
            }
        });

        imageFourteen = (ImageView) findViewById(R.id.fourteen_orange);
        imageFourteen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedColor = "255138006";
                savePreference("reminder_color", selectedColor);
                scheduleReminder();

                finish();
            }
        });

        imageFifteen = (ImageView) findViewById(R.id.fifteen_offwhite);
        imageFifteen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedColor = "225255044";
                savePreference("reminder_color", selectedColor);
                scheduleReminder();

                finish();
            }
        });

    }


    /**
     * Only forwards to the superclass, so launches behave exactly as they do in Activity.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
    }
}
