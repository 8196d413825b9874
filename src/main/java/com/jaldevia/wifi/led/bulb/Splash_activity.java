/*
 * A splash screen whose skip button opens MainActivity and then finishes itself. Pressing back
 * from the main screen therefore does not return here, since this screen is no longer on the back
 * stack.
 */
package com.jaldevia.wifi.led.bulb;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class Splash_activity extends android.support.v7.app.AppCompatActivity {
    Button skipButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_activity);
        skipButton = (Button) findViewById(R.id.skip_btn);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent main_Activity = new Intent(Splash_activity.this,MainActivity.class);
                startActivity(main_Activity);
                finish();
            }
        });
    }
}
