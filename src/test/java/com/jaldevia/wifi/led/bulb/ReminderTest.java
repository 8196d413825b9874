/*
 * Reminder tests: the timer menu picks a date and time, the colour screen opened with that
 * "datetime" extra schedules an alarm, and firing the alarm's PendingIntent should turn the bulb
 * or bulbs to the saved reminder colour. The expected trigger time is rebuilt with Calendar in the
 * local time zone. Success is polled with waitFor, comparing each bulb's latest colour to
 * "reminder_color" in the "color info" preferences.
 */
package com.jaldevia.wifi.led.bulb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.jaldevia.bulbstub.StandInBulb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest extends BulbTestSupport {

    /**
     * An empty saved colour never counts as shown, and neither does a bulb that has no colour yet
     * (getColor null).
     */
    private static Callable<Boolean> showsReminderColour(final StandInBulb bulb) {
        return new Callable<Boolean>() {
            public Boolean call() {
                String reminder = context().getSharedPreferences("color info", Context.MODE_PRIVATE).getString("reminder_color", "");
                return !reminder.equals("") && reminder.equals(bulb.getColor());
            }
        };
    }

    @Test
    public void timerSchedulesTheReminderThatTurnsTheBulbToItsColour() throws Exception {
        StandInBulb bulb = startSimpleModeBulb();
        MainActivity main = startMainScreen();

        shadowOf(main).clickMenuItem(R.id.timer);
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        datePicker.updateDate(2027, Calendar.MARCH, 15);
        datePicker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Idling runs the date dialog's callback, which shows the time picker read next.
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(19, 45);
        timePicker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent reminder = nextStarted(main);
        // Calendar.MARCH is month 2 but appears as "03"; 19:45 appears as "07:45 PM".
        assertEquals("03 15 2027 07:45 PM", reminder.getStringExtra("datetime"));

        Color_activity colors = Robolectric.buildActivity(Color_activity.class, reminder).setup().get();
        colors.findViewById(R.id.one_imageview).performClick();
        assertEquals("Alarm Set", ShadowToast.getTextOfLatestToast());
        AlarmManager alarmManager = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        Calendar expected = Calendar.getInstance();
        // clear() zeroes seconds and milliseconds, so the expected time is exactly 15 March 2027
        // 19:45:00.000 local time.
        expected.clear();
        expected.set(2027, Calendar.MARCH, 15, 19, 45);
        assertEquals(expected.getTimeInMillis(), alarm.triggerAtTime);

        // Sending the alarm's PendingIntent fires what the alarm would fire at that time, without
        // waiting for it.
        alarm.operation.send();
        assertTrue(waitFor(showsReminderColour(bulb)));
    }

    @Test
    public void alarmInRouterModeReachesEachStoredBulb() throws Exception {
        StandInBulb[] bulbs = startRouterModeBulbs();
        StandInBulb first = bulbs[0], second = bulbs[1];

        Intent reminder = new Intent(context(), Color_activity.class).putExtra("datetime", "03 15 2027 07:45 PM");
        Color_activity colors = Robolectric.buildActivity(Color_activity.class, reminder).setup().get();
        colors.findViewById(R.id.twelve_purple).performClick();
        // The purple swatch saves 128 red, 0 green, 255 blue.
        assertEquals("128000255", context().getSharedPreferences("color info", Context.MODE_PRIVATE).getString("reminder_color", ""));
        AlarmManager alarmManager = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarmManager).getNextScheduledAlarm().operation.send();
        assertTrue(waitFor(showsReminderColour(first)));
        assertTrue(waitFor(showsReminderColour(second)));
    }
}
