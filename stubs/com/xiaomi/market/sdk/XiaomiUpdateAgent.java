// Stand-in for the Xiaomi market update SDK, not served by any registry. There is no Xiaomi store
// here to ask, so no update is ever found.
package com.xiaomi.market.sdk;

import android.content.Context;

public class XiaomiUpdateAgent {

    public static void update(Context context, boolean onlyWifi) {
    }
}
