// Stand-in for the OPPO push SDK (com.coloros.mcssdk, under the shrunk names its callers write),
// not served by any registry: a command message of the push service.
package com.coloros.mcssdk.e;

public class b {
}
