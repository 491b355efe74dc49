package com.cyvabex.im;

import android.os.Environment;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The host's part: a phone's storage, mounted and with room (a 64 GB volume, half free). Robolectric
 * resets its storage after each run to removed and without size, so this sets it again before each
 * run's application starts; a test may still set its own state or register a path's size.
 */
public class HostStorage implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats("/", 16 << 20, 8 << 20, 8 << 20); // 4 KB blocks
    }
}
