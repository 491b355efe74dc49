// Stand-in for the OPPO push SDK (com.coloros.mcssdk, under the shrunk names its callers write),
// not served by any registry: a pass-through message of the push service.
package com.coloros.mcssdk.e;

public class d {

    private String content;

    /** The message's content. */
    public String a() {
        return content;
    }
}
