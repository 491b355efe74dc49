/*
 * Drops any click within 500 ms of the last accepted one; the timestamp is static, so all
 * instances share it. Example: accepted at 1000, 1300 dropped, 1500 accepted.
 */
package com.cyvabex.im.base;

import android.view.View;

public abstract class DebouncedClickListener implements View.OnClickListener {
    private static long lastClickTime;

    @Override
    public void onClick(View v) {
        long thisTime = System.currentTimeMillis();
        if (thisTime - lastClickTime >= 500) {
            lastClickTime = thisTime;
        } else {
            return;
        }
        onSafeClick(v);
    }

    public abstract void onSafeClick(View v);

}
