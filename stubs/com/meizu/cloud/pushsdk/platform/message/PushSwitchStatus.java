// Stand-in for the Meizu push SDK (com.meizu.cloud.pushsdk), not served by any registry: named by
// the receiver's status callbacks only.
package com.meizu.cloud.pushsdk.platform.message;

public class PushSwitchStatus {
}
