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
        assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != before;
            }
        }));
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static String submitRecord(Settings settings, String password) throws Exception {
        settings.findViewById(R.id.recoverysubmit_btn).performClick();
        AlertDialog passwordDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        firstEditText(passwordDialog.getWindow().getDecorView()).setText(password);
        passwordDialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        return resultAfter(passwordDialog);
    }

    @Test
    public void recordIsSavedWithTheRightPasswordAndThenRecoversIt() throws Exception {
        startRouterModeBulbs();

        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        type(settings, R.id.dd_et, "5");
        type(settings, R.id.mm_et, "3");
        type(settings, R.id.yyyy_et, "1990");
        type(settings, R.id.city_et, "Pune");
        type(settings, R.id.securityquestion_et, "Tiger");
        assertEquals("JaldeVia_A record not saved\nJaldeVia_B record not saved\n", submitRecord(settings, "wrong"));
        assertEquals("JaldeVia_A record saved\nJaldeVia_B record saved\n", submitRecord(settings, "smartbulb"));

        RecoverPass_activity recover = Robolectric.buildActivity(RecoverPass_activity.class).setup().get();
        type(recover, R.id.dd_ret, "05");
        type(recover, R.id.mm_ret, "3");
        type(recover, R.id.yyyy_ret, "1990");
        type(recover, R.id.city_ret, "PUNE");
        type(recover, R.id.securityquestion_ret, "tiger");
        Dialog before = ShadowDialog.getLatestDialog();
        recover.findViewById(R.id.recoverysubmit_rbtn).performClick();
        String passwords = resultAfter(before);
        assertTrue(passwords.startsWith("JaldeVia_A password: smartbulb"));
        assertTrue(passwords.contains("JaldeVia_B password: smartbulb"));
    }

    @Test
    public void recoveryWithAnEmptyFieldAsksForItAndSendsNothing() throws Exception {
        startRouterModeBulbs();
        RecoverPass_activity recover = Robolectric.buildActivity(RecoverPass_activity.class).setup().get();
        type(recover, R.id.dd_ret, "05");
        type(recover, R.id.mm_ret, "03");
        type(recover, R.id.city_ret, "Pune");
        type(recover, R.id.securityquestion_ret, "tiger");
        recover.findViewById(R.id.recoverysubmit_rbtn).performClick();
        assertEquals("Enter year", ShadowToast.getTextOfLatestToast());
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
