/*
 * Loads a payment page in a hidden WebView, sending the intent's URL with a Referer header, and
 * hands off to an external app once the page navigates to a pay URL. initData configures the
 * WebView and its client. initListeners reads the extras and starts the load, so it relies on
 * webView having been assigned first. If either extra is empty, the activity finishes at once.
 */
package com.cyvabex.im.library.pay.ui.wallet;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyvabex.im.R;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.library.log.FriendiumLog;

import java.util.HashMap;
import java.util.Map;

public class WXPayWebViewActivity extends BaseActivity {

    private WebView webView;

    private String url;
    private String referer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setDarkStatusBar(true);
        setStatusBarColorRes(R.color.transparent);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_wxpay_web_view);
    }

    @Override
    protected void initData() {
        webView = findViewById(R.id.wx_pay_webview);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(false);
        //设置此属性，可任意比例缩放。大视图模式
        webView.getSettings().setUseWideViewPort(true);
        //和setUseWideViewPort(true)一起解决网页自适应问题
        webView.getSettings().setLoadWithOverviewMode(true);

        // Keeps the default user agent string and appends a fixed suffix, so the page still
        // receives the usual browser identity.
        String oldAgent = webView.getSettings().getUserAgentString();
        webView.getSettings().setUserAgentString(oldAgent + ";Friendium");

        // Passing false clears only the in-memory cache and keeps the files on disk.
        webView.clearCache(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                FriendiumLog.warn("【WXPayWebViewActivity】shouldOverrideUrlLoading  url = " + url);

                // A URL starting with the pay prefix is sent through ACTION_VIEW to whatever app
                // handles it, and this activity closes. Returning true stops the WebView from
                // loading that URL itself, and any other URL falls back to default handling.
                if (!TextUtils.isEmpty(url) && url.startsWith("weixin://wap/pay?")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    finish();
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

        });

        // The WebView stays hidden, so the user sees only this activity's background until the
        // handoff or finish.
        webView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void initListeners() {
        url = getIntent().getStringExtra("extra_url");
        referer = getIntent().getStringExtra("extra_rerferer");

        // Both extras are required. An empty or absent url or referer is logged, and the activity
        // finishes before anything loads.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(referer)) {
            FriendiumLog.error("【WXPayWebViewActivity】Error!!   mUrl = " + url + " , mRerferer = " + referer);
            finish();
            return;
        }
        FriendiumLog.warn("【WXPayWebViewActivity】mUrl = " + url + " , mRerferer = " + referer);
        Map<String, String> extraMap = new HashMap<>();
        // Headers passed to loadUrl go with this initial request only, not with later navigations
        // inside the page.
        extraMap.put("Referer", referer);
        webView.loadUrl(url, extraMap);
    }
}
