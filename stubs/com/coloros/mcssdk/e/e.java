// Stand-in for the OPPO push SDK (com.coloros.mcssdk, under the shrunk names its callers write),
// not served by any registry: an entry of a result list.
package com.coloros.mcssdk.e;

public class e {
}
