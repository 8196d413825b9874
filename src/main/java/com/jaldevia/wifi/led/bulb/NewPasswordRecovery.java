/*
 * Shows a static layout in full screen; it has no listeners or state of its own.
 */
package com.jaldevia.wifi.led.bulb;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

public class NewPasswordRecovery extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_password_recovery);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

    }
}
