/*
 * Shows the pairing layout and nothing else; it holds no state and sets no listeners.
 */
package com.jaldevia.wifi.led.bulb;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class PairActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pair);
    }
}
