/*
 * Tests of the password-recovery record. The Settings screen asks for a password in a dialog,
 * sends the date, place and answer to each device and reports the outcome per device in a second
 * dialog. The recovery screen sends a filled form and shows each device's answer. Both results are
 * read from the message of the newest dialog once it differs from the one shown before. The form
 * values are typed straight into the EditTexts by id.
 */
package com.jaldevia.wifi.led.bulb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jaldevia.wifi.led.bulb.database.DeviceDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class RecoveryTest extends BulbTestSupport {

    private static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Depth-first search in child order; returns the first EditText found, or null when the tree
     * has none. It is needed because the password dialog's field is reached only through its
     * window, not by a known id.
     */
    private static EditText firstEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = firstEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // The dialog that the screen shows once its requests are answered.
    private static String resultAfter(final Dialog before) throws Exception {
        // Waits until a dialog other than before is the latest one; passing null waits for any
        // dialog at all.
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != before;
            }
        }));
        // The result is the plain message text of that new dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static String submitRecord(Settings settings, String password) throws Exception {
        settings.findViewById(R.id.recoverysubmit_btn).performClick();
        // The cast to AlertDialog is what gives access to its positive button.
        AlertDialog passwordDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        firstEditText(passwordDialog.getWindow().getDecorView()).setText(password);
        // Pressing OK replaces the password dialog with the result dialog, which resultAfter waits
        // for.
        passwordDialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        return resultAfter(passwordDialog);
    }

    // The recovery screen with its form filled in: day, month, year, birth place, answer.
    private static RecoverPass_activity recoveryForm(String... fields) {
        // fields must hold at least five values, in the order of ids below; fewer throw
        // ArrayIndexOutOfBoundsException.
        RecoverPass_activity recover = Robolectric.buildActivity(RecoverPass_activity.class).setup().get();
        int[] ids = {R.id.dd_ret, R.id.mm_ret, R.id.yyyy_ret, R.id.city_ret, R.id.securityquestion_ret};
        for (int i = 0; i < ids.length; i++) {
            type(recover, ids[i], fields[i]);
        }
        return recover;
    }

    @Test
    public void recordIsSavedWithTheRightPasswordAndThenRecoversIt() throws Exception {
        startRouterModeBulbs();
        new DeviceDatabase(context()).storeDevice("JaldeVia_C", "");
        setPreference("JaldeVia_C", "127.0.0.4");

        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        type(settings, R.id.dd_et, "5");
        type(settings, R.id.mm_et, "3");
        type(settings, R.id.yyyy_et, "1990");
        type(settings, R.id.city_et, "Pune");
        type(settings, R.id.securityquestion_et, "Tiger");
        // Each device gets its own line, ending with a newline. With the wrong password no device
        // is reported saved.
        assertEquals("JaldeVia_A record not saved\nJaldeVia_B record not saved\nJaldeVia_C record not saved\n", submitRecord(settings, "wrong"));
        assertEquals("JaldeVia_A record saved\nJaldeVia_B record saved\nJaldeVia_C record not saved\n", submitRecord(settings, "smartbulb"));

        // The day "05" and city "PUNE" and answer "tiger" differ in padding and case from what
        // Settings saved ("5", "Pune", "Tiger"), yet the two answering devices are still expected
        // to return the password.
        RecoverPass_activity recover = recoveryForm("05", "3", "1990", "PUNE", "tiger");
        Dialog before = ShadowDialog.getLatestDialog();
        recover.findViewById(R.id.recoverysubmit_rbtn).performClick();
        assertEquals("JaldeVia_A password: smartbulb\n\nJaldeVia_B password: smartbulb\n\nJaldeVia_C password: \n\n", resultAfter(before));
    }

    @Test
    public void simpleModeShowsTheBulbsAnswerAndStillAnswersWhenTheBulbDoesNot() throws Exception {
        startSimpleModeBulb();
        new DeviceDatabase(context()).storeDevice("JaldeVia_1", "");
        connectPhoneTo("JaldeVia_1");
        RecoverPass_activity recover = recoveryForm("05", "03", "1990", "Pune", "tiger");
        recover.findViewById(R.id.recoverysubmit_rbtn).performClick();
        // No record was saved on this device in this test, so "not matched" is expected.
        assertEquals("JaldeVia_1 password: not matched\n\n", resultAfter(null));

        // A different address is set; the expected message is the same "not matched", so the
        // screen still shows a result for the device.
        setPreference("bulb_ip", "127.0.0.9");
        Dialog before = ShadowDialog.getLatestDialog();
        recover.findViewById(R.id.recoverysubmit_rbtn).performClick();
        assertEquals("JaldeVia_1 password: not matched\n\n", resultAfter(before));
    }

    @Test
    public void recoveryWithAnEmptyFieldAsksForItAndSendsNothing() throws Exception {
        startRouterModeBulbs();
        RecoverPass_activity recover = recoveryForm("05", "03", "", "Pune", "tiger");
        recover.findViewById(R.id.recoverysubmit_rbtn).performClick();
        // The empty year is reported by a toast naming that field.
        assertEquals("Enter year", ShadowToast.getTextOfLatestToast());
        // The pause and idle give any stray request time to finish; no dialog at all must then
        // exist.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
