/*
 * Runs the main screen. On creation it fills in default "power" and "color" preferences, loads the
 * stored bulbs with a selection array in which none is selected, and puts ColorFragment and
 * RgbFragment into a two-tab pager. The power button flips "power" and acts through colorFragment,
 * sending "000000000" to turn off and reapplying the current colour to turn on. The options menu
 * opens other screens, and its timer item chains a date dialog and a time dialog before opening
 * Color_activity.
 */
package com.jaldevia.wifi.led.bulb;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.jaldevia.wifi.led.bulb.database.DeviceDatabase;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

// The main screen: the bulb, the power button, and the colour and RGB tabs.
public class MainActivity extends AppCompatActivity {

    /**
     * The list is read once in onCreate, in stored order. Index i here is index i in deviceStates,
     * so bulbs added later are not seen until the activity is created again.
     */
    List<BulbDevice> devices;
    /**
     * Sized to devices and zero-filled in onCreate. getDeviceStates hands out this same array, so
     * writes into it change the selection in place.
     */
    int[] deviceStates;
    ColorFragment colorFragment;
    RgbFragment rgbFragment;
    Button powerButton;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    /**
     * Missing keys read as "", so the checks in onCreate treat an absent value and an empty one
     * alike.
     */
    public String getPreference(String key) {
        return prefs.getString(key, "");
    }

    /**
     * apply writes to disk in the background, but the next getPreference already sees the new
     * value.
     */
    public void savePreference(String key, String value) {
        prefsEditor = prefs.edit();
        prefsEditor.putString(key, value);
        prefsEditor.apply();
    }

    // Which stored bulbs are selected: one entry per bulb in the order of devices, 1 for selected.
    public int[] getDeviceStates() {
        return deviceStates;
    }

    /**
     * colorFragment is only set in onCreate, so this must not be called before it.
     */
    public void storeDeviceStates(int[] states) {
        deviceStates = states;
        colorFragment.setSelectedBulbs(states);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // On first run the bulb counts as on and white, in the nine-digit colour form.
        if (getPreference("power").equals("")) {
            savePreference("power", "on");
        }
        if (getPreference("color").equals("")) {
            savePreference("color", "255255255");
        }

        devices = new DeviceDatabase(this).getDevices();
        deviceStates = new int[devices.size()];

        colorFragment = new ColorFragment();
        rgbFragment = new RgbFragment();
        NonSwipeableViewPager viewPager = (NonSwipeableViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Position 0 is Colors and every other position is RGB; getCount limits positions
                // to 0 and 1.
                return position == 0 ? colorFragment : rgbFragment;
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return position == 0 ? "Colors" : "RGB";
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);

        powerButton = (Button) findViewById(R.id.power_btn);
        powerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Turning off sends "000000000" and then records "off". Turning on records "on"
                // before colorFragment reapplies its current colour.
                if (getPreference("power").equals("on")) {
                    colorFragment.sendColor("000000000");
                    savePreference("power", "off");
                } else {
                    savePreference("power", "on");
                    colorFragment.applyCurrentColor();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.add_devices:
                startActivity(new Intent(this, Adddevice_activity.class));
                return true;
            case R.id.recovery_settings:
                startActivity(new Intent(this, Settings.class));
                return true;
            case R.id.recover_password:
                startActivity(new Intent(this, RecoverPass_activity.class));
                return true;
            case R.id.timer:
                pickReminderTime();
                return true;
            case R.id.mode:
                startActivity(new Intent(this, Mode_Selection_activity.class));
                return true;
            case R.id.about:
                startActivity(new Intent(this, about_jaldevia_activity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // A date, then a time, then Color_activity with "datetime" in its format.
    private void pickReminderTime() {
        // The calendar starts at the current moment, so both dialogs open on today and the current
        // time, and the seconds stay as they were.
        final Calendar calendar = Calendar.getInstance();
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // DatePicker and Calendar both count months from zero, so the month passes
                // straight through.
                calendar.set(year, month, day);
                new TimePickerDialog(MainActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, minute);
                        Intent intent = new Intent(MainActivity.this, Color_activity.class);
                        // "hh" and "aa" give a 12-hour clock with an AM/PM marker from the default
                        // locale. For example, 14:07 is formatted as "02:07 PM".
                        intent.putExtra("datetime", new SimpleDateFormat("MM dd yyyy hh:mm aa").format(calendar.getTime()));
                        startActivity(intent);
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false).show();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }
}
