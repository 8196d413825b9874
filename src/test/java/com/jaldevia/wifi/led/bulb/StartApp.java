package com.jaldevia.wifi.led.bulb;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

// The start command (./build.sh -Dtest=StartApp): the app in Robolectric, its host, with the stand-in bulb
// listening on 127.0.0.1. Splash_activity, Skip, then the main screen, drawn to target/main-screen.png.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp extends BulbTestSupport {

    @Test
    public void start() throws Exception {
        startSimpleModeBulb();
        MainActivity main = startMainScreen();
        assertEquals(2, ((ViewPager) main.findViewById(R.id.view_pager)).getAdapter().getCount());

        View screen = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the image shows the full window at
        // the configured screen size.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png").getAbsoluteFile();
        FileOutputStream out = new FileOutputStream(png);
        // PNG is lossless; the quality argument 100 has no effect on it.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Main screen (Colors and RGB pages, stand-in bulb on 127.0.0.1:8888): " + png);
    }
}
