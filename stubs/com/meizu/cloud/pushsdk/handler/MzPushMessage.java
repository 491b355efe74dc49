// Stand-in for the Meizu push SDK (com.meizu.cloud.pushsdk), not served by any registry: a message
// of the push service.
package com.meizu.cloud.pushsdk.handler;

import java.io.Serializable;

public class MzPushMessage implements Serializable {

    private String selfDefineContentString;

    /** The content the sender defined, as a string (the app's JSON). */
    public String getSelfDefineContentString() {
        return selfDefineContentString;
    }
}
