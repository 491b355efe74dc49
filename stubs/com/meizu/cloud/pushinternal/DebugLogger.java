// Stand-in for the Meizu push SDK (com.meizu.cloud.pushinternal), not served by any registry.
package com.meizu.cloud.pushinternal;

import android.content.Context;

public class DebugLogger {

    /** Sets up the SDK's own debug log; this stand-in writes none. */
    public static void initDebugLogger(Context context) {
    }
}
