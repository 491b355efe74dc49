/*
 * WebViewClient that decides where navigations go and reapplies WebView settings when a page is
 * reported loaded. shouldOverrideUrlLoading sends the custom app schemes and mailto links to other
 * activities. From intent links it loads only an http or https browser_fallback_url, in the same
 * view. For any other non-http URL it starts the intent held in a params query value. http URLs
 * stay in the WebView. onPageLoaded asks PageStateTracker for the URL's block state and setting
 * flags, applies the flags through WebViewSettings, and reports progress 101 to the PageListener
 * once loading has stood at 100.
 */
package com.cyvabex.im.chat.webview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyvabex.im.R;
import com.cyvabex.im.util.AppUtils;
import com.cyvabex.im.util.ToastUtils;
import com.cyvabex.im.chat.util.StoreLinkUtils;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * url情况处理
 */
public class WebViewUrlClient extends WebViewClient {

    /**
     * This is the caller's context, used to start external activities and show toasts.
     */
    private Context context;

    // 进度
    private int progress = 100;

    // 正常/非法页面跟踪
    private PageStateTracker pageStateTracker = new PageStateTracker();

    // 页面历史url列表
    private List<Object> historyList = new ArrayList<>();

    // 页面url
    private String pageUrl = "";

    // 进度监听
    private PageListener listener;

    private String sourceTag;

    private String sourceId;

    public void setListener(PageListener listener) {
        this.listener = listener;
    }

    /**
     * Empties the local history list and ignores the flag argument.
     */
    public void clearHistory(int flag) {
        historyList.clear();
    }

    public WebViewUrlClient(Context context, String sourceTag, String sourceId) {
        this.context = context;
        this.sourceTag = sourceTag;
        this.sourceId = sourceId;
    }

    @Override
    public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return super.shouldInterceptRequest(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }

    /**
     * This is not a WebViewClient callback, so it runs only when an owner calls it. Flags are
     * applied first, and progress moves to 101 only from 100, for an unblocked URL, with an active
     * listener. A second call for the same page therefore reports nothing.
     */
    public void onPageLoaded(WebView view, String url) {
        boolean blocked = pageStateTracker.isBlocked(url);
        int settingFlag = pageStateTracker.getSettingFlags(url);
        WebViewSettings.applyFlags(view, settingFlag);
        clearHistory(settingFlag);
        if (progress == 100 && !blocked) {
            updateProgress(101);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        FriendiumLog.debug("UrlLoadingTest   url = " + url);
        // Returning true stops the WebView from loading the URL itself.
        if (url.startsWith("miliao://") || url.startsWith("mivideo://")) {
            openUrlExternally(url, context);
            return true;
        } else if (url.startsWith("intent://")) {
            try {
                // Only the browser_fallback_url extra is used, and the parsed intent is never
                // started. A missing or non-web fallback leaves the page as it is while the
                // navigation is still consumed.
                Intent info = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                if (info != null) {
                    String fallbackUrl = info.getStringExtra("browser_fallback_url");

                    if (isWebUrl(fallbackUrl)) {
                        // History and cache are cleared before the fallback loads, so back
                        // navigation starts from the fallback page.
                        view.clearHistory();
                        view.clearCache(true);

                        view.loadUrl(fallbackUrl);
                    }
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                // A parse failure returns false, which lets the WebView handle the intent URL
                // itself.
                return false;
            }
        } else if (url.startsWith("mailto:")) {
            try {
                Intent info = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));

                info.putExtra(Intent.EXTRA_SUBJECT, "");
                info.putExtra(Intent.EXTRA_TEXT, "");

                // FLAG_ACTIVITY_NEW_TASK is needed when the stored context is not an Activity.
                info.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(info);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        // Every URL not starting with http or Http is consumed here. For example, a scheme link
        // whose params query holds JSON with an intent key has that value URL-decoded and parsed
        // as an android-app or intent URI.
        if (!url.startsWith("http") && !url.startsWith("Http")) {
            String params = StoreLinkUtils.getQueryParam(url, "params");
            if (!TextUtils.isEmpty(params)) {
                try {
                    JSONObject jo = new JSONObject(params);
                    // getString throws when the intent key is absent, which lands in the catch,
                    // and the navigation is still consumed.
                    String attachment = jo.getString("intent");
                    if (attachment != null) {
                        attachment = URLDecoder.decode(attachment, "utf-8");
                        Intent intent = null;
                        if (attachment.startsWith("android-app://")) {
                            intent = Intent.parseUri(attachment, Intent.URI_ANDROID_APP_SCHEME);
                        } else {
                            intent = Intent.parseUri(attachment, Intent.URI_INTENT_SCHEME);
                        }

                        if (intent != null) {
                            // The browsable category is added and the explicit component and
                            // selector are cleared, so the target is resolved from the action,
                            // data and categories.
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            AppEnv.getAppContext().startActivity(intent);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
            return true;
        }
        return false;
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
    }

    /**
     * Accepts http or https in any letter case. Null, empty or scheme-less input returns false.
     */
    private static boolean isWebUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * An empty URL does nothing. Otherwise ACTION_VIEW starts only when AppUtils.canHandleIntent
     * agrees, and the invalidUrl toast shows if it does not.
     */
    public void openUrlExternally(String url, Context context) {
        if (!TextUtils.isEmpty(url)) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                if (AppUtils.canHandleIntent(context, intent)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } else {
                    ToastUtils.showContextToast(context, R.string.invalidUrl);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The value is stored only when an active listener receives it, so an update skipped while
     * inactive is retried by the next call with the same value.
     */
    private void updateProgress(int value) {
        if (progress != value) {
            if (listener != null && listener.isActive()) {
                progress = value;
                listener.onProgress(value);
            }
        }
    }

    public static interface PageListener {
        /**
         * 加载进度
         */
        public void onProgress(int progress);

        /**
         * 加载是否激活
         */
        public boolean isActive();
    }
}
