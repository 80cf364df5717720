/*
 * Runs the app from its launcher start on a 360x640dp xhdpi screen, then prints the activity it
 * ends on, every text under that activity's window, and the path of the saved screenshot.
 */
package com.solnevia.android;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: the server stand-in, then the app as Android starts it (its Application, then the
 * launcher activity). It lets the app reach the screen it reaches by itself, prints the activity
 * shown and its texts, and writes the window to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start extends AppHost {
    @Test
    public void start() throws Exception {
        launch();
        // The run length comes from the start.millis system property and is 5000 when the property
        // is unset, so a longer start can be watched without editing the test.
        run(Long.getLong("start.millis", 5000));
        Activity shown = current();
        System.out.println("Activity shown: " + shown.getClass().getName());
        for (String text : texts(shown.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        File png = new File("target/start.png");
        screenshot(png);
        System.out.println("Window: " + png.getAbsolutePath());
    }
}
