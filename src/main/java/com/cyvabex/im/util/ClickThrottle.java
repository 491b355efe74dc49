package com.cyvabex.im.util;

public class ClickThrottle {
    public static long lastActionTime;

    /**
     * The state is static, so one allowed action blocks all callers. Actions at t, t+500 and t+900
     * ms allow the first and last only.
     */
    public static boolean shouldAllowAction() {
        long now = System.currentTimeMillis();
        if (lastActionTime == 0) {
            // First action ever, allow it
            lastActionTime = now;
            return true;
        }
        else if (now - lastActionTime > 800) {
            // Enough time has passed since last action, allow new action
            lastActionTime = now;
            return true;
        }
        return false;
    }
}
