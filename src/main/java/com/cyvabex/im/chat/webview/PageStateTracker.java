package com.cyvabex.im.chat.webview;

/**
 * Tells the pages WebViewUrlClient loads apart: web pages (http/https) are normal and get the
 * full WebView settings, anything else counts as an illegal page.
 */
class PageStateTracker {

    // localStorage, database, app cache, form data, zoom and window opening (WebViewSettings bits)
    private static final int WEB_PAGE_FLAGS = 0x02 | 0x04 | 0x08 | 0x10 | 0x20 | 0x100;

    boolean isBlocked(String url) {
        return url == null || !(url.startsWith("http://") || url.startsWith("https://"));
    }

    int getSettingFlags(String url) {
        return isBlocked(url) ? 0 : WEB_PAGE_FLAGS;
    }
}
