/*
 * Extends WebView to pass changes in vertical scroll direction to one optional listener, set
 * through setOnScrollListener.
 */
package com.cyvabex.im.chat.webview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView inside MLWebViewV6; reports the direction in which its page is scrolled.
 */
public class MLWebView extends WebView {

    public interface ScrollListener {
        void onScrolledUp();

        void onScrolledDown();
    }

    private ScrollListener scrollListener;

    public MLWebView(Context context) {
        super(context);
    }

    public MLWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MLWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnScrollListener(ScrollListener listener) {
        this.scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Scrolls that are only horizontal, where t equals oldt, are not reported.
        if (scrollListener != null && t != oldt) {
            // A larger top offset means the page has moved further down, reported as scrolled
            // down; a smaller one is reported as scrolled up.
            if (t > oldt) {
                scrollListener.onScrolledDown();
            } else {
                scrollListener.onScrolledUp();
            }
        }
    }
}
