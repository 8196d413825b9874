/*
 * Asks whether the app should talk to bulbs in "simple" or "router" mode and stores the choice
 * under "selected_mode" in the default shared preferences. RecoverPass_activity reads that value
 * to decide how it addresses devices. Both buttons close this screen and start MainActivity; the
 * back button does the same without saving a choice.
 */
package com.jaldevia.wifi.led.bulb;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

public class Mode_Selection_activity extends AppCompatActivity {

    ImageView simpleButton;
    ImageView routerButton;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    public void savePreference(String key, String value){
        prefsEditor = prefs.edit();
        prefsEditor.putString(key, value);
        prefsEditor.apply();
    }
    @Override
    public void onBackPressed() {
        finish();
        startActivity(new Intent(Mode_Selection_activity.this,MainActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mode__selection_activity);

        simpleButton=(ImageView)findViewById(R.id.simple_btn);
        routerButton=(ImageView)findViewById(R.id.router_btn);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        simpleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saving after finish() still works, because finish() does not end this method.
                finish();
                savePreference("selected_mode","simple");
                startActivity(new Intent(Mode_Selection_activity.this,MainActivity.class));
            }
        });

        routerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                savePreference("selected_mode","router");
                finish();
                startActivity(new Intent(Mode_Selection_activity.this,MainActivity.class));
            }
        });
    }
}
