/*
 * Custom LinearLayout that inflates webview_bottom_bar into itself and keeps a reference to that
 * layout's container child.
 */
package com.cyvabex.im.chat.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.cyvabex.im.R;

@Deprecated
public class WebViewBottomServiceBar extends LinearLayout {

    private ViewGroup container;

    public WebViewBottomServiceBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(getContext(), R.layout.webview_bottom_bar, this);
        container = (ViewGroup) findViewById(R.id.container);
    }
}
