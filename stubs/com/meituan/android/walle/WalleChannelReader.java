// Stand-in for Walle (com.meituan.android.walle), not served by any registry. The packages this
// build makes carry no channel, so the channel is always the default the caller names.
package com.meituan.android.walle;

import android.content.Context;

public final class WalleChannelReader {

    private WalleChannelReader() {
    }

    public static String getChannel(Context context, String defaultChannel) {
        return defaultChannel;
    }
}
