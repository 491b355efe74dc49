package com.cyvabex.im;

import android.content.Context;
import com.facebook.soloader.SoLoader;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part: a phone's installer unpacks an app's native libraries into a folder that
 * SoLoader reads; Robolectric has neither the folder nor libraries for Android, so SoLoader starts
 * in its own test mode and Fresco's start goes on as on a phone.
 */
@Implements(value = SoLoader.class, isInAndroidSdk = false)
public class HostSoLoader {
    @Implementation
    protected static void init(Context context, int flags) {
        SoLoader.setInTestMode();
    }
}
