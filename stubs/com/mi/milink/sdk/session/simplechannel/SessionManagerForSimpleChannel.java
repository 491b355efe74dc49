// Replaces the MiLink SDK's SessionManagerForSimpleChannel; the in-process channel keeps no
// pending handlers, so there is nothing to clear.
package com.mi.milink.sdk.session.simplechannel;

public class SessionManagerForSimpleChannel {
    public void clearAllHandler() {
    }
}
