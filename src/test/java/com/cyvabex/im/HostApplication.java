package com.cyvabex.im;

import android.graphics.Bitmap;
import com.cyvabex.im.main.FriendiumApplication;
import java.nio.ByteBuffer;

/** The app's Application as the host starts it (named in robolectric.properties), on a phone whose graphics are ready. */
public class HostApplication extends FriendiumApplication {
    /**
     * The host's part: a phone's zygote has set up the framework's native graphics on its main
     * thread before it starts the app. Robolectric's native graphics set up their JNI class cache
     * (JniConstants) at the first call that hands them a buffer or a file descriptor, and two
     * threads making that first call at once abort the JVM; so the main thread makes one such call
     * before the app starts its threads.
     */
    @Override
    public void onCreate() {
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
        super.onCreate();
    }
}
