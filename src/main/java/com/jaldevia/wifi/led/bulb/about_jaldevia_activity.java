/*
 * Shows a fixed block of feature and usage text for the bulb app, with a close button that returns
 * to MainActivity.
 */
package com.jaldevia.wifi.led.bulb;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class about_jaldevia_activity extends android.support.v7.app.AppCompatActivity {
    Button closeButton;
    TextView description;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_jaldevia_layout);
        closeButton = (Button) findViewById(R.id.close_about_jaldevia_btn);
        description = (TextView) findViewById(R.id.description);


        // The text is built in code rather than read from string resources, so it appears the same
        // in every locale. The "•\t" sequences are literal bullet and tab characters that the
        // TextView renders as they are.
        String aboutText = "JaldeVia is a smart App to control Wi-Fi enabled multicolor LED bulb \"JaldeVia\".\n" +
                "This App is fully compatible with “Jaldevia Smart Bulb” having following features:\n" +
                "•\t16 Million light colors adjustable from smart phone\n" +
                "•\tWi-Fi controlled\n" +
                "•\tMultiple bulbs control\n" +
                "•\tCan use with both 110V/220V supply\n" +
                "•\tEasy one step direct connection\n" +
                "•\tSmart Phone controlled: iPhone, Android phones and tablets\n" +
                "•\tLED Color: RGB and White\n" +
                "•\tAffordable and reliable\n" +
                "•\tDimmable: Brightness control\n" +
                "•\tTimer, Desired colors and multiple modes\n" +
                "•\tColor change with music/audio files\n" +
                "•\tColor change while speaking in Mic\n" +
                "\nHow to use:\n" +
                "• Make sure the JaldeVia  bulb is Powered ON\n" +
                "• Open the JaldeVia bulb App and choose a mode:\n" +
                "1)\tSimple mode(Single bulb control)\n" +
                "2)\tRouter mode(Multi bulb control)\n" +
                "\n" +
                "1.\tSimple mode:\n" +
                "•\tJust click on Wi-Fi symbol and see the available Wi-Fi list.\n"+
                "•\tThen connect with your JaldeVia bulb.\n" +
                "•\tScroll with your finger on the color pallet in the App main screen to change color of JaldeVia bulb.\n"+
                "\n" +
                "2.\tRouter Mode:\n" +
                "•\tclick on menu symbol \n" +
                "•\tClick on Add devices\n"+
                "•\tSet Default router(your Wi-Fi router)\n"+
                "•\tAdd device button and select your desired bulb from appeared Wi-Fi list\n" +
                "•\tClick on submit button and play with JaldeVia bulb. \n" +
                "•\tScroll with your finger on the color pallet in the App main screen to change color of JaldeVia bulb.\n" +
                "\n\n" +
                "• Dim or Bright the Bulb from the Brightness bar in jaldevia bulb App\n" +
                "• Use other tabs for different color effects and Audio color changing feature of the bulb. \n"+
                "• You can also change password and name of your jaldevia bulb from the App.\n"+
                "3.\tTrouble shooting:\n"+
                "•\tMake sure your smart phone Wi-Fi and Location is  Turned ON   \n" +
                "•\tIn case of disconnection of bulb from App, click on refresh Button to make re connection\n" +
                "\nFor further query please mail us at:\n" +
                "support@lamp-help.example\n" +
                "";

        // The TextView must already be found from the layout, because setText is called on it
        // without a null check.
        description.setText(aboutText);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the back handling in Settings, no CLEAR_TOP flag is set here. Unless
                // MainActivity's launch mode says otherwise, a new instance may be placed above an
                // existing one.
                Intent i = new Intent(getApplicationContext(),MainActivity.class);
                // finish only marks this activity to close, so the startActivity call that follows
                // still runs from this context.
                about_jaldevia_activity.this.finish();
                startActivity(i);
            }
        });
    }
}
