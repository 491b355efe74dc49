/*
 * Receives the app package chosen in the share sheet for group shares.
 */
package com.cyvabex.im.chat.share;

public interface ShareCallback {
    void onPackageSelected(String pkgName);
}
