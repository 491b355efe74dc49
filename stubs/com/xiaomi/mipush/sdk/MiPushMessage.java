// Stand-in for the Xiaomi MiPush SDK, not served by any registry: a message that the push service
// delivers.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

public class MiPushMessage implements Serializable {

    private String content;

    public String getContent() {
        return content;
    }
}
