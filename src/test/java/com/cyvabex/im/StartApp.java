package com.cyvabex.im;

import android.app.Activity;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start: a tap on the app's icon in the host; saves the first screen and prints its activity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        Activity front = Host.launch();
        File png = Host.screenshot(front, "start");
        System.out.println("Screen in front: " + front.getClass().getName() + " (" + png + ")");
    }
}
