// Stand-in for the vivo push SDK (com.vivo.push), not served by any registry: a notification of the
// push service.
package com.vivo.push.model;

import java.util.HashMap;
import java.util.Map;

public class UPSNotificationMessage {

    private final Map<String, String> params = new HashMap<>();

    /** The sender's key-value pairs. */
    public Map<String, String> getParams() {
        return params;
    }
}
